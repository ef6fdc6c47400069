/*
 * Defines the block item for an animation post, whose preset is a string kept in the stack's
 * custom data. create writes the normalized preset into that tag, and presetOf reads it back,
 * falling back to population. Placement, the display name and the tooltip all depend on that
 * value. On the server, placement is refused with a red action-bar message unless the player is
 * staff and the preset precheck returns no refusal text.
 */
package com.solvinix.town.anim;

import com.solvinix.Ranks;
import com.solvinix.client.town.anim.AnimClientKeys;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Poste d'animation : un bloc posable dont le preset (population, rue ou un metier)
 * se lit dans un tag de l'item. Reserve au staff : la pose est refusee sinon.
 */
public final class AnimPostItem extends BlockItem {

    /** Tag de l'item : le preset (metier / lieu) porte par l'outil. */
    public static final String PRESET_KEY = "ranks_anim";

    public AnimPostItem(Block block, Item.Properties props) {
        super(block, props);
    }

    @Override
    public InteractionResult place(BlockPlaceContext ctx) {
        // A missing player or a FakePlayer is refused before any check, so no message is sent.
        if (ctx.getPlayer() == null || ctx.getPlayer() instanceof FakePlayer) return InteractionResult.FAIL;
        // Only a ServerPlayer goes through the staff check and precheck. Any other player, such as
        // the client-side copy, falls straight through to super.place.
        if (ctx.getPlayer() instanceof ServerPlayer sp) {
            AnimPostHooks hooks = AnimPostHooks.get();
            String denied = null;
            if (!hooks.isStaff(sp)) {
                denied = "Les postes d'animation sont reserves au staff.";
            } else {
                // precheck returns null to allow the pose, or the refusal text to show.
                try {
                    denied = hooks.precheck(sp, sp.serverLevel(), ctx.getClickedPos().immutable(),
                            presetOf(ctx.getItemInHand()));
                } catch (RuntimeException e) {
                    // A throwing hook is logged and turned into a generic refusal, so an exception
                    // never lets the block be placed.
                    Ranks.LOGGER.warn("[anim] placement precheck failed", e);
                    denied = "Pose impossible pour le moment.";
                }
            }
            if (denied != null) {
                // The true flag shows the text in the action bar rather than in chat.
                sp.displayClientMessage(Component.literal(denied).withStyle(ChatFormatting.RED), true);
                return InteractionResult.FAIL; // on ne consomme pas l'outil
            }
        }
        return super.place(ctx);
    }

    @Override
    public Component getName(ItemStack stack) {
        // The preset's own translation key is passed as the argument of the generic item name.
        return Component.translatable("item.ranks.poste_animation.preset",
                Component.translatable(AnimPresets.langKey(presetOf(stack))));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        super.appendHoverText(stack, ctx, lines, flag);
        String preset = presetOf(stack);
        AnimPresets.typeOf(preset);
        lines.add(Component.literal(AnimDescriptions.of(preset).brief()).withStyle(ChatFormatting.GRAY));
        // Les stations que le poste sait reperer pour ce preset.
        String found = AnimStations.names(preset, 4);
        // The station list is capped at 4 names, with "..." after them. It is skipped when nothing
        // is retained for the preset.
        if (!found.isEmpty())
            lines.add(Component.literal("Detecte : " + found).withStyle(ChatFormatting.GOLD));
        // Le detail n'apparait que sur Maj.
        boolean more = FMLEnvironment.dist == Dist.CLIENT && AnimClientKeys.shift();
        if (more) {
            for (String l : AnimDescriptions.longLines(preset, 44))
                lines.add(Component.literal(l).withStyle(ChatFormatting.GRAY));
            // With Shift held, the long description replaces the short hints below, so returning
            // here keeps them out.
            return;
        }
        lines.add(Component.literal("Maj : details (que font-ils, quels blocs, conseils)")
                .withStyle(ChatFormatting.DARK_AQUA));
        lines.add(Component.literal("Anime une rue sans creer de village.")
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Invisible : visible poste en main ou en creatif.")
                .withStyle(ChatFormatting.DARK_GRAY));
        lines.add(Component.literal("Clic droit sur un poste, poste en main : reglages.")
                .withStyle(ChatFormatting.DARK_GRAY));
        lines.add(Component.literal("Reserve au staff.").withStyle(ChatFormatting.DARK_GRAY));
    }

    /** Poste pre-regle pour un preset (1 a 64 exemplaires). */
    public static ItemStack create(String preset, int count) {
        AnimPostItem item = AnimBlocks.item();
        if (item == null) return ItemStack.EMPTY;
        // The count is clamped to 1..64. For example, 0 gives 1 and 100 gives 64.
        ItemStack st = new ItemStack(item, Math.max(1, Math.min(count, 64)));
        // An unknown or overlong preset is stored as population, so the tag always holds a valid
        // id.
        String id = AnimPresets.normalize(preset);
        CustomData.update(DataComponents.CUSTOM_DATA, st, tag -> tag.putString(PRESET_KEY, id));
        return st;
    }

    /** Preset porte par l'outil, normalise (population par defaut). */
    public static String presetOf(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return AnimPresets.POPULATION;
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        if (cd == null || !cd.contains(PRESET_KEY)) return AnimPresets.POPULATION;
        CompoundTag tag = cd.getUnsafe();
        // 8 is the NBT string tag type. A non-string value under the key falls back to population,
        // like a missing key.
        return tag.contains(PRESET_KEY, 8) ? AnimPresets.normalize(tag.getString(PRESET_KEY))
                : AnimPresets.POPULATION;
    }
}
