package com.solvinix.client.companion;

import com.solvinix.client.companion.species.Species;
import com.solvinix.data.Companions;

import java.util.Locale;

/**
 * Cache et cuisson hors-thread des textures de compagnon : la peinture (surface + lueur) se fait sur un
 * thread d'arriere-plan, l'envoi GPU sur le thread de rendu.
 *
 * Cycle de vie :
 *  - Cles uniques (id + numero de generation) : un ResourceLocation n'est jamais re-enregistre.
 *  - L'upload verifie que l'entree est toujours dans le cache ; sinon les images natives sont fermees
 *    (pas de fuite).
 *  - Les entrees non demandees depuis 60 s sont retirees et leurs textures liberees par {@link #tick}.
 */
public final class CompanionTextures {

    /** Frames d'une boucle animee. */
    public static final int ANIM_FRAMES = 8;
    /** Duree d'une boucle complete, en ms wall-clock. */
    public static final long LOOP_MS = 3600;
    /** Delai sans demande apres lequel une texture est liberee. */
    private static final long IDLE_RELEASE_MS = 60000L;

    /** Une texture baked : atlas de frames d'animation (frame unique si statique) + lueur optionnelle. */
    public static final class Baked {
        public final net.minecraft.resources.ResourceLocation[] frames;
        public final net.minecraft.resources.ResourceLocation[] glow; // null si la texture n'a pas de lueur
        public final Species species;
        Baked(net.minecraft.resources.ResourceLocation[] frames,
              net.minecraft.resources.ResourceLocation[] glow, Species species) {
            this.frames = frames; this.glow = glow; this.species = species;
        }
        /** Frame courante de la boucle (horloge wall-clock). */
        private int index() {
            // Frame from wall-clock time. With LOOP_MS 3600 and 8 frames, each frame shows for 450
            // ms. At 1000 ms into the loop, 1000 * 8 / 3600 gives frame 2.
            int n = frames.length;
            return n <= 1 ? 0 : (int) ((net.minecraft.Util.getMillis() % LOOP_MS) * n / LOOP_MS);
        }
        public net.minecraft.resources.ResourceLocation texture() { return frames[index()]; }
        /**
         * A glow array can hold null slots when only some frames glow, so this can return null
         * even when glow is set.
         */
        public net.minecraft.resources.ResourceLocation glowTexture() { return glow == null ? null : glow[index()]; }
    }

    /** Entree du cache : la texture (cuite hors-thread) + quand elle a ete demandee pour la derniere fois
     *  (pour le nettoyage des textures des compagnons qui ne sont plus a portee). */
    private static final class Entry {
        volatile Baked baked;
        volatile long lastUsed = net.minecraft.Util.getMillis();
        volatile boolean failed;
    }

    /** Cache par id de compagnon (ou "custom:" + cle). {@link #tick} libere ceux non demandes depuis 60 s. */
    private static final java.util.concurrent.ConcurrentHashMap<String, Entry> ENTRIES =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * A single worker runs the bakes one at a time, in the order they were queued. Jobs passed to
     * runOnBaker share this queue.
     */
    private static final java.util.concurrent.ExecutorService BAKER =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "Ranks-Companion-Baker");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY); // ne vole jamais de temps CPU au thread de rendu
                return t;
            });

    /** Compteur monotone de generations de textures : cle GPU toujours fraiche (jamais de re-register). */
    private static int serial = 0;

    private CompanionTextures() {}

    /** Texture baked d'un compagnon. Null tant qu'elle n'est pas prete (thread d'arriere-plan puis envoi
     *  GPU ; les premieres frames d'un compagnon inconnu s'affichent sans skin). */
    public static Baked get(String companionId) {
        Companions.Companion c = Companions.byId(companionId);
        if (c == null) return null;
        // putIfAbsent lets only the caller whose entry was inserted queue the bake. Concurrent
        // callers reuse that entry, so each key is baked once.
        Entry e = ENTRIES.get(companionId);
        if (e == null) {
            Entry fresh = new Entry();
            e = ENTRIES.putIfAbsent(companionId, fresh);
            if (e == null) {
                e = fresh;
                Entry job = fresh;
                BAKER.execute(() -> bake(job, c));
            }
        }
        // Every request refreshes lastUsed. A failed entry that keeps being requested keeps
        // returning null. It is baked again only after tick drops it for 60 s of idleness.
        e.lastUsed = net.minecraft.Util.getMillis();
        return e.baked;
    }

    /**
     * Texture baked d'un rendu libre identifie par {@code key} : {@code painter} recoit l'index de frame
     * (0..frames-1, au moins une frame). Meme pipeline que {@link #get} (cache, thread d'arriere-plan,
     * upload GPU, release au tick).
     */
    public static Baked getCustom(String key, int frames, java.util.function.IntFunction<com.solvinix.client.companion.paint.Painter> painter) {
        String k = "custom:" + key;
        Entry e = ENTRIES.get(k);
        if (e == null) {
            Entry fresh = new Entry();
            e = ENTRIES.putIfAbsent(k, fresh);
            if (e == null) {
                e = fresh;
                Entry job = fresh;
                // A frame count of zero or less still bakes one frame. The painter is called on
                // the baker thread with indices 0..n-1.
                BAKER.execute(() -> bakeCustom(job, k, Math.max(1, frames), painter));
            }
        }
        e.lastUsed = net.minecraft.Util.getMillis();
        return e.baked;
    }

    /** Execute {@code job} sur le thread de cuisson des textures. */
    public static void runOnBaker(Runnable job) { BAKER.execute(job); }

    /** Vrai si le pattern de robe (id de skin d'armure ou de variante) est anime => le compagnon a besoin
     *  d'un atlas d'animation (ANIM_FRAMES frames). Un pattern absent/statique bake 1 frame. */
    static boolean animatedPattern(String pattern) {
        // ArmorSkins is tried first. An id found there never falls through to SkinVariants, even
        // when its skin is static.
        if (pattern == null || pattern.isEmpty()) return false;
        com.solvinix.data.ArmorSkins.Skin s = com.solvinix.data.ArmorSkins.byId(pattern);
        if (s != null) return s.animated();
        com.solvinix.data.SkinVariants.Variant v = com.solvinix.data.SkinVariants.byId(pattern);
        return v != null && v.skin() != null && v.skin().animated();
    }

    /** Thread d'arriere-plan : peint surface + lueur en ARGB, puis confie les images natives au thread
     *  de rendu pour l'envoi GPU. */
    private static void bake(Entry e, Companions.Companion c) {
        try {
            long t0 = System.nanoTime();
            com.solvinix.client.companion.species.Species sp =
                    com.solvinix.client.companion.species.SpeciesRegistry.get(c.species());
            com.solvinix.client.companion.model.CompanionModel model = sp.model();
            boolean vanilla = sp instanceof com.solvinix.client.companion.species.VanillaSpecies;
            // Robe (pattern) seulement pour les especes non vanilla.
            boolean coat = !vanilla && c.pattern() != null && !c.pattern().isEmpty();
            // Pattern anime (skin d'armure / variante animee) => atlas de ANIM_FRAMES.
            int n = (coat && animatedPattern(c.pattern())) ? ANIM_FRAMES : 1;
            com.solvinix.client.companion.paint.Look base = new com.solvinix.client.companion.paint.Look(
                    c.palette(), null, 0f, c.glow() || sp.alwaysGlow(), c.id().hashCode(), c.id());
            com.mojang.blaze3d.platform.NativeImage[] frames =
                    new com.mojang.blaze3d.platform.NativeImage[n];
            com.mojang.blaze3d.platform.NativeImage[] glows =
                    new com.mojang.blaze3d.platform.NativeImage[n];
            boolean anyGlow = false;
            for (int f = 0; f < n; f++) {
                // Frame f : phase f/n de la boucle.
                float phase = (float) f / n;
                com.solvinix.client.companion.paint.Look look =
                        coat ? base.withCoat(new com.solvinix.client.companion.paint.SkinCoat(
                                c.pattern(), sp.height(), 1.5f), phase) : base;
                com.solvinix.client.companion.paint.Painter p =
                        new com.solvinix.client.companion.paint.Painter(model, look);
                sp.paint(p);
                com.mojang.blaze3d.platform.NativeImage[] imgs = images(p);
                frames[f] = imgs[0];
                glows[f] = imgs[1];
                if (imgs[1] != null) anyGlow = true;
            }
            // Written from the baker thread and read by stats on another thread, hence volatile.
            lastBakeMs = (System.nanoTime() - t0) / 1_000_000.0;
            final boolean hasGlow = anyGlow;
            // NativeImage upload and TextureManager registration go through the render thread. The
            // glow array is dropped when no frame has any glow pixel.
            net.minecraft.client.Minecraft.getInstance().execute(
                    () -> upload(e, c.id(), sp, frames, hasGlow ? glows : null));
        } catch (Throwable ex) {
            // baked stays null, so get keeps returning null. The failed flag lets tick drop this
            // entry even though it never baked.
            e.failed = true;
            com.solvinix.Ranks.LOGGER.warn("[Ranks] Companion texture bake failed for {}: {}", c.id(), ex.toString());
        }
    }

    /** Thread d'arriere-plan : cuit chaque frame via le painter fourni. Meme formats/upload que bake(). */
    private static void bakeCustom(Entry e, String key, int n,
                                   java.util.function.IntFunction<com.solvinix.client.companion.paint.Painter> painter) {
        try {
            long t0 = System.nanoTime();
            com.mojang.blaze3d.platform.NativeImage[] frames =
                    new com.mojang.blaze3d.platform.NativeImage[n];
            com.mojang.blaze3d.platform.NativeImage[] glows =
                    new com.mojang.blaze3d.platform.NativeImage[n];
            boolean anyGlow = false;
            for (int f = 0; f < n; f++) {
                com.mojang.blaze3d.platform.NativeImage[] imgs = images(painter.apply(f));
                frames[f] = imgs[0];
                glows[f] = imgs[1];
                if (imgs[1] != null) anyGlow = true;
            }
            lastBakeMs = (System.nanoTime() - t0) / 1_000_000.0;
            final boolean hasGlow = anyGlow;
            net.minecraft.client.Minecraft.getInstance().execute(
                    () -> upload(e, key, null, frames, hasGlow ? glows : null));
        } catch (Throwable ex) {
            e.failed = true;
            com.solvinix.Ranks.LOGGER.warn("[Ranks] Texture bake failed for {}: {}", key, ex.toString());
        }
    }

    /** Images natives du produit peint : {atlas de surface, atlas de lueur (null si aucun pixel lumineux)}. */
    private static com.mojang.blaze3d.platform.NativeImage[] images(
            com.solvinix.client.companion.paint.Painter p) {
        int w = p.width, h = p.height;
        com.mojang.blaze3d.platform.NativeImage img =
                new com.mojang.blaze3d.platform.NativeImage(w, h, true);
        com.mojang.blaze3d.platform.NativeImage glow = null;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            img.setPixelRGBA(x, y, toAbgr(p.argb[y * w + x]));
            // Lueur : couleur pre-multipliee par l'alpha, pixel opaque des qu'il brille un peu.
            int g = p.glow[y * w + x];
            // Only pixels with alpha above 0 and a non-black colour count as glow. When none
            // qualify, no glow image is allocated.
            int ga = g >>> 24;
            if (ga > 0 && (g & 0xFFFFFF) != 0) {
                if (glow == null) glow = new com.mojang.blaze3d.platform.NativeImage(w, h, true);
                // Example: alpha 128 with red 200 gives k of about 0.502, so red becomes 100,
                // written fully opaque.
                float k = ga / 255f;
                int r = (int) (((g >> 16) & 0xFF) * k);
                int gg = (int) (((g >> 8) & 0xFF) * k);
                int b = (int) ((g & 0xFF) * k);
                glow.setPixelRGBA(x, y, 0xFF000000 | (b << 16) | (gg << 8) | r);
            }
        }
        return new com.mojang.blaze3d.platform.NativeImage[]{img, glow};
    }

    /** ARGB Java => ABGR de NativeImage. */
    private static int toAbgr(int argb) {
        int a = argb >>> 24;
        // Any fully transparent pixel becomes 0 whatever its colour bits.
        if (a == 0) return 0;
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        // Example: 0x80FF0000 (half-alpha red) becomes 0x800000FF.
        return (a << 24) | (b << 16) | (g << 8) | r;
    }

    /** Thread de rendu : envoi GPU d'un atlas. Toujours verifier que l'entree existe encore : sinon les
     *  images natives sont liberees net (pas de fuite, pas de texture fantome). */
    private static void upload(Entry e, String id,
                               com.solvinix.client.companion.species.Species sp,
                               com.mojang.blaze3d.platform.NativeImage[] frames,
                               com.mojang.blaze3d.platform.NativeImage[] glows) {
        // The entry was released or replaced while baking (tick, clear, or a new request). id must
        // be the key the entry is stored under in ENTRIES. Otherwise the images are closed and
        // nothing is registered.
        if (ENTRIES.get(id) != e) {
            for (com.mojang.blaze3d.platform.NativeImage img : frames) img.close();
            if (glows != null) for (com.mojang.blaze3d.platform.NativeImage img : glows)
                if (img != null) img.close();
            return;
        }
        net.minecraft.client.renderer.texture.TextureManager tm =
                net.minecraft.client.Minecraft.getInstance().getTextureManager();
        // Cle unique par generation : on n'ecrase jamais une texture deja enregistree.
        int s = ++serial;
        // Lowercases the id and replaces every character outside [a-z0-9_.-] with "_", slashes
        // included. For example, "Fox:Red" becomes "fox_red", giving paths
        // companion/fox_red/<serial>/0 and .../g0.
        String safe = id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        net.minecraft.resources.ResourceLocation[] rls =
                new net.minecraft.resources.ResourceLocation[frames.length];
        net.minecraft.resources.ResourceLocation[] grls = glows != null ? new net.minecraft.resources.ResourceLocation[frames.length] : null;
        for (int i = 0; i < frames.length; i++) {
            rls[i] = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                    "ranks", "companion/" + safe + "/" + s + "/" + i);
            tm.register(rls[i], new BakedTexture(frames[i]));
            // A frame with no glow pixel gets no glow location, and its slot in grls stays null.
            if (grls != null && glows[i] != null) {
                grls[i] = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                        "ranks", "companion/" + safe + "/" + s + "/g" + i);
                tm.register(grls[i], new BakedTexture(glows[i]));
            }
        }
        // Set last, after every texture is registered, so readers never see a Baked whose
        // locations are missing.
        e.baked = new Baked(rls, grls, sp);
    }

    /** Texture GPU envoyee depuis une NativeImage (l'image est fermee apres l'envoi). */
    private static final class BakedTexture extends net.minecraft.client.renderer.texture.AbstractTexture {
        BakedTexture(com.mojang.blaze3d.platform.NativeImage img) {
            com.mojang.blaze3d.platform.TextureUtil.prepareImage(getId(), img.getWidth(), img.getHeight());
            img.upload(0, 0, 0, true);
        }

        @Override
        public void load(net.minecraft.server.packs.resources.ResourceManager rm) {}
    }

    /** Libere les textures non demandees depuis 60 s (cuites ou en echec) ; une nouvelle demande
     *  relance une cuisson. */
    public static void tick() {
        if (ENTRIES.isEmpty()) return;
        long now = net.minecraft.Util.getMillis();
        java.util.Iterator<java.util.Map.Entry<String, Entry>> it = ENTRIES.entrySet().iterator();
        while (it.hasNext()) {
            Entry e = it.next().getValue();
            if (now - e.lastUsed < IDLE_RELEASE_MS) continue;
            // An entry still baking (baked null and not failed) is kept even when idle. Its upload
            // then still finds it.
            if (e.baked != null || e.failed) {
                it.remove();
                release(e);
            }
        }
    }

    /** Libere TOUTES les textures et vide le cache. */
    public static void clear() {
        // Bakes still in flight find their entry missing on upload and close their images.
        for (Entry e : ENTRIES.values()) release(e);
        ENTRIES.clear();
    }

    /** Libere aupres du TextureManager les textures (surface + lueur) d'une entree cuite. */
    private static void release(Entry e) {
        Baked b = e.baked;
        if (b == null) return;
        net.minecraft.client.renderer.texture.TextureManager tm =
                net.minecraft.client.Minecraft.getInstance().getTextureManager();
        for (net.minecraft.resources.ResourceLocation rl : b.frames) tm.release(rl);
        if (b.glow != null)
            for (net.minecraft.resources.ResourceLocation rl : b.glow)
                if (rl != null) tm.release(rl);
    }

    /** Duree de la derniere cuisson, en ms (affichage). */
    private static volatile double lastBakeMs = 0;

    public static String stats() {
        int ready = 0, textures = 0;
        for (Entry e : ENTRIES.values()) {
            Baked b = e.baked;
            if (b == null) continue;
            ready++;
            textures += b.frames.length;
            if (b.glow != null) for (net.minecraft.resources.ResourceLocation rl : b.glow)
                if (rl != null) textures++;
        }
        return "compagnons: " + ready + " atlas prets / " + ENTRIES.size()
                + ", " + textures + " textures, derniere cuisson "
                + String.format(java.util.Locale.ROOT, "%.1f", lastBakeMs) + " ms";
    }
}
