// Stand-in for Minecraft's Player (not the real class): a named living entity with an inventory,
// an ender chest, abilities, experience and an open container menu. ServerPlayer (server side) and
// the client's players extend it.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    protected PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    protected int containerCounter;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;

    protected Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        setUUID(profile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() { return gameProfile; }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    @Override
    public Component getDisplayName() { return getName(); }

    @Override
    public String getScoreboardName() { return gameProfile.getName(); }

    public Inventory getInventory() { return inventory; }

    public PlayerEnderChestContainer getEnderChestInventory() { return enderChestInventory; }

    public Abilities getAbilities() { return abilities; }

    public void onUpdateAbilities() {}

    public abstract boolean isSpectator();

    public abstract boolean isCreative();

    public boolean isLocalPlayer() { return false; }

    /** Creative flight allowed: by the abilities or by NeoForge's creative-flight attribute. */
    public boolean mayFly() {
        return abilities.mayfly || getAttributeValue(net.neoforged.neoforge.common.NeoForgeMod.CREATIVE_FLIGHT) > 0;
    }

    /**
     * Follows the game mode here; the game follows the instabuild ability, so the two differ when
     * that flag is set outside creative mode.
     */
    public boolean hasInfiniteMaterials() { return isCreative(); }

    public boolean canUseGameMasterBlocks() { return abilities.instabuild && hasPermissions(2); }

    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    /** A passenger holding sneak gets off on the server side (and lets go of sneak). */
    @Override
    public void rideTick() {
        if (!level().isClientSide && isShiftKeyDown() && isPassenger()) {
            stopRiding();
            setShiftKeyDown(false);
            return;
        }
        super.rideTick();
    }

    /**
     * The game's player step: on the server, alive and not a spectator, the player touches the entities
     * within a block of its box (half a block up and down; with its vehicle's box when riding), and so
     * picks up the items there.
     */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide || getHealth() <= 0.0F || isSpectator()) return;
        net.minecraft.world.phys.AABB box = isPassenger() && !getVehicle().isRemoved()
                ? getBoundingBox().minmax(getVehicle().getBoundingBox()).inflate(1.0, 0.0, 1.0) : getBoundingBox().inflate(1.0, 0.5, 1.0);
        for (net.minecraft.world.entity.Entity e : level().getEntities(this, box)) if (!e.isRemoved()) e.playerTouch(this);
    }

    /** N of an item entity picked up: the player's client shows it fly to the player. */
    public void take(net.minecraft.world.entity.Entity entity, int n) {}

    /**
     * Fixed numbers here; the game reads both ranges from the player's interaction-range
     * attributes, so modifiers change them.
     */
    public double blockInteractionRange() { return isCreative() ? 5.0 : 4.5; }

    public double entityInteractionRange() { return isCreative() ? 5.0 : 3.0; }

    public boolean canInteractWithBlock(BlockPos pos, double extra) {
        double r = blockInteractionRange() + extra;
        return new net.minecraft.world.phys.AABB(pos).distanceToSqr(getEyePosition()) < r * r;
    }

    public boolean canInteractWithEntity(net.minecraft.world.entity.Entity e, double extra) {
        double r = entityInteractionRange() + extra;
        return e.getBoundingBox().distanceToSqr(getEyePosition()) < r * r;
    }

    /** A status line (action bar when {@code overlay}) or a chat line for this player; printed for a server player. */
    public void displayClientMessage(Component message, boolean overlay) {}

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {}

    // ---- equipment through the inventory ----------------------------------------------------

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) { return inventory.getItemBySlot(slot); }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack s = stack == null ? ItemStack.EMPTY : stack;
        switch (slot.getType()) {
            case HAND -> {
                if (slot == EquipmentSlot.MAINHAND) inventory.items.set(inventory.selected, s);
                else inventory.offhand.set(0, s);
            }
            case HUMANOID_ARMOR -> inventory.armor.set(slot.getIndex(), s);
            default -> {}
        }
    }

    // ---- dropping -----------------------------------------------------------------------------

    public ItemEntity drop(ItemStack stack, boolean includeThrower) {
        return drop(stack, false, includeThrower);
    }

    /** Throws the stack out as an item entity in front of the player (or around it when {@code dropAround}). */
    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrower) {
        if (stack.isEmpty()) return null;
        ItemEntity e = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        e.setPickUpDelay(40);
        if (includeThrower) e.setThrower(this);
        if (!dropAround) e.setDeltaMovement(getLookAngle().scale(0.3));
        level().addFreshEntity(e);
        return e;
    }

    // ---- menus --------------------------------------------------------------------------------

    protected int nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    /**
     * Unlike the game's server player, no open-screen packet is sent and the menu gets no listener
     * or syncing. The stub only builds a text line for host.Out.line.
     */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        int id = nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(id, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        // what the player's client would show: the menu's title and its filled slots
        StringBuilder items = new StringBuilder();
        for (net.minecraft.world.inventory.Slot slot : menu.slots)
            if (!slot.getItem().isEmpty()) items.append(items.length() == 0 ? ": " : ", ").append(slot.getItem().getCount())
                    .append(' ').append(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(slot.getItem().getItem()));
        host.Out.line(gameProfile.getName(), "Menu opened \"" + provider.getDisplayName().getString() + "\"" + items);
        return OptionalInt.of(id);
    }

    public void closeContainer() {
        if (containerMenu != inventoryMenu) {
            containerMenu.removed(this);
            inventoryMenu.transferState(containerMenu);
        }
        containerMenu = inventoryMenu;
    }

    // ---- experience ---------------------------------------------------------------------------

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    /**
     * Unlike the game, this adds nothing to the player's score.
     */
    public void giveExperiencePoints(int points) {
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = Math.max(0, totalExperience + points);
        while (experienceProgress < 0) {
            float f = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1.0F + f / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    /**
     * Here reaching exactly level 0 also zeroes progress and total. The game resets them only when
     * the level would drop below 0, so going from level 1 by -1 keeps them there.
     */
    public void giveExperienceLevels(int levels) {
        experienceLevel = Math.max(0, experienceLevel + levels);
        if (experienceLevel == 0) {
            experienceProgress = 0.0F;
            totalExperience = 0;
        }
    }

    // ---- saving -------------------------------------------------------------------------------

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("XpLevel", experienceLevel);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("XpTotal", totalExperience);
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.put("Inventory", inventory.save(new net.minecraft.nbt.ListTag()));
        tag.put("EnderItems", enderChestInventory.createTag(registryAccess()));
        abilities.addSaveData(tag);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        experienceLevel = tag.getInt("XpLevel");
        experienceProgress = tag.getFloat("XpP");
        totalExperience = tag.getInt("XpTotal");
        inventory.selected = tag.getInt("SelectedItemSlot");
        inventory.load(tag.getList("Inventory", 10));
        enderChestInventory.fromTag(tag.getList("EnderItems", 10), registryAccess());
        abilities.loadSaveData(tag);
    }

    @Override
    public boolean isPushable() { return !abilities.flying && super.isPushable(); }

}
