package com.solvinix.client.hud;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

/**
 * Where the FTB Chunks minimap sits on screen, read from its settings so
 * on-screen notifications can leave that corner clear. Optional: absent FTB
 * Chunks means the minimap is never shown and nothing is reserved.
 *
 * Settings are read through FTB Chunks' config classes by reflection; if that
 * fails, the snbt file's text is parsed instead.
 */
public final class MinimapArea {

    /**
     * Never instantiated; all state is static and read by the HUD each frame.
     */
    private MinimapArea() {}

    private static boolean present;
    /**
     * Reserved rectangle in GUI-scaled coordinates, with x1 and y1 one past the map's edge. Only
     * meaningful while present() is true.
     */
    private static int x0, y0, x1, y1;

    /** True when the player's minimap is actually being drawn. */
    public static boolean present() {
        return present;
    }

    public static int x0() {
        return x0;
    }

    public static int y0() {
        return y0;
    }

    public static int x1() {
        return x1;
    }

    public static int y1() {
        return y1;
    }

    /** 1 = minimap anchored right, 0 = left. Used to mirror notifications. */
    private static int side = 1;

    /** 0 = top, 1 = middle, 2 = bottom. */
    private static int vert;

    public static boolean onRight() {
        return side == 1;
    }

    public static boolean onTop() {
        return vert == 0;
    }

    public static boolean onMiddle() {
        return vert == 1;
    }

    private static boolean cfgEnabled;
    private static boolean cfgProportional = true;
    private static boolean cfgTextAbove = false;
    private static int cfgVisibility = 255;
    private static int cfgPosX = 1;
    private static int cfgPosY = 0;
    private static int cfgOffX = 0;
    private static int cfgOffY = 0;
    /** Lines of text the minimap info panel draws next to the map. */
    private static int cfgInfoLines = 3;
    private static double cfgScale = 1.0;
    private static double cfgFontScale = 0.5;
    private static boolean cfgOffsetApplies = true;

    /**
     * -1 never matches a real window size, so the first tick always computes.
     */
    private static int lastW = -1, lastH = -1;
    /**
     * Starts at 0, so the first tick reads the config immediately.
     */
    private static long nextRead;

    /**
     * Null until the mod list has been checked once; the result is kept for the session.
     */
    private static Boolean loaded;

    // Reflection into FTB Chunks' own config classes, tried first. The
    // classes are only touched on machines that actually run FTB Chunks.
    private static boolean reflectionBroken;
    private static java.lang.reflect.Field fEnabled, fVisibility, fPosition, fScale, fFontScale;
    private static java.lang.reflect.Field fOffX, fOffY, fOffCond, fProportional, fTextAbove;
    private static java.lang.reflect.Field fInfoOrder, fInfoHidden;
    private static java.lang.reflect.Method mShouldShow;
    private static boolean shouldShowBroken;
    /** Whether the current world allows the minimap at all. */
    private static boolean worldAllows = true;

    // When the Diorama mod is present it draws its own minimap; its place and
    // size are read through Diorama's shown() / shownBounds() methods.
    private static Boolean dioLoaded;
    private static boolean dioBroken;
    private static boolean dioPresent;
    private static int dy1;
    private static int dSide = 1;
    private static java.lang.reflect.Method mDioShown;
    private static java.lang.reflect.Method mDioBounds;

    /**
     * Whether FTB Chunks reports another minimap mod, cached after the first
     * lookup; false when it cannot be read.
     */
    private static Boolean otherMinimap;

    /**
     * Cached after the first call, including when the lookup fails, so the reflective call runs at
     * most once.
     */
    private static boolean otherMinimapMod() {
        if (otherMinimap != null) return otherMinimap;
        boolean res = false;
        try {
            Class<?> cfg = Class.forName("dev.ftb.mods.ftbchunks.client.FTBChunksClientConfig");
            Object field = cfg.getMethod("hasOtherMinimapMod").invoke(null);
            res = Boolean.TRUE.equals(field);
        } catch (Throwable ignored) {}
        otherMinimap = res;
        return res;
    }

    /** Whether a Diorama or FTB Chunks minimap is on screen. */
    public static boolean mapPresent() {
        return dioPresent || present;
    }

    /** Bottom edge of whichever minimap is shown, so the label sits under it. */
    public static int mapY1() {
        return dioPresent ? dy1 : y1;
    }

    public static boolean mapOnRight() {
        return dioPresent ? dSide == 1 : side == 1;
    }

    public static String source() {
        return dioPresent ? "Diorama" : (present ? "FTB Chunks" : "");
    }

    /** Read Diorama's drawn minimap rectangle, once per frame. */
    public static void frame() {
        if (dioLoaded == null) {
            dioLoaded = net.neoforged.fml.ModList.get() != null
                    && net.neoforged.fml.ModList.get().isLoaded("diorama");
        }
        // After one failure Diorama is ignored for the rest of the session.
        if (!dioLoaded || dioBroken) {
            dioPresent = false;
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        try {
            // Both methods are looked up together, once, and reused every frame.
            if (mDioShown == null) {
                Class<?> c = Class.forName("dev.diorama.MinimapHud");
                mDioShown = c.getMethod("shown");
                mDioBounds = c.getMethod("shownBounds");
            }
            // s is read as x, y, width, height; b below is read as two corners (x0, y0, x1, y1).
            int[] s = (int[]) mDioShown.invoke(null);
            if (s == null || s.length < 4) {
                // While a screen other than chat covers the visible HUD,
                // keep the last known state instead of dropping the map.
                boolean underScreen = mc.screen != null
                        && !(mc.screen instanceof net.minecraft.client.gui.screens.ChatScreen)
                        && !mc.options.hideGui
                        && !mc.getDebugOverlay().showDebugScreen();
                // Screens that hide the HUD return no rectangle, and dropping the map would make
                // notifications jump while the screen is open.
                if (underScreen) return; // keep the last-known state
                dioPresent = false;
                return;
            }
            int[] b = (int[]) mDioBounds.invoke(null);
            // Reserve the union of the shown rectangle and its bounds.
            int ax0 = s[0], ay0 = s[1], ax1 = s[0] + s[2], ay1 = s[1] + s[3];
            if (b != null && b.length >= 4) {
                ax0 = Math.min(ax0, b[0]);
                ay0 = Math.min(ay0, b[1]);
                ax1 = Math.max(ax1, b[2]);
                ay1 = Math.max(ay1, b[3]);
            }
            int w = mc.getWindow().getGuiScaledWidth();
            dy1 = ay1;
            // The side comes from the rectangle's midpoint. Example: width 400 with the map at
            // 300..380 gives a midpoint of 340, which is at least 200, so the map counts as on the
            // right.
            dSide = ((ax0 + ax1) / 2 >= w / 2) ? 1 : 0;
            dioPresent = true;
        } catch (Throwable t) {
            dioBroken = true;
            dioPresent = false;
            com.solvinix.Ranks.LOGGER.debug("[Ranks] Diorama minimap rectangle not readable, notifications ignore it", t);
        }
    }

    /**
     * Re-read settings at most once per second, and recompute the drawn area
     * only after a re-read or when the screen size changes.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (loaded == null) {
            loaded = net.neoforged.fml.ModList.get() != null
                    && net.neoforged.fml.ModList.get().isLoaded("ftbchunks");
        }
        // Without FTB Chunks or a player, nothing is reserved and no config is read.
        if (!loaded || mc.player == null) {
            present = false;
            return;
        }

        long now = System.currentTimeMillis();
        boolean reread = now >= nextRead;
        if (reread) {
            nextRead = now + 1000L;
            readConfig();
            worldAllows = shouldShowMinimap(mc);
        }

        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();
        // The area depends on both config and GUI-scaled size, so either change triggers a
        // recompute.
        if (reread || w != lastW || h != lastH) {
            lastW = w;
            lastH = h;
            compute(w, h, mc.getWindow().getGuiScale());
        }
        // While the debug overlay (F3) is open the minimap area is not reserved.
        if (mc.getDebugOverlay().showDebugScreen()) {
            // The area is still computed above, so it is ready as soon as the overlay closes.
            present = false;
        }
    }

    private static void compute(int w, int h, double guiScale) {
        // A visibility of 0 or less means the map is not drawn, so nothing is reserved.
        if (!cfgEnabled || cfgVisibility <= 0 || !worldAllows) {
            present = false;
            return;
        }
        int size;
        if (cfgProportional) {
            // width / 10 * scale.
            size = (int) ((double) w / 10 * cfgScale);
        } else {
            // 64 * scale, computed in full-resolution pixels and then divided
            // back down by the gui scale.
            double fixed = 64d * cfgScale * 4;
            size = (int) (fixed / Math.max(1, guiScale));
        }
        // Never smaller than 8, even for tiny scales or windows.
        size = Math.max(8, size);
        // Any posX other than 0 counts as right.
        side = (cfgPosX == 0) ? 0 : 1;
        // Clamps posY into 0..2, so out-of-range values act as top or bottom.
        vert = Math.max(0, Math.min(2, cfgPosY));
        int x = (side == 0) ? 5 : w - size - 5;
        // Vertically centred when the config says middle; anchored to the
        // screen edge otherwise, with 5px spacing.
        int y = (vert == 0) ? 5 : (vert == 1) ? (h - size) / 2 : h - size - 5;
        // The offset pushes away from the anchored edges.
        if (cfgOffsetApplies) {
            x += (side == 0) ? cfgOffX : -cfgOffX;
            // At the bottom the offset moves the map up; at the top and middle it moves it down.
            y -= (vert > 1) ? cfgOffY : -cfgOffY;
        }
        // The info panel is reserved too, below the map, or above it when
        // text_above_minimap is set.
        int text = cfgInfoLines * ((int) (11.0 * cfgFontScale) + 1) + 2;
        x0 = x;
        x1 = x + size;
        y0 = cfgTextAbove ? y - text : y;
        y1 = cfgTextAbove ? y + size : y + size + text;
        present = true;
    }

    /** Whether the world config lets this player see the minimap; assumed true when unreachable. */
    private static boolean shouldShowMinimap(Minecraft mc) {
        // Once the lookup has failed, or with no player, the map is assumed allowed.
        if (shouldShowBroken || mc.player == null) return true;
        try {
            if (mShouldShow == null) {
                mShouldShow = Class.forName("dev.ftb.mods.ftbchunks.FTBChunksWorldConfig")
                        .getMethod("shouldShowMinimap", Player.class);
            }
            // Only an explicit false hides the map; null or a non-Boolean result counts as shown.
            return !Boolean.FALSE.equals(mShouldShow.invoke(null, mc.player));
        } catch (Throwable t) {
            shouldShowBroken = true;
            com.solvinix.Ranks.LOGGER.debug("[Ranks] FTBChunksWorldConfig.shouldShowMinimap not reachable, map assumed shown", t);
            return true;
        }
    }

    // --- Reflection against FTB Chunks' own config --------------------------

    /** Read the config by reflection; once that fails, parse the snbt file instead. */
    private static void readConfig() {
        // Once reflection has failed, every later read uses the file.
        if (!reflectionBroken) {
            try {
                readReflect();
                return;
            } catch (Throwable t) {
                reflectionBroken = true;
                com.solvinix.Ranks.LOGGER.debug("[Ranks] FTB Chunks config not readable by reflection, parsing the snbt file instead",
                        t);
            }
        }
        readSnbt();
    }

    /**
     * The config fields are static holders whose current value comes from their get() method.
     */
    private static Object val(java.lang.reflect.Field intConfigField) throws Exception {
        Object intConfig = intConfigField.get(null);
        return intConfig.getClass().getMethod("get").invoke(intConfig);
    }

    private static void readReflect() throws Exception {
        // Lookups run once; the offset condition and the two info-list fields are optional and may
        // be null.
        if (fEnabled == null) {
            Class<?> cfg = Class.forName("dev.ftb.mods.ftbchunks.client.FTBChunksClientConfig");
            fEnabled = cfg.getField("MINIMAP_ENABLED");
            fVisibility = cfg.getField("MINIMAP_VISIBILITY");
            fPosition = cfg.getField("MINIMAP_POSITION");
            fScale = cfg.getField("MINIMAP_SCALE");
            fFontScale = cfg.getField("MINIMAP_FONT_SCALE");
            fOffX = cfg.getField("MINIMAP_OFFSET_X");
            fOffY = cfg.getField("MINIMAP_OFFSET_Y");
            fProportional = cfg.getField("MINIMAP_PROPORTIONAL");
            fTextAbove = cfg.getField("TEXT_ABOVE_MINIMAP");
            try {
                fOffCond = cfg.getField("MINIMAP_POSITION_OFFSET_CONDITION");
            } catch (NoSuchFieldException ignored) {
                fOffCond = null;
            }
            try {
                fInfoOrder = cfg.getField("MINIMAP_INFO_ORDER");
                fInfoHidden = cfg.getField("MINIMAP_INFO_HIDDEN");
            } catch (NoSuchFieldException ignored) {
                fInfoOrder = null;
                fInfoHidden = null;
            }
        }

        // Any non-Boolean value counts as disabled.
        cfgEnabled = Boolean.TRUE.equals(val(fEnabled));
        cfgVisibility = ((Number) val(fVisibility)).intValue();
        cfgScale = ((Number) val(fScale)).doubleValue();
        cfgFontScale = ((Number) val(fFontScale)).doubleValue();
        cfgOffX = ((Number) val(fOffX)).intValue();
        cfgOffY = ((Number) val(fOffY)).intValue();
        cfgProportional = Boolean.TRUE.equals(val(fProportional));
        cfgTextAbove = Boolean.TRUE.equals(val(fTextAbove));

        // The position's raw posX/posY tell which side and edge the map is on.
        Object pos = val(fPosition);
        cfgPosX = pos.getClass().getField("posX").getInt(pos);
        cfgPosY = pos.getClass().getField("posY").getInt(pos);
        cfgOffsetApplies = true;
        if (fOffCond != null) {
            Object cond = val(fOffCond);
            // With no condition field, a NONE condition or a non-enum value, the offset always
            // applies.
            if (cond instanceof Enum<?> c && !"NONE".equals(c.name())
                    && pos instanceof Enum<?> pe) {
                // A condition other than NONE applies the offset only when it
                // names the current position.
                cfgOffsetApplies = c.name().equals(pe.name());
            }
        }

        // Info line count: entries in the order list that are not hidden,
        // at most 8.
        cfgInfoLines = 3;
        if (fInfoOrder != null) {
            Object order = val(fInfoOrder);
            Object hidden = val(fInfoHidden);
            if (order instanceof java.util.List<?> lo) {
                int n = 0;
                for (Object o : lo) {
                    // When hidden is not a List, every entry in the order list is counted. An
                    // empty result gives 0 lines, leaving only the 2px padding.
                    if (hidden instanceof java.util.List<?> lh && lh.contains(o)) continue;
                    n++;
                }
                cfgInfoLines = Math.min(8, n);
            }
        }
    }

    // --- Config file probe (fallback) ---------------------------------------

    private static boolean snbtRead;
    private static long snbtStamp;

    /**
     * (?m) anchors each key to the start of a line, so "scale:" does not match "font_scale:".
     */
    private static final java.util.regex.Pattern P_ENABLED = java.util.regex.Pattern.compile("(?m)^\\s*enabled:\\s*(true|false)");
    private static final java.util.regex.Pattern P_POSITION = java.util.regex.Pattern.compile("(?m)^\\s*position:\\s*\"(\\w+)\"");
    private static final java.util.regex.Pattern P_SCALE = java.util.regex.Pattern.compile("(?m)^\\s*scale:\\s*([0-9.]+)d?");
    private static final java.util.regex.Pattern P_FONT = java.util.regex.Pattern.compile("(?m)^\\s*font_scale:\\s*([0-9.]+)d?");
    private static final java.util.regex.Pattern P_OFFX = java.util.regex.Pattern.compile("(?m)^\\s*position_offset_x:\\s*(-?\\d+)");
    private static final java.util.regex.Pattern P_OFFY = java.util.regex.Pattern.compile("(?m)^\\s*position_offset_y:\\s*(-?\\d+)");
    private static final java.util.regex.Pattern P_PROP = java.util.regex.Pattern.compile("(?m)^\\s*proportional:\\s*(true|false)");
    private static final java.util.regex.Pattern P_ABOVE = java.util.regex.Pattern.compile("(?m)^\\s*text_above_minimap:\\s*(true|false)");
    private static final java.util.regex.Pattern P_VIS = java.util.regex.Pattern.compile("(?m)^\\s*visibility:\\s*(\\d+)");

    private static void readSnbt() {
        try {
            java.nio.file.Path base = net.neoforged.fml.loading.FMLPaths.GAMEDIR.get();
            // The per-instance file under local takes precedence over the one under config.
            java.nio.file.Path f = base.resolve("local").resolve("ftbchunks-client.snbt");
            if (!java.nio.file.Files.isRegularFile(f)) {
                f = base.resolve("config").resolve("ftbchunks-client.snbt");
            }
            if (!java.nio.file.Files.isRegularFile(f)) {
                // No file means default settings: the minimap is on unless
                // another map mod provides one instead.
                cfgEnabled = !otherMinimapMod();
                return;
            }
            long stamp = java.nio.file.Files.getLastModifiedTime(f).toMillis();
            // The stamp is stored before parsing, so a file that fails to parse is not read again
            // until its modification time changes.
            if (snbtRead && stamp == snbtStamp) return;
            snbtRead = true;
            snbtStamp = stamp;

            String s = java.nio.file.Files.readString(f);
            // Keys are searched from the minimap block onward, or in the whole file when there is
            // no such block; the first match wins.
            int mm = s.indexOf("minimap: {");
            String m = mm >= 0 ? s.substring(mm) : s;

            // Keys that are missing fall back to default values.
            cfgEnabled = !"false".equals(group(P_ENABLED, m, "true"));
            String pos = group(P_POSITION, m, "top_right");
            // "right" anywhere means the right side; "top…" is top, "bottom…" is bottom, anything
            // else is middle.
            cfgPosX = pos.contains("right") ? 1 : 0;
            cfgPosY = pos.startsWith("top") ? 0 : pos.startsWith("bottom") ? 2 : 1;
            cfgScale = Double.parseDouble(group(P_SCALE, m, "1.0"));
            cfgFontScale = Double.parseDouble(group(P_FONT, m, "0.5"));
            cfgOffX = Integer.parseInt(group(P_OFFX, m, "0"));
            cfgOffY = Integer.parseInt(group(P_OFFY, m, "0"));
            cfgProportional = !"false".equals(group(P_PROP, m, "true"));
            cfgTextAbove = "true".equals(group(P_ABOVE, m, "false"));
            cfgVisibility = Integer.parseInt(group(P_VIS, m, "255"));
            cfgOffsetApplies = true;
            cfgInfoLines = 3;
        } catch (Exception e) {
            // A read or number-format failure enables the map and keeps any values assigned before
            // the failure.
            cfgEnabled = true;
        }
    }

    private static String group(java.util.regex.Pattern p, String s, String def) {
        java.util.regex.Matcher m = p.matcher(s);
        return m.find() ? m.group(1) : def;
    }
}
