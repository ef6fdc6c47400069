package com.solvinix.client.town;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/**
 * Positions des entites {@code create:carriage_contraption} proches de la camera, cote client,
 * pour ponderer les figures selon leur distance au train le plus proche.
 */
final class TownGareClient {
    private TownGareClient() {}

    /** Nombre max de trains retenus. */
    static final int MAX = 8;


    /**
     * The train list is rebuilt at most every 10 local ticks.
     */
    static final int SCAN_TICKS = 10;


    static final double NEAR = 18.0;


    static final double FAR = 26.0;


    static final double RANGE = 64.0;


    /** Les MAX trains les plus proches de la camera, tries par distance croissante. */
    private static final double[] X = new double[MAX];
    private static final double[] Z = new double[MAX];
    private static final double[] D = new double[MAX];
    private static int count;
    private static long scannedAt = Long.MIN_VALUE;
    private static ClientLevel scannedLevel;
    private static EntityType<?> type;

    /** Type resolu une seule fois (null si Create est absent). */
    private static boolean resolved;

    /** Ecart XZ vers le train le plus proche lors du dernier near(). */
    static double lastDx;
    static double lastDz;

    private static void scan() {
        long now = TownClient.localTicks();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // A level change or a clock that went backwards forces an immediate rescan.
        if (level == scannedLevel && now >= scannedAt && now - scannedAt < SCAN_TICKS) return;
        scannedAt = now;
        scannedLevel = level;
        count = 0;

        // The registry is looked up once. If the create entity is not registered, type stays null
        // and the list stays empty.
        if (!resolved) {
            resolved = true;
            ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("create", "carriage_contraption");
            type = BuiltInRegistries.ENTITY_TYPE.containsKey(rl) ? BuiltInRegistries.ENTITY_TYPE.get(rl) : null;
        }
        if (type == null || level == null) return;

        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        double cx = cam.x, cz = cam.z;
        for (Entity e : level.entitiesForRendering()) {
            if (e.getType() != type) continue;
            double dx = e.getX() - cx, dz = e.getZ() - cz;
            double d = dx * dx + dz * dz;
            // All distances here are squared. D holds squared values.
            if (d > RANGE * RANGE) continue;
            int i;
            // Insertion keeps X/Z/D ascending. When full, a new train replaces the last entry only
            // if it is closer.
            if (count < MAX) i = count++;
            else if (d < D[MAX - 1]) i = MAX - 1;
            else continue;
            while (i > 0 && D[i - 1] > d) {
                X[i] = X[i - 1];
                Z[i] = Z[i - 1];
                D[i] = D[i - 1];
                i--;
            }
            X[i] = e.getX();
            Z[i] = e.getZ();
            D[i] = d;
        }
    }

    static void clear() {
        count = 0;
        scannedLevel = null;
        scannedAt = Long.MIN_VALUE;
    }

    /**
     * Poids 0..1 selon la distance XZ de la figure au train le plus proche: 1 jusqu'a {@code NEAR},
     * 0 au-dela de {@code FAR}. Met a jour {@link #lastDx}/{@link #lastDz}.
     */
    static float near(TownClient.Fig f) {
        scan();
        // With no trains the weight is 0, and lastDx/lastDz keep their previous values.
        double best = Double.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            double dx = X[i] - f.x, dz = Z[i] - f.z;
            double d = dx * dx + dz * dz;
            if (d < best) {
                best = d;
                lastDx = dx;

                lastDz = dz;
            }
        }
        if (best > FAR * FAR) return 0;
        double d = Math.sqrt(best);
        // Example: at 22 blocks, (26 - 22) / (26 - 18) = 0.5.
        return d <= NEAR ? 1 : (float) ((FAR - d) / (FAR - NEAR));
    }
}
