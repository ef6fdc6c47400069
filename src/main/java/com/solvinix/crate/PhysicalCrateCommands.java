/*
 * Builds the operator-only "rank admin caisse" command tree, whose subcommands place a crate
 * block, remove one, list loaded crates, list type ids, and give a crate item. Placing and
 * removing aim with look, a ray cast from the player's eyes. When the ray finds nothing, they fall
 * back to the player's own block or to the nearest crate within 5 blocks. Crate types are looked
 * up by id through kind, which sends its own failure message, so callers just return 0 when it
 * gives null. Handlers return 1 or a count on success and 0 on failure as the Brigadier command
 * result.
 */
package com.solvinix.crate;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.solvinix.Ranks;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "ranks")
public final class PhysicalCrateCommands {

    private PhysicalCrateCommands() {
    }

    /**
     * Tab completion for the "type" argument: it offers every id from PhysicalCrateType.all() and
     * does not check the text already typed.
     */
    private static final SuggestionProvider<CommandSourceStack> KINDS =
            (ctx, b) -> {
                for (PhysicalCrateType t : PhysicalCrateType.all()) {
                    b.suggest(t.id());
                }
                return b.buildFuture();
            };

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent e) {
        // Passes the event's dispatcher to register, which can also be called directly with any
        // other dispatcher.
        register(e.getDispatcher());
    }

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // Permission level 2 is required on both the admin and caisse nodes, so lower sources can
        // neither see nor run any subcommand. Only poser and item take the single-word type
        // argument; retirer, liste and types take none.
        d.register(Commands.literal("rank")
                .then(Commands.literal("admin")
                        .requires(src -> src.hasPermission(2))
                        .then(Commands.literal("caisse")
                                .requires(src -> src.hasPermission(2))
                                .then(Commands.literal("poser")
                                        .then(Commands.argument("type", StringArgumentType.word())
                                                .suggests(KINDS).executes(PhysicalCrateCommands::place)))
                                .then(Commands.literal("retirer").executes(PhysicalCrateCommands::remove))
                                .then(Commands.literal("liste").executes(PhysicalCrateCommands::list))
                                .then(Commands.literal("types").executes(PhysicalCrateCommands::types))
                                .then(Commands.literal("item")
                                        .then(Commands.argument("type", StringArgumentType.word())
                                                .suggests(KINDS).executes(PhysicalCrateCommands::item))))));
    }

    /**
     * Reads the "type" argument and resolves it. For an unknown id it reports the failure,
     * pointing to the types subcommand, and returns null, so callers only need to return 0.
     */
    private static PhysicalCrateType kind(CommandContext<CommandSourceStack> ctx) {
        String id = StringArgumentType.getString(ctx, "type");
        PhysicalCrateType t = PhysicalCrateType.byId(id);
        if (t == null) {
            ctx.getSource().sendFailure(Component
                    .literal("Type de caisse inconnu : " + id + " (/rank admin caisse types)"));
        }
        return t;
    }

    private static int place(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // getPlayerOrException throws CommandSyntaxException for a non-player source such as the
        // console, so placing only works for a player.
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        PhysicalCrateType t = kind(ctx);
        if (t == null) {
            return 0;
        }

        ServerLevel level = p.serverLevel();
        // Chooses the target cell. If the ray hits a block within 6 blocks, that block is used
        // when it is replaceable; otherwise the neighbour on the face that was hit is used. For
        // example, aiming at the top face of solid ground at (10,64,5) gives (10,65,5). With no
        // hit, the player's own block position is used.
        BlockHitResult hit = look(p, 6.0);
        BlockPos pos;
        if (hit.getType() == HitResult.Type.BLOCK) {
            BlockPos at = hit.getBlockPos();
            pos = level.getBlockState(at).canBeReplaced() ? at : at.relative(hit.getDirection());
        } else {
            pos = p.blockPosition();
        }

        BlockState there = level.getBlockState(pos);
        // Checked again because the neighbour cell or the player's own cell can itself be
        // occupied; nothing is placed then.
        if (!there.canBeReplaced()) {
            ctx.getSource().sendFailure(Component.literal("Pas de place en " + pos.toShortString()
                    + " : vise un sol libre."));
            return 0;
        }

        // fromYRot gives the horizontal direction the player faces, and getOpposite turns the
        // crate's front toward the player. For example, a player facing north gets a crate with
        // FACING south.
        Direction front = Direction.fromYRot(p.getYRot()).getOpposite();
        level.setBlock(pos, PhysicalCrateBlocks.BLOCK.get().defaultBlockState()
                .setValue(PhysicalCrateBlock.FACING, front), Block.UPDATE_ALL);
        // The block entity exists only after setBlock, so the kind is set afterwards. If no
        // PhysicalCrateBlockEntity is found there, both tagging and the spacing check are skipped.
        if (level.getBlockEntity(pos) instanceof PhysicalCrateBlockEntity be) {
            be.setKind(t.id());
            PhysicalCrates.checkSpacing(p, be);
        }

        Ranks.LOGGER.info("[caisses] {} placed a physical {} crate at {} ({})",
                p.getName().getString(), t.id(), pos.toShortString(), level.dimension().location());
        // The true flag also broadcasts the message to other operators as admin feedback.
        ctx.getSource().sendSuccess(() -> Component.literal("Caisse posee : ")
                .withStyle(ChatFormatting.GREEN)
                .append(Component.literal(t.name()).withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" en " + pos.toShortString()).withStyle(ChatFormatting.GRAY)), true);
        return 1;
    }

    private static int remove(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        ServerLevel level = p.serverLevel();

        // The crate under the crosshair within 8 blocks wins. If the ray misses or hits something
        // else, the nearest crate within 5 blocks from PhysicalCrates.nearest is used instead.
        BlockHitResult hit = look(p, 8.0);
        PhysicalCrateBlockEntity target = null;
        if (hit.getType() == HitResult.Type.BLOCK
                && level.getBlockEntity(hit.getBlockPos()) instanceof PhysicalCrateBlockEntity be) {
            target = be;
        }
        if (target == null) {
            target = PhysicalCrates.nearest(p, null, 5.0);
        }
        if (target == null) {
            ctx.getSource().sendFailure(Component.literal("Aucune caisse visee ni a moins de 5 blocs."));
            return 0;
        }

        // Position and kind id are read before removeBlock, while the block entity still exists,
        // because the log and the message need them afterwards.
        BlockPos pos = target.getBlockPos();
        String id = target.kindId();
        level.removeBlock(pos, false);

        Ranks.LOGGER.info("[caisses] {} removed the physical {} crate at {} ({})",
                p.getName().getString(), id, pos.toShortString(), level.dimension().location());
        // A crate with an empty kind id gets no parenthesised id in the message.
        ctx.getSource().sendSuccess(() -> Component
                .literal("Caisse retiree en " + pos.toShortString()
                        + (id.isEmpty() ? "" : " (" + id + ")"))
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int list(CommandContext<CommandSourceStack> ctx) {
        // Only crates returned by serverCrates are listed. The result is 0 when there are none;
        // otherwise it is the number of crates listed.
        List<PhysicalCrateBlockEntity> all = PhysicalCrates.serverCrates();
        CommandSourceStack src = ctx.getSource();
        if (all.isEmpty()) {
            src.sendSuccess(() -> Component.literal("Aucune caisse physique chargee.")
                    .withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        src.sendSuccess(() -> Component.literal(all.size() + " caisse(s) physique(s) chargee(s) :")
                .withStyle(ChatFormatting.GOLD), false);
        for (PhysicalCrateBlockEntity be : all) {
            PhysicalCrateType t = be.kind();
            // A crate whose stored id matches no known type is still listed, showing its raw id.
            String name = t != null ? t.name() : "type inconnu '" + be.kindId() + "'";
            String where = be.getBlockPos().toShortString()
                    + " (" + be.getLevel().dimension().location() + ")";
            src.sendSuccess(() -> Component.literal("  • " + name + " ")
                    .withStyle(ChatFormatting.WHITE)
                    .append(Component.literal(where).withStyle(ChatFormatting.GRAY)), false);
        }
        return all.size();
    }

    private static int types(CommandContext<CommandSourceStack> ctx) {
        StringBuilder sb = new StringBuilder();
        for (PhysicalCrateType t : PhysicalCrateType.all()) {
            // The separator goes before every id except the first, so ids a, b and c produce "a,
            // b, c".
            sb.append(sb.isEmpty() ? "" : ", ").append(t.id());
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Types : ")
                .withStyle(ChatFormatting.GOLD)
                .append(Component.literal(sb.toString()).withStyle(ChatFormatting.WHITE)), false);
        return PhysicalCrateType.all().size();
    }

    private static int item(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        PhysicalCrateType t = kind(ctx);
        if (t == null) {
            return 0;
        }
        // Inventory.add returns false when the stack cannot be stored. The item is then not given
        // and the command returns 0.
        if (!p.getInventory().add(PhysicalCrateItem.create(t.id(), 1))) {
            ctx.getSource().sendFailure(Component.literal("Inventaire plein."));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Objet de caisse donne : " + t.name())
                .withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    /**
     * Casts a ray of reach blocks along the view direction; for example, 6.0 ends 6 blocks ahead
     * of the eyes. OUTLINE uses block outline shapes and Fluid.NONE ignores fluids, so water does
     * not stop the aim. A miss comes back as type MISS, which callers check.
     */
    private static BlockHitResult look(ServerPlayer p, double reach) {
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getViewVector(1.0F).scale(reach));
        return p.level().clip(new ClipContext(eye, end,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
    }
}
