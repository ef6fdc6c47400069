/*
 * Draws items with a weapon skin by splitting their baked quads by atlas sprite, rebinding each
 * static sprite's quads to a whole skin texture and remapping atlas uv into that texture's 0 to 1
 * range, with an optional full-bright glow pass. Quads that cannot be skinned pass through
 * unchanged to the caller's consumer. Callers either call renderModel or renderQuads directly, or
 * stamp an item with beginCustom so interceptQuads takes over its quads until endCustom restores
 * the previous stamp. The static drawing flag stops interceptQuads from re-entering while
 * renderQuads is already emitting. SpriteMap builds the texel maps for flat item sprites, while
 * the trident, elytra and shield textures use model body maps.
 */
package com.solvinix.client.armorskin;

import java.util.Map;

public final class WeaponSkinRender {

    /**
     * Vanilla base images that the trident, elytra and shield skin textures are resolved against.
     */
    private static final net.minecraft.resources.ResourceLocation TRIDENT_TEXTURE =
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("textures/entity/trident.png");
    private static final net.minecraft.resources.ResourceLocation ELYTRA_TEXTURE =
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("textures/entity/elytra.png");
    private static final net.minecraft.resources.ResourceLocation SHIELD_TEXTURE =
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("textures/entity/shield_base_nopattern.png");

    /**
     * Per-sprite cache of the isStatic result; weak keys let a sprite that is no longer referenced
     * elsewhere drop out of the cache.
     */
    private static final Map<net.minecraft.client.renderer.texture.TextureAtlasSprite, Boolean> STATIC_SPRITE =
            new java.util.WeakHashMap<>();

    private WeaponSkinRender() {}

    /** Equipped skin of a skinnable weapon/shield, or null. */
    public static String skinOf(net.minecraft.world.item.ItemStack stack) {
        // Returns null for an empty stack, a stack without custom data, or an item that is not
        // skinnable, so the skin lookup only runs on stacks that carry data.
        return stack.isEmpty() || !stack.has(net.minecraft.core.component.DataComponents.CUSTOM_DATA)
                || !com.solvinix.data.WeaponSkins.isSkinnable(stack)
                ? null
                : com.solvinix.data.WeaponSkins.skinOf(stack);
    }

    /** Collects the model's quads of every side (and the unculled ones) and renders them skinned. */
    public static void renderModel(net.minecraft.client.renderer.entity.ItemRenderer self,
                                   net.minecraft.client.resources.model.BakedModel model, net.minecraft.world.item.ItemStack stack, String skinId,
                                   int packedLight, int packedOverlay, com.mojang.blaze3d.vertex.PoseStack pose,
                                   net.minecraft.client.renderer.MultiBufferSource buffers,
                                   com.mojang.blaze3d.vertex.VertexConsumer handoff) {
        // The block state is null, so this works on the item model alone. RAND is reseeded to 42
        // before each side so any random quad choice comes out the same on every frame.
        java.util.List<net.minecraft.client.renderer.block.model.BakedQuad> all = new java.util.ArrayList<>();
        for (net.minecraft.core.Direction side : SIDES) {
            RAND.setSeed(42L);
            all.addAll(model.getQuads(null, side, RAND));
        }
        renderQuads(self, pose, buffers, all, stack, skinId, packedLight, packedOverlay, handoff);
    }

    /**
     * The six faces plus null; getQuads with a null side returns the quads that are never culled.
     */
    private static final net.minecraft.core.Direction[] SIDES = {
            net.minecraft.core.Direction.DOWN, net.minecraft.core.Direction.UP, net.minecraft.core.Direction.NORTH,
            net.minecraft.core.Direction.SOUTH, net.minecraft.core.Direction.WEST, net.minecraft.core.Direction.EAST, null};
    /**
     * Shared by all calls and reseeded before each getQuads call, so its state between calls does
     * not matter.
     */
    private static final net.minecraft.util.RandomSource RAND = net.minecraft.util.RandomSource.create(42L);

    /**
     * True while renderQuads is emitting, so the nested renderQuadList calls it makes are declined
     * by interceptQuads instead of recursing back into renderQuads.
     */
    private static boolean drawing;

    /** Shared quad renderer: uv-remapped skin quads (plus a glow pass when the skin has one),
     *  the remaining quads passed through to {@code handoff}. */
    public static void renderQuads(net.minecraft.client.renderer.entity.ItemRenderer self,
                                   com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers,
                                   java.util.List<net.minecraft.client.renderer.block.model.BakedQuad> quads,
                                   net.minecraft.world.item.ItemStack stack, String skinId, int packedLight,
                                   int packedOverlay, com.mojang.blaze3d.vertex.VertexConsumer handoff) {
        // An empty list returns before the drawing flag is touched.
        if (quads.isEmpty()) {
            return;
        }
        // Group quads by atlas sprite. Animated sprites, and sprites without a skin texture,
        // are rendered unchanged through the original consumer.
        java.util.List<net.minecraft.client.renderer.texture.TextureAtlasSprite> sprites = new java.util.ArrayList<>(4);
        // These three lists run in parallel, indexed by each sprite's first-seen order. A null
        // entry in textures marks a sprite whose quads go to the plain list.
        java.util.List<net.minecraft.resources.ResourceLocation> textures = new java.util.ArrayList<>(4);
        java.util.List<java.util.List<net.minecraft.client.renderer.block.model.BakedQuad>> groups = new java.util.ArrayList<>(4);
        java.util.List<net.minecraft.client.renderer.block.model.BakedQuad> plain = null;
        for (net.minecraft.client.renderer.block.model.BakedQuad quad : quads) {
            net.minecraft.client.renderer.texture.TextureAtlasSprite sprite = quad.getSprite();
            int i = sprites.indexOf(sprite);
            if (i < 0) {
                i = sprites.size();
                sprites.add(sprite);
                // The texture is resolved once per distinct sprite. A null or animated sprite gets
                // null, and so does a sprite for which spriteTexture finds no skin.
                textures.add(sprite == null || !isStatic(sprite) ? null : spriteTexture(skinId, sprite, stack));
                groups.add(new java.util.ArrayList<>());
            }
            if (textures.get(i) != null) {
                groups.get(i).add(quad);
            } else {
                if (plain == null) {
                    plain = new java.util.ArrayList<>();
                }
                plain.add(quad);
            }
        }
        // The previous value is saved and restored instead of cleared, so a nested call does not
        // reset an outer call's true flag on exit.
        boolean wasDrawing = drawing;
        drawing = true;
        try {
            if (plain != null) {
                // Unskinned quads are drawn first, through the caller's original consumer and
                // render type.
                self.renderQuadList(pose, handoff, plain, stack, packedLight, packedOverlay);
            }
            // Read once and passed to every skinned buffer, so enchantment glint still overlays
            // the skin texture.
            boolean foil = stack.hasFoil();
            for (int i = 0; i < sprites.size(); i++) {
                net.minecraft.resources.ResourceLocation tex = textures.get(i);
                if (tex == null) {
                    continue;
                }
                java.util.List<net.minecraft.client.renderer.block.model.BakedQuad> group = groups.get(i);
                net.minecraft.client.renderer.texture.TextureAtlasSprite sprite = sprites.get(i);
                // Translucent (not cutout): the custom texture's transparent regions stay see-through.
                com.mojang.blaze3d.vertex.VertexConsumer vc = net.minecraft.client.renderer.entity
                        .ItemRenderer.getFoilBufferDirect(buffers,
                                net.minecraft.client.renderer.RenderType.itemEntityTranslucentCull(tex), true, foil);
                // The skin texture covers exactly one sprite, so atlas uv are rescaled. For a
                // sprite spanning u 0.25 to 0.5, atlas u 0.375 becomes (0.375 - 0.25) / 0.25 =
                // 0.5.
                self.renderQuadList(pose, new UvRemap(vc, sprite), group, stack, packedLight, packedOverlay);
                // When the skin has a glow texture, the same group is drawn again with the eyes
                // render type at packed light 0xF000F0, which is full brightness whatever the real
                // light.
                net.minecraft.resources.ResourceLocation glow = ArmorSkinTextures.glowFor(tex);
                if (glow != null) {
                    self.renderQuadList(pose, new UvRemap(buffers.getBuffer(
                            net.minecraft.client.renderer.RenderType.eyes(glow)), sprite), group,
                            stack, 0xF000F0, packedOverlay);
                }
            }
        } finally {
            drawing = wasDrawing;
        }
    }

    /**
     * A sprite with more than one unique frame counts as animated. The frame count is computed
     * once, then read from STATIC_SPRITE.
     */
    private static boolean isStatic(net.minecraft.client.renderer.texture.TextureAtlasSprite sprite) {
        Boolean cached = STATIC_SPRITE.get(sprite);
        if (cached == null) {
            cached = sprite.contents().getUniqueFrames().count() <= 1;
            STATIC_SPRITE.put(sprite, cached);
        }
        return cached;
    }

    /** Whether the custom quad path applies: trident and shield have their own paths. */
    public static boolean customQuads(net.minecraft.world.item.ItemStack stack) {
        // False for tridents and shields, which are drawn through tridentTexture and shieldTexture
        // instead.
        return !stack.is(net.minecraft.world.item.Items.TRIDENT)
                && !stack.is(net.minecraft.world.item.Items.SHIELD);
    }

    // ------------------------------------------------------------ preview icons


    /** Create-mod item, resolved by id from the item registry. */
    private static final net.minecraft.resources.ResourceLocation CREATE_WRENCH =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("create", "wrench");

    /** Preview labels with a Cle slot appended when the wrench is registered. */
    public static String[] previewLabels(String... vanilla) {
        // previewLabels and previewItems run the same registry check, so two same-length inputs
        // stay the same length as each other.
        return wrench() == null ? vanilla : append(vanilla, "Cle");
    }

    public static net.minecraft.world.item.Item[] previewItems(net.minecraft.world.item.Item... vanilla) {
        net.minecraft.world.item.Item wrench = wrench();
        return wrench == null ? vanilla : append(vanilla, wrench);
    }

    /**
     * Looked up on every call; null when no item is registered under that id.
     */
    private static net.minecraft.world.item.Item wrench() {
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.getOptional(CREATE_WRENCH).orElse(null);
    }

    /**
     * Returns a copy one slot longer with last in the final slot. The input array is not changed.
     */
    private static <T> T[] append(T[] array, T last) {
        T[] out = java.util.Arrays.copyOf(array, array.length + 1);
        out[array.length] = last;
        return out;
    }

    /**
     * The stamp read by interceptQuads; customStack is compared by identity, not by equality.
     */
    private static net.minecraft.world.item.ItemStack customStack;
    private static String customSkin;
    /** Buffer source used for the quads of the currently stamped item. */
    private static net.minecraft.client.renderer.MultiBufferSource customBuffers;

    /** Stamp the item whose upcoming quads are being emitted; returns what to restore. Each
     *  stamp carries its own buffer source. */
    public static Object[] beginCustom(net.minecraft.world.item.ItemStack stack, String skinId,
                                       net.minecraft.client.renderer.MultiBufferSource buffers) {
        // The previous triple is returned so stamps can nest. Each beginCustom must be matched by
        // an endCustom with its result, in reverse order, like a stack.
        Object[] prev = {customStack, customSkin, customBuffers};
        customStack = stack;
        customSkin = skinId;
        customBuffers = buffers;
        return prev;
    }

    public static void endCustom(Object[] prev) {
        // The casts assume the array came from beginCustom; any other array shape fails here.
        customStack = (net.minecraft.world.item.ItemStack) prev[0];
        customSkin = (String) prev[1];
        customBuffers = (net.minecraft.client.renderer.MultiBufferSource) prev[2];
    }

    /** Renders the quads skinned when they belong to the stamped item and no skinned draw is
     *  already in progress; returns whether the quads were handled. */
    public static boolean interceptQuads(net.minecraft.client.renderer.entity.ItemRenderer self,
                                         com.mojang.blaze3d.vertex.PoseStack pose,
                                         com.mojang.blaze3d.vertex.VertexConsumer buffer,
                                         java.util.List<net.minecraft.client.renderer.block.model.BakedQuad> quads,
                                         net.minecraft.world.item.ItemStack stack, int packedLight, int packedOverlay) {
        // Only the exact stamped stack instance is handled, and only when a buffer source was
        // stamped and no skinned draw is in progress. A false result tells the caller to render
        // the quads normally.
        if (drawing || customStack == null || stack != customStack || customBuffers == null) {
            return false;
        }
        renderQuads(self, pose, customBuffers, quads, stack, customSkin, packedLight, packedOverlay, buffer);
        return true;
    }

    /** Skin texture for ONE atlas sprite, or null. */
    public static net.minecraft.resources.ResourceLocation spriteTexture(String skinId,
                                        net.minecraft.client.renderer.texture.TextureAtlasSprite sprite,
                                        net.minecraft.world.item.ItemStack stack) {
        // The sprite name is turned into its source image path; for example, minecraft:item/bow
        // becomes minecraft:textures/item/bow.png.
        net.minecraft.resources.ResourceLocation name = sprite.contents().name();
        net.minecraft.resources.ResourceLocation image = net.minecraft.resources.ResourceLocation
                .fromNamespaceAndPath(name.getNamespace(), "textures/" + name.getPath() + ".png");
        // Bow/crossbow use the string mapping, every other item the handle mapping.
        boolean stringed = stack.is(net.minecraft.world.item.Items.BOW)
                || stack.is(net.minecraft.world.item.Items.CROSSBOW);
        // stringed chooses both the key given to resolveOrNull and the keep band that
        // SpriteMap.build uses.
        return ArmorSkinTextures.resolveOrNull(skinId, image, stringed ? "sprite_string" : "sprite_handle",
                (base, w, h, scale) -> SpriteMap.build(base, w, h, scale, stringed));
    }

    /** Skin texture of ONE static 2D item texture, or null. */
    public static net.minecraft.resources.ResourceLocation iconTexture(String skinId,
                                                                       net.minecraft.resources.ResourceLocation texture) {
        // Unlike spriteTexture, this always uses the handle mapping, whatever the item is.
        return ArmorSkinTextures.resolveOrNull(skinId, texture, "sprite_handle",
                (base, w, h, scale) -> SpriteMap.build(base, w, h, scale, false));
    }

    /** Normalized remap: atlas uv inside the sprite is mapped to [0,1]. Color is forced to
     *  white, alpha preserved. */
    public static com.mojang.blaze3d.vertex.VertexConsumer remap(
            com.mojang.blaze3d.vertex.VertexConsumer delegate,
            net.minecraft.client.renderer.texture.TextureAtlasSprite sprite) {
        // Public entry to the same uv and color rewrite used by renderQuads.
        return new UvRemap(delegate, sprite);
    }

    private static final class UvRemap implements com.mojang.blaze3d.vertex.VertexConsumer {
        private final com.mojang.blaze3d.vertex.VertexConsumer delegate;
        /**
         * u0 and v0 are the sprite's atlas origin; du and dv are its extent, floored at 1e-6 so a
         * zero-size sprite cannot divide by zero.
         */
        private final float u0, v0, du, dv;

        UvRemap(com.mojang.blaze3d.vertex.VertexConsumer delegate,
                net.minecraft.client.renderer.texture.TextureAtlasSprite sprite) {
            this.delegate = delegate;
            u0 = sprite.getU0();
            v0 = sprite.getV0();
            du = Math.max(1.0e-6f, sprite.getU1() - sprite.getU0());
            dv = Math.max(1.0e-6f, sprite.getV1() - sprite.getV0());
        }

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer addVertex(float x, float y, float z) {
            this.delegate.addVertex(x, y, z);
            return this;
        }

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer setColor(int r, int g, int b, int a) {
            // The quad's tint is replaced by white so the skin texture shows its own colors; only
            // alpha is passed on.
            this.delegate.setColor(0xFF, 0xFF, 0xFF, a);
            return this;
        }

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer setUv(float u, float v) {
            // Same rescale as the bulk addVertex below: atlas uv relative to the sprite, divided
            // by its extent.
            this.delegate.setUv((u - u0) / du, (v - v0) / dv);
            return this;
        }

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer setUv1(int u, int v) {
            this.delegate.setUv1(u, v);
            return this;
        }

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer setUv2(int u, int v) {
            this.delegate.setUv2(u, v);
            return this;
        }

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer setNormal(float x, float y, float z) {
            this.delegate.setNormal(x, y, z);
            return this;
        }

        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v,
                              int overlay, int light, float nx, float ny, float nz) {
            // ORing with 0xFFFFFF sets the low 24 color bits to white and leaves the top byte
            // unchanged.
            this.delegate.addVertex(x, y, z, color | 0xFFFFFF, (u - u0) / du, (v - v0) / dv,
                    overlay, light, nx, ny, nz);
        }
    }

    static final class SpriteMap {
        private SpriteMap() {}

        /** Builds the texel map of a flat item sprite: pixels in the keep band stay verbatim,
         *  the other opaque pixels get a planar position, an edge distance and their uv.
         *  A mostly translucent sprite is kept verbatim as a whole. */
        static SkinShader.Texel[] build(
                int[] base, int w, int h, int scale, boolean stringed) {
            // scale is image pixels per sprite pixel. bw and bh count sprite pixels, and each one
            // is sampled at the top-left image pixel of its block.
            int bw = w / scale, bh = h / scale;
            boolean[] opaque = new boolean[bw * bh];
            boolean[] keep = new boolean[bw * bh];
            int opaqueCount = 0;
            int keepCount = 0;
            long alphaSum = 0;
            for (int by = 0; by < bh; by++) {
                for (int bx = 0; bx < bw; bx++) {
                    int p = base[by * scale * w + bx * scale];
                    int i = by * bw + bx;
                    // Alpha below 8 counts as transparent; such pixels stay false in both opaque
                    // and keep.
                    if ((p >>> 24 & 0xFF) < 8) {
                        continue;
                    }
                    opaque[i] = true;
                    opaqueCount++;
                    alphaSum += p >>> 24 & 0xFF;
                    float[] hsv = hsv(p);
                    // Keep band: for bows the pale, unsaturated string; elsewhere the
                    // brown hues of the handle.
                    keep[i] = stringed ? (hsv[1] < 0.18f && hsv[2] > 0.55f)
                            : (hsv[0] >= 15 && hsv[0] <= 45 && hsv[1] > 0.30f && hsv[1] < 0.76f && hsv[2] < 0.75f);
                    if (keep[i]) {
                        keepCount++;
                    }
                }
            }
            // The keep band is used only when it is non-empty and under 85% of opaque pixels. With
            // 10 opaque and 9 keep pixels, 9 < 8.5 fails, so the whole sprite is skinned.
            boolean useKeep = keepCount > 0 && keepCount < opaqueCount * 0.85f;

            // This checks whether the average alpha is below 200. Four pixels at alpha 128 give
            // 512 < 800, so the whole image, transparent pixels included, maps to KEEP.
            if (opaqueCount > 0 && alphaSum < opaqueCount * 200L) {
                // Mostly translucent sprite: keep it verbatim.
                SkinShader.Texel[] keepAll =
                        new SkinShader.Texel[w * h];
                java.util.Arrays.fill(keepAll, ArmorSkinTextures.KEEP);
                return keepAll;
            }

            // For each opaque pixel, the distance to the nearest transparent pixel or to the image
            // border, capped at 99, minus 0.5. A pixel at x = 0 gets 1 - 0.5 = 0.5. The search
            // compares every pair of pixels.
            float[] edge = new float[bw * bh];
            for (int i = 0; i < edge.length; i++) {
                if (!opaque[i]) {
                    continue;
                }
                int x = i % bw, y = i / bw;
                float best = 99;
                for (int j = 0; j < edge.length; j++) {
                    if (!opaque[j]) {
                        float dx = j % bw - x, dy = j / bw - y;
                        best = Math.min(best, (float) Math.sqrt(dx * dx + dy * dy));
                    }
                }
                best = Math.min(best, Math.min(Math.min(x + 1, bw - x), Math.min(y + 1, bh - y)));
                edge[i] = best - 0.5f;
            }

            // The longer side is mapped to the range -8 to 8, so positions keep the sprite's
            // aspect ratio. With bw = 16 and scale 1, x = 0 gives 0.5 / 16 * 16 - 8 = -7.5.
            float span = Math.max(bw, bh);
            SkinShader.Texel[] map =
                    new SkinShader.Texel[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Index of the sprite pixel that contains this image pixel; transparent ones
                    // leave a null entry in map.
                    int i = (y / scale) * bw + x / scale;
                    if (!opaque[i]) {
                        continue;
                    }
                    if (useKeep && keep[i]) {
                        map[y * w + x] = ArmorSkinTextures.KEEP;
                        continue;
                    }
                    SkinShader.Texel t =
                            new SkinShader.Texel();
                    t.x = (x + 0.5f) / scale / span * 16 - 8;
                    t.y = (y + 0.5f) / scale / span * 16 - 8;
                    t.z = 0;
                    t.nx = 0;
                    t.ny = 0;
                    // Every texel lies on the flat z = 0 plane with its normal along -z.
                    t.nz = -1;
                    t.part = 5;
                    t.edge = edge[i];
                    // The texel center, normalized over the full image size.
                    t.u = (x + 0.5f) / w;
                    t.v = (y + 0.5f) / h;
                    map[y * w + x] = t;
                }
            }
            return map;
        }

        /**
         * The low byte is read as red, then green, then blue. Pure red 0xFF0000FF gives hue 0,
         * saturation 1 and value 1.
         */
        private static float[] hsv(int abgr) {
            float r = (abgr & 0xFF) / 255f, g = (abgr >> 8 & 0xFF) / 255f, b = (abgr >> 16 & 0xFF) / 255f;
            float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b)), d = max - min;
            float h = d < 1e-5f ? 0 : max == r ? 60 * (((g - b) / d) % 6)
                    : max == g ? 60 * ((b - r) / d + 2) : 60 * ((r - g) / d + 4);
            // The % in the red branch can produce a negative hue, so 360 is added to bring it into
            // 0 to 360.
            return new float[]{h < 0 ? h + 360 : h, max <= 0 ? 0 : d / max, max};
        }
    }

    // ------------------------------------------------------------------ trident


    /** Skinned trident texture. */
    public static net.minecraft.resources.ResourceLocation tridentTexture(String skinId) {
        // Uses resolve, not resolveOrNull like spriteTexture, iconTexture and shieldTexture, with
        // the trident model layer's body map.
        return ArmorSkinTextures.resolve(skinId, TRIDENT_TEXTURE, "trident",
                (base, w, h, scale) -> ArmorBodyMap.get(
                        net.minecraft.client.model.geom.ModelLayers.TRIDENT, 6, w, h));
    }

    // ------------------------------------------------------------------ elytra


    /** Skinned elytra texture. */
    public static net.minecraft.resources.ResourceLocation elytraTexture(String skinId) {
        // Same pattern as tridentTexture, using the elytra model layer.
        return ArmorSkinTextures.resolve(skinId, ELYTRA_TEXTURE, "elytra",
                (base, w, h, scale) -> ArmorBodyMap.get(
                        net.minecraft.client.model.geom.ModelLayers.ELYTRA, 1, w, h));
    }

    // ------------------------------------------------------------------ shield


    /** Skinned shield body texture, or null. */
    public static net.minecraft.resources.ResourceLocation shieldTexture(String skinId) {
        // Uses resolveOrNull, so callers must handle a null result.
        return ArmorSkinTextures.resolveOrNull(skinId, SHIELD_TEXTURE, "shield",
                (base, w, h, scale) -> ArmorBodyMap.get(
                        net.minecraft.client.model.geom.ModelLayers.SHIELD, 7, w, h));
    }
}
