/*
 * Carries one interaction with a companion from client to server and hands it to
 * CompanionBondService on the server thread. The write and read methods define the wire format
 * between them, field by field in the same order, and STREAM_CODEC joins the two. The kind and
 * trick constants give meaning to the kind and arg fields, and trickHearts and trickName map a
 * trick id to its heart requirement and its display name.
 */
package com.solvinix.network;

import com.solvinix.events.CompanionBondService;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server interactions with the player's own companions:
 *   KIND_PET    pet it
 *   KIND_FEED   feed it
 *   KIND_ORDER  give it an order (arg)
 *   KIND_TRICK  make it perform a trick (arg = trick id)
 *   KIND_LOOK   look action (arg, x/y/z)
 *   KIND_RECALL recall it.
 * The entity is addressed by owner + slot.
 */
public record CompanionInteractPacket(UUID owner, int slot, String companionId, int kind, int arg,
                                      double x, double y, double z) implements CustomPacketPayload {
    /**
     * Kind is sent as one signed byte, so these values round-trip unchanged.
     */
    public static final int KIND_PET = 0;
    public static final int KIND_FEED = 1;
    public static final int KIND_ORDER = 2;
    public static final int KIND_TRICK = 3;
    public static final int KIND_LOOK = 4;
    public static final int KIND_RECALL = 5;

    /** Trick ids (arg). */
    public static final int TRICK_SIT = 1;
    public static final int TRICK_LIE = 2;
    public static final int TRICK_SIGNATURE = 3;
    public static final int TRICK_ROLL = 4;
    public static final int TRICK_SPIN = 5;
    public static final int TRICK_PLAY_DEAD = 6;
    public static final int TRICK_DANCE = 7;
    /** Highest trick id. */
    public static final int TRICK_MAX = 7;

    /** How many hearts a companion needs before this trick unlocks. */
    public static int trickHearts(int trick) {
        // Ids 1 to 7 map to 1, 2, 3 or 5 hearts; any other id, such as 0 or 8, falls to the
        // default and gives -1.
        return switch (trick) {
            case TRICK_SIT, TRICK_LIE -> 1;
            case TRICK_SIGNATURE -> 2;
            case TRICK_ROLL, TRICK_SPIN, TRICK_PLAY_DEAD -> 3;
            case TRICK_DANCE -> 5;
            default -> -1; // unknown trick
        };
    }

    /** Display names of the tricks. */
    public static String trickName(int trick) {
        // An unknown id gives "?" rather than null, so the result can be drawn without a check.
        return switch (trick) {
            case TRICK_SIT -> "Assis";
            case TRICK_LIE -> "Couche";
            case TRICK_SIGNATURE -> "Tour signature";
            case TRICK_ROLL -> "Roulade";
            case TRICK_SPIN -> "Pirouette";
            case TRICK_PLAY_DEAD -> "Faire le mort";
            case TRICK_DANCE -> "Danse";
            default -> "?";
        };
    }

    /**
     * The namespace "ranks" and path "companion_interact" identify this payload on both sides of
     * the connection.
     */
    public static final CustomPacketPayload.Type<CompanionInteractPacket> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "companion_interact"));

    /**
     * The encoder calls write and the decoder calls read, so any change to field order must be
     * made in both methods.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CompanionInteractPacket> STREAM_CODEC =
        StreamCodec.of((buf, v) -> v.write(buf), CompanionInteractPacket::read);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeUUID(owner);
        // A VarInt takes five bytes for any negative int; adding 1 sends slot -1 as 0 in one byte.
        // For example, slot 2 is sent as 3 and read back as 2.
        buf.writeVarInt(slot + 1); // -1 => 0
        // A null id is sent as "", so the receiving side sees an empty string and never null.
        // writeUtf throws if the id is longer than 64 characters.
        buf.writeUtf(companionId == null ? "" : companionId, 64);
        // Only the low 8 bits are sent and readByte sign-extends them, so a kind of 200 would
        // arrive as -56.
        buf.writeByte(kind);
        buf.writeVarInt(arg);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
    }

    public static CompanionInteractPacket read(RegistryFriendlyByteBuf buf) {
        UUID owner = buf.readUUID();
        // Subtracting 1 undoes the shift applied in write.
        int slot = buf.readVarInt() - 1;
        String id = buf.readUtf(64);
        int kind = buf.readByte();
        int arg = buf.readVarInt();
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        return new CompanionInteractPacket(owner, slot, id, kind, arg, x, y, z);
    }

    public static void handle(CompanionInteractPacket msg, IPayloadContext ctx) {
        // The work runs on the main server thread rather than the network thread, and it is
        // skipped unless the context player is a ServerPlayer.
        ctx.enqueueWork(() -> {
            Player p = ctx.player();
            if (p instanceof ServerPlayer sp) {
                CompanionBondService.handle(sp, msg);
            }
        });
    }
}
