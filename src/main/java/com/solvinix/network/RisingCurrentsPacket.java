/*
 * Sends the rising-current columns, the global current strength settings and the sky plan
 * (landings, blazons, current-to-bourg links and rival sites) to the client, where
 * RisingCurrentsClient.apply consumes them. The encoder writes the columns and then always calls
 * writeSky, capping every list at its MAX_ constant and replacing null sky lists with empty ones.
 * The decoder reads fields in that same order and clamps counts and several values. It skips
 * entries with non-finite coordinates after consuming their bytes. A buffer that ends after the
 * columns decodes as having no sky plan, and one that ends after the links decodes as having no
 * rival sites.
 */
package com.solvinix.network;

import com.solvinix.client.fx.RisingCurrentsClient;
import com.solvinix.data.CurrentSize;
import com.solvinix.sky.SkyPlan;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S→C : les colonnes des courants ascendants avec la config de forces, plus
 * la planification du ciel (atterrissages, blasons, rattachements, sites rivaux).
 */
public record RisingCurrentsPacket(
        boolean enabled, float radius, float height, float push,
        List<Column> columns,
        // planification du ciel
        boolean skyEnabled, int skyPeriodSlots,
        List<SkyPlan.Landing> landings, List<SkyPlan.Blazon> blazons,
        List<SkyLink> links, List<SkyPlan.RivalSite> rivals) implements CustomPacketPayload {

    /** Borne colonnes (et rattachements). */
    public static final int   MAX_COLUMNS  = 512;
    /** Borne atterrissages. */
    public static final int   MAX_LANDINGS = 512;
    /** Borne blasons. */
    public static final int   MAX_BLAZONS  = 256;
    /** Borne motifs par blason. */
    public static final int   MAX_PATTERNS = 16;
    /** Borne sites rivaux. */
    public static final int   MAX_RIVALS   = 128;

    public static final CustomPacketPayload.Type<RisingCurrentsPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "rising_currents"));

    /** Colonne de courant : identifiant, dimension, position et taille. */
    public record Column(String id, String dim, double x, double y, double z, double radius, double height, double push) {
        /**
         * Convenience constructor that copies radius, height and push out of a CurrentSize; the
         * decoder uses it with CurrentSize.of built from the three floats on the wire.
         */
        public Column(String id, String dim, double x, double y, double z, CurrentSize s) {
            this(id, dim, x, y, z, s.radius(), s.height(), s.push());
        }
    }

    /**
     * Paquet sans planification du ciel (ciel désactivé, listes vides).
     */
    public RisingCurrentsPacket(boolean enabled, float radius, float height, float push, List<Column> columns) {
        // Fills the sky part with sky disabled, a period of 25 slots and empty lists; the decoder
        // returns this form when no bytes follow the columns.
        this(enabled, radius, height, push, columns, false, 25, List.of(), List.of(), List.of(), List.of());
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, RisingCurrentsPacket> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> {
                buf.writeBoolean(v.enabled());
                buf.writeFloat(v.radius());
                buf.writeFloat(v.height());
                buf.writeFloat(v.push());
                // Only the first 512 columns are written, and the reader caps the count at the
                // same constant.
                int n = Math.min(MAX_COLUMNS, v.columns().size());
                buf.writeVarInt(n);
                for (int i = 0; i < n; i++) {
                    Column c = v.columns().get(i);
                    buf.writeUtf(c.id(), 64);
                    buf.writeUtf(c.dim(), 256);
                    buf.writeDouble(c.x());
                    buf.writeDouble(c.y());
                    buf.writeDouble(c.z());
                    // Column sizes are narrowed to float on the wire while coordinates stay
                    // double, so sizes come back with float precision only.
                    buf.writeFloat((float) c.radius());
                    buf.writeFloat((float) c.height());
                    buf.writeFloat((float) c.push());
                }
                // planification du ciel (toujours écrite)
                writeSky(buf, v);
            },
            buf -> {
                boolean on = buf.readBoolean();
                float r = buf.readFloat();
                float h = buf.readFloat();
                float p = buf.readFloat();
                // A negative count read from the wire becomes 0, and anything above 512 becomes
                // 512.
                int n = Math.min(MAX_COLUMNS, Math.max(0, buf.readVarInt()));
                List<Column> cols = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    String id  = buf.readUtf(64);
                    String dim = buf.readUtf(256);
                    double x = buf.readDouble(), y = buf.readDouble(), z = buf.readDouble();
                    cols.add(new Column(id, dim, x, y, z, CurrentSize.of(buf.readFloat(), buf.readFloat(), buf.readFloat())));
                }
                // Sans section ciel : paquet de colonnes seul.
                if (!buf.isReadable()) return new RisingCurrentsPacket(on, r, h, p, List.copyOf(cols));
                boolean sky = buf.readBoolean();
                // The period is clamped to 2..720 on both sides: 1 reads as 2 and 1000 as 720.
                int period = Math.max(2, Math.min(720, buf.readVarInt()));
                // Atterrissages
                int nl = Math.min(MAX_LANDINGS, Math.max(0, buf.readVarInt()));
                List<SkyPlan.Landing> landings = new ArrayList<>(nl);
                for (int i = 0; i < nl; i++) {
                    String id = buf.readUtf(64);
                    double x = buf.readDouble(), y = buf.readDouble(), z = buf.readDouble();
                    float yaw = buf.readFloat(); byte flags = buf.readByte(); byte rate = buf.readByte();
                    // A landing with a NaN or infinite coordinate or yaw is dropped, but its bytes
                    // have already been read, so the next entry still starts at the right offset.
                    // The rate byte is kept within 10..20, so 5 becomes 10 and 30 becomes 20.
                    if (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z) && Float.isFinite(yaw))
                        landings.add(new SkyPlan.Landing(id, x, y, z, yaw, flags,
                                (byte) Math.max(10, Math.min(20, rate))));
                }
                // Blasons
                int nb = Math.min(MAX_BLAZONS, Math.max(0, buf.readVarInt()));
                List<SkyPlan.Blazon> blazons = new ArrayList<>(nb);
                for (int i = 0; i < nb; i++) {
                    int bourg = buf.readVarInt();
                    String name = buf.readUtf(64);
                    int bg = buf.readVarInt(), fg = buf.readVarInt();
                    // Patterns per blazon are capped at 16, the same cap the writer applies.
                    int np = Math.min(MAX_PATTERNS, Math.max(0, buf.readVarInt()));
                    List<SkyPlan.Pattern> pats = new ArrayList<>(np);
                    for (int j = 0; j < np; j++) pats.add(new SkyPlan.Pattern(buf.readUtf(128), buf.readVarInt()));
                    // Pattern lists are frozen with List.copyOf, so each Blazon holds an
                    // unmodifiable list.
                    blazons.add(new SkyPlan.Blazon(bourg, name, bg, fg, List.copyOf(pats)));
                }
                // Rattachements courant→bourg
                int nk = Math.min(MAX_COLUMNS, Math.max(0, buf.readVarInt()));
                List<SkyLink> links = new ArrayList<>(nk);
                for (int i = 0; i < nk; i++) links.add(new SkyLink(buf.readUtf(64), buf.readVarInt()));
                // Sites rivaux (section optionnelle : absente = liste vide).
                List<SkyPlan.RivalSite> rivals = new ArrayList<>();
                // Rival sites are read only when bytes remain after the links; otherwise the list
                // stays empty.
                if (buf.isReadable()) {
                    int nr = Math.min(MAX_RIVALS, Math.max(0, buf.readVarInt()));
                    for (int i = 0; i < nr; i++) {
                        int host = buf.readVarInt(), rival = buf.readVarInt();
                        String dim = buf.readUtf(256);
                        double x = buf.readDouble(), y = buf.readDouble(), z = buf.readDouble();
                        float rad = buf.readFloat(), yaw = buf.readFloat();
                        byte heat = buf.readByte();
                        // As with landings, entries with non-finite values are skipped after being
                        // fully read. The radius is held between 8 and 64, so 4 becomes 8.
                        if (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                                && Float.isFinite(rad) && Float.isFinite(yaw))
                            rivals.add(new SkyPlan.RivalSite(host, rival, dim, x, y, z,
                                    Math.max(8f, Math.min(64f, rad)), yaw, heat));
                    }
                }
                // Every list handed to the packet is an unmodifiable copy.
                return new RisingCurrentsPacket(on, r, h, p, List.copyOf(cols),
                        sky, period, List.copyOf(landings), List.copyOf(blazons), List.copyOf(links), List.copyOf(rivals));
            });

    /** Rattachement courant→bourg. */
    public record SkyLink(String colId, int bourgId) {}

    /**
     * Writes the sky section in exactly the order the decoder reads it. Null lists go out as
     * empty, and bourg ids and colours below 0 go out as 0.
     */
    private static void writeSky(RegistryFriendlyByteBuf buf, RisingCurrentsPacket v) {
        buf.writeBoolean(v.skyEnabled());
        buf.writeVarInt(Math.max(2, Math.min(720, v.skyPeriodSlots())));
        List<SkyPlan.Landing> ls = v.landings() != null ? v.landings() : List.of();
        int nl = Math.min(MAX_LANDINGS, ls.size());
        buf.writeVarInt(nl);
        for (int i = 0; i < nl; i++) {
            SkyPlan.Landing l = ls.get(i);
            // Strings pass through TravelLogSyncPacket.clip with the same limit given to writeUtf:
            // 64 here, and 128 or 256 further down.
            buf.writeUtf(TravelLogSyncPacket.clip(l.colId(), 64), 64);
            buf.writeDouble(l.x()); buf.writeDouble(l.y()); buf.writeDouble(l.z());
            buf.writeFloat(l.viewYaw()); buf.writeByte(l.flags());
            // Flags and the rate byte go out unchanged; only the decoder clamps the rate.
            buf.writeByte(l.rateMul10());
        }
        List<SkyPlan.Blazon> bs = v.blazons() != null ? v.blazons() : List.of();
        int nb = Math.min(MAX_BLAZONS, bs.size());
        buf.writeVarInt(nb);
        for (int i = 0; i < nb; i++) {
            SkyPlan.Blazon b = bs.get(i);
            buf.writeVarInt(Math.max(0, b.bourgId()));
            buf.writeUtf(TravelLogSyncPacket.clip(b.name(), 64), 64);
            buf.writeVarInt(Math.max(0, b.bg())); buf.writeVarInt(Math.max(0, b.fg()));
            List<SkyPlan.Pattern> ps = b.patterns() != null ? b.patterns() : List.of();
            int np = Math.min(MAX_PATTERNS, ps.size());
            buf.writeVarInt(np);
            for (int j = 0; j < np; j++) {
                buf.writeUtf(TravelLogSyncPacket.clip(ps.get(j).assetId(), 128), 128);
                buf.writeVarInt(Math.max(0, ps.get(j).color()));
            }
        }
        List<SkyLink> ks = v.links() != null ? v.links() : List.of();
        int nk = Math.min(MAX_COLUMNS, ks.size());
        buf.writeVarInt(nk);
        for (int i = 0; i < nk; i++) {
            buf.writeUtf(TravelLogSyncPacket.clip(ks.get(i).colId(), 64), 64);
            buf.writeVarInt(Math.max(0, ks.get(i).bourgId()));
        }
        List<SkyPlan.RivalSite> rs = v.rivals() != null ? v.rivals() : List.of();
        int nr = Math.min(MAX_RIVALS, rs.size());
        buf.writeVarInt(nr);
        for (int i = 0; i < nr; i++) {
            SkyPlan.RivalSite s = rs.get(i);
            buf.writeVarInt(Math.max(0, s.hostBourgId())); buf.writeVarInt(Math.max(0, s.rivalBourgId()));
            // A null rival dimension is sent as an empty string before clipping.
            buf.writeUtf(TravelLogSyncPacket.clip(s.dim() == null ? "" : s.dim(), 256), 256);
            buf.writeDouble(s.x()); buf.writeDouble(s.y()); buf.writeDouble(s.z());
            // The radius is narrowed to float here and clamped to 8..64 only on the reading side.
            buf.writeFloat((float) s.radius()); buf.writeFloat(s.fromYaw()); buf.writeByte(s.heat());
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(RisingCurrentsPacket msg, IPayloadContext ctx) {
        // enqueueWork hands the decoded packet to RisingCurrentsClient.apply on the main client
        // thread.
        ctx.enqueueWork(() -> RisingCurrentsClient.apply(msg));
    }
}
