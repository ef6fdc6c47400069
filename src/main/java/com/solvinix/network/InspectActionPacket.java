/*
 * Receives a moderation or administration action sent from the hub's Inspect tab and carries it
 * out on the server. The handler checks the action's permission node, loads the target profile,
 * refuses protected targets and short reasons, and only then applies the action. Sanctions and
 * pardons go through ModerationService on the "panel" channel, while civisme and reputation
 * changes edit and save the profile directly and write a StaffAudit entry. Every outcome is
 * reported to the staff member both in chat and through a StaffResultPacket. Most paths end by
 * sending a fresh InspectResponsePacket so the panel reflects the new state.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.command.ModerationCommand;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.Sanction;
import com.solvinix.moderation.ModerationService;
import com.solvinix.moderation.StaffAudit;
import com.solvinix.moderation.StaffPerms;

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
 * Action de modération/administration issue de l'onglet Inspect du hub, exécutée par le serveur via
 * les mêmes services centralisés que les commandes ({@link ModerationService}). Permission par action
 * = même node que la slash.
 *
 * <p>Réutilise {@code RanksDatabase.loadOffline} et {@link ModerationCommand#protectedTarget}
 * (gate anti rang-supérieur, bypass staff admin).</p>
 */
public record InspectActionPacket(UUID targetUuid,
                                  int action,
                                  String reason,
                                  long durationMs,
                                  long value,
                                  int civismeDelta) implements CustomPacketPayload {

    /**
     * Reason length limit shared by the encoder, which truncates to it, and the decoder, which
     * refuses longer strings.
     */
    public static final int MAX_REASON = 256;

    /**
     * Wire codes for the action field; nodeFor and sanctionType both map these same integers.
     */
    public static final int ACTION_WARN = 0;
    public static final int ACTION_MUTE = 1;
    public static final int ACTION_PARDON = 2;
    public static final int ACTION_SET_CIVISME = 3;
    /**
     * Alias with the same value 3 as ACTION_SET_CIVISME, so both names select the civisme branch,
     * which reads civismeDelta rather than value.
     */
    public static final int ACTION_ADJUST_CIVISME = 3; // delta borné ±100
    public static final int ACTION_ADJUST_REPUTATION = 4; // delta borné ±1000
    public static final int ACTION_KICK = 5;
    public static final int ACTION_TEMPBAN = 6;
    public static final int ACTION_BAN = 7;

    /**
     * Payload id "ranks:inspect_action"; the client and server must register the same id for the
     * packet to be matched.
     */
    public static final Type<InspectActionPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "inspect_action"));

    /**
     * Fields are written and read in the same fixed order (uuid, action, reason, duration, value,
     * civisme delta), so changing one side means changing the other.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, InspectActionPacket> STREAM_CODEC =
            StreamCodec.of(
                    (RegistryFriendlyByteBuf buf, InspectActionPacket p) -> {
                        buf.writeUUID(p.targetUuid());
                        buf.writeInt(p.action());
                        // A null reason is sent as an empty string, so the decoded reason is never
                        // null.
                        String r = p.reason() == null ? "" : p.reason();
                        // Truncating first keeps writeUtf within its length limit; for example a
                        // 300-character reason is sent as its first 256 characters.
                        buf.writeUtf(r.length() > MAX_REASON ? r.substring(0, MAX_REASON) : r, MAX_REASON);
                        buf.writeLong(p.durationMs());
                        buf.writeLong(p.value());
                        buf.writeInt(p.civismeDelta());
                    },
                    (RegistryFriendlyByteBuf buf) -> new InspectActionPacket(
                            buf.readUUID(), buf.readInt(), buf.readUtf(MAX_REASON),
                            buf.readLong(), buf.readLong(), buf.readInt()));

    /**
     * Convenience form with civismeDelta 0; a civisme action built this way is rejected as "no
     * change".
     */
    public InspectActionPacket(UUID targetUuid, int action, String reason, long durationMs, long value) {
        this(targetUuid, action, reason, durationMs, value, 0);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Returns null for any code outside 0 to 7, and handle then drops the packet without any
     * reply.
     */
    private static String nodeFor(int action) {
        return switch (action) {
            case ACTION_WARN -> "ranks.mod.warn";
            case ACTION_MUTE -> "ranks.mod.mute";
            case ACTION_PARDON -> "ranks.mod.pardon";
            case ACTION_SET_CIVISME -> "ranks.mod.civisme";
            case ACTION_ADJUST_REPUTATION -> "ranks.mod.reputation";
            case ACTION_KICK -> "ranks.mod.kick";
            case ACTION_TEMPBAN -> "ranks.mod.tempban";
            case ACTION_BAN -> "ranks.mod.ban";
            default -> null;
        };
    }

    /**
     * Only the five sanction codes map to a type; null here sends handle into the pardon, civisme
     * or reputation branch.
     */
    private static Sanction.Type sanctionType(int action) {
        return switch (action) {
            case ACTION_WARN -> Sanction.Type.WARN;
            case ACTION_MUTE -> Sanction.Type.MUTE;
            case ACTION_KICK -> Sanction.Type.KICK;
            case ACTION_TEMPBAN -> Sanction.Type.TEMPBAN;
            case ACTION_BAN -> Sanction.Type.BAN;
            default -> null;
        };
    }

    /**
     * Checks run in a fixed order: permission node, profile lookup, rank protection, reason, then
     * per-sanction guards, and the first failure stops the action.
     */
    public static void handle(InspectActionPacket msg, IPayloadContext ctx) {
        // Work is queued onto the server thread so that player, database and service access happen
        // off the network thread.
        ctx.enqueueWork(() -> {
            ServerPlayer staff = (ServerPlayer) ctx.player();

            String node = nodeFor(msg.action());
            // Unknown actions are ignored silently: no message and no panel refresh.
            if (node == null) return;
            if (!StaffPerms.can(staff, node)) {
                fail(staff, "Permission refusee (" + node + ").");
                refresh(staff, msg.targetUuid());
                return;
            }

            RanksDatabase db = Ranks.getDatabase();
            // A missing database is handled like an unknown profile; no refresh is sent because
            // refresh would find nothing either.
            PlayerRankData data = db != null ? db.loadOffline(msg.targetUuid()) : null;
            if (data == null) {
                fail(staff, "Profil introuvable.");
                return;
            }

            Sanction.Type type = sanctionType(msg.action());

            // Gate rang-supérieur pour toute action (bypass staff admin) — réutilise le helper de la
            // commande pour cohérence.
            if (!staff.hasPermissions(4) && ModerationCommand.protectedTarget(staff, msg.targetUuid())) {
                // The protection gate also blocks acting on oneself, so the message is picked by
                // comparing the staff member's UUID with the target's.
                fail(staff, staff.getUUID().equals(msg.targetUuid())
                        ? "Action impossible sur toi-meme (sanctions, levees, civisme, reputation)."
                        : "Cible protegee : staff de rang egal ou superieur.");
                refresh(staff, msg.targetUuid());
                return;
            }

            // The minimum length is checked after trimming, so "  ab " counts as 2 characters and
            // is refused.
            String reason = msg.reason() == null ? "" : msg.reason().trim();
            // Raison obligatoire pour les sanctions et le pardon. KICK exempté.
            boolean reasonRequired = msg.action() == ACTION_PARDON || (type != null && type != Sanction.Type.KICK);
            if (reasonRequired && reason.length() < 3) {
                fail(staff, "Raison obligatoire (3 caracteres minimum).");
                refresh(staff, msg.targetUuid());
                return;
            }

            String name = data.getPlayerName();
            String staffName = staff.getName().getString();

            if (type != null) {
                // WARN and KICK carry no duration and BAN uses -1, while MUTE and TEMPBAN take the
                // client's durationMs unchanged.
                long duration = switch (type) {
                    case WARN, KICK -> 0L;
                    case BAN -> -1L;
                    case MUTE, TEMPBAN -> msg.durationMs();
                };
                // Garde-fous supplémentaires : kick hors ligne, ban définitif sans permission, durée nulle.
                if (type == Sanction.Type.KICK && staff.server.getPlayerList().getPlayer(msg.targetUuid()) == null) {
                    fail(staff, name + " est hors ligne : impossible de l'expulser.");
                    refresh(staff, msg.targetUuid());
                    return;
                }
                // A negative tempban duration means a permanent ban, so it also requires the ban
                // node; for example -1 without ranks.mod.ban is refused.
                if (type == Sanction.Type.TEMPBAN && duration < 0 && !StaffPerms.can(staff, "ranks.mod.ban")) {
                    fail(staff, "Ban definitif : permission ranks.mod.ban requise.");
                    refresh(staff, msg.targetUuid());
                    return;
                }
                // A zero duration is refused for duration-based types other than BAN, which keeps
                // its -1 value.
                if (type.durationBased && type != Sanction.Type.BAN && duration == 0) {
                    fail(staff, "Duree invalide.");
                    refresh(staff, msg.targetUuid());
                    return;
                }
                // Sanction appliquée par le service sur le channel "panel".
                ModerationService.Result r = ModerationService.withChannel("panel", () ->
                        ModerationService.punish(staff.server, staff.getUUID(), staffName,
                                msg.targetUuid(), name, type, duration, reason));
                // The service result decides whether the panel shows success or failure.
                feedback(staff, r);
            } else {
                // The reason is added to audit details only when present, for example "40 -> 50 —
                // spam".
                String tail = reason.isEmpty() ? "" : " — " + reason;
                switch (msg.action()) {
                    case ACTION_PARDON -> {
                        // The filter passed to pardon only accepts sanctions whose issuing staff
                        // level is at or below the caller's own level.
                        int level = StaffPerms.level(staff);
                        // Garde niveau (tu ne lèves pas plus haut que toi) + channel "panel".
                        feedback(staff, ModerationService.withChannel("panel", () ->
                                ModerationService.pardon(staff.server, staff.getUUID(), staffName,
                                        msg.targetUuid(), name, msg.value(),
                                        s -> StaffPerms.levelOf(s.staff) <= level, reason)));
                    }
                    case ACTION_SET_CIVISME -> {
                        // The delta is clamped to ±100, so 250 becomes 100 and a score of 40 is
                        // set to 140 before saving.
                        int delta = Math.max(-100, Math.min(100, msg.civismeDelta()));
                        if (delta == 0) { fail(staff, "Aucun changement de civisme."); break; }
                        int before = data.getCivismeScore();
                        // The message and audit entry read the score back after the setter, so
                        // they show whatever value the profile actually stored.
                        data.setCivismeScore(before + delta);
                        db.savePlayerData(data);
                        syncTarget(staff, data);
                        ok(staff, "Civisme de " + name + " : "
                                + (delta >= 0 ? "+" : "") + delta + " -> " + data.getCivismeScore() + "/100");
                        StaffAudit.record(staff.getUUID(), staffName, msg.targetUuid(), name, "civisme",
                                before + " -> " + data.getCivismeScore() + tail, "panel");
                    }
                    case ACTION_ADJUST_REPUTATION -> {
                        // Clamping happens before the cast to int, so an oversized value such as
                        // 5000 becomes 1000 without overflow.
                        int delta = (int) Math.max(-1000, Math.min(1000, msg.value()));
                        if (delta == 0) { fail(staff, "Aucun changement de reputation."); break; }
                        int before = data.getValidatorReputation();
                        data.setValidatorReputation(before + delta);
                        db.savePlayerData(data);
                        syncTarget(staff, data);
                        ok(staff, "Reputation de " + name + " : "
                                + (delta >= 0 ? "+" : "") + delta + " -> " + data.getValidatorReputation() + "/1000");
                        StaffAudit.record(staff.getUUID(), staffName, msg.targetUuid(), name, "reputation",
                                before + " -> " + data.getValidatorReputation() + tail, "panel");
                    }
                    default -> { }
                }
            }

            // Sent after every completed branch, including the no-change failures, so the panel
            // reloads the saved profile.
            refresh(staff, msg.targetUuid());
        });
    }

    /** Renvoie le feedback au staff ET au panneau. */
    private static void feedback(ServerPlayer staff, ModerationService.Result r) {
        // The chat copy keeps the service's full component, including any prefix.
        staff.sendSystemMessage(r.feedback());
        // On ne renvoie au panneau que le message nu, sans le préfixe "[Moderation] ".
        StaffResultPacket.send(staff, r.ok(), strip(r.feedback().getString()));
    }

    /**
     * Only a leading "[Moderation] " is removed; all other text passes through unchanged.
     */
    private static String strip(String s) {
        return s.startsWith("[Moderation] ") ? s.substring("[Moderation] ".length()) : s;
    }

    private static void ok(ServerPlayer staff, String m) {
        staff.sendSystemMessage(Component.literal(m).withStyle(ChatFormatting.GREEN));
        StaffResultPacket.send(staff, true, m);
    }

    private static void fail(ServerPlayer staff, String m) {
        staff.sendSystemMessage(Component.literal(m).withStyle(ChatFormatting.RED));
        StaffResultPacket.send(staff, false, m);
    }

    /**
     * Only an online target receives the updated rank data; offline players pick it up from the
     * saved profile.
     */
    private static void syncTarget(ServerPlayer staff, PlayerRankData data) {
        ServerPlayer online = staff.server.getPlayerList().getPlayer(data.getPlayerUuid());
        if (online != null) {
            PacketDistributor.sendToPlayer(online, SyncPlayerRankPacket.create(data));
        }
    }

    /**
     * Reloads the target from the database instead of reusing handle's copy, so the panel reflects
     * what was actually persisted.
     */
    private static void refresh(ServerPlayer staff, UUID targetUuid) {
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData data = db != null ? db.loadOffline(targetUuid) : null;
        if (data != null) {
            PacketDistributor.sendToPlayer(staff, InspectResponsePacket.buildFor(staff, data, staff.server));
        }
    }
}
