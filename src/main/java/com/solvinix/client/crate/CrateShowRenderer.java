package com.solvinix.client.crate;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.client.companion.crate.ChestPreview;
import com.solvinix.crate.PhysicalCrateBlockEntity;
import com.solvinix.crate.RollStrip;
import com.solvinix.data.ArmorSkins;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * The rendered opening above a physical crate: a ring of item cards grows out of the
 * crate's mouth and spins (or, in vote mode, orbits) until the winner steps out to the
 * front. Plates show the won rarity/name, an optional hint, and "{player} opens &lt;Crate&gt;".
 *
 * Geometry is camera-space: every quad is a textured billboard oriented by
 * the camera rotation, so callers only pass the world anchor.
 */
public final class CrateShowRenderer {
    /** Angular spacing between neighboring item cards, in radians. */
    private static final float STEP   = 0.5235988f;
    private static final float NAME_Y = 2.3f;   // plate anchor above the ring
    private static final float PLATE_S = 0.018f;

    private static final int   FULL_BRIGHT = 0x00F000F0;
    private static final int   PLATE_BG    = 0xFF1C1A17;
    private static final int   BRASS       = 0xFFFFD27A;
    private static final int   BRASS_EDGE  = 0xFF7A5A1E;

    /**
     * Scratch UV buffer shared by quad() and arrow(); CrateCardAtlas.uv fills it, and it is read
     * straight away before the next fill.
     */
    private static final float[] UV = new float[4];
    private static final float VOTE_TURNS = 1.25f;
    /**
     * Vertical step from the prize plate's anchor up to the hint plate stacked on it.
     */
    private static final float RARITY_PLATE_H = 0.5669999f;
    /**
     * Extra lift of the name plate when an equippable prize shows its hint plate.
     */
    private static final float HINT_H = 0.32999998f;

    static final float K = 2.0f;
    /** Card dimensions in model units. */
    static final float CARD_W = 0.8f, CARD_H = 1.0f;

    private CrateShowRenderer() {
    }

    /** Smallest ring radius. */
    static final float RING_MIN = 1.9f;

    /** Lift of the ring above the crate's mouth. */
    static final float RING_LIFT = 2.1f;

    /** Height of the crate model's mouth above its base. */
    static float mouth(String crateId) {
        // Heights here are measured from the crate's base, so callers add them to the block's
        // bottom center.
        return ChestPreview.mouthHeight(crateId, 2.2f);
    }

    /** Ring center height above the crate base for the given lane. */
    static float ringY(String crateId, int lane) {
        // Each lane stacks its ring 4 blocks higher; box() reserves height up to lane 1.
        return mouth(crateId) + RING_LIFT + lane * 4.0f;
    }

    /** Ring radius for this crate: at least RING_MIN, otherwise just outside the model's half width. */
    static float radius(String crateId) {
        // A half width of 1.0 gives max(1.9, 1.6) = 1.9, and a half width of 1.5 gives 2.1.
        return Math.max(RING_MIN, ChestPreview.halfWidth(crateId, 2.2f) + 0.6f);
    }

    /** Where the winning card sits, offset from the ring center toward the camera. */
    static Vec3 winPos(CrateShowClient.Show show, Vec3 cam) {
        // The 0.28 matches the rise the winning card reaches at full landing (pe = 1).
        double y = ringY(show.crateId, show.lane) + 0.28;
        Vec3 c = Vec3.atBottomCenterOf(show.pos).add(0, y, 0);
        double dx = cam.x - c.x, dz = cam.z - c.z, d = Math.sqrt(dx * dx + dz * dz);
        // With the camera straight above the center there is no horizontal direction to offset
        // along.
        if (d < 1.0E-3) return c;
        // The 0.6 matches the vote winner's forward hop of 0.3 * 2 in vote().
        float r = (show.mode == 1 ? 0.6f : radius(show.crateId));
        return c.add(dx / d * r, 0, dz / d * r);
    }

    /**
     * The render bounding box while a show runs at this crate: the base box merged with
     * the ring and its plates, so the show is not culled.
     */
    static AABB box(PhysicalCrateBlockEntity be, AABB base) {
        // With no show running at this position the base box is returned unchanged.
        if (!CrateShowClient.any(be.getBlockPos())) return base;
        BlockPos p = be.getBlockPos();
        // Adds K * 0.32 = 0.64 blocks on each side.
        double w = radius(be.kindId()) + (double) (K * 0.32f);
        // Covers the lane 1 ring, the name plate anchor and 1.6 blocks of plate and headroom.
        double top = ringY(be.kindId(), 1) + NAME_Y + 1.6;
        return base.minmax(new AABB(
                p.getX() + 0.5 - w, p.getY(), p.getZ() + 0.5 - w,
                p.getX() + 0.5 + w, p.getY() + top, p.getZ() + 0.5 + w));
    }

    static void render(PhysicalCrateBlockEntity be, float partial,
                       PoseStack pose, MultiBufferSource buffers, Font font) {
        if (CrateShowClient.SHOWS.isEmpty() || be.getLevel() == null) return;
        Minecraft mc = Minecraft.getInstance();
        long gt = be.getLevel().getGameTime();
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        Quaternionf rot = mc.getEntityRenderDispatcher().cameraOrientation();
        BlockPos bp = be.getBlockPos();
        for (CrateShowClient.Show s : CrateShowClient.SHOWS) {
            // A show is drawn only by the block entity at its own position, so each show renders
            // once per frame.
            if (!s.visible || !s.pos.equals(bp)) continue;
            float t = s.time(gt, partial);
            // Nothing is drawn before the show's clock starts or after its end.
            if (t < 0) continue;
            if (t > s.end) continue;
            show(s, t, pose, buffers, font, cam, rot);
        }
    }

    private static void show(CrateShowClient.Show s, float t, PoseStack pose,
                             MultiBufferSource buffers, Font font, Vec3 cam, Quaternionf rot) {
        BlockPos bp = s.pos;
        float ringY = ringY(s.crateId, s.lane);
        float mouth = mouth(s.crateId);

        // Horizontal front basis (camera side → cards always face the audience).
        double dx = cam.x - (bp.getX() + 0.5), dz = cam.z - (bp.getZ() + 0.5);
        double len = Math.sqrt(dx * dx + dz * dz);
        // With the camera straight above the crate there is no horizontal direction, so +z is used
        // as the front.
        float fx = len < 1.0E-3 ? 0f : (float) (dx / len), fz = len < 1.0E-3 ? 1f : (float) (dz / len);
        // The right vector (fz, -fx) is perpendicular to the front in the horizontal plane.
        float rx = fz, rz = -fx;

        // The dissolve that runs after the reveal has been held.
        float fold = t <= s.reveal + s.hold ? 0f : Math.min(1f, (t - s.reveal - s.hold) / 0.5f);
        float keep = 1f - fold * fold;
        
        // The landing beat of the winning card.
        float pe = t < s.reveal ? 0f : ease(Math.min(1f, (t - s.reveal) / 0.45f));
        // Oscillates between 0 and 1 with a period of about 0.57 s.
        float pulse = 0.5f + 0.5f * (float) Math.sin(t * 11f);
        // Cards are only drawn once the atlas is ready.
        boolean cards = CrateCardAtlas.ready();

        // When the atlas is not ready the plates anchor to the ring height.
        float winTop = ringY;
        if (cards) {
            VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(CrateCardAtlas.TEX));
            winTop = s.mode == 0
                    ? band(vc, s, t, pose, rot, ringY, mouth, fx, fz, rx, rz, keep, pe, pulse)
                    : vote(vc, s, t, pose, rot, ringY, mouth, fx, fz, rx, rz, keep, pe, pulse);
        }

        // Plates vanish halfway through the dissolve while the cards are still fading.
        if (fold < 0.5f) {
            int edge = 0xFF000000 | PhysicalCrateRenderer.darken(s.color(), 0.35f);

            // The prize plate above the winning card: duplicate refund text or the rarity name,
            // popping in size as it appears.
            if (t >= s.reveal) {
                float r = s.mode == 1 ? 0.6f : radius(s.crateId);
                if (s.shattered(t)) {
                    // The pop starts 0.05 s before reveal + 1; the scale peaks at 1.3x at p = 0.5
                    // and settles to 1 from p = 1 on.
                    float p = Math.min(1f, (t - s.reveal - 1f + 0.05f) / 0.35f);
                    float pop = 1f + 0.3f * (float) Math.sin(Math.PI * p);
                    plate(pose, buffers, font, rot,
                            0.5f + fx * r, winTop + 0.12f, 0.5f + fz * r, PLATE_S * pop,
                            dupText(s), BRASS, 1.2f,
                            s.wonLabel, 0xFFC8C0B0, BRASS_EDGE);
                } else {
                    // Starts 0.05 s early, so at the reveal p is already about 0.14.
                    float p = Math.min(1f, (t - s.reveal + 0.05f) / 0.35f);
                    float pop = 1f + 0.3f * (float) Math.sin(Math.PI * p);
                    // s.rarity must be a valid Rarity ordinal, or the array lookup throws.
                    String rn = CrateText.rarity(ArmorSkins.Rarity.values()[s.rarity]).toUpperCase(Locale.ROOT);
                    plate(pose, buffers, font, rot,
                            0.5f + fx * r, winTop + 0.12f, 0.5f + fz * r, PLATE_S * pop,
                            rn, 0xFF000000 | s.color(), 1.5f, s.wonLabel, -1, edge);
                }
                // Hint plate stacked above the prize plate while the prize can be picked up.
                if (CrateWinClient.prizeActive(s, t)) {
                    plate(pose, buffers, font, rot,
                            0.5f + fx * r, winTop + 0.12f + RARITY_PLATE_H + 0.08f, 0.5f + fz * r, PLATE_S,
                            CrateWinClient.hintText(s), BRASS, 1.0f, null, 0, BRASS_EDGE);
                }
            }
            String who = s.openerName.isEmpty() ? I18n.get("ranks.crate.show.someone")
                    : s.openerName;
            // The name plate rides above the risen prize once it is revealed.
            float nameY = t < s.reveal ? ringY + NAME_Y
                    : Math.max(ringY + NAME_Y,
                            winTop + 1.24f + (s.prize && s.equip ? HINT_H : 0f));
            // Uses the same radius as the prize plate so that all plates stack in one column.
            float r = s.mode == 1 ? 0.6f : radius(s.crateId);
            plate(pose, buffers, font, rot,
                    0.5f + fx * r, nameY, 0.5f + fz * r, PLATE_S, who, -1, 1.0f,
                    opensText(s), 0xFFC8C0B0, BRASS_EDGE);
        }
    }

    // ----------------------------------------------------------- phase 1: the ring

    private static float band(VertexConsumer vc, CrateShowClient.Show s, float t,
                             PoseStack pose, Quaternionf rot, float ringY, float mouth,
                             float fx, float fz, float rx, float rz, float keep, float pe, float pulse) {
        float u = t - s.bandStart;
        // Before the band starts nothing is drawn and the plates anchor to the ring.
        if (u < 0) return ringY;

        RollStrip roll = s.roll;
        float open = ease(Math.min(1f, u / 0.4f));
        // off is the fractional index of the card at the front; card i is at the front when off
        // equals i.
        float off = roll.offset(u);

        // The radius grows from 25% to 100% as the ring opens.
        float rad = radius(s.crateId) * (0.25f + 0.75f * open);
        float yc  = mouth + (ringY - mouth) * open;   // the ring grows out of the mouth
        // One growth curve for both the cards and the arrow.
        float grow = 0.4f + 0.6f * open;
        // Six steps of pi/6 reach pi, so c ± 6 spans the whole circle; with no items the loop does
        // not run.
        int c = Math.round(off);
        // s.keys and s.entries are indexed by the same i, so they must hold at least n elements.
        int n = roll.items.size();
        float top = ringY + CARD_H * 0.5f;

        for (int i = Math.max(0, c - 6); i <= Math.min(n - 1, c + 6); i++) {
            float a = (i - off) * STEP;
            // Keeps a card past ±pi from also drawing on the far side, e.g. off = 3.5 with i = 10
            // gives 6.5 steps.
            if (Math.abs(a) > Math.PI) continue;

            float sin = (float) Math.sin(a);
            float cos = (float) Math.cos(a);
            float px = 0.5f + rad * (sin * rx + cos * fx);
            float pz = 0.5f + rad * (sin * rz + cos * fz);
            float py = yc;

            // The front card (cos = 1) gets full size and the back card (cos = -1) gets 0.62 of
            // it, both scaled by grow.
            float k = (0.62f + 0.38f * (cos + 1f) / 2f) * grow;
            float shade = (1f - (cos + 1f) / 2f) * 0.6f;

            // The winner is flagged 0.02 s early so its landing starts right at the reveal.
            boolean win = i == roll.win && t >= s.reveal - 0.02f;
            // A shattered winner card is not drawn.
            if (win && s.shattered(t)) continue;
            if (win) {
                // At pe = 1 the winner is 1.5x larger, 0.28 higher and unshaded.
                k *= 1f + 0.5f * pe;
                py += 0.28f * pe;
                shade *= (1f - pe);
            } else {
                // Everyone else fades as the winner steps out to the front.
                k *= (1f - pe);
            }
            k *= keep;
            if (k < 0.03f) continue;
            float w = CARD_W * k, h = CARD_H * k;

            int cell = CrateCardAtlas.cell(s.keys[i], CrateShowClient.painter(s, i));
            int tint = gray(1f - shade);
            // A card not yet painted shows atlas cell 0 tinted with its rarity color.
            if (cell < 0) tint = mul(0xFF000000 | ArmorSkins.Rarity.values()[s.entries[i].rarity().ordinal()].color(), 1f - shade);
            quad(vc, pose, rot, px, py, pz, w, h, 0f, Math.max(0, cell), tint);

            if (win && pe > 0f) {
                int frame = frameColor(s.color(), pulse);
                // The frame is 0.1 larger and set back by dz so it shows as a border behind the
                // card.
                quad(vc, pose, rot, px, py, pz, w + 0.10f, h + 0.10f, -0.012f, 0, frame);
                // The winner's top edge replaces the ring top as the plates' anchor.
                top = py + h / 2f;
            }
        }

        // The arrow above the front card, fading as the winner steps out.
        if (pe < 1f && open > 0.05f) {
            float k = (1f - pe) * keep;
            float ay = yc + CARD_H * grow / 2f + 0.18f;
            arrow(vc, pose, rot, 0.5f + fx * rad, ay, 0.5f + fz * rad, 0.22f * k);
        }
        return top;
    }

    /** Vote modes: every key orbits the ring, then the winner emerges to the front. */
    private static float vote(VertexConsumer vc, CrateShowClient.Show s, float t,
                             PoseStack pose, Quaternionf rot, float ringY, float mouth,
                             float fx, float fz, float rx, float rz, float keep, float pe, float pulse) {
        // The vote orbit begins at a fixed 1.43 s and runs for 2.6 s.
        if (t < 1.43f) return ringY;
        float u = Math.min(1f, (t - 1.43f) / 2.6f);

        // The orbiting ring (only while the winner hasn't emerged).
        if (s.keys.length > 0 && pe < 1f) voteRing(vc, s, t, u, pose, rot, ringY, mouth, fx, fz, rx, rz, keep * (1f - pe));
        // Before the reveal, or once the winner has shattered, the plates anchor to the ring top.
        if (t < s.reveal || s.shattered(t)) return ringY + CARD_H * 0.5f;

        // The emerged winner — same landing beat as item mode (rise, swell, glow), held at front.
        float py = ringY + 0.28f * pe;
        // k goes from 0.3 at pe = 0 to (1.0 * 1.5) = 1.5 at pe = 1.
        float k = (0.3f + 0.7f * pe) * (1f + 0.5f * pe) * keep;       // rises small, swells
        if (k < 0.03f) return ringY;
        // 0.3 * 2 = 0.6, the same offset winPos uses for mode 1.
        float px = 0.5f + fx * 0.3f * 2, pz = 0.5f + fz * 0.3f * 2;   // a short hop forward

        float w = CARD_W * k, h = CARD_H * k;
        int cell = CrateCardAtlas.cell(s.wonKey, CrateShowClient.painter(s, -1));
        quad(vc, pose, rot, px, py, pz, w, h, 0f, Math.max(0, cell), cell < 0 ? 0xFF3A332A : 0xFFFFFFFF);
        int frame = frameColor(s.color(), pulse);
        quad(vc, pose, rot, px, py, pz, w + 0.1f, h + 0.1f, -0.012f, 0, frame);
        return py + h / 2f;
    }

    /** Twelve cards cycling through the crate's keys, rising from the mouth and orbiting
     *  while k0 fades them out. */
    private static void voteRing(VertexConsumer vc, CrateShowClient.Show s, float t, float u,
                                PoseStack pose, Quaternionf rot, float ringY, float mouth,
                                float fx, float fz, float rx, float rz, float k0) {
        if (k0 < 0.03f) return;
        float open = ease(Math.min(1f, (t - 1.43f) / 0.4f));
        float rad = radius(s.crateId) * (0.25f + 0.75f * open);
        float yc = mouth + (ringY - mouth) * open;
        // 1.25 turns, eased so the orbit slows to a stop.
        float spin = VOTE_TURNS * (float) Math.PI * 2f * ease(u);
        int n = s.keys.length;
        // Twelve steps of pi/6 fill the circle.
        for (int i = 0; i < 12; i++) {
            float a = i * STEP - spin;
            float sin = (float) Math.sin(a), cos = (float) Math.cos(a);
            float px = 0.5f + rad * (sin * rx + cos * fx);
            float pz = 0.5f + rad * (sin * rz + cos * fz);
            float k = (0.62f + 0.38f * (cos + 1f) / 2f) * (0.4f + 0.6f * open) * k0;
            if (k < 0.03f) continue;
            // n > 0 because the caller checks it; with fewer than 12 keys the keys repeat, and
            // with more only the first 12 appear.
            int key = i % n;
            int cell = CrateCardAtlas.cell(s.keys[key], CrateShowClient.painter(s, key));
            float shade = (1f - (cos + 1f) / 2f) * 0.6f;
            int tint = gray(1f - shade);
            quad(vc, pose, rot, px, yc, pz, CARD_W * k, CARD_H * k, 0f, Math.max(0, cell),
                    cell < 0 ? 0xFF3A332A : tint);
        }
    }

    // ---------------------------------------------------------- phase 2 helpers

    static float prizeHeight(CrateShowClient.Show s) {
        return 1.5f;
    }

    /** Cached on the show so the lookup is not repeated every frame. */
    private static String opensText(CrateShowClient.Show s) {
        if (s.opensText == null)
            s.opensText = I18n.get("ranks.crate.show.opens", CrateText.crateName(s.crateId, s.title));
        return s.opensText;
    }

    /** Cached like {@link #opensText}. */
    private static String dupText(CrateShowClient.Show s) {
        if (s.dupText == null)
            s.dupText = Component.translatable("ranks.crate.dup", s.refund).getString();
        return s.dupText;
    }

    // ------------------------------------------------------------- draw primitives

    /** Camera-facing textured quad at (x,y,z), w×h (model units), camera-space dz. */
    private static void quad(VertexConsumer vc, PoseStack pose, Quaternionf rot,
                             float x, float y, float z, float w, float h, float dz,
                             int cell, int argb) {
        // UV receives the cell's corners: [0] and [2] are the left and right u, [1] and [3] are
        // the top and bottom v.
        CrateCardAtlas.uv(cell, UV);
        pose.pushPose();
        pose.translate(x, y, z);
        // Rotating by the camera orientation makes the quad face the viewer.
        pose.mulPose(rot);
        Matrix4f m = pose.last().pose();
        float hw = w / 2f, hh = h / 2f;
        vertex(vc, m, -hw, -hh, dz, UV[0], UV[3], argb);   // bottom-left
        vertex(vc, m,  hw, -hh, dz, UV[2], UV[3], argb);   // bottom-right
        vertex(vc, m,  hw,  hh, dz, UV[2], UV[1], argb);   // top-right
        vertex(vc, m, -hw,  hh, dz, UV[0], UV[1], argb);   // top-left
        pose.popPose();
    }

    /** The winner arrow — a solid brass triangle pointing down. */
    private static void arrow(VertexConsumer vc, PoseStack pose, Quaternionf rot,
                              float x, float y, float z, float s) {
        if (s < 0.01f) return;
        // All vertices share one UV point of cell 0, so the triangle is one texture point tinted
        // by BRASS.
        CrateCardAtlas.uv(0, UV);
        pose.pushPose();
        pose.translate(x, y, z);
        pose.mulPose(rot);
        Matrix4f m = pose.last().pose();
        int c = BRASS;
        vertex(vc, m, 0,        -s * 0.5f, 0, UV[0], UV[1], c);
        // The tip vertex is repeated because the quad buffer takes four vertices per primitive.
        vertex(vc, m, 0,        -s * 0.5f, 0, UV[0], UV[1], c);
        vertex(vc, m,  s * 0.6f, s * 0.5f, 0, UV[0], UV[1], c);
        vertex(vc, m, -s * 0.6f, s * 0.5f, 0, UV[0], UV[1], c);
        pose.popPose();
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, float x, float y, float z,
                               float u, float v, int argb) {
        vc.addVertex(m, x, y, z).setColor(argb).setUv(u, v)
          .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT).setNormal(0, 1, 0);
    }

    /**
     * Camera-facing text plate with up to two rows: a bordered background (edge rect behind
     * the fill), row 1 scaled by k1, and an optional unscaled row 2 below it.
     */
    private static void plate(PoseStack pose, MultiBufferSource buffers, Font font, Quaternionf rot,
                              float x, float y, float z, float s, String l1, int c1, float k1,
                              String l2, int c2, int edge) {
        int w1 = (int) Math.ceil(font.width(l1) * k1);
        int w2 = l2 == null ? 0 : font.width(l2);
        float h1 = 8f * k1;
        // Adds 4 units of padding on each side.
        int w = Math.max(w1, w2) + 8;
        // A plate with k1 = 1.5 and a second row is round(12 + 10 + 6) = 28 units tall.
        int h = Math.round(h1 + (l2 == null ? 0f : 10f) + 6f);

        pose.pushPose();
        pose.translate(x, y, z);
        pose.mulPose(rot);
        // Negative y matches the font's downward y; the plate spans -h..0, so its bottom edge sits
        // at the anchor.
        pose.scale(s, -s, s);
        Matrix4f m = pose.last().pose();

        VertexConsumer bg = buffers.getBuffer(RenderType.textBackground());
        // Border rect one unit larger on each side, behind the fill.
        rect(bg, m, -w / 2f - 1f, w / 2f + 1f, -h - 1, 1f, -1.2f, edge);
        rect(bg, m, -w / 2f, w / 2f, -h, 0f, -0.8f, PLATE_BG);

        // Row 1, scaled independently of row 2.
        pose.pushPose();
        // Row 1 begins 3 units below the plate's top.
        pose.translate(0, -h + 3, 0);
        pose.scale(k1, k1, 1f);
        font.drawInBatch(l1, -font.width(l1) / 2f, 0, c1, false, pose.last().pose(), buffers,
                Font.DisplayMode.NORMAL, 0, FULL_BRIGHT);
        pose.popPose();

        if (l2 != null) {
            // Row 2 starts 1 unit below the bottom of row 1 (-h + 3 + h1).
            font.drawInBatch(l2, -w2 / 2f, -h + 4 + h1, c2, false, m, buffers,
                    Font.DisplayMode.NORMAL, 0, FULL_BRIGHT);
        }
        pose.popPose();
    }

    private static void rect(VertexConsumer vc, Matrix4f m, float x0, float x1,
                             float y0, float y1, float z, int argb) {
        // The textBackground vertices carry only position, color and light.
        vc.addVertex(m, x0, y1, z).setColor(argb).setLight(FULL_BRIGHT);
        vc.addVertex(m, x1, y1, z).setColor(argb).setLight(FULL_BRIGHT);
        vc.addVertex(m, x1, y0, z).setColor(argb).setLight(FULL_BRIGHT);
        vc.addVertex(m, x0, y0, z).setColor(argb).setLight(FULL_BRIGHT);
    }

    // --------------------------------------------------------------------- tint math

    private static float ease(float x) { return 1f - (1f - x) * (1f - x) * (1f - x); }

    private static int gray(float v) {
        // Clamped so values outside 0..1 stay within one byte.
        int c = Math.max(0, Math.min(255, Math.round(255f * v)));
        return 0xFF000000 | (c << 16) | (c << 8) | c;
    }

    private static int mul(int argb, float v) {
        // The alpha is replaced by opaque; callers pass 1 - shade, which lies in 0.4..1.
        int r = Math.round(((argb >> 16) & 0xFF) * v);
        int g = Math.round(((argb >> 8) & 0xFF) * v);
        int b = Math.round((argb & 0xFF) * v);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** Frame color for the winning card, lightened with the pulse. */
    private static int frameColor(int rgb, float pulse) {
        return 0xFF000000 | PhysicalCrateRenderer.lighten(rgb, 0.45f * pulse);
    }
}
