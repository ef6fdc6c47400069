package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Shared helper for awarding reputation to a warp's owner. Staff-role owners are exempt;
 * if the owner is online we push a fresh sync.
 */
public final class WarpNet {

    private WarpNet() {}

    /** Award reputation to the owner and tell them why in chat. */
    public static void awardOwnerReputation(UUID ownerId, int amount, String reason) {
        award(ownerId, amount, reason);
    }

    /** Award reputation without the chat line; returns the amount actually gained. */
    public static int awardOwnerReputationQuiet(UUID ownerId, int amount) {
        return award(ownerId, amount, null);
    }

    private static int award(UUID ownerId, int amount, String chatReason) {
        // A non-positive amount or a null owner awards nothing, and both callers then see 0.
        if (amount <= 0 || ownerId == null) return 0;
        RanksDatabase db = Ranks.getDatabase();
        if (db == null) return 0;
        PlayerRankData data = db.get(ownerId);
        // Records whether the player was already in the database cache. Only a copy loaded from
        // offline storage is saved by this method.
        boolean wasLoaded = data != null;
        if (data == null) data = db.loadOffline(ownerId);
        if (data == null) return 0;
        if (data.getStaffRank().isStaff()) return 0; // staff can't earn reputation
        int gained = data.addReputation(amount);
        // addReputation can report less than was asked. At zero or below there is nothing to save,
        // sync or announce.
        if (gained <= 0) return 0;
        // A record taken from db.get is not saved here.
        if (!wasLoaded) db.savePlayerData(data);

        MinecraftServer server = Ranks.getServer();
        // Without a server or an online owner, the reputation still counts and is returned; there
        // is just no sync.
        if (server == null) return gained;
        ServerPlayer owner = server.getPlayerList().getPlayer(ownerId);
        if (owner == null) return gained;
        // Push a fresh sync, then tell them why if a reason was given.
        PacketDistributor.sendToPlayer(owner, SyncValidationInfoPacket.create(data));
        // The quiet variant passes null, so it syncs but skips the chat line.
        if (chatReason != null) {
            owner.sendSystemMessage(Component.literal("[Ranks] ")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal("+" + gained + " reputation")
                    .withStyle(ChatFormatting.GREEN))
                .append(Component.literal(" — " + chatReason).withStyle(ChatFormatting.GRAY)));
        }
        return gained;
    }
}
