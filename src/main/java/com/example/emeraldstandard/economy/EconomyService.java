/*
 * Keeps each player's balance as whole cents in a SQLite table and converts between that balance
 * and physical money: emeralds at a fixed price each, and banknotes valued through MoneyItem. init
 * must run before any other call, since every query uses the connection it opens, and close
 * releases it. Paying out items always debits the balance first and hands items over only after
 * the debit succeeds. SQL failures are logged and answered with 0 or false instead of being
 * thrown.
 */
package com.example.emeraldstandard.economy;

import com.example.emeraldstandard.market.MarketService;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/** Player balances in cents, kept in economy.db, and the exchange between balances and items. */
public final class EconomyService implements AutoCloseable {
    private final Plugin plugin;
    private final MoneyItem moneyItem;
    private final long emeraldPriceCents;
    private Connection conn;

    public EconomyService(Plugin plugin, MoneyItem moneyItem, long emeraldPriceCents) {
        this.plugin = plugin;
        this.moneyItem = moneyItem;
        this.emeraldPriceCents = emeraldPriceCents;
    }

    /**
     * Creates the data folder if needed, opens the database file, switches SQLite to write-ahead
     * logging and makes sure the table exists.
     */
    public void init() throws SQLException {
        File dbFile = new File(plugin.getDataFolder(), "economy.db");
        //noinspection ResultOfMethodCallIgnored
        dbFile.getParentFile().mkdirs();
        conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
        try (Statement st = conn.createStatement()) {
            st.executeUpdate("PRAGMA journal_mode=WAL;");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS balances (player_uuid TEXT PRIMARY KEY, cents INTEGER NOT NULL);");
        }
    }

    public long emeraldPriceCents() {
        return emeraldPriceCents;
    }

    public long balance(UUID player) {
        try (PreparedStatement ps = conn.prepareStatement("SELECT cents FROM balances WHERE player_uuid = ?")) {
            ps.setString(1, player.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // A player with no row has never been credited, so they read as 0 cents.
                return rs.next() ? rs.getLong(1) : 0L;
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("balance failed: " + e.getMessage());
            return 0L;
        }
    }

    public void deposit(UUID player, long cents) {
        // Upsert: the first deposit inserts the row and later ones add to it; excluded.cents is
        // the value this statement tried to insert.
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO balances(player_uuid,cents) VALUES(?,?) ON CONFLICT(player_uuid) DO UPDATE SET cents = cents + excluded.cents")) {
            ps.setString(1, player.toString());
            ps.setLong(2, cents);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("deposit failed: " + e.getMessage());
        }
    }

    /** Check and debit are one statement, so a short balance leaves nothing taken. */
    public boolean withdraw(UUID player, long cents) {
        try (PreparedStatement ps = conn.prepareStatement("UPDATE balances SET cents = cents - ? WHERE player_uuid = ? AND cents >= ?")) {
            ps.setLong(1, cents);
            ps.setString(2, player.toString());
            ps.setLong(3, cents);
            // One row changes only when the player has a row holding at least the amount; a
            // missing row or short balance updates nothing and reports false.
            return ps.executeUpdate() == 1;
        } catch (SQLException e) {
            plugin.getLogger().warning("withdraw failed: " + e.getMessage());
            return false;
        }
    }

    /** Credits only the emeralds really taken, which can be fewer than asked. */
    public long depositEmeralds(Player player, int amount) {
        if (amount <= 0) return 0L;
        // removeMaterial's count of emeralds actually removed sets the credit, e.g. asking for 4
        // with 3 held at 2500 cents each credits 7500.
        long cents = MarketService.removeMaterial(player, Material.EMERALD, amount, false) * emeraldPriceCents;
        if (cents > 0) deposit(player.getUniqueId(), cents);
        return cents;
    }

    public int withdrawEmeralds(Player player, int amount) {
        // amount times a long price is computed as long; e.g. 2 emeralds at 2500 cents need 5000
        // cents, and no emeralds are given if that debit fails.
        if (amount <= 0 || !withdraw(player.getUniqueId(), amount * emeraldPriceCents)) return 0;
        give(player, new ItemStack(Material.EMERALD, amount));
        return amount;
    }

    public long depositNotes(Player player) {
        PlayerInventory inv = player.getInventory();
        long cents = 0L;
        // Checks every slot; each banknote stack is valued and its slot cleared, and any other
        // item is left alone.
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack stack = inv.getItem(i);
            long value = moneyItem.noteValueCents(stack);
            if (value <= 0) continue;
            // noteValueCents is for one item, so a stack of three $5 notes adds 3 × 500 = 1500
            // cents.
            cents += value * stack.getAmount();
            inv.setItem(i, null);
        }
        // One deposit covers all notes found; when none were found nothing is written and 0 is
        // returned.
        if (cents > 0) deposit(player.getUniqueId(), cents);
        return cents;
    }

    public boolean withdrawNote(Player player, int dollars) {
        // Multiplying by 100L makes the product a long, e.g. a $20 note debits 2000 cents.
        if (!withdraw(player.getUniqueId(), dollars * 100L)) return false;
        give(player, moneyItem.createNote(dollars));
        return true;
    }

    private static void give(Player player, ItemStack item) {
        // addItem returns whatever did not fit; those leftovers are dropped at the player's
        // location instead of being discarded.
        player.getInventory().addItem(item).values().forEach(rem -> player.getWorld().dropItemNaturally(player.getLocation(), rem));
    }

    @Override
    public void close() {
        try {
            // Does nothing if init never ran or the connection is already closed; errors while
            // closing are ignored.
            if (conn != null && !conn.isClosed()) conn.close();
        } catch (SQLException ignored) {
        }
    }
}
