/*
 * Lets armor skins apply to Create's layered armor, its backtank block model and the local
 * player's first-person arm. Layered detection walks an item's class names, and the result is
 * memoised per item once the mod is known to be loaded. For the backtank, wrapBacktank builds the
 * chest item's on-sprite model quads into body-space faces once per item and resolves a skin from
 * them. It then returns the shared Split consumer, which holds those quads back until
 * flushBacktank redraws them with the skin, glint and glow. armTexture also stores the arm's glow
 * texture for armGlow to hand out afterwards.
 */
package com.solvinix.client.armorskin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.Ranks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.model.IQuadTransformer;

/**
 * Armor skin support for Create's layered armor, its backtank block model and the
 * first-person arm.
 */
public final class CreateArmorCompat {

    /**
     * Matched against class and interface names only, so the check never needs a Create class
     * literal.
     */
    private static final String LAYERED_ITEM = "com.simibubi.create.foundation.item.LayeredArmorItem";
    /**
     * Null until first asked, then caches the loaded answer for good; clear does not reset it.
     */
    private static Boolean createLoaded;
    /** Memo: armour item -> implements Create's layered armor interface? */
    private static final Map<Item, Boolean> LAYERED = new IdentityHashMap<>();
    /** Memo: layer_1 texture -> its layer_2 twin, or {@link #NONE}. */
    private static final Map<ResourceLocation, ResourceLocation> INNER = new HashMap<>();
    /**
     * Marks a texture with no layer_2 twin, so a miss is memoised too; innerTexture turns it back
     * into null by identity.
     */
    private static final ResourceLocation NONE = ResourceLocation.fromNamespaceAndPath("ranks", "none");
    /** Memo: backtank item -> its skinnable geometry, or {@link #NO_BACKTANK}. */
    private static final Map<Item, Backtank> BACKTANKS = new IdentityHashMap<>();
    /**
     * Marks an item whose backtank geometry is unusable; wrapBacktank compares against it by
     * identity.
     */
    private static final Backtank NO_BACKTANK = new Backtank(null, null, List.of());
    /**
     * A single instance serves every backtank draw, so one wrapBacktank must be followed by its
     * flushBacktank before the next draw starts.
     */
    private static final Split SPLIT = new Split();
    /**
     * Written by armTexture and read by armGlow; null when the arm is unskinned or its skin has no
     * glow.
     */
    private static ResourceLocation armGlow;

    private CreateArmorCompat() {}

    private static boolean createLoaded() {
        Boolean b = createLoaded;
        if (b == null) {
            // A null ModList gives false, and that false is cached like any other answer.
            b = ModList.get() != null && ModList.get().isLoaded("create");
            createLoaded = b;
        }
        return b;
    }

    /** Drop per-session memos. */
    public static void clear() {
        // LAYERED and the loaded flag survive; only texture-derived memos, the split buffer and
        // the arm glow are dropped.
        INNER.clear();
        BACKTANKS.clear();
        SPLIT.reset();
        armGlow = null;
    }

    // ---- detection --------------------------------------------------------

    /**
     * True when {@code item} is a Create layered armor item. Decided by class-name
     * identity so Create's classes are never loaded from here.
     */
    public static boolean isLayered(Item item) {
        if (!createLoaded()) {
            return false;
        }
        // Keyed by Item identity, so each item's class walk runs once.
        Boolean b = LAYERED.get(item);
        if (b == null) {
            b = implementsByName(item.getClass(), LAYERED_ITEM);
            LAYERED.put(item, b);
        }
        return b;
    }

    /**
     * Climbs superclasses up to Object and recurses into every interface, so the name is found
     * however deep it is inherited; an interface's null superclass ends its loop after one step.
     */
    private static boolean implementsByName(Class<?> c, String name) {
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            if (k.getName().equals(name)) return true;
            for (Class<?> i : k.getInterfaces()) if (implementsByName(i, name)) return true;
        }
        return false;
    }

    /** The {@code _layer_2.png} twin of a {@code _layer_1.png} texture, or null. */
    public static ResourceLocation innerTexture(ResourceLocation outer) {
        ResourceLocation inner = INNER.get(outer);
        if (inner == null) {
            String path = outer.getPath();
            // Only the final "1.png" is swapped, e.g. "textures/x_layer_1.png" becomes
            // "textures/x_layer_2.png"; whether that file exists is not checked.
            inner = path.endsWith("_layer_1.png")
                    ? ResourceLocation.fromNamespaceAndPath(outer.getNamespace(),
                    path.substring(0, path.length() - "1.png".length()) + "2.png") : NONE;
            INNER.put(outer, inner);
        }
        return inner == NONE ? null : inner;
    }

    /** Draws {@code model} with a skinned texture, its glint if foiled, and its glow layer if any. */
    public static void renderSkinnedModel(PoseStack pose, MultiBufferSource buffers, int light, Model model,
            ResourceLocation texture, boolean foil) {
        // The three passes share one model and pose: the skin as cutout, the glint when foiled,
        // then the glow through the eyes type at full packed light 15728880.
        model.renderToBuffer(pose, buffers.getBuffer(RenderType.armorCutoutNoCull(texture)), light,
                OverlayTexture.NO_OVERLAY, -1);
        if (foil) {
            model.renderToBuffer(pose, buffers.getBuffer(RenderType.armorEntityGlint()), light,
                    OverlayTexture.NO_OVERLAY, -1);
        }
        ResourceLocation glow = ArmorSkinTextures.glowFor(texture);
        if (glow != null) {
            model.renderToBuffer(pose, buffers.getBuffer(RenderType.eyes(glow)), 15728880, OverlayTexture.NO_OVERLAY,
                    -1);
        }
    }

    // ---- backtank ---------------------------------------------------------

    private record Backtank(TextureAtlasSprite sprite, ResourceLocation png, List<ArmorBodyMap.Quad> faces) {}

    /**
     * Wraps the buffer the backtank is drawn into so its quads on the backtank sprite
     * are held back and redrawn with the skin by {@link #flushBacktank}. Returns
     * {@code base} unchanged when there is nothing to skin.
     */
    public static VertexConsumer wrapBacktank(LivingEntity entity, VertexConsumer base, boolean foil) {
        // Reset first so quads or a target left by an unflushed earlier draw cannot leak in; every
        // early return below leaves SPLIT inactive.
        SPLIT.reset();
        if (createLoaded() && entity != null) {
            ItemStack chest = entity.getItemBySlot(EquipmentSlot.CHEST);
            // A null skin means the entity's chest piece is not skinned.
            String skin = ArmorSkinRender.skinFor(entity, chest);
            if (skin == null) {
                return base;
            }
            Backtank bt = backtank(chest);
            if (bt == NO_BACKTANK) {
                return base;
            }
            // The skin is built at the requested w by h from the backtank's body-space faces; a
            // null result means no skin is available and the draw stays plain.
            ResourceLocation tex = ArmorSkinTextures.resolveOrNull(skin, bt.png, "backtank",
                    (b, w, h, scale) -> ArmorBodyMap.rasterise(bt.faces, w, h));
            if (tex == null) {
                return base;
            }
            // From here every vertex of the backtank draw goes through SPLIT until flushBacktank.
            SPLIT.begin(base, bt.sprite, tex, foil);
            return SPLIT;
        }
        return base;
    }

    /**
     * Must follow the draw that used wrapBacktank's consumer; when that call returned base, SPLIT
     * holds no texture and nothing is drawn.
     */
    public static void flushBacktank(MultiBufferSource buffers) {
        SPLIT.flush(buffers);
    }

    /**
     * One entry per Item; a failure is logged once and cached as NO_BACKTANK, so it is not retried
     * until clear.
     */
    private static Backtank backtank(ItemStack stack) {
        Item item = stack.getItem();
        Backtank bt = BACKTANKS.get(item);
        if (bt == null) {
            try {
                bt = buildBacktank(stack);
            } catch (Exception ex) {
                Ranks.LOGGER.warn("[Ranks] Backtank skin geometry unavailable for {}: {}",
                        BuiltInRegistries.ITEM.getKey(item), ex.toString());
                bt = NO_BACKTANK;
            }
            BACKTANKS.put(item, bt);
        }
        return bt;
    }

    /** Reads the item model's quads on the {@code block/<item>} sprite as body-space faces. */
    private static Backtank buildBacktank(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // The sprite shares the item's id under "block/", e.g. ns:tank gives sprite ns:block/tank
        // and png ns:textures/block/tank.png.
        ResourceLocation spriteName = id.withPrefix("block/");
        Minecraft mc = Minecraft.getInstance();
        TextureAtlasSprite sprite = mc.getModelManager().getAtlas(InventoryMenu.BLOCK_ATLAS).getSprite(spriteName);
        // a missing sprite comes back as the missing-texture sprite
        if (!spriteName.equals(sprite.contents().name())) {
            return NO_BACKTANK;
        }
        ResourceLocation png = ResourceLocation.fromNamespaceAndPath(spriteName.getNamespace(),
                "textures/" + spriteName.getPath() + ".png");
        List<ArmorBodyMap.Quad> faces = new ArrayList<>();
        BakedModel model = mc.getItemRenderer().getModel(stack, null, null, 0);
        // A fixed seed keeps the quad set the same on every build.
        RandomSource rand = RandomSource.create(42L);
        // The floor keeps a zero-sized sprite from dividing by zero.
        float du = Math.max(1e-06F, sprite.getU1() - sprite.getU0());
        float dv = Math.max(1e-06F, sprite.getV1() - sprite.getV0());
        // Null fetches the unculled quads, then each face's culled quads are added.
        for (Direction d : new Direction[]{null, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST,
                Direction.UP, Direction.DOWN}) {
            for (BakedQuad q : model.getQuads(null, d, rand)) {
                // Identity test: only quads drawn with the backtank sprite become skinnable faces.
                if (q.getSprite() != sprite) {
                    continue;
                }
                int[] v = q.getVertices();
                float[] pos = new float[12];
                float[] uv = new float[8];
                for (int i = 0; i < 4; i++) {
                    int o = i * IQuadTransformer.STRIDE;
                    // Block units times 16 give model pixels; x and y are then mirrored about 8
                    // and 10, e.g. bx 8 maps to 0 and by 0 maps to 10, while z is kept.
                    float bx = Float.intBitsToFloat(v[o + IQuadTransformer.POSITION]) * 16.0F;
                    float by = Float.intBitsToFloat(v[o + IQuadTransformer.POSITION + 1]) * 16.0F;
                    float bz = Float.intBitsToFloat(v[o + IQuadTransformer.POSITION + 2]) * 16.0F;
                    pos[i * 3] = 8.0F - bx;
                    pos[i * 3 + 1] = 10.0F - by;
                    pos[i * 3 + 2] = bz;
                    // Atlas UVs become sprite-local 0..1, e.g. a u halfway across the sprite
                    // becomes 0.5.
                    uv[i * 2] = (Float.intBitsToFloat(v[o + IQuadTransformer.UV0]) - sprite.getU0()) / du;
                    uv[i * 2 + 1] = (Float.intBitsToFloat(v[o + IQuadTransformer.UV0 + 1]) - sprite.getV0()) / dv;
                }
                Direction f = q.getDirection();
                // The normal's x and y are negated to match the mirrored position, and z is kept.
                faces.add(new ArmorBodyMap.Quad(pos, uv, -f.getStepX(), -f.getStepY(), f.getStepZ(), 1));
            }
        }
        return new Backtank(sprite, png, faces);
    }

    // ---- first-person arm -------------------------------------------------

    /** The local player's skinned arm texture, or {@code original} when unskinned. */
    public static ResourceLocation armTexture(ResourceLocation original) {
        // Cleared first so an early return never leaves the previous call's glow behind.
        armGlow = null;
        Player player = Minecraft.getInstance().player;
        if (player == null) {
            return original;
        }
        String skin = ArmorSkinRender.skinFor(player, player.getItemBySlot(EquipmentSlot.CHEST));
        if (skin == null) {
            return original;
        }
        // The body map for the player model layer with argument 2 shapes the arm skin.
        ResourceLocation tex = ArmorSkinTextures.resolve(skin, original, "player_arm",
                (b, w, h, scale) -> ArmorBodyMap.get(ModelLayers.PLAYER, 2, w, h));
        armGlow = ArmorSkinTextures.glowFor(tex);
        return tex;
    }

    public static ArmorGlowHolder.Unused unusedMarker() {
        return null;
    }

    /**
     * Reflects only the most recent armTexture call.
     */
    public static ResourceLocation armGlow() {
        return armGlow;
    }

    /**
     * Collects quads vertex by vertex: quads whose UV centre lies on the backtank sprite
     * are kept (UVs remapped to 0..1) for the skin pass, all others go straight to the
     * wrapped consumer.
     */
    private static final class Split implements VertexConsumer {
        /** Floats per vertex: position, uv, normal. */
        private static final int F = 8;
        /** Ints per vertex: colour, overlay, light. */
        private static final int I = 3;
        /**
         * Once this many quads are held, further on-sprite quads go straight to the wrapped
         * consumer unskinned.
         */
        private static final int MAX_QUADS = 2048;
        /**
         * Target for quads that are not held back; when null, as after reset or flush, such quads
         * are dropped.
         */
        private VertexConsumer pass;
        private ResourceLocation texture;
        private boolean foil;
        private float su0;
        private float sv0;
        private float su1;
        private float sv1;
        /**
         * Sprite width and height in UV, floored above zero for the remap in endQuad.
         */
        private float du;
        private float dv;
        /**
         * Staging for the four vertices of the quad being built; n is the slot being written.
         */
        private final float[] qf = new float[4 * F];
        private final int[] qi = new int[4 * I];
        private int n;
        /**
         * Both start sized for 64 quads (2048 = 64 × 4 × 8, 768 = 64 × 4 × 3) and double together,
         * so capacities stay matched.
         */
        private float[] keptF = new float[2048];
        private int[] keptI = new int[768];
        private int kept;

        void reset() {
            pass = null;
            texture = null;
            n = 0;
            kept = 0;
        }

        void begin(VertexConsumer pass, TextureAtlasSprite sprite, ResourceLocation texture, boolean foil) {
            this.pass = pass;
            this.texture = texture;
            this.foil = foil;
            su0 = sprite.getU0();
            sv0 = sprite.getV0();
            su1 = sprite.getU1();
            sv1 = sprite.getV1();
            du = Math.max(1e-06F, su1 - su0);
            dv = Math.max(1e-06F, sv1 - sv0);
            n = 0;
            kept = 0;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Each vertex starts as opaque white, no overlay and full light; later setters
            // overwrite these slots. addVertex must open every vertex, since it does not advance
            // n.
            int o = n * F;
            qf[o] = x;
            qf[o + 1] = y;
            qf[o + 2] = z;
            int p = n * I;
            qi[p] = -1;
            qi[p + 1] = OverlayTexture.NO_OVERLAY;
            qi[p + 2] = 15728880;
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // Packs ARGB into one int, 8 bits per channel.
            qi[n * I] = (a & 0xff) << 24 | (r & 0xff) << 16 | (g & 0xff) << 8 | b & 0xff;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            qf[n * F + 3] = u;
            qf[n * F + 4] = v;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            // Packed with u in the low 16 bits and v in the high 16.
            qi[n * I + 1] = u & 0xffff | (v & 0xffff) << 16;
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            qi[n * I + 2] = u & 0xffff | (v & 0xffff) << 16;
            return this;
        }

        /** The normal is the last element of a vertex, so it closes the vertex (and every fourth, the quad). */
        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            int o = n * F;
            qf[o + 5] = x;
            qf[o + 6] = y;
            qf[o + 7] = z;
            // Every vertex must end with setNormal; otherwise n never advances and the next vertex
            // overwrites the same slot.
            if (++n == 4) {
                n = 0;
                endQuad();
            }
            return this;
        }

        private void endQuad() {
            // Offsets 3, 11, 19 and 27 are the u of vertices 0 to 3 (stride 8), so this is the
            // quad's mean u; the line below does the same for v.
            float cu = (qf[3] + qf[11] + qf[19] + qf[27]) * 0.25F;
            float cv = (qf[4] + qf[12] + qf[20] + qf[28]) * 0.25F;
            // Strict bounds, so a quad centred exactly on the sprite's edge passes through.
            boolean onSprite = cu > su0 && cu < su1 && cv > sv0 && cv < sv1;
            if (onSprite && kept < MAX_QUADS && texture != null) {
                // E.g. with 64 quads held, 65 × 32 = 2080 > 2048, so the floats grow to 4096 and
                // the ints to 1536.
                if ((kept + 1) * 4 * F > keptF.length) {
                    keptF = Arrays.copyOf(keptF, keptF.length * 2);
                    keptI = Arrays.copyOf(keptI, keptI.length * 2);
                }
                System.arraycopy(qf, 0, keptF, kept * 4 * F, 4 * F);
                System.arraycopy(qi, 0, keptI, kept * 4 * I, 4 * I);
                for (int i = 0; i < 4; i++) {
                    int o = (kept * 4 + i) * F;
                    // Same sprite-local remap as buildBacktank, so the skin covers the area the
                    // backtank sprite did.
                    keptF[o + 3] = (keptF[o + 3] - su0) / du;
                    keptF[o + 4] = (keptF[o + 4] - sv0) / dv;
                }
                kept++;
                return;
            }
            if (pass != null) {
                emit(pass, qf, qi, 0, false);
            }
        }

        /**
         * fullBright forces no overlay and full light for the glow pass; colour, UV and normal are
         * copied unchanged.
         */
        private static void emit(VertexConsumer out, float[] f, int[] in, int quad, boolean fullBright) {
            for (int i = 0; i < 4; i++) {
                int o = (quad * 4 + i) * F;
                int p = (quad * 4 + i) * I;
                out.addVertex(f[o], f[o + 1], f[o + 2], in[p], f[o + 3], f[o + 4],
                        fullBright ? OverlayTexture.NO_OVERLAY : in[p + 1], fullBright ? 15728880 : in[p + 2], f[o + 5],
                        f[o + 6], f[o + 7]);
            }
        }

        void flush(MultiBufferSource buffers) {
            // State is copied to locals and cleared before drawing, so SPLIT is inactive once
            // flushing starts.
            ResourceLocation tex = texture;
            int count = kept;
            boolean glint = foil;
            pass = null;
            texture = null;
            n = 0;
            kept = 0;
            if (tex != null && count != 0) {
                // The foil buffer adds the glint over the cutout skin only when the draw was
                // foiled.
                VertexConsumer base = ItemRenderer.getFoilBuffer(buffers, RenderType.entityCutout(tex), false, glint);
                for (int q = 0; q < count; q++) {
                    emit(base, keptF, keptI, q, false);
                }
                ResourceLocation glow = ArmorSkinTextures.glowFor(tex);
                // The glow pass redraws every held quad through the eyes type at full brightness.
                if (glow != null) {
                    VertexConsumer eyes = buffers.getBuffer(RenderType.eyes(glow));
                    for (int q = 0; q < count; q++) {
                        emit(eyes, keptF, keptI, q, true);
                    }
                }
            }
        }
    }
}
