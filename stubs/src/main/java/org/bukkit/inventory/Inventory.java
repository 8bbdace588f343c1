// Stand-in for the Bukkit API: slots of live item stacks.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) { this.holder = holder; this.items = new ItemStack[size]; this.title = title; }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return items.length; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }
    /** The chest title, for the stand-in server. */
    public String title() { return title; }

    /** Tops up similar stacks first, then fills empty slots, 64 to a stack; returns what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int k = 0; k < stacks.length; k++) {
            int n = stacks[k].getAmount();
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < items.length && n > 0; i++) {
                    if (pass == 0 ? items[i] == null || !items[i].isSimilar(stacks[k]) : items[i] != null) continue;
                    if (items[i] == null) { items[i] = stacks[k].clone(); items[i].setAmount(0); }
                    // Every stack is capped at 64 here, whereas Bukkit uses each material's own
                    // maximum stack size.
                    int add = Math.min(n, 64 - items[i].getAmount());
                    items[i].setAmount(items[i].getAmount() + add);
                    n -= add;
                }
            }
            if (n > 0) { ItemStack rest = stacks[k].clone(); rest.setAmount(n); left.put(k, rest); }
        }
        return left;
    }

    public HashMap<Integer, ? extends ItemStack> all(Material material) {
        HashMap<Integer, ItemStack> found = new HashMap<>();
        for (int i = 0; i < items.length; i++) if (items[i] != null && items[i].getType() == material) found.put(i, items[i]);
        return found;
    }
}
