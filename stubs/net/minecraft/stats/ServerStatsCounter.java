// Stand-in for Minecraft's ServerStatsCounter (not the real class): a player's statistics, kept in
// <world>/stats/<uuid>.json (only the custom stats, e.g. play time).
package net.minecraft.stats;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

public class ServerStatsCounter extends StatsCounter {
    private final Path file;

    public ServerStatsCounter(MinecraftServer server, Path file) {
        this.file = file;
        if (Files.isRegularFile(file)) {
            try {
                JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject custom = root.getAsJsonObject("stats").getAsJsonObject(Stats.CUSTOM.getId().toString());
                if (custom != null) {
                    for (Map.Entry<String, JsonElement> e : custom.entrySet()) {
                        ResourceLocation id = ResourceLocation.tryParse(e.getKey());
                        if (id != null) stats.put(Stats.CUSTOM.get(id), e.getValue().getAsInt());
                    }
                }
            } catch (Exception ignored) {
                // a broken file starts from zero
            }
        }
    }

    public void save() {
        JsonObject custom = new JsonObject();
        // Only custom stats are written, and only custom ones are read back in the constructor.
        // The game saves every stat type, so any other stat set on this counter is gone after a
        // reload.
        for (Map.Entry<Stat<?>, Integer> e : stats.entrySet()) {
            if (e.getKey().getType() == Stats.CUSTOM) custom.addProperty(String.valueOf(e.getKey().getValue()), e.getValue());
        }
        JsonObject all = new JsonObject();
        all.add(Stats.CUSTOM.getId().toString(), custom);
        JsonObject root = new JsonObject();
        root.add("stats", all);
        root.addProperty("DataVersion", 3955);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, root.toString(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // not fatal
        }
    }
}
