// Stand-in for a Minecraft server: loads one plug-in, ticks 20 times a second and takes typed console lines.
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Runs one loaded plug-in against a simulated server: the constructor reads plugin.yml and enables
 * the plug-in, and main ticks the scheduler every 50 ms and feeds at most one console line per
 * tick to run, which turns lines into joins, commands, chat and clicks.
 */
public final class StandInServer extends Server {
    private final JavaPlugin plugin;
    private final Map<String, Player> known = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print(message); }
        @Override public boolean hasPermission(String permission) { return true; }
    };

    /** Loads the plug-in whose plugin.yml the loader holds, with its data folder under root/plugins, and enables it. */
    public StandInServer(File root, ClassLoader loader, PrintStream out) throws Exception {
        super(out);
        Bukkit.setServer(this);
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) { yml = new Yaml().load(in); }
        String name = (String) yml.get("name");
        plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(root, "plugins/" + name), ((Map<String, ?>) yml.get("commands")).keySet());
        getPluginManager().enablePlugin(plugin);
    }

    public static void main(String[] args) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader());
        StandInServer server = new StandInServer(new File("."), loader, System.out);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            Scanner in = new Scanner(System.in);
            while (in.hasNextLine()) lines.add(in.nextLine());
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        // The main thread: one tick every 50 ms, and at most one console line a tick, so a chat answer
        // that the plug-in hands to the next tick is handled before the line after it.
        long next = System.nanoTime();
        while (true) {
            server.tick(1);
            String line = lines.poll();
            if (line != null && !server.run(line)) break;
            next += 50_000_000L;
            TimeUnit.NANOSECONDS.sleep(Math.max(0, next - System.nanoTime()));
        }
        server.stop();
    }

    public void tick(int ticks) { for (int i = 0; i < ticks; i++) getScheduler().tick(); }

    public void stop() {
        getPluginManager().disablePlugin(plugin);
        print("Server stopped.");
    }

    /** Runs one console line on the calling thread; false for stop. */
    public boolean run(String line) throws InterruptedException {
        String[] w = line.stripLeading().split(" ", 3);
        switch (w[0]) {
            case "stop" -> { return false; }
            case "worlds" -> getWorlds().forEach(world -> print(world.getName() + ": " + world.getDifficulty()));
            case "join" -> join(w[1]);
            case "quit" -> { online.remove(w[1].toLowerCase()); print(w[1] + " left the game."); }
            case "op" -> { known.computeIfAbsent(w[1].toLowerCase(), k -> newPlayer(w[1])).setOp(true); print("Made " + w[1] + " an operator."); }
            case "" -> { }
            default -> {
                CommandSender sender = w[0].equals("console") ? console : getPlayerExact(w[0]);
                if (sender == null) print(w[0] + " is not online.");
                else if (w.length < 2) print("Unknown line: " + line);
                else act(sender, w[1], w.length > 2 ? w[2] : "", line);
            }
        }
        return true;
    }

    private Player newPlayer(String name) { return new Player(name, new Location(getWorlds().get(0), 16 * known.size(), 64, 0)); }

    private void join(String name) {
        Player p = known.computeIfAbsent(name.toLowerCase(), k -> newPlayer(name));
        online.put(name.toLowerCase(), p);
        print(name + " joined the game.");
        getPluginManager().callEvent(new PlayerJoinEvent(p));
    }

    private void act(CommandSender sender, String verb, String rest, String line) throws InterruptedException {
        if (verb.startsWith("/")) { command(sender, (verb.substring(1) + " " + rest).trim(), false); return; }
        if (verb.equals("tab")) { command(sender, rest.substring(1), true); return; }
        if (!(sender instanceof Player p)) { print("Unknown line: " + line); return; }
        switch (verb) {
            case "chat" -> chat(p, rest);
            case "click" -> click(p, Integer.parseInt(rest.trim()));
            case "give" -> {
                String[] a = rest.split(" ");
                Material m = Material.matchMaterial(a[0]);
                if (m == null) { print("No such material: " + a[0]); return; }
                p.getInventory().addItem(new ItemStack(m, a.length > 1 ? Integer.parseInt(a[1]) : 1));
                print("Gave " + rest + " to " + p.getName() + ".");
            }
            case "inv" -> { print(p.getName() + " at " + p.getLocation()); printSlots(p.getInventory()); }
            case "view" -> {
                if (p.viewing() == null) { print(p.getName() + " has no inventory open."); return; }
                print(p.viewing().title());
                printSlots(p.viewing());
            }
            default -> print("Unknown line: " + line);
        }
    }

    private void command(CommandSender sender, String text, boolean complete) {
        String[] parts = text.split(" ", -1);
        PluginCommand cmd = plugin.getCommand(parts[0].toLowerCase());
        if (cmd == null || !getPluginManager().isPluginEnabled(plugin)) { print("Unknown command: /" + parts[0]); return; }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        // Unlike Bukkit's PluginCommand, this calls the executor without checking the command's
        // permission and ignores a false result, so no usage message is ever sent.
        if (!complete) { cmd.getExecutor().onCommand(sender, cmd, parts[0], args); return; }
        // A missing completer gives an empty list here, where Bukkit falls back to the names of
        // online players that match the last argument.
        List<String> options = cmd.getTabCompleter() == null ? List.of() : cmd.getTabCompleter().onTabComplete(sender, cmd, parts[0], args);
        print("Completions: " + options);
    }

    // Chat events come from a thread of their own, as on a server; the line waits for it to finish.
    private void chat(Player p, String text) throws InterruptedException {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(p, text);
        Thread t = new Thread(() -> getPluginManager().callEvent(event));
        t.start();
        t.join();
        if (!event.isCancelled()) print("<" + p.getName() + "> " + text);
    }

    private void click(Player p, int slot) {
        Inventory inv = p.viewing();
        if (inv == null) { print(p.getName() + " has no inventory open."); return; }
        InventoryClickEvent event = new InventoryClickEvent(p, inv, slot);
        getPluginManager().callEvent(event);
        // A click that nobody cancels takes the item out, as on a server.
        if (!event.isCancelled() && slot < inv.getSize() && inv.getItem(slot) != null) {
            p.getInventory().addItem(inv.getItem(slot));
            inv.setItem(slot, null);
        }
    }

    private void printSlots(Inventory inv) {
        for (int i = 0; i < inv.getSize(); i++) if (inv.getItem(i) != null) print("  " + i + ": " + inv.getItem(i));
    }
}
