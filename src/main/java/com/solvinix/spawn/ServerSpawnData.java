/*
 * Keeps at most one server spawn point as saved world data: get loads or creates the single
 * instance, set replaces the point and marks it dirty, and save writes it back under the layout
 * shown below. On load, a point without a dimension or with non-finite coordinates is dropped, so
 * point() returns null.
 */
package com.solvinix.spawn;

import com.solvinix.Ranks;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Point de spawn serveur, sauve dans ranks_spawn.dat
 * {version, point:{dim,x,y,z,yaw,pitch,by,byId,at}}.
 */
public final class ServerSpawnData extends SavedData {

    static final String NAME = "ranks_spawn";
    static final int VERSION = 1;

    public record Point(String dim, double x, double y, double z,
                        float yaw, float pitch,
                        String byName, UUID byUuid, long at) {}

    private Point point;

    public static ServerSpawnData get(MinecraftServer server) {
        // The data lives in the overworld's storage whatever dimension the point is in, so every
        // caller shares one instance.
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(ServerSpawnData::new, ServerSpawnData::load, null), NAME);
    }

    public Point point() { return point; }

    void set(Point p) {
        this.point = p;
        // Without setDirty the change would not be written on the next save; set(null) clears the
        // spawn the same way.
        setDirty();
    }

    private static ServerSpawnData load(CompoundTag tag, HolderLookup.Provider registries) {
        var d = new ServerSpawnData();
        try {
            int v = tag.getInt("version");
            // A newer version only logs a warning; the keys this class knows are still read.
            if (v > VERSION)
                Ranks.LOGGER.warn("{}.dat version {} is newer than {}: reading the known keys only", NAME, v, VERSION);
            if (tag.contains("point", Tag.TAG_COMPOUND)) {
                var p = tag.getCompound("point");
                String dim = p.getString("dim");
                double x = p.getDouble("x"), y = p.getDouble("y"), z = p.getDouble("z");
                // Missing keys read as an empty string or 0, so a compound without "dim" yields no
                // point, while missing coordinates become 0.
                if (!dim.isEmpty() && Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)) {
                    d.point = new Point(dim, x, y, z,
                            p.getFloat("yaw"), p.getFloat("pitch"),
                            p.getString("by"), p.hasUUID("byId") ? p.getUUID("byId") : null, p.getLong("at"));
                }
            }
        } catch (RuntimeException e) {
            // Any runtime failure while reading leaves the data with no spawn instead of stopping
            // the load.
            Ranks.LOGGER.warn("Invalid {}.dat, no server spawn: {}", NAME, e.toString());
            d.point = null;
        }
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("version", VERSION);
        if (point != null) {
            var p = new CompoundTag();
            p.putString("dim", point.dim());
            p.putDouble("x", point.x()); p.putDouble("y", point.y()); p.putDouble("z", point.z());
            p.putFloat("yaw", point.yaw()); p.putFloat("pitch", point.pitch());
            p.putString("by", point.byName() == null ? "" : point.byName());
            // A null UUID (console) is omitted, and load maps the absent key back to null.
            if (point.byUuid() != null) p.putUUID("byId", point.byUuid());
            p.putLong("at", point.at());
            tag.put("point", p);
        }
        return tag;
    }
}
