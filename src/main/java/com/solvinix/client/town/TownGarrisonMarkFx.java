package com.solvinix.client.town;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.client.fx.ClientFx;
import com.solvinix.client.fx.FxContext;
import com.solvinix.client.fx.FxEffect;
import com.solvinix.network.town.BourgGarrisonPagePacket;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Matrix4f;

/**
 * Marque le grenier ou l'armurerie du bourg : un contour lumineux autour du bloc et une colonne de lumière au-dessus,
 * doré pour le grenier, bleu d'acier pour l'armurerie, avec un pouls lent.
 *
 * Après un choix de lieu, on attend que la page de garnison ({@link BourgGarrisonPagePacket.Supply#granaryPos granaryPos})
 * rapporte un lieu DIFFÉRENT de l'ancien pour allumer le nouveau bloc, pas l'ancien.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class TownGarrisonMarkFx extends FxEffect {

    /** Durées d'affichage : vue normale / après un choix de lieu. */
    static final int LIFE_SHOW = 200;
    static final int LIFE_PICK = 60;

    private static final int GRANARY = 0xFFD27A;  // doré, le grenier
    private static final int ARMORY  = 0x9CC8FF;  // bleu d'acier, l'armurerie

    /** Petit écart au bloc : le contour ne se colle pas à ses faces. */
    private static final float LIFT = 0.03f;

    private final float x, y, z;
    private final int   rgb;

    private TownGarrisonMarkFx(BlockPos pos, int rgb, int life) {
        // The effect is anchored at the centre of the block's base. x, y, z keep the block corner,
        // which the drawing code uses.
        super(new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5), life, 0L);
        this.x = pos.getX(); this.y = pos.getY(); this.z = pos.getZ();
        this.rgb = rgb;
    }

    /** Allume le lieu donné (grenier ou armurerie selon armory). No-op sans monde ou sans lieu connu. */
    static void show(long packedPos, boolean armory, int life) {
        // A packed position of 0 is treated as no place. The block that packs to 0 can never be
        // marked.
        if (packedPos == 0 || Minecraft.getInstance().level == null) return;
        ClientFx.add(new TownGarrisonMarkFx(BlockPos.of(packedPos), armory ? ARMORY : GRANARY, life), 1f);
    }

    @Override
    public void render(FxContext ctx) {
        float p = progress(ctx.partial);
        // The mark fades in over the first eighth of its life and out over the last sixth. For
        // example, p = 0.05 gives 0.4 and p = 0.95 gives 0.3.
        float fade = Math.min(1f, p * 8f) * Math.min(1f, (1f - p) * 6f);
        // pulse swings between 0.5 and 1.0.
        float pulse = 0.75f + 0.25f * (float) Math.sin(ctx.time * 0.25);
        VertexConsumer vc = ctx.additive; Matrix4f m = ctx.matrix;
        int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
        int wa = (int)(170 * fade * pulse);

        // Le contour du bloc : quatre murs verticaux un peu plus hauts que le bloc, qui s'estompent vers le haut.
        float o = LIFT, x0 = x - o, x1 = x + 1 + o, z0 = z - o, z1 = z + 1 + o, y0 = y - o, y1 = y + 1.25f;
        wall(vc, m, x0, z0, x1, z0, y0, y1, r, g, b, wa);
        wall(vc, m, x1, z0, x1, z1, y0, y1, r, g, b, wa);
        wall(vc, m, x1, z1, x0, z1, y0, y1, r, g, b, wa);
        wall(vc, m, x0, z1, x0, z0, y0, y1, r, g, b, wa);

        // La colonne de lumière : monte du dessus du bloc jusqu'à LIGHT_H blocs ; un halo coloré autour d'un cœur blanc.
        float h = LIGHT_H * Math.min(1f, p * 5f); // monte vite au début
        float cx = x + 0.5f, cz = z + 0.5f, cy = y + 1f;
        int ka = (int)(150 * fade * pulse);
        // The halo is drawn at half the core's alpha, so the white core reads through it.
        column(vc, m, cx, cy, cz, 0.42f, h, r, g, b, ka / 2); // le halo coloré
        column(vc, m, cx, cy, cz, 0.14f, h, 0xFF, 0xFA, 0xEB, ka); // le cœur blanc
    }

    private static final float LIGHT_H = 64f;

    /** Un quad vertical A→B, haut (alpha 0) au-dessus du bas (alpha plein). */
    private static void wall(VertexConsumer vc, Matrix4f m, float ax, float az, float bx, float bz,
                             float y0, float y1, int r, int g, int b, int a) {
        // The vertices go bottom A, bottom B, top B, top A to form one quad. The top edge has
        // alpha 0, so the wall fades upward.
        vc.addVertex(m, ax, y0, az).setColor(r, g, b, a);
        vc.addVertex(m, bx, y0, bz).setColor(r, g, b, a);
        vc.addVertex(m, bx, y1, bz).setColor(r, g, b, 0);
        vc.addVertex(m, ax, y1, az).setColor(r, g, b, 0);
    }

    /** Une colonne en croix au-dessus d'un point : deux rubans à 90°. */
    private static void column(VertexConsumer vc, Matrix4f m, float x, float y, float z, float w, float h,
                               int r, int g, int b, int a) {
        vc.addVertex(m, x - w, y, z).setColor(r, g, b, a);
        vc.addVertex(m, x + w, y, z).setColor(r, g, b, a);
        vc.addVertex(m, x + w, y + h, z).setColor(r, g, b, 0);
        vc.addVertex(m, x - w, y + h, z).setColor(r, g, b, 0);
        // The second ribbon runs along z, crossing the first at 90°.
        vc.addVertex(m, x, y, z - w).setColor(r, g, b, a);
        vc.addVertex(m, x, y, z + w).setColor(r, g, b, a);
        vc.addVertex(m, x, y + h, z + w).setColor(r, g, b, 0);
        vc.addVertex(m, x, y + h, z - w).setColor(r, g, b, 0);
    }

    // ─── Après un choix : on attend que le lieu CHANGE dans la page, puis on l'allume. ───

    /** État de l'attente : bourg visé, type de lieu, ancien lieu, échéance et dernière page vue. */
    private static int  awaitBourg = Integer.MIN_VALUE;
    private static boolean awaitArmory;
    private static long awaitOld;
    private static long awaitUntilMs;
    private static BourgGarrisonPagePacket awaitSeen;

    /** Note l'ancien lieu et la page déjà reçue pour ne pas rallumer l'ancien lieu. */
    static void awaitPick(int bourgId, boolean armory, long oldPos) {
        awaitBourg = bourgId; awaitArmory = armory; awaitOld = oldPos;
        awaitUntilMs = Util.getMillis() + 70_000; // l'attente s'arrête après 70 s
        // The page held at pick time is stored, so a page already present is not taken as the
        // answer.
        awaitSeen = TownGarrisonClient.page(bourgId);
    }

    /** Sur une page nouvelle avec un lieu différent de l'ancien, on l'allume. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        // The queue is advanced before the early return, so it moves on every tick even when no
        // wait is active.
        BourgGarrisonScreen.tickQueue(); // avance la file de l'écran garnison, même écran fermé
        if (awaitBourg == Integer.MIN_VALUE) return;
        if (Util.getMillis() > awaitUntilMs) { awaitBourg = Integer.MIN_VALUE; awaitSeen = null; return; }
        BourgGarrisonPagePacket p = TownGarrisonClient.page(awaitBourg);
        // The page is compared by reference, so only a newly received packet object counts as new.
        if (p == null || p == awaitSeen || p.supply() == null) return; // encore la vieille page, ou rien de nouveau
        awaitSeen = p;
        var s = p.supply();
        long pos  = awaitArmory ? s.armoryPos()   : s.granaryPos();
        byte state = awaitArmory ? s.armoryState() : s.granaryState();
        // A page with the old place, no place, or state 0 is marked as seen, and the wait goes on
        // until the deadline.
        if (pos != 0 && pos != awaitOld && state != 0) { // lieu nouveau, avec un état non nul
            show(pos, awaitArmory, LIFE_PICK);
            awaitBourg = Integer.MIN_VALUE; awaitSeen = null; // l'attente est terminée
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        // The wait is cleared on logout so it cannot light a block on the next server.
        awaitBourg = Integer.MIN_VALUE; awaitSeen = null;
        BourgGarrisonScreen.clearQueue();
    }
}
