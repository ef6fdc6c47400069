package com.solvinix.onboarding;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvinix.Ranks;
import com.solvinix.data.EventReward;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.StatType;
import com.solvinix.events.EventRewards;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Le didacticiel interactif (le « Guide de Ranks ») : le client déroule le guide,
 * le serveur retient qui l'a vu, comment (sauté, terminé, laissé en chemin), à
 * quelle étape et à quelle version.
 * <p>
 * Le guide n'est proposé qu'aux joueurs de moins de {@link #MAX_MINUTES} minutes
 * de jeu actif. Un guide laissé en chemin se reprend à son étape tant que le
 * joueur a moins de {@link #RESUME_MINUTES} minutes de jeu actif. Un guide vu à
 * une version antérieure à {@link #VERSION} est reproposé. Le terminer donne le
 * badge {@link #BADGE}, une seule fois.
 */
@EventBusSubscriber(modid = "ranks")
public final class Tutorial {

    /**
     * RESUME + step, with MAX_STEP 31, gives at most 63. The resume range therefore fits in a byte
     * and stays clear of states 0..3.
     */
    public static final byte NONE = 0;
    public static final byte OFFER = 1;
    public static final byte SEEN = 2;
    /** Vu à une version antérieure du didacticiel : on repropose. */
    public static final byte UPDATED = 3;
    /** Base de l'état de reprise : l'état envoyé vaut RESUME + étape. */
    public static final byte RESUME = 32;
    /** Issue : guide sauté. */
    public static final int SKIPPED = 1;
    /** Issue : écouté tout du long. */
    public static final int DONE = 2;
    /** Issue : laissé en chemin, reprenable. */
    public static final int PAUSED = 3;
    /** Issue : simple confirmation d'un guide déjà vu. */
    public static final int NOTED = 4;
    /** Version du didacticiel : monte quand le contenu bouge. */
    public static final int VERSION = 2;
    /** Le badge décroché en terminant le guide. */
    public static final String BADGE = "didacticiel";

    /** La porte : au-delà de ce temps de jeu actif (minutes), le guide n'est plus proposé. */
    private static final int MAX_MINUTES = 3 * 60;

    /** Plafond de la reprise, en minutes de jeu actif. */
    private static final int RESUME_MINUTES = 360;

    /** Dernière étape du guide. */
    public static final int MAX_STEP = 31;

    /** Anti-abus : au plus un rapport par joueur et par seconde. */
    private static final long RATE_MS = 1000L;

    private Tutorial() {}

    private record Entry(int outcome, int step, long at, int version) {}

    /**
     * Keyed by player UUID. A PAUSED entry does not count as seen.
     */
    private static final Map<UUID, Entry> SEEN_BY = new HashMap<>();
    /** Dernier rapport accepté par joueur, pour l'anti-abus. */
    private static final Map<UUID, Long> LAST = new HashMap<>();
    private static Path file;

    /**
     * Both maps are emptied at start and at stop, so nothing carries over between server runs in
     * the same process. HIGH priority runs this before normal-priority listeners of the same
     * event.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onServerStarted(ServerStartedEvent e) {
        SEEN_BY.clear();
        LAST.clear();
        file = OnboardingIo.file(e.getServer(), "didacticiel.json");
        load(OnboardingIo.read(file));
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent e) {
        SEEN_BY.clear();
        LAST.clear();
        file = null;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Dropping the entry at logout lets a player who logs back in report at once.
        LAST.remove(e.getEntity().getUUID());
    }

    /** L'état du didacticiel pour un joueur. */
    public static byte stateFor(ServerPlayer p) {
        if (p == null) return NONE;
        Entry en = SEEN_BY.get(p.getUUID());
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db == null ? null : db.get(p.getUUID());
        if (en != null) {
            if (en.outcome() == PAUSED) {
                // Reprise à l'étape tant que le plafond n'est pas atteint, sinon considéré vu.
                boolean fresh = d != null && d.getStat(StatType.ACTIVE_PLAYTIME_MINUTES) < RESUME_MINUTES;
                // A guide paused at step 5 is sent as 37. Without player data, a paused guide
                // counts as seen.
                return fresh ? (byte) (RESUME + Math.min(MAX_STEP, en.step())) : SEEN;
            }
            // Vu à une version plus ancienne : on repropose.
            return en.version() < VERSION ? UPDATED : SEEN;
        }
        // A player with no entry is offered the guide only under MAX_MINUTES (180), while a paused
        // guide resumes up to 360.
        if (d != null && d.getStat(StatType.ACTIVE_PLAYTIME_MINUTES) < MAX_MINUTES) {
            // Proposé si une carte Premiers pas est ouverte ou si le joueur est au rang initial.
            boolean resumable = FirstSteps.hasOpenCard(p.getUUID()) || d.getGradeIndex() <= 0;
            return resumable ? OFFER : NONE;
        }
        return NONE;
    }

    /**
     * Le rapport d'une session, encodé {@code outcome | step << 4} : le client dit
     * comment et où il s'est arrêté, le serveur l'enregistre.
     */
    static void onReport(ServerPlayer p, int arg) {
        if (p == null || file == null) return;
        // A report of PAUSED (3) at step 7 arrives as 3 | 7 << 4 = 115. Step bits above 31 clamp
        // to 31.
        int outcome = arg & 0xF;
        int step = Math.max(0, Math.min(MAX_STEP, (arg >>> 4) & 0xFF));
        // Accepted outcomes are 1 to 4, that is, SKIPPED through NOTED.
        if (outcome < OFFER || outcome > NOTED) return; // un outcome forgé ne pose rien
        long now = System.currentTimeMillis();
        Long last = LAST.get(p.getUUID());
        if (last != null && now - last < RATE_MS) return; // anti-abus
        // The time is recorded before the NOTED and PAUSED checks, so a report dropped there still
        // uses up the second.
        LAST.put(p.getUUID(), now);
        Entry old = SEEN_BY.get(p.getUUID());
        boolean seenBefore = old != null && old.outcome() != PAUSED;
        Entry next;
        if (outcome == NOTED) {
            if (!seenBefore) return; // rien à confirmer sur un vide
            next = new Entry(old.outcome(), old.step(), now, VERSION);
        } else if (outcome == PAUSED) {
            if (seenBefore) return; // un guide déjà vu ne régresse pas
            next = new Entry(PAUSED, step, now, VERSION);
        } else {
            // Un guide terminé le reste.
            int keep = old != null && old.outcome() == DONE ? DONE : outcome;
            // The step only grows over a seen entry. A guide done at 31 and then skipped at 10
            // stays DONE at 31. The step of a paused entry is not kept.
            next = new Entry(keep, Math.max(step, seenBefore ? old.step() : 0), now, VERSION);
        }
        SEEN_BY.put(p.getUUID(), next);
        save();
        // Triggered by the reported outcome, not the stored one. The badge check inside reward
        // stops a second badge.
        if (outcome == DONE) reward(p);
        Ranks.LOGGER.debug("[didacticiel] {} outcome {} at step {}",
                p.getName().getString(), outcome, step);
        FirstSteps.sync(p, -1, false);
    }

    /** Donne le badge {@link #BADGE} à la fin du guide, une seule fois. */
    private static void reward(ServerPlayer p) {
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db == null ? null : db.get(p.getUUID());
        if (d == null || p.getServer() == null) return;
        if (d.getEventBadges().getOrDefault(BADGE, 0) > 0) return; // déjà décroché
        EventReward r = new EventReward();
        r.badge = BADGE;
        EventRewards.grant(p.getServer(), p.getUUID(), r, "Guide de Ranks termine");
        Ranks.LOGGER.info("[didacticiel] {} finished the guide: badge {}",
                p.getName().getString(), BADGE);
    }

    private static void load(JsonObject root) {
        JsonObject players = root.has("players") && root.get("players").isJsonObject()
                ? root.getAsJsonObject("players") : new JsonObject();
        for (Map.Entry<String, JsonElement> en : players.entrySet()) {
            UUID id = OnboardingIo.uuid(en.getKey());
            if (id == null || !en.getValue().isJsonObject()) continue;
            JsonObject o = en.getValue().getAsJsonObject();
            // Tout état inconnu est lu comme « sauté ».
            String state = OnboardingIo.str(o, "state", "");
            // Both "skipped" and any unknown state load as SKIPPED, which matches the three states
            // save writes.
            int outcome = "done".equals(state) ? DONE : "paused".equals(state) ? PAUSED : SKIPPED;
            int step = Math.max(0, Math.min(MAX_STEP, OnboardingIo.num(o, "step", 0)));
            // Une entrée sans version date de la première version du guide.
            int version = Math.max(1, OnboardingIo.num(o, "v", 1));
            SEEN_BY.put(id, new Entry(outcome, step, OnboardingIo.lng(o, "at", 0L), version));
        }
        Ranks.LOGGER.info("[didacticiel] {} player(s) already saw the guide", SEEN_BY.size());
    }

    private static void save() {
        if (file == null) return;
        JsonObject players = new JsonObject();
        for (Map.Entry<UUID, Entry> en : SEEN_BY.entrySet()) {
            Entry e = en.getValue();
            JsonObject o = new JsonObject();
            o.addProperty("state", e.outcome() == DONE ? "done"
                    : e.outcome() == PAUSED ? "paused" : "skipped");
            o.addProperty("step", e.step());
            o.addProperty("at", e.at());
            o.addProperty("v", e.version());
            players.add(en.getKey().toString(), o);
        }
        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        root.add("players", players);
        OnboardingIo.write(file, root);
    }
}
