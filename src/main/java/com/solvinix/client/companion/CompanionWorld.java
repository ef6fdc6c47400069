package com.solvinix.client.companion;

import com.mojang.logging.LogUtils;
import com.solvinix.client.ClientRankData;
import com.solvinix.client.mount.MountClient;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.data.Companions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Gestionnaire des compagnons SIMULES du client : un {@link CompanionBrain} par (joueur vu, slot de
 * compagnon equipe). Tous les joueurs a portee (joueur local compris) sont simules ICI a partir des
 * entites client chargees et des listes de compagnons de ClientRankData.
 * Les cerveaux inactifs (joueur sorti de portee, compagnon retire) sont retires au tick suivant.
 */
public final class CompanionWorld {

    private CompanionWorld() {}

    /** Un cerveau par (proprietaire, slot), cle "uuid|slot". */
    private static final Map<String, CompanionBrain> BRAINS = new HashMap<>();
    /** Joueur proprietaire de chaque cerveau simule. */
    private static final Map<CompanionBrain, Player> OWNERS = new HashMap<>();
    private static final Set<String> SEEN = new HashSet<>();

    // Tableaux reutilises chaque tick (zero allocation par cerveau).
    private static final int MAX_SIBS = Math.max(9, 9);
    private static final CompanionBrain[] GROUP = new CompanionBrain[MAX_SIBS];
    private static final CompanionBehavior[] SIBS = new CompanionBehavior[MAX_SIBS];
    /** Interning des cles "uuid|slot" : un slot est borne et reutilise, pas de nouvelle chaine par tick. */
    private static final Map<UUID, String[]> KEYS = new HashMap<>();

    private static String keyOf(UUID id, int slot) {
        // slot must stay below MAX_SIBS. tick caps slots at 9. Arrays are kept until clear.
        String[] k = KEYS.computeIfAbsent(id, u -> new String[MAX_SIBS]);
        if (k[slot] == null) k[slot] = id + "|" + slot;
        return k[slot];
    }

    /** Rayon de divagation autour du joueur proprietaire : le notre pour le joueur local, sinon celui
     *  du cache client pour ce joueur. */
    static double roamRadius(UUID owner) {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.player.getUUID().equals(owner)
                ? ClientRankData.getOwnCompanionRoam()
                : ClientRankData.getPlayerCompanionRoam(owner);
    }

    /** Cerveaux actuellement simules. */
    public static Collection<CompanionBrain> brains() {
        return BRAINS.values();
    }

    /** Proprietaire d'un cerveau simule (null si inconnu). */
    public static Player ownerOf(CompanionBrain b) {
        return OWNERS.get(b);
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            clear();
            return;
        }
        // While paused, nothing is ticked or swept, and all brains are kept as they are.
        if (mc.isPaused()) return;

        // Example: a max distance of 64 gives 80 blocks, compared squared (6400) to avoid a square
        // root.
        double range = RanksClientConfig.maxDistance() + 16;
        SEEN.clear();

        List<AbstractClientPlayer> players = mc.level.players();
        for (AbstractClientPlayer p : players) {
            if (p.isSpectator() || p.isRemoved()) continue;
            // Autres joueurs au-dela de la distance max + 16 blocs : pas simules.
            if (p != mc.player && p.distanceToSqr(mc.player) > range * range) continue;
            List<String> ids = ClientRankData.getPlayerCompanions(p.getUUID());
            if (ids == null || ids.isEmpty()) continue;

            // At most 9 slots, so cnt never exceeds the length of GROUP and SIBS.
            int n = Math.min(Math.min(ids.size(), 9), MAX_SIBS);
            int cnt = 0;
            for (int slot = 0; slot < n; slot++) {
                String id = ids.get(slot);
                // The slot index is kept even when earlier slots are skipped, so a key stays tied
                // to its slot position.
                if (id == null || Companions.byId(id) == null) continue; // slot sans compagnon connu
                String key = keyOf(p.getUUID(), slot);
                CompanionBrain b = BRAINS.get(key);
                // Compagnon du slot change : nouveau cerveau.
                if (b == null || !b.companionId.equals(id)) {
                    if (b != null) OWNERS.remove(b);
                    b = new CompanionBrain(p.getUUID(), slot, id);
                    BRAINS.put(key, b);
                }
                SEEN.add(key);
                // Refreshed every tick so the mapping follows the current player entity.
                OWNERS.put(b, p);
                // Cache si le porteur est invisible ou mort, ou si MountClient le masque.
                b.hidden = p.isInvisible() || p.isDeadOrDying()
                        || MountClient.hides(p.getUUID(), id);
                if (!b.hidden) {
                    // Only visible companions are passed to MountClient.handoff.
                    MountClient.handoff(b);
                }
                GROUP[cnt] = b;
                SIBS[cnt] = b.ai;
                cnt++;
            }

            double roam = roamRadius(p.getUUID());
            for (int i = 0; i < cnt; i++) {
                CompanionBrain b = GROUP[i];
                try {
                    // All brains of one owner see each other through SIBS[0..cnt), so the whole
                    // group is collected before any of them ticks.
                    b.tick(p, mc.level, players, SIBS, cnt, roam);
                } catch (Throwable t) {
                    LogUtils.getLogger().error("Ranks companion tick error", t);
                    // Un compagnon qui plante est retire au lieu d'echouer a chaque tick.
                    String key = keyOf(p.getUUID(), b.slot);
                    // Removed from SEEN too, so the sweep below treats it as gone. A new brain is
                    // created next tick if the slot still holds the companion.
                    BRAINS.remove(key);
                    OWNERS.remove(b);
                    SEEN.remove(key);
                }
            }
            // Drop references so the shared arrays hold no brain between owners or ticks.
            for (int i = 0; i < cnt; i++) { GROUP[i] = null; SIBS[i] = null; }
        }

        // Retire les cerveaux non vus ce tick (sortie de portee/deconnexion/compagnon retire).
        for (Iterator<Map.Entry<String, CompanionBrain>> it = BRAINS.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, CompanionBrain> e = it.next();
            if (SEEN.contains(e.getKey())) continue;
            OWNERS.remove(e.getValue());
            it.remove();
        }

    }

    public static void clear() {
        KEYS.clear();
        BRAINS.clear();
        OWNERS.clear();
        SEEN.clear();
    }

    public static String stats() {
        return "compagnons simules: " + BRAINS.size();
    }

    /** Copie des cerveaux actuellement simules. */
    static List<CompanionBrain> snapshot() {
        // A copy, so callers can iterate while tick adds or removes brains.
        return new ArrayList<>(BRAINS.values());
    }
}
