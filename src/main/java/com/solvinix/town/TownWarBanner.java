/*
 * Runs a player's war banner through four states: 0 lowered, 1 rising, 2 raised and 3 lowering.
 * action() takes a player's request; raising needs confirmation and passes refusal(), then sets a
 * rise time TownWars.n(11) hours ahead. Lowering sets a fall time TownWars.n(12) days ahead.
 * clock() is called with the current time and completes rising and lowering banners once changeAt
 * is reached. Every transition goes through set(), which schedules a save and refreshes the
 * owner's signs.
 */
package com.solvinix.town;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** La banniere de guerre : levee, elle permet aux proprietaires a banniere levee
 *  de proposer des batailles. */
final class TownWarBanner {
    private TownWarBanner() {}
    private static final DiplomacyStore S = TownDiplomacy.STORE;

    /** Conditions pour lever le tissu. */
    static String refusal(ServerPlayer p, Bourg mine, long now) {
        // Checks run in order and the first failure message is returned. The order is the
        // declaration rules, then a sanction, then whether enough soldiers are present. null means
        // the banner may be raised.
        String why = TownWarRules.declareRefusal(mine, p);
        if (why != null) return why;
        if (TownDiplomacy.sanctioned(p.getUUID(), now))
            return "Une sanction recente bloque la guerre (7 jours).";
        int need = TownWars.n(13);
        if (TownWars.soldiers(mine) < need)
            return "Il faut une garnison d'au moins " + need + " soldats presents.";
        return null;
    }

    // Etats : 0 baissee, 1 monte, 2 levee, 3 descend.
    static void action(ServerPlayer p, Bourg mine, byte op, boolean confirmed, long now) {
        UUID me = p.getUUID();
        DiplomacyStore.Banner bn = S.banner(me);
        // h is the rise delay in hours. If n(11) returned 24, changeAt would be now + 24 ×
        // 3,600,000 = now + 86,400,000 ms.
        long h = TownWars.n(11);
        switch (op) {
            case 1 -> {
                // Raising is allowed only with no record or one in state 0, so a banner that is
                // rising, raised or lowering cannot be raised again.
                if (bn != null && bn.state != 0) {
                    TownWars.toast(p, "Banniere de guerre", "Ta banniere est deja levee."); return;
                }
                if (!confirmed) {
                    TownWars.toast(p, "Banniere de guerre",
                            "Lis l'avertissement et coche \u00ab J'ai compris \u00bb."); return;
                }
                String why = refusal(p, mine, now);
                if (why != null) { TownWars.toast(p, "Banniere impossible", why); return; }
                if (bn == null) {
                    // New records stop at 4096 banners; a player who already has a record reuses
                    // it.
                    if (S.banners.size() >= 4096) { TownWars.toast(p, "Banniere de guerre", "Registre plein."); return; }
                    bn = new DiplomacyStore.Banner();
                    bn.owner = me;
                    S.banners.add(bn);
                }
                set(bn, (byte) 1, now, now + h * 3_600_000L);
                bn.bourg = mine.id;
                TownWars.toast(p, "Banniere levee",
                        "Elle s'active dans " + h + " h. Tu pourras toujours refuser une declaration.");
                TownPacts.journal(mine, "La banniere de guerre est levee (active dans " + h + " h).");
            }
            case 2 -> {
                // Op 2 cancels a rise and is accepted only while state is 1; any other state
                // returns without a message.
                if (bn == null || bn.state != 1) return;
                set(bn, (byte) 0, now, 0);
                TownWars.toast(p, "Banniere baissee", "Rien n'a change.");
            }
            case 3 -> {
                if (bn == null || bn.state != 2) {
                    TownWars.toast(p, "Banniere de guerre", "Ta banniere n'est pas levee."); return;
                }
                // A banner that TownWars.frozen reports for this owner cannot start lowering, and
                // neither can one under an oath-breaker lock until lockedUntil passes.
                if (TownWars.frozen(me)) {
                    TownWars.toast(p, "Banniere gelee", "Pas pendant une declaration ou une guerre."); return;
                }
                if (now < bn.lockedUntil) {
                    TownWars.toast(p, "Banniere bloquee",
                            "Parjure : levee encore " + WarCampaign.days(bn.lockedUntil - now) + ".");
                    return;
                }
                // d is in days, so n(12) = 3 would give changeAt = now + 259,200,000 ms. Until
                // then the banner counts as raised.
                long d = TownWars.n(12);
                set(bn, (byte) 3, now, now + d * 86_400_000L);
                TownWars.toast(p, "La banniere descend",
                        "Elle sera baissee dans " + d + " jours ; elle compte comme levee jusque-la.");
            }
            case 4 -> {
                // Op 4 cancels a lowering and only applies in state 3, putting the banner back to
                // raised.
                if (bn == null || bn.state != 3) return;
                set(bn, (byte) 2, now, 0);
                TownWars.toast(p, "Banniere levee", "Elle reste levee.");
            }
            default -> {}
        }
    }

    private static void set(DiplomacyStore.Banner bn, byte state, long now, long changeAt) {
        bn.state = state;
        bn.since = now;
        // changeAt is 0 for states 0 and 2, which clock() never looks at, so those states have no
        // timed change pending.
        bn.changeAt = changeAt;
        TownDiplomacy.saveSoon();
        TownWars.pushSigns(bn.owner);
    }

    /** Fait aboutir les bannieres qui montent ou descendent, une fois leur heure venue. */
    static void clock(long now) {
        for (DiplomacyStore.Banner bn : S.banners) {
            // A rising banner becomes active as soon as now reaches changeAt, and the owner is
            // told.
            if (bn.state == 1 && now >= bn.changeAt) {
                set(bn, (byte) 2, now, 0);
                TownWars.tell(bn.owner, "Banniere de guerre active",
                        "Les proprietaires a banniere levee peuvent te proposer des batailles.");
            } else if (bn.state == 3 && now >= bn.changeAt
                    && !TownWars.frozen(bn.owner)) {
                // Pas tant qu'une declaration ou une guerre est en cours.
                set(bn, (byte) 0, now, 0);
                // A lowering banner that is still frozen stays in state 3 past changeAt, and
                // clock() tries again on each later call until the freeze ends.
                TownWars.tell(bn.owner, "Banniere baissee",
                        "Plus personne ne peut te declarer la guerre.");
            }
        }
    }
}
