package com.solvinix.social;

import com.solvinix.Ranks;
import com.solvinix.config.RanksConfig;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

public final class AddressHash {

    private AddressHash() {}

    /** Au-delà de ce nombre de comptes sous une même adresse → traité comme proxy / pool. */
    public static final int PROXY_ACCOUNTS = 4;
    /** Bornage : au-delà, les plus anciennes entrées tombent. */
    static final int MAX_HASHES = 8192;

    /** hash → comptes distincts vus dessous (ordre d'insertion pour l'éviction FIFO). */
    static final Map<String, Set<UUID>> ACCOUNTS = new LinkedHashMap<>();
    private static boolean firstSeen = false;

    /** Hash court d'une adresse, ou null si absente/inexploitable (LAN, pas de socket). */
    @Nullable
    public static String hash(ServerPlayer player) {
        String ip;
        try {
            ip = player.getIpAddress();
        } catch (Throwable t) {
            return null;
        }
        // Only hex digits, dots, colons and '%' pass, so a host name never reaches getByName and
        // no DNS lookup can happen; anything else counts as unusable.
        if (ip == null || ip.isEmpty() || !ip.matches("[0-9a-fA-F.:%]+")) return null;
        try {
            // Drops an IPv6 zone suffix such as "%eth0"; pct > 0 leaves a string that starts with
            // '%' untouched.
            int pct = ip.indexOf('%');
            InetAddress a = InetAddress.getByName(pct > 0 ? ip.substring(0, pct) : ip);
            // Unique local IPv6 (fc00::/7) is not covered by isSiteLocalAddress, so the top seven
            // bits of the first byte are tested by hand.
            boolean ula = a instanceof Inet6Address && (a.getAddress()[0] & 0xFE) == 0xFC;
            boolean local = a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress()
                    || a.isAnyLocalAddress() || ula;
            // Warns at most once until clear(), and only if that first address is local; later
            // local addresses stay silent.
            if (!firstSeen) {
                firstSeen = true;
                if (local) Ranks.LOGGER.warn("[social] first player address is local/private ({}): "
                        + "behind a proxy or Docker without IP forwarding, the same-address checks see nothing "
                        + "(mentorSameIpCheck).", a.getHostAddress());
            }
            if (local) return null;
            byte[] raw = a.getAddress();
            // IPv6 : seul le préfixe /64 est haché.
            int len = (a instanceof Inet6Address) ? 8 : raw.length;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update("ranks-addr:".getBytes(StandardCharsets.UTF_8));
            md.update(raw, 0, len);
            byte[] h = md.digest();
            StringBuilder sb = new StringBuilder(16);
            // Keeps the first 8 digest bytes, giving 16 hex characters.
            for (int i = 0; i < 8; i++) sb.append(String.format("%02x", h[i]));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** Mémorise "l'adresse {hash} sert {compte}" (en mémoire). Vrai si la liste a changé. */
    public static boolean note(@Nullable String hash, @Nullable UUID account) {
        if (hash == null || account == null) return false;
        Set<UUID> set = ACCOUNTS.get(hash);
        if (set == null) {
            // Eviction happens only when a new hash is added. Insertion order is never refreshed,
            // so the oldest-added hash leaves first even if it is still in use.
            while (ACCOUNTS.size() >= MAX_HASHES) {
                Iterator<String> it = ACCOUNTS.keySet().iterator();
                it.next();
                it.remove();
            }
            set = new LinkedHashSet<>();
            ACCOUNTS.put(hash, set);
        }
        // A set grows to at most PROXY_ACCOUNTS + 1 (5) accounts and is then frozen. True is
        // returned only when an account is actually added.
        if (set.size() <= PROXY_ACCOUNTS && set.contains(account)) return false; // déjà vu, inchangé
        if (set.size() > PROXY_ACCOUNTS) return false; // déjà proxy, rien à ajouter
        set.add(account);
        return true;
    }

    /** Hash du joueur + mémorisation de son compte sous ce hash. Renvoie le hash
     *  (pour l'usage immédiat). */
    @Nullable
    public static String noteHash(ServerPlayer player) {
        String h = player == null ? null : hash(player);
        // Marks the store dirty only when a new account was recorded under the hash.
        if (h != null && note(h, player.getUUID())) MentorStore.markDirty();
        return h;
    }

    /** Créance "même IP" : deux adresses non nulles, égales, et non proxy
     *  (un hash à plus de {@link #PROXY_ACCOUNTS} comptes ne crée aucune créance). */
    public static boolean same(@Nullable String a, @Nullable String b) {
        // An empty hash never matches, even against another empty one.
        return a != null && !a.isEmpty() && a.equals(b) && !isProxy(a);
    }

    /** {@link #same} entre deux joueurs en ligne : mémorise leurs hash au passage. */
    public static boolean same(@Nullable ServerPlayer a, @Nullable ServerPlayer b) {
        if (a == null || b == null) return false;
        // Both hashes are recorded before comparing, so this call can itself push the address over
        // the proxy threshold and make the answer false.
        return same(noteHash(a), noteHash(b));
    }

    /** Vrai si l'adresse sert plus de {@link #PROXY_ACCOUNTS} comptes (pool, CGNAT, box…). */
    public static boolean isProxy(String hash) {
        Set<UUID> set = ACCOUNTS.get(hash);
        return set != null && set.size() > PROXY_ACCOUNTS;
    }

    /** Même foyer si l'un des hash du parent partage un hash NON-proxy avec l'un
     *  du filleul. null d'un côté → faux ; contrôle désactivé en config → faux. */
    public static boolean sameHousehold(@Nullable Collection<String> parent,
                                        @Nullable Collection<String> child) {
        RanksConfig cfg = Ranks.getConfig();
        // A missing config leaves the check enabled.
        if (cfg != null && !cfg.isMentorSameIpCheck()) return false;
        if (parent == null || child == null) return false;
        for (String h : parent) if (child.contains(h) && !isProxy(h)) return true;
        return false;
    }

    /** Remise à zéro. */
    static void clear() {
        ACCOUNTS.clear();
        firstSeen = false;
    }
}
