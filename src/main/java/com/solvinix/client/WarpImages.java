/*
 * Client photo store: Cache maps an id to a texture registered from PNG bytes, remembers which ids
 * were already requested so each is asked for only once, and holds one preview texture. WarpImages
 * and EventImages each own a Cache with their own request sender. The sender runs on a get miss,
 * receive stores the texture once bytes arrive, and invalidate or clear release textures so that
 * later gets ask again.
 */
package com.solvinix.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.solvinix.network.RequestWarpImagePacket;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client cache of warp photos. {@link #get} returns the texture of a warp's photo once its PNG
 * bytes have arrived, asking the server for them the first time; {@link #receive} turns bytes into
 * a texture; {@link #registerPreview} shows a photo just taken before it is saved.
 */
public final class WarpImages {
    private WarpImages() {}

    private static final Cache WARPS = new Cache("warp",
            id -> PacketDistributor.sendToServer(new RequestWarpImagePacket(id)));

    /** The photo texture of {@code warpId}, or null while it is not (yet) here. */
    public static ResourceLocation get(UUID warpId) { return WARPS.get(warpId); }

    /** Stores the PNG bytes of a warp's photo, replacing any earlier one. */
    public static void receive(UUID warpId, byte[] png) { WARPS.receive(warpId, png); }

    /** Forgets a warp's photo so the next {@link #get} asks the server again. */
    public static void invalidate(UUID warpId) { WARPS.invalidate(warpId); }

    /** Texture of a photo not yet uploaded; replaces the previous preview. Null if unreadable. */
    public static ResourceLocation registerPreview(byte[] png) { return WARPS.preview(png); }

    /** Drops every photo and the preview (leaving a world). */
    public static void clear() { WARPS.clear(); }

    /**
     * A photo cache keyed by id: textures made from received PNG bytes, ids already asked for, and
     * one preview slot. Also used by {@link EventImages}.
     */
    static final class Cache {
        /**
         * name goes into every texture path and warning, so warp and event textures of the same id
         * get different locations.
         */
        private final String name;
        private final Consumer<UUID> request;
        private final Map<UUID, ResourceLocation> textures = new HashMap<>();
        /**
         * Ids already requested or received; an id stays here until invalidate or clear, so get
         * sends at most one request for it.
         */
        private final Set<UUID> asked = new HashSet<>();
        private ResourceLocation preview;
        /**
         * Grows with every preview call, giving each preview its own path: preview_0, preview_1
         * and so on.
         */
        private int previewSerial;

        Cache(String name, Consumer<UUID> request) {
            this.name = name;
            this.request = request;
        }

        ResourceLocation get(UUID id) {
            if (id == null) return null;
            ResourceLocation tex = textures.get(id);
            // A miss requests only while a server connection exists and asked.add reports the id
            // as new, so gets in later frames do not resend, and gets made with no connection
            // leave the id unmarked so it is asked for once one exists.
            if (tex == null && Minecraft.getInstance().getConnection() != null && asked.add(id)) request.accept(id);
            return tex;
        }

        void receive(UUID id, byte[] png) {
            // Missing or empty bytes are ignored and leave the id unmarked.
            if (id == null || png == null || png.length == 0) return;
            // The id is marked before decoding, so unreadable bytes leave no texture but still
            // stop get from asking again until invalidate.
            asked.add(id);
            // The path depends only on name and id, so a later receive for the same id reuses this
            // location.
            ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("ranks", "photo/" + name + "/" + id);
            if (upload(rl, png)) textures.put(id, rl);
        }

        void invalidate(UUID id) {
            if (id == null) return;
            asked.remove(id);
            ResourceLocation old = textures.remove(id);
            if (old != null) Minecraft.getInstance().getTextureManager().release(old);
        }

        ResourceLocation preview(byte[] png) {
            // The old preview is released before the new bytes are checked, so an empty or
            // unreadable call leaves no preview at all.
            if (preview != null) {
                Minecraft.getInstance().getTextureManager().release(preview);
                preview = null;
            }
            if (png == null || png.length == 0) return null;
            ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("ranks",
                    "photo/" + name + "/preview_" + (previewSerial++));
            if (!upload(rl, png)) return null;
            preview = rl;
            return rl;
        }

        void clear() {
            // Every texture is released before the map and asked set are emptied, so later gets
            // request again.
            var tm = Minecraft.getInstance().getTextureManager();
            for (ResourceLocation rl : textures.values()) tm.release(rl);
            if (preview != null) tm.release(preview);
            textures.clear();
            asked.clear();
            preview = null;
        }

        /** Decodes the PNG and registers it under {@code rl}; false if the bytes are not an image. */
        private boolean upload(ResourceLocation rl, byte[] png) {
            // Any exception while decoding or registering is logged with the cache name and byte
            // count and becomes false, and the caller then stores nothing.
            try {
                NativeImage img = NativeImage.read(new ByteArrayInputStream(png));
                Minecraft.getInstance().getTextureManager().register(rl, new DynamicTexture(img));
                return true;
            } catch (Exception e) {
                LogUtils.getLogger().warn("Ranks: unreadable {} photo ({} bytes): {}", name, png.length, e.toString());
                return false;
            }
        }
    }
}
