package com.example.emeraldstandard.economy;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/** Banknotes: paper whose value sits under the plug-in's own key, so renamed paper is not money. */
public final class MoneyItem {
    public static final int[] NOTE_DENOMS_DOLLARS = {1, 5, 10, 20, 50, 100};

    private final NamespacedKey valueKey;

    public MoneyItem(Plugin plugin) {
        this.valueKey = new NamespacedKey(plugin, "note_value_cents");
    }

    public ItemStack createNote(int dollars) {
        ItemStack note = new ItemStack(Material.PAPER, 1);
        ItemMeta meta = note.getItemMeta();
        meta.setDisplayName("$" + dollars + " Banknote");
        meta.setLore(List.of("Deposit with /bank deposit notes"));
        meta.getPersistentDataContainer().set(valueKey, PersistentDataType.LONG, dollars * 100L);
        note.setItemMeta(meta);
        return note;
    }

    /** Cents that one item of the stack is worth; 0 when it is not a banknote. */
    public long noteValueCents(ItemStack stack) {
        if (stack == null || stack.getType() != Material.PAPER || !stack.hasItemMeta()) return 0L;
        Long cents = stack.getItemMeta().getPersistentDataContainer().get(valueKey, PersistentDataType.LONG);
        return cents == null ? 0L : cents;
    }
}
