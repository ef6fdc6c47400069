package com.solvinix.api.client;

import java.util.UUID;

/**
 * Client-side lookup of staff-role name colours, for chat/GUI integrations
 * that recolour player names while rendering.
 */
public final class RanksRoleColours {

    private RanksRoleColours() {}

    /**
     * The role colour (0xRRGGBB) of {@code player}, or -1 when there is none:
     * null player, no connection, player not in the player list, no role, or
     * the lookup failed.
     */
    public static int colour(UUID player) {
        try {
            if (player == null) return -1;
            net.minecraft.client.Minecraft mc =
                    net.minecraft.client.Minecraft.getInstance();
            net.minecraft.client.multiplayer.ClientPacketListener c =
                    mc.getConnection();
            // A player missing from the client's player list gets no colour, even if rank data for
            // them exists.
            if (c == null || c.getPlayerInfo(player) == null) return -1;
            com.solvinix.data.StaffRank r =
                    com.solvinix.client.ClientRankData.getPlayerStaffRank(player);
            // The mask drops the alpha byte, so a real colour is never negative and cannot equal
            // -1. For example, 0xFF336699 becomes 0x336699.
            return r != null && r.hasRole() ? (r.getColor() & 0xFFFFFF) : -1;
        } catch (RuntimeException ignored) {
            // Called per rendered name - must never throw.
            return -1;
        }
    }

    /**
     * Value that changes whenever the synced role table or the local role
     * overrides change; integrations can use it as a render cache key.
     */
    public static long revision() {
        // This is the sum of both counters, so a change in either one alone changes the key.
        return com.solvinix.client.ClientRankData.roleRevision()
                + com.solvinix.data.StaffRank.overrideRevision();
    }
}
