// Stand-in for the Bukkit API: a human entity, such as a player.
package org.bukkit.entity;

public interface HumanEntity {}
