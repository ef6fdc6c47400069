package com.solvinix.moderation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.PlayerJournal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The journaling facade. Owns the lazy per-player cache (loaded on first
 * touch, dirty journals flushed every 1200 ticks, offline players dropped
 * after 10 minutes without use), persisting through {@link PlayerJournal}.
 *
 * Every {@code log*} method does nothing when the config is missing or the
 * matching list's size is 0 — callers never check config themselves.
 */
public final class JournalService {

    private JournalService() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * 10 × 60,000 ms = 600,000 ms, or ten minutes since the last use.
     */
    private static final long UNLOAD_AFTER_MS = 10 * 60_000L;

    private static Path dir;
    private static final Map<UUID, PlayerJournal> loaded = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> lastUse = new ConcurrentHashMap<>();
    private static int tickCounter = 0;

    public static void init(Path worldDir) {
        // Caches are cleared so journals from a previous world are not carried into this one.
        dir = worldDir.resolve("ranks").resolve("journal");
        loaded.clear();
        lastUse.clear();
        try { Files.createDirectories(dir); }
        catch (IOException e) { Ranks.LOGGER.error("Failed to create journal directory", e); }
    }

    public static void shutdown() {
        saveDirty();
        loaded.clear();
        lastUse.clear();
        // With dir null, save and load do nothing until the next init.
        dir = null;
    }

    /** Called every server tick: actual work happens once per 1200 ticks. */
    public static void tick(Iterable<ServerPlayer> online) {
        // 1200 ticks is about one minute at the normal 20 ticks per second.
        if (++tickCounter < 1200) return;
        tickCounter = 0;
        saveDirty();
        long now = System.currentTimeMillis();
        Set<UUID> onlineIds = new HashSet<>();
        for (ServerPlayer p : online) onlineIds.add(p.getUUID());
        // Iterates over a copy because entries are removed inside the loop.
        for (var e : new ArrayList<>(lastUse.entrySet())) {
            if (onlineIds.contains(e.getKey())) continue; // never unload online players
            // lastUse is refreshed by get and onPlayerLeft, so any journal access postpones
            // unloading.
            if (now - e.getValue() <= UNLOAD_AFTER_MS) continue;
            PlayerJournal j = loaded.remove(e.getKey());
            lastUse.remove(e.getKey());
            // A journal dirtied since the flush above is written before it leaves the cache.
            if (j != null && j.isDirty()) save(j);
        }
    }

    /** Flush every modified journal to disk. */
    public static void saveDirty() {
        for (PlayerJournal j : loaded.values()) if (j.isDirty()) save(j);
    }

    private static void save(PlayerJournal j) {
        if (dir == null) return;
        try {
            Files.writeString(dir.resolve(j.getUuid() + ".json"), GSON.toJson(j.toJson()));
            // Marked clean only after a successful write; on IOException it stays dirty and is
            // retried at the next flush.
            j.markClean();
        } catch (IOException e) {
            Ranks.LOGGER.error("Failed to save journal of {}", j.getUuid(), e);
        }
    }

    /** Cache hit, or load-from-disk, or fresh empty journal. Always succeeds. */
    public static PlayerJournal get(UUID uuid, String name) {
        // Refreshed on cache hits too, not only on loads.
        lastUse.put(uuid, System.currentTimeMillis());
        return loaded.computeIfAbsent(uuid, id -> {
            PlayerJournal fromDisk = load(id);
            if (fromDisk != null) {
                // The name is updated only when loading from disk; a cached journal keeps the name
                // it already has.
                fromDisk.setName(name); // capture renames transparently
                return fromDisk;
            }
            return new PlayerJournal(id, name);
        });
    }

    public static boolean exists(UUID uuid) {
        // Checks the cache and the file without loading anything.
        return loaded.containsKey(uuid) || (dir != null && Files.exists(dir.resolve(uuid + ".json")));
    }

    private static PlayerJournal load(UUID uuid) {
        if (dir == null) return null;
        Path f = dir.resolve(uuid + ".json");
        if (!Files.exists(f)) return null;
        try {
            return PlayerJournal.fromJson(JsonParser.parseString(Files.readString(f)).getAsJsonObject());
        } catch (Exception e) {
            Ranks.LOGGER.error("Failed to load journal of {}", uuid, e);
            // The unreadable file is set aside so a fresh journal does not overwrite it.
            try {
                Files.move(f, dir.resolve(uuid + ".json.corrupt-" + System.currentTimeMillis()));
            } catch (IOException ex) {
                Ranks.LOGGER.error("Failed to set aside unreadable journal of {}", uuid, ex);
            }
            return null;
        }
    }

    /** Flush one player's journal when they leave (also restarts the unload clock). */
    public static void onPlayerLeft(UUID uuid) {
        PlayerJournal j = loaded.get(uuid);
        if (j != null && j.isDirty()) save(j);
        lastUse.put(uuid, System.currentTimeMillis());
    }

    // ===== Logging façade (config-gated, silent failure) =====

    private static RanksConfig cfg() { return Ranks.getConfig(); }

    public static void logChat(UUID uuid, String name, String message) {
        RanksConfig c = cfg();
        if (c == null || c.getJournalChatSize() <= 0) return;
        get(uuid, name).add(PlayerJournal.Kind.CHAT,
                new PlayerJournal.Entry(System.currentTimeMillis(), message, "", false),
                c.getJournalChatSize());
    }

    /** Private message: recorded in BOTH journals. Sender's copy is the
     *  outgoing variant, receiver's is inbound. */
    public static void logPrivate(UUID fromUuid, String fromName,
                                  UUID toUuid, String toName, String message) {
        RanksConfig c = cfg();
        // Private-message journaling needs both the flag and a positive list size.
        if (c == null || !c.isJournalPrivateMessages() || c.getJournalPmSize() <= 0) return;
        long now = System.currentTimeMillis();
        get(fromUuid, fromName).add(PlayerJournal.Kind.PRIVATE,
                new PlayerJournal.Entry(now, message, toName, true),
                c.getJournalPmSize());
        // A null recipient or a message to oneself is logged only once, in the sender's journal.
        if (toUuid != null && !toUuid.equals(fromUuid)) {
            get(toUuid, toName).add(PlayerJournal.Kind.PRIVATE,
                    new PlayerJournal.Entry(now, message, fromName, false),
                    c.getJournalPmSize());
        }
    }

    /** Hidden commands are masked (`/vanish ****`); with PM journaling OFF the
     *  message commands are masked too. */
    public static void logCommand(UUID uuid, String name, String rawCommand) {
        RanksConfig c = cfg();
        if (c == null || c.getJournalCommandSize() <= 0) return;
        String cmd = rawCommand.startsWith("/") ? rawCommand.substring(1) : rawCommand;
        String root = rootOf(cmd);
        // The hidden-command check comes first; only the root is kept, so "/vanish on" is logged
        // as "vanish ****".
        if (isHidden(c, root)) {
            cmd = root + " ****";
        } else if (!c.isJournalPrivateMessages() && isPrivateMessageCommand(root)) {
            cmd = root + " ****";
        }
        get(uuid, name).add(PlayerJournal.Kind.COMMAND,
                new PlayerJournal.Entry(System.currentTimeMillis(), cmd, "", false),
                c.getJournalCommandSize());
    }

    /** Adds a staff note without a staff UUID. */
    public static void addNote(UUID uuid, String name, String staffName, String text) {
        addNote(uuid, name, staffName, null, text);
    }

    /** {@code staffUuid} may be null. */
    public static void addNote(UUID uuid, String name, String staffName, UUID staffUuid, String text) {
        get(uuid, name).addNote(
                new PlayerJournal.Entry(System.currentTimeMillis(), text, staffName, false), staffUuid);
    }

    /** Soft-deletes the note written at {@code at} by {@code byName}. False
     *  when no such note was removed. */
    public static boolean removeNote(UUID uuid, String name, long at, String byName) {
        return get(uuid, name).softDeleteNote(at, byName);
    }

    /** One-line system notice, delivered by {@link #deliverNotices}. */
    public static void addNotice(UUID uuid, String name, String text) {
        get(uuid, name).addNotice(text);
    }

    /** Flush pending notices to the player's chat. */
    public static void deliverNotices(ServerPlayer p) {
        // Looking up a journal would create one, so players with no cache entry and no file are
        // skipped.
        if (!exists(p.getUUID())) return; // never creates a journal just for this
        PlayerJournal j = get(p.getUUID(), p.getName().getString());
        if (!j.hasNotices()) return;
        for (String t : j.takeNotices()) {
            p.sendSystemMessage(Component.literal("[Staff] ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(t).withStyle(ChatFormatting.YELLOW)));
        }
    }

    // ===== Command parsing helpers (shared) =====

    /** Root word of a command: first token, namespace prefix stripped
     *  (`minecraft:tell` → `tell`), lowercased. */
    public static String rootOf(String cmd) {
        String s = cmd.trim();
        int sp = s.indexOf(' ');
        // Locale.ROOT keeps lowercasing independent of the server's locale.
        String root = (sp < 0 ? s : s.substring(0, sp)).toLowerCase(Locale.ROOT);
        int colon = root.indexOf(':');
        // An empty or blank command yields an empty root.
        return colon >= 0 ? root.substring(colon + 1) : root;
    }

    public static boolean isPrivateMessageCommand(String root) {
        // Exact matches only; the root must already be lowercased and stripped of its namespace,
        // as rootOf returns it.
        return root.equals("msg") || root.equals("tell") || root.equals("w")
                || root.equals("whisper") || root.equals("m")
                || root.equals("pm") || root.equals("t");
    }

    private static boolean isHidden(RanksConfig c, String root) {
        List<String> hidden = c.getJournalHiddenCommands();
        if (hidden == null) return false;
        for (String h : hidden) {
            // Null entries in the config list are skipped, and matching ignores case.
            if (h != null && h.equalsIgnoreCase(root)) return true;
        }
        return false;
    }
}
