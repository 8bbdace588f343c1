package com.example.emeraldstandard.chat;

import com.example.emeraldstandard.util.TextUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.Plugin;

/** Takes a player's next chat line as the answer to a question instead of letting it reach the chat. */
public final class ChatPromptManager implements Listener {
    private final Plugin plugin;
    // Chat events arrive on other threads than the one that asks.
    private final Map<UUID, Consumer<String>> pending = new ConcurrentHashMap<>();

    public ChatPromptManager(Plugin plugin) {
        this.plugin = plugin;
    }

    public void ask(Player player, String question, Consumer<String> onAnswer) {
        pending.put(player.getUniqueId(), onAnswer);
        player.sendMessage(TextUtil.info(question));
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Consumer<String> onAnswer = pending.remove(event.getPlayer().getUniqueId());
        if (onAnswer == null) return;
        event.setCancelled(true);
        String answer = event.getMessage().trim();
        // The answer touches inventories and the market, which belong to the main thread.
        plugin.getServer().getScheduler().runTask(plugin, () -> onAnswer.accept(answer));
    }
}
