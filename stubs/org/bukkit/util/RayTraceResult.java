/* Stand-in for Paper's API: where a ray trace hit and which block it hit. */
package org.bukkit.util;

import org.bukkit.block.Block;

public class RayTraceResult {

    private final Vector hitPosition;
    private final Block hitBlock;

    public RayTraceResult(Vector hitPosition, Block hitBlock) {
        this.hitPosition = hitPosition.clone();
        this.hitBlock = hitBlock;
    }

    public Vector getHitPosition() {
        return hitPosition.clone();
    }

    public Block getHitBlock() {
        return hitBlock;
    }
}
