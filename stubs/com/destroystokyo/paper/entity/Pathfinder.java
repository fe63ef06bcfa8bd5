/*
 * Stand-in for Paper's API: a mob's pathfinder. moveTo searches the stored blocks for a walkable
 * route at the mob's height (feet and head space free, four-way steps, within 64 blocks), and
 * each tick walks the mob along it, 0.9 x movement speed x speed blocks, turning it the way it
 * walks, until it arrives.
 */
package com.destroystokyo.paper.entity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Mob;

/**
 * Unlike Paper's Pathfinder, which is an interface driven by the game's own navigation, this class
 * searches only at the mob's current block height and only in four-way steps, so a route never
 * climbs, drops or cuts a corner diagonally.
 */
public class Pathfinder {

    private static final int RANGE = 64;

    private final Mob mob;
    private List<double[]> path;
    private double speed;

    public Pathfinder(Mob mob) {
        this.mob = mob;
    }

    public Mob getEntity() {
        return mob;
    }

    /** Finds a route to the target and starts walking it; false when there is none. */
    public boolean moveTo(Location target, double speed) {
        List<double[]> route = route(target);
        path = route;
        this.speed = speed;
        return route != null;
    }

    public boolean hasPath() {
        return path != null;
    }

    public void stopPathfinding() {
        path = null;
    }

    private List<double[]> route(Location target) {
        World world = mob.getWorld();
        if (target.getWorld() != world) {
            return null;
        }
        int y = (int) Math.floor(mob.getY());
        int sx = (int) Math.floor(mob.getX());
        int sz = (int) Math.floor(mob.getZ());
        int tx = target.getBlockX();
        int tz = target.getBlockZ();
        if (Math.abs(tx - sx) > RANGE || Math.abs(tz - sz) > RANGE || !walkable(world, tx, y, tz)) {
            return null;
        }
        Map<Long, Long> cameFrom = new HashMap<>();
        ArrayDeque<Long> open = new ArrayDeque<>();
        long start = key(sx, sz);
        cameFrom.put(start, start);
        open.add(start);
        int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (!open.isEmpty()) {
            long at = open.poll();
            int x = (int) (at >> 32);
            int z = (int) at;
            if (x == tx && z == tz) {
                List<double[]> route = new ArrayList<>();
                route.add(new double[]{target.getX(), target.getZ()});
                for (long node = cameFrom.get(at); node != start; node = cameFrom.get(node)) {
                    route.add(new double[]{(int) (node >> 32) + 0.5, (int) node + 0.5});
                }
                Collections.reverse(route);
                return route;
            }
            for (int[] step : steps) {
                int nx = x + step[0];
                int nz = z + step[1];
                long next = key(nx, nz);
                if (Math.abs(nx - sx) <= RANGE && Math.abs(nz - sz) <= RANGE && !cameFrom.containsKey(next)
                        && walkable(world, nx, y, nz)) {
                    cameFrom.put(next, at);
                    open.add(next);
                }
            }
        }
        return null;
    }

    private static boolean walkable(World world, int x, int y, int z) {
        return !world.typeAt(x, y, z).isSolid() && !world.typeAt(x, y + 1, z).isSolid();
    }

    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /** Walks one tick along the route. */
    public void tick() {
        if (path == null) {
            return;
        }
        double budget = 0.9 * mob.getAttribute(Attribute.MOVEMENT_SPEED).getValue() * speed;
        Location at = mob.getLocation();
        double x = at.getX();
        double z = at.getZ();
        while (budget > 0 && !path.isEmpty()) {
            double[] next = path.getFirst();
            double dx = next[0] - x;
            double dz = next[1] - z;
            double distance = Math.sqrt(dx * dx + dz * dz);
            if (distance > 1.0E-6) {
                at.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
            }
            if (distance <= budget) {
                x = next[0];
                z = next[1];
                budget -= distance;
                path.removeFirst();
            } else {
                x += dx / distance * budget;
                z += dz / distance * budget;
                budget = 0;
            }
        }
        at.setX(x);
        at.setZ(z);
        mob.moveTo(at);
        if (path.isEmpty()) {
            path = null;
        }
    }
}
