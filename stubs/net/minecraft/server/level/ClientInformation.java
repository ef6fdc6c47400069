// Stand-in for Minecraft's ClientInformation (not the real class): the client's settings a player joins with.
package net.minecraft.server.level;

/**
 * Has fewer fields than the game's record.
 */
public record ClientInformation(String language, int viewDistance, boolean textFilteringEnabled, boolean allowsListing) {
    public static ClientInformation createDefault() { return new ClientInformation("en_us", 2, false, false); }
}
