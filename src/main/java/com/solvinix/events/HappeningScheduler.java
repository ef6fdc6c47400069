package com.solvinix.events;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.EventRegistry;
import com.solvinix.data.EventReward;
import com.solvinix.data.GameEvent;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.economy.EconomyJournal;
import com.solvinix.events.ritual.RitualService;
import com.solvinix.moderation.StaffAudit;
import com.solvinix.network.CompassPacket;
import com.solvinix.network.FxBurstPacket;
import com.solvinix.network.HudGuidePacket;
import com.solvinix.network.RaceCoursePacket;
import com.solvinix.network.RequestDeathDetailPacket;
import com.solvinix.town.TownRegister;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Planification et résolution automatique des happenings. Le planificateur remplit une file d'annonces
 * programmées sur un intervalle ; à l'heure prévue, le happening ANNONCE passe ACTIVE (base et cible
 * choisies), puis est résolu à la fin. Un seul actif à la fois.
 *
 * 4 types : {@link #KIND_CACHE} cache (premier arrivé) ; {@link #KIND_RALLY} rassemblement (tous près
 * de la balise à la fin) ; {@link #KIND_GLOBAL} aurore mondiale (tous les connectés, sans zone) ;
 * {@link #KIND_RACE} course à checkpoints (premier à toutes les valider). Les cibles restent bornées
 * à la zone de travail.
 */
public final class HappeningScheduler {
    public static final String KIND_CACHE = "cache";
    public static final String KIND_RALLY = "rally";
    public static final String KIND_GLOBAL = "global";
    public static final String KIND_RACE = "race";
    /** Kind des inaugurations de village (evenements planifies). */
    public static final String KIND_INAUGURATION = "inauguration";

    private HappeningScheduler() {}

    /**
     * Order matters: enabledKinds and kindChoices list kinds in this order.
     */
    private static final String[] KINDS = {KIND_CACHE, KIND_RALLY, KIND_GLOBAL, KIND_RACE};
    private static final Random RNG = new Random();

    /** Tracé de course par happening de course (serveur). Clé = id d'évènement, hors registre persistant. */
    private static final Map<UUID, RaceCourse> raceCourses = new HashMap<>();
    /** Progression par coureur : index du prochain checkpoint. */
    private static final Map<UUID, Map<UUID, Integer>> raceProgress = new HashMap<>();
    /** Annonces dont le rappel a 5 min / 1 min a deja ete envoye. */
    private static final Set<UUID> reminded5 = new HashSet<>();
    private static final Set<UUID> reminded1 = new HashSet<>();
    /** Inscrits figes au lancement (« tu viens »), par evenement. */
    private static final Map<UUID, Set<UUID>> eventVoters = new HashMap<>();
    /** Dernier palier de décompte envoyé pour l'évènement (évite les doublons à la même seconde). */
    private static final Map<UUID, Integer> countdownSent = new HashMap<>();

    /** {@code true} si le kind est l'un des 4 types de happening integres. */
    public static boolean isBuiltInKind(String kind) {
        if (kind == null) return false;
        for (String k : KINDS) if (k.equals(kind)) return true;
        return false;
    }

    /** Un happening est executable si son kind est integre ET active dans la config. */
    private static boolean runnableKind(RanksConfig cfg, String kind) {
        // The config is checked after the kind, so a missing config makes every kind unrunnable.
        return isBuiltInKind(kind) && cfg != null && cfg.isHappeningKindEnabled(kind);
    }

    /** Retrouve un evenement live par id (null si introuvable). */
    private static GameEvent find(EventRegistry reg, UUID id) {
        for (GameEvent e : reg.all()) if (e.id.equals(id)) return e;
        return null;
    }

    /** Difficultes d'un happening ; elles multiplient la recompense du gagnant via {@link #winnerReward}. */
    private static final String[] DIFFICULTIES = {"facile", "normal", "difficile", "cauchemar"};

    /** Libelles francais de {@link #DIFFICULTIES} (meme index). */
    private static final String[] DIFF_LABELS = {"Facile", "Normal", "Difficile", "Cauchemar"};

    /** Couleur de l'ecusson de difficulte, de la plus douce a la plus rude. */
    private static final ChatFormatting[] DIFF_COLORS = {
            ChatFormatting.GREEN, ChatFormatting.YELLOW, ChatFormatting.GOLD, ChatFormatting.DARK_RED};

    /** Multiplicateur de recompense du gagnant, par difficulte. */
    private static final double[] DIFF_REWARD = {0.75, 1.0, 1.5, 2.0};

    /** Nombre de checkpoints d'une course selon la difficulte. Les balises se valident DANS L'ORDRE,
     *  donc un saut direct a l'arrivee ne coche rien. */
    private static final int[] DIFF_RACE_CHECKPOINTS = {5, 8, 11, 15};

    /** Facteur de longueur d'etape selon la difficulte : plus le mode est dur, plus les etapes sont courtes. */
    private static final double[] DIFF_RACE_LEG = {1.15, 1.0, 0.88, 0.75};

    /** Detail d'une difficulte pour l'apercu : parcours pour une course, puis multiplicateur de recompense. */
    public static String difficultyInfo(GameEvent e, int index) {
        // The index is clamped to the table. For example, 7 becomes "cauchemar", and -1 becomes
        // "facile".
        int i = Math.max(0, Math.min(DIFFICULTIES.length - 1, index));
        if (KIND_RACE.equals(e.kind)) return raceDetail(i) + " · Recompense x" + fmtMult(DIFF_REWARD[i]);
        return "Recompense x" + fmtMult(DIFF_REWARD[i]);
    }

    /** Detail d'une course pour une difficulte : nombre de checkpoints, longueur d'etape et longueur totale. */
    private static String raceDetail(int i) {
        int n = DIFF_RACE_CHECKPOINTS[i];
        long leg = Math.round(raceLeg(i));
        // The total is rounded to 50 blocks. Example: 8 checkpoints × 120 blocks = 960, which
        // becomes 950.
        return n + " checkpoints · etapes ~" + leg + " blocs (~" + Math.round(n * leg / 50.0) * 50 + " blocs en tout)";
    }

    /** Resume de toutes les difficultes pour l'intro de course : "Facile 5 · Normal 8 · …". */
    private static String raceCountsText() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < DIFF_RACE_CHECKPOINTS.length; i++) {
            if (i > 0) sb.append(" · ");
            sb.append(DIFF_LABELS[i]).append(' ').append(DIFF_RACE_CHECKPOINTS[i]);
        }
        return sb.toString();
    }

    /** Longueur de base d'un segment de course (blocs), calculee depuis la DUREE du happening : ~4,8
     *  blocs par minute, bornee entre 60 et 200. */
    private static double raceBaseLeg() {
        RanksConfig cfg = Ranks.getConfig();
        // The 5 minute floor is applied after the race factor. Example: a 25 minute base gives 25
        // × 4.8 = 120 blocks. Below about 12.5 minutes the result is 60, and above about 41.7
        // minutes it is 200.
        double minutes = Math.max(5.0,
                (cfg != null ? cfg.getHappeningDurationMinutes() : 25) * kindDurationFactor(KIND_RACE));
        return Math.max(60.0, Math.min(200.0, minutes * 4.8));
    }

    /** Longueur reelle d'un segment pour une difficulte : modulee par {@link #DIFF_RACE_LEG}, plancher
     *  a 40 blocs. */
    private static double raceLeg(int diff) {
        // Example with a 120 block base: "facile" 138, "normal" 120, "difficile" 105.6,
        // "cauchemar" 90.
        return Math.max(40.0, raceBaseLeg() * DIFF_RACE_LEG[diff]);
    }

    /** Rayon d'un checkpoint : moitie du rayon de happening, borne entre 6 et 12 blocs. */
    private static double raceRadius(RanksConfig cfg) {
        double r = cfg != null ? cfg.getHappeningRadius() : 20d;
        // Example: radius 20 gives 10, radius 8 gives the floor of 6, and radius 30 gives the cap
        // of 12.
        return Math.max(6.0, Math.min(12.0, r * 0.5));
    }

    /** Index dans {@link #DIFFICULTIES} (defaut 1 = normal si inconnu). */
    private static int diffIndex(String id) {
        for (int i = 0; i < DIFFICULTIES.length; i++) if (DIFFICULTIES[i].equals(id)) return i;
        // Null or unrecognised ids fall back to "normal".
        return 1;
    }

    /** Libelle francais d'une difficulte (valeur serveur → joueur). */
    public static String difficultyLabel(String id) { return DIFF_LABELS[diffIndex(id)]; }

    /** Multiplicateur de recompense de la difficulte du happening. */
    private static double rewardMult(GameEvent e) { return DIFF_REWARD[diffIndex(e.difficulty)]; }

    /** Facteur de duree par kind : rassemblement plus court, aurore plus longue. */
    private static double kindDurationFactor(String kind) {
        return switch (kind) {
            case KIND_RALLY -> 0.75;   // se rassembler : assez court
            case KIND_GLOBAL -> 1.25;  // rester connecte longtemps = assez long
            default -> 1.0;            // cache/course : comme la base
        };
    }

    /** Duree d'un happening, duree de base ajustee au kind. Plancher 5 min. */
    private static long durationMs(RanksConfig cfg, GameEvent e) {
        double minutes = cfg.getHappeningDurationMinutes() * kindDurationFactor(e.kind);
        // The 5 minute floor applies after the kind factor. Example: a rally on a 25 minute base
        // gives 18.75 min, which is 1 125 000 ms.
        return Math.round(Math.max(5.0, minutes) * 60_000d);
    }

    /** Affiche un multiplicateur sans zeros inutiles (1,3 au lieu de 1,30). */
    private static String fmtMult(double v) {
        String s = String.format(java.util.Locale.FRENCH, "%.2f", v);
        // French formatting uses a comma. "1,00" becomes "1", "1,50" becomes "1,5", and "0,75"
        // stays as is.
        if (s.contains(",")) s = s.replaceAll("0+$", "").replaceAll(",$", "");
        return s;
    }

    // ---- Autodifficulte : d'apres les joueurs impliques ---------------------------------------------------

    /** Poids d'un joueur (phase 1-10) : 1 + (phase-1) × phase-weight(config). */
    private static double playerWeight(RanksConfig cfg, int phase) {
        // The phase is clamped to 1..10. Example with a phase weight of 0.5: phase 10 weighs 1 + 9
        // × 0.5 = 5.5, and phase 1 always weighs 1.
        return 1.0 + (Math.max(1, Math.min(10, phase)) - 1) * cfg.getHappeningAutoDifficultyPhaseWeight();
    }

    /** Phase reelle d'un joueur EN LIGNE (plancher 1). */
    private static int onlinePhase(ServerPlayer p) {
        RanksDatabase db = Ranks.getDatabase();
        int ph = db == null ? 0 : Ranks.realPhase(db.get(p.getUUID()));
        // Without a database, or below phase 1, a player counts as phase 1.
        return Math.max(1, ph);
    }

    /** Calcul d'autodifficulte. {@code launch=true} : n'inclut QUE les inscrits encore EN LIGNE.
     *  {@code launch=false} : apercu d'agenda, inscrits (phase figee si absents) + connectes non AFK.
     *  Tableau {idx de difficulte, nbInscrits, nbAutres, phaseMoyenneX10, scoreX10}. */
    private static int[] autoDifficulty(GameEvent e, boolean launch) {
        RanksConfig cfg = Ranks.getConfig();
        MinecraftServer server = Ranks.getServer();
        if (cfg == null) return new int[]{1, 0, 0, 0, 0};
        double score = 0;
        int subs = 0, others = 0, phaseSum = 0;
        for (var en : e.subscribers.entrySet()) {
            ServerPlayer online = server == null ? null : server.getPlayerList().getPlayer(en.getKey());
            if (launch && online == null) continue;
            // Connecte : phase live. Absent (agenda seulement) : phase figee a l'inscription.
            int ph = online != null ? onlinePhase(online) : Math.max(1, en.getValue() == null ? 1 : en.getValue());
            score += playerWeight(cfg, ph); phaseSum += ph; subs++;
        }
        double ow = cfg.getHappeningAutoDifficultyOthersWeight();
        // Others count only when their weight is above 0. Subscribers are skipped here so they are
        // not counted twice, and AFK players add nothing.
        if (server != null && ow > 0) for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (e.subscribers.containsKey(p.getUUID()) || afk(p)) continue;              // AFK ne compte pas
            int ph = onlinePhase(p);
            score += playerWeight(cfg, ph) * ow; phaseSum += ph; others++;
        }
        double[] t = cfg.getHappeningAutoDifficultyThresholds();
        // Thresholds are tested from the highest down and need at least three entries. Example
        // with thresholds {3, 6, 10}: score 7 gives 2 ("difficile"), and score 2 gives 0.
        int idx = score >= t[2] ? 3 : score >= t[1] ? 2 : score >= t[0] ? 1 : 0;
        int n = subs + others;
        // Average phase ×10, rounded. Phases 3 and 4 give 35, shown as "3,5". With nobody counted,
        // it gives 0.
        return new int[]{idx, subs, others, n == 0 ? 0 : Math.round(phaseSum * 10f / n), (int) Math.round(score * 10)};
    }

    /** Difficulte prevue d'un happening : calculee en direct tant qu'il est annonce, figee ensuite.
     *  "normal" pour un evenement qui n'est pas un happening. */
    public static String forecastDifficulty(GameEvent e) {
        if (e.type != GameEvent.Type.HAPPENING) return "normal";
        if (e.state != GameEvent.State.ANNOUNCED)
            return e.difficulty == null ? "normal" : e.difficulty;
        // Computed live on every call while the event is announced, so the forecast follows who is
        // online.
        return DIFFICULTIES[autoDifficulty(e, false)[0]];
    }

    /** Base de l'autodifficulte (voir {@link #basisText}) : en direct tant qu'il est annonce, figee ensuite. */
    public static String difficultyBasis(GameEvent e) {
        if (e.type != GameEvent.Type.HAPPENING) return "";
        if (e.state != GameEvent.State.ANNOUNCED)
            return e.difficultyBasis == null ? "" : e.difficultyBasis;
        return basisText(autoDifficulty(e, false));
    }

    /** Resume d'une autodifficulte : « N inscrit(s) + M autres en ligne · phase moy. X,Y » ou
     *  « personne d'inscrit ni en ligne ». */
    private static String basisText(int[] a) {
        if (a[1] + a[2] == 0) return "personne d'inscrit ni en ligne";
        return a[1] + " inscrit" + (a[1] > 1 ? "s" : "") + " + " + a[2] + " autre" + (a[2] > 1 ? "s" : "")
                + " en ligne · phase moy. " + (a[3] / 10) + (a[3] % 10 == 0 ? "" : "," + (a[3] % 10));
    }

    /** Bascule l'inscription d'un joueur a un evenement ANNONCE (Agenda, touche R). Retourne si le joueur
     *  est desormais inscrit, et affiche une carte toast. Au plus 500 inscrits. */
    public static boolean toggleSubscribe(ServerPlayer p, UUID eventId) {
        EventRegistry reg = Ranks.getEvents();
        GameEvent e = reg == null || eventId == null ? null : reg.get(eventId);
        if (e == null || e.state != GameEvent.State.ANNOUNCED) {
            RanksPopups.toast(p, RanksPopups.Toast.of(RanksPopups.itemIcon("minecraft:clock"),
                    Component.literal("Inscription fermee"), grey("Cet evenement a deja commence ou n'existe plus"),
                    0x6E7787).ticks(70));
            return false;
        }
        boolean now;
        if (e.subscribers.remove(p.getUUID()) != null) {
            now = false;
        } else {
            // The 500 cap applies only when adding, so unsubscribing is always possible.
            if (e.subscribers.size() >= 500) {
                RanksPopups.toast(p, RanksPopups.Toast.of(EventStaging.iconOf(e),
                        Component.literal("Complet"), grey("Plus de place pour s'inscrire a « "
                                + (e.title == null ? "" : e.title) + " »"), 0x6E7787).ticks(70));
                return false;
            }
            // The phase is frozen at subscription and used for the agenda forecast while the
            // player is offline.
            e.subscribers.put(p.getUUID(), onlinePhase(p));  // phase figee a l'inscription
            now = true;
        }
        // Any toggle marks the registry dirty, since subscribers live on the persisted event.
        reg.markDirty();
        String title = e.title == null ? "" : e.title;
        int n = e.subscribers.size();
        RanksPopups.toast(p, RanksPopups.Toast.of(EventStaging.iconOf(e),
                now ? col("Tu viens : " + title, 0x6FE36F) : grey("Desinscrit : " + title),
                grey(now ? "Rappels 5 min et 1 min avant · " + n + " inscrit(s)" : n + " inscrit(s)"),
                EventStaging.colorOf(e.kind)).ticks(70));
        return now;
    }

    /** Resout les subscribers en ligne d'un evenement (pour les rappels). */
    private static List<ServerPlayer> onlineSubscribers(MinecraftServer server, GameEvent e) {
        List<ServerPlayer> out = new ArrayList<>();
        for (UUID u : e.subscribers.keySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p != null) out.add(p);
        }
        return out;
    }

    /** Copie des inscrits d'un evenement. */
    private static Set<UUID> subscribersOf(GameEvent e) {
        // The copy stays fixed when subscriptions change later.
        return new HashSet<>(e.subscribers.keySet());
    }

    /** Rappels « tu viens » avant depart : a 5 min puis 1 min, distincts du decompte des 10 dernieres s. */
    private static void remindScheduled(MinecraftServer server, GameEvent e, long now) {
        // Only announced events with at least one subscriber get reminders.
        if (e.state != GameEvent.State.ANNOUNCED) return;
        if (e.subscribers.isEmpty()) return;
        long left = e.startAt - now;
        if (left <= 0) return;
        // The 1 minute band is tested first, so an event first seen under 60 s away skips the 5
        // minute reminder. Each set keeps one reminder per event id.
        if (left <= 60_000L) {
            if (reminded1.add(e.id)) remindSubscribers(server, e, "1 min");
        } else if (left <= 300_000L) {
            if (reminded5.add(e.id)) remindSubscribers(server, e, "5 min");
        }
    }

    /** Carte de rappel + son pour les subscribers en ligne. */
    private static void remindSubscribers(MinecraftServer server, GameEvent e, String when) {
        List<ServerPlayer> subs = onlineSubscribers(server, e);
        if (subs.isEmpty()) return;
        RanksPopups.toast(subs, RanksPopups.Toast.of(EventStaging.iconOf(e),
                col(e.title == null ? "" : e.title, 0xEEF1F6),
                col("Tu viens · ", 0x6FE36F).append(grey("commence dans " + when)),
                EventStaging.colorOf(e.kind)).ticks(140).right("✔ inscrit"));
        for (ServerPlayer p : subs)
            p.playNotifySound(SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.MASTER, 0.7f, 1.2f);
    }

    // =============================================================
    // Historique des evenements
    // =============================================================

    /** Enregistre l'issue d'un evenement (réussite/échec, résumé, gagnants, MVP) pour l'historique. */
    private static void recordResult(MinecraftServer server, GameEvent e, boolean success, String summary,
                                     List<ServerPlayer> winners, UUID mvp) {
        e.success = success;
        e.resultKnown = true;
        // endAt is pulled back to now when an event ends early, so the history shows the real end.
        e.endAt = Math.min(e.endAt, System.currentTimeMillis());
        e.result = summary == null ? "" : summary;
        e.winnersLabel = winnerNames(winners);
        String name = "";
        if (mvp != null) {
            // A disconnected MVP's name comes from offline data. If neither source has it, the
            // name stays empty.
            ServerPlayer p = server == null ? null : server.getPlayerList().getPlayer(mvp);
            if (p != null) name = p.getName().getString();
            else {
                // Gagnant déconnecté : on retrouve son nom depuis ses données hors ligne.
                RanksDatabase db = Ranks.getDatabase();
                PlayerRankData d = db == null ? null : db.loadOffline(mvp);
                if (d != null && d.getPlayerName() != null) name = d.getPlayerName();
            }
        }
        e.mvpName = name;
        EventRegistry reg = Ranks.getEvents();
        if (reg != null) reg.markDirty();
    }

    // =============================================================
    // Bonus de groupe
    // =============================================================

    /** Multiplicateur de groupe à {@code participants} joueurs : 1 + 0,15 × (n-1), plafonné à 2. */
    private static double groupMult(int participants) {
        // Examples: 1 player gives 1.0, 4 give 1.45, 7 give 1.9, and 8 or more are capped at 2.0.
        return Math.min(2.0, 1.0 + 0.15 * Math.max(0, participants - 1));
    }

    /** Verse la récompense du GAGNANT à chaque membre du groupe, réputation multipliée par le bonus de groupe.
     *  Réutilise {@link #winnerReward} (multiplicateur de difficulté) puis le bonus de participants. */
    private static void grantGroup(MinecraftServer server, GameEvent e, List<ServerPlayer> group,
                                   String badge, String reason) {
        if (group.isEmpty()) return;
        double mult = groupMult(group.size());
        for (ServerPlayer p : group) {
            // A fresh reward is built per member, so the group multiplier never compounds. Each
            // call also notes the badge on the event.
            EventReward r = winnerReward(e, badge);
            // Example: base 15 at "difficile" ×1.5 gives 22.5, rounded to 23. With 4 players ×1.45
            // that is 33.35, rounded to 33.
            r.reputation = (int) Math.round(r.reputation * mult);
            EventRewards.grant(server, p.getUUID(), r, reason, e.id.toString());
        }
        // The group bonus is announced only for 2 or more players.
        if (group.size() >= 2) {
            announce(server, String.format(Locale.FRENCH,
                    "🤝 Bonus de groupe ×%.2f (%d joueurs) — plus vous etes, plus ca rapporte !", mult, group.size()));
            // Affiche le bonus appliqué à chaque membre du groupe.
            Component bonus = col(String.format(Locale.FRENCH, "groupe ×%.2f", mult), 0x8AF0FF);
            for (ServerPlayer p : group) RanksPopups.rewards(p, reason, 0, 0, bonus);
        }
    }

    // =============================================================
    // Boucle minute : file + depart d'activation
    // =============================================================

    /** Liste (ordonnee) les kinds demarrables depuis la config (ordre de {@link #KINDS}). */
    private static List<String> enabledKinds(RanksConfig cfg) {
        List<String> enabled = new ArrayList<>();
        for (String kind : KINDS) if (cfg.isHappeningKindEnabled(kind)) enabled.add(kind);
        return enabled;
    }

    /** Appele CHAQUE MINUTE : remplit la file programmee, rappelle avant le depart, active a l'heure. */
    public static void tickMinute(MinecraftServer server) {
        RanksConfig cfg = Ranks.getConfig();
        EventRegistry reg = Ranks.getEvents();
        if (cfg == null || reg == null) return;
        // Pruning runs first, and rituals run before the auto check, so both keep working with the
        // auto queue turned off.
        pruneHappenings(reg);
        // Les rituels tournent meme si l'auto-generation est coupee.
        RitualService.tickMinute(server);
        if (!cfg.isHappeningEnabled()) return; // auto desactive
        List<String> kinds = enabledKinds(cfg);
        if (kinds.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Minutes times a long literal gives a long, so large intervals do not overflow int.
        long interval = cfg.getHappeningIntervalMinutes() * 60_000L;

        // The queue is filled before the pending event is read. While auto mode is on and a kind
        // is enabled, a pending event therefore exists whenever the queue size is 1 or more.
        fillQueue(server, cfg, reg, now);

        GameEvent pending = pendingAnnounced(reg);
        if (pending == null) return;

        // The 1 minute band is tested first. An announcement first seen with under 60 s left gets
        // only the 1 minute reminder, never the 5 minute one. Subscribers get their own reminder,
        // while cardOthers leaves them out.
        if (now < pending.startAt) {
            // Rappels chat + cartes a 5 min puis 1 min avant le depart.
            long left = pending.startAt - now;
            if (left <= 60_000L) {
                if (reminded1.add(pending.id)) {
                    announce(server, "⏳ « " + pending.title + " » commence dans 1 minute !");
                    cardOthers(server, pending, Component.literal(pending.title),
                            grey("Commence dans 1 min · rejoins la zone"), "1 min");
                    remindSubscribers(server, pending, "1 min");   // rappel joueurs inscrits
                }
            } else if (left <= 300_000L) {
                if (reminded5.add(pending.id)) {
                    announce(server, "⏳ « " + pending.title + " » commence dans 5 minutes"
                            + " — rejoignez-vous, preparez-vous !");
                    int subs = pending.subscribers.size();
                    cardOthers(server, pending, Component.literal(pending.title),
                            grey("Preparez-vous · ").append(col(subs > 0 ? subs + " inscrit(s)" : "« Je viens »",
                                    0xEEF1F6)).append(grey(" : Agenda (R)")), "5 min");
                    HudGuidePacket.agendaAll(server);   // relance « touche R » sur les connectes
                    remindSubscribers(server, pending, "5 min");   // rappel joueurs inscrits
                }
            }
            return;
        }
        // Depart atteint : on lance s'il y a assez de joueurs actifs (non AFK) et aucun happening en cours,
        // sinon on decale d'un intervalle.
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        // The launch needs at least one player online, enough non-AFK players, and no happening
        // already active. Otherwise the pending event moves to one interval from now, not from its
        // planned start.
        if (players.isEmpty() || activeCount(players) < cfg.getHappeningMinPlayers()
                || countActiveHappenings(reg) > 0) {
            reschedule(reg, cfg, pending, now + interval);
            return;
        }
        // The player list is passed as an immutable snapshot, so joins or leaves during activation
        // do not change base selection.
        activate(server, cfg, reg, pending, List.copyOf(players));
        // The queue is topped up again because the activated event no longer counts as announced.
        fillQueue(server, cfg, reg, now);
    }

    /** Purge les happenings annonces qui ne peuvent plus s'executer (auto coupee ou kind desactive/inconnu)
     *  et archive ceux en cours d'un kind inconnu. Remet aussi {@code nextHappeningAt} a 0 si l'auto est
     *  desactivee. Idempotent. */
    public static void pruneHappenings(EventRegistry reg) {
        RanksConfig cfg = Ranks.getConfig();
        boolean auto = cfg != null && cfg.isHappeningEnabled();
        boolean changed = false;
        // The loop iterates a copy because reg.remove changes the registry.
        for (GameEvent pe : new ArrayList<GameEvent>(reg.all())) {
            if (pe.type != GameEvent.Type.HAPPENING || pe.state == GameEvent.State.ARCHIVED) continue;
            if (pe.state == GameEvent.State.ANNOUNCED) {
                // Annonce non executable : l'effacer entierement pour qu'elle ne reste pas dans la file.
                if (!auto || !runnableKind(cfg, pe.kind)) {
                    reg.remove(pe.id);
                    reminded5.remove(pe.id);
                    reminded1.remove(pe.id);
                    countdownSent.remove(pe.id);
                    changed = true;
                }
                continue;
            }
            // Happening en cours d'un kind inconnu : l'archiver en echec, en gardant l'entree.
            if (!isBuiltInKind(pe.kind)) {
                pe.state = GameEvent.State.ARCHIVED;
                pe.success = false;
                pe.resultKnown = true;
                if (pe.result == null || pe.result.isEmpty()) pe.result = "Evenement retire";
                changed = true;
            }
        }
        // Resets the admin "next event" time when auto mode is off.
        if (!auto && reg.getNextHappeningAt() != 0L) {
            reg.setNextHappeningAt(0L);
            changed = true;
        }
        if (changed) reg.markDirty();
    }

    /** Garantit {@code queueSize} annonces a venir, espacees de {@code interval}, a la suite de la derniere. */
    private static void fillQueue(MinecraftServer server, RanksConfig cfg, EventRegistry reg, long now) {
        if (!cfg.isHappeningEnabled() || enabledKinds(cfg).isEmpty()) return;
        long interval = cfg.getHappeningIntervalMinutes() * 60_000L;
        List<GameEvent> pending = new ArrayList<>();
        for (GameEvent e : reg.all()) if (e.type == GameEvent.Type.HAPPENING && e.state == GameEvent.State.ANNOUNCED) pending.add(e);
        pending.sort(java.util.Comparator.comparingLong(e -> e.startAt));
        // New entries follow the latest announced start, or now if there is none. Example:
        // interval 60 min, queue size 3, one entry at now+40 min gives new entries at now+100 and
        // now+160 min.
        long last = pending.isEmpty() ? now : Math.max(now, pending.get(pending.size() - 1).startAt);
        int created = 0;
        while (pending.size() < cfg.getHappeningQueueSize()) {
            last += interval;
            // Picks a random enabled kind. The list is never empty here because of the early
            // return at the top of fillQueue.
            GameEvent ne = createAnnounced(cfg, reg, now, last);
            pending.add(ne);
            created++;
        }
        // pending holds at least one entry here whenever the configured queue size is 1 or more.
        // The admin "next event" time is the earliest start.
        reg.setNextHappeningAt(pending.get(0).startAt);   // admin next-event = earliest
        if (created > 0) {
            reg.markDirty(); // file programmee : a faire survivre aux redemarrages
            announce(server, "📅 " + created + " happening(s) programme(s) — dis « Je viens » dans l'Agenda (R).");
            HudGuidePacket.agendaAll(server);
            // Quand plusieurs arrivent d'un coup, UNE carte en plus du message.
            if (created >= 2) {
                RanksPopups.toastAll(server, RanksPopups.Toast.of(
                        RanksPopups.itemIcon("minecraft:writable_book"),
                        Component.literal(created + " evenements programmes"),
                        grey("« Je viens » dans l'Agenda : touche R"), 0xFF9A3C));
            }
        }
    }

    /** Force le lancement d'un happening (bypass min joueurs). Consomme le pending annonce s'il est
     *  executable, SINON planifie ET lance un nouveau happening. Refuse si un happening est deja live.
     *  {@code true} si declenche. */
    public static boolean forceSpawn(MinecraftServer server) { return forceSpawn(server, ""); }

    /** Force le lancement d'un happening d'un kind precis ("" = pending executable, sinon kind active au
     *  hasard). Un pending annonce DEJA du bon kind est consomme tel quel ; faute d'un pending adequat, on
     *  planifie un nouvel evenement du kind voulu. Refuse un kind inconnu. */
    public static boolean forceSpawn(MinecraftServer server, String kind) {
        RanksConfig cfg = Ranks.getConfig();
        EventRegistry reg = Ranks.getEvents();
        if (cfg == null || reg == null) return false;
        String k = kind == null ? "" : kind;
        // An unknown kind is refused before any state changes.
        if (!k.isEmpty() && !isBuiltInKind(k)) return false;            // kind inconnu → refus
        // Lancement manuel : possible meme si le flux auto est coupe.
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        // A manual launch ignores the minimum player count and the auto flag. It still needs
        // someone online and no happening already active.
        if (players.isEmpty() || countActiveHappenings(reg) > 0) return false;
        long now = System.currentTimeMillis();

        GameEvent pending = pendingAnnounced(reg);
        // With no kind requested, the pending event is taken only if its kind is runnable. With a
        // kind requested, it is taken only if the kind matches, even when that kind is disabled in
        // the config.
        if (pending != null && (k.isEmpty() ? runnableKind(cfg, pending.kind) : k.equals(pending.kind))) {
            activate(server, cfg, reg, pending, List.copyOf(players));    // pending du bon kind → lance
        } else {
            if (k.isEmpty()) {
                List<String> kinds = enabledKinds(cfg);
                // If no kind is enabled, the pick falls back to any built-in kind, so a manual
                // launch still works with every kind turned off.
                k = kinds.isEmpty() ? KINDS[RNG.nextInt(KINDS.length)] : kinds.get(RNG.nextInt(kinds.size()));
            }
            // The new event starts now and is activated at once. Any unmatched pending event stays
            // in the queue.
            activate(server, cfg, reg, createAnnounced(cfg, reg, now, now, k), List.copyOf(players));
        }
        // fillQueue returns early when auto mode is off, so a manual launch never builds a queue
        // by itself.
        fillQueue(server, cfg, reg, now);   // re-approvisionne apres avoir consomme le pending
        return true;
    }

    /** Lignes pour le choix de kind : kind (interne), libelle, et statut demarrable ("1"/"0" selon la config). */
    public static List<String[]> kindChoices() {
        RanksConfig cfg = Ranks.getConfig();
        List<String[]> out = new ArrayList<>();
        for (String k : KINDS) {
            // A throwaway event, never added to the registry, used only to get the kind's label.
            GameEvent probe = new GameEvent(new UUID(0, 0)); probe.kind = k;
            out.add(new String[]{ k, EventStaging.kindLabel(probe), (cfg != null && cfg.isHappeningKindEnabled(k)) ? "1" : "0" });
        }
        return out;
    }

    /** Evenement-happening ANNONCE avec la date de depart la plus proche, ou {@code null}. */
    private static GameEvent pendingAnnounced(EventRegistry reg) {
        GameEvent best = null;
        for (GameEvent e : reg.all())
            if (e.type == GameEvent.Type.HAPPENING && e.state == GameEvent.State.ANNOUNCED
                    && (best == null || e.startAt < best.startAt)) best = e;
        return best;
    }

    /** Re-planifie {@code e} a {@code startAt} et met {@code nextHappeningAt}. */
    private static void reschedule(EventRegistry reg, RanksConfig cfg, GameEvent e, long startAt) {
        // Reminder and countdown flags are cleared only when the new start is more than 5 minutes
        // away, so the 5 and 1 minute reminders fire again later. A shorter delay keeps them, so
        // the same reminder is not sent twice.
        if (startAt - System.currentTimeMillis() > 300_000L) { reminded5.remove(e.id); reminded1.remove(e.id); countdownSent.remove(e.id); }
        e.startAt = startAt;
        // The end is recomputed from the new start, so the window keeps its configured length.
        e.endAt = startAt + durationMs(cfg, e);
        reg.setNextHappeningAt(startAt);
        reg.markDirty(); // decalage d'heure : a faire survivre aux redemarrages
    }

    public static void tickSecond(MinecraftServer server) {
        // Remet a zero le suivi des boussoles envoyees cette seconde.
        COMPASSED.clear();
        RanksConfig cfg = Ranks.getConfig();
        EventRegistry reg = Ranks.getEvents();
        if (reg == null || cfg == null) return;
        long now = System.currentTimeMillis();
        double radius = cfg.getHappeningRadius();

        // Launch runs before the resolution loop. A happening activated this second is therefore
        // already checked by resolve in the same pass, so a cache can be won in its first second.
        tickLaunch(server, cfg, reg, now);   // jusqu'au depart + declenchement (decompte inclus)

        // The loop works on a copy of the registry, so handlers that change events or the registry
        // do not disturb the iteration.
        for (GameEvent e : new ArrayList<>(reg.all())) {
            if (e.type == GameEvent.Type.HAPPENING) {
                if (e.state == GameEvent.State.ACTIVE) resolve(server, e, now, radius);
            } else {
                processScheduled(server, reg, e, now);   // cycle de vie d'un evenement planifie
            }
        }
        sendDirectionHints(server, reg, now, radius);
    }

    /** Avant le depart : decompte des 10-1 dernieres secondes, puis declenchement avec le quorum de joueurs. */
    private static void tickLaunch(MinecraftServer server, RanksConfig cfg, EventRegistry reg, long now) {
        // The countdown only exists with the auto queue on. Manual launches skip it.
        if (!cfg.isHappeningEnabled()) return;                 // le decompte est lie a la file auto
        GameEvent pending = pendingAnnounced(reg);
        if (pending == null) return;
        long left = pending.startAt - now;
        // Nothing happens until the start is at most 10.5 s away.
        if (left > 10_500L) return;

        if (left > 0) {
            // Seconds are rounded up. For example, 4 200 ms left gives 5, 300 ms gives 1, and 10
            // 400 ms gives 11.
            int sec = (int) Math.ceil(left / 1000.0);           // 10..1
            Integer last = countdownSent.get(pending.id);
            // Two calls can fall in the same whole second. Only a change of value sends a new
            // countdown tick.
            if (last == null || last != sec) {
                countdownSent.put(pending.id, sec);
                EventStaging.countdownTick(server, pending, sec, subscribersOf(pending));
            }
            return;
        }
        // Heure de depart atteinte : on lance si le kind est executable, qu'il y a assez de joueurs actifs
        // et qu'aucun happening n'est en cours. Sinon tickMinute decale ou pruneHappenings purge.
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        // When a condition fails, nothing happens here. tickMinute postpones by one interval, and
        // pruneHappenings removes a kind that is no longer runnable.
        if (runnableKind(cfg, pending.kind) && !players.isEmpty()
                && activeCount(players) >= cfg.getHappeningMinPlayers()
                && countActiveHappenings(reg) <= 0) {
            activate(server, cfg, reg, pending, List.copyOf(players));
            fillQueue(server, cfg, reg, now); // keep the batch topped up behind the newly-live card
        }
    }

    // =============================================================
    // Zones et boussole
    // =============================================================

    /** Rayon de la zone affichee : aucune pour l'aurore, rayon d'un checkpoint pour la course, double du
     *  rayon de happening ailleurs. */
    private static double zoneRadius(RanksConfig cfg, GameEvent e) {
        // The race radius matches the config radius. Located kinds other than races get double the
        // radius.
        if (KIND_GLOBAL.equals(e.kind)) return 0.0;   // pas de zone
        double r = cfg != null ? cfg.getHappeningRadius() : 20.0;
        return KIND_RACE.equals(e.kind) ? r : r * 2.0;
    }

    /** Synchronise la zone des evenements actifs a un joueur qui arrive. Les courses envoient LEUR tracé
     *  ({@link RaceCoursePacket}) ; le reste passe par {@link EventStaging#zoneTo}. */
    public static void syncZonesTo(ServerPlayer p) {
        RanksConfig cfg = Ranks.getConfig();
        EventRegistry reg = Ranks.getEvents();
        if (cfg == null || reg == null) return;
        for (GameEvent e : reg.all()) {
            // Unknown kinds are skipped, so no zone is sent for them.
            if (e.type != GameEvent.Type.HAPPENING || e.state != GameEvent.State.ACTIVE || !isBuiltInKind(e.kind)) continue;
            if (KIND_RACE.equals(e.kind)) sendRaceCourse(p, e);
            else EventStaging.zoneTo(p, e, zoneRadius(cfg, e));
        }
    }

    /** Envoie à UN joueur le tracé d'une course + sa progression. Sans tracé en mémoire, rien n'est envoyé. */
    private static void sendRaceCourse(ServerPlayer p, GameEvent e) {
        RaceCourse course = raceCourses.get(e.id);
        if (course == null) return;
        Map<UUID, Integer> prog = raceProgress.get(e.id);
        // A player who has validated nothing yet starts at checkpoint 0.
        int idx = prog == null ? 0 : prog.getOrDefault(p.getUUID(), 0);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
                course.packet(e.dim, EventStaging.colorOf(e.kind), idx));
    }

    /** Diffuse le tracé d'une course à TOUS les connectés. */
    private static void broadcastRaceCourse(MinecraftServer server, GameEvent e) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) sendRaceCourse(p, e);
    }

    /** Cycle de vie d'un evenement planifie avant/pendant/apres sa plage. */
    private static void processScheduled(MinecraftServer server, EventRegistry reg, GameEvent e, long now) {
        remindScheduled(server, e, now);                      // rappels « tu viens »
        com.solvinix.events.ritual.RitualService.onScheduledSecond(server, e, now);
        // Reminder flags are cleared when the event goes live, since they are no longer needed.
        if (e.state == GameEvent.State.ANNOUNCED && now >= e.startAt) {
            reminded5.remove(e.id); reminded1.remove(e.id);
            e.state = GameEvent.State.ACTIVE; reg.markDirty();
            if (isVillageCard(e)) {
                // Annonce limitée au village, jamais le broadcast global.
                RanksPopups.toast(TownRegister.villageAudience(server, e),
                        RanksPopups.Toast.of(EventStaging.iconOf(e), col(e.title, 0xFFE9A8), col("Commence maintenant !", 0xEEF1F6),
                                EventStaging.colorOf(e.kind)));
            } else {
                announce(server, "▶ « " + e.title + " » commence maintenant !");
                if (RallyEngine.isRally(e)) RallyEngine.onStart(server, e);
                else cardAll(server, e, col(e.title, 0xFFE9A8), col("Commence maintenant !", 0xEEF1F6), "");
            }
            // Subscribers hear the horn even for village inaugurations.
            for (ServerPlayer sp : onlineSubscribers(server, e))
                sp.playNotifySound(SoundEvents.RAID_HORN.value(), SoundSource.MASTER, 0.8f, 1.0f);
        } else if (e.state == GameEvent.State.ACTIVE && now < e.endAt) {
            // Le rassemblement est gere par RallyEngine ; les autres accumulent de la presence.
            if (!RallyEngine.isRally(e)) trackPresence(server, reg, e);
        } else if (e.state == GameEvent.State.ACTIVE && now >= e.endAt) {
            // Fin : archive l'evenement comme participation.
            e.state = GameEvent.State.ARCHIVED; reg.markDirty();
            e.success = true; e.resultKnown = true;
            e.result = e.participants.size() + " participant(s)";
            if (e.reward != null && e.reward.badge != null) e.noteBadge(e.reward.badge);
            // Rallies return before the presence filter. Their participant list is used
            // unfiltered, and RallyEngine handles their rewards.
            if (RallyEngine.isRally(e)) {
                // Rassemblement : RallyEngine clot et recompense.
                RallyEngine.onEnd(server, e);
                com.solvinix.events.ritual.RitualService.onScheduledEnded(server, e);
                return;
            }
            long need = presenceRequiredMs(e);
            // Anyone whose accumulated presence is below the required time is dropped before the
            // result is written and rewards are paid.
            e.participants.removeIf(u -> e.presence.getOrDefault(u, 0L) < need);
            e.result = e.participants.size() + " participant(s)";
            com.solvinix.events.ritual.RitualService.onScheduledEnded(server, e);
            // Recompense de participation aux participants retenus (presence suffisante).
            if (e.reward != null && !e.reward.isEmpty() && !e.participants.isEmpty()) {
                for (UUID u : e.participants)
                    EventRewards.grant(server, u, e.reward, "participation a « " + e.title + " »");
                // Tirage de caisses d'armure pour les participants.
                ArmorCrateService.rollParticipants(server, e.participants, null, "participation a « " + e.title + " »");
            }
            // The audit entry is written whenever the reward is non-empty, even with zero
            // participants.
            if (e.reward != null && !e.reward.isEmpty()) {
                String creator = e.createdBy == null ? "Systeme" : RequestDeathDetailPacket.nameOf(e.createdBy);
                StaffAudit.record(e.createdBy, creator, null, "", "event_reward",
                        "« " + e.title + " » : " + e.reward.label() + " -> " + e.participants.size() + " participant(s)", "system");
            }
            if (!isVillageCard(e))
                announce(server, "⏹ « " + e.title + " » est termine. Merci aux " + e.participants.size() + " participant(s) !");
            // Carte de FIN aux participants en ligne : nom de l'evenement + remerciement.
            List<ServerPlayer> part = new ArrayList<>();
            // Offline participants already got their reward by UUID above. Only online ones get
            // the end card.
            for (UUID u : e.participants) { ServerPlayer pp = server.getPlayerList().getPlayer(u); if (pp != null) part.add(pp); }
            RanksPopups.toast(part, RanksPopups.Toast.of(EventStaging.iconOf(e),
                    col("Termine", 0xEEF1F6).append(grey(" · " + e.title)),
                    grey("Merci aux " + e.participants.size() + " participant(s) !"), 0xFFD24A).summary());
        }
    }

    /** Presence requise (ms) pour qu'un joueur compte comme participant : moitie de la plage, au moins 5 min,
     *  bornee par config. */
    public static long presenceRequiredMs(GameEvent e) {
        RanksConfig cfg = Ranks.getConfig();
        long cap = (cfg != null ? cfg.getEventPresenceMinutes() : 30) * 60_000L;
        // Half the window, at least 5 min, capped by config. Examples with cap 30: a 60 min window
        // needs 30 min, 20 min needs 10 min, 6 min needs 5 min, and 2 h needs 30 min. The cap
        // applies last, so a cap below 5 min wins over the floor.
        return Math.min(cap, Math.max(5 * 60_000L, Math.max(0L, e.endAt - e.startAt) / 2));
    }

    /** Incremente la presence (1 s par seconde passee dans la zone) et valide les nouveaux participants
     *  au seuil. */
    private static void trackPresence(MinecraftServer server, EventRegistry reg, GameEvent e) {
        ServerLevel level = Ranks.levelByDim(e.dim);
        if (level == null) return;
        long need = presenceRequiredMs(e);
        // The presence zone is a fixed 64 blocks, independent of the configured happening radius.
        double r2 = 64.0 * 64.0;          // zone de presence : 64 blocs
        com.solvinix.tracking.AfkDetector afk = Ranks.getAfkDetector();
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator()) continue;                                 // spectateur : ne participe pas
            if (p.distanceToSqr(e.x, e.y, e.z) > r2) continue;
            if (afk != null && afk.isAfkForEvents(p.getUUID())) continue;   // AFK : ne comble pas la presence
            UUID id = p.getUUID();
            // At most 2000 players are tracked. Newcomers beyond that are ignored, while players
            // already tracked keep accumulating.
            if (!e.presence.containsKey(id) && e.presence.size() >= 2000) continue;
            // Adds 1000 ms per call, which assumes one call per second.
            long t = e.presence.merge(id, 1000L, Long::sum);
            // Marks dirty once every 30 s of presence per player.
            if (t % 30_000L == 0) reg.markDirty();                         // persiste la presence avancee
            // add returns true only once, so the validation message and ledger entry are sent a
            // single time per player.
            if (t >= need && e.participants.add(id)) {
                if (!isVillageCard(e)) com.solvinix.tracking.ActivityLedger.onEventTaken(id, e.id);
                reg.markDirty();
                RanksPopups.log(p,
                        net.minecraft.network.chat.Component.literal("[Evenements] ").withStyle(net.minecraft.ChatFormatting.GOLD)
                                .append(net.minecraft.network.chat.Component.literal("Participation validee a « " + e.title + " » : reste jusqu'a la fin pour la recompense.")
                                        .withStyle(net.minecraft.ChatFormatting.GREEN)));
            }
        }
    }

    /** Objectif en cours d'un happening actif, en une ligne ("" sinon). */
    public static String liveObjective(GameEvent e) {
        if (e.type != GameEvent.Type.HAPPENING || e.state != GameEvent.State.ACTIVE) return "";
        return switch (e.kind) {
            case KIND_RACE -> {
                RaceCourse c = raceCourses.get(e.id);
                yield c != null ? "🏁 " + c.size() + " balises a franchir dans l'ordre" : "";
            }
            case KIND_CACHE -> "📦 Le premier a atteindre la cache l'emporte";
            case KIND_RALLY -> "📍 Soyez dans la zone a la fin";
            case KIND_GLOBAL -> "✦ Restez connectes jusqu'a la fin";
            default -> "";
        };
    }

    /** Nombre de joueurs actifs (non AFK) concernes EN CE MOMENT par un happening : tous pour l'aurore,
     *  sinon les interesses ({@link EventStaging#interested}). Hors happening : participants retenus. */
    public static int liveParticipants(GameEvent e) {
        MinecraftServer server = Ranks.getServer();
        if (e.type != GameEvent.Type.HAPPENING || server == null) return e.participants.size();
        Set<UUID> subs = eventVoters.getOrDefault(e.id, java.util.Set.of());
        int n = 0;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (afk(p)) continue;
            if (KIND_GLOBAL.equals(e.kind) || EventStaging.interested(p, e, subs)) n++;
        }
        return n;
    }

    /** Progression 0..1 de la plage d'un happening à {@code now} (0 = départ, 1 = fenêtre close). */
    public static float elapsed(GameEvent e, long now) {
        long span = e.endAt - e.startAt;
        // A window of zero or negative length counts as not started.
        if (span <= 0) return 0f;
        // Example: in a 30 minute window, 15 minutes in gives 0.5. Before the start gives 0, and
        // after the end gives 1.
        return Math.max(0f, Math.min(1f, (float) (now - e.startAt) / span));
    }

    /** Nombre d'évènements HAPPENING actifs. */
    private static int countActiveHappenings(EventRegistry reg) {
        int n = 0;
        for (GameEvent e : reg.all())
            if (e.type == GameEvent.Type.HAPPENING && e.state == GameEvent.State.ACTIVE) n++;
        return n;
    }

    // =============================================================
    // Creation / resolution
    // =============================================================

    /** Cree un happening ANNONCE de kind active au hasard demarrant a {@code startAt}. */
    private static GameEvent createAnnounced(RanksConfig cfg, EventRegistry reg, long now, long startAt) {
        List<String> kinds = enabledKinds(cfg);
        return createAnnounced(cfg, reg, now, startAt, kinds.get(RNG.nextInt(kinds.size())));
    }

    /** Cree un happening ANNONCE du {@code kind} demande. */
    private static GameEvent createAnnounced(RanksConfig cfg, EventRegistry reg, long now, long startAt, String kind) {
        GameEvent e = new GameEvent(UUID.randomUUID());
        e.type = GameEvent.Type.HAPPENING;
        e.kind = kind;
        e.createdAt = now;
        e.startAt = startAt;
        // Difficulte provisoire (neutre) ; l'autodifficulte reelle est calculee a l'ACTIVATION.
        e.difficulty = "normal";
        // endAt is set now so the agenda shows a correct length. Activation recomputes it from the
        // real start.
        e.endAt = startAt + durationMs(cfg, e);   // durée reelle dès la creation (affichage agenda correct)
        e.state = GameEvent.State.ANNOUNCED;
        e.reward = rep(cfg.getHappeningReputationReward());
        applyPresentation(e);
        reg.add(e);
        reg.markDirty(); // entree de la file programmee : doit survivre au redemarrage
        return e;
    }

    /** Titre, description et icone selon le kind (cache par defaut). */
    private static void applyPresentation(GameEvent e) {
        // The default branch covers the cache kind and any other kind.
        switch (e.kind) {
            default -> {
                e.title = "Cache de ravitaillement";
                e.description = "Une cache va apparaitre ! Le PREMIER joueur a l'atteindre remporte la recompense.";
                e.iconItem = "minecraft:chest";
            }
            case KIND_RALLY -> {
                e.title = "Rassemblement";
                e.description = "Rejoignez la balise ! Tous les joueurs presents a la fin seront recompenses.";
                e.iconItem = "minecraft:beacon";
            }
            case KIND_GLOBAL -> {
                e.title = "Aurore boreale";
                e.description = "Une fenetre festive : restez connectes jusqu'a la fin pour etre recompenses !";
                e.iconItem = "minecraft:nether_star";
            }
            case KIND_RACE -> {
                e.title = "Course a checkpoints";
                e.description = "Franchis les balises dans l'ordre, le plus vite possible ! Checkpoints selon la difficulte : "
                        + raceCountsText() + ".";
                e.iconItem = "minecraft:firework_rocket";
            }
        }
    }

    /** AU MOMENT voulu : fige la difficulte, choisit la base et la cible, active et annonce. */
    private static void activate(MinecraftServer server, RanksConfig cfg, EventRegistry reg,
                                 GameEvent e, List<ServerPlayer> players) {
        long now = System.currentTimeMillis();
        // startAt becomes the actual launch time, which may be later than planned after a
        // postponement.
        e.startAt = now; // depart reel
        // Inscrits figes au lancement, meme s'ils se deconnectent ensuite.
        eventVoters.put(e.id, subscribersOf(e));
        countdownSent.remove(e.id);
        // Autodifficulte d'apres les joueurs impliques, figee maintenant.
        int[] auto = autoDifficulty(e, true);
        e.difficulty = DIFFICULTIES[auto[0]];
        e.difficultyBasis = basisText(auto);           // de quoi elle depend (affichage agenda)
        // Base = joueur actif du groupe le plus dense ; dimension = celle de la base.
        ServerPlayer base = pickBase(players);
        // pickBase gets the non-empty snapshot every caller passes, so base always points to a
        // player here.
        ServerLevel lvl = base.serverLevel();
        e.dim = lvl.dimension().location().toString();
        // Chrono resynchronise au DEPART reel.
        e.endAt = now + durationMs(cfg, e);
        e.state = GameEvent.State.ACTIVE;
        announce(server, "🎚 Difficulte automatique : " + difficultyLabel(e.difficulty) + " (" + e.difficultyBasis + ")");
        announce(server, "⏱ Duree : " + ((e.endAt - now) / 60_000L) + " min.");
        switch (e.kind) {
            case KIND_GLOBAL -> { e.x = 0; e.y = 0; e.z = 0; } // pas de cible de zone
            case KIND_RACE -> {
                // Tracé propre à la difficulté : nombre de checkpoints + longueur d'étape
                // ({@link #DIFF_RACE_CHECKPOINTS}/{@link #DIFF_RACE_LEG}).
                int di = diffIndex(e.difficulty);
                RaceCourse course = RaceCourse.plan(e.id, base.getX(), base.getY(), base.getZ(),
                        DIFF_RACE_CHECKPOINTS[di], raceLeg(di), raceRadius(cfg), zoneHalf());
                // Points that cannot be fitted now are left for resolveRace, which retries them
                // each second.
                course.fitNow(lvl, 0);
                course.fitPending(lvl);
                raceCourses.put(e.id, course);
                raceProgress.put(e.id, new HashMap<>());
                // Point d'entree du tracé dans GameEvent.
                double[] first = course.pts[0];
                // The event position is the first checkpoint. Launch coordinates, the entry point
                // and the monument all use this point.
                e.x = first[0]; e.y = first[1]; e.z = first[2];
                e.description = "Franchis les " + course.size() + " balises dans l'ordre (" + difficultyLabel(e.difficulty)
                        + ", ~" + (Math.round(course.length() / 50.0) * 50) + " blocs) ! Le plus rapide a toutes les valider gagne.";
            }
            case KIND_RALLY -> placeEvent(lvl, e, randomNear(base, 30, 60)); // proche de la base
            default -> placeEvent(lvl, e, randomNear(base, 30, 90));         // cache : un peu plus loin
        }
        reg.markDirty(); // depart reel + chrono resynchro : persistant
        // Saved immediately rather than only marked dirty.
        reg.save();
        announceSpawn(server, e);
        EventStaging.launchTitles(server, e, eventVoters.get(e.id));
        // Races send their own course instead of a circular zone.
        if (KIND_RACE.equals(e.kind)) broadcastRaceCourse(server, e); else EventStaging.zoneStart(e, zoneRadius(cfg, e));
    }

    private static String fmtWhen(long ms) {
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("EEEE dd/MM 'a' HH:mm", Locale.FRENCH));
    }

    /** Point a {@code min..max} (XZ, par axe) de {@code base}, CONTRAINT a ±{@link #zoneHalf()}. */
    private static int[] randomNear(ServerPlayer base, int min, int max) {
        // The offset per axis is drawn from [-max, max-1]. Values closer than min are pushed out
        // to ±min, and 0 goes to +min. Example with 30..90: -12 becomes -30. Clamping to the zone
        // afterwards can bring a point near the edge closer than min.
        int range = max;
        int dx = RNG.nextInt(range * 2) - range, dz = RNG.nextInt(range * 2) - range;
        if (Math.abs(dx) < min) dx = dx < 0 ? -min : min;
        if (Math.abs(dz) < min) dz = dz < 0 ? -min : min;
        // Casting the player position truncates toward zero before the offset is added.
        return new int[]{ clampToZone((int) base.getX() + dx), clampToZone((int) base.getZ() + dz) };
    }

    /** Demi-côté de la zone de travail (config). */
    private static int zoneHalf() {
        RanksConfig cfg = Ranks.getConfig();
        return cfg != null ? cfg.getHappeningZoneRadius() : 2500;
    }

    private static int clampToZone(int v) {
        int half = zoneHalf();
        // Example with half 2500: 2710 becomes 2500, and -3000 becomes -2500.
        return Math.max(-half, Math.min(half, v));
    }

    /** Choisit la base : le joueur ayant le plus de voisins a 120 blocs (departage aleatoire), parmi les
     *  joueurs dans la zone et actifs depuis moins de 2 min ; a defaut, on elargit. */
    private static ServerPlayer pickBase(List<ServerPlayer> players) {
        int half = zoneHalf();
        long now = System.currentTimeMillis();
        // D'abord les joueurs vivants dans la zone de travail ; pool vide → repli sur tous.
        List<ServerPlayer> inZone = new ArrayList<>();
        // Only living non-spectators inside the zone are kept. If none qualify, the pool falls
        // back to every player, spectators included.
        for (ServerPlayer p : players)
            if (!p.isSpectator() && p.isAlive() && Math.abs(p.getX()) <= half && Math.abs(p.getZ()) <= half)
                inZone.add(p);
        List<ServerPlayer> pool = inZone.isEmpty() ? new ArrayList<>(players) : inZone;
        // Puis les joueurs actifs recemment (120 s), s'il y en a.
        List<ServerPlayer> awake = new ArrayList<>();
        com.solvinix.tracking.AfkDetector afkDet = Ranks.getAfkDetector();
        // When AFK gating is on, the detector decides activity. Otherwise the player's last action
        // within 120 s decides.
        boolean strict = afkDet != null && Ranks.getConfig() != null
                && Ranks.getConfig().getActivity().afkGatesEvents();
        for (ServerPlayer p : pool) {
            boolean active = strict
                    ? afkDet.activeWithin(p.getUUID(), 120)
                    : now - p.getLastActionTime() < 120_000L;
            if (active) awake.add(p);
        }
        // If nobody is active, the wider pool is kept, so some base is still chosen.
        if (!awake.isEmpty()) pool = awake;
        ServerPlayer best = null;
        int bestScore = -1;
        List<ServerPlayer> shuffled = new ArrayList<>(pool);
        // Shuffling before a strict greater-than comparison makes ties go to a random player
        // instead of list order.
        Collections.shuffle(shuffled, RNG);                      // tie-break aleatoire
        for (ServerPlayer p : shuffled) {
            int score = 0;
            for (ServerPlayer o : pool)
                if (o != p && o.level() == p.level() && o.distanceToSqr(p) <= 120.0 * 120.0) score++; // voisins a 120 blocs
            if (score > bestScore) { bestScore = score; best = p; }     // le plus entoure gagne
        }
        return best != null ? best : players.get(RNG.nextInt(players.size()));
    }

    /** Pose la balise d'un happening en surface a {@code xz}. */
    private static void placeEvent(ServerLevel lvl, GameEvent e, int[] xz) {
        BlockPos spot = EventSpawns.surfaceSpot(lvl, xz[0], xz[1], 10);
        // Adding 0.5 centres the target on the block.
        e.x = spot.getX() + 0.5;
        e.y = spot.getY();   // surface : la boussole guide juste au-dessus du sol
        e.z = spot.getZ() + 0.5;
        EventSpawns.keep(lvl, e.id, e.x, e.z, 2);
    }

    /** Donne au gagnant de la cache le butin configure ("item*nombre") ; au sol si l'inventaire est plein. */
    private static void giveCacheLoot(ServerPlayer winner) {
        RanksConfig cfg = Ranks.getConfig();
        if (cfg == null) return;
        for (String entry : cfg.getHappeningCacheLoot()) {
            try {
                String[] parts = entry.split("\\*");
                String itemId = parts[0].trim();
                // Entries look like "item*count", and the count is clamped to 1..64. Example:
                // "*100" gives 64, "*0" gives 1, and a missing count gives 1. A malformed entry
                // falls into the catch and is skipped, while the rest continue.
                int count = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 1;
                ResourceLocation rl = ResourceLocation.tryParse(itemId);
                if (rl == null) continue;
                Item item = BuiltInRegistries.ITEM.get(rl);
                if (item != null && item != Items.AIR) {
                    ItemStack stack = new ItemStack(item, Math.max(1, Math.min(64, count)));
                    EconomyJournal.noteGranted("evenement", stack);
                    // If the inventory refuses the stack, it is dropped at the player instead.
                    if (!winner.getInventory().add(stack)) winner.drop(stack, false);
                }
            } catch (Exception ignored) {
                // entree de butin mal formee : ignoree
            }
        }
        // The reward popup is shown even if every loot entry was skipped.
        RanksPopups.reward(winner, "cache", RanksPopups.itemIcon("minecraft:chest"),
                col("butin dans l'inventaire", 0xFFD24A));
        EventStaging.log(winner,
                Component.literal("🎁 Le butin de la cache est dans ton inventaire !").withStyle(ChatFormatting.GOLD));
    }

    /** Annonce le lancement : ligne de chat, coordonnees et effet sur place si localise, carte par joueur
     *  et miroir Discord. */
    private static void announceSpawn(MinecraftServer server, GameEvent e) {
        MutableComponent msg = Component.literal("[Evenement] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(e.title + " ").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("normal".equals(e.difficulty) ? "" : "[" + difficultyLabel(e.difficulty) + "] ")
                        .withStyle(DIFF_COLORS[diffIndex(e.difficulty)], ChatFormatting.BOLD))
                .append(Component.literal("— ouvre l'Agenda (R)").withStyle(ChatFormatting.GRAY));
        RanksPopups.logAll(server, msg);
        HudGuidePacket.agendaAll(server);
        boolean located = !e.kind.equals(KIND_GLOBAL);
        if (located) {
            ServerLevel sl = Ranks.levelByDim(e.dim);
            if (sl != null) FxBurstPacket.sendAt(sl, e.x, e.y, e.z, "event_start", 0xFFD24A, e.title, 0);
            String coords = "📍 " + (int) e.x + ", " + (int) e.y + ", " + (int) e.z;
            RanksPopups.logAll(server, Component.literal(coords
                    + "  —  🧭 suis la boussole en haut de l'ecran : direction + distance !").withStyle(ChatFormatting.AQUA));
        }
        // At least "1 min" is shown, even with under a minute left.
        String mins = Math.max(1L, (e.endAt - System.currentTimeMillis()) / 60_000L) + " min";
        String diff = "normal".equals(e.difficulty) ? "" : difficultyLabel(e.difficulty);
        int color = EventStaging.colorOf(e.kind);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            String where = located ? EventStaging.distanceTo(p, e.dim, e.x, e.z) : "";
            String what = e.kind.equals(KIND_GLOBAL) ? "reste connecte" : where;
            MutableComponent line2 = col("C'est parti ! ", 0xEEF1F6)
                    .append(grey((what.isEmpty() ? "" : what + " · ") + mins));
            RanksPopups.toast(p, RanksPopups.Toast.of(EventStaging.iconOf(e), Component.literal(e.title), line2, color)
                    .right(diff).ticks(140));
        }
        mirrorDiscord("➜ " + e.title + " a commence !");
    }

    /** Joueurs ayant deja recu une boussole d'evenement cette seconde. */
    private static final Set<UUID> COMPASSED = new HashSet<>();

    /**
     * Reports whether this player already received an event compass during the current second,
     * based on the set cleared at the start of tickSecond.
     */
    public static boolean compassedThisSecond(UUID player) {
        return COMPASSED.contains(player);
    }

    private static void compass(ServerPlayer p, CompassPacket pkt) {
        PacketDistributor.sendToPlayer(p, pkt);
        COMPASSED.add(p.getUUID());
    }

    /** Pousse chaque seconde la boussole des happenings localises aux joueurs de la meme dimension ; pour
     *  une course, les deux prochains checkpoints du joueur. */
    private static void sendDirectionHints(MinecraftServer server, EventRegistry reg, long now, double detectRadius) {
        for (GameEvent e : reg.all()) {
            if (e.type != GameEvent.Type.HAPPENING || e.state != GameEvent.State.ACTIVE || !isBuiltInKind(e.kind)) continue;
            // The aurora has no location, so it gets no compass.
            if (e.kind.equals(KIND_GLOBAL)) continue;
            { // cache/rally/course
                int color = EventStaging.colorOf(e.kind);
                String diff = "normal".equals(e.difficulty) ? "" : "  ·  " + difficultyLabel(e.difficulty);
                String tail = "  ·  " + shortRemaining(e.endAt - now) + diff;
                // Consigne affichee quand on est a portee, selon le kind.
                String near = switch (e.kind) {
                    case KIND_RALLY -> "Tu es dans la zone : reste jusqu'a la fin !";
                    case KIND_RACE -> "Valide le checkpoint !";
                    default -> "Tu y es presque : fonce sur la cache !";
                };
                RaceCourse course = e.kind.equals(KIND_RACE) ? raceCourses.get(e.id) : null;
                double[][] pts = course != null ? course.pts : null;
                Map<UUID, Integer> prog = e.kind.equals(KIND_RACE) ? raceProgress.get(e.id) : null;
                for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                    // The compass is sent only to players in the event's dimension.
                    if (!p.level().dimension().location().toString().equals(e.dim)) continue;
                    String label = e.title;
                    float nearR = (float) detectRadius;
                    double[] xyz; int[] cols;
                    if (pts != null && prog != null) {
                        // 2 prochains checkpoints : le joueur voit le virage a venir. Reduit en fin de course.
                        int idx = Math.min(pts.length - 1, prog.getOrDefault(p.getUUID(), 0));
                        int m = Math.min(2, pts.length - idx);
                        xyz = new double[m * 3];
                        cols = new int[m];
                        for (int k = 0; k < m; k++) {
                            xyz[k * 3] = pts[idx + k][0]; xyz[k * 3 + 1] = pts[idx + k][1]; xyz[k * 3 + 2] = pts[idx + k][2];
                            cols[k] = k == 0 ? color : 0x1F5F7A;   // cible vive, suite attenuee
                        }
                        label = (idx == pts.length - 1 ? "Arrivee " : "Checkpoint ") + (idx + 1) + "/" + pts.length;
                        // Near this point, the "close" hint uses the checkpoint radius instead of
                        // the happening radius.
                        nearR = (float) course.radius;
                    } else { xyz = new double[]{e.x, e.y, e.z}; cols = new int[]{color}; }
                    compass(p, new CompassPacket(e.dim, xyz, cols, 0,
                            col(label, light(color, 0.35f)),
                            grey(tail), col(near, 0x6FE36F), nearR));
                }
            }
        }
    }

    /** Durée m:ss d'un temps de course (« 1:24 »). */
    private static String clock(long ms) {
        long sec = Math.max(0L, ms) / 1000L;
        // Examples: 84 000 ms gives "1:24", and 3 725 000 ms gives "62:05", since hours are not
        // split out.
        return (sec / 60) + ":" + String.format("%02d", sec % 60);
    }

    /** Temps restant court (« 1h 5min », « 12min », « 40s »). */
    private static String shortRemaining(long ms) {
        if (ms < 0L) ms = 0L;
        long s = ms / 1000L;
        long h = s / 3600L;
        long m = s % 3600L / 60L;
        long sec = s % 60L;
        // Examples: 3 900 000 ms gives "1h 5min", 720 000 ms gives "12min", and 59 999 ms gives
        // "59s". Negative values show "0s".
        if (h > 0L) return h + "h " + m + "min";
        if (m > 0L) return m + "min";
        return sec + "s";
    }

    /** Eclaircit une couleur (0xRRGGBB) vers le blanc de fraction f (texte lisible sur fond sombre). */
    private static int light(int rgb, float f) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // Each channel moves toward 255 by fraction f. Example: black at f = 0.35 gives 89 per
        // channel, which is 0x595959.
        return ((int) (r + (255 - r) * f) << 16) | ((int) (g + (255 - g) * f) << 8) | (int) (b + (255 - b) * f);
    }

    // =============================================================
    // Resolutions
    // =============================================================

    private static void resolve(MinecraftServer server, GameEvent e, long now, double radius) {
        switch (e.kind) {
            case KIND_CACHE -> resolveCache(server, e, now, radius);
            case KIND_RALLY -> {
                // A rally is resolved only at the deadline, with AFK players near the beacon
                // filtered out.
                if (now >= e.endAt) {          // joueurs actifs dans la zone a l'heure
                    List<ServerPlayer> present = active(playersNear(server, e, radius));
                    // completeWith archives the event first, so the rally is not resolved again
                    // next second.
                    completeWith(server, e, present.size() + " participant(s)", present);
                    grantGroup(server, e, present, "rassembleur", "present au rassemblement");
                    // The hidden objective needs at least 5 non-AFK players present.
                    if (present.size() >= 5)
                        secret(server, e, present, "fete", "rassemblement a 5 joueurs ou plus");
                    if (present.isEmpty()) announce(server, "Rassemblement termine : personne n'est venu.");
                }
            }
            case KIND_RACE -> resolveRace(server, e, now);
            case KIND_GLOBAL -> {              // tous les connectes actifs (pas de zone)
                if (now >= e.endAt) {
                    List<ServerPlayer> online = active(server.getPlayerList().getPlayers());
                    // The aurora completes even with nobody online. Every non-AFK player gets the
                    // winner reward.
                    completeWith(server, e, online.size() + " connecte(s)", new ArrayList<>(online));
                    for (ServerPlayer p : online)
                        EventRewards.grant(server, p.getUUID(), winnerReward(e, "noctambule"), "present a l'aurore");
                }
            }
            // Unknown kinds are archived as failures with no announcement.
            default -> expire(server, e, null); // kind inconnu : expiration silencieuse
        }
    }

    /** Cache : le premier joueur dans le rayon l'emporte (recompense + butin) ; echec a l'heure sinon. */
    private static void resolveCache(MinecraftServer server, GameEvent e, long now, double radius) {
        // The first player in list order within the radius wins. There is no AFK or spectator
        // filter, and only X and Z count.
        ServerPlayer winner = firstPlayerNear(server, e, radius);
        if (winner != null) {
            e.winner = winner.getUUID();
            long elapsed = now - e.startAt;
            completeWith(server, e, "1er arrive : " + winner.getName().getString(), List.of(winner));
            EventRewards.grant(server, winner.getUUID(), winnerReward(e, "explorateur"), "cache trouvee", e.id.toString());
            giveCacheLoot(winner);
            // The 60 s is measured from the actual launch, not from the planned start.
            if (elapsed < 60_000L) secret(server, e, List.of(winner), "flair", "cache trouvee en moins de 60 s");
        } else if (now >= e.endAt) {
            expire(server, e, "Personne n'a trouve la cache a temps.");
        }
    }

    /** Course : valide les checkpoints dans l'ordre ; le premier a les franchir tous gagne. Sans trace en
     *  memoire, la course expire simplement a l'heure. */
    private static void resolveRace(MinecraftServer server, GameEvent e, long now) {
        RaceCourse course = raceCourses.get(e.id);
        Map<UUID, Integer> prog = raceProgress.get(e.id);
        // Courses and progress live only in these static maps. If either is missing for an active
        // race, no checkpoint can be validated, and the race just expires silently at endAt.
        if (course == null || prog == null) {
            if (now >= e.endAt) expire(server, e, null);
            return;
        }
        ServerLevel lvl = Ranks.levelByDim(e.dim);
        // Checkpoints that are not yet fitted to the terrain are retried every second. When
        // fitting succeeds, the entry point moves to the new first checkpoint and the course is
        // sent again to everyone.
        if (lvl != null && !course.allFitted() && course.fitPending(lvl)) {
            // Checkpoints recales sur le terrain : point d'entree et trace a renvoyer.
            double[] first = course.pts[0];
            e.x = first[0]; e.y = first[1]; e.z = first[2];
            broadcastRaceCourse(server, e);
        }
        double[][] pts = course.pts;
        double r2 = course.radius * course.radius;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.isSpectator() || !p.level().dimension().location().toString().equals(e.dim)) continue;
            int idx = prog.getOrDefault(p.getUUID(), 0);
            // Progress counts checkpoints already validated. A player with progress equal to the
            // point count has finished and is skipped, so they can never validate twice.
            if (idx >= pts.length) continue;
            // The distance check uses only X and Z. Height is ignored, so passing above or below a
            // checkpoint still validates it.
            double dx = p.getX() - pts[idx][0], dz = p.getZ() - pts[idx][2];
            if (dx * dx + dz * dz > r2) continue;
            // At most one checkpoint is validated per player per second, and only the next one in
            // order. Standing inside a later checkpoint's radius does nothing.
            idx++;
            prog.put(p.getUUID(), idx);
            FxBurstPacket.sendAround(p, "rally_checkpoint", EventStaging.colorOf(e.kind),
                    "Checkpoint " + idx + "/" + pts.length, idx);
            PacketDistributor.sendToPlayer(p, RaceCoursePacket.progress(e.id, idx));
            // The first player to reach the full count wins. The return stops the loop, so players
            // later in the list are not checked this second. completeWith has already archived the
            // race and removed its course.
            if (idx >= pts.length) {
                e.winner = p.getUUID();
                long elapsed = now - e.startAt;
                completeWith(server, e, "gagnant : " + p.getName().getString() + " en " + clock(elapsed), List.of(p));
                EventRewards.grant(server, p.getUUID(), winnerReward(e, "pilote"), "course remportee", e.id.toString());
                // The 90 s is measured from the actual launch.
                if (elapsed < 90_000L) secret(server, e, List.of(p), "eclair", "parcours boucle en moins de 90 s");
                return;
            }
            EventStaging.log(p, Component.literal("Checkpoint " + idx + "/" + pts.length + " !").withStyle(ChatFormatting.GREEN));
            double nx = pts[idx][0] - p.getX(), nz = pts[idx][2] - p.getZ();
            RanksPopups.bannerKeyed(p, "race:" + e.id, "✔",
                    col("Checkpoint " + idx + "/" + pts.length, 0x6FE36F),
                    grey((idx == pts.length - 1 ? "Arrivee" : "Prochain") + " a "
                            + Math.round(Math.sqrt(nx * nx + nz * nz)) + " m · " + clock(now - e.startAt)),
                    EventStaging.colorOf(KIND_RACE), 50);
        }
        // This point is only reached when nobody finished this second. The race therefore expires
        // at the deadline only if no one completed it during the final pass.
        if (now >= e.endAt) expire(server, e, "Course terminee : personne n'a fini le parcours.");
    }

    /** Vrai si le joueur est AFK et que la config fait exclure les AFK des evenements. */
    private static boolean afk(ServerPlayer p) {
        com.solvinix.tracking.AfkDetector a = Ranks.getAfkDetector();
        RanksConfig cfg = Ranks.getConfig();
        // AFK counts only when the config makes AFK gate events. Otherwise nobody is treated as
        // AFK here.
        return a != null && cfg != null && cfg.getActivity().afkGatesEvents() && a.isAfk(p.getUUID());
    }

    /** Nombre de joueurs actifs (non-AFK) parmi {@code players} — sert au quorum de lancement. */
    private static int activeCount(List<ServerPlayer> players) {
        int n = 0;
        for (ServerPlayer p : players) if (!afk(p)) n++;
        return n;
    }

    /** Filtre les AFK d'une liste de joueurs. */
    private static List<ServerPlayer> active(List<ServerPlayer> players) {
        List<ServerPlayer> out = new ArrayList<>(players.size());
        for (ServerPlayer p : players) if (!afk(p)) out.add(p);
        return out;
    }

    /** Premier joueur connecte de la meme dimension dans {@code radius} (XZ) de l'evenement, ou null. */
    private static ServerPlayer firstPlayerNear(MinecraftServer server, GameEvent e, double radius) {
        double r2 = radius * radius;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.level().dimension().location().toString().equals(e.dim)) continue;
            double dx = p.getX() - e.x, dz = p.getZ() - e.z;
            if (dx * dx + dz * dz <= r2) return p;
        }
        return null;
    }

    /** Joueurs connectes de la meme dimension dans {@code radius} (XZ) de l'evenement, sans filtre AFK. */
    private static List<ServerPlayer> playersNear(MinecraftServer server, GameEvent e, double radius) {
        double r2 = radius * radius;
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.level().dimension().location().toString().equals(e.dim)) continue;
            double dx = p.getX() - e.x, dz = p.getZ() - e.z;
            if (dx * dx + dz * dz <= r2) out.add(p);
        }
        return out;
    }

    /** Cloture un happening reussi : archive, caisses d'armure, historique, recap, monument, nettoyage et
     *  annonces. Chaque happening (cache, rally, course, global) converge ici. */
    private static void completeWith(MinecraftServer server, GameEvent e, String summary, List<ServerPlayer> winners) {
        e.state = GameEvent.State.ARCHIVED;
        EventRegistry reg = Ranks.getEvents(); if (reg != null) reg.markDirty();
        // Les gagnants comptent comme ayant pris part a l'evenement.
        if (winners != null) for (ServerPlayer p : winners) com.solvinix.tracking.ActivityLedger.onEventTaken(p.getUUID(), e.id);
        // The MVP is resolved before recordResult, which stores that MVP's name.
        UUID mvp = grantArmorCrates(server, e, winners);
        recordResult(server, e, true, summary, winners, mvp);
        // The recap reads the launch voters before cleanup removes them further down.
        EventStaging.recap(server, e, summary, winners, eventVoters.getOrDefault(e.id, Set.of()));
        // Trace durable : monument sur place et honneur aux gagnants.
        com.solvinix.data.MonumentRegistry monuments = Ranks.getMonuments();
        if (monuments != null) {
            String names = winnerNames(winners);
            // The aurora has no location, so it gets no monument. The honour for winners is still
            // recorded.
            if (!KIND_GLOBAL.equals(e.kind))   // l'aurore n'a pas de lieu : pas de monument
                monuments.addMonument(server, e.dim, e.x, e.y, e.z,
                        e.title, names.isEmpty() ? summary : names, EventStaging.colorOf(e.kind));
            if (!names.isEmpty()) monuments.addHonor(server, names, e.title);
        }
        cleanup(e);
        // Reached for every successful happening, whatever its kind.
        GoalEngine.onHappeningCompleted();
        announce(server, "✔ " + e.title + " termine (" + summary + ").");
        mirrorDiscord("✔ " + e.title + " termine — " + summary);
    }

    /** Caisses d'armure pour les gagnants et le MVP (gagnant designe, ou seul gagnant). Retourne le MVP. */
    private static UUID grantArmorCrates(MinecraftServer server, GameEvent e, List<ServerPlayer> winners) {
        Set<UUID> rewarded = new LinkedHashSet<>();
        if (winners != null) for (ServerPlayer p : winners) rewarded.add(p.getUUID());
        UUID mvp = e.winner;
        // With no designated winner, a single winner becomes the MVP. Several winners and no
        // designated winner means no MVP.
        if (mvp == null && winners != null && winners.size() == 1) mvp = winners.get(0).getUUID();
        if (mvp != null) rewarded.add(mvp);
        if (rewarded.isEmpty()) return mvp;
        ArmorCrateService.onHappeningRewarded(server, mvp, rewarded, e.title);
        return mvp;
    }

    /** Liste compacte des gagnants pour l'historique (« A, B, C +2 »). */
    private static String winnerNames(List<ServerPlayer> winners) {
        if (winners == null || winners.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (ServerPlayer p : winners) {
            if (n > 0) sb.append(", ");
            sb.append(p.getName().getString());
            if (++n >= 3) break;
        }
        // Example: 5 winners gives "A, B, C +2".
        if (winners.size() > 3) sb.append(" +").append(winners.size() - 3);
        return sb.toString();
    }

    /** Revele un OBJECTIF CACHE : badge + 5 de reputation a chaque membre du groupe, avec annonce. */
    private static void secret(MinecraftServer server, GameEvent e, List<ServerPlayer> group, String badge, String label) {
        if (group == null || group.isEmpty()) return;
        com.solvinix.data.EventBadges.Badge b = com.solvinix.data.EventBadges.get(badge);
        e.noteBadge(badge);
        announce(server, "🔒 Objectif cache revele : " + label + " → badge « " + b.label() + " » pour " + winnerNames(group) + " !");
        for (ServerPlayer p : group) {
            // The hidden objective reward is a fixed 5 reputation, with no difficulty or group
            // multiplier.
            EventReward r = new EventReward(); r.reputation = 5; r.badge = badge;
            EventRewards.grant(server, p.getUUID(), r, "objectif cache : " + label, e.id.toString());
            p.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.MASTER, 0.7f, 1.3f);
        }
    }

    /** Archive un happening en echec : annonce et carte d'echec si {@code why} est non nul, silencieux sinon. */
    private static void expire(MinecraftServer server, GameEvent e, String why) {
        e.state = GameEvent.State.ARCHIVED;
        // The stored summary drops the "✘ " prefix, and a null reason is stored as "Temps ecoule".
        // The chat announcement below keeps the raw reason.
        recordResult(server, e, false, why == null ? "Temps ecoule" : why.replace("✘ ", ""), List.of(), null);
        EventRegistry reg = Ranks.getEvents(); if (reg != null) reg.markDirty();
        // Retient les votants AVANT cleanup (qui efface eventVoters).
        Set<UUID> voters = new HashSet<>(eventVoters.getOrDefault(e.id, Set.of()));
        cleanup(e);
        if (why != null) {
            announce(server, "✘ " + why);
            EventStaging.failure(server, e, why, voters);
        }
    }

    /** Hook de suppression : nettoie l'etat interne de l'evenement, rallye compris. */
    public static void onEventDeleted(GameEvent e) {
        // Deletion also clears rally state, which cleanup alone does not touch.
        if (e != null) { cleanup(e); RallyEngine.cleanup(e.id); }
    }

    /** Libere tout l'etat interne d'un evenement : course, rappels, votants, decompte, spawns et zone. */
    private static void cleanup(GameEvent e) {
        RaceCourse course = raceCourses.remove(e.id);
        // Keepers are released before the course is dropped from the map.
        if (course != null) course.releaseKeepers();
        raceProgress.remove(e.id);
        reminded5.remove(e.id); reminded1.remove(e.id);
        eventVoters.remove(e.id); countdownSent.remove(e.id);
        EventSpawns.release(e.id);
        EventStaging.zoneEnd(e);
    }

    /** True ssi {@code e} est une inauguration de village planifiee : ses annonces restent limitees au
     *  village, jamais le broadcast global. */
    public static boolean isVillageCard(GameEvent e) {
        // Only scheduled inaugurations count. A happening with the same kind string does not.
        return e != null && e.type == GameEvent.Type.SCHEDULED && KIND_INAUGURATION.equals(e.kind);
    }

    /** Annonce chat a tous via le journal d'evenements. */
    private static void announce(MinecraftServer server, String msg) { EventStaging.logAll(server, msg); }

    /** Composant de texte colore. */
    private static net.minecraft.network.chat.MutableComponent col(String s, int rgb) { return EventStaging.col(s, rgb); }

    /** Composant gris (secondaire). */
    private static net.minecraft.network.chat.MutableComponent grey(String s) { return EventStaging.grey(s); }

    /** Carte a TOUT le monde. */
    private static void cardAll(MinecraftServer server, GameEvent e, net.minecraft.network.chat.Component title,
                                net.minecraft.network.chat.Component line2, String right) {
        RanksPopups.toastAll(server, RanksPopups.Toast.of(EventStaging.iconOf(e), title, line2,
                EventStaging.colorOf(e.kind)).right(right));
    }

    /** Carte a tous SAUF les subscribers (ceux-ci ont deja leur rappel distinct). */
    private static void cardOthers(MinecraftServer server, GameEvent e, net.minecraft.network.chat.Component title,
                                   net.minecraft.network.chat.Component line2, String right) {
        List<ServerPlayer> to = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers())
            if (!e.subscribers.containsKey(p.getUUID())) to.add(p);
        if (to.isEmpty()) return;
        RanksPopups.toast(to, RanksPopups.Toast.of(EventStaging.iconOf(e), title, line2,
                EventStaging.colorOf(e.kind)).right(right));
    }

    /** Miroir Discord d'un moment cle, si un webhook est configure. */
    private static void mirrorDiscord(String line) {
        RanksConfig cfg = Ranks.getConfig();
        if (cfg == null) return;
        // Nothing is sent unless a webhook URL is configured.
        boolean live = cfg.getDiscordWebhookUrl() != null && !cfg.getDiscordWebhookUrl().isEmpty();
        if (live) com.solvinix.integration.DiscordWebhook.send("Evenements", null, com.solvinix.integration.DiscordWebhook.wrapAnsiBlock(com.solvinix.integration.DiscordWebhook.ansi(32, true, line)));
    }

    private static EventReward rep(int amount) {
        EventReward r = new EventReward();
        r.reputation = amount;
        return r;
    }

    /** Recompense du GAGNANT : reputation de base multipliee par la difficulte, badge, et compagnon
     *  cosmetique pour le pilote. */
    private static EventReward winnerReward(GameEvent e, String badge) {
        // Every call notes the badge on the event, including once per member in grantGroup.
        e.noteBadge(badge);
        RanksConfig cfg = Ranks.getConfig();
        com.solvinix.data.EventReward r = new com.solvinix.data.EventReward();
        // Example with the default base of 15: "cauchemar" ×2 gives 30, and "facile" ×0.75 gives
        // 11.25, rounded to 11.
        r.reputation = (int) Math.round((cfg != null ? cfg.getHappeningReputationReward() : 15) * rewardMult(e));
        r.badge = badge;
        if ("pilote".equals(badge)) {
            r.cosmeticType = "companion";
            r.cosmeticId = "coupe_champion";
        }
        return r;
    }

}
