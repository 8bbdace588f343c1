/*
 * Holds one market order: the player who placed it, whether it buys or sells, the material, how
 * many are still wanted, the limit price in cents, its id and its creation time.
 */
package com.example.emeraldstandard.market;

import java.util.UUID;

import org.bukkit.Material;

/** A resting limit order; only the quantity left changes as it fills. */
public final class Order {
    public final UUID id;
    public final UUID player;
    public final Side side;
    public final Material material;
    public int qtyRemaining;
    public final long limitPriceCents;
    public final long createdAtMillis;

    public Order(UUID id, UUID player, Side side, Material material, int qtyRemaining, long limitPriceCents, long createdAtMillis) {
        this.id = id;
        this.player = player;
        this.side = side;
        this.material = material;
        this.qtyRemaining = qtyRemaining;
        this.limitPriceCents = limitPriceCents;
        this.createdAtMillis = createdAtMillis;
    }
}
