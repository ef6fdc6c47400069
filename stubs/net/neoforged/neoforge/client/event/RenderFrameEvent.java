// Stand-in for NeoForge's RenderFrameEvent (not the real class): posted before (Pre) and after
// (Post) each rendered frame.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class RenderFrameEvent extends Event {
    /**
     * NeoForge's also carries the frame's partial tick.
     */
    protected RenderFrameEvent() {}

    public static class Pre extends RenderFrameEvent {
        public Pre() {}
    }

    public static class Post extends RenderFrameEvent {
        public Post() {}
    }
}
