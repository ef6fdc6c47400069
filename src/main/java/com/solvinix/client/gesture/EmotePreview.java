package com.solvinix.client.gesture;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.solvinix.client.HelpOverlay;
import com.solvinix.client.Hud;
import com.solvinix.client.Ui;
import com.solvinix.client.fx.FxRenderTypes;
import com.solvinix.client.fx.PremiumFx2;
import com.solvinix.client.town.ClipFigureGui;
import com.solvinix.data.ArmorSkins;
import com.solvinix.emote.EmoteCatalog;
import com.solvinix.gesture.GestureDefs;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.SkullModelBase;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.SkullBlockRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.SkullBlock;

/**
 * Apercu d'un emote en GUI : le clip du geste pose un joueur skinne
 * (ClipFigureGui). Les emotes sans clip retombent sur leur glyphe.
 */
public final class EmotePreview {

    /** Hauteur de reference de la figure, en blocs. */
    private static final float FIGURE_H = 1.85F;
    /** Eclairage plein (fullbright). */
    private static final int LIGHT = 0xF000F0;

    private EmotePreview() {
    }

    /** Skins par defaut pour les autres participants d'une scene. */
    private static final UUID[] OTHERS = {
            new UUID(0x5A11E0L, 1L),
            new UUID(0x5A11E0L, 6L),
            new UUID(0x5A11E0L, 3L)};

    private static final GestureFlatPose.Out OUT = new GestureFlatPose.Out();

    /** Vrai si l'emote a un clip de geste jouable. */
    public static boolean animated(@Nullable String id) {
        GestureDefs.Def d = EmoteCatalog.defOf(id);
        return d != null && GestureLibrary.get(d.clip()) != null;
    }

    /**
     * Rendu dans un rectangle : la figure est dimensionnee pour remplir la
     * zone selon l'encombrement de la scene, pieds pres du bord bas.
     */
    public static void renderIn(GuiGraphics g, int x1, int y1, int x2, int y2,
                                @Nullable String id, float yaw, float animTime) {
        int w = x2 - x1;
        int h = y2 - y1;
        if (w < 6 || h < 6) return;
        GestureDefs.Def d = EmoteCatalog.defOf(id);
        // Facteur d'occupation de la largeur selon l'encombrement de la scene.
        float span = d == null ? 1F
                : d.duo() ? (float) Math.max(1.1, duoSpread(d) + 0.9)
                : d.scene() ? 2.9F : 1.15F;
        // Size is the figure height in px, capped at 80% of the box height and by the width the
        // scene needs. For example, a 100x120 box with span 1.15 gives min(96, 100*0.92*1.85/1.15
        // ≈ 148), which is 96.
        int size = (int) Math.min(h * 0.80F, w * 0.92F * FIGURE_H / span);
        // The feet sit h/9 px (at least 2) above the bottom edge, and size is floored at 6 px.
        render(g, (x1 + x2) / 2, y2 - Math.max(2, h / 9), Math.max(6, size), yaw, id, animTime);
    }

    /**
     * Dessine le personnage pose par l'emote (cx, feetY = position des pieds ;
     * le corps monte sur size px). {@code yaw} oriente la figure,
     * {@code animTime} est le temps d'animation en secondes.
     */
    public static void render(GuiGraphics g, int cx, int feetY, int size,
                              float yaw, @Nullable String id, float animTime) {
        GestureDefs.Def d = EmoteCatalog.defOf(id);
        GestureClip clip = d == null ? null : GestureLibrary.get(d.clip());
        if (clip == null) {
            // The glyph scale follows the figure size, so 72 px gives scale 4.
            glyph(g, id, cx, feetY - size / 2, size / 18F, animTime);
            return;
        }
        // animTime is in seconds and is converted to ticks at 20 per second before wrapping to the
        // clip cycle.
        float elapsed = cycle(clip, animTime * 20F);
        float t = clip.clipTime(elapsed);
        // Creeper premium : tete de creeper et flash avant l'explosion, puis le BOOM.
        boolean creeper = "prem_creeper".equals(d.id());

        Minecraft mc = Minecraft.getInstance();
        PlayerSkin own = mc.player != null ? mc.player.getSkin()
                : DefaultPlayerSkin.get(OTHERS[0]);
        float k = size / FIGURE_H;

        PoseStack ps = g.pose();
        ps.pushPose();
        ps.translate(cx, feetY, 150F);
        // k converts blocks to pixels, so a 1.85-block figure spans size px. The negative Y scale
        // turns GUI Y-down into model Y-up.
        ps.scale(k, -k, k);
        ps.mulPose(Axis.XP.rotationDegrees(8F));
        ps.mulPose(Axis.YP.rotationDegrees(d.duo() ? duoView(d, yaw) : 180F - yaw));

        // Inventory entity lighting is used for the figures, and 3D item lighting is set back
        // after the loop for the GUI that follows.
        Lighting.setupForEntityInInventory();
        MultiBufferSource.BufferSource buf = g.bufferSource();
        // Duo : deux figures. Scene : trois au plus.
        int n = d.duo() ? 2 : d.scene() ? 3 : 1;
        int roles = clip.roles().size();
        for (int i = 0; i < n; i++) {
            int role = d.duo() ? Math.min(i, roles - 1) : groupRole(clip, i);
            // A role that cannot be sampled at this time is skipped, leaving fewer than n figures.
            if (!GestureFlatPose.sample(clip.id, clip.roleName(role), elapsed, Float.NaN, OUT)) continue;
            // Figure 0 wears the local player's skin, and the others cycle through the default
            // skins in OTHERS.
            PlayerSkin skin = i == 0 ? own : DefaultPlayerSkin.get(OTHERS[(i - 1) % OTHERS.length]);
            boolean slim = skin.model() == PlayerSkin.Model.SLIM;

            ps.pushPose();
            if (d.duo()) {
                // Les deux participants face a face, separes de la distance du duo ;
                // le decalage lateral est en px (/16 = blocs).
                float half = (float) d.distance() / 2F;
                if (i == 0) {
                    ps.translate(0F, 0F, -half);
                    ps.mulPose(Axis.YP.rotationDegrees(180F));
                } else {
                    ps.translate((float) -d.lateralPx() / 16F, 0F, half);
                }
            } else {
                if (n > 1) {
                    // Lanes are centred on 0 and spaced 0.95 blocks apart, so for n = 3 they sit
                    // at -0.95, 0 and 0.95. The middle figure also steps back 0.25.
                    float lane = (i - (n - 1) / 2F) * 0.95F;
                    ps.translate(lane, 0F, i == 1 ? -0.25F : 0F);
                }
                ps.mulPose(Axis.YP.rotationDegrees(180F));
            }
            // This is the same flip and -1.501 shift as vanilla living-entity rendering, which
            // puts the model's feet at the pose origin.
            ps.scale(-1F, -1F, 1F);
            ps.translate(0F, -1.501F, 0F);

            RenderType rt = RenderType.entityTranslucent(skin.texture());
            // La tete renvoyee sert a placer la tete de creeper.
            ModelPart head = ClipFigureGui.draw(ps, buf.getBuffer(rt), OUT, slim, LIGHT, -1);
            // Each figure is flushed on its own because each one uses its own skin texture.
            buf.endBatch(rt);
            // Until clip tick 52 the creeper head and flash follow the head of each figure. From
            // 52 on, boom takes over once the figures are drawn.
            if (creeper && t < 52F) creeper(ps, buf, head, slim, t);
            ps.popPose();
        }
        g.flush();
        ps.popPose();
        Lighting.setupFor3DItems();

        if (creeper && t >= 52F) {
            // The burst is centred three quarters of the way up the figure, and t - 52 counts the
            // ticks since the explosion began.
            boom(g, cx, feetY - size * 3 / 4, size, t - 52F);
        }
    }

    /** Encombrement total du duo, en blocs. */
    public static double duoSpread(GestureDefs.Def d) {
        // For example, a distance of 2 blocks and a lateral offset of 16 px (1 block) give
        // hypot(2, 1) ≈ 2.24.
        return Math.hypot(d.distance(), d.lateralPx() / 16.0);
    }

    /** Amplitude du balancement de la vue du duo autour de l'angle optimal, en degres. */
    public static final float DUO_SWING = 38F;

    /**
     * Angle de vue du duo : l'angle qui montre les deux participants de profil
     * (atan2(distance, -lateral)), balance selon le yaw de la carte.
     */
    public static float duoView(GestureDefs.Def d, float yaw) {
        double best = Math.toDegrees(Math.atan2(d.distance(), -d.lateralPx() / 16.0));
        // A card yaw of 180 gives exactly the best angle, while yaw 90 or 270 swings the view by
        // +38 or -38 degrees.
        float phase = (float) Math.sin(Math.toRadians(180F - yaw));
        return (float) (best + DUO_SWING * phase);
    }

    /** Separation a l'ecran des deux participants pour un angle de vue donne. */
    public static double duoGap(GestureDefs.Def d, float viewDeg) {
        double t = Math.toRadians(viewDeg);
        // The lateral and distance offsets are projected on the screen axis, and the sign is
        // dropped so only the size of the gap counts.
        return Math.abs((-d.lateralPx() / 16.0) * Math.cos(t) + d.distance() * Math.sin(t));
    }

    /** Temps continu (ticks) -> temps dans le cycle de lecture du clip, pause comprise. */
    static float cycle(GestureClip clip, float ticks) {
        // Looping clips get a period of loopEnd plus twice the loop length (at least 1 tick), and
        // one-shot clips get a 16-tick pause. For example, loopStart 10 and loopEnd 30 give a
        // period of 70.
        float period = clip.loops()
                ? clip.loopEnd + 2F * Math.max(1, clip.loopEnd - clip.loopStart)
                : clip.duration + 16F;
        return ticks % Math.max(1F, period);
    }

    /** i-eme role du clip hors roles pose_*, en bouclant s'il y en a moins. */
    private static int groupRole(GestureClip clip, int i) {
        // The first pass returns the i-th role not starting with pose_. Past the end, i wraps
        // modulo the count, so roles [pose_a, x, y] with i = 2 pick x.
        int count = 0, first = 0;
        for (int r = 0; r < clip.roles().size(); r++) {
            if (clip.roleName(r).startsWith("pose_")) continue;
            if (count == 0) first = r;
            if (count == i) return r;
            count++;
        }
        // A clip with only pose_ roles always uses role 0.
        if (count == 0) return 0;
        int want = i % count;
        int c = 0;
        for (int r = 0; r < clip.roles().size(); r++) {
            if (clip.roleName(r).startsWith("pose_")) continue;
            if (c++ == want) return r;
        }
        return first;
    }

    /** Modele de tete de creeper vanilla (cree une fois). */
    @Nullable private static SkullModelBase creeperSkull;
    private static boolean skullTried;

    private static void creeper(PoseStack ps, MultiBufferSource.BufferSource buf,
                                ModelPart head,
                                boolean slim, float t) {
        // Tete de creeper posee sur la tete du joueur.
        SkullModelBase skull = skull();
        if (skull != null) {
            ps.pushPose();
            head.translateAndRotate(ps);
            ps.scale(1.1875F, -1.1875F, -1.1875F);
            // The -0.5 shift cancels the half-block centring that renderSkull applies to a skull
            // with no wall direction.
            ps.translate(-0.5, 0.0, -0.5);
            RenderType rt = RenderType.entityCutoutNoCull(
                    SkullBlockRenderer.SKIN_BY_TYPE.get(SkullBlock.Types.CREEPER));
            SkullBlockRenderer.renderSkull(null, 180F, 0F, ps, buf, LIGHT, skull, rt);
            buf.endBatch(rt);
            ps.popPose();
        }
        // Flash blanc additif sur le corps puis sur la tete.
        float w = PremiumFx2.creeperFlash(t);
        // Nearly invisible flashes skip the additive pass entirely.
        if (w <= 0.02F) return;
        // The alpha is the flash weight times 0.62, so full weight gives 158 over pure white.
        int white = ((int) (Math.min(1F, w) * 0.62F * 255F) << 24) | 0xFFFFFF;
        ClipFigureGui.redraw(ps, buf.getBuffer(FxRenderTypes.ADDITIVE), slim, LIGHT, white);
        if (skull != null) {
            ps.pushPose();
            head.translateAndRotate(ps);
            ps.scale(1.1875F, -1.1875F, -1.1875F);
            ps.scale(-1F, -1F, 1F);
            skull.setupAnim(0F, 180F, 0F);
            skull.renderToBuffer(ps, buf.getBuffer(FxRenderTypes.ADDITIVE), LIGHT,
                    OverlayTexture.NO_OVERLAY, white);
            ps.popPose();
        }
        // One flush draws both the body and the head flash queued on the additive buffer.
        buf.endBatch(FxRenderTypes.ADDITIVE);
    }

    @Nullable
    private static SkullModelBase skull() {
        // skullTried makes the lookup run only once, even after a failure, until clear() resets it
        // on a resource reload.
        if (!skullTried) {
            skullTried = true;
            try {
                creeperSkull =
                        SkullBlockRenderer.createSkullRenderers(
                                Minecraft.getInstance().getEntityModels())
                        .get(SkullBlock.Types.CREEPER);
            } catch (RuntimeException e) {
                creeperSkull = null;   // modeles pas prets : pas de tete de creeper
            }
        }
        return creeperSkull;
    }

    static void clear() {
        creeperSkull = null;
        skullTried = false;
    }

    /** Explosion : eclats qui s'ecartent et s'estompent en 14 ticks. */
    private static void boom(GuiGraphics g, int cx, int cy, int size, float dt) {
        // u runs from 0 to 1 over 14 ticks. At dt 7 the alpha is 127 and the radius is 0.425 x
        // size.
        float u = Math.min(1F, dt / 14F);
        if (u >= 1F) return;
        int a = (int) (255F * (1F - u));
        int col = 0x00000000 | ((a & 0xFF) << 24);
        float r = size * (0.15F + 0.55F * u);
        g.pose().pushPose();
        g.pose().translate(0F, 0F, 400F);
        int spread = 14;
        for (int i = 0; i < spread; i++) {
            // An angle step of about the golden angle spreads the 14 shards around the circle
            // without lining them up.
            float th = i * 2.399F;
            int px = cx + (int) (Mth.cos(th) * r * (0.6F + 0.4F * ((i * 7) % 5) / 4F));
            // u squared pushes the shards downward as they fade, since GUI Y grows downward.
            int py = cy + (int) (Mth.sin(th) * r * 0.8F + u * u * size * 0.2F);
            int glow = (i & 1) == 0 ? 0x4CD964 : (i % 3 == 0 ? 0xFFFFFF : 0x1E8F3A);
            int s = Math.max(1, size / 24);
            g.fill(px, py, px + s, py + s, col | glow);
        }
        g.pose().popPose();
    }

    /** Duree d'affichage de chaque carte de la vitrine. */
    private static final long CYCLE_MS = 3500L;

    /**
     * Vitrine : fait defiler les cartes d'emote, rarete decroissante, chacune
     * animee par son emote. {@code null} = tous les themes.
     */
    public static HelpOverlay.Picture showcase(@Nullable EmoteCatalog.Theme only) {
        final List<ArmorSkins.Skin> list = new ArrayList<>();
        ArmorSkins.Rarity[] all = ArmorSkins.Rarity.values();
        for (int i = all.length - 1; i >= 0; i--) // rarete la plus haute d'abord
            list.addAll(only == null ? EmoteCatalog.cards(all[i])
                    : EmoteCatalog.cards(only, all[i]));
        return new HelpOverlay.Picture() {
            // A height of 0 hides the picture when no card matches the theme.
            public int height() { return list.isEmpty() ? 0 : 76; }

            public void draw(GuiGraphics g, Font font,
                             int x1, int y1, int x2, int y2) {
                if (list.isEmpty()) return;
                long now = Util.getMillis();
                // The card index advances every 3.5 s and wraps around the list.
                int i = (int) ((now / CYCLE_MS) % list.size());
                ArmorSkins.Skin s = list.get(i);
                int rc = 0xFF000000 | s.rarity().color();
                // Fond et cadre teinte par la rarete.
                g.fill(x1, y1, x2, y2, 0xFF0D1018);
                Hud.frame(g, x1, y1, x2, y2,
                        Hud.darken(rc, 0.4F));
                // Emote anime a gauche.
                int pw = Math.min(110, (x2 - x1) / 2);
                g.enableScissor(x1 + 1, y1 + 1, x1 + pw, y2 - 1);
                // The yaw sweeps from 170 to 230 over 9 s and then jumps back. The animation time
                // restarts with each card.
                EmotePreview.renderIn(g, x1 + 1, y1 + 1, x1 + pw, y2 - 1,
                        s.id(), 200F + (now % 9000L) / 9000F * 60F - 30F,
                        (now % CYCLE_MS) / 1000F);
                g.disableScissor();
                int tx = x1 + pw + 8;
                int tw = x2 - tx - 6;
                g.drawString(font, Ui.ellipsize(font, s.name(), tw),
                        tx, y1 + 10, rc, true);
                g.drawString(font, s.rarity().displayName(), tx, y1 + 22,
                        Hud.lighten(rc, 0.25F), false);
                g.drawString(font, Ui.ellipsize(font,
                                EmoteCatalog.describe(EmoteCatalog.defOf(s.id())), tw),
                        tx, y1 + 34, Hud.TEXT_GRAY, false);
                String n = (i + 1) + " / " + list.size();
                g.drawString(font, n, x2 - 6 - font.width(n), y2 - 12,
                        Hud.TEXT_DARK, false);
            }
        };
    }

    /** Glyphe d'un emote sans clip, qui oscille verticalement. */
    public static void glyph(GuiGraphics g, @Nullable String id,
                             int cx, int cy, float scale, float animTime) {
        Font font = Minecraft.getInstance().font;
        String gl = EmoteCatalog.glyph(id);
        float sc = Math.max(0.5F, scale);
        var pose = g.pose();
        pose.pushPose();
        // The glyph bobs by up to 2 px with a period of about 2.86 s.
        pose.translate(cx, cy + (float) Math.sin(animTime * 2.2F) * 2F, 0F);
        pose.scale(sc, sc, 1F);
        g.drawString(font, gl, -font.width(gl) / 2, -4,
                0xFF000000 | EmoteCatalog.color(id), true);
        pose.popPose();
    }
}
