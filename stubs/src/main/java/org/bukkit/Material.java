// Stand-in for the Bukkit API: a few materials, the market GUI's icons among them.
package org.bukkit;

public enum Material {
    AIR, EMERALD, PAPER, DIAMOND, IRON_INGOT, WHEAT, COBBLESTONE,
    COMPASS, GOLD_INGOT, BOOK, GREEN_WOOL, RED_WOOL, LIME_DYE, ORANGE_DYE, ARROW;

    public static Material matchMaterial(String name) {
        try { return valueOf(name.trim().toUpperCase().replace(' ', '_')); } catch (IllegalArgumentException e) { return null; }
    }
}
