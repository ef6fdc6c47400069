package com.solvinix.client.crate;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.solvinix.Ranks;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL30;

/**
 * One shared album for the carousel's cards.
 *
 * <p>Each card is painted once into an off-screen album, and every portrait is then sampled from
 * that single texture.
 *
 * <h3>The album</h3>
 * A finished card is {@value #CW}x{@value #CH}, with {@value #PAD} pixels of padding around it. The
 * cards are set out on a table of {@value #CELLS} cells, {@link #COLS} to a row. Cell 0 holds a plain
 * white panel, which is what {@link #uv} hands out for a slot with nothing in it. Cells
 * {@code 1..CELLS-1} are allocated to card keys and recycled once left unused for
 * {@value #KEEP_FRAMES} frames.
 *
 * <h3>GUI scale</h3>
 * The cards are painted with the GUI scale held at {@value #K} for the duration of the paint.
 */
public final class CrateCardAtlas {
    private CrateCardAtlas() {}

    static final int K = 3;
    public static final int CW = 144, CH = 180;
    private static final int PAD = 6;
    private static final int SW = CW + PAD * 2, SH = CH + PAD * 2;
    private static final int COLS = 12, ROWS = 10;
    static final int CELLS = COLS * ROWS;
    static final int AW = COLS * SW, AH = ROWS * SH;

    /** At most this many cards are painted a frame. */
    private static final int PER_FRAME = 6;
    /** A cell left out for this long is given to the next card that asks. */
    private static final int KEEP_FRAMES = 40;

    public static final ResourceLocation TEX =
            ResourceLocation.fromNamespaceAndPath("ranks", "crate_show/cards");
    private static TextureTarget target;
    private static boolean failed;

    private static final Map<String, Integer> CELL_OF = new HashMap<>();
    private static final String[] KEY = new String[CELLS];
    private static final boolean[] READY = new boolean[CELLS];
    private static final long[] USED = new long[CELLS];
    private static final Painter[] PAINT = new Painter[CELLS];
    private static final ArrayDeque<Integer> QUEUE = new ArrayDeque<>();
    /** Cards whose painter asked to be tried again: {frame due, cell}. */
    private static final ArrayDeque<long[]> LATER = new ArrayDeque<>();
    /** Tries each cell has been given since it was taken. */
    private static final int[] RETRIES = new int[CELLS];
    /** Frames between two tries, and the most tries a card gets before the face it has is kept. */
    private static final int RETRY_FRAMES = 12, MAX_RETRIES = 40;
    private static long frame;

    /** Draws one card into a cell of the album. */
    public interface Painter {
        /**
         * Draws into the album on the GUI grid of the paint.
         *
         * @param gx grid x the card starts at
         * @param gy grid y the card starts at
         * @param gw grid width of the card face
         * @param gh grid height of the card face
         * @return {@code true} once the card is complete and can be put away; {@code false} to have
         *         the same cell painted again {@link #RETRY_FRAMES} frames later, up to
         *         {@link #MAX_RETRIES} times.
         */
        boolean paint(GuiGraphics g, Font font, int gx, int gy, int gw, int gh);
    }

    /** The atlas cell for {@code key}, or {@code -1} while its face is not there yet. */
    public static int cell(String key, Painter p) {
        if (failed || key == null) return -1;
        Integer c = CELL_OF.get(key);
        if (c == null) {
            int free = take();
            if (free < 0) return -1;              // every cell is in use
            c = free;
            CELL_OF.put(key, c);
            KEY[c] = key;
            PAINT[c] = p;
            READY[c] = false;
            RETRIES[c] = 0;
            QUEUE.add(c);
        }
        USED[c] = frame;
        // A new key is only queued here, so the first call for it returns -1.
        return READY[c] ? c : -1;
    }

    /** A cell never taken yet, or the one unused the longest. {@code -1} when every cell is in use. */
    private static int take() {
        int best = -1;
        // Cell 0 holds the white panel, so it is never handed to a card.
        for (int i = 1; i < CELLS; i++) {
            if (KEY[i] == null) return i;
            // A cell used within the last KEEP_FRAMES frames is still on show and is not taken.
            if (USED[i] >= frame - KEEP_FRAMES) continue;
            if (best < 0 || USED[i] < USED[best]) best = i;
        }
        // best is never 0 here, since the scan starts at 1. A reused cell drops the old key and
        // its pending paints; otherwise cell() would queue it twice or replay an old retry on the
        // new card.
        if (best > 0) {
            CELL_OF.remove(KEY[best]);
            QUEUE.remove(Integer.valueOf(best));
            final int b = best;
            LATER.removeIf(e -> e[1] == b);
        }
        return best;                              // all recently used: misses till one comes round
    }

    /** The album UV of a cell, as {@code u0, v0, u1, v1} in {@code out}, ready to plug into a sprite. */
    public static void uv(int cell, float[] out) {
        if (cell <= 0) {
            // The middle of cell 0's white panel.
            out[0] = out[2] = (SW / 2) / (float) AW;
            out[1] = out[3] = 1f - (SH / 2) / (float) AH;
            return;
        }
        // Cell 13 sits at col 1, row 1: x0 = 162, y0 = 198, giving u 0.0865..0.1635 and v
        // 0.897..0.803.
        int col = cell % COLS, row = cell / COLS;
        float x0 = col * SW + PAD, y0 = row * SH + PAD;
        out[0] = x0 / AW;
        out[2] = (x0 + CW) / (float) AW;
        out[1] = 1f - y0 / AH;                    // the table is read top down, the texture the other way up
        out[3] = 1f - (y0 + CH) / (float) AH;
    }

    /**
     * Paints some of the new cards. Called once a frame. It may create the album on its first call.
     */
    static void paintPending() {
        frame++;
        // Cards due for another try go back in the queue.
        while (!LATER.isEmpty() && LATER.peek()[0] <= frame) {
            int c = (int) LATER.poll()[1];
            // Skips cells forgotten by clear() or already finished, and never queues a cell twice.
            if (KEY[c] != null && PAINT[c] != null && !QUEUE.contains(c)) QUEUE.add(c);
        }
        if (failed || QUEUE.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        try {
            paint(mc, ensureTarget(mc));
        } catch (Throwable t) {
            // Once failed, cell() returns -1 and nothing is painted until clear() resets the flag.
            failed = true;                        // a broken album loses its portraits, nothing else
            Ranks.LOGGER.warn("[Ranks] crate carousel cards disabled: {}", t.toString());
            // The rest of the frame goes on drawing into the main target.
            mc.getMainRenderTarget().bindWrite(true);
        }
    }

    /**
     * Returns true only on the call that creates the album, which is the one time cell 0 gets its
     * white panel.
     */
    private static boolean ensureTarget(Minecraft mc) {
        if (target != null) return false;
        target = new TextureTarget(AW, AH, true, Minecraft.ON_OSX);
        target.setClearColor(0f, 0f, 0f, 0f);
        target.clear(Minecraft.ON_OSX);
        // Mips up to level 3 for the album.
        RenderSystem.bindTexture(target.getColorTextureId());
        // Limits the chain to levels 0..3; level 3 is 234 x 240.
        GlStateManager._texParameter(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                org.lwjgl.opengl.GL12.GL_TEXTURE_MAX_LEVEL, 3);
        mc.getTextureManager().register(TEX, new AtlasTexture());
        return true;
    }

    private static void paint(Minecraft mc, boolean fresh) {
        Window w = mc.getWindow();
        double scale = w.getGuiScale();
        int winH = w.getHeight();

        RenderSystem.backupProjectionMatrix();
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        try {
            // GUI scale K, and a projection the size of the album, so one grid pixel is K album pixels.
            w.setGuiScale(K);
            // The album's top edge sits at grid y (winH - AH) / K and its width spans AW / K = 624
            // grid units, so every grid unit covers exactly K album pixels.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0f, AW / (float) K, winH / (float) K,
                    (winH - AH) / (float) K, 1000.0F, 21000.0F), VertexSorting.ORTHOGRAPHIC_Z);
            mv.translation(0.0F, 0.0F, -11000.0F);
            RenderSystem.applyModelViewMatrix();

            target.bindWrite(true);
            Lighting.setupFor3DItems();
            GuiGraphics g = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
            // Grid y of the album's top row, which every card is placed from. With a 1080-pixel
            // window it is (1080 - 1920) / 3 = -280.
            float gy0 = (winH - AH) / (float) K;

            // Cell 0: a white panel that empty slots sample.
            if (fresh) {
                clearCell(0);
                g.fill(0, Math.round(gy0), SW / K, Math.round(gy0 + SH / K), -1);
                g.flush();
                READY[0] = true;
                KEY[0] = "";
            }

            for (int n = 0; n < PER_FRAME && !QUEUE.isEmpty(); n++) {
                int c = QUEUE.poll();
                Painter p = PAINT[c];
                clearCell(c);
                // A card given no painter ends up as a transparent cell marked ready.
                if (p == null) {
                    g.flush();
                    READY[c] = true;
                    continue;
                }
                int col = c % COLS, row = c / COLS;
                // SW, PAD, CW and CH are all multiples of K, so a card lands on whole grid units:
                // cell 13 starts at x (156 + 6) / 3 = 54, with a 48 x 60 face.
                int x = (col * SW + PAD) / K;
                // Only gy0 can be fractional, hence the rounding; the row term works out to 64 *
                // row + 2.
                int y = Math.round(gy0 + (row * SH + PAD) / (float) K);
                boolean done = p.paint(g, mc.font, x, y, CW / K, CH / K);
                g.flush();
                // The cell is shown even when the painter asks for another try, so a partial face
                // stays visible in the meantime.
                READY[c] = true;
                // A card gets at most MAX_RETRIES further paints, one every RETRY_FRAMES frames,
                // 480 frames in all. Once done or out of tries its painter is dropped and the face
                // it has is kept.
                if (!done && ++RETRIES[c] <= MAX_RETRIES) LATER.add(new long[] {frame + RETRY_FRAMES, c});
                else PAINT[c] = null;
            }

            // The cells were drawn into mip 0. Regenerate the chain the strip samples.
            RenderSystem.bindTexture(target.getColorTextureId());
            // Runs after every batch, since every level above 0 goes stale once any cell changes.
            GL30.glGenerateMipmap(org.lwjgl.opengl.GL11.GL_TEXTURE_2D);
        } finally {
            // Restored in the finally block, so the screen is never left at scale K if a painter
            // throws.
            w.setGuiScale(scale);
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
            mc.getMainRenderTarget().bindWrite(true);
        }
    }

    /** Wipes one cell to transparent, so a card never paints over the ghost of the one before. */
    private static void clearCell(int c) {
        int col = c % COLS, row = c / COLS;
        // Scissor works in framebuffer pixels counted from the bottom, so the row is flipped: cell
        // 0 clears y 1728..1920 of the 1920-high album. The box covers the padding too.
        RenderSystem.enableScissor(col * SW, AH - (row + 1) * SH, SW, SH);
        RenderSystem.clearColor(0f, 0f, 0f, 0f);
        // Depth is wiped too, so 3D items on a new card are not hidden behind the old card's
        // depth.
        RenderSystem.clearDepth(1.0);
        RenderSystem.clear(org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT | org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT,
                Minecraft.ON_OSX);
        RenderSystem.disableScissor();
    }

    /** Forgets every card; the album itself stays. */
    static void clear() {
        CELL_OF.clear();
        QUEUE.clear();
        LATER.clear();
        // Cell 0 and its READY flag are kept, so the white panel survives and ready() stays true.
        for (int i = 1; i < CELLS; i++) { KEY[i] = null; READY[i] = false; PAINT[i] = null; }
        failed = false;
    }

    /** Whether the album exists and its white panel is painted. */
    public static boolean ready() { return target != null && READY[0] && !failed; }

    /** Cards still waiting their first paint, and cards waiting another try. */
    public static int waiting() { return QUEUE.size() + LATER.size(); }

    /** Cards with a face on them. */
    public static int readyCount() {
        int n = 0;
        for (int i = 1; i < CELLS; i++) if (READY[i]) n++;
        return n;
    }

    /** The album, read as an ordinary texture. */
    private static final class AtlasTexture extends AbstractTexture {
        @Override
        public void load(ResourceManager rm) { }
        @Override
        public int getId() { return target != null ? target.getColorTextureId() : 0; }
        @Override                                  // trilinear minification, nearest magnification
        public void setFilter(boolean blur, boolean mipmap) {
            // The arguments are ignored; this filtering is always applied.
            GlStateManager._bindTexture(getId());
            GlStateManager._texParameter(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                    org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER, org.lwjgl.opengl.GL11.GL_LINEAR_MIPMAP_LINEAR);
            GlStateManager._texParameter(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                    org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER, org.lwjgl.opengl.GL11.GL_NEAREST);
        }
        @Override
        public void releaseId() { }                // the album owns its target; the manager must not delete it
        @Override
        public void close() { }
    }
}
