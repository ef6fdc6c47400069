/*
 * Applies one admin edit to a rally course: create, rename, delete, add, remove or reorder
 * waypoints, teleport preview, or radius change. The handler rechecks permission on the server
 * thread. CREATE builds a new course from the sender's current dimension and the configured
 * radius. Every other action first resolves an existing course by courseId and then dispatches on
 * action. Waypoints are x, y, z triples in the course's list, and list order is route order, so
 * swaps change the route. Except after a failed permission check, the sender receives the full
 * course list to resync the panel.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.data.RallyCourse;
import com.solvinix.data.RallyCourseRegistry;
import com.solvinix.events.TravelService;
import com.solvinix.permission.RanksPermissionHandler;

import java.util.Collections;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Edition des parcours du Rallye depuis le panel (le parcours se place DANS LE MONDE).
 * Le serveur revalide la permission (OP niveau 2 ou ranks.event.manage), puis mute RallyCourseRegistry
 * et renvoie la liste des parcours au demandeur.
 *
 * Les points de passage se posent depuis la vraie position du joueur : l'admin fait le parcours
 * lui-meme en donnant les checkpoints une fois sur place. On capture donc la position du JOUEUR
 * serveur-side a l'instant du clic.
 *
 * {@code action} : 0 creer (text=nom) ; 1 renommer (text=nom) ; 2 supprimer ; 3 ajouter un point a MA
 * position ; 4 retirer le point index ; 5 monter / 6 descendre le point ; 7 me teleporter au point
 * index (preview) ; 8 regler le rayon de validation (value=blocs, tous les points du parcours).
 */
public record EditRallyCoursePacket(int action, UUID courseId, String text, int index, double value)
        implements CustomPacketPayload {

    /**
     * Action codes carried in the action field; they must match the values the client sends. An
     * unknown code falls to the default branch and only triggers the resync.
     */
    public static final int CREATE = 0, RENAME = 1, DELETE = 2, ADD_WAYPOINT = 3;
    public static final int REMOVE_WAYPOINT = 4, MOVE_UP = 5, MOVE_DOWN = 6, TELEPORT = 7;
    public static final int SET_RADIUS = 8;

    public static final Type<EditRallyCoursePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "edit_rally_course"));
    /**
     * Field order on the wire is action, courseId, text, index, value, and the writer and reader
     * must stay in step. text cannot be null when encoding, since it is written as is.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EditRallyCoursePacket> STREAM_CODEC =
            StreamCodec.of((buf, v) -> {
                buf.writeInt(v.action);
                buf.writeUUID(v.courseId);
                buf.writeUtf(v.text);
                buf.writeInt(v.index);
                buf.writeDouble(v.value);
            }, buf -> new EditRallyCoursePacket(buf.readInt(), buf.readUUID(),
                    buf.readUtf(), buf.readInt(), buf.readDouble()));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(EditRallyCoursePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer p = (ServerPlayer) ctx.player();
            // A sender who is neither op level 2 nor granted ranks.event.manage is dropped without
            // feedback or resync.
            if (!p.hasPermissions(2)
                    && !RanksPermissionHandler.staffGrants(p, "ranks.event.manage")) {
                return;
            }
            RallyCourseRegistry reg = Ranks.getRallyCourses();
            if (reg == null) return;

            if (msg.action == CREATE) {
                // For CREATE the client supplies the new course's UUID in courseId. A blank or
                // whitespace-only name is refused before anything is created.
                String name = msg.text == null ? "" : msg.text.trim();
                if (name.isEmpty()) { feedback(p, "Donne un nom au parcours.", ChatFormatting.RED); return; }
                RallyCourse c = new RallyCourse(msg.courseId);
                c.name = name;
                // The course is bound to the creator's current dimension, and ADD_WAYPOINT later
                // accepts points only from that same dimension.
                c.dim = p.level().dimension().location().toString();
                // The default validation radius comes from config, or 20 blocks if config is not
                // loaded.
                c.radius = Ranks.getConfig() != null
                        ? Ranks.getConfig().getRallyWaypointRadius() : 20.0;
                c.createdBy = p.getUUID();
                c.createdAt = System.currentTimeMillis();
                reg.add(c);
                feedback(p, "Parcours cree : " + name + " — ajoute maintenant ses points (depart, etapes, arrivee).",
                        ChatFormatting.GREEN);
                PacketDistributor.sendToPlayer(p, RallyCoursesResponsePacket.build());
                return;
            }

            // All other actions need an existing course. A stale id gets an error plus a fresh
            // list, so the panel drops the course.
            RallyCourse c = reg.get(msg.courseId);
            if (c == null) { feedback(p, "Ce parcours n'existe plus.", ChatFormatting.RED);
                PacketDistributor.sendToPlayer(p, RallyCoursesResponsePacket.build()); return; }

            switch (msg.action) {
                case RENAME -> {
                    String name = msg.text == null ? "" : msg.text.trim();
                    // A blank rename is ignored and the previous name is kept.
                    if (!name.isEmpty()) { c.name = name; reg.save(); }
                }
                case DELETE -> {
                    reg.remove(c.id);
                    feedback(p, "Parcours supprime : " + c.name, ChatFormatting.YELLOW);
                }
                case ADD_WAYPOINT -> {
                    // Le point = la position EXACTE du joueur, dans la dimension du parcours.
                    if (!p.level().dimension().location().toString().equals(c.dim)) {
                        feedback(p, "Ce parcours est dans " + c.dim
                                + " — place ses points depuis cette dimension.", ChatFormatting.RED);
                        break;
                    }
                    // Appends a new {x, y, z} array at the end, so the point becomes the last
                    // stop. The count shown is its 1-based position: a third point reports "Point
                    // 3".
                    c.waypoints.add(new double[]{p.getX(), p.getY(), p.getZ()});
                    reg.save();
                    feedback(p, "Point " + c.waypoints.size() + " ajoute a ta position.",
                            ChatFormatting.GREEN);
                }
                case REMOVE_WAYPOINT -> {
                    // Out-of-range indices are ignored without a message, but the resync after the
                    // switch still runs.
                    if (msg.index >= 0 && msg.index < c.waypoints.size()) {
                        c.waypoints.remove(msg.index);
                        reg.save();
                    }
                }
                case MOVE_UP -> {
                    // Index 0 cannot move up. For example, index 2 swaps with index 1, moving that
                    // point one step earlier in the route.
                    if (msg.index > 0 && msg.index < c.waypoints.size()) {
                        java.util.Collections.swap(c.waypoints, msg.index, msg.index - 1);
                        reg.save();
                    }
                }
                case MOVE_DOWN -> {
                    // The last index cannot move down, hence the size() - 1 bound. With 3 points
                    // only indices 0 and 1 are accepted.
                    if (msg.index >= 0 && msg.index < c.waypoints.size() - 1) {
                        java.util.Collections.swap(c.waypoints, msg.index, msg.index + 1);
                        reg.save();
                    }
                }
                case SET_RADIUS -> {
                    // Clamped to 4..200 blocks: 2.5 becomes 4.0 and 500 becomes 200.0. The radius
                    // is one value for the whole course, not per point.
                    c.radius = Math.max(4.0, Math.min(200.0, msg.value));
                    reg.save();
                }
                case TELEPORT -> {
                    if (msg.index >= 0 && msg.index < c.waypoints.size()) {
                        // The level is resolved from the course's stored dimension id, so the
                        // preview works even when the admin stands in another dimension.
                        net.minecraft.server.level.ServerLevel lvl = Ranks.levelByDim(c.dim);
                        if (lvl == null) {
                            feedback(p, "La dimension de ce parcours est indisponible.",
                                    ChatFormatting.RED);
                            break;
                        }
                        double[] wp = c.waypoints.get(msg.index);
                        // Keeps the player's current yaw and pitch; only level and position
                        // change.
                        p.teleportTo(lvl, wp[0], wp[1], wp[2], p.getYRot(), p.getXRot());
                        // Signale la teleportation au service de deplacement.
                        TravelService.markTeleported(p);
                        // The point number is 1-based: index 0 of a 5-point course reads 1/5.
                        feedback(p, "Teleporte au point " + (msg.index + 1) + "/" + c.waypoints.size()
                                + " de « " + c.name + " ».", ChatFormatting.GREEN);
                    }
                }
                default -> { }
            }
            // Resync du panel du demandeur.
            PacketDistributor.sendToPlayer(p, RallyCoursesResponsePacket.build());
        });
    }

    /**
     * Prefixes every rally message with a gold [Rallye] tag and colours the body with the given
     * colour.
     */
    private static void feedback(ServerPlayer p, String msg, ChatFormatting color) {
        p.sendSystemMessage(Component.literal("[Rallye] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(msg).withStyle(color)));
    }
}
