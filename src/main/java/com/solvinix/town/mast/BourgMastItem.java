/*
 * Places the mast block only after three checks: a real player is placing it, the space is free,
 * and TownMast's precheck gives no refusal. When the space check or the precheck fails, a server
 * player is told why. Items can carry a banner look under the "ranks_mast" key of CUSTOM_DATA.
 * create writes that look with BourgMastBlockEntity.writeLook, and lookBase and lookLayers read it
 * back through lookTag, using the same clamping and validation.
 */
package com.solvinix.town.mast;

import com.solvinix.town.Bourg;
import com.solvinix.town.TownMast;

import java.util.ArrayList;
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
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * L'item du mât : un BlockItem qui vérifie la place et le claim AVANT de poser,
 * pour échouer proprement. Il peut porter un look (dans CUSTOM_DATA).
 */
public final class BourgMastItem extends BlockItem {
    public BourgMastItem(Block block, Item.Properties props) {
        super(block, props);
    }

    @Override
    public InteractionResult place(BlockPlaceContext ctx) {
        // Placement with no player, or by a FakePlayer, fails without any message.
        if (ctx.getPlayer() == null || ctx.getPlayer() instanceof FakePlayer) {
            return InteractionResult.FAIL;
        }
        // Space is checked before the claim precheck; the message names the 3x3 footprint and
        // MastPart.HEIGHT blocks of height.
        if (!TownMast.spaceFree(ctx.getLevel(), ctx.getClickedPos())) {
            if (ctx.getPlayer() instanceof ServerPlayer sp) {
                TownMast.tell(sp, "Pas assez de place : il faut un carre de 3x3 et "
                        + MastPart.HEIGHT + " blocs de haut.", ChatFormatting.RED);
            }
            return InteractionResult.FAIL;
        }
        // The precheck runs only for a server player; on the client this branch is skipped and
        // placement continues to super.place.
        if (ctx.getPlayer() instanceof ServerPlayer sp) {
            String refusal = TownMast.precheck(sp, sp.serverLevel(), ctx.getClickedPos());
            // A non-null result from precheck is the refusal text shown to the player.
            if (refusal != null) {
                TownMast.tell(sp, refusal, ChatFormatting.RED);
                return InteractionResult.FAIL;
            }
        }
        return super.place(ctx);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        super.appendHoverText(stack, ctx, lines, flag);
        lines.add(Component.literal("Pose-le dans un de tes claims :").withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("des habitants viennent animer ton village.").withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Banniere en seconde main = son apparence.").withStyle(ChatFormatting.DARK_GRAY));
        lines.add(Component.literal("Il faut un carre de 3x3 et " + MastPart.HEIGHT + " blocs de haut.")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /** Item prêt à poser portant un look donné ; vide si l'item n'est pas enregistré. */
    public static ItemStack create(int base, List<Bourg.BannerLayer> layers, int count) {
        // Returns EMPTY while mastItem() is still null, that is, before registration.
        if (MastBlocks.mastItem() == null) return ItemStack.EMPTY;
        // A count below 1 is raised to 1.
        ItemStack st = new ItemStack(MastBlocks.mastItem(), Math.max(1, count));
        CompoundTag look = new CompoundTag();
        BourgMastBlockEntity.writeLook(look, base, layers);
        final CompoundTag payload = look;
        // Stores the look as a nested compound under "ranks_mast", the key that lookTag reads.
        CustomData.update(DataComponents.CUSTOM_DATA, st, tag -> tag.put("ranks_mast", payload));
        return st;
    }

    /** Couleur de base portée par l'item — {@code -1} si l'item n'en porte pas. */
    public static int lookBase(ItemStack stack) {
        CompoundTag t = lookTag(stack);
        // -1 means no look is stored; a stored base outside 0..15 reads as 0.
        return (t != null && t.contains("base")) ? BourgMastBlockEntity.clampDye(t.getInt("base")) : -1;
    }

    public static List<Bourg.BannerLayer> lookLayers(ItemStack stack) {
        List<Bourg.BannerLayer> out = new ArrayList<>();
        // readLook accepts the null that lookTag returns, so a stack without a look gives an empty
        // list.
        BourgMastBlockEntity.readLook(lookTag(stack), out);
        return out;
    }

    private static CompoundTag lookTag(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        if (cd == null || !cd.contains("ranks_mast")) return null;
        CompoundTag root = cd.copyTag();
        // A "ranks_mast" entry that is not a compound also yields null.
        return root.contains("ranks_mast", CompoundTag.TAG_COMPOUND)
                ? root.getCompound("ranks_mast") : null;
    }
}
