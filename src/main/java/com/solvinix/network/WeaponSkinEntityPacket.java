/*
 * Tells the client which weapon skin to show for one entity. write sends the entity id as a varint
 * and the skin id as a string capped at 64 characters, and read takes them in the same order.
 * handle then passes the pair to the client rank data on the main thread.
 */
package com.solvinix.network;

import com.solvinix.client.ClientRankData;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: the weapon skin shown for an entity. */
public record WeaponSkinEntityPacket(int entityId, String skinId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<WeaponSkinEntityPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "weapon_skin_entity"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WeaponSkinEntityPacket> STREAM_CODEC =
            StreamCodec.of((buf, val) -> val.write(buf), buf -> read(buf));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        // A null skin id is sent as an empty string, and the 64-character cap must equal the limit
        // used in read.
        buf.writeUtf(skinId == null ? "" : skinId, 64);
    }

    public static WeaponSkinEntityPacket read(RegistryFriendlyByteBuf buf) {
        return new WeaponSkinEntityPacket(buf.readVarInt(), buf.readUtf(64));
    }

    public static void handle(WeaponSkinEntityPacket msg, IPayloadContext ctx) {
        // enqueueWork applies the skin on the client's main thread, not the network thread.
        ctx.enqueueWork(() -> ClientRankData.setEntityWeaponSkin(msg.entityId(), msg.skinId()));
    }
}
