// Stand-in for NeoForge's CustomizeGuiOverlayEvent (not the real class): BossEventProgress is
// posted for each boss bar drawn, with its position on screen.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class CustomizeGuiOverlayEvent extends Event {
    protected CustomizeGuiOverlayEvent() {}

    public static class BossEventProgress extends CustomizeGuiOverlayEvent {
        private final int x;
        private final int y;

        /**
         * Position only; NeoForge's also has the boss bar, spacing and cancelling.
         */
        public BossEventProgress(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public int getX() { return x; }

        public int getY() { return y; }
    }
}
