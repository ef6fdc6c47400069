/*
 * Turns war records into French display text and into the campaign packet view. `when` formats an
 * instant in the world's time zone. `title` and `report` build one-line summaries from the bourg
 * each side shows. `campaignView` assembles a `CampaignView` as seen by one side: each pair of
 * attacker/defender fields is swapped so that it reads "mine, theirs". It also caps the lists it
 * builds and works out whether the viewer may still raise stakes before the next planned battle.
 */
package com.solvinix.town;

import com.solvinix.network.town.BourgWarPacket;
import com.solvinix.network.town.WarSlots;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Rendu des views guerre -- titres, rapports, CampaignView. */
 final class TownWarText {

    private TownWarText() {}

    /**
     * Index 0 is empty because `getDayOfWeek().getValue()` runs from 1 (Monday) to 7 (Sunday).
     */
    private static final String[] DAYS = {"", "lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche"};

    /** Jour, date et heure d'un instant, dans le fuseau du monde. */
    static String when(long at) {
        ZonedDateTime z = Instant.ofEpochMilli(at).atZone(TownPacts.zone());
        // The time is passed to `WarSlots.hm` as minutes since midnight; for example, 14:05
        // becomes 14*60+5 = 845.
        return DAYS[z.getDayOfWeek().getValue()] + " " + z.getDayOfMonth() + " a " + WarSlots.hm(z.getHour() * 60 + z.getMinute());
    }

    static String title(DiplomacyStore.War w) {
        return TownDiplomacy.name(TownDiplomacy.shown(w.attacker, w.attackerBourg))
                + " contre " + TownDiplomacy.name(TownDiplomacy.shown(w.defender, w.defenderBourg));
    }

    /** Le rapport de guerre en une ligne, coupee a 120 caracteres. */
    static String report(DiplomacyStore.War w, byte outcome, String why) {
        Bourg ab = TownDiplomacy.shown(w.attacker, w.attackerBourg);
        Bourg db = TownDiplomacy.shown(w.defender, w.defenderBourg);
        // Codes 1 to 5 and 7 have their own wording; 6 and any other value fall through to
        // "annulee".
        String res = switch (outcome) {
            case 1 -> "paix blanche";
            case 2 -> TownDiplomacy.name(ab) + " gagne";
            case 3 -> TownDiplomacy.name(db) + " gagne";
            case 4 -> TownDiplomacy.name(ab) + " se rend";
            case 5 -> TownDiplomacy.name(db) + " se rend";
            case 7 -> TownDiplomacy.name(ab) + " forfait";
            default -> "annulee";
        };
        StringBuilder sb = new StringBuilder(title(w)).append(" : ").append(res)
                .append(" (").append(w.winsA).append('-').append(w.winsD).append(')');
        if (why != null && !why.isEmpty()) sb.append(", ").append(why);
        // The reason is appended before clipping, so a long reason is cut along with the rest at
        // 120 characters.
        return DiplomacyStore.clip(sb.toString(), 120);
    }

    static BourgWarPacket.CampaignView campaignView(DiplomacyStore.War w, UUID me, long ms) {
        // Any UUID other than the attacker's, even one that is not the defender, gets the
        // defender's view.
        boolean att = me.equals(w.attacker);
        UUID other = att ? w.defender : w.attacker;
        // Side 1 is the attacker and side 2 the defender; these codes feed `raiseRefusal` and
        // `sideTotals`.
        byte mySide = att ? (byte) 1 : (byte) 2;
        byte theirSide = att ? (byte) 2 : (byte) 1;
        Bourg ob = TownDiplomacy.shown(other, att ? w.defenderBourg : w.attackerBourg);
        // When the other bourg cannot be shown, the colour pair falls back to {0, 15}.
        int[] col = ob != null ? TownBanner.colors(ob) : new int[]{0, 15};
        List<BourgWarPacket.BattleView> battles = new ArrayList<>(w.battles.size());
        for (DiplomacyStore.Battle bt : w.battles)
            battles.add(new BourgWarPacket.BattleView(bt.index, bt.state, bt.at, bt.postponed,
                    !att && bt.postponed == 0 && bt.state == 1, bt.winner, bt.scoreA, bt.scoreD, bt.line));
        int pick = WarCampaign.nextIndex(w, TownWars.n(19), TownWars.n(20));
        // While the war is in state 0, a zeroed placeholder for the next index is added, but only
        // if that index lies past the stored battles and fewer than three views exist.
        if (w.state == 0 && pick >= w.battles.size() && battles.size() < 3)
            battles.add(new BourgWarPacket.BattleView((byte) pick, (byte) 0, 0, (byte) 0, false, (byte) 0, (byte) 0, (byte) 0, ""));
        List<BourgWarPacket.AllyView> allies = new ArrayList<>(w.calls.size());
        for (DiplomacyStore.Call cl : w.calls) {
            // Allies and raises are each capped at six entries.
            if (allies.size() >= 6) break;
            Bourg ab = TownDiplomacy.shown(cl.ally, cl.allyBourg);
            allies.add(new BourgWarPacket.AllyView(cl.ally, TownDiplomacy.ownerName(ab), TownDiplomacy.name(ab), cl.state, cl.soldiers));
        }
        List<BourgWarPacket.RaiseView> raises = new ArrayList<>(w.raises.size());
        for (DiplomacyStore.Raise r : w.raises) {
            if (raises.size() >= 6) break;
            // A raise whose battle index is out of range reports a battle time of 0.
            DiplomacyStore.Battle bt = r.battle < w.battles.size() ? w.battles.get(r.battle) : null;
            raises.add(new BourgWarPacket.RaiseView(r.side, r.battle, TownWars.views(r.lines),
                    bt != null ? bt.at : 0, r.state));
        }
        DiplomacyStore.Battle next = WarCampaign.planned(w);
        // The cut-off is `TownWars.n(63)` minutes before the next planned battle; for example, 30
        // gives 1,800,000 ms earlier. It is 0 when no battle is planned.
        long raiseUntil = next != null ? next.at - TownWars.n(63) * 60_000L : 0;
        // Raising is probed with a one-unit line in the basket's first currency; a null refusal
        // means it is allowed.
        boolean canRaise = next != null && ms < raiseUntil
                && !w.basket.isEmpty() && WarStakes.raiseRefusal(w, mySide, next.index,
                        List.of(new DiplomacyStore.StakeLine(w.basket.get(0).cur, 1)), 100) == null;
        Bourg place = TownDiplomacy.bourg(w.placeBourg);
        DiplomacyStore.StakeLine first = w.basket.isEmpty() ? null : w.basket.get(0);
        // The stake amount is clamped to 32767 before the cast to short, so it cannot wrap
        // negative.
        return new BourgWarPacket.CampaignView(w.id, att, other,
                ob != null ? ob.id : -1, TownDiplomacy.name(ob), TownDiplomacy.ownerName(ob),
                (byte) col[0], (byte) col[1], w.motive,
                first != null ? first.cur : "", first != null ? (short) Math.min(32767, first.amount) : 0,
                att ? w.depositA : w.depositD, att ? w.depositD : w.depositA,
                att ? w.winsA : w.winsD, att ? w.winsD : w.winsA,
                (byte) TownWars.n(20), w.startedAt, w.deadline,
                place != null ? place.name : "Champ neutre du spawn",
                att ? w.peaceA : w.peaceD, att ? w.peaceD : w.peaceA,
                battles, allies, w.report,
                TownWars.views(WarStakes.sideTotals(w.escrow, mySide, false)),
                TownWars.views(WarStakes.sideTotals(w.escrow, theirSide, false)),
                TownWars.views(WarStakes.sideTotals(w.escrow, mySide, true)),
                TownWars.views(WarStakes.sideTotals(w.escrow, theirSide, true)),
                raises, TownWars.chestLine(w.escrow), (byte) w.capMult, raiseUntil, canRaise, w.state);
    }

    /**
     * Returns the same zone that `when` uses.
     */
    static ZoneId zone() { return TownPacts.zone(); }
}
