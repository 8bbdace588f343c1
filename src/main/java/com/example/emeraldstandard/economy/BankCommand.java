/*
 * Handles /bank for players by dispatching on a subcommand and an item kind, parsing the amount or
 * denomination, and delegating to EconomyService for deposits and withdrawals of emeralds and
 * banknotes. Each economy call's result is turned into a success or warning message, and unknown
 * or incomplete input falls back to the help text. Tab completion suggests the same subcommand
 * words, plus the allowed note denominations.
 */
package com.example.emeraldstandard.economy;

import com.example.emeraldstandard.util.TextUtil;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class BankCommand implements CommandExecutor, TabCompleter {
    private final EconomyService economy;

    public BankCommand(EconomyService economy) {
        this.economy = economy;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every action works on the sender's own inventory, so console and other non-player
        // senders are refused.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Players only.");
            return true;
        }
        if (args.length == 0) {
            sendHelp(player);
            return true;
        }

        // Lowercasing lets "DEPOSIT" and "Deposit" match the cases.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "deposit" -> {
                if (args.length < 2) { sendHelp(player); return true; }
                String what = args[1].toLowerCase();
                if (what.equals("notes")) {
                    // The result is in cents; zero or less is treated as nothing deposited, and a
                    // positive result is printed in dollars, so 2500 shows as "$25.0".
                    long cents = economy.depositNotes(player);
                    if (cents <= 0) player.sendMessage(TextUtil.warn("You have no banknotes to deposit."));
                    else player.sendMessage(TextUtil.ok("Deposited $" + (cents/100.0) + "."));
                    return true;
                }
                if (what.equals("emeralds") || what.equals("emerald")) {
                    // A missing amount means "all"; the count is clamped to the emeralds held, so
                    // with 10 emeralds "15" becomes 10, "-3" becomes 0 and "abc" becomes 0.
                    int amount = parseAmount(args.length >= 3 ? args[2] : "all", countEmeralds(player));
                    // A clamped amount of 0 is still passed on; a result of zero or less is
                    // reported as nothing deposited.
                    long cents = economy.depositEmeralds(player, amount);
                    if (cents <= 0) player.sendMessage(TextUtil.warn("No emeralds deposited."));
                    else player.sendMessage(TextUtil.ok("Deposited " + (cents/100.0) + " dollars worth of emeralds."));
                    return true;
                }
                sendHelp(player);
                return true;
            }
            case "withdraw" -> {
                if (args.length < 2) { sendHelp(player); return true; }
                String what = args[1].toLowerCase();
                if (what.equals("emeralds") || what.equals("emerald")) {
                    if (args.length < 3) { player.sendMessage(TextUtil.warn("Usage: /bank withdraw emeralds <amount>")); return true; }
                    int amount;
                    // Unlike deposit, the amount is not clamped here and goes to withdrawEmeralds
                    // as typed; any result of zero or less is reported as insufficient balance.
                    try { amount = Integer.parseInt(args[2]); } catch (NumberFormatException e) { player.sendMessage(TextUtil.warn("Amount must be a number.")); return true; }
                    int given = economy.withdrawEmeralds(player, amount);
                    if (given <= 0) player.sendMessage(TextUtil.warn("Not enough balance."));
                    else player.sendMessage(TextUtil.ok("Withdrew " + given + " emerald(s)."));
                    return true;
                }
                if (what.equals("note")) {
                    if (args.length < 3) { player.sendMessage(TextUtil.warn("Usage: /bank withdraw note <denomination>")); return true; }
                    int denom;
                    try { denom = Integer.parseInt(args[2]); } catch (NumberFormatException e) { player.sendMessage(TextUtil.warn("Denomination must be a number.")); return true; }
                    // The denomination is checked against the allowed list before the economy is
                    // called, so withdrawNote only sees a listed value.
                    if (!isValidDenom(denom)) {
                        player.sendMessage(TextUtil.warn("Invalid denom. Allowed: " + Arrays.toString(MoneyItem.NOTE_DENOMS_DOLLARS)));
                        return true;
                    }
                    // withdrawNote reports only success or failure, and every failure is shown as
                    // insufficient balance.
                    if (!economy.withdrawNote(player, denom)) player.sendMessage(TextUtil.warn("Not enough balance."));
                    else player.sendMessage(TextUtil.ok("Withdrew a $" + denom + " note."));
                    return true;
                }
                sendHelp(player);
                return true;
            }
            default -> { sendHelp(player); return true; }
        }
    }

    private void sendHelp(Player player) {
        player.sendMessage(TextUtil.info("Bank commands:"));
        player.sendMessage(TextUtil.info("/bank deposit emeralds [amount|all]"));
        player.sendMessage(TextUtil.info("/bank deposit notes"));
        player.sendMessage(TextUtil.info("/bank withdraw emeralds <amount>"));
        player.sendMessage(TextUtil.info("/bank withdraw note <" + Arrays.toString(MoneyItem.NOTE_DENOMS_DOLLARS) + ">"));
        // Shows the peg from the configured cent price, so 2500 displays as "$25.0".
        player.sendMessage(TextUtil.info("Peg: 1 emerald = $" + (economy.emeraldPriceCents()/100.0) + "."));
    }

    /**
     * all() maps each slot to its emerald stack, so this sums the stack sizes across every slot
     * rather than counting slots.
     */
    private static int countEmeralds(Player p) {
        return p.getInventory().all(Material.EMERALD).values().stream().mapToInt(ItemStack::getAmount).sum();
    }

    /**
     * "all" in any letter case returns max; numbers are clamped into 0..max, and text that does
     * not parse yields 0.
     */
    private static int parseAmount(String arg, int max) {
        if (arg.equalsIgnoreCase("all")) return max;
        try {
            int v = Integer.parseInt(arg);
            return Math.max(0, Math.min(v, max));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A linear scan is enough for the short denomination list.
     */
    private static boolean isValidDenom(int d) {
        for (int v : MoneyItem.NOTE_DENOMS_DOLLARS) if (v == d) return true;
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggestions are returned in full, without filtering by what has been typed so far;
        // earlier arguments are matched case-insensitively.
        if (args.length == 1) return List.of("deposit","withdraw");
        if (args.length == 2) {
            if (args[0].equalsIgnoreCase("deposit")) return List.of("emeralds","notes");
            if (args[0].equalsIgnoreCase("withdraw")) return List.of("emeralds","note");
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("withdraw") && args[1].equalsIgnoreCase("note")) {
            // Denominations are converted to strings because tab completion returns text.
            return Arrays.stream(MoneyItem.NOTE_DENOMS_DOLLARS).mapToObj(String::valueOf).toList();
        }
        return List.of();
    }
}
