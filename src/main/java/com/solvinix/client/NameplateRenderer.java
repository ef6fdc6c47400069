/*
 * Draws custom player nameplates in place of the vanilla name tag, built from textured quads on
 * one atlas plus font text. render handles one name-tag event: it decides visibility, fetches or
 * rebuilds a per-player Cached layout, picks a distance tier, and hands off to drawPlate,
 * drawFarName or the lone voice pastille. Each frame onRenderLevel, at the AFTER_SKY stage, runs
 * resolveDeclutter over the screen boxes that record collected during the previous frame and sets
 * every recorded plate's compactTarget. render then eases Cached.compact toward that target.
 * Voice, AFK and role state for the plate being drawn reaches the draw helpers through static
 * fields, so a render call must set them before any helper runs.
 */
package com.solvinix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.client.chapter.ChapterClient;
import com.solvinix.client.gesture.GestureClock;
import com.solvinix.client.live.EventLiveClient;
import com.solvinix.client.persona.PersonaClient;
import com.solvinix.client.voice.VoicePastille;
import com.solvinix.client.voice.VoiceState;
import com.solvinix.config.GradeDefinition;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.data.Cosmetics;
import com.solvinix.data.Reputation;
import com.solvinix.data.StaffRank;
import com.solvinix.data.VipTier;
import com.solvinix.social.RankGlyphs;
import com.solvinix.social.RolePill;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.FormattedCharSink;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.scores.Team;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.util.TriState;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class NameplateRenderer {

    private NameplateRenderer() {}

    /**
     * Single texture sheet for every plate sprite; TXU and TXV turn its pixel coordinates into
     * UVs, which matches a 128 by 64 image.
     */
    private static final ResourceLocation ATLAS = ResourceLocation.fromNamespaceAndPath(
            "ranks", "textures/misc/nameplate.png");
    private static final float TXU = 1.0F / 128;
    private static final float TXV = 1.0F / 64;

    /**
     * Sprite rectangles are {u, v, width, height} in atlas pixels; sprite() converts them to UVs
     * and stretches them over the target box.
     */
    private static final int[] S_RIVET = {8, 0, 2, 2};
    private static final int[] S_STUD = {11, 0, 3, 5};
    private static final int[] S_SLATE = {0, 32, 64, 24};

    private static final int[] S_MIC = {16, 0, 5, 9};
    private static final int[] S_MIC_OFF = {22, 0, 7, 9};
    private static final int[] S_MIC_SIL = {30, 0, 7, 11};

    /**
     * Three sound-wave arcs of growing height; ARC_DX is each arc's offset from the plate edge, so
     * arc 2 spans from 7 to 11 units outside the border.
     */
    private static final int[][] S_ARC = {{38, 0, 2, 5}, {41, 0, 3, 9}, {45, 0, 4, 13}};
    private static final int[] ARC_DX = {2, 4, 7};
    private static final int MIC_MUTED_RGB = 0xFF5A52;

    /**
     * Indexed by Icon.slot() and sized from the enum, so every icon constant gets a cell.
     */
    private static final int[][] S_ICONS = new int[RankGlyphs.Icon.values().length][];
    static {
        // Glyph icons are laid out in rows of 7 cells of 9x9 starting at u=64.
        for (int i = 0; i < S_ICONS.length; i++) {
            // Example: slot 9 is column 2 of row 1, giving {82, 9, 9, 9}.
            S_ICONS[i] = new int[]{64 + (i % 7) * 9, (i / 7) * 9, 9, 9};
        }
    }

    /**
     * Relies on slot() returning an index below the number of Icon constants, since the table is
     * sized by values().length.
     */
    private static int[] iconSprite(RankGlyphs.Icon icon) {
        return S_ICONS[icon.slot()];
    }

    /**
     * Layout is in text units before the 0.025 world scale: a two-line plate is 25 tall and starts
     * 13 above the anchor, a one-line plate is 13 tall and starts 9 above it.
     */
    private static final int PAD = 4;
    private static final int GAP = 3;
    private static final int ICON_W = 9;
    private static final int H_FULL = 25;
    private static final int TOP_FULL = -13;
    private static final int H_MID = 13;
    private static final int TOP_MID = -9;
    /**
     * The second line is drawn at 75% size; subW already holds that scaled width.
     */
    private static final float SUB_SCALE = 0.75F;

    /**
     * Tab drawn above the plate for newcomers and AFK players, 10 units tall with its text at 75%
     * size.
     */
    private static final int RIB_H = 10;
    private static final int RIB_PAD = 3;
    private static final float RIB_SCALE = 0.75F;
    private static final int RIB_MINT = 0x7FE0A0;
    private static final int RIB_TEXT = 0xD2F7DF;
    private static final int RIB_SLATE_TINT = 0x6FA787;

    /**
     * Distances in blocks: full detail up to 8, one-line plates up to 24, name only beyond that,
     * fading from 40 and culled past 48; sneaking players are culled past 32 and the halo needs 24
     * or less.
     */
    private static final double FULL_MAX = 8.0;
    private static final double MID_MAX = 24.0;
    private static final double FAR_FADE_START = 40.0;
    private static final double FAR_MAX = 48.0;
    private static final double SNEAK_MAX = 32.0;
    private static final double HALO_MAX = 24.0;

    private static final int TIER_FULL = 0;
    private static final int TIER_MID = 1;
    private static final int TIER_FAR = 2;

    /**
     * Declutter limits: at most six plates stay full, a plate more than 40% covered by nearer
     * boxes turns compact, and a compact plate is drawn at 80% size and 60% brightness, blending
     * over 0.15 s.
     */
    private static final int MAX_FULL_PLATES = 6;
    private static final float COVER_LIMIT = 0.40F;
    private static final float COMPACT_SCALE = 0.80F;
    private static final float COMPACT_BRIGHT = 0.60F;
    private static final float FADE_SECONDS = 0.15F;
    /**
     * Line of sight is rechecked once every 4 game ticks per player.
     */
    private static final int LOS_INTERVAL_TICKS = 4;

    /**
     * Heart glyph placed after the name of married players on full plates.
     */
    private static final FormattedCharSequence HEART = RankGlyphs.component(RankGlyphs.Icon.MARRIED).getVisualOrderText();

    /**
     * Voice glow fades in over 0.10 s and out over 0.25 s; VOICE_GREEN is used when the speaker
     * has no group colour.
     */
    private static final int VOICE_GREEN = 0x5BE38A;
    private static final float VOICE_IN_SECONDS = 0.10F;
    private static final float VOICE_OUT_SECONDS = 0.25F;

    /**
     * Incremented once per frame at AFTER_SKY.
     */
    private static long frameId = 0;
    /**
     * Voice state of the plate being drawn, copied from Cached in render: vAmt is the 0..1 fade,
     * vSeed a per-player phase offset for the waves, vCol the glow colour and vWhisper the whisper
     * flag.
     */
    private static float vAmt;
    private static float vSeed;
    private static int vCol;
    private static boolean vWhisper;
    /**
     * Pastille code from VoicePastille.rule; -1 means none, and the draw helpers treat codes 5 and
     * 2 specially while silent.
     */
    private static int vIcon = -1;
    /**
     * zAlone marks the pastille-only case, zAfk and zId feed the AFK tab and minute count, and
     * zRole selects the widths that include role text.
     */
    private static boolean zAlone;
    private static boolean zAfk;
    private static UUID zId;
    private static boolean zRole;
    private static final double ROLE_MAX = 16.0;

    private static final int ZZZ_RGB = 0xC8D2E6;

    /**
     * Per-player layouts plus state carried across frames (line-of-sight timer, compact fade,
     * voice sampling); entries are replaced on rebuild and dropped only by clear.
     */
    private static final Map<UUID, Cached> CACHE = new HashMap<>();

    /**
     * Overrides applied only to the local player's own plate while set.
     */
    private static Preview preview = null;

    /**
     * Parallel arrays with one slot per plate recorded this frame, up to 128: recX and recY are
     * screen offsets divided by depth, recHW and recHH half extents at full size, recHW1 and
     * recHH1 half extents at compact size.
     */
    private static final int REC_MAX = 128;
    private static final Cached[] recC = new Cached[REC_MAX];
    private static final float[] recD = new float[REC_MAX];
    private static final float[] recX = new float[REC_MAX];
    private static final float[] recY = new float[REC_MAX];
    private static final float[] recHW = new float[REC_MAX];
    private static final float[] recHH = new float[REC_MAX];
    private static final float[] recHW1 = new float[REC_MAX];
    private static final float[] recHH1 = new float[REC_MAX];
    private static final boolean[] recFull = new boolean[REC_MAX];
    /**
     * order holds record indices sorted by distance; the acc arrays hold the boxes already placed
     * during declutter.
     */
    private static final int[] order = new int[REC_MAX];
    private static final float[] accX1 = new float[REC_MAX];
    private static final float[] accY1 = new float[REC_MAX];
    private static final float[] accX2 = new float[REC_MAX];
    private static final float[] accY2 = new float[REC_MAX];
    private static int recCount = 0;

    /**
     * Resetting ribStar makes ribbonText measure the ribbon text again with the next font it gets.
     */
    public static void clear() {
        CACHE.clear();
        recCount = 0;
        ribStar = null;
    }

    /**
     * A null field, or aura below 0, means the player's stored value is used; hidden suppresses
     * the plate entirely.
     */
    public static final class Preview {
        public boolean hidden = false;
        public String gem;
        public String emblem;
        public Boolean animated;
        public Boolean glow;
        public int[] animColors;
        public int aura = -1;
    }

    /**
     * Passing null ends the preview and returns the local plate to cached data.
     */
    public static void setPreview(Preview p) {
        preview = p;
    }

    /**
     * AFTER_SKY comes before entities are drawn, so the decisions made here use the boxes recorded
     * during the previous frame and compaction follows the scene one frame late.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            frameId++;
            resolveDeclutter();
        }
    }

    /**
     * Order inside: visibility checks, layout cache, anchor and line of sight, tier and alpha,
     * compact fade, voice sampling, then drawing inside a pushed pose.
     */
    public static void render(RenderNameTagEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        Minecraft mc = Minecraft.getInstance();

        // Players reported by EventLiveClient.masked get no tag at all, except the local player
        // while a preview is set.
        if (EventLiveClient.masked(player.getUUID())
                && (preview == null || player != mc.player)) {
            event.setCanRender(TriState.FALSE);
            return;
        }

        // pv is non-null only for the local player with a preview active.
        Preview pv = (preview != null && player == mc.player) ? preview : null;
        // With the custom style off and no preview, returning without touching canRender leaves
        // the vanilla tag as it is.
        if (pv == null && !RanksClientConfig.nameplateStyle()) return;
        if (pv != null && pv.hidden) {
            event.setCanRender(TriState.FALSE);
            return;
        }

        // From here the vanilla tag is suppressed even when a later check returns without drawing
        // anything.
        event.setCanRender(TriState.FALSE);

        double distSq = mc.getEntityRenderDispatcher().distanceToSqr(player);
        boolean sneaking = player.isDiscrete();
        boolean alone = false;
        if (pv == null) {
            // vanillaShowsName repeats the vanilla checks; when it says no, the plate is skipped
            // unless the lone-pastille case below applies.
            if (!vanillaShowsName(mc, player)) {
                // Name hidden by team rules: only the voice pastille may still be shown.
                if (hiddenByTeamOnly(mc, player) && RanksClientConfig.voiceIndicator() && VoiceState.available())
                    alone = true;
                else
                    return;
            }
            // Compared squared to avoid a square root: 48 blocks is 2304.
            if (distSq > FAR_MAX * FAR_MAX) return;
            if (sneaking && distSq > SNEAK_MAX * SNEAK_MAX) return;
        } else {
            // A preview is treated as adjacent and not sneaking: full tier, full alpha, no culling
            // and no line-of-sight test.
            distSq = 0;
            sneaking = false;
        }
        double dist = Math.sqrt(distSq);

        UUID id = player.getUUID();
        List<GradeDefinition> grades = ClientRankData.getGrades();
        int gradeIndex = ClientRankData.getPlayerGrade(id);
        // An index outside the list gives a null grade; build then uses phase 1 and grey 0xAAAAAA.
        GradeDefinition grade = (gradeIndex >= 0 && gradeIndex < grades.size()) ? grades.get(gradeIndex) : null;

        Font font = event.getEntityRenderer().getFont();
        String name = player.getName().getString();
        long version = ClientRankData.dataVersion();
        Cached c;
        if (pv != null) {
            // Preview layouts are rebuilt on every call and never stored in CACHE, so previewed
            // choices show at once.
            c = build(font, id, name, grade, version, pv);
        } else {
            c = CACHE.get(id);
            // A cached layout goes stale when rank data, the name, the persona role version or the
            // laurel version changes.
            if (c == null || c.version != version || !name.equals(c.name)
                    || c.roleVersion != PersonaClient.roleVersion()
                    || c.laurelVersion != ChapterClient.laurelVersion()) {
                Cached fresh = build(font, id, name, grade, version, null);
                // Runtime state is copied so a rebuild does not reset fades, the line-of-sight
                // timer or voice sampling.
                if (c != null) {
                    fresh.losTick = c.losTick;
                    fresh.los = c.los;
                    fresh.compact = c.compact;
                    fresh.compactTarget = c.compactTarget;
                    fresh.lastNanos = c.lastNanos;
                    fresh.voice = c.voice;
                    fresh.voiceWhisper = c.voiceWhisper;
                    fresh.voiceCol = c.voiceCol;
                    fresh.voiceFrame = c.voiceFrame;
                    fresh.voiceFlags = c.voiceFlags;
                    fresh.voiceIcon = c.voiceIcon;
                }
                c = fresh;
                CACHE.put(id, c);
            }
        }

        float partialTick = event.getPartialTick();
        // Name-tag attachment point relative to the entity; with none the plate is not drawn.
        Vec3 attach = player.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0, player.getViewYRot(partialTick));
        if (attach == null) return;
        float size = sizeFactor(player);
        double px = Mth.lerp(partialTick, player.xo, player.getX());
        double py = Mth.lerp(partialTick, player.yo, player.getY());
        double pz = Mth.lerp(partialTick, player.zo, player.getZ());
        // World height of the plate's anchor, half a block times size above the attachment,
        // matching the translate applied before drawing.
        double anchorY = py + attach.y + 0.5D * size;

        // Line of sight is only re-tested every few game ticks.
        if (pv == null && mc.level != null) {
            long gt = mc.level.getGameTime();
            // Retests when never tested, when 4 or more ticks have passed, or when game time went
            // backwards; a test at tick 100 is next repeated at 104.
            if (c.losTick == Long.MIN_VALUE || gt - c.losTick >= LOS_INTERVAL_TICKS || gt < c.losTick) {
                c.losTick = gt;
                // Within 2 blocks the plate counts as visible; otherwise a clear ray to the eyes
                // or to the anchor is enough.
                c.los = (dist < 2.0)
                        || hasLineOfSight(mc, player, px + attach.x, anchorY, pz + attach.z);
            }
            if (!c.los) return;
        }

        // Example: at 10 blocks the tier is MID, at 30 it is FAR.
        int tier = dist <= FULL_MAX ? TIER_FULL : (dist <= MID_MAX ? TIER_MID : TIER_FAR);
        float alpha = sneaking ? 0.35F : 1.0F;
        if (tier == TIER_FAR && dist > FAR_FADE_START) {
            // Example: at 44 blocks alpha becomes 1 - 4/8 = 0.5, or 0.175 for a sneaking player.
            alpha *= (float) Mth.clamp(1.0 - (dist - FAR_FADE_START) / (FAR_MAX - FAR_FADE_START), 0.0, 1.0);
        }
        // Plates this faint are skipped.
        if (alpha <= 0.02F) return;

        long now = System.nanoTime();
        // dt is in seconds, capped at 0.1; on the first frame lastNanos is 0, so dt is 1 and
        // compact jumps straight to its target. At 60 fps dt is about 0.0167 and a full blend
        // takes about 9 frames.
        float dt = c.lastNanos == 0L ? 1.0F : Math.min(0.1F, (now - c.lastNanos) / 1.0E9F);
        c.lastNanos = now;
        // Previews and far plates are never compacted; other plates follow the declutter result.
        float target = (pv == null && tier != TIER_FAR && c.compactTarget) ? 1.0F : 0.0F;
        float step = dt / FADE_SECONDS;
        c.compact = c.compact < target ? Math.min(target, c.compact + step) : Math.max(target, c.compact - step);
        float t = c.compact;
        // At t = 1 the plate is at 0.8 scale and 0.6 brightness; at t = 0.5 it is at 0.9 and 0.8.
        float shrink = 1.0F - (1.0F - COMPACT_SCALE) * t;
        float bright = 1.0F - (1.0F - COMPACT_BRIGHT) * t;
        // Once half compacted, a full-tier plate switches to the one-line layout.
        int drawTier = (tier == TIER_FULL && t >= 0.5F) ? TIER_MID : tier;

        int vflags = 0;
        int vicon = -1;
        if (pv == null && RanksClientConfig.voiceIndicator() && VoiceState.available()) {
            long vnow = Util.getMillis();
            // Voice flags are sampled at most every 50 ms per player, and again at once if the
            // clock reads earlier than the last sample.
            if (vnow - c.voiceFrame >= 50L || vnow < c.voiceFrame) {
                c.voiceFrame = vnow;
                c.voiceFlags = VoiceState.flags(id);
                c.voiceIcon = VoicePastille.rule(c.voiceFlags);
            }
            vflags = c.voiceFlags;
            vicon = c.voiceIcon;
        }
        // Bit 0: talking, bit 1: whispering.
        boolean talking = (vflags & 1) != 0;
        // Colour and whisper are latched only while talking, so the fade-out keeps the last
        // colour; a negative group colour falls back to green.
        if (talking) {
            c.voiceWhisper = (vflags & 2) != 0;
            int gc = VoiceState.groupColor(id);
            c.voiceCol = gc >= 0 ? gc : VOICE_GREEN;
            // Example: with dt 0.05 the fade rises by 0.5 per frame while talking and falls by 0.2
            // once silent.
            c.voice = Math.min(1.0F, c.voice + dt / VOICE_IN_SECONDS);
        } else {
            c.voice = Math.max(0.0F, c.voice - dt / VOICE_OUT_SECONDS);
        }
        // The draw helpers read these statics instead of taking parameters, so they hold only the
        // plate being drawn now.
        vAmt = c.voice;
        vCol = c.voiceCol;
        vWhisper = c.voiceWhisper;
        vIcon = vicon;
        vSeed = c.voiceSeed;

        zAlone = alone;
        // A lone plate with no pastille code has nothing to show.
        if (alone && vIcon == -1) return;
        zAfk = pv == null && AfkClient.isAfk(id);
        zId = id;
        zRole = false;

        PoseStack poseStack = event.getPoseStack();
        // The atlas text render type is handed to PlateBuffers.keepSorted once, on the first plate
        // drawn.
        if (!sortRegistered) {
            sortRegistered = true;
            PlateBuffers.keepSorted(RenderType.text(ATLAS));
        }
        MultiBufferSource buffers = PlateBuffers.pick(event.getMultiBufferSource());
        int light = event.getPackedLight();
        // Block light is raised to at least 13 so plates are lit that much in dark places; sky
        // light is kept.
        light = LightTexture.pack(Math.max(LightTexture.block(light), 13), LightTexture.sky(light));

        poseStack.pushPose();
        // Moves to the tag anchor, turns to face the camera, then scales with Y flipped so text
        // units run down the screen; at size 1 one unit is 0.025 blocks and a full plate is 0.625
        // blocks tall.
        poseStack.translate(attach.x, attach.y + 0.5D * size, attach.z);
        poseStack.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        float s = 0.025F * size * shrink;
        poseStack.scale(s, -s, s);
        Matrix4f m = poseStack.last().pose();
        // An IllegalStateException abandons this plate; finally pops the pose in every case so the
        // stack stays balanced.
        try {
            if (zAlone) {
                pastille(mc, m, buffers, VoicePastille.alone(), alpha, 1.0F, light);
            } else if (drawTier == TIER_FAR) {
                drawFarName(font, c, m, buffers, light, alpha);
            } else {
                boolean full = drawTier == TIER_FULL;
                // A preview's glow flag overrides the stored one.
                boolean glowOn = (pv != null && pv.glow != null) ? pv.glow : ClientRankData.getPlayerGlow(id);
                int cosmeticPhase = ClientRankData.cosmeticPhaseOfPlayer(id);
                int halo = -1;
                // The halo needs 24 blocks or less, glow enabled, and cosmetic phase 3 or above
                // unless previewing.
                if (dist <= HALO_MAX && glowOn && (cosmeticPhase >= 3 || pv != null)) {
                    int auraC = (pv != null && pv.aura >= 0) ? pv.aura : ClientRankData.getPlayerAura(id);
                    // A negative aura falls back to the role colour before resolveRainbow maps it.
                    halo = ClientRankData.resolveRainbow(auraC >= 0 ? auraC : c.roleColor);
                }
                // AFK plates are dimmed further: a fully compact AFK plate is at 0.6 × 0.72 =
                // 0.432 brightness.
                drawPlate(font, c, full, m, buffers, light, alpha, zAfk ? bright * 0.72F : bright, halo);
                // Only non-preview plates are recorded, at most 128 per frame; plates past that
                // keep their last compactTarget.
                if (pv == null && recCount < REC_MAX) {
                    // Passes the distance tier rather than drawTier, so a plate already compacting
                    // still counts as a full-plate candidate.
                    record(mc, c, tier == TIER_FULL, dist, px + attach.x, anchorY, pz + attach.z, size);
                }
            }
        } catch (IllegalStateException e) {
            return;
        } finally {
            poseStack.popPose();
        }
    }

    /**
     * Follows the vanilla name-tag rules: nothing when names are hidden, for the camera entity or
     * for an entity with passengers; otherwise team visibility decides.
     */
    private static boolean vanillaShowsName(Minecraft mc, Player player) {
        if (!Minecraft.renderNames()) return false;
        if (player == mc.getCameraEntity() || player.isVehicle()) return false;
        LocalPlayer me = mc.player;
        if (me == null) return false;
        boolean visible = !player.isInvisibleTo(me);
        if (player == me) return visible;
        Team team = player.getTeam();
        Team myTeam = me.getTeam();
        if (team == null) return visible;
        return switch (team.getNameTagVisibility()) {
            case NEVER -> false;
            case HIDE_FOR_OTHER_TEAMS -> myTeam == null ? visible
                    : (team.isAlliedTo(myTeam) && (team.canSeeFriendlyInvisibles() || visible));
            // Shown only to viewers of a non-allied team, and only when visible.
            case HIDE_FOR_OWN_TEAM -> myTeam == null ? visible : (!team.isAlliedTo(myTeam) && visible);
            default -> visible;
        };
    }

    /**
     * True when the global checks pass and the player is visible but has a team, so the name was
     * hidden by the team's visibility rule.
     */
    private static boolean hiddenByTeamOnly(Minecraft mc, Player player) {
        LocalPlayer me = mc.player;
        if (me == null || player == me) return false;
        if (!Minecraft.renderNames() || player == mc.getCameraEntity() || player.isVehicle()) return false;
        return player.getTeam() != null && !player.isInvisibleTo(me);
    }

    /**
     * r is {x1, y1, x2, y2} in plate units; the sprite comes from the GUI sprite atlas, so its own
     * render type is requested, and a code with no sprite draws nothing.
     */
    private static void pastille(Minecraft mc, Matrix4f m, MultiBufferSource buffers,
            float[] r, float alpha, float bright, int light) {
        ResourceLocation rl = VoicePastille.sprite(vIcon);
        if (rl == null) return;
        TextureAtlasSprite sp = mc.getGuiSprites().getSprite(rl);
        quad(buffers.getBuffer(RenderType.text(sp.atlasLocation())), m,
                r[0], r[1], r[2], r[3], Z_PASTILLE,
                sp.getU0(), sp.getV0(), sp.getU1(), sp.getV1(),
                col(0xFFFFFF, alpha, bright), light);
    }

    /**
     * Two rays from the camera, first to the eyes and then to the plate anchor; either one
     * reaching its end counts as visible.
     */
    private static boolean hasLineOfSight(Minecraft mc, Player player, double ax, double ay, double az) {
        Vec3 from = mc.gameRenderer.getMainCamera().getPosition();
        if (clear(mc, from, player.getEyePosition())) return true;
        return clear(mc, from, new Vec3(ax, ay, az));
    }

    /**
     * Uses visual block shapes and ignores fluids; MISS means nothing blocked the ray.
     */
    private static boolean clear(Minecraft mc, Vec3 from, Vec3 to) {
        return mc.level.clip(new ClipContext(from, to, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, CollisionContext.empty())).getType() == HitResult.Type.MISS;
    }

    /**
     * Sleeping players use their scale, others their width relative to the default 0.6.
     */
    private static float sizeFactor(Player player) {
        float scale = player.getPose() == Pose.SLEEPING ? player.getScale() : (player.getBbWidth() / 0.6F);
        // The negated test also catches NaN, which falls back to 1.
        if (!(scale > 0.0F)) scale = 1.0F;
        // Square root, then clamp: width 2.4 gives scale 4, root 2, clamped to 1.6; width 0.3
        // gives about 0.71.
        return Mth.clamp((float) Math.sqrt(scale), 0.6F, 1.6F);
    }

    // Stores the plate's screen-space box (divided by view depth) for the declutter pass.
    private static void record(Minecraft mc, Cached c, boolean full, double dist,
            double ax, double ay, double az, float size) {
        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 cp = cam.getPosition();
        Vector3f look = cam.getLookVector();
        Vector3f up = cam.getUpVector();
        Vector3f left = cam.getLeftVector();
        // k is world blocks per plate text unit, the same scale render applies before compaction.
        float k = 0.025F * size;
        int h = full ? H_FULL : H_MID;
        int top = full ? TOP_FULL : TOP_MID;
        // A newcomer or AFK tab adds 10 units above the plate, so both height and top grow.
        int rib = (c.newcomer || zAfk) ? RIB_H : 0;
        h += rib;
        top -= rib;
        // World height of the box centre: a full plate without tab has top -13 and height 25, a
        // centre at -0.5 units, so cy = ay + 0.5 × k because the Y axis is flipped.
        double cy = ay - (top + (double) h / 2) * k;
        double vx = ax - cp.x;
        double vy = cy - cp.y;
        double vz = az - cp.z;
        double z = vx * look.x() + vy * look.y() + vz * look.z();
        // Plates behind the camera or within 0.1 blocks of its plane are skipped, keeping the
        // division by depth safe.
        if (z < 0.1) return;
        int i = recCount++;
        recC[i] = c;
        recD[i] = (float) dist;
        recFull[i] = full;
        // Offsets divided by depth put all plates on one screen-like plane; X is negated along the
        // left vector so positive means right.
        recX[i] = (float) (-(vx * left.x() + vy * left.y() + vz * left.z()) / z);
        recY[i] = (float) ((vx * up.x() + vy * up.y() + vz * up.z()) / z);
        // Half extents at full size, using the role widths when zRole is set; the next two use the
        // one-line width at 80% for the compact box.
        recHW[i] = (float) (((full ? (zRole ? c.wFullR : c.wFull) : (zRole ? c.wMidR : c.wMid)) * 0.5) * k / z);
        recHH[i] = (float) ((h * 0.5) * k / z);
        recHW1[i] = (float) (((zRole ? c.wMidR : c.wMid) * 0.5) * k * COMPACT_SCALE / z);
        recHH1[i] = (float) (((H_MID + rib) * 0.5) * k * COMPACT_SCALE / z);
    }

    // Nearest plates first; a plate too covered by nearer ones, or beyond the full-plate budget, turns compact.
    private static void resolveDeclutter() {
        // Resetting recCount here lets the coming frame record from slot 0.
        int n = recCount;
        recCount = 0;
        if (n == 0) return;
        // Insertion sort by distance, nearest first; equal distances keep recording order, and n
        // is at most 128.
        for (int i = 0; i < n; i++) order[i] = i;
        for (int i = 1; i < n; i++) {
            int v = order[i];
            int j = i - 1;
            while (j >= 0 && recD[order[j]] > recD[v]) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = v;
        }
        int accepted = 0;
        int fullCount = 0;
        // Greedy pass: coverage sums overlaps with every box placed so far, overlapping parts
        // counted more than once, so covered can exceed area.
        for (int oi = 0; oi < n; oi++) {
            int i = order[oi];
            float x1 = recX[i] - recHW[i];
            float x2 = recX[i] + recHW[i];
            float y1 = recY[i] - recHH[i];
            float y2 = recY[i] + recHH[i];
            // The floor keeps the ratio finite for zero-size boxes.
            float area = Math.max(1e-6F, (x2 - x1) * (y2 - y1));
            float covered = 0.0F;
            for (int ai = 0; ai < accepted; ai++) {
                float ox = Math.min(x2, accX2[ai]) - Math.max(x1, accX1[ai]);
                float oy = Math.min(y2, accY2[ai]) - Math.max(y1, accY1[ai]);
                if (ox > 0.0F && oy > 0.0F) covered += ox * oy;
            }
            // Example: a box of area 100 overlapped by 45 gives 0.45 > 0.40 and turns compact; a
            // seventh unobstructed full plate also turns compact.
            boolean compact = (covered / area > COVER_LIMIT)
                    || (recFull[i] && fullCount >= MAX_FULL_PLATES);
            if (!compact && recFull[i]) fullCount++;
            recC[i].compactTarget = compact;
            // A compact plate takes up its smaller box for the plates behind it.
            if (compact) {
                accX1[accepted] = recX[i] - recHW1[i];
                accX2[accepted] = recX[i] + recHW1[i];
                accY1[accepted] = recY[i] - recHH1[i];
                accY2[accepted] = recY[i] + recHH1[i];
            } else {
                accX1[accepted] = x1;
                accX2[accepted] = x2;
                accY1[accepted] = y1;
                accY2[accepted] = y2;
            }
            accepted++;
            // Drops the reference so the array does not keep cache entries alive.
            recC[i] = null;
        }
    }

    /**
     * Layout from build and buildRole plus runtime state that render updates; the widths are in
     * text units.
     */
    private static final class Cached {
        long version;
        String name;
        FormattedCharSequence nameSeq;
        /**
         * One sequence per code point with its x offset from the start of the name.
         */
        FormattedCharSequence[] nameChars;
        float[] nameCharX;
        float nameW;
        boolean animated;
        int[] animColors;
        AnimSeq animSeq;
        FormattedCharSequence sub;
        float subW;
        FormattedCharSequence pillSeq;
        float pillW;
        float subLineW;
        int pillRgb;
        int pillTextRgb;
        int accent;
        int border;
        int roleColor;
        boolean staff;
        int[] leftIcon;
        int[] rightIcon;
        StaffRank roleRank;
        int roleShape = -1;
        ResourceLocation roleTex;
        int roleTexRgb = -1;
        int roleTexGen = -1;
        FormattedCharSequence leftGlyph;
        float leftGlyphW;
        int leftGlyphRgb;
        /**
         * innerW is the full-row content width (left icon, name, optional right icon and heart);
         * wMid and wFull are plate widths with padding.
         */
        int innerW;
        int wMid;
        int wFull;
        int phase;
        boolean newcomer;
        boolean married;
        FormattedCharSequence roleSeq;
        float roleW;
        int roleRgb;
        int roleExtra;
        /**
         * Widths with role text and laurel added, for plates drawn with zRole set.
         */
        int innerWR;
        int wMidR;
        int wFullR;
        int[] midIcon;
        int innerM;
        int wRow1;
        long roleVersion;
        int laurelRank;
        int laurelExtra;
        float laurelW;
        long laurelVersion;
        /**
         * MIN_VALUE forces a line-of-sight test on first use.
         */
        long losTick = Long.MIN_VALUE;
        boolean los = true;
        boolean compactTarget;
        float compact;
        long lastNanos;
        float voice;
        boolean voiceWhisper;
        int voiceCol = VOICE_GREEN;
        long voiceFrame = -1L;
        int voiceFlags;
        int voiceIcon = -1;
        float voiceSeed;
    }

    /**
     * Set once the atlas render type has been passed to PlateBuffers.keepSorted.
     */
    private static boolean sortRegistered;

    /**
     * Reads rank, cosmetic, persona and chapter data for one player; a non-null pv replaces the
     * stored cosmetic choices, and no roleSheet or laurel is read for a preview.
     */
    private static Cached build(Font font, UUID id, String name, GradeDefinition grade, long version, Preview pv) {
        Cached c = new Cached();
        c.version = version;
        // Low 10 bits of the UUID hash times 0.37, so the seed lies in 0..378.51; hash bits 100
        // give 37.0.
        c.voiceSeed = (id.hashCode() & 0x3FF) * 0.37F;
        c.name = name;
        c.phase = grade != null ? grade.phase() : 1;
        int gradeColor = grade != null ? grade.color() : 0xAAAAAA;
        int cosmeticPhase = ClientRankData.cosmeticPhaseOfPlayer(id);
        // An animated name also needs cosmetic phase 8 or above, unless previewing.
        c.animated = ((pv != null && pv.animated != null) ? pv.animated
                : ClientRankData.getPlayerAnimatedName(id)) && (pv != null || cosmeticPhase >= 8);
        c.animColors = (pv != null && pv.animColors != null) ? pv.animColors
                : ClientRankData.getPlayerAnimatedColors(id);
        c.animSeq = null;
        // accent is the palette colour at time 0 for animated names, otherwise the grade colour.
        c.accent = c.animated ? Cosmetics.animatedColor(0.0F, c.animColors) : gradeColor;
        c.nameSeq = Component.literal(name).getVisualOrderText();
        c.nameW = font.width(c.nameSeq);
        // Walks code points so surrogate pairs stay whole; "Zoé" gives three entries at x 0, w(Z)
        // and w(Z) + w(o).
        int len = name.codePointCount(0, name.length());
        c.nameChars = new FormattedCharSequence[len];
        c.nameCharX = new float[len];
        float x = 0.0F;
        for (int ci = 0, off = 0; off < name.length(); ci++) {
            int cp = name.codePointAt(off);
            String ch = new String(Character.toChars(cp));
            c.nameChars[ci] = FormattedCharSequence.forward(ch, Style.EMPTY);
            c.nameCharX[ci] = x;
            x += font.width(c.nameChars[ci]);
            off += Character.charCount(cp);
        }
        StaffRank staff = ClientRankData.getPlayerStaffRank(id);
        VipTier vip = ClientRankData.getPlayerVipTier(id);
        boolean hasRole = staff != StaffRank.NONE;
        c.staff = staff.isStaff();
        boolean roleIcon = hasRole || vip != VipTier.NONE;
        // Role colour prefers the staff rank, then the VIP tier, then the grade; staff plates get
        // the gold border.
        c.roleColor = hasRole ? staff.getColor() : (vip != VipTier.NONE ? vip.getColor() : gradeColor);
        c.border = c.staff ? 0xE2B23A : c.roleColor;

        RankGlyphs.Icon roleGlyph = RankGlyphs.staff(staff);
        c.roleRank = roleGlyph != null ? staff : null;
        c.roleShape = roleGlyph != null ? roleGlyph.roleShape() : -1;
        String glyph = null;
        int glyphRgb = 0;
        // A preview that picks a gem but no emblem skips the emblem lookup so the gem shows.
        boolean previewGem = pv != null && pv.gem != null && pv.emblem == null;
        Cosmetics.Emblem emb = previewGem ? null
                : Cosmetics.emblemById(pv != null && pv.emblem != null ? pv.emblem
                        : ClientRankData.getPlayerEmblem(id));
        // An emblem symbol wins and uses the accent colour; otherwise the gem's first code point
        // is used with the lightened grade colour.
        if (emb != null && !emb.symbol().isEmpty()) {
            glyph = emb.symbol();
            glyphRgb = c.accent;
        } else {
            Cosmetics.GemStyle gs = Cosmetics.gemById(pv != null && pv.gem != null
                    ? pv.gem : ClientRankData.getPlayerGem(id));
            if (gs != null && !gs.symbol().isEmpty()) {
                glyph = gs.symbol().substring(0, Character.charCount(gs.symbol().codePointAt(0)));
                glyphRgb = lighten(gradeColor, 0.20F);
            }
        }
        // Left slot: role or VIP icon first, then the emblem or gem glyph, then the phase icon.
        if (roleIcon) c.leftIcon = iconSprite(roleGlyph != null ? roleGlyph : RankGlyphs.vip(vip));
        else if (glyph != null) {
            c.leftGlyph = Component.literal(glyph).getVisualOrderText();
            c.leftGlyphW = font.width(c.leftGlyph);
            c.leftGlyphRgb = glyphRgb;
        } else c.leftIcon = iconSprite(RankGlyphs.phase(c.phase));

        // A right icon appears only for players with both a staff role and a VIP tier.
        c.rightIcon = (hasRole && vip != VipTier.NONE) ? iconSprite(RankGlyphs.vip(vip)) : null;

        // Example: name width 40.2 without right icon gives 9 + 3 + 41 = 53, so wRow1 is 61 after
        // padding.
        c.innerW = ICON_W + GAP + Mth.ceil(c.nameW)
                + (c.rightIcon != null ? GAP + c.rightIcon[2] : 0);
        c.married = ClientRankData.isPlayerMarried(id);
        if (c.married) {
            c.innerW += GAP + Mth.ceil(font.width(HEART));
        }
        // With a role icon the one-line layout also shows the phase icon next to it.
        c.midIcon = roleIcon ? iconSprite(RankGlyphs.phase(c.phase)) : null;
        c.innerM = ICON_W + GAP + (c.midIcon != null ? ICON_W + GAP : 0) + Mth.ceil(c.nameW);
        c.wRow1 = c.innerW + 2 * PAD;
        c.wMid = c.innerM + 2 * PAD;

        c.newcomer = ClientRankData.isPlayerNewcomer(id);
        // The newcomer ribbon can be wider than the name row, so both widths grow to fit it.
        if (c.newcomer) {
            c.wMid = Math.max(c.wMid, ribbonW(font) + 2 * PAD);
            c.wRow1 = Math.max(c.wRow1, ribbonW(font) + 2 * PAD);
        }

        // Second line: village icon, laurel, reputation glyph, then phase icon and grade name; it
        // is kept only when a grade or reputation exists.
        MutableComponent sub = Component.empty();
        PersonaClient.Sheet roleSheet = pv == null ? PersonaClient.roleOf(id) : null;
        RankGlyphs.Icon villageIcon = (roleSheet != null && roleSheet.role != null) ? RankGlyphs.village(roleSheet.role.id()) : null;
        RankGlyphs.Icon laurelIcon = pv == null ? RankGlyphs.laurel(ChapterClient.laurelRank(id)) : null;
        if (villageIcon != null) sub.append(RankGlyphs.component(villageIcon)).append(Component.literal(" "));
        if (laurelIcon != null) sub.append(RankGlyphs.component(laurelIcon)).append(Component.literal(" "));
        int repValue = ClientRankData.getPlayerReputation(id);
        Reputation.Tier rep = Reputation.tier(repValue);
        if (rep != null) {
            sub.append(RankGlyphs.component(RankGlyphs.reputation(repValue)));
            if (grade != null) sub.append(Component.literal(" "));
        }
        if (grade != null) {
            Style gradeStyle = Style.EMPTY.withColor(TextColor.fromRgb(lighten(gradeColor, 0.20F)));
            if (roleIcon) {
                sub.append(RankGlyphs.component(RankGlyphs.phase(c.phase)));
                sub.append(Component.literal(" ").withStyle(gradeStyle));
            }
            sub.append(Component.literal(grade.displayName()).withStyle(gradeStyle));
        }
        if (grade != null || rep != null) {
            c.sub = sub.getVisualOrderText();
            c.subW = font.width(c.sub) * SUB_SCALE;
        }

        pill(font, c, staff);

        // Full width is the widest of the name row and the second line plus 14.
        c.wFull = (c.sub != null) ? Math.max(c.wRow1, Mth.ceil(c.subLineW) + 14) : c.wRow1;
        buildRole(font, c, id);
        return c;
    }

    /**
     * Stores the role and laurel versions render compares, and roleExtra as role text plus laurel,
     * each followed by a gap.
     */
    private static void buildRole(Font font, Cached c, UUID id) {
        c.roleVersion = PersonaClient.roleVersion();
        PersonaClient.Sheet rs = PersonaClient.roleOf(id);
        if (rs != null && rs.role != null) {
            c.roleSeq = rs.roleSeq;
            c.roleW = font.width(rs.roleSeq);
            c.roleRgb = rs.role.color();
            c.roleExtra = Mth.ceil(c.roleW) + GAP;
        }
        c.laurelVersion = ChapterClient.laurelVersion();
        c.laurelRank = ChapterClient.laurelRank(id);
        if (c.laurelRank > 0) {
            c.laurelW = font.width(ChapterClient.LAUREL_SEQ);
            c.laurelExtra = Mth.ceil(c.laurelW) + GAP;
            c.roleExtra += c.laurelExtra;
        }
        c.innerWR = c.innerW + c.roleExtra;
        c.wMidR = c.wMid;
        c.wFullR = c.sub != null ? Math.max(Math.max(c.wRow1, c.innerWR + 2 * PAD), Mth.ceil(c.subLineW) + 14)
                : Math.max(c.wRow1, c.innerWR + 2 * PAD);
    }

    /**
     * Clears pill text and width, then derives subLineW through RolePill.lineWidth; wFull and
     * wFullR read subLineW, so this runs before them.
     */
    private static void pill(Font font, Cached c, StaffRank staff) {
        c.pillSeq = null;
        c.pillW = 0.0F;
        c.subLineW = c.sub != null ? RolePill.lineWidth(c.subW, 0.0F) : 0.0F;
    }

    /**
     * Layers follow the Z constants back to front; vc is fetched again after text or other
     * textures, since a consumer taken earlier may not stay valid once the source hands out
     * another render type.
     */
    private static void drawPlate(Font font, Cached c, boolean full, Matrix4f m,
            MultiBufferSource buffers, int light, float alpha, float bright, int halo) {
        boolean twoLines = full && c.sub != null;
        boolean showRole = zRole && full;
        // The voice slot shows while speaking, and when silent for codes 5 and 2; it adds 12 units
        // left of the row.
        boolean vMuted = vAmt <= 0.0F && vIcon == 5;
        boolean vOffOld = vAmt <= 0.0F && vIcon == 2;
        boolean slotVoice = vAmt > 0.0F || vMuted || vOffOld;
        int lExtra = slotVoice ? ICON_W + GAP : 0;
        // Width is the larger of the precomputed plate width and the live row with the voice slot;
        // the AFK tab may widen it further.
        int rowW = !full ? c.innerM : (showRole ? c.innerWR : c.innerW);
        int w = Math.max(
                twoLines ? (showRole ? c.wFullR : c.wFull) : (full ? (showRole ? c.wFullR : c.wRow1) : c.wMid),
                lExtra + rowW + 2 * PAD);
        int afkMin = zAfk ? afkMinutes() : 0;
        if (zAfk) {
            w = Math.max(w, afkTabW(font, afkMin) + 2 * PAD);
        }
        int h = twoLines ? H_FULL : H_MID;
        // The plate is centred on x = 0.
        float x0 = -w / 2.0F;
        float y0 = twoLines ? TOP_FULL : TOP_MID;

        VertexConsumer vc = buffers.getBuffer(RenderType.text(ATLAS));
        long now = System.currentTimeMillis();
        float va = vAmt, wmul = vWhisper ? 0.55F : 1.0F;

        float vpulse = va > 0.0F ? voicePulse(now) : 0.0F;
        float glow = 0.0F;
        int glowCol = 0;
        if (halo >= 0) {
            // Halo pulse runs at 0.004 rad per ms, about 1.57 s a cycle; phase 7 gives 0.84 times
            // a pulse between 0.1 and 1.0.
            float pulse = 0.55F + 0.45F * (float) Math.sin(now * 0.004D);
            glow = Math.min(1.0F, 0.6F + Math.max(0, c.phase - 3) * 0.06F) * pulse;
            glowCol = halo;
        }
        // Speaking blends the halo out and the voice glow in; whispering scales the voice glow by
        // 0.55.
        if (va > 0.0F) {
            float vg = va * (0.4F + 0.6F * vpulse) * wmul;
            glowCol = halo >= 0 ? lerpRgb(halo, vCol, va) : vCol;
            glow = glow * (1.0F - va) + vg;
        }
        if (glow > 0.004F) {
            float strength = glow * alpha;
            // Three rings outside the plate, the outermost faintest (0.08, 0.16, 0.30), drawn
            // behind everything at Z_HALO.
            for (int i = 3; i >= 1; i--) {
                float a = strength * (i == 1 ? 0.30F : (i == 2 ? 0.16F : 0.08F));
                solid(vc, m, x0 - 1 - i, y0 - 1 - i, x0 + w + 1 + i, y0 + h + 1 + i,
                        Z_HALO, col(glowCol, a, bright), light);
            }
        }
        // The border leans toward the voice colour by up to 85% at the peak of the pulse.
        int border = va > 0.0F ? lerpRgb(c.border, vCol, va * (0.35F + 0.50F * vpulse)) : c.border;
        // Dark one-unit outline, border, slate inset by one unit, then a top highlight and a
        // bottom shadow line.
        solid(vc, m, x0 - 1, y0 - 1, x0 + w + 1, y0 + h + 1, Z_OUTER, col(0x07080B, alpha, bright), light);
        solid(vc, m, x0, y0, x0 + w, y0 + h, Z_BORDER, col(border, alpha, bright), light);
        sprite(vc, m, S_SLATE, x0 + 1, y0 + 1, x0 + w - 1, y0 + h - 1, Z_SLATE, col(0xFFFFFF, alpha, bright), light);
        solid(vc, m, x0 + 1, y0 + 1, x0 + w - 1, y0 + 2, Z_SHADE, col(0x3D4553, alpha, bright), light);
        solid(vc, m, x0 + 1, y0 + h - 2, x0 + w - 1, y0 + h - 1, Z_SHADE, col(0x111419, alpha, bright), light);

        // Staff trim: role-coloured half-unit lines top and bottom, gold L corners 4 units long,
        // and studs on both sides at mid height.
        if (c.staff) {
            int role = col(c.roleColor, alpha, bright);
            int gold = col(0xFFD966, alpha, bright);
            solid(vc, m, x0 + 1, y0 + 1, x0 + w - 1, y0 + 1.5F, Z_TRIM, role, light);
            solid(vc, m, x0 + 1, y0 + h - 1.5F, x0 + w - 1, y0 + h - 1, Z_TRIM, role, light);
            float l = x0 - 1, r = x0 + w + 1, t = y0 - 1, b = y0 + h + 1;
            solid(vc, m, l, t, l + 4, t + 1, Z_TRIM, gold, light);
            solid(vc, m, l, t, l + 1, t + 4, Z_TRIM, gold, light);
            solid(vc, m, r - 4, t, r, t + 1, Z_TRIM, gold, light);
            solid(vc, m, r - 1, t, r, t + 4, Z_TRIM, gold, light);
            solid(vc, m, l, b - 1, l + 4, b, Z_TRIM, gold, light);
            solid(vc, m, l, b - 4, l + 1, b, Z_TRIM, gold, light);
            solid(vc, m, r - 4, b - 1, r, b, Z_TRIM, gold, light);
            solid(vc, m, r - 1, b - 4, r, b, Z_TRIM, gold, light);
            int white = col(0xFFFFFF, alpha, bright);
            float sy = y0 + h / 2.0F - 2.5F;
            sprite(vc, m, S_STUD, x0 - 3, sy, x0, sy + 5, Z_TRIM, white, light);
            sprite(vc, m, S_STUD, x0 + w, sy, x0 + w + 3, sy + 5, Z_TRIM, white, light);
        }

        // Four 1 by 1 rivets inset 1.5 units from the corners.
        int rivet = col(0xFFFFFF, alpha, bright);
        sprite(vc, m, S_RIVET, x0 + 1.5F, y0 + 1.5F, x0 + 2.5F, y0 + 2.5F, Z_RIVET, rivet, light);
        sprite(vc, m, S_RIVET, x0 + w - 2.5F, y0 + 1.5F, x0 + w - 1.5F, y0 + 2.5F, Z_RIVET, rivet, light);
        sprite(vc, m, S_RIVET, x0 + 1.5F, y0 + h - 2.5F, x0 + 2.5F, y0 + h - 1.5F, Z_RIVET, rivet, light);
        sprite(vc, m, S_RIVET, x0 + w - 2.5F, y0 + h - 2.5F, x0 + w - 1.5F, y0 + h - 1.5F, Z_RIVET, rivet, light);

        // The AFK tab takes precedence over the newcomer ribbon; both sit on the plate's top edge.
        if (zAfk) {
            drawAfkTab(font, vc, m, y0 - 1.0F, buffers, light, alpha, bright, afkMin);
            vc = buffers.getBuffer(RenderType.text(ATLAS));
        } else if (c.newcomer) {
            drawNewcomerTab(font, vc, m, y0 - 1.0F, buffers, light, alpha, bright);
            vc = buffers.getBuffer(RenderType.text(ATLAS));
        }

        // Divider and tinted slate for the second line, starting at H_MID below the plate top.
        if (twoLines) {
            solid(vc, m, x0 + 3, y0 + H_MID, x0 + w - 3, y0 + H_MID + 0.5F, Z_TRIM,
                    col(darken(c.roleColor, 0.20F), alpha, bright), light);
            sprite(vc, m, S_SLATE, x0 + 3, y0 + H_MID + 0.5F, x0 + w - 3, y0 + h - 2, Z_SUBBG,
                    col(SLATE_TINT, alpha, bright), light);
        }

        // The content row is centred: sx is the voice slot's left edge and ix the left icon's.
        float sx = -(lExtra + rowW) / 2.0F;
        float ix = sx + lExtra;
        int[] li = c.leftIcon;
        int iconCol = col(0xFFFFFF, alpha, bright);
        float badgeA = alpha;
        // The slot's alpha rises at twice the fade rate, so vAmt 0.25 already gives half alpha.
        if (slotVoice) drawVoiceSlot(vc, m, sx, y0, alpha * Math.min(1.0F, va * 2.0F), vMuted, vOffOld, alpha, bright, light, now);
        // Arcs appear only on full layouts, two when whispering and three otherwise; the left
        // copies swap u to mirror them.
        if (full && va > 0.0F) {
            float cy = y0 + h / 2.0F;
            float rx = x0 + w + 1, lx = x0 - 1;
            int n = vWhisper ? 2 : 3;
            for (int i = 0; i < n; i++) {
                int[] sa = S_ARC[i];
                // Each arc's wave lags the previous by 1.3 rad, and vSeed shifts the whole set per
                // player.
                float wave = 0.5F + 0.5F * (float) Math.sin(now * 0.009D - i * 1.3D + vSeed);
                float a = alpha * va * wmul * (0.30F + 0.70F * wave);
                int ac = col(i < 2 ? vCol : lighten(vCol, 0.30F), a, bright);
                float top = cy - sa[3] / 2.0F, bot = cy + sa[3] / 2.0F;
                float u1 = sa[0] * TXU, v1 = sa[1] * TXV;
                float u2 = (sa[0] + sa[2]) * TXU, v2 = (sa[1] + sa[3]) * TXV;
                quad(vc, m, rx + ARC_DX[i], top, rx + ARC_DX[i] + sa[2], bot, Z_OUTER, u1, v1, u2, v2, ac, light);
                quad(vc, m, lx - ARC_DX[i] - sa[2], top, lx - ARC_DX[i], bot, Z_OUTER, u2, v1, u1, v2, ac, light);
            }
        }
        if (badgeA > 0.004F) {
            float a = badgeA;
            // A role texture takes precedence over the atlas icon; its UVs use 16-unit columns in
            // a 128-wide texture, so shape 2 starts at u = 32/128.
            ResourceLocation roleTex = roleTexture(c);
            if (roleTex != null) {
                final float tu = 1.0F / 128.0F, tv = 32.0F / 1536.0F;
                float u1 = c.roleShape * 16 * tu;
                float v1 = 32.0F * tv;
                quad(buffers.getBuffer(RenderType.text(roleTex)), m,
                        ix, y0 + 2, ix + ICON_W, y0 + 2 + ICON_W, Z_ICON,
                        u1, v1, u1 + ICON_W * tu, v1 + ICON_W * tv,
                        col(0xFFFFFF, a, bright), light);
                vc = buffers.getBuffer(RenderType.text(ATLAS));
            } else if (li != null) {
                sprite(vc, m, li, ix, y0 + 2, ix + li[2], y0 + 2 + li[3], Z_ICON, col(0xFFFFFF, a, bright), light);
            } else if (c.leftGlyph != null) {
                text(font, c.leftGlyph, ix + (ICON_W - c.leftGlyphW) / 2.0F, y0 + 3, col(c.leftGlyphRgb, a, bright), m, buffers, light);
                vc = buffers.getBuffer(RenderType.text(ATLAS));
            }
        }

        // The name starts after the left icon; a right icon on full layouts or the phase icon on
        // one-line layouts goes first.
        float nx = ix + ICON_W + GAP;
        if (full && c.rightIcon != null) {
            int[] ri = c.rightIcon;
            sprite(vc, m, ri, nx, y0 + 2, nx + ri[2], y0 + 2 + ri[3], Z_ICON, iconCol, light);
            nx += ri[2] + GAP;
        } else if (!full && c.midIcon != null) {
            int[] gi = c.midIcon;
            sprite(vc, m, gi, nx, y0 + 2, nx + gi[2], y0 + 2 + gi[3], Z_ICON, iconCol, light);
            nx += ICON_W + GAP;
        }
        // Role text is centred inside its rounded-up width, and the laurel is placed at the end of
        // roleExtra.
        if (showRole) {
            if (c.roleSeq != null) {
                text(font, c.roleSeq, nx + (Mth.ceil(c.roleW) - c.roleW) / 2.0F, y0 + 3,
                        col(c.roleRgb, alpha, bright), m, buffers, light);
            }
            if (c.laurelRank > 0) {
                float lx = nx + c.roleExtra - c.laurelExtra + (Mth.ceil(c.laurelW) - c.laurelW) / 2.0F;
                text(font, ChapterClient.LAUREL_SEQ, lx, y0 + 3,
                        col(ChapterClient.LAUREL_RGB[c.laurelRank], alpha, bright), m, buffers, light);
            }
            vc = buffers.getBuffer(RenderType.text(ATLAS));
            nx += c.roleExtra;
        }
        // The heart sits one gap after the name's rounded width.
        if (full && c.married) {
            float hx = nx + Mth.ceil(c.nameW) + GAP;
            text(font, HEART, hx, y0 + 3, col(0xFFFFFF, alpha, bright), m, buffers, light);
        }

        drawName(font, c, nx, y0 + 3, m, buffers, light, alpha, bright, false);

        // Drawn through argb rather than col, so compaction does not dim the second line.
        if (twoLines) {
            float ty = y0 + H_MID + 2.5F;
            TMP.set(m).translate(RolePill.textX(c.subW, c.pillW), ty, 0.0F).scale(SUB_SCALE, SUB_SCALE, 1.0F);
            text(font, c.sub, 0, 0, argb(0xFFFFFF, alpha), TMP, buffers, light);
        }
    }

    // Minutes since the player went AFK, rounded up, between 1 and 999.
    private static int afkMinutes() {
        long since = AfkClient.afkSince(zId);
        // An unknown start counts as 1 minute.
        if (since == Long.MIN_VALUE) return 1;
        long ticks = Math.max(0L, GestureClock.now() - since);
        // Rounds up: 1300 ticks give (1300 + 1199) / 1200 = 2, and 0 ticks give 0, raised to 1.
        return (int) Math.min(999L, Math.max(1L, (ticks + 1199L) / 1200L));
    }

    private static final int AFK_FRAME = 0x8FA3C7;
    private static final int AFK_SLATE_TINT = 0x6F7E9A;
    private static final int AFK_TEXT = 0xDCE4F2;
    private static final int AFK_MIN_CAP = 999;
    private static final FormattedCharSequence AFK_TAB_WORD = FormattedCharSequence.forward("AFK", Style.EMPTY);
    /**
     * Caches indexed by minute; afkMinutes returns 1..999, inside the 1000 slots.
     */
    private static final FormattedCharSequence[] AFK_MIN = new FormattedCharSequence[AFK_MIN_CAP + 1];
    private static final FormattedCharSequence[] AFK_FAR = new FormattedCharSequence[AFK_MIN_CAP + 1];

    private static FormattedCharSequence afkMinSeq(int min) {
        FormattedCharSequence s = AFK_MIN[min];
        if (s == null) AFK_MIN[min] = s = FormattedCharSequence.forward(" · " + min + " min", Style.EMPTY);
        return s;
    }

    private static FormattedCharSequence afkFarSeq(int min) {
        FormattedCharSequence s = AFK_FAR[min];
        if (s == null) AFK_FAR[min] = s = FormattedCharSequence.forward("AFK " + min + " min", Style.EMPTY);
        return s;
    }

    /**
     * Text at 75% size plus 6 for the frame plus PAD; the AFK tab and the plate both use this
     * width.
     */
    private static int afkTabW(Font font, int min) {
        float tw = font.width(AFK_TAB_WORD) + font.width(afkMinSeq(min));
        return Mth.ceil(tw * RIB_SCALE) + 6 + PAD;
    }

    /**
     * Tab of height 10 whose bottom is at yb, layered like the plate; the word uses AFK_TEXT and
     * the minutes the frame colour right after it.
     */
    private static void drawAfkTab(Font font, VertexConsumer vc, Matrix4f m, float yb,
            MultiBufferSource buffers, int light, float alpha, float bright, int min) {
        float hw = afkTabW(font, min) / 2.0F;
        float yt = yb - RIB_H;
        solid(vc, m, -hw, yt, hw, yb, Z_OUTER, col(0x07080B, alpha, bright), light);
        solid(vc, m, -hw + 1, yt + 1, hw - 1, yb, Z_BORDER, col(AFK_FRAME, alpha, bright), light);
        sprite(vc, m, S_SLATE, -hw + 2, yt + 2, hw - 2, yb, Z_SLATE, col(AFK_SLATE_TINT, alpha, bright), light);
        solid(vc, m, -hw + 2, yt + 2, hw - 2, yt + 2.5F, Z_SHADE, col(darken(AFK_FRAME, 0.45F), alpha, bright), light);
        FormattedCharSequence time = afkMinSeq(min);
        float ww = font.width(AFK_TAB_WORD);
        float tw = ww + font.width(time);
        TMP.set(m).translate(-tw * RIB_SCALE / 2.0F, yt + 2.75F, 0.0F).scale(RIB_SCALE, RIB_SCALE, 1.0F);
        text(font, AFK_TAB_WORD, 0, 0, col(AFK_TEXT, alpha, bright), TMP, buffers, light);
        text(font, time, ww, 0, col(AFK_FRAME, alpha, bright), TMP, buffers, light);
    }

    private static void drawVoiceSlot(VertexConsumer vc, Matrix4f m, float x, float y0, float a,
            boolean muted, boolean off, float alpha, float bright, int light, long now) {
        // Code 5 while silent: the mic in MIC_MUTED_RGB with a nine-step diagonal running up and
        // right from (x + 0.5, y0 + 10).
        if (muted) {
            sprite(vc, m, S_MIC, x + 2, y0 + 2, x + 7, y0 + 11, Z_ICON, col(MIC_MUTED_RGB, alpha, bright), light);
            int red = col(0xF2F4F8, alpha, bright);
            for (int k = 0; k < 9; k++) {
                float px = x + 0.5F + k * 0.875F;
                float py = y0 + 10 - k;
                solid(vc, m, px, py, px + 0.875F, py + 1.0F, Z_PASTILLE, red, light);
            }
            return;
        }
        if (off) {
            sprite(vc, m, S_MIC_OFF, x + 1, y0 + 2, x + 8, y0 + 11, Z_ICON,
                    col(0xFFFFFF, alpha * 0.9F, bright), light);
            return;
        }
        // Speaking: a small mic plus two bars whose heights wave between 2 and 7 units.
        if (a <= 0.004F) return;
        sprite(vc, m, S_MIC, x, y0 + 2, x + 5, y0 + 11, Z_ICON,
                col(lighten(vCol, 0.10F), a, bright), light);
        float cy = y0 + 6.5F;
        for (int b = 0; b < 2; b++) {
            float lvl = Math.abs((float) Math.sin(now * 0.017D + b * 1.9D + vSeed))
                    * (0.55F + 0.45F * (float) Math.sin(now * 0.0053D + vSeed * 1.3D + b));
            // Example: lvl 0.6 gives 2 + 3 = 5 units, or 2.75 when whispering.
            float bh = (2.0F + 5.0F * Math.max(0.0F, lvl)) * (vWhisper ? 0.55F : 1.0F);
            float bx = x + 6 + b * 2;
            solid(vc, m, bx, cy - bh / 2, bx + 1, cy + bh / 2, Z_ICON,
                    col(b == 0 ? vCol : lighten(vCol, 0.35F), a * (vWhisper ? 0.75F : 1.0F), bright), light);
        }
    }

    /**
     * Ribbon text and its widths are measured lazily with the first font passed in; clear resets
     * them.
     */
    private static FormattedCharSequence ribStar;
    private static FormattedCharSequence ribWord;
    private static float ribStarW;
    private static float ribWordW;
    private static float ribSpaceW;

    private static void ribbonText(Font font) {
        if (ribStar != null) return;
        ribStar = FormattedCharSequence.forward("✦", Style.EMPTY);
        ribWord = FormattedCharSequence.forward("Nouveau", Style.EMPTY);
        ribStarW = font.width(ribStar);
        ribWordW = font.width(ribWord);
        ribSpaceW = font.width(" ");
    }

    private static float ribbonTextW(Font font) {
        ribbonText(font);
        // Layout is star, space, word, space, star.
        return 2 * ribStarW + 2 * ribSpaceW + ribWordW;
    }

    /**
     * Example: text width 60 gives 45 + 6 + 4 = 55 units.
     */
    private static int ribbonW(Font font) {
        return Mth.ceil(ribbonTextW(font) * RIB_SCALE) + 6 + PAD;
    }

    /**
     * Same tab layering as the AFK tab, in mint, with the word between two stars.
     */
    private static void drawNewcomerTab(Font font, VertexConsumer vc, Matrix4f m, float yb,
            MultiBufferSource buffers, int light, float alpha, float bright) {
        float hw = ribbonW(font) / 2.0F;
        float yt = yb - RIB_H;
        solid(vc, m, -hw, yt, hw, yb, Z_OUTER, col(0x07080B, alpha, bright), light);
        solid(vc, m, -hw + 1, yt + 1, hw - 1, yb, Z_BORDER, col(RIB_MINT, alpha, bright), light);
        sprite(vc, m, S_SLATE, -hw + 2, yt + 2, hw - 2, yb, Z_SLATE, col(RIB_SLATE_TINT, alpha, bright), light);
        solid(vc, m, -hw + 2, yt + 2, hw - 2, yt + 2.5F, Z_SHADE, col(darken(RIB_MINT, 0.45F), alpha, bright), light);
        float tw = ribbonTextW(font);
        TMP.set(m).translate(-tw * RIB_SCALE / 2.0F, yt + 2.75F, 0.0F).scale(RIB_SCALE, RIB_SCALE, 1.0F);
        int star = col(RIB_MINT, alpha, bright);
        int word = col(RIB_TEXT, alpha, bright);
        text(font, ribStar, 0, 0, star, TMP, buffers, light);
        text(font, ribWord, ribStarW + ribSpaceW, 0, word, TMP, buffers, light);
        text(font, ribStar, ribStarW + 2 * ribSpaceW + ribWordW, 0, star, TMP, buffers, light);
    }

    /**
     * Far layout: an outlined name with optional AFK text, or a mic on a dark silhouette left of
     * the name while speaking or for codes 5 and 2.
     */
    private static void drawFarName(Font font, Cached c, Matrix4f m, MultiBufferSource buffers,
            int light, float alpha) {
        boolean muted = vAmt <= 0.0F && vIcon == 5;
        boolean off = vAmt <= 0.0F && vIcon == 2;
        // Silent with neither code: plain outlined name centred at y -4.
        if (vAmt <= 0.0F && !muted && !off) {
            drawName(font, c, -c.nameW / 2.0F, -4, m, buffers, light, alpha, 1.0F, true);
            if (zAfk) {
                FormattedCharSequence afk = afkFarSeq(afkMinutes());
                outline4(font, afk, afk, c.nameW / 2.0F + 2, -4,
                        argb(ZZZ_RGB, alpha), argb(0x0A0B0E, 0.85F * alpha), m, buffers, light);
            }
            return;
        }
        // Centres the 7-unit mic plus the name.
        float xm = -(c.nameW + 7) / 2.0F;
        VertexConsumer vc = buffers.getBuffer(RenderType.text(ATLAS));
        boolean cross = muted || off;
        // Crossed icons use full alpha; the speaking icon pulses between 55% and 100% of alpha ×
        // vAmt.
        float ma = cross ? alpha
                : alpha * vAmt * (0.55F + 0.45F * voicePulse(System.currentTimeMillis())) * (vWhisper ? 0.6F : 1.0F);
        sprite(vc, m, S_MIC_SIL, xm - 1, -5.5F, xm + 6, 5.5F, Z_SLATE,
                argb(0x0A0B0E, 0.85F * (cross ? alpha : alpha * vAmt)), light);
        if (muted) {
            sprite(vc, m, S_MIC, xm, -4.5F, xm + 5, 4.5F, Z_ICON, argb(MIC_MUTED_RGB, ma), light);
            for (int k = 0; k < 9; k++) {
                float px = xm - 1.5F + k * 0.875F;
                float py = 3.5F - k;
                solid(vc, m, px, py, px + 0.875F, py + 1.0F, Z_PASTILLE, argb(0xF2F4F8, ma), light);
            }
        } else if (cross) {
            sprite(vc, m, S_MIC_OFF, xm - 1, -4.5F, xm + 6, 4.5F, Z_ICON, argb(0xFFFFFF, 0.9F * ma), light);
        } else {
            sprite(vc, m, S_MIC, xm, -4.5F, xm + 5, 4.5F, Z_ICON, argb(lighten(vCol, 0.10F), ma), light);
        }
        drawName(font, c, xm + 7, -4, m, buffers, light, alpha, 1.0F, true);
    }

    /**
     * A rectified fast sine times a slower wave between 0.2 and 1.0, offset by vSeed, clamped to
     * 0..1.
     */
    private static float voicePulse(long now) {
        float a = Math.abs((float) Math.sin(now * 0.0095D + vSeed));
        float b = 0.6F + 0.4F * (float) Math.sin(now * 0.0031D + vSeed * 2.0F);
        return Mth.clamp(a * b, 0.0F, 1.0F);
    }

    /**
     * Static names are white dimmed by bright; animated names colour each code point from a ring,
     * with the outline drawn from nameSeq so its shape matches the glyphs.
     */
    private static void drawName(Font font, Cached c, float x, float y, Matrix4f m,
            MultiBufferSource buffers, int light, float alpha, float bright, boolean outline) {
        int outlineCol = argb(0x0A0B0E, 0.85F * alpha);
        if (!c.animated) {
            int color = col(0xFFFFFF, alpha, bright);
            if (outline) {
                outline4(font, c.nameSeq, c.nameSeq, x, y, color, outlineCol, m, buffers, light);
            } else {
                text(font, c.nameSeq, x, y, color, m, buffers, light);
            }
            return;
        }
        AnimSeq seq = c.animSeq;
        // Rebuilt when the palette array is a different object, compared by reference.
        if (seq == null || seq.palette != c.animColors) {
            seq = c.animSeq = new AnimSeq(c.name, c.animColors);
        }
        seq.ring = ring(c.animColors, bright);
        // The ring turns once every 3 s: at 1500 ms into a cycle base is 30.
        seq.base = (int) ((System.currentTimeMillis() % 3000L) * RING / 3000L);
        int color = argb(0xFFFFFF, alpha);
        if (outline) {
            outline4(font, c.nameSeq, seq, x, y, color, outlineCol, m, buffers, light);
        } else {
            text(font, seq, x, y, color, m, buffers, light);
        }
    }

    /**
     * 60 colour steps; each character sits 3 steps after the previous one, so 20 characters cover
     * the whole ring.
     */
    private static final int RING = 60;
    private static final int RING_STEP = 3;
    private static final Map<String, Style[]> RINGS = new HashMap<>();

    // Precomputed colour cycle per palette and quantised brightness.
    private static Style[] ring(int[] palette, float bright) {
        // Brightness is quantised to 17 levels; the key joins the palette text and that level, and
        // the map is emptied once it holds over 256 entries.
        int bq = Math.round(Math.max(0, Math.min(1, bright)) * 16);
        String key = Arrays.toString(palette) + bq;
        Style[] r = RINGS.get(key);
        if (r == null) {
            if (RINGS.size() > 256) RINGS.clear();
            r = new Style[RING];
            for (int i = 0; i < RING; i++) {
                // Full alpha is used, then masked to RGB because TextColor takes no alpha.
                r[i] = Style.EMPTY.withColor(TextColor.fromRgb(
                        col(Cosmetics.animatedColor((float) i / RING, palette), 1.0F, bq / 16.0F) & 0xFFFFFF));
            }
            RINGS.put(key, r);
        }
        return r;
    }

    /**
     * Emits one code point at a time with a style from ring; drawName sets ring and base before
     * each draw.
     */
    static final class AnimSeq implements FormattedCharSequence {
        final int[] cps;
        final int[] palette;
        Style[] ring;
        int base;

        AnimSeq(String name, int[] palette) {
            this.cps = name.codePoints().toArray();
            this.palette = palette;
        }

        @Override
        public boolean accept(FormattedCharSink sink) {
            for (int k = 0; k < cps.length; k++) {
                // Stops as soon as the sink declines; k is the code point index, not the char
                // index.
                if (!sink.accept(k, ring[(base + k * RING_STEP) % RING], cps[k])) return false;
            }
            return true;
        }
    }

    /**
     * Four copies offset by one unit in the outline colour, then the coloured text on top with
     * polygon offset so it wins depth ties.
     */
    private static void outline4(Font font, FormattedCharSequence shape, FormattedCharSequence seq, float x, float y,
            int argb, int outlineArgb, Matrix4f m, MultiBufferSource buffers, int light) {
        font.drawInBatch(shape, x - 1, y, outlineArgb, false, m, buffers, Font.DisplayMode.NORMAL, 0, light);
        font.drawInBatch(shape, x + 1, y, outlineArgb, false, m, buffers, Font.DisplayMode.NORMAL, 0, light);
        font.drawInBatch(shape, x, y - 1, outlineArgb, false, m, buffers, Font.DisplayMode.NORMAL, 0, light);
        font.drawInBatch(shape, x, y + 1, outlineArgb, false, m, buffers, Font.DisplayMode.NORMAL, 0, light);
        font.drawInBatch(seq, x, y, argb, false, m, buffers, Font.DisplayMode.POLYGON_OFFSET, 0, light);
    }

    /**
     * Shared scratch matrices, overwritten on each use, so text drawing stays on the render
     * thread.
     */
    private static final Matrix4f TMP = new Matrix4f();
    private static final Matrix4f TEXT_M = new Matrix4f();

    private static void text(Font font, FormattedCharSequence seq, float x, float y, int argb,
            Matrix4f m, MultiBufferSource buffers, int light) {
        // Text goes to Z_TEXT, in front of every plate layer.
        TEXT_M.set(m).translate(0.0F, 0.0F, Z_TEXT);
        font.drawInBatch(seq, x, y, argb, false, TEXT_M, buffers,
                Font.DisplayMode.NORMAL, 0, light);
    }

    /**
     * Cached per plate and rebuilt when the rank colour or RoleIconTextures generation changes.
     */
    private static ResourceLocation roleTexture(Cached c) {
        if (c.roleShape < 0 || c.roleRank == null) return null;
        int rgb = c.roleRank.getColor();
        if (c.roleTex == null || c.roleTexRgb != rgb || c.roleTexGen != RoleIconTextures.generation()) {
            c.roleTex = RoleIconTextures.texture(rgb);
            c.roleTexRgb = rgb;
            c.roleTexGen = RoleIconTextures.generation();
        }
        return c.roleTex;
    }

    private static void solid(VertexConsumer vc, Matrix4f m, float x1, float y1, float x2, float y2, float z, int argb, int light) {
        // Stretches the atlas rectangle from (1, 1) to (3, 3) over the box, coloured by argb.
        quad(vc, m, x1, y1, x2, y2, z, 1 * TXU, 1 * TXV, 3 * TXU, 3 * TXV, argb, light);
    }

    private static void sprite(VertexConsumer vc, Matrix4f m, int[] s, float x1, float y1, float x2, float y2, float z, int argb, int light) {
        quad(vc, m, x1, y1, x2, y2, z, s[0] * TXU, s[1] * TXV, (s[0] + s[2]) * TXU, (s[1] + s[3]) * TXV, argb, light);
    }

    /**
     * Corners go (x1,y1), (x1,y2), (x2,y2), (x2,y1); passing u2 before u1 mirrors the sprite
     * horizontally.
     */
    private static void quad(VertexConsumer vc, Matrix4f m, float x1, float y1, float x2, float y2, float z, float u1, float v1, float u2, float v2, int argb, int light) {
        vc.addVertex(m, x1, y1, z).setColor(argb).setUv(u1, v1).setLight(light);
        vc.addVertex(m, x1, y2, z).setColor(argb).setUv(u1, v2).setLight(light);
        vc.addVertex(m, x2, y2, z).setColor(argb).setUv(u2, v2).setLight(light);
        vc.addVertex(m, x2, y1, z).setColor(argb).setUv(u2, v1).setLight(light);
    }

    /**
     * Tint of the second-line background.
     */
    private static final int SLATE_TINT = 0x8C93A0;

    // Depth layers of the plate, back to front.
    private static final float Z_HALO = -4.4F;
    private static final float Z_OUTER = -4.0F;
    private static final float Z_BORDER = -3.6F;
    private static final float Z_SLATE = -3.2F;
    private static final float Z_SHADE = -2.8F;
    private static final float Z_SUBBG = -2.4F;
    private static final float Z_TRIM = -2.0F;
    private static final float Z_RIVET = -1.6F;
    private static final float Z_ICON = -1.2F;
    private static final float Z_PASTILLE = -0.8F;
    /**
     * Layers are 0.4 units apart, with text in front at 0.
     */
    private static final float Z_TEXT = 0.0F;

    /**
     * Scales each channel by bright, truncating: 0xFFFFFF at 0.6 gives 0x999999.
     */
    private static int col(int rgb, float alpha, float bright) {
        int r = (int) (((rgb >> 16) & 0xFF) * bright);
        int g = (int) (((rgb >> 8) & 0xFF) * bright);
        int b = (int) ((rgb & 0xFF) * bright);
        return argb((r << 16) | (g << 8) | b, alpha);
    }

    private static int argb(int rgb, float alpha) {
        // Alpha rounds to nearest with a floor of 4: 0 gives 4, 0.5 gives 128.
        int a = Mth.clamp((int) (alpha * 255.0F + 0.5F), 4, 255);
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Moves each channel toward 255 by f: 0x808080 at 0.2 gives 0x999999.
     */
    private static int lighten(int rgb, float f) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        return ((int) (r + (255 - r) * f) << 16) | ((int) (g + (255 - g) * f) << 8) | (int) (b + (255 - b) * f);
    }

    private static int lerpRgb(int c1, int c2, float t) {
        // t is clamped, so the result lies between the two colours.
        t = Mth.clamp(t, 0.0F, 1.0F);
        int r = (int) (((c1 >> 16) & 0xFF) + (((c2 >> 16) & 0xFF) - ((c1 >> 16) & 0xFF)) * t);
        int g = (int) (((c1 >> 8) & 0xFF) + (((c2 >> 8) & 0xFF) - ((c1 >> 8) & 0xFF)) * t);
        int b = (int) ((c1 & 0xFF) + ((c2 & 0xFF) - (c1 & 0xFF)) * t);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Scales channels by 1 - f: 0x7FE0A0 at 0.45 gives 0x457B58.
     */
    private static int darken(int rgb, float f) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        return ((int) (r * (1 - f)) << 16) | ((int) (g * (1 - f)) << 8) | (int) (b * (1 - f));
    }

}
