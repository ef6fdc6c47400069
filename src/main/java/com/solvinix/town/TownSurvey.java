/*
 * Runs an inspection of a whole village zone, spread over server ticks. start checks the player
 * cooldown, allows one run per village and needs a loaded chunk; it then seeds a ZoneSurvey with
 * the village's known buildings and queues a Run. tick advances only the oldest queued run within
 * a time budget: first the scan phase, then judging, where each finding is applied to the village.
 * When judging ends, finish commits fields and checks the tutorial site, then stores a numbered
 * report per player and sends the chat summary. show replays one stored report entry as a marker
 * packet, and clear empties every static map.
 */
package com.solvinix.town;

import com.solvinix.api.fx.RanksPopups;
import com.solvinix.network.town.BourgProbePacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/* Inspection de toute la zone d'un village, menee par petits lots a chaque tick. */
final class TownSurvey {

    private TownSurvey() {}

    /** Temps de calcul accorde a l'inspection par tick. */
    static final long BUDGET_NANOS = 1500000L;
    /** Delai (en ticks) entre deux inspections lancees par un meme joueur. */
    private static final long COOLDOWN = 200L;
    /** Nombre maximal de lignes listees par categorie dans le compte rendu. */
    private static final int LINES_MAX = 8;

    /**
     * RGB colours for the progress toasts (gold) and the final toast (green).
     */
    private static final int GOLD = 0xC9A227, GREEN = 0x7BC86C;

    /** Sondes partagees par toutes les inspections. */
    private static final RoomProbe ROOMS = new RoomProbe();
    private static final EnsembleProbe ENSEMBLES = new EnsembleProbe();

    /**
     * Per-village state of one inspection, kept in RUNS from start until finish or removal in
     * tick.
     */
    private static final class Run {
        final Bourg b;
        final ServerLevel level;
        final UUID player;
        final ZoneSurvey zs;
        /**
         * Number of 25 % steps already toasted, so each step is announced at most once.
         */
        int toasted; // tranches de 25 % annoncees
        /**
         * Findings on buildings that are still valid but failed this pass; they are reported as
         * "to verify" instead of being applied.
         */
        final List<ZoneSurvey.Finding> warns = new ArrayList<>(); // constats a verifier

        Run(Bourg b, ServerLevel level, UUID player, ZoneSurvey zs) {
            this.b = b;
            this.level = level;
            this.player = player;
            this.zs = zs;
        }
    }

    /**
     * Keyed by village id, so there is at most one run per village; insertion order makes tick
     * always serve the oldest run first.
     */
    private static final Map<Integer, Run> RUNS = new LinkedHashMap<>();
    /**
     * Player UUID to the time of their last accepted start, used for the cooldown.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();
    /**
     * Last report per player; /village voir n reads entry n-1, so its order must match the numbers
     * printed in finish.
     */
    private static final Map<UUID, List<ZoneSurvey.Finding>> REPORTS = new HashMap<>();
    /**
     * Village id of each stored report; show rejects the report if that id is no longer in the
     * registry.
     */
    private static final Map<UUID, Integer> REPORT_VILLAGE = new HashMap<>();

    static void clear() {
        RUNS.clear();
        LAST.clear();
        REPORTS.clear();
        REPORT_VILLAGE.clear();
    }

    /** Lance la passe pour tout le village (une seule a la fois par village). */
    static void start(ServerPlayer p, Bourg b, int only) {
        long now = TownService.now();
        Long last = LAST.get(p.getUUID());
        // The now - last >= 0 test keeps a stored time that lies ahead of the clock from blocking
        // the player.
        if (last != null && now - last >= 0 && now - last < COOLDOWN) {
            // Remaining ticks rounded up to seconds, at least 1: 50 ticks elapsed leaves 150, and
            // (150 + 19) / 20 gives 8 s.
            TownBuildings.tell(p, "Une inspection a la fois : attends "
                    + Math.max(1, (COOLDOWN - (now - last) + 19) / 20) + " s.", ChatFormatting.GRAY);
            return;
        }
        // Blocks any player, not only the one who launched the running inspection.
        if (RUNS.containsKey(b.id)) {
            TownBuildings.tell(p, "L'inspection de \u00ab " + b.name + " \u00bb est deja en cours.",
                    ChatFormatting.GRAY);
            return;
        }
        ServerLevel level = TownService.levelOf(b.dim);
        if (level == null || !anyLoaded(level, b)) {
            TownBuildings.tell(p, "Approche-toi du village (zone non chargee).", ChatFormatting.GOLD);
            return;
        }
        // Size cap: past 512 entries every player's cooldown is dropped at once.
        if (LAST.size() > 512) LAST.clear();
        // The cooldown is recorded only after every check has passed.
        LAST.put(p.getUUID(), now);
        ZoneSurvey zs = new ZoneSurvey(b.x, b.y, b.z, b.radius, only);
        // Les batiments deja connus du village servent de points de depart.
        for (Bourg.DevHouse h : b.devHouses) zs.addKnown(-1, h.doorX, h.doorY, h.doorZ, h.valid);
        // Special buildings keep their own type; houses above use -1, the type value this class
        // treats as "house" everywhere.
        for (Bourg.DevSpecial h : b.devSpecials) zs.addKnown(h.type, h.ax, h.ay, h.az);
        RUNS.put(b.id, new Run(b, level, p.getUUID(), zs));
        RanksPopups.toast(p, RanksPopups.glyphIcon("\u25C9", GOLD),
                Component.literal("Inspection du village\u2026 0 %"),
                Component.literal("\u00AB " + b.name + " \u00BB : toute la zone, d'ou que tu sois")
                        .withStyle(ChatFormatting.GRAY), GOLD);
    }

    /**
     * Scans the chunk columns covering the square x±r, z±r; >> 4 floors block coordinates to chunk
     * coordinates, even negative ones, so x=100 with r=20 gives chunks 5 to 7. It returns at the
     * first loaded chunk, and getChunkNow does not load chunks.
     */
    private static boolean anyLoaded(ServerLevel level, Bourg b) {
        int r = Math.max(1, b.radius);
        for (int cx = (b.x - r) >> 4; cx <= (b.x + r) >> 4; cx++) {
            for (int cz = (b.z - r) >> 4; cz <= (b.z + r) >> 4; cz++) {
                if (level.getChunkSource().getChunkNow(cx, cz) != null) return true;
            }
        }
        return false;
    }

    /** Avance la plus ancienne inspection en cours, dans la limite du budget du tick. */
    static void tick(MinecraftServer server) {
        // Only the first run in RUNS progresses each tick; the others wait until it ends.
        if (RUNS.isEmpty()) return;
        Iterator<Run> it = RUNS.values().iterator();
        Run run = it.next();
        BourgRegistry reg = BourgRegistry.get();
        // Identity compare: if the registry now holds another Bourg object under this id, the run
        // is dropped without any report.
        if (reg == null || reg.get(run.b.id) != run.b) {
            it.remove(); // village disparu ou remplace entre-temps
            return;
        }
        long t0 = System.nanoTime();
        long now = TownService.now();
        // Null when the player is offline; the run still goes on, but the messages and the report
        // are skipped.
        ServerPlayer p = server.getPlayerList().getPlayer(run.player);
        ZoneSurvey zs = run.zs;
        while (System.nanoTime() - t0 < BUDGET_NANOS) {
            RoomProbe.Source src = TownBuildings.source(run.level);
            if (!zs.scanned()) {
                // One scan unit per loop turn, so the budget is checked often.
                zs.scanSome(src, 1);
                continue;
            }
            // When the scan is done and judging has nothing left, the run is removed before
            // finish, so a new start for this village can be accepted.
            if (!zs.judging()) {
                it.remove();
                finish(run, p, now);
                return;
            }
            // judgeNext gets two callbacks: taken tests claims made by other buildings, and
            // animals counts beasts through TownSpecials; a null result means there is nothing to
            // apply.
            ZoneSurvey.Finding f = zs.judgeNext(src, ROOMS, ENSEMBLES,
                    (pos, type, key) -> TownSurvey.taken(run.b, pos, type, key),
                    (type, x, y, z) -> TownSpecials.animals(run.level, type, x, y, z));
            if (f != null) apply(run, f, now, p);
        }
        // A toast is sent for each new quarter: 30 % sets toasted to 1, and a jump from 10 % to 60
        // % gives one toast at 60 % and sets it to 2. 100 % is left to finish.
        int pct = zs.percent();
        if (p != null && pct / 25 > run.toasted && pct < 100) {
            run.toasted = pct / 25;
            RanksPopups.toast(p, RanksPopups.glyphIcon("\u25C9", GOLD),
                    Component.literal("Inspection du village\u2026 " + pct + " %"),
                    Component.literal("\u00AB " + run.b.name + " \u00BB").withStyle(ChatFormatting.GRAY), GOLD);
        }
    }

    /** Vrai si un batiment valide (d'un autre type, ou du meme type mais ailleurs) revendique deja ce bloc. */
    private static boolean taken(Bourg b, long pos, int type, long key) {
        // The key is the packed anchor of the candidate building.
        int kx = RoomProbe.unpackX(key), ky = RoomProbe.unpackY(key), kz = RoomProbe.unpackZ(key);
        for (Bourg.DevSpecial o : b.devSpecials) {
            if (!o.valid) continue;
            // A valid building of the same type is skipped as the same building when its key
            // matches, or when the anchor lies inside its x/z bounds and within 4 blocks of its
            // height (ay 64 and ky 67 match, ky 69 does not).
            if (o.type == type && (o.key == key || (kx >= o.minX && kx <= o.maxX && kz >= o.minZ
                    && kz <= o.maxZ && Math.abs(ky - o.ay) <= 4))) continue;
            if (o.claims.contains(pos)) return true;
        }
        return false;
    }

    /**
     * Applies one judged finding to the village, or holds it in warns.
     */
    private static void apply(Run run, ZoneSurvey.Finding f, long now, ServerPlayer p) {
        Bourg b = run.b;
        if (f.type == -1) {
            Bourg.DevHouse h = TownBuildings.find(b, f.house);
            // Short-circuit: strikes only rises when a matching house exists, and keepOnStrike
            // sees the count before the increment. When it returns true, the house is left
            // unchanged and the finding is only warned.
            if (h != null && ZoneSurvey.keepOnStrike(h.valid, f.house.house(), h.strikes++)) {
                run.warns.add(f);
                return;
            }
            // h may be null here, which is the path a newly found house takes.
            TownBuildings.apply(b, h, f.house, now, null);
        } else {
            Bourg.DevSpecial h = TownSpecials.applySurveyed(b, f.v, now, p);
            // A still-valid building whose verdict is ok is confirmed in the survey; one that is
            // still valid but whose verdict is not ok becomes a warning.
            if (h != null && h.valid && f.v.ok) run.zs.confirm(f);
            else if (h != null && h.valid && !f.v.ok) run.warns.add(f);
        }
    }

    private static void finish(Run run, ServerPlayer p, long now) {
        Bourg b = run.b;
        ZoneSurvey zs = run.zs;
        if (zs.fields() != null) TownFields.commit(b, zs.fields());
        // Etape 1 du tutoriel : verifie l'enclos trouve pendant la passe.
        if (p != null && b.devTuto == 1 && zs.gates().length > 0) {
            BlockPos best = null;
            int bestN = -1;
            for (long g : zs.gates()) {
                BlockPos at = new BlockPos(RoomProbe.unpackX(g), RoomProbe.unpackY(g), RoomProbe.unpackZ(g));
                // Le premier enclos valide ; sinon le plus peuple de betes. Les non charges sont ignores.
                SiteProbe.Site s = TownCamp.penAt(run.level, at);
                // Unloaded pens are ignored; the first ok pen wins at once, otherwise the one with
                // the strictly largest animal count, so ties keep the earlier pen.
                if (s.unknown) continue;
                if (s.ok) { best = at; break; }
                if (s.animals > bestN) { bestN = s.animals; best = at; }
            }
            if (best != null) TownCamp.verifySite(p, b, 1, false, best, run.level);
        } else if (p != null && b.devTuto == 3 && zs.water() != Long.MIN_VALUE) {
            // Etape 3 du tutoriel : verifie le point d'eau trouve pendant la passe.
            long w = zs.water();
            TownCamp.verifySite(p, b, 3, false, new BlockPos(
                    RoomProbe.unpackX(w), RoomProbe.unpackY(w), RoomProbe.unpackZ(w)), run.level);
        }
        // Without the player online, no report is stored and nothing is sent; the village changes
        // made during judging stay in place.
        if (p == null) return;
        List<ZoneSurvey.Finding> todo = new ArrayList<>();
        for (ZoneSurvey.Finding f : zs.findings())
            if (ZoneSurvey.worthReporting(f) && !run.warns.contains(f)) todo.add(f);
        int nTodo = todo.size();
        // Les constats a verifier suivent les batiments a finir.
        todo.addAll(run.warns);
        // Size cap: past 256 reports both maps are emptied together, so they stay paired.
        if (REPORTS.size() > 256) { REPORTS.clear(); REPORT_VILLAGE.clear(); }
        REPORTS.put(p.getUUID(), todo);
        REPORT_VILLAGE.put(p.getUUID(), b.id);
        String valid = validLine(b);
        TownBuildings.tell(p, "Inspection de \u00AB " + b.name + " \u00BB terminee (toute la zone) :",
                ChatFormatting.GOLD);
        TownBuildings.tell(p, "\u2714 Valides : " + (valid.isEmpty() ? "rien encore" : valid), ChatFormatting.GREEN);
        for (int i = 0; i < nTodo && i < LINES_MAX; i++)
            p.sendSystemMessage(todoLine(todo.get(i), i + 1, false));
        if (nTodo > LINES_MAX)
            TownBuildings.tell(p, "\u2718 ... et " + (nTodo - LINES_MAX) + " autre(s) a finir"
                    + " (/village inspecter <batiment> pres d'eux).", ChatFormatting.RED);
        // Constats a verifier : numerotes a la suite, cliquables eux aussi.
        for (int i = nTodo; i < todo.size() && i < nTodo + LINES_MAX; i++)
            p.sendSystemMessage(todoLine(todo.get(i), i + 1, true));
        // Chunks missed in the scan plus those skipped while judging.
        int miss = zs.unloaded() + zs.skippedUnloaded();
        if (miss > 0)
            TownBuildings.tell(p, "? Non charge : " + miss + (miss > 1 ? " morceaux" : " morceau")
                    + " de la zone (rien n'y a ete retire ; approche-toi et relance l'inspection).",
                    ChatFormatting.GRAY);
        if (zs.dropped() > 0)
            TownBuildings.tell(p, "(" + zs.dropped() + " blocs de plus n'ont pas ete examines : trop de candidats.)",
                    ChatFormatting.DARK_GRAY);
        RanksPopups.toast(p, RanksPopups.glyphIcon("\u2714", GREEN),
                Component.literal("Inspection terminee"),
                Component.literal("\u00AB " + b.name + " \u00BB : "
                        + (valid.isEmpty() ? "rien de valide" : valid)
                        + (nTodo == 0 ? "" : " \u00B7 " + nTodo + " a finir")
                        + (run.warns.isEmpty() ? "" : " \u00B7 " + run.warns.size() + " a verifier"))
                        .withStyle(ChatFormatting.GRAY), GREEN);
        TownRegister.send(p, b);
    }

    /** Resume des batiments valides du village, dans l'ordre de BuildingRules.ORDER. */
    static String validLine(Bourg b) {
        StringBuilder sb = new StringBuilder();
        int[] n = new int[13];
        for (Bourg.DevSpecial h : b.devSpecials)
            if (h.valid && BuildingRules.known(h.type)) n[h.type]++;
        for (int t : BuildingRules.ORDER) if (n[t] != 0)
            sb.append(sb.length() > 0 ? ", " : "").append(BuildingRules.TITLES[t])
                    .append(n[t] > 1 ? " x" + n[t] : "");
        int houses = TownBuildings.validCount(b), beds = TownBuildings.places(b);
        if (houses > 0)
            sb.append(sb.length() > 0 ? ", " : "").append(houses)
                    .append(houses > 1 ? " maisons (" : " maison (")
                    .append(beds).append(beds > 1 ? " lits)" : " lit)");
        int fields = TownFields.validCount(b), soil = TownFields.validSoil(b);
        if (fields > 0)
            sb.append(sb.length() > 0 ? ", " : "").append(fields)
                    .append(fields > 1 ? " champs (" : " champ (")
                    .append(soil).append(soil > 1 ? " terres)" : " terre)");
        return sb.toString();
    }

    /**
     * Builds one report line; the reason shown comes from the first point of the finding, or for
     * specials from the refusal text when there is one.
     */
    private static Component todoLine(ZoneSurvey.Finding f, int n, boolean warn) {
        String title, where;
        int x, y, z;
        String why;
        if (f.type == -1) {
            title = "Maison";
            x = f.house.doorX;
            y = f.house.doorY;
            z = f.house.doorZ;
            why = f.house.points.isEmpty() ? "plus une maison"
                    : RoomProbe.text(f.house.points.get(0).kind(), f.house.points.get(0).item(),
                    f.house.points.get(0).have(), f.house.points.get(0).need());
        } else {
            title = BuildingRules.title(f.type);
            x = f.v.ax;
            y = f.v.ay;
            z = f.v.az;
            RoomProbe.Point q = f.v.points.isEmpty() ? null : f.v.points.get(0);
            why = f.v.refusal != null ? f.v.refusal
                    : q == null ? "pas encore valide" : RoomProbe.text(q.kind(), q.item(), q.have(), q.need());
        }
        where = x + " " + y + " " + z;
        MutableComponent line = Component.literal(
                (warn ? "\u26A0 A verifier : " : "\u2718 A finir : ") + title + " ")
                .withStyle(warn ? ChatFormatting.GOLD : ChatFormatting.RED);
        // The coordinates run /village voir n, with n the 1-based position of the finding in the
        // stored report.
        line.append(Component.literal("(" + where + ")")
                .withStyle(s -> s.withColor(ChatFormatting.YELLOW).withUnderlined(true)
                        .withClickEvent(new net.minecraft.network.chat.ClickEvent(
                                net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND,
                                "/village voir " + n))
                        .withHoverEvent(new net.minecraft.network.chat.HoverEvent(
                                net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT,
                                Component.literal("Voir sur place : les marqueurs 30 s dans le monde")))));
        // The reason is lower-cased at its first letter so it reads on after the dash.
        line.append(Component.literal(" \u2014 " + lower(why)
                + (warn ? " (toujours valide ; retiree si l'inspection suivante echoue aussi)" : ""))
                .withStyle(ChatFormatting.GRAY));
        return line;
    }

    /**
     * An empty string is returned as it is, because charAt(0) would fail on it.
     */
    private static String lower(String s) {
        return s.isEmpty() ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    /** /village voir : montre les marqueurs du constat numero n de la derniere inspection. */
    static int show(ServerPlayer p, int n) {
        List<ZoneSurvey.Finding> todo = REPORTS.get(p.getUUID());
        Integer id = REPORT_VILLAGE.get(p.getUUID());
        BourgRegistry reg = BourgRegistry.get();
        Bourg b = id == null || reg == null ? null : reg.get(id);
        if (todo == null || b == null || n < 1 || n > todo.size()) {
            TownBuildings.tell(p, "Rien a montrer : lance d'abord \u00AB Faire inspecter \u00BB.", ChatFormatting.GRAY);
            return 0;
        }
        ZoneSurvey.Finding f = todo.get(n - 1);
        List<RoomProbe.Point> points = f.type == -1 ? f.house.points : f.v.points;
        List<BourgProbePacket.Point> pts = TownBuildings.points(points, 9);
        BlockPos at;
        byte what;
        if (f.type == -1) {
            at = new BlockPos(f.house.doorX, f.house.doorY, f.house.doorZ);
            // Houses are outlined from their min/max corners at door height.
            TownBuildings.overlay(pts, b, f.house.minX, f.house.doorY, f.house.minZ,
                    f.house.maxX, f.house.maxZ, 0);
            // 100 tells the packet the finding is a house; specials send their building type
            // instead.
            what = 100;
        } else {
            BuildingRules.Verdict v = f.v;
            at = new BlockPos(v.ax, v.ay, v.az);
            // When the verdict found a structure, its own bounds fx0..fx1 at height fy are shown;
            // otherwise the searched area at anchor height.
            if (v.found > 0) TownBuildings.overlay(pts, b, v.fx0, v.fy, v.fz0, v.fx1, v.fz1, 0);
            else TownBuildings.overlay(pts, b, v.minX, v.ay, v.minZ, v.maxX, v.maxZ, 0);
            what = (byte) v.type;
        }
        PacketDistributor.sendToPlayer(p, new BourgProbePacket(b.id, at, (byte) 1, (byte) 0,
                (short) 0, (byte) 0, (byte) 0, (byte) 0, pts, what), new CustomPacketPayload[0]);
        TownBuildings.tell(p, "Montre 30 s : "
                + (f.type == -1 ? "Maison" : BuildingRules.title(f.type)) + " ("
                + at.getX() + " " + at.getY() + " " + at.getZ() + ").", ChatFormatting.AQUA);
        return 1;
    }
}
