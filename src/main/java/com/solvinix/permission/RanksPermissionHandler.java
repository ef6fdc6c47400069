/*
 * Decides whether a player holds a permission node from two sources. The first is the entries of
 * every staff rank the player's rank inherits, filtered through StaffRoles. The second is the VIP
 * entries of every tier up to the player's, which are ignored once the VIP has expired. The static
 * block and the two gather listeners declare the mod's nodes and offer this class to NeoForge as a
 * handler. getPermission and getOfflinePermission load the profile, resolve boolean nodes by
 * matching entries and integer nodes by the largest numeric suffix, and fall back to the node's
 * default resolver when nothing is granted.
 */
package com.solvinix.permission;

import com.solvinix.Ranks;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.StaffRank;
import com.solvinix.data.VipTier;
import com.solvinix.moderation.StaffRoles;
import com.solvinix.moderation.StaffRules;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.handler.IPermissionHandler;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

/**
 * Le gestionnaire de permissions du mod ({@code ranks:permissions}) : un joueur tient une
 * permission si son palier VIP la donne ({@code vipPermissions} de config.json, cumulatif dans
 * l'ordre des paliers) ou son grade staff ({@code staffPermissions}, herite, avec les ajouts et
 * retraits faits en jeu dans {@link StaffRoles}). Une entree {@code x.*} couvre tout {@code x.<...>}.
 * Les noeuds entiers ({@code ranks.home.limit}) prennent le plus grand N des entrees
 * {@code ranks.home.limit.N} tenues.
 *
 * <p>Declare aussi les noeuds du mod aupres de NeoForge, et se propose comme gestionnaire
 * ({@code server.permissionHandler = "ranks:permissions"}).</p>
 */
@EventBusSubscriber(modid = "ranks")
public final class RanksPermissionHandler implements IPermissionHandler {

    /**
     * The server permission handler setting must name this id for NeoForge to use this class.
     */
    public static final ResourceLocation IDENTIFIER = ResourceLocation.fromNamespaceAndPath("ranks", "permissions");

    /** Nombre de homes accordes par permission (les entrees ranks.home.limit.N). */
    public static final PermissionNode<Integer> HOME_LIMIT =
            new PermissionNode<>("ranks", "home.limit", PermissionTypes.INTEGER, (p, id, ctx) -> 0);

    /** Noeuds booleens du mod, accordes par defaut aux ops (niveau 2). */
    private static final List<PermissionNode<Boolean>> NODES = new ArrayList<>();

    static {
        // A LinkedHashSet keeps declaration order and drops any name that StaffRules.NODES already
        // lists, so no node is declared twice.
        Set<String> names = new LinkedHashSet<>();
        for (String n : StaffRules.NODES) names.add(n);
        names.add("ranks.event.host");
        names.add("ranks.event.warp");
        names.add("ranks.bourg.manage");
        names.add("ranks.belvedere.manage");
        names.add("ranks.warp.bypass");
        // Every name must start with "ranks.", because the substring strips that prefix:
        // "ranks.event.host" becomes path "event.host" under the ranks namespace.
        for (String n : names) {
            // Node names are "<modid>.<rest>"; ranks.fly is declared by FlyService itself.
            NODES.add(new PermissionNode<>("ranks", n.substring("ranks.".length()), PermissionTypes.BOOLEAN,
                    (p, id, ctx) -> p != null && p.hasPermissions(2)));
        }
    }

    private final Set<PermissionNode<?>> registered;

    public RanksPermissionHandler(Collection<PermissionNode<?>> permissions) {
        this.registered = new LinkedHashSet<>(permissions);
    }

    // ------------------------------------------------------------------
    // Regles
    // ------------------------------------------------------------------

    /** Le joueur tient-il {@code node} par son palier VIP ou son grade staff ? */
    public static boolean grants(ServerPlayer p, String node) {
        // Staff is checked before VIP, and either source alone is enough. A player with no profile
        // holds nothing.
        if (p == null || node == null || node.isEmpty()) return false;
        PlayerRankData d = dataOf(p.getUUID());
        return d != null && (staffGrants(d, node) || vipGrants(d, node));
    }

    /** Le grade staff du joueur (avec heritage et edits en jeu) donne-t-il {@code node} ? */
    public static boolean staffGrants(ServerPlayer p, String node) {
        if (p == null || node == null || node.isEmpty()) return false;
        PlayerRankData d = dataOf(p.getUUID());
        return d != null && staffGrants(d, node);
    }

    private static boolean staffGrants(PlayerRankData d, String node) {
        StaffRank rank = d.getStaffRank();
        // A rank that is not staff grants nothing here, even if the config lists entries under its
        // id.
        if (rank == null || !rank.isStaff()) return false;
        // StaffRoles is asked about the exact node first. The loop below is reached only to try
        // wildcard entries.
        if (StaffRoles.holds(rank, node)) return true;
        // Wildcard entries of the config lists ("ranks.mod.*") cover their sub-nodes.
        RanksConfig c = Ranks.getConfig();
        if (c == null) return false;
        for (StaffRank r : StaffRank.values()) {
            if (!rank.inherits(r)) continue;
            List<String> list = c.getStaffPermissions().get(r.getId());
            if (list == null) continue;
            for (String entry : list) {
                // The wildcard entry must itself be held by the rank. With "ranks.mod.*" listed
                // and held, "ranks.mod.kick" is granted; if StaffRoles does not hold that entry,
                // it covers nothing.
                if (entry.endsWith("*") && matches(entry, node) && StaffRoles.holds(rank, entry)) return true;
            }
        }
        return false;
    }

    private static boolean vipGrants(PlayerRankData d, String node) {
        for (String entry : vipEntries(d)) if (matches(entry, node)) return true;
        return false;
    }

    /** Entrees des paliers VIP tenus (cumulatif jusqu'au palier du joueur) ; rien si expire. */
    private static List<String> vipEntries(PlayerRankData d) {
        List<String> out = new ArrayList<>();
        RanksConfig c = Ranks.getConfig();
        VipTier tier = d.getVipTier();
        // An expired VIP, or tier NONE, gets an empty list, so every VIP check fails.
        if (c == null || tier == null || tier == VipTier.NONE || d.isVipExpired()) return out;
        Map<String, List<String>> vip = c.getVipPermissions();
        for (VipTier t : VipTier.values()) {
            // Tiers are cumulative by enum order. Every tier whose ordinal is at most the player's
            // is collected, NONE excluded, so a higher tier also holds every lower tier's entries.
            if (t == VipTier.NONE || t.ordinal() > tier.ordinal()) continue;
            List<String> list = vip.get(t.getId());
            if (list != null) out.addAll(list);
        }
        return out;
    }

    /** Toutes les entrees tenues (staff herite puis VIP), pour les noeuds entiers. */
    private static List<String> entries(PlayerRankData d) {
        List<String> out = new ArrayList<>();
        RanksConfig c = Ranks.getConfig();
        StaffRank rank = d.getStaffRank();
        if (c != null && rank != null && rank.isStaff()) {
            for (StaffRank r : StaffRank.values()) {
                if (!rank.inherits(r)) continue;
                List<String> list = c.getStaffPermissions().get(r.getId());
                // Only entries StaffRoles holds for the rank are kept, the same filter the
                // wildcard check applies.
                if (list != null) for (String e : list) if (StaffRoles.holds(rank, e)) out.add(e);
            }
        }
        out.addAll(vipEntries(d));
        return out;
    }

    /** {@code entry} couvre-t-elle {@code node} ? Egalite, ou "x.*" pour "x.<...>", ou "*". */
    static boolean matches(String entry, String node) {
        if (entry == null) return false;
        if (entry.equals(node) || "*".equals(entry)) return true;
        if (entry.endsWith(".*")) {
            // For "ranks.mod.*" the prefix is "ranks.mod.", with the star removed and the dot
            // kept. "ranks.mod.kick" matches. "ranks.mod" does not, because it is no longer than
            // the prefix, and "ranks.moderator" does not, because it lacks the dot.
            String prefix = entry.substring(0, entry.length() - 1);
            return node.startsWith(prefix) && node.length() > prefix.length();
        }
        return false;
    }

    /** Le plus grand N des entrees "{@code base}.N" tenues, ou -1. */
    private static int intValue(PlayerRankData d, String base) {
        int best = -1;
        String prefix = base + ".";
        for (String e : entries(d)) {
            if (!e.startsWith(prefix)) continue;
            try {
                // With held entries ranks.home.limit.3 and ranks.home.limit.5 the result is 5. A
                // suffix that is not an integer, a wildcard included, is skipped.
                best = Math.max(best, Integer.parseInt(e.substring(prefix.length())));
            } catch (NumberFormatException ignored) {
            }
        }
        return best;
    }

    private static PlayerRankData dataOf(UUID id) {
        RanksDatabase db = Ranks.getDatabase();
        if (db == null || id == null) return null;
        PlayerRankData d = db.get(id);
        // The in-memory profile from get is used first; loadOffline is tried only when get returns
        // null.
        return d != null ? d : db.loadOffline(id);
    }

    // ------------------------------------------------------------------
    // NeoForge
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onGatherNodes(PermissionGatherEvent.Nodes e) {
        e.addNodes(HOME_LIMIT);
        e.addNodes(NODES.toArray(new PermissionNode<?>[0]));
    }

    @SubscribeEvent
    public static void onGatherHandler(PermissionGatherEvent.Handler e) {
        // NeoForge passes the collection of registered nodes to this constructor reference when it
        // builds the handler.
        e.addPermissionHandler(IDENTIFIER, RanksPermissionHandler::new);
    }

    @Override
    public ResourceLocation getIdentifier() { return IDENTIFIER; }

    @Override
    public Set<PermissionNode<?>> getRegisteredNodes() { return registered; }

    @Override
    public <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        T value = resolve(dataOf(player == null ? null : player.getUUID()), node);
        // When the profile grants nothing, the node's own default applies. For the mod's boolean
        // nodes that means operators at level 2 and above; for HOME_LIMIT it is 0.
        return value != null ? value : node.getDefaultResolver().resolve(player, player == null ? null : player.getUUID(), context);
    }

    @Override
    public <T> T getOfflinePermission(UUID player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        T value = resolve(dataOf(player), node);
        // Offline checks pass a null player to the default resolver, so the mod's boolean nodes
        // resolve to false here.
        return value != null ? value : node.getDefaultResolver().resolve(null, player, context);
    }

    /** La valeur tenue par le profil, ou null pour laisser la valeur par defaut du noeud. */
    @SuppressWarnings("unchecked")
    private static <T> T resolve(PlayerRankData d, PermissionNode<T> node) {
        if (d == null) return null;
        if (node.getType() == PermissionTypes.BOOLEAN) {
            // A boolean node never resolves to FALSE here. A missing grant returns null so the
            // default resolver still decides, which keeps operator access.
            return staffGrants(d, node.getNodeName()) || vipGrants(d, node.getNodeName()) ? (T) Boolean.TRUE : null;
        }
        if (node.getType() == PermissionTypes.INTEGER) {
            int v = intValue(d, node.getNodeName());
            // A found value of 0 is returned as 0; only -1 falls through to the node default.
            return v >= 0 ? (T) Integer.valueOf(v) : null;
        }
        return null;
    }
}
