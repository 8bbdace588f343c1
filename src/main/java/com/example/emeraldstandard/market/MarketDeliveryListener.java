/*
 * When a player joins, takes the deliveries the market service returns for them, puts each into
 * their inventory and sends one chat line per delivery. Whatever does not fit is dropped at the
 * player's location.
 */
package com.example.emeraldstandard.market;

import com.example.emeraldstandard.util.TextUtil;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

/** Hands over the items that orders filled while their owner was offline. */
public final class MarketDeliveryListener implements Listener {
    private final MarketService market;

    public MarketDeliveryListener(MarketService market) {
        this.market = market;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        for (MarketService.Delivery d : market.claimDeliveries(player.getUniqueId())) {
            // Builds one item stack per delivery with its quantity; addItem returns the part that
            // did not fit, which is dropped on the ground.
            player.getInventory().addItem(new ItemStack(d.material(), d.qty())).values().forEach(rem -> player.getWorld().dropItemNaturally(player.getLocation(), rem));
            player.sendMessage(TextUtil.ok("Market delivery: " + d.qty() + " " + d.material() + "."));
        }
    }
}
