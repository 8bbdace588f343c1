/*
 * Prefixes chat text with a colour: green for success, red for warnings, yellow for information.
 */
package com.example.emeraldstandard.util;

import org.bukkit.ChatColor;

public final class TextUtil {
    private TextUtil() {}

    public static String ok(String text) { return ChatColor.GREEN + text; }
    public static String warn(String text) { return ChatColor.RED + text; }
    public static String info(String text) { return ChatColor.YELLOW + text; }
}
