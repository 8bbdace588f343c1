// Stand-in for the Bukkit API: enables plug-ins and runs their event handlers.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class PluginManager {
    private final List<Map.Entry<Listener, Method>> handlers = new CopyOnWriteArrayList<>();
    private final Set<Plugin> enabled = new HashSet<>();

    public void enablePlugin(Plugin plugin) { enabled.add(plugin); plugin.onEnable(); }
    public boolean isPluginEnabled(Plugin plugin) { return enabled.contains(plugin); }
    public void disablePlugin(Plugin plugin) { if (enabled.remove(plugin)) plugin.onDisable(); }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getDeclaredMethods()) {
            if (m.isAnnotationPresent(EventHandler.class)) { m.setAccessible(true); handlers.add(Map.entry(listener, m)); }
        }
    }

    public void callEvent(Event event) {
        for (Map.Entry<Listener, Method> h : handlers) {
            if (!h.getValue().getParameterTypes()[0].isInstance(event)) continue;
            // A handler that throws stops the dispatch with an IllegalStateException, whereas
            // Bukkit logs the error and goes on to the next handler.
            try { h.getValue().invoke(h.getKey(), event); }
            catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        }
    }
}
