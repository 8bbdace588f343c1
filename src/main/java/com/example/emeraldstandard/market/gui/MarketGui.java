/*
 * Builds the market's chest screens and turns clicks in them into market actions. Each screen is
 * created with a View as its holder, so onClick recognizes its own screens by holder type and
 * learns which screen, material or order list it is handling. Questions go through
 * ChatPromptManager: the screen closes, the typed answer is parsed, the market call runs, and
 * report reopens the item screen with a message. The orders screen lists one order per slot from
 * slot 0.
 */
package com.example.emeraldstandard.market.gui;

import com.example.emeraldstandard.chat.ChatPromptManager;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.market.MarketService;
import com.example.emeraldstandard.market.Order;
import com.example.emeraldstandard.util.TextUtil;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Chest views of the market: the menu, one item's quote and trades, and a player's open orders. */
public final class MarketGui implements Listener {
    /**
     * Raw slots of the 27-slot menu, all in its middle row of nine.
     */
    private static final int CHOOSE_ITEM = 11, BALANCE = 13, MY_ORDERS = 15;
    /**
     * Raw slots of the item screen: the quote in the top row, the trade buttons in the middle row,
     * Back in the bottom row.
     */
    private static final int QUOTE = 4, BUY_NOW = 10, SELL_NOW = 12, PLACE_BUY = 14, PLACE_SELL = 16, BACK = 22;

    private enum Kind { MENU, ITEM, ORDERS }

    /** Marks the inventories this GUI created and remembers what each one shows. */
    private static final class View implements InventoryHolder {
        private final Kind kind;
        private final Material material;
        private final UUID owner;
        /**
         * The list shown when the screen opened; slot i displays orders.get(i), which the cancel
         * click relies on.
         */
        private final List<Order> orders;
        /**
         * Filled by create right after construction, because the inventory needs this holder to
         * exist first.
         */
        private Inventory inventory;

        private View(Kind kind, Material material, UUID owner, List<Order> orders) {
            this.kind = kind;
            this.material = material;
            this.owner = owner;
            this.orders = orders;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    private final MarketService market;
    private final EconomyService economy;
    private final ChatPromptManager prompts;

    public MarketGui(MarketService market, EconomyService economy, ChatPromptManager prompts) {
        this.market = market;
        this.economy = economy;
        this.prompts = prompts;
    }

    public void openMenu(Player player) {
        Inventory inv = create(new View(Kind.MENU, null, null, List.of()), 27, "Market");
        inv.setItem(CHOOSE_ITEM, icon(Material.COMPASS, "Choose item", "Type its name in chat"));
        // The balance is in cents, e.g. 2550 cents shows as $25.5.
        inv.setItem(BALANCE, icon(Material.GOLD_INGOT, "Balance: $" + (economy.balance(player.getUniqueId()) / 100.0)));
        inv.setItem(MY_ORDERS, icon(Material.BOOK, "My orders"));
        player.openInventory(inv);
    }

    public void openItem(Player player, Material material) {
        MarketService.Quote q = market.quote(material);
        Inventory inv = create(new View(Kind.ITEM, material, null, List.of()), 27, "Market: " + material.name());
        // dollars prints none for a price that is null.
        inv.setItem(QUOTE, icon(material, material.name(), "Best bid: " + dollars(q.bestBidCents()),
                "Best ask: " + dollars(q.bestAskCents()), "Last trade: " + dollars(q.lastTradeCents())));
        inv.setItem(BUY_NOW, icon(Material.GREEN_WOOL, "Buy now"));
        inv.setItem(SELL_NOW, icon(Material.RED_WOOL, "Sell now"));
        inv.setItem(PLACE_BUY, icon(Material.LIME_DYE, "Place buy order"));
        inv.setItem(PLACE_SELL, icon(Material.ORANGE_DYE, "Place sell order"));
        inv.setItem(BACK, icon(Material.ARROW, "Back"));
        player.openInventory(inv);
    }

    public void openOrders(Player viewer, UUID owner) {
        List<Order> orders = market.playerOrders(owner);
        Inventory inv = create(new View(Kind.ORDERS, null, owner, orders), 54, "Orders");
        // Fills slots from 0 in list order and stops when the 54-slot chest is full.
        for (int i = 0; i < orders.size() && i < inv.getSize(); i++) {
            Order o = orders.get(i);
            inv.setItem(i, icon(o.material, o.side + " " + o.material.name(), "Left: " + o.qtyRemaining,
                    "Limit: " + dollars(o.limitPriceCents), "Click to cancel"));
        }
        viewer.openInventory(inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Clicks in inventories this GUI did not create are left untouched.
        if (!(event.getInventory().getHolder() instanceof View view)) return;
        // Every click is cancelled, so nothing can be taken out of a market view.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Raw slots number the top inventory first, so slots below the screen size are the
        // screen's own; clicks outside the window give a negative slot.
        int slot = event.getRawSlot();
        switch (view.kind) {
            case MENU -> {
                if (slot == CHOOSE_ITEM) {
                    // The chest is closed so the player can type in chat; the answer callback
                    // opens the next screen.
                    player.closeInventory();
                    prompts.ask(player, "Which item? Type its name in chat.", name -> {
                        Material material = Material.matchMaterial(name);
                        // matchMaterial ignores case, so diamond finds DIAMOND; AIR is treated as
                        // unknown too.
                        if (material == null || material == Material.AIR) {
                            player.sendMessage(TextUtil.warn("Unknown item: " + name));
                            openMenu(player);
                        } else {
                            openItem(player, material);
                        }
                    });
                } else if (slot == MY_ORDERS) {
                    openOrders(player, player.getUniqueId());
                }
            }
            case ITEM -> onItemClick(player, view.material, slot);
            case ORDERS -> {
                // Clicks outside the window and clicks past the last order do nothing.
                if (slot < 0 || slot >= view.orders.size()) return;
                // The id comes from the list captured when the screen opened; the market decides
                // whether that order can still be cancelled.
                if (market.cancelOrder(player, view.orders.get(slot).id)) player.sendMessage(TextUtil.ok("Order cancelled."));
                else player.sendMessage(TextUtil.warn("That order can't be cancelled."));
                // Reopens for the same owner, so an admin stays on the other player's list, now
                // refreshed.
                openOrders(player, view.owner);
            }
        }
    }

    private void onItemClick(Player player, Material m, int slot) {
        // parseInt throws NumberFormatException for text that is not a whole number, which ask
        // catches.
        Function<String, Integer> quantity = Integer::parseInt;
        // Dollars to cents rounded to the nearest cent, e.g. 1.234 becomes 123 and 2.5 becomes
        // 250; bad text also throws NumberFormatException.
        Function<String, Long> priceCents = s -> Math.round(Double.parseDouble(s) * 100.0);
        switch (slot) {
            case BUY_NOW -> ask(player, m, "How many to buy now?", quantity,
                    qty -> report(player, m, market.instantBuy(player, m, qty), "Bought."));
            case SELL_NOW -> ask(player, m, "How many to sell now?", quantity,
                    qty -> report(player, m, market.instantSell(player, m, qty), "Sold."));
            // A resting order needs two answers, so the price question is asked from the quantity
            // callback; a bad quantity stops before the price is asked.
            case PLACE_BUY -> ask(player, m, "How many to buy?", quantity,
                    qty -> ask(player, m, "Highest price per item, in dollars?", priceCents,
                            cents -> report(player, m, market.placeBuy(player, m, qty, cents), "Buy order placed.")));
            case PLACE_SELL -> ask(player, m, "How many to sell?", quantity,
                    qty -> ask(player, m, "Lowest price per item, in dollars?", priceCents,
                            cents -> report(player, m, market.placeSell(player, m, qty, cents), "Sell order placed.")));
            case BACK -> openMenu(player);
            default -> { }
        }
    }

    /** Asks in chat; an answer that doesn't parse is warned of and goes no further. */
    private <T> void ask(Player player, Material m, String question, Function<String, T> parse, Consumer<T> then) {
        player.closeInventory();
        prompts.ask(player, question, answer -> {
            T value;
            try {
                // Only NumberFormatException is caught, which both parsers used here throw for bad
                // text; the item screen then reopens.
                value = parse.apply(answer);
            } catch (NumberFormatException e) {
                player.sendMessage(TextUtil.warn("That is not a number: " + answer));
                openItem(player, m);
                return;
            }
            // Runs outside the try, so an exception from the market call is not taken for bad
            // input.
            then.accept(value);
        });
    }

    /** The market returns null on success and a reason otherwise. */
    private void report(Player player, Material m, String error, String success) {
        player.sendMessage(error == null ? TextUtil.ok(success) : TextUtil.warn(error));
        // Reopening the item screen shows the quote as it is after the action.
        openItem(player, m);
    }

    private static Inventory create(View view, int size, String title) {
        // getInventory returns this stored inventory, and onClick finds the View through the
        // inventory's holder.
        view.inventory = Bukkit.createInventory(view, size, title);
        return view.inventory;
    }

    private static ItemStack icon(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material, 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        // An empty lore array gives an empty lore list.
        meta.setLore(List.of(lore));
        item.setItemMeta(meta);
        return item;
    }

    private static String dollars(Long cents) {
        // e.g. 1999 cents shows as $19.99.
        return cents == null ? "none" : "$" + (cents / 100.0);
    }
}
