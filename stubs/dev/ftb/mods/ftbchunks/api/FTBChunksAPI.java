// Stand-in for FTB Chunks' FTBChunksAPI (not the real class): the entry to the claim manager. FTB Chunks is
// not loaded here, so there is no API instance.
package dev.ftb.mods.ftbchunks.api;

public class FTBChunksAPI {
    private FTBChunksAPI() {
    }

    /** The API, or null while FTB Chunks is not loaded. */
    public static API api() {
        return null;
    }

    public interface API {
        boolean isManagerLoaded();

        ClaimedChunkManager getManager();
    }
}
