/*
 * Lets a warp's owner update its label fields: name, description and kind. The server-side handler
 * ignores unknown warps and any sender who is not the owner. It then sanitizes the text, updates
 * the warp in place, and persists the registry. Finally it confirms in chat and resends the
 * sender's warp list.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.data.Warp;
import com.solvinix.data.WarpRegistry;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Édition d'un warp par son propriétaire : renommer, changer sa description et/ou son type.
 * Pas de déplacement ni de snapshot ici : ce n'est qu'une mise à jour de libellé.
 */
public record EditWarpPacket(UUID warpId, String name, String description, String kind) implements CustomPacketPayload {
    /**
     * Channel id ranks:edit_warp, shared with the client registration.
     */
    public static final Type<EditWarpPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "edit_warp"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EditWarpPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeUUID(v.warpId);
                        buf.writeUtf(v.name);
                        buf.writeUtf(v.description);
                        // kind is capped at 16 characters on both sides. A null kind is sent as an
                        // empty string, which the handler treats as leaving the kind unchanged.
                        buf.writeUtf(v.kind == null ? "" : v.kind, 16);
                    },
                    buf -> new EditWarpPacket(buf.readUUID(), buf.readUtf(), buf.readUtf(), buf.readUtf(16))
            );

    /**
     * Three-argument form for callers that do not change the kind; the empty kind keeps the
     * current one.
     */
    public EditWarpPacket(UUID warpId, String name, String description) { this(warpId, name, description, ""); }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(EditWarpPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer p = (ServerPlayer) ctx.player();
            WarpRegistry reg = Ranks.getWarps();
            if (reg == null) return;
            Warp w = reg.get(msg.warpId);
            // Unlike deletion, a staff rank gives no extra right here: only the owner may edit,
            // and anyone else is dropped without a message.
            if (w == null || !w.ownerUuid.equals(p.getUUID())) {
                return;
            }
            // The name is sanitized with a 24-character limit. If the result is empty, the old
            // name is kept.
            String name = Warp.sanitize(msg.name, 24);
            if (!name.isEmpty()) w.name = name;
            // The description has no such guard, so an empty sanitized result replaces the old
            // text. Its limit is 100.
            w.description = Warp.sanitize(msg.description, 100);
            if (msg.kind != null && !msg.kind.isEmpty()) w.kind = Warp.Kind.byName(msg.kind);
            // The registry is marked dirty and then saved, so the change is written right away.
            reg.markDirty();
            reg.save();
            p.sendSystemMessage(Component.literal("[Ranks] ")
                    .withStyle(ChatFormatting.GRAY)
                    .append(Component.literal("Warp modifie : ")
                            .withStyle(ChatFormatting.GREEN))
                    .append(Component.literal(w.name).withStyle(ChatFormatting.WHITE)));
            PacketDistributor.sendToPlayer(p, WarpsListResponsePacket.buildFor(p));
        });
    }
}
