// Stand-in for Simple Voice Chat's ConfigAccessor (not the real class): reads the voice chat config by key.
package de.maxhenkel.voicechat.api.config;

public interface ConfigAccessor {
    boolean getBoolean(String key, boolean def);

    int getInt(String key, int def);

    double getDouble(String key, double def);

    String getString(String key, String def);
}
