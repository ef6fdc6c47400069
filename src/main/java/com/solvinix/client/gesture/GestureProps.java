package com.solvinix.client.gesture;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Les <b>accessoires-blocs attachés au joueur</b> : des blocs dessinés dans la
 * main du porteur pendant certains gestes, après le rendu des entités
 * ({@code RenderLevelStageEvent}), ainsi que les feux de camp des veillées.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class GestureProps {

    private GestureProps() {}

    /** Les clips dont les accessoires se dessinent ici. */
    private static final Set<String> CLIPS = Set.of(
            "veillee", "bataille_polochons", "haie_honneur_epees",
            "photo_groupe", "trinquer", "toast_groupe",
            "demande_mariage", "demande_oui", "demande_non",
            "canon_confettis", "canon_tenir", "canon_clic", "canon_clic_autre",
            "canon_boum", "canon_boum_autre");

    /** Les clips de contexte, qui portent eux aussi des accessoires. */
    private static final Set<String> CTX_CLIPS = Set.of("ctx_chat", "ctx_coffre", "ctx_four", "ctx_enclume",
            "ctx_enchantement", "ctx_alambic", "ctx_carnet", "ctx_carte");

    /** Le clip porte-t-il des accessoires ? */
    static boolean hasProps(String clipId) {
        return CLIPS.contains(clipId) || CTX_CLIPS.contains(clipId);
    }

    /** Le numéro de la passe de rendu en cours. */
    static long frame() {
        return frame;
    }

    /** Un feu au sol : où il a été allumé, et quand. */
    private record Fire(Vec3 pos, long since) {}

    /** Les feux en place (au plus {@link #MAX_FIRES} ; le plus ancien cède sa place). */
    private static final List<Fire> FIRES = new ArrayList<>();
    private static final int MAX_FIRES = 8;
    /** Le compteur des passes de rendu. */
    private static long frame;

    /** Pose un feu de camp à cette position (remplace celui qui s'y trouve déjà). */
    static void campfire(double x, double y, double z) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded there is no game time to stamp, so the call is ignored.
        if (mc.level == null) {
            return;
        }
        Vec3 p = new Vec3(x, y, z);
        // A fire within 0.5 blocks of the new one (0.25 squared) is replaced, not doubled.
        FIRES.removeIf(f -> f.pos().distanceToSqr(p) < 0.25);
        if (FIRES.size() >= MAX_FIRES) {
            // Fires are appended, so index 0 is the oldest one.
            FIRES.remove(0);
        }
        FIRES.add(new Fire(p, mc.level.getGameTime()));
    }

    /**
     * Le feu est encore là ? Il tient 60 ticks après sa pose, puis tant qu'un
     * joueur à moins de 3 blocs joue la veillée ou reste assis en tailleur.
     */
    private static boolean lit(Minecraft mc, Fire f) {
        // A fire always lasts 60 ticks, so it shows before anyone has settled into the pose.
        if (mc.level.getGameTime() - f.since() < 60L) {
            return true;
        }
        for (Player o : mc.level.players()) {
            if (!(o instanceof AbstractClientPlayer ap) || o.distanceToSqr(f.pos()) > 3.0 * 3.0) {
                continue;
            }
            String c = ClientGestures.current(ap);
            if ("veillee".equals(c) || "tailleur".equals(c) || "tailleur_sortie".equals(c)) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Fires belong to the world just left and must not carry into the next one.
        FIRES.clear();
    }

    /**
     * Après les entités : les feux allumés, puis les accessoires de chaque
     * joueur visible dont la pose du geste a été calculée pour cette passe.
     */
    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Only this stage draws anything or moves the pass counter.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // The counter moves only on AFTER_ENTITIES passes, even with no level. A pose stamped with
        // frame() during entity rendering in the same pass carries the same number as f.
        long f = frame++;
        if (mc.level == null) {
            return;
        }
        PoseStack pose = event.getPoseStack();
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        boolean drew = false;

        // Les feux allumés des veillées (attachés au monde, pas aux joueurs).
        if (!FIRES.isEmpty()) {
            // Fires that have gone out are pruned here at render time. lit() reads mc.level, which
            // the check above guarantees is set.
            FIRES.removeIf(fire -> !lit(mc, fire));
            BlockState fireState = Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, true);
            for (Fire fire : FIRES) {
                if (fire.pos().distanceToSqr(cam) > 96.0 * 96.0) {
                    continue; // hors de portée
                }
                pose.pushPose();
                // renderSingleBlock draws from the block corner. Shifting by 0.5 in x and z
                // centres the campfire on its position, with y at its base.
                pose.translate(fire.pos().x - 0.5 - cam.x, fire.pos().y - cam.y, fire.pos().z - 0.5 - cam.z);
                // The light is sampled half a block above the base.
                int light = LevelRenderer.getLightColor(mc.level, BlockPos.containing(fire.pos().x, fire.pos().y + 0.5, fire.pos().z));
                mc.getBlockRenderer().renderSingleBlock(fireState, pose, buffers, light, OverlayTexture.NO_OVERLAY);
                pose.popPose();
                drew = true;
            }
        }

        for (Player o : mc.level.players()) {
            if (!(o instanceof AbstractClientPlayer ap) || ap.isInvisible()) {
                continue;
            }
            GestureLayer layer = ClientGestures.layer(ap);
            // A layer from an earlier pass, or one still below 0.95 weight in its blend, gets no
            // prop, so props don't float on a half-posed arm.
            if (layer == null || layer.propFrame != f || layer.propWeight < 0.95f) {
                continue; // pas de pose pour cette passe, ou geste encore en transition
            }
            // Skipped in first person, where the player's own arm model is not drawn.
            if (ap == mc.player && mc.options.getCameraType().isFirstPerson()) {
                continue; // première personne : le bras ne se dessine pas
            }
            GestureClip clip = layer.clip();
            if (clip == null || !clip.props) {
                continue;
            }
            String role = layer.roleName();
            switch (clip.id) {
                case "veillee" -> {
                    if ("guimauve".equals(role) && freeHand(ap, true)) {
                        drew |= stick(mc, pose, buffers, cam, ap, layer, partial);
                    }
                }
                case "bataille_polochons" -> {
                    if (freeHand(ap, true)) {
                        drew |= pillow(mc, pose, buffers, cam, ap, layer, partial);
                    }
                }
                // L'épée dans la main tournée vers l'allée.
                case "haie_honneur_epees" -> {
                    // A role ending in "gauche" holds the sword in the right hand, and one ending
                    // in "droite" in the left hand. Any other role draws nothing.
                    boolean right = role.endsWith("gauche");
                    if ((right || role.endsWith("droite")) && freeHand(ap, right)) {
                        drew |= sword(mc, pose, buffers, cam, ap, layer, partial, right);
                    }
                }
                case "trinquer", "toast_groupe" -> {
                    if (freeHand(ap, true)) {
                        drew |= glass(mc, pose, buffers, cam, ap, layer, partial);
                    }
                }
                // L'écrin apparaît au 12e tick et s'ouvre au 14e.
                case "demande_mariage" -> {
                    long t = GestureClock.now() - layer.clipStart();
                    if ("initiator".equals(role) && t >= 12L && freeHand(ap, true)) {
                        drew |= ringBox(mc, pose, buffers, cam, ap, layer, partial, t >= 14L);
                    }
                }
                // Après la réponse : l'écrin reste ouvert pour un oui, se referme pour un non.
                case "demande_oui", "demande_non" -> {
                    long t = GestureClock.now() - layer.clipStart();
                    boolean yes = clip.id.endsWith("oui");
                    // After "oui" the box stays open until tick 11. After "non" it shows until
                    // tick 14 and is closed from tick 10.
                    if ("initiator".equals(role) && t < (yes ? 11 : 14) && freeHand(ap, true)) {
                        drew |= ringBox(mc, pose, buffers, cam, ap, layer, partial, yes || t < 10L);
                    }
                }
                case "canon_confettis", "canon_tenir", "canon_clic", "canon_clic_autre",
                        "canon_boum", "canon_boum_autre" -> {
                    if (freeHand(ap, true)) {
                        drew |= cannon(mc, pose, buffers, cam, ap, layer, partial, clip, "initiator".equals(role));
                    }
                }
                case "photo_groupe" -> {
                    long t = GestureClock.now() - layer.clipStart();
                    // The camera appears only from tick 5 to tick 110 of the clip.
                    if ("photographe".equals(role) && t >= 5L && t <= 110L && freeHand(ap, true)) {
                        drew |= camera(mc, pose, buffers, cam, ap, layer, partial);
                    }
                }
                default -> { }
            }
        }
    }

    /** La main est LIBRE (le joueur n'y tient rien) : on peut y poser l'accessoire. */
    private static boolean freeHand(AbstractClientPlayer p, boolean right) {
        // This maps the physical hand to main or offhand. Example: for a left-handed player, right
        // = true checks the offhand.
        boolean main = (p.getMainArm() == HumanoidArm.RIGHT) == right;
        return (main ? p.getMainHandItem() : p.getOffhandItem()).isEmpty();
    }

    /**
     * Entre dans le repère de la main : position interpolée du joueur, lacet
     * du geste, échelle du modèle, puis la matrice de la main. L'appelant
     * dépile.
     */
    private static void enterArm(PoseStack pose, Vec3 cam, AbstractClientPlayer p, GestureLayer layer, float partial, boolean right) {
        double x = Mth.lerp(partial, p.xo, p.getX());
        double y = Mth.lerp(partial, p.yo, p.getY());
        double z = Mth.lerp(partial, p.zo, p.getZ());
        pose.pushPose();
        pose.translate(x - cam.x, y - cam.y, z - cam.z);
        pose.mulPose(Axis.YP.rotationDegrees(-layer.propYaw));
        // 1/16 turns pixel units into blocks, and 0.9375 matches the scale the vanilla player
        // renderer gives its model.
        float s = 0.9375f / 16.0f;
        pose.scale(s, s, s);
        // Exactly one push is made here, so each caller pops once.
        pose.mulPose(right ? layer.handR : layer.handL);
    }

    private static int light(Minecraft mc, AbstractClientPlayer p) {
        return LevelRenderer.getLightColor(mc.level, BlockPos.containing(p.getX(), p.getEyeY(), p.getZ()));
    }

    /** Un bloc étiré entre ses deux coins, dans le repère courant. */
    private static void box(Minecraft mc, PoseStack pose, MultiBufferSource buffers,
            BlockState state, int light, float x0, float x1, float y0, float y1, float z0, float z1) {
        pose.pushPose();
        pose.translate(x0, y0, z0);
        // This scales after the translate, so (x0, y0, z0) stays the corner and the unit block
        // stretches to (x1, y1, z1).
        pose.scale(x1 - x0, y1 - y0, z1 - z0);
        mc.getBlockRenderer().renderSingleBlock(state, pose, buffers, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    /** Le bâton de la veillée : une baguette de bois écorcé, la guimauve au bout. */
    private static boolean stick(Minecraft mc, PoseStack pose, MultiBufferSource buffers,
            Vec3 cam, AbstractClientPlayer p, GestureLayer layer, float partial) {
        enterArm(pose, cam, p, layer, partial, true);
        int light = light(mc, p);
        // Le bâton.
        box(mc, pose, buffers, Blocks.STRIPPED_OAK_LOG.defaultBlockState(),
                light, -1.5f, -0.5f, -8.5f, -7.5f, -3.0f, 12.0f);
        // La guimauve.
        box(mc, pose, buffers, Blocks.WHITE_WOOL.defaultBlockState(),
                light, -2.6f, 0.6f, -9.6f, -6.4f, 11.9f, 15.1f);
        pose.popPose();
        return true;
    }

    /** Le polochon (clip « bataille_polochons ») : un pavé de laine blanche. */
    private static boolean pillow(Minecraft mc, PoseStack pose, MultiBufferSource buffers,
            Vec3 cam, AbstractClientPlayer p, GestureLayer layer, float partial) {
        enterArm(pose, cam, p, layer, partial, true);
        box(mc, pose, buffers, Blocks.WHITE_WOOL.defaultBlockState(),
                light(mc, p), -5.5f, 1.5f, -20.0f, -9.0f, -1.6f, 1.6f);
        pose.popPose();
        return true;
    }

    /** Le verre du trinquage (clips « trinquer » et « toast_groupe »). */
    private static boolean glass(Minecraft mc, PoseStack pose, MultiBufferSource buffers,
            Vec3 cam, AbstractClientPlayer p, GestureLayer layer, float partial) {
        enterArm(pose, cam, p, layer, partial, true);
        int light = light(mc, p);
        box(mc, pose, buffers, Blocks.GLASS.defaultBlockState(),
                light, -3.25f, 0.75f, -11.0f, -6.0f, 2.5f, 9.0f);
        pose.popPose();
        return true;
    }

    /** L'écrin de la demande : rouge, et une fois ouvert, la bague d'or et son diamant. */
    private static boolean ringBox(Minecraft mc, PoseStack pose, MultiBufferSource buffers,
            Vec3 cam, AbstractClientPlayer p, GestureLayer layer, float partial, boolean open) {
        enterArm(pose, cam, p, layer, partial, true);
        int light = light(mc, p);
        box(mc, pose, buffers, Blocks.RED_WOOL.defaultBlockState(),
                light, 1.0f, 4.1f, -10.0f, -6.0f, -2.0f, 2.0f);
        if (open) {
            box(mc, pose, buffers, Blocks.GOLD_BLOCK.defaultBlockState(),
                    light, 4.15f, 4.85f, -8.6f, -7.4f, -0.6f, 0.6f);
            box(mc, pose, buffers, Blocks.DIAMOND_BLOCK.defaultBlockState(),
                    light, 4.9f, 5.7f, -8.4f, -7.6f, -0.4f, 0.4f);
        }
        pose.popPose();
        return true;
    }

    /**
     * These scratch vectors are shared by every call, so the code is good for the render thread
     * only.
     */
    private static final Vector3f HAND = new Vector3f();
    private static final Vector3f DIR = new Vector3f();
    private static final Vector3f UP = new Vector3f();
    private static final Vector3f SIDE = new Vector3f();
    private static final Vector3f FORE = new Vector3f();

    /** Interpolation douce (smoothstep) de {@code u} borné à [0, 1]. */
    private static float smooth(double u) {
        // The input is clamped first. Example: smooth(0.25) = 0.15625, smooth(0.5) = 0.5, and
        // anything at 1 or above gives 1.
        float x = (float) Math.max(0.0, Math.min(1.0, u));
        return x * x * (3.0f - 2.0f * x);
    }

    /**
     * Le repère du revolver dans la main droite, ou {@code null} quand il ne
     * doit pas être tenu à cet instant du clip. Pour les clics et les boums,
     * le canon pivote de l'avant-bras vers la cible, puis recule s'il en est
     * trop près.
     */
    static Matrix4f revolverFrame(Matrix4f handR, GestureClip clip, double t, boolean holder) {
        boolean clic = clip.id.startsWith("canon_clic");
        boolean boum = clip.id.startsWith("canon_boum");
        boolean other = clip.id.endsWith("_autre");
        // For the click clips the gun changes hands at tick 26: the holder has it before, the
        // other player after. Every other clip shows it only to the holder.
        if (clic ? holder == (t >= 26.0) : !holder) {
            return null;
        }
        // && binds tighter than ||. Confettis shows nothing before tick 9, a holder's boum nothing
        // after tick 20, and any boum nothing after tick 25.
        if (clip.id.equals("canon_confettis") && t < 9.0 || boum && !other && t > 20.0 || boum && t > 25.0) {
            return null;
        }
        // This is the grip point of the hand model, carried into the arm space of handR.
        handR.transformPosition(HAND.set(-1.0f, -8.0f, 0.0f));
        handR.transformDirection(FORE.set(0.0f, -1.0f, 0.0f)).normalize();
        handR.transformDirection(UP.set(0.0f, 0.0f, 1.0f)).normalize();
        // Part de la visée : 0 = dans l'axe de l'avant-bras, 1 = vers la cible.
        float k = !clic && !boum ? 0.0f : smooth((t - 2.0) / 6.0) * (boum ? 1.0f : smooth((21.0 - t) / 5.0));
        // The target point is (0, 28, tz) in the yawed, pixel-scaled player space. The "_autre"
        // clips aim further forward along z.
        float tz = other ? 25.6f : 4.0f;
        DIR.set(0.0f - HAND.x, 28.0f - HAND.y, tz - HAND.z);
        // The distance is taken before normalizing, because the pull-back below needs the real
        // length to the target.
        float dist = DIR.length();
        // Blend of the target direction and the forearm direction, weighted by k. At k = 0 it is
        // exactly FORE.
        DIR.normalize().mul(k).add(FORE.x * (1.0f - k), FORE.y * (1.0f - k), FORE.z * (1.0f - k)).normalize();
        SIDE.set(UP).cross(DIR);
        // When UP is parallel to DIR the cross product vanishes, and normalizing it would give
        // NaN. The X axis stands in for it then.
        if (SIDE.lengthSquared() < 1e-06f) {
            SIDE.set(1.0f, 0.0f, 0.0f);
        }
        SIDE.normalize();
        // UP is rebuilt from DIR and SIDE so the three axes stay orthonormal.
        UP.set(DIR).cross(SIDE).normalize();
        // JOML takes these values column by column. The gun's X, Y and Z axes become SIDE, UP and
        // DIR, and its origin is the grip point HAND.
        GUN.set(SIDE.x, SIDE.y, SIDE.z, 0.0f, UP.x, UP.y, UP.z, 0.0f, DIR.x, DIR.y, DIR.z, 0.0f,
                HAND.x, HAND.y, HAND.z, 1.0f);
        if (!other && k > 0.0f) {
            // The gun is pulled back along its own axis when it comes closer than 12.9 units to
            // the target. Example: dist 10 and k 1 give a pull-back of 2.9.
            float back = Math.max(0.0f, 12.9f - dist) * k;
            GUN.translate(0.0f, 0.0f, -back);
        }
        // This returns the shared GUN matrix and overwrites the shared scratch vectors. It must be
        // used before the next call, and only from the render thread.
        return GUN;
    }

    /** Par joueur : {début du clip compté, nombre de tirs}. */
    private static final Map<AbstractClientPlayer, long[]> DRUM = new WeakHashMap<>();

    /**
     * Le nombre de tirs du barillet, compté une fois par début de clip :
     * remis à zéro par « canon_confettis », augmenté de un à chaque clic ou boum.
     */
    private static int shots(AbstractClientPlayer p, GestureLayer layer, GestureClip clip) {
        // Long.MIN_VALUE differs from any real clip start, so the first sight of a player always
        // counts.
        long[] s = DRUM.computeIfAbsent(p, k -> new long[] { Long.MIN_VALUE, 0L });
        // The count changes once per clip start, although this runs on every render pass.
        if (s[0] != layer.clipStart()) {
            s[0] = layer.clipStart();
            if (clip.id.equals("canon_confettis")) {
                s[1] = 0L;
            } else if (clip.id.startsWith("canon_clic") || clip.id.startsWith("canon_boum")) {
                s[1] += 1L;
            }
        }
        return (int) s[1];
    }

    /**
     * La BOUCHE du canon au dernier tir : {@code {x, y, z, dx, dy, dz, ns}} —
     * le point du monde, l'axe du tube (unitaire) et l'instant en nanosecondes.
     */
    private static final Map<AbstractClientPlayer, double[]> MUZZLE = new WeakHashMap<>();
    private static final Matrix4f AIM = new Matrix4f();
    private static final Vector3f AT = new Vector3f();
    private static final Vector3f BORE = new Vector3f();
    private static BlockState STEEL;
    private static BlockState WOOD;
    private static BlockState BLACK;

    /** La bouche du dernier tir de ce joueur, ou {@code null} si elle date de plus de 250 ms. */
    static double[] muzzle(AbstractClientPlayer p) {
        double[] m = MUZZLE.get(p);
        // Only a shot from the last 250 ms counts. An older muzzle stays in the map but reads as
        // null.
        return m != null && System.nanoTime() - (long) m[6] < 250_000_000L ? m : null;
    }

    private static boolean cannon(Minecraft mc, PoseStack pose, MultiBufferSource buffers,
            Vec3 cam, AbstractClientPlayer p, GestureLayer layer, float partial, GestureClip clip, boolean holder) {
        double t = GestureClock.at(partial) - layer.clipStart();
        // The shot count is taken before the early return, so a clip start is counted even on
        // passes where no gun is drawn.
        int fired = shots(p, layer, clip);
        if (revolverFrame(layer.handR, clip, t, holder) == null) {
            return false; // pas d'arme à ce moment du clip
        }
        // Chien armé entre 6 et 14 ticks des clics et des boums.
        boolean shot = clip.id.startsWith("canon_clic") || clip.id.startsWith("canon_boum");
        boolean cocked = shot && t >= 6.0 && t < 14.0;
        // Le tambour : 60° par tir ; les confettis lui font faire un tour complet.
        float turn = shot ? (fired - 1 + smooth((t - 6.0) / 2.0)) * 60f : 60f * fired;
        if (clip.id.equals("canon_confettis")) {
            // Confettis overrides this with one full turn between ticks 9 and 16.
            turn = 360f * smooth((t - 9.0) / 7.0);
        }
        double x = Mth.lerp(partial, p.xo, p.getX());
        double y = Mth.lerp(partial, p.yo, p.getY());
        double z = Mth.lerp(partial, p.zo, p.getZ());
        int light = light(mc, p);
        float s = 0.9375f / 16.0f;
        // Au boum, on note la bouche et l'axe du tube dans le monde.
        if (clip.id.startsWith("canon_boum")) {
            // This repeats the transform applied to the pose stack below, without the camera
            // offset. AT then comes out as an offset from the interpolated player position.
            AIM.identity().rotate(Axis.YP.rotationDegrees(-layer.propYaw))
                    .scale(s).mul(GUN);
            // The muzzle is recorded at GUN_FRONT, while the barrel model ends at MUZZLE_Z. Both
            // are 11.9, so they stay in step only while they are equal.
            AIM.transformPosition(AT.set(0, MUZZLE_Y, GUN_FRONT));
            AIM.transformDirection(BORE.set(0, 0, 1)).normalize();
            // One array per player, refilled on every boum pass. m[6] holds the time as a double.
            double[] m = MUZZLE.computeIfAbsent(p, k -> new double[7]);
            m[0] = x + AT.x; m[1] = y + AT.y; m[2] = z + AT.z;
            m[3] = BORE.x;   m[4] = BORE.y;   m[5] = BORE.z;
            m[6] = System.nanoTime();
        }
        pose.pushPose();
        pose.translate(x - cam.x, y - cam.y, z - cam.z);
        pose.mulPose(Axis.YP.rotationDegrees(-layer.propYaw));
        pose.scale(s, s, s);
        pose.mulPose(GUN);
        revolverModel(mc, pose, buffers, light, turn, cocked);
        pose.popPose();
        return true;
    }

    /** Le revolver en blocs : carcasse, canon, crosse, chien et barillet tourné de {@code turn} degrés. */
    static void revolverModel(Minecraft mc, PoseStack pose, MultiBufferSource buffers, int light, float turn,
            boolean cocked) {
        // The block states are built on first draw.
        if (STEEL == null) {
            STEEL = Blocks.GRAY_CONCRETE.defaultBlockState();
            WOOD = Blocks.DARK_OAK_PLANKS.defaultBlockState();
            BLACK = Blocks.BLACK_CONCRETE.defaultBlockState();
        }
        gunFrame(mc, pose, buffers, light);
        gunBarrel(mc, pose, buffers, light);
        gunGrip(mc, pose, buffers, light);
        gunHammer(mc, pose, buffers, light, cocked);
        gunCylinder(mc, pose, buffers, light, turn);
    }

    private static void gunFrame(Minecraft mc, PoseStack pose, MultiBufferSource buffers, int light) {
        box(mc, pose, buffers, STEEL, light, -0.72f, 0.72f, 2.1f, 4.0f, -0.45f, 1.1f);
        box(mc, pose, buffers, STEEL, light, -0.95f, 0.95f, 2.4f, 4.95f, 1.05f, 1.45f);
        box(mc, pose, buffers, STEEL, light, -0.7f, 0.7f, 2.05f, 2.5f, -0.4f, 3.8f);
        box(mc, pose, buffers, STEEL, light, -0.5f, 0.5f, 4.8f, 5.1f, 1.4f, 3.8f);
        box(mc, pose, buffers, STEEL, light, -0.72f, 0.72f, 2.1f, 4.95f, 3.75f, 4.35f);
        box(mc, pose, buffers, STEEL, light, 0.12f, 0.4f, 5.1f, 5.24f, 1.4f, 1.65f);
        box(mc, pose, buffers, STEEL, light, -0.4f, -0.12f, 5.1f, 5.24f, 1.4f, 1.65f);
        box(mc, pose, buffers, STEEL, light, -0.2f, 0.2f, 0.45f, 0.8f, 0.7f, 2.95f);
        pose.pushPose();
        pose.translate(0.0f, 0.62f, 2.95f);
        pose.mulPose(Axis.XP.rotationDegrees(-45.0f));
        box(mc, pose, buffers, STEEL, light, -0.19f, 0.19f, -0.17f, 0.17f, -0.05f, 0.5f);
        pose.popPose();
        box(mc, pose, buffers, STEEL, light, -0.2f, 0.2f, 0.95f, 2.1f, 3.05f, 3.4f);
        box(mc, pose, buffers, STEEL, light, -0.13f, 0.13f, 1.05f, 2.1f, 2.0f, 2.3f);
    }

    private static void gunBarrel(Minecraft mc, PoseStack pose, MultiBufferSource buffers, int light) {
        float y = MUZZLE_Y;
        float z = MUZZLE_Z;
        box(mc, pose, buffers, STEEL, light, -0.5f, 0.5f, y - 0.36f, y + 0.36f, 4.3f, z);
        box(mc, pose, buffers, STEEL, light, -0.36f, 0.36f, y - 0.5f, y + 0.5f, 4.32f, z - 0.02f);
        box(mc, pose, buffers, BLACK, light, -0.22f, 0.22f, y - 0.22f, y + 0.22f, z - 0.04f, z + 0.03f);
        box(mc, pose, buffers, STEEL, light, -0.1f, 0.1f, y + 0.45f, y + 0.95f, z - 0.9f, z - 0.3f);
        box(mc, pose, buffers, STEEL, light, -0.66f, -0.1f, 3.22f, 3.9f, 4.35f, 9.5f);
        box(mc, pose, buffers, STEEL, light, -0.8f, -0.5f, 3.3f, 3.75f, 8.95f, 9.3f);
        box(mc, pose, buffers, STEEL, light, -0.18f, 0.18f, 3.4499998f, 3.75f, 4.35f, 4.62f);
    }

    private static void gunGrip(Minecraft mc, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        pose.mulPose(Axis.XP.rotationDegrees(GRIP_TILT));
        box(mc, pose, buffers, STEEL, light, -0.55f, 0.55f, -0.2f, 2.45f, -1.2f, 0.5f);
        box(mc, pose, buffers, WOOD, light, -0.74f, 0.74f, -0.1f, 2.05f, -1.02f, 0.32f);
        pose.popPose();
        pose.pushPose();
        pose.mulPose(Axis.XP.rotationDegrees(GRIP_FLARE));
        box(mc, pose, buffers, STEEL, light, -0.56f, 0.56f, -2.95f, 0.15f, -1.2f, 0.5f);
        box(mc, pose, buffers, WOOD, light, -0.75f, 0.75f, -2.75f, 0.05f, -1.02f, 0.32f);
        box(mc, pose, buffers, STEEL, light, -0.62f, 0.62f, -3.25f, -2.9f, -1.28f, 0.58f);
        box(mc, pose, buffers, STEEL, light, -0.8f, 0.8f, -1.0f, -0.72f, -0.49f, -0.21f);
        pose.popPose();
    }

    /** Le chien : basculé en arrière quand il est armé. */
    private static void gunHammer(Minecraft mc, PoseStack pose, MultiBufferSource buffers, int light, boolean cocked) {
        pose.pushPose();
        pose.translate(0.0f, 3.0f, 0.45f);
        if (cocked) {
            // The hammer pivots about (0, 3, 0.45) and tips back 38° while cocked.
            pose.mulPose(Axis.XP.rotationDegrees(-38.0f));
        }
        box(mc, pose, buffers, STEEL, light, -0.27f, 0.27f, 0.0f, 1.65f, -0.3f, 0.3f);
        box(mc, pose, buffers, STEEL, light, -0.3f, 0.3f, 1.45f, 1.85f, -0.95f, 0.0f);
        box(mc, pose, buffers, BLACK, light, -0.31f, 0.31f, 1.85f, 1.93f, -0.9f, -0.35f);
        pose.popPose();
    }

    /** Le barillet : un corps arrondi par trois carrés décalés de 30°, et six chambres. */
    private static void gunCylinder(Minecraft mc, PoseStack pose, MultiBufferSource buffers, int light, float turn) {
        pose.pushPose();
        // The cylinder turns about the Z axis at height DRUM_Y, which keeps it parallel to the
        // barrel.
        pose.translate(0.0f, DRUM_Y, 0.0f);
        pose.mulPose(Axis.ZP.rotationDegrees(turn));
        for (int k = 0; k < 3; k++) {
            pose.pushPose();
            pose.mulPose(Axis.ZP.rotationDegrees(30.0f * k));
            // Each rotated square is made slightly shallower, so the faces of the three copies
            // never lie in one plane. Example: k = 2 gives 1.47 to 1.83.
            float e = 0.01f * k;
            box(mc, pose, buffers, STEEL, light, -1.18f, 1.18f, -1.18f, 1.18f, 1.45f + e, 1.85f - e);
            box(mc, pose, buffers, STEEL, light, -0.9f, 0.9f, -0.9f, 0.9f, 1.8f + e, 3.68f - e);
            pose.popPose();
        }
        for (int c = 0; c < 6; c++) {
            pose.pushPose();
            // The chambers sit 60° apart, matching the 60° step per shot.
            pose.mulPose(Axis.ZP.rotationDegrees(60.0f * c));
            box(mc, pose, buffers, STEEL, light, -0.36f, 0.36f, 0.85f, 1.18f, 1.85f, 3.7f);
            box(mc, pose, buffers, BLACK, light, -0.2f, 0.2f, 0.55f, 0.95f, 3.7f, 3.73f);
            pose.popPose();
        }
        pose.popPose();
    }

    /** La hauteur de l'axe du tube. */
    static final float MUZZLE_Y = 4.35f;
    /** La bouche du tube, le long de son axe. */
    static final float MUZZLE_Z = 11.9f;

    /** L'avant du canon, d'où part le tir. */
    static final float GUN_FRONT = 11.9f;
    static final float NOSE_GAP = 1.0f;
    /** L'inclinaison de la poignée, en degrés. */
    static final float GRIP_TILT = 16.0f;
    /** L'inclinaison du bas de la crosse, en degrés. */
    static final float GRIP_FLARE = 34.0f;
    /** La hauteur de l'axe du barillet. */
    static final float DRUM_Y = 3.6f;

    private static final Matrix4f GUN = new Matrix4f();

    /** Les boîtes de l'appareil photo, chacune par quatre coins : origine, puis le bout de chaque arête. */
    private static final float[][] CAM_BODY =
            {{1.876f, -9.133f, 2.753f}, {9.797f, -8.779f, 1.682f}, {1.625f, -11.440f, 0.133f}, {1.270f, -5.380f, -0.494f}};
    private static final float[][] CAM_LENS =
            {{3.718f, -10.817f, -0.616f}, {7.282f, -10.658f, -1.098f}, {3.589f, -12.004f, -1.964f}, {3.281f, -8.115f, -2.954f}};
    private static final float[][] CAM_FLASH =
            {{7.096f, -10.115f, 2.182f}, {9.274f, -10.018f, 1.888f}, {6.952f, -11.434f, 0.685f}, {6.974f, -9.365f, 1.533f}};
    private static final Matrix4f BOX = new Matrix4f();

    /** L'appareil du photographe (clip « photo_groupe ») : boîtier, objectif et flash. */
    private static boolean camera(Minecraft mc, PoseStack pose, MultiBufferSource buffers,
            Vec3 cam, AbstractClientPlayer p, GestureLayer layer, float partial) {
        enterArm(pose, cam, p, layer, partial, true);
        int light = light(mc, p);
        orientedBox(mc, pose, buffers, Blocks.BLACK_CONCRETE.defaultBlockState(), light, CAM_BODY);
        orientedBox(mc, pose, buffers, Blocks.GRAY_CONCRETE.defaultBlockState(), light, CAM_LENS);
        orientedBox(mc, pose, buffers, Blocks.WHITE_CONCRETE.defaultBlockState(), light, CAM_FLASH);
        pose.popPose();
        return true;
    }

    /**
     * Un parallélépipède SUIVANT son orientation, posé dans le repère du bras :
     * les trois côtés {@code c0→c1, c0→c3, c0→c2} dressent la matrice qui
     * étire le bloc unitaire.
     */
    private static void orientedBox(Minecraft mc, PoseStack pose, MultiBufferSource buffers,
            BlockState state, int light, float[][] c) {
        // c1 − c0 becomes X, c3 − c0 becomes Y, and c2 − c0 becomes Z. The translation is c0.
        float ax = c[1][0] - c[0][0], ay = c[1][1] - c[0][1], az = c[1][2] - c[0][2];
        float bx = c[3][0] - c[0][0], by = c[3][1] - c[0][1], bz = c[3][2] - c[0][2];
        float zx = c[2][0] - c[0][0], zy = c[2][1] - c[0][1], zz = c[2][2] - c[0][2];
        BOX.set(ax, ay, az, 0, bx, by, bz, 0, zx, zy, zz, 0, c[0][0], c[0][1], c[0][2], 1);
        // Swapping two columns negates the determinant, so the block is never drawn mirrored.
        if (BOX.determinant() < 0) { // repère retourné : on échange deux axes pour garder les faces à l'endroit
            BOX.set(zx, zy, zz, 0, bx, by, bz, 0, ax, ay, az, 0, c[0][0], c[0][1], c[0][2], 1);
        }
        pose.pushPose();
        pose.mulPose(BOX);
        mc.getBlockRenderer().renderSingleBlock(state, pose, buffers, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    private static ItemStack sword;

    /** L'épée de fer de la haie d'honneur, dans la main indiquée. */
    private static boolean sword(Minecraft mc, PoseStack pose, MultiBufferSource buffers,
            Vec3 cam, AbstractClientPlayer p, GestureLayer layer, float partial, boolean right) {
        enterArm(pose, cam, p, layer, partial, right);
        // Au bout de la main, retournée pour la main gauche, lame inclinée,
        // ramenée à l'échelle d'un bloc.
        pose.translate(right ? -1 : 1, -15.5f, 0);
        if (!right) {
            pose.mulPose(Axis.YP.rotationDegrees(180));
        }
        pose.mulPose(Axis.ZP.rotationDegrees(-135));
        // This undoes the 1/16 of enterArm, so the item renders at block size times 0.9375.
        pose.scale(16, 16, 16);
        // One shared stack, built on first use.
        if (sword == null) {
            sword = new ItemStack(Items.IRON_SWORD);
        }
        mc.getItemRenderer().renderStatic(sword, ItemDisplayContext.NONE, light(mc, p),
                OverlayTexture.NO_OVERLAY, pose, buffers, mc.level, 0);
        pose.popPose();
        return true;
    }

}
