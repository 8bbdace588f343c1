/*
 * Starts the plugin: it reads settings from the config, builds the emerald-pegged economy and the
 * market on top of it, initializes both, then registers the teleport, bank, balance and market
 * commands, their listeners and an optional periodic difficulty task. The economy is built and
 * initialized before the market because the market is given the economy service. If either init
 * throws, the plugin disables itself before any command or listener is registered. On shutdown the
 * market is closed before the economy.
 */
package com.example.emeraldstandard;

import com.example.emeraldstandard.chat.ChatPromptManager;
import com.example.emeraldstandard.difficulty.DifficultyRandomizer;
import com.example.emeraldstandard.economy.BalanceCommand;
import com.example.emeraldstandard.economy.BankCommand;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.economy.MoneyItem;
import com.example.emeraldstandard.market.MarketDeliveryListener;
import com.example.emeraldstandard.market.MarketService;
import com.example.emeraldstandard.market.gui.MarketCommand;
import com.example.emeraldstandard.market.gui.MarketGui;
import com.example.emeraldstandard.tpa.TpaCommands;
import com.example.emeraldstandard.tpa.TpaManager;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * EmeraldStandard
 *
 * Emeralds are pegged to a configurable dollar price.
 *
 * Features:
 *  - /tpa + /tpaccept + /tpdeny teleport requests (timeout configurable)
 *  - /balance
 *  - /bank deposit/withdraw (emeralds and banknote items)
 *  - /market gui trading system
 *  - Difficulty randomizer (easy/normal/hard weighted, periodic)
 */
public final class EmeraldStandardPlugin extends JavaPlugin {

    /**
     * Held as fields so onDisable can close them; they stay null if enabling stops before they are
     * assigned.
     */
    private MoneyItem moneyItem;
    private EconomyService economy;
    private MarketService market;
    private ChatPromptManager prompts;
    private TpaManager tpa;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        long tpaTimeout = getConfig().getLong("tpa.timeoutSeconds", 60L);
        int emeraldPriceDollars = getConfig().getInt("economy.emeraldPriceDollars", 25);
        // The 100L literal makes this long arithmetic, so large dollar prices do not overflow int;
        // the default 25 becomes 2500 cents.
        long emeraldPriceCents = emeraldPriceDollars * 100L;

        double minPriceDollars = getConfig().getDouble("market.minPriceDollars", 0.01);
        boolean tradeByMaterialOnly = getConfig().getBoolean("market.tradeByMaterialOnly", true);
        int maxOpenOrders = getConfig().getInt("market.maxOpenOrdersPerPlayer", 50);

        moneyItem = new MoneyItem(this);
        economy = new EconomyService(this, moneyItem, emeraldPriceCents);
        market  = new MarketService(this, economy, minPriceDollars, tradeByMaterialOnly, maxOpenOrders);

        prompts = new ChatPromptManager(this);
        tpa = new TpaManager(this, tpaTimeout);

        // Init runs before any command is wired, so players never reach an uninitialized service.
        try {
            economy.init();
            market.init();
        } catch (Exception e) {
            getLogger().severe("Failed to init database: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // /tpa commands
        TpaCommands tpaCmd = new TpaCommands(tpa);
        // Each name passed to getCommand must be declared in the plugin descriptor for a command
        // object to be returned.
        getCommand("tpa").setExecutor(tpaCmd);
        getCommand("tpa").setTabCompleter(tpaCmd);
        getCommand("tpaccept").setExecutor(tpaCmd);
        getCommand("tpaccept").setTabCompleter(tpaCmd);
        getCommand("tpdeny").setExecutor(tpaCmd);
        getCommand("tpdeny").setTabCompleter(tpaCmd);

        // /bank and /balance
        getCommand("bank").setExecutor(new BankCommand(economy));
        // The executor and the tab completer are separate BankCommand instances; they share only
        // the economy service passed to each.
        getCommand("bank").setTabCompleter(new BankCommand(economy));
        getCommand("balance").setExecutor(new BalanceCommand(economy));

        // /market uses chat prompts + GUI
        MarketGui gui = new MarketGui(market, economy, prompts);
        getCommand("market").setExecutor(new MarketCommand(gui));

        // Listeners
        getServer().getPluginManager().registerEvents(prompts, this);
        getServer().getPluginManager().registerEvents(gui, this);
        getServer().getPluginManager().registerEvents(new MarketDeliveryListener(market), this);

        // Difficulty task
        if (getConfig().getBoolean("difficulty.enabled", true)) {
            long periodSeconds = getConfig().getLong("difficulty.periodSeconds", 3600L);
            double wEasy = getConfig().getDouble("difficulty.weights.easy", 0.45);
            double wNormal = getConfig().getDouble("difficulty.weights.normal", 0.35);
            double wHard = getConfig().getDouble("difficulty.weights.hard", 0.20);

            // Converts seconds to server ticks at 20 per second with a floor of one second: 3600
            // becomes 72000 ticks, while 0 or a negative value becomes 20.
            long ticks = Math.max(20L, periodSeconds * 20L);
            // The first change happens after one full period, and then once every period.
            getServer().getScheduler().runTaskTimer(this, new DifficultyRandomizer(this, wEasy, wNormal, wHard), ticks, ticks);
        }

        getLogger().info("EmeraldStandard enabled.");
    }

    @Override
    public void onDisable() {
        // Each close has its own try so a failure in one does not skip the other; the null checks
        // cover a disable that happens before onEnable assigned them.
        try { if (market != null) market.close(); } catch (Exception ignored) {}
        try { if (economy != null) economy.close(); } catch (Exception ignored) {}
        getLogger().info("EmeraldStandard disabled.");
    }
}
