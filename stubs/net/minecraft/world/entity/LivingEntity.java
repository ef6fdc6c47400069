// Stand-in for Minecraft's LivingEntity (not the real class): health, equipment, effects,
// attributes, body/head rotation and the animation fields the mod reads.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private float health = 20.0F;
    private float maxHealth = 20.0F;
    private LivingEntity lastHurtByMob;
    private BlockPos sleepingPos;
    private boolean fallFlying;

    public float yBodyRot, yBodyRotO;
    public float yHeadRot, yHeadRotO;
    public int hurtTime, hurtDuration, deathTime;
    public float attackAnim, oAttackAnim;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm;
    public float xxa, yya, zza;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        for (EquipmentSlot s : EquipmentSlot.values()) equipment.put(s, ItemStack.EMPTY);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) health = tag.getFloat("Health");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
    }

    // ---- health ---------------------------------------------------------------------------

    public float getHealth() { return health; }

    public void setHealth(float h) { health = Math.max(0, Math.min(getMaxHealth(), h)); }

    /**
     * Fixed at 20 and never read from the max-health attribute, unlike Minecraft, where it is that
     * attribute's value.
     */
    public float getMaxHealth() { return maxHealth; }

    public void heal(float amount) { if (getHealth() > 0) setHealth(getHealth() + amount); }

    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public boolean isPushable() { return isAlive() && !isSpectator(); }

    /**
     * Takes off the full amount at once, with no armour, resistance or invulnerability ticks as in
     * Minecraft, and no sound, knockback or events.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerable() || isDeadOrDying() || amount <= 0) return false;
        if (source.getEntity() instanceof LivingEntity l) lastHurtByMob = l;
        hurtTime = hurtDuration = 10;
        setHealth(getHealth() - amount);
        if (isDeadOrDying()) die(source);
        return true;
    }

    /**
     * Empty here; Minecraft's die drops loot and experience and sets the dead state.
     */
    public void die(DamageSource source) {}

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    public LivingEntity getKillCredit() { return lastHurtByMob; }

    // ---- rotation and animation -------------------------------------------------------------

    @Override
    public float getYHeadRot() { return yHeadRot; }

    @Override
    public void setYHeadRot(float rot) { yHeadRot = rot; }

    @Override
    public void setYBodyRot(float rot) { yBodyRot = rot; }

    public float getScale() { return 1.0F; }

    public boolean isBaby() { return false; }

    public void swing(InteractionHand hand) {
        swinging = true;
        swingTime = 0;
        swingingArm = hand;
    }

    public float getAttackAnim(float partialTick) {
        float d = attackAnim - oAttackAnim;
        if (d < 0) d++;
        return oAttackAnim + d * partialTick;
    }

    /**
     * Always RIGHT here, while Minecraft's mobs can be left-handed.
     */
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public boolean isFallFlying() { return fallFlying; }

    public void setFallFlying(boolean b) { fallFlying = b; }

    /**
     * This and the next two are fixed false here, whereas Minecraft works them out from entity
     * state, item use and the block at the entity's feet.
     */
    public boolean isAutoSpinAttack() { return false; }

    public boolean isUsingItem() { return false; }

    public boolean onClimbable() { return false; }

    public boolean isSleeping() { return sleepingPos != null; }

    public java.util.Optional<BlockPos> getSleepingPos() { return java.util.Optional.ofNullable(sleepingPos); }

    public void setSleepingPos(BlockPos p) { sleepingPos = p; }

    public void stopSleeping() { sleepingPos = null; }

    /**
     * Always null here; Minecraft derives it from the bed block at the sleeping position.
     */
    public Direction getBedOrientation() { return null; }

    @Override
    public void tick() {
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        oAttackAnim = attackAnim;
        super.tick();
        if (hurtTime > 0) hurtTime--;
        if (swinging && ++swingTime >= 6) {
            swinging = false;
            swingTime = 0;
        }
        attackAnim = swinging ? swingTime / 6.0F : 0.0F;
        tickEffects();
        // Counts up without limit and never removes the entity, unlike Minecraft, which removes it
        // once deathTime reaches 20.
        if (isDeadOrDying()) deathTime++;
    }

    private void tickEffects() {
        activeEffects.values().removeIf(e -> !e.tick());
    }

    // ---- equipment --------------------------------------------------------------------------

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.get(slot); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.EMPTY : stack);
    }

    public Iterable<ItemStack> getArmorSlots() {
        List<ItemStack> l = new ArrayList<>();
        for (EquipmentSlot s : EquipmentSlot.values()) if (s.isArmor()) l.add(getItemBySlot(s));
        return l;
    }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public boolean isHolding(net.minecraft.world.item.Item item) {
        return getMainHandItem().is(item) || getOffhandItem().is(item);
    }

    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        net.minecraft.world.item.Equipable e = net.minecraft.world.item.Equipable.get(stack);
        return e != null ? e.getEquipmentSlot() : EquipmentSlot.MAINHAND;
    }

    // ---- effects -----------------------------------------------------------------------------

    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }

    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() { return activeEffects; }

    public boolean addEffect(MobEffectInstance e) {
        MobEffectInstance old = activeEffects.get(e.getEffect());
        if (old == null || e.getAmplifier() > old.getAmplifier()
                || (e.getAmplifier() == old.getAmplifier() && e.getDuration() > old.getDuration())) {
            activeEffects.put(e.getEffect(), e);
            return true;
        }
        return false;
    }

    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }

    public boolean removeEffect(Holder<MobEffect> effect) { return activeEffects.remove(effect) != null; }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }

    // ---- attributes --------------------------------------------------------------------------

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        // Creates a missing instance on demand; Minecraft returns null for an attribute the entity
        // does not have.
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double getAttributeValue(Holder<Attribute> attribute) { return getAttribute(attribute).getValue(); }
}
