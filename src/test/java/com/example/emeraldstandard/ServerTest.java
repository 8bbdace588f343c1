package com.example.emeraldstandard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Runs the plug-in from the test classpath in the stand-in server, in a fresh folder for each test. */
abstract class ServerTest {
    @TempDir
    File root;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    StandInServer server;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(root, getClass().getClassLoader(), new PrintStream(out, true));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Restarts after replacing text in config.yml, given as pairs of old and new. */
    void restartWith(String... oldAndNew) throws Exception {
        stop();
        Path config = root.toPath().resolve("plugins/EmeraldStandard/config.yml");
        String text = Files.readString(config);
        for (int i = 0; i < oldAndNew.length; i += 2) text = text.replace(oldAndNew[i], oldAndNew[i + 1]);
        Files.writeString(config, text);
        start();
    }

    int count(String player, Material material) {
        return server.getPlayerExact(player).getInventory().all(material).values().stream().mapToInt(ItemStack::getAmount).sum();
    }

    /** Runs console lines, one tick after each as the server does, and returns what they printed. */
    String run(String... lines) throws Exception {
        out.reset();
        for (String line : lines) {
            server.run(line);
            server.tick(1);
        }
        return out.toString();
    }
}
