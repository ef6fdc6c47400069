package com.solvinix.client.crate;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.solvinix.client.ClientRankData;
import com.solvinix.client.CrateOddsText;
import com.solvinix.client.companion.crate.ChestPreview;
import com.solvinix.crate.PhysicalCrateBlockEntity;
import com.solvinix.crate.PhysicalCrateType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renders each physical crate: a {@link ChestPreview} model rotated to the block's facing,
 * a floating billboarded name/count plate, and the show that {@link CrateShowRenderer} draws on top.
 */
public final class PhysicalCrateRenderer implements BlockEntityRenderer<PhysicalCrateBlockEntity> {

    /** View distance the model/plate stay visible at. */
    static final double RANGE = 64.0;
    /** Range the remaining-count plate shows within. */
    static final double PLATE_RANGE = 14.0;
    /** Scale of the crate model. */
    static final float SCALE = 2.2F;
    /** World units per plate pixel. */
    private static final float PLATE_S = 0.024F;

    /** Plate styling: a dark, accent-rimmed tab. */
    private static final int PLATE_BG = 0xFF1C1A17;
    private static final int TEXT_GREEN = 0xFF8EE08E;
    private static final int TEXT_GREY = 0xFF9C9890;

    /** Full-bright packed light. */
    private static final int FULL_BRIGHT = 0xF000F0;

    /**
     * Ticks the lid takes to open. Vote crates open faster, 40 ticks against 56.
     */
    private static final float OPEN_TICKS = 56F;
    private static final float OPEN_TICKS_VOTE = 40F;
    /**
     * Ticks the lid takes to close once the hold ends.
     */
    private static final float CLOSE_TICKS = 14F;
    /** Ticks the lid stays open after the reveal, or in total when no reveal arrives. */
    private static final float HOLD_AFTER_REVEAL = 60F;
    private static final float HOLD_NO_REVEAL = 220F;

    /** Cached remaining-count labels by count. Rebuilt on a language switch. */
    private static final String[] COUNT_TEXT = new String[101];

    private final net.minecraft.client.gui.Font font;

    public PhysicalCrateRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.getFont();
    }

    @Override
    public int getViewDistance() {
        // Same distance as RANGE, in blocks; change the two together.
        return 64;
    }

    @Override
    public AABB getRenderBoundingBox(PhysicalCrateBlockEntity be) {
        BlockPos pos = be.getBlockPos();
        // Sized to the model's half width, so the frustum culls nothing visible.
        double w = Math.max(1.4, ChestPreview.halfWidth(be.kindId(), SCALE) + 0.2);
        return CrateShowRenderer.box(be, new AABB(
                pos.getX() + 0.5 - w, pos.getY(), pos.getZ() + 0.5 - w,
                pos.getX() + 0.5 + w, pos.getY() + 6.4, pos.getZ() + 0.5 + w));
    }

    /** Height of the plate: just above the crate model. */
    static double plateY(String kindId) {
        // The plate sits 0.24 above the model's own plate height at this scale.
        return ChestPreview.plateHeight(kindId, SCALE) + 0.24;
    }

    @Override
    public void render(PhysicalCrateBlockEntity be, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // Without a level there is no game time to animate from.
        if (be.getLevel() == null) return;
        PhysicalCrateType kind = be.kind();
        long time = be.getLevel().getGameTime();
        boolean vote = kind != null && kind.vote();
        float[] oc = openClose(be, time, partial, vote);
        BlockPos bp = be.getBlockPos();
        // Game time wraps every 240000 ticks (12000 s) so the float keeps sub-tick precision. A
        // per-block phase of floorMod(pos * 7919, 997) / 97, from 0 to about 10.27 s, keeps
        // neighbouring crates out of step. floorMod stays non-negative even when the product
        // overflows negative.
        float seconds = (float) (((time % 240000L) + partial) / 20.0)
                + (float) Math.floorMod(bp.asLong() * 7919L, 997L) / 97F;
        // Seconds since opening, or -1 while the crate rests.
        float since = be.openedAt() > 0L && oc != REST ? (time - be.openedAt() + partial) / 20F : -1F;
        // A rarity shows only when the reveal belongs to the current opening. A reveal older than
        // openedAt, or none at all, gives -1.
        int rarity = be.revealedAt() >= be.openedAt() && be.revealedAt() > 0L ? be.revealRarity() : -1;
        float close = oc[1];
        // A running show overrides the lid's rarity and close progress.
        if (!CrateShowClient.SHOWS.isEmpty()) {
            // -2 means the show has no say. It differs from -1, which is a real "no rarity" value.
            int sr = CrateShowClient.lidRarity(bp, time, partial);
            if (sr != -2) rarity = sr;
            float hold = CrateShowClient.lidClose(bp, time, partial);
            // The show's close applies when the crate rests or when the lid would be further shut
            // than the show wants. since is raised to at least 8 so a resting crate does not pass
            // -1 while the show holds the lid.
            if (hold >= 0F && (oc == REST || close > hold)) {
                since = Math.max(since, 8F);
                close = hold;
            }
        }
        pose.pushPose();
        // Rotate the model to the block's facing.
        pose.translate(0.5, 0.0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-be.facing().toYRot()));
        pose.translate(-0.5, 0.0, -0.5);
        // Falls back to the stored kind id so an unresolved kind still draws a model.
        ChestPreview.renderPhysical(pose, buffers, kind != null ? kind.id() : be.kindId(), seconds, since, close, rarity, SCALE, light);
        pose.popPose();
        // The plate steps aside while a show is busy at this crate.
        if (CrateShowClient.SHOWS.isEmpty() || !CrateShowClient.busy(bp, time)) {
            plate(be, kind, CrateLooks.of(kind), pose, buffers);
        }
        // The show is drawn last, over the model and the plate.
        CrateShowRenderer.render(be, partial, pose, buffers, font);
    }

    /**
     * Lid progress for this crate as {@code [open, close]}, or {@link #REST} while it rests shut.
     * {@code open} ramps 0→1 while opening; {@code close} stays 0 through the hold, then ramps 0→1.
     * The hold always ends, even when no reveal arrives. The returned array is shared.
     */
    static float[] openClose(PhysicalCrateBlockEntity be, long time, float partial, boolean vote) {
        long openedAt = be.openedAt();
        if (openedAt <= 0L) return REST;
        float t = (time - openedAt) + partial;
        // A negative t means openedAt lies ahead of the client clock; the crate stays at rest.
        if (t < 0F) return REST;
        float openTicks = vote ? OPEN_TICKS_VOTE : OPEN_TICKS;
        long revealedAt = be.revealedAt();
        // Closing never starts before the open ramp ends. Example for a normal crate revealed 30
        // ticks in: closeAt = max(56, 30 + 60) = 90, the lid closes over 90..104, then rests. With
        // no reveal, or one older than openedAt, closeAt = max(56, 220) = 220.
        float closeAt = Math.max(openTicks, revealedAt >= openedAt
                ? (revealedAt - openedAt) + HOLD_AFTER_REVEAL : HOLD_NO_REVEAL);
        if (t < closeAt) {
            OPEN_CLOSE[0] = Math.min(1F, t / openTicks);
            OPEN_CLOSE[1] = 0F;
            return OPEN_CLOSE;
        }
        if (t < closeAt + CLOSE_TICKS) {
            OPEN_CLOSE[0] = 1F;
            OPEN_CLOSE[1] = (t - closeAt) / CLOSE_TICKS;
            return OPEN_CLOSE;
        }
        return REST;
    }

    /**
     * Callers test for rest by reference (== REST), so this exact array must be returned and never
     * modified.
     */
    private static final float[] REST = {0F, 0F};

    /**
     * Overwritten by every openClose call; read it before calling again.
     */
    private static final float[] OPEN_CLOSE = new float[2];

    /** Range within which the pity bar shows. */
    static final double PITY_RANGE = 8.0;

    /** Gold fill and text of the pity bar. */
    private static final int BRASS = 0xFFE8B23A;
    /** The pity bar's outline. */
    private static final int BRASS_EDGE = 0xFF7A5A1E;
    /** The empty track of the pity bar. */
    private static final int TRACK = 0xFF3A332A;

    /** True while the crate is opening or closing. */
    static boolean busy(PhysicalCrateBlockEntity be, long time) {
        PhysicalCrateType kind = be.kind();
        // Partial 0 is enough for a yes/no answer.
        return openClose(be, time, 0F, kind != null && kind.vote()) != REST;
    }

    private void plate(PhysicalCrateBlockEntity be, PhysicalCrateType kind, CrateLooks look,
                       PoseStack pose, MultiBufferSource buffers) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        BlockPos bp = be.getBlockPos();
        double plateY = plateY(be.kindId());
        double dx = bp.getX() + 0.5 - cam.x;
        double dy = bp.getY() + plateY - cam.y;
        double dz = bp.getZ() + 0.5 - cam.z;
        // Squared distances avoid a square root.
        if (dx * dx + dy * dy + dz * dz > PLATE_RANGE * PLATE_RANGE) return;

        // Must run before any cached line below is read.
        texts();
        String title = kind == null ? UNKNOWN : CrateText.shortName(kind.id(), look.shortName());
        // A collection crate counts what can still be opened; others count owned keys.
        boolean collection = kind != null && kind.crate() != null && kind.crate().collection();
        int n = kind == null ? 0
                : collection ? CrateOddsText.openable(kind.crate()) : ClientRankData.getOwnArmorCrates(kind.id());
        // Collection crates also show the owned choice keys.
        int choice = collection ? ClientRankData.getOwnArmorCrates("caisse_choix") : 0;
        // A finished collection shows the complete line instead of a count.
        boolean complete = collection && CrateOddsText.complete(kind.crate());
        // Premium crates show the superkey line.
        boolean premium = kind != null && kind.crate() != null && kind.crate().premium();
        String line2 = kind == null ? null : premium ? PREMIUM_LINE : (complete ? COMPLETE : countText(n, choice));
        // line2 is null only for an unknown kind, so such a crate never gets the click hint or the
        // pity bar.
        boolean aimed = kind != null && line2 != null
                && mc.hitResult instanceof BlockHitResult bh && mc.hitResult.getType() == HitResult.Type.BLOCK
                && bh.getBlockPos().equals(bp);
        String line3 = aimed ? (premium ? CLICKS_PREMIUM : CLICKS) : null;
        // A complete collection colours its line as empty.
        if (complete) n = 0;
        // Widest line plus 4 px of padding each side.
        int w = Math.max(font.width(title), Math.max(line2 == null ? 0 : font.width(line2),
                line3 == null ? 0 : font.width(line3))) + 8;
        // 13 px for the title, plus 10 for each further line.
        int h = line2 == null ? 13 : line3 == null ? 23 : 33;

        pose.pushPose();
        // A world space plate, billboarded to the camera so it reads from any angle.
        pose.translate(0.5, plateY, 0.5);
        pose.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        // The negative Y scale turns font coordinates the right way up. The tab spans y from -h to
        // 0, so it rises from the anchor.
        pose.scale(PLATE_S, -PLATE_S, PLATE_S);
        Matrix4f m = pose.last().pose();

        float x0 = -w / 2F, x1 = w / 2F, y0 = -h, y1 = 0F;
        // Accent rim, then the dark tab.
        int edge = 0xFF000000 | darken(look.accent(), 0.45F);
        VertexConsumer bg = buffers.getBuffer(net.minecraft.client.renderer.RenderType.textBackground());
        // The rim at z -1.2 sits behind the tab at -0.8, and text at 0 draws in front of both.
        rect(bg, m, x0 - 1, x1 + 1, y0 - 1, y1 + 1, -1.2F, edge);
        rect(bg, m, x0, x1, y0, y1, -0.8F, PLATE_BG);

        // lighten drops alpha, so it is forced opaque here.
        int titleColor = kind == null ? TEXT_GREY : 0xFF000000 | lighten(look.accent(), 0.35F);
        float tx = -font.width(title) / 2F;
        font.drawInBatch(title, tx, y0 + 3, titleColor,
                false, m, buffers, net.minecraft.client.gui.Font.DisplayMode.NORMAL,
                0, FULL_BRIGHT);
        if (line2 != null) {
            font.drawInBatch(line2, -font.width(line2) / 2F, y0 + 13,
                    premium ? 0xFFE0B8FF : (n > 0 ? TEXT_GREEN : TEXT_GREY), false, m, buffers,
                    net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, FULL_BRIGHT);
        }
        if (line3 != null) {
            font.drawInBatch(line3, -font.width(line3) / 2F, y0 + 23, TEXT_GREY, false, m, buffers,
                    net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, FULL_BRIGHT);
        }
        // The pity bar rides above the tab on an aimed crate within range.
        int left = aimed && dx * dx + dy * dy + dz * dz <= PITY_RANGE * PITY_RANGE
                ? CrateWinClient.pityLeft(kind) : -1;
        // Four pixels of gap between the pity bar and the tab.
        if (left > 0) pity(m, buffers, y0 - 4F, left);
        pose.popPose();
    }

    private static final String[] PITY_TEXT = new String[16];

    /** Draws the pity progress bar and its label, with its bottom edge at {@code bottom}. */
    private void pity(Matrix4f m, MultiBufferSource buffers, float bottom, int left) {
        String text = pityText(left);
        int total = 10;
        // Progress out of 10. For example, left = 3 gives 0.7 filled. Values above 10 clamp to
        // empty.
        float done = Math.max(0F, Math.min(1F, (float) (total - left) / total));
        int w = Math.max(font.width(text), 60) + 8;
        int h = 19;
        float x0 = -w / 2F, x1 = w / 2F, y0 = bottom - h, y1 = bottom;
        VertexConsumer bg = buffers.getBuffer(net.minecraft.client.renderer.RenderType.textBackground());
        rect(bg, m, x0 - 1, x1 + 1, y0 - 1, y1 + 1, -1.2F, BRASS_EDGE);
        rect(bg, m, x0, x1, y0, y1, -0.8F, PLATE_BG);
        // The empty track, then the progress fill.
        float bx0 = x0 + 4F, bx1 = x1 - 4F, by0 = y1 - 6F, by1 = y1 - 3F;
        rect(bg, m, bx0, bx1, by0, by1, -0.4F, TRACK);
        // No fill quad when nothing is done.
        if (done > 0F) rect(bg, m, bx0, bx0 + (bx1 - bx0) * done, by0, by1, 0F, BRASS);
        font.drawInBatch(text, -font.width(text) / 2F, y0 + 3, BRASS,
                false, m, buffers, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, FULL_BRIGHT);
    }

    private static String pityText(int left) {
        int i = Math.max(1, Math.min(PITY_TEXT.length - 1, left));
        String t = PITY_TEXT[i];
        // left of 1 or less gets the "next" wording instead of a count.
        if (t == null) PITY_TEXT[i] = t = (left <= 1
                ? net.minecraft.network.chat.Component.translatable("ranks.crate.pity.next")
                : net.minecraft.network.chat.Component.translatable("ranks.crate.pity", left)).getString();
        return t;
    }

    /**
     * Empty until texts() fills them.
     */
    private static String CLICKS = "", CLICKS_PREMIUM = "", PREMIUM_LINE = "", UNKNOWN = "";
    private static net.minecraft.locale.Language textLang;

    /** Recaches the translated plate lines on a language switch. */
    private static void texts() {
        net.minecraft.locale.Language lang = net.minecraft.locale.Language.getInstance();
        // Compared by reference: any new Language instance triggers a recache.
        if (lang == textLang) return;
        textLang = lang;
        java.util.Arrays.fill(COUNT_TEXT, null);
        java.util.Arrays.fill(PITY_TEXT, null);
        CLICKS = net.minecraft.client.resources.language.I18n.get("ranks.crate.plate.clicks");
        CLICKS_PREMIUM = net.minecraft.client.resources.language.I18n.get("ranks.crate.plate.clicks_premium");
        PREMIUM_LINE = "♦ " + net.minecraft.client.resources.language.I18n.get("ranks.crate.plate.superkeys");
        UNKNOWN = net.minecraft.client.resources.language.I18n.get("ranks.crate.plate.unknown");
        COMPLETE = net.minecraft.client.resources.language.I18n.get("ranks.crate.plate.complete");
        java.util.Arrays.fill(CHOICE_TEXT, null);
    }

    private static String countText(int n, int choice) {
        if (choice <= 0) return countText(n);
        // Both values are cached only in 0..15 as slot n*16 + choice. For example, n = 3 and
        // choice = 2 uses slot 50. Anything outside, negatives included, is built each call, with
        // n above 99 shown as "99+".
        int i = Math.max(0, Math.min(15, n)), j = Math.max(0, Math.min(15, choice));
        if (i != n || j != choice)
            return net.minecraft.client.resources.language.I18n.get("ranks.crate.plate.count_choice",
                    n > 99 ? "99+" : String.valueOf(n), String.valueOf(choice));
        String s = CHOICE_TEXT[i * 16 + j];
        if (s == null) CHOICE_TEXT[i * 16 + j] = s = net.minecraft.client.resources.language.I18n.get(
                "ranks.crate.plate.count_choice", String.valueOf(n), String.valueOf(choice));
        return s;
    }

    private static final String[] CHOICE_TEXT = new String[256];

    private static String COMPLETE = "";

    /** Cached; rebuilt on a language switch. */
    private static String countText(int n) {
        // Slot 100 stands for every n of 100 or more and reads "99+". Negatives clamp to 0 and
        // read as none.
        int i = Math.max(0, Math.min(100, n));
        String s = COUNT_TEXT[i];
        if (s == null) COUNT_TEXT[i] = s = i == 0
                ? net.minecraft.client.resources.language.I18n.get("ranks.crate.plate.none")
                : net.minecraft.client.resources.language.I18n.get("ranks.crate.plate.count", i == 100 ? "99+" : String.valueOf(i));
        return s;
    }

    private static void rect(VertexConsumer vc, Matrix4f m, float x0, float x1, float y0, float y1,
                             float z, int argb) {
        // Four corners in quad order, always full-bright.
        vc.addVertex(m, x0, y1, z).setColor(argb).setLight(FULL_BRIGHT);
        vc.addVertex(m, x1, y1, z).setColor(argb).setLight(FULL_BRIGHT);
        vc.addVertex(m, x1, y0, z).setColor(argb).setLight(FULL_BRIGHT);
        vc.addVertex(m, x0, y0, z).setColor(argb).setLight(FULL_BRIGHT);
    }

    /**
     * Moves each channel t of the way to 255 and drops alpha. For example, red 128 with t = 0.35
     * becomes 128 + 44 = 172.
     */
    static int lighten(int rgb, float t) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        r += (int) ((255 - r) * t);
        g += (int) ((255 - g) * t);
        b += (int) ((255 - b) * t);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Scales each channel by 1 - t and drops alpha. For example, red 128 with t = 0.45 becomes 70.
     */
    static int darken(int rgb, float t) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        r = (int) (r * (1F - t));
        g = (int) (g * (1F - t));
        b = (int) (b * (1F - t));
        return (r << 16) | (g << 8) | b;
    }
}
