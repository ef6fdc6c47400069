package com.solvinix.client.crate;

import com.solvinix.data.ArmorSkins;

import java.util.Locale;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.locale.Language;

/** Display-name resolution for the show client: a translation under the crate's or rarity's
 *  key wins when the loaded language has it, else the given fallback text stands. */
public final class CrateText {
    private CrateText() {
    }

    /** The rarity word for display text: a {@code ranks.rarity.{name}} translation when the
     *  loaded language has it, else {@code displayName()}; empty for null. */
    public static String rarity(ArmorSkins.Rarity r) {
        // A null rarity yields an empty string.
        if (r == null) return "";
        // ROOT keeps the key independent of the default locale's case rules.
        String key = "ranks.rarity." + r.name().toLowerCase(Locale.ROOT);
        return I18n.exists(key)
                ? I18n.get(key) : r.displayName();
    }

    /** The full translated crate name; falls back to the given text. */
    public static String crateName(String id, String fallback) {
        String key = "ranks.crate.name." + id;
        // A null id builds a key ending in "null", but the check returns the fallback before any
        // lookup.
        return id != null && I18n.exists(key)
                ? I18n.get(key) : fallback;
    }

    /** The short crate name from {@code ranks.crate.short.<id>}; falls back to the given text. */
    public static String shortName(String id, String fallback) {
        String key = "ranks.crate.short." + id;
        return id != null && I18n.exists(key)
                ? I18n.get(key) : fallback;
    }

    /** Last-seen language instance, used to detect language switches. */
    private static Language lang;
    static boolean languageChanged() {
        // Compared by identity, so any new Language instance counts as a change.
        Language now = Language.getInstance();
        if (now == lang) return false;
        boolean first = lang == null;
        // Reports true once per switch; the very first call only records the instance.
        lang = now;
        return !first;   // the first resolve has nothing to forget
    }
}
