// Stand-in for the Bukkit API: a player's 36 slots.
package org.bukkit.inventory;

public final class PlayerInventory extends Inventory {
    public PlayerInventory() { super(null, 36, "Inventory"); }
}
