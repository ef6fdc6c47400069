/*
 * Defines the payloads the grade and role editor exchanges between client and server, and
 * registers them with NeoForge. Client-to-server requests, saves and role actions are each handed
 * on the server thread to GradeEditorService, and only when the sender is a ServerPlayer. The
 * server answers with a full State snapshot, and RolesSync pushes role names, colors and icons
 * that override StaffRank on the client. Each codec writes and reads its fields in exactly the
 * same order and clamps list sizes on both sides. Any change to one side must be mirrored on the
 * other.
 */
package com.solvinix.network;

import com.solvinix.config.GradeDefinition;
import com.solvinix.editor.GradeEditorService;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Paquets de l'éditeur de grades. */
public final class GradeEditorPackets {
    private GradeEditorPackets() {}

    /**
     * Registers three server-bound payloads (Request, SaveGrades, RoleAction) and two client-bound
     * ones (State, RolesSync). Each handler delegates to the record's static handle method.
     */
    public static void register(PayloadRegistrar r) {
        r.playToServer(Request.TYPE, Request.STREAM_CODEC, (p, c) -> Request.handle(p, c));
        r.playToServer(SaveGrades.TYPE, SaveGrades.STREAM_CODEC, (p, c) -> SaveGrades.handle(p, c));
        r.playToServer(RoleAction.TYPE, RoleAction.STREAM_CODEC, (p, c) -> RoleAction.handle(p, c));
        r.playToClient(State.TYPE, State.STREAM_CODEC, (p, c) -> State.handle(p, c));
        r.playToClient(RolesSync.TYPE, RolesSync.STREAM_CODEC, (p, c) -> RolesSync.handle(p, c));
    }

    /**
     * Null becomes "", and longer strings are cut to max chars, e.g. clip("abcdef", 4) gives
     * "abcd". Every writeUtf call uses the same max, and writeUtf rejects longer strings, so
     * clipping keeps encoding from failing.
     */
    static String clip(String s, int max) { return s == null ? "" : (s.length() > max ? s.substring(0, max) : s); }

    // =====================================================================
    // Requête d'état (serveur)
    // =====================================================================
    public record Request(boolean open) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("ranks", "grade_editor_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> STREAM_CODEC = StreamCodec.of(
                (b, v) -> b.writeBoolean(v.open()), b -> new Request(b.readBoolean()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        /**
         * enqueueWork moves the call onto the main server thread. The instanceof check skips the
         * work when the context player is not a ServerPlayer.
         */
        public static void handle(Request msg, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                if (ctx.player() instanceof ServerPlayer p) GradeEditorService.sendState(p, msg.open(), null, 0);
            });
        }
    }

    // =====================================================================
    // Sauvegarde (client → serveur) : grades + carte des récompenses.
    // =====================================================================
    public record SaveGrades(int baseVersion, boolean reassign,
                             java.util.List<String> origIds,
                             java.util.List<GradeDefinition> grades,
                             java.util.Map<String, java.util.List<String>> rewards) implements CustomPacketPayload {
        public static final Type<SaveGrades> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("ranks", "grade_editor_save"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SaveGrades> STREAM_CODEC =
                StreamCodec.of(GradeEditorPackets.SaveGrades::write, GradeEditorPackets.SaveGrades::read);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        /**
         * At most 128 grades are written, e.g. 200 grades send only the first 128. Each entry is
         * its original id followed by the grade, matching the pairwise read loop. origIds is
         * indexed in step with grades.
         */
        private static void write(RegistryFriendlyByteBuf b, SaveGrades v) {
            b.writeVarInt(v.baseVersion());
            b.writeBoolean(v.reassign());
            int n = Math.min(v.grades().size(), 128);
            b.writeVarInt(n);
            for (int i = 0; i < n; i++) {
                b.writeUtf(clip(v.origIds().get(i), 32), 32);
                v.grades().get(i).encode(b);
            }
            // A presence flag comes before the rewards, so null and an empty map stay distinct on
            // the wire.
            b.writeBoolean(v.rewards() != null);
            if (v.rewards() != null) writeRewards(b, v.rewards());
        }

        private static SaveGrades read(RegistryFriendlyByteBuf b) {
            int base = b.readVarInt();
            boolean reassign = b.readBoolean();
            // The count is clamped again on read, which bounds the list allocations whatever count
            // arrives.
            int n = Math.min(b.readVarInt(), 128);
            java.util.List<String> ids = new java.util.ArrayList<>(n);
            java.util.List<GradeDefinition> grades = new java.util.ArrayList<>(n);
            for (int i = 0; i < n; i++) { ids.add(b.readUtf(32)); grades.add(GradeDefinition.decode(b)); }
            java.util.Map<String, java.util.List<String>> rewards = b.readBoolean() ? readRewards(b) : null;
            return new SaveGrades(base, reassign, ids, grades, rewards);
        }

        public static void handle(SaveGrades msg, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                if (ctx.player() instanceof ServerPlayer p) GradeEditorService.save(p, msg);
            });
        }
    }

    // Carte récompenses : id → commandes.
    static void writeRewards(RegistryFriendlyByteBuf b, java.util.Map<String, java.util.List<String>> rewards) {
        int n = Math.min(rewards.size(), 128);
        b.writeVarInt(n);
        int k = 0;
        for (java.util.Map.Entry<String, java.util.List<String>> e : rewards.entrySet()) {
            // Stops once n entries have been written, so the loop matches the count already sent.
            if (k++ >= n) break;
            b.writeUtf(clip(e.getKey(), 32), 32);
            java.util.List<String> cmds = e.getValue() == null ? java.util.List.of() : e.getValue();
            int m = Math.min(cmds.size(), 16);
            b.writeVarInt(m);
            for (int i = 0; i < m; i++) b.writeUtf(clip(cmds.get(i), 512), 512);
        }
    }

    /**
     * Mirrors writeRewards with the same 128, 16 and 512 limits. A LinkedHashMap keeps the wire
     * order, and a repeated id replaces the earlier entry.
     */
    static java.util.Map<String, java.util.List<String>> readRewards(RegistryFriendlyByteBuf b) {
        int n = Math.min(b.readVarInt(), 128);
        java.util.Map<String, java.util.List<String>> out = new java.util.LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            String id = b.readUtf(32);
            int m = Math.min(b.readVarInt(), 16);
            java.util.List<String> cmds = new java.util.ArrayList<>(m);
            for (int j = 0; j < m; j++) cmds.add(b.readUtf(512));
            out.put(id, cmds);
        }
        return out;
    }

    // =====================================================================
    // Action sur les rôles (client → serveur)
    // =====================================================================
    /** Action sur les rôles. kind : SET_MEMBER ou UPDATE_ROLE. */
    public record RoleAction(int kind, int rank, int baseVersion, String target,
                             String name, int color, int icon, long mask) implements CustomPacketPayload {
        /**
         * Values for the kind field; the record itself does not check which one arrived.
         */
        public static final int SET_MEMBER = 0, UPDATE_ROLE = 1;
        public static final Type<RoleAction> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("ranks", "role_editor_action"));
        /**
         * Color is written as a fixed 4-byte int and mask as a fixed 8-byte long, so negative
         * values such as ARGB with a high alpha take no extra space. The decoder reads the same
         * eight fields in the same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RoleAction> STREAM_CODEC = StreamCodec.of(
                (b, v) -> { b.writeVarInt(v.kind()); b.writeVarInt(v.rank()); b.writeVarInt(v.baseVersion());
                    b.writeUtf(clip(v.target(), 16), 16); b.writeUtf(clip(v.name(), 32), 32);
                    b.writeInt(v.color()); b.writeVarInt(v.icon()); b.writeLong(v.mask()); },
                b -> new RoleAction(b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readUtf(16),
                                    b.readUtf(32), b.readInt(), b.readVarInt(), b.readLong()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
        public static void handle(RoleAction msg, IPayloadContext ctx) {
            ctx.enqueueWork(() -> { if (ctx.player() instanceof ServerPlayer p) GradeEditorService.roleAction(p, msg); });
        }
    }

    /**
     * A role row inside State, encoded in the order rank, name, color, icon, own.
     */
    public record Role(int rank, String name, int color, int icon, long own) {}
    /**
     * A member row inside State. The name is clipped to 16 chars on the wire.
     */
    public record Member(UUID uuid, String name, int rank, boolean online) {}

    // État serveur → client.
    public record State(boolean open, int level, long held, int gradesVersion, String gradesBy, long gradesAt, int rolesVersion,
                        java.util.List<GradeDefinition> grades, int[] holders, int[] objectives,
                        java.util.List<java.util.List<String>> rewards,
                        java.util.List<Role> roles, java.util.List<Member> members, int founders,
                        int msgKind, String message) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("ranks", "grade_editor_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> STREAM_CODEC =
                StreamCodec.of(GradeEditorPackets.State::write, GradeEditorPackets.State::read);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        /**
         * Writes the header fields, then one block per grade, then roles, members and a trailing
         * message.
         */
        private static void write(RegistryFriendlyByteBuf b, State v) {
            b.writeBoolean(v.open());
            b.writeVarInt(v.level());
            b.writeLong(v.held());
            b.writeVarInt(v.gradesVersion());
            b.writeUtf(clip(v.gradesBy(), 32), 32);
            b.writeLong(v.gradesAt());
            b.writeVarInt(v.rolesVersion());

            // holders, objectives and rewards are parallel to grades by index, and shorter ones
            // are padded. With 3 grades and holders of length 2, the third grade gets holder count
            // 0 and rewards become an empty list.
            int n = v.grades().size();
            b.writeVarInt(n);
            for (int i = 0; i < n; i++) {
                v.grades().get(i).encode(b);
                b.writeVarInt(i < v.holders().length ? v.holders()[i] : 0);
                b.writeVarInt(i < v.objectives().length ? v.objectives()[i] : 0);
                java.util.List<String> r = i < v.rewards().size() ? v.rewards().get(i) : java.util.List.of();
                int m = Math.min(r.size(), 16);
                b.writeVarInt(m);
                for (int j = 0; j < m; j++) b.writeUtf(clip(r.get(j), 512), 512);
            }

            b.writeVarInt(v.roles().size());
            for (Role r : v.roles()) {
                b.writeVarInt(r.rank()); b.writeUtf(clip(r.name(), 32), 32);
                b.writeInt(r.color()); b.writeVarInt(r.icon()); b.writeLong(r.own());
            }
            // Members are capped at 512, the same limit read applies.
            int mc = Math.min(v.members().size(), 512);
            b.writeVarInt(mc);
            for (int i = 0; i < mc; i++) {
                Member m = v.members().get(i);
                b.writeUUID(m.uuid()); b.writeUtf(clip(m.name(), 16), 16); b.writeVarInt(m.rank()); b.writeBoolean(m.online());
            }
            b.writeVarInt(v.founders());
            b.writeVarInt(v.msgKind());
            b.writeUtf(clip(v.message(), 1024), 1024);
        }

        /**
         * Reads fields in write order and caps grades at 256, roles at 16 and members at 512.
         * holders, objectives and rewards are sized from the same n, so they stay parallel to
         * grades.
         */
        private static State read(RegistryFriendlyByteBuf b) {
            boolean open = b.readBoolean();
            int level = b.readVarInt();
            long held = b.readLong();
            int gv = b.readVarInt();
            String by = b.readUtf(32);
            long at = b.readLong();
            int rv = b.readVarInt();
            int n = Math.min(b.readVarInt(), 256);

            java.util.List<GradeDefinition> grades = new java.util.ArrayList<>(n);
            int[] holders = new int[n], objectives = new int[n];
            java.util.List<java.util.List<String>> rewards = new java.util.ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                grades.add(GradeDefinition.decode(b));
                holders[i] = b.readVarInt();
                objectives[i] = b.readVarInt();
                int m = Math.min(b.readVarInt(), 16);
                java.util.List<String> r = new java.util.ArrayList<>(m);
                for (int j = 0; j < m; j++) r.add(b.readUtf(512));
                rewards.add(r);
            }

            int rc = Math.min(b.readVarInt(), 16);
            java.util.List<Role> roles = new java.util.ArrayList<>(rc);
            for (int i = 0; i < rc; i++)
                roles.add(new Role(b.readVarInt(), b.readUtf(32), b.readInt(), b.readVarInt(), b.readLong()));
            int mc = Math.min(b.readVarInt(), 512);
            java.util.List<Member> members = new java.util.ArrayList<>(mc);
            for (int i = 0; i < mc; i++)
                members.add(new Member(b.readUUID(), b.readUtf(16), b.readVarInt(), b.readBoolean()));
            int founders = b.readVarInt();
            int kind = b.readVarInt();
            String message = b.readUtf(1024);
            return new State(open, level, held, gv, by, at, rv, grades, holders, objectives, rewards,
                             roles, members, founders, kind, message);
        }

        public static void handle(State msg, IPayloadContext ctx) {
            // Runs the client handler on the client main thread. No player check is needed for a
            // client-bound payload.
            ctx.enqueueWork(() -> com.solvinix.client.GradeEditorClient.onState(msg));
        }
    }

    // Rôles (noms/couleurs/icônes) serveur → client (surcharge des StaffRank).
    public record RolesSync(java.util.List<String> names, java.util.List<Integer> colors, java.util.List<Integer> icons)
            implements CustomPacketPayload {
        public static final Type<RolesSync> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("ranks", "staff_roles_sync"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RolesSync> STREAM_CODEC = StreamCodec.of(
                (b, v) -> {
                    // names, colors and icons are read at the same index, so colors and icons must
                    // be at least as long as the first min(size, 16) names.
                    int n = Math.min(v.names().size(), 16); b.writeVarInt(n);
                    for (int i = 0; i < n; i++) { b.writeUtf(clip(v.names().get(i), 32), 32); b.writeInt(v.colors().get(i)); b.writeVarInt(v.icons().get(i)); }
                },
                b -> {
                    int n = Math.min(b.readVarInt(), 16);
                    java.util.List<String> names = new java.util.ArrayList<>(n);
                    java.util.List<Integer> colors = new java.util.ArrayList<>(n), icons = new java.util.ArrayList<>(n);
                    for (int i = 0; i < n; i++) { names.add(b.readUtf(32)); colors.add(b.readInt()); icons.add(b.readVarInt()); }
                    return new RolesSync(names, colors, icons);
                });
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
        public static void handle(RolesSync msg, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                // Name i is applied to StaffRank constant i + 1. The loop ends at whichever runs
                // out first, so with 5 ranks and 6 names only names 0 to 3 are used.
                com.solvinix.data.StaffRank[] all = com.solvinix.data.StaffRank.values(); // le premier rang n'est pas surchargé
                for (int i = 0; i < msg.names().size() && (i + 1) < all.length; i++)
                    com.solvinix.data.StaffRank.setOverride(all[i + 1], msg.names().get(i), msg.colors().get(i), msg.icons().get(i));
            });
        }
    }
}
