package com.solvinix.social;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.data.EventReward;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.events.EventRewards;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Badges du comite d'accueil : un joueur qui accueille des nouveaux arrivants
 * gagne un palier a 1, 10 puis 50 accueils. Un accueil n'est pas compte si le
 * joueur et le nouvel arrivant partagent la meme adresse (sauf si ce controle
 * est desactive dans la config).
 */
public final class WelcomeBadges {

    private WelcomeBadges() {
    }

    public static final String BRONZE = "comite_accueil";
    public static final String ARGENT = "comite_accueil_argent";
    public static final String OR = "comite_accueil_or";

    /** Nombre d'accueils requis pour chaque palier. */
    private static final int[] THRESHOLDS = {1, 10, 50};
    private static final String[] TIER_IDS =
            {BRONZE, ARGENT, OR};

    /**
     * Compte un accueil pour {@code welcomer}. Accorde les paliers atteints ;
     * sinon affiche un toast de progression vers le palier suivant.
     */
    static void onWelcomeCounted(MinecraftServer server, ServerPlayer welcomer,
                                        UUID newcomerUuid, String newcomerKey) {
        if (server == null || welcomer == null || newcomerUuid == null) return;
        // Welcoming yourself never counts.
        if (welcomer.getUUID().equals(newcomerUuid)) return;
        // A welcome from the same address is dropped before the count is touched.
        if (WelcomeBadges.sameAddress(welcomer, newcomerKey)) return;
        RanksDatabase db = Ranks.getDatabase();
        if (db == null) return;

        PlayerRankData d = db.getOrCreate(welcomer.getUUID(), welcomer.getName().getString());
        // The new count is saved before any badge is granted.
        int n = d.addNewcomerWelcomed();
        db.savePlayerData(d);

        // Accorde chaque palier atteint et pas encore possede.
        String reached = null;
        for (int i = 0; i < THRESHOLDS.length; i++) {
            // A badge count of 0 or less means the tier is not held. Every tier is checked, so a
            // count past several thresholds grants all the missing tiers in one call.
            if (n >= THRESHOLDS[i] && d.getEventBadges().getOrDefault(TIER_IDS[i], 0) <= 0) {
                EventReward r = new EventReward();
                r.badge = TIER_IDS[i];
                // Example reason: n=1 gives "comite d'accueil : 1 nouvel arrivant accueilli".
                EventRewards.grant(server, welcomer.getUUID(), r,
                        "comite d'accueil : " + n + " nouvel" + (n > 1 ? "s" : "") + " arrivant"
                                + (n > 1 ? "s" : "") + " accueilli" + (n > 1 ? "s" : ""));
                reached = TIER_IDS[i];
            }
        }
        // Any grant in this call replaces the progress toast.
        if (reached != null) {
            return;
        }

        // Toast de progression vers le palier suivant.
        int next = -1;
        for (int i = 0; i < THRESHOLDS.length; i++) {
            // next is the first threshold not yet reached, or -1 once the count is 50 or more.
            if (n < THRESHOLDS[i]) { next = i; break; }
        }
        String current = BRONZE;
        // The icon shows the highest tier reached, defaulting to BRONZE.
        for (int i = 0; i < THRESHOLDS.length; i++) {
            if (n >= THRESHOLDS[i]) current = TIER_IDS[i];
        }

        var title = Component.literal("Bienvenue comptee")
                .withStyle(st -> st.withColor(0x7FE0A0));
        var line2 = next < 0
                ? Component.literal(n + " nouveaux arrivants accueillis").withStyle(st -> st.withColor(0xAAB3C2))
                : Component.literal(
                "Comite d'accueil \u00b7 " + n + "/" + THRESHOLDS[next]).withStyle(st -> st.withColor(0xAAB3C2));
        var t = RanksPopups.Toast
                .of(RanksPopups.badgeIcon(current), title, line2, 0x7FE0A0).ticks(90);
        // Example: 4 welcomes toward 10 gives 0.4. Past the last tier no bar is shown.
        if (next >= 0) t = t.progress(Math.min(1f, (float) n / THRESHOLDS[next]));
        RanksPopups.toast(welcomer, t);
    }

    /** Vrai si le nouvel arrivant partage l'adresse du joueur, sauf si le controle est desactive. */
    static boolean sameAddress(ServerPlayer welcomer, String newcomerKey) {
        // With no config loaded the check stays on.
        if (Ranks.getConfig() != null
                && !Ranks.getConfig().isWelcomeBadgeSameIpCheck()) return false;
        return matches(welcomer, newcomerKey);
    }

    /** Cle d'adresse hachee du joueur, vide si absente. */
    static String addressKey(ServerPlayer p) {
        String h = AddressHash.noteHash(p);
        return h == null ? "" : h;
    }

    static boolean matches(ServerPlayer p, String key) {
        // A null or empty key never matches, so a newcomer without an address key always counts.
        if (p == null || key == null || key.isEmpty()) return false;
        // Either the current hashed key or the older IP-derived key counts as a match.
        return AddressHash.same(key, addressKey(p))
                // ancienne cle derivee de l'IP
                || key.equals(legacyKey(WelcomeService.ipOf(p)));
    }

    /** Vrai si la cle est l'ancienne cle derivee de l'IP du joueur. */
    static boolean isLegacyOf(ServerPlayer p, String key) {
        // Same rule as the legacy branch of matches(), without the current key.
        return p != null && key != null && !key.isEmpty() && key.equals(legacyKey(WelcomeService.ipOf(p)));
    }

    /** Ancienne cle : SHA-256 tronque (8 octets, hex) d'une IP publique ; vide sinon. */
    private static String legacyKey(String ip) {
        // Non-public IPs yield "", and an empty key never matches, so those addresses cannot match
        // through this path.
        if (ip == null || ip.isEmpty() || !isPublic(ip)) return "";
        try {
            java.security.MessageDigest md =
                    java.security.MessageDigest.getInstance("SHA-256");
            byte[] h = md.digest(("ranks-accueil|" + ip).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder(16);
            // The first 8 bytes of the digest become 16 lower-case hex characters.
            for (int i = 0; i < 8; i++) b.append(String.format("%02x", h[i]));
            return b.toString();
        } catch (Exception e) {
            // Any failure yields "", which never matches.
            return "";
        }
    }

    /** Vrai pour une IP publique (ni bouclage, ni privee, ni lien local, ni ULA). */
    private static boolean isPublic(String ip) {
        // Only hex digits, dots and colons are allowed, so getByName is given a literal address
        // and never a host name to look up.
        if (!ip.matches("[0-9a-fA-F.:]+")) return false;
        try {
            var a = java.net.InetAddress.getByName(ip);
            boolean ula = a instanceof java.net.Inet6Address
                    && (a.getAddress()[0] & 0xFE) == 0xFC; // fc00::/7 sans isSiteLocalAddress()
            return !a.isLoopbackAddress() && !a.isSiteLocalAddress()
                    && !a.isLinkLocalAddress() && !a.isAnyLocalAddress() && !ula;
        } catch (Exception e) {
            return false;
        }
    }
}
