package com.solvinix.client.theme;

import java.io.BufferedReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Resolves the active {@link UiTheme} for the whole mod.
 *
 * <p>Three baked themes are available: <b>Stock Keeper</b> (the default),
 * <b>Copper Rail</b> and <b>Light Brass</b>.</p>
 *
 * <p>The theme follows createui's setting: {@link #refresh()} first asks
 * createui's loaded config for its theme value, and otherwise reads
 * {@code config/createui-client.toml}, re-parsing it only when its
 * modification time changes. Checks are throttled to about once per second,
 * so the user can switch themes with the game open.</p>
 */
public final class Themes {
    private Themes() {}

    public static final UiTheme STOCK_KEEPER = baked(new UiTheme());
    public static final UiTheme COPPER_RAIL = baked(new CopperRailTheme());
    public static final UiTheme LIGHT_BRASS = baked(new LightBrassTheme());

    private static UiTheme baked(UiTheme t) { t.bake(); return t; }

    private static UiTheme current = STOCK_KEEPER;
    private static long nextCheckNs;
    /**
     * No real modification time equals this, so the first call always parses the file.
     */
    private static long fileStamp = Long.MIN_VALUE;
    private static UiTheme fileTheme;

    public static UiTheme current() {
        return current;
    }

    /** Tries createui's live config first, then the TOML file, else Stock Keeper.
     *  Throttled to one check per second. */
    public static void refresh() {
        long t = System.nanoTime();
        if (t < nextCheckNs) return;
        nextCheckNs = t + 1_000_000_000L;

        UiTheme next = fromCreateUi();
        if (next == null) next = fromFile();
        current = next != null ? next : STOCK_KEEPER;
    }

    /**
     * The next refresh() call checks again instead of waiting out the one-second throttle.
     */
    public static void invalidate() { nextCheckNs = 0L; }

    public static UiTheme byName(String name) {
        if (name == null) return null;
        return switch (name.trim().replace("\"", "").toUpperCase(Locale.ROOT)) {
            case "STOCK_KEEPER" -> STOCK_KEEPER;
            case "COPPER_RAIL" -> COPPER_RAIL;
            case "LIGHT_BRASS" -> LIGHT_BRASS;
            default -> null;
        };
    }

    private static boolean reflected;
    private static Object cuiThemeValue;
    private static Method cuiGet;

    private static UiTheme fromCreateUi() {
        // Look up createui's THEME config value once; reflection avoids a hard dependency.
        if (!reflected) {
            // Set before the attempt, so the lookup runs only once per session even when it fails,
            // and createui appearing later is never picked up.
            reflected = true;
            try {
                if (ModList.get() != null && ModList.get().isLoaded("createui")) {
                    Class<?> cfg = Class.forName("net.createui.CUIConfig");
                    cuiThemeValue = cfg.getField("THEME").get(null);
                    cuiGet = cuiThemeValue.getClass().getMethod("get");
                }
            } catch (Throwable ignored) {
                cuiThemeValue = null;
                cuiGet = null;
            }
        }
        if (cuiThemeValue == null || cuiGet == null) return null;
        try {
            Object v = cuiGet.invoke(cuiThemeValue);
            // Only enum values count; their constant name is matched by byName.
            return v instanceof Enum<?> e ? byName(e.name()) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Reads the theme straight out of createui-client.toml; null when missing or unknown. */
    private static UiTheme fromFile() {
        try {
            Path p = FMLPaths.CONFIGDIR.get().resolve("createui-client.toml");
            // Resetting the stamp makes a recreated file get parsed again even if it carries the
            // old modification time.
            if (!Files.isRegularFile(p)) { fileStamp = Long.MIN_VALUE; fileTheme = null; return null; }
            long stamp = Files.getLastModifiedTime(p).toMillis();
            if (stamp == fileStamp) return fileTheme;
            // The stamp is stored before reading, so a failed read is not retried until the file
            // changes again.
            fileStamp = stamp;
            fileTheme = null;
            try (BufferedReader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                String line;
                while ((line = r.readLine()) != null) {
                    line = line.trim();
                    if (!line.startsWith("theme")) continue;
                    int eq = line.indexOf('=');
                    if (eq < 0) continue;
                    // The exact key check rejects keys that only start with "theme", such as
                    // "themeColor".
                    if (line.substring(0, eq).trim().equals("theme")) {
                        // Quotes, spaces and case are ignored, so "\"copper_rail\"" gives
                        // COPPER_RAIL, but a trailing comment gives null.
                        fileTheme = byName(line.substring(eq + 1));
                        break;
                    }
                }
            }
            return fileTheme;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
