// Stand-in for the Bukkit API: world difficulties.
package org.bukkit;

public enum Difficulty { PEACEFUL, EASY, NORMAL, HARD }
