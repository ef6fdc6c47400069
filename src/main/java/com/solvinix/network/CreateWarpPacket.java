/*
 * Creates a warp at the sender's position, on request from the client. The codec carries an id,
 * name, description and a kind string capped at 16 characters, and the three-argument constructor
 * fills in HOME as the kind. handle runs on the server queue and, in order, rejects a taken id,
 * asks WarpMoves for a player-based and then a place-based refusal, and enforces the
 * reputation-based slot cap. It then sanitizes the texts, uses the held item as the icon, adds the
 * warp, confirms in chat and sends the refreshed warp list. fail here writes only to chat.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.Reputation;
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
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** C2S : un joueur cree un warp, la ou il se tient. */
public record CreateWarpPacket(UUID id, String name, String description, String kind)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CreateWarpPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "create_warp"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CreateWarpPacket> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> { buf.writeUUID(v.id()); buf.writeUtf(v.name()); buf.writeUtf(v.description());
                // A null kind is sent as an empty string, leaving Warp.Kind.byName to resolve it
                // on the server.
                buf.writeUtf(v.kind() == null ? "" : v.kind(), 16); },
            buf -> new CreateWarpPacket(buf.readUUID(), buf.readUtf(), buf.readUtf(),
                    buf.readUtf(16)));

    /** Warp de type {@link Warp.Kind#HOME} par defaut. */
    public CreateWarpPacket(UUID id, String name, String description) {
        this(id, name, description, Warp.Kind.HOME.name());
    }

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    private static void fail(ServerPlayer p, String message) {
        p.sendSystemMessage(Component.literal("[Ranks] ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(message).withStyle(ChatFormatting.RED)));
    }

    public static void handle(CreateWarpPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer p = (ServerPlayer) ctx.player();
            WarpRegistry reg = Ranks.getWarps();
            if (reg == null) return;
            // A taken id is dropped silently with no message.
            if (reg.isIdTaken(msg.id())) return;

            PlayerRankData data = Ranks.getDatabase() != null ? Ranks.getDatabase().get(p.getUUID()) : null;
            // Refus lie au joueur, sinon refus lie au lieu.
            String refusal = com.solvinix.events.WarpMoves.ownerRefusal(data, false);
            // The place-based refusal is asked for only when there is no player-based refusal, so
            // at most one reason is shown.
            if (refusal == null) refusal = com.solvinix.events.WarpMoves.placeRefusal(
                    p.level().dimension().location().toString(), p.getX(), p.getY(), p.getZ());
            if (refusal != null) { fail(p, refusal); return; }
            int rep = data != null ? data.getValidatorReputation() : 0;
            // Without a database record, reputation counts as 0 and the slots come from
            // warpSlots(0).
            int slots = data != null ? Reputation.warpSlots(data) : Reputation.warpSlots(rep);
            // Plafond de warps selon la reputation.
            int own = reg.countByOwner(p.getUUID());
            // A player already at the cap is refused; for example, 1 owned warp with 1 slot fails.
            if (own >= slots) {
                fail(p, "Un seul warp par joueur : tu as deja le tien (" + own + "/" + slots
                        + "). Modifie-le ou supprime-le pour en creer un autre.");
                return;
            }
            String name = Warp.sanitize(msg.name(), 24);
            // The name is cut to 24 characters and must not be empty after sanitizing, while the
            // description, cut to 100, may be empty.
            if (name.isEmpty()) { fail(p, "Donne un nom a ton warp."); return; }
            String desc = Warp.sanitize(msg.description(), 100);

            ItemStack held = p.getMainHandItem();
            // The packet carries no icon, so it is always taken from the main hand, with the
            // compass used when the hand is empty.
            String icon = held.isEmpty() ? "minecraft:compass"
                    : net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(held.getItem()).toString();

            Warp w = new Warp(msg.id(), p.getUUID(), p.getName().getString(), name, desc,
                    p.level().dimension().location().toString(),
                    p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot(), System.currentTimeMillis());
            w.iconItem = icon;
            w.kind = Warp.Kind.byName(msg.kind());
            reg.add(w);

            p.sendSystemMessage(Component.literal("[Ranks] ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal("Warp cree : ").withStyle(ChatFormatting.GREEN))
                    .append(Component.literal(name).withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(" (" + (own + 1) + "/" + slots + ")")
                            .withStyle(ChatFormatting.GRAY)));
            PacketDistributor.sendToPlayer(p, WarpsListResponsePacket.buildFor(p));
        });
    }
}
