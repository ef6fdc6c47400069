/*
 * Manages ritual rendez-vous from start to end: it builds and schedules occurrences, makes weekly
 * copies and announces them. A per-second tick then pings Discord, sends the ten-minute reminder
 * and counts presence while the event runs, and an end step writes the result, honours and host
 * badges. Per-event counters (active seconds, players who reached presence, counted visitors and
 * addresses, host address) live in RitualStore, and onScheduledEnded reads them before forget
 * clears them. Each ritual kind is a string key ("veillee", "soir", "foire") that selects branches
 * throughout, and tickMinute runs the global services and flushes the store once a minute.
 */
package com.solvinix.events.ritual;

import com.google.gson.JsonObject;
import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.chapter.ChapterService;
import com.solvinix.config.CommunityConfig;
import com.solvinix.data.EventRegistry;
import com.solvinix.data.EventReward;
import com.solvinix.data.GameEvent;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.TravelLog;
import com.solvinix.events.EventRewards;
import com.solvinix.events.TravelService;
import com.solvinix.events.ritual.fair.FairSession;
import com.solvinix.integration.DiscordWebhook;
import com.solvinix.network.HudGuidePacket;
import com.solvinix.network.RequestDeathDetailPacket;
import com.solvinix.network.StampGrantedPacket;
import com.solvinix.network.TravelLogSyncPacket;
import com.solvinix.permission.RanksPermissionHandler;
import com.solvinix.social.AddressHash;
import com.solvinix.town.Bourg;
import com.solvinix.town.TownCapital;
import com.solvinix.tracking.AfkDetector;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Rules and notifications of rendez-vous: creating them, the 10-min warning
 * with the quick teleport, presence accounting during the event, the stamp for
 * everyone present, and the badges (Loyal, Host).
 */
public final class RitualService {

    /** Permission node for managing rendez-vous. */
    public static final String MANAGE_NODE = "ranks.event.manage";

    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private RitualService() {
    }

    // -------------------------------------------------------------------------
    // Creation
    // -------------------------------------------------------------------------

    /** Builds a ritual occurrence (not added to the registry). */
    public static GameEvent newRitual(String ritual, String title, String description, String dim, double x, double y,
                                      double z, float yaw, float pitch, long startAt, UUID host, String hostName, UUID createdBy) {
        // The creation time is read here; applyRitual reads the clock again on its own to choose
        // the start and the state.
        long now = System.currentTimeMillis();
        GameEvent e = new GameEvent(UUID.randomUUID());
        e.type = GameEvent.Type.SCHEDULED;
        // An unknown ritual key falls back to "veillee", so every later lookup in Rituals gets a
        // known key; kind and title derive from this resolved key, and a blank or null title takes
        // the ritual's label.
        e.ritual = Rituals.isRitual(ritual) ? ritual : "veillee";
        e.kind = Rituals.shortLabel(e.ritual);
        e.title = title == null || title.isBlank() ? Rituals.label(e.ritual) : title;
        e.description = description == null ? "" : description;
        e.dim = dim;
        e.x = x;
        e.y = y;
        e.z = z;
        e.yaw = yaw;
        e.pitch = pitch;
        e.iconItem = Rituals.icon(e.ritual, "");
        e.createdAt = now;
        // The dimension and coordinates must already be set here, because applyRitual may attach a
        // fair to a capital district found from them; createdBy is set afterwards and applyRitual
        // does not touch it.
        applyRitual(e, e.ritual, startAt, host, hostName);
        e.createdBy = createdBy;
        return e;
    }

    /**
     * Sets the ritual, the schedule and the host of an occurrence.
     */
    public static void applyRitual(GameEvent e, String ritual, long startAt, UUID host, String hostName) {
        long now = System.currentTimeMillis();
        e.ritual = ritual;
        e.kind = Rituals.shortLabel(ritual);
        // A startAt of zero or less asks for the next regular slot, computed from the current
        // time: the next fair for "foire", otherwise the next veillee slot.
        long start = startAt > 0 ? startAt
                : "foire".equals(ritual) ? Rituals.nextFoire(now) : Rituals.nextVeillee(now);
        e.startAt = start;
        // The end is the start plus the ritual's length in minutes; for example, a 90-minute
        // ritual starting at S ends at S + 5,400,000 ms.
        e.endAt = start + Rituals.minutes(ritual) * 60000L;
        // A start more than one second ahead is ANNOUNCED; a start within a second of now, or a
        // past start, goes straight to ACTIVE, so the per-second tick treats it as running.
        e.state = start > now + 1000L ? GameEvent.State.ANNOUNCED : GameEvent.State.ACTIVE;
        e.hostUuid = host;
        e.hostName = hostName == null ? "" : hostName;
        // A fair placed inside a capital district is hosted by the capital.
        if ("foire".equals(ritual) && e.villageId < 0) {
            // Only occurrences with no village (villageId below zero) are checked, and both a main
            // district and a district at the event's x/z must exist.
            Bourg m = TownCapital.mainDistrict();
            if (m != null && TownCapital.districtAt(e.dim, e.x, e.z) != null) {
                FoireService.hostAtCapital(e, m);
            }
        }
    }

    /**
     * The repetition: copies an occurrence for the following weeks as
     * independent occurrences (up to 12 weeks in total). The first one is not
     * part of the returned list.
     */
    public static List<GameEvent> repeatWeekly(GameEvent first, int weeks) {
        List<GameEvent> out = new ArrayList<>();
        // The span keeps each copy's length equal to the first's.
        long span = first.endAt - first.startAt;
        // The bound is clamped to 1..12 and w starts at 1, so weeks 4 gives w = 1, 2, 3 (three
        // copies), weeks 0 or 1 gives none, and weeks 20 stops at eleven copies.
        for (int w = 1; w < Math.max(1, Math.min(12, weeks)); w++) {
            // Each copy goes through a JSON round trip so it shares no objects with the first; it
            // gets a new id, and the per-occurrence tallies and flags are removed so the copy
            // starts with their defaults.
            JsonObject j = first.toJson();
            j.addProperty("id", UUID.randomUUID().toString());
            j.remove("subscribers");
            j.remove("participants");
            j.remove("presence");
            j.remove("hasPhoto");
            j.remove("discordPinged");
            GameEvent c = GameEvent.fromJson(j);
            // Each start is w weeks after the first's start, not after the previous copy's.
            c.startAt = Rituals.plusWeeks(first.startAt, w);
            c.endAt = c.startAt + span;
            // Copies are always ANNOUNCED, even if the first was already ACTIVE.
            c.state = GameEvent.State.ANNOUNCED;
            out.add(c);
        }
        return out;
    }

    /** Registers the created occurrences and announces them (Discord, toast, HUD). */
    public static void publishCreated(MinecraftServer server, List<GameEvent> created) {
        EventRegistry reg = Ranks.getEvents();
        // Nothing is registered or announced without a registry or with an empty list.
        if (reg == null || created.isEmpty()) {
            return;
        }
        for (GameEvent e : created) {
            reg.add(e);
        }
        // The announcement describes the first occurrence; the others contribute only their day.
        GameEvent first = created.get(0);
        StringBuilder dates = new StringBuilder();
        // At most eight dates are listed: the first in full with Rituals.when, the next ones as
        // short days joined by commas.
        for (int i = 0; i < created.size() && i < 8; i++) {
            dates.append(i == 0 ? Rituals.when(created.get(i).startAt) : ", " + Rituals.day(created.get(i).startAt));
        }
        String where = placeOf(first);
        // Only rituals are posted to Discord; the host is named unless the name is empty or the
        // ritual is a veillee, and a soir also adds its type and content labels. Text from players
        // goes through DiscordWebhook.plain.
        if (first.isRitual()) {
            String line = "📅 **" + DiscordWebhook.plain(first.title) + "** — " + dates
                + (where.isEmpty() ? "" : " · " + DiscordWebhook.plain(where))
                + (first.hostName.isEmpty() || "veillee".equals(first.ritual) ? "" : " · par " + DiscordWebhook.plain(first.hostName))
                + ("soir".equals(first.ritual) ? " · " + Rituals.soirTypeLabel(first.ritualType)
                    + " · " + Rituals.contentLabel(first.contentLabel) : "")
                + " · « Je viens » dans l'Agenda en jeu (touche R)";
            DiscordWebhook.send("Rendez-vous", null, line);
        }
        if (server != null) {
            // Every online player gets the toast; with several dates the subline reads "N dates ·
            // des <first date>".
            RanksPopups.toastAll(server, RanksPopups.Toast.of(RanksPopups.itemIcon(first.iconItem),
                    col(first.title, Rituals.color(first.ritual)),
                    grey(created.size() > 1 ? created.size() + " dates · des " + Rituals.when(first.startAt)
                        : Rituals.when(first.startAt)).append(grey(" · Agenda (R)")),
                    Rituals.color(first.ritual)).ticks(110));
            // Real-time update of the agenda in the HUD guide.
            HudGuidePacket.agendaAll(server);
        }
    }

    /** Display label of the place, or empty. */
    public static String placeOf(GameEvent e) {
        return e.placeLabel == null ? "" : e.placeLabel;
    }

    /** Short description line of a rendez-vous. */
    static String describe(GameEvent e) {
        // A soir line gives type, content and host, and a fair line gives a fixed list of
        // activities; the place comes last, with a separator only when text precedes it, so
        // another ritual kind with no place gives an empty string.
        StringBuilder sb = new StringBuilder();
        if ("soir".equals(e.ritual)) {
            sb.append(Rituals.soirTypeLabel(e.ritualType)).append(" · ").append(Rituals.contentLabel(e.contentLabel));
            if (!e.hostName.isEmpty()) {
                sb.append(" · organise par ").append(e.hostName);
            }
        } else if ("foire".equals(e.ritual)) {
            sb.append("Marche ouvert, tir a la cible, course du village, commande collective et danse");
        }
        if (!placeOf(e).isEmpty()) {
            sb.append(sb.length() > 0 ? " · " : "").append(placeOf(e));
        }
        return sb.toString();
    }

    // -------------------------------------------------------------------------
    // Per-second tick
    // -------------------------------------------------------------------------

    /** Reminders and presence tracking, only for rituals. */
    public static void onScheduledSecond(MinecraftServer server, GameEvent e, long now) {
        // Non-ritual events, and all events while rituals are disabled in the config, skip
        // everything below.
        if (!e.isRitual() || !CommunityConfig.ritualsEnabled()) {
            return;
        }
        if (e.state == GameEvent.State.ANNOUNCED) {
            // left turns negative once the start has passed while the state is still ANNOUNCED.
            long left = e.startAt - now;
            // The Discord ping fires once, from pingMinutes before the start until one minute
            // after it; the flag is set and the registry saved before sending, so a restart after
            // this point does not ping again.
            if (!e.discordPinged && left > -60_000L
                    && left <= CommunityConfig.discordPingMinutesBefore() * 60_000L) {
                e.discordPinged = true;
                EventRegistry reg = Ranks.getEvents();
                if (reg != null) {
                    reg.save();
                }
                // Rounds up to whole minutes with a floor of 1: left = 125,000 ms gives (125,000 +
                // 59,999) / 60,000 = 3 min, and left = -30,000 ms gives 0, raised to 1.
                long min = Math.max(1, (left + 59_999L) / 60_000L);
                String where = placeOf(e);
                // One role ping on Discord shortly before the start.
                DiscordWebhook.pingRole(Rituals.pingType(e.ritual),
                        "« " + e.title + " » commence dans " + min + " min ("
                                + Rituals.when(e.startAt) + ")"
                                + (where.isEmpty() ? "" : " · " + where)
                                + ("soir".equals(e.ritual) ? " · " + Rituals.contentLabel(e.contentLabel) : ""));
            }
            // This window passes every second of the last ten minutes; remind10 narrows it to the
            // first two minutes and lets the store's firstReminder10 gate the send.
            if (left > 0 && left <= 600_000L) {
                remind10(server, e, left);
            }
        } else if (e.state == GameEvent.State.ACTIVE && now < e.endAt) {
            // Presence is counted only while ACTIVE and before endAt.
            trackActive(server, e);
            // Fair session step; a failure is logged and does not stop the tick.
            if ("foire".equals(e.ritual)) {
                try {
                    FairSession.second(server, e, now);
                } catch (RuntimeException ex) {
                    Ranks.LOGGER.warn("[foire] second failed: {}", ex.toString());
                }
            }
        }
    }

    /** 10-min warning: toast and teleport link for online subscribers, a separate toast for the host. */
    private static void remind10(MinecraftServer server, GameEvent e, long left) {
        RitualStore store = RitualStore.get();
        // Nothing is sent with less than eight minutes left, so an event created or picked up late
        // does not get a "10 min" notice; firstReminder10 is checked last, only inside that
        // window.
        if (server == null || store == null || left < 8 * 60_000L || !store.firstReminder10(e.id)) {
            return;
        }
        // The count covers all subscribers, online or not: 1 gives "1 vient", 3 gives "3
        // viennent".
        int n = e.subscribers.size();
        String count = n + (n > 1 ? " viennent" : " vient");
        List<ServerPlayer> to = new ArrayList<>();
        for (UUID u : e.subscribers.keySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p != null) {
                to.add(p);
            }
        }
        // The host is matched by object identity against players looked up in the same player
        // list; a host who did not subscribe still gets the host toast.
        ServerPlayer host = e.hostUuid == null ? null : server.getPlayerList().getPlayer(e.hostUuid);
        int color = Rituals.color(e.ritual);
        String where = placeOf(e);
        for (ServerPlayer p : to) {
            if (p == host) {
                continue; // the host gets its own toast below
            }
            RanksPopups.toast(p, RanksPopups.Toast.of(RanksPopups.itemIcon(e.iconItem),
                    col(e.title, color),
                    grey("Dans 10 min · " + count + (where.isEmpty() ? "" : " · " + where)),
                    color).ticks(160).right("✔ inscrit"));
            // Besides the toast, each subscriber gets a summary line whose button runs the
            // teleport command for this event id.
            RanksPopups.summary(p, col("[" + Rituals.shortLabel(e.ritual) + "] ", color)
                    .append(grey("« " + e.title + " » dans 10 min "))
                    .append(action("J'y vais", "/rank event tp " + e.id, 0x6FCF6F, "Me teleporter au rendez-vous")));
        }
        if (host != null) {
            // The host's toast wording depends on the ritual and shows the subscriber count.
            RanksPopups.toast(host, RanksPopups.Toast.of(RanksPopups.itemIcon(e.iconItem),
                    col("soir".equals(e.ritual) ? "Ton Soir commence dans 10 min"
                            : "foire".equals(e.ritual) ? "Ta Foire commence dans 10 min"
                            : "Ton rendez-vous commence dans 10 min", color),
                    grey("« " + e.title + " » · " + count), color).ticks(160));
        }
    }

    /** During the event: counts active seconds in the zone towards "being there". */
    private static void trackActive(MinecraftServer server, GameEvent e) {
        // Only players in the event's dimension are checked; a missing level or store skips
        // counting for this second.
        ServerLevel level = Ranks.levelByDim(e.dim);
        RitualStore store = RitualStore.get();
        if (level == null || store == null) {
            return;
        }
        double r = CommunityConfig.ritualZoneRadius();
        // Distances are compared squared, so a radius of 8 blocks allows a squared distance up to
        // 64.
        double r2 = r * r;
        // need is in seconds, because each call adds one second per player: 20 active minutes
        // gives 1,200.
        int need = CommunityConfig.ritualActiveMinutes() * 60;
        AfkDetector afk = Ranks.getAfkDetector();
        Map<UUID, Integer> secs = null;
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator() || p.distanceToSqr(e.x, e.y, e.z) > r2) {
                continue;
            }
            if (afk != null && afk.isAfk(p.getUUID())) {
                continue; // AFK players don't count
            }
            // The per-event map is fetched, and the host address noted, only for the first
            // qualifying player, so seconds with nobody in the zone leave the store untouched.
            if (secs == null) {
                secs = store.activeOf(e.id);
                noteHostAddress(server, e, store);
            }
            UUID id = p.getUUID();
            // Players already in the map keep counting past the 2000 cap; only new players are
            // refused.
            if (!secs.containsKey(id) && secs.size() >= 2000) {
                continue; // ritual full: we stop counting (memory bound)
            }
            int t = secs.merge(id, 1, Integer::sum);
            // The store is marked dirty every 30 counted seconds of a player rather than every
            // second.
            if (t % 30 == 0) {
                store.markDirty();
            }
            // onReached runs only when the add reports a newly added player, so it fires once per
            // player and event even though t keeps rising past need.
            if (t >= need && store.reachedOf(e.id).add(id)) {
                store.markDirty();
                onReached(server, e, p, store);
            }
        }
    }

    /** "He is there" moment: stamp for the presence, then the ritual's own count. */
    private static void onReached(MinecraftServer server, GameEvent e, ServerPlayer p, RitualStore store) {
        // Every ritual kind grants the stamp; the veillee week count and the soir visitor count
        // follow.
        grantStamp(e, p);
        // Notes the address hash even when there is no host to count for.
        addressKey(store, p);
        if ("veillee".equals(e.ritual)) {
            // The week of the event's start is added for this player, and the returned number of
            // weeks drives the Fidele tiers at 4, 12 and 30.
            int weeks = store.addVeilleeWeek(p.getUUID(), Rituals.weekKey(e.startAt));
            tierBadges(server, p.getUUID(), weeks, FIDELE_AT, FIDELE_IDS,
                    "Fidele des veillees : " + weeks + " semaine" + (weeks > 1 ? "s" : ""));
        } else if ("soir".equals(e.ritual) && e.hostUuid != null && !e.hostUuid.equals(p.getUUID())) {
            countVisitor(server, e, p, store);
        }
    }

    /**
     * Rendez-vous stamp in the travel log, without coordinates. Deduplicated
     * by the stamp id derived from the event id.
     */
    private static void grantStamp(GameEvent e, ServerPlayer p) {
        RanksDatabase db = Ranks.getDatabase();
        if (db == null) {
            return;
        }
        PlayerRankData d = db.getOrCreate(p.getUUID(), p.getName().getString());
        TravelLog log = d.getTravelLog();
        // The stamp id derives from the event id, so the same event always gives the same id and
        // has() blocks a second stamp, also after a restart.
        UUID placeId = stampId(e.id);
        if (log.has(placeId)) {
            return; // already stamped
        }
        // The stamp name is the occurrence label and the day; the owner falls back to "le staff"
        // when there is no host name.
        String name = occurrenceLabel(e) + " · " + Rituals.day(e.startAt);
        String owner = !e.hostName.isEmpty() ? e.hostName : "le staff";
        TravelLog.Stamp st = new TravelLog.Stamp(0, System.currentTimeMillis(), false, false, 64, name, owner, false, false);
        if (!log.add(placeId, st)) {
            return; // not added
        }
        // The player data is saved before the client is told, and only when the stamp was actually
        // added.
        db.savePlayerData(d);
        // The packet carries the new stamp's view plus the player's discovered and discoverable
        // counts.
        PacketDistributor.sendToPlayer(p, new StampGrantedPacket(
                TravelLogSyncPacket.StampView.of(placeId, log.get(placeId), null),
                TravelService.countDiscovered(log), TravelService.countDiscoverable(p.getUUID()), ""),
                new CustomPacketPayload[0]);
    }

    /** Deterministic UUID of a rendez-vous stamp. */
    public static UUID stampId(UUID eventId) {
        // nameUUIDFromBytes builds a name-based (version 3) UUID, so one event id always maps to
        // one stamp id.
        return UUID.nameUUIDFromBytes(("ranks:rendezvous:" + eventId).getBytes(StandardCharsets.UTF_8));
    }

    /** A visitor stayed at the Soir: counts toward the host's evening, then the badges. */
    private static void countVisitor(MinecraftServer server, GameEvent e, ServerPlayer visitor, RitualStore store) {
        // counted holds the visitors already counted for each event; the per-evening cap and
        // duplicates are checked before anything else.
        Set<UUID> counted = store.counted.computeIfAbsent(e.id, k -> new LinkedHashSet<>());
        if (counted.size() >= CommunityConfig.hostMaxVisitorsPerEvening() || counted.contains(visitor.getUUID())) {
            return; // evening full, or visitor already counted this evening
        }
        // With distinct addresses enforced, a visitor is refused when its address key equals the
        // host's or was already counted this evening.
        if (CommunityConfig.hostDistinctIp()) {
            String h = addressKey(store, visitor);
            String hostH = store.hostIp.getOrDefault(e.id, "");
            // Visitors without a usable address share the key "?".
            String key = h == null ? "?" : h;
            // Because of the shared "?" key, at most one visitor without a usable address is
            // counted per evening once that key is recorded.
            Set<String> ips = store.countedIps.computeIfAbsent(e.id, k -> new LinkedHashSet<>());
            if ((h != null && h.equals(hostH)) || ips.contains(key)) {
                return; // same address as the host, or address already counted this evening
            }
            // The address set stops growing at 100 keys; keys beyond that are not recorded.
            if (ips.size() < 100) {
                ips.add(key);
            }
        }
        // The visitor is added and the store marked dirty only after every check has passed.
        counted.add(visitor.getUUID());
        store.markDirty();
        // addHostVisitor returns the host's total count, which drives the Hote tiers at 5, 25 and
        // 100; the chapter service is told of the same host and visitor.
        int n = store.addHostVisitor(e.hostUuid, visitor.getUUID());
        ChapterService.onHostVisitor(e.hostUuid, visitor.getUUID());
        tierBadges(server, e.hostUuid, n, HOTE_AT, HOTE_IDS,
                "Hote : " + n + " visiteur" + (n > 1 ? "s" : "") + " differents");
        // An online host gets a toast with this evening's count and the total.
        ServerPlayer host = server.getPlayerList().getPlayer(e.hostUuid);
        if (host != null) {
            RanksPopups.toast(host, RanksPopups.Toast.of(RanksPopups.badgeIcon(HOTE_IDS[0]),
                    col("Visiteur compte", 0xC890FF),
                    grey(visitor.getName().getString() + " est reste · " + counted.size() + " ce soir · " + n + " au total"),
                    0xC890FF).ticks(80));
        }
    }

    /** Level badges: each reached level not yet held is granted. */
    private static void tierBadges(MinecraftServer server, UUID player, int n, int[] at, String[] ids, String reason) {
        // loadOffline is used because the badge target may be offline, such as the host of a soir.
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db == null ? null : db.loadOffline(player);
        if (d == null) {
            return;
        }
        // at and ids are read by the same index, so they must be the same length; every reached
        // tier is checked, so n = 12 with thresholds 4, 12, 30 grants the first two badges if they
        // are missing.
        for (int i = 0; i < at.length; i++) {
            // A badge counts as held when its entry in the event badge map is above zero.
            if (n >= at[i] && d.getEventBadges().getOrDefault(ids[i], 0) <= 0) {
                EventReward r = new EventReward();
                r.badge = ids[i];
                EventRewards.grant(server, player, r, reason);
            }
        }
    }

    /**
     * Veillee weeks needed for each Fidele badge, paired by index with FIDELE_IDS.
     */
    private static final int[] FIDELE_AT = {4, 12, 30};
    private static final String[] FIDELE_IDS = {"fidele_des_veillees", "fidele_des_veillees_argent", "fidele_des_veillees_or"};
    /**
     * Distinct visitors needed for each Hote badge, paired by index with HOTE_IDS.
     */
    private static final int[] HOTE_AT = {5, 25, 100};
    private static final String[] HOTE_IDS = {"hote", "hote_argent", "hote_or"};
    /**
     * Colours used by grey() and white().
     */
    private static final int GREY = 0xAAB3C2;
    private static final int WHITE = 0xEEF1F6;

    /** Records (once per event) the host's address hash for a Soir. */
    private static void noteHostAddress(MinecraftServer server, GameEvent e, RitualStore store) {
        // Only a soir with a known host records an address, and only once per event.
        if (!"soir".equals(e.ritual) || e.hostUuid == null || store.hostIp.containsKey(e.id)) {
            return;
        }
        ServerPlayer host = server.getPlayerList().getPlayer(e.hostUuid);
        if (host == null) {
            return;
        }
        String h = addressKey(store, host);
        // Keep at most 16 entries, dropping them in iteration order.
        while (store.hostIp.size() >= 16) {
            store.hostIp.remove(store.hostIp.keySet().iterator().next());
        }
        // An empty string is stored when the host's address key is null, so the containsKey check
        // above still stops later attempts for this event.
        store.hostIp.put(e.id, h == null ? "" : h);
        store.markDirty();
    }

    /**
     * Address hash of a player, or null when unknown or a known proxy.
     */
    private static String addressKey(RitualStore store, ServerPlayer p) {
        // A hash flagged as a proxy is treated like a missing one, so such visitors fall under the
        // shared "?" key in countVisitor.
        String h = AddressHash.noteHash(p);
        return (h == null || AddressHash.isProxy(h)) ? null : h;
    }

    /** End of the event: result, honour, monument, host badges and popups. */
    public static void onScheduledEnded(MinecraftServer server, GameEvent e) {
        if (!e.isRitual()) {
            return; // only rituals are handled here
        }
        RitualStore store = RitualStore.get();
        // Without the store, every count is zero.
        int present = store == null ? 0 : store.reachedOf(e.id).size();
        int visitors = store == null ? 0 : store.counted.getOrDefault(e.id, Set.of()).size();
        // people also counts registered participants, so the honour and monument can be left even
        // when nobody reached the presence threshold.
        int people = Math.max(present, e.participants.size());
        e.resultKnown = true;
        // Example: 3 present with 20 active minutes on a soir with 1 counted visitor reads "3
        // presents (20 min actives) · 1 visiteur pour l'hote".
        e.result = present + " present" + (present > 1 ? "s" : "") + " (" + CommunityConfig.ritualActiveMinutes()
                + " min actives)" + ("soir".equals(e.ritual) ? " · " + visitors + " visiteur"
                + (visitors > 1 ? "s" : "") + " pour l'hote" : "");
        String host = hostLabel(e);
        if (!host.isEmpty()) {
            String h = ("veillee".equals(e.ritual) ? "Animee par " : "Hote : ") + host;
            // The host line is appended with " · " to any winners label already set.
            e.winnersLabel = e.winnersLabel == null || e.winnersLabel.isEmpty() ? h : e.winnersLabel + " · " + h;
        }
        // Only a fair yields a recap; a recap that fails is logged and treated as none.
        FairSession.Recap fair = foireRecap(server, e);
        if (fair != null) {
            if (!fair.winners().isEmpty()) {
                e.winnersLabel = (e.winnersLabel.isEmpty() ? "" : e.winnersLabel + " · ") + fair.winners();
            }
            if (fair.winner() != null) {
                e.winner = fair.winner();
            }
            if (fair.visitors() > 0) {
                e.result = e.result + " · " + fair.visitors() + " visiteur" + (fair.visitors() > 1 ? "s" : "");
            }
            // A fair's visitor count can raise people, so a busy fair with few present players
            // still gets its honour.
            people = Math.max(people, fair.visitors());
        }
        EventRegistry reg = Ranks.getEvents();
        if (reg != null) {
            reg.markDirty();
        }
        // The honour names the fair's winner when there is one, otherwise the host label.
        String honorName = e.winner != null ? RequestDeathDetailPacket.nameOf(e.winner) : host;
        if (Ranks.getMonuments() != null && people > 0) {
            Ranks.getMonuments().addRitualHonor(server, honorName, occurrenceLabel(e), e.startAt, people);
            // A fair also leaves a monument at its place.
            if ("foire".equals(e.ritual)) {
                String sub = placeOf(e).isEmpty() ? Rituals.day(e.startAt) : placeOf(e);
                // The monument stands two blocks above the event point; its subtitle is the place
                // or the day, with the fair's monument text on a second line.
                Ranks.getMonuments().addMonument(server, e.dim, e.x, e.y + 2, e.z,
                        occurrenceLabel(e), (fair != null && !fair.monument().isEmpty()
                                ? sub + "\n" + fair.monument() : sub), Rituals.color(e.ritual));
            }
        }
        if ("soir".equals(e.ritual)) {
            soirEnded(server, e, store, present);
        }
        if ("soir".equals(e.ritual) && e.hostUuid != null && server != null) {
            ServerPlayer hp = server.getPlayerList().getPlayer(e.hostUuid);
            if (hp != null) {
                RanksPopups.toast(hp, RanksPopups.Toast.of(RanksPopups.badgeIcon(HOTE_IDS[0]),
                        col("Merci pour ton Soir !", 0xC890FF),
                        grey(visitors + " visiteur" + (visitors > 1 ? "s" : "") + " compte"
                                + (visitors > 1 ? "s" : "") + " ce soir"), 0xC890FF).summary());
            }
        }
        // forget comes last because soirEnded, the host toast and the counts above all read this
        // event's store entries.
        if (store != null) {
            store.forget(e.id);
        }
    }

    /**
     * Returns the fair's end recap, or null for other rituals or when FairSession.end throws; the
     * exception is logged instead of propagated, so the rest of the end handling still runs.
     */
    private static FairSession.Recap foireRecap(MinecraftServer server, GameEvent e) {
        if (!"foire".equals(e.ritual)) {
            return null;
        }
        try {
            return FairSession.end(server, e);
        } catch (RuntimeException ex) {
            Ranks.LOGGER.warn("[foire] recap failed: {}", ex.toString());
            return null;
        }
    }

    /**
     * End of a Soir: Gazette record, then counts the evening toward the host
     * badge when at least 3 distinct homes (addresses, or players) came.
     */
    private static void soirEnded(MinecraftServer server, GameEvent e, RitualStore store, int present) {
        // The Gazette record is noted whenever someone was present, even if the evening does not
        // count toward the badge.
        if (present > 0) {
            GazetteService.noteRecord("soir", present, false,
                    "Plus belle soiree : « " + e.title + " » de " + hostLabel(e) + ", " + present + " presents");
        }
        if (store == null || e.hostUuid == null) {
            return;
        }
        // Homes are distinct address keys when distinct addresses are enforced, otherwise distinct
        // counted visitors; with addresses, several visitors sharing one key count as one home.
        int homes = CommunityConfig.hostDistinctIp()
                ? store.countedIps.getOrDefault(e.id, Set.of()).size()
                : store.counted.getOrDefault(e.id, Set.of()).size();
        if (homes < 3) {
            return; // a successful Soir needs at least 3 homes
        }
        // Each successful evening adds to the host's total; the second and later ones check the
        // single-tier hote_de_soiree badge, while the first only shows the "1/2" progress toast.
        int evenings = store.addSoirHosted(e.hostUuid);
        if (evenings >= 2) {
            tierBadges(server, e.hostUuid, evenings, new int[]{2}, new String[]{"hote_de_soiree"},
                    "Hote de soiree : " + evenings + " soirees reussies");
        } else if (server != null) {
            ServerPlayer hp = server.getPlayerList().getPlayer(e.hostUuid);
            if (hp != null) {
                RanksPopups.toast(hp, RanksPopups.Toast.of(RanksPopups.badgeIcon("hote_de_soiree"),
                        col("Soiree reussie : " + evenings + "/2", 0xC890FF),
                        grey(homes + " foyers differents ce soir · encore une pour le badge Hote de soiree"),
                        0xC890FF).ticks(160));
            }
        }
    }

    /** Readable label of an occurrence (an inauguration displays its title). */
    static String occurrenceLabel(GameEvent e) {
        // An inauguration shows its own title when it is not empty; every other occurrence shows
        // the ritual's label.
        return ChapterService.isInauguration(e.id) && !e.title.isEmpty() ? e.title : Rituals.label(e.ritual);
    }

    /**
     * Display name of the host: the stored host name, else the creator's name, else an empty
     * string, which callers use to leave the host out.
     */
    public static String hostLabel(GameEvent e) {
        if (e.hostName != null && !e.hostName.isEmpty()) {
            return e.hostName;
        }
        if (e.createdBy != null) {
            return RequestDeathDetailPacket.nameOf(e.createdBy);
        }
        return "";
    }

    // -------------------------------------------------------------------------
    // Global minute tick
    // -------------------------------------------------------------------------

    public static void tickMinute(MinecraftServer server) {
        // All service calls share one try block, so a failure skips the remaining services for
        // this minute, but the store is still flushed below.
        try {
            long now = System.currentTimeMillis();
            SoireeService.purgeExpired(server, now);
            // Fair planning is skipped while rituals are disabled; expired soirees are still
            // purged.
            if (CommunityConfig.ritualsEnabled()) {
                FoireService.plan(server, now);
            }
            GazetteService.tickMinute(server);
        } catch (RuntimeException e) {
            Ranks.LOGGER.warn("[rendez-vous] minute tick failed: {}", e.toString());
        }
        RitualStore store = RitualStore.get();
        if (store != null) {
            store.flush(); // writes pending changes
        }
    }

    // -------------------------------------------------------------------------
    // Helpers (staff, chat components)
    // -------------------------------------------------------------------------

    /** May manage rendez-vous: op level 2 or the ranks.event.manage right. */
    public static boolean isManager(ServerPlayer p) {
        // Permission level 2 is the vanilla operator level for game commands.
        return p != null && (p.hasPermissions(2) || RanksPermissionHandler.staffGrants(p, MANAGE_NODE));
    }

    /** Online managers. */
    public static List<ServerPlayer> onlineManagers(MinecraftServer server) {
        List<ServerPlayer> out = new ArrayList<>();
        if (server == null) {
            return out;
        }
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (isManager(p)) {
                out.add(p);
            }
        }
        return out;
    }

    /** Clickable [label] chat button running a command. */
    public static MutableComponent action(String label, String command, int rgb, String hover) {
        // The label is wrapped in brackets, bold and coloured; clicking runs the command as the
        // player, and hovering shows the hint text.
        return Component.literal("[" + label + "]").withStyle(s -> s
                .withColor(rgb)
                .withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(hover))));
    }

    /**
     * Null text becomes an empty literal, so callers can pass optional fields.
     */
    static MutableComponent col(String s, int rgb) {
        return Component.literal(s == null ? "" : s).withStyle(st -> st.withColor(rgb));
    }

    /**
     * Shorthand for col with the shared grey colour.
     */
    static MutableComponent grey(String s) {
        return col(s, GREY);
    }

    static MutableComponent white(String s) {
        return col(s, WHITE);
    }
}
