/*
 * Carries the server's elytra rules to a client: three flags for rocket, riptide and wind-charge
 * boosts, and a list of allowed dimension ids. The codec writes the flags, then a capped,
 * length-prefixed list. On receipt the whole packet goes to ElytraBoostGuard on the client main
 * thread.
 */
package com.solvinix.network;

import com.solvinix.social.ElytraBoostGuard;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Règles d'élytre que le serveur envoie à un joueur : boosts autorisés et dimensions permises.
 * Le client applique {@link com.solvinix.social.ElytraBoostGuard#applyClientRules}.
 */
public record ElytraRulesPacket(boolean rockets, boolean riptide, boolean windCharge,
                                List<String> allowedDims) implements CustomPacketPayload {

    /**
     * Caps the dimension list on both write and read.
     */
    private static final int MAX_DIMS = 64;

    public static final Type<ElytraRulesPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "elytra_rules"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ElytraRulesPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeBoolean(v.rockets);
                        buf.writeBoolean(v.riptide);
                        buf.writeBoolean(v.windCharge);
                        // With 70 dimensions only the first 64 are written, and the count sent is
                        // 64, so the reader stays aligned with the entries.
                        int n = Math.min(MAX_DIMS, v.allowedDims.size());
                        buf.writeVarInt(n);
                        // Each dimension id is limited to 256 characters, matching the limit on
                        // read.
                        for (int i = 0; i < n; i++) buf.writeUtf(v.allowedDims.get(i), 256);
                    },
                    buf -> {
                        boolean r = buf.readBoolean();
                        boolean t = buf.readBoolean();
                        boolean w = buf.readBoolean();
                        // Clamps the received count to 0..64 before sizing the list, so a negative
                        // or huge varint never drives the allocation or the loop.
                        int n = Math.min(MAX_DIMS, Math.max(0, buf.readVarInt()));
                        List<String> dims = new ArrayList<>(n);
                        for (int i = 0; i < n; i++) dims.add(buf.readUtf(256));
                        // List.copyOf makes the decoded list unmodifiable.
                        return new ElytraRulesPacket(r, t, w, List.copyOf(dims));
                    }
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(ElytraRulesPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ElytraBoostGuard.applyClientRules(msg));
    }
}
