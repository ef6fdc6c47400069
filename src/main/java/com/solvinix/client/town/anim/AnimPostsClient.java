package com.solvinix.client.town.anim;

import com.solvinix.Ranks;
import com.solvinix.network.town.anim.AnimPostDeltaPacket;
import com.solvinix.network.town.anim.AnimPostEntry;
import com.solvinix.network.town.anim.AnimPostOpenPacket;
import com.solvinix.network.town.anim.AnimPostReceiver;
import com.solvinix.network.town.anim.AnimPostsPacket;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Miroir client des postes d'animation, alimente via {@link AnimPostReceiver}.
 *
 * <p>{@code version()} change a chaque modification du miroir :
 * les consommateurs lisent une liste figee ({@link #posts()}), jamais la map.
 */
public final class AnimPostsClient implements AnimPostReceiver {

    /** Nombre maximal de postes gardes en miroir. */
    public static final int MAX = 512;

    /**
     * Linked map, so posts() keeps arrival order.
     */
    private static final Long2ObjectLinkedOpenHashMap<AnimPostEntry> POSTS =
 new Long2ObjectLinkedOpenHashMap<>();

    private static ResourceLocation dim;
    private static int version;

    /** Liste figee, recalculee quand la version change. */
    private static List<AnimPostEntry> snapshot = List.of();

    /**
     * Differs from the initial version 0, so the first posts() call builds the snapshot.
     */
    private static int snapshotVersion = -1;

    private static java.util.function.Consumer<AnimPostOpenPacket> openHandler;

    /**
     * The overflow warning is logged once while the class is loaded.
     */
    private static boolean warned;

    @EventBusSubscriber(
        modid = "ranks",
        bus = EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // Registers the receiver on the main thread. The logout and clone listeners go on the
            // game bus, because Setup listens on the mod bus.
            event.enqueueWork(() -> AnimPostReceiver.set(new AnimPostsClient()));
            NeoForge.EVENT_BUS.addListener(AnimPostsClient::onLogout);
            NeoForge.EVENT_BUS.addListener(AnimPostsClient::onClone);
        }
    }

    /** Compteur de generation des bornes, incremente a chaque changement, jamais remis a zero. */
    public static int version() {
        return version;
    }

    /** Dimension du miroir, null avant le premier paquet ou apres {@link #clear()}. */
    public static ResourceLocation dimension() {
        return dim;
    }

    /** Nb de postes en miroir. */
    public static int size() {
        return POSTS.size();
    }

    /**
     * Instantane des postes en miroir, recalcule paresseusement quand {@code version()} change ;
     * la meme liste est rendue tant que la version ne bouge pas.
     */
    public static List<AnimPostEntry> posts() {
        if (snapshotVersion != version) {
            // Copied so renderers can iterate while packets change the map. put never stores null,
            // which List.copyOf would reject.
            snapshot = POSTS.isEmpty() ? List.of() : List.copyOf(new ArrayList<>(POSTS.values()));
            snapshotVersion = version;
        }

        return snapshot;
    }

    /** Poste par cle, null si absent. */
    public static AnimPostEntry get(long key) {
        return POSTS.get(key);
    }

    /** Branche le gestionnaire d'ouverture de l'ecran de reglage du poste. */
    public static void setOpenHandler(java.util.function.Consumer<AnimPostOpenPacket> handler) {
        openHandler = handler;
    }
    /** Vide le miroir (deconnexion ou changement de dimension). */
    public static void clear() {
        // Version moves only if something was actually cleared, so cached rings are not
        // invalidated needlessly.
        if (!POSTS.isEmpty() || dim != null) {
            version++;
        }
        POSTS.clear();
        dim = null;
    }

    @Override
    public void onList(AnimPostsPacket msg) {
        if (msg == null || msg.dim() == null) {
            return;
        }
        // A reset or a new dimension clears the map, but the snapshot keeps the old list until the
        // last packet bumps the version.
        if (msg.reset() || !msg.dim().equals(dim)) {
            POSTS.clear();
            dim = msg.dim();
        }

        for (AnimPostEntry e : msg.posts()) {
            put(e);
        }

        // A list sent in several packets is published only once, so consumers never see half a
        // list.
        if (msg.last()) {
            version++;
        }
    }

    @Override
    public void onDelta(AnimPostDeltaPacket msg) {
        // Deltas for a dimension other than the mirrored one are dropped.
        if (msg == null || msg.dim() == null || !msg.dim().equals(dim)) {
            return;
        }
        if (msg.removed()) {
            // Removing an unknown key leaves the version unchanged.
            if (POSTS.remove(msg.key()) != null) {
                version++;
            }
        } else if (put(msg.post())) {
            version++;
        }
    }

    /** Transmet l'ouverture de l'ecran au gestionnaire branche, s'il y en a un. */
    @Override
    public void onOpen(AnimPostOpenPacket msg) {
        if (msg == null || msg.post() == null) {
            return;
        }

        java.util.function.Consumer<AnimPostOpenPacket> handler = openHandler;
        if (handler == null) {
            return;
        }

        // A failing screen handler is logged rather than thrown into packet handling.
        try {
            handler.accept(msg);
        } catch (RuntimeException e) {
            Ranks.LOGGER.warn("[anim] post settings screen failed", e);
        }
    }
    /** Ajoute un poste, en ignorant les nouveaux au-dela de {@link #MAX}. */
    private static boolean put(AnimPostEntry e) {
        if (e == null) {
            return false;
        }

        // At the cap, updates to posts already held are still accepted; only new keys are dropped.
        if (POSTS.size() >= MAX && !POSTS.containsKey(e.key())) {
            if (!warned) {
                warned = true;
                Ranks.LOGGER.warn("[anim] more than {} animation posts received, extra posts ignored", MAX);
            }
            return false;
        }

        POSTS.put(e.key(), e);
        return true;
    }

    private static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        clear();
    }

    /** Vide le miroir si le joueur change de dimension. */
    private static void onClone(ClientPlayerNetworkEvent.Clone e) {
        // Falls back to the current level when the new player gives no dimension.
        ResourceLocation now = e.getNewPlayer() != null
 ? e.getNewPlayer().level().dimension().location() : null;

        if (now == null && Minecraft.getInstance().level != null) {
            now = Minecraft.getInstance().level.dimension().location();
        }

        // If no dimension can be found, a non-empty mirror is cleared.
        if (dim != null && !dim.equals(now)) {
            clear();
        }
    }
}
