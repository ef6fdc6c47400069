// Stand-in for Minecraft's ItemEntity (not the real class): a dropped stack lying in the level,
// with its thrower, owner, pickup delay and age; it falls and slides as the game's items do, and a
// player who touches it picks it up (NeoForge's ItemEntityPickupEvent Pre, then Post).
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private int age;
    private UUID thrower;
    private Entity cachedThrower;
    private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setYRot(random.nextFloat() * 360.0F);
        setDeltaMovement(random.nextDouble() * 0.2 - 0.1, 0.2, random.nextDouble() * 0.2 - 0.1);
        setItem(stack);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack stack) { item = stack; }

    public void setThrower(Entity e) {
        cachedThrower = e;
        thrower = e == null ? null : e.getUUID();
    }

    /** The entity that threw the stack, when it is still in the level. */
    public Entity getOwner() {
        if (cachedThrower != null && !cachedThrower.isRemoved()) return cachedThrower;
        return thrower != null && level() != null ? level().getEntity(thrower) : null;
    }

    public void setTarget(UUID id) { target = id; }

    public UUID getTarget() { return target; }

    public void setDefaultPickUpDelay() { pickupDelay = 10; }

    public void setNoPickUpDelay() { pickupDelay = 0; }

    public void setNeverPickUp() { pickupDelay = 32767; }

    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }

    public boolean hasPickUpDelay() { return pickupDelay > 0; }

    public int getAge() { return age; }

    public void setUnlimitedLifetime() { age = -32768; }

    @Override
    protected double getDefaultGravity() { return 0.04; }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        // Unlike the game, stacks here never merge with nearby items, never float in water or lava
        // and never bounce on landing.
        if (!level().isClientSide) {
            // gravity, the move (a block hit stops it along that way), then air drag, or ground friction
            setDeltaMovement(getDeltaMovement().add(0, -getGravity(), 0));
            move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
            // Ground friction is a fixed 0.6 here; the game uses the friction of the block below,
            // so items slide farther on ice.
            double f = onGround() ? 0.6 * 0.98 : 0.98;
            setDeltaMovement(getDeltaMovement().multiply(f, verticalCollision ? 0 : 0.98, f));
        }
        if (age != -32768) age++;
        // Despawns at a fixed 6000 ticks here, where NeoForge uses the stack's own lifespan.
        if (item.isEmpty() || age >= 6000) discard();
    }

    /** A player touching the item on the server: Pre (may refuse, or allow despite the delay); what fits goes to the inventory, then Post. */
    @Override
    public void playerTouch(net.minecraft.world.entity.player.Player player) {
        if (level().isClientSide) return;
        var bus = net.neoforged.neoforge.common.NeoForge.EVENT_BUS;
        var can = bus.post(new net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent.Pre(player, this)).canPickup();
        if (can == net.neoforged.neoforge.common.util.TriState.FALSE || isRemoved()) return;
        if ((pickupDelay > 0 && can != net.neoforged.neoforge.common.util.TriState.TRUE) || (target != null && !target.equals(player.getUUID()))) return;
        ItemStack copy = item.copy();
        player.getInventory().add(item);
        int n = copy.getCount() - item.getCount();
        if (n <= 0) return;
        copy.setCount(n);
        bus.post(new net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent.Post(player, this, copy));
        if (item.isEmpty()) {
            discard();
            item.setCount(n);
        }
        player.take(this, n);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        if (thrower != null) tag.putUUID("Thrower", thrower);
        if (target != null) tag.putUUID("Owner", target);
        if (!item.isEmpty()) tag.put("Item", item.save(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getShort("Age");
        pickupDelay = tag.getShort("PickupDelay");
        thrower = tag.hasUUID("Thrower") ? tag.getUUID("Thrower") : null;
        target = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        item = ItemStack.parseOptional(registryAccess(), tag.getCompound("Item"));
        if (item.isEmpty()) discard();
    }
}
