/*
 * Client-to-server request that turns a stored rally course into a scheduled game event. `handle`
 * runs on the server thread and checks work in order: permission, course lookup, a waypoint count
 * of at least two, then the reputation cap for non-admins. After these checks pass, it clamps the
 * duration and start time and registers an `ANNOUNCED` event whose position is the first waypoint.
 * It then records an audit entry and, if the start lies more than a second ahead, broadcasts a
 * chat line, a toast and an agenda refresh. Every outcome after the permission check ends in
 * `feedback`; on success the sender also gets a fresh events list.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.data.EventRegistry;
import com.solvinix.data.GameEvent;
import com.solvinix.data.RallyCourse;
import com.solvinix.events.EventStaging;
import com.solvinix.moderation.StaffAudit;
import com.solvinix.moderation.StaffPerms;
import com.solvinix.permission.RanksPermissionHandler;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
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
 * Lancement d'un rallye à partir d'un parcours du registre. Le staff choisit
 * le départ (= maintenant, ou programmé via {@link #startAt}), la durée et la
 * récompense plafonnée. L'événement naît en {@code ANNOUNCED}.
 *
 * @param courseId         id du parcours à utiliser (doit exister dans le registre)
 * @param startAt          début programmé (epoch ms) ; {@code <= now} = lancement immédiat
 * @param durationMinutes  durée, comprise entre 5 et 1440 (bornée)
 * @param reputationReward réputation de récompense (bornée entre 0 et 1000)
 */
public record StartRallyPacket(UUID courseId, long startAt,
                               int durationMinutes, int reputationReward) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<StartRallyPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "start_rally"));

    public static final StreamCodec<RegistryFriendlyByteBuf, StartRallyPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                        buf.writeUUID(p.courseId());
                        buf.writeLong(p.startAt());
                        buf.writeInt(p.durationMinutes());
                        buf.writeInt(p.reputationReward());
                    },
                    buf -> new StartRallyPacket(buf.readUUID(), buf.readLong(), buf.readInt(), buf.readInt()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(StartRallyPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer p = (ServerPlayer) ctx.player();
            // Callers with neither operator level 2 nor the staff grant are dropped silently,
            // without any feedback.
            if (!p.hasPermissions(2) && !RanksPermissionHandler.staffGrants(p, "ranks.event.manage")) return;
            EventRegistry events = Ranks.getEvents();
            RallyCourse c = Ranks.getRallyCourses() != null ? Ranks.getRallyCourses().get(msg.courseId()) : null;
            // A missing event registry and an unknown course id both produce the same "course no
            // longer exists" message.
            if (events == null || c == null) { feedback(p, "Ce parcours n'existe plus.", ChatFormatting.RED); return; }
            if (c.waypoints.size() < 2) {
                feedback(p, "Il faut au moins un depart et une arrivee (2 points) pour lancer ce rallye.",
                        ChatFormatting.RED);
                return;
            }
            // If the config is absent, the cap falls back to 30. Admins skip this check entirely,
            // though the reward is still clamped below.
            int repMax = Ranks.getConfig() != null ? Ranks.getConfig().getEventRewardReputationMax() : 30;
            if (!StaffPerms.isAdmin(p) && msg.reputationReward() > repMax) {
                feedback(p, "Recompense trop elevee : " + repMax + " reputation maximum (au-dela : admin).",
                        ChatFormatting.RED);
                return;
            }
            long now = System.currentTimeMillis();
            // The requested duration is forced into 5–1440 minutes: a request for 2 becomes 5, and
            // a request for 3000 becomes 1440.
            int minutes = Math.max(5, Math.min(1440, msg.durationMinutes()));
            // Borné à maintenant : jamais d'événement dans le passé.
            long start = Math.max(now, msg.startAt());
            GameEvent e = new GameEvent(UUID.randomUUID());
            e.type = GameEvent.Type.SCHEDULED;
            e.kind = "rallye";
            // Le variant porte l'id du parcours.
            e.variant = c.id.toString();
            e.title = "Rallye : " + c.name;
            e.description = "Un rallye a " + c.waypoints.size()
                    + " points ! Suis la boussole de point en point, du depart a l'arrivee. "
                    + "Chaque arrivant est recompense \u2014 le premier decroche le badge et une recompense DOUBLE.";
            e.iconItem = "minecraft:recovery_compass";
            e.dim = c.dim;
            // The first waypoint is the start; its array holds x, y and z at indices 0, 1 and 2.
            double[] startWp = c.waypoints.get(0);
            e.x = startWp[0]; e.y = startWp[1]; e.z = startWp[2];
            e.createdAt = now;
            e.startAt = start;
            // The long literal keeps the arithmetic in 64 bits. For example, 90 minutes adds
            // 5,400,000 ms to the start time.
            e.endAt = start + minutes * 60_000L;
            e.state = GameEvent.State.ANNOUNCED;
            // This clamp applies to admins as well, so any reward above 1000 is stored as 1000 and
            // a negative one as 0.
            e.reward.reputation = Math.max(0, Math.min(1000, msg.reputationReward()));
            e.createdBy = p.getUUID();
            events.add(e);
            StaffAudit.record(p.getUUID(), p.getName().getString(), null, "", "event_create",
                    "« " + e.title + " » " + minutes + " min, recompense : " + e.reward.label(), "panel");
            // Lancement programmé (plus d'une seconde dans le futur) : annonce
            // dans le chat et toast à tous les joueurs.
            if (start > now + 1_000L) {
                // The date is formatted in the server's default time zone, with French day names.
                String when = Instant.ofEpochMilli(start)
                        .atZone(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofPattern("EEEE dd/MM 'a' HH:mm", Locale.FRENCH));
                RanksPopups.logAll(p.server,
                        Component.literal("[Evenement] ").withStyle(ChatFormatting.GOLD)
                                .append(Component.literal("📅 « " + e.title + " » " + when
                                        + " — ouvre l'Agenda (R).").withStyle(ChatFormatting.GRAY)));
                RanksPopups.toastAll(p.server,
                        RanksPopups.Toast.of(EventStaging.iconOf(e),
                                EventStaging.col(e.title, 0x40E0FF),
                                EventStaging.grey("Programme " + when + " · Agenda (R)"),
                                0x40E0FF).right("Rallye"));
                // Met à jour l'agenda côté clients.
                HudGuidePacket.agendaAll(p.server);
            }
            // The same one-second threshold as the broadcast decides between the "scheduled" and
            // "launched" wording.
            feedback(p, start > now + 1_000L ? "Rallye programme : " + e.title
                    : "Rallye lance : " + e.title, ChatFormatting.GREEN);
            // Sends back the rebuilt events list so the sender's interface shows the new event
            // right away.
            PacketDistributor.sendToPlayer(p, EventsListResponsePacket.buildFor(p));
        });
    }

    /**
     * Each message goes both to chat and to the staff status display. The ok flag comes from the
     * color: red means an error, and any other color counts as success.
     */
    private static void feedback(ServerPlayer p, String msg, ChatFormatting color) {
        p.sendSystemMessage(Component.literal("[Rallye] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(msg).withStyle(color)));
        StaffResultPacket.send(p, color != ChatFormatting.RED, msg);
    }
}
