// Stand-in for NeoForge's InputEvent (not the real class): raw keyboard and mouse input on the
// client, and the use/attack/pick key mappings being triggered.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    protected InputEvent() {}

    /** A key was pressed, repeated or released (GLFW key code, scan code, action, modifiers). */
    public static class Key extends InputEvent {
        private final int key;
        private final int scanCode;
        private final int action;
        private final int modifiers;

        public Key(int key, int scanCode, int action, int modifiers) {
            this.key = key;
            this.scanCode = scanCode;
            this.action = action;
            this.modifiers = modifiers;
        }

        public int getKey() { return key; }

        public int getScanCode() { return scanCode; }

        public int getAction() { return action; }

        public int getModifiers() { return modifiers; }
    }

    /** A mouse button was pressed or released. */
    public abstract static class MouseButton extends InputEvent {
        private final int button;
        private final int action;
        private final int modifiers;

        protected MouseButton(int button, int action, int modifiers) {
            this.button = button;
            this.action = action;
            this.modifiers = modifiers;
        }

        public int getButton() { return button; }

        public int getAction() { return action; }

        public int getModifiers() { return modifiers; }

        /** Before the game handles the button; cancelling stops it. */
        public static class Pre extends MouseButton implements ICancellableEvent {
            public Pre(int button, int action, int modifiers) { super(button, action, modifiers); }
        }
    }

    /** The mouse wheel turned (outside screens); cancelling stops the game's handling. */
    public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent {
        /**
         * No cursor position or button states here; NeoForge's scroll event also carries them.
         */
        private final double scrollDeltaX;
        private final double scrollDeltaY;

        public MouseScrollingEvent(double scrollDeltaX, double scrollDeltaY) {
            this.scrollDeltaX = scrollDeltaX;
            this.scrollDeltaY = scrollDeltaY;
        }

        public double getScrollDeltaX() { return scrollDeltaX; }

        public double getScrollDeltaY() { return scrollDeltaY; }
    }

    /**
     * The attack (button 0), use (button 1) or pick-block (button 2) key mapping fired. Cancelling
     * stops the game's action; setSwingHand says whether the arm still swings.
     */
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        /**
         * NeoForge's event also carries the triggering key mapping.
         */
        private final int button;
        private final InteractionHand hand;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(int button, InteractionHand hand) {
            this.button = button;
            this.hand = hand;
        }

        public boolean isAttack() { return button == 0; }

        public boolean isUseItem() { return button == 1; }

        public boolean isPickBlock() { return button == 2; }

        public InteractionHand getHand() { return hand; }

        public void setSwingHand(boolean value) { this.swingHand = value; }

        public boolean shouldSwingHand() { return swingHand; }
    }
}
