package com.solvinix.events;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.data.Belvedere;
import com.solvinix.data.BelvedereRegistry;
import com.solvinix.data.EventReward;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.TravelLog;
import com.solvinix.data.Warp;
import com.solvinix.network.SyncPlayerRankPacket;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * "Tournee des panoramas de la Capitale": visiting every official panorama
 * completes the tour and grants the guide badge and its title. The settings
 * live in {@code ranks-panoramas.json} in the config directory.
 */
public final class CapitalTour {
    private CapitalTour() {}

    public static final String BADGE = "guide_capitale";
    public static final String TITLE_ID = "guide_capitale";
    public static final String TITLE_KEY = "title:guide_capitale";
    public static final String FILE_NAME = "ranks-panoramas.json";
    private static final int GOLD = 15254106;

    /** Default tour name. */
    public static final String DEFAULT_NAME = "Tournee des panoramas de la Capitale";
    private static String tourName = DEFAULT_NAME;
    /** Radius around an official panorama. */
    private static int officialRadius = 12;
    /** Seconds of gaze needed to tick a stop. */
    private static int gazeSeconds = 3;
    /** Max angle (degrees) between the view and the panorama. */
    private static int gazeAngle = 50;

    private static long loadedMtime = Long.MIN_VALUE;

    public static String tourName() { return tourName; }
    public static int officialRadius() { return officialRadius; }
    public static int gazeSeconds() { return gazeSeconds; }
    public static int gazeAngle() { return gazeAngle; }

    private static Path file() { return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME); }

    public static void load() {
        Path f = file();
        JsonObject o = new JsonObject();
        try {
            if (Files.exists(f)) o = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
        } catch (Exception e) {
            Ranks.LOGGER.warn("[carnet] unreadable {}: defaults used ({})", FILE_NAME, e.toString());
            // A null object skips the save below, so an unreadable file is not overwritten with
            // defaults.
            o = null;
        }
        // Defaults are restored first, so a key removed from the file falls back to its default.
        tourName = DEFAULT_NAME;
        officialRadius = 12;
        gazeSeconds = 3;
        gazeAngle = 50;
        if (o != null) {
            try { if (o.has("tourName")) tourName = clean(o.get("tourName").getAsString()); } catch (RuntimeException ignored) {}
            // A value of the wrong type keeps the default, and the other keys are still read.
            try { if (o.has("officialRadius")) officialRadius = Math.max(4, Math.min(64, o.get("officialRadius").getAsInt())); } catch (RuntimeException ignored) {}
            try { if (o.has("gazeSeconds")) gazeSeconds = Math.max(0, Math.min(20, o.get("gazeSeconds").getAsInt())); } catch (RuntimeException ignored) {}
            try { if (o.has("gazeAngle")) gazeAngle = Math.max(15, Math.min(180, o.get("gazeAngle").getAsInt())); } catch (RuntimeException ignored) {}
            // A missing file parses as an empty object, so this writes a complete file with the
            // defaults.
            if (!o.has("tourName") || !o.has("officialRadius") || !o.has("gazeSeconds") || !o.has("gazeAngle")) save();
        }
        try { loadedMtime = Files.getLastModifiedTime(f).toMillis(); }
        catch (Exception e) { loadedMtime = Long.MIN_VALUE; }
    }

    static void reloadIfChanged() {
        // Returning when the file is missing or unreadable keeps the current values.
        try { if (Files.getLastModifiedTime(file()).toMillis() == loadedMtime) return; }
        catch (Exception e) { return; }
        load();
        Ranks.LOGGER.info("[carnet] {} reloaded", FILE_NAME);
    }

    private static void save() {
        JsonObject o = new JsonObject();
        o.addProperty("tourName", tourName);
        o.addProperty("officialRadius", officialRadius);
        o.addProperty("gazeSeconds", gazeSeconds);
        o.addProperty("gazeAngle", gazeAngle);
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), new GsonBuilder().setPrettyPrinting().create().toJson(o));
            // Recording our own write keeps reloadIfChanged from reloading it.
            loadedMtime = Files.getLastModifiedTime(file()).toMillis();
        } catch (Exception e) {
            Ranks.LOGGER.warn("[carnet] could not write {} ({})", FILE_NAME, e.toString());
        }
    }

    public static boolean setTourName(String name) {
        String n = clean(name);
        if (n.isEmpty()) return false;
        tourName = n;
        save();
        return true;
    }

    private static String clean(String s) {
        String n = Warp.sanitize(s, 48);
        return n.isEmpty() ? DEFAULT_NAME : n;
    }

    // ---- Gaze check (server tick) -------------------------------------------

    /**
     * Per-player gaze accumulator. At most one second is counted per distinct
     * instant; a reading that starts after a reading which was not counted
     * resets the count. Time is passed in by the caller.
     */
    public static final class Gaze {
        private int secs;
        private long counted = Long.MIN_VALUE; // instant already counted
        private long last = Long.MIN_VALUE;    // instant of the previous reading

        /** Start of a reading: resets the count if the previous reading was not counted. */
        public void beginCheck(long now) {
            // The previous reading never reached look(), so the gaze was broken. Example: readings
            // at 5 and 6 both counted give 2 seconds; a reading at 7 without look() makes the
            // reading at 8 start again from 0.
            if (counted != last) secs = 0;
            last = now;
        }

        /** Counts this instant once; returns whether the gaze has been held long enough. */
        public boolean look(long now, int need) {
            // Repeated calls at the same instant add only one second.
            if (counted != now) {
                counted = now;
                secs++;
            }
            // A need of 0 or 1 succeeds on the first look.
            return secs >= need;
        }

        public int seconds() { return secs; }
    }

    /** The official panoramas of the tour. */
    public static List<Belvedere> officials() {
        BelvedereRegistry reg = BelvedereRegistry.get();
        return reg != null ? reg.officials() : List.of();
    }

    /** {done, total} over the official panoramas. */
    public static int[] progress(TravelLog log) {
        int done = 0, total = 0;
        BelvedereRegistry reg = BelvedereRegistry.get();
        if (reg != null) {
            for (Belvedere b : reg.all()) {
                if (!b.official) continue;
                total++;
                if (log != null && log.has(b.id)) done++;
            }
        }
        return new int[]{done, total};
    }

    public static boolean complete(TravelLog log) {
        int[] pr = progress(log);
        // An empty official set never counts as complete.
        return pr[1] > 0 && pr[0] >= pr[1];
    }

    // ---- The pure engine (unit-testable without a world) --------------------

    public static final int NOTHING = 0;
    public static final int COMPLETED = 1;
    public static final int RESYNCED = 2;
    public static final int REOPENED = 3;

    public record Result(int outcome, int done, int total, Belvedere newest, boolean first) {}

    /**
     * Reconciles a travel log with the current official set. Updates the log's
     * tour fields but grants nothing.
     */
    public static Result apply(TravelLog log, List<Belvedere> all, long now) {
        // With no official panoramas, the tour can neither be completed nor grow.
        if (all.isEmpty()) return new Result(NOTHING, 0, 0, null, false);
        List<UUID> ids = new ArrayList<>(all.size());
        int done = 0;
        for (Belvedere b : all) {
            ids.add(b.id);
            if (log.has(b.id)) done++;
        }
        if (done >= all.size()) {
            // Complete: store the current set; a set that gained stops counts as a completion.
            boolean grew = !log.tourSet().containsAll(ids);
            // The stored set already equals the current set, so there is nothing to do. If the
            // stored set has extra stops that were removed since, the result is RESYNCED.
            if (!grew && log.tourSet().size() == ids.size())
                return new Result(NOTHING, done, all.size(), null, false);
            // An empty stored set means this is the first completion.
            boolean first = log.tourSet().isEmpty();
            log.setTourSet(ids);
            return new Result(grew ? COMPLETED : RESYNCED, done, all.size(), null, first);
        }
        // Incomplete: report only a panorama added after the notice cursor.
        if (log.tourSet().isEmpty()) return new Result(NOTHING, done, all.size(), null, false);
        Belvedere newest = null;
        for (Belvedere b : all) {
            // Picks the most recent panorama that is not in the stored set, not yet visited, and
            // created after the notice cursor.
            if (!log.tourSet().contains(b.id) && !log.has(b.id) && b.createdAt > log.getTourNoticeAt()
                    && (newest == null || b.createdAt > newest.createdAt)) newest = b;
        }
        if (newest == null) return new Result(NOTHING, done, all.size(), null, false);
        // Move the cursor past the newest panorama, and at least up to now.
        log.setTourNoticeAt(Math.max(newest.createdAt, now));
        return new Result(REOPENED, done, all.size(), newest, false);
    }

    // ---- Orchestration (server tick) -----------------------------------------

    /**
     * Runs the engine for one player against the current official set: a
     * completion grants the rewards, a new panorama is announced. With
     * {@code notify} false nothing is shown to the player.
     */
    public static void check(ServerPlayer p, PlayerRankData d, boolean notify) {
        if (p == null || d == null) return;
        // The cursor and createdAt are both wall-clock milliseconds.
        Result r = apply(d.getTravelLog(), officials(), System.currentTimeMillis());
        if (r.outcome() == COMPLETED) {
            completed(p, d, r, notify);
        } else if (r.outcome() == REOPENED && notify) {
            RanksPopups.toast(p, RanksPopups.Toast.of(RanksPopups.glyphIcon("⛰", GOLD),
                Component.literal("La tournee s'agrandit !").withStyle(st -> st.withColor(GOLD)),
                Component.literal("Nouveau panorama « " + r.newest().name + " » · "
                        + r.done() + "/" + r.total()).withStyle(ChatFormatting.GRAY),
                GOLD).ticks(140));
        }
        // RESYNCED: the stored set is updated silently.
    }

    private static void completed(ServerPlayer p, PlayerRankData d, Result r, boolean notify) {
        MinecraftServer server = p.getServer();
        // A badge count that is missing or zero counts as not yet earned.
        boolean newBadge = d.getEventBadges().getOrDefault(BADGE, 0) <= 0;
        // A completion also unlocks the title if it is still missing.
        boolean newTitle = d.addCosmeticUnlock("title:" + BADGE);
        Ranks.LOGGER.info("[carnet] {} completed the {} ({} panoramas){}",
                p.getName().getString(), tourName, r.total(), newBadge ? ": badge + title" : "");
        // The sync packet is sent here only when the title alone is new.
        if (newBadge && server != null) {
            // The badge goes through the regular event reward grant.
            EventReward reward = new EventReward();
            reward.badge = BADGE;
            EventRewards.grant(server, p.getUUID(), reward, tourName + " : " + r.total() + " panoramas");
        } else if (newTitle) {
            PacketDistributor.sendToPlayer(p, SyncPlayerRankPacket.create(d));
        }
        // The rewards above are granted even in silent mode.
        if (!notify) return; // silent: no toast, no sound
        Component title = Component.literal(r.first() ? "Tournee complete !" : "Tournee de nouveau complete !")
            .withStyle(st -> st.withColor(16765514));
        Component line = Component.literal(newTitle ? "Titre debloque : Guide de la Capitale"
                : tourName + " · " + r.total() + "/" + r.total()).withStyle(ChatFormatting.GRAY);
        RanksPopups.toast(p, RanksPopups.Toast.of(RanksPopups.glyphIcon("⛰", GOLD), title, line, GOLD).ticks(160));
        p.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.6f, 1.1f);
    }

    /**
     * The official set changed: re-checks every online player with
     * notifications on and resyncs their travel data.
     */
    public static void onOfficialsChanged(MinecraftServer server) {
        RanksDatabase db = Ranks.getDatabase();
        if (server == null || db == null) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            PlayerRankData d = db.get(p.getUUID());
            // Travel data is resynced even when no rank data is found.
            if (d != null) check(p, d, true);
            TravelService.sync(p);
        }
    }

}
