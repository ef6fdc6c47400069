package com.solvinix.spawner;

import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Nettoie les données d'un générateur avant qu'on les remette dans un bloc : seuls les champs
 * connus sont recopiés, les entités réduites à leur id et les valeurs numériques bornées.
 */
public final class SpawnerNbt {

    /** Nombre maximal d'entrées SpawnPotentials conservées. */
    static final int MAX_POTENTIALS = 16;

    private SpawnerNbt() {
    }

    /**
     * Reconstruit un tag de générateur propre. {@code null} = aucun monstre accepté par
     * {@code entityOk} → la cage reste vide.
     */
    public static CompoundTag sanitize(CompoundTag in, Predicate<String> entityOk) {
        // Tag ids: 10 is compound, 9 is list and 99 is any numeric type.
        if (in == null) return null;
        CompoundTag out = new CompoundTag();
        boolean mob = false;

        if (in.contains("SpawnData", 10)) {
            CompoundTag d = cleanData(in.getCompound("SpawnData"), entityOk);
            if (d != null) {
                out.put("SpawnData", d);
                mob = true;
            }
        }
        if (in.contains("SpawnPotentials", 9)) {
            ListTag list = in.getList("SpawnPotentials", 10);
            ListTag kept = new ListTag();
            // Rejected entries do not count toward the cap. With 20 entries whose first 4 are
            // refused, entries 5 to 20 are kept.
            for (int i = 0; i < list.size() && kept.size() < MAX_POTENTIALS; i++) {
                CompoundTag e = list.getCompound(i);
                CompoundTag d = cleanData(e.getCompound("data"), entityOk);
                if (d == null) continue;
                CompoundTag w = new CompoundTag();
                w.put("data", d);
                // A missing weight becomes 1. Any weight is then bounded to 1 to 1000.
                w.putInt("weight", clamp(e.contains("weight", 99) ? e.getInt("weight") : 1, 1, 1000));
                kept.add(w);
            }
            if (!kept.isEmpty()) {
                out.put("SpawnPotentials", kept);
                mob = true;
            }
        }

        if (!mob) return null; // rien d'exploitable : la cage reste vide
        // These defaults only bound Delay when the input has no MinSpawnDelay.
        int min = 200;
        int max = 800;
        // Absent companions read as 0. Example: Min 5 with no Max or Count gives min 20, max 20
        // and SpawnCount 1.
        if (in.contains("MinSpawnDelay", 99)) { // MaxSpawnDelay et SpawnCount sont lus avec lui
            min = clamp(in.getShort("MinSpawnDelay"), 20, 12000);
            // The lower bound is min, so max is never below min.
            max = clamp(in.getShort("MaxSpawnDelay"), min, 24000);
            out.putShort("MinSpawnDelay", (short) min);
            out.putShort("MaxSpawnDelay", (short) max);
            out.putShort("SpawnCount", (short) clamp(in.getShort("SpawnCount"), 1, 8));
        }
        // Délai courant : 20 par défaut, jamais au-delà du délai maximal.
        out.putShort("Delay", (short) clamp(in.contains("Delay", 99) ? in.getShort("Delay") : 20, 0, max));
        // A missing RequiredPlayerRange reads as 0 and becomes 1.
        if (in.contains("MaxNearbyEntities", 99)) {
            out.putShort("MaxNearbyEntities", (short) clamp(in.getShort("MaxNearbyEntities"), 1, 32));
            out.putShort("RequiredPlayerRange", (short) clamp(in.getShort("RequiredPlayerRange"), 1, 64));
        }
        if (in.contains("SpawnRange", 99)) out.putShort("SpawnRange", (short) clamp(in.getShort("SpawnRange"), 1, 16));
        return out;
    }

    /** Garde l'id de l'entité et ses custom_spawn_rules ; null si l'entité manque ou est refusée. */
    static CompoundTag cleanData(CompoundTag d, Predicate<String> entityOk) {
        // Null when there is no entity compound, or when the id is empty or refused.
        if (d == null || !d.contains("entity", 10)) return null;
        String id = d.getCompound("entity").getString("id");
        if (id.isEmpty() || !entityOk.test(id)) return null;
        // Seul l'id de l'entité est recopié : ses autres données sont écartées.
        CompoundTag entity = new CompoundTag();
        entity.putString("id", id);
        CompoundTag out = new CompoundTag();
        out.put("entity", entity);
        // custom_spawn_rules is copied whole, with no bounds applied.
        if (d.contains("custom_spawn_rules", 10)) out.put("custom_spawn_rules", d.getCompound("custom_spawn_rules").copy());
        return out;
    }

    /** Id du monstre de SpawnData, sinon de la première entrée SpawnPotentials ; "" si aucun. */
    public static String mobId(CompoundTag in) {
        // Reads with no type checks. Any missing level yields "".
        if (in == null) return "";
        String id = in.getCompound("SpawnData").getCompound("entity").getString("id");
        if (!id.isEmpty()) return id;
        ListTag list = in.getList("SpawnPotentials", 10);
        return list.isEmpty() ? "" : list.getCompound(0).getCompound("data").getCompound("entity").getString("id");
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
