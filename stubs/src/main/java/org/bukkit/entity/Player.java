// Stand-in for the Bukkit API: an offline-mode player whose messages print on the console.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

public class Player implements HumanEntity, CommandSender {
    private final String name;
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory();
    private Location location;
    private boolean op;
    private Inventory viewing;

    public Player(String name, Location location) {
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return id; }
    public PlayerInventory getInventory() { return inventory; }
    public Location getLocation() { return location; }
    public World getWorld() { return location.world(); }
    public boolean teleport(Location to) { location = to; return true; }
    public void setOp(boolean value) { op = value; }
    // Permissions that plugin.yml gives to ops by default.
    @Override public boolean hasPermission(String permission) { return op; }
    @Override public void sendMessage(String message) { Bukkit.getServer().print("[" + name + "] " + message); }
    public void openInventory(Inventory inv) { viewing = inv; }
    public void closeInventory() { viewing = null; }
    /** The chest inventory open on screen, for the stand-in server. */
    public Inventory viewing() { return viewing; }
}
