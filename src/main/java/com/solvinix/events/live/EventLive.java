/*
 * Runs staff-hosted live events on registered warps. A host launches a session, and invited
 * players confirm in two steps. They then wait for a shared departure wave, have their inventory
 * stashed and are teleported in. Everyone leaves through one exit path that sends them back and
 * restores the stash. All state sits in static collections shared by every method: SESSIONS is
 * written to JSON, while IN, DEPARTURES and the reminder and nag sets live only in memory. start
 * must run before tick and the login, logout and respawn hooks, which reconcile each player's
 * membership with the stash so that exits taken while offline are settled later.
 */
package com.solvinix.events.live;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.data.EventRegistry;
import com.solvinix.data.EventReward;
import com.solvinix.data.GameEvent;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.events.EventRewards;
import com.solvinix.events.HappeningScheduler;
import com.solvinix.events.TravelService;
import com.solvinix.gesture.GestureService;
import com.solvinix.moderation.DeathLogService;
import com.solvinix.moderation.JournalService;
import com.solvinix.moderation.StaffPerms;
import com.solvinix.network.HudGuidePacket;
import com.solvinix.promotion.ValidationChat;
import com.solvinix.social.FlyService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Live events: the {@link EventSession} lifecycle (launch, invitations,
 * departures, exit requests, teams, cosmetics masking, automatic ends).
 *
 * <p>Sessions are stored in {@code event_sessions.json} in the world folder;
 * ended sessions stay on file, up to the last 20.</p>
 *
 * <p>One live event per warp, one hosted event per host, one event per player.</p>
 */
public final class EventLive {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private EventLive() {}

    /**
     * Checked by canHost through StaffPerms; tickAgenda also uses it to pick who receives agenda
     * start pings.
     */
    public static final String HOST_NODE = "ranks.event.host";
    /**
     * Checked by canWarp through StaffPerms; no other method here reads it.
     */
    public static final String WARP_NODE = "ranks.event.warp";
    /**
     * One colour value handed to every toast, banner and countdown in this class so event notices
     * share a tint.
     */
    public static final int COLOR = 0xFF9A3C;

    /** Invitation confirmation window (countdown shown). */
    static final long CONFIRM_MS = 30_000L;
    /** Anti-spam for "request to leave". */
    static final long EXIT_COOLDOWN_MS = 30_000L;
    /** No staff online: end automatically after 10 min. */
    static final long NO_STAFF_END_MS = 10 * 60_000L;
    /** Restart without the staff returning: end after 15 min suspended. */
    static final long SUSPEND_END_MS = 15 * 60_000L;
    /** Hard limit: a 4 h event ends on its own. */
    static final long MAX_DURATION_MS = 4 * 3_600_000L;
    /** Departures leave in waves, every 10 s. */
    static final long WAVE_MS = 10_000L;

    // ------------------------------------------------------------------
    // State
    // ------------------------------------------------------------------

    /** Sessions keyed by their code. */
    static final Map<String, EventSession> SESSIONS = new LinkedHashMap<>();
    /** Player → current session (not serialized). */
    static final Map<UUID, String> IN = new HashMap<>();

    /** A pending confirmed departure: starts at the next wave boundary. */
    private record Departure(String session, long at, int total) {}
    /**
     * Confirmed joins waiting for their wave, one per player. start, logout, refuse and finish
     * clear them, and tick consumes them once the wave time passes. Until then each counts toward
     * the session's capacity through departuresTo.
     */
    private static final Map<UUID, Departure> DEPARTURES = new HashMap<>();
    /** Players who may pass the teleport gates (our own teleports). */
    static final Set<UUID> PASS = new HashSet<>();
    /** Last "request to leave" per player (anti-spam). */
    private static final Map<UUID, Long> LAST_EXIT_ASK = new HashMap<>();
    /** Arrival batches waiting for the next staff recap (sessionId → names). */
    private static final Map<String, java.util.List<String>> ARRIVALS = new HashMap<>();
    /**
     * Time of each session's last arrival recap; a missing entry reads as 0, so the first recap
     * goes out on the next scan.
     */
    private static final Map<String, Long> ARRIVAL_SENT = new HashMap<>();
    /** Agenda reminders already sent (-5 min / start), so they fire once. */
    private static final Set<UUID> REMINDED = new HashSet<>();
    /**
     * Agenda ids whose start ping was sent. Like REMINDED, nothing in this class removes entries,
     * so each agenda event pings at most once while the server runs.
     */
    private static final Set<UUID> START_PINGED = new HashSet<>();
    /** De-dup for exit request nags (session + player → last nag time). */
    private static final Map<String, Long> EXIT_NAG = new HashMap<>();
    /** Sessions that already warned their imminent auto-end (5 min). */
    private static final Set<String> WARNED_END = new HashSet<>();

    /**
     * Set by start; saveSessions returns early while it is null.
     */
    private static Path sessionsFile;
    /**
     * Set by start and on every tick, nulled by stop; server() falls back to the mod-wide server
     * while it is null.
     */
    private static MinecraftServer server;
    /**
     * Raised by any change the GUI watchers should see. tick lowers it and pushes one sync, so
     * many changes within a second cost a single push.
     */
    private static boolean dirty;
    /**
     * Counts tick calls: only multiples of 20 do any work, and multiples of 600 also run the
     * agenda watcher.
     */
    private static int tickCount;

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

    public static void start(MinecraftServer s) {
        // The handle is stored first so that the loading below and any server() call made during
        // it resolve.
        server = s;
        // Only these four collections are reset here; the reminder, nag, arrival and exit-cooldown
        // maps keep whatever they held.
        SESSIONS.clear();
        IN.clear();
        DEPARTURES.clear();
        PASS.clear();

        // Warps and the stash are loaded before sessions so that warpOf and stash lookups already
        // work for the sessions restored below.
        Path worldDir = s.getWorldPath(LevelResource.ROOT);
        EventWarpRegistry.load(worldDir);
        EventStash.init(s);
        EventStash.pruneArchives();

        // The sessions file lives in a ranks subfolder of the world root.
        sessionsFile = worldDir.resolve("ranks").resolve("event_sessions.json");
        long now = System.currentTimeMillis();
        if (Files.isRegularFile(sessionsFile)) {
            try {
                JsonObject root = JsonParser
                        .parseString(Files.readString(sessionsFile, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                // A missing "sessions" key makes getAsJsonArray return null and this loop throw.
                // The catch below logs that failure, and any sessions read before it stay loaded.
                for (JsonElement el : root.getAsJsonArray("sessions")) {
                    EventSession z = EventSession.fromJson(el.getAsJsonObject());
                    // Entries with an empty code are skipped, so the save at the end of start
                    // drops them from the file.
                    if (z.id.isEmpty()) continue;
                    // A session saved while live comes back SUSPENDUE, with its suspension clock
                    // set to load time, and tickSession ends it 15 minutes later unless resume is
                    // called. Only these sessions refill IN, because IN is never written to disk.
                    if (z.live()) {
                        // The server stopped with this event running:
                        // participants keep their return + stash, the staff
                        // gets to resume (no auto-exit).
                        z.state = EventSession.State.SUSPENDUE;
                        z.suspendedAt = now;
                        for (UUID u : z.participants.keySet()) IN.put(u, z.id);
                    }
                    SESSIONS.put(z.id, z);
                }
            } catch (Exception e) {
                Ranks.LOGGER.error("[events] event_sessions.json unreadable", e);
            }
        }
        // Written back at once so that pruning and skipped entries reach disk even if nothing else
        // changes afterwards.
        saveSessions();
    }

    public static void stop() {
        // Saves before dropping the handle. sessionsFile stays set, so later saves still write to
        // it.
        saveSessions();
        server = null;
    }

    /** Atomic save. Ended sessions: last 20 kept. */
    public static void saveSessions() {
        // Before start has run there is no file to write.
        if (sessionsFile == null) return;
        List<EventSession> ended = new ArrayList<>();
        // Ended sessions are sorted newest first by endedAt, and everything past index 19 is
        // removed from SESSIONS itself. Live and suspended sessions are never pruned. Example:
        // with 23 ended sessions, indexes 20, 21 and 22 (the three oldest) are dropped.
        for (EventSession s : SESSIONS.values()) if (!s.live()) ended.add(s);
        ended.sort((a, b) -> Long.compare(b.endedAt, a.endedAt));
        for (int i = 20; i < ended.size(); i++) SESSIONS.remove(ended.get(i).id);

        JsonObject root = new JsonObject();
        JsonArray a = new JsonArray();
        for (EventSession s : SESSIONS.values()) a.add(s.toJson());
        root.add("sessions", a);
        try {
            Files.createDirectories(sessionsFile.getParent());
            // The data goes to a sibling temp file that is then moved over the target, so a crash
            // mid-write leaves the previous file readable. Where the filesystem cannot move
            // atomically, the move throws and the catch logs it.
            Path tmp = sessionsFile.resolveSibling("event_sessions.json.tmp");
            Files.writeString(tmp, GSON.toJson(root), StandardCharsets.UTF_8);
            Files.move(tmp, sessionsFile, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            Ranks.LOGGER.error("[events] event_sessions.json not saved", e);
        }
        // Every save also schedules a GUI push, including one whose write failed.
        dirty = true;
    }

    /**
     * Pretty-printed output for the sessions file. Static initialisation sets this field before
     * any method runs, so its place after saveSessions does not matter.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // ------------------------------------------------------------------
    // Queries
    // ------------------------------------------------------------------

    static MinecraftServer server() {
        // Prefers the handle kept by start and tick; between stop and the next tick it falls back
        // to the mod-wide server.
        return server != null ? server : Ranks.getServer();
    }

    /** The session the player is in (joined), else null. */
    public static EventSession sessionOf(UUID player) {
        // IN can still point at an ended session. The live() test filters those out, so such a
        // player counts as free.
        String id = player == null ? null : IN.get(player);
        EventSession s = id == null ? null : SESSIONS.get(id);
        return (s != null && s.live()) ? s : null;
    }

    public static boolean inEvent(UUID player) {
        return sessionOf(player) != null;
    }

    public static EventWarp warpOf(EventSession s) {
        // A session whose warp was deleted gives null here, and each caller treats that as the
        // place being gone.
        return s == null ? null : EventWarpRegistry.get(s.warp);
    }

    /** A session by its code, or a live one by its warp name. */
    public static EventSession byId(String id) {
        // Codes are stored in upper case, so the input is upper-cased before lookup. If no code
        // matches, the same string is compared case-insensitively with the warp names of live
        // sessions. Example: "ab3k" finds session AB3K, and a warp name finds the event running on
        // it.
        if (id == null) return null;
        EventSession s = SESSIONS.get(id.toUpperCase(Locale.ROOT));
        if (s != null) return s;
        for (EventSession x : SESSIONS.values())
            if (x.live() && x.warp.equalsIgnoreCase(id)) return x;
        return null;
    }

    /** The live event on one warp. */
    public static EventSession liveOnWarp(String warp) {
        // The argument goes through EventWarpRegistry.key and is then compared exactly with each
        // live session's stored warp name.
        for (EventSession s : SESSIONS.values())
            if (s.live() && s.warp.equals(EventWarpRegistry.key(warp))) return s;
        return null;
    }

    /** The live event a host animates. */
    public static EventSession hostedBy(UUID staff) {
        // staff must not be null. The first live session hosted by that player is returned, and
        // launch allows at most one.
        for (EventSession s : SESSIONS.values())
            if (s.live() && staff.equals(s.host)) return s;
        return null;
    }

    /**
     * Builds a new list on each call, so callers may keep or change it freely.
     */
    public static List<EventSession> live() {
        List<EventSession> l = new ArrayList<>();
        for (EventSession s : SESSIONS.values()) if (s.live()) l.add(s);
        return l;
    }

    /**
     * A direct view of the map, including ended sessions; saveSessions removes old ended sessions
     * from this same map.
     */
    public static Collection<EventSession> all() { return SESSIONS.values(); }

    /** Participants of live sessions whose cosmetics are masked. */
    public static Set<UUID> masked() {
        // Built on every call by scanning all sessions, so it reflects masking changes at once.
        Set<UUID> out = new HashSet<>();
        for (EventSession s : SESSIONS.values())
            if (s.live() && s.masked) out.addAll(s.participants.keySet());
        return out;
    }

    public static boolean isMasked(UUID player) {
        // Goes through sessionOf, so an ended session never masks anyone.
        EventSession s = sessionOf(player);
        return s != null && s.masked;
    }

    // ------------------------------------------------------------------
    // Permissions
    // ------------------------------------------------------------------

    public static boolean canHost(ServerPlayer p) {
        return StaffPerms.can(p, HOST_NODE);
    }

    public static boolean canWarp(ServerPlayer p) {
        return StaffPerms.can(p, WARP_NODE);
    }

    public static boolean canManage(ServerPlayer p) {
        return StaffPerms.can(p, "ranks.event.manage");
    }

    /** Can this admin control that session (its host, or admin level). */
    public static boolean controls(ServerPlayer p, EventSession s) {
        // A null session always fails. The host is tested before the permission check, so a host
        // without the manage node still controls their own event.
        return s != null && (p.getUUID().equals(s.host) || canManage(p));
    }

    // ------------------------------------------------------------------
    // Launch
    // ------------------------------------------------------------------

    public record Launch(EventSession session, String error) {}

    /**
     * Launch an event on a warp. Targets: "tous", "inscrits" (agenda
     * subscribers) or a comma-separated list of names.
     */
    public static Launch launch(ServerPlayer host, String warpName, String targets,
                                List<UUID> picked, String title, String message,
                                int ttlMinutes, boolean doors) {
        // Three refusals come first and change nothing: an unknown warp, a warp that already has a
        // live event, and a host who already hosts one. These keep one live event per warp and per
        // host.
        EventWarp w = EventWarpRegistry.get(warpName);
        if (w == null) return new Launch(null, "Lieu d'event inconnu : " + warpName);
        if (liveOnWarp(w.name) != null)
            return new Launch(null, "Un event tourne deja sur « " + w.display() + " ».");
        if (hostedBy(host.getUUID()) != null)
            return new Launch(null, "Tu animes deja un event : termine-le d'abord.");

        EventSession s = new EventSession();
        s.id = newId();
        s.warp = w.name;
        // A blank or missing title falls back to the warp's display name.
        s.title = title == null || title.isBlank() ? w.display() : title.trim();
        s.message = message == null ? "" : message.trim();
        s.host = host.getUUID();
        s.hostName = host.getGameProfile().getName();
        s.startedAt = System.currentTimeMillis();
        // Invitation lifetime in milliseconds. Zero or a negative value means 3 minutes; anything
        // else is clamped to 1..15 minutes. Example: 20 gives 15 min = 900000 ms, and 0 gives
        // 180000 ms.
        s.inviteTtlMs = Math.max(1, Math.min(15, ttlMinutes <= 0 ? 3 : ttlMinutes)) * 60_000L;
        s.doorsOpen = doors;
        // Session flags are copied from the warp at launch, so later warp edits do not change a
        // running event. masked is the opposite of the warp allowing cosmetics.
        s.masked = !w.cosmetics;
        s.reserved = w.reserved;
        s.pvp = w.pvp;
        s.freeExit = w.freeExit;
        // Warp usage counters are bumped and saved before any invitation goes out.
        s.agendaId = agendaFor(w);
        w.uses++;
        w.lastUsed = s.startedAt;
        EventWarpRegistry.save();
        // The session is registered before targets are resolved, so invitations and departures
        // refer to a code that already exists.
        SESSIONS.put(s.id, s);

        // target selection
        List<ServerPlayer> online = server().getPlayerList().getPlayers();
        List<UUID> to = new ArrayList<>();
        // Blank or missing targets mean everyone online.
        String t = targets == null || targets.isBlank() ? "tous" : targets.trim();
        // A non-empty picked list wins over the targets string. Only the "tous" branch sets
        // everyone, which later lets players without an invitation join while doors are open.
        if (picked != null && !picked.isEmpty()) {
            s.everyone = false;
            to.addAll(picked);
        } else if (t.equalsIgnoreCase("tous")) {
            s.everyone = true;
            for (ServerPlayer p : online) to.add(p.getUUID());
        } else if (t.equalsIgnoreCase("inscrits")) {
            s.everyone = false;
            // Agenda subscribers may be offline; those get a recorded invitation below rather than
            // a message.
            GameEvent ge = agenda(s);
            if (ge != null) to.addAll(ge.subscribers.keySet());
        } else {
            s.everyone = false;
            // Names are looked up among online players only, and unknown or offline names are
            // dropped without notice.
            for (String n : t.split(",")) {
                ServerPlayer p = server().getPlayerList().getPlayerByName(n.trim());
                if (p != null) to.add(p.getUUID());
            }
        }
        // The host is removed from the list, so they never receive their own invitation.
        to.remove(host.getUUID());

        int sent = 0;
        List<String> skipped = new ArrayList<>();
        for (UUID u : to) {
            ServerPlayer p = server().getPlayerList().getPlayer(u);
            // Offline targets get an ATTENTE invitation whose TTL starts now; onLogin re-sends it
            // if they connect while the session still admits them.
            if (p == null) { addInvite(s, u); continue; }
            // unavailable returns a short reason code. Busy players are reported to the host
            // instead of being messaged.
            String why = unavailable(p);
            if (why != null) {
                skipped.add(p.getGameProfile().getName() + " (" + why + ")");
                addInvite(s, u); // invited as soon as available
                continue;
            }
            invite(s, p);
            sent++;
        }
        // One save after the whole loop rather than one per player.
        saveSessions();
        MutableComponent ok = EventMsg.line()
                .append(EventMsg.good(sent + " invitation" + (sent > 1 ? "s" : "") + " envoyee" + (sent > 1 ? "s" : "") + " : "))
                .append(EventMsg.title(s.title));
        EventMsg.send(host, ok);
        // At most six skipped names are printed, with an ellipsis when there are more.
        if (!skipped.isEmpty())
            EventMsg.send(host, EventMsg.dim("   Non disponibles pour l'instant : "
                    + String.join(", ", skipped.subList(0, Math.min(6, skipped.size())))
                    + (skipped.size() > 6 ? "…" : "") + " (invites a leur retour)"));
        EventMsg.send(host, Component.literal("   ")
                .append(ValidationChat.button("● Suivi", ChatFormatting.AQUA,
                        "/staff event suivi", Component.literal("Resume de l'event")))
                .append(Component.literal("   "))
                .append(ValidationChat.button("Relancer", ChatFormatting.GREEN,
                        "/staff event relancer", Component.literal("Renvoyer l'invitation aux non-repondants")))
                .append(Component.literal("   "))
                .append(ValidationChat.button("⏹ Terminer", ChatFormatting.RED,
                        "/staff event fin", Component.literal("Termine l'event : tout le monde rentre"))));
        Ranks.LOGGER.info("[events] {} launched '{}' on {} ({} invitations)",
                s.hostName, s.title, w.name, sent);
        // Mark the linked agenda event as active.
        if (s.agendaId != null) {
            // Only an ANNOUNCED agenda event is switched to ACTIVE; any other state is left as it
            // is.
            GameEvent ge = agenda(s);
            if (ge != null && ge.state == GameEvent.State.ANNOUNCED) {
                ge.state = GameEvent.State.ACTIVE;
                if (Ranks.getEvents() != null) Ranks.getEvents().markDirty();
            }
        }
        return new Launch(s, null);
    }

    /** The agenda event linked to the warp whose start is closest to now (within 2 h), if any. */
    private static UUID agendaFor(EventWarp w) {
        // Without the agenda registry no link can be resolved.
        if (Ranks.getEvents() == null) return null;
        long now = System.currentTimeMillis();
        UUID best = null;
        long bestD = Long.MAX_VALUE;
        // Looks at every agenda link pointing to this warp, skips archived or resolving agenda
        // events, and keeps the one whose start is nearest to now, within two hours either side.
        // Example: starts 90 min ago and in 30 min give distances 5400000 and 1800000 ms, so the
        // second wins; a start 3 h away is ignored.
        for (Map.Entry<UUID, String> e : EventWarpRegistry.links().entrySet()) {
            if (!e.getValue().equals(w.name)) continue;
            GameEvent ge = Ranks.getEvents().get(e.getKey());
            if (ge == null || ge.state == GameEvent.State.ARCHIVED
                    || ge.state == GameEvent.State.RESOLVING) continue;
            long d = Math.abs(ge.startAt - now);
            if (d < 2 * 3_600_000L && d < bestD) {
                bestD = d;
                best = ge.id;
            }
        }
        return best;
    }

    /**
     * Null when the session has no agenda link or the registry is not up.
     */
    static GameEvent agenda(EventSession s) {
        return s.agendaId == null || Ranks.getEvents() == null ? null
                : Ranks.getEvents().get(s.agendaId);
    }

    private static String newId() {
        // Four symbols from a 32-character alphabet that leaves out I, O, 0 and 1, giving 32^4 =
        // 1048576 codes. Up to 100 random draws are tested against existing codes before the
        // base-36 nanoTime fallback is used.
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        Random r = new Random();
        for (int k = 0; k < 100; k++) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 4; i++) b.append(abc.charAt(r.nextInt(abc.length())));
            if (!SESSIONS.containsKey(b.toString())) return b.toString();
        }
        return Long.toString(System.nanoTime(), 36).toUpperCase(Locale.ROOT);
    }

    // ------------------------------------------------------------------
    // Invitations
    // ------------------------------------------------------------------

    private static EventSession.Invite addInvite(EventSession s, UUID u) {
        // Reuses the player's existing Invite, so repeated invitations reset one entry rather than
        // adding another. Each call restarts the TTL from now and puts the entry back to ATTENTE,
        // even from REFUSE or EXPIRE.
        EventSession.Invite i = s.invites.computeIfAbsent(u, k -> new EventSession.Invite());
        long now = System.currentTimeMillis();
        i.sentAt = now;
        i.expiresAt = now + s.inviteTtlMs;
        i.state = EventSession.InviteState.ATTENTE;
        return i;
    }

    /** Send (or re-send when back online) a live invitation + the GUI nudge. */
    public static void invite(EventSession s, ServerPlayer p) {
        // Participants and the host are skipped silently. Anyone else has their invitation reset,
        // even after an earlier refusal.
        if (s.participants.containsKey(p.getUUID()) || p.getUUID().equals(s.host)) return;
        addInvite(s, p.getUUID());
        EventWarp w = warpOf(s);
        String label = w == null ? s.warp : w.display();

        EventMsg.send(p, EventMsg.line()
                .append(EventMsg.name(s.hostName))
                .append(EventMsg.text(" t'invite a ")).append(EventMsg.title(s.title)));
        MutableComponent l2 = Component.literal("   📍 " + label + " · ").withStyle(ChatFormatting.GRAY);
        l2.append(w != null && w.stuffAside()
                ? Component.literal("📦 stuff mis de cote, rendu a la sortie").withStyle(ChatFormatting.YELLOW)
                : Component.literal("stuff autorise").withStyle(ChatFormatting.GREEN));
        EventMsg.send(p, l2);
        if (!s.message.isEmpty())
            EventMsg.send(p, Component.literal("   « " + s.message + " »").withStyle(ChatFormatting.YELLOW));
        // Minutes shown to the player, rounded down and at least 1: 180000 ms gives 3, and 30000
        // ms gives 1.
        long min = Math.max(1, s.inviteTtlMs / 60_000L);
        EventMsg.send(p, Component.literal("   ")
                .append(ValidationChat.button("✔ Rejoindre", ChatFormatting.GREEN,
                        "/rank event rejoindre " + s.id,
                        Component.literal("Rejoindre « " + s.title + " »").withStyle(ChatFormatting.GREEN)
                                .append(Component.literal("\nTeleportation a " + label
                                        + ". Tu ne pourras partir qu'avec l'accord du staff ; retour ici a la fin.")
                                        .withStyle(ChatFormatting.GRAY))
                                .append(Component.literal("\n/rank event rejoindre " + s.id)
                                        .withStyle(ChatFormatting.DARK_GRAY))))
                .append(Component.literal("   "))
                .append(ValidationChat.button("✘ Refuser", ChatFormatting.RED,
                        "/rank event refuser " + s.id, Component.literal("Refuser l'invitation")))
                .append(Component.literal("   expire dans " + min + " min")
                        .withStyle(ChatFormatting.DARK_GRAY)));
        RanksPopups.toast(p, RanksPopups.Toast
                .of(RanksPopups.glyphIcon("⚑", COLOR),
                        Component.literal("Invitation : " + s.title),
                        Component.literal("par " + s.hostName + " · " + label + " · [R]")
                                .withStyle(ChatFormatting.GRAY), COLOR)
                .right(min + ":00").ticks(200));
        RanksPopups.banner(p, "⚑", Component.literal("Event : " + s.title),
                Component.literal("repondre : touche [R] › ⚑ En direct"), COLOR, 80);
        // The HUD guide lasts the TTL in seconds but at least 60: a 3-minute TTL sends 180.
        HudGuidePacket.direct(p, (int) Math.max(60, s.inviteTtlMs / 1000));
        p.playNotifySound(SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.PLAYERS, 0.8f, 1.2f);
        // Invitation lists changed, so the GUI needs a push.
        dirty = true;
    }

    /** Why someone can't take a departure right now, or null if free. */
    public static String unavailable(ServerPlayer p) {
        // Checks run in a fixed order and the first match wins. Each code returned here needs a
        // case in explain; otherwise explain's default shows the raw code.
        if (p.isSpectator()) return "spectateur";
        if (!p.isAlive()) return "mort";
        EventSession in = sessionOf(p.getUUID());
        // A live participation anywhere blocks a second one, which keeps each player in at most
        // one event.
        if (in != null) return "deja en event";
        // Any dimension in the ranksdonjon namespace counts as busy.
        if (p.level().dimension().location().getNamespace().equals("ranksdonjon")) return "en donjon";
        // A leftover stash blocks a new one: a consigne must be claimed first, and any other stash
        // must be settled by reconnecting.
        if (EventStash.has(p.getUUID()))
            return EventStash.isConsigne(p.getUUID()) ? "consigne a recuperer" : "ancien event non solde";
        PlayerRankData d = Ranks.getDatabase() != null ? Ranks.getDatabase().get(p.getUUID()) : null;
        // Having a goto owner, or a return point not marked as an event return, counts as a
        // validation visit; a leftover event return point does not block.
        if (d != null && (d.getGotoOwner() != null
                || (d.hasReturnPoint() && !d.isEventReturn()))) return "visite de validation";
        if (EventGuard.inCombat(p)) return "en combat";
        // Elytra gliding counts as flying, and so does falling more than 3 blocks without ability
        // flight.
        if (p.isFallFlying() || (!p.onGround() && p.fallDistance > 3 && !p.getAbilities().flying))
            return "en vol";
        if (GestureService.isGesturing(p.getUUID()) || GestureService.isPerforming(p.getUUID()))
            return "geste en cours";
        // Vehicles are recognised by a class name containing "contraption", so no compile-time
        // link to their type is needed.
        if (p.getVehicle() != null && p.getVehicle().getClass().getName().toLowerCase(Locale.ROOT)
                .contains("contraption")) return "sur un vaisseau";
        return null;
    }

    private static String explain(String why, EventSession in) {
        // Turns unavailable's codes into the player-facing sentence; the session argument only
        // matters for the "deja en event" case.
        return switch (why) {
            case "spectateur" -> "tu es spectateur.";
            case "mort" -> "reviens a la vie puis reclique.";
            case "deja en event" -> "tu es deja dans « " + (in != null ? in.title : "un event") + " ».";
            case "en donjon" -> "termine ton donjon d'abord.";
            case "consigne a recuperer" -> "recupere d'abord ta consigne : /rank event consigne.";
            case "ancien event non solde" -> "ton ancien event n'est pas encore solde (reconnecte-toi).";
            case "visite de validation" -> "termine ta visite de validation.";
            case "en combat" -> "tu es en combat (attends 10 s).";
            case "en vol" -> "pose-toi au sol d'abord.";
            case "geste en cours" -> "termine ton geste en cours.";
            case "sur un vaisseau" -> "descends du vaisseau d'abord.";
            default -> why;
        };
    }

    /**
     * Public-agenda join: join the linked live event, or inform when nothing
     * is live yet. Returns true when the event side handled the request
     * (even negatively) — the caller then says nothing.
     */
    public static boolean agendaJoin(ServerPlayer p, UUID agendaId) {
        // The live session is first looked up by agenda id and then by the linked warp. If several
        // match the agenda id, the last one in map order is used.
        String warp = EventWarpRegistry.linkOf(agendaId);
        EventSession live = null;
        for (EventSession s : SESSIONS.values())
            if (s.live() && agendaId.equals(s.agendaId)) live = s;
        // false lets the caller run its normal agenda handling.
        if (live == null && warp == null) return false; // not an event link
        if (live == null) live = liveOnWarp(warp);
        if (live == null) {
            EventMsg.send(p, EventMsg.line().append(EventMsg.text(
                    "Cet event se joue sur un lieu d'event : le staff enverra l'invitation au lancement.")));
            return true;
        }
        if (live.participants.containsKey(p.getUUID())) {
            EventMsg.send(p, EventMsg.line().append(EventMsg.text("Tu y es deja !")));
            return true;
        }
        // confirm is false, so agenda joins also go through the confirmation step.
        String err = join(p, live.id, false);
        // join returns an empty string when it has already messaged the player, so only non-empty
        // errors are echoed.
        if (err != null && !err.isEmpty())
            EventMsg.send(p, EventMsg.line().append(EventMsg.bad(err)));
        return true;
    }

    /** Accept an invitation (two-step confirmation, expiry, capacity). */
    public static String join(ServerPlayer p, String sessionId, boolean confirm) {
        // With no id, the freshest open invitation is used; see openFor.
        EventSession s = sessionId == null || sessionId.isEmpty() ? openFor(p) : byId(sessionId);
        // Suspended sessions pass this test because live() covers them, so they are refused by the
        // next check.
        if (s == null || !s.live()) return "Cet event n'existe plus.";
        if (s.state == EventSession.State.SUSPENDUE) return "L'event est en pause (redemarrage) : attends le staff.";
        if (s.participants.containsKey(p.getUUID())) return "Tu es deja dans cet event.";
        if (p.getUUID().equals(s.host)) return "Tu animes cet event.";
        // A player already queued for a wave cannot queue again until it fires, they refuse, or
        // they log out.
        if (DEPARTURES.containsKey(p.getUUID())) return "Depart deja prevu, patiente !";
        EventSession.Invite inv = s.invites.get(p.getUUID());
        long now = System.currentTimeMillis();
        // A refused invitation counts as not invited, but an everyone-session still lets the
        // player in. fresh looks only at expiry, not state. Example: invited 4 minutes ago with a
        // 3-minute TTL: rejected while doors are closed, allowed while they are open.
        boolean invited = inv != null && inv.state != EventSession.InviteState.REFUSE;
        boolean fresh = inv != null && inv.expiresAt > now;
        if (!s.everyone && !invited) return "Tu n'es pas invite a cet event.";
        if (!fresh && !s.doorsOpen) return "L'invitation a expire et les portes sont fermees.";
        // When busy, the player gets the explanation and a remedy button, and join returns an
        // empty string; the invitation state is left unchanged.
        String why = unavailable(p);
        if (why != null) {
            EventMsg.send(p, EventMsg.line()
                    .append(EventMsg.bad("Pas maintenant : "))
                    .append(EventMsg.text(explain(why, sessionOf(p.getUUID())))));
            // offer the remedy right there, as a button
            if (why.equals("visite de validation"))
                EventMsg.send(p, Component.literal("   ")
                        .append(ValidationChat.backButton("Retour"))
                        .append(Component.literal("  puis reclique sur Rejoindre")
                                .withStyle(ChatFormatting.DARK_GRAY)));
            else
                EventMsg.send(p, Component.literal("   ")
                        .append(ValidationChat.button("Reessayer", ChatFormatting.GREEN,
                                "/rank event rejoindre " + s.id,
                                Component.literal("Reessayer de rejoindre"))));
            return "";
        }
        EventWarp w = warpOf(s);
        if (w == null) return "Le lieu de cet event a disparu.";
        // Everyone-sessions may have no invitation for this player yet, so one is created to hold
        // the confirmation state.
        if (inv == null) inv = addInvite(s, p.getUUID());

        if (!confirm) {
            // Step 1: confirmation with countdown + stuff reminder.
            inv.state = EventSession.InviteState.CONFIRMATION;
            inv.confirmUntil = now + CONFIRM_MS;
            // Counts occupied inventory slots plus curios slots; see countStuff.
            int n = countStuff(p);
            MutableComponent c = EventMsg.line();
            if (w.stuffAside()) {
                c.append(Component.literal("Ton inventaire sera mis de cote").withStyle(ChatFormatting.YELLOW))
                 .append(EventMsg.text(" (" + n + " objets, Curios et effets compris) et rendu a la sortie."));
            } else {
                c.append(EventMsg.text("Tu ne pourras partir qu'avec l'accord du staff ; retour ici a la fin."));
            }
            EventMsg.send(p, c);
            EventMsg.send(p, Component.literal("   ")
                    .append(ValidationChat.button("✔ Confirmer", ChatFormatting.GREEN,
                            "/rank event rejoindre " + s.id + " confirmer",
                            Component.literal("Partir pour « " + s.title + " »")))
                    .append(Component.literal("   "))
                    .append(ValidationChat.button("Annuler", ChatFormatting.GRAY,
                            "/rank event refuser " + s.id, Component.literal("Ne pas y aller")))
                    .append(Component.literal("   30 s").withStyle(ChatFormatting.DARK_GRAY)));
            // Confirmation changed the invitation state shown in the GUI.
            dirty = true;
            return null;
        }

        // Step 2 confirmed: wave departure + capacity (waitlist).
        if (inv.state != EventSession.InviteState.CONFIRMATION || inv.confirmUntil < now) 
            return join(p, s.id, false); // ask for confirmation again
        // Reached only with a confirmation still inside its window; a stale or missing one has
        // just looped back through step one. Capacity counts seated players plus departures
        // already queued for this session, so confirmations in the same wave cannot overfill the
        // warp. A max of 0 or less means no limit. Example: max 10, 8 inside and 2 queued, so the
        // next confirmer is waitlisted.
        if (w.max > 0 && s.participants.size() + departuresTo(s) >= w.max) {
            // The waitlist is first come, first served, and holds each player once; the rank shown
            // is the 1-based position.
            if (!s.waitlist.contains(p.getUUID())) s.waitlist.add(p.getUUID());
            EventMsg.send(p, EventMsg.line()
                    .append(EventMsg.warn("L'event est complet (" + w.max + "/" + w.max + ") : "))
                    .append(EventMsg.text("tu es " + (s.waitlist.indexOf(p.getUUID()) + 1) + (s.waitlist.indexOf(p.getUUID()) == 0 ? "er" : "e")
                            + " en liste d'attente. On te previent des qu'une place se libere.")));
            saveSessions();
            return null;
        }
        // ACCEPTE marks the player as leaving; tick will call enter once the wave time passes.
        inv.state = EventSession.InviteState.ACCEPTE;
        // Next wave boundary, counted in 10 s steps from the session start, with just over 3 s to
        // 13 s of countdown left. Example: 25000 ms after start, (25000+3000)/10000 = 2, plus 1
        // gives a wave at +30000, 5 s away; at +28000 the wave is +40000, 12 s away.
        long wave = s.startedAt + (((now - s.startedAt + 3000) / WAVE_MS) + 1) * WAVE_MS;
        // Countdown total in seconds, rounded up and at least 1, so the bar starts full: 5000 ms
        // gives 5, and 3001 ms gives 4.
        int total = (int) Math.max(1, (wave - now + 999) / 1000);
        DEPARTURES.put(p.getUUID(), new Departure(s.id, wave, total));
        EventMsg.send(p, EventMsg.line().append(EventMsg.good("C'est parti ! "))
                .append(EventMsg.text("Depart groupe dans " + total + " s.")));
        dirty = true;
        return null;
    }

    private static int departuresTo(EventSession s) {
        // Scans every pending departure and counts those bound to this session.
        int n = 0;
        for (Departure d : DEPARTURES.values()) if (d.session.equals(s.id)) n++;
        return n;
    }

    /** The freshest live invitation of a player (for aliases without id). */
    static EventSession openFor(ServerPlayer p) {
        // Among live sessions, the invitation with the latest sentAt wins. An everyone-session
        // with open doors and no invitation is only a fallback, kept while no invited session has
        // been found. State and expiry are not checked here; join checks them.
        EventSession best = null;
        long bestAt = -1;
        for (EventSession s : SESSIONS.values()) {
            if (!s.live()) continue;
            EventSession.Invite i = s.invites.get(p.getUUID());
            if (i != null && i.sentAt > bestAt) {
                best = s;
                bestAt = i.sentAt;
            } else if (i == null && best == null && s.everyone && s.doorsOpen) {
                best = s;
            }
        }
        return best;
    }

    /** Refuse an invitation. */
    public static String refuse(ServerPlayer p, String sessionId) {
        // byId does not filter out ended sessions, so a refusal can be recorded on one. REFUSE is
        // stored even without an earlier invitation, and the player's queued departure and
        // waitlist place are removed.
        EventSession s = sessionId == null || sessionId.isEmpty() ? openFor(p) : byId(sessionId);
        if (s == null) return "Aucune invitation.";
        EventSession.Invite i = s.invites.computeIfAbsent(p.getUUID(), k -> new EventSession.Invite());
        i.state = EventSession.InviteState.REFUSE;
        DEPARTURES.remove(p.getUUID());
        s.waitlist.remove(p.getUUID());
        EventMsg.send(p, EventMsg.line().append(EventMsg.text(
                "Invitation refusee. Tu peux encore rejoindre depuis l'Agenda tant que les portes sont ouvertes.")));
        saveSessions();
        return null;
    }

    /** Counts what the stash puts aside (for the confirm prompt). */
    static int countStuff(ServerPlayer p) {
        // Counts occupied slots, not item amounts, so a stack of 64 counts as one. Curios are
        // visited through a callback, so the tally sits in a one-element array that the lambda can
        // change.
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++)
            if (!p.getInventory().getItem(i).isEmpty()) n++;
        int[] c = {0};
        DeathLogService.curios(p, (slot, cos, handler) -> {
            for (int j = 0; j < handler.getSlots(); j++)
                if (!handler.getStackInSlot(j).isEmpty()) c[0]++;
        });
        return n + c[0];
    }

    // ------------------------------------------------------------------
    // Entering the world (after the countdown)
    // ------------------------------------------------------------------

    private static void enter(ServerPlayer p, EventSession s) {
        // Called by tick when a wave fires. Everything is checked again because the player or the
        // session may have changed during the countdown. Only EN_COURS sessions take arrivals; in
        // any other state the departure is simply dropped.
        EventWarp w = warpOf(s);
        if (w == null || !s.live() || s.state != EventSession.State.EN_COURS) return;
        // If the player is busy, the departure is cancelled and the invitation goes back to
        // ATTENTE, so the retry button goes through the two-step join again.
        String why = unavailable(p);
        if (why != null) {
            EventMsg.send(p, EventMsg.line().append(EventMsg.bad("Depart annule : "))
                    .append(EventMsg.text(explain(why, sessionOf(p.getUUID()))))
                    .append(Component.literal(" "))
                    .append(ValidationChat.button("Reessayer", ChatFormatting.GREEN,
                            "/rank event rejoindre " + s.id, Component.literal("Reessayer"))));
            EventSession.Invite i = s.invites.get(p.getUUID());
            if (i != null) i.state = EventSession.InviteState.ATTENTE;
            return;
        }
        // Capacity is checked against seated participants only, since this departure has already
        // been taken out of DEPARTURES.
        if (w.max > 0 && s.participants.size() >= w.max) {
            if (!s.waitlist.contains(p.getUUID())) s.waitlist.add(p.getUUID());
            EventMsg.send(p, EventMsg.line().append(EventMsg.warn(
                    "Complet au moment du depart : tu passes en liste d'attente.")));
            return;
        }
        // Stash first, THEN move.
        p.stopRiding();
        // When the warp forbids flying, flight is turned off before stashing, and the same
        // condition is passed to EventStash.enter.
        boolean flyBefore = FlyService.isFlying(p.getUUID());
        if (flyBefore && !w.fly) FlyService.disable(p);
        EventStash.Entry e = EventStash.enter(p, s.id, w.stuffAside(), null,
                flyBefore && !w.fly);
        // A null entry means the stash was not written. Flight is given back and the player stays
        // where they are.
        if (e == null) {
            if (flyBefore && !w.fly) FlyService.enable(p);
            EventMsg.send(p, EventMsg.line().append(EventMsg.bad(
                    "Erreur d'ecriture sur le serveur : rien n'a bouge, reessaie.")));
            return;
        }
        // Exit bookmark, marked as an event return (not a validation return).
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        if (d != null) {
            d.setReturnPoint(p.level().dimension().location().toString(),
                    p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());
            d.setReturnKind("event");
            // Saved at once so the return point is on disk before the teleport below.
            db.savePlayer(p.getUUID());
        }
        EventSession.Participant part = new EventSession.Participant();
        part.name = p.getGameProfile().getName();
        part.joinedAt = System.currentTimeMillis();
        // Number of stashed items plus curios, kept on the participant record.
        part.stashed = e.items() + e.curios();
        // A late arrival in a team event joins the team with the fewest members.
        if (!s.teams.isEmpty()) part.team = smallestTeam(s);
        s.participants.put(p.getUUID(), part);
        // IN and the participant map change together, and any waitlist place the player held is
        // released.
        IN.put(p.getUUID(), s.id);
        s.waitlist.remove(p.getUUID());

        // Mode → kit → location.
        GameType gm = switch (w.mode) {
            case AVENTURE -> GameType.ADVENTURE;
            case SURVIE -> GameType.SURVIVAL;
            default -> null;
        };
        // Warp modes other than these two leave the current game mode unchanged.
        if (gm != null && p.gameMode.getGameModeForPlayer() != gm) p.setGameMode(gm);
        // The kit goes in while the player is still at the departure point, before teleportIn
        // moves them.
        giveKit(p, w, part);
        teleportIn(p, s, w, part);
        // Saved before the welcome messages, once the participant is seated and teleported.
        saveSessions();

        EventMsg.send(p, EventMsg.line().append(EventMsg.text("Bienvenue a "))
                .append(EventMsg.title(s.title)).append(EventMsg.text(" !")));
        if (!s.message.isEmpty())
            EventMsg.send(p, Component.literal("   « " + s.message + " »").withStyle(ChatFormatting.YELLOW));
        // One dim summary line: the stashed count when the warp stashes, the rules, and the team
        // if any.
        EventMsg.send(p, EventMsg.dim("   "
                + (w.stuffAside() ? e.items() + e.curios() + " objets mis de cote · " : "")
                + rulesLine(s, w)
                + (part.team.isEmpty() ? "" : " · equipe " + part.team)));
        EventMsg.send(p, Component.literal("   ")
                .append(ValidationChat.button("ⓘ Regles", ChatFormatting.AQUA, "/rank event info",
                        Component.literal("Regles et etat de l'event")))
                .append(Component.literal("   "))
                .append(s.freeExit
                        ? ValidationChat.button("Partir", ChatFormatting.GOLD, "/rank event sortie",
                                Component.literal("Sortie libre sur ce lieu"))
                        : ValidationChat.button("Demander a partir", ChatFormatting.GOLD,
                                "/rank event sortie", Component.literal("Demande au staff de te laisser partir"))));
        if (w.stuffAside()) {
            String l2 = e.items() + e.curios() + " objets"
                    + (e.curios() > 0 ? " · " + e.curios() + " Curios" : "")
                    + (e.effects() > 0 ? " · " + e.effects() + " effets" : "");
            RanksPopups.toast(p, RanksPopups.Toast
                    .of(RanksPopups.glyphIcon("📦", 0xFFC040),
                            Component.literal("Inventaire mis de cote"),
                            Component.literal(l2).withStyle(ChatFormatting.GRAY), 0xFFC040)
                    .ticks(160));
        }
        // Arrivals are reported to the staff in one recap (every 10 s).
        ARRIVALS.computeIfAbsent(s.id, k -> new ArrayList<>()).add(part.name);
        // The recap in tickSession and the GUI push both come from this arrival.
        dirty = true;
    }

    static String rulesLine(EventSession s, EventWarp w) {
        // Mode, PvP and exit rule are always listed; death without loss and masking only when set.
        // Example output: "Aventure · PvP off · sortie libre".
        List<String> r = new ArrayList<>();
        r.add(switch (w.mode) { case AVENTURE -> "Aventure"; case SURVIE -> "Survie"; default -> "mode inchange"; });
        r.add(s.pvp ? "PvP on" : "PvP off");
        if (w.deathNoLoss) r.add("mort sans perte");
        r.add(s.freeExit ? "sortie libre" : "sortie sur demande");
        if (s.masked) r.add("cosmetiques masques");
        return String.join(" · ", r);
    }

    /** Kit priority: role → team → base kit. Additive only. */
    private static void giveKit(ServerPlayer p, EventWarp w, EventSession.Participant part) {
        // The role's kit is tried first, then the team's kit under its lower-cased name, then the
        // base kit under the empty name; only the first one found is given. Example: role "archer"
        // on a warp without that kit falls back to the team kit, then to the base kit.
        List<String> kit = null;
        if (!part.role.isEmpty()) kit = w.kits.get(part.role);
        if (kit == null && !part.team.isEmpty()) kit = w.kits.get(part.team.toLowerCase(Locale.ROOT));
        if (kit == null) kit = w.kits.get("");
        if (kit == null || kit.isEmpty()) return;
        HolderLookup.Provider regs = p.registryAccess();
        for (String snbt : kit) {
            try {
                // Each entry is an SNBT compound with an optional slot and an item compound, the
                // format copyKit writes.
                CompoundTag t = TagParser.parseTag(snbt);
                int slot = t.contains("slot") ? t.getInt("slot") : -1;
                // Each kit stack passes through EventStash.markKit before placement; empty results
                // are skipped.
                ItemStack s = EventStash.markKit(ItemStack.parseOptional(regs, t.getCompound("item")));
                if (s.isEmpty()) continue;
                // A requested slot is used only when it is empty; otherwise the stack is added
                // wherever it fits, so no existing item is overwritten.
                if (slot >= 0 && slot < p.getInventory().getContainerSize()
                        && p.getInventory().getItem(slot).isEmpty()) {
                    p.getInventory().setItem(slot, s);
                } else p.getInventory().add(s);
            } catch (Exception ex) {
                // A bad entry is logged and skipped, and the rest of the kit is still given.
                Ranks.LOGGER.warn("[events] bad kit entry on {}: {}", w.name, ex.toString());
            }
        }
        // Syncs the changed inventory to the client.
        p.inventoryMenu.broadcastChanges();
    }

    /** /staff event lieu kit: clone the inventory into a starter kit. */
    public static int copyKit(ServerPlayer admin, EventWarp w, String kitName) {
        // Saves each non-empty slot with its index so giveKit can put items back in the same
        // places. The name is lower-cased, and null means the base kit. An existing kit of that
        // name is replaced, and the number of stacks saved is returned.
        List<String> l = new ArrayList<>();
        HolderLookup.Provider regs = admin.registryAccess();
        for (int i = 0; i < admin.getInventory().getContainerSize(); i++) {
            ItemStack s = admin.getInventory().getItem(i);
            if (s.isEmpty()) continue;
            CompoundTag t = new CompoundTag();
            t.putInt("slot", i);
            t.put("item", s.save(regs));
            l.add(t.toString());
        }
        w.kits.put(kitName == null ? "" : kitName.toLowerCase(Locale.ROOT), l);
        EventWarpRegistry.save();
        return l.size();
    }

    /** Teleport-in (entry countdown / staff recall / death), pass-listed. */
    static void teleportIn(ServerPlayer p, EventSession s, EventWarp w,
                           EventSession.Participant part) {
        // A team spawn replaces the warp position when the participant has a team and the warp has
        // a spawn for it.
        EventWarp.Pos pos = w.pos;
        if (part != null && !part.team.isEmpty()) {
            EventWarp.Pos tp = w.teamSpawns.get(part.team.toLowerCase(Locale.ROOT));
            if (tp != null) pos = tp;
        }
        ServerLevel lvl = Ranks.levelByDim(pos.dim());
        // An unknown or unloaded dimension stops here without moving the player.
        if (lvl == null) return;
        // The player is on PASS only while teleporting; the finally removes them even if
        // teleportTo throws.
        PASS.add(p.getUUID());
        try {
            p.teleportTo(lvl, pos.x(), pos.y(), pos.z(), pos.yaw(), pos.pitch());
        } finally {
            PASS.remove(p.getUUID());
        }
        // Fall distance built up before the teleport is cleared so it does not carry over to the
        // arrival.
        p.fallDistance = 0;
        TravelService.markTeleported(p);
    }

    // ------------------------------------------------------------------
    // Exit — /rank event sortie
    // ------------------------------------------------------------------

    /** /rank event sortie — "request to leave" (instant on a free-exit warp). */
    public static String askExit(ServerPlayer p, String reason) {
        // Players outside any event get an error string, and the command caller shows it.
        EventSession s = sessionOf(p.getUUID());
        if (s == null) return "Tu n'es dans aucun event.";
        EventSession.Participant part = s.participants.get(p.getUUID());
        // Free-exit warps skip the request entirely and run the exit right away.
        if (s.freeExit) {
            exit(s, p.getUUID(), "sortie-libre", p.getGameProfile().getName(), "");
            return null; // exit() messages the player and teleports
        }
        long now = System.currentTimeMillis();
        Long last = LAST_EXIT_ASK.get(p.getUUID());
        // One request per player every 30 s, with the wait rounded up. Example: asked 12.4 s ago,
        // (30000-12400)/1000 = 17, plus 1 shows 18 s.
        if (last != null && now - last < EXIT_COOLDOWN_MS)
            return "Patiente " + ((EXIT_COOLDOWN_MS - (now - last)) / 1000 + 1) + " s avant une autre demande.";
        LAST_EXIT_ASK.put(p.getUUID(), now);
        // A non-zero exitAskedAt marks a pending request; tickSession nags the staff every 2
        // minutes while it stays set.
        part.exitAskedAt = now;
        part.exitReason = reason == null ? "" : reason.trim();
        saveSessions();
        EventMsg.send(p, EventMsg.line().append(EventMsg.text("Demande de sortie envoyee a "))
                .append(EventMsg.name(s.hostName)).append(EventMsg.text(".")));
        EventMsg.send(p, Component.literal("   ")
                .append(ValidationChat.button("Annuler la demande", ChatFormatting.RED,
                        "/rank event sortie annuler", Component.literal("Rester dans l'event")))
                .append(Component.literal("   sinon tu restes jusqu'a la fin")
                        .withStyle(ChatFormatting.DARK_GRAY)));
        notifyExitAsk(s, p.getUUID(), part);
        return null;
    }

    static void notifyExitAsk(EventSession s, UUID who, EventSession.Participant part) {
        // Reaches the host and every online manager not taking part; the buttons name the player,
        // not their id.
        for (ServerPlayer st : staffFor(s)) {
            EventMsg.send(st, EventMsg.line()
                    .append(EventMsg.name(part.name)).append(EventMsg.warn(" demande a partir"))
                    .append(part.exitReason.isEmpty() ? EventMsg.text(".")
                            : EventMsg.text(" : ").append(Component.literal(
                                    "« " + part.exitReason + " »").withStyle(ChatFormatting.WHITE))));
            EventMsg.send(st, Component.literal("   ")
                    .append(ValidationChat.button("✔ Liberer", ChatFormatting.GREEN,
                            "/staff event liberer " + part.name,
                            Component.literal("Retour + inventaire rendu")))
                    .append(Component.literal("   "))
                    .append(ValidationChat.button("✘ Garder", ChatFormatting.RED,
                            "/staff event garder " + part.name, Component.literal("Le joueur reste")))
                    .append(Component.literal("   ou Staff › Events").withStyle(ChatFormatting.DARK_GRAY)));
            RanksPopups.toast(st, RanksPopups.Toast
                    .of(RanksPopups.glyphIcon("⏳", 0xFFC040),
                            Component.literal(part.name + " demande a partir"),
                            Component.literal(part.exitReason.isEmpty() ? "[R] Staff › Events"
                                    : "« " + part.exitReason + " »").withStyle(ChatFormatting.GRAY),
                            0xFFC040));
        }
    }

    public static String cancelExit(ServerPlayer p) {
        EventSession s = sessionOf(p.getUUID());
        if (s == null) return "Tu n'es dans aucun event.";
        EventSession.Participant part = s.participants.get(p.getUUID());
        // Zero means no pending request.
        if (part.exitAskedAt == 0) return "Aucune demande en cours.";
        part.exitAskedAt = 0;
        part.exitReason = "";
        saveSessions();
        EventMsg.send(p, EventMsg.line().append(EventMsg.text("Demande de sortie annulee.")));
        return null;
    }

    /** GARDER: the player stays, the request is cleared. */
    public static String keep(ServerPlayer staff, UUID target, String message) {
        EventSession s = sessionOf(target);
        if (s == null) return "Ce joueur n'est dans aucun event.";
        if (!controls(staff, s)) return "Seul l'animateur (ou ranks.event.manage) decide.";
        EventSession.Participant part = s.participants.get(target);
        // Clearing exitAskedAt also stops the 2-minute nags in tickSession.
        part.exitAskedAt = 0;
        part.exitReason = "";
        saveSessions();
        ServerPlayer p = server().getPlayerList().getPlayer(target);
        if (p != null) {
            MutableComponent c = EventMsg.line().append(EventMsg.name(staff.getGameProfile().getName()))
                    .append(EventMsg.warn(" te garde"));
            if (message != null && !message.isBlank())
                c.append(EventMsg.warn(" : ")).append(Component.literal("« " + message.trim() + " »")
                        .withStyle(ChatFormatting.WHITE));
            EventMsg.send(p, c);
        }
        EventMsg.send(staff, EventMsg.line().append(EventMsg.text(part.name + " reste dans l'event.")));
        return null;
    }

    /**
     * LIBERER/retirer: full exit — return + inventory handed back.
     * {@code removal} marks it as punitive (journal note).
     */
    public static String release(ServerPlayer staff, UUID target, boolean removal, String reason) {
        EventSession s = sessionOf(target);
        if (s == null) return "Ce joueur n'est dans aucun event.";
        if (!controls(staff, s)) return "Seul l'animateur (ou ranks.event.manage) decide.";
        // The name is read first because exit() removes the participant entry.
        String name = s.participants.get(target).name;
        exit(s, target, removal ? "retire" : "libere", staff.getGameProfile().getName(), reason);
        EventMsg.send(staff, EventMsg.line()
                .append(removal ? EventMsg.warn(name + " retire") : EventMsg.good(name + " libere"))
                .append(EventMsg.text(reason == null || reason.isBlank() ? "" : " (« " + reason.trim() + " »)"))
                .append(EventMsg.text(server().getPlayerList().getPlayer(target) != null
                        ? " : retour, inventaire rendu." : " : hors ligne, rendu a sa connexion.")));
        // Only a removal leaves a journal note on the player.
        if (removal)
            JournalService.addNote(target, name, staff.getGameProfile().getName(), staff.getUUID(),
                    "Retire de l'event « " + s.title + " »"
                            + (reason == null || reason.isBlank() ? "" : " : " + reason.trim()));
        return null;
    }

    /** One exit path for every leave kind (exit recorded; offline players are settled at login). */
    static void exit(EventSession s, UUID target, String how, String by, String reason) {
        // IN is cleared even when the player was not a participant, so a stale mapping goes away;
        // the Exit record is written only for a real participant.
        EventSession.Participant part = s.participants.remove(target);
        IN.remove(target);
        if (part == null) return;
        EventSession.Exit x = new EventSession.Exit();
        x.name = part.name;
        x.at = System.currentTimeMillis();
        x.how = how;
        x.by = by == null ? "" : by;
        x.reason = reason == null ? "" : reason.trim();
        // exited records who left, how and by whom. finish rewards from it, and nameOf resolves
        // names of players no longer inside.
        s.exited.put(target, x);

        ServerPlayer p = server().getPlayerList().getPlayer(target);
        // Offline players are left as they are; onLogin settles them when they reconnect.
        if (p != null) {
            // Online: return and inventory handed back now.
            giveBack(p, s, how, by, reason);
        }
        // The freed seat is offered to the waitlist before saving.
        promoteWaitlist(s);
        saveSessions();
    }

    /** Sends an online player back and hands the stash back. */
    static void giveBack(ServerPlayer p, EventSession s, String how, String by, String reason) {
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        if (!p.isAlive()) {
            // dead: settled on respawn
            return;
        }
        // peek with false asks what the stash should do for someone no longer in the event. Only
        // RESTORE without a pending consigne sends the player back through the stash.
        EventStash.Action a = EventStash.peek(p, false);
        if (a == EventStash.Action.RESTORE && !EventStash.isConsigne(p.getUUID())) {
            EventWarp.Pos back = EventStash.returnPos(p.getUUID());
            // The return teleport is wrapped in PASS just like teleportIn.
            PASS.add(p.getUUID());
            try {
                EventStash.sendBack(p, d, back);
            } finally {
                PASS.remove(p.getUUID());
            }
            List<String> wiped = new ArrayList<>();
            // Names of items wiped on the way out are collected in the list and noted on the
            // player.
            EventStash.Given g = EventStash.exit(p, true, wiped);
            if (!wiped.isEmpty())
                EventStash.note(p, "Objets d'event effaces a la sortie de « "
                        + (s != null ? s.title : "?") + " » : " + String.join(", ", wiped));
            // Only an event return point is cleared; a validation return point is kept.
            if (d != null && d.isEventReturn()) d.clearReturnPoint();
            if (d != null) db.savePlayer(p.getUUID());
            exitMessages(p, s, how, by, reason, g);
        } else {
            // Nothing to restore: tidy up and use the event return point.
            EventStash.tidy(p, false);
            // With nothing to restore, a saved event return point still brings the player back.
            if (d != null && d.hasReturnPoint() && d.isEventReturn()) {
                PASS.add(p.getUUID());
                try {
                    TravelService.returnToPoint(p, d);
                } finally {
                    PASS.remove(p.getUUID());
                }
            }
            if (EventStash.isConsigne(p.getUUID())) consigneMessage(p);
        }
        // The GUI needs a push, since stash and position changed.
        dirty = true;
    }

    private static void exitMessages(ServerPlayer p, EventSession s, String how, String by,
                                     String reason, EventStash.Given g) {
        // placed() is the number of items put back. how picks the wording, and unknown codes such
        // as "sortie-libre" get the neutral line.
        int n = g == null ? 0 : g.placed();
        String back = "Retour a ta position" + (n > 0 ? ", " + n + " objets rendus." : ".");
        MutableComponent c = EventMsg.line();
        switch (how) {
            case "libere" -> c.append(EventMsg.name(by)).append(EventMsg.good(" t'a laisse partir. "))
                    .append(EventMsg.text(back));
            case "retire" -> c.append(EventMsg.bad("Retire par ")).append(EventMsg.name(by))
                    .append(EventMsg.bad(reason == null || reason.isBlank() ? ". " : " : « " + reason.trim() + " ». "))
                    .append(EventMsg.text(back));
            case "fin" -> c.append(EventMsg.good("« " + (s != null ? s.title : "L'event") + " » est termine, merci ! "))
                    .append(EventMsg.text(back));
            case "absence" -> c.append(EventMsg.text("L'event s'est termine pendant ton absence : "))
                    .append(EventMsg.good(back));
            default -> c.append(EventMsg.text("Tu quittes l'event. ")).append(EventMsg.text(back));
        }
        EventMsg.send(p, c);
        if (n > 0)
            RanksPopups.toast(p, RanksPopups.Toast
                    .of(RanksPopups.glyphIcon("📦", 0x3FB86A),
                            Component.literal("Inventaire rendu"),
                            Component.literal(n + " objets remis a leur place").withStyle(ChatFormatting.GRAY), 0x3FB86A)
                    .ticks(140));
        // Items that did not fit are announced with the claim button.
        if (g != null && g.consigne() > 0) consigneMessage(p);
    }

    /** The "X objets en consigne" message with its recovery button. */
    static void consigneMessage(ServerPlayer p) {
        // The count comes from the stash and picks the singular or plural wording.
        int n = EventStash.count(p.getUUID());
        EventMsg.send(p, EventMsg.line().append(EventMsg.warn(n + " objet" + (n > 1 ? "s" : "")
                + " n'" + (n > 1 ? "ont" : "a") + " pas retrouve leur place.")));
        EventMsg.send(p, Component.literal("   ")
                .append(ValidationChat.button("📦 Recuperer la consigne", ChatFormatting.GREEN,
                        "/rank event consigne",
                        Component.literal("Fais de la place dans ton inventaire puis clique")))
                .append(Component.literal("  rien n'est jete au sol").withStyle(ChatFormatting.DARK_GRAY)));
        RanksPopups.toast(p, RanksPopups.Toast
                .of(RanksPopups.glyphIcon("📦", 0xFFC040),
                        Component.literal(n + " objets en consigne"),
                        Component.literal("a recuperer : /rank event consigne").withStyle(ChatFormatting.GRAY), 0xFFC040)
                .ticks(160));
    }

    /** /rank event consigne — retrieve what did not fit. */
    public static String claim(ServerPlayer p) {
        if (!EventStash.isConsigne(p.getUUID())) return "Rien en consigne.";
        // A null result means the stash cannot be read now. A partial claim leaves the rest in the
        // consigne and repeats the notice.
        EventStash.Given g = EventStash.claim(p);
        if (g == null) return "Consigne indisponible pour l'instant (reconnecte-toi).";
        EventMsg.send(p, EventMsg.line().append(EventMsg.good(
                g.placed() + " objet" + (g.placed() > 1 ? "s" : "") + " recupere" + (g.placed() > 1 ? "s" : "") + ".")));
        if (g.consigne() > 0) consigneMessage(p);
        return null;
    }

    /** A freed seat goes to the waitlist head: invited, same rules. */
    private static void promoteWaitlist(EventSession s) {
        EventWarp w = warpOf(s);
        if (w == null || !s.live()) return;
        // Pops the head of the waitlist until one online player not already inside is invited;
        // offline entries are dropped on the way. At most one invitation per call, and, as in
        // join, queued departures count toward capacity.
        while (!s.waitlist.isEmpty()
                && (w.max <= 0 || s.participants.size() + departuresTo(s) < w.max)) {
            UUID u = s.waitlist.remove(0);
            ServerPlayer p = server().getPlayerList().getPlayer(u);
            if (p == null || s.participants.containsKey(u)) continue;
            EventMsg.send(p, EventMsg.line().append(EventMsg.good(
                    "Une place s'est liberee dans « " + s.title + " » !")));
            // The promoted player still has to confirm through join, so the seat is not reserved.
            invite(s, p); // confirmation still required
            break;
        }
    }

    /** RAPPELER: teleport a lost player back to the arrival point. */
    public static String recall(ServerPlayer staff, UUID target) {
        EventSession s = sessionOf(target);
        if (s == null) return "Ce joueur n'est dans aucun event.";
        if (!controls(staff, s)) return "Seul l'animateur (ou ranks.event.manage) decide.";
        ServerPlayer p = server().getPlayerList().getPlayer(target);
        if (p == null) return "Joueur hors ligne.";
        // Uses the participant's team spawn when one is set; see teleportIn.
        teleportIn(p, s, warpOf(s), s.participants.get(target));
        EventMsg.send(p, EventMsg.line().append(EventMsg.text(
                "Ramene au point d'arrivee par " + staff.getGameProfile().getName() + ".")));
        return null;
    }

    // ------------------------------------------------------------------
    // Ending
    // ------------------------------------------------------------------

    /** Ending — host (+optional message), manager, or the server (by == null). */
    public static String end(ServerPlayer by, EventSession s, String message) {
        // A null by means a server-side end and skips the permission check.
        if (s == null || !s.live()) return "Aucun event en cours.";
        if (by != null && !controls(by, s)) return "Seul l'animateur (ou ranks.event.manage) peut terminer cet event.";
        // The server is named as the ender when no player is given.
        finish(s, by == null ? "le serveur" : by.getGameProfile().getName(), message);
        return null;
    }

    static void finish(EventSession s, String by, String message) {
        MinecraftServer srv = server();
        // Badges: everyone who took part, except those removed.
        Set<UUID> rewarded = new HashSet<>(s.participants.keySet());
        // Players who left in any way other than being removed still earn the participation badge.
        for (Map.Entry<UUID, EventSession.Exit> e : s.exited.entrySet())
            if (!e.getValue().how.equals("retire")) rewarded.add(e.getKey());
        // Reputation below zero is raised to zero before granting.
        if (s.badge && !rewarded.isEmpty()) {
            EventReward r = new EventReward();
            r.badge = "participant_event";
            r.reputation = Math.max(0, s.reputation);
            EventRewards.grantAll(srv, rewarded, r, "event staff « " + s.title + " »");
        }
        // Only the first winner gets the winner badge; the podium shows up to three.
        if (!s.winners.isEmpty()) {
            EventReward r = new EventReward();
            r.badge = "vainqueur_event";
            EventRewards.grant(srv, s.winners.get(0), r, "vainqueur de « " + s.title + " »");
        }
        // Get everyone out with the ending message.
        List<UUID> inside = new ArrayList<>(s.participants.keySet());

        // Journal + agenda close BEFORE the session's participants are cleared.
        String[] podium = podium(s);
        // The podium names were taken through nameOf while participants are still seated, and
        // journal receives them together with the reward list.
        journal(srv, s, rewarded, podium);

        // The state changes before the loop, so sessionOf treats these players as free from here
        // on.
        s.state = EventSession.State.TERMINEE;
        s.endedAt = System.currentTimeMillis();

        int offline = 0;
        // Each player inside gets a "fin" Exit record and leaves IN. Offline ones are counted and
        // settled at login; online ones get the closing message, then giveBack.
        for (UUID u : inside) {
            EventSession.Participant part = s.participants.get(u);
            EventSession.Exit x = new EventSession.Exit();
            x.name = part.name;
            x.at = s.endedAt;
            x.how = "fin";
            x.by = by;
            s.exited.put(u, x);
            IN.remove(u);
            ServerPlayer p = srv.getPlayerList().getPlayer(u);
            if (p == null) { offline++; continue; }
            if (message != null && !message.isBlank())
                EventMsg.send(p, EventMsg.line().append(
                        Component.literal("« " + message.trim() + " »").withStyle(ChatFormatting.YELLOW)));
            giveBack(p, s, "fin", by, "");
            // The podium toast follows the return message, for online players only.
            if (podium != null) podiumToast(p, s, podium);
        }
        s.participants.clear();
        // A copy of the keys lets entries be removed while looping; only departures bound to this
        // session are dropped.
        for (UUID u : new ArrayList<>(DEPARTURES.keySet()))
            if (DEPARTURES.get(u).session.equals(s.id)) DEPARTURES.remove(u);
        s.waitlist.clear();
        saveSessions();
        // The recap reaches the staff after the participants were sent home, with online and
        // offline counts.
        for (ServerPlayer st : staffFor(s))
            EventMsg.send(st, EventMsg.line().append(EventMsg.text("Fin de "))
                    .append(EventMsg.title(s.title))
                    .append(EventMsg.text(" : " + (inside.size() - offline) + " renvoyes"
                            + (offline > 0 ? ", " + offline + " hors ligne (rendu a leur connexion)" : "") + ".")));
        Ranks.LOGGER.info("[events] '{}' ended by {} ({} inside, {} offline)",
                s.title, by, inside.size(), offline);
    }

    /** Close the live session's agenda card, or append one for a quick event. */
    private static void journal(MinecraftServer srv, EventSession s, Set<UUID> rewarded, String[] podium) {
        // Without the agenda registry, nothing is written.
        EventRegistry reg = Ranks.getEvents();
        if (reg == null) return;
        long now = System.currentTimeMillis();
        // Any runtime failure on the agenda side is logged, so the end of the session still
        // completes.
        try {
            GameEvent ge = agenda(s);
            if (ge != null) {
                // Late arrivals reported by the card close get the agenda reward.
                java.util.List<UUID> late = EventLiveJournal.close(ge, s, rewarded, podium,
                        now, HappeningScheduler.presenceRequiredMs(ge));
                // Players reported as late arrivals by the card close get the agenda reward when
                // it has one.
                if (!late.isEmpty() && ge.reward != null && !ge.reward.isEmpty())
                    for (UUID u : late)
                        EventRewards.grant(srv, u, ge.reward, "participation a « " + ge.title + " »");
            } else {
                // A session without an agenda event gets a new journal card.
                reg.add(EventLiveJournal.journalCard(s, warpOf(s), rewarded, podium, now));
            }
            reg.markDirty();
        } catch (RuntimeException ex) {
            Ranks.LOGGER.warn("[events] journal of '{}' failed: {}", s.title, ex.toString());
        }
    }

    // ------------------------------------------------------------------
    // Agenda link
    // ------------------------------------------------------------------

    /** True when this agenda event is bound to a warp or a live session. */
    public static boolean isLinked(UUID agendaId) {
        // Null ids are never linked; a warp link is checked before live sessions.
        if (agendaId == null) return false;
        if (EventWarpRegistry.linkOf(agendaId) != null) return true;
        for (EventSession s : SESSIONS.values())
            if (s.live() && agendaId.equals(s.agendaId)) return true;
        return false;
    }

    /** The live session bound to this agenda event, if any. */
    public static EventSession liveFor(UUID agendaId) {
        if (agendaId == null) return null;
        // A direct agenda link on a live session is preferred to the warp link.
        for (EventSession s : SESSIONS.values())
            if (s.live() && agendaId.equals(s.agendaId)) return s;
        String warp = EventWarpRegistry.linkOf(agendaId);
        return warp == null ? null : liveOnWarp(warp);
    }

    // ------------------------------------------------------------------
    // Podium, teams, roles, cosmetics, chat
    // ------------------------------------------------------------------

    /** The podium's names, best first (up to 3), or null when none. */
    private static String[] podium(EventSession s) {
        // Names of the first three winners at most, in podium order.
        if (s.winners.isEmpty()) return null;
        String[] n = new String[Math.min(3, s.winners.size())];
        for (int i = 0; i < n.length; i++) n[i] = nameOf(s, s.winners.get(i));
        return n;
    }

    /** End toast with the podium rows and the winner. */
    private static void podiumToast(ServerPlayer p, EventSession s, String[] names) {
        // Row values descend so the first name ranks highest.
        int[] v = new int[names.length];
        for (int i = 0; i < v.length; i++) v[i] = 3 - i; // 1st = 3, 2nd = 2, 3rd = 1
        RanksPopups.toast(p, RanksPopups.Toast
                .of(RanksPopups.glyphIcon("🏆", 0xFFD24A),
                        Component.literal("Podium : " + s.title),
                        Component.literal("vainqueur : " + names[0]).withStyle(ChatFormatting.GRAY), 0xFFD24A)
                .rows(names, v)
                .ticks(240));
    }

    static String nameOf(EventSession s, UUID u) {
        // Lookup order: current participant, exit record, online player, otherwise "?".
        EventSession.Participant p = s.participants.get(u);
        if (p != null) return p.name;
        EventSession.Exit x = s.exited.get(u);
        if (x != null) return x.name;
        ServerPlayer sp = server().getPlayerList().getPlayer(u);
        return sp != null ? sp.getGameProfile().getName() : "?";
    }

    /** /staff event gagnants. */
    public static String winners(ServerPlayer staff, EventSession s, List<UUID> podium) {
        if (s == null) return "Aucun event en cours.";
        if (!controls(staff, s)) return "Seul l'animateur (ou ranks.event.manage) decide.";
        // Replaces the whole list, keeping the given order. Names are announced at the end, not
        // now.
        s.winners.clear();
        s.winners.addAll(podium);
        saveSessions();
        EventMsg.send(staff, EventMsg.line().append(EventMsg.good("Podium enregistre : "))
                .append(EventMsg.text(String.join(", ",
                        podium.stream().map(u -> nameOf(s, u)).toList()) + " (annonce a la fin)")));
        return null;
    }

    /** Team event: creation (2 to 4 teams) or dissolve with 0/1. */
    public static String teams(ServerPlayer staff, EventSession s, int n) {
        if (s == null) return "Aucun event en cours.";
        if (!controls(staff, s)) return "Seul l'animateur (ou ranks.event.manage) decide.";
        // Teams are reset first, so an n of 0 or 1 simply dissolves them.
        s.teams.clear();
        for (EventSession.Participant p : s.participants.values()) p.team = "";
        if (n >= 2) {
            // At most four teams. Example: n = 3 gives Rouge, Bleu and Vert.
            for (int i = 0; i < Math.min(4, n); i++) s.teams.add(TEAM_NAMES[i]);
            // shuffled round-robin distribution
            List<UUID> ids = new ArrayList<>(s.participants.keySet());
            Collections.shuffle(ids);
            // Players are shuffled and then dealt round-robin, so team sizes differ by at most
            // one. Example: 7 players in 3 teams give sizes 3, 2 and 2.
            for (int i = 0; i < ids.size(); i++)
                s.participants.get(ids.get(i)).team = s.teams.get(i % s.teams.size());
            EventWarp w = warpOf(s);
            for (UUID u : ids) {
                ServerPlayer p = server().getPlayerList().getPlayer(u);
                if (p == null) continue;
                EventSession.Participant part = s.participants.get(u);
                EventMsg.send(p, EventMsg.line().append(EventMsg.text("Tu es dans l'equipe "))
                        .append(teamName(part.team)).append(EventMsg.text(".")));
                // Only players whose team has a spawn on this warp are moved.
                if (w != null && w.teamSpawns.containsKey(part.team.toLowerCase(Locale.ROOT)))
                    teleportIn(p, s, w, part); // team spawn
            }
        }
        saveSessions();
        return null;
    }

    /**
     * Index-aligned with TEAM_COLORS; teamName relies on that.
     */
    public static final String[] TEAM_NAMES = {"Rouge", "Bleu", "Vert", "Jaune"};
    private static final ChatFormatting[] TEAM_COLORS = {
            ChatFormatting.RED, ChatFormatting.BLUE, ChatFormatting.GREEN, ChatFormatting.YELLOW};

    /**
     * Names outside TEAM_NAMES render white.
     */
    static MutableComponent teamName(String team) {
        for (int i = 0; i < TEAM_NAMES.length; i++)
            if (TEAM_NAMES[i].equals(team))
                return Component.literal(team).withStyle(TEAM_COLORS[i], ChatFormatting.BOLD);
        return Component.literal(team).withStyle(ChatFormatting.WHITE);
    }

    /**
     * Called only when the session has teams, so get(0) exists. Ties keep the earlier team.
     * Example: Rouge 3, Bleu 2, Vert 2 gives Bleu.
     */
    private static String smallestTeam(EventSession s) {
        Map<String, Integer> n = new HashMap<>();
        for (String t : s.teams) n.put(t, 0);
        // Only members of current teams count; the arriving player is not in participants yet.
        for (EventSession.Participant p : s.participants.values()) if (n.containsKey(p.team)) n.merge(p.team, 1, Integer::sum);
        String best = s.teams.get(0);
        for (String t : s.teams) if (n.get(t) < n.get(best)) best = t;
        return best;
    }

    /** Role: gives the role's kit right away when online; empty = no role. */
    public static String role(ServerPlayer staff, UUID target, String role) {
        EventSession s = sessionOf(target);
        if (s == null) return "Ce joueur n'est dans aucun event.";
        if (!controls(staff, s)) return "Seul l'animateur (ou ranks.event.manage) decide.";
        EventWarp w = warpOf(s);
        // Roles are lower-cased. A non-empty role must name a kit on the warp, and an empty role
        // clears it.
        String r = role == null ? "" : role.toLowerCase(Locale.ROOT);
        if (!r.isEmpty() && (w == null || !w.kits.containsKey(r)))
            return "Kit « " + r + " » inconnu sur ce lieu (/staff event lieu kit).";
        EventSession.Participant part = s.participants.get(target);
        part.role = r;
        ServerPlayer p = server().getPlayerList().getPlayer(target);
        // Only a non-empty role hands out a kit; clearing a role takes nothing away.
        if (p != null && w != null && !r.isEmpty()) giveKit(p, w, part);
        saveSessions();
        return null;
    }

    /** MASQUER. */
    public static String setMasked(ServerPlayer staff, EventSession s, boolean masked) {
        if (s == null) return "Aucun event en cours.";
        if (!controls(staff, s)) return "Seul l'animateur (ou ranks.event.manage) decide.";
        // Saved before the banners, so the flag is on disk even if messaging stops.
        s.masked = masked;
        saveSessions();
        // masking also dismounts every online participant
        for (UUID u : s.participants.keySet()) {
            ServerPlayer p = server().getPlayerList().getPlayer(u);
            if (p == null) continue;
            if (masked) p.stopRiding();
            // Every online participant sees a banner telling whether cosmetics are hidden or shown
            // again.
            RanksPopups.banner(p, masked ? "👁" : "✦",
                    Component.literal(masked ? "Cosmetiques masques" : "Cosmetiques visibles"),
                    Component.literal(masked ? "effets, compagnons, plaques et skins caches pour tous"
                            : "tout est revenu"), COLOR, 60);
        }
        return null;
    }

    /** Close / reopen the doors to late joins. */
    public static String doors(ServerPlayer staff, EventSession s, boolean open) {
        if (s == null) return "Aucun event en cours.";
        if (!controls(staff, s)) return "Seul l'animateur (ou ranks.event.manage) decide.";
        // Closed doors stop joins after an invitation expires and the re-invitations sent at
        // login; a fresh invitation still works, see join.
        s.doorsOpen = open;
        saveSessions();
        return null;
    }

    /** Announcement to every online participant (chat line + banner). */
    public static String announce(ServerPlayer staff, EventSession s, String message) {
        if (s == null) return "Aucun event en cours.";
        if (!controls(staff, s)) return "Seul l'animateur (ou ranks.event.manage) decide.";
        // Offline participants miss the announcement; the message is shown as given.
        for (UUID u : s.participants.keySet()) {
            ServerPlayer p = server().getPlayerList().getPlayer(u);
            if (p == null) continue;
            EventMsg.send(p, EventMsg.line().append(EventMsg.name(staff.getGameProfile().getName()))
                    .append(EventMsg.text(" : "))
                    .append(Component.literal(message).withStyle(ChatFormatting.YELLOW)));
            RanksPopups.banner(p, "📢", Component.literal(message),
                    Component.literal(staff.getGameProfile().getName()), COLOR, 80);
        }
        return null;
    }

    /** Live chat scope: anything typed by a participant (or the host). */
    public static boolean chat(ServerPlayer from, String message) {
        // Participants speak into their session. A host who is not a participant speaks into the
        // session they host. For anyone else this returns false so normal chat applies.
        EventSession s = sessionOf(from.getUUID());
        if (s == null && hostedBy(from.getUUID()) == null) return false;
        if (s == null) s = hostedBy(from.getUUID());
        EventSession.Participant part = s.participants.get(from.getUUID());
        MutableComponent c = Component.literal("[⚑ " + s.title + "] ").withStyle(ChatFormatting.GOLD);
        if (part != null && !part.team.isEmpty())
            c.append(Component.literal("[").withStyle(ChatFormatting.DARK_GRAY))
                    .append(teamName(part.team))
                    .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY));
        // Participants' names are aqua, and a host speaking from outside is light purple.
        c.append(Component.literal(from.getGameProfile().getName())
                .withStyle(part == null ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.AQUA))
                .append(Component.literal(" : ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(message).withStyle(ChatFormatting.WHITE));
        // The set removes duplicates when the host is also a participant, and the sender always
        // sees their own line.
        Set<ServerPlayer> to = new HashSet<>(staffFor(s));
        for (UUID u : s.participants.keySet()) {
            ServerPlayer p = server().getPlayerList().getPlayer(u);
            if (p != null) to.add(p);
        }
        to.add(from);
        for (ServerPlayer p : to) p.sendSystemMessage(c);
        return true;
    }

    /** Online host, plus managers who are not taking part in the event. */
    static List<ServerPlayer> staffFor(EventSession s) {
        List<ServerPlayer> out = new ArrayList<>();
        MinecraftServer srv = server();
        // Without a server there is no one to notify.
        if (srv == null) return out;
        for (ServerPlayer p : srv.getPlayerList().getPlayers()) {
            if (p.getUUID().equals(s.host)
                    || (canManage(p) && !s.participants.containsKey(p.getUUID())))
                out.add(p);
        }
        return out;
    }

    /** Staff handoff: /staff event reprendre — the new animator holds the controls. */
    public static String resume(ServerPlayer staff, EventSession s) {
        if (s == null || !s.live()) return "Aucun event a reprendre.";
        // Taken together, both checks let only the current host or a manager through.
        if (!controls(staff, s) && !canHost(staff))
            return "Permission refusee.";
        if (!staff.getUUID().equals(s.host) && !canManage(staff))
            return "Seul l'animateur ou un staff ranks.event.manage peut reprendre.";
        // Whoever resumes becomes the host, and both the suspension and no-staff clocks restart
        // from zero.
        s.host = staff.getUUID();
        s.hostName = staff.getGameProfile().getName();
        s.state = EventSession.State.EN_COURS;
        s.suspendedAt = 0;
        s.noStaffSince = 0;
        saveSessions();
        EventMsg.send(staff, EventMsg.line().append(EventMsg.good("Tu animes « " + s.title + " ».")));
        return null;
    }

    // ------------------------------------------------------------------
    // Tick — departures, limits, natural ends
    // ------------------------------------------------------------------

    public static void tick(MinecraftServer srv) {
        // The handle is refreshed on every call, even on ticks that do no work.
        server = srv;
        tickCount++;
        // At the normal 20 ticks per second, the scans below run about once a second.
        if (tickCount % 20 != 0) return; // light scans once a second

        long now = System.currentTimeMillis();
        // confirmed departures: GUI countdown, then wave entry
        for (UUID u : new ArrayList<>(DEPARTURES.keySet())) {
            Departure d = DEPARTURES.get(u);
            ServerPlayer p = srv.getPlayerList().getPlayer(u);
            EventSession s = SESSIONS.get(d.session);
            // Departures whose player went offline or whose session ended are dropped without a
            // message.
            if (p == null || s == null || !s.live()) {
                DEPARTURES.remove(u);
                continue;
            }
            // Seconds left, rounded up: 1200 ms shows 2. Once it reaches 0 the departure is
            // removed and the player enters.
            int left = (int) Math.max(0, (d.at - now + 999) / 1000);
            if (left > 0) {
                RanksPopups.countdown(p, "event_depart", "⚑",
                        Component.literal("Depart pour « " + s.title + " » dans " + left + " s"),
                        COLOR, d.total, left);
            } else {
                DEPARTURES.remove(u);
                enter(p, s);
            }
        }

        // A copy, because finish, reached through tickSession, saves and may prune SESSIONS.
        for (EventSession s : new ArrayList<>(SESSIONS.values())) {
            if (!s.live()) continue;
            tickSession(srv, s, now);
        }
        // agenda watcher (~30 s): -5 min reminders + start pings
        if (tickCount % 600 == 0) {
            // Runs every 600 ticks, about every 30 s at normal speed.
            tickAgenda(srv, now);
            dirty = true; // roster freshness for the GUI watchers
        }
        // push at most once per change
        if (dirty) {
            dirty = false;
            EventLiveSync.pushAll(srv);
        }
    }

    private static void tickSession(MinecraftServer srv, EventSession s, long now) {
        // invitation expiries
        for (Map.Entry<UUID, EventSession.Invite> e : s.invites.entrySet()) {
            EventSession.Invite i = e.getValue();
            // Waiting invitations expire at their TTL. A confirmation past its 30 s window drops
            // back to ATTENTE, or to EXPIRE if the TTL has also passed.
            if (i.state == EventSession.InviteState.ATTENTE && i.expiresAt < now) {
                i.state = EventSession.InviteState.EXPIRE;
                dirty = true;
            }
            if (i.state == EventSession.InviteState.CONFIRMATION && i.confirmUntil < now) {
                // back to waiting (expired when over the TTL)
                i.state = i.expiresAt < now ? EventSession.InviteState.EXPIRE
                        : EventSession.InviteState.ATTENTE;
                dirty = true;
            }
        }
        // auto-end: 10 min without staff
        boolean staff = !staffFor(s).isEmpty();
        if (staff) {
            s.noStaffSince = 0;
        } else {
            if (s.noStaffSince == 0) s.noStaffSince = now;
            else if (now - s.noStaffSince > NO_STAFF_END_MS) {
                finish(s, "le serveur (plus d'animateur)",
                        "Plus d'animateur en ligne : l'event se termine.");
                // Returning after finish keeps the checks below from acting on a session that is
                // already over.
                return;
            }
        }
        // suspended past 15 min without staff return → end
        if (s.state == EventSession.State.SUSPENDUE && s.suspendedAt > 0
                && now - s.suspendedAt > SUSPEND_END_MS) {
            // Runs only while still suspended; resume sets suspendedAt to 0.
            finish(s, "le serveur (non repris apres redemarrage)",
                    "L'event n'a pas ete repris apres le redemarrage : il se termine.");
            return;
        }
        // absolute duration limit
        if (now - s.startedAt > MAX_DURATION_MS) {
            // Ends with no closing line for participants. The 5-minute warning below fires once
            // per session because WARNED_END.add returns true only the first time; it starts after
            // 3 h 55 min.
            finish(s, "le serveur (duree max 4 h)", null);
            return;
        }
        // last call: 5 min before the auto-end
        if (now - s.startedAt > MAX_DURATION_MS - 5 * 60_000L
                && WARNED_END.add(s.id))
            for (ServerPlayer st : staffFor(s))
                EventMsg.send(st, EventMsg.line().append(EventMsg.warn("« " + s.title
                        + " » se termine automatiquement dans 5 min (4 h max).")));
        // participant life signs
        for (Map.Entry<UUID, EventSession.Participant> e : s.participants.entrySet()) {
            // State follows online status and life, and only an actual change raises dirty.
            ServerPlayer p = srv.getPlayerList().getPlayer(e.getKey());
            EventSession.PState st = p == null ? EventSession.PState.HORS_LIGNE
                    : (!p.isAlive() ? EventSession.PState.MORT : EventSession.PState.PRESENT);
            if (e.getValue().state != st) {
                e.getValue().state = st;
                dirty = true;
            }
        }
        // arrivals recap to the staff (every 10 s)
        java.util.List<String> arr = ARRIVALS.get(s.id);
        // Arrival names gathered by enter are flushed at most every 10 s as one line; "waiting"
        // counts invitations still in ATTENTE.
        if (arr != null && !arr.isEmpty()
                && now - ARRIVAL_SENT.getOrDefault(s.id, 0L) > 10_000L) {
            ARRIVAL_SENT.put(s.id, now);
            int waiting = 0;
            for (EventSession.Invite i : s.invites.values())
                if (i.state == EventSession.InviteState.ATTENTE) waiting++;
            EventWarp w = warpOf(s);
            for (ServerPlayer st : staffFor(s))
                EventMsg.send(st, EventMsg.line().append(EventMsg.good("+" + arr.size() + " : "))
                        .append(EventMsg.name(String.join(", ", arr)))
                        .append(EventMsg.text(" (" + s.participants.size()
                                + (w != null && w.max > 0 ? "/" + w.max : "") + ") · "
                                + waiting + " en attente")));
            arr.clear();
        }
        // pending "ask to leave" requests: nag every 2 min
        for (Map.Entry<UUID, EventSession.Participant> e : s.participants.entrySet()) {
            EventSession.Participant part = e.getValue();
            if (part.exitAskedAt == 0) continue;
            // The key joins the session code and the player id as text. The first nag is measured
            // from exitAskedAt, so it fires 2 minutes after the request and then every 2 minutes.
            String k = s.id + e.getKey();
            long last = EXIT_NAG.getOrDefault(k, part.exitAskedAt);
            if (now - last > 120_000L) {
                EXIT_NAG.put(k, now);
                notifyExitAsk(s, e.getKey(), part);
            }
        }
    }

    /** Agenda-linked events: -5 min reminders + start pings to the staff. */
    private static void tickAgenda(MinecraftServer srv, long now) {
        // Without the agenda registry there is nothing to watch.
        if (Ranks.getEvents() == null) return;
        for (Map.Entry<UUID, String> e : EventWarpRegistry.links().entrySet()) {
            GameEvent ge = Ranks.getEvents().get(e.getKey());
            if (ge == null || ge.state == GameEvent.State.ARCHIVED) continue;
            long dt = ge.startAt - now;
            // The reminder window runs up to 5 min 30 s before the start, 30 s wider than 5
            // minutes, matching the roughly 30 s scan interval. REMINDED.add makes it fire once
            // per agenda event.
            if (dt > 0 && dt <= 5 * 60_000L + 30_000L && REMINDED.add(ge.id)) {
                for (UUID u : ge.subscribers.keySet()) {
                    ServerPlayer p = srv.getPlayerList().getPlayer(u);
                    if (p == null) continue;
                    RanksPopups.toast(p, RanksPopups.Toast
                            .of(RanksPopups.glyphIcon("🔔", COLOR),
                                    Component.literal("Dans 5 min : " + ge.title),
                                    Component.literal("tu t'es inscrit · invitation a l'heure")
                                            .withStyle(ChatFormatting.GRAY), COLOR)
                            .ticks(200));
                }
            }
            // Start ping: within 15 minutes after the start, once per agenda event, and only while
            // nothing runs on the linked warp. It goes to every online player with host
            // permission.
            if (dt <= 0 && dt > -15 * 60_000L && START_PINGED.add(ge.id)
                    && liveOnWarp(e.getValue()) == null) {
                for (ServerPlayer st : srv.getPlayerList().getPlayers()) {
                    if (!canHost(st)) continue;
                    EventMsg.send(st, EventMsg.line().append(EventMsg.title(ge.title))
                            .append(EventMsg.text(" commence (" + ge.subscribers.size()
                                    + " inscrits). ")));
                    EventMsg.send(st, Component.literal("   ")
                            .append(ValidationChat.button("▶ Lancer sur " + e.getValue(),
                                    ChatFormatting.GREEN,
                                    "/staff event lancer " + e.getValue() + " inscrits",
                                    Component.literal("Invite les inscrits de l'agenda"))));
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Lifecycle hooks (login / logout / respawn)
    // ------------------------------------------------------------------

    /** Login: resume a live participation or settle a left-over stash,
     *  then re-send open invitations and remind staff of suspended events. */
    public static void onLogin(ServerPlayer p) {
        UUID id = p.getUUID();
        EventSession s = sessionOf(id);
        // live means the player is still a participant of a live or suspended session.
        boolean live = s != null && s.participants.containsKey(id);
        // peek is told whether the player still participates; KEEP is the only answer that fits a
        // live participation.
        EventStash.Action a = EventStash.peek(p, live);
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(id) : null;

        if (live && (a != EventStash.Action.KEEP || EventStash.isConsigne(id))) {
            // The stash doesn't match a live participation: leave the session.
            s.participants.remove(id);
            IN.remove(id);
            saveSessions();
            live = false;
            // Asks again as a non-participant so the restore branch below can run.
            a = EventStash.peek(p, false);
        }
        if (live) {
            // Suspended sessions also get the pause notice in the welcome-back line.
            s.participants.get(id).state = EventSession.PState.PRESENT;
            EventMsg.send(p, EventMsg.line().append(EventMsg.text("Tu es toujours dans "))
                    .append(EventMsg.title(s.title))
                    .append(EventMsg.text(s.state == EventSession.State.SUSPENDUE
                            ? " (en pause, le staff va le reprendre)." : ".")));
        } else if (a == EventStash.Action.RESTORE && !EventStash.isConsigne(id)) {
            // The event ended (or the player left it) while offline: give everything back.
            EventSession last = lastSessionOf(id);
            // lastSessionOf may return null, and giveBack and exitMessages accept a null session.
            giveBack(p, last, "absence", "", "");
        } else {
            EventStash.tidy(p, false);
            // A leftover event return point is cleared only once no stash remains.
            if (d != null && d.hasReturnPoint() && d.isEventReturn() && !EventStash.has(id))
                d.clearReturnPoint();
            if (EventStash.isConsigne(id)) consigneMessage(p);
        }
        // re-send the invitations still open to this player
        for (EventSession x : SESSIONS.values()) {
            // Re-invites only for running sessions with open doors where the player is neither
            // inside nor the host, has not refused, and was invited or the session is for
            // everyone.
            if (!x.live() || x.state != EventSession.State.EN_COURS || x.participants.containsKey(id)
                    || id.equals(x.host)) continue;
            EventSession.Invite i = x.invites.get(id);
            if (i != null && i.state == EventSession.InviteState.REFUSE) continue;
            if (!x.doorsOpen || (!x.everyone && i == null)) continue;
            if (x.exited.containsKey(id)) continue; // came and left: no bounce
            invite(x, p);
        }
        // hosts come back to suspended events: the call is not lost
        for (EventSession x : SESSIONS.values()) {
            // Suspended sessions are shown to their host and to every manager who logs in.
            if (x.live() && (id.equals(x.host) || canManage(p))
                    && x.state == EventSession.State.SUSPENDUE) {
                EventMsg.send(p, EventMsg.line().append(EventMsg.warn("Redemarrage : "))
                        .append(EventMsg.title(x.title)).append(EventMsg.text(" est suspendu.")));
                EventMsg.send(p, Component.literal("   ")
                        .append(ValidationChat.button("▶ Reprendre", ChatFormatting.GREEN,
                                "/staff event reprendre " + x.id, Component.literal("Reprendre l'animation")))
                        .append(Component.literal("   "))
                        .append(ValidationChat.button("⏹ Terminer", ChatFormatting.RED,
                                "/staff event fin " + x.id, Component.literal("Tout le monde rentre"))));
            }
        }
        dirty = true;
    }

    /** Most recent session the player exited. */
    static EventSession lastSessionOf(UUID id) {
        // Compares exit times across sessions; a session the player has not left is not
        // considered.
        EventSession best = null;
        for (EventSession s : SESSIONS.values())
            if (s.exited.containsKey(id)
                    && (best == null || s.exited.get(id).at > best.exited.get(id).at))
                best = s;
        return best;
    }

    /** Logout: cancels a pending departure, marks the participant offline
     *  (no inventory change) and warns the staff when a host leaves. */
    public static void onLogout(ServerPlayer p) {
        UUID id = p.getUUID();
        // A pending departure is cancelled at logout; the invitation keeps its ACCEPTE state.
        DEPARTURES.remove(id);
        EventSession s = sessionOf(id);
        // Participation, stash and return point stay untouched; only the state flag changes.
        if (s != null) s.participants.get(id).state = EventSession.PState.HORS_LIGNE;
        for (EventSession x : SESSIONS.values()) {
            if (x.live() && id.equals(x.host)) {
                for (ServerPlayer st : staffFor(x)) {
                    // The leaving player may still be listed by staffFor, so they are skipped.
                    if (st == p) continue;
                    EventMsg.send(st, EventMsg.line()
                            .append(EventMsg.warn(p.getGameProfile().getName() + " s'est deconnecte"))
                            .append(EventMsg.text(" (event « " + x.title + " », "
                                    + x.participants.size() + " joueurs).")));
                    EventMsg.send(st, Component.literal("   ")
                            .append(ValidationChat.button("Reprendre la main", ChatFormatting.AQUA,
                                    "/staff event reprendre " + x.id, Component.literal("Tu deviens l'animateur")))
                            .append(Component.literal("   "))
                            .append(ValidationChat.button("⏹ Terminer", ChatFormatting.RED,
                                    "/staff event fin " + x.id, Component.literal("Tout le monde rentre")))
                            .append(Component.literal("  fin auto : 10 min sans staff")
                                    .withStyle(ChatFormatting.DARK_GRAY)));
                }
            }
        }
        dirty = true;
    }

    /** Respawn: participants go back to the event spawn and game mode;
     *  otherwise a stash left to restore is handed back. */
    public static void onRespawn(ServerPlayer p) {
        EventSession s = sessionOf(p.getUUID());
        // A non-participant with a stash to restore gets it back now, since giveBack skips dead
        // players.
        if (s == null) {
            if (EventStash.peek(p, false) == EventStash.Action.RESTORE
                    && !EventStash.isConsigne(p.getUUID()))
                giveBack(p, lastSessionOf(p.getUUID()), "fin", "", "");
            return;
        }
        EventWarp w = warpOf(s);
        // Participants respawn at their team or warp spawn and get the warp's game mode back.
        if (w != null) teleportIn(p, s, w, s.participants.get(p.getUUID()));
        GameType gm = w == null ? null : switch (w.mode) {
            case AVENTURE -> GameType.ADVENTURE;
            case SURVIE -> GameType.SURVIVAL;
            default -> null;
        };
        if (gm != null && p.gameMode.getGameModeForPlayer() != gm) p.setGameMode(gm);
    }

    static void markDirty() {
        // Lets other classes in the package request a GUI push on the next scan.
        dirty = true;
    }

    // ------------------------------------------------------------------
    // Chat helpers
    // ------------------------------------------------------------------

    public static final class EventMsg {
        private EventMsg() {}
        /**
         * Each event chat line starts with this gold prefix and separator.
         */
        public static MutableComponent line() {
            return Component.empty().append(Component.literal("⚑ Event").withStyle(ChatFormatting.GOLD))
                    .append(Component.literal(" » ").withStyle(ChatFormatting.DARK_GRAY));
        }
        public static MutableComponent name(String n) {
            return Component.literal(n == null ? "?" : n).withStyle(ChatFormatting.AQUA);
        }
        public static MutableComponent title(String t) {
            return Component.literal("« " + t + " »").withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD);
        }
        public static MutableComponent text(String s) { return Component.literal(s).withStyle(ChatFormatting.GRAY); }
        public static MutableComponent dim(String s) { return Component.literal(s).withStyle(ChatFormatting.DARK_GRAY); }
        public static MutableComponent good(String s) { return Component.literal(s).withStyle(ChatFormatting.GREEN); }
        public static MutableComponent bad(String s) { return Component.literal(s).withStyle(ChatFormatting.RED); }
        public static MutableComponent warn(String s) { return Component.literal(s).withStyle(ChatFormatting.YELLOW); }
        /**
         * Accepts null so callers can pass an offline lookup directly.
         */
        public static void send(ServerPlayer p, Component c) { if (p != null) p.sendSystemMessage(c); }
        /**
         * A bold bracketed label that runs cmd when clicked and shows hover as its tooltip.
         */
        public static MutableComponent run(String label, ChatFormatting color, String cmd, String hover) {
            return Component.literal("[" + label + "]").withStyle(s -> s.withColor(color).withBold(true)
                    .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(hover))));
        }
    }
}
