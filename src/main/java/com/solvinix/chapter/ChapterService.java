package com.solvinix.chapter;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.events.ritual.Rituals;
import com.solvinix.network.RequestDeathDetailPacket;
import com.solvinix.town.Bourg;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Le moteur des chapitres : demarre, met en pause et termine les chapitres, fait avancer les actes,
 * tient les compteurs des joueurs et fournit les lignes de crieur et de Gazette.
 * La persistance passe par {@link ChapterState} ; l'affichage aux joueurs par {@link ChapterSync}
 * et {@link RanksPopups}.
 *
 * <p>Cadence, depuis le tick serveur : {@link ChapterTrack#visitTick} toutes les 40 ticks, et le
 * controle commun (actes, tableau, pancartes) toutes les minutes.</p>
 */
public final class ChapterService {

    /** Le genre de notification des chapitres. */
    public static final int KIND_CHAPTER = 68;

    /**
     * One day in milliseconds, 86,400,000. Act lengths and end dates are built from it.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    /** La couleur du drapeau des chapitres. */
    static final int COLOR = 0xD9A441;
    static final String GLYPH = "\u2691"; // ⚑

    private static long ticks;
    private static int minutes;
    private static boolean ready;

    private ChapterService() {
    }

    // ---------- Cycle de vie (depuis Ranks) ----------

    static void init(MinecraftServer server) {
        // A config error is only logged. Loading carries on with what ChapterConfig kept.
        String err = ChapterConfig.load();
        if (!err.isEmpty()) Ranks.LOGGER.warn("[chapitres] {}", err);
        // State must be loaded before ChapterState.active() is read below.
        ChapterState.init(server.getWorldPath(LevelResource.ROOT));
        ChapterGoal.invalidate();
        ChapterCosmetics.invalidate();
        // Le tableau du chapitre en cours est rafraichi au demarrage.
        ChapterState.Run r = ChapterState.active();
        if (r != null) ChapterBoards.refreshTops(r);
        ticks = 0;
        minutes = 0;
        // Set last so tick() and stop() do nothing until config and state are both loaded.
        ready = true;
    }

    static boolean ready() {
        return ready;
    }

    /** Arret : un ultime scan du chapitre en cours, puis flush. */
    static void stop() {
        if (!ready) return;
        ChapterState.Run r = ChapterState.active();
        ChapterConfig.Chapter c = r == null ? null : ChapterConfig.byId(r.chapterId);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // The final scan only runs for a running chapter. A paused chapter keeps its last tableau.
        if (c != null && server != null && r.status == 1) {
            try {
                // A scan failure is swallowed so shutdown still reaches the flush below.
                ChapterBoards.scan(server, c, r);
            } catch (RuntimeException ignored) {
            }
        }
        // Cleared before flushing, so a tick arriving during shutdown no longer touches state
        // being written.
        ready = false;
        ChapterState.flushNow();
        ChapterBoards.clear();
        ChapterGoal.clearRuntime();
    }

    /** Tick serveur : visites toutes les 40 ticks, controle commun chaque minute. */
    static void tick(MinecraftServer server) {
        if (!ready) return;
        ticks++;
        try {
            // At 20 ticks per second, 40 ticks is two seconds and 1200 ticks is one minute.
            if (ticks % 40 == 0) ChapterTrack.visitTick(server);
            if (ticks % 1200 == 0) minute(server);
        } catch (RuntimeException ex) {
            // A failure only skips this tick's work. The counter has already advanced, so the next
            // slot still fires.
            Ranks.LOGGER.warn("[chapitres] tick failed: {}", ex.toString());
        }
    }

    private static void minute(MinecraftServer server) {
        minutes++;
        long now = System.currentTimeMillis();

        // 1) Date-declencheur : un chapitre demarre seul s'il n'y en a aucun en cours.
        autoStart(server, now);

        ChapterState.Run r = ChapterState.active();
        ChapterConfig.Chapter c = r == null ? null : ChapterConfig.byId(r.chapterId);
        if (r != null && c != null && r.status == 1) {
            // 2) Avancee de l'acte : changement d'acte -> annonce.
            int a = act(c, r, now);
            if (a != r.announcedAct) announceAct(server, c, r, a);

            // 3) Suivi des etapes a la minute.
            ChapterTrack.minute(server, c, r, a);

            // 4) Tableau : scan toutes les 5 min, rafraichissement sinon ; finale ; pancarte toutes les 10 min.
            if (minutes % 5 == 0) ChapterBoards.scan(server, c, r);
            else ChapterBoards.refreshTops(r);
            ChapterFinale.plan(server, c, r, now);
            if (minutes % 10 == 0)
                ChapterGoal.ensurePlaque(server, c, r, now);
        }

        // 5) Apparence + ecriture differee sur disque.
        ChapterCosmetics.invalidate();
        ChapterState.flush(false);
    }

    /** Demarre seul le premier chapitre actif dont la date est passee et qui n'a jamais tourne. */
    private static void autoStart(MinecraftServer server, long now) {
        if (ChapterState.active() != null) return;
        for (ChapterConfig.Chapter c : ChapterConfig.all()) {
            long start = ChapterConfig.parseDate(c.start);
            // A chapter without a start date, or one not yet reached, is never started
            // automatically.
            if (!c.enabled || start <= 0 || now < start) continue;
            ChapterState.Run r = ChapterState.runs.get(c.id);
            // Only a run that does not exist or has status 0 can start here. A paused or ended
            // chapter is never restarted automatically.
            if (r != null && r.status != 0) continue; // deja demarre/pause/termine
            begin(server, c, start);
            // At most one chapter starts per minute, the first in ChapterConfig.all() order.
            return;
        }
    }

    // ---------- Dates & actes ----------

    /** Debut effectif du chapitre : date de lancement, sinon date de la config (0 = aucune). */
    static long chapterStart(ChapterConfig.Chapter c, ChapterState.Run r) {
        long cfg = ChapterConfig.parseDate(c.start);
        // The actual launch time wins over the configured date once the chapter has run.
        return r != null && r.startedAt > 0 ? r.startedAt : cfg;
    }

    /** Debut de l'acte i (0 = I) : date explicite, sinon actDays jours par acte depuis le debut + decalage. */
    static long actStart(ChapterConfig.Chapter c, ChapterState.Run r, int i) {
        long abs = ChapterConfig.parseDate(c.acts.get(i).start);
        // An explicit act date ignores both actDays and the pause shift.
        if (abs > 0) return abs;
        long base = chapterStart(c, r);
        if (base <= 0) return 0;
        // For example, with actDays = 7, act III (i = 2) starts 14 days after the base plus its
        // own shift. Each act uses only its own actShift slot.
        return base + i * c.actDays * DAY + (r == null ? 0 : r.actShift[i]);
    }

    /** Fin (theorique) du chapitre = fin du 4e acte, sauf date de fin configuree. */
    static long chapterEnd(ChapterConfig.Chapter c, ChapterState.Run r) {
        long cfg = ChapterConfig.parseDate(c.end);
        if (cfg > 0) return cfg;
        long a4 = actStart(c, r, 3);
        // The end is the start of act IV plus one act length. It is 0 when no start can be
        // derived.
        return a4 <= 0 ? 0 : a4 + c.actDays * DAY;
    }

    /** L'acte (1..4) qui fait foi maintenant. Un acte force (/staff chapitre acte) prime. */
    static int act(ChapterConfig.Chapter c, ChapterState.Run r, long now) {
        // A forced act wins even over pause and dates.
        if (r.forcedAct >= 1 && r.forcedAct <= 4) return r.forcedAct;
        // While paused, time is frozen at pausedAt so the act does not advance during the pause.
        long t = r.status == 2 && r.pausedAt > 0 ? r.pausedAt : now;
        int a = 1;
        for (int i = 1; i < 4; i++) {
            long s = actStart(c, r, i);
            // Acts whose start is unknown (0) are skipped. The result stays at the last act
            // already started, and is at least 1.
            if (s > 0 && s <= t) a = i + 1;
        }
        return a;
    }

    /** L'acte qui etait en cours a l'instant {@code at}, ou 0 si {@code at} tombe hors du chapitre. */
    static int actAt(ChapterConfig.Chapter c, ChapterState.Run r, long at) {
        long start = chapterStart(c, r);
        // A moment after the recorded end, or before the start, belongs to no act.
        if (start <= 0 || at < start || (r.endedAt > 0 && at > r.endedAt)) return 0;
        if (r.forcedAct >= 1) return r.forcedAct;
        int a = 1;
        for (int i = 1; i < 4; i++) {
            long s = actStart(c, r, i);
            if (s > 0 && s <= at) a = i + 1;
        }
        return a;
    }

    // ---------- Etat courant (pour les surfaces) ----------

    /** Le chapitre qui fait foi maintenant (en cours ou en pause), ou null. */
    public static ChapterConfig.Chapter current() {
        ChapterState.Run r = ChapterState.active();
        return r == null ? null : ChapterConfig.byId(r.chapterId);
    }

    public static boolean running() {
        ChapterState.Run r = ChapterState.active();
        return r != null && r.status == 1
                && ChapterConfig.byId(r.chapterId) != null;
    }

    /** L'acte (1..4) en cours, ou 0 si aucun chapitre actif. */
    public static int currentAct() {
        ChapterState.Run r = ChapterState.active();
        ChapterConfig.Chapter c = r == null ? null : ChapterConfig.byId(r.chapterId);
        return c == null ? 0 : act(c, r, System.currentTimeMillis());
    }

    /**
     * La nouvelle du crieur, une fois par jour et par acte pour chaque bourg, pendant un chapitre en cours.
     * Sans joueur a proximite du bourg, rien n'est marque.
     */
    public static String crierLine(Bourg b) {
        ChapterState.Run r = ChapterState.active();
        if (b == null || r == null || r.status != 1) return null;
        ChapterConfig.Chapter c = ChapterConfig.byId(r.chapterId);
        if (c == null) return null;
        int a = act(c, r, System.currentTimeMillis());
        String news = c.acts.get(a - 1).crier;
        if (news == null || news.isEmpty()) return null;
        // The key packs act and day. For example, act 2 on epoch day 20000 gives 2,020,000.
        // Changing act or day changes the key, so the line is read again. The day turns over at
        // Paris midnight.
        long key = (a * 1_000_000L) + LocalDate.now(Rituals.PARIS).toEpochDay();
        Long last = r.crierRead.get(b.id);
        if (last != null && last == key) return null;    // deja lue aujourd'hui
        // Past 4096 recorded bourgs, a bourg not yet recorded gets no line. Bourgs already
        // recorded keep rotating.
        if (last == null && r.crierRead.size() >= 4096) return null;
        // Checked before marking, so a line is not used up when nobody is there to hear it.
        if (!playerIn(b)) return null;
        r.crierRead.put(b.id, key);
        ChapterState.markDirty();
        String line = "Oyez ! " + news;
        // Capped at 80 characters: 79 kept plus the final period.
        return line.length() > 80 ? line.substring(0, 79) + "." : line;
    }

    private static boolean playerIn(Bourg b) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return false;
        // A 16-block margin beyond the bourg radius. Comparing squared distances avoids a square
        // root.
        double r = b.radius + 16;
        double r2 = r * r;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.isSpectator() || !p.isAlive()) continue;
            if (!p.level().dimension().location().toString().equals(b.dim)) continue;
            if (b.dist2(p.getX(), p.getZ()) <= r2) return true;
        }
        return false;
    }

    /** Multiplicateur de renommee de l'acte en cours (1 hors chapitre). */
    public static int renownMultiplier() {
        ChapterState.Run r = ChapterState.active();
        if (r == null || r.status != 1) return 1;
        ChapterConfig.Chapter c = ChapterConfig.byId(r.chapterId);
        if (c == null) return 1;
        return c.acts.get(act(c, r, System.currentTimeMillis()) - 1).renownMultiplier;
    }

    /** Un drapeau de scenario deja pose. */
    public static boolean flag(String id) {
        return id != null && ChapterState.flags.contains(id);
    }

    /** Les drapeaux poses, en ordre d'apparition. */
    public static Set<String> flags() {
        // A copy, so callers cannot change the stored flags.
        return new LinkedHashSet<>(ChapterState.flags);
    }

    // ---------- Compteurs des joueurs ----------

    /** Une lettre remise : compteurs du joueur (total et acte courant), puis reevaluation de ses etapes. */
    public static void onLetterDelivered(ServerPlayer p, int bourgId, int recipientSeed) {
        ChapterState.Run r = ChapterState.active();
        if (p == null || r == null || r.status != 1) return;
        ChapterConfig.Chapter c = ChapterConfig.byId(r.chapterId);
        if (c == null) return;
        ChapterState.PlayerRec rec = r.rec(p.getUUID(), p.getGameProfile().getName());
        if (rec == null) return;
        int a = act(c, r, System.currentTimeMillis());
        rec.letters[0]++;
        // Index 0 holds the total and indexes 1..4 hold one slot per act, so the array needs 5
        // entries.
        rec.letters[a]++;
        // Keys stop being stored past 512, but the counters keep growing.
        if (rec.letterKeys.size() < 512)
            rec.letterKeys.add(bourgId + ":" + recipientSeed);
        ChapterState.markDirty();
        ChapterTrack.evaluate(p, c, r);
    }

    /** Un visiteur accueilli par {@code host} : chaque visiteur n'est compte qu'une fois. */
    public static void onHostVisitor(UUID host, UUID visitor) {
        ChapterState.Run r = ChapterState.active();
        if (host == null || visitor == null || r == null || r.status != 1) return;
        ChapterState.PlayerRec rec = r.players.get(host);
        if (rec == null) rec = r.rec(host, RequestDeathDetailPacket.nameOf(host));
        // add() is true only for a new visitor, so a repeat visitor neither counts again nor marks
        // the state dirty.
        if (rec != null && rec.hostNew.size() < 512 && rec.hostNew.add(visitor.toString()))
            ChapterState.markDirty();
    }

    /** Vrai si l'evenement est l'inauguration d'un chapitre. */
    public static boolean isInauguration(UUID eventId) {
        if (eventId == null) return false;
        for (ChapterState.Run r : ChapterState.runs.values())
            if (eventId.equals(r.inaugurationEvent)) return true;
        return false;
    }

    /** Un filleul J7 de {@code mentor} : consigne, puis reevalue les etapes du parrain s'il est en ligne. */
    public static void onGodchildJ7(UUID mentor, String mentorName, UUID kid) {
        ChapterState.Run r = ChapterState.active();
        if (mentor == null || kid == null || r == null || r.status != 1) return;
        ChapterConfig.Chapter c = ChapterConfig.byId(r.chapterId);
        ChapterState.PlayerRec rec = c == null ? null : r.rec(mentor, mentorName);
        // Also stops here when the chapter id no longer exists in the config.
        if (rec == null) return; // chapitre inconnu : rien a consigner
        // Same 512 cap and duplicate rule as for visitors.
        if (rec.godchildren.size() < 512 && rec.godchildren.add(kid.toString()))
            ChapterState.markDirty();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer mp = server == null ? null : server.getPlayerList().getPlayer(mentor);
        if (mp != null) ChapterTrack.evaluate(mp, c, r);
    }

    // ---------- Commandes staff ----------

    /** "lancer" : demarre le prochain chapitre (ou reprend celui en pause). */
    static String start(MinecraftServer server, String chapterId) {
        ChapterState.Run act = ChapterState.active();
        long now = System.currentTimeMillis();
        if (act != null) {
            ChapterConfig.Chapter ac = ChapterConfig.byId(act.chapterId);
            String label = ac == null ? act.chapterId : ac.label();
            if (act.status != 2) return "Le " + label + " est deja en cours.";
            if (chapterId != null && !chapterId.equals(act.chapterId))
                return "Le " + label + " est en pause : termine-le ou reprends-le d'abord.";
            // Reprise : les actes pas encore commences glissent du temps de pause.
            long paused = Math.max(0, now - act.pausedAt);
            if (ac != null)
                for (int i = 0; i < 4; i++)
                    if (actStart(ac, act, i) > act.pausedAt) act.actShift[i] += paused;
            // Cleared after the shift, which compares against pausedAt.
            act.pausedAt = 0;
            act.status = 1;
            ChapterState.markDirty();
            if (ac != null) toastAll(server, ac.label() + " reprend !", ac.title);
            ChapterSync.sendAll(server);
            return "Le " + label + " reprend.";
        }
        // Without an id, the chapter with the lowest number that has not ended is chosen.
        ChapterConfig.Chapter c = chapterId != null ? ChapterConfig.byId(chapterId) : nextStartable();
        if (c == null)
            return chapterId != null ? "Chapitre inconnu : " + chapterId + " (voir config/ranks-chapitres.json)."
                    : "Aucun chapitre a demarrer dans config/ranks-chapitres.json.";
        ChapterState.Run r = ChapterState.runs.get(c.id);
        if (r != null && r.status == 3)
            return "Le " + c.label() + " est deja termine.";
        long cfg = ChapterConfig.parseDate(c.start);
        // A past configured date is kept so the act schedule lines up with the config. Otherwise
        // the chapter starts now.
        begin(server, c, cfg > 0 && cfg <= now ? cfg : now);
        return "Le " + c.label() + " « " + c.title + " » commence.";
    }

    private static ChapterConfig.Chapter nextStartable() {
        ChapterConfig.Chapter best = null;
        for (ChapterConfig.Chapter c : ChapterConfig.all()) {
            ChapterState.Run r = ChapterState.runs.get(c.id);
            if (r != null && r.status == 3) continue;
            if (best == null || c.number < best.number) best = c;
        }
        return best;
    }

    private static void begin(MinecraftServer server, ChapterConfig.Chapter c, long startedAt) {
        ChapterState.Run r = ChapterState.run(c.id);
        r.status = 1;
        r.startedAt = startedAt;
        r.pausedAt = 0;
        // A new start drops any earlier pause shifts.
        Arrays.fill(r.actShift, 0);
        r.announcedAct = 0;
        // Setting current is what makes this run the active one.
        ChapterState.current = c.id;
        ChapterState.markDirty();
        // Forced flush, so a start survives a crash before the deferred write.
        ChapterState.flush(true);
        Ranks.LOGGER.info("[chapitres] {} '{}' started", c.label(), c.title);
        toastAll(server, c.label() + " : " + c.title,
                "Un nouveau chapitre commence · Lieux > Voyage > Chapitre");
        ChapterCosmetics.invalidate();
        ChapterSync.sendAll(server);
        ChapterSync.sendLaurelsAll(server);
    }

    /** "pause" : crieurs muets, chantier ferme, tampons en attente. */
    static String pause(MinecraftServer server) {
        ChapterState.Run r = ChapterState.active();
        if (r == null) return "Aucun chapitre en cours.";
        if (r.status == 2)
            return "Le chapitre est deja en pause (/staff chapitre lancer pour reprendre).";
        r.status = 2;
        r.pausedAt = System.currentTimeMillis();
        ChapterState.markDirty();
        ChapterSync.sendAll(server);
        return "Chapitre en pause : crieurs muets, chantier ferme, tampons en attente.";
    }

    /** "terminer" : cloture le chapitre et attribue les lauriers du prochain. */
    static String end(MinecraftServer server) {
        ChapterState.Run r = ChapterState.active();
        if (r == null) return "Aucun chapitre en cours.";
        ChapterConfig.Chapter c = ChapterConfig.byId(r.chapterId);
        // Un dernier scan avant de clore.
        if (c != null && r.status == 1) ChapterBoards.scan(server, c, r);
        r.status = 3;
        r.endedAt = System.currentTimeMillis();
        int n = 0;
        if (c != null && c.boards) {
            n = ChapterBoards.awardLaurels(c, r);
        } else {
            // Sans tableau, aucun laureat : les lauriers precedents sont effaces.
            ChapterState.laurels.clear();
            // laurelsFrom still records the ended chapter's number, even with no laurels.
            ChapterState.laurelsFrom = c == null ? 0 : c.number;
        }
        // Clearing current leaves no active chapter. autoStart may then pick the next one.
        ChapterState.current = "";
        ChapterState.markDirty();
        ChapterState.flush(true);
        if (c != null) {
            Ranks.LOGGER.info("[chapitres] {} ended, {} laurels", c.label(), n);
            toastAll(server, "Fin du " + c.label(), c.title + " · merci a tous !");
        }
        ChapterCosmetics.invalidate();
        ChapterSync.sendAll(server);
        ChapterSync.sendLaurelsAll(server);
        return "Chapitre termine." + (n > 0 ? " " + n + " lauriers pour le prochain chapitre." : "");
    }

    /** "acte n" : force l'acte courant (0 = revenir aux dates). */
    static String forceAct(MinecraftServer server, int n) {
        ChapterState.Run r = ChapterState.active();
        if (r == null) return "Aucun chapitre en cours.";
        // Clamped to 0..4. For example, 7 becomes 4 and -1 becomes 0. 0 returns to dates.
        r.forcedAct = Math.max(0, Math.min(4, n));
        ChapterState.markDirty();
        ChapterSync.sendAll(server);
        return n <= 0 ? "Les actes suivent de nouveau les dates."
                : "Acte " + ChapterConfig.roman(n) + " force.";
    }

    // ---------- Avancee d'acte & toasts ----------

    /** Changement d'acte : annonce a tous et resynchronisation. */
    private static void announceAct(MinecraftServer server, ChapterConfig.Chapter c,
                                    ChapterState.Run r, int a) {
        // Recorded first so the next minute does not announce the same act again.
        r.announcedAct = a;
        ChapterState.markDirty();
        ChapterConfig.Act act = c.acts.get(a - 1);
        String title = c.label() + " · Acte " + ChapterConfig.roman(a)
                + (act.title.isEmpty() ? "" : " : " + act.title);
        // Falls back to the chapter title when the act has no crier line.
        toastAll(server, title, act.crier.isEmpty() ? c.title : act.crier);
        ChapterSync.sendAll(server);
    }

    /** Un toast de chapitre a tous les joueurs. */
    static void toastAll(MinecraftServer server, String title, String line) {
        if (server == null) return;
        RanksPopups.toastAll(server, RanksPopups.Toast.of(
                        RanksPopups.glyphIcon(GLYPH, COLOR),
                        Component.literal(title).withStyle((UnaryOperator<Style>) s -> s.withColor(COLOR).withBold(true)),
                        Component.literal(line).withStyle((UnaryOperator<Style>) s -> s.withColor(0xAAB3C2)), COLOR)
                .ticks(160));
    }

    /** Idem, pour un seul joueur. */
    static void toast(ServerPlayer p, String glyph, String title, String line, int color) {
        RanksPopups.toast(p, RanksPopups.Toast.of(
                        RanksPopups.glyphIcon(glyph, color),
                        Component.literal(title).withStyle((UnaryOperator<Style>) s -> s.withColor(color)),
                        Component.literal(line).withStyle((UnaryOperator<Style>) s -> s.withColor(0xAAB3C2)), color)
                .ticks(120));
    }

    // ---------- Gazette ----------

    /** Le gros titre des chapitres sur la tranche : finale, objectif atteint ou acte qui s'ouvre. */
    public static String gazetteHeadline(long from, long to) {
        ChapterState.Run r = lastRun(from);
        ChapterConfig.Chapter c = r == null ? null : ChapterConfig.byId(r.chapterId);
        if (c == null) return "";
        String fin = ChapterFinale.headline(c, r, from, to);
        if (!fin.isEmpty()) return fin;
        // The window is half-open: from is included, to is excluded.
        if (r.goalReachedAt >= from && r.goalReachedAt < to) return "Le " + c.goal.name + " est acheve !";
        for (int i = 0; i < 4; i++) {
            long s = actStart(c, r, i);
            if (s >= from && s < to && !c.acts.get(i).gazette.isEmpty()) return c.acts.get(i).gazette;
        }
        return "";
    }

    /** Les lignes de la Gazette : chapitre et acte, objectif, finale, tableaux. */
    public static List<String> gazetteLines(long from, long to) {
        List<String> out = new ArrayList<>();
        ChapterState.Run r = lastRun(from);
        ChapterConfig.Chapter c = r == null ? null : ChapterConfig.byId(r.chapterId);
        if (c == null) return out;
        // The act is evaluated at the window end, or at the end date if earlier, so an ended
        // chapter reports its last act.
        int a = act(c, r, Math.min(to, r.endedAt > 0 ? r.endedAt : to));
        ChapterConfig.Act act = c.acts.get(a - 1);
        out.add(c.label() + " · " + c.title
                + (r.status == 3 ? " (termine)"
                : " — Acte " + ChapterConfig.roman(a)
                + (act.title.isEmpty() ? "" : " : " + act.title)));
        if (!act.description.isEmpty() && r.status != 3)
            out.add(act.description);
        ChapterGoal.gazetteLines(c, r, from, to, out);
        ChapterFinale.gazetteLines(c, r, from, to, out);
        ChapterBoards.gazetteLines(c, r, out);
        return out;
    }

    /** Le chapitre concerne par la tranche : celui en cours, ou un chapitre clos depuis {@code from}. */
    private static ChapterState.Run lastRun(long from) {
        ChapterState.Run r = ChapterState.active();
        if (r != null) return r;
        for (ChapterState.Run x : ChapterState.runs.values())
            if (x.status == 3 && x.endedAt >= from) return x;
        return null;
    }
}
