// Stand-in for Minecraft's Language (not the real class): the current translation table. The default
// one reads assets/<namespace>/lang/en_us.json from the class path (minecraft and ranks).
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Language {
    private static volatile Language instance;

    private final Map<String, String> table;

    protected Language(Map<String, String> table) { this.table = Collections.unmodifiableMap(table); }

    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadDefault("en_us");
                l = instance;
            }
        }
        return l;
    }

    /** Makes l the current language (a language switch). */
    public static void inject(Language l) { instance = l; }

    /** Reads assets/{minecraft,ranks}/lang/CODE.json from the class path into a new Language. */
    public static Language loadDefault(String code) {
        Map<String, String> m = new HashMap<>();
        // Minecraft's default language reads only the minecraft namespace's en_us file, while this
        // stub also reads the ranks namespace and takes any code.
        for (String ns : new String[] {"minecraft", "ranks"}) {
            try {
                Enumeration<java.net.URL> urls = Language.class.getClassLoader().getResources("assets/" + ns + "/lang/" + code + ".json");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                            // Values are kept exactly as read, while Minecraft's loader also
                            // rewrites unsupported % format codes in each string.
                            if (e.getValue().isJsonPrimitive()) m.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            } catch (Exception ignored) {
                // a missing or broken file leaves its keys untranslated
            }
        }
        return new Language(m);
    }

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public String getOrDefault(String key, String fallback) { return table.getOrDefault(key, fallback); }

    public boolean has(String key) { return table.containsKey(key); }

    public boolean isDefaultRightToLeft() { return false; }

    public FormattedCharSequence getVisualOrder(FormattedText text) { return FormattedCharSequence.fromText(text); }
}
