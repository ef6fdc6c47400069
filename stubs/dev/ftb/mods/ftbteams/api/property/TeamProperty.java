// Stand-in for FTB Teams' TeamProperty (not the real class): a named, typed team setting.
package dev.ftb.mods.ftbteams.api.property;

public class TeamProperty<T> {
    private final String id;

    public TeamProperty(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
