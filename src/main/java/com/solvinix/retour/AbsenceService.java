/*
 * Shows a returning player a "while you were away" card about five seconds after login, and keeps
 * counters so the next card can report what changed. onLogin queues a Pending entry, and tick()
 * pops it once its due tick is reached, then calls show(). show() delivers letters, builds up to
 * six summary lines from differences against the player's RetourStore snapshot, sends an
 * AbsencePacket and caches it for reopen(). onLeave() takes a fresh snapshot, so the next card
 * measures only what happened while the player was gone. All state sits in static maps keyed by
 * player UUID and is only touched from the server thread's calls.
 */
package com.solvinix.retour;

import com.solvinix.Ranks;
import com.solvinix.config.GradeLoader;
import com.solvinix.data.PlayerRankData;
import com.solvinix.network.AbsencePacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Service serveur du Retour du Monde. La carte n'est pas envoyee pendant le login :
 * elle est differee d'environ 5 s, et son contenu est calcule a ce moment-la.
 */
public final class AbsenceService {
    private AbsenceService() {}

    /**
     * Milliseconds per day, used for whole-day absence by integer division: 36 h away gives 1 day.
     */
    private static final long DAY = 86_400_000L;
    /**
     * 20 h in milliseconds (72,000,000), the minimum spacing between two absence popups.
     */
    private static final long POPUP_GAP_MS = 20L * 60L * 60L * 1000L;
    private static final int DELAY_TICKS = 100;  // 5 s
    /**
     * Only add() enforces this cap; addLetters runs first on an empty list, so its header always
     * takes the first of the six slots.
     */
    static final int MAX_LINES = 6;              // plafond total toutes sections

    /**
     * prevActive is the epoch ms of the player's previous activity, and 0 means unknown, which
     * disables the absence popup; due is the tick count at which to show the card.
     */
    private record Pending(long prevActive, int due) {}
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    // Dernier payload envoye, renvoye tel quel si le joueur rouvre la carte.
    private static final Map<UUID, AbsencePacket> LAST = new HashMap<>();
    // Anti-rebond action (double-clic, double-Entree) : id joueur -> dernier top (ms)
    private static final Map<UUID, Long> LAST_ACTION = new HashMap<>();
    /**
     * Last tick counter handed to tick(); onLogin schedules relative to it, so due is tickNow plus
     * 100.
     */
    private static int tickNow;

    static void onLogin(ServerPlayer p, PlayerRankData d, long prevActive) {
        // A second login before the card fires replaces the earlier entry rather than queuing two
        // cards.
        PENDING.put(p.getUUID(), new Pending(prevActive, tickNow + DELAY_TICKS));
    }

    /** A la deconnexion : oublie la carte differee, le dernier payload et l'anti-rebond,
     *  puis prend un snapshot des compteurs pour la prochaine connexion. */
    static void onLeave(ServerPlayer p) {
        UUID id = p.getUUID();
        PENDING.remove(id);
        LAST.remove(id);
        LAST_ACTION.remove(id);
        com.solvinix.retour.AbsentLetters.forget(id);
        com.solvinix.data.RanksDatabase db = com.solvinix.Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(id) : null;
        // Snapshot at leave time sets the baseline that the next login's warp, village and
        // godchild lines are measured against.
        if (d != null) snapshot(id, d, RetourStore.of(id));
    }

    /**
     * Resets only the in-memory maps; persisted RetourStore records and tickNow are left as they
     * are.
     */
    static void clear() { PENDING.clear(); LAST.clear(); LAST_ACTION.clear(); }

    static void tick(MinecraftServer server, int ticks) {
        tickNow = ticks;
        if (!PENDING.isEmpty()) {
            Iterator<Map.Entry<UUID, Pending>> it = PENDING.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Pending> en = it.next();
                if (en.getValue().due() > ticks) continue;
                // Removed before show(), so a card that throws is logged once rather than retried
                // every tick.
                it.remove();
                ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
                if (p == null) continue; // deco avant le delai : rien a afficher
                try {
                    show(p, en.getValue().prevActive());
                } catch (RuntimeException ex) {
                    Ranks.LOGGER.warn("[retour] absence card failed for {}", p.getName().getString(), ex);
                }
            }
        }
        // Runs the return quest every 40 ticks, about every 2 s at 20 ticks per second.
        if (ticks % 40 == 0) ReturnQuest.tick(server);
    }

    private static void show(ServerPlayer p, long prevActive) {
        RetourConfig.ensure();
        AbsentLetters.tellNotices(p);
        com.solvinix.data.RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        if (d == null) return;
        RetourStore.P rec = RetourStore.of(p.getUUID());
        long t = System.currentTimeMillis();
        // Example: previous activity 3 days and 5 hours ago gives 3; an unknown prevActive gives
        // 0.
        long days = prevActive > 0 ? (t - prevActive) / DAY : 0;
        // Les lettres sont livrees a chaque connexion, absence ou non.
        List<RetourStore.Letter> letters = AbsentLetters.deliver(p);
        // Le popup d'absence demande l'absence minimale ET au plus un popup par 20 h.
        boolean absent = RetourConfig.absenceEnabled && prevActive > 0
                && days >= RetourConfig.absenceDays
                && t - rec.lastPopupAt > POPUP_GAP_MS;
        // Nothing to show means no packet and LAST is left unchanged; an existing snapshot is not
        // refreshed here, so its deltas keep accumulating until something is shown or the player
        // leaves.
        if (!absent && letters.isEmpty()) {
            if (!rec.snap) snapshot(p.getUUID(), d, rec); // premier snapshot silencieux
            return;
        }
        // Started before the packet is built, so maskFor and active below already see a newly
        // started quest.
        if (absent) ReturnQuest.maybeStart(p, rec, days, t);
        List<AbsencePacket.Line> lines = new ArrayList<>(MAX_LINES);
        addLetters(lines, letters); // en tete: c'est humain, c'est urgent
        // Order sets priority: once six lines are filled, the later sections are dropped.
        if (absent) {
            add(lines, godchildren(d, rec));
            add(lines, warps(p.getUUID(), rec));
            add(lines, village(p.getUUID(), rec, prevActive));
            add(lines, missed(prevActive, t));
            add(lines, upcoming(p.getUUID(), t));
        }
        // Must come after the sections above, which read the old counters; snapshotting first
        // would make every delta zero.
        snapshot(p.getUUID(), d, rec);
        // Au plus 20 lettres dans le payload.
        List<AbsencePacket.Mail> mails = new ArrayList<>();
        for (RetourStore.Letter l : letters) {
            // Only the mail list is capped at 20; the header line still counts the authors of
            // every delivered letter.
            if (mails.size() >= 20) break;
            // Each letter is expected to carry at least three lines; a shorter array throws, and
            // tick() catches and logs that.
            mails.add(new AbsencePacket.Mail(l.from(), l.name(), l.lines()[0], l.lines()[1],
                    l.lines()[2], l.at()));
        }
        List<String> news = absent && days >= RetourConfig.newsAbsentDays
                ? RetourConfig.news() : List.of();
        int mask = ReturnQuest.maskFor(p.getUUID());
        RetourStore.P q = ReturnQuest.active(p.getUUID());
        // Days are clamped to 9999 before the int cast, so a very old prevActive cannot overflow.
        AbsencePacket pkt = new AbsencePacket(
                (int) Math.min(9999L, days), lines, mails, RetourConfig.newsTitle,
                news, com.solvinix.events.ritual.GazetteService.editionCount() > 0,
                mask, q == null ? "" : ReturnQuest.villageName(q.questVillage),
                ReturnQuest.friendHint(p.getUUID()));
        if (absent) rec.lastPopupAt = t; // seul le popup d'absence compte pour l'ecart de 20 h
        RetourStore.markDirty();
        // Kept for reopen() until the player leaves or clear() runs.
        LAST.put(p.getUUID(), pkt);
        PacketDistributor.sendToPlayer(p, pkt);
    }

    private static void add(List<AbsencePacket.Line> lines, AbsencePacket.Line l) {
        // Null sections and any line past MAX_LINES are silently dropped.
        if (l != null && lines.size() < MAX_LINES) lines.add(l);
    }

    private static AbsencePacket.Line line(String glyph, int color, String text) {
        // Plain lines use kind 0 with no event reference; the text is clipped to 96 characters.
        return new AbsencePacket.Line(glyph, color, RetourConfig.clip(text, 96),
                (byte) 0, null, false);
    }

    // Ligne d'en-tete des lettres recues ; libelle selon 1, 2 ou 3+ auteurs.
    private static void addLetters(List<AbsencePacket.Line> lines, List<RetourStore.Letter> letters) {
        if (letters.isEmpty()) return;
        // The linked set removes repeated authors while keeping first-seen order: letters from A,
        // B, A, C give [A, B, C], which reads "A, B et 1 autre t'ont ecrit", and four names give
        // "2 autres".
        java.util.Set<String> names = new java.util.LinkedHashSet<>();
        for (RetourStore.Letter l : letters) names.add(l.name());
        List<String> n = new ArrayList<>(names);
        String who = n.size() == 1 ? n.get(0) + " t'a ecrit"
                : n.size() == 2 ? n.get(0) + " et " + n.get(1) + " t'ont ecrit"
                : n.get(0) + ", " + n.get(1) + " et " + (n.size() - 2)
                        + " autre" + (n.size() > 3 ? "s" : "") + " t'ont ecrit";
        // Kind 1 marks the letters header line.
        lines.add(new AbsencePacket.Line("✉", 0xE3C77A, RetourConfig.clip(who, 96),
                (byte) 1, null, false));
    }

    private static AbsencePacket.Line godchildren(PlayerRankData d, RetourStore.P rec) {
        if (!rec.snap || rec.kids.isEmpty()) return null;
        com.solvinix.data.RanksDatabase db = Ranks.getDatabase();
        GradeLoader gl = Ranks.getGradeLoader();
        if (db == null || gl == null) return null;
        List<String> up = new ArrayList<>();
        String lastGrade = "";
        for (Map.Entry<UUID, Integer> en : rec.kids.entrySet()) {
            // A godchild counts as promoted when its stored grade is now lower than its current
            // grade index.
            PlayerRankData k = db.loadOffline(en.getKey());
            if (k != null && k.getGradeIndex() > en.getValue()) {
                up.add(k.getPlayerName() == null ? "?" : k.getPlayerName());
                // Ends as the grade of the last promoted godchild in map order, but it is only
                // shown when exactly one was promoted.
                lastGrade = gl.getGrade(k.getGradeIndex()).displayName();
            }
        }
        if (up.isEmpty()) return null;
        // Example: promoted [A, B, C] gives "Tes filleuls A et 2 autres ont pris du galon".
        String text = up.size() == 1
                ? "Ton filleul " + up.get(0) + " est passe " + lastGrade
                : "Tes filleuls " + up.get(0) + " et "
                        + (up.size() == 2 ? up.get(1) : up.size() - 1 + " autres")
                        + " ont pris du galon";
        return line("★", 0xFFD24A, text);
    }

    private static AbsencePacket.Line warps(UUID id, RetourStore.P rec) {
        if (!rec.snap) return null;
        // The owned warp count only chooses between singular and plural wording.
        int count = com.solvinix.Ranks.getWarps() == null ? 0
                : com.solvinix.Ranks.getWarps().byOwner(id).size();
        // Discoveries since the snapshot: a baseline of 10 and a current 13 gives "3 voyageurs ont
        // decouvert ...". Zero or a drop yields no line.
        int n = warpDiscoveries(id) - rec.warpDisc;
        if (n <= 0) return null;
        String place = count > 1 ? "tes warps" : "ton warp";
        return line("⚑", 0x8FD3FF,
                n == 1 ? "1 voyageur a decouvert " + place : n + " voyageurs ont decouvert " + place);
    }

    // Activite des bourgs fondes par le joueur depuis le snapshot : habitants arrives
    // et bienfaiteurs depuis le debut de l'absence.
    private static AbsencePacket.Line village(UUID id, RetourStore.P rec, long sinceMs) {
        if (!rec.snap) return null;
        int n = villageArrivals(id) - rec.villageArr;
        int helpers = 0;
        String where = "dans ton village";
        try {
            var reg = com.solvinix.town.BourgRegistry.get();
            if (reg != null) {
                int villages = 0;
                com.solvinix.town.Bourg one = null;
                for (var b : reg.all()) {
                    // Only non-staff bourgs founded by this player count, the same filter used by
                    // villageArrivals.
                    if (id.equals(b.founder) && !b.staff) {
                        villages++;
                        one = b;
                        // bienfaiteurs depuis le debut de l'absence
                        if (sinceMs > 0) helpers += b.benefactorsSince(sinceMs);
                    }
                }
                // With exactly one village it is named; with several the generic plural is used.
                if (villages == 1)
                    where = "a " + com.solvinix.events.ritual.Rituals.villageLabel(one.name, one.id);
                else if (villages > 1) where = "dans tes villages";
            }
        } catch (Throwable ignored) {}
        // Example: 2 arrivals and 1 helper gives "2 habitants sont arrives dans ton village, 1
        // bienfaiteur"; helpers alone give "N bienfaiteurs dans ton village".
        if (n <= 0 && helpers <= 0) return null;
        String help = helpers == 1 ? "1 bienfaiteur" : helpers + " bienfaiteurs";
        String text;
        if (n <= 0) {
            text = help + " " + where;
        } else {
            text = n == 1 ? "1 habitant est arrive " + where : n + " habitants sont arrives " + where;
            if (helpers > 0) text += ", " + help;
        }
        return line("⌂", 0x9FE08A, text);
    }

    // Nom du gagnant : le MVP s'il existe, sinon le libelle des gagnants, sinon vide.
    private static String winner(com.solvinix.data.GameEvent e) {
        if (e.mvpName != null && !e.mvpName.isBlank()) return e.mvpName;
        return e.winnersLabel == null ? "" : e.winnersLabel.trim();
    }

    private static AbsencePacket.Line missed(long since, long t) {
        com.solvinix.data.EventRegistry reg = com.solvinix.Ranks.getEvents();
        if (reg == null) return null;
        // Rendez-vous programmes termines pendant l'absence : on montre le plus recent
        // qui a un gagnant, a defaut le plus recent.
        com.solvinix.data.GameEvent best = null, latest = null; int n = 0;
        for (var e : reg.all()) {
            // Keeps scheduled events that ended in the window (since, t]; missed() only runs for
            // absent players, so since is always positive here.
            if (e.type != com.solvinix.data.GameEvent.Type.SCHEDULED || e.endAt <= since || e.endAt > t) continue;
            // Announced or still-running events are not finished, so they are not reported as
            // missed.
            if (e.state == com.solvinix.data.GameEvent.State.ANNOUNCED
                    || e.state == com.solvinix.data.GameEvent.State.ACTIVE) continue;
            n++;
            if (latest == null || e.endAt > latest.endAt) latest = e;
            if (!winner(e).isEmpty() && (best == null || e.endAt > best.endAt)) best = e;
        }
        if (n == 0) return null;
        var e = best != null ? best : latest;
        String title = e.title == null || e.title.isBlank() ? "Rendez-vous" : e.title;
        String w = winner(e);
        // Example: three finished events give "3 rendez-vous, dont <title> · gagnant <name>".
        String text = (n == 1 ? "Rendez-vous : " : n + " rendez-vous, dont ") + title
                + (w.isEmpty() ? "" : " · gagnant " + w);
        return line("☀", 0xC890FF, text);
    }

    // Prochain evenement annonce ; un rendez-vous programme passe avant les autres.
    private static AbsencePacket.Line upcoming(UUID id, long t) {
        com.solvinix.data.EventRegistry reg = com.solvinix.Ranks.getEvents();
        if (reg == null) return null;
        com.solvinix.data.GameEvent next = null, any = null;
        for (var e : reg.all()) {
            // Only announced events that start strictly after now.
            if (e.state != com.solvinix.data.GameEvent.State.ANNOUNCED || e.startAt <= t) continue;
            if (any == null || e.startAt < any.startAt) any = e;
            if (e.type == com.solvinix.data.GameEvent.Type.SCHEDULED
                    && (next == null || e.startAt < next.startAt)) next = e;
        }
        // A scheduled event wins even if another kind starts sooner.
        var e = next != null ? next : any;
        if (e == null) return null;
        String title = e.title == null || e.title.isBlank() ? "Rendez-vous" : e.title;
        // Kind 2 lines carry the event id and the player's current subscription, which is the id
        // onAction op 2 toggles.
        return new AbsencePacket.Line("📅", 0xFF9A3C,
                RetourConfig.clip("A venir : " + title + " · " + com.solvinix.events.ritual.Rituals.when(e.startAt), 96),
                (byte) 2, e.id, e.subscribers.containsKey(id));
    }

    /** Memorise les compteurs de reference : decouvertes de warps, arrivees dans les
     *  bourgs, et grade des 8 derniers filleuls. */
    private static void snapshot(UUID id, PlayerRankData d, RetourStore.P rec) {
        rec.snap = true;
        rec.warpDisc = warpDiscoveries(id);
        rec.villageArr = villageArrivals(id);
        // Copy of the previous grades, used as the fallback for godchildren that cannot be loaded
        // now.
        Map<UUID, Integer> before = new HashMap<>(rec.kids);
        rec.kids.clear();
        com.solvinix.data.RanksDatabase db = Ranks.getDatabase();
        // Only the last 8 godchildren in the map's iteration order are tracked; the rest are
        // dropped from rec.kids.
        List<UUID> kids = new ArrayList<>(d.getMentorship().godchildren.keySet());
        for (int i = Math.max(0, kids.size() - 8); i < kids.size() && db != null; i++) {
            UUID k = kids.get(i);
            PlayerRankData kd = db.get(k);
            // Offline storage is read only for godchildren not tracked before; an already tracked
            // offline godchild keeps its old grade, and an unknown one that fails to load starts
            // at 0.
            if (kd == null && !before.containsKey(k)) kd = db.loadOffline(k);
            int g = kd != null ? kd.getGradeIndex() : before.getOrDefault(k, 0);
            rec.kids.put(k, g);
        }
        RetourStore.markDirty();
    }

    private static int warpDiscoveries(UUID id) {
        if (com.solvinix.Ranks.getWarps() == null) return 0;
        int n = 0;
        for (com.solvinix.data.Warp w : com.solvinix.Ranks.getWarps().byOwner(id))
            n += Math.max(0, w.stats.discoveries());
        return n;
    }

    /** Total des arrivees dans les bourgs fondes par le joueur (hors bourgs staff). */
    private static int villageArrivals(UUID id) {
        try {
            var reg = com.solvinix.town.BourgRegistry.get();
            if (reg == null) return 0;
            int n = 0;
            for (var b : reg.all())
                if (id.equals(b.founder) && !b.staff) n += Math.max(0, b.devArrivals);
            return n;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Action demandee depuis la carte de retour, avec un anti-rebond de 300 ms.
     * - 2 : bascule l'abonnement a l'evenement ref.
     * - 3 : ouvre une Gazette recente, toast d'erreur si aucune.
     * - 4 : transmet le formulaire de lettre a AbsentLetters.
     */
    public static void onAction(ServerPlayer p, int op, UUID ref, String a, String b, String c) {
        long t = System.currentTimeMillis();
        Long last = LAST_ACTION.get(p.getUUID());
        // Example: clicks at 1000 ms and 1200 ms, and the second is ignored; only accepted actions
        // update the timestamp, so ignored clicks do not extend the window.
        if (last != null && t - last < 300L) return;
        LAST_ACTION.put(p.getUUID(), t);
        switch (op) {
            case 2 -> {
                if (ref != null) com.solvinix.events.HappeningScheduler.toggleSubscribe(p, ref);
            }
            case 3 -> {
                if (!com.solvinix.events.ritual.GazetteService.openRecent(p, 2))
                    com.solvinix.social.SocialToasts.error(p, "La Gazette", "Pas encore de Gazette parue");
            }
            case 4 -> AbsentLetters.writeForm(p, ref, a, b, c);
            // Unknown ops do nothing but still use up the debounce slot.
            default -> {}
        }
    }

    /** Renvoie le dernier payload de la carte ; sans payload, affiche un toast et
     *  retourne 0. */
    static int reopen(ServerPlayer p) {
        // LAST is cleared on leave, so only a card sent during the current session can be
        // reopened.
        AbsencePacket pkt = LAST.get(p.getUUID());
        if (pkt == null) {
            com.solvinix.social.SocialToasts.show(p, "🏮", "Pendant ton absence",
                    "Rien de nouveau depuis ton retour", 0xFFB24A, false);
            return 0;
        }
        PacketDistributor.sendToPlayer(p, pkt);
        return 1;
    }
}
