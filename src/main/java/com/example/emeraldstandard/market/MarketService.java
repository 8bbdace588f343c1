/*
 * Runs a limit-order market for items, with money held by the economy service and orders, last
 * prices and pending item deliveries stored in a SQLite file. init must run before any other
 * method, since it opens the connection that every persistence helper uses and rebuilds the
 * in-memory books from the orders table. Buy orders escrow limit price times quantity from the
 * balance, and sell orders take the items from the inventory when placed. match then crosses each
 * book, pays sellers, refunds price gaps to buyers and gives items to buyers directly or as stored
 * deliveries. Emeralds bypass the books and trade at a fixed price read from the economy service.
 */
package com.example.emeraldstandard.market;

import com.example.emeraldstandard.economy.EconomyService;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

public final class MarketService implements AutoCloseable {
    /**
     * A field is null when the book has no bid or no ask, or when no trade price is recorded for
     * the material.
     */
    public record Quote(Long bestBidCents, Long bestAskCents, Long lastTradeCents) {}
    /**
     * Items owed to a player who was offline when a fill or cancel paid them in goods.
     */
    public record Delivery(Material material, int qty) {}

    private final Plugin plugin;
    private final EconomyService economy;
    private final double minPriceDollars;
    /**
     * When true, removeMaterial skips stacks with enchantments, lore or custom model data, so only
     * plain items enter sell orders and instant sells.
     */
    private final boolean tradeByMaterialOnly;
    /**
     * Compared with the size of the player's set in ordersByPlayer; placement is refused once the
     * count reaches this value.
     */
    private final int maxOpenOrdersPerPlayer;

    /**
     * One book per material, created on the first order for it or on load.
     */
    private final Map<Material, OrderBook> books = new EnumMap<>(Material.class);
    /**
     * Maps each player to the ids of their open orders; tooManyOrders counts this set and
     * playerOrders reads it.
     */
    private final Map<UUID, Set<UUID>> ordersByPlayer = new HashMap<>();
    /**
     * The same Order instance is held here and in its book, so lowering qtyRemaining on one is
     * seen through both.
     */
    private final Map<UUID, Order> ordersById = new HashMap<>();
    /**
     * Values are in cents, filled from the prices table at init and updated by every fill through
     * setLastTrade.
     */
    private final Map<Material, Long> lastTradePrice = new EnumMap<>(Material.class);

    /**
     * Read once in the constructor, so a later change in the economy service is not seen by this
     * instance.
     */
    private final long emeraldFixedPriceCents;
    /**
     * Opened by init and null before it runs.
     */
    private Connection conn;

    public MarketService(Plugin plugin, EconomyService economy, double minPriceDollars, boolean tradeByMaterialOnly, int maxOpenOrdersPerPlayer) {
        this.plugin = plugin;
        this.economy = economy;
        this.minPriceDollars = minPriceDollars;
        this.tradeByMaterialOnly = tradeByMaterialOnly;
        this.maxOpenOrdersPerPlayer = maxOpenOrdersPerPlayer;
        this.emeraldFixedPriceCents = economy.emeraldPriceCents();
    }

    /**
     * Creates market.db in the plugin data folder, then the tables, then loads state. The emerald
     * price is written after loadPrices, so any stored emerald row is replaced by the fixed price.
     */
    public void init() throws SQLException {
        File dbFile = new File(plugin.getDataFolder(), "market.db");
        //noinspection ResultOfMethodCallIgnored
        dbFile.getParentFile().mkdirs();
        conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
        try (Statement st = conn.createStatement()) {
            // Write-ahead logging lets reads go on while a write is in progress on the same file.
            st.executeUpdate("PRAGMA journal_mode=WAL;");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS orders (id TEXT PRIMARY KEY, player_uuid TEXT NOT NULL, side TEXT NOT NULL, material TEXT NOT NULL, qty_remaining INTEGER NOT NULL, limit_price_cents INTEGER NOT NULL, created_at INTEGER NOT NULL);");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prices (material TEXT PRIMARY KEY, last_trade_cents INTEGER, last_trade_at INTEGER);");
            // deliveries has no key, so one player may hold many rows; claimDeliveries reads and
            // deletes all of them together.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS deliveries (player_uuid TEXT NOT NULL, material TEXT NOT NULL, qty INTEGER NOT NULL);");
        }
        loadPrices();
        lastTradePrice.put(Material.EMERALD, emeraldFixedPriceCents);
        upsertPrice(Material.EMERALD, emeraldFixedPriceCents);
        // Loaded orders go into their books without a match pass, so each book is rebuilt as it
        // was saved.
        loadOrders();
    }

    public Quote quote(Material material) {
        if (material == Material.EMERALD) {
            return new Quote(emeraldFixedPriceCents, emeraldFixedPriceCents, emeraldFixedPriceCents);
        }
        OrderBook b = books.get(material);
        Long bid = b == null ? null : b.bestBid();
        Long ask = b == null ? null : b.bestAsk();
        Long last = lastTradePrice.get(material);
        return new Quote(bid, ask, last);
    }

    /**
     * Returns open orders oldest first; ids with no Order in ordersById are skipped.
     */
    public List<Order> playerOrders(UUID player) {
        Set<UUID> ids = ordersByPlayer.getOrDefault(player, Set.of());
        List<Order> out = new ArrayList<>();
        for (UUID id : ids) {
            Order o = ordersById.get(id);
            if (o != null) out.add(o);
        }
        out.sort(Comparator.comparingLong(o -> o.createdAtMillis));
        return out;
    }

    /**
     * Only the owner or a holder of the admin permission may cancel; unknown ids and other
     * players' orders return false.
     */
    public boolean cancelOrder(Player actor, UUID orderId) {
        Order o = ordersById.get(orderId);
        if (o == null) return false;
        if (!o.player.equals(actor.getUniqueId()) && !actor.hasPermission("emeraldstandard.admin")) return false;

        // remove from book
        OrderBook b = books.get(o.material);
        if (b != null) b.remove(orderId);
        // The order leaves the book, both maps and the table before anything is paid out, so it
        // cannot be matched again.
        ordersById.remove(orderId);
        ordersByPlayer.getOrDefault(o.player, new HashSet<>()).remove(orderId);
        deleteOrder(orderId);

        // refund or deliver remaining
        if (o.side == Side.BUY) {
            // A buy gets back its remaining escrow at its own limit. For example, 3 left at 250
            // cents returns 750 cents. Price gaps from earlier fills were already refunded in
            // match.
            long refund = o.limitPriceCents * o.qtyRemaining;
            economy.deposit(o.player, refund);
        } else {
            // deliver remaining items if player online; else store as delivery
            Player online = Bukkit.getPlayer(o.player);
            if (online != null) {
                // addItem returns what did not fit, and those stacks are dropped at the player's
                // location; every item hand-out in this class uses this pattern.
                online.getInventory().addItem(new ItemStack(o.material, o.qtyRemaining)).values().forEach(rem -> online.getWorld().dropItemNaturally(online.getLocation(), rem));
            } else {
                addDelivery(o.player, o.material, o.qtyRemaining);
            }
        }
        return true;
    }

    /**
     * Returns null on success or a message for the player. The escrow is withdrawn before the
     * order exists, e.g. 10 at 150 cents takes 1500 cents, so a failed withdrawal leaves no state
     * behind.
     */
    public String placeBuy(Player player, Material material, int qty, long limitPriceCents) {
        if (material == Material.AIR) return "Invalid material.";
        if (material == Material.EMERALD) return "Emerald is fixed at $25 via /bank.";
        if (qty <= 0) return "Quantity must be > 0.";
        // The minimum is converted to cents with rounding; a minimum of 0.25 dollars becomes 25
        // cents.
        if (limitPriceCents < Math.round(minPriceDollars * 100.0)) return "Price too low.";
        if (tooManyOrders(player)) return "Too many open orders.";
        long escrow = limitPriceCents * qty;
        if (!economy.withdraw(player.getUniqueId(), escrow)) return "Not enough balance.";

        Order o = new Order(UUID.randomUUID(), player.getUniqueId(), Side.BUY, material, qty, limitPriceCents, System.currentTimeMillis());
        ordersById.put(o.id, o);
        ordersByPlayer.computeIfAbsent(o.player, k -> new HashSet<>()).add(o.id);
        books.computeIfAbsent(material, k -> new OrderBook()).add(o);
        insertOrder(o);
        // Matching runs right after the insert, so an order that crosses the book may be partly or
        // fully filled before this returns.
        match(material);
        return null;
    }

    public String placeSell(Player player, Material material, int qty, long limitPriceCents) {
        if (material == Material.AIR) return "Invalid material.";
        if (material == Material.EMERALD) return "Emerald is fixed at $25 via /bank.";
        if (qty <= 0) return "Quantity must be > 0.";
        if (limitPriceCents < Math.round(minPriceDollars * 100.0)) return "Price too low.";
        if (tooManyOrders(player)) return "Too many open orders.";
        // Items are taken first; if fewer than qty are found, the ones taken are given back and no
        // order is recorded.
        int removed = removeMaterial(player, material, qty, tradeByMaterialOnly);
        if (removed < qty) {
            if (removed > 0) player.getInventory().addItem(new ItemStack(material, removed)).values().forEach(rem -> player.getWorld().dropItemNaturally(player.getLocation(), rem));
            return "You don't have enough of that item.";
        }

        Order o = new Order(UUID.randomUUID(), player.getUniqueId(), Side.SELL, material, qty, limitPriceCents, System.currentTimeMillis());
        ordersById.put(o.id, o);
        ordersByPlayer.computeIfAbsent(o.player, k -> new HashSet<>()).add(o.id);
        books.computeIfAbsent(material, k -> new OrderBook()).add(o);
        insertOrder(o);
        match(material);
        return null;
    }

    /**
     * Fills from the cheapest asks upward, each at that ask's limit. For example, asks of 3 at 100
     * and 5 at 120 with qty 4 cost 300 and then 120. Each fill is withdrawn on its own, so when a
     * withdrawal fails the earlier fills remain and the message is returned.
     */
    public String instantBuy(Player player, Material material, int qty) {
        if (qty <= 0) return "Quantity must be > 0.";
        if (material == Material.EMERALD) {
            long cost = emeraldFixedPriceCents * qty;
            if (!economy.withdraw(player.getUniqueId(), cost)) return "Not enough balance.";
            player.getInventory().addItem(new ItemStack(Material.EMERALD, qty)).values().forEach(rem -> player.getWorld().dropItemNaturally(player.getLocation(), rem));
            return null;
        }

        OrderBook b = books.get(material);
        // An empty book, or one holding only bids, ends here.
        if (b == null || b.asks.isEmpty()) return "No sell orders available.";

        int remaining = qty;
        while (remaining > 0) {
            Order bestAsk = b.peekBestAsk();
            if (bestAsk == null) break;
            int tradeQty = Math.min(remaining, bestAsk.qtyRemaining);
            long tradePrice = bestAsk.limitPriceCents;
            long cost = tradePrice * tradeQty;
            if (!economy.withdraw(player.getUniqueId(), cost)) return "Not enough balance.";
            player.getInventory().addItem(new ItemStack(material, tradeQty)).values().forEach(rem -> player.getWorld().dropItemNaturally(player.getLocation(), rem));
            economy.deposit(bestAsk.player, cost);
            // Lowering qtyRemaining in place keeps the heap order valid, because the comparators
            // use only price and time.
            bestAsk.qtyRemaining -= tradeQty;
            remaining -= tradeQty;
            setLastTrade(material, tradePrice);
            if (bestAsk.qtyRemaining <= 0) {
                // A fully filled ask leaves the book, so the next peek returns the next best ask.
                removeOrder(bestAsk);
            } else {
                updateOrderQty(bestAsk);
            }
        }
        return remaining == 0 ? null : "Only filled " + (qty - remaining) + "/" + qty + ".";
    }

    /**
     * Only the items actually removed are offered. For example, qty 10 with 6 in the inventory and
     * one bid for 4 fills 4, returns 2 and reports "Only filled 4/6". For emeralds, however many
     * were removed are sold at the fixed price.
     */
    public String instantSell(Player player, Material material, int qty) {
        if (qty <= 0) return "Quantity must be > 0.";
        if (material == Material.EMERALD) {
            int removed = removeMaterial(player, Material.EMERALD, qty, false);
            if (removed <= 0) return "You have no emeralds.";
            long proceeds = emeraldFixedPriceCents * removed;
            economy.deposit(player.getUniqueId(), proceeds);
            return null;
        }

        OrderBook b = books.get(material);
        if (b == null || b.bids.isEmpty()) return "No buy orders available.";

        // Remove items up front
        int removed = removeMaterial(player, material, qty, tradeByMaterialOnly);
        // Nothing was removed, so nothing needs returning.
        if (removed <= 0) return "You don't have that item.";

        int remaining = removed;
        while (remaining > 0) {
            Order bestBid = b.peekBestBid();
            if (bestBid == null) break;
            int tradeQty = Math.min(remaining, bestBid.qtyRemaining);
            long tradePrice = bestBid.limitPriceCents;
            long proceeds = tradePrice * tradeQty;
            // The seller gets each bid's own limit, the same price the bidder escrowed, so no
            // refund is due to the buyer.
            economy.deposit(player.getUniqueId(), proceeds);
            // give items to buyer (online if possible, else store as delivery)
            Player buyerOnline = Bukkit.getPlayer(bestBid.player);
            if (buyerOnline != null) {
                buyerOnline.getInventory().addItem(new ItemStack(material, tradeQty)).values().forEach(rem -> buyerOnline.getWorld().dropItemNaturally(buyerOnline.getLocation(), rem));
            } else {
                addDelivery(bestBid.player, material, tradeQty);
            }
            bestBid.qtyRemaining -= tradeQty;
            remaining -= tradeQty;
            setLastTrade(material, tradePrice);
            if (bestBid.qtyRemaining <= 0) removeOrder(bestBid); else updateOrderQty(bestBid);
        }
        // return any unfilled items back to player
        if (remaining > 0) {
            player.getInventory().addItem(new ItemStack(material, remaining)).values().forEach(rem -> player.getWorld().dropItemNaturally(player.getLocation(), rem));
        }
        return remaining == 0 ? null : "Only filled " + (removed - remaining) + "/" + removed + ". Unfilled returned.";
    }

    /**
     * Reads and deletes in one transaction so rows are not handed out twice. Rows whose material
     * name no longer resolves, or whose qty is not positive, are left out of the result but still
     * deleted.
     */
    public List<Delivery> claimDeliveries(UUID player) {
        List<Delivery> out = new ArrayList<>();
        try {
            conn.setAutoCommit(false);
            try (PreparedStatement ps = conn.prepareStatement("SELECT material, qty FROM deliveries WHERE player_uuid = ?")) {
                ps.setString(1, player.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Material m = Material.matchMaterial(rs.getString(1));
                        if (m == null) continue;
                        int qty = rs.getInt(2);
                        if (qty > 0) out.add(new Delivery(m, qty));
                    }
                }
            }
            try (PreparedStatement del = conn.prepareStatement("DELETE FROM deliveries WHERE player_uuid = ?")) {
                del.setString(1, player.toString());
                del.executeUpdate();
            }
            conn.commit();
            // Autocommit is restored so the single-statement helpers go back to committing on
            // their own.
            conn.setAutoCommit(true);
        } catch (SQLException e) {
            plugin.getLogger().warning("claimDeliveries failed: " + e.getMessage());
            // The transaction is rolled back and autocommit restored; errors raised while doing so
            // are ignored.
            try { conn.rollback(); conn.setAutoCommit(true); } catch (SQLException ignored) {}
        }
        return out;
    }

    /**
     * Quantities of zero or less store nothing, and SQL errors are only logged.
     */
    private void addDelivery(UUID player, Material material, int qty) {
        if (qty <= 0) return;
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO deliveries(player_uuid,material,qty) VALUES(?,?,?)")) {
            ps.setString(1, player.toString());
            ps.setString(2, material.name());
            ps.setInt(3, qty);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("addDelivery failed: " + e.getMessage());
        }
    }

    private boolean tooManyOrders(Player player) {
        // A player with no entry counts as having zero open orders.
        return ordersByPlayer.getOrDefault(player.getUniqueId(), Set.of()).size() >= maxOpenOrdersPerPlayer;
    }

    /**
     * Repeats while the best bid is at or above the best ask; it returns once either side is empty
     * or the prices no longer cross.
     */
    private void match(Material material) {
        OrderBook book = books.get(material);
        if (book == null) return;

        while (true) {
            Order bid = book.peekBestBid();
            Order ask = book.peekBestAsk();
            if (bid == null || ask == null) return;
            if (bid.limitPriceCents < ask.limitPriceCents) return;

            // The older order is the maker, and a bid wins a timestamp tie. For example, a bid at
            // 500 placed before an ask at 400 trades at 500; when the ask is older it trades at
            // 400.
            boolean makerIsBid = bid.createdAtMillis <= ask.createdAtMillis;
            Order maker = makerIsBid ? bid : ask;
            Order taker = makerIsBid ? ask : bid;
            // Each pass fills the smaller remaining quantity, so at least one of the two orders
            // reaches zero and leaves the book.
            int tradeQty = Math.min(bid.qtyRemaining, ask.qtyRemaining);
            long tradePrice = maker.limitPriceCents;
            long value = tradePrice * tradeQty;

            // transfer money; the trade executes at the maker's price
            if (makerIsBid) {
                // maker buyer, taker seller
                // pay taker
                economy.deposit(taker.player, value);
                // give item to buyer if online, else store as delivery
                Player buyer = Bukkit.getPlayer(maker.player);
                // A buyer who is the maker escrowed exactly the trade price, so this branch has no
                // refund.
                if (buyer != null) {
                    buyer.getInventory().addItem(new ItemStack(material, tradeQty)).values().forEach(rem -> buyer.getWorld().dropItemNaturally(buyer.getLocation(), rem));
                } else {
                    addDelivery(maker.player, material, tradeQty);
                }
            } else {
                // maker seller, taker buyer
                // buyer escrow includes taker limit price; refund difference
                long refund = (taker.limitPriceCents - tradePrice) * tradeQty;
                // For example, a taker bid at 500 against a maker ask at 400 for 3 units refunds
                // 300 cents. Equal limits give zero and skip the deposit.
                if (refund > 0L) {
                    economy.deposit(taker.player, refund);
                }
                // pay seller
                economy.deposit(maker.player, value);
                // give item to buyer if online, else store as delivery
                Player buyer = Bukkit.getPlayer(taker.player);
                if (buyer != null) {
                    buyer.getInventory().addItem(new ItemStack(material, tradeQty)).values().forEach(rem -> buyer.getWorld().dropItemNaturally(buyer.getLocation(), rem));
                } else {
                    addDelivery(taker.player, material, tradeQty);
                }
            }

            // Both orders lose the same amount, and each is then deleted or has its new quantity
            // saved.
            bid.qtyRemaining -= tradeQty;
            ask.qtyRemaining -= tradeQty;
            setLastTrade(material, tradePrice);
            if (bid.qtyRemaining <= 0) {
                removeOrder(bid);
            } else {
                updateOrderQty(bid);
            }
            if (ask.qtyRemaining <= 0) {
                removeOrder(ask);
            } else {
                updateOrderQty(ask);
            }
        }
    }

    /**
     * Clears the order from its book, both maps and the table; it is used for orders emptied by
     * fills.
     */
    private void removeOrder(Order order) {
        OrderBook b = books.get(order.material);
        if (b != null) b.remove(order.id);
        ordersById.remove(order.id);
        ordersByPlayer.getOrDefault(order.player, new HashSet<>()).remove(order.id);
        deleteOrder(order.id);
    }

    /**
     * Updates memory and the prices row together, and the row also gets the current time.
     */
    private void setLastTrade(Material mat, long priceCents) {
        lastTradePrice.put(mat, priceCents);
        upsertPrice(mat, priceCents);
    }

    /**
     * Holds each side in a priority queue plus an id index, so an order can be removed by id
     * without knowing its side.
     */
    private static final class OrderBook {
        // Best bid: highest price, earliest time. Best ask: lowest price, earliest time.
        private final PriorityQueue<Order> bids = new PriorityQueue<>((a, b) -> {
            int cmp = Long.compare(b.limitPriceCents, a.limitPriceCents);
            if (cmp != 0) return cmp;
            return Long.compare(a.createdAtMillis, b.createdAtMillis);
        });
        private final PriorityQueue<Order> asks = new PriorityQueue<>((a, b) -> {
            int cmp = Long.compare(a.limitPriceCents, b.limitPriceCents);
            if (cmp != 0) return cmp;
            return Long.compare(a.createdAtMillis, b.createdAtMillis);
        });
        /**
         * Used by remove to find the Order and its side; queue removal is then a linear scan.
         */
        private final Map<UUID, Order> index = new HashMap<>();

        void add(Order o) {
            index.put(o.id, o);
            (o.side == Side.BUY ? bids : asks).add(o);
        }

        /**
         * Unknown ids do nothing, which lets callers remove without checking first.
         */
        void remove(UUID id) {
            Order o = index.remove(id);
            if (o == null) return;
            (o.side == Side.BUY ? bids : asks).remove(o);
        }

        Order peekBestBid() { return bids.peek(); }
        Order peekBestAsk() { return asks.peek(); }

        /**
         * The limit in cents of the best bid, or null when there are no bids.
         */
        Long bestBid() {
            Order o = bids.peek();
            return o == null ? null : o.limitPriceCents;
        }

        Long bestAsk() {
            Order o = asks.peek();
            return o == null ? null : o.limitPriceCents;
        }
    }

    /**
     * getLong returns 0 for a SQL NULL, so p > 0 skips empty and non-positive prices. Failures are
     * logged, and init goes on.
     */
    private void loadPrices() {
        try (PreparedStatement ps = conn.prepareStatement("SELECT material, last_trade_cents FROM prices");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Material m = Material.matchMaterial(rs.getString(1));
                if (m == null) continue;
                long p = rs.getLong(2);
                if (p > 0) lastTradePrice.put(m, p);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("loadPrices failed: " + e.getMessage());
        }
    }

    /**
     * A SQLite upsert keyed on material: it inserts the first price and overwrites it afterwards.
     */
    private void upsertPrice(Material mat, long cents) {
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO prices(material,last_trade_cents,last_trade_at) VALUES(?,?,?) ON CONFLICT(material) DO UPDATE SET last_trade_cents=excluded.last_trade_cents, last_trade_at=excluded.last_trade_at")) {
            ps.setString(1, mat.name());
            ps.setLong(2, cents);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("upsertPrice failed: " + e.getMessage());
        }
    }

    /**
     * Rows whose material does not resolve, or is AIR, are skipped. Each loaded order is
     * registered in all three structures, just as the place methods do.
     */
    private void loadOrders() {
        try (PreparedStatement ps = conn.prepareStatement("SELECT id, player_uuid, side, material, qty_remaining, limit_price_cents, created_at FROM orders");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                UUID id = UUID.fromString(rs.getString(1));
                UUID player = UUID.fromString(rs.getString(2));
                Side side = Side.valueOf(rs.getString(3));
                Material mat = Material.matchMaterial(rs.getString(4));
                if (mat == null || mat == Material.AIR) continue;
                int qty = rs.getInt(5);
                long price = rs.getLong(6);
                long created = rs.getLong(7);
                Order o = new Order(id, player, side, mat, qty, price, created);
                ordersById.put(id, o);
                ordersByPlayer.computeIfAbsent(player, k -> new HashSet<>()).add(id);
                books.computeIfAbsent(mat, k -> new OrderBook()).add(o);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("loadOrders failed: " + e.getMessage());
        }
    }

    /**
     * Failures are logged and not rethrown; callers keep the in-memory order either way.
     */
    private void insertOrder(Order o) {
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO orders(id,player_uuid,side,material,qty_remaining,limit_price_cents,created_at) VALUES(?,?,?,?,?,?,?)")) {
            ps.setString(1, o.id.toString());
            ps.setString(2, o.player.toString());
            ps.setString(3, o.side.name());
            ps.setString(4, o.material.name());
            ps.setInt(5, o.qtyRemaining);
            ps.setLong(6, o.limitPriceCents);
            ps.setLong(7, o.createdAtMillis);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("insertOrder failed: " + e.getMessage());
        }
    }

    /**
     * Writes only qty_remaining, the one column that changes after insert.
     */
    private void updateOrderQty(Order o) {
        try (PreparedStatement ps = conn.prepareStatement("UPDATE orders SET qty_remaining = ? WHERE id = ?")) {
            ps.setInt(1, o.qtyRemaining);
            ps.setString(2, o.id.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("updateOrderQty failed: " + e.getMessage());
        }
    }

    /**
     * Failures are logged only; removal from memory has already happened or happens regardless.
     */
    private void deleteOrder(UUID id) {
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM orders WHERE id = ?")) {
            ps.setString(1, id.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("deleteOrder failed: " + e.getMessage());
        }
    }

    /**
     * Scans slots in index order and takes from each matching stack until the amount is met. It
     * returns how many were taken, e.g. amount 40 with stacks of 32 and 16 takes 32 then 8 and
     * returns 40.
     */
    public static int removeMaterial(Player player, Material mat, int amount, boolean materialOnly) {
        int toRemove = amount;
        PlayerInventory inv = player.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack == null || stack.getType() != mat) continue;
            if (materialOnly && stack.hasItemMeta()) {
                var meta = stack.getItemMeta();
                if (meta != null && (meta.hasEnchants() || meta.hasLore() || meta.hasCustomModelData())) {
                    continue;
                }
            }
            int take = Math.min(stack.getAmount(), toRemove);
            stack.setAmount(stack.getAmount() - take);
            if (stack.getAmount() <= 0) {
                // Emptied stacks are cleared from their slot.
                inv.setItem(i, null);
            }
            toRemove -= take;
            if (toRemove <= 0) break;
        }
        return amount - toRemove;
    }

    @Override
    public void close() {
        try {
            if (conn != null && !conn.isClosed()) conn.close();
        } catch (SQLException ignored) {
        }
    }
}
