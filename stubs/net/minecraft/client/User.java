// Stand-in for Minecraft's User (not the real class): the signed-in account, by name.
package net.minecraft.client;

public class User {
    private final String name;

    public User(String name) {
        this.name = name;
    }

    /**
     * Only a name is kept; the game's User also holds a UUID and a session token.
     */
    public String getName() {
        return name;
    }
}
