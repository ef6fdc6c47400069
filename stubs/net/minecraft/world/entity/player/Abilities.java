// Stand-in for Minecraft's Abilities (not the real class): a player's flight/build flags.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
    private float flyingSpeed = 0.05F;
    private float walkingSpeed = 0.1F;

    public float getFlyingSpeed() { return flyingSpeed; }
    public void setFlyingSpeed(float s) { flyingSpeed = s; }
    public float getWalkingSpeed() { return walkingSpeed; }
    public void setWalkingSpeed(float s) { walkingSpeed = s; }

    /** As the player's file keeps them ("abilities"). */
    public void addSaveData(net.minecraft.nbt.CompoundTag tag) {
        net.minecraft.nbt.CompoundTag a = new net.minecraft.nbt.CompoundTag();
        a.putBoolean("invulnerable", invulnerable);
        a.putBoolean("flying", flying);
        a.putBoolean("mayfly", mayfly);
        a.putBoolean("instabuild", instabuild);
        a.putBoolean("mayBuild", mayBuild);
        a.putFloat("flySpeed", flyingSpeed);
        a.putFloat("walkSpeed", walkingSpeed);
        tag.put("abilities", a);
    }

    public void loadSaveData(net.minecraft.nbt.CompoundTag tag) {
        if (!tag.contains("abilities", 10)) return;
        net.minecraft.nbt.CompoundTag a = tag.getCompound("abilities");
        invulnerable = a.getBoolean("invulnerable");
        flying = a.getBoolean("flying");
        mayfly = a.getBoolean("mayfly");
        instabuild = a.getBoolean("instabuild");
        // A missing key loads as false or 0 here; the game leaves mayBuild and both speeds
        // unchanged when they are absent.
        mayBuild = a.getBoolean("mayBuild");
        flyingSpeed = a.getFloat("flySpeed");
        walkingSpeed = a.getFloat("walkSpeed");
    }
}
