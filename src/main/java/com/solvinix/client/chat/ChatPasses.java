package com.solvinix.client.chat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.client.compat.IrisState;
import com.solvinix.client.loot.LootChatIcons;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.GuiMessageTag;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

import org.joml.Matrix4f;

/** Batches chat rendering into two passes: all backgrounds fill in one managed pass,
 * then all text draws into a single shared buffer source. Callbacks record arguments
 * in parallel arrays, and lines the styler does not handle fall back to vanilla. */
public final class ChatPasses {
    /**
     * The packed light passed to every chat text draw.
     */
    private static final int FULL_BRIGHT = 15728880;
    private static boolean active;
    private static GuiGraphics gfx;
    private static List<GuiMessage.Line> lines;
    private static int scrollPos, shown, hoverEnd;
    private static boolean focused;

    private static int fillCount;
    /**
     * Five ints per fill: x1, y1, x2, y2, color.
     */
    private static int[] fillArgs = new int[32 * 5];
    private static GuiMessage.Line[] fillLine = new GuiMessage.Line[32];
    private static Operation<?>[] fillOp = new Operation[32];

    private static int textCount;
    private static Font[] textFont = new Font[32];
    private static FormattedCharSequence[] textSeq = new FormattedCharSequence[32];
    /**
     * Three ints per text run: x, y, color.
     */
    private static int[] textArgs = new int[32 * 3];

    private static Operation<?> iconOp;
    private static Object iconSelf;
    private static GuiMessageTag.Icon icon;
    private static int iconLeft, iconBottom;

    private static final Runnable FILL_PASS = ChatPasses::fillPass;
    private static final TextBatch TEXT = new TextBatch();
    private static final TextCache CACHE = new TextCache();

    private ChatPasses() {}

    /** Arms the batcher for {@code g}; returns false (vanilla path) when it is not the
     * screen buffer source. */
    public static boolean begin(GuiGraphics g, List<GuiMessage.Line> trimmed, int scroll, int perPage, int hover, boolean isFocused) {
        reset();
        // Recorded before the active check and left alone by reset, so hoveredMessageText still
        // answers on the vanilla path and after flush.
        lastLines = trimmed;
        lastHoverEnd = hover;
        // Batching is only armed for the main screen buffer source. Any other source returns false
        // and draws the vanilla way.
        active = g.bufferSource() == Minecraft.getInstance().renderBuffers().bufferSource();
        if (!active) return false;
        gfx = g;
        lines = trimmed;
        scrollPos = scroll;
        shown = perPage;
        hoverEnd = hover;
        focused = isFocused;
        return true;
    }

    public static boolean active() {
        return active;
    }

    private static int lastHoverEnd = -1;
    private static List<GuiMessage.Line> lastLines;

    /** The plain text of the visible message the cursor points at, up to 256 characters. */
    public static String hoveredMessageText() {
        var l = lastLines;
        int end = lastHoverEnd;
        // An empty string means there is nothing to read: no lines yet, nothing hovered (-1), or a
        // stale index.
        if (l == null || end < 0 || end >= l.size()) return "";
        int first = end;
        while (first + 1 < l.size() && !l.get(first + 1).endOfEntry()) first++;
        StringBuilder sb = new StringBuilder();
        for (int i = first; i >= end; i--)
            l.get(i).content().accept((pos, style, cp) -> {
                if (!Character.isISOControl(cp) && Character.getType(cp) != Character.PRIVATE_USE) sb.appendCodePoint(cp);
                // Returning false stops this line's visit once 256 characters are collected.
                return sb.length() < 256;
            });
        return sb.toString().trim();
    }

    public static void fill(GuiMessage.Line line, int x1, int y1, int x2, int y2, int color, Operation<Void> op) {
        // All three parallel arrays double together, so one count indexes them all. For example,
        // 32 entries become 64 and fillArgs goes from 160 to 320 ints.
        if (fillCount == fillLine.length) {
            fillLine = Arrays.copyOf(fillLine, fillCount * 2);
            fillOp = Arrays.copyOf(fillOp, fillCount * 2);
            fillArgs = Arrays.copyOf(fillArgs, fillCount * 2 * 5);
        }
        fillLine[fillCount] = line;
        fillOp[fillCount] = op;
        int a = fillCount * 5;
        fillArgs[a] = x1;
        fillArgs[a + 1] = y1;
        fillArgs[a + 2] = x2;
        fillArgs[a + 3] = y2;
        fillArgs[a + 4] = color;
        fillCount++;
    }

    public static void tagIcon(Object self, int left, int bottom, GuiMessageTag.Icon tagIcon, Operation<Void> op) {
        if (iconOp != null) drawTagIcon(); // defensive: stay in call order if two ever overlap
        iconSelf = self;
        iconLeft = left;
        iconBottom = bottom;
        icon = tagIcon;
        iconOp = op;
    }

    public static void text(Font font, FormattedCharSequence seq, int x, int y, int color) {
        if (textCount == textSeq.length) {
            textFont = Arrays.copyOf(textFont, textCount * 2);
            textSeq = Arrays.copyOf(textSeq, textCount * 2);
            textArgs = Arrays.copyOf(textArgs, textCount * 2 * 3);
        }
        textFont[textCount] = font;
        textSeq[textCount] = seq;
        int a = textCount * 3;
        textArgs[a] = x;
        textArgs[a + 1] = y;
        textArgs[a + 2] = color;
        textCount++;
    }

    /** Draws the batched passes: backgrounds first, then the tag icon, then line decor,
     * text and loot icons over everything. */
    public static void flush() {
        if (!active) return;
        var g = gfx;
        try {
            // drawManaged flushes once after the runnable, so every background shares a single
            // flush.
            if (fillCount > 0) g.drawManaged(FILL_PASS);
            if (iconOp != null) drawTagIcon(); // queued before any text anyway

            if (textCount > 0) {
                g.pose().pushPose();
                // Text is recorded in one shared buffer source that is drawn once at the end, so
                // the z 50 offset is applied to the whole pass through the pose.
                g.pose().translate(0, 0, 50); // chat text draws at z 50
                for (int i = 0; i < textCount; i++) {
                    int a = i * 3;
                    // Decor goes down before the text so it sits beneath it.
                    ChatStyle.drawLineDecor(g, textFont[i], textSeq[i], textArgs[a], textArgs[a + 1], textArgs[a + 2]);
                }
                Matrix4f pose = g.pose().last().pose();
                // A static frame repeats text unchanged, so replay the prior geometry when
                // the whole pass matches. Anything that differs falls through to the rebuild.
                if (!CACHE.draw(pose)) {
                    // early is sticky inside TextBatch, so it is cleared before each rebuild.
                    TEXT.early = false;
                    for (int i = 0; i < textCount; i++) {
                        int a = i * 3;
                        textFont[i].drawInBatch(textSeq[i], textArgs[a], textArgs[a + 1], textArgs[a + 2],
                                true, pose, TEXT, Font.DisplayMode.NORMAL, 0, FULL_BRIGHT);
                    }
                    // Only clean animation-free batches freeze for reuse: an early flush
                    // ordered geometry by layer not recorded order, and obfuscated runs'
                    // glyph swaps have no change signal in the sequence.
                    boolean keep = !TEXT.early && CACHE.store(pose);
                    if (!keep) CACHE.invalidate();
                    // Passing the cache records each layer's upload for replay on the next frame.
                    TEXT.endBatch(keep ? CACHE : null);
                }
                for (int i = 0; i < textCount; i++) {
                    int a = i * 3;
                    // Loot icons draw after the text, on top of it.
                    LootChatIcons.draw(g, textFont[i], textSeq[i], textArgs[a], textArgs[a + 1], textArgs[a + 2]);
                }
                g.pose().popPose();
            }
        } finally {
            TEXT.endBatch(); // safety net: draws anything still pending
            // Runs even if a draw throws, so no recorded arguments leak into the next frame.
            reset();
        }
    }

    private static void fillPass() {
        var g = gfx;
        for (int i = 0; i < fillCount; i++) {
            int a = i * 5;
            int x1 = fillArgs[a], y1 = fillArgs[a + 1], x2 = fillArgs[a + 2], y2 = fillArgs[a + 3], color = fillArgs[a + 4];
            GuiMessage.Line line = fillLine[i];
            // A null line, or a line the styler declines, replays the captured vanilla call with
            // the same arguments.
            if (line == null || !ChatStyle.drawLineBackground(g, lines, scrollPos, shown, line, x1, y1, x2, y2, color, hoverEnd, focused))
                fillOp[i].call(g, x1, y1, x2, y2, color);
        }
    }

    @SuppressWarnings("unchecked")
    private static void drawTagIcon() {
        Operation<Void> op = (Operation<Void>) iconOp;
        // Cleared before the call so that a re-entrant tagIcon finds nothing pending, and a throw
        // never draws it twice.
        iconOp = null;
        op.call(iconSelf, gfx, iconLeft, iconBottom, icon);
        iconSelf = null;
        icon = null;
    }

    private static void reset() {
        // Only the used slots hold references. The counts are zeroed below.
        Arrays.fill(fillLine, 0, fillCount, null); // release per-frame objects for GC
        Arrays.fill(fillOp, 0, fillCount, null);
        Arrays.fill(textFont, 0, textCount, null);
        Arrays.fill(textSeq, 0, textCount, null);
        fillCount = 0;
        textCount = 0;
        iconOp = null;
        iconSelf = null;
        icon = null;
        gfx = null;
        lines = null;
        active = false;
    }

    private static final class TextBatch implements MultiBufferSource {
        private static final int MAX_TYPES = 16; // distinct layers in one pass
        private static final int INITIAL_BYTES = 16 * 1024;
        private final RenderType[] types = new RenderType[MAX_TYPES];
        private final BufferBuilder[] builders = new BufferBuilder[MAX_TYPES];
        private final ByteBufferBuilder[] memory = new ByteBufferBuilder[MAX_TYPES];
        private int count;
        boolean early; // this pass flushed mid-batch, so geometry is layer-ordered

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            for (int i = 0; i < count; i++) {
                if (types[i].equals(type)) {
                    // Layers that merge consecutive geometry keep appending to the same builder.
                    if (type.canConsolidateConsecutiveGeometry()) return builders[i];
                    endBatch(); // reopening a layer must close and draw the earlier geometry first
                    early = true;
                    break;
                }
            }
            // With every slot taken, all pending layers are drawn. endBatch zeroes count, so this
            // layer starts again at slot 0.
            if (count == MAX_TYPES) {
                endBatch();
                early = true;
            }
            // Backing memory stays per slot across frames. Only the BufferBuilder is made new each
            // time.
            if (memory[count] == null) memory[count] = new ByteBufferBuilder(INITIAL_BYTES);
            types[count] = type;
            builders[count] = new BufferBuilder(memory[count], type.mode(), type.format());
            return builders[count++];
        }

        /** Draws every pending layer in insertion order. */
        void endBatch() {
            endBatch(null);
        }

        /** Draws every pending layer; when {@code keep} is given, its uploads are recorded
         * there for replay. */
        void endBatch(TextCache keep) {
            if (count == 0) return;
            RenderSystem.disableDepthTest(); // text draws without depth testing
            try {
                // Restarts the cache's draw list at slot 0 for this batch.
                if (keep != null) keep.clearDraws();
                for (int i = 0; i < count; i++) {
                    RenderType type = types[i];
                    // A builder with no vertices yields null and is skipped.
                    MeshData mesh = builders[i].build();
                    // Slots are cleared as they are drawn, so a failure partway never draws a
                    // layer twice.
                    types[i] = null;
                    builders[i] = null;
                    if (mesh != null) {
                        // Layers that ask for it are sorted in place with the current vertex
                        // sorting before upload.
                        if (type.sortOnUpload()) mesh.sortQuads(memory[i], RenderSystem.getVertexSorting());
                        if (keep != null) keep.uploadAndDraw(type, mesh);
                        else type.draw(mesh);
                    }
                }
            } catch (RuntimeException e) {
                // A partial upload leaves the recorded draws incomplete, so the cache must not
                // replay them.
                if (keep != null) keep.invalidate();
                throw e;
            } finally {
                Arrays.fill(types, null);
                Arrays.fill(builders, null);
                count = 0;
                RenderSystem.enableDepthTest();
            }
        }
    }

    /** Replays the previous frame's text geometry from cached vertex buffers, a shader
     * bind per layer, when the text runs, the matrix and the shader pack state are
     * unchanged. */
    static final class TextCache {
        /**
         * A batch with more layers than this still draws, but it is not cached.
         */
        private static final int MAX = 16; // mirrors the batcher's layer ceiling

        private final RenderType[] types = new RenderType[MAX];
        private final VertexBuffer[] buffers = new VertexBuffer[MAX];
        private int draws;

        private boolean valid;
        private int cachedCount;
        private Font[] font = new Font[32];
        private FormattedCharSequence[] seq = new FormattedCharSequence[32];
        private int[] args = new int[32 * 3];
        private final float[] pose = new float[16];
        private boolean pack;

        /** True when the cache matched and every recorded layer was replayed for this matrix. */
        boolean draw(Matrix4f m) {
            // Cached runs, shader pack state, then the matrix must all match before anything
            // replays.
            if (!valid || cachedCount != textCount || pack != packInUse()) return false;
            for (int i = 0; i < cachedCount; i++)
                if (font[i] != textFont[i] || seq[i] != textSeq[i]) return false;
            for (int i = 0, n = cachedCount * 3; i < n; i++)
                if (args[i] != textArgs[i]) return false;
            // TMP is shared scratch space, which is fine while this only runs on the render
            // thread.
            m.get(TMP);
            for (int i = 0; i < 16; i++)
                if (Float.floatToRawIntBits(TMP[i]) != Float.floatToRawIntBits(pose[i])) return false;

            // Same depth state as a live batch.
            RenderSystem.disableDepthTest();
            try {
                for (int i = 0; i < draws; i++) {
                    RenderType type = types[i];
                    type.setupRenderState();
                    buffers[i].bind();
                    buffers[i].drawWithShader(RenderSystem.getModelViewMatrix(),
                            RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
                    type.clearRenderState();
                }
                VertexBuffer.unbind();
            } finally {
                RenderSystem.enableDepthTest();
            }
            return true;
        }

        /** Freezes the run list and matrix for the batch about to replay later. Refuses runs
         * with obfuscated glyphs. */
        boolean store(Matrix4f m) {
            valid = false;
            draws = 0;
            for (int i = 0; i < textCount; i++) if (obfuscated(textSeq[i])) return false;
            // Capacity follows the batcher's arrays, not textCount, so later growth there is
            // already covered.
            if (font.length < textCount) { // grows to the panel's peak, never shrinks
                font = new Font[textFont.length];
                seq = new FormattedCharSequence[textSeq.length];
                args = new int[textArgs.length];
            }
            cachedCount = textCount;
            System.arraycopy(textFont, 0, font, 0, cachedCount);
            System.arraycopy(textSeq, 0, seq, 0, cachedCount);
            System.arraycopy(textArgs, 0, args, 0, cachedCount * 3);
            m.get(pose);
            pack = packInUse();
            valid = true;
            return true;
        }

        /** Resets the draw list before a new batch is recorded. */
        void clearDraws() {
            draws = 0;
        }

        /** Uploads one layer's built mesh and draws it live. An over-cap layer still draws,
         * but drops the cache so the next frame rebuilds; nothing already uploaded deletes
         * until release. */
        void uploadAndDraw(RenderType type, MeshData mesh) {
            // Past the cap the layer draws live, and valid drops so the next frame rebuilds.
            if (draws == MAX) {
                valid = false;
                type.draw(mesh); // live draw, nothing recorded
                return;
            }
            int i = draws++;
            // Buffers are created lazily and reused by slot until release.
            if (buffers[i] == null) buffers[i] = new VertexBuffer(VertexBuffer.Usage.STATIC);
            types[i] = type;
            type.setupRenderState();
            buffers[i].bind();
            buffers[i].upload(mesh);
            buffers[i].drawWithShader(RenderSystem.getModelViewMatrix(),
                    RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
            type.clearRenderState();
            VertexBuffer.unbind();
        }

        /** Drops the key and recorded draws; buffers survive for reuse. */
        void invalidate() {
            valid = false;
            draws = 0;
            Arrays.fill(font, null);
            Arrays.fill(seq, null);
            Arrays.fill(types, null);
        }

        /** Frees the buffers. Render thread only. */
        void release() {
            invalidate();
            for (int i = 0; i < MAX; i++) {
                if (buffers[i] != null) buffers[i].close();
                buffers[i] = null;
            }
        }

        private static boolean obfuscated(FormattedCharSequence s) {
            final boolean[] found = {false};
            s.accept((pos, style, cp) -> {
                if (style.isObfuscated()) found[0] = true;
                return !found[0];
            });
            return found[0];
        }

        private static boolean packInUse() {
            return IrisState.packInUse();
        }

        private static final float[] TMP = new float[16]; // render thread only
    }

    public static void releaseCache() {
        // Buffers are freed on the render thread.
        RenderSystem.recordRenderCall(CACHE::release);
    }

    @EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Reload {
        private Reload() {}

        @SubscribeEvent
        public static void onRegister(RegisterClientReloadListenersEvent event) {
            // Any client resource reload frees the cached buffers. The next frame fails the valid
            // check and rebuilds.
            event.registerReloadListener((ResourceManagerReloadListener) rm -> releaseCache());
        }
    }
}
