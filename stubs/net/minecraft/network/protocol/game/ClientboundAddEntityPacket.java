// Stand-in for Minecraft's ClientboundAddEntityPacket (not the real class): spawns an entity on the client.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final UUID uuid;
    private final double x, y, z;
    private final float yRot, xRot;

    public ClientboundAddEntityPacket(Entity e) {
        this.id = e.getId();
        this.uuid = e.getUUID();
        this.x = e.getX();
        this.y = e.getY();
        this.z = e.getZ();
        // Angles are kept as exact floats here, while the game packs each one into a byte of 1/256
        // turn.
        this.yRot = e.getYRot();
        this.xRot = e.getXRot();
    }

    public int getId() { return id; }

    public UUID getUUID() { return uuid; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public float getYRot() { return yRot; }

    public float getXRot() { return xRot; }
}
