/*
 * Carries one persona-screen request from client to server: fetch options, save edits, or clear
 * one field of a profile. Every field goes on the wire whatever the op, and on the server thread
 * the message is passed whole to PersonaService.handle.
 */
package com.solvinix.network;

import com.solvinix.persona.PersonaService;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client -> serveur : actions de l'interface de Persona. */
public record PersonaEditPacket(int op, UUID target, int field, String name, String titleId, String metier, String motto,
                                int village, int rp) implements CustomPacketPayload {

    /**
     * Op codes travel as a single byte, like field and rp.
     */
    public static final int OP_OPTIONS = 0;  // demander les options
    public static final int OP_SAVE = 1;     // enregistrer les modifications
    public static final int OP_CLEAR = 2;    // effacer un champ d'un profil

    public static final CustomPacketPayload.Type<PersonaEditPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "persona_edit"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PersonaEditPacket> STREAM_CODEC =
            StreamCodec.of((buf, val) -> val.write(buf), PersonaEditPacket::read);

    /** Demande les options sans rien modifier. */
    public static PersonaEditPacket options() {
        // Unused fields are filled with empty strings, village -1 and rp 0, so write always has
        // non-null strings to encode.
        return new PersonaEditPacket(OP_OPTIONS, new UUID(0, 0), 0, "", "", "", "", -1, 0);
    }

    /** op=OP_CLEAR : efface le champ {@code field} du profil de {@code target}. */
    public static PersonaEditPacket clear(UUID target, int field) {
        return new PersonaEditPacket(OP_CLEAR, target, field, "", "", "", "", -1, 0);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * writeUtf throws if a string exceeds its cap (64, 64, 32, 96). writeByte keeps only the low 8
     * bits, so rp 200 arrives as -56.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeByte(op);
        buf.writeUUID(target);
        buf.writeByte(field);
        buf.writeUtf(name, 64);
        buf.writeUtf(titleId, 64);
        buf.writeUtf(metier, 32);
        buf.writeUtf(motto, 96);
        buf.writeVarInt(village);
        buf.writeByte(rp);
    }

    private static PersonaEditPacket read(RegistryFriendlyByteBuf buf) {
        // readByte is signed, so op, field and rp are read in -128 to 127.
        int op = buf.readByte();
        UUID target = buf.readUUID();
        int field = buf.readByte();
        // The read caps match the write caps; a longer string fails to decode.
        String name = buf.readUtf(64);
        String title = buf.readUtf(64);
        String metier = buf.readUtf(32);
        String motto = buf.readUtf(96);
        int village = buf.readVarInt();
        int rp = buf.readByte();
        return new PersonaEditPacket(op, target, field, name, title, metier, motto, village, rp);
    }

    public static void handle(PersonaEditPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // A sender that is not a ServerPlayer is ignored.
            if (ctx.player() instanceof ServerPlayer p) PersonaService.handle(p, msg);
        });
    }
}
