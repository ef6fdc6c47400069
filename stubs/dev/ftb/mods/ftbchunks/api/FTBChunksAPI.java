// Stand-in for FTB Chunks' FTBChunksAPI (not the real class): the entry to the claim manager. There is an API
// only while the host's setting (-Dhost.mods) counts ftbchunks as loaded; its manager answers from the
// replacement's state (dev.ftb.mods.ftbchunks.data.ClaimStore).
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftbchunks.data.ClaimStore;

import net.neoforged.fml.ModList;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class FTBChunksAPI {
    private FTBChunksAPI() {
    }

    private static final API API = new API() {
        @Override public boolean isManagerLoaded() { return ServerLifecycleHooks.getCurrentServer() != null; }
        @Override public ClaimedChunkManager getManager() { return ClaimStore.get(); }
    };

    /** The API, or null while FTB Chunks is not loaded. */
    public static API api() {
        return ModList.get().isLoaded("ftbchunks") ? API : null;
    }

    public interface API {
        boolean isManagerLoaded();

        ClaimedChunkManager getManager();
    }
}
