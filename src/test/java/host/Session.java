/*
 * Runs the host in-process for tests. start loads the mod once and starts the server, and run
 * feeds console lines to Console and returns everything printed. stop saves and marks the server
 * stopped, so start can restart it on the same folder. Every entry point goes through capture,
 * which swaps System.out for a buffer and then echoes the text, so the output is both returned and
 * still shown. fromClientOf and pause act as a remote client or the wall clock would, and clickOn
 * turns a screen dump into a click line.
 */
package host;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

/**
 * Test support: one session of the host stand-in per test JVM (surefire forks one a test class),
 * driven by console lines as the README's start command is; returns what the lines printed.
 */
public final class Session {
    private static boolean started;

    private Session() {}

    /** Loads the mod and starts the server once, in a fresh game folder; after {@link #stop()}, again on the same folder. */
    public static synchronized void start() {
        // A restart after stop reuses the folder and skips Host.load, so the load happens only
        // once per JVM.
        if (started) return;
        if (Host.gameDir != null) {
            capture(Host::start);
            started = true;
            return;
        }
        try {
            Host.gameDir = Files.createTempDirectory("ranks-test");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Both the property and FMLPaths point at the folder before Host.load runs.
        System.setProperty("ranks.gameDir", Host.gameDir.toString());
        FMLPaths.setGameDir(Host.gameDir);
        capture(() -> { Host.load(); Host.start(); });
        started = true;
    }

    /** Runs console actions, one a line, and returns all they printed. */
    public static String run(String... lines) {
        start();
        return capture(() -> {
            try {
                Console.run(new BufferedReader(new StringReader(String.join("\n", lines))));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** Stops the server (the mod saves its data) and returns what was printed. */
    public static String stop() {
        String out = capture(Host::stop);
        started = false;
        return out;
    }

    /**
     * What a remote player's own client would send (only the local player has a client here): the payload,
     * handled on the server as that player's; returns what it printed.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static String fromClientOf(String name, CustomPacketPayload payload) {
        ServerPlayer sender = Host.server.getPlayerList().getPlayerByName(name);
        // Looks the handler up by the payload's type id and calls it with a context whose
        // enqueueWork runs the task at once and returns a completed future; if no player has that
        // name, sender is null.
        return capture(() -> ((IPayloadHandler) NetworkRegistry.payloads().get(payload.type().id()).serverHandler()).handle(payload,
                new IPayloadContext() {
                    public Player player() { return sender; }
                    public CompletableFuture<Void> enqueueWork(Runnable task) { task.run(); return CompletableFuture.completedFuture(null); }
                }));
    }

    /**
     * A user's pause: MS of wall clock go by with the game ticking at its pace (a tick each 50 ms), for what waits
     * on the wall clock; returns what the ticks printed.
     */
    public static String pause(long ms) {
        String out = "";
        // Each round sleeps 50 ms and then runs one tick, and the run's own time adds to that, so
        // pause(1000) gives at most 20 ticks.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            out += run("tick");
        }
        return out;
    }

    /** The console line that clicks the last string a {@code screen} output drew reading TEXT, or fails. */
    public static String clickOn(String screen, String text) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?m)text (\\d+),(\\d+): " + java.util.regex.Pattern.quote(text) + "$").matcher(screen);
        String at = null;
        while (m.find()) at = "click " + (Integer.parseInt(m.group(1)) + 4) + " " + (Integer.parseInt(m.group(2)) + 3);
        if (at == null) throw new AssertionError("no \"" + text + "\" drawn:\n" + screen);
        return at;
    }

    /** The game folder of this session. */
    public static Path gameDir() {
        return Host.gameDir;
    }

    private static String capture(Runnable r) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            r.run();
        } finally {
            // System.out is restored in finally, so a failing action does not leave it captured.
            System.setOut(old);
        }
        String out = buf.toString(StandardCharsets.UTF_8);
        // Echoes the captured text to the previous stream.
        old.print(out);
        return out;
    }
}
