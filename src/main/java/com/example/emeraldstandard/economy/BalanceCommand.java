/*
 * Shows the sending player their balance, which the economy service keeps in cents, as dollars.
 * Any other sender is refused. Returning true marks the command as handled, so the server prints
 * no usage line.
 */
package com.example.emeraldstandard.economy;

import com.example.emeraldstandard.util.TextUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class BalanceCommand implements CommandExecutor {
    private final EconomyService economy;

    public BalanceCommand(EconomyService economy) {
        this.economy = economy;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Players only.");
            return true;
        }
        // Dividing by 100.0 gives a decimal dollar amount, e.g. 2550 cents shows as $25.5.
        player.sendMessage(TextUtil.info("Balance: $" + (economy.balance(player.getUniqueId()) / 100.0)));
        return true;
    }
}
