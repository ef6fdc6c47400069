/*
 * Runs the war side of town diplomacy: it routes war action packets from players, moves every
 * running war forward on each server clock tick, and builds the views sent to the war and treaty
 * pages. handleAction checks the player and the village, then sends each action code to the
 * banner, declaration or campaign handlers, and ends by flushing escrow and resending the page.
 * clock calls warClock for each war in state 0. warClock forfeits vanished sides, schedules
 * battles automatically, sends reminders, and either starts a live battle or resolves it by time.
 * Both battle paths end in applyBattle and, once the score is settled, in endWar. All state lives
 * in the shared DiplomacyStore held in S, and changes are persisted through saveSoon, saveNow or
 * markDirty.
 */
package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.config.TownWarConfig;
import com.solvinix.data.PlayerRankData;
import com.solvinix.network.town.BourgTreatiesPacket;
import com.solvinix.network.town.BourgWarActionPacket;
import com.solvinix.network.town.BourgWarPacket;
import com.solvinix.network.town.BourgWarSignsPacket;
import com.solvinix.network.town.WarSlots;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Orchestrateur de la guerre : point d'entree des paquets,
 * horloge serveur, reveils de connexion.
 */
public final class TownWars {
    private TownWars() {}

    /**
     * Alias of the store held by TownDiplomacy. Every war, declaration, banner, mark and status
     * read or written here goes through this one instance, so the other town classes see the same
     * objects.
     */
    private static final DiplomacyStore S = TownDiplomacy.STORE;

    /**
     * Durations in milliseconds, compared against System.currentTimeMillis values: 86,400,000 ms
     * per day, 3,600,000 per hour, 60,000 per minute.
     */
    private static final long DAY_MS = 86_400_000L;
    private static final long HOUR_MS = 3_600_000L;
    private static final long MIN_MS = 60_000L;

    static final String GLYPH = "⚔";
    static final int CARD_COLOR = 0x7A2A22;

    // --- primitives partagees (package-visible) ---

    static boolean warOn() {
        // A null config counts as war off, so every entry point that checks warOn returns early.
        TownWarConfig c = TownDiplomacy.cfg();
        return c != null && c.warEnabled();
    }

    /**
     * Numeric settings are read by integer key through TownDiplomacy.num. The keys are used as
     * they stand throughout this class.
     */
    static int n(int key) { return TownDiplomacy.num(key); }

    static WarCampaign.Limits limits() {
        // Packs three numeric settings into the WarCampaign.Limits record used by the campaign
        // logic.
        return new WarCampaign.Limits(n(32), n(33), n(59));
    }

    static List<WarStakes.Currency> currencies() {
        TownWarConfig c = TownDiplomacy.cfg();
        // Each configured stake item whose cap is zero or more becomes a currency, and a negative
        // cap skips the entry. With no config the list is empty, so nothing can be staked.
        List<WarStakes.Currency> out = new ArrayList<>(8);
        if (c != null) {
            for (String s : c.stakeItems()) {
                long cap = TownWarConfig.stakeCap(s);
                if (cap >= 0) out.add(new WarStakes.Currency(TownWarConfig.stakeItem(s), cap));
            }
        }
        return out;
    }

    /** Palier effectif d'un village ; 2 si absent ou inactif. */
    static int tier(Bourg b) {
        return b != null && TownDev.active(b) ? TownCamp.tier(b) : 2;
    }

    static int capMult(Bourg a, Bourg b) {
        // Uses the lower of the two tiers, so a tier 4 village facing a tier 1 village gets the
        // multiplier for tier 1. A missing or inactive village counts as tier 2 through tier().
        return WarStakes.mult(Math.min(tier(a), tier(b)));
    }

    static boolean canStake(UUID a, UUID d, long ms) {
        // Stakes are refused when both players share a household, or when either one is sanctioned
        // at time ms.
        return !TownLetters.household(a, d) && !TownDiplomacy.sanctioned(a, ms) && !TownDiplomacy.sanctioned(d, ms);
    }

    // --- conversions stakes (paquet <-> store) ---

    static List<DiplomacyStore.StakeLine> lines(List<BourgWarPacket.Stake> in) {
        // Keeps at most three stake rows from the client. Null rows, empty currency ids and
        // amounts of zero or less are skipped and don't count toward the three. Currency ids are
        // clipped to 64 characters, and a null list gives an empty list.
        List<DiplomacyStore.StakeLine> out = new ArrayList<>(3);
        if (in == null) return out;
        for (BourgWarPacket.Stake s : in) {
            if (out.size() >= 3) break;
            if (s == null || s.cur() == null || s.cur().isEmpty() || s.amount() <= 0) continue;
            out.add(new DiplomacyStore.StakeLine(DiplomacyStore.clip(s.cur(), 64), s.amount()));
        }
        return out;
    }

    static List<BourgWarPacket.Stake> views(List<DiplomacyStore.StakeLine> in) {
        // The reverse of lines: it keeps only the first three entries but filters nothing, and in
        // must not be null.
        List<BourgWarPacket.Stake> out = new ArrayList<>(in.size());
        for (DiplomacyStore.StakeLine l : in) {
            if (out.size() < 3) out.add(new BourgWarPacket.Stake(l.cur, l.amount));
        }
        return out;
    }

    static List<DiplomacyStore.StakeLine> declarationCost() {
        // Each cost setting above zero adds one line with its currency id. With both settings at
        // zero, declaring costs nothing.
        List<DiplomacyStore.StakeLine> out = new ArrayList<>(2);
        if (n(60) > 0) out.add(new DiplomacyStore.StakeLine("VOTE_KEYS", n(60)));
        if (n(15) > 0) out.add(new DiplomacyStore.StakeLine("minecraft:diamond", n(15)));
        return out;
    }

    static byte side(DiplomacyStore.War w, UUID u) {
        // Returns 1 for the attacker, 2 for the defender, and 0 for anyone else or for null. These
        // codes pick the camp in peace, surrender and the escrow side totals, where 2 selects the
        // defender.
        if (u == null) return 0;
        return u.equals(w.attacker) ? (byte) 1 : u.equals(w.defender) ? (byte) 2 : 0;
    }

    static String chestLine(List<DiplomacyStore.Holding> escrow) {
        // Sums escrow holdings per currency. It returns an empty string instead of a label when
        // nothing is held, so callers can put the result straight into packets.
        List<DiplomacyStore.StakeLine> t = WarStakes.totals(escrow);
        return t.isEmpty() ? "" : "Coffre de guerre : " + WarStakes.line(t);
    }

    static void toast(ServerPlayer p, String title, String line) {
        TownDiplomacy.toast(p, GLYPH, title, line);
    }

    static void tell(UUID u, String title, String line) {
        // Only online players are toasted. An offline recipient gets nothing, and nothing is kept
        // for later.
        ServerPlayer p = TownPacts.online(u);
        if (p != null) toast(p, title, line);
    }

    // --- paquet d'action ---

    public static void handleAction(ServerPlayer p, BourgWarActionPacket msg) {
        // Entry point for every war action packet. A null player or null message is ignored.
        if (p == null || msg == null) return;
        Bourg mine = TownDiplomacy.bourg(msg.bourgId());
        byte a = msg.action();
        // Action 0 only opens the page. That flag is passed to allow along with the village.
        boolean open = a == 0;
        if (!TownDiplomacy.allow(p, open, mine)) return;
        // The claim action is handled before the village null check, so a player can collect
        // deliveries even when the packet names no known village. The page is resent only if the
        // village exists.
        if (a == 30) {
            claim(p);
            if (WarEscrow.flush()) TownDiplomacy.saveNow();
            if (mine != null) TownDiplomacy.sendPage(p, mine);
            return;
        }
        if (mine == null) return;
        if (open) { TownDiplomacy.sendPage(p, mine); return; }
        // Codes outside 0..30 are dropped silently. Codes 0 and 30 were handled above, so from
        // here a is between 1 and 29.
        if (a < 0 || a > 30) return;
        // Les actions d'allie (appel aux armes, guide, contribution) sont
        // ouvertes aux joueurs qui ne sont pas le fondateur.
        boolean ally = a == 20 || a == 21 || a == 23 || a == 29;
        if (!ally && !p.getUUID().equals(TownDiplomacy.owner(mine))) {
            toast(p, "Guerre", "Seul le fondateur du village gere ses guerres.");
            return;
        }
        // The war switch is checked after the owner check, so a non-owner gets the owner refusal
        // even while war is off.
        if (!warOn()) {
            toast(p, "Guerre", "La guerre est desactivee sur ce serveur.");
            TownDiplomacy.sendPage(p, mine);
            return;
        }
        long ms = System.currentTimeMillis();
        // Routing by code: 1 to 4 go to the banner, 5 to 14 plus 24 and 25 to declarations, 22
        // lifts the white flag, and 15 to 21, 23 and 26 to 29 are campaign actions on the war
        // named by msg.ref.
        if (a <= 4) {
            TownWarBanner.action(p, mine, a, msg.arg() == 1, ms);
        } else if (a <= 14 || a == 24 || a == 25) {
            TownWarDeclare.action(p, mine, msg, ms);
        } else if (a == 22) {
            raiseHead(p, mine, ms);
        } else {
            campaignAction(p, mine, msg, ms);
        }
        // Escrow moves are flushed after every routed action, and a flush that reports a change
        // forces an immediate save. The page is then resent so the client sees the new state.
        if (WarEscrow.flush()) TownDiplomacy.saveNow();
        TownDiplomacy.sendPage(p, mine);
    }

    // --- campagne en cours ---

    private static void campaignAction(ServerPlayer p, Bourg mine, BourgWarActionPacket msg, long ms) {
        // The referenced war must exist and still be in state 0. Unknown refs and ended wars get
        // the same toast.
        DiplomacyStore.War w = S.war(msg.ref());
        if (w == null || w.state != 0) {
            toast(p, "Guerre", "Cette guerre est finie.");
            return;
        }
        UUID me = p.getUUID();
        switch (msg.action()) {
            case 15 -> pickSlot(p, w, msg.arg(), msg.when(), ms);
            case 16 -> postpone(p, w, ms);
            case 17, 18 -> peace(p, w, msg.action() == 17, ms);
            case 19 -> {
                byte sd = side(w, me);
                if (sd == 0) return;
                // Surrender needs a second packet with arg 1, and the first one only warns. An
                // attacker surrendering ends the war with outcome 4, a defender with outcome 5.
                if (msg.arg() != 1) {
                    toast(p, "Se rendre", "Confirme : le coffre de guerre ira a l'autre camp.");
                    return;
                }
                endWar(w, sd == 1 ? (byte) 4 : (byte) 5, ms, "");
            }
            case 20, 21 -> answerCall(p, w, msg.action() == 20, ms);
            case 23 -> guide(p, w);
            case 26 -> TownWarChest.raise(p, w, lines(msg.basket()), ms);
            case 27, 28 -> TownWarChest.answerRaise(p, w, msg.action() == 27, ms);
            case 29 -> TownWarChest.contribute(p, w, msg.arg(), lines(msg.basket()), ms);
            default -> { }
        }
    }

    /**
     * Only the defender schedules. The index must be either the battle already planned, which is a
     * reschedule, or the next index from WarCampaign.nextIndex. A negative next means no battle is
     * left to plan.
     */
    private static void pickSlot(ServerPlayer p, DiplomacyStore.War w, int index, long at, long ms) {
        if (!p.getUUID().equals(w.defender)) {
            toast(p, "Bataille", "Le defenseur choisit le creneau.");
            return;
        }
        int next = WarCampaign.nextIndex(w, n(19), n(20));
        DiplomacyStore.Battle b = WarCampaign.planned(w);
        if (b != null && b.index == index) {
            // A planned battle can be moved only while at least n(17) hours remain before it.
            // Example: with the setting at 12 and the battle 10 hours away, 36,000,000 ms <
            // 43,200,000 ms, so the change is refused.
            if (b.at - ms < n(17) * HOUR_MS) {
                toast(p, "Bataille", "Trop tard pour changer ce creneau.");
                return;
            }
        } else if (index != next || next < 0) {
            toast(p, "Bataille", "Pas de bataille a programmer maintenant.");
            return;
        }
        // The configured slot rules are checked first, against now and the war's deadline. The
        // server-wide overlap check runs only if they pass, and the first non-null reason is
        // shown.
        String why = WarSlots.refusal(TownDiplomacy.slots(), at, ms, w.deadline);
        if (why == null) why = busy(w, at);
        if (why != null) {
            toast(p, "Creneau refuse", why);
            return;
        }
        // When the planned battle is rescheduled, its object is reused, which keeps fields such as
        // postponed. Otherwise a new Battle replaces the entry at this index, or is appended when
        // the list is not that long.
        if (b == null || b.index != index) {
            b = new DiplomacyStore.Battle();
            b.index = (byte) index;
            if (index < w.battles.size()) w.battles.set(index, b); else w.battles.add(b);
        }
        b.state = 1;
        b.at = at;
        // The war seed is XORed with (index + 1) times a fixed 64-bit constant, so each battle of
        // a war gets its own seed. autoSchedule derives it the same way, so the seed depends only
        // on the war and the index, not on who scheduled the battle.
        b.seed = w.seed ^ ((index + 1) * 0x9E3779B97F4A7C15L);
        // Clearing the reminder mask lets remind announce the new time again, starting from the
        // largest threshold.
        w.reminded = 0;
        TownDiplomacy.saveSoon();
        String when = TownWarText.when(at);
        Bourg place = TownDiplomacy.bourg(w.placeBourg);
        String line = "Bataille " + (index + 1) + " : " + when + (place != null ? " a " + place.name : "") + ".";
        toast(p, "Creneau choisi", line);
        tell(w.attacker, "Bataille programmee", line);
        // Allies are told unless they declined (state 2), so both pending and accepted allies hear
        // about the slot.
        for (DiplomacyStore.Call c : w.calls) if (c.state != 2) tell(c.ally, "Bataille de ton allie", line);
        S.addHistory(TownWarText.title(w) + " · " + line);
        TownDiplomacy.refreshPages(w.attacker);
    }

    /** Conflit de creneau entre guerres : nombre de batailles simultanees limite sur le serveur. */
    private static String busy(DiplomacyStore.War self, long at) {
        // Battles clash when their times differ by less than the battle length, which is n(24)
        // minutes but never under 30. Example: with n(24) at 20 the window is 30 minutes, so 20:00
        // and 20:25 clash while 20:00 and 20:30 don't.
        long len = Math.max(30, n(24)) * MIN_MS;
        int same = 0;
        for (DiplomacyStore.War w : S.wars) {
            if (w == self || w.state != 0) continue;
            DiplomacyStore.Battle b = WarCampaign.planned(w);
            if (b != null && Math.abs(b.at - at) < len) same++;
        }
        TownWarConfig c = TownDiplomacy.cfg();
        // With live battles enabled, only one battle may use a window, otherwise the limit is
        // n(25). Only the planned battles of other running wars are counted against it.
        int max = c != null && c.battlesEnabled() ? 1 : n(25);
        return same >= max ? "Une autre bataille occupe deja ce creneau sur le serveur." : null;
    }

    private static void postpone(ServerPlayer p, DiplomacyStore.War w, long ms) {
        DiplomacyStore.Battle b = WarCampaign.planned(w);
        if (!p.getUUID().equals(w.defender) || b == null) {
            toast(p, "Report", "Rien a reporter.");
            return;
        }
        if (b.postponed > 0) {
            toast(p, "Report", "Cette bataille a deja ete reportee une fois.");
            return;
        }
        // Cherche le meme creneau sur les sept jours suivants.
        WarSlots.Rules r = TownDiplomacy.slots();
        // The search uses a copy of the slot rules with its last field set to 0. Every other field
        // comes from the configured rules.
        WarSlots.Rules now = new WarSlots.Rules(r.zone(), r.daysMask(), r.startHour(), r.endHour(), r.slotMinutes(), r.battleMinutes(), 0);
        long to = 0L;
        // Tries the same time 1 to 7 days later and keeps the first one that passes the rules and
        // is not busy. A value of 0 in to means none was found.
        for (int k = 1; k <= 7 && to == 0; k++) {
            long t = WarSlots.daysLater(r, b.at, k);
            if (WarSlots.refusal(now, t, ms, w.deadline) == null && busy(w, t) == null) to = t;
        }
        if (to == 0) {
            toast(p, "Report", "Aucun creneau libre avant la fin de la campagne.");
            return;
        }
        b.at = to;
        // Postponing is allowed once per battle: postponed becomes 1, the battle moves to state 2,
        // and the reminder mask is reset for the new date.
        b.postponed = 1;
        b.state = 2;
        w.reminded = 0;
        TownDiplomacy.saveSoon();
        String line = "Bataille " + (b.index + 1) + " reportee : " + TownWarText.when(to) + ".";
        toast(p, "Bataille reportee", line);
        tell(w.attacker, "Bataille reportee", line);
        TownDiplomacy.refreshPages(w.attacker);
    }

    /**
     * Each side has its own flag: an offer sets it and a packet with offer false clears it. When
     * both flags are true after this update, the war ends with outcome 1, whichever side acted
     * last.
     */
    private static void peace(ServerPlayer p, DiplomacyStore.War w, boolean offer, long ms) {
        byte sd = side(w, p.getUUID());
        if (sd == 0) return;
        if (sd == 1) w.peaceA = offer; else w.peaceD = offer;
        // endWar saves on its own when peace is reached. Otherwise this dirty mark is the only
        // persistence step for the flag change.
        TownDiplomacy.markDirty();
        UUID other = sd == 1 ? w.defender : w.attacker;
        if (w.peaceA && w.peaceD) {
            endWar(w, (byte) 1, ms, "d'un commun accord");
            return;
        } else if (offer) {
            toast(p, "Paix blanche proposee", "Si l'autre camp accepte, chacun reprend sa mise (moins 5 %).");
            tell(other, "Paix blanche proposee", TownWarText.title(w) + " : accepte-la sur la page Guerres.");
        } else {
            toast(p, "Paix blanche retiree", "La guerre continue.");
        }
        TownDiplomacy.refreshPages(other);
    }

    /**
     * If the same ally appears in several calls, the loop keeps the last one. Only a pending call
     * (state 0) can be answered, so a second answer gets the "no call" toast.
     */
    private static void answerCall(ServerPlayer p, DiplomacyStore.War w, boolean yes, long ms) {
        DiplomacyStore.Call c = null;
        for (DiplomacyStore.Call x : w.calls) if (x.ally.equals(p.getUUID())) c = x;
        if (c == null || c.state != 0) {
            toast(p, "Appel aux armes", "Aucun appel en attente.");
            return;
        }
        c.answeredAt = ms;
        Bourg db = TownDiplomacy.shown(w.defender, w.defenderBourg);
        if (yes) {
            c.state = 1;
            // An accepting ally brings n(50) soldiers only if WarCampaign.raised holds for them.
            // Otherwise they bring zero and join as a supporter.
            c.soldiers = (byte) (WarCampaign.raised(S, c.ally) ? n(50) : 0);
            toast(p, "Tu reponds a l'appel", c.soldiers > 0 ? c.soldiers + " soldat(s) rejoindront " + TownDiplomacy.name(db) + "." : "Tu viendras en tambour et supporter.");
            tell(w.defender, "Un allie repond a l'appel", p.getName().getString() + " vient defendre " + TownDiplomacy.name(db) + ".");
        } else {
            c.state = 2;
            // Declining sets state 2 and lowers the ally's relation tier with the defender by one.
            TownRelations.dropTier(c.ally, w.defender, 1);
            toast(p, "Appel decline", "Aucune reputation perdue ; votre amitie perd un coeur.");
            tell(w.defender, "Un allie decline l'appel", p.getName().getString() + " ne viendra pas.");
        }
        TownDiplomacy.saveSoon();
        TownDiplomacy.refreshPages(w.defender);
    }

    private static void raiseHead(ServerPlayer p, Bourg mine, long ms) {
        // Looks for a white flag mark (kind 1) on this village. Before removableAt, the remaining
        // time is shown instead. The removal inside the for-each is followed at once by a return,
        // so the loop never goes on after the list changes.
        for (DiplomacyStore.Mark m : S.marks) if (m.kind == 1 && m.bourg == mine.id) {
            if (ms < m.removableAt) {
                toast(p, "Relever la tete", "Encore " + WarCampaign.days(m.removableAt - ms) + ".");
                return;
            }
            S.marks.remove(m);
            TownDiplomacy.saveSoon();
            // Signs are pushed for the owner's villages so that nearby players see the flag go
            // away.
            pushSigns(p.getUUID());
            toast(p, "La tete haute !", "Le drapeau blanc est retire.");
            return;
        }
        toast(p, "Relever la tete", "Aucun drapeau blanc ici.");
    }

    /** Indique distance et position du lieu de bataille, dans la meme dimension seulement. */
    static void guide(ServerPlayer p, DiplomacyStore.War w) {
        // If the battle place was cleared (placeBourg set to -1 by onBourgRemoved), the defender's
        // shown village is used instead. If neither exists, nothing is sent.
        Bourg b = TownDiplomacy.bourg(w.placeBourg);
        if (b == null) b = TownDiplomacy.shown(w.defender, w.defenderBourg);
        if (b == null) return;
        if (!TownService.sameDim(p, b)) {
            toast(p, "Guider", "La bataille a lieu dans une autre dimension.");
            return;
        }
        // Horizontal distance only: dist2 takes X and Z, and the square root is truncated to whole
        // blocks.
        int dist = (int) Math.sqrt(b.dist2(p.getX(), p.getZ()));
        toast(p, "Vers " + b.name, "A " + dist + " blocs, en " + b.x + " " + b.z + ".");
    }

    static void claimCommand(ServerPlayer p) {
        // Same claim path as action 30, but no page is resent.
        claim(p);
        if (WarEscrow.flush()) TownDiplomacy.saveNow();
    }

    /** Joue tout de suite au temps la bataille programmee. */
    static boolean playNow(DiplomacyStore.War w, long ms) {
        // Returns false with no side effects when the war has ended or no battle is planned.
        DiplomacyStore.Battle b = WarCampaign.planned(w);
        if (w.state != 0 || b == null) return false;
        playAuTemps(w, b, ms);
        return true;
    }

    private static void claim(ServerPlayer p) {
        // deliver hands over what fits and returns the item count. claims then lists up to four
        // lines still waiting, and the message asks the player to make room.
        long got = WarEscrow.deliver(p);
        List<DiplomacyStore.StakeLine> left = WarEscrow.claims(p.getUUID(), 4);
        if (got <= 0 && left.isEmpty()) {
            toast(p, "Coffre de guerre", "Ton coffre de guerre est vide.");
        } else {
            toast(p, "Coffre de guerre", got + " objet(s) recus" + (left.isEmpty() ? "." : " ; reste " + WarStakes.line(left) + " (fais de la place)."));
        }
    }

    // --- horloge serveur ---

    static void clock(long ms) {
        // Does nothing while war is off or the registry is not loaded. Banner and declaration
        // timers run before the wars, and the loop reads the list size again on each pass.
        if (!warOn() || BourgRegistry.get() == null) return;
        TownWarBanner.clock(ms);
        TownWarDeclare.clock(ms);
        for (int i = 0; i < S.wars.size(); i++) {
            DiplomacyStore.War w = S.wars.get(i);
            if (w.state != 0) continue;
            warClock(w, ms);
        }
    }

    private static void warClock(DiplomacyStore.War w, long ms) {
        Bourg a = TownDiplomacy.shown(w.attacker, w.attackerBourg);
        Bourg d = TownDiplomacy.shown(w.defender, w.defenderBourg);
        // Village disparu ou sanction : forfait.
        boolean aGone = a == null || banned(w.attacker, ms);
        boolean dGone = d == null || banned(w.defender, ms);
        // vanishOutcome returns 0 when neither side is gone. Outcome 6 means both villages are
        // gone, and endWar then skips the pause and the declaration cooldown.
        byte vanish = WarCampaign.vanishOutcome(aGone, dGone);
        if (vanish != 0) {
            endWar(w, vanish, ms, vanish == 6 ? "les deux villages ont disparu" : "forfait (village disparu ou sanction)");
            return;
        }
        // The defender's pick timer starts the first time the war reaches this point. pickDue
        // compares it against n(16) hours.
        if (w.pickSince <= 0) w.pickSince = ms;
        if (WarCampaign.pickDue(w, ms, n(16) * HOUR_MS, n(19), n(20))) {
            autoSchedule(w, ms);
        }
        // Une bataille en etat 3 sans bataille live en cours est jouee au temps.
        for (DiplomacyStore.Battle r : w.battles) if (r.state == 3 && !TownBattle.running(w.id)) {
            playAuTemps(w, r, ms);
            return;
        }
        // While a live battle runs, escrow cutoffs, reminders and the deadline all wait.
        if (TownBattle.running(w.id)) return;
        DiplomacyStore.Battle b = WarCampaign.planned(w);
        if (b != null) {
            TownWarChest.cutoff(w, b, ms);
            remind(w, b, ms);
            // At or after the battle time, a live battle starts only if battles are enabled and
            // the tick is at most five minutes late. A late tick, a missing config, disabled
            // battles or a failed start resolve the battle by time, as when the server comes back
            // ten minutes after b.at.
            if (ms >= b.at) {
                TownWarConfig c = TownDiplomacy.cfg();
                boolean late = ms - b.at > 5 * MIN_MS;
                if (late || c == null || !c.battlesEnabled() || !TownBattle.start(w, b, ms)) playAuTemps(w, b, ms);
                return;
            }
        }
        // The deadline ends the war only when no battle is still planned, so a battle scheduled
        // close to the deadline is played first.
        if (ms >= w.deadline && WarCampaign.planned(w) == null) {
            endWar(w, WarCampaign.deadlineOutcome(w), ms, "fin des 14 jours");
        }
    }

    private static void autoSchedule(DiplomacyStore.War w, long ms) {
        int index = WarCampaign.nextIndex(w, n(19), n(20));
        if (index < 0) return;
        long[] slots = new long[48];
        // Fills up to 48 upcoming slots between now and the deadline, with k as the number filled.
        // The first slot that is not busy is taken.
        int k = WarSlots.next(TownDiplomacy.slots(), ms, w.deadline, slots, slots.length);
        long at = 0L;
        for (int i = 0; i < k && at == 0; i++) if (busy(w, slots[i]) == null) at = slots[i];
        // Le delai est rearme meme sans creneau libre : on retentera plus tard.
        w.pickSince = ms;
        TownDiplomacy.markDirty();
        if (at == 0) return;
        // Same battle setup and seed as pickSlot. Here both camps are told, and allies are not.
        DiplomacyStore.Battle b = new DiplomacyStore.Battle();
        b.index = (byte) index;
        if (index < w.battles.size()) w.battles.set(index, b); else w.battles.add(b);
        b.state = 1;
        b.at = at;
        b.seed = w.seed ^ ((index + 1) * 0x9E3779B97F4A7C15L);
        w.reminded = 0;
        TownDiplomacy.saveSoon();
        String line = "Le defenseur n'a pas choisi : bataille " + (index + 1) + " fixee " + TownWarText.when(at) + ".";
        tell(w.attacker, "Bataille programmee", line);
        tell(w.defender, "Bataille programmee", line);
        S.addHistory(TownWarText.title(w) + " · " + line);
    }

    private static boolean banned(UUID u, long ms) {
        // A missing profile counts as not banned.
        PlayerRankData d = TownDiplomacy.profile(u);
        return d != null && d.isBanned(ms);
    }

    private static void remind(DiplomacyStore.War w, DiplomacyStore.Battle b, long ms) {
        // Thresholds by index: 0 is a day, 1 an hour, 2 ten minutes and 3 one minute. The scan
        // starts at the smallest, so the nearest threshold reached wins. Bit k of reminded marks
        // threshold k as sent. Once b.at has passed, left is negative and every threshold counts
        // as reached.
        long left = b.at - ms;
        long[] at = {DAY_MS, HOUR_MS, 10 * MIN_MS, MIN_MS};
        String[] txt = {"demain", "dans 1 h", "dans 10 min", "dans 1 min"};
        for (int k = at.length - 1; k >= 0; k--) {
            if (left <= at[k] && (w.reminded & (1 << k)) == 0) {
                // The nearest threshold reached is the one told. After a restart, or a long gap
                // between clock ticks, the larger ones are marked as sent in the same pass, so only
                // one message goes out. Example: with a zero mask and 30 minutes left, bits 0 and 1
                // are both set and a single toast says "dans 1 h".
                w.reminded |= (1 << (k + 1)) - 1; // restart : pas de rafale
                String line = TownWarText.title(w) + " : bataille " + (b.index + 1) + " " + txt[k] + ".";
                tell(w.attacker, "Bataille " + txt[k], line);
                tell(w.defender, "Bataille " + txt[k], line);
                for (DiplomacyStore.Call c : w.calls) if (c.state == 1) tell(c.ally, "Bataille " + txt[k], line);
                // Subscribers for whom w.has is true are skipped here.
                for (UUID u : w.subs) if (!w.has(u)) tell(u, "Bataille " + txt[k], line);
                return;
            }
        }
    }

    // --- play au temps / fin de guerre ---

    static void playAuTemps(DiplomacyStore.War w, DiplomacyStore.Battle b, long ms) {
        // Builds both sides from the current garrisons and resolves the battle with its own seed.
        // A missing village fights with no garrison and morale 50. No live place is passed, so
        // both camps are toasted.
        Bourg ab = TownDiplomacy.shown(w.attacker, w.attackerBourg);
        Bourg db = TownDiplomacy.shown(w.defender, w.defenderBourg);
        BattleRules.Outcome o = BattleRules.autoResolve(b.seed, side(w, ab, false), side(w, db, true));
        applyBattle(w, b, o.winner(), o.scoreA(), o.scoreD(), "Jouee au temps : " + o.report(), ms, null);
    }

    /** Force du camp = garnison des figurines presentes + allies d'astreinte (cote defenseur, cap 3). */
    static BattleRules.Side side(DiplomacyStore.War w, Bourg b, boolean defender) {
        // Morale is the integer average of up to eight detachment soldiers, or 50 when there are
        // none. Example: morales 60, 55 and 40 give 155 / 3 = 51.
        int garrison = b != null ? TownGarrison.forceDeCaserne(b.id) : 0;
        List<TownGarrison.SoldierSnapshot> det = b != null ? TownGarrison.detachement(b.id, 8) : List.of();
        int moral = 0;
        for (TownGarrison.SoldierSnapshot s : det) moral += s.moral();
        moral = det.isEmpty() ? 50 : moral / det.size();
        int allies = 0;
        // Only accepted calls count, only on the defender's side, and the total is capped at 3.
        if (defender) for (DiplomacyStore.Call c : w.calls) if (c.state == 1) allies += c.soldiers;
        return new BattleRules.Side(garrison, det.size(), Math.min(3, allies), 0, false, defender, moral);
    }

    /** Commun au jouee-au-temps et au jouee-en-live : fige le coffre, compte le
     *  score, previent les camps, termine la campagne si le score est acquis. */
    static void applyBattle(DiplomacyStore.War w, DiplomacyStore.Battle b, byte winner, int sa, int sd, String line, long ms, Bourg livePlace) {
        Bourg ab = TownDiplomacy.shown(w.attacker, w.attackerBourg);
        Bourg db = TownDiplomacy.shown(w.defender, w.defenderBourg);
        // Cutting off at Long.MAX_VALUE closes the chest for this battle whatever the time.
        // battleDone then records the result and returns a nonzero outcome once the campaign is
        // decided.
        TownWarChest.cutoff(w, b, Long.MAX_VALUE);
        byte outcome = WarCampaign.battleDone(w, b, winner, sa, sd, line, n(20));
        battleHooks(ab, winner == 1);
        battleHooks(db, winner == 2);
        // Any winner code other than 1 credits the defender's village in the message.
        Bourg win = winner == 1 ? ab : db;
        // The score is shown larger first, so 2-5 becomes "5-2", followed by the campaign wins of
        // attacker and then defender.
        String res = "Bataille " + (b.index + 1) + " : " + TownDiplomacy.name(win)
                + " l'emporte " + Math.max(sa, sd) + "-" + Math.min(sa, sd)
                + " (campagne " + w.winsA + "-" + w.winsD + ").";
        for (UUID u : new UUID[] {w.attacker, w.defender}) {
            ServerPlayer p = TownPacts.online(u);
            // In a live battle, camp owners standing inside the battle zone are not toasted.
            if (p != null && (livePlace == null || !TownBattle.inZone(livePlace, p))) toast(p, TownWarText.title(w), res);
        }
        S.addHistory(TownWarText.title(w) + " · " + res);
        TownDiplomacy.saveSoon();
        com.solvinix.Ranks.LOGGER.info("[guerre] war #{} battle {}: {} ({})", w.id, b.index + 1, res, line);
        // Resetting pickSince gives the defender a fresh pick window for the next battle.
        w.pickSince = ms;
        if (outcome != 0) {
            endWar(w, outcome, ms, "");
        } else {
            // Battle indices start at 0, so the next battle's number is b.index + 2.
            tell(w.defender, "Prochaine bataille", "Choisis le creneau de la bataille " + (b.index + 2) + " (page Guerres).");
            TownDiplomacy.refreshPages(w.attacker);
            TownDiplomacy.refreshPages(w.defender);
        }
    }

    private static void battleHooks(Bourg b, boolean won) {
        if (b == null) return;
        // Passes the figure ids of up to eight present soldiers, the same cap used by side, to the
        // garrison's end-of-battle hook.
        List<TownGarrison.SoldierSnapshot> det = TownGarrison.detachement(b.id, 8);
        int[] ids = new int[det.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = det.get(i).figId();
        TownGarrison.onBatailleFin(b.id, ids, won);
    }

    static void endWar(DiplomacyStore.War w, byte outcome, long ms, String why) {
        // Only a war in state 0 can end, so repeated calls do nothing. A live battle is aborted
        // before any state changes.
        if (w.state != 0) return;
        TownBattle.abort(w, ms);
        w.state = 1;
        w.outcome = outcome;
        w.endedAt = ms;
        for (DiplomacyStore.Battle b : w.battles) {
            // Unplayed battles (states 0, 1 and 2) become 6, and a battle waiting to be resolved
            // (state 3) becomes 5. Battles already played keep their state.
            if (b.state == 1 || b.state == 2 || b.state == 0) b.state = 6;
            else if (b.state == 3) b.state = 5;
        }
        // Escrow is settled and truces are ended before the report is written.
        TownWarChest.settle(w, outcome);
        WarCampaign.endTruces(S, w, outcome, ms, n(27), n(28));
        // Unless both villages vanished, the pair gets a pause of n(29) days and each side gets a
        // no-declare period of n(30) hours from now. Math.max keeps any longer block already in
        // place.
        if (outcome != 6) {
            S.addPause(w.attacker, w.defender, (byte) 3, ms + n(29) * DAY_MS);
            for (UUID u : new UUID[] {w.attacker, w.defender}) {
                DiplomacyStore.Status st = S.statusOrNew(u);
                if (st != null) st.noDeclareUntil = Math.max(st.noDeclareUntil, ms + n(30) * HOUR_MS);
            }
        }
        // The report is built and added to history before consequences run, and signs are pushed
        // for both owners after the save is requested.
        w.report = TownWarText.report(w, outcome, why);
        S.addHistory(w.report);
        TownWarEnd.consequences(w, outcome, ms);
        TownDiplomacy.saveSoon();
        pushSigns(w.attacker);
        pushSigns(w.defender);
        com.solvinix.Ranks.LOGGER.info("[guerre] war #{} ended: {}", w.id, w.report);
        TownDiplomacy.refreshPages(w.attacker);
        TownDiplomacy.refreshPages(w.defender);
    }

    // --- cycle de vie ---

    /** Detache les guerres dont le lieu de bataille est le village supprime ;
     *  l'horloge tranche ensuite. */
    static void onBourgRemoved(Bourg b) {
        for (DiplomacyStore.War w : S.wars) if (w.placeBourg == b.id) {
            // After this, guide falls back to the defender's village for these wars.
            w.placeBourg = -1;
            TownDiplomacy.markDirty();
        }
    }

    static void onLogin(ServerPlayer p) {
        // Delivery runs at login only if at least one claim is waiting. The toast lists what came
        // in and what still waits.
        if (!WarEscrow.claims(p.getUUID(), 1).isEmpty()) {
            long got = WarEscrow.deliver(p);
            if (WarEscrow.flush()) TownDiplomacy.saveNow();
            List<DiplomacyStore.StakeLine> left = WarEscrow.claims(p.getUUID(), 4);
            if (got > 0 || !left.isEmpty()) {
                toast(p, "Coffre de guerre", (got > 0 ? got + " objet(s) recus. " : "") + (left.isEmpty() ? "" : "Il reste " + WarStakes.line(left) + " : fais de la place puis /village coffre."));
            }
        }
        // Rappel des declarations recues encore ouvertes.
        if (!warOn()) return;
        int in = 0;
        for (DiplomacyStore.Declaration d : S.declarations) {
            // Counts live declarations in which this player is the defender.
            if (WarCampaign.live(d) && p.getUUID().equals(d.defender)) in++;
        }
        if (in > 0) toast(p, in + " declaration(s) de guerre", "Registre, Relations > Guerres : Accepter, Refuser ou Proposer une treve.");
    }

    // --- pages ---

    /** Vrai si le joueur a une declaration ouverte ou une guerre en cours. */
    static boolean frozen(UUID me) {
        for (DiplomacyStore.Declaration d : S.declarations) {
            if (WarCampaign.live(d) && (me.equals(d.attacker) || me.equals(d.defender))) return true;
        }
        for (DiplomacyStore.War w : S.wars) if (w.state == 0 && w.has(me)) return true;
        return false;
    }

    static int pageFlags(ServerPlayer p, Bourg b, UUID me, boolean isOwner, long ms) {
        // Bit 0x10 means the player is in a live declaration or a running war. 0x08 means the
        // owner can raise a banner: none yet or state 0, and no refusal. 0x20 means the owner's
        // banner is raised and declaring is allowed. All bits are 0 for a null id or while war is
        // off.
        if (me == null || !warOn()) return 0;
        int f = 0;
        if (frozen(me)) f |= 0x10;
        DiplomacyStore.Banner bn = S.banner(me);
        if (isOwner && (bn == null || bn.state == 0) && TownWarBanner.refusal(p, b, ms) == null) f |= 0x08;
        if (isOwner && WarCampaign.raised(S, me) && TownWarRules.declareRefusal(b, p) == null) f |= 0x20;
        return f;
    }

    /** Nombre de soldats de la garnison presents dans ce village. */
    static int soldiers(Bourg b) {
        // Counts the list returned by detachement with 64 passed as the limit.
        return b == null ? 0 : TownGarrison.detachement(b.id, 64).size();
    }

    /** Conditions du contrat cote declarant, avec la raison par ligne. */
    static List<BourgWarPacket.CondLine> conditions(ServerPlayer p, Bourg b, long ms) {
        // Always seven lines in a fixed order. Each line has a pass flag and an empty reason when
        // it passes.
        List<BourgWarPacket.CondLine> out = new ArrayList<>(7);
        String tier = TownWarRules.tierRefusal(b, true);
        out.add(new BourgWarPacket.CondLine("Palier Village", tier == null, tier == null ? "" : tier));
        // A createdAt of zero or less counts as old enough.
        boolean old = b.createdAt <= 0 || ms - b.createdAt >= 7 * DAY_MS;
        out.add(new BourgWarPacket.CondLine("Village de 7 jours", old, old ? "" : "Ton village a moins de 7 jours."));
        PlayerRankData d = Ranks.getDatabase() != null ? Ranks.getDatabase().get(p.getUUID()) : null;
        // A player with no rank record, or no database, passes the reputation line.
        boolean rep = d == null || d.getValidatorReputation() >= 250;
        out.add(new BourgWarPacket.CondLine("Estime (250)", rep, rep ? "" : "Il faut la reputation Estime (250)."));
        // PLAY_TIME is in ticks: 10 h × 60 min × 60 s × 20 ticks = 720,000 ticks.
        boolean play = p.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME)) >= 10L * 60L * 20L * 60L;
        out.add(new BourgWarPacket.CondLine("10 h de jeu", play, play ? "" : "Il faut 10 h de jeu sur le serveur."));
        int need = n(13);
        int have = soldiers(b);
        out.add(new BourgWarPacket.CondLine("Garnison de " + need + " soldats", have >= need,
                have >= need ? "" : "Ta garnison compte " + have + " soldat(s) presents."));
        boolean clean = !TownDiplomacy.sanctioned(p.getUUID(), ms);
        out.add(new BourgWarPacket.CondLine("Aucune sanction (7 j)", clean, clean ? "" : "Une sanction recente bloque la guerre."));
        boolean player = !b.staff && b.team != null;
        out.add(new BourgWarPacket.CondLine("Village de joueur", player, player ? "" : "Les villages du staff ne font pas la guerre."));
        return out;
    }

    static List<BourgWarPacket.DeclarationView> declarationViews(UUID me, long ms) {
        // Lists declarations where the player is attacker or defender, live ones plus those closed
        // within the last day, at most eight. Only the first basket line goes into the short
        // fields, with the amount clamped to 32767. Byte fields are clamped to 127.
        List<BourgWarPacket.DeclarationView> out = new ArrayList<>(2);
        int rounds = n(61);
        for (DiplomacyStore.Declaration d : S.declarations) {
            if (out.size() >= 8) break;
            boolean received = me.equals(d.defender);
            if (!received && !me.equals(d.attacker)) continue;
            if (!WarCampaign.live(d) && ms - d.closedAt > DAY_MS) continue;
            UUID other = received ? d.attacker : d.defender;
            Bourg ob = TownDiplomacy.shown(other, received ? d.attackerBourg : d.defenderBourg);
            // A missing village gets the fallback colour pair 0 and 15.
            int[] col = ob != null ? TownBanner.colors(ob) : new int[] {0, 15};
            DiplomacyStore.StakeLine first = d.basket.isEmpty() ? null : d.basket.get(0);
            out.add(new BourgWarPacket.DeclarationView(d.id, received, other, ob != null ? ob.id : -1,
                    TownDiplomacy.name(ob), TownDiplomacy.ownerName(ob), (byte) col[0], (byte) col[1],
                    d.motive, first != null ? first.cur : "", first != null ? (short) Math.min(32767, first.amount) : 0,
                    d.at, d.expires, d.state, d.retribution, (byte) Math.min(127, d.truceDays),
                    views(d.basket), (byte) Math.min(127, d.round), (byte) rounds, me.equals(d.basketBy),
                    (byte) d.capMult));
        }
        return out;
    }

    static List<BourgWarPacket.CampaignView> campaignViews(UUID me, long ms) {
        // Up to four wars involving the player: running ones, and ended ones within a day of
        // endedAt.
        List<BourgWarPacket.CampaignView> out = new ArrayList<>(2);
        for (DiplomacyStore.War w : S.wars) {
            if (out.size() >= 4) break;
            if (!w.has(me)) continue;
            if (w.state != 0 && ms - w.endedAt > DAY_MS) continue;
            out.add(TownWarText.campaignView(w, me, ms));
        }
        return out;
    }

    static List<BourgWarPacket.CallView> callViews(UUID me) {
        // Looks at up to six running wars and shows only the first call per war that names the
        // player. The allowed soldier count follows the same rule as answerCall.
        List<BourgWarPacket.CallView> out = new ArrayList<>(1);
        for (DiplomacyStore.War w : S.wars) {
            if (out.size() >= 6) break;
            if (w.state != 0) continue;
            for (DiplomacyStore.Call c : w.calls) {
                if (!me.equals(c.ally)) continue;
                Bourg db = TownDiplomacy.shown(w.defender, w.defenderBourg);
                Bourg ab = TownDiplomacy.shown(w.attacker, w.attackerBourg);
                int[] col = db != null ? TownBanner.colors(db) : new int[] {0, 15};
                byte allowed = (byte) (WarCampaign.raised(S, me) ? n(50) : 0);
                // The contribution flag is true only for an accepted call on a war whose basket is
                // not empty. The two defender-side totals are split by the boolean passed to
                // sideTotals.
                out.add(new BourgWarPacket.CallView(w.id, w.defender, TownDiplomacy.name(db), TownDiplomacy.name(ab),
                        (byte) col[0], (byte) col[1], nextBattle(w), w.deadline, c.state, allowed,
                        c.state == 1 && !w.basket.isEmpty(),
                        views(WarStakes.sideTotals(w.escrow, (byte) 2, true)),
                        views(WarStakes.sideTotals(w.escrow, (byte) 2, false)),
                        chestLine(w.escrow)));
                break;
            }
        }
        return out;
    }

    static long nextBattle(DiplomacyStore.War w) {
        DiplomacyStore.Battle b = WarCampaign.planned(w);
        // 0 means no battle is planned.
        return b != null ? b.at : 0L;
    }

    static BourgWarPacket.StatusView statusView(UUID me, long ms) {
        // With no status record, a zero view carrying only the cap is returned. Otherwise
        // offensives are counted inside the n(35) day window. Weekly reputation is shown, clamped
        // to 32767, only while weekStart is under 7 days old, together with its end at weekStart
        // plus 7 days.
        DiplomacyStore.Status s = S.status(me);
        int cap = n(40);
        if (s == null) return new BourgWarPacket.StatusView(0L, 0L, 0L, (byte) 0, (short) 0, (short) cap, 0L);
        long window = n(35) * DAY_MS;
        int off = 0;
        for (long t : s.offensives) if (ms - t < window) off++;
        boolean thisWeek = s.weekStart > 0 && ms - s.weekStart < 7 * DAY_MS;
        return new BourgWarPacket.StatusView(s.parjureUntil, s.bellicisteUntil, s.noDeclareUntil, (byte) off,
                (short) (thisWeek ? Math.min(32767, s.weekRep) : 0), (short) cap,
                thisWeek ? s.weekStart + 7 * DAY_MS : 0L);
    }

    /** Candidats affiches : villages dont l'etendard est leve. */
    static List<BourgWarPacket.CandidateView> candidates(Bourg b, UUID me, long ms) {
        // Up to eight raised banners of other players whose village can be shown. The rivalry
        // level is sent only for a rivalry in state 1, and the refusal reason is empty when
        // declaring is allowed.
        List<BourgWarPacket.CandidateView> out = new ArrayList<>(4);
        if (!warOn()) return out;
        for (DiplomacyStore.Banner bn : S.banners) {
            if (out.size() >= 8) break;
            if (bn.owner.equals(me) || !WarCampaign.raised(S, bn.owner)) continue;
            Bourg ob = TownDiplomacy.shown(bn.owner, bn.bourg);
            if (ob == null) continue;
            TownRivalries.Rivalry r = TownRivalries.rivalry(me, bn.owner);
            int lvl = r != null && r.state == 1 ? TownRivalries.level(r.pts) : 0;
            String why = TownWarDeclare.refusal(me, b, bn.owner, ob, ms, false);
            int[] col = TownBanner.colors(ob);
            out.add(new BourgWarPacket.CandidateView(ob.id, bn.owner, ob.name, TownDiplomacy.ownerName(ob),
                    (byte) col[0], (byte) col[1], (byte) lvl, (byte) TownRelations.tier(me, bn.owner),
                    why == null ? "" : why, (byte) capMult(b, ob)));
        }
        return out;
    }

    // --- page Traites & Guerres ---

    /** Guerres en cours ou recentes, puis declarations closes (etats 2 et 3) de moins de 7 jours. */
    static List<BourgTreatiesPacket.WarLine> warLines(UUID viewer, boolean onlyMine, Set<Integer> shownIds, long ms) {
        // Wars ended more than 14 days ago, or whose villages are gone, are skipped. Declarations
        // are sent with a negative id so they don't collide with war ids, and with outcome code 8.
        // The combined list stops at 64, and shownIds collects only the village ids of wars.
        List<BourgTreatiesPacket.WarLine> out = new ArrayList<>();
        for (DiplomacyStore.War w : S.wars) {
            if (out.size() >= 64) break;
            boolean mine = w.has(viewer);
            if (onlyMine && !mine) continue;
            if (w.state != 0 && ms - w.endedAt > 14 * DAY_MS) continue;
            Bourg ba = TownDiplomacy.shown(w.attacker, w.attackerBourg);
            Bourg bd = TownDiplomacy.shown(w.defender, w.defenderBourg);
            if (ba == null || bd == null) continue;
            int[] ca = TownBanner.colors(ba), cd = TownBanner.colors(bd);
            out.add(new BourgTreatiesPacket.WarLine(w.id, ba.id, bd.id, ba.name, bd.name,
                    (byte) ca[0], (byte) ca[1], (byte) cd[0], (byte) cd[1],
                    w.motive, w.winsA, w.winsD, nextBattle(w), w.deadline,
                    w.state == 0 ? (byte) 0 : w.outcome, w.retribution,
                    w.report, mine, w.state == 0 ? chestLine(w.escrow) : ""));
            shownIds.add(ba.id);
            shownIds.add(bd.id);
        }
        for (DiplomacyStore.Declaration d : S.declarations) {
            if (out.size() >= 64) break;
            if (d.state != 2 && d.state != 3) continue;
            if (ms - d.closedAt > 7 * DAY_MS) continue;
            boolean mine = viewer != null && (viewer.equals(d.attacker) || viewer.equals(d.defender));
            if (onlyMine && !mine) continue;
            Bourg ba = TownDiplomacy.shown(d.attacker, d.attackerBourg);
            Bourg bd = TownDiplomacy.shown(d.defender, d.defenderBourg);
            if (ba == null || bd == null) continue;
            int[] ca = TownBanner.colors(ba), cd = TownBanner.colors(bd);
            out.add(new BourgTreatiesPacket.WarLine(-d.id, ba.id, bd.id, ba.name, bd.name,
                    (byte) ca[0], (byte) ca[1], (byte) cd[0], (byte) cd[1], "", (byte) 0, (byte) 0,
                    0L, 0L, (byte) 8, false, "", mine, ""));
        }
        return out;
    }

    static List<BourgTreatiesPacket.StatusLine> statusLines(long ms) {
        // Banners in state 1 are sent as code 0 with their changeAt, other non-zero states as code
        // 1. Statuses add code 2 and code 3 while active, so one owner can appear twice. The list
        // is capped at 64.
        List<BourgTreatiesPacket.StatusLine> out = new ArrayList<>();
        for (DiplomacyStore.Banner bn : S.banners) {
            if (out.size() >= 64) break;
            if (bn.state == 0) continue;
            Bourg b = TownDiplomacy.shown(bn.owner, bn.bourg);
            if (b == null) continue;
            boolean raising = bn.state == 1;
            out.add(new BourgTreatiesPacket.StatusLine(b.id, b.name, TownDiplomacy.ownerName(b),
                    raising ? (byte) 0 : (byte) 1, raising ? bn.changeAt : 0L));
        }
        for (DiplomacyStore.Status s : S.statuses) {
            if (out.size() >= 64) break;
            boolean parjure = s.parjureUntil > ms, bell = s.bellicisteUntil > ms;
            if (!parjure && !bell) continue;
            Bourg b = TownDiplomacy.shown(s.owner, -1);
            if (b == null) continue;
            if (parjure) out.add(new BourgTreatiesPacket.StatusLine(b.id, b.name, TownDiplomacy.ownerName(b), (byte) 2, s.parjureUntil));
            if (bell && out.size() < 64)
                out.add(new BourgTreatiesPacket.StatusLine(b.id, b.name, TownDiplomacy.ownerName(b), (byte) 3, s.bellicisteUntil));
        }
        return out;
    }

    // --- signaletique in-world ---

    static byte signs(Bourg b, long ms) {
        // Bit 1 is set for a banner not in state 0 or for a running war of the owner. Bit 2 is set
        // for an active white flag on this village. The result is 0 with no owner or while war is
        // off.
        UUID o = TownDiplomacy.owner(b);
        if (o == null || !warOn()) return 0;
        byte f = 0;
        DiplomacyStore.Banner bn = S.banner(o);
        if (bn != null && bn.state != 0) {
            f |= 1;
        } else {
            for (DiplomacyStore.War w : S.wars) if (w.state == 0 && w.has(o)) {
                f |= 1;
                break;
            }
        }
        for (DiplomacyStore.Mark m : S.marks) if (m.kind == 1 && m.bourg == b.id && ms < m.until) {
            f |= 2;
            break;
        }
        return f;
    }

    /** Envoie au joueur les signes de guerre du village. */
    static void afterSnapshot(Bourg b, ServerPlayer p) {
        if (b == null || p == null || b.staff) return;
        PacketDistributor.sendToPlayer(p, new BourgWarSignsPacket(b.id, b.pos().asLong(), signs(b, System.currentTimeMillis())));
    }

    static void pushSigns(UUID owner) {
        // Sends each of the owner's villages' signs to players in the same dimension within 160
        // blocks horizontally, compared as a squared distance of 25,600.
        MinecraftServer server = TownService.server();
        if (server == null || owner == null) return;
        long ms = System.currentTimeMillis();
        for (Bourg b : TownRivalries.bourgsOf(owner)) {
            BourgWarSignsPacket pkt = new BourgWarSignsPacket(b.id, b.pos().asLong(), signs(b, ms));
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (TownService.sameDim(p, b) && b.dist2(p.getX(), p.getZ()) <= 160.0 * 160.0)
                    PacketDistributor.sendToPlayer(p, pkt);
            }
        }
    }

    /**
     * A new Random per call, so war seeds are not reproducible between runs.
     */
    static long seed() { return new Random().nextLong(); }
}
