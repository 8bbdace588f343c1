/*
 * Runs the three teleport request commands, telling them apart by the command's registered name,
 * and hands the work to TpaManager. /tpa checks that the target is online and is not the sender
 * before making a request. /tpaccept and /tpdeny pass an optional requester name; without one the
 * manager takes the newest request. Tab completion offers online player names for the first
 * argument only.
 */
package com.example.emeraldstandard.tpa;

import com.example.emeraldstandard.util.TextUtil;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** /tpa, /tpaccept and /tpdeny. */
public final class TpaCommands implements CommandExecutor, TabCompleter {
    private final TpaManager tpa;

    public TpaCommands(TpaManager tpa) {
        this.tpa = tpa;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Players only.");
            return true;
        }
        String name = args.length >= 1 ? args[0] : null;
        switch (command.getName().toLowerCase()) {
            case "tpa" -> {
                if (name == null) { player.sendMessage(TextUtil.warn("Usage: /tpa <player>")); return true; }
                Player target = Bukkit.getPlayerExact(name);
                if (target == null) player.sendMessage(TextUtil.warn(name + " is not online."));
                else if (target.getUniqueId().equals(player.getUniqueId())) player.sendMessage(TextUtil.warn("You can't teleport to yourself."));
                else tpa.request(player, target);
            }
            case "tpaccept" -> tpa.accept(player, name);
            // Any other command name routed here is handled as /tpdeny.
            default -> tpa.deny(player, name);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length != 1) return List.of();
        // Case-insensitive prefix match, e.g. ab matches any online name starting with Ab or AB.
        return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                .filter(n -> n.toLowerCase().startsWith(args[0].toLowerCase())).toList();
    }
}
