// Host stand-in (not part of Minecraft or NeoForge): the console's output. Every line that a
// player, the console or the log would see goes through here, headed by who sees it.
package host;

public final class Out {
    private Out() {}

    /** Prints one line that {@code who} sees (a player's name, "console" or "server"). */
    public static synchronized void line(String who, String text) {
        System.out.println("[" + who + "] " + text);
        System.out.flush();
    }
}
