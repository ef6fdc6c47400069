package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.data.EventRegistry;
import com.solvinix.data.GameEvent;
import com.solvinix.network.FxBurstPacket;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Inaugurations of new village buildings: keeps the pending entries in the
 * town journal, schedules them as {@link GameEvent}s (kind "inauguration")
 * and celebrates them, either right away or when their scheduled time comes
 * while a player is present. Wedding entries share the same pipeline and are
 * handed to {@link TownWeddings} when celebrated.
 */
final class TownInauguration {

    /** Schedulable window: at least 5 minutes ahead, at most 48 h. */
    static final long MIN_AHEAD_MS = 5 * 60_000L;
    static final long MAX_AHEAD_MS = 48 * 3_600_000L;
    /** Duration of a scheduled event, and of the window in which it can be celebrated. */
    static final long WINDOW_MS = 15 * 60_000L;

    private static final int GOLD = 0xC9A227;

    private TownInauguration() {}

    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("EEE d MMM 'a' HH'h'mm", Locale.FRENCH);

    /** A new house has its door — journal it once, keeping at most 4 entries.
     *  Already offered → nothing. */
    static void offer(Bourg b, TownJournal.Rec r, Bourg.DevHouse h, long nowMs) {
        long door = RoomProbe.pack(h.doorX, h.doorY, h.doorZ);
        // An entry is skipped if either the house key or its packed door position was already
        // remembered, so a house that gets a new key but keeps its door is journaled only once.
        if (r.offered.contains(h.key) || r.offered.contains(door)) return;
        for (TownJournal.Inaug i : r.inaugs) if (i.key == h.key) return;
        TownJournal.remember(r, h.key);
        TownJournal.remember(r, door);
        // At most 4 entries are kept. The oldest unscheduled entry (at == 0, lowest validatedAt)
        // makes room. If all 4 are scheduled, the newcomer is dropped, but its keys were
        // remembered above, so it is not offered again.
        if (r.inaugs.size() >= 4) {
            TownJournal.Inaug old = null;
            for (TownJournal.Inaug i : r.inaugs)
                if (i.at == 0L && (old == null || i.validatedAt < old.validatedAt)) old = i;
            if (old == null) return; // every entry is scheduled: nothing to drop
            r.inaugs.remove(old);
        }
        TownJournal.Inaug i = new TownJournal.Inaug();
        i.key = h.key;
        i.validatedAt = nowMs;
        i.doorX = h.doorX; i.doorY = h.doorY; i.doorZ = h.doorZ;
        i.beds = h.cap;
        // The label shows at least 1 bed: a cap of 0 reads "Maison de 1 lit" and a cap of 3 reads
        // "Maison de 3 lits". The beds field keeps the raw cap.
        i.label = "Maison de " + Math.max(1, h.cap) + (h.cap > 1 ? " lits" : " lit");
        r.inaugs.add(i);
        TownJournal.markDirty();
    }

    /** Any other building (or a wedding) joins the journal — same rules as a
     *  house: journaled once, the oldest unscheduled entry makes room. */
    static void offerLevel(Bourg b, long key, int x, int y, int z, String label, long nowMs) {
        TownJournal.Rec r = TownJournal.rec(b.id);
        if (r.offered.contains(key)) return;
        for (TownJournal.Inaug i : r.inaugs) if (i.key == key) return;
        TownJournal.remember(r, key);
        if (r.inaugs.size() >= 4) {
            TownJournal.Inaug old = null;
            for (TownJournal.Inaug i : r.inaugs)
                if (i.at == 0L && (old == null || i.validatedAt < old.validatedAt)) old = i;
            if (old == null) return;
            r.inaugs.remove(old);
        }
        TownJournal.Inaug i = new TownJournal.Inaug();
        i.key = key;
        i.validatedAt = nowMs;
        i.doorX = x; i.doorY = y; i.doorZ = z;
        i.label = label;
        r.inaugs.add(i);
        TownJournal.markDirty();
    }

    private static TownJournal.Inaug find(Bourg b, long key) {
        TownJournal.Rec r = TownJournal.peek(b.id);
        if (r == null) return null;
        for (TownJournal.Inaug i : r.inaugs)
            if (i.key == key && !i.done) return i;
        return null;
    }

    /**
     * "Inaugurer maintenant": only from around the village.
     * null=ok, else the player-facing message.
     */
    static String holdNow(ServerPlayer p, Bourg b, long key) {
        TownJournal.Inaug i = find(b, key);
        boolean wedding = TownWeddings.weddingKey(key);
        if (i == null) return wedding ? "Cette noce a deja eu lieu."
                : "Ce batiment n'attend plus d'inauguration.";
        if (!canHoldNow(p, b)) return wedding ? "Viens au village pour la noce (ou programme-la)."
                : "Viens au village pour l'inauguration (ou programme-la).";
        // This removes any still-announced card and clears the scheduled time, so the agenda does
        // not keep a slot for a rite held right now.
        cancelCard(i);
        if (TownWeddings.weddingKey(i.key))
            TownWeddings.cardNow(b, i, true);
        else celebrate(b, i);
        return null;
    }

    /** In-dim and within radius+16 of the hamlet. */
    static boolean canHoldNow(ServerPlayer p, Bourg b) {
        // Squared distances avoid a square root. For example, a radius of 40 allows a squared
        // distance of up to 56² = 3136.
        return TownService.sameDim(p, b)
                && b.dist2(p.getX(), p.getZ()) <= (b.radius + 16.0) * (b.radius + 16.0);
    }

    /** "Programmer" → a real SCHEDULED event. null=ok, else the
     *  player-facing message. */
    static String schedule(ServerPlayer p, Bourg b, long key, long at) {
        TownJournal.Inaug i = find(b, key);
        if (i == null) return TownWeddings.weddingKey(key) ? "Cette noce a deja eu lieu."
                : "Ce batiment n'attend plus d'inauguration.";
        long now = System.currentTimeMillis();
        // The bounds are measured from the server clock at the time of the call. With now = 0,
        // "at" must lie between 300000 and 172800000.
        if (at < now + MIN_AHEAD_MS) return "Choisis une heure dans 5 minutes au moins.";
        if (at > now + MAX_AHEAD_MS) return TownWeddings.weddingKey(key) ? "Une noce se programme 48 h a l'avance au plus."
                : "Une inauguration se programme 48 h a l'avance au plus.";
        EventRegistry reg = Ranks.getEvents();
        if (reg == null) return "Agenda indisponible.";
        // This runs only after every check has passed, so a rejected request leaves the previous
        // card in place.
        cancelCard(i); // re-scheduling replaces the previous card
        GameEvent e = new GameEvent(UUID.randomUUID());
        e.type = GameEvent.Type.SCHEDULED;
        e.kind = "inauguration";
        // A wedding title carries its label; a plain rite only names the village
        // and puts the building in the description.
        boolean wedding = TownWeddings.weddingKey(i.key);
        e.title = wedding ? i.label + " a " + b.name : "Inauguration a " + b.name;
        e.description = wedding ? "Le moine les unira, la cloche sonnera \u00b7 organise par "
                + p.getGameProfile().getName()
                : i.label + " \u00b7 le crieur sonnera la cloche \u00b7 organise par "
                + p.getGameProfile().getName();
        e.dim = b.dim;
        e.x = i.doorX + 0.5; e.y = i.doorY; e.z = i.doorZ + 0.5;
        e.iconItem = wedding ? "minecraft:poppy" : "minecraft:bell";
        e.createdAt = now;
        e.startAt = at;
        e.endAt = at + WINDOW_MS;
        e.state = GameEvent.State.ANNOUNCED;
        e.villageId = b.id;
        e.placeLabel = "Village " + b.name;
        e.hostUuid = p.getUUID();
        e.hostName = p.getGameProfile().getName();
        e.createdBy = p.getUUID();
        reg.add(e);
        // A non-zero "at" marks the entry as scheduled. It protects the entry from eviction and
        // makes second() watch it.
        i.at = at;
        i.event = e.id;
        TownJournal.markDirty();
        TownJournal.add(b, wedding ? "\u2665" : "\u2726",
                (wedding ? "Noce programmee : " : "Inauguration programmee : ") + i.label + " \u00b7 " + when(at));
        Ranks.LOGGER.info("[bourg] {} scheduled the inauguration of {} in bourg #{} at {}",
                p.getGameProfile().getName(), i.label, b.id, at);
        return null;
    }

    /** Short French date for cards and journal lines, in the server's time zone. */
    static String when(long at) {
        return WHEN.format(Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()));
    }

    /** Drop the event card behind an entry. Live/ended events are kept: only
     *  a still-announced card is removed. The entry becomes unscheduled. */
    static void cancelCard(TownJournal.Inaug i) {
        if (i.event == null) return;
        EventRegistry reg = Ranks.getEvents();
        GameEvent e = reg == null ? null : reg.get(i.event);
        // Live or ended events stay in the registry. The entry itself is unscheduled in every
        // case.
        if (e != null && e.state == GameEvent.State.ANNOUNCED) reg.remove(e.id);
        i.event = null;
        i.at = 0L;
    }

    /**
     * Periodic check of scheduled entries: celebrate the ones whose time has
     * come while someone is present; mark DONE the ones whose window passed
     * without a celebration.
     */
    static void second(MinecraftServer server) {
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null || server == null) return;
        long now = System.currentTimeMillis();
        for (Bourg b : reg.all()) {
            TownJournal.Rec r = TownJournal.peek(b.id);
            if (r == null || r.inaugs.isEmpty()) continue;
            for (TownJournal.Inaug i : r.inaugs) {
                // An "at" of 0 or less means the entry is unscheduled.
                if (i.done || i.at <= 0) continue;
                if (now < i.at) continue;
                // The window end is inclusive. With at = 1000000, the entry can be celebrated
                // until 1900000 and is marked done without a celebration after that.
                if (now > i.at + WINDOW_MS) {
                    i.done = true; // window missed
                    TownJournal.markDirty();
                    continue;
                }
                // If nobody is present, the entry is retried on every call until its window ends.
                // For a non-wedding, celebrate() sets done, so the entry runs only once.
                if (!present(server, b).isEmpty()) celebrate(b, i);
            }
        }
    }

    private static List<ServerPlayer> present(MinecraftServer server, Bourg b) {
        List<ServerPlayer> out = new ArrayList<>(4);
        double r2 = (b.radius + 16.0) * (b.radius + 16.0);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Ignored players do not count as present and receive no toast.
            if (!TownService.ignored(p) && TownService.sameDim(p, b)
                    && b.dist2(p.getX(), p.getZ()) <= r2) out.add(p);
        }
        return out;
    }

    /** Lower-cases the label behind its matching article ("la ..." by default). */
    static String withArticle(String label) {
        if (label == null || label.isEmpty()) return "le batiment";
        // The first matching prefix among the first 13 titles wins, so a title that is a prefix of
        // another must come after it.
        for (int t = 0; t < 13; t++) {
            String title = BuildingRules.TITLES[t];
            if (label.startsWith(title)) {
                return BuildingRules.THE[t] + label.substring(title.length()).toLowerCase(Locale.ROOT);
            }
        }
        // Labels that match no title default to the article "la".
        return "la " + label.toLowerCase(Locale.ROOT);
    }

    /**
     * The celebration: village bell, bell chord and level-up sound at the door,
     * a gold burst, a toast to the players present and one journal line.
     * Weddings are handed to TownWeddings instead.
     */
    static void celebrate(Bourg b, TownJournal.Inaug i) {
        // Weddings return before done is set; TownWeddings handles them from here.
        if (TownWeddings.weddingKey(i.key)) { TownWeddings.cardNow(b, i, false); return; }
        // Done is set before any effect so later checks skip this entry.
        i.done = true;
        TownJournal.markDirty();
        long now = TownService.now();
        TownMast.ringBell(b);
        TownDev.celebrate(b, "On inaugure " + withArticle(i.label) + " !", now);
        ServerLevel level = TownService.levelOf(b.dim);
        double x = i.doorX + 0.5, y = i.doorY, z = i.doorZ + 0.5;
        // Without a loaded level, sounds and the burst are skipped, but the toast and the journal
        // line still happen.
        if (level != null) {
            level.playSound(null, x, y + 1, z, SoundEvents.NOTE_BLOCK_BELL.value(),
                    SoundSource.BLOCKS, 0.8F, 1.0F);
            // The pitches 1.0, 1.26 and 1.5 are close to 2^(0/12), 2^(4/12) and 2^(7/12), which
            // gives a major chord.
            level.playSound(null, x, y + 1, z, SoundEvents.NOTE_BLOCK_BELL.value(),
                    SoundSource.BLOCKS, 0.8F, 1.26F);
            level.playSound(null, x, y + 1, z, SoundEvents.NOTE_BLOCK_BELL.value(),
                    SoundSource.BLOCKS, 0.8F, 1.5F);
            level.playSound(null, x, y + 1, z, SoundEvents.PLAYER_LEVELUP,
                    SoundSource.BLOCKS, 0.4F, 0.8F);
            FxBurstPacket.sendAt(level, x, y, z, "checkpoint", GOLD,
                    "\u2726 " + i.label + " inauguree", 0);
        }
        MinecraftServer server = TownService.server();
        if (server != null) RanksPopups.toast(present(server, b),
                RanksPopups.Toast.of(RanksPopups.glyphIcon("\u2726", GOLD),
                        Component.literal(i.label + " inauguree"),
                        Component.literal("\u00ab " + b.name + " \u00bb").withStyle(ChatFormatting.GRAY), GOLD));
        TownJournal.add(b, "\u2726", "Inauguration : " + i.label);
    }
}
