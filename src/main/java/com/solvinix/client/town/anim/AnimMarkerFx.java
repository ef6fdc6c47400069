package com.solvinix.client.town.anim;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.math.Axis;
import com.solvinix.client.fx.FxRenderTypes;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.network.town.anim.AnimPostEntry;
import com.solvinix.town.anim.AnimPostItem;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Rendu client des bornes des postes d'animation.
 *
 * <p>Pour chaque poste proche : un socle et une icone tournante du metier, affiches si
 * les bornes sont activees et que le joueur est en creatif, spectateur ou tient un poste.
 * L'anneau de portee ne s'affiche que poste en main, et pas quand la zone de
 * {@link AnimZoneFx} le montre deja.
 *
 * <p>Les anneaux de portee sont gardes en cache, invalides quand la version des postes
 * change, et recalcules au plus toutes les {@link #RING_REFRESH_MS}, avec un budget
 * de calculs par image.
 *
 * <p>La commande cliente <c>/ranksbourg bornes on|off</c> active ou masque les bornes.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class AnimMarkerFx {

    /**
     * Static holder only; all state is static and driven by game events.
     */
    private AnimMarkerFx() {}

    /** Distance max d'affichage des icones. */
    static final double ICON_D = 48.0;
    /** Distance min d'affichage des anneaux. */
    static final double RING_D = 64.0;

    /**
     * Size of the ring cache; beyond this many nearby posts, the least recently drawn ring is
     * evicted and recomputed.
     */
    private static final int MAX_RINGS = 24;

    /** Nombre max d'anneaux calcules par image. */
    private static final int RING_BUDGET = 2;
    /**
     * A cached ring is recomputed at most every 10 s, so terrain changes near a post appear with
     * up to that delay.
     */
    private static final long RING_REFRESH_MS = 10_000L;

    /**
     * Colours are 0xRRGGBB without alpha.
     */
    private static final int BRASS = 0xC9A227;
    private static final int BRASS_DARK = 0x6B5014;
    private static final int AMBER = 0xFFB030;

    /**
     * Slots are allocated once and reused; a slot is only recomputed and marked, never replaced.
     */
    private static final AnimZoneFx.Ring[] RINGS = new AnimZoneFx.Ring[MAX_RINGS];

    /** Version des postes pour laquelle le cache d'anneaux est valide. */
    private static int ringsVersion = Integer.MIN_VALUE;

    /** Postes assez proches pour leur icone, remplis pendant la boucle des bornes. */
    private static AnimPostEntry[] NEAR = new AnimPostEntry[16];

    /** cle (type, trade) -> icone : evite de recomposer l'item a chaque image. */
    private static final Long2ObjectOpenHashMap<ItemStack> ICONS = new Long2ObjectOpenHashMap<>();

    static {
        for (int i = 0; i < MAX_RINGS; i++) {
            RINGS[i] = new AnimZoneFx.Ring();
        }
    }

    /** Vrai si le joueur tient un poste dans l'une de ses mains. */
    static boolean holdingPost(LocalPlayer p) {
        return p != null && (p.getMainHandItem().getItem() instanceof AnimPostItem
                || p.getOffhandItem().getItem() instanceof AnimPostItem);
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Drawn once per frame, after entities so markers sit on top of the world.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        List<AnimPostEntry> posts = AnimPostsClient.posts();
        if (posts.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer self = mc.player;
        // The mirror holds one dimension; posts from another dimension must not be drawn at these
        // coordinates.
        if (mc.level == null || self == null || AnimPostsClient.dimension() == null
                || !AnimPostsClient.dimension().equals(mc.level.dimension().location())) {
            return;
        }
        boolean holding = holdingPost(self);
        // Icons need the setting on and a qualifying player; rings only need a held post, so
        // turning markers off keeps the ring while holding one.
        boolean icons = RanksClientConfig.animMarkers() && (holding || self.isCreative() || self.isSpectator());
        if (!icons && !holding) {
            return;
        }
        // Any change to the mirrored posts invalidates every cached ring. The start value differs
        // from the mirror's first version, so the first frame also invalidates.
        if (ringsVersion != AnimPostsClient.version()) {
            ringsVersion = AnimPostsClient.version();
            for (AnimZoneFx.Ring r : RINGS) {
                r.valid = false;
            }
        }
        Vec3 cam = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        pose.pushPose();
        // After this, geometry can be given in world coordinates.
        pose.translate(-cam.x, -cam.y, -cam.z);
        // The finally keeps push and pop balanced even if drawing throws.
        try {
            int budget = RING_BUDGET;
            VertexConsumer vc = buffers.getBuffer(FxRenderTypes.OPAQUE_COLOR);
            Matrix4f m = pose.last().pose();
            int nIcons = 0;
            for (int i = 0; i < posts.size(); i++) {
                AnimPostEntry e = posts.get(i);
                double d2 = d2(e, cam);
                // Ring range grows with the zone: radius 50 gives max(64, 74) = 74 blocks.
                double ringD = Math.max(RING_D, e.radius() + 24);
                if (holding && d2 <= ringD * ringD && !AnimZoneFx.shows(e.x(), e.y(), e.z())) {
                    budget = ring(vc, m, mc, e, budget);
                }
                if (icons && d2 <= ICON_D * ICON_D) {
                    base(vc, m, e, holding);
                    // Grows by doubling (16, 32, 64...) and is never shrunk.
                    if (nIcons == NEAR.length) {
                        NEAR = Arrays.copyOf(NEAR, nIcons * 2);
                    }
                    NEAR[nIcons++] = e;
                }
            }
            // The coloured geometry is flushed before the item renderer draws icons through the
            // same buffer source.
            buffers.endBatch(FxRenderTypes.OPAQUE_COLOR);
            if (nIcons > 0) {
                // Degrees: 3 per tick, wrapping every 360 ticks. 360 × 3 = 1080 is three full
                // turns, so the wrap causes no jump.
                float spin = (mc.level.getGameTime() % 360L + partial) * 3.0F;
                for (int i = 0; i < nIcons; i++) {
                    icon(mc, pose, buffers, NEAR[i], spin);
                    // Cleared so the shared array does not keep old entries alive.
                    NEAR[i] = null;
                }
            }
        } finally {
            pose.popPose();
        }
    }

    /** Carre de la distance entre le centre du bloc du poste et la camera. */
    private static double d2(AnimPostEntry e, Vec3 cam) {
        // +0.5 measures from the block centre, not its corner.
        double dx = e.x() + 0.5 - cam.x;
        double dy = e.y() + 0.5 - cam.y;
        double dz = e.z() + 0.5 - cam.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Dessine l'anneau du poste, en le (re)calculant si le budget le permet ;
     * rend le budget restant.
     */
    private static int ring(VertexConsumer vc, Matrix4f m, Minecraft mc, AnimPostEntry e, int budget) {
        int x = e.x();
        int y = e.y();
        int z = e.z();
        int r = e.radius();
        long now = Util.getMillis();
        AnimZoneFx.Ring ring = null;
        // Ends as the first invalid slot if any, else the valid slot with the oldest usedAt.
        AnimZoneFx.Ring victim = RINGS[0];
        for (AnimZoneFx.Ring c : RINGS) {
            if (c.matches(x, y, z, r)) {
                ring = c;
                break;
            }
            if (victim.valid && (!c.valid || c.usedAt < victim.usedAt)) {
                victim = c;
            }
        }
        // A cached ring past its refresh time is recomputed only while budget remains; otherwise
        // its old shape is drawn.
        if (ring != null && budget > 0 && now - ring.computedAt > RING_REFRESH_MS) {
            ring.compute(mc.level, x, y, z, r);
            ring.computedAt = now;
            budget--;
        }
        // With no cached ring and no budget left, nothing is drawn this frame; the post is retried
        // next frame.
        if (ring == null) {
            if (budget <= 0) {
                return budget;
            }
            ring = victim;
            ring.compute(mc.level, x, y, z, r);
            ring.computedAt = now;
            budget--;
        }
        // Marks the slot as recently drawn so it is evicted last.
        ring.usedAt = now;
        boolean off = e.disabled();
        AnimZoneFx.ringPosts(vc, m, ring, 0.32F, off ? 0x9A9A9A : 0xFFC23A, off ? 0x555555 : 0x7A5A1E);
        return budget;
    }

    /** Socle de la borne, plus un repere ambre poste en main si la detection n'a rien trouve. */
    private static void base(VertexConsumer vc, Matrix4f m, AnimPostEntry e, boolean holding) {
        float cx = e.x() + 0.5F;
        float cz = e.z() + 0.5F;
        float y = e.y();
        boolean off = e.disabled();
        AnimZoneFx.box(vc, m, cx - 0.2F, y + 0.02F, cz - 0.2F, cx + 0.2F, y + 0.1F, cz + 0.2F,
                off ? 0x555555 : BRASS_DARK);
        AnimZoneFx.box(vc, m, cx - 0.13F, y + 0.1F, cz - 0.13F, cx + 0.13F, y + 0.2F, cz + 0.13F,
                off ? 0x9A9A9A : BRASS);
        // The amber bar and dot over the base show only while holding a post.
        if (holding && nothingFound(e)) {
            AnimZoneFx.box(vc, m, cx - 0.045F, y + 1.24F, cz - 0.045F, cx + 0.045F, y + 1.56F, cz + 0.045F, AMBER);
            AnimZoneFx.box(vc, m, cx - 0.045F, y + 1.1F, cz - 0.045F, cx + 0.045F, y + 1.19F, cz + 0.045F, AMBER);
        }
    }

    /** Vrai si la detection a eu lieu sans rien trouver (ni metier, ni arbre, ni emplacement). */
    static boolean nothingFound(AnimPostEntry e) {
        // A non-positive detectedAt means detection has not run yet, which is not reported as
        // "nothing found".
        if (e.detectedAt() <= 0L) {
            return false;
        }
        return e.works().isEmpty() && e.trees().length == 0 && e.spots().length == 0;
    }

    private static ItemStack iconOf(AnimPostEntry e) {
        // Type in the high 32 bits, trade in the low 32. The mask stops a negative trade from
        // sign-extending over the type: type 2, trade -1 gives 0x00000002_FFFFFFFF.
        long k = (long) e.type() << 32 | e.trade() & 0xffffffffL;
        ItemStack st = ICONS.get(k);
        if (st == null) {
            // Clearing before insert bounds the cache at 257 entries.
            if (ICONS.size() > 256) {
                ICONS.clear();
            }
            st = AnimIcons.icon(AnimIcons.jobOf(e));
            ICONS.put(k, st);
        }
        return st;
    }

    private static void icon(Minecraft mc, PoseStack pose, MultiBufferSource buffers, AnimPostEntry e, float spin) {
        ItemStack st = iconOf(e);
        // Jobs without an icon only get the base.
        if (st.isEmpty()) {
            return;
        }
        pose.pushPose();
        // Centred on the block, 0.6 above its floor, just over the base.
        pose.translate(e.x() + 0.5, e.y() + 0.6, e.z() + 0.5);
        // decalage par poste pour que les icones voisines ne tournent pas en phase
        pose.mulPose(Axis.YP.rotationDegrees(spin + (e.key() & 0xffL)));
        pose.scale(0.5F, 0.5F, 0.5F);
        // 0xF000F0 is full block and sky light, so icons stay bright in the dark.
        mc.getItemRenderer()
                .renderStatic(st, ItemDisplayContext.FIXED, 0xF000F0, OverlayTexture.NO_OVERLAY, pose, buffers,
                        mc.level, 0);
        pose.popPose();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Cached rings and icons belong to the server being left.
        for (AnimZoneFx.Ring r : RINGS) {
            r.valid = false;
        }
        ICONS.clear();
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterClientCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> d) {
        // /ranksbourg bornes with no argument only reports the current state.
        d.register(Commands.literal("ranksbourg")
                .then(Commands.literal("bornes")
                        .then(Commands.literal("on").executes(ctx -> set(ctx.getSource(), true)))
                        .then(Commands.literal("off").executes(ctx -> set(ctx.getSource(), false)))
                        .executes(ctx -> {
                            ctx.getSource().sendSystemMessage(Component.literal("Bornes des postes d'animation : "
                                    + (RanksClientConfig.animMarkers() ? "affichees" : "masquees")
                                    + ". /ranksbourg bornes on|off"));
                            return 1;
                        })));
    }

    private static int set(CommandSourceStack src, boolean on) {
        RanksClientConfig.setAnimMarkers(on);
        src.sendSystemMessage(Component.literal(on
                ? "Bornes des postes d'animation affichees (en creatif / spectateur ou poste en main)."
                : "Bornes des postes d'animation masquees (l'anneau reste visible poste en main)."));
        return 1;
    }
}
