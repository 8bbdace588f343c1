/*
 * Keeps, for each target player, a list of requests from players who want to teleport to them,
 * newest at the end. request replaces an earlier request from the same requester, tells both sides
 * and schedules an expiry task. accept and deny remove a request through take, and accept moves
 * the requester to the target. The map is a plain HashMap, shared by these methods and the
 * scheduled expiry tasks, all of which run on the server's main thread.
 */
package com.example.emeraldstandard.tpa;

import com.example.emeraldstandard.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Pending teleport requests, by target, oldest first; each expires after the timeout. */
public final class TpaManager {
    // A class, not a record: a repeated request must not be expired by the timer of the one it replaced.
    private static final class Request {
        private final UUID requester;
        private final String requesterName;

        private Request(UUID requester, String requesterName) {
            this.requester = requester;
            this.requesterName = requesterName;
        }
    }

    private final Plugin plugin;
    private final long timeoutSeconds;
    /**
     * Keyed by target UUID; entries are never deleted, so a list can be left empty once its
     * requests are gone.
     */
    private final Map<UUID, List<Request>> pending = new HashMap<>();

    public TpaManager(Plugin plugin, long timeoutSeconds) {
        this.plugin = plugin;
        this.timeoutSeconds = timeoutSeconds;
    }

    public void request(Player requester, Player target) {
        List<Request> requests = pending.computeIfAbsent(target.getUniqueId(), k -> new ArrayList<>());
        // Each requester keeps at most one request per target, and the new one goes to the end as
        // the newest.
        requests.removeIf(r -> r.requester.equals(requester.getUniqueId()));
        Request request = new Request(requester.getUniqueId(), requester.getName());
        requests.add(request);
        requester.sendMessage(TextUtil.ok("Teleport request sent to " + target.getName() + "."));
        target.sendMessage(TextUtil.info(requester.getName() + " wants to teleport to you. /tpaccept " + requester.getName() + " or /tpdeny " + requester.getName()));
        UUID targetId = target.getUniqueId();
        // The delay converts seconds to ticks at 20 per second, e.g. a 60 second timeout waits
        // 1200 ticks.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // remove returns false when this exact request was already accepted, denied or
            // replaced, and the timer then stays silent; a missing target reads as an empty list.
            if (!pending.getOrDefault(targetId, new ArrayList<>()).remove(request)) return;
            tell(request.requester, TextUtil.warn("Your teleport request expired."));
            tell(targetId, TextUtil.warn("The teleport request from " + request.requesterName + " expired."));
        }, timeoutSeconds * 20L);
    }

    public void accept(Player target, String requesterName) {
        Request request = take(target, requesterName);
        if (request == null) return;
        // Null when the requester has logged off since asking.
        Player requester = Bukkit.getPlayer(request.requester);
        if (requester == null) {
            target.sendMessage(TextUtil.warn(request.requesterName + " is no longer online."));
            return;
        }
        // The requester goes to where the target stands at acceptance, not where they stood at the
        // request.
        requester.teleport(target.getLocation());
        requester.sendMessage(TextUtil.ok("Teleported to " + target.getName() + "."));
        target.sendMessage(TextUtil.ok("Accepted " + request.requesterName + "'s request."));
    }

    public void deny(Player target, String requesterName) {
        Request request = take(target, requesterName);
        if (request == null) return;
        tell(request.requester, TextUtil.warn(target.getName() + " denied your teleport request."));
        target.sendMessage(TextUtil.ok("Denied " + request.requesterName + "'s request."));
    }

    /** Removes the request from that name, or the newest without one; tells the target when there is none. */
    private Request take(Player target, String requesterName) {
        List<Request> requests = pending.getOrDefault(target.getUniqueId(), new ArrayList<>());
        // Scans from the end so the newest matching request wins; names compare ignoring case, and
        // a null name takes the newest request.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requesterName == null || requests.get(i).requesterName.equalsIgnoreCase(requesterName)) return requests.remove(i);
        }
        target.sendMessage(TextUtil.warn(requesterName == null ? "You have no pending teleport requests." : "No pending request from " + requesterName + "."));
        return null;
    }

    private static void tell(UUID player, String message) {
        // Only online players are told; an offline player misses the message.
        Player online = Bukkit.getPlayer(player);
        if (online != null) online.sendMessage(message);
    }
}
