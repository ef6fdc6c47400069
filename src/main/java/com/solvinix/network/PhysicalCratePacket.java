package com.solvinix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Paquet des caisses physiques : une action ({@link #RULES} ou
 * {@link #PREVIEW}), l'identifiant de caisse visee et un drapeau.
 * Traite cote client par PhysicalCrateClient.
 */
public record PhysicalCratePacket(
        int action,
        String crateId,
        boolean flag) implements CustomPacketPayload {

    /** Action : regles des caisses. */
    public static final int RULES = 0;
    /** Action : apercu de la caisse {@link #crateId}. */
    public static final int PREVIEW = 1;

    public static final Type<PhysicalCratePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "physical_crate"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PhysicalCratePacket> STREAM_CODEC =
            StreamCodec.of((buf, v) -> v.write(buf), PhysicalCratePacket::read);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * The order action, id, flag must match read.
     */
    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(action);
        // A null id is sent as an empty string, so the receiver sees "" rather than null. Ids over
        // 64 chars make writeUtf throw.
        buf.writeUtf(crateId == null ? "" : crateId, 64);
        buf.writeBoolean(flag);
    }

    /**
     * The action is not range-checked here. Values other than RULES or PREVIEW reach the client
     * handler as they are.
     */
    public static PhysicalCratePacket read(RegistryFriendlyByteBuf buf) {
        return new PhysicalCratePacket(buf.readVarInt(), buf.readUtf(64), buf.readBoolean());
    }

    public static void handle(PhysicalCratePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> com.solvinix.client.crate.PhysicalCrateClient.onPacket(msg));
    }
}
