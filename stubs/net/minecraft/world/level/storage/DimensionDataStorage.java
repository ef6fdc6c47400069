// Stand-in for Minecraft's DimensionDataStorage (not the real class): a level's SavedData by name,
// read from and written to <folder>/<name>.dat (compressed NBT with the data under "data").
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final File dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(File dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    private File file(String name) { return new File(dataFolder, name + ".dat"); }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData d = cache.get(name);
        if (d == null && !cache.containsKey(name)) {
            d = read(factory, name);
            cache.put(name, d);
        }
        return (T) d;
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T d = get(factory, name);
        if (d == null) {
            d = factory.constructor().get();
            set(name, d);
        }
        return d;
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    private <T extends SavedData> T read(SavedData.Factory<T> factory, String name) {
        File f = file(name);
        if (!f.exists()) return null;
        try {
            CompoundTag root = NbtIo.readCompressed(f.toPath(), NbtAccounter.unlimitedHeap());
            return factory.deserializer().apply(root.getCompound("data"), registries);
        } catch (IOException e) {
            host.Out.line("server", "Error reading saved data " + name + ": " + e);
            return null;
        }
    }

    /** Writes every dirty data file. */
    public void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            SavedData d = e.getValue();
            if (d == null || !d.isDirty()) continue;
            CompoundTag root = new CompoundTag();
            // Written without the data-version tag that Minecraft adds beside data, and read back
            // without data fixing.
            root.put("data", d.save(new CompoundTag(), registries));
            try {
                dataFolder.mkdirs();
                NbtIo.writeCompressed(root, file(e.getKey()).toPath());
                d.setDirty(false);
            } catch (IOException ex) {
                host.Out.line("server", "Could not save data " + e.getKey() + ": " + ex);
            }
        }
    }
}
