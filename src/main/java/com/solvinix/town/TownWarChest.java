/*
 * Holds and moves the money of a town war: raises before a planned battle that the other side
 * matches or declines, shares added by the defender's allies, and the one-off settlement when the
 * war ends. Each action checks its refusal rules first, takes the money, then records Holding
 * entries in w.escrow tagged by kind: 2 for a raise awaiting an answer, 1 for matched money, 3 for
 * an ally's share. A raise's state goes from 0 (pending) to 1 (called) or 2 (declined), either by
 * an answer or by cutoff once its battle starts. Settlement pays the shares computed by
 * WarStakes.settle, sinks the rest, empties the chest and marks the war settled. Every change ends
 * with TownDiplomacy.saveSoon.
 */
package com.solvinix.town;

import com.solvinix.Ranks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * The war chest: raises and their answers, allies' shares, and the
 * settlement at the end of the war. Money enters only through
 * {@link WarEscrow#take} and leaves through {@link WarEscrow#pay},
 * {@link WarEscrow#sink} or a refund.
 */
final class TownWarChest {

    /**
     * Only static helpers; no instances are made.
     */
    private TownWarChest() {
    }

    /** Numeric setting looked up through {@link TownWars#n}. */
    static int n(int id) {
        return TownWars.n(id);
    }

    /** One minute in milliseconds. */
    private static final long MIN_MS = 60_000L;

    // --- Relances ----------------------------------------------------------

    /**
     * Raise the chest before the planned battle. Refused too close to the
     * battle, under a recent sanction, or once six raises have been made.
     */
    static void raise(ServerPlayer p, DiplomacyStore.War w, List<DiplomacyStore.StakeLine> lines, long now) {
        // Side 0 means the player is in neither camp; 1 is the attacker and 2 the defender, as the
        // opponent lookup below shows.
        byte side = TownWars.side(w, p.getUUID());
        DiplomacyStore.Battle b = WarCampaign.planned(w);
        if (side == 0) {
            return;
        }
        if (b == null) {
            TownWars.toast(p, "Relance", "Aucune bataille programmee.");
            return;
        }
        // Setting 63 is read as minutes before the battle; with a value of 60, a battle at b.at
        // refuses raises from b.at minus 3,600,000 ms onward.
        if (now > b.at - n(63) * MIN_MS) {
            TownWars.toast(p, "Relance", "Trop tard : plus de relance a moins d'une heure.");
            return;
        }
        if (TownDiplomacy.sanctioned(p.getUUID(), now)) {
            TownWars.toast(p, "Relance", "Sanction recente : tu ne peux rien miser.");
            return;
        }
        // All refusals are checked before WarEscrow.take, so a refused raise never has to be
        // refunded.
        String why = WarStakes.raiseRefusal(w, side, b.index, lines, n(62));
        // The cap counts every raise in the list, declined and called ones included, since nothing
        // here removes a raise.
        if (why == null && w.raises.size() >= 6) {
            why = "Plus de relance possible.";
        }
        if (why == null) {
            // take returns null on success and otherwise a message, which goes to the same toast
            // as the other refusals.
            why = WarEscrow.take(p, lines, "relance guerre #" + w.id);
        }
        if (why != null) {
            TownWars.toast(p, "Relance", why);
            return;
        }
        DiplomacyStore.Raise r = new DiplomacyStore.Raise();
        r.side = side;
        r.battle = b.index;
        r.at = now;
        // The raise keeps WarStakes.copy of the lines rather than the caller's list.
        r.lines.addAll(WarStakes.copy(lines));
        w.raises.add(r);
        for (DiplomacyStore.StakeLine l : r.lines) {
            // kind 2: raise money awaiting the other side's answer
            DiplomacyStore.Holding h =
                    new DiplomacyStore.Holding(p.getUUID(), side, (byte) 2, l.cur, l.amount);
            // Tagging with the battle index is what lets answerRaise and decline find these
            // holdings again.
            h.battle = b.index;
            w.escrow.add(h);
        }
        TownDiplomacy.saveSoon();
        UUID other = side == 1 ? w.defender : w.attacker;
        TownWars.toast(p, "Relance deposee",
                "+" + WarStakes.line(r.lines) + " : l'autre camp suit ou decline avant la bataille.");
        TownWars.tell(other, "Relance de l'adversaire",
                "+" + WarStakes.line(r.lines) + " au coffre : Suivre ou Decliner (page Guerres).");
        TownDiplomacy.refreshPages(other);
    }

    /** The first raise still awaiting an answer, or null. */
    static DiplomacyStore.Raise pending(DiplomacyStore.War w) {
        for (DiplomacyStore.Raise r : w.raises) {
            // Returns the earliest pending raise in list order, so raises are answered one at a
            // time.
            if (r.state == 0) {
                return r;
            }
        }
        return null;
    }

    /** Suivre (match it) / Decliner (the raiser gets it back, no penalty). */
    static void answerRaise(ServerPlayer p, DiplomacyStore.War w, boolean call, long now) {
        byte side = TownWars.side(w, p.getUUID());
        DiplomacyStore.Raise r = pending(w);
        // A side cannot answer its own raise.
        if (side == 0 || r == null || r.side == side) {
            TownWars.toast(p, "Relance", "Aucune relance a suivre.");
            return;
        }
        UUID raiser = side == 1 ? w.defender : w.attacker;
        // Declining takes no money and skips the sanction check; only calling does.
        if (!call) {
            decline(w, r, "declinee");
            TownWars.toast(p, "Relance declinee", "Elle est rendue a l'autre camp, sans penalite.");
            TownWars.tell(raiser, "Relance declinee", "Ta relance t'est rendue.");
            TownDiplomacy.refreshPages(raiser);
            return;
        }
        if (TownDiplomacy.sanctioned(p.getUUID(), now)) {
            TownWars.toast(p, "Suivre", "Sanction recente : tu ne peux rien miser.");
            return;
        }
        String miss = WarEscrow.take(p, r.lines, "suivre la relance guerre #" + w.id);
        if (miss != null) {
            TownWars.toast(p, "Suivre", miss);
            return;
        }
        // The state changes only after the answering side's money has been taken.
        r.state = 1;
        // the raise money becomes matched money (kind 1)
        for (DiplomacyStore.Holding h : w.escrow) {
            // Matching is by battle index, so every kind-2 holding for that battle is turned into
            // matched money.
            if (h.kind == 2 && h.battle == r.battle) {
                h.kind = 1;
            }
        }
        // The answering side's own contribution goes in directly as kind 1.
        for (DiplomacyStore.StakeLine l : r.lines) {
            DiplomacyStore.Holding h =
                    new DiplomacyStore.Holding(p.getUUID(), side, (byte) 1, l.cur, l.amount);
            h.battle = r.battle;
            w.escrow.add(h);
        }
        TownDiplomacy.saveSoon();
        TownWars.toast(p, "Relance suivie", TownWars.chestLine(w.escrow) + ".");
        TownWars.tell(raiser, "Relance suivie", TownWars.chestLine(w.escrow) + ".");
        TownDiplomacy.refreshPages(raiser);
    }

    private static void decline(DiplomacyStore.War w, DiplomacyStore.Raise r, String why) {
        r.state = 2;
        // Holdings are gathered into a separate list first so the escrow is not modified while it
        // is being iterated.
        List<DiplomacyStore.Holding> back = new ArrayList<>(2);
        for (DiplomacyStore.Holding h : w.escrow) {
            if (h.kind == 2 && h.battle == r.battle) {
                back.add(h);
            }
        }
        // They leave the chest before the refund, so the same money cannot be paid out again at
        // settlement.
        w.escrow.removeAll(back);
        TownWarDeclare.refund(back, "relance " + why + " guerre #" + w.id);
        TownDiplomacy.saveSoon();
    }

    /**
     * Once the battle has started, a raise on it still unanswered is declined
     * and its money refunded. No-op otherwise.
     */
    static void cutoff(DiplomacyStore.War w, DiplomacyStore.Battle b, long now) {
        DiplomacyStore.Raise r = pending(w);
        // Acts only when the pending raise belongs to this battle and the battle time has been
        // reached.
        if (r == null || r.battle != b.index || now < b.at) {
            return;
        }
        decline(w, r, "sans reponse");
    }

    // --- Apports d'allies --------------------------------------------------

    /**
     * An ally of the defender who answered the call adds a share to the chest
     * (kind 3). Shares from the same ally in the same currency are merged.
     */
    static void contribute(ServerPlayer p, DiplomacyStore.War w, int sideArg, List<DiplomacyStore.StakeLine> lines, long now) {
        UUID me = p.getUUID();
        byte side = (byte) sideArg;
        // An owner is found only for side 1 or 2; any other value is refused on the next line.
        UUID owner = side == 1 ? w.attacker : side == 2 ? w.defender : null;
        String why = null;
        // Belligerents themselves cannot contribute as allies.
        if (owner == null || w.has(me)) {
            why = "Seuls les allies apportent leur part.";
        } else if (side != 2) {
            why = "Les pactes sont defensifs : seuls les allies du defenseur apportent leur part.";
        } else if (!WarCampaign.allyWindow(w, now, n(63) * MIN_MS)) {
            why = "Trop tard : les apports se font avant la premiere bataille.";
        } else if (!PactRules.helps(TownDiplomacy.STORE.pact(me, owner))) {
            why = "Il faut un pacte actif avec ce camp.";
        } else if (!answered(w, me)) {
            why = "Reponds d'abord a l'appel aux armes.";
        } else if (TownLetters.household(me, side == 1 ? w.defender : w.attacker)) {
            why = "Comptes lies : pas d'apport.";
        } else if (TownDiplomacy.sanctioned(me, now)) {
            why = "Sanction recente : tu ne peux rien miser.";
        }
        if (why == null) {
            why = WarStakes.allyRefusal(w, side, lines, n(64));
        }
        // The limit of 84 holdings counts every new line, even one that would merge into an
        // existing holding.
        if (why == null && w.escrow.size() + lines.size() > 84) {
            why = "Le coffre de guerre est plein.";
        }
        if (why == null) {
            why = WarEscrow.take(p, lines, "apport d'allie guerre #" + w.id);
        }
        if (why != null) {
            TownWars.toast(p, "Apport au coffre", why);
            return;
        }
        for (DiplomacyStore.StakeLine l : WarStakes.copy(lines)) {
            // If several holdings match, the last one found receives the amount.
            DiplomacyStore.Holding same = null;
            for (DiplomacyStore.Holding h : w.escrow) {
                if (h.kind == 3 && h.side == side && me.equals(h.who) && h.cur.equals(l.cur)) {
                    same = h;
                }
            }
            if (same != null) {
                // The amounts are combined through WarStakes.sat instead of plain addition.
                same.amount = WarStakes.sat(same.amount, l.amount);
            } else {
                w.escrow.add(new DiplomacyStore.Holding(me, side, (byte) 3, l.cur, l.amount));
            }
        }
        TownDiplomacy.saveSoon();
        TownWars.toast(p, "Apport depose",
                WarStakes.line(lines) + " : rendu avec ta part du gain si ton allie gagne, perdu s'il perd.");
        TownWars.tell(owner, "Apport d'un allie",
                p.getName().getString() + " ajoute " + WarStakes.line(lines) + " a ta part du coffre.");
    }

    private static boolean answered(DiplomacyStore.War w, UUID ally) {
        // An ally counts as having answered only with a call in state 1.
        for (DiplomacyStore.Call c : w.calls) {
            if (c.ally.equals(ally) && c.state == 1) {
                return true;
            }
        }
        return false;
    }

    // --- Reglement a l'issue -----------------------------------------------

    /**
     * Settle the chest once per war according to the outcome: the shares come
     * from {@link WarStakes#settle}, this method pays them out, sinks the rest
     * and empties the chest.
     */
    static void settle(DiplomacyStore.War w, byte outcome) {
        // The settled flag makes any later call a no-op, so the chest is never paid out twice.
        if (w.settled) {
            return;
        }
        byte mode = WarCampaign.settleMode(outcome);
        byte win = WarCampaign.winnerSide(outcome);
        // winOwner stays null when the outcome names neither side as winner.
        UUID winOwner = win == 1 ? w.attacker : win == 2 ? w.defender : null;
        WarStakes.Settlement s = WarStakes.settle(w.escrow, mode, win, winOwner,
                n(65), n(66));
        for (WarStakes.Payout pay : s.pay()) {
            WarEscrow.pay(pay.who(), pay.cur(), pay.amount(), "fin de la guerre #" + w.id);
        }
        // Each entry is a currency with the total amount to sink.
        for (Map.Entry<String, Long> e : s.sunk().entrySet()) {
            WarEscrow.sink(e.getKey(), e.getValue(), "coffre");
        }
        Ranks.LOGGER.info("[guerre] war #{} chest settled ({}): {} payout(s), sunk {}",
                w.id, mode, s.pay().size(), s.sunk());
        // The chest is emptied before the flag is set, so a settled war holds no escrow.
        w.escrow.clear();
        w.settled = true;
    }
}
