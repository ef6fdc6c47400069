// Stand-in for Minecraft's LocalPlayer (not the real class): the player this client controls,
// with its movement input and its connection to the server.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public Input input = new Input();

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    /** Turns the view by a mouse movement (0.15 degree a unit), the pitch kept within +-90. */
    public void turn(double yRotDelta, double xRotDelta) {
        // Unlike Minecraft's Entity.turn, the previous-tick rotations are not moved along.
        setYRot(getYRot() + (float) yRotDelta * 0.15F);
        setXRot(Math.max(-90.0F, Math.min(90.0F, getXRot() + (float) xRotDelta * 0.15F)));
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }
}
