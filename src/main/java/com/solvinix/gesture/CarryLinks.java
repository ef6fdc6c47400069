package com.solvinix.gesture;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.function.LongSupplier;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Arithmétique partagée du portage : les trois modèles et leurs offsets de monture. */
public final class CarryLinks {
    /** Pixel Blockbench en monde, mise à l'échelle comprise. */
    public static final double PX = 1 / 16.0 * 0.9375;

    /**
     * Static helpers only.
     */
    private CarryLinks() {
    }

    /** Géométrie d'un modèle de portage. */
    public record Geo(String clip, float x, float y, float z, float lift, float facing,
            float bodyEnd, float endX, float endZ, float plantY, float plantZ) {
    }

    /**
     * Offsets are in Blockbench pixels. facing and bodyEnd are in degrees.
     */
    public static final Geo DOS = new Geo("porter_dos", 0, 6.79f, -6.53f, 0, 0, 0, 0, -12, -6.79f, -5.47f);
    public static final Geo BRAS = new Geo("porter_bras", -1.51f, 1.97f, 9.10f, 0, 0, 90, -2, 20, -1.97f, 10.9f);
    public static final Geo TRIOMPHE = new Geo("porter_triomphe", -12, 0, -17, 16, 180, 180, -12, -17, 0, 0);

    public static Geo geo(String clip) {
        // DOS and BRAS match by prefix, so any clip that starts with their name maps to them.
        // TRIOMPHE needs an exact match.
        if (clip == null || !clip.startsWith("porter_")) {
            return null;
        }
        if (clip.startsWith(DOS.clip())) {
            return DOS;
        }
        if (clip.startsWith(BRAS.clip())) {
            return BRAS;
        }
        return clip.equals(TRIOMPHE.clip()) ? TRIOMPHE : null;
    }

    /** Un lien de portage entre un porteur et un porté. */
    public static final class Link {
        public final int carrierId;
        public final int carriedId;
        public final Geo geo;
        /** Virage le long de l'action, en degrés ({@link Float#NaN} = le corps suit). */
        public float yaw;
        /** Virage différé, appliqué à partir de {@code pendingAt}. */
        public float pendingYaw = Float.NaN;
        public long pendingAt;
        /** Dernière synchro reçue. */
        public long seen;
        /** Serveur seulement : le portage en cours, pour le point de dépose. */
        GestureCarry.Carry carry;

        public Link(int carrierId, int carriedId, Geo geo, float yaw) {
            this.carrierId = carrierId;
            this.carriedId = carriedId;
            this.geo = geo;
            this.yaw = yaw;
        }
    }

    /**
     * Server and client each keep their own table, so both sides running in one process never
     * share links. Each table is keyed by carried entity id, which allows one link per carried
     * entity.
     */
    private static final Int2ObjectOpenHashMap<Link> SERVER = new Int2ObjectOpenHashMap<>();
    private static final Int2ObjectOpenHashMap<Link> CLIENT = new Int2ObjectOpenHashMap<>();
    /** Au-delà, la table est vidée avant d'ajouter un nouveau lien. */
    private static final int MAX = 512;

    /** Horloge côté client ; sans elle, le temps de jeu du niveau. */
    public static volatile LongSupplier clientNow;

    private static Int2ObjectOpenHashMap<Link> map(boolean client) {
        return client ? CLIENT : SERVER;
    }

    public static Link get(boolean client, int carriedId) {
        return map(client).get(carriedId);
    }

    public static void put(boolean client, Link link) {
        var m = map(client);
        // At MAX, a new key empties the whole table rather than evicting a single entry. Replacing
        // an existing key never clears it.
        if (m.size() >= MAX && !m.containsKey(link.carriedId)) {
            m.clear();
        }
        m.put(link.carriedId, link);
    }

    /** Serveur seulement : le lien dont cette entité est le porteur. */
    static Link byCarrier(int carrierId) {
        // This is a linear scan, and it returns the first match.
        for (Link l : SERVER.values()) {
            if (l.carrierId == carrierId) return l;
        }
        return null;
    }

    public static void remove(boolean client, int carriedId) {
        map(client).remove(carriedId);
    }

    public static void clear(boolean client) {
        map(client).clear();
    }

    public static Int2ObjectOpenHashMap<Link> clientLinks() {
        return CLIENT;
    }

    /** Le temps de jeu du bon côté (horloge client, ou game time du niveau). */
    static long now(Entity carrier) {
        LongSupplier ns = clientNow;
        // clientNow is used only on the client side. The server always uses the level's game time.
        return ns != null && carrier.level().isClientSide ? ns.getAsLong() : carrier.level().getGameTime();
    }

    /** Cap du chargé dans le repère du porteur : le virage le long de l'action, ou le corps. */
    public static float frameYaw(Link link, Entity carrier, float pt, long now) {
        // A pending yaw takes effect once pendingAt is reached. It is written into yaw and then
        // cleared, so this getter changes the link.
        if (!Float.isNaN(link.pendingYaw) && now >= link.pendingAt) {
            link.yaw = link.pendingYaw;
            link.pendingYaw = Float.NaN;
        }
        if (!Float.isNaN(link.yaw)) {
            return link.yaw;
        }
        if (carrier instanceof LivingEntity living) {
            // The body rotation is interpolated with the partial tick pt.
            return Mth.rotLerp(pt, living.yBodyRotO, living.yBodyRot);
        }
        return carrier.getYRot();
    }

    /** Un offset (pixels) tourné selon le cap du porteur → un vecteur de monde. */
    static Vec3 offset(float yaw, double xPx, double yPx, double zPx) {
        // Rotation about Y, then pixels to blocks. At yaw 0, DOS z = -6.53 px gives about -0.383
        // blocks. At yaw 90, (x, z) becomes (-z, x).
        float f = yaw * Mth.DEG_TO_RAD;
        double c = Mth.cos(f);
        double s = Mth.sin(f);
        return new Vec3((c * xPx - s * zPx) * PX, yPx * PX, (s * xPx + c * zPx) * PX);
    }

    /** Point de monture dans le repère du porteur ({@code null} si pas un lien). */
    public static Vec3 attachment(Entity carrier, Entity passenger) {
        // The link is keyed by the passenger. The carrier check ignores a link that belongs to
        // another carrier.
        Link link = map(carrier.level().isClientSide).get(passenger.getId());
        if (link == null || link.carrierId != carrier.getId()) {
            return null;
        }
        // lift is added to y. For TRIOMPHE, 16 px × PX = 0.9375 blocks.
        Vec3 off = offset(frameYaw(link, carrier, 1, now(carrier)),
                link.geo.x(), link.geo.y() + link.geo.lift(), link.geo.z());
        return off.add(passenger.getVehicleAttachmentPoint(carrier));
    }

    /** Le corps du chargé tourne avec l'action. */
    public static void afterPositionRider(Entity carrier, Entity passenger) {
        Link link = map(carrier.level().isClientSide).get(passenger.getId());
        if (link == null || link.carrierId != carrier.getId() || !(passenger instanceof LivingEntity living)) {
            return;
        }
        // bodyEnd turns the body relative to the frame: +90 for BRAS and +180 for TRIOMPHE.
        living.setYBodyRot(frameYaw(link, carrier, 1, now(carrier)) + link.geo.bodyEnd());
    }

    /** Point de dépose du porté (serveur seulement, {@code null} sinon). */
    public static Vec3 dismount(Entity carrier, LivingEntity passenger) {
        if (carrier.level().isClientSide) {
            return null;
        }
        Link link = SERVER.get(passenger.getId());
        // Null if the link has no Carry attached.
        return link != null && link.carrierId == carrier.getId() && link.carry != null
                ? GestureCarry.landing(link.carry) : null;
    }
}
