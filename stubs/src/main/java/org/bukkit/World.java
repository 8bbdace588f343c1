// Stand-in for the Bukkit API: a world with a difficulty, where dropped items are printed.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public final class World {
    private final String name;
    private Difficulty difficulty = Difficulty.NORMAL;

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    public Difficulty getDifficulty() { return difficulty; }
    public void setDifficulty(Difficulty d) { difficulty = d; }
    public void dropItemNaturally(Location at, ItemStack item) { Bukkit.getServer().print("Dropped " + item + " at " + at); }
}
