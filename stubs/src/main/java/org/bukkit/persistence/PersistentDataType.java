// Stand-in for the Bukkit API: the type of a stored value.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Long, Long> LONG = new PersistentDataType<>() {};
}
