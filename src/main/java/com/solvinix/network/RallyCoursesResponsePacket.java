/*
 * Builds on the server a snapshot of every rally course and sends it to the client staff panel,
 * which replaces its own copy with it. build copies the registry oldest first. write serialises at
 * most 256 courses with at most 256 waypoints each, and read applies the same caps while decoding.
 * Each course is sent as id, name, dimension and radius, then a var-int waypoint count and three
 * doubles per waypoint. handle stores the decoded packet in the client rank data on the main
 * thread.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.client.ClientRankData;
import com.solvinix.data.RallyCourse;
import com.solvinix.data.RallyCourseRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → Client: the rally course list for the staff panel (RallyCoursesScreen). Each course
 * carries its name, dimension, validation radius and waypoints (x, y, z), in their order.
 */
public record RallyCoursesResponsePacket(List<CourseView> courses) implements CustomPacketPayload {

    /** One course as the panel shows it. Waypoints are {x, y, z} triplets. */
    public record CourseView(UUID id, String name, String dim, double radius, List<double[]> waypoints) {}

    /** Caps the decoded lists, so a length is never trusted for an unbounded allocation. */
    private static final int MAX_COURSES = 256;
    /**
     * Both caps are applied on write and on read, so the two sides always agree on how many
     * entries follow.
     */
    private static final int MAX_WAYPOINTS = 256;

    public static final CustomPacketPayload.Type<RallyCoursesResponsePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "rally_courses_response"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RallyCoursesResponsePacket> STREAM_CODEC = StreamCodec.of(
            (buf, val) -> val.write(buf),
            buf -> read(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** Snapshot of the registry, oldest course first. An absent registry gives an empty list. */
    public static RallyCoursesResponsePacket build() {
        List<CourseView> out = new ArrayList<>();
        RallyCourseRegistry reg = Ranks.getRallyCourses();
        if (reg != null) {
            List<RallyCourse> all = new ArrayList<>(reg.all());
            // Sorting by createdAt gives the panel a fixed order: a course created at 1000 ms
            // comes before one created at 2000 ms.
            all.sort(Comparator.comparingLong(c -> c.createdAt));
            for (RallyCourse c : all) {
                // The waypoints are copied, so the packet does not share the registry's arrays.
                List<double[]> wps = new ArrayList<>(c.waypoints.size());
                for (double[] wp : c.waypoints) wps.add(wp.clone());
                // A null name or dimension becomes "", so write never passes null to writeUtf.
                out.add(new CourseView(c.id, c.name == null ? "" : c.name, c.dim == null ? "" : c.dim,
                        c.radius, wps));
            }
        }
        return new RallyCoursesResponsePacket(out);
    }

    public void write(RegistryFriendlyByteBuf buf) {
        // Courses beyond the cap are dropped without notice. With 300 courses, only the first 256
        // are sent, which are the oldest when the list comes from build.
        int n = Math.min(MAX_COURSES, courses.size());
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            CourseView c = courses.get(i);
            buf.writeUUID(c.id());
            buf.writeUtf(c.name());
            buf.writeUtf(c.dim());
            buf.writeDouble(c.radius());
            int w = Math.min(MAX_WAYPOINTS, c.waypoints().size());
            buf.writeVarInt(w);
            for (int j = 0; j < w; j++) {
                // Each waypoint array needs at least three entries; only indexes 0 to 2 are sent.
                double[] wp = c.waypoints().get(j);
                buf.writeDouble(wp[0]);
                buf.writeDouble(wp[1]);
                buf.writeDouble(wp[2]);
            }
        }
    }

    public static RallyCoursesResponsePacket read(RegistryFriendlyByteBuf buf) {
        // The cap is applied again to the received count, so the list allocation never exceeds 256
        // slots.
        int n = Math.min(MAX_COURSES, buf.readVarInt());
        List<CourseView> courses = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            UUID id = buf.readUUID();
            String name = buf.readUtf();
            String dim = buf.readUtf();
            double radius = buf.readDouble();
            int w = Math.min(MAX_WAYPOINTS, buf.readVarInt());
            List<double[]> wps = new ArrayList<>(w);
            // The three reads run left to right, matching the x, y, z order that write used.
            for (int j = 0; j < w; j++) wps.add(new double[]{buf.readDouble(), buf.readDouble(), buf.readDouble()});
            courses.add(new CourseView(id, name, dim, radius, wps));
        }
        return new RallyCoursesResponsePacket(courses);
    }

    /** The list replaces the client's copy; the open panel reads it on its next frame. */
    public static void handle(RallyCoursesResponsePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientRankData.setRallyCourses(msg));
    }
}
