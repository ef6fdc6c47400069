package com.solvinix.compat.diorama;

import com.solvinix.Ranks;
import com.solvinix.client.map.ClientMapLayer;

import dev.diorama.api.DioramaAddon;
import dev.diorama.api.DioramaApi;
import dev.diorama.api.DioramaEntrypoint;
import dev.diorama.api.LayerContent;
import dev.diorama.api.MapLayer;
import dev.diorama.api.World;
import dev.diorama.api.WorldId;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Diorama compat: shows the server map payload (places and town circles) as Diorama map layers, rebuilt
 * whenever the payload version, the world or the client language changes.
 */
@DioramaEntrypoint
public final class RanksDioramaAddon implements DioramaAddon {

    // Most layers the content may spread over; what does not fit is dropped.
    static final int MAX_LAYERS = 12;

    private DioramaApi api;

    // One Diorama map layer per chunk of the content; index 0 is the primary "create_france" layer.
    private final List<MapLayer> layers = new ArrayList<>();

    // World the layers were last built for; null while no world is shown.
    private WorldId shownFor;

    /**
     * shownFor starts null, so the first tick with a world always rebuilds whatever this holds.
     */
    private int shownVersion = Integer.MIN_VALUE;

    // Place labels depend on the language, so a language switch rebuilds the layers.
    private String shownLang = "";

    /**
     * Once set, the compat stays off for the rest of the session; nothing resets it.
     */
    private boolean failed;

    @Override
    public void onReady(DioramaApi api) {
        this.api = api;
        // Polls every client tick; the cheap comparison in tick keeps most ticks to a few reads.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> tick());
        Ranks.LOGGER.info("[map] Diorama layer ready (Diorama API {})", api.apiVersion());
    }

    private void tick() {
        if (failed || api == null) {
            return;
        }

        try {
            Optional<World> world = api.world();
            if (world.isEmpty()) {
                // Forgetting the world forces a rebuild when one is shown again, even if it is the
                // same world and version.
                shownFor = null;
                return;
            }

            WorldId now = world.get().worldId();
            int v = ClientMapLayer.version();
            String lang = Minecraft.getInstance().getLanguageManager().getSelected();
            if (v == shownVersion && now.equals(shownFor) && lang.equals(shownLang)) {
                return;
            }

            // State is recorded before show, so an error during show does not loop on the same
            // input; failed is set anyway.
            shownFor = now;
            shownVersion = v;
            shownLang = lang;
            // Any language code starting with "fr" gets French labels.
            show(DioramaLayerContent.build(ClientMapLayer.towns(), ClientMapLayer.places(), lang.startsWith("fr"),
                    MAX_LAYERS));
        } catch (RuntimeException ex) {
            // A broken layer must not fail every tick: switch the compat off once, visibly.
            failed = true;
            Ranks.LOGGER.warn("[map] Diorama layer switched off after an error", ex);
            // Closed layers stay in the list, but failed stops tick, so they are never touched
            // again.
            for (MapLayer l : layers) {
                try {
                    l.close();
                } catch (RuntimeException ignored) {
                    // already failing: keep closing the rest
                }
            }
        }
    }

    // Layers are opened on demand and fully replaced on each update.
    private void show(List<LayerContent> parts) {
        for (int i = 0; i < parts.size(); i++) {
            if (i == layers.size()) {
                // Layers are opened once and appended in order. Index 0 is "create_france" and
                // index 1 is "create_france_2". The list never exceeds MAX_LAYERS, since build
                // returns no more than that.
                layers.add(api.openLayer(i == 0 ? "create_france" : "create_france_" + (i + 1)));
            }

            layers.get(i).replace(parts.get(i));
        }

        // A shrinking map must not leave Diorama drawing the previous content from stale layers.
        for (int i = parts.size(); i < layers.size(); i++) {
            layers.get(i).replace(LayerContent.EMPTY);
        }

        int markers = 0;
        int lines = 0;
        for (LayerContent c : parts) {
            markers += c.markers().size();
            lines += c.lines().size();
        }

        Ranks.LOGGER.info("[map] Diorama layer: {} layer(s), {} markers, {} lines", parts.size(), markers, lines);
    }
}
