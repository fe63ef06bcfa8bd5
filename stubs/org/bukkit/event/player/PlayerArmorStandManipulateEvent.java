/* Stand-in for Paper's API: a player is about to take or put an item on an armour stand. */
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerArmorStandManipulateEvent extends PlayerInteractEntityEvent {

    public PlayerArmorStandManipulateEvent(Player player, ArmorStand stand, EquipmentSlot hand) {
        super(player, stand, hand);
    }

    @Override
    public ArmorStand getRightClicked() {
        return (ArmorStand) clicked;
    }
}
