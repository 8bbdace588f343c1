package com.example.emeraldstandard.difficulty;

import com.example.emeraldstandard.util.TextUtil;

import java.util.Random;

import org.bukkit.Difficulty;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Each run sets every world to EASY, NORMAL or HARD, with chances in proportion to the weights. */
public final class DifficultyRandomizer implements Runnable {
    private final Plugin plugin;
    private final double easy;
    private final double normal;
    private final double hard;
    private final Random random = new Random();

    public DifficultyRandomizer(Plugin plugin, double easy, double normal, double hard) {
        this.plugin = plugin;
        this.easy = easy;
        this.normal = normal;
        this.hard = hard;
    }

    @Override
    public void run() {
        // A roll below a bound picks that band, so a weight of 0 has an empty band and never comes.
        double roll = random.nextDouble() * (easy + normal + hard);
        Difficulty picked = roll < easy ? Difficulty.EASY : roll < easy + normal ? Difficulty.NORMAL : Difficulty.HARD;
        for (World world : plugin.getServer().getWorlds()) world.setDifficulty(picked);
        plugin.getLogger().info("Difficulty is now " + picked + ".");
        for (Player player : plugin.getServer().getOnlinePlayers()) player.sendMessage(TextUtil.info("Difficulty is now " + picked + "."));
    }
}
