package com.solvinix.client.crate;

import com.solvinix.Ranks;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
/**
 * The "NEW" marker for crate wins. An item is stamped when it is won and the mark goes once it was drawn in a
 * grid and the screen closed, or once the item is equipped. Persisted in a file under the config dir.
 */
public final class NewBadges {

    private NewBadges() { }

    /** Hard cap on stored marks. */
    static final int MAX = 200;

    // The badge's colours: brass tag, near-black ink.
    private static final int BADGE_BG = 0xFFE8B23A;
    private static final int BADGE_INK = 0xFF1C1A17;

    // Ordered, oldest first: re-adding an id moves it to the fresh end.
    private static final LinkedHashSet<String> NEW = new LinkedHashSet<>();
    /** Marks drawn while a screen was open: cleared by the first client tick with no screen. */
    private static final Set<String> SHOWN = new HashSet<>();
    /**
     * Loading happens lazily, once. The flag is set before reading, so a failed read is not
     * retried, and the next save overwrites the file with whatever is in memory.
     */
    private static boolean loaded;

    // ---------------------------------------------------------------- marking

    /** Stamp an id under a family. */
    public static void add(String family, String id) {
        // Null and empty ids are ignored. An empty family is still accepted.
        if (family == null || id == null || id.isEmpty()) return;
        load();
        NEW.remove(key(family, id));       // recency: the freshest win lands at the end
        NEW.add(key(family, id));
        while (NEW.size() > MAX) NEW.remove(NEW.iterator().next()); // hard cap, oldest out first
        // The whole file is rewritten on every stamp.
        save();
    }

    public static boolean isNew(String family, String id) {
        if (family == null || id == null) return false;
        load();
        // Every key ever stamped has the form "family:id", e.g. "weapon:x".
        return !NEW.isEmpty() && NEW.contains(key(family, id));
    }

    /** A grid drew this id while open — it clears when the screen closes. */
    public static void shown(String family, String id) {
        // Only marks that currently exist are queued for clearing.
        if (isNew(family, id)) SHOWN.add(key(family, id));
    }

    /** The item was used (equip): the mark goes for good. */
    public static void clear(String family, String id) {
        load();
        if (NEW.remove(key(family, id))) save();
    }

    /** A copy of all current marks. */
    public static List<String> all() {
        load();
        return new ArrayList<>(NEW);
    }

    // ---------------------------------------------------------------- drawing

    /**
     * The corner tag: "NEW" drawn right-aligned at {@code right}, {@code y}. Also marks the id as shown.
     *
     * @param right the right edge of the tag
     * @return the tag width in px, so callers keep their own pills clear of it
     */
    public static int draw(GuiGraphics g, Font font, int right, int y, String family, String id) {
        shown(family, id);
        String txt = Component.translatable("ranks.crate.new").getString();
        // The text gets 2 px of padding on each side inside a tag 9 px tall, with the text 1 px
        // down from the top.
        int w = font.width(txt) + 4;
        g.fill(right - w, y, right, y + 9, BADGE_BG);
        g.drawString(font, txt, right - w + 2, y + 1, BADGE_INK, false);
        return w;
    }

    // ---------------------------------------------------------------- clearing on close

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        if (SHOWN.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null) return;     // only once the screen is closed
        // No load() is needed, because SHOWN only fills through isNew, which loads first.
        boolean changed = NEW.removeAll(SHOWN);
        SHOWN.clear();
        if (changed) save();
    }

    // ---------------------------------------------------------------- persistence

    private static String key(String family, String id) {
        return family + ":" + id;
    }

    /** One record per line. */
    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("ranks-new-items.txt");
    }

    private static void load() {
        if (loaded) return;
        loaded = true;
        try {
            Path f = file();
            // A missing file means no marks.
            if (!Files.isRegularFile(f)) return;
            for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                String s = line.trim();
                // A line is kept only if it is non-empty, has a colon after at least one
                // character, and is under 200 characters. Reading stops adding once MAX marks are
                // held.
                if (!s.isEmpty() && s.indexOf(':') > 0 && s.length() < 200 && NEW.size() < MAX) NEW.add(s);
            }
        } catch (Exception ex) {
            Ranks.LOGGER.warn("[Ranks] new items list unreadable: {}", ex.toString());
        }
    }

    private static void save() {
        try {
            // One key per line, oldest first, so a reload keeps the recency order.
            Files.write(file(), new ArrayList<>(NEW), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            Ranks.LOGGER.warn("[Ranks] new items list not saved: {}", ex.toString());
        }
    }
}
