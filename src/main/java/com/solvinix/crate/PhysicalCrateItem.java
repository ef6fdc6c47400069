/*
 * A block item for the physical crate that stores the crate type id as a string in the stack's
 * custom data. create writes that id, and kindOf reads it back for the display name. Placement is
 * refused with FAIL for players rejected by PhysicalCrates.isStaff, and only the server-side
 * player receives a chat message.
 */
package com.solvinix.crate;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public final class PhysicalCrateItem extends BlockItem {

    private static final String KEY = "ranks_caisse";

    public PhysicalCrateItem(Block block, Item.Properties props) {
        super(block, props);
    }

    public static ItemStack create(String kindId, int count) {
        // A count below 1 is raised to 1, and a null id is stored as an empty string, matching
        // what kindOf returns for stacks without data.
        ItemStack s = new ItemStack((ItemLike) PhysicalCrateBlocks.ITEM.get(), Math.max(1, count));
        CompoundTag tag = new CompoundTag();
        tag.putString(KEY, kindId == null ? "" : kindId);
        s.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return s;
    }

    public static String kindOf(ItemStack stack) {
        CustomData cd = stack == null ? null : stack.get(DataComponents.CUSTOM_DATA);
        if (cd == null) {
            return "";
        }
        // The tag is only read here, never modified.
        CompoundTag tag = cd.getUnsafe();
        // A missing key, or one holding a non-string value, yields "".
        return tag.contains(KEY, net.minecraft.nbt.Tag.TAG_STRING) ? tag.getString(KEY) : "";
    }

    @Override
    public InteractionResult place(BlockPlaceContext ctx) {
        Player p = ctx.getPlayer();
        // Returning FAIL before super.place means no block is placed for non-staff. The check runs
        // on both client and server, but the message is sent only from the server player.
        if (!PhysicalCrates.isStaff(p)) {
            if (p instanceof ServerPlayer sp) {
                sp.sendSystemMessage(Component.literal("[Caisses] ")
                        .withStyle(ChatFormatting.GOLD)
                        .append(Component.literal("Seul le staff peut poser une caisse physique.")
                                .withStyle(ChatFormatting.RED)));
            }
            return InteractionResult.FAIL;
        }
        return super.place(ctx);
    }

    @Override
    public Component getName(ItemStack stack) {
        // An empty or unknown id shows "type inconnu" instead of a type name.
        PhysicalCrateType t = PhysicalCrateType.byId(kindOf(stack));
        return Component.literal("Caisse physique : " + (t != null ? t.name() : "type inconnu"));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> lines,
                                TooltipFlag flag) {
        // The tooltip lines are the same for every crate type and do not read the stack.
        lines.add(Component.literal("Staff : a poser au spawn. Les joueurs y ouvrent leurs caisses.")
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Clic droit : ouvrir  ·  Clic gauche : contenu et chances")
                .withStyle(ChatFormatting.DARK_GRAY));
        lines.add(Component.literal("Retirer : accroupi + clic gauche en creatif, ou /rank admin caisse retirer")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
