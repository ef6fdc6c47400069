/*
 * Carries one war action from a client to the server, using a single packet shape for all 31 verbs
 * from OPEN to CLAIM_CHEST. STREAM_CODEC writes the fields in a fixed order, using VarInt and
 * VarLong for ref, amount and stake sizes, and the decoder mirrors that order exactly. The
 * convenience constructor and of() fill the arguments a caller does not supply with zeros or empty
 * values. handle runs TownWars.handleAction on the server thread for the sending player.
 */
package com.solvinix.network.town;

import com.solvinix.town.TownWars;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A player's action on a war, client to server. {@code action} names the verb;
 * {@code other}, {@code ref}, {@code when}, {@code arg}, {@code amount},
 * {@code text} and {@code basket} carry its arguments. One packet serves every verb.
 */
public record BourgWarActionPacket(int bourgId, byte action, UUID other, int ref,
                                   long when, byte arg, int amount, String text,
                                   List<BourgWarPacket.Stake> basket) implements CustomPacketPayload {

    public static final byte OPEN = 0;
    public static final byte RAISE_BANNER = 1;
    public static final byte CANCEL_RAISE = 2;
    public static final byte LOWER_BANNER = 3;
    public static final byte CANCEL_LOWER = 4;
    public static final byte DECLARE = 5;
    public static final byte RETRIBUTION = 6;
    public static final byte WITHDRAW = 7;
    public static final byte ACCEPT = 8;
    public static final byte REFUSE = 9;
    public static final byte PROPOSE_TRUCE = 10;
    public static final byte ACCEPT_TRUCE = 11;
    public static final byte REFUSE_TRUCE = 12;
    public static final byte BLOCK = 13;
    public static final byte UNBLOCK = 14;
    public static final byte PICK_SLOT = 15;
    public static final byte POSTPONE = 16;
    public static final byte OFFER_PEACE = 17;
    public static final byte CANCEL_PEACE = 18;
    public static final byte SURRENDER = 19;
    public static final byte ANSWER_CALL = 20;
    public static final byte DECLINE_CALL = 21;
    public static final byte RAISE_HEAD = 22;
    public static final byte GUIDE = 23;
    public static final byte COUNTER_PROPOSE = 24;
    public static final byte ACCEPT_BASKET = 25;
    public static final byte RAISE = 26;
    public static final byte CALL = 27;
    public static final byte DECLINE_RAISE = 28;
    public static final byte ALLY_CONTRIBUTE = 29;
    public static final byte CLAIM_CHEST = 30;

    /** Most basket lines one packet carries. */
    public static final int BASKET_MAX = 3;
    public static final int TEXT_MAX = 60;

    public static final CustomPacketPayload.Type<BourgWarActionPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "bourg_war_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BourgWarActionPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeInt(v.bourgId());
                        buf.writeByte(v.action());
                        // The UUID goes through WarWire.uuid on both sides, so its wire form is
                        // defined there and the write and read calls must stay paired.
                        WarWire.uuid(buf, v.other());
                        buf.writeVarInt(v.ref());
                        buf.writeLong(v.when());
                        buf.writeByte(v.arg());
                        // Negative amounts are written as 0, so -50 goes out as 0. The VarInt then
                        // stays short instead of taking the five bytes a negative int needs.
                        buf.writeVarInt(Math.max(0, v.amount()));
                        buf.writeUtf(TownFigure.clip(v.text(), TEXT_MAX), TEXT_MAX);
                        // A null basket sends no lines, and a basket of more than BASKET_MAX lines
                        // is cut to its first three.
                        int n = v.basket() == null ? 0 : Math.min(BASKET_MAX, v.basket().size());
                        buf.writeByte(n);
                        for (int i = 0; i < n; i++) {
                            // Currency names are capped at 64 characters on both sides, and stake
                            // amounts are floored at 0 and sent as a VarLong.
                            buf.writeUtf(TownFigure.clip(v.basket().get(i).cur(), 64), 64);
                            buf.writeVarLong(Math.max(0, v.basket().get(i).amount()));
                        }
                    },
                    buf -> {
                        int id = buf.readInt();
                        byte action = buf.readByte();
                        UUID other = WarWire.uuid(buf);
                        int ref = buf.readVarInt();
                        long when = buf.readLong();
                        byte arg = buf.readByte();
                        int amount = buf.readVarInt();
                        String text = buf.readUtf(TEXT_MAX);
                        int n = buf.readUnsignedByte();
                        // A count the encoder could never produce is rejected instead of being
                        // read.
                        if (n > BASKET_MAX)
                            throw new IllegalArgumentException("Too many basket lines: " + n);
                        List<BourgWarPacket.Stake> basket = new ArrayList<>(n);
                        for (int i = 0; i < n; i++)
                            basket.add(new BourgWarPacket.Stake(buf.readUtf(64), buf.readVarLong()));
                        // The decoded basket is a mutable ArrayList, unlike the List.of() that the
                        // shorter constructors supply.
                        return new BourgWarActionPacket(id, action, other, ref, when, arg, amount, text, basket);
                    });

    /** Form with an empty basket. */
    public BourgWarActionPacket(int bourgId, byte action, UUID other, int ref,
                                long when, byte arg, int amount, String text) {
        // Delegates with List.of(), so the codec writes a basket count of 0.
        this(bourgId, action, other, ref, when, arg, amount, text, List.of());
    }

    /** Short form with no time, amount, text or basket. */
    public static BourgWarActionPacket of(int bourgId, byte action, UUID other, int ref, byte arg) {
        // Sends time 0, amount 0 and empty text, for callers that supply only the target,
        // reference and arg byte.
        return new BourgWarActionPacket(bourgId, action, other, ref, 0L, arg, 0, "");
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BourgWarActionPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The action is applied only when the context player is a ServerPlayer. The work runs
            // on the main thread through enqueueWork.
            Player player = ctx.player();
            if (player instanceof ServerPlayer p) {
                TownWars.handleAction(p, msg);
            }
        });
    }
}
