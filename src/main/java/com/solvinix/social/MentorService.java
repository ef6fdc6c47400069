/*
 * Runs a volunteer mentorship system for a NeoForge server: eligible veterans join a registry,
 * newcomers get one offer early in their playtime, and a mentor-mentee link forms only after the
 * mentee asks and the mentor accepts within ten minutes. A server tick handler drives everything
 * once per second. It lazily loads the store and builds the registry, processes queued logins,
 * expires requests and ticks meetings, and once a minute runs the cycle that counts active and
 * together minutes. Those counters feed lazy milestone checks at day 7, the one-hour "route" badge
 * and day 30, which credit the mentor's row even when the mentor is offline. All pending requests,
 * cooldowns and registry snapshots live in static maps shared by the command entry points.
 * sendState pushes a MentorStatePacket snapshot to the client after every change.
 */
package com.solvinix.social;

import com.mojang.authlib.GameProfile;
import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.chapter.ChapterService;
import com.solvinix.compat.ftbchunks.FtbClaims;
import com.solvinix.config.GradeLoader;
import com.solvinix.data.EventReward;
import com.solvinix.data.Mentorship;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.Sanction;
import com.solvinix.data.StatType;
import com.solvinix.data.WeeklyCounters;
import com.solvinix.events.EventRewards;
import com.solvinix.events.ritual.GazetteService;
import com.solvinix.events.ritual.Rituals;
import com.solvinix.network.MentorStatePacket;
import com.solvinix.town.Bourg;
import com.solvinix.town.BourgRegistry;
import com.solvinix.tracking.AfkDetector;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Parrainage volontaire : le lien humain d'abord (choix + double accord via
 * toasts), recompenses du parrain creditees ensuite, quand le filleul est
 * revenu a J7 puis toujours actif a J30.
 */
@EventBusSubscriber(modid = "ranks")
public final class MentorService {

    // ---- Seuils de parrain ----
    public static final int MIN_PHASE = 4;
    /**
     * Eligibility thresholds read by joinBlock, in check order: phase, validator reputation,
     * civisme score, seniority in days (see seniorityDays), then no unpardoned sanction within
     * ACTIVE_WINDOW.
     */
    public static final int MIN_REP = 250;
    public static final int MIN_CIVISME = 80;
    public static final int MIN_DAYS = 14;
    /**
     * Length of the registry ban set in answer after two consecutive negative reviews, multiplied
     * by DAY into an epoch-millisecond deadline.
     */
    public static final int SANCTION_DAYS = 30;
    /**
     * Cap on godchildren counted by activeGodchildren over ACTIVE_WINDOW; offersFor, choose,
     * answerRequest and the registry snapshot all compare against it.
     */
    public static final int MAX_KIDS = 3;

    // ---- Tous les delais du flux en un seul endroit ----
    static final long DAY = 86_400_000L;
    /**
     * A pending request stays answerable for ten minutes; expireRequests removes it once now
     * reaches expiresAt.
     */
    static final long REQUEST_MS = 10 * 60_000L;
    /**
     * Thirty days serves three roles: the window for counting active godchildren, the window for
     * recent sanctions, and the age at which the day-30 milestone opens.
     */
    static final long ACTIVE_WINDOW = 30 * DAY;
    static final int OFFER_FROM_MIN = 10;          // proposition a partir de 10 min de jeu...
    static final int OFFER_TO_MIN = 30;            // ...et pas apres 30 min
    /**
     * Counted only while linked (since > 0) and only in minutes the AFK detector reports the
     * mentee active.
     */
    static final int J7_ACTIVE_MIN = 180;          // 3 h de jeu actif sous parrainage
    /**
     * Compared with pairMin, which grows only when both players are active, in the same level and
     * within PAIR_RANGE.
     */
    static final int ROUTE_MIN = 60;               // 1 h ensemble, pres l'un de l'autre
    static final int NEWCOMER_MAX_MIN = 600;       // « nouveau » : moins de 10 h de jeu cumulees
    /**
     * The day-30 credit can only happen while the link age is between 30 and 45 days. For example,
     * a mentee who returns at day 50 yields nothing.
     */
    static final long J30_END = 45 * DAY;
    /**
     * Per mentee-mentor pair after a refusal, keyed "mentee|mentor" in REFUSED.
     */
    static final long REFUSE_COOLDOWN = 10 * 60_000L;
    /**
     * Per-pair throttle on setting meetings; the periodic cleanup drops entries older than this.
     */
    static final long MEETING_COOLDOWN = 30_000L;
    static final long OFFERS_COOLDOWN = 2000L;
    /**
     * After a shared address is detected, every milestone credit for that mentee is postponed by
     * one hour; the flags stay unset so the check repeats.
     */
    static final long ALT_RETRY_MS = 60 * 60_000L;

    /**
     * Distance buckets reported in offers: under 250 blocks is NEAR, under 1000 is MID, farther or
     * another dimension is FAR, and offline mentors get -1.
     */
    public static final int DIST_NEAR = 0;
    public static final int DIST_MID = 1;
    public static final int DIST_FAR = 2;

    /** Les deux d'une paire sont « ensemble » a moins de 64 blocs. */
    static final double PAIR_RANGE = 64;

    // ---- Badges : seuils pour les 3 rangs de Parrain ----
    public static final String BADGE_BRONZE = "parrain";
    /**
     * BADGE_AT and BADGE_IDS are parallel arrays. With n day-7 godchildren, n >= 1 earns bronze, n
     * >= 5 silver and n >= 15 gold.
     */
    public static final String BADGE_ARGENT = "parrain_argent";
    public static final String BADGE_OR = "parrain_or";
    public static final String BADGE_ROUTE = "compagnon_de_route";
    private static final int[] BADGE_AT = {1, 5, 15};
    private static final String[] BADGE_IDS = {BADGE_BRONZE, BADGE_ARGENT, BADGE_OR};
    // Titres debloques a J30.
    public static final String TITLE_PARRAIN = "title:parrain";
    public static final String TITLE_GRAND = "title:grand_parrain";
    /**
     * Compared with the size of the mentor's j30Godchildren set in creditJ30.
     */
    static final int GRAND_PARRAIN_AT = 5;   // filleuls fideles a J30

    /**
     * RGB colours: COLOR for normal mentorship toasts, WARN for refusals, expiries and sanctions.
     */
    static final int COLOR = 0x7FE0A0;
    static final int WARN = 0xE3C56F;

    private MentorService() {}

    /**
     * Stored in REQUESTS under the mentee's UUID, so a mentee has at most one pending request;
     * asking another mentor replaces it.
     */
    private record Request(UUID mentor, String mentorName,
                           UUID mentee, String menteeName, long expiresAt) {}

    /** Entree du registre, snapshot pour les propositions des joueurs hors-ligne. */
    private static final class Entry {
        /**
         * Snapshot fields are refreshed by snapshotData. ok records whether joinBlock returned
         * null at that moment, and kids records the active godchild count; offersFor trusts both
         * only for offline mentors.
         */
        String name = "";
        int grade;
        int kids;
        boolean ok;
    }

    /**
     * Keyed by mentee UUID; the mentor side is found by scanning values (requestFrom,
     * requestNames, sendState).
     */
    private static final Map<UUID, Request> REQUESTS = new HashMap<>();
    /**
     * Insertion order is kept, so offersFor's stable sort lists tied mentors in registry order.
     */
    private static final Map<UUID, Entry> REGISTRY = new LinkedHashMap<>();
    /**
     * Time of each mentee's last successful request, enforcing the 15-second spacing in choose.
     */
    private static final Map<UUID, Long> LAST_ASK = new HashMap<>();
    /**
     * Players whose login still needs handling; they stay queued each second until their rank data
     * is available.
     */
    private static final Set<UUID> PENDING_LOGIN = new HashSet<>();
    private static final Map<UUID, Long> LAST_OFFERS = new HashMap<>();
    /**
     * Key "menteeUUID|mentorUUID", value is the epoch millisecond until which that mentee cannot
     * re-ask that mentor.
     */
    private static final Map<String, Long> REFUSED = new HashMap<>();
    /**
     * Key is the two UUIDs in ascending order joined by "|", so both sides share one cooldown.
     */
    private static final Map<String, Long> LAST_MEETING = new HashMap<>();
    /**
     * Mentee UUID to the time before which milestone credits are skipped.
     */
    private static final Map<UUID, Long> ALT_RETRY = new HashMap<>();

    /**
     * Counts every server tick since start, so modulo 20, 600 and 1200 give the 1 s, 30 s and 1
     * min cadences; reset when the server stops.
     */
    private static int ticks = 0;

    /**
     * Meeting hours and ban end dates are formatted in the ritual time zone rather than the server
     * default.
     */
    private static final ZoneId PARIS = Rituals.PARIS;
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM");

    // ============================================================
    // Tick serveur : registre IP, surveillance croisee, actif 1/min
    // ============================================================

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // Only queued here, because the player's rank data may not be loaded yet; processLogins
        // handles it on a later second.
        if (e.getEntity() instanceof ServerPlayer p && !(p instanceof FakePlayer)) {
            PENDING_LOGIN.add(p.getUUID());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Drops per-session state, while REFUSED and LAST_MEETING are kept so their cooldowns
        // survive a reconnect.
        UUID id = e.getEntity().getUUID();
        PENDING_LOGIN.remove(id);
        REQUESTS.remove(id);
        LAST_ASK.remove(id);
        LAST_OFFERS.remove(id);
        Entry en = REGISTRY.get(id);
        // snapshot with null data re-reads the live row, so the registry entry offered while the
        // mentor is offline reflects the latest values.
        if (en != null && e.getEntity() instanceof ServerPlayer p) snapshot(en, p, null);
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent e) {
        // Everything static is reset so a later server start in the same process reloads the store
        // and rebuilds the registry from scratch.
        MentorStore.unload();
        REQUESTS.clear();
        REGISTRY.clear();
        LAST_ASK.clear();
        LAST_OFFERS.clear();
        REFUSED.clear();
        LAST_MEETING.clear();
        ALT_RETRY.clear();
        PENDING_LOGIN.clear();
        ticks = 0;
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        MinecraftServer server = e.getServer();
        // Everything below runs at most once per 20 ticks, which is one second at normal tick
        // rate.
        if (++ticks % 20 != 0) return;                 // 1 tick / seconde
        RanksDatabase db = Ranks.getDatabase();
        if (db == null) return;

        // The store loads lazily on the first second the database exists, and the registry is
        // rebuilt from it right away so later lookups see every registered mentor.
        if (!MentorStore.isLoaded()) {
            MentorStore.load(server);
            buildRegistry(db);
        }
        if (!PENDING_LOGIN.isEmpty()) processLogins(server, db);
        expireRequests(server);
        // 600 ticks is 30 seconds. Expired refusal cooldowns, stale meeting throttles and past
        // alt-retry deadlines are pruned here to bound the maps.
        if (ticks % (20 * 30) == 0) {                  // disque toutes les 30 s
            MentorStore.saveIfDirty();
            long t = System.currentTimeMillis();
            REFUSED.values().removeIf(until -> until < t);
            LAST_MEETING.values().removeIf(at -> t - at > MEETING_COOLDOWN);
            ALT_RETRY.values().removeIf(at -> at < t);
        }
        long now = System.currentTimeMillis();
        // Meeting reminders need per-second resolution, so they run here rather than in the minute
        // cycle.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            PlayerRankData d = db.get(p.getUUID());
            if (d != null && d.getMentorship().meetingAt > 0) meetingTick(p, d.getMentorship(), now);
        }
        // 1200 ticks is one minute; playtime counters below therefore advance by one per call.
        if (ticks % (20 * 60) == 0) minute(server, db); // cycle 1/min
    }

    private static void processLogins(MinecraftServer server, RanksDatabase db) {
        // An explicit iterator allows removal while looping. Players who left are dropped, and
        // players without loaded data stay for the next second.
        for (Iterator<UUID> it = PENDING_LOGIN.iterator(); it.hasNext(); ) {
            UUID id = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p == null) {
                it.remove();
                continue;
            }
            PlayerRankData d = db.get(id);
            if (d == null) continue;    // donnees pas encore chargees -> on retente
            it.remove();
            // The hashed connection address is recorded on the player's mentorship, where sharesIp
            // later compares it with the mentor's. AddressHash.note returns true when the store
            // changed.
            String h = AddressHash.hash(p);
            if (h != null) {
                d.getMentorship().noteIp(h);
                if (AddressHash.note(h, id)) MentorStore.markDirty();
            }
            // Re-adds registered players to the persisted set and refreshes their registry
            // snapshot with live data.
            if (d.getMentorship().registered) {
                if (MentorStore.REGISTERED.add(id)) MentorStore.markDirty();
                Entry en = REGISTRY.computeIfAbsent(id, k -> new Entry());
                snapshot(en, p, d);
            }
            sendState(p, false);                    // le joueur recoit son etat
        }
    }

    /** Cycle jeu : propositions + compteurs + encaissement paresseux. */
    private static void minute(MinecraftServer server, RanksDatabase db) {
        // Minute cycle for each real online player: unmentored players are considered for an
        // offer, and linked ones have counters advanced and milestones checked.
        AfkDetector afk = Ranks.getAfkDetector();
        long now = System.currentTimeMillis();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p instanceof FakePlayer) continue;
            PlayerRankData d = db.get(p.getUUID());
            if (d == null) continue;
            // Without an AFK detector no minute counts as active, so neither counter grows.
            boolean active = afk != null && afk.isActive(p);
            if (active) RestLantern.onActiveMinute(p, d);
            Mentorship m = d.getMentorship();

            if (d.getMentor() == null) {           // non parraine : au plus une fois
                maybeOffer(p, d, now);
                continue;
            }
            // since <= 0 means no link has started, so nothing is counted.
            if (m.since <= 0) continue;

            if (active) m.activeMin++;
            ServerPlayer mentor = server.getPlayerList().getPlayer(d.getMentor());
            // Squared distance is compared with 64 * 64 = 4096 to avoid a square root. The afk
            // reference is non-null here because active is true.
            if (active && mentor != null && afk.isActive(mentor)
                    && mentor.level() == p.level()
                    && mentor.distanceToSqr(p) <= PAIR_RANGE * PAIR_RANGE) {
                m.pairMin++;
            }
            // Milestones are checked every minute, so a credit happens on the first minute its
            // conditions hold.
            milestones(server, p, d, active, now);
        }
    }

    // ============================================================
    // Encaissement paresseux
    // ============================================================

    private static void milestones(MinecraftServer server, ServerPlayer p, PlayerRankData d,
                                   boolean active, long now) {
        Mentorship m = d.getMentorship();
        // Age is measured from the link start. Example: a link 8 days old with activeMin = 200 and
        // j7Credited false gives wantJ7 = true, while wantJ30 stays false until age reaches 30
        // days.
        long age = now - m.since;
        boolean j7 = age >= 7 * DAY;
        if (!m.j30Done && age >= J30_END) m.j30Done = true;   // hors fenetre = jamais credite
        boolean wantJ7 = j7 && !m.j7Credited && m.activeMin >= J7_ACTIVE_MIN;
        boolean wantRoute = !m.routeDone && m.pairMin >= ROUTE_MIN
                && d.getGradeIndex() >= rescapeIndex();
        // The day-30 credit requires the mentee to be active in this very minute, so a mentee who
        // never plays between day 30 and day 45 yields nothing.
        boolean wantJ30 = age >= ACTIVE_WINDOW && !m.j30Done && active;

        // The question is asked once at day 7 regardless of activity; answer later accepts a reply
        // only after this flag is set.
        if (j7 && !m.j7Asked) {                // question de confiance a J7
            m.j7Asked = true;
            askJ7(p, d);
        }
        if (!(wantJ7 || wantRoute || wantJ30)) return;

        Long retry = ALT_RETRY.get(p.getUUID());
        if (retry != null && now < retry) return;    // paire suspecte : nouvel essai plus tard

        // Le parrain se regarde lui-meme (hors-ligne compris).
        RanksDatabase db = Ranks.getDatabase();
        UUID mentorId = d.getMentor();
        // The mentor row is read even when the mentor is offline. loaded records whether it sits
        // in the live cache, which decides whether creditJ7 saves it explicitly.
        PlayerRankData md = db.loadOffline(mentorId);
        if (md == null) return;
        boolean loaded = db.get(mentorId) != null;

        // Comptes lies : adresse commune -> rien n'est credite, nouvel essai dans 1 h.
        if (m.sharesIp(md.getMentorship())) {
            ALT_RETRY.put(p.getUUID(), now + ALT_RETRY_MS);
            return;
        }

        String kid = p.getName().getString();
        if (wantJ7) {
            // The flag is set before crediting, so a mentor who already counts this mentee still
            // consumes the milestone.
            m.j7Credited = true;
            creditJ7(server, mentorId, md, loaded, p.getUUID(), kid);
            // The row is re-read after the previous credit so the next step works on the data as
            // that credit left it.
            md = db.loadOffline(mentorId);          // tampons frais pour le credit suivant
            if (md == null) return;
        }
        if (wantRoute) {
            m.routeDone = true;
            // addBounded returns true only when the mentor is newly added to the mentee's
            // routeWith list (bounded to 4), so a given pair earns the route badge once; both
            // players receive it.
            if (Mentorship.addBounded(m.routeWith, mentorId.toString(), 4)) {
                EventReward r = new EventReward();
                r.badge = BADGE_ROUTE;
                EventRewards.grant(server, p.getUUID(), r,
                        "compagnon de route avec " + md.getPlayerName());
                EventReward r2 = new EventReward();
                r2.badge = BADGE_ROUTE;
                EventRewards.grant(server, mentorId, r2, "compagnon de route avec " + kid);
                md = db.loadOffline(mentorId);
                if (md == null) return;
            }
        }
        if (wantJ30) {
            m.j30Done = true;
            creditJ30(server, mentorId, md, loaded, p.getUUID(), kid);
        }
    }

    /** Filleul toujours la a J7 : compteur, badge par seuil, toast de progression. */
    private static void creditJ7(MinecraftServer server, UUID mentorId, PlayerRankData md,
                                 boolean loaded, UUID kidId, String kid) {
        RanksDatabase db = Ranks.getDatabase();
        Mentorship mm = md.getMentorship();
        // The mentor's j7Godchildren set, bounded to 128, makes the credit idempotent per mentee;
        // a repeat returns before any badge or notice.
        if (!Mentorship.addBounded(mm.j7Godchildren, kidId.toString(), 128)) return; // deja credite
        int n = mm.j7Godchildren.size();
        GazetteService.noteMentor(mentorId, md.getPlayerName(),
                "a accompagne " + kid + " pendant sa premiere semaine");
        ChapterService.onGodchildJ7(mentorId, md.getPlayerName(), kidId);
        // A live row is saved by the database's own cycle, while an offline row must be written
        // here or the count would be lost.
        if (!loaded) db.savePlayerData(md);
        boolean tier = false;
        // Every reached tier not yet owned is granted in one pass. For example, n = 5 with no
        // badges grants both bronze and silver.
        for (int i = 0; i < BADGE_AT.length; i++)
            if (n >= BADGE_AT[i] && md.getEventBadges().getOrDefault(BADGE_IDS[i], 0) <= 0) {
                EventReward r = new EventReward();
                r.badge = BADGE_IDS[i];
                EventRewards.grant(server, mentorId, r,
                        "parrain : " + n + " filleul" + (n > 1 ? "s" : "") + " revenu" + (n > 1 ? "s" : "") + " a J7");
                tier = true;
            }
        ServerPlayer mp = server.getPlayerList().getPlayer(mentorId);
        if (mp == null) return;
        // The progress toast is shown only when no badge was granted and the mentor is online.
        if (tier) return;   // badge accorde : pas de toast de progression
        int next = -1;
        // next is the first threshold above n. For n = 3, next = 5 and the bar shows 3/5 = 0.6.
        // From n = 15 on, next stays -1 and the bar is full.
        for (int t : BADGE_AT) if (n < t) {
            next = t;
            break;
        }
        RanksPopups.toast(mp, RanksPopups.Toast.of(
                RanksPopups.badgeIcon(BADGE_BRONZE),
                Component.literal(kid + " est revenu(e) !").withStyle(st -> st.withColor(COLOR)),
                Component.literal(next < 0 ? n + " filleuls revenus a J7"
                        : "Badge Parrain · " + n + "/" + next), COLOR)
                .progress(next < 0 ? 1f : Math.min(1f, n / (float) next)));
    }

    /** Toujours la a J30 : titre cosmetique (+ grand parrain a 5 fideles), un seul toast. */
    private static void creditJ30(MinecraftServer server, UUID mentorId, PlayerRankData md,
                                  boolean loaded, UUID kidId, String kid) {
        RanksDatabase db = Ranks.getDatabase();
        // Re-read because the mentor may have logged in since md was loaded, in which case the
        // live copy must receive the change.
        PlayerRankData fresh = db.loadOffline(mentorId);   // entre-temps la ligne a pu etre chargee
        if (fresh != null) md = fresh;
        Mentorship mm = md.getMentorship();
        // Idempotent per mentee through the bounded j30Godchildren set.
        if (!Mentorship.addBounded(mm.j30Godchildren, kidId.toString(), 128)) return;
        int n = mm.j30Godchildren.size();
        String unlocked = null;
        // The first fidelity unlocks the Parrain title. When n reaches 5 the Grand parrain unlock
        // replaces it in the toast. Otherwise unlocked stays null and the toast shows the count
        // instead.
        if (md.addCosmeticUnlock(TITLE_PARRAIN)) unlocked = "Parrain";
        if (n >= GRAND_PARRAIN_AT && md.addCosmeticUnlock(TITLE_GRAND)) unlocked = "Grand parrain";
        // Liveness is re-checked here instead of trusting the loaded flag, because the row may
        // have been reloaded above.
        if (db.get(mentorId) == null) db.savePlayerData(md);
        Ranks.LOGGER.info("[parrain] {} : filleul {} actif a J30 ({} au total)",
                md.getPlayerName(), kid, n);
        ServerPlayer mp = server.getPlayerList().getPlayer(mentorId);
        if (mp == null) return;
        String title = unlocked != null ? "Titre debloque : \u00ab" + unlocked + "\u00bb"
                : kid + " est toujours la a J30 !";
        // With a new title, the second line gives the command to equip it; otherwise it gives the
        // fidelity count with plurals for n > 1.
        String line = unlocked == null ? n + " filleul" + (n > 1 ? "s" : "") + " fidele" + (n > 1 ? "s" : "")
                : "A equiper : /rank titre choisir "
                + ("Parrain".equals(unlocked) ? "parrain" : "grand_parrain");
        RanksPopups.toast(mp, RanksPopups.Toast.of(
                RanksPopups.glyphIcon("\ud83e\udd1d", COLOR),
                Component.literal(title).withStyle(st -> st.withColor(0xFFD24A)),
                Component.literal(line), 0xC9A227).ticks(150));
        mp.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.6f, 1.2f);
    }

    // ============================================================
    // Propositions automatiques (filleuls)
    // ============================================================

    private static void askJ7(ServerPlayer p, PlayerRankData d) {
        // Sends the day-7 question as a toast and as chat buttons that run the review command with
        // oui or non.
        String mentor = nameOf(d.getMentor());
        RanksPopups.toast(p, RanksPopups.Toast.of(
                RanksPopups.glyphIcon("\ud83e\udd1d", COLOR),
                Component.literal("Une semaine deja !").withStyle(st -> st.withColor(COLOR)),
                Component.literal(mentor + " t'a-t-il aide ? (Reputation)"), COLOR).ticks(160));
        p.sendSystemMessage(Component.literal("[Parrain] ").withStyle(ChatFormatting.GREEN)
                .append(Component.literal("Ton parrain " + mentor + " t'a-t-il aide ?  ")
                        .withStyle(ChatFormatting.GRAY))
                .append(button("[\ud83d\udc4d Oui]", ChatFormatting.GREEN,
                        "/rank parrain avis oui", "Ton parrain t'a aide"))
                .append(Component.literal("  "))
                .append(button("[Pas vraiment]", ChatFormatting.GOLD,
                        "/rank parrain avis non", "Reponse anonyme")));
        // Refreshes the view, whose packet flag m.j7Asked && !m.j7Answered shows the pending
        // question.
        sendState(p, false);
    }

    /** Avis anonyme du filleul sur son parrain, demande a J7. */
    public static boolean answer(ServerPlayer p, boolean helped) {
        // Records the mentee's day-7 review, once per link, and may suspend the mentor.
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        if (d == null || d.getMentor() == null) return fail(p, "Pas de question en cours", "Tu n'as pas de parrain.");
        Mentorship m = d.getMentorship();
        // Rejects the call before day 7 and rejects any second answer.
        if (!m.j7Asked || m.j7Answered) return fail(p, "Pas de question en cours",
                "La question arrive 7 jours apres le lien.");
        // Marked answered before the mentor lookup, so even a review that ends up not counting
        // closes the question.
        m.j7Answered = true;

        UUID mentorId = d.getMentor();
        // Un avis negatif ne compte que si le filleul a assez joue et n'est pas un compte lie.
        PlayerRankData md = db.loadOffline(mentorId);
        // A positive review always counts. A negative one counts only if the mentee reached 180
        // active minutes and shares no address with the mentor, and nothing is applied if the
        // mentor's row cannot be read.
        boolean underQuestion = helped || (m.activeMin >= J7_ACTIVE_MIN
                && md != null && !m.sharesIp(md.getMentorship()));
        if (md != null && underQuestion) {
            Mentorship mm = md.getMentorship();
            // badStreak counts consecutive counted negatives across all of this mentor's
            // godchildren; a positive resets it. Example: non, then non gives a streak of 2 and a
            // 30-day suspension with the streak back at 0.
            if (helped) {
                mm.badStreak = 0;
            } else if (++mm.badStreak >= 2) {
                // deux « pas vraiment » de suite : retrait du registre 30 jours
                mm.badStreak = 0;
                mm.registered = false;
                // joinBlock reports this deadline, so the mentor cannot rejoin before it passes.
                mm.banUntil = System.currentTimeMillis() + SANCTION_DAYS * DAY;
                REGISTRY.remove(mentorId);
                if (MentorStore.REGISTERED.remove(mentorId)) MentorStore.markDirty();
                Ranks.LOGGER.info("[parrain] {} retire du registre 30 jours (2 \"Pas vraiment\" de suite)",
                        md.getPlayerName());
                ServerPlayer mp = p.server.getPlayerList().getPlayer(mentorId);
                if (mp != null) {
                    RanksPopups.toast(mp, RanksPopups.glyphIcon("\ud83e\udd1d", WARN),
                            Component.literal("Registre des parrains"),
                            Component.literal("Deux filleuls de suite n'ont pas ete aides : pause de 30 jours"),
                            WARN);
                    sendState(mp, false);
                }
            }
            // Offline mentor rows are written here so the streak or ban is not lost.
            if (db.get(mentorId) == null) db.savePlayerData(md);
        }
        SocialToasts.show(p, "\ud83e\udd1d", "Merci pour ta reponse",
                helped ? "Ton parrain sera content !" : "Reponse anonyme, merci", COLOR, true);
        sendState(p, false);
        return true;
    }

    private static void maybeOffer(ServerPlayer p, PlayerRankData d, long now) {
        // Runs each minute for unmentored players. The offered flag makes the offer happen at most
        // once, and staff are excluded.
        Mentorship m = d.getMentorship();
        if (m.offered || d.getStaffRank().isStaff()) return;
        long played = d.getStat(StatType.ACTIVE_PLAYTIME_MINUTES);
        if (played < OFFER_FROM_MIN) return;
        // Example: a player first seen at 35 minutes is marked offered and never sees the offer,
        // while one at 15 minutes with no available mentors is retried every minute until 30.
        if (played > OFFER_TO_MIN) {     // fenetre ratee : pas de seconde chance, et pas de liste
            m.offered = true;
            return;
        }
        // The offer is shown only if at least one mentor would be listed; until then offered stays
        // false.
        if (offersFor(p, d).isEmpty()) return;
        m.offered = true;
        RanksPopups.toast(p, RanksPopups.Toast.of(
                RanksPopups.glyphIcon("\ud83e\udd1d", COLOR),
                Component.literal("Un parrain pour t'accompagner ?").withStyle(st -> st.withColor(COLOR)),
                Component.literal("Des joueurs experimentes se proposent"), COLOR).ticks(180));
        p.sendSystemMessage(Component.literal("[Parrain] ").withStyle(ChatFormatting.GREEN)
                .append(Component.literal("Un joueur experimente peut t'aider a demarrer.  ")
                        .withStyle(ChatFormatting.GRAY))
                .append(button("[Voir les parrains]", ChatFormatting.GREEN,
                        "/rank parrain choisir", "3 parrains proposes")));
        p.playNotifySound(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.6f, 1.5f);
    }

    // ============================================================
    // Propositions (bourse « Parrains »)
    // ============================================================

    /**
     * 3 parrains : en ligne d'abord, les plus proches en tete, puis hors-ligne.
     * Capacite et eligibilite relues pour les joueurs en ligne, instantane du
     * registre pour les autres.
     */
    static List<MentorStatePacket.Offer> offersFor(ServerPlayer p, PlayerRankData d) {
        // Skips the player and their current mentor. Online mentors are checked live for
        // eligibility and capacity and their snapshot is refreshed; offline mentors rely on their
        // snapshot's ok and kids.
        RanksDatabase db = Ranks.getDatabase();
        MinecraftServer server = p.server;
        long now = System.currentTimeMillis();
        List<UUID> ids = new ArrayList<>();
        List<double[]> keys = new ArrayList<>();
        for (var e : REGISTRY.entrySet()) {
            UUID id = e.getKey();
            if (id.equals(p.getUUID()) || id.equals(d.getMentor())) continue;
            Entry en = e.getValue();
            ServerPlayer op = server.getPlayerList().getPlayer(id);
            if (op != null) {
                PlayerRankData od = db.get(id);
                if (od == null || joinBlock(od, now) != null
                        || od.getMentorship().activeGodchildren(now, ACTIVE_WINDOW) >= MAX_KIDS)
                    continue;
                snapshot(en, op, od);   // capacite / grade frais en ligne
            } else if (!en.ok || en.kids >= MAX_KIDS) continue;
            // A mentor in another dimension gets 1e9, so it sorts after same-level mentors and
            // lands in the FAR bucket.
            double dist = op != null && op.level() == p.level()
                    ? Math.sqrt(op.distanceToSqr(p)) : 1e9;
            // tri : online asc, distance asc ; hors-ligne a la fin (position inconnue)
            int at = 0;
            double on = op != null ? 0 : 1;
            while (at < ids.size() && (keys.get(at)[0] < on
                    || (keys.get(at)[0] == on && keys.get(at)[1] <= dist))) at++;
            ids.add(at, id);
            keys.add(at, new double[]{on, dist});
        }
        List<MentorStatePacket.Offer> out = new ArrayList<>(3);
        // Only the first three sorted candidates become offers.
        for (int i = 0; i < ids.size() && out.size() < 3; i++) {
            Entry en = REGISTRY.get(ids.get(i));
            double dist = keys.get(i)[1];
            boolean online = keys.get(i)[0] == 0;
            int bucket = !online ? -1
                    : dist < 250 ? DIST_NEAR : dist < 1000 ? DIST_MID : DIST_FAR;
            // The current kids count shows each mentor's load.
            out.add(new MentorStatePacket.Offer(ids.get(i), en.name, en.grade,
                    villageOf(ids.get(i)), online, bucket, en.kids));
        }
        return out;
    }

    /** Null si le joueur peut devenir parrain, sinon la raison en clair. */
    public static String joinBlock(PlayerRankData d, long now) {
        // Checks run in a fixed order and the first failure is returned, so an active ban hides
        // every other reason.
        Mentorship m = d.getMentorship();
        if (m.banUntil > now)
            return "Pause du registre jusqu'au " + DATE.format(
                    Instant.ofEpochMilli(m.banUntil).atZone(PARIS));
        if (Ranks.realPhase(d) < MIN_PHASE)
            return "Phase " + MIN_PHASE + " requise (tu es en phase "
                    + Ranks.realPhase(d) + ")";
        if (d.getValidatorReputation() < MIN_REP)
            return "250 de reputation requis (tu as " + d.getValidatorReputation() + ")";
        if (d.getCivismeScore() < MIN_CIVISME)
            return "Civisme 80 requis (tu as " + d.getCivismeScore() + ")";
        int days = seniorityDays(d);
        if (days < MIN_DAYS)
            return MIN_DAYS + " jours d'anciennete requis (encore " + (MIN_DAYS - days) + " j)";
        // Any unpardoned sanction issued less than 30 days ago blocks, whatever its kind.
        for (Sanction s : d.getSanctions())
            if (!s.pardoned && now - s.issuedAt < ACTIVE_WINDOW)
                return "Aucune sanction depuis 30 jours requise";
        return null;
    }

    /** Anciennete = jours ecoules depuis le premier jour de connexion connu. */
    static int seniorityDays(PlayerRankData d) {
        // Takes the earliest login day that parses as an ISO date, skipping unparseable ones. No
        // usable day gives 0. Example: earliest day 20 epoch days before today gives 20, and a
        // future day is clamped to 0.
        long first = Long.MAX_VALUE;
        for (String day : d.getLoginDays()) {
            try {
                first = Math.min(first, LocalDate.parse(day).toEpochDay());
            } catch (RuntimeException ignored) {
            }
        }
        if (first == Long.MAX_VALUE) return 0;
        return (int) Math.max(0, LocalDate.now().toEpochDay() - first);
    }

    // ============================================================
    // Adhesion au registre
    // ============================================================

    public static boolean join(ServerPlayer p) {
        // Registers the player as a mentor after joinBlock passes, updating the row flag, the
        // persisted set and the registry snapshot together.
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        if (d == null) return false;
        if (d.getMentorship().registered) return fail(p, "Deja inscrit",
                "Tu es deja dans le registre des parrains.");
        String why = joinBlock(d, System.currentTimeMillis());
        if (why != null) return fail(p, "Registre des parrains", why);
        d.getMentorship().registered = true;
        if (MentorStore.REGISTERED.add(p.getUUID())) MentorStore.markDirty();
        snapshot(REGISTRY.computeIfAbsent(p.getUUID(), k -> new Entry()), p, d);
        SocialToasts.show(p, "\ud83e\udd1d", "Tu es parrain volontaire",
                "Les nouveaux pourront te choisir", COLOR, true);
        sendState(p, false);
        return true;
    }

    /**
     * Inverse of join: clears the row flag, the registry entry and the persisted set entry.
     * Existing godchildren links are not touched.
     */
    public static boolean leave(ServerPlayer p) {
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        if (d == null) return false;
        if (!d.getMentorship().registered) return fail(p, "Registre des parrains", "Tu n'es pas inscrit.");
        d.getMentorship().registered = false;
        REGISTRY.remove(p.getUUID());
        if (MentorStore.REGISTERED.remove(p.getUUID())) MentorStore.markDirty();
        // les filleuls en cours gardent leur parrain (sa retraite du registre n'interrompt rien)
        SocialToasts.show(p, "\ud83e\udd1d", "Registre quitte",
                "Tes filleuls actuels gardent leur parrain", COLOR, false);
        sendState(p, false);
        return true;
    }

    /** Charge le registre complet depuis les lignes (une fois, apres le chargement du store). */
    private static void buildRegistry(RanksDatabase db) {
        // Every id in the persisted set is loaded offline. Ids whose row is gone or no longer
        // registered are removed and the store marked dirty, so the set converges to the real
        // registrations.
        REGISTRY.clear();
        long now = System.currentTimeMillis();
        for (Iterator<UUID> it = MentorStore.REGISTERED.iterator(); it.hasNext(); ) {
            UUID id = it.next();
            PlayerRankData d = db.loadOffline(id);
            if (d == null || !d.getMentorship().registered) {
                it.remove();
                MentorStore.markDirty();
                continue;
            }
            Entry en = new Entry();
            snapshotData(en, d, now);
            REGISTRY.put(id, en);
        }
    }

    /**
     * With no data passed, the live row is used if present; if none is found, only the name is
     * updated and the other fields keep their previous values.
     */
    private static void snapshot(Entry en, ServerPlayer p, PlayerRankData d) {
        if (d == null) {
            RanksDatabase db = Ranks.getDatabase();
            d = db != null ? db.get(p.getUUID()) : null;
        }
        if (d != null) snapshotData(en, d, System.currentTimeMillis());
        en.name = p.getName().getString();
    }

    private static void snapshotData(Entry en, PlayerRankData d, long now) {
        // kids uses the same 30-day activeGodchildren count that capacity checks use elsewhere.
        en.name = d.getPlayerName();
        en.grade = d.getGradeIndex();
        en.kids = d.getMentorship().activeGodchildren(now, ACTIVE_WINDOW);
        en.ok = joinBlock(d, now) == null;
    }

    // ============================================================
    // Double accord : demande -> acceptation -> lien
    // ============================================================

    public static boolean choose(ServerPlayer p, UUID mentorId) {
        // Mentee side of the double agreement. Checks, in order: self, same mentor, a second
        // change after a started link, refusal cooldown, 15-second spacing, mentor online and
        // registered, godchildBlock, mentor eligibility and capacity, then a duplicate request to
        // the same mentor.
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        if (d == null || mentorId == null) return false;
        long now = System.currentTimeMillis();
        Mentorship m = d.getMentorship();
        if (mentorId.equals(p.getUUID())) return fail(p, "Demande impossible",
                "Tu ne peux pas etre ton propre parrain.");
        if (mentorId.equals(d.getMentor())) return fail(p, "Demande impossible", "C'est deja ton parrain.");
        if (d.getMentor() != null && m.since > 0 && m.changes >= 1)
            return fail(p, "Demande impossible", "Tu as deja change de parrain une fois.");
        Long refused = REFUSED.get(p.getUUID() + "|" + mentorId);
        if (refused != null && now < refused) return fail(p, "Patiente un peu",
                "Ce parrain a refuse : redemande dans 10 min.");
        Long last = LAST_ASK.get(p.getUUID());
        if (last != null && now - last < 15_000L) return fail(p, "Patiente un peu",
                "Une demande toutes les 15 secondes.");

        ServerPlayer mp = p.server.getPlayerList().getPlayer(mentorId);
        PlayerRankData md = mp != null ? db.get(mentorId) : null;
        if (mp == null || md == null) return fail(p, "Pas en ligne", "Choisis-le quand il/elle sera connecte(e).");
        if (!md.getMentorship().registered)
            return fail(p, "Demande impossible", mp.getName().getString() + " n'est pas dans le registre.");
        String block = godchildBlock(d, md);
        if (block != null) return fail(p, "Demande impossible", block);
        if (joinBlock(md, now) != null || md.getMentorship().activeGodchildren(now, ACTIVE_WINDOW) >= MAX_KIDS)
            return fail(p, "Demande impossible",
                    mp.getName().getString() + " ne peut pas prendre de filleul.");
        Request old = REQUESTS.get(p.getUUID());
        if (old != null && old.mentor().equals(mentorId))
            return fail(p, "Demande deja envoyee", "Attends sa reponse (10 min).");

        // The 15-second timestamp is written only after every check passes, so rejected attempts
        // do not consume it.
        LAST_ASK.put(p.getUUID(), now);
        String me = p.getName().getString();
        String him = mp.getName().getString();
        // Replaces any earlier request from this mentee to a different mentor.
        REQUESTS.put(p.getUUID(), new Request(mentorId, him, p.getUUID(), me, now + REQUEST_MS));
        // The accept and refuse buttons carry the mentee's name; requestFrom maps it back to the
        // UUID, ignoring case.
        mp.sendSystemMessage(Component.literal("[Parrain] ").withStyle(ChatFormatting.GREEN)
                .append(Component.literal(me).withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
                .append(Component.literal(" aimerait que tu sois son parrain · ")
                        .withStyle(ChatFormatting.YELLOW))
                .append(button("[\u2714 Accepter]", ChatFormatting.GREEN,
                        "/rank parrain accepter " + me, "Devenir son parrain"))
                .append(Component.literal(" "))
                .append(button("[\u2718 Refuser]", ChatFormatting.RED,
                        "/rank parrain refuser " + me, "Refuser poliment"))
                .append(Component.literal(" (10 min)").withStyle(ChatFormatting.DARK_GRAY)));
        RanksPopups.toast(mp, RanksPopups.Toast.of(
                RanksPopups.glyphIcon("\ud83e\udd1d", COLOR),
                Component.literal(me + " aimerait que tu sois son parrain")
                        .withStyle(st -> st.withColor(COLOR)),
                Component.literal("Accepter / Refuser : chat ou Reputation"), COLOR)
                .ticks(200).right("10 min"));
        mp.playNotifySound(SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.PLAYERS, 0.8f, 1.6f);
        SocialToasts.show(p, "\ud83e\udd1d", "Demande envoyee a " + him,
                "Reponse sous 10 minutes", COLOR, true);
        sendState(p, false);
        sendState(mp, false);
        return true;
    }

    /**
     * Withdraws the mentee's pending request. It returns false with no message when none exists
     * and refreshes both views otherwise.
     */
    public static boolean cancel(ServerPlayer p) {
        Request r = REQUESTS.remove(p.getUUID());
        if (r == null) return false;
        ServerPlayer mp = p.server.getPlayerList().getPlayer(r.mentor());
        if (mp != null) sendState(mp, false);
        sendState(p, false);
        return true;
    }

    /**
     * Decision du parrain. Accepter refait TOUTES les verifications (tout a pu
     * changer en 10 min) : si le parrain a quitte le registre, le lien ne se fait pas.
     */
    public static boolean answerRequest(ServerPlayer mentor, UUID menteeId, boolean accept) {
        // The request must exist and be addressed to this mentor, so a mentor cannot answer
        // another mentor's request.
        Request r = menteeId == null ? null : REQUESTS.get(menteeId);
        if (r == null || !r.mentor().equals(mentor.getUUID()))
            return fail(mentor, "Demande introuvable", "Elle a expire ou a ete annulee.");
        // Removed before deciding, so a failed acceptance check also consumes the request and the
        // mentee must ask again.
        REQUESTS.remove(menteeId);
        ServerPlayer kp = mentor.server.getPlayerList().getPlayer(menteeId);
        if (!accept) {
            // The refusal cooldown covers only this pair; the mentee may ask other mentors at
            // once.
            REFUSED.put(menteeId + "|" + mentor.getUUID(), System.currentTimeMillis() + REFUSE_COOLDOWN);
            if (kp != null) {
                SocialToasts.show(kp, "\ud83e\udd1d", r.mentorName() + " ne peut pas cette fois",
                        "Choisis un autre parrain : /rank parrain choisir", WARN, false);
                sendState(kp, false);
            }
            SocialToasts.show(mentor, "\ud83e\udd1d", "Demande refusee",
                    r.menteeName() + " a ete prevenu(e)", WARN, false);
            sendState(mentor, false);
            return true;
        }

        RanksDatabase db = Ranks.getDatabase();
        long now = System.currentTimeMillis();
        PlayerRankData md = db.get(mentor.getUUID());
        if (md == null) return false;
        // All eligibility is re-checked at acceptance time, since registration, bans or capacity
        // may have changed while the request waited.
        if (!md.getMentorship().registered || joinBlock(md, now) != null)
            return fail(mentor, "Registre des parrains", "Tu n'es plus eligible pour l'instant.");
        if (md.getMentorship().activeGodchildren(now, ACTIVE_WINDOW) >= MAX_KIDS)
            return fail(mentor, "Registre des parrains", "Tu as deja 3 filleuls actifs.");
        // Loaded offline because the mentee may have logged out while the request waited.
        PlayerRankData kd = db.loadOffline(menteeId);        // hors-ligne compris
        if (kd == null) return false;
        String block = godchildBlock(kd, md);
        if (block != null) return fail(mentor, "Lien impossible", block);

        // The mentor's row is live (checked above), so only an offline mentee row needs an
        // explicit save.
        link(kd, menteeId, md, mentor.getUUID(), now);
        if (db.get(menteeId) == null) db.savePlayerData(kd);
        Entry en = REGISTRY.get(mentor.getUUID());
        // Refreshes the registry snapshot so the new godchild counts toward capacity in offers at
        // once.
        if (en != null) snapshot(en, mentor, md);
        Ranks.LOGGER.info("[parrain] {} devient le parrain de {} (double accord)",
                mentor.getName().getString(), r.menteeName());
        SocialToasts.show(mentor, "\ud83e\udd1d", "Tu parraines " + r.menteeName(),
                "Fixe-lui un rendez-vous dans Reputation", COLOR, true);
        if (kp != null) {
            RanksPopups.toast(kp, RanksPopups.Toast.of(
                    RanksPopups.glyphIcon("\ud83e\udd1d", COLOR),
                    Component.literal(mentor.getName().getString() + " est ton parrain !")
                            .withStyle(st -> st.withColor(COLOR)),
                    Component.literal("N'hesite pas a lui ecrire (/msg)"), COLOR).ticks(160));
            kp.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.5f, 1.4f);
            sendState(kp, false);
        }
        sendState(mentor, false);
        return true;
    }

    // ============================================================
    // Liens : creation / changement / retrait
    // ============================================================

    /** Cree le lien cote filleul + pose l'heure dans la ligne du parrain (si dispo). */
    public static void link(PlayerRankData kd, UUID kidId, PlayerRankData md, UUID mentorId, long now) {
        // Replacing a different mentor counts as a change only if the old link had started, and
        // removes the mentee from the old mentor's list. startLink then restarts the counters from
        // now.
        RanksDatabase db = Ranks.getDatabase();
        Mentorship km = kd.getMentorship();
        UUID old = kd.getMentor();
        if (old != null && !old.equals(mentorId)) {
            if (km.since > 0) km.changes++;        // vrai changement de parrain (1 seul, ensuite bloque)
            unlinkFromMentor(db, old, kidId);
        }
        kd.setMentor(mentorId);
        km.startLink(now);
        // With a null mentor row, only the mentee side is linked.
        if (md != null) md.getMentorship().addGodchild(kidId, now);
    }

    /** Retire le lien cote filleul et le filleul de la liste du parrain. */
    public static void unlink(PlayerRankData kd, UUID kidId) {
        // Clears both sides: the old mentor's godchild list first, then the mentee's mentor and
        // link state.
        UUID old = kd.getMentor();
        if (old != null) unlinkFromMentor(Ranks.getDatabase(), old, kidId);
        kd.setMentor(null);
        kd.getMentorship().clearLink();
    }

    /**
     * Removes the mentee from the mentor's godchildren map, saves the row if the mentor is
     * offline, and recomputes the registry entry's active count.
     */
    private static void unlinkFromMentor(RanksDatabase db, UUID mentorId, UUID kidId) {
        if (db == null) return;
        PlayerRankData od = db.loadOffline(mentorId);
        if (od == null) return;
        od.getMentorship().godchildren.remove(kidId);
        if (db.get(mentorId) == null) db.savePlayerData(od);
        Entry en = REGISTRY.get(mentorId);
        if (en != null) en.kids = od.getMentorship()
                .activeGodchildren(System.currentTimeMillis(), ACTIVE_WINDOW);
    }

    private static void expireRequests(MinecraftServer server) {
        // Removes expired requests through the values iterator, tells the mentee who got no reply,
        // and refreshes the mentor's list.
        if (REQUESTS.isEmpty()) return;
        long now = System.currentTimeMillis();
        for (Iterator<Request> it = REQUESTS.values().iterator(); it.hasNext(); ) {
            Request r = it.next();
            if (now < r.expiresAt()) continue;
            it.remove();
            ServerPlayer kp = server.getPlayerList().getPlayer(r.mentee());
            if (kp != null) {
                SocialToasts.show(kp, "\ud83e\udd1d", "Pas de reponse de " + r.mentorName(),
                        "Essaie un autre parrain : /rank parrain choisir", WARN, false);
                sendState(kp, false);
            }
            ServerPlayer mp = server.getPlayerList().getPlayer(r.mentor());
            if (mp != null) sendState(mp, false);
        }
    }

    // ============================================================
    // Rendez-vous
    // ============================================================

    /** Fixe un rendez-vous dans minutes (5..2880) entre un parrain et son filleul. */
    public static boolean meeting(ServerPlayer p, UUID otherId, int minutes) {
        // Only a mentor and their own godchild may set a meeting, in either direction; the other
        // party may be offline.
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        if (d == null || otherId == null) return false;
        PlayerRankData od = db.loadOffline(otherId);        // hors-ligne compris
        if (od == null) return false;
        if (!otherId.equals(d.getMentor()) && !p.getUUID().equals(od.getMentor()))
            return fail(p, "Rendez-vous impossible", "Seulement entre un parrain et son filleul.");
        long now = System.currentTimeMillis();
        // Ordering the UUIDs makes the key identical whichever side sets the meeting.
        String pairKey = p.getUUID().compareTo(otherId) < 0
                ? p.getUUID() + "|" + otherId : otherId + "|" + p.getUUID();
        Long lastSet = LAST_MEETING.get(pairKey);
        if (lastSet != null && now - lastSet < MEETING_COOLDOWN)
            return fail(p, "Patiente un peu", "Un rendez-vous toutes les 30 secondes.");
        // Rescheduling with the same partner is allowed; a future meeting with someone else blocks
        // either side.
        if (d.getMentorship().meetingAt > now && !otherId.equals(d.getMentorship().meetingWith))
            return fail(p, "Rendez-vous deja prevu", "Avec " + d.getMentorship().meetingName
                    + " : attends qu'il soit passe.");
        if (od.getMentorship().meetingAt > now && !p.getUUID().equals(od.getMentorship().meetingWith))
            return fail(p, "Rendez-vous impossible",
                    od.getPlayerName() + " a deja un rendez-vous prevu.");
        LAST_MEETING.put(pairKey, now);
        // The delay is clamped to 5..2880 minutes. Example: 1 becomes 5 and 5000 becomes 2880 (48
        // hours).
        int min = Math.max(5, Math.min(2880, minutes));
        long at = now + min * 60_000L;
        // Both rows get the same time, each naming the other player, with the reminder stage
        // reset.
        setMeeting(d.getMentorship(), at, otherId, od.getPlayerName());
        setMeeting(od.getMentorship(), at, p.getUUID(), p.getName().getString());
        if (db.get(otherId) == null) db.savePlayerData(od);     // ligne hors-ligne sinon jamais sauvee
        // The displayed hour uses the ritual time zone.
        String hour = HOUR.format(Instant.ofEpochMilli(at).atZone(PARIS));
        SocialToasts.show(p, "\ud83d\udcc5", "Rendez-vous avec " + od.getPlayerName(),
                "A " + hour + " \u00b7 rappel 5 min avant", COLOR, true);
        ServerPlayer op = p.server.getPlayerList().getPlayer(otherId);
        if (op != null) {
            SocialToasts.show(op, "\ud83d\udcc5", "Rendez-vous avec " + p.getName().getString(),
                    "A " + hour + " \u00b7 rappel 5 min avant", COLOR, true);
            sendState(op, false);
        }
        sendState(p, false);
        return true;
    }

    /**
     * Resetting meetingStage lets the five-minute reminder fire again for a rescheduled meeting.
     */
    private static void setMeeting(Mentorship m, long at, UUID with, String name) {
        m.meetingAt = at;
        m.meetingWith = with;
        m.meetingName = name == null ? "" : name;
        m.meetingStage = 0;
    }

    /**
     * Runs every second for online players with a meeting set. It sends the reminder once within
     * the last five minutes, then an "it's time" notice and clears the meeting.
     */
    private static void meetingTick(ServerPlayer p, Mentorship m, long now) {
        // This branch is reached only when the player was offline at the meeting time and logs in
        // more than 30 minutes later; the meeting is then dropped silently.
        if (now > m.meetingAt + 30 * 60_000L) {    // rendez-vous depasse de 30 min : oublie
            m.meetingAt = 0;
            m.meetingWith = null;
            return;
        }
        if (m.meetingStage == 0 && now >= m.meetingAt - 5 * 60_000L && now < m.meetingAt) {
            m.meetingStage = 1;
            SocialToasts.show(p, "\ud83d\udcc5", "Rendez-vous dans 5 min",
                    "Avec " + m.meetingName, COLOR, true);
        } else if (now >= m.meetingAt) {
            ServerPlayer other = m.meetingWith != null
                    ? p.server.getPlayerList().getPlayer(m.meetingWith) : null;
            SocialToasts.show(p, "\ud83d\udcc5", "C'est l'heure du rendez-vous !",
                    m.meetingName + (other != null ? " est en ligne" : " n'est pas encore la"),
                    COLOR, true);
            m.meetingAt = 0;
            m.meetingWith = null;
            sendState(p, false);
        }
    }

    // ============================================================
    // Reseau & vue (onglet « Parrainage »)
    // ============================================================

    public static void onAction(ServerPlayer p, int op, UUID target, int arg) {
        // Maps the client's opcodes to the entry points. arg is used as minutes for op 6 and as a
        // yes or no flag (non-zero means helped) for op 7; unknown opcodes do nothing.
        switch (op) {
            case 0 -> sendState(p, false);
            case 1 -> choose(p, target);
            case 2 -> answerRequest(p, target, true);
            case 3 -> answerRequest(p, target, false);
            case 4 -> join(p);
            case 5 -> leave(p);
            case 6 -> meeting(p, target, arg);
            case 7 -> answer(p, arg != 0);
            case 8 -> openOffers(p);
            case 9 -> cancel(p);
            default -> {
            }
        }
    }

    /** Ouvre la liste des parrains proposes (au plus une fois toutes les 2 s). */
    public static void openOffers(ServerPlayer p) {
        // Opening the list sends the full state with offers computed (open = 1).
        long now = System.currentTimeMillis();
        Long last = LAST_OFFERS.get(p.getUUID());
        if (last != null && now - last < OFFERS_COOLDOWN) return;   // clic double / spam
        LAST_OFFERS.put(p.getUUID(), now);
        sendState(p, true);
    }

    /** Null si le joueur peut choisir un parrain, sinon la raison en clair. */
    static String godchildBlock(PlayerRankData kd, PlayerRankData md) {
        // Registered mentors cannot be mentees, and only players under 600 active minutes qualify.
        // A null mentor row skips the reverse check, as sendState does.
        if (kd.getMentorship().registered)
            return "Les parrains du registre ne prennent pas de parrain.";
        if (kd.getStat(StatType.ACTIVE_PLAYTIME_MINUTES) >= NEWCOMER_MAX_MIN)
            return "Le parrainage est pour les nouveaux (moins de 10 h de jeu).";
        // Blocks a reversed pair: the chosen mentor already has this player as mentor.
        if (md != null && kd.getPlayerUuid().equals(md.getMentor()))
            return "Ce joueur est ton filleul.";
        return null;
    }

    /** Filleul en attente chez ce parrain, retrouve par son nom. */
    public static UUID requestFrom(UUID mentor, String name) {
        // Linear scan over pending requests; returns the first match, or null.
        for (Request r : REQUESTS.values())
            if (r.mentor().equals(mentor) && r.menteeName().equalsIgnoreCase(name))
                return r.mentee();
        return null;
    }

    /** Noms des filleuls ayant demande ce parrain. */
    public static List<String> requestNames(UUID mentor) {
        // Names of mentees with a pending request to this mentor, in the map's iteration order.
        List<String> out = new ArrayList<>();
        for (Request r : REQUESTS.values())
            if (r.mentor().equals(mentor)) out.add(r.menteeName());
        return out;
    }

    /**
     * true selects open = 1, which makes sendState include the offers list.
     */
    public static void sendState(ServerPlayer p, boolean offers) {
        sendState(p, offers ? 1 : 0);
    }

    public static void sendState(ServerPlayer p, int open) {
        RanksDatabase db = Ranks.getDatabase();
        // Nothing is sent until the player's rank data is loaded.
        PlayerRankData d = db != null && p != null ? db.get(p.getUUID()) : null;
        if (d == null) return;
        MinecraftServer server = p.server;
        long now = System.currentTimeMillis();
        Mentorship m = d.getMentorship();

        List<MentorStatePacket.Kid> kids = new ArrayList<>();
        // At most 8 godchildren are listed, walking the entry list from its end. For each: online
        // flag, whole days since the stored time, and active hours (activeMin / 60) when the
        // godchild's row is loaded, otherwise 0.
        List<Map.Entry<UUID, Long>> all = new ArrayList<>(m.godchildren.entrySet());
        for (int i = all.size() - 1; i >= 0 && kids.size() < 8; i--) {
            UUID id = all.get(i).getKey();
            PlayerRankData kd = db.get(id);
            kids.add(new MentorStatePacket.Kid(id,
                    kd != null ? kd.getPlayerName() : nameOf(id),
                    server.getPlayerList().getPlayer(id) != null,
                    (int) ((now - all.get(i).getValue()) / DAY),
                    kd != null ? kd.getMentorship().activeMin / 60 : 0));
        }
        List<MentorStatePacket.Req> incoming = new ArrayList<>();
        String outgoing = "";
        // Incoming requests carry whole seconds left before expiry. outgoing holds at most one
        // name, since requests are keyed by mentee.
        for (Request r : REQUESTS.values()) {
            if (r.mentor().equals(p.getUUID()))
                incoming.add(new MentorStatePacket.Req(r.mentee(), r.menteeName(),
                        (int) ((r.expiresAt() - now) / 1000)));
            if (r.mentee().equals(p.getUUID())) outgoing = r.mentorName();
        }

        UUID mentor = d.getMentor();
        // A mentor can still be chosen with no link, an unstarted link or no change used yet, and
        // only while the player qualifies as a newcomer.
        boolean canChange = (mentor == null || m.since <= 0 || m.changes < 1)
                && godchildBlock(d, null) == null;
        String block = joinBlock(d, now);
        // Offers are computed only when the list is being opened and choosing is allowed, avoiding
        // the registry scan on every refresh.
        List<MentorStatePacket.Offer> offers = open == 1 && canChange
                ? offersFor(p, d) : List.of();

        PacketDistributor.sendToPlayer(p, new MentorStatePacket(
                d.getRestPoints(), voyagerDaysThisWeek(d),
                WeeklyCounters.currentWeekId()
                        .equals(d.getVoyagerStampedWeek()),
                m.registered, block == null ? "" : block,
                m.activeGodchildren(now, ACTIVE_WINDOW), MAX_KIDS,
                kids, incoming, mentor, mentor != null ? nameOf(mentor) : "",
                mentor != null && server.getPlayerList().getPlayer(mentor) != null,
                m.since > 0 ? (int) ((now - m.since) / DAY) : 0, canChange, outgoing,
                m.j7Asked && !m.j7Answered, m.meetingAt, m.meetingName, offers, open));
    }

    /** Jours Voyageur de la semaine en cours (0 si le compteur date d'une autre semaine). */
    private static int voyagerDaysThisWeek(PlayerRankData d) {
        // The stored day count applies only while its week id equals the current one; any older
        // week counts as 0.
        return WeeklyCounters.currentWeekId()
                .equals(d.getVoyagerWeek()) ? d.getVoyagerDays() : 0;
    }

    // ============================================================
    // Utilitaires
    // ============================================================

    static boolean fail(ServerPlayer p, String title, String reason) {
        // Shows an error toast and returns false, so callers can end with return fail(...).
        SocialToasts.error(p, title, reason);
        return false;
    }

    static MutableComponent button(String label, ChatFormatting color, String command, String hover) {
        // Bold clickable chat text that runs the command as the clicking player and shows hover
        // text.
        return Component.literal(label).withStyle(st -> st.withColor(color).withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.literal(hover))));
    }

    /** Nom d'un joueur : donnees chargees > instantane du registre > cache de profils. */
    static String nameOf(UUID id) {
        // Looks up the name in order: live row, non-empty registry snapshot, server profile cache,
        // and "?" when all fail or the id is null.
        if (id == null) return "?";
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(id) : null;
        if (d != null) return d.getPlayerName();
        Entry en = REGISTRY.get(id);
        if (en != null && !en.name.isEmpty()) return en.name;
        MinecraftServer s = Ranks.getServer();
        if (s != null && s.getProfileCache() != null) {
            Optional<GameProfile> prof = s.getProfileCache().get(id);
            if (prof.isPresent()) return prof.get().getName();
        }
        return "?";
    }

    /** Index du grade « rescape » par id, 2 a defaut. */
    private static int rescapeIndex() {
        GradeLoader gl = Ranks.getGradeLoader();
        // Falls back to index 2 when no grade loader is available or no grade has the id rescape.
        int i = gl != null ? gl.getGradeIndexById("rescape") : -1;
        return i >= 0 ? i : 2;
    }

    /** Nom du bourg de l'equipe FTB du joueur, ou vide (jamais d'exception). */
    static String villageOf(UUID player) {
        // Returns the first non-blank bourg name owned by the player's FTB team; a missing mod,
        // team or registry, or any error thrown, yields an empty string.
        try {
            if (!ModList.get().isLoaded("ftbteams")) return "";
            UUID team = FtbClaims.teamOf(player);
            BourgRegistry reg = BourgRegistry.get();
            if (team == null || reg == null) return "";
            for (Bourg b : reg.ofTeam(team))
                if (b.name != null && !b.name.isBlank()) return b.name;
        } catch (Throwable ignored) {
        }
        return "";
    }
}
