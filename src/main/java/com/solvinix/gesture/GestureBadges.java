package com.solvinix.gesture;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.data.EventReward;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.StatType;
import com.solvinix.events.EventRewards;
import com.solvinix.onboarding.FirstSteps;
import com.solvinix.retour.CohortStore;
import com.solvinix.social.AddressHash;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Les badges de gestes partagés : chaque partenaire différent compte. Tape-la, Poing levé et
    Câlin collectif ont trois paliers 5/25/75 (bronze → argent → or), Parfait un seul à 10.
    Un partenaire ne compte que s'il a assez de temps de jeu actif et une autre adresse. */
final class GestureBadges {
    private GestureBadges() {
    }

    /**
     * Ascending order, with the same indexes as the ids from ids().
     */
    private static final int[] TIERS = {5, 25, 75};
    private static final int PERFECT = 10;
    /** Temps de jeu actif minimal d'un partenaire, en minutes. */
    private static final long MIN_PARTNER_MINUTES = 120;

    /** Les paliers (bronze, argent, or) d'un geste — le parfait n'en a qu'un. */
    static String[] ids(String set) {
        return switch (set) {
            case "highfive" -> new String[]{"tape_la", "tape_la_argent", "tape_la_or"};
            case "check" -> new String[]{"poing_leve", "poing_leve_argent", "poing_leve_or"};
            case "calin" -> new String[]{"calin_collectif", "calin_collectif_argent", "calin_collectif_or"};
            case "parfait" -> new String[]{"parfait"};
            default -> new String[0];
        };
    }

    private static String label(String set) {
        return switch (set) {
            case "highfive" -> "Tape-la !";
            case "check" -> "Poing leve";
            case "calin" -> "Calin collectif";
            default -> "Parfait !";
        };
    }

    /** Un geste partagé : chacun des deux crédite l'autre. */
    static void onShared(MinecraftServer server, ServerPlayer a, ServerPlayer b, String set) {
        // A gesture with oneself credits nothing.
        if (server == null || a == null || b == null || a == b) return;
        // Anti multicompte : même adresse que le partenaire, aucun crédit.
        if (sameAddress(a, b)) return;
        // These run for both players before any eligibility check. The two credits after them are
        // independent, so one side may be credited and the other not.
        FirstSteps.onSharedGesture(a, b);
        CohortStore.onGesture(a, b);
        credit(server, a, b, set);
        credit(server, b, a, set);
    }

    private static void credit(MinecraftServer server, ServerPlayer owner, ServerPlayer partner, String set) {
        // A partner needs a record with at least 120 minutes of active playtime. With no database,
        // nobody is eligible.
        if (!eligiblePartner(partner)) return;
        int count = GestureStore.addPartner(owner.getUUID(), set, partner.getUUID());
        // A negative count stops here, with no badge and no toast.
        if (count < 0) return;
        String[] ids = ids(set);
        int[] tiers = set.equals("parfait") ? new int[]{PERFECT} : TIERS;
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData data = db == null ? null : db.get(owner.getUUID());
        // Premier palier atteint et pas encore obtenu : le badge est décerné.
        for (int i = 0; i < ids.length; i++) {
            if (count >= tiers[i] && (data == null
                    || data.getEventBadges().getOrDefault(ids[i], 0) <= 0)) {
                EventReward r = new EventReward();
                r.badge = ids[i];
                EventRewards.grant(server, owner.getUUID(), r,
                        label(set) + " : " + count + " partenaires differents");
                return;
            }
        }
        // Sinon, la progression vers le prochain palier : au premier partenaire puis tous les cinq.
        int next = -1;
        for (int t : tiers) {
            if (count < t) { next = t; break; }
        }
        // Shown at the first partner and then every fifth, for example 10 → "10/25". Once every
        // tier is passed, next stays -1 and nothing is shown.
        if (next <= 0 || (count != 1 && count % 5 != 0)) return;
        Component title = Component.literal(label(set))
                .withStyle(st -> st.withColor(0x7FE0A0));
        Component line2 = Component.literal(count + "/" + next + " partenaires differents")
                .withStyle(st -> st.withColor(0xAAB3C2));
        RanksPopups.toast(owner, RanksPopups.Toast.of(
                        RanksPopups.badgeIcon(ids[0]), title, line2, 0x7FE0A0)
                .ticks(70).progress(Math.min(1f, (float) count / next)));
    }

    private static boolean eligiblePartner(ServerPlayer p) {
        RanksDatabase db = Ranks.getDatabase();
        if (db == null) return false;
        PlayerRankData d = db.get(p.getUUID());
        return d != null && d.getStat(StatType.ACTIVE_PLAYTIME_MINUTES) >= MIN_PARTNER_MINUTES;
    }

    private static boolean sameAddress(ServerPlayer a, ServerPlayer b) {
        return AddressHash.same(a, b);
    }
}
