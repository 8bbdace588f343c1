/*
 * Opens the market menu for the player who runs the command. An admin who names an online player
 * gets that player's orders view instead, where a click cancels an order. Console senders are
 * refused.
 */
package com.example.emeraldstandard.market.gui;

import com.example.emeraldstandard.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class MarketCommand implements CommandExecutor {
    private final MarketGui gui;

    public MarketCommand(MarketGui gui) {
        this.gui = gui;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Players only.");
            return true;
        }
        // Admins may open another player's orders, to cancel them.
        if (args.length >= 1 && player.hasPermission("emeraldstandard.admin")) {
            // getPlayerExact needs the full name of an online player. A player without the admin
            // permission who passes arguments just gets the menu.
            Player owner = Bukkit.getPlayerExact(args[0]);
            if (owner == null) player.sendMessage(TextUtil.warn("That player is not online."));
            else gui.openOrders(player, owner.getUniqueId());
            return true;
        }
        gui.openMenu(player);
        return true;
    }
}
