/*
 * Builds travel-log stamp images by composing each design once into pixels, caching it in one
 * shared 1024-pixel atlas texture and drawing it as one textured quad, with band, date and
 * signature text drawn over it at draw time. The public draw methods reduce their inputs to a
 * 64-bit cache key. lookup reuses a cached entry; otherwise hasRoom and budget gate a new
 * composition, which store writes into a slot claimed by alloc and then uploads. Big and small
 * slot pools, chosen by tier, are kept in least-recently-drawn order. All state is static and
 * shared, and a frame counter advanced by nextFrame protects entries drawn in the current frame
 * from eviction.
 */
package com.solvinix.client.carnet;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.solvinix.Ranks;
import com.solvinix.client.TravelLogClient;
import com.solvinix.client.theme.ThemeScope;
import com.solvinix.data.Belvedere;
import com.solvinix.data.Warp;
import com.solvinix.network.TravelLogSyncPacket;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * Procedural stamps. Each design is composed once into a pixel buffer, copied
 * into a shared atlas texture and then drawn as a single blit. Texts (band,
 * date, signature) are drawn on top at draw time. Atlas slots are recycled
 * least-recently-drawn first, and new compositions are limited per frame.
 */
public final class StampRenderer {
    /** Postcard paper */
    public static final int PAPER = 0xFFEFE4C9;

    public static final int PAGE = 128;

    public static final int GRID = 64;

    public static final int CORNER = 48;

    public static final int MINI = 20;

    private StampRenderer() {}

    /** shape and icon of each warp kind, by kind ordinal */
    public static final String[] KIND_SHAPES = {"maison", "timbre", "engrenage", "ticket", "rond", "ovale", "rond"};
    /**
     * Both arrays are indexed by Warp.Kind ordinal and hold seven entries each, so their order
     * must follow the kind enum.
     */
    public static final String[] KIND_ICONS = {"base", "boutique", "usine", "gare", "monument", "nature", "montagne"};

    private static final ResourceLocation ATLAS_ID = ResourceLocation.fromNamespaceAndPath("ranks", "stamps/atlas");

    private static final int ATLAS = 1024;

    /** Big slots: 6×2 of 168 px at the top of the atlas. */
    private static final int BIG = 168;

    /**
     * 1024 / 168 truncates to 6, so 6 × 168 = 1008 px are used per row and the right 16 px stay
     * empty.
     */
    private static final int BIG_COLS = ATLAS / BIG;       // 6
    private static final int BIG_ROWS = 2;
    /** Small slots: 13×9 of 76 px below the big band. */
    private static final int SMALL = 76;

    /**
     * 1024 / 76 truncates to 13, so 13 × 76 = 988 px per row; with SMALL_TOP = 336, the nine rows
     * end at 336 + 684 = 1020, which is inside the atlas.
     */
    private static final int SMALL_COLS = ATLAS / SMALL;    // 13
    private static final int SMALL_ROWS = 9;

    /** where the small band starts, right under the big rows */
    private static final int SMALL_TOP = BIG_ROWS * BIG;

    private static final int BIG_SLOTS = BIG_COLS * BIG_ROWS;

    private static final int SMALL_SLOTS = SMALL_COLS * SMALL_ROWS;

    /** newly-composed designs allowed per ~16 ms window */
    private static final int COMPOSE_BUDGET = 4;

    /**
     * Created lazily by alloc and released by clear; null means no atlas has been made yet or
     * creation failed.
     */
    private static DynamicTexture atlas;

    /** LRU by last-drawn frame */
    private static final Long2ObjectLinkedOpenHashMap<Entry> BIG_MAP = new Long2ObjectLinkedOpenHashMap<>();

    /**
     * Key order is kept from least to most recently drawn, because lookup and alloc move touched
     * keys to the end, so firstLongKey is always the eviction candidate.
     */
    private static final Long2ObjectLinkedOpenHashMap<Entry> SMALL_MAP = new Long2ObjectLinkedOpenHashMap<>();

    /**
     * Slot occupancy per pool; index i maps to atlas pixels in alloc, and a slot stays marked
     * while an entry holds it or is replaced in place.
     */
    private static final boolean[] BIG_USED = new boolean[BIG_SLOTS];

    private static final boolean[] SMALL_USED = new boolean[SMALL_SLOTS];

    /**
     * budgetWindow is the current 16 ms bucket, frame is the draw-frame counter, and budgetUsed
     * counts compositions in the bucket.
     */
    private static long budgetWindow;
    private static long frame;
    private static int budgetUsed;

    private static final String GIFT_TAG = "offert";

    private static final int GIFT_TAG_INK = 0xFF56657A;

    /** A composed design living in one atlas slot. */
    private static final class Entry {
        boolean big;

        int slot;

        /**
         * Top-left pixel of the slot in the atlas; text and blits are offset from here.
         */
        int u;

        int v;

        /**
         * Side length in pixels of the composed square, which may be smaller than the slot; blit
         * centres this square on the draw point.
         */
        int canvas;

        /**
         * Last frame in which the entry was looked up or allocated; alloc and hasRoom refuse to
         * evict an entry whose value equals the current frame.
         */
        long frame;

        int rot;
        int ink;
        String band;
        int bandX;
        int bandY;

        /** the date text drawn at draw time, not baked */
        String date;
        int dateX;
        int dateY;

        /** the hand-written signature */
        FormattedCharSequence sig;
        int sigX;
        int sigY;
    }

    /**
     * Drops every cached entry and releases the atlas texture, so the next composition recreates
     * the atlas from scratch through alloc.
     */
    public static void clear() {
        BIG_MAP.clear();
        SMALL_MAP.clear();
        Arrays.fill(BIG_USED, false);
        Arrays.fill(SMALL_USED, false);
        if (atlas != null) {
            Minecraft.getInstance().getTextureManager().release(ATLAS_ID);
            atlas = null;
        }
        StampArt.clear();
    }

    public static void drawStamp(GuiGraphics g, TravelLogSyncPacket.StampView s, float cx, float cy, int cells,
            float gui) {
        if (s == null) {
            return;
        }
        boolean gold = s.pioneer();
        // Ink precedence is pioneer, then welcome, then belvedere colour, then gift, then travel
        // mode. Pioneer uses 0 together with gold = true. The gift value 5662074 is 0x56657A, the
        // RGB part of GIFT_TAG_INK.
        int ink = gold ? 0
                : s.welcome() ? 13215054
                : s.belvedere() ? belvedereInk(s.color())
                : s.gift() ? 5662074 : TravelLogClient.inkColor(s.mode(), false);
        String shape;
        String icon;
        if (s.belvedere()) {
            shape = Belvedere.pick(s.shape(), Belvedere.SHAPES);
            icon = Belvedere.pick(s.icon(), Belvedere.ICONS);
        } else {
            int k = Warp.Kind.byOrdinal(s.kind()).ordinal();
            shape = KIND_SHAPES[k];
            icon = KIND_ICONS[k];
        }
        String bandSrc = null;
        String sigSrc = null;
        // Band and signature text appear only at 96 cells or more; at 56 or more the visit time is
        // still passed as gridAt.
        if (cells >= 96) {
            // A belvedere with an empty motto falls back to its name.
            bandSrc = s.belvedere() && !s.motto().isEmpty() ? s.motto() : s.name();
            if (s.belvedere()) {
                sigSrc = s.ownerName();
            }
        }
        // Belvedere stamps pass -1 as dateAt, so they get no visit date; gridAt is 0 below 56
        // cells.
        draw(g, seedOf(s.placeId()), shape, icon, ink, gold, bandSrc, s.belvedere() ? -1L : s.at(),
                cells >= 56 ? s.at() : 0L, sigSrc, cx, cy, cells, gui, true);
        if (s.gift()) {
            drawGiftTag(g, cx, cy, gui);
        }
    }

    /** the "gift" label in the stamp's lower-right corner; a plain dot when too small */
    public static void drawGiftTag(GuiGraphics g, float cx, float cy, float gui) {
        // Below 20 GUI units the label would be unreadable, so a 3×3 dot is placed at 0.3 of the
        // size right and down from the centre.
        if (gui < 20.0F) {
            int x = (int) (cx + gui * 0.3F);
            int y = (int) (cy + gui * 0.3F);
            g.fill(x - 1, y - 1, x + 2, y + 2, GIFT_TAG_INK);
            return;
        }
        Font font = Minecraft.getInstance().font;
        float sc = gui >= 56.0F ? 1.0F : 0.5F;
        int tw = font.width(GIFT_TAG);
        PoseStack pose = g.pose();
        pose.pushPose();
        // Shifts left by the scaled label width and up by about one scaled line, so the label's
        // right and bottom edges meet the stamp's right and bottom edges at cx + gui/2 and cy +
        // gui/2.
        pose.translate(cx + gui * 0.5F - (tw + 3) * sc, cy + gui * 0.5F - 11.0F * sc, 0.0F);
        pose.mulPose(Axis.ZP.rotationDegrees(-9.0F));
        pose.scale(sc, sc, 1.0F);
        // A one-pixel ink border is filled first, then paper inset one pixel inside it.
        g.fill(-1, -1, tw + 3, 10, GIFT_TAG_INK);
        g.fill(0, 0, tw + 2, 9, PAPER);
        ThemeScope.raw(true);
        g.drawString(font, GIFT_TAG, 1, 1, GIFT_TAG_INK, false);
        ThemeScope.raw(false);
        pose.popPose();
    }

    /**
     * Draws a design with no date or grid time, so the cache key and composition depend only on
     * the visual inputs, band and signer.
     */
    public static void drawDesign(GuiGraphics g, long seed, String shape, String icon, int ink, boolean gold,
            String band, String signer, float cx, float cy, int cells, float gui, boolean rotate) {
        draw(g, seed, shape, icon, ink, gold, band, -1L, 0L, signer, cx, cy, cells, gui, rotate);
    }

    /** an empty stamp outline of a kind's shape, tinted with {@code argb} */
    public static void drawEmpty(GuiGraphics g, int kindSlot, float cx, float cy, int cells, float gui, int argb) {
        // An out-of-range kind falls back to slot 0.
        int k = kindSlot >= 0 && kindSlot < KIND_SHAPES.length ? kindSlot : 0;
        // Unlike draw, this key mixes raw cells rather than the tier, and lookup also receives
        // cells, so the same kind at different cell counts takes separate slots.
        long key = mix64(0x5eede4L ^ (long) k << 8 ^ (long) cells << 20);
        Entry e = lookup(key, cells);
        if (e == null) {
            // hasRoom is tested before budget, so the short-circuit spends no compose budget when
            // no slot can be freed.
            if (!hasRoom(cells) || !budget()) {
                return;
            }
            e = composeEmpty(key, KIND_SHAPES[k], cells);
            if (e == null) {
                return;
            }
        }
        // Rotation is 0, and argb tints the blit.
        blit(g, e, cx, cy, gui / cells, 0, argb);
    }

    /** the stamp's visual identity: seeds the design */
    public static long seedOf(UUID placeId) {
        // A null id gives seed 1; otherwise the UUID string's int hash is widened to a long, so
        // seeds stay within the int range.
        return placeId == null ? 1L : placeId.toString().hashCode();
    }

    public static int rotationOf(long seed) {
        return StampComposer.rotationOf(seed);
    }

    public static String shapeOf(TravelLogSyncPacket.StampView s) {
        return s.belvedere() ? Belvedere.pick(s.shape(), Belvedere.SHAPES)
                : KIND_SHAPES[Warp.Kind.byOrdinal(s.kind()).ordinal()];
    }

    private static void draw(GuiGraphics g, long seed, String shape, String icon, int ink, boolean gold, String bandSrc,
            long dateAt, long gridAt, String signer, float cx, float cy, int cells, float gui, boolean rotate) {
        // The tier, not the raw cell count, selects the cache pool and the composition resolution.
        int n = tierOf(cells);
        // the cache key covers everything the composed pixels depend on at this tier
        long key = seed;
        // Tier sits at bit 40 and the gold flag at bit 44, so they stay clear of the low bits that
        // carry the seed hash.
        key = mix64(key ^ (long) n << 40 ^ (gold ? 1L << 44 : 0L));
        // Only the low 24 RGB bits of the ink enter the key; alpha is ignored.
        key = mix64(key ^ (ink & 0xffffffL) ^ (long) shape.hashCode() << 24);
        key = mix64(key ^ (icon == null ? 7 : icon.hashCode()));
        if (n >= 96) {
            key = mix64(key ^ (bandSrc == null ? 3 : bandSrc.hashCode())
                    ^ (long) (signer == null ? 5 : signer.hashCode()) << 32);
            // Dividing by 86,400,000 ms gives a day number, so visits on the same day share one
            // composition; for example, 172,800,000 ms gives day 2.
            key = mix64(key ^ dateAt / 86400000L);
        } else if (n >= 56) {
            // At the middle tier only the grid day and band are mixed in, because the signer and
            // date affect only the big tier.
            key = mix64(key ^ gridAt / 86400000L ^ (bandSrc == null ? 0L : (long) bandSrc.hashCode() << 32));
        }
        Entry e = lookup(key, n);
        if (e == null) {
            // If there is no room or no budget, the stamp is skipped this frame and retried on a
            // later draw.
            if (!hasRoom(n) || !budget()) {
                return;
            }
            e = compose(key, seed, shape, icon, ink, gold, bandSrc, dateAt, gridAt, signer, n);
            if (e == null) {
                return;
            }
        }
        // Scale gui / n maps the tier resolution onto the requested GUI size; rotation comes from
        // the composition only when rotate is set.
        blit(g, e, cx, cy, gui / n, rotate ? e.rot : 0, -1);
    }

    private static void blit(GuiGraphics g, Entry e, float cx, float cy, float scale, int rot, int tint) {
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(cx, cy, 0.0F);
        if (rot != 0) {
            pose.mulPose(Axis.ZP.rotationDegrees(rot));
        }
        pose.scale(scale, scale, 1.0F);
        // Entry text positions are in canvas pixels from the top-left corner, so everything is
        // shifted by half the canvas to centre it on cx, cy.
        int half = e.canvas / 2;
        // -1 means no tint; otherwise the ARGB channels become the shader colour, which is reset
        // to white after the blit so later draws are not tinted.
        if (tint != -1) {
            g.setColor((tint >> 16 & 0xff) / 255.0F, (tint >> 8 & 0xff) / 255.0F, (tint & 0xff) / 255.0F,
                    (tint >>> 24 & 0xff) / 255.0F);
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.blit(ATLAS_ID, -half, -half, e.canvas, e.canvas, e.u, e.v, e.canvas, e.canvas, ATLAS, ATLAS);
        RenderSystem.disableBlend();
        if (tint != -1) {
            g.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
        Font font = Minecraft.getInstance().font;
        ThemeScope.raw(true);
        if (e.band != null) {
            g.drawString(font, e.band, e.bandX - half, e.bandY - half, PAPER, false);
        }
        if (e.date != null) {
            // The ink is stored as RGB only, so full alpha is forced before drawing.
            g.drawString(font, e.date, e.dateX - half, e.dateY - half, 0xff000000 | e.ink, false);
        }
        if (e.sig != null) {
            g.drawString(font, e.sig, e.sigX - half, e.sigY - half, 0xff000000 | e.ink, false);
            // underline with a small rising flourish at its end
            int sw = font.width(e.sig);
            // Nine pixels below the text top, which puts the line just under one line of font
            // height.
            int ly = e.sigY - half + 9;
            g.fill(e.sigX - half - 2, ly, e.sigX - half + sw + 1, ly + 1, 0xff000000 | e.ink);
            // Four one-pixel steps, each one right and one up from the last, form the rising
            // flourish after the underline's end.
            for (int i = 0; i < 4; i++) {
                g.fill(e.sigX - half + sw + 1 + i, ly - i, e.sigX - half + sw + 2 + i, ly - i + 1, 0xff000000 | e.ink);
            }
        }
        ThemeScope.raw(false);
        pose.popPose();
    }

    /** the quality tier a footprint earns — also the cache's key domain */
    private static int tierOf(int cells) {
        return StampComposer.tierOf(cells);
    }

    /** the compose charge, reset every ~16 ms */
    private static boolean budget() {
        // Integer division buckets nanoTime into 16 ms windows; the first call in a new window
        // resets the count, so at most COMPOSE_BUDGET compositions run per window.
        long w = System.nanoTime() / 16_000_000L;
        if (w != budgetWindow) {
            budgetWindow = w;
            budgetUsed = 0;
        }

        if (budgetUsed >= COMPOSE_BUDGET) {
            return false;
        }

        budgetUsed++;
        return true;
    }

    private static Entry lookup(long key, int n) {
        // Moving the hit to the end keeps the map in least-recently-drawn order for eviction.
        Entry e = n >= 96 ? BIG_MAP.getAndMoveToLast(key) : SMALL_MAP.getAndMoveToLast(key);
        if (e != null) {
            e.frame = frame;
        }
        return e;
    }

    /** a slot is free, or the oldest one was not drawn this frame */
    private static boolean hasRoom(int n) {
        boolean big = n >= 96;
        boolean[] used = big ? BIG_USED : SMALL_USED;
        for (boolean u : used) {
            if (!u) {
                return true;
            }
        }
        Long2ObjectLinkedOpenHashMap<Entry> map = big ? BIG_MAP : SMALL_MAP;
        // With every slot in use, room exists only if the least-recent entry was not drawn this
        // frame.
        return !map.isEmpty() && map.get(map.firstLongKey()).frame != frame;
    }

    /**
     * The eviction guard depends on this counter moving between frames; if it never advanced, a
     * full pool would never evict anything.
     */
    static void nextFrame() {
        frame++;
    }

    private static final int[] BELV_INKS = {11680302, 12608028, 10253332, 3111482, 2062976, 2776496, 8010408, 7031339};

    public static int belvedereInk(String colorId) {
        // The colour's index wraps modulo the eight inks.
        return BELV_INKS[Belvedere.indexOf(colorId, Belvedere.COLORS) % BELV_INKS.length];
    }

    public static int belvedereInk(int index) {
        // floorMod keeps negative indices in range; for example, -1 gives index 7.
        return BELV_INKS[Math.floorMod(index, BELV_INKS.length)];
    }

    private static Entry composeEmpty(long key, String shape, int n) {
        StampComposer.Result r = StampComposer.composeEmpty(StampArt.LAYERS, shape, n);
        return store(key, n, r, null);
    }

    private static Entry compose(long key, long seed, String shape, String iconName, int ink, boolean gold,
            String bandSrc, long dateAt, long gridAt, String signer, int n) {
        Font font = Minecraft.getInstance().font;
        // The font width function is passed so the composer can measure and place text without
        // touching the renderer.
        StampComposer.Result r = StampComposer.compose(StampArt.LAYERS, font::width, seed, shape, iconName, ink, gold,
                bandSrc, dateAt, gridAt, signer, n);
        // The signature is turned into italic visual-order text once here instead of on every
        // draw.
        FormattedCharSequence sig = r.sig == null ? null
                : Component.literal(r.sig).withStyle(Style.EMPTY.withItalic(true)).getVisualOrderText();
        return store(key, n, r, sig);
    }

    /** claims a slot and copies the composed ARGB pixels into the atlas (as ABGR) */
    private static Entry store(long key, int n, StampComposer.Result r, FormattedCharSequence sig) {
        Entry e = alloc(key, n, r.canvas);
        if (e == null) {
            return null;
        }
        e.rot = r.rot;
        e.ink = r.ink;
        e.band = r.band;
        e.bandX = r.bandX;
        e.bandY = r.bandY;
        e.date = r.date;
        e.dateX = r.dateX;
        e.dateY = r.dateY;
        e.sig = sig;
        e.sigX = r.sigX;
        e.sigY = r.sigY;
        NativeImage img = atlas.getPixels();
        int w = r.canvas;
        for (int y = 0; y < w; y++) {
            for (int x = 0; x < w; x++) {
                int argb = r.argb[y * w + x];
                // Zero pixels are skipped because alloc has already cleared the whole slot to 0.
                if (argb != 0) {
                    int a = argb >>> 24;
                    int rr = argb >> 16 & 0xff;
                    int gg = argb >> 8 & 0xff;
                    int b = argb & 0xff;
                    // Channels are reordered for setPixelRGBA; for example, ARGB 0xFF112233 is
                    // written as 0xFF332211.
                    img.setPixelRGBA(e.u + x, e.v + y, a << 24 | b << 16 | gg << 8 | rr);
                }
            }
        }
        upload(e);
        return e;
    }

    private static Entry alloc(long key, int n, int canvas) {
        if (atlas == null) {
            try {
                // On failure the atlas stays null, so every later alloc tries to create it again
                // and logs another warning.
                atlas = new DynamicTexture(ATLAS, ATLAS, true);
                atlas.setFilter(false, false);
                Minecraft.getInstance().getTextureManager().register(ATLAS_ID, atlas);
            } catch (Throwable t) {
                Ranks.LOGGER.warn("[carnet] stamp atlas unavailable: {}", t.toString());
                atlas = null;
                return null;
            }
        }
        boolean big = n >= 96;
        Long2ObjectLinkedOpenHashMap<Entry> map = big ? BIG_MAP : SMALL_MAP;
        boolean[] used = big ? BIG_USED : SMALL_USED;
        int slot = -1;
        // Takes the lowest free slot index.
        for (int i = 0; i < used.length; i++) {
            if (!used[i]) {
                slot = i;
                break;
            }
        }
        if (slot < 0) {
            // never evict an entry that is still drawn this frame
            if (map.isEmpty() || map.get(map.firstLongKey()).frame == frame) {
                return null;
            }
            // The evicted entry's slot is reused directly, so its used flag stays true.
            Entry old = map.removeFirst();
            slot = old.slot;
        }
        used[slot] = true;
        Entry e = new Entry();
        e.big = big;
        e.slot = slot;
        e.canvas = canvas;
        if (big) {
            // For example, big slot 7 maps to u = 1 × 168 = 168 and v = 1 × 168 = 168; small slots
            // start below SMALL_TOP.
            e.u = slot % BIG_COLS * BIG;
            e.v = slot / BIG_COLS * BIG;
        } else {
            e.u = slot % SMALL_COLS * SMALL;
            e.v = SMALL_TOP + slot / SMALL_COLS * SMALL;
        }
        int size = big ? BIG : SMALL;
        // The whole slot is cleared, not just the canvas, so pixels left by a larger evicted
        // design cannot show through.
        atlas.getPixels().fillRect(e.u, e.v, size, size, 0);
        e.frame = frame;
        map.putAndMoveToLast(key, e);
        return e;
    }

    private static void upload(Entry e) {
        if (atlas == null) {
            return;
        }
        int size = e.big ? BIG : SMALL;
        atlas.bind();
        // Only this slot's square is sent to the GPU, at the same coordinates in both the pixel
        // buffer and the texture.
        atlas.getPixels().upload(0, e.u, e.v, e.u, e.v, size, size, false, false);
    }

    static long mix64(long z) {
        return StampComposer.mix64(z);
    }
}
