package com.solvinix.client.town;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.solvinix.Ranks;
import com.solvinix.client.companion.CompanionTextures;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.DyeColor;

/**
 * The bourg figure skin atlas: 64x64 skins composed by TownOutfit on the baker
 * thread and uploaded on the main thread into leased slots, with a matching
 * 32x32 impostor atlas.
 */
public final class TownSkins {
    private TownSkins() {}

    public static final ResourceLocation ATLAS =
            ResourceLocation.fromNamespaceAndPath("ranks", "town/figure_atlas");

    public static final ResourceLocation IMPOSTORS =
            ResourceLocation.fromNamespaceAndPath("ranks", "town/figure_impostors");

    static final int W = 2048, H = 1024, CELL = 64;
    static final int PER_ROW = W / CELL;                // 32
    // slot 0 is reserved for the fallback skin and the shared marks.
    static final int SLOTS = (W / CELL) * (H / CELL);   // 512
    static final float KU = CELL / (float) W;
    static final float KV = CELL / (float) H;
    /**
     * Both atlases are 32 by 16 cells, so one slot index addresses the same cell position in each.
     */
    static final int IMP_W = 1024, IMP_H = 512, IMP_CELL = 32;
    static final int IMP_PER_ROW = IMP_W / IMP_CELL;    // 32
    /**
     * Half a cell wide: 16 / 1024.
     */
    static final float IMP_HALF_U = (IMP_CELL / 2f) / IMP_W;
    static final float IMP_FULL_V = IMP_CELL / (float) IMP_H;
    // centre of the white patch drawn in create()
    static final float WHITE_U = 3.5f / W, WHITE_V = 3.5f / H;
    static final float NET_U0 = 56 / (float) W, NET_V0 = 0f;
    static final float NET_U1 = 64 / (float) W, NET_V1 = 8 / (float) H;
    static final float ENV_OFFER_U = 24 / (float) W;
    static final float ENV_RECIP_U = 32 / (float) W;
    static final float ENV_V0 = 0f;
    static final float ENV_W = 8 / (float) W, ENV_H = 8 / (float) H;

    // palette legend:
    // D: edge
    // P: paper
    // F: flap
    // S: seal
    private static final String[] ENVELOPE = {
            "........",
            "DDDDDDDD",
            "DFPPPPFD",
            "DPFPPFPD",
            "DPPSSPPD",
            "DPPSSPPD",
            "DDDDDDDD",
            "........"
    };
    /**
     * Ready slots used within this many milliseconds are passed over by the normal eviction
     * search.
     */
    private static final long KEEP_MS = 2000;

    private static final long[] KEY = new long[SLOTS];
    private static final long[] USED = new long[SLOTS];
    /** The tier of the slot's last user; slots last used at tier 2 can be taken by lower tiers. */
    private static final byte[] USER_TIER = new byte[SLOTS];
    private static final byte[] STATE = new byte[SLOTS]; // 0 free, 1 composing, 2 ready
    private static final int[] GEN = new int[SLOTS];
    private static final Long2IntOpenHashMap BY_KEY = new Long2IntOpenHashMap();
    static {
        // -1 marks a missing key, since slot numbers start at 0.
        BY_KEY.defaultReturnValue(-1);
    }

    private static AtlasTexture texture;
    private static AtlasTexture impostors;
    /** Bumped on clear(): every in-flight compose checks it before uploading. */
    private static int generation;
    private static boolean failed;
    /** Compositions that may still be started this frame. */
    private static int budget = Integer.MAX_VALUE;
    /** Slots leased this frame. */
    private static int leasedThisFrame;
    /** Skins actually uploaded. */
    private static int uploads;
    /** The frame's clock, read once in beginFrame() and used by touch(). */
    private static long frameMs = Util.getMillis();

    static void beginFrame(int composePerFrame) {
        // At least one composition may start every frame, whatever the setting.
        budget = Math.max(1, composePerFrame);
        leasedThisFrame = 0;
        frameMs = Util.getMillis();
    }

    static long key(int seed, int metier, boolean hood, int bg, int fg) {
        return key(seed, metier, hood, false, bg, fg);
    }

    static long key(int seed, int metier, boolean hood, boolean livery, int bg, int fg) {
        return key(seed, metier, hood, livery, bg, fg, 0);
    }

    static long key(int seed, int metier, boolean hood, boolean livery,
                    int bg, int fg, int role) {
        return key(seed, metier, hood, livery, bg, fg, role, false);
    }

    static long key(int seed, int metier, boolean hood, boolean livery,
                    int bg, int fg, int role, boolean team) {
        return key(seed, metier, hood, livery, bg, fg, role, team, 0L);
    }

    /**
     * Packs a figure's look: seed in bits 0..31, metier 32..37, hood 38,
     * livery 39, banner colours 40..47, role 48..50, team 51 and the garrison
     * bits of {@code uniform} in 53..62.
     */
    static long key(int seed, int metier, boolean hood, boolean livery,
                    int bg, int fg, int role, boolean team, long uniform) {
        int m = TownIds.metier(metier) & 0x3F;
        // Keeps bits 53..62 only, so uniform can never set the canvas bit 52 or the sign bit.
        long g = uniform & 0x7fe0_0000_0000_0000L;
        // Masked so a negative seed does not sign-extend into the upper fields.
        long k = (seed & 0xFFFF_FFFFL)
                | ((long) m << 32)
                | (hood ? 1L : 0L) << 38
                | (livery ? 1L : 0L) << 39;
        // banner colours only enter the key where they change the skin
        if (m == 6 || livery || team || g != 0L) {
            k |= ((long) (bg & 0xF) << 40) | ((long) (fg & 0xF) << 44);
        }
        return k | ((long) (role & 7) << 48) | ((team ? 1L : 0L) << 51) | g;
    }

    static final long GARRISON_MASK = 0x7fe0_0000_0000_0000L;

    static int garrisonOf(long key) {
        // Yields 10 bits, 0..1023.
        return (int) ((key & GARRISON_MASK) >>> 53);
    }

    /** Composes the skin for a canvas key's seed. */
    public interface CanvasComposer {
        int[] compose(int seed);
    }

    /**
     * Volatile because the baker thread reads it during composition.
     */
    private static volatile CanvasComposer canvasComposer;

    public static void canvasComposer(CanvasComposer c) {
        canvasComposer = c;
    }

    static final long CANVAS_BIT = 1L << 52;

    static long canvasKey(int canvasId) {
        // key() never sets bit 52, so canvas keys and figure keys cannot collide in BY_KEY. The
        // low 32 bits carry the id, read back by seedOf().
        return CANVAS_BIT | (canvasId & 0xFFFF_FFFFL);
    }

    static boolean canvasOf(long key) {
        return (key & CANVAS_BIT) != 0L;
    }

    static boolean teamOf(long key) {
        return (key >>> 51 & 1L) != 0L;
    }

    static int roleOf(long key) {
        return (int) (key >>> 48 & 7L);
    }

    static int seedOf(long key) {
        return (int) key;
    }

    static int metierOf(long key) {
        return (int) ((key >>> 32) & 0x3F);
    }

    static boolean hoodOf(long key) {
        return ((key >>> 38) & 1) != 0;
    }

    static boolean liveryOf(long key) {
        return ((key >>> 39) & 1) != 0;
    }

    static int bgOf(long key) {
        return (int) ((key >>> 40) & 0xF);
    }

    static int fgOf(long key) {
        return (int) ((key >>> 44) & 0xF);
    }

    /**
     * The ready slot for a key, or 0. A missing key leases a slot and starts
     * composing it on the baker thread; until it is uploaded, 0 is returned.
     */
    static int slot(long key) {
        return slot(key, (byte) 0);
    }

    static int slot(long key, byte tier) {
        if (failed) return 0;
        if (texture == null && !create()) return 0;
        long now = Util.getMillis();
        // A hit refreshes USED and the tier even while the slot is still composing.
        int s = BY_KEY.get(key);
        if (s >= 0) {
            USED[s] = now;
            USER_TIER[s] = tier;
            return STATE[s] == 2 ? s : 0; // 0 = composing: impostor until it is.
        }
        // The budget limits new leases only; hits on known keys cost nothing.
        if (budget <= 0) return 0;
        budget--;
        int pick = -1;
        long oldest = Long.MAX_VALUE;
        // Slot 0 is never leased. The first free slot wins at once. Otherwise the ready slot
        // unused longest wins, but only if it has been idle more than KEEP_MS. Slots still
        // composing are never evicted.
        for (int i = 1; i < SLOTS; i++) {
            if (STATE[i] == 0) { pick = i; break; }
            if (STATE[i] != 2 || now - USED[i] <= KEEP_MS) continue;
            if (USED[i] < oldest) { oldest = USED[i]; pick = i; }
        }
        // Only callers below tier 2 may take a recently used tier-2 slot. Tier-2 callers wait for
        // a free or stale one.
        if (pick < 0 && tier < 2) {
            // No free or stale slot: take the least recently used tier-2 slot.
            for (int i = 1; i < SLOTS; i++) {
                if (STATE[i] != 2 || USER_TIER[i] != 2) continue;
                if (USED[i] < oldest) { oldest = USED[i]; pick = i; }
            }
        }
        if (pick < 0) return 0;
        // The evicted key loses its mapping, so its next lookup leases afresh.
        if (STATE[pick] != 0) BY_KEY.remove(KEY[pick]);
        KEY[pick] = key;
        USED[pick] = now;
        USER_TIER[pick] = tier;
        STATE[pick] = 1;
        // GEN and generation are captured so upload() can drop the result if this slot is leased
        // again or the atlas is cleared meanwhile.
        GEN[pick]++;
        int gen = GEN[pick];
        int atlasGen = generation;
        BY_KEY.put(key, pick);
        final int slot = pick;
        leasedThisFrame++;
        // Composition runs on the baker thread, and the upload is posted back to the main thread,
        // where the texture is bound. A compose that throws gives null pixels, which upload()
        // turns into a freed slot.
        CompanionTextures.runOnBaker(() -> {
            int[] px;
            int[] imp;
            try {
                if (canvasOf(key)) {
                    CanvasComposer c = canvasComposer;
                    px = c == null ? null : c.compose(seedOf(key));
                    // Canvas skins get no impostor.
                    imp = null;
                } else {
                    TownOutfit.Params p = params(key);
                    px = TownOutfit.compose(p, seedOf(key));
                    imp = impostor(px, p.slim);
                }
            } catch (Throwable t) {
                Ranks.LOGGER.warn("[Ranks] Bourg skin compose failed: {}", t.toString());
                px = null;
                imp = null;
            }
            final int[] out = px, outImp = imp;
            Minecraft.getInstance().execute(() -> upload(slot, gen, atlasGen, out, outImp));
        });
        return 0;
    }

    /** slot() that may always start at least one composition. */
    static int slotGui(long key) {
        // Raises an exhausted budget to 1 for this call; leasing a slot spends it again.
        if (budget <= 0) budget = 1;
        return slot(key);
    }

    /**
     * Refreshes a slot known to hold this key; false when it no longer does,
     * in which case the caller falls back to slot().
     */
    static boolean touch(int slot, long key) {
        return touch(slot, key, (byte) 0);
    }

    static boolean touch(int slot, long key, byte tier) {
        if (slot <= 0 || slot >= SLOTS || texture == null) return false;
        if (STATE[slot] != 2 || KEY[slot] != key) return false;
        // Uses the frame's clock instead of reading it per call; slot() reads it fresh.
        USED[slot] = frameMs;
        USER_TIER[slot] = tier;
        return true;
    }

    /** The composed pixels for a key, without uploading them. */
    static int[] composeKey(long key) {
        int seed = seedOf(key);
        return TownOutfit.compose(params(key), seed);
    }

    static TownOutfit.Params params(long key) {
        // When key() left the colours out, both fields read as 0 and give dye 0's colour.
        int a = bannerRgb(bgOf(key)), b = bannerRgb(fgOf(key));
        TownOutfit.Params p = TownOutfit.params(metierOf(key), seedOf(key), hoodOf(key), a, b,
                garrisonOf(key));
        if (teamOf(key)) {
            p.team = true;
            p.teamA = a;
            p.teamB = b;
        }
        if (liveryOf(key)) {
            p.livery = true;
            p.liveryA = a;
            p.liveryB = b;
            p.guestRole = roleOf(key);
            if (p.guestRole == 2) {
                // role 2 wears a tabard in the banner colours
                if (p.over != 5) {
                    p.over = 5;
                    p.tabardPat = 0;
                }
                p.bannerA = a;
                p.bannerB = b;
            } else if (p.guestRole == 3) {
                p.top = a;
                p.midparti = b;
                if (p.over == 5 || p.over == 4 || p.over == 8) {
                    p.over = 0;
                }
                p.prop = 43;
            }
        }
        return p;
    }

    /** A dye id's colour, mixed slightly toward a warm grey; GUEDE for ids outside 0..15. */
    static int bannerRgb(int dye) {
        if (dye < 0 || dye > 15) return TownOutfit.GUEDE;
        int c = DyeColor.byId(dye).getTextureDiffuseColor() & 0xFFFFFF;
        // 18% of the way toward the grey (128, 120, 110).
        return TownOutfit.mix(c, TownOutfit.rgb(128, 120, 110), 0.18f);
    }

    static float slotU(int slot) {
        return ((slot % PER_ROW) * CELL) / (float) W;
    }

    static float slotV(int slot) {
        return ((slot / PER_ROW) * CELL) / (float) H;
    }

    static float impU(int slot) {
        return ((slot % IMP_PER_ROW) * IMP_CELL) / (float) IMP_W;
    }

    static float impV(int slot) {
        return ((slot / IMP_PER_ROW) * IMP_CELL) / (float) IMP_H;
    }

    static int[] impostor(int[] skin, boolean slim) {
        return TownTiersImpostor.compose(skin, slim);
    }

    private static boolean create() {
        try {
            // Built on the first slot(). The marks below are drawn over the fallback skin inside
            // slot 0's 64x64 cell: white at 1..6, net at x 56..63, envelopes at x 24..31 and
            // 32..39, all in the top eight rows.
            NativeImage img = new NativeImage(W, H, true);
            // Slot 0: the fallback skin.
            TownOutfit.Params fp =
                    TownOutfit.params(0, 0, false, TownOutfit.GUEDE, TownOutfit.OCRE);
            int[] fb = TownOutfit.compose(fp, 0);
            blit(img, 0, fb);
            // white patch sampled at WHITE_U/WHITE_V
            for (int y = 1; y <= 6; y++) {
                for (int x = 1; x <= 6; x++) {
                    img.setPixelRGBA(x, y, 0xFFFFFFFF);
                }
            }
            // net pattern sampled between NET_U0 and NET_U1
            for (int y = 0; y < 8; y++) {
                for (int x = 56; x < 64; x++) {
                    // Pixels with an even x or an even y are opaque white and the rest are
                    // transparent, giving a grid.
                    boolean pad = x % 2 == 0 || y % 2 == 0;
                    img.setPixelRGBA(x, y, pad ? 0xFFFFFFFF : 0);
                }
            }
            // envelopes at ENV_OFFER_U and ENV_RECIP_U
            envelope(img, 24, 0xFFF2E2B0, 0xFFC9A86A, 0xFFB8302A);
            envelope(img, 32, 0xFFFFD45A, 0xFFD8A030, 0xFFB8302A);
            AtlasTexture t = new AtlasTexture(img, W, H);
            img.close();

            NativeImage imp = new NativeImage(IMP_W, IMP_H, true);
            blitImp(imp, 0, impostor(fb, fp.slim));
            AtlasTexture ti = new AtlasTexture(imp, IMP_W, IMP_H);
            imp.close();

            Minecraft.getInstance().getTextureManager().register(ATLAS, t);
            Minecraft.getInstance().getTextureManager().register(IMPOSTORS, ti);
            texture = t;
            impostors = ti;
            // Slot 0 reads as ready. Every lease and drop loop starts at 1, so only clear() frees
            // it.
            STATE[0] = 2;
            return true;
        } catch (Throwable t) {
            // Once set, slot() returns 0 for every key until clear().
            failed = true;
            Ranks.LOGGER.warn("[Ranks] Bourg skin atlas creation failed: {}", t.toString());
            return false;
        }
    }

    private static void envelope(NativeImage img, int x0,
                                 int paper, int flap, int seal) {
        int edge = 0xFF6B5034;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                char c = ENVELOPE[y].charAt(x);
                int argb = c == 'D' ? edge : c == 'P' ? paper : c == 'F' ? flap
                        : c == 'S' ? seal : 0;
                // NativeImage stores abgr: swap red and blue, keep green.
                int a = argb >>> 24, abgr = a == 0 ? 0 : (a << 24)
                        | (argb & 0xFF) << 16 | (argb & 0xFF00) | (argb >> 16 & 0xFF);
                img.setPixelRGBA(x0 + x, y, abgr);
            }
        }
    }

    private static void upload(int slot, int gen, int atlasGen, int[] px, int[] imp) {
        // The slot must still be composing; a slot that was freed or is already ready takes no
        // upload.
        if (atlasGen != generation || texture == null || GEN[slot] != gen || STATE[slot] != 1) {
            return; // evicted or cleared meanwhile
        }
        if (px == null) {
            // compose failed: free the slot
            BY_KEY.remove(KEY[slot]);
            STATE[slot] = 0;
            return;
        }
        try (NativeImage img = new NativeImage(CELL, CELL, true)) {
            blit(img, -1, px);
            texture.bind();
            // Same cell as slotU/slotV, in pixels: slot 33 is row 1, column 1, so it goes to (64,
            // 64), which is u 0.03125, v 0.0625.
            img.upload(0, (slot % PER_ROW) * CELL, (slot / PER_ROW) * CELL, false);
            if (imp != null && impostors != null) {
                try (NativeImage ii = new NativeImage(IMP_CELL, IMP_CELL, true)) {
                    blitImp(ii, -1, imp);
                    impostors.bind();
                    ii.upload(0, (slot % IMP_PER_ROW) * IMP_CELL,
                            (slot / IMP_PER_ROW) * IMP_CELL, false);
                }
            }
            STATE[slot] = 2;
            uploads++;
        } catch (Throwable t) {
            // A failed upload frees the slot so a later slot() composes it again.
            BY_KEY.remove(KEY[slot]);
            STATE[slot] = 0;
        }
    }

    private static void blit(NativeImage img, int slot, int[] argb) {
        int ox = slot < 0 ? 0 : (slot % PER_ROW) * CELL;
        int oy = slot < 0 ? 0 : (slot / PER_ROW) * CELL;
        for (int y = 0; y < CELL; y++) {
            for (int x = 0; x < CELL; x++) {
                // argb holds CELL * CELL = 4096 pixels, row by row. Slot -1 writes at the image
                // origin.
                int c = argb[y * CELL + x];
                // NativeImage stores abgr: swap red AND blue, keep green.
                int a = c >>> 24, abgr = a == 0 ? 0 : (a << 24)
                        | (c & 0xFF) << 16 | (c & 0xFF00) | (c >> 16 & 0xFF);
                img.setPixelRGBA(ox + x, oy + y, abgr);
            }
        }
    }

    private static void blitImp(NativeImage img, int slot, int[] argb) {
        int ox = slot < 0 ? 0 : (slot % IMP_PER_ROW) * IMP_CELL;
        int oy = slot < 0 ? 0 : (slot / IMP_PER_ROW) * IMP_CELL;
        for (int y = 0; y < IMP_CELL; y++) {
            for (int x = 0; x < IMP_CELL; x++) {
                // argb holds IMP_CELL * IMP_CELL = 1024 pixels. Any pixel with zero alpha is
                // written as all zero.
                int c = argb[y * IMP_CELL + x];
                int a = c >>> 24, abgr = a == 0 ? 0 : (a << 24)
                        | (c & 0xFF) << 16 | (c & 0xFF00) | (c >> 16 & 0xFF);
                img.setPixelRGBA(ox + x, oy + y, abgr);
            }
        }
    }

    /**
     * Frees only the canvas slots, keeping the atlas and every other slot.
     * GEN is bumped so in-flight compositions for them are dropped.
     */
    public static void dropCanvases() {
        for (int i = 1; i < SLOTS; i++) {
            if (STATE[i] == 0 || !canvasOf(KEY[i])) continue;
            BY_KEY.remove(KEY[i]);
            STATE[i] = 0;
            KEY[i] = 0L;
            USED[i] = 0L;
            GEN[i]++;
        }
    }

    /** Frees every slot and releases both atlases; they are recreated on the next slot(). */
    public static void clear() {
        // In-flight compositions compare this against their captured value and are dropped.
        generation++;
        BY_KEY.clear();
        for (int i = 0; i < SLOTS; i++) {
            STATE[i] = 0;
            KEY[i] = 0L;
            USED[i] = 0L;
        }
        if (texture != null) {
            Minecraft.getInstance().getTextureManager().release(ATLAS);
            texture = null;
        }
        if (impostors != null) {
            Minecraft.getInstance().getTextureManager().release(IMPOSTORS);
            impostors = null;
        }
        // Lets the next slot() try to create the atlas again.
        failed = false;
    }

    /** Skins uploaded so far. */
    static int uploads() {
        return uploads;
    }

    /** A slot's state: 0 free, 1 composing, 2 ready. */
    static byte slotState(int slot) {
        return STATE[slot];
    }

    /** Slots leased this frame. */
    static int leasedThisFrame() {
        return leasedThisFrame;
    }

    private static final class AtlasTexture extends AbstractTexture {
        AtlasTexture(NativeImage img, int w, int h) {
            // Allocates a w x h texture under this id and fills it from the image at 0,0.
            TextureUtil.prepareImage(getId(), w, h);
            img.upload(0, 0, 0, false);
        }

        @Override
        public void load(ResourceManager rm) {
        }
    }
}
