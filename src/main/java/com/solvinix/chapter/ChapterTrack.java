/*
 * Awards the stamps of a chapter's track. Each stamp's type and count are checked against the
 * player's run record, the per-act counters (slot 0 meaning the whole chapter) and a scan of the
 * travel log. minute adds active time and re-evaluates every online player. visitTick grants place
 * stamps by proximity, and endedCatchUp lets goal and inauguration stamps arrive after a chapter
 * has ended. Every award goes through grant, which records the stamp, copies it into the travel
 * log, may award the chapter badge and re-syncs the player's chapter view. countLog fills static
 * tallies that met reads, so it has to run just before met within each evaluation.
 */
package com.solvinix.chapter;

import com.solvinix.Ranks;
import com.solvinix.data.EventReward;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.TravelLog;
import com.solvinix.events.EventRewards;
import com.solvinix.events.TravelService;
import com.solvinix.events.ritual.RitualService;
import com.solvinix.network.StampGrantedPacket;
import com.solvinix.network.TravelLogSyncPacket;
import com.solvinix.tracking.AfkDetector;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The stamp track of a chapter. Each condition is evaluated against the counters of its act (0 for the
 * whole chapter), and an earned stamp is written into the player's travel log.
 */
final class ChapterTrack {

    private ChapterTrack() {}

    // =====================================================================
    // The minute : active time per act, then the track conditions
    // =====================================================================

    static void minute(MinecraftServer server, ChapterConfig.Chapter c, ChapterState.Run r, int act) {
        // With no AFK detector, every online non-spectator counts as active.
        AfkDetector afk = Ranks.getAfkDetector();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.isSpectator()) continue;
            ChapterState.PlayerRec rec = r.rec(p.getUUID(), p.getGameProfile().getName());
            // rec can be null, which staffGrant reports as a full chapter register. Such a player
            // is skipped entirely.
            if (rec == null) continue;

            if (afk == null || !afk.isAfk(p.getUUID())) {
                // Slot 0 is the whole chapter and slot act is the current act, so a minute in act
                // 2 raises both active[0] and active[2].
                rec.active[0]++;
                rec.active[act]++;
                ChapterState.markDirty();
            }
            // The player is evaluated every minute even while AFK, so stamps driven by other
            // counters still land.
            evaluate(p, c, r);
        }
    }

    // =====================================================================
    // The visit tick : presence within the radius of a "visit" stamp
    // =====================================================================

    static void visitTick(MinecraftServer server) {
        ChapterState.Run r = ChapterState.active();
        // Only status 1, the running state, grants visits. A paused or ended run grants none.
        if (r == null || r.status != 1) return;
        ChapterConfig.Chapter c = ChapterConfig.byId(r.chapterId);
        if (c == null) return;
        int act = ChapterService.act(c, r, System.currentTimeMillis());

        for (ChapterConfig.Stamp s : c.track) {
            // A visit stamp counts only once its point is set, and only when it is unbound (act 0)
            // or bound to the current act.
            if (!"visit".equals(s.type)
                    || !s.pointSet || (s.act != 0 && s.act != act)) continue;
            // Squared distances are compared, so no square root is needed; a radius of 10 gives
            // 100.
            double radiusSq = (double) s.radius * s.radius;

            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (p.isSpectator()) continue;
                // The player's dimension id must equal s.dim exactly.
                if (!p.level().dimension().location().toString().equals(s.dim)) continue;
                // Distance is measured to the block centre and the edge is inclusive. An offset of
                // 8 on x and 6 on z gives 64 + 36 = 100, which is not above 100, so the stamp is
                // granted.
                if (p.distanceToSqr(s.x + 0.5, s.y + 0.5, s.z + 0.5) > radiusSq) continue;
                ChapterState.PlayerRec rec = r.rec(p.getUUID(), p.getGameProfile().getName());
                // Players who already hold the stamp are skipped, so standing in the zone grants
                // it once.
                if (rec == null || rec.stamps.containsKey(s.id)) continue;
                grant(p, c, r, rec, s, true);
            }
        }
    }

    // =====================================================================
    // Evaluation
    // =====================================================================

    static void evaluate(ServerPlayer p, ChapterConfig.Chapter c, ChapterState.Run r) {
        if (p == null || c == null || r == null || r.status != 1) return;
        if (c.track.isEmpty()) return;
        ChapterState.PlayerRec rec = r.rec(p.getUUID(), p.getGameProfile().getName());
        // Returns early once every stamp of the current track is earned, which skips the database
        // read and the log scan.
        if (rec == null || earnedCount(c, rec) >= c.track.size()) return;

        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db == null ? null : db.get(p.getUUID());
        TravelLog log = d == null ? null : d.getTravelLog();
        // This must run before met, which reads the tallies it fills. A player with no database
        // entry is tallied as zero everywhere.
        countLog(c, r, log);

        // A stamp earned in one pass can satisfy another one, so the track is walked up to three times.
        ChapterConfig.Stamp first = null;
        int got = 0;
        // Example: a "complete" stamp needing 3 can only be met after an earlier pass grants the
        // third stamp. The passes stop as soon as one of them grants nothing.
        for (int pass = 0; pass < 3; pass++) {
            boolean any = false;
            for (ChapterConfig.Stamp s : c.track) {
                if (rec.stamps.containsKey(s.id)) continue;
                if (!met(c, r, rec, s, log)) continue;
                // Passing false holds back the single popup, so a batch of stamps shows one popup
                // at the end.
                grant(p, c, r, rec, s, false);
                if (first == null) first = s;
                got++;
                any = true;
            }
            if (!any) break;
        }
        if (got <= 0) return;

        // One popup for all the stamps earned at once.
        popup(p, c, rec, first, got);
    }

    private static void popup(ServerPlayer p, ChapterConfig.Chapter c, ChapterState.PlayerRec rec,
                              ChapterConfig.Stamp first, int got) {
        // With got at 3, the title names the first stamp and ends in "(+2)". The subtitle shows
        // earned stamps over the track size.
        ChapterService.toast(p, "\u2691", "Piste du " + c.label() + " : " + first.name
                + (got > 1 ? " (+" + (got - 1) + ")" : ""),
                earnedCount(c, rec) + " / " + c.track.size() + " tampons · Lieux > Voyage > Chapitre", 0xD9A441);
    }

    static int earnedCount(ChapterConfig.Chapter c, ChapterState.PlayerRec rec) {
        int n = 0;
        // Only ids in the current track are counted, so a recorded stamp that was later removed
        // from the config is ignored.
        for (ChapterConfig.Stamp s : c.track) if (rec.stamps.containsKey(s.id)) n++;
        return n;
    }

    // =====================================================================
    // Rattrapage apres la fin d'un chapitre
    // =====================================================================

    static void endedCatchUp(ServerPlayer p) {
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db == null ? null : db.get(p.getUUID());
        // Without a database entry there is no travel log to check, so nothing is caught up.
        if (d == null) return;
        TravelLog log = d.getTravelLog();

        for (ChapterState.Run r : ChapterState.runs.values()) {
            // Only ended runs, with status 3, are scanned here; the running chapter is left to
            // evaluate.
            if (r.status != 3) continue;
            ChapterConfig.Chapter c = ChapterConfig.byId(r.chapterId);
            // A run whose chapter is no longer configured leaves rec null and is skipped, which
            // guards the c.track read below.
            ChapterState.PlayerRec rec = c == null ? null : r.players.get(p.getUUID());
            if (rec == null) continue;
            for (ChapterConfig.Stamp s : c.track) {
                if (rec.stamps.containsKey(s.id)) continue;
                // Only goal and inauguration stamps can still be earned once the chapter ended.
                boolean ok = "goal".equals(s.type) ? r.goalReachedAt > 0 && rec.contributed()
                        : "inauguration".equals(s.type) && r.inaugurationEvent != null && jyEtaisBefore(log, r);
                // Each catch-up grant shows its own popup.
                if (ok) grant(p, c, r, rec, s, true);
            }
        }
    }

    private static boolean jyEtaisBefore(TravelLog log, ChapterState.Run r) {
        TravelLog.Stamp st = log.get(RitualService.stampId(r.inaugurationEvent));
        // The inauguration stamp must date from no later than the run's end, or from any time when
        // endedAt is unset. For example, endedAt 5000 accepts a stamp at 5000 but not one at 5001.
        return st != null && (r.endedAt <= 0 || st.at() <= r.endedAt);
    }

    // =====================================================================
    // Log scan, by act, once per evaluation
    // =====================================================================

    private static final int[] RDV = new int[5], VIL = new int[5], PLA = new int[5];

    /**
     * RDV, VIL and PLA count rendezvous, village and place stamps: slot 0 for the whole chapter,
     * slots 1 to 4 for each act. They are zeroed first so counts never carry over between players.
     */
    private static void countLog(ChapterConfig.Chapter c, ChapterState.Run r, TravelLog log) {
        Arrays.fill(RDV, 0); Arrays.fill(VIL, 0); Arrays.fill(PLA, 0);
        if (log == null) return;
        for (TravelLog.Stamp s : log.stamps().values()) {
            int act = ChapterService.actAt(c, r, s.at());
            if (act <= 0) continue; // tampon hors calendrier : ne compte pas
            // The order of the checks matters: a rendezvous or village stamp never also counts as
            // a place, and other ritual stamps and gift stamps count nowhere.
            int[] arr = TravelLog.isRendezVous(s) ? RDV
                    : TravelLog.isVillage(s) ? VIL
                    : (!TravelLog.isRitual(s) && !s.gift()) ? PLA : null;
            if (arr == null) continue;
            // A stamp dated in act 3 raises both slot 0 and slot 3.
            arr[0]++; arr[act]++;
        }
    }

    private static boolean met(ChapterConfig.Chapter c, ChapterState.Run r, ChapterState.PlayerRec rec,
                               ChapterConfig.Stamp s, TravelLog log) {
        // s.act indexes the per-act counters, with 0 meaning the whole chapter. The godchild,
        // batisseur, lines, goal, inauguration and complete types ignore it.
        int act = s.act;
        return switch (s.type) {
            case "active" -> rec.active[act] >= s.count;
            case "rendezvous" -> RDV[act] >= s.count;
            case "village" -> VIL[act] >= s.count;
            case "places" -> PLA[act] >= s.count;
            case "letter" -> rec.letters[act] >= s.count;
            case "godchild" -> rec.godchildren.size() >= s.count;
            case "batisseur" -> ChapterGoal.qualified(c, rec);
            case "lines" -> linesGiven(c, rec) >= s.count;
            case "goal" -> r.goalReachedAt > 0 && rec.contributed();
            case "inauguration" -> r.inaugurationEvent != null && log != null
                    && log.has(RitualService.stampId(r.inaugurationEvent));
            case "complete" -> earnedCount(c, rec) >= s.count;
            // Any other type, "visit" included, is never met here. Visit stamps come from
            // visitTick or staffGrant.
            default -> false;
        };
    }

    private static int linesGiven(ChapterConfig.Chapter c, ChapterState.PlayerRec rec) {
        int n = 0;
        // Counts the goal lines the player gave anything to, not the amounts: contributions of 5,
        // 0 and 2 give 2.
        for (int i = 0; i < c.goal.lines.size(); i++) if (rec.contrib[i] > 0) n++;
        return n;
    }

    // =====================================================================
    // Granting : a stamp in the travel log
    // =====================================================================

    static void grant(ServerPlayer p, ChapterConfig.Chapter c, ChapterState.Run r,
                      ChapterState.PlayerRec rec, ChapterConfig.Stamp s, boolean popup) {
        long now = System.currentTimeMillis();
        // The run record is written first, so the stamp counts as earned even when there is no
        // database.
        rec.stamps.put(s.id, now);
        ChapterState.markDirty();

        RanksDatabase db = Ranks.getDatabase();
        if (db != null) {
            PlayerRankData d = db.getOrCreate(p.getUUID(), p.getGameProfile().getName());
            TravelLog log = d.getTravelLog();
            String name = c.label() + " · " + s.name;
            TravelLog.Stamp st = new TravelLog.Stamp(0, now, false, false,
                    68, name, c.title, false, false);
            // The travel log copy is keyed by the stamp's uuid. The player is saved and the
            // granted-stamp packet sent only when add returns true.
            if (log.add(s.uuid, st)) {
                db.savePlayerData(d);
                PacketDistributor.sendToPlayer(p, new StampGrantedPacket(
                        TravelLogSyncPacket.StampView.of(s.uuid, log.get(s.uuid), null),
                        TravelService.countDiscovered(log), TravelService.countDiscoverable(p.getUUID()), ""));
            }
        }

        // Direct grants show one popup here. evaluate passes false and shows its own batched popup
        // instead.
        if (popup) popup(p, c, rec, s, 1);
        Ranks.LOGGER.info("[chapitres] {} earned track stamp '{}' ({})",
                new Object[]{p.getGameProfile().getName(), s.id, c.id});

        // The badge is re-checked on each grant, because this grant may reach the threshold. The
        // sync then carries the new stamp to the client.
        badge(p.getServer(), p.getUUID(), c, rec);
        ChapterSync.send(p);
    }

    private static void badge(MinecraftServer server, UUID id, ChapterConfig.Chapter c, ChapterState.PlayerRec rec) {
        // Given once per record, and only for chapter numbers up to 9. With badgeAt 5, the fifth
        // track stamp triggers it; later grants return here because rec.badge is set.
        if (rec.badge || earnedCount(c, rec) < c.badgeAt || c.number > 9 || server == null) return;
        rec.badge = true;
        ChapterState.markDirty();
        EventReward reward = new EventReward();
        // The reward carries only the chapter's badge id.
        reward.badge = ChapterBadges.id(c.number);
        EventRewards.grant(server, id, reward, c.label() + " : "
                + earnedCount(c, rec) + " tampons de la piste");
    }

    // =====================================================================
    // Staff
    // =====================================================================

    /** Staff grant of a track stamp of the running chapter to a player. */
    static String staffGrant(ServerPlayer p, String stampId) {
        ChapterState.Run r = ChapterState.active();
        ChapterConfig.Chapter c = r == null ? null : ChapterConfig.byId(r.chapterId);
        if (c == null) return "Aucun chapitre en cours.";
        ChapterConfig.Stamp s = c.stamp(stampId);
        if (s == null) return "Tampon inconnu : " + stampId;
        ChapterState.PlayerRec rec = r.rec(p.getUUID(), p.getGameProfile().getName());
        if (rec == null) return "Registre du chapitre plein.";
        // A stamp the player already holds is refused, so a staff grant never stamps twice.
        if (rec.stamps.containsKey(s.id)) return p.getGameProfile().getName() + " a deja ce tampon.";
        // Unlike evaluate, this grant ignores the stamp's condition and act.
        grant(p, c, r, rec, s, true);
        return "Tampon « " + s.name + " » donne a " + p.getGameProfile().getName() + ".";
    }

    /** La piste, une ligne lisible par tampon. */
    static void describe(ChapterConfig.Chapter c, List<String> out) {
        for (ChapterConfig.Stamp s : c.track) {
            // Visit stamps add their point and radius, or a reminder to set the place. Other types
            // add nothing here.
            String place = "visit".equals(s.type)
                    ? (s.pointSet ? " · " + s.x + " " + s.y + " " + s.z + " r" + s.radius
                    : " · LIEU A POSER (/staff chapitre lieu " + s.id + ")")
                    : "";
            // The act appears only when above 0 and the count only when above 1. A whole-chapter
            // stamp with count 1 therefore shows just its id, type and place.
            out.add(s.id + " · " + s.type + (s.act > 0 ? " · acte " + ChapterConfig.roman(s.act) : "")
                    + (s.count > 1 ? " · " + s.count : "") + place);
        }
    }

    /** The stamps a player earned in a run, empty if none. */
    static Map<String, Long> earned(ChapterState.Run r, UUID id) {
        ChapterState.PlayerRec rec = r == null ? null : r.players.get(id);
        // Returns the record's own map, or an immutable empty map when there is no run or no
        // record.
        return rec == null ? java.util.Map.of() : rec.stamps;
    }

}
