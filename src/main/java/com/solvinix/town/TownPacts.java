/*
 * Runs mutual-aid pacts between village owners on the server. Menu packets are dispatched by
 * action code to propose, sign, refuse, withdraw, renew, break, cancel a break or resupply, and
 * each of these paths checks eligibility or ownership before it changes the shared diplomacy
 * store. Pacts, proposals and pauses all live in the store taken from TownDiplomacy; only the
 * seal-reminder set is kept in memory here. A clock pass walks every pact, drops those of banned
 * players or vanished villages, lets PactRules advance seals, sleep and notices, and turns the
 * event bits it returns into toasts, reminders and badges. Reputation changes, the parjure mark,
 * login notices and the staff commands all work on the same store and rules.
 */
package com.solvinix.town;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.solvinix.Ranks;
import com.solvinix.config.RanksConfig;
import com.solvinix.config.TownWarConfig;
import com.solvinix.data.EventReward;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.events.EventRewards;
import com.solvinix.network.SyncValidationInfoPacket;
import com.solvinix.network.town.BourgPactActionPacket;
import com.solvinix.network.town.BourgReactPacket;
import com.solvinix.network.town.BourgWarPacket;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Pactes d'entraide entre proprietaires de villages : proposition, signature,
 * renouvellement par sceau, rupture avec preavis, ravitaillement et
 * commandes staff.
 */
@EventBusSubscriber(modid = "ranks")
public final class TownPacts {

    private TownPacts() {}

    /**
     * Shared diplomacy store. Every proposal, pact, pause, truce and war read or changed below
     * goes through it, and each change is followed by markDirty or saveSoon.
     */
    private static final DiplomacyStore S = TownDiplomacy.STORE;

    /**
     * Millisecond spans that turn configured day and hour counts into absolute deadlines; num(k) *
     * DAY_MS is computed in long arithmetic because DAY_MS is a long.
     */
    private static final long DAY_MS = 24L * 3_600_000L;
    private static final long HOUR_MS = 3_600_000L;

    /**
     * Heart glyph placed in front of every pact toast and journal entry sent from here.
     */
    private static final String GLYPH = "\u2665";

    /** Pactes deja rappeles pour le sceau en cours (en memoire seulement). */
    private static final Set<Integer> REMINDED = new HashSet<>();

    // ===== helpers =====

    /** Valeur numerique de la configuration diplomatique. */
    static int num(int key) {
        return TownDiplomacy.num(key);
    }

    static PactRules.Times times() {
        // Built fresh on each call from num(4), the seal interval in days that renewal toasts
        // quote, num(5), and num(8), the day count named in the long-pact badge. The result feeds
        // renewOpen, sealDue, tick and cancelNotice.
        return PactRules.Times.of(num(4), num(5), num(8));
    }

    static ZoneId zone() {
        TownWarConfig c = TownDiplomacy.cfg();
        try {
            // Europe/Paris is used when no config is loaded, and also when ZoneId.of rejects the
            // configured id, so the weekly reputation window always gets a usable zone.
            return ZoneId.of(c != null ? c.timeZone() : "Europe/Paris");
        } catch (RuntimeException e) {
            return ZoneId.of("Europe/Paris");
        }
    }

    static void clear() {
        // After a clear, any pact whose seal is overdue can be reminded again on the next clock
        // pass.
        REMINDED.clear();
    }

    // ===== Paquets village -> serveur =====

    static void handle(ServerPlayer p, Bourg mine, BourgPactActionPacket msg) {
        UUID me = p.getUUID();
        long ms = System.currentTimeMillis();
        // The action byte picks one path: 2 propose, 3 sign, 4 refuse, 5 keep for later, 6
        // withdraw, 7 renew, 8 break, 9 cancel the break, 10 resupply. Any other value does
        // nothing.
        switch (msg.action()) {
            case 2 -> {
                // The target can be named by owner UUID directly or through a village id, in which
                // case that village's owner is used. A null target is rejected later inside
                // refusal.
                Bourg ob = TownDiplomacy.bourg(msg.ref());
                propose(p, mine, msg.other() != null ? msg.other() : TownDiplomacy.owner(ob), ob, ms);
            }
            case 3 -> sign(p, mine, msg.other(), ms);
            case 4 -> refuse(p, msg.other(), ms);
            case 5 -> {
                // "Later" changes nothing. The proposal simply stays stored until it is answered
                // or expires, and the toast only appears if it still exists.
                if (proposal(msg.other(), me) != null) {
                    TownDiplomacy.toast(p, GLYPH, "Pacte", "Proposition gardee : reponds avant qu'elle expire.");
                }
            }
            case 6 -> {
                // Only a proposal from this player to msg.other() is removed. If none existed,
                // removeIf returns false and no pause is set.
                if (msg.other() != null && S.pactProposals.removeIf(
                        x -> x.from.equals(me) && x.to.equals(msg.other()))) {
                    // Retrait : une pause d'un jour avant de reproposer.
                    S.addPause(me, msg.other(), (byte) 6, ms + DAY_MS);
                    TownDiplomacy.markDirty();
                    TownDiplomacy.toast(p, GLYPH, "Pacte", "Proposition retiree.");
                }
            }
            // S.pact(ref) may return null for an unknown or removed id; each target method starts
            // with mine(), which rejects that case.
            case 7 -> renew(p, S.pact(msg.ref()), ms);
            case 8 -> breakPact(p, S.pact(msg.ref()), msg.arg() == 1, ms);
            case 9 -> cancelBreak(p, S.pact(msg.ref()), ms);
            // The argument is masked to 0..255 and handed to resupplyCount together with the
            // configured num(7).
            case 10 -> resupply(p, mine, S.pact(msg.ref()), msg.arg() & 0xFF, ms);
            default -> { }
        }
    }

    /**
     * Linear search returning the first match in one direction only: a proposal from B to A is not
     * found by proposal(A, B). Either key being null yields null.
     */
    private static DiplomacyStore.PactProposal proposal(UUID from, UUID to) {
        if (from == null || to == null) return null;
        for (DiplomacyStore.PactProposal x : S.pactProposals) {
            if (x.from.equals(from) && x.to.equals(to)) return x;
        }
        return null;
    }

    /** Guerre ou declaration encore vivante entre deux proprietaires (pas de pacte pendant une). */
    static boolean atWar(UUID x, UUID y) {
        // A war counts only in state 0 and a declaration only in states 0 or 1. Wars match through
        // has() on both parties; declarations match with either owner as attacker.
        for (DiplomacyStore.War w : S.wars) {
            if (w.state == 0 && w.has(x) && w.has(y)) return true;
        }
        for (DiplomacyStore.Declaration d : S.declarations) {
            boolean live = d.state == 0 || d.state == 1;
            boolean pair = (x.equals(d.attacker) && y.equals(d.defender))
                    || (y.equals(d.attacker) && x.equals(d.defender));
            if (live && pair) return true;
        }
        return false;
    }

    static boolean pairTruce(UUID x, UUID y, long ms) {
        for (DiplomacyStore.Truce t : S.truces) {
            if (t.b == null || ms >= t.until) continue; // seules les treves a deux, encore en cours
            // Truces match the pair in either order; one-sided truces (b null) and expired ones
            // are skipped above.
            if ((t.a.equals(x) && t.b.equals(y)) || (t.a.equals(y) && t.b.equals(x))) return true;
        }
        return false;
    }

    /**
     * Raison de refus d'un pacte (null = possible). {@code signing} :
     * acceptation d'une proposition existante, sans les verifications de
     * pause ni de proposition en double.
     */
    static String refusal(UUID me, Bourg mine, UUID other, Bourg ob, long ms, boolean signing) {
        // Checks run in a fixed order and the first failure is the message shown: a player who
        // already has a pact with the other gets that message even if a war also separates them.
        // The owner test also rejects a village whose current owner is no longer other, and a
        // staff village on the caller's side.
        if (!TownDiplomacy.pactsOn()) return "Les pactes sont desactives sur ce serveur.";
        if (mine == null || mine.staff || other == null || ob == null
                || !other.equals(TownDiplomacy.owner(ob))) {
            return "Village inconnu.";
        }
        if (other.equals(me)) return "Pas de pacte avec soi-meme.";
        // Falls back to a generic label when the founder name is missing, so refusal texts never
        // contain "null".
        String who = ob.founderName == null ? "ce proprietaire" : ob.founderName;
        if (S.pact(me, other) != null) return "Vous avez deja un pacte.";
        // num(0) is the friendship tier required. For example, with a requirement of 3, a tier of
        // 2 returns the "coeurs" message.
        int hearts = num(0);
        if (TownRelations.tier(me, other) < hearts) {
            return "Il faut " + hearts + " coeurs (Amis) avec " + who + ".";
        }
        if (TownLetters.household(me, other)) return "Comptes lies : pas de pacte entre deux comptes d'un meme foyer.";
        if (atWar(me, other)) return "Une guerre vous oppose : pas de pacte.";
        if (pairTruce(me, other, ms)) return "Une treve vous lie encore : pas de pacte avant sa fin.";
        // The same cap num(1) is applied to both parties, each counted by PactRules.count over the
        // store.
        int max = num(1);
        if (PactRules.count(S, me) >= max) return "Tu as deja " + max + " pactes.";
        if (PactRules.count(S, other) >= max) return who + " a deja " + max + " pactes.";
        if (TownDiplomacy.sanctioned(me, ms)) return "Une sanction recente bloque les pactes (7 jours).";
        if (TownDiplomacy.sanctioned(other, ms)) {
            return who + " a une sanction recente : pas de pacte pour l'instant.";
        }
        // Accepting an existing proposal stops here: the pause, duplicate and outgoing-limit
        // checks below apply only to new proposals.
        if (signing) return null;
        // The (me, other, 0) key matches the pause that refuse writes for the proposer, so a
        // declined proposer waits out that pause.
        if (S.pause(me, other, (byte) 0, ms) != null) {
            return who + " a decline ton pacte : attends quelques jours.";
        }
        if (S.pause(me, other, (byte) 6, ms) != null) {
            return "Tu viens de retirer ta proposition : attends demain.";
        }
        if (proposal(me, other) != null) return "Proposition deja envoyee.";
        // Every stored proposal from this player counts against num(58), including expired ones
        // that are still in the list.
        int sent = 0;
        for (DiplomacyStore.PactProposal x : S.pactProposals) {
            if (x.from.equals(me)) sent++;
        }
        if (sent >= num(58)) {
            return "Trop de propositions en attente : attends leurs reponses.";
        }
        return null;
    }

    private static void propose(ServerPlayer p, Bourg mine, UUID other, Bourg ob, long ms) {
        UUID me = p.getUUID();
        // Main tendue en retour : l'autre avait propose au joueur.
        if (other != null && proposal(other, me) != null) {
            // Proposing to someone who already proposed to you signs their proposal directly
            // instead of creating a mirror proposal.
            sign(p, mine, other, ms);
            return;
        }
        String why = refusal(me, mine, other, ob, ms, false);
        if (why != null) {
            TownDiplomacy.toast(p, GLYPH, "Pacte impossible", why);
            return;
        }
        // The proposal list is capped at 1024 entries. Proposals are appended, so the first
        // element is the earliest and is dropped to make room.
        if (S.pactProposals.size() >= 1024) S.pactProposals.remove(0);
        DiplomacyStore.PactProposal x = new DiplomacyStore.PactProposal();
        x.from = me;
        x.to = other;
        x.fromBourg = mine.id;
        x.toBourg = ob.id;
        x.at = ms;
        // The expiry is num(2) days ahead. For example, 3 days gives ms + 259,200,000.
        x.until = ms + num(2) * DAY_MS;
        S.pactProposals.add(x);
        TownDiplomacy.markDirty();
        TownDiplomacy.toast(p, GLYPH, "Pacte propose a " + ob.name,
                "Il a " + num(2) + " jours pour repondre.");
        // The target is only toasted if online; refreshPages updates their registry pages either
        // way.
        toastOwner(other, "Pacte propose par " + mine.name,
                "Ouvre le registre, Relations > Allies : Signer, Refuser ou Plus tard.");
        TownDiplomacy.refreshPages(other);
    }

    private static void sign(ServerPlayer p, Bourg mine, UUID other, long ms) {
        UUID me = p.getUUID();
        // The proposal must come from other to this player. Expiry is checked here because an
        // expired proposal can still sit in the list.
        DiplomacyStore.PactProposal x = proposal(other, me);
        if (x == null || ms >= x.until) {
            TownDiplomacy.toast(p, GLYPH, "Pacte", "Cette proposition n'existe plus.");
            return;
        }
        // The partner village is resolved from the village id recorded when the proposal was made.
        Bourg ob = TownDiplomacy.shown(other, x.fromBourg);
        // With signing set, friendship, war, truce, pact caps and sanctions are re-checked at
        // signing time, since they may have changed since the proposal.
        String why = refusal(me, mine, other, ob, ms, true);
        if (why != null) {
            TownDiplomacy.toast(p, GLYPH, "Pacte impossible", why);
            return;
        }
        // The pact registry is capped at 2048 entries; signing is refused once it is full and the
        // proposal is kept.
        if (S.pacts.size() >= 2048) {
            TownDiplomacy.toast(p, GLYPH, "Pacte", "Registre des pactes plein.");
            return;
        }
        // Les propositions croisees disparaissent.
        S.pactProposals.removeIf(y -> (y.from.equals(me) && y.to.equals(other))
                || (y.from.equals(other) && y.to.equals(me)));
        DiplomacyStore.Pact pc = new DiplomacyStore.Pact();
        pc.id = S.newId();
        // Parties are stored in UUID order, so a and b are the same whichever side signs, and the
        // pair key for the pause below is stable. For example, if other sorts lower, other becomes
        // a and its village becomes bourgA.
        boolean meFirst = me.compareTo(other) < 0;
        pc.a = meFirst ? me : other;
        pc.b = meFirst ? other : me;
        pc.bourgA = meFirst ? mine.id : ob.id;
        pc.bourgB = meFirst ? ob.id : mine.id;
        // by records the proposer; the signer is the current player.
        pc.by = other;
        pc.signedAt = ms;
        // The seal clock starts at signing, so the first seal falls due one interval after
        // signedAt.
        pc.sealedAt = ms;
        S.pacts.add(pc);
        TownDiplomacy.saveSoon();
        String line = mine.name + " et " + ob.name + " sont desormais allies !";
        S.addHistory("Pacte : " + line);
        TownDiplomacy.toast(p, GLYPH, "Pacte signe avec " + ob.name,
                "Entraide : ravitaillement, appel aux armes si on vous attaque.");
        toastOwner(other, "Pacte signe avec " + mine.name,
                "Entraide : ravitaillement, appel aux armes si on vous attaque.");
        for (Bourg b : TownRivalries.bourgsOf(me)) journal(b, "Pacte signe avec " + ob.name + ".");
        for (Bourg b : TownRivalries.bourgsOf(other)) journal(b, "Pacte signe avec " + mine.name + ".");
        crier(mine, "Oyez ! " + line);
        crier(ob, "Oyez ! " + line);
        // Bonus de reputation une seule fois par periode pour une meme paire.
        if (S.pause(pc.a, pc.b, (byte) 4, ms) == null) {
            S.addPause(pc.a, pc.b, (byte) 4, ms + num(9) * DAY_MS);
            grantRep(me, num(41), "Pacte signe avec " + ob.name, ms);
            grantRep(other, num(41), "Pacte signe avec " + mine.name, ms);
        }
        Ranks.LOGGER.info("[bourg] pact #{} signed: {} ({}) + {} ({})",
                pc.id, mine.name, me, ob.name, other);
        TownDiplomacy.refreshPages(other);
    }

    private static void refuse(ServerPlayer p, UUID other, long ms) {
        UUID me = p.getUUID();
        // Only a proposal from other to this player is removed. Nothing happens, silently, if it
        // is already gone.
        if (other == null || !S.pactProposals.removeIf(
                x -> x.from.equals(other) && x.to.equals(me))) return;
        // Keyed (proposer, refuser, 0) for num(3) days, which is the key refusal checks when the
        // proposer tries again.
        S.addPause(other, me, (byte) 0, ms + num(3) * DAY_MS);
        TownDiplomacy.markDirty();
        TownDiplomacy.toast(p, GLYPH, "Pacte decline", "Dire non ne coute rien.");
        toastOwner(other, "Pacte decline", "Ta proposition n'a pas ete retenue. Rien n'est perdu.");
        TownDiplomacy.refreshPages(other);
    }

    private static boolean mine(ServerPlayer p, DiplomacyStore.Pact pc) {
        // Returns false, with a toast, when the pact id is unknown or the player is not one of its
        // two parties.
        if (pc != null && pc.has(p.getUUID())) return true;
        TownDiplomacy.toast(p, GLYPH, "Pacte", "Ce pacte n'existe plus.");
        return false;
    }

    private static void renew(ServerPlayer p, DiplomacyStore.Pact pc, long ms) {
        if (!mine(p, pc)) return;
        PactRules.Times t = times();
        // State 1 is a running break notice, so there is nothing to renew.
        if (pc.state == 1) {
            TownDiplomacy.toast(p, GLYPH, "Pacte", "Ce pacte prend fin : rien a renouveler.");
            return;
        }
        if (!PactRules.renewOpen(pc, t, ms)) {
            // Whole days remaining, rounded down with a floor of 1. For example, 50 h left shows 2
            // days, and 10 h left shows 1.
            long days = Math.max(1, (PactRules.sealDue(pc, t) - ms) / DAY_MS);
            TownDiplomacy.toast(p, GLYPH, "Pacte", "Le sceau est encore valable " + days + " jour(s).");
            return;
        }
        UUID me = p.getUUID();
        UUID other = pc.other(me);
        // Captured before renew, which may change the state when it completes the seal.
        boolean wasAsleep = pc.state == 2;
        // renew records this party's seal. The true branch announces a completed seal to both
        // owners; the false branch tells the partner that only their seal is missing.
        boolean sealed = PactRules.renew(pc, me, ms);
        TownDiplomacy.markDirty();
        // When this player is a, the partner's village is bourgB, and the reverse when this player
        // is b.
        Bourg ob = TownDiplomacy.shown(other, me.equals(pc.a) ? pc.bourgB : pc.bourgA);
        Bourg mb = TownDiplomacy.shown(me, me.equals(pc.a) ? pc.bourgA : pc.bourgB);
        if (sealed) {
            // Clearing the reminder mark lets the clock remind the pair again when the next seal
            // falls due.
            REMINDED.remove(pc.id);
            String title = wasAsleep ? "Pacte reveille" : "Sceau renouvele";
            TownDiplomacy.toast(p, GLYPH, title, "Pacte avec " + TownDiplomacy.name(ob)
                    + " : prochain sceau dans " + num(4) + " jours.");
            toastOwner(other, title, "Pacte avec " + TownDiplomacy.name(mb)
                    + " : prochain sceau dans " + num(4) + " jours.");
        } else {
            TownDiplomacy.toast(p, GLYPH, "Sceau appose",
                    "Il manque celui de " + TownDiplomacy.ownerName(ob) + ".");
            toastOwner(other, "Renouveler le pacte avec " + TownDiplomacy.name(mb) + " ?",
                    "Ton allie a appose son sceau : un clic suffit.");
        }
        TownDiplomacy.refreshPages(other);
    }

    private static void breakPact(ServerPlayer p, DiplomacyStore.Pact pc, boolean confirmed, long ms) {
        if (!mine(p, pc)) return;
        // Breaking takes two steps: any argument other than 1 only shows the confirmation toast.
        if (!confirmed) {
            TownDiplomacy.toast(p, GLYPH, "Rompre le pacte", "Confirme pour lancer le preavis de 48 h.");
            return;
        }
        UUID me = p.getUUID();
        UUID other = pc.other(me);
        // The notice length is num(6) hours. For example, 48 gives 172,800,000 ms.
        long notice = num(6) * HOUR_MS;
        // A false return means a notice is already running, and the pact is left as it was.
        if (!PactRules.startNotice(pc, me, ms, notice)) {
            TownDiplomacy.toast(p, GLYPH, "Pacte", "Le preavis court deja.");
            return;
        }
        TownDiplomacy.saveSoon();
        Bourg ob = TownDiplomacy.shown(other, me.equals(pc.a) ? pc.bourgB : pc.bourgA);
        Bourg mb = TownDiplomacy.shown(me, me.equals(pc.a) ? pc.bourgA : pc.bourgB);
        long h = num(6);
        TownDiplomacy.toast(p, GLYPH, "Preavis de rupture",
                "Pacte avec " + TownDiplomacy.name(ob) + " : fin dans " + h + " h. Il tient jusque-la.");
        toastOwner(other, TownDiplomacy.name(mb) + " rompt votre pacte",
                "Fin dans " + h + " h. Le pacte tient jusque-la.");
        S.addHistory("Pacte " + TownDiplomacy.name(mb) + " - " + TownDiplomacy.name(ob) + " : rupture annoncee.");
        TownDiplomacy.refreshPages(other);
    }

    private static void cancelBreak(ServerPlayer p, DiplomacyStore.Pact pc, long ms) {
        if (!mine(p, pc)) return;
        UUID me = p.getUUID();
        UUID other = pc.other(me);
        // Fails when this player has no notice of their own to cancel; a notice started by the
        // partner cannot be withdrawn here.
        if (!PactRules.cancelNotice(pc, me, ms, times())) {
            TownDiplomacy.toast(p, GLYPH, "Pacte", "Aucun preavis de ta part a annuler.");
            return;
        }
        TownDiplomacy.saveSoon();
        Bourg mb = TownDiplomacy.shown(me, me.equals(pc.a) ? pc.bourgA : pc.bourgB);
        TownDiplomacy.toast(p, GLYPH, "Rupture annulee", "Le pacte continue.");
        toastOwner(other, "Rupture annulee", TownDiplomacy.name(mb) + " garde votre pacte.");
        TownDiplomacy.refreshPages(other);
    }

    private static void resupply(ServerPlayer p, Bourg mine, DiplomacyStore.Pact pc, int asked, long ms) {
        if (!mine(p, pc)) return;
        UUID me = p.getUUID();
        UUID other = pc.other(me);
        // A pact that does not help, a sleeping one for instance, blocks resupply until it is
        // renewed.
        if (!PactRules.helps(pc)) {
            TownDiplomacy.toast(p, GLYPH, "Ravitaillement", "Pacte en sommeil : renouvelez-le d'abord.");
            return;
        }
        // A positive result is treated as the time when this party may send again.
        long ready = PactRules.resupplyReadyAt(pc, me, ms);
        if (ready > 0) {
            // Ceiling division to whole hours, at least 1. For example, 90 minutes left gives
            // (5,400,000 + 3,599,999) / 3,600,000 = 2 h.
            long h = Math.max(1, (ready - ms + HOUR_MS - 1) / HOUR_MS);
            TownDiplomacy.toast(p, GLYPH, "Ravitaillement", "Deja envoye aujourd'hui : encore " + h + " h.");
            return;
        }
        Bourg ob = TownDiplomacy.shown(other, me.equals(pc.a) ? pc.bourgB : pc.bourgA);
        // A null needs entry for the ally's village is read as "no raised garrison".
        if (ob == null || TownGarrison.prodNeeds(ob.id) == null) {
            TownDiplomacy.toast(p, GLYPH, "Ravitaillement", "Ton allie n'a pas de garnison levee.");
            return;
        }
        int n = PactRules.resupplyCount(asked, num(7));
        // The requested batches are converted into garrison units. rationUnits is floored at 1 so
        // the product is never zero from a zero unit size.
        int units = n * Math.max(1, TownGarrison.rationUnits());
        int got = TownGarrison.supplyOut(mine.id, units);
        if (got <= 0) {
            // -1, -2 and -3 have their own messages. Zero and any other non-positive result fall
            // to the "no food" message.
            String why = got == -1 ? "Il te faut une garnison levee et un grenier designe."
                    : got == -2 ? "Ton grenier est trop loin : approche-toi de ton village."
                    : got == -3 ? "Ton grenier est introuvable."
                    : "Ton grenier n'a pas de vivres a envoyer.";
            TownDiplomacy.toast(p, GLYPH, "Ravitaillement", why);
            return;
        }
        int added = TownGarrison.addReserve(ob.id, got);
        if (added < got) {
            // Reserve pleine : le surplus deja preleve est perdu, on le logue.
            Ranks.LOGGER.warn("[bourg] resupply {} -> {}: {} of {} units fitted the reserve",
                    mine.id, ob.id, added, got);
        }
        // The cooldown and record use the full amount taken from the granary, even when the ally's
        // reserve accepted less.
        PactRules.resupplied(pc, me, ms, got);
        TownDiplomacy.markDirty();
        // For example, with 4 units per ration and 10 units sent, the toast says 2 rations; any
        // positive amount shows at least 1.
        int rations = Math.max(1, got / Math.max(1, TownGarrison.rationUnits()));
        Ranks.LOGGER.info("[bourg] pact #{} resupply: {} -> {} : {} units", pc.id, mine.name, ob.name, got);
        TownDiplomacy.toast(p, GLYPH, "Ravitaillement envoye",
                rations + " ration(s) pour la garnison de " + ob.name + ".");
        toastOwner(other, "Ravitaillement de " + mine.name,
                rations + " ration(s) dans la reserve de ta garnison.");
        journal(ob, mine.name + " a envoye " + rations + " ration(s) a la garnison.");
        TownDiplomacy.refreshPages(other);
    }

    /** Villages proposables dans le menu pacte, avec la raison d'un refus eventuel. */
    static List<BourgWarPacket.PactChoice> choices(Bourg mine, UUID me, long ms) {
        // The list stops at 24 entries and follows the registry's iteration order. A null registry
        // or player gives an empty list.
        List<BourgWarPacket.PactChoice> out = new ArrayList<>(4);
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null || me == null) return out;
        for (Bourg b : reg.all()) {
            if (out.size() >= 24) break;
            UUID o = TownDiplomacy.owner(b);
            if (o == null || o.equals(me)) continue;
            if (TownRelations.tier(me, o) < 1) continue; // n'apparait qu'au premier coeur
            // "Already allied" and "already proposed" are checked first so the menu shows those
            // states. An empty string in the packet means the village can be proposed to.
            String why = S.pact(me, o) != null ? "Vous etes deja allies."
                    : proposal(me, o) != null ? "Proposition deja envoyee."
                    : refusal(me, mine, o, b, ms, false);
            out.add(new BourgWarPacket.PactChoice(b.id, why == null ? "" : why));
        }
        return out;
    }

    // ===== L'horloge serveur : sceaux, preavis, sommeil, medailles =====

    static void clock(long ms) {
        // The whole pass is skipped while pacts are disabled or before the village registry
        // exists.
        if (!TownDiplomacy.pactsOn() || BourgRegistry.get() == null) return;
        PactRules.Times t = times();
        MinecraftServer server = TownService.server();
        RanksDatabase db = Ranks.getDatabase();
        // An explicit iterator is used so pacts can be removed safely while the loop is walking
        // them.
        Iterator<DiplomacyStore.Pact> it = S.pacts.iterator();
        while (it.hasNext()) {
            DiplomacyStore.Pact pc = it.next();
            // Un joueur banni annule ses pactes.
            boolean banned = banned(db, pc.a, ms) || banned(db, pc.b, ms);
            // This runs before any other check, so a ban ends the pact quietly, with no notice and
            // no loss of friendship.
            if (banned) {
                it.remove();
                endQuietly(pc, ms, "Pacte annule (sanction)");
                continue;
            }
            Bourg va = TownDiplomacy.shown(pc.a, pc.bourgA);
            Bourg vb = TownDiplomacy.shown(pc.b, pc.bourgB);
            if (va == null || vb == null) {
                // Village disparu : le pacte s'eteint sans grief.
                it.remove();
                endQuietly(pc, ms, "Pacte clos (village disparu)");
                continue;
            }
            // If shown resolves an owner to a different village than the one recorded, the pact
            // follows it and the store is marked dirty.
            if (pc.bourgA != va.id || pc.bourgB != vb.id) {
                pc.bourgA = va.id;
                pc.bourgB = vb.id;
                TownDiplomacy.markDirty();
            }
            // Inactivity only matters for active pacts; a pact in notice or already asleep is
            // never reported as inactive.
            boolean inactive = pc.state == 0
                    && (absent(server, db, pc.a, ms) || absent(server, db, pc.b, ms));
            // ev is a bit set. Bit 1 ends the pact and skips the other bits; bit 2 puts it to
            // sleep; bit 4 asks for a seal reminder; bit 8 grants the long-pact badge.
            int ev = PactRules.tick(pc, ms, t, inactive);
            if (ev == 0) continue;
            TownDiplomacy.markDirty();
            if ((ev & 1) != 0) {
                it.remove();
                ended(pc, ms);
                continue;
            }
            // Villages are resolved again after the tick for use in the messages.
            Bourg ba = TownDiplomacy.shown(pc.a, pc.bourgA);
            Bourg bb = TownDiplomacy.shown(pc.b, pc.bourgB);
            if ((ev & 2) != 0) {
                String why = inactive ? "un allie est absent depuis longtemps"
                        : "le sceau n'a pas ete renouvele";
                toastOwner(pc.a, "Pacte en sommeil", "Avec " + TownDiplomacy.name(bb)
                        + " : " + why + ". Un clic chacun le reveille.");
                toastOwner(pc.b, "Pacte en sommeil", "Avec " + TownDiplomacy.name(ba)
                        + " : " + why + ". Un clic chacun le reveille.");
            }
            // add returns false for a pact that was already reminded, so each seal period gets one
            // reminder. Once 2048 ids are held, no new reminders are sent until entries are
            // removed.
            if ((ev & 4) != 0 && REMINDED.size() < 2048
                    && REMINDED.add(pc.id)) {
                remindSeal(pc, ba, bb);
            }
            if ((ev & 8) != 0) {
                // badge skips owners who already hold the medal, so bit 8 firing again does not
                // grant it twice.
                badge(pc.a, "Pacte tenu " + num(8)
                        + " jours avec " + TownDiplomacy.name(bb));
                badge(pc.b, "Pacte tenu " + num(8)
                        + " jours avec " + TownDiplomacy.name(ba));
            }
        }
    }

    private static void remindSeal(DiplomacyStore.Pact pc, Bourg ba, Bourg bb) {
        toastOwner(pc.a, "Renouveler le pacte avec " + TownDiplomacy.name(bb) + " ?",
                "Un clic sur Renouveler (Relations > Allies) suffit.");
        toastOwner(pc.b, "Renouveler le pacte avec " + TownDiplomacy.name(ba) + " ?",
                "Un clic sur Renouveler (Relations > Allies) suffit.");
    }

    private static boolean banned(RanksDatabase db, UUID u, long ms) {
        // Ban state is read from the profile; a missing profile counts as not banned.
        PlayerRankData d = TownDiplomacy.profile(u);
        return d != null && d.isBanned(ms);
    }

    /** Inactivite seulement : hors ligne ET derniere connexion trop vieille. */
    private static boolean absent(MinecraftServer server, RanksDatabase db, UUID u, long ms) {
        // An online player is never absent, and an unknown last login (0) is not either. For
        // example, with num(10) at 30, a last login 31 days ago makes the player absent.
        if (server != null && server.getPlayerList().getPlayer(u) != null) return false;
        PlayerRankData d = TownDiplomacy.profile(u);
        long last = d != null ? d.getLastLoginTimestamp() : 0L;
        return last > 0 && ms - last > num(10) * DAY_MS;
    }

    /** Rupture effective (preavis ecoule) : un coeur de moins, annonce aux deux. */
    private static void ended(DiplomacyStore.Pact pc, long ms) {
        // The caller has already removed the pact from the list. PactRules.ended updates the store
        // before the pair loses one friendship tier.
        PactRules.ended(S, pc, ms);
        REMINDED.remove(pc.id);
        TownRelations.dropTier(pc.a, pc.b, 1);
        Bourg ba = TownDiplomacy.shown(pc.a, pc.bourgA);
        Bourg bb = TownDiplomacy.shown(pc.b, pc.bourgB);
        String line = "Le pacte " + TownDiplomacy.name(ba) + " - " + TownDiplomacy.name(bb) + " a pris fin.";
        S.addHistory(line);
        toastOwner(pc.a, "Fin du pacte", line + " Amitie : un coeur de moins.");
        toastOwner(pc.b, "Fin du pacte", line + " Amitie : un coeur de moins.");
        if (ba != null) journal(ba, "Fin du pacte avec " + TownDiplomacy.name(bb) + ".");
        if (bb != null) journal(bb, "Fin du pacte avec " + TownDiplomacy.name(ba) + ".");
        Ranks.LOGGER.info("[bourg] pact #{} ended after its notice", pc.id);
        TownDiplomacy.saveSoon();
    }

    /** Fin immediate (sanction, village disparu, staff) : pas de perte d'amitie. */
    private static void endQuietly(DiplomacyStore.Pact pc, long ms, String title) {
        // Callers remove the pact before calling. Unlike ended, no friendship is lost and no
        // history line is written.
        REMINDED.remove(pc.id);
        Bourg ba = TownDiplomacy.shown(pc.a, pc.bourgA);
        Bourg bb = TownDiplomacy.shown(pc.b, pc.bourgB);
        toastOwner(pc.a, title, "Pacte avec " + TownDiplomacy.name(bb) + " : il ne compte plus.");
        toastOwner(pc.b, title, "Pacte avec " + TownDiplomacy.name(ba) + " : il ne compte plus.");
        Ranks.LOGGER.info("[bourg] pact #{} ended at once ({})", pc.id, title);
        TownDiplomacy.saveSoon();
    }

    // ===== Connexion =====

    /** Propositions recues + invitation de renouvellement : un toast, pas un spam. */
    static void onLogin(ServerPlayer p) {
        if (!TownDiplomacy.pactsOn()) return;
        UUID me = p.getUUID();
        long ms = System.currentTimeMillis();
        int received = 0;
        // Only unexpired proposals addressed to this player are counted, and they are shown as one
        // summary toast.
        for (DiplomacyStore.PactProposal x : S.pactProposals) {
            if (x.to.equals(me) && ms < x.until) received++;
        }
        if (received > 0) {
            TownDiplomacy.toast(p, GLYPH, received + " pacte(s) propose(s)",
                    "Registre, Relations > Allies : Signer, Refuser ou Plus tard.");
        }
        PactRules.Times t = times();
        for (DiplomacyStore.Pact pc : S.pacts) {
            // Only active pacts whose seal is already due are considered.
            if (!pc.has(me) || pc.state != 0) continue;
            if (ms < PactRules.sealDue(pc, t)) continue;
            // A renewal time later than sealedAt means this party has already sealed the current
            // period, so they are not asked again.
            boolean mineDone = (me.equals(pc.a) ? pc.renewA : pc.renewB) > pc.sealedAt;
            if (mineDone) continue;
            Bourg ob = TownDiplomacy.shown(pc.other(me), me.equals(pc.a) ? pc.bourgB : pc.bourgA);
            TownDiplomacy.toast(p, GLYPH, "Renouveler le pacte avec " + TownDiplomacy.name(ob)
                    + " ?", "Un clic sur Renouveler (Relations > Allies) suffit.");
            break; // un toast ; la page montre le reste
        }
    }

    // ===== Securite =====

    /**
     * Camp allie d'un joueur : 1 = allie du proprietaire hote, 2 = allie du
     * proprietaire invite. Null si aucun des deux ou les deux, ou si les
     * pactes sont desactives.
     */
    static Byte allySide(UUID player, UUID hostOwner, UUID guestOwner) {
        // For example, a helping pact with the host and none with the guest returns 1. Having a
        // helping pact with both, or with neither, returns null.
        if (player == null || !TownDiplomacy.pactsOn()) return null;
        boolean hostHelps = hostOwner != null && PactRules.helps(S.pact(player, hostOwner));
        boolean guestHelps = guestOwner != null && PactRules.helps(S.pact(player, guestOwner));
        if (hostHelps == guestHelps) return null; // deux fois pareil : regle "allies" muette
        return hostHelps ? (byte) 1 : (byte) 2;
    }

    /** Allies effectifs d'un proprietaire (appel aux armes). */
    static List<UUID> allies(UUID owner) {
        List<UUID> out = new ArrayList<>(3);
        for (DiplomacyStore.Pact pc : S.pacts) {
            // Only pacts for which helps is true are listed, so sleeping pacts bring no allies to
            // the call to arms.
            if (pc.has(owner) && PactRules.helps(pc)) out.add(pc.other(owner));
        }
        return out;
    }

    /**
     * L'attaquant s'en prend-il a un ancien allie dans le delai configure
     * apres la rupture ? Si oui : statut parjure, banniere verrouillee et
     * perte de reputation. Retourne {@code true} si l'attaquant est marque.
     */
    static boolean markParjure(UUID attacker, UUID defender, long ms) {
        // num(37) is the window passed to parjureSince. A result of 0 or less means no qualifying
        // break, and nothing is marked.
        long since = PactRules.parjureSince(S, attacker, defender, ms, num(37));
        if (since <= 0) return false;
        DiplomacyStore.Status st = S.statusOrNew(attacker);
        // Math.max only ever extends an existing parjure status or banner lock; a shorter new
        // deadline never shortens one already set.
        if (st != null) st.parjureUntil = Math.max(st.parjureUntil, ms + num(38) * DAY_MS);
        DiplomacyStore.Banner bn = S.banner(attacker);
        if (bn != null) bn.lockedUntil = Math.max(bn.lockedUntil, ms + num(39) * DAY_MS);
        // Villages are resolved with id -1, leaving the choice of village to shown.
        Bourg db = TownDiplomacy.shown(defender, -1);
        Bourg ab = TownDiplomacy.shown(attacker, -1);
        // Whole days since the break, rounded down and never negative.
        long days = Math.max(0, (ms - since) / DAY_MS);
        loseRep(attacker, num(47),
                "Parjure : tu as attaque " + TownDiplomacy.name(db) + " " + days + " jour(s) apres avoir rompu votre pacte");
        S.addHistory("Parjure : " + TownDiplomacy.name(ab) + " a attaque un ancien allie.");
        TownDiplomacy.saveSoon();
        return true;
    }

    // ===== Reputation =====

    /**
     * Credite la reputation d'un acte diplomatique sous le plafond
     * hebdomadaire : jamais au staff, rien apres une sanction recente, moitie
     * au-dessus du seuil configure. Retourne le gain effectif.
     */
    static int grantRep(UUID u, int base, String reason, long ms) {
        PlayerRankData d = TownDiplomacy.profile(u);
        // Missing profiles, non-positive amounts and staff members all receive 0.
        if (d == null || base <= 0 || d.getStaffRank().isStaff()) return 0;
        RanksConfig cfg = Ranks.getConfig();
        // Defaults of 500 and 7 apply when no config is loaded.
        int halfAbove = cfg != null ? cfg.getTownRepHalfAbove() : 500;
        int lockDays = cfg != null ? cfg.getTownRepSanctionLockDays() : 7;
        long sanction = d.getLastTownSanctionAt();
        // A sanction timestamp in the future (ms - sanction < 0) does not block. For example, with
        // a 7-day lock and a sanction 3 days ago, the gain is 0.
        if (lockDays > 0 && sanction > 0 && ms - sanction >= 0 && ms - sanction < lockDays * DAY_MS) {
            return 0; // sanction recente : pas de bonus
        }
        // Above the threshold the gain is halved, with a floor of 1. For example, a base of 10
        // gives 5, and a base of 1 gives 1.
        int amount = d.getValidatorReputation() > halfAbove ? Math.max(1, base / 2) : base;
        // weeklyFit trims the amount against the weekly cap num(40), counted in the configured
        // zone.
        amount = PactRules.weeklyFit(S.statusOrNew(u), amount, num(40), ms, zone());
        TownDiplomacy.markDirty(); // le compteur hebdo a pu changer meme sans gain
        int granted = amount > 0 ? d.addReputation(amount) : 0;
        ServerPlayer p = online(u);
        // An offline player's profile is saved directly. An online player instead gets a sync
        // packet and a toast, even when the weekly cap left nothing to grant.
        if (p == null && granted > 0) TownDiplomacy.saveProfile(d);
        if (p != null) {
            if (granted > 0) {
                PacketDistributor.sendToPlayer(p, SyncValidationInfoPacket.create(d));
            }
            TownDiplomacy.toast(p, "\u2691", granted > 0 ? "+" + granted + " reputation"
                    : "Pas de reputation : plafond de la semaine", reason);
        }
        return granted;
    }

    /** Retire de la reputation et previent le joueur s'il est en ligne. */
    static int loseRep(UUID u, int amount, String reason) {
        PlayerRankData d = TownDiplomacy.profile(u);
        if (d == null || amount <= 0) return 0;
        int before = d.getValidatorReputation();
        d.setValidatorReputation(before - amount);
        // The loss is measured from the value read back after the setter, so any adjustment the
        // setter makes shows in the reported and logged amount.
        int lost = before - d.getValidatorReputation();
        ServerPlayer p = online(u);
        if (p == null && lost > 0) TownDiplomacy.saveProfile(d);
        if (p != null) {
            PacketDistributor.sendToPlayer(p, SyncValidationInfoPacket.create(d));
            TownDiplomacy.toast(p, "\u2691", "-" + lost + " reputation", reason);
        }
        Ranks.LOGGER.info("[bourg] {} loses {} reputation: {}", u, lost, reason);
        return lost;
    }

    // ===== Medailles =====

    /** Medaille d'un pacte tenu longtemps. */
    private static final String BADGE_FRIEND = "freres_d_armes";

    private static void badge(UUID u, String why) {
        // Long-kept pacts always use the same badge id.
        badge(u, BADGE_FRIEND, why);
    }

    /** Accorde une medaille d'evenement si le joueur ne l'a pas deja. */
    static void badge(UUID u, String id, String why) {
        MinecraftServer server = TownService.server();
        PlayerRankData d = TownDiplomacy.profile(u);
        if (server == null || d == null) return;
        // A badge count above 0 means the medal is already held, and no reward is issued.
        if (d.getEventBadges().getOrDefault(id, 0).intValue() > 0) return;
        EventReward rw = new EventReward();
        rw.badge = id;
        EventRewards.grant(server, u, rw, why);
    }

    // ===== Utilitaires =====

    static ServerPlayer online(UUID u) {
        MinecraftServer server = TownService.server();
        // Returns null when the server is not available, the UUID is null, or the player is
        // offline.
        return server != null && u != null ? server.getPlayerList().getPlayer(u) : null;
    }

    static void toastOwner(UUID u, String title, String line) {
        ServerPlayer p = online(u);
        // Offline owners get nothing; callers rely on refreshPages or login notices for them.
        if (p != null) TownDiplomacy.toast(p, GLYPH, title, line);
    }

    static void journal(Bourg b, String text) {
        if (b != null) TownJournal.add(b, GLYPH, text);
    }

    /** Annonce par le crieur du village, heberge cote serveur ou simule (80 caracteres max). */
    static void crier(Bourg b, String text) {
        if (b == null || text == null) return;
        // Cut to at most 80 characters before sending.
        String t = text.length() > 80 ? text.substring(0, 80) : text;
        TownState hostState = TownGuests.serverHostOf(b.id);
        // A server-hosted village takes priority, and the return stops the simulated host from
        // announcing the same text again.
        if (hostState != null) {
            int id = TownGuests.crierOf(hostState);
            // A negative crier id means there is no crier, and nothing is announced.
            if (id >= 0) TownRequests.react(hostState,
                    new BourgReactPacket(b.id, (byte) id, (byte) 64, t, "", -1, 120));
            return;
        }
        SimBourg simHost = TownGuests.clientHostOf(b.id);
        if (simHost != null) {
            // The simulated host announces through its greeter, chosen at the current village
            // time.
            int id = TownSimInteract.greeter(simHost, TownService.now());
            if (id >= 0) TownSimInteract.react(simHost, new BourgReactPacket(b.id, (byte) id,
                    (byte) 64, t, "", -1, 120));
        }
    }

    // ===== Commandes =====

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRegisterCommands(RegisterCommandsEvent e) {
        // Registered at LOWEST priority. The admin subtree requires permission level 2 and also
        // carries the war admin command.
        e.getDispatcher().register(Commands.literal("rank")
                .then(Commands.literal("admin").requires(src -> src.hasPermission(2))
                        .then(Commands.literal("village").then(adminCommand()))
                        .then(TownWarAdmin.command())));
        // Commande joueur : /village coffre.
        e.getDispatcher().register(Commands.literal("village")
                .then(Commands.literal("coffre").executes(ctx -> {
                    ServerPlayer p = ctx.getSource().getPlayer();
                    // Run from a non-player source, the command returns 0 and does nothing.
                    if (p == null) return 0;
                    TownWars.claimCommand(p);
                    return 1;
                })));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> adminCommand() {
        // Brigadier enforces the argument bounds: village and pact ids must be at least 1, and
        // jours must be between 1 and 400.
        return Commands.literal("pacte")
                .then(Commands.literal("liste").executes(ctx -> list(ctx.getSource())))
                .then(Commands.literal("signer")
                        .then(Commands.argument("villageA", IntegerArgumentType.integer(1))
                                .then(Commands.argument("villageB", IntegerArgumentType.integer(1))
                                        .executes(ctx -> staffSign(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "villageA"),
                                                IntegerArgumentType.getInteger(ctx, "villageB"))))))
                .then(Commands.literal("rompre")
                        .then(Commands.argument("pacte", IntegerArgumentType.integer(1))
                                .executes(ctx -> staffBreak(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "pacte")))))
                .then(Commands.literal("sommeil")
                        .then(Commands.argument("pacte", IntegerArgumentType.integer(1))
                                .executes(ctx -> staffState(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "pacte"), true))))
                .then(Commands.literal("reveil")
                        .then(Commands.argument("pacte", IntegerArgumentType.integer(1))
                                .executes(ctx -> staffState(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "pacte"), false))))
                .then(Commands.literal("vieillir")
                        .then(Commands.argument("pacte", IntegerArgumentType.integer(1))
                                .then(Commands.argument("jours", IntegerArgumentType.integer(1, 400))
                                        .executes(ctx -> staffAge(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "pacte"),
                                                IntegerArgumentType.getInteger(ctx, "jours"))))));
    }

    private static void say(CommandSourceStack src, String text) {
        // The false flag keeps the feedback from being broadcast to other operators.
        src.sendSuccess(() -> Component.literal(text).withStyle(ChatFormatting.GRAY), false);
    }

    private static int list(CommandSourceStack src) {
        long ms = System.currentTimeMillis();
        PactRules.Times t = times();
        if (S.pacts.isEmpty()) {
            say(src, "Aucun pacte.");
            return 1;
        }
        int n = 0;
        for (DiplomacyStore.Pact pc : S.pacts) {
            // At most 30 lines are printed. For example, with 35 pacts, 30 are listed and then
            // "... 5 de plus".
            if (n++ >= 30) {
                say(src, "... " + (S.pacts.size() - 30) + " de plus");
                break;
            }
            Bourg ba = TownDiplomacy.shown(pc.a, pc.bourgA);
            Bourg bb = TownDiplomacy.shown(pc.b, pc.bourgB);
            // The remaining notice is shown in whole hours, never below 0. Seal and age are whole
            // days rounded toward zero, so an overdue seal can show a negative count.
            String st = pc.state == 0 ? "actif"
                    : pc.state == 1
                    ? "preavis " + Math.max(0, (pc.noticeEnd - ms) / HOUR_MS) + " h"
                    : "sommeil";
            say(src, "#" + pc.id + " " + TownDiplomacy.name(ba) + " - " + TownDiplomacy.name(bb)
                    + " : " + st + ", sceau dans " + ((PactRules.sealDue(pc, t) - ms) / DAY_MS)
                    + " j, depuis " + ((ms - pc.signedAt) / DAY_MS) + " j");
        }
        return 1;
    }

    private static int staffSign(CommandSourceStack src, int ia, int ib) {
        Bourg a = TownDiplomacy.bourg(ia);
        Bourg b = TownDiplomacy.bourg(ib);
        UUID oa = TownDiplomacy.owner(a);
        UUID ob = TownDiplomacy.owner(b);
        // Both villages must have owners, and the owners must be different players.
        if (oa == null || ob == null || oa.equals(ob)) {
            src.sendFailure(Component.literal("Deux villages de joueurs differents, svp."));
            return 0;
        }
        if (S.pact(oa, ob) != null) {
            src.sendFailure(Component.literal("Ces proprietaires ont deja un pacte."));
            return 0;
        }
        if (S.pacts.size() >= 2048) {
            src.sendFailure(Component.literal("Registre des pactes plein."));
            return 0;
        }
        long ms = System.currentTimeMillis();
        // A staff pact skips refusal, toasts and reputation, and leaves by unset.
        DiplomacyStore.Pact pc = new DiplomacyStore.Pact();
        pc.id = S.newId();
        boolean aFirst = oa.compareTo(ob) < 0;
        pc.a = aFirst ? oa : ob;
        pc.b = aFirst ? ob : oa;
        pc.bourgA = aFirst ? a.id : b.id;
        pc.bourgB = aFirst ? b.id : a.id;
        pc.signedAt = ms;
        pc.sealedAt = ms;
        S.pacts.add(pc);
        // Les propositions croisees entre eux sont retirees.
        S.pactProposals.removeIf(
                x -> (x.from.equals(oa) && x.to.equals(ob)) || (x.from.equals(ob) && x.to.equals(oa)));
        TownDiplomacy.saveSoon();
        Ranks.LOGGER.info("[bourg] staff {} signed pact #{} {} - {}",
                src.getTextName(), pc.id, a.name, b.name);
        say(src, "Pacte #" + pc.id + " signe : " + a.name + " - " + b.name + " (sans reputation).");
        return 1;
    }

    private static int staffBreak(CommandSourceStack src, int id) {
        DiplomacyStore.Pact pc = S.pact(id);
        if (pc == null) {
            src.sendFailure(Component.literal("Pacte inconnu."));
            return 0;
        }
        // Removed before endQuietly, so a staff break costs no friendship and starts no notice.
        S.pacts.remove(pc);
        endQuietly(pc, System.currentTimeMillis(), "Pacte annule par le staff");
        Ranks.LOGGER.info("[bourg] staff {} ended pact #{}", src.getTextName(), id);
        say(src, "Pacte #" + id + " annule.");
        return 1;
    }

    private static int staffState(CommandSourceStack src, int id, boolean sleep) {
        DiplomacyStore.Pact pc = S.pact(id);
        if (pc == null) {
            src.sendFailure(Component.literal("Pacte inconnu."));
            return 0;
        }
        long ms = System.currentTimeMillis();
        if (sleep) {
            // Sleep only changes the state. Waking also restarts the seal from now and clears any
            // running notice.
            pc.state = 2;
        } else {
            pc.state = 0;
            pc.sealedAt = ms;
            pc.noticeBy = null;
            pc.noticeEnd = 0;
        }
        TownDiplomacy.saveSoon();
        say(src, "Pacte #" + id + (sleep ? " en sommeil." : " reveille et scelle."));
        return 1;
    }

    /** Decale toutes les dates du pacte de N jours, l'horloge fait le reste. */
    private static int staffAge(CommandSourceStack src, int id, int days) {
        DiplomacyStore.Pact pc = S.pact(id);
        if (pc == null) {
            src.sendFailure(Component.literal("Pacte inconnu."));
            return 0;
        }
        // days is an int multiplied by the long DAY_MS, so the product is a long. For example, 2
        // days gives 172,800,000 ms. Fields at 0 are skipped so unset dates stay unset.
        long d = days * DAY_MS;
        pc.signedAt -= d;
        pc.sealedAt -= d;
        if (pc.renewA > 0) pc.renewA -= d;
        if (pc.renewB > 0) pc.renewB -= d;
        if (pc.noticeEnd > 0) pc.noticeEnd -= d;
        if (pc.resupplyA > 0) pc.resupplyA -= d;
        if (pc.resupplyB > 0) pc.resupplyB -= d;
        // Clearing the reminder mark lets the next clock pass remind the pair about the aged seal.
        REMINDED.remove(pc.id);
        TownDiplomacy.saveSoon();
        say(src, "Pacte #" + id + " vieilli de " + days + " jour(s) (effet au prochain passage de l'horloge, 20 s).");
        return 1;
    }
}
