/*
 * Carries one death record to the client: a header with the cause, place, experience level and
 * refund state, plus a list of slots holding items and their refund status. write and read mirror
 * each other field for field, with the slot count written before the slots. Stack counts above 99
 * are sent separately from the stack itself and restored on reading. handle passes the decoded
 * packet to ClientRankData.onDeathDetail on the client thread. Slot derives its refunded flag and
 * the upgrades group name from its own fields.
 */
package com.solvinix.network;

import com.solvinix.client.ClientRankData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** S2C : contenu complet d'une mort. */
public record DeathDetailPacket(UUID target, String name, long at, String cause,
                                String dim, int x, int y, int z, int xpLevel,
                                boolean canRefund, long refundedAt, String refundedBy,
                                List<Slot> slots)
        implements CustomPacketPayload {

    public static final Type<DeathDetailPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "death_detail"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DeathDetailPacket> STREAM_CODEC = StreamCodec.of(
            (buf, val) -> val.write(buf), buf -> read(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeUUID(target); buf.writeUtf(name); buf.writeLong(at); buf.writeUtf(cause);
        buf.writeUtf(dim); buf.writeInt(x); buf.writeInt(y); buf.writeInt(z); buf.writeInt(xpLevel);
        buf.writeBoolean(canRefund); buf.writeLong(refundedAt); buf.writeUtf(refundedBy);
        // The count goes first so the reader can size its list and loop the exact number of times.
        buf.writeInt(slots.size());
        for (Slot s : slots) {
            buf.writeInt(s.index); buf.writeUtf(s.group); buf.writeUtf(s.label); buf.writeUtf(s.id);
            // Au-dela de 99, le stack part avec un count de 1 pour le codec, et le vrai
            // count est envoye a part pour l'affichage du panel.
            int realCount = s.stack.getCount();
            // For example, a stack of 250 is encoded as a copy with count 1, followed by 250 as a
            // plain int.
            ItemStack sendStack = realCount > 99 ? s.stack.copyWithCount(1) : s.stack;
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, sendStack);
            // The real count is always written, even at 99 or below, so the reader's layout never
            // varies.
            buf.writeInt(realCount);
            buf.writeBoolean(s.topLevel); buf.writeBoolean(s.backpack);
            buf.writeLong(s.refundedAt); buf.writeUtf(s.refundedBy);
            buf.writeUtf(s.contentsGroup); buf.writeUtf(s.status);
            buf.writeBoolean(s.blocked);
        }
    }

    public static DeathDetailPacket read(RegistryFriendlyByteBuf buf) {
        UUID target = buf.readUUID();
        String name = buf.readUtf();
        long at = buf.readLong();
        String cause = buf.readUtf();
        String dim = buf.readUtf();
        int x = buf.readInt(); int y = buf.readInt(); int z = buf.readInt();
        int xp = buf.readInt();
        boolean canRefund = buf.readBoolean();
        long refundedAt = buf.readLong();
        String refundedBy = buf.readUtf();
        int n = buf.readInt();
        List<Slot> slots = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            int index = buf.readInt();
            String group = buf.readUtf();
            String label = buf.readUtf();
            String id = buf.readUtf();
            ItemStack stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
            // Reapplique le vrai count (peut exceder 99).
            int realCount = buf.readInt();
            // Only a non-empty stack with a positive real count is changed; an empty stack stays
            // empty. For example, a decoded count of 1 with a real count of 250 becomes 250.
            if (!stack.isEmpty() && realCount > 0 && stack.getCount() != realCount) {
                stack.setCount(realCount);
            }
            boolean top = buf.readBoolean();
            boolean bag = buf.readBoolean();
            long ra = buf.readLong();
            String rb = buf.readUtf();
            String cg = buf.readUtf();
            String status = buf.readUtf();
            // The final boolean is read inline as blocked, matching the last field that write
            // sends.
            slots.add(new Slot(index, group, label, id, stack, top, bag, ra, rb, cg, status, buf.readBoolean()));
        }
        return new DeathDetailPacket(target, name, at, cause, dim, x, y, z, xp, canRefund,
                refundedAt, refundedBy, slots);
    }

    public static void handle(DeathDetailPacket msg, IPayloadContext ctx) {
        // The update is queued onto the client's main thread, not run on the network thread.
        ctx.enqueueWork(() -> ClientRankData.onDeathDetail(msg));
    }

    public record Slot(int index, String group, String label, String id, ItemStack stack,
                       boolean topLevel, boolean backpack,
                       long refundedAt, String refundedBy,
                       String contentsGroup, String status, boolean blocked) {

        /**
         * Any positive timestamp means refunded, and 0 means not refunded.
         */
        public boolean refunded() { return refundedAt > 0L; }

        /** Groupe de l'arbre associe aux UPGRADES de ce sac ("" si ce n'est pas un sac). */
        public String upgradesGroup() {
            // Swaps the "Contenu de " prefix for "Upgrades de ", so "Contenu de Sac" becomes
            // "Upgrades de Sac"; any other group yields "".
            return contentsGroup.startsWith("Contenu de ")
                    ? "Upgrades de "
                          + contentsGroup.substring("Contenu de ".length()) : "";
        }
    }
}
