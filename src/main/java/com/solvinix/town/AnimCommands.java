/*
 * Builds the Brigadier subtree for staff management of animation posts and runs each subcommand
 * against AnimPostRegistry in the caller's current dimension. Every handler first calls staff(),
 * which returns null after it has already sent a failure, and the handler then returns 0. Radius
 * filters use the squared horizontal distance from d2, so height is ignored. Bulk removal takes
 * two calls. retirer counts the posts and stores the radius, centre, deadline and dimension for
 * the player in PENDING and PENDING_DIM. confirmer then takes that entry, checks it again, removes
 * the matching posts and calls AnimNet.resyncDimension on the level.
 */
package com.solvinix.town;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.solvinix.network.town.anim.AnimNet;
import com.solvinix.town.anim.AnimPostHooks;
import com.solvinix.town.anim.AnimPostItem;
import com.solvinix.town.anim.AnimPresets;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** {@code /rank admin animation ...} — manage the placed posts. Removing several posts
 *  at once takes two steps (preview then {@code confirmer}). */
public final class AnimCommands {
    /**
     * Caps the number of lines liste prints. The header and the returned count still cover every
     * post found, and the rest is summed up in one "... et N autres" line.
     */
    private static final int LIST_MAX = 30;
    /**
     * 600 ticks, which is the 30 s named in the confirm messages at 20 ticks per second. It is
     * added to TownService.now() to get the deadline stored in PENDING.
     */
    private static final long CONFIRM_TICKS = 30 * 20L;

    private AnimCommands() {}

    /** Pending bulk removal per player: radius, centre x, centre z, deadline tick. */
    private static final Map<UUID, long[]> PENDING = new HashMap<>();

    /** The dimension each pending bulk was prepared in, to refuse a confirmation made
     *  after changing dimension. */
    private static final Map<UUID, String> PENDING_DIM = new HashMap<>();

    /**
     * Brigadier enforces the argument ranges before any handler runs. A given count is 1 to 64.
     * The liste radius goes up to 100000 and is 64 when omitted. The retirer and hauteur radius
     * goes up to 4096. monte is 1 to 24 and descend is 1 to 16, and heights receives -1 when
     * descend is left out. The long cle arguments are the post keys that liste writes into its
     * click buttons.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("animation")
                .then(Commands.literal("donner")
                        .then(Commands.argument("preset", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(AnimPresets.ALL, b))
                                .executes(ctx -> give(ctx.getSource(), StringArgumentType.getString(ctx, "preset"), 1))
                                .then(Commands.argument("n", IntegerArgumentType.integer(1, 64))
                                        .executes(ctx -> give(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "preset"),
                                                IntegerArgumentType.getInteger(ctx, "n"))))))
                .then(Commands.literal("liste")
                        .executes(ctx -> list(ctx.getSource(), 64))
                        .then(Commands.argument("rayon", IntegerArgumentType.integer(1, 100000))
                                .executes(ctx -> list(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "rayon")))))
                .then(Commands.literal("retirer")
                        .then(Commands.argument("rayon", IntegerArgumentType.integer(1, 4096))
                                .executes(ctx -> removeAsk(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "rayon")))))
                .then(Commands.literal("confirmer")
                        .executes(ctx -> removeConfirm(ctx.getSource())))
                .then(Commands.literal("hauteur")
                        .then(Commands.argument("rayon", IntegerArgumentType.integer(1, 4096))
                                .then(Commands.argument("monte", IntegerArgumentType.integer(1, 24))
                                        .executes(ctx -> heights(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "rayon"),
                                                IntegerArgumentType.getInteger(ctx, "monte"), -1))
                                        .then(Commands.argument("descend", IntegerArgumentType.integer(1, 16))
                                                .executes(ctx -> heights(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "rayon"),
                                                        IntegerArgumentType.getInteger(ctx, "monte"),
                                                        IntegerArgumentType.getInteger(ctx, "descend")))))))
                // Re-run detection on the whole dimension (loaded chunks only).
                .then(Commands.literal("detecter")
                        .executes(ctx -> detectAll(ctx.getSource())))
                // Open a post's settings.
                .then(Commands.literal("regler")
                        .then(Commands.argument("cle", LongArgumentType.longArg())
                                .executes(ctx -> settings(ctx.getSource(), LongArgumentType.getLong(ctx, "cle")))))
                // Teleport to a post.
                .then(Commands.literal("tp")
                        .then(Commands.argument("cle", LongArgumentType.longArg())
                                .executes(ctx -> tp(ctx.getSource(), LongArgumentType.getLong(ctx, "cle")))))
                // Remove one precise post (the key comes from liste).
                .then(Commands.literal("retirer1")
                        .then(Commands.argument("cle", LongArgumentType.longArg())
                                .executes(ctx -> removeOne(ctx.getSource(), LongArgumentType.getLong(ctx, "cle")))));
    }

    /**
     * Resolves the caller as a player, which throws for non-player sources, and then checks
     * AnimPostHooks.staffDefault. It returns null instead of throwing, so every handler can bail
     * out with 0 once the failure message has been sent.
     */
    private static ServerPlayer staff(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        if (!AnimPostHooks.staffDefault(p)) {
            src.sendFailure(net.minecraft.network.chat.Component.literal("Reserve au staff."));
            return null;
        }
        return p;
    }

    /** {@code donner}: post blocks for the preset's job into the caller's inventory
     *  (dropped if it is full). An unknown preset falls back to population. */
    private static int give(CommandSourceStack src, String preset, int n) throws CommandSyntaxException {
        ServerPlayer p = staff(src);
        if (p == null) return 0;
        // The reply below compares id with the raw preset, and that comparison is the only way it
        // detects that normalize substituted a different id.
        String id = AnimPresets.normalize(preset);
        ItemStack st = AnimPostItem.create(id, n);
        // An empty stack means the post item could not be built, which is reported as not
        // registered. Nothing is given and the command returns 0.
        if (st.isEmpty()) {
            src.sendFailure(net.minecraft.network.chat.Component.literal(
                    "Le bloc de poste d'animation n'est pas enregistre."));
            return 0;
        }
        // When the inventory does not accept the stack, the stack is dropped at the player rather
        // than discarded.
        if (!p.getInventory().add(st)) p.drop(st, false);
        String title = com.solvinix.town.sim.AnimRules.job(id).title();
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                        "" + n + " poste" + (n > 1 ? "s" : "") + " d'animation « " + title
                                + " » donne" + (n > 1 ? "s" : "") + (id.equals(preset) ? "" : " (preset inconnu : population)"))
                .withStyle(net.minecraft.ChatFormatting.GREEN), false);
        // Returns the requested count, whether the items went into the inventory or were dropped.
        return n;
    }

    /** {@code liste}: the posts near the caller (the dimension is implicit: you are in
     *  it). One line per post, kind included, so you know what you are clicking. */
    private static int list(CommandSourceStack src, int radius) throws CommandSyntaxException {
        ServerPlayer p = staff(src);
        if (p == null) return 0;
        // Only the registry list for the caller's current dimension is scanned, so posts in other
        // dimensions never appear even at nearby coordinates.
        String dim = p.serverLevel().dimension().location().toString();
        java.util.List<AnimPost> near = new java.util.ArrayList<>();
        // The radius is squared in long arithmetic and compared with d2, which avoids a square
        // root per post. The radius can reach 100000, and its square of 10^10 would not fit in an
        // int.
        long r2 = (long) radius * radius;
        for (AnimPost a : AnimPostRegistry.of(dim)) {
            if (d2(p, a) <= r2) near.add(a);
        }
        // Sorts nearest first, so the LIST_MAX cut below keeps the closest posts. The comparator
        // recomputes d2 on every comparison.
        near.sort(Comparator.comparingLong(a -> d2(p, a)));
        // The empty reply also prints AnimPostRegistry.total(), so staff can tell an empty area
        // from an empty server.
        if (near.isEmpty()) {
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                    "Aucun poste d'animation a " + radius + " blocs (" + AnimPostRegistry.total() + " sur le serveur).")
                    .withStyle(net.minecraft.ChatFormatting.GRAY), false);
            return 0;
        }
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "Postes d'animation a " + radius + " blocs : " + near.size())
                .withStyle(net.minecraft.ChatFormatting.GOLD), false);
        for (int i = 0; i < Math.min(near.size(), LIST_MAX); i++) {
            AnimPost a = near.get(i);
            com.solvinix.town.sim.AnimSheet s = a.sheet;
            // Without a label, the job title alone names the line. With a label such as "Nord",
            // the line reads "Nord (job title)".
            String name = a.label.isEmpty()
                    ? com.solvinix.town.sim.AnimRules.jobOf(s).title()
                    : a.label + " (" + com.solvinix.town.sim.AnimRules.jobOf(s).title() + ")";
            // The distance shown is the truncated square root of the same horizontal d2, so a post
            // 3 blocks east and 4 north shows as 5 m. Disabled posts are greyed out and tagged.
            net.minecraft.network.chat.MutableComponent line = net.minecraft.network.chat.Component.literal(
                    " " + name + " x" + s.figures() + "  "
                            + s.x + " " + s.y + " " + s.z + "  " + (int) Math.sqrt(d2(p, a)) + " m"
                            + (s.enabled() ? "" : " [desactive]") + " ")
                    .withStyle(s.enabled() ? net.minecraft.ChatFormatting.WHITE
                            : net.minecraft.ChatFormatting.DARK_GRAY);
            // Each button embeds this post's key in a ready-made command, so a click runs regler,
            // tp or retirer1 for exactly this post. Those handlers look the key up again in the
            // clicker's current dimension.
            line.append(button("[Regler]",
                    "/rank admin animation regler " + a.key(),
                    "Ouvrir ses reglages",
                    net.minecraft.ChatFormatting.AQUA));
            line.append(net.minecraft.network.chat.Component.literal(" "));
            line.append(button("[TP]", "/rank admin animation tp " + a.key(),
                    "Se teleporter au poste",
                    net.minecraft.ChatFormatting.YELLOW));
            line.append(net.minecraft.network.chat.Component.literal(" "));
            line.append(button("[Retirer]",
                    "/rank admin animation retirer1 " + a.key(),
                    "Retirer ce poste (le bloc disparait)",
                    net.minecraft.ChatFormatting.RED));
            src.sendSuccess(() -> line, false);
        }
        if (near.size() > LIST_MAX) {
            src.sendSuccess(() -> net.minecraft.network.chat.Component
                    .literal(" ... et " + (near.size() - LIST_MAX) + " autres")
                    .withStyle(net.minecraft.ChatFormatting.GRAY), false);
        }
        // The result is the full match count, not the number of lines printed.
        return near.size();
    }

    /**
     * Builds a chat fragment that runs cmd when clicked and shows hover as a tooltip. The command
     * is sent as the clicking player, so it still passes through the staff check.
     */
    private static net.minecraft.network.chat.MutableComponent button(String text, String cmd, String hover,
                                                                      net.minecraft.ChatFormatting c) {
        return net.minecraft.network.chat.Component.literal(text).withStyle(
                net.minecraft.network.chat.Style.EMPTY.withColor(c)
                        .withClickEvent(new net.minecraft.network.chat.ClickEvent(
                                net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, cmd))
                        .withHoverEvent(new net.minecraft.network.chat.HoverEvent(
                                net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT,
                                net.minecraft.network.chat.Component.literal(hover))));
    }

    /**
     * Squared horizontal distance between the block the player stands in and the post. Example: a
     * player at x 10.7, z -3.2 floors to 10 and -4. A post at x 13, z 0 then gives dx -3, dz -4
     * and a result of 25, which is inside a radius of 5.
     */
    private static long d2(ServerPlayer p, AnimPost a) {
        long dx = (long) Math.floor(p.getX()) - a.sheet.x;
        long dz = (long) Math.floor(p.getZ()) - a.sheet.z;
        return dx * dx + dz * dz;
    }

    /** Find a post in the caller's dimension by key, so a settings command pasted from
     *  one dimension never opens a foreign post. */
    private static AnimPost post(CommandSourceStack src, ServerPlayer p, long key) {
        // A key that exists only in another dimension yields null here. The failure is sent before
        // returning, so callers only need to return 0.
        AnimPost a = AnimPostRegistry.find(
                p.serverLevel().dimension().location().toString(), key);
        if (a == null) {
            src.sendFailure(net.minecraft.network.chat.Component.literal(
                    "Poste introuvable dans cette dimension."));
        }
        return a;
    }

    /** {@code regler}: open the post's settings screen for the caller (staff), with a
     *  token for this opening. */
    private static int settings(CommandSourceStack src, long key) throws CommandSyntaxException {
        ServerPlayer p = staff(src);
        if (p == null) return 0;
        AnimPost a = post(src, p, key);
        if (a == null) return 0;
        // BlockPos.of(key) turns the packed key back into the post's block position. The token is
        // computed from the player and the key and passed to open together with the level.
        AnimPostRegistry.open(p, p.serverLevel(), net.minecraft.core.BlockPos.of(key),
                AnimPostRegistry.token(p, key), false);
        return 1;
    }

    /** {@code tp}: move the caller to the post (staff), just above the post block. */
    private static int tp(CommandSourceStack src, long key) throws CommandSyntaxException {
        ServerPlayer p = staff(src);
        if (p == null) return 0;
        AnimPost a = post(src, p, key);
        if (a == null) return 0;
        // Lands on the centre of the block column, one block above the post, and keeps the
        // player's current yaw and pitch.
        p.teleportTo(p.serverLevel(), a.sheet.x + 0.5, a.sheet.y + 1, a.sheet.z + 0.5,
                p.getYRot(), p.getXRot());
        return 1;
    }

    /** {@code retirer1}: remove ONE precise post by key (staff), block included. */
    private static int removeOne(CommandSourceStack src, long key) throws CommandSyntaxException {
        ServerPlayer p = staff(src);
        if (p == null) return 0;
        AnimPost a = post(src, p, key);
        if (a == null) return 0;
        // The reason string passed on to AnimPostRegistry.removeWithBlock names the staff member.
        drop(p.serverLevel(), a, "retire par " + p.getGameProfile().getName());
        // The true flag lets this message reach other operators and the log, unlike the
        // informational replies, which pass false.
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("Poste retire.")
                .withStyle(net.minecraft.ChatFormatting.GREEN), true);
        return 1;
    }

    /** Shared by the bulk confirmation and the single removal: removes the post
     *  together with its block. */
    private static void drop(net.minecraft.server.level.ServerLevel level, AnimPost a, String why) {
        // Both removal paths go through this one registry call; only their reason text differs.
        AnimPostRegistry.removeWithBlock(level, a, why);
    }

    /** {@code retirer}: preview how many posts sit within the radius, then force the
     *  {@code confirmer} step (the operation is bulk). */
    private static int removeAsk(CommandSourceStack src, int radius) throws CommandSyntaxException {
        ServerPlayer p = staff(src);
        if (p == null) return 0;
        String dim = p.serverLevel().dimension().location().toString();
        // Uses the same squared-distance test that confirmer applies, centred on the caller's
        // current position.
        long r2 = (long) radius * radius;
        int n = 0;
        for (AnimPost a : AnimPostRegistry.of(dim)) {
            if (d2(p, a) <= r2) n++;
        }
        // No pending entry is written when nothing matches, and an entry left by an earlier
        // retirer stays as it was.
        if (n == 0) {
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                    "Aucun poste d'animation a " + radius + " blocs.")
                    .withStyle(net.minecraft.ChatFormatting.GRAY), false);
            return 0;
        }
        // Remember the radius and centre for the confirmation (the player may move meanwhile).
        PENDING.put(p.getUUID(), new long[]{radius, (long) Math.floor(p.getX()), (long) Math.floor(p.getZ()),
                TownService.now() + CONFIRM_TICKS});
        // A new retirer overwrites both entries for the player, so only the latest preview can be
        // confirmed. The array holds the radius, floored x, floored z and the deadline at indices
        // 0 to 3.
        PENDING_DIM.put(p.getUUID(), dim);
        // Copies n into an effectively final local so the message lambda can capture it.
        int count = n;
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                        "" + count + " poste" + (count > 1 ? "s" : "") + " d'animation a " + radius
                                + " blocs seront retires. ")
                .withStyle(net.minecraft.ChatFormatting.GOLD)
                .append(button("[Confirmer]", "/rank admin animation confirmer", "Retirer ces postes (30 s)",
                        net.minecraft.ChatFormatting.RED)), false);
        return count;
    }

    /** {@code confirmer}: run the bulk removal prepared by {@code retirer}, if it is
     *  still fresh and the caller is in the same dimension. */
    private static int removeConfirm(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = staff(src);
        if (p == null) return 0;
        // Both entries are removed before any check. A confirmation that fails on expiry or
        // dimension therefore still uses up the pending removal, and retirer has to be run again.
        long[] pend = PENDING.remove(p.getUUID());
        String dim = PENDING_DIM.remove(p.getUUID());
        var level = p.serverLevel();
        // The deadline is inclusive, so a confirmation on exactly the stored tick still passes.
        // The stored dimension is compared with the dimension the caller is in now.
        if (pend == null || dim == null || pend[3] < TownService.now()
                || !dim.equals(level.dimension().location().toString())) {
            src.sendFailure(net.minecraft.network.chat.Component.literal(
                    "Rien a confirmer (ou plus de 30 s)."));
            return 0;
        }
        // The radius is capped at 4096 by its argument, so its square fits easily. Posts are
        // matched around the stored centre, not around where the player stands now.
        long r2 = pend[0] * pend[0];
        int n = 0;
        for (AnimPost a : AnimPostRegistry.of(dim)) {
            long dx = pend[1] - a.sheet.x;
            long dz = pend[2] - a.sheet.z;
            if (dx * dx + dz * dz > r2) continue;
            drop(level, a, "retrait groupe par " + p.getGameProfile().getName());
            n++;
        }
        // Called once after the whole loop, even when no post was removed.
        AnimNet.resyncDimension(level);
        int n2 = n;
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                        "" + n2 + " poste" + (n2 > 1 ? "s" : "") + " d'animation retire"
                                + (n2 > 1 ? "s" : "") + ".")
                .withStyle(net.minecraft.ChatFormatting.GREEN), true);
        return n;
    }

    /** {@code hauteur}: set the working-height window of every post within the radius
     *  of the caller; detection is then re-run on loaded chunks. Returns how many posts
     *  were updated. */
    private static int heights(CommandSourceStack src, int radius, int up, int down)
            throws CommandSyntaxException {
        ServerPlayer p = staff(src);
        if (p == null) return 0;
        var level = p.serverLevel();
        String dim = level.dimension().location().toString();
        // setHeights does the filtering and the update around the caller's floored position and
        // returns how many posts it changed. A result of 0 covers both an empty area and posts
        // that already had these values.
        int n = AnimPostRegistry.setHeights(level, dim,
                (long) Math.floor(p.getX()), (long) Math.floor(p.getZ()), radius, up, down);
        // Only the message treats the top of each range as no limit: up 24 and down 16 show as
        // "sans limite". A down of -1, meaning descend was omitted, adds no descend part at all.
        String monte = up >= 24 ? "sans limite" : "+" + up;
        String descend = down < 0 ? ""
                : ", descend " + (down >= 16 ? "sans limite" : "-" + down);
        if (n == 0) {
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                    "Aucun poste a changer a " + radius
                            + " blocs (deja regles ou aucun poste).")
                    .withStyle(net.minecraft.ChatFormatting.GRAY), false);
            return 0;
        }
        // Logs the staff name and the raw values, including -1 for an omitted descend.
        com.solvinix.Ranks.LOGGER.info("[anim] {} set the height window of {} posts within {} blocks: up {} down {}",
                p.getGameProfile().getName(), n, radius, up, down);
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                        "" + n + " poste" + (n > 1 ? "s" : "") + " d'animation a " + radius
                                + " blocs : monte " + monte + descend + ". Detection relancee.")
                .withStyle(net.minecraft.ChatFormatting.GREEN), true);
        return n;
    }

    /** {@code detecter}: re-run detection for every post of the dimension (the loaded
     *  chunks only). */
    private static int detectAll(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = staff(src);
        if (p == null) return 0;
        java.util.List<AnimPost> all = AnimPostRegistry.of(
                p.serverLevel().dimension().location().toString());
        // Each post of the current dimension is handed to AnimDetect.queue. The reply and the
        // return value count queued posts, not finished detections.
        for (AnimPost a : all) AnimDetect.queue(a);
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "" + all.size() + " poste" + (all.size() > 1 ? "s" : "")
                        + " a redetecter (zones chargees seulement).")
                .withStyle(net.minecraft.ChatFormatting.GREEN), false);
        return all.size();
    }
}
