/*
 * Staff-only war subcommands under "guerre": list wars, cancel one, play its scheduled battle now,
 * pull its deadline to now, or raise a village's war banner at once. Every command that takes a
 * war id goes through war(), so only an existing war still in state 0 is acted on. Changes are
 * written through TownDiplomacy, with saveNow after a cancel that flushed escrow and saveSoon
 * otherwise. Each success sends a gray reply to the sender and, except for listing, writes a line
 * to the log.
 */
package com.solvinix.town;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.solvinix.Ranks;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/** Commandes d'arbitre pour les guerres en cours. */
final class TownWarAdmin {
    private TownWarAdmin() {}
    private static final DiplomacyStore S = TownDiplomacy.STORE;

    /**
     * The id arguments have a minimum of 1, so Brigadier rejects 0 and negative ids before any
     * handler runs.
     */
    static LiteralArgumentBuilder<CommandSourceStack> command() {
        return Commands.literal("guerre")
                .then(Commands.literal("liste")
                        .executes(ctx -> list(ctx.getSource())))
                // Une guerre qui ne devrait pas avoir lieu : ses coffres sont
                // rendus aux deux camps, tout de suite.
                .then(Commands.literal("annuler")
                        .then(Commands.argument("guerre", IntegerArgumentType.integer(1))
                                .executes(ctx -> cancel(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "guerre")))))
                // Joue tout de suite la bataille programmee.
                .then(Commands.literal("jouer")
                        .then(Commands.argument("guerre", IntegerArgumentType.integer(1))
                                .executes(ctx -> play(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "guerre")))))
                .then(Commands.literal("echeance")
                        .then(Commands.argument("guerre", IntegerArgumentType.integer(1))
                                .executes(ctx -> deadline(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "guerre")))))
                // La banniere s'active d'une seconde a l'autre.
                .then(Commands.literal("banniere")
                        .then(Commands.argument("village", IntegerArgumentType.integer(1))
                                .executes(ctx -> banner(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "village")))));
    }

    private static void say(CommandSourceStack src, String text) {
        src.sendSuccess(() -> Component.literal(text).withStyle(ChatFormatting.GRAY), false);
    }

    private static int list(CommandSourceStack src) {
        long now = System.currentTimeMillis();
        int n = 0;
        // At most 20 wars are printed. n is still increased on the check that breaks, so with more
        // than 20 wars it ends at 21, which only matters for the n == 0 test below.
        for (DiplomacyStore.War w : S.wars) {
            if (n++ >= 20) break;
            DiplomacyStore.Battle next = WarCampaign.planned(w);
            // Each line shows the id, title, score (attacker wins, then defender wins) and stakes.
            // An active war (state 0) also shows the time left to its deadline and, if
            // WarCampaign.planned gives one, when the next battle is. Any other state prints
            // "finie".
            say(src, "#" + w.id + " " + TownWarText.title(w) + " " + w.winsA + "-" + w.winsD
                    + (w.state == 0
                        ? ", fin dans " + WarCampaign.days(w.deadline - now)
                          + (next != null ? ", bataille " + TownWarText.when(next.at) : "")
                        : ", finie")
                    + " · " + WarStakes.line(WarStakes.totals(w.escrow)));
        }
        int live = 0;
        // Declarations are counted separately, and only those WarCampaign.live accepts.
        for (DiplomacyStore.Declaration d : S.declarations) if (WarCampaign.live(d)) live++;
        say(src, n == 0 ? "Aucune guerre. " + live + " declaration(s) en attente."
                : live + " declaration(s) en attente.");
        return 1;
    }

    /**
     * Returns the war only if it exists and is in state 0; otherwise it sends the failure message
     * and returns null, which callers turn into a 0 result.
     */
    private static DiplomacyStore.War war(CommandSourceStack src, int id) {
        DiplomacyStore.War w = S.war(id);
        if (w == null || w.state != 0)
            src.sendFailure(Component.literal("Guerre inconnue ou finie."));
        return w != null && w.state == 0 ? w : null;
    }

    private static int cancel(CommandSourceStack src, int id) {
        DiplomacyStore.War w = war(src, id);
        if (w == null) return 0;
        // The war is ended with outcome code 6 and a reason text. If WarEscrow.flush() reports a
        // change, the diplomacy store is saved at once instead of being left for a later save.
        TownWars.endWar(w, (byte) 6, System.currentTimeMillis(),
                "annulee par le staff");
        if (WarEscrow.flush()) TownDiplomacy.saveNow();
        Ranks.LOGGER.info("[guerre] staff {} cancelled war #{} (full refund)",
                src.getTextName(), id);
        say(src, "Guerre #" + id + " annulee, coffre rendu a chacun.");
        return 1;
    }

    private static int play(CommandSourceStack src, int id) {
        DiplomacyStore.War w = war(src, id);
        if (w == null) return 0;
        // playNow returning false means the war has no scheduled battle, so nothing changed and
        // the command fails. On success the reply reads winsA and winsD after the battle.
        if (!TownWars.playNow(w, System.currentTimeMillis())) {
            src.sendFailure(Component.literal("Aucune bataille programmee."));
            return 0;
        }
        Ranks.LOGGER.info("[guerre] staff {} played the battle of war #{} now",
                src.getTextName(), id);
        say(src, "Bataille jouee (au temps) : " + w.winsA + "-" + w.winsD + ".");
        return 1;
    }

    private static int deadline(CommandSourceStack src, int id) {
        DiplomacyStore.War w = war(src, id);
        if (w == null) return 0;
        // This only moves the deadline and cancels pending battles; the war is not ended here,
        // which is why the reply promises an effect within 20 seconds.
        w.deadline = System.currentTimeMillis();
        // Les batailles en attente (etats 1 et 2) passent a l'etat 6.
        for (DiplomacyStore.Battle b : w.battles)
            if (b.state == 1 || b.state == 2)
                b.state = 6;
        TownDiplomacy.saveSoon();
        Ranks.LOGGER.info("[guerre] staff {} moved the deadline of war #{} to now",
                src.getTextName(), id);
        say(src, "Echeance de la guerre #" + id + " : maintenant (effet sous 20 s).");
        return 1;
    }

    private static int banner(CommandSourceStack src, int bourgId) {
        Bourg b = TownDiplomacy.bourg(bourgId);
        java.util.UUID o = TownDiplomacy.owner(b);
        if (o == null) { src.sendFailure(Component.literal("Village de joueur inconnu.")); return 0; }
        DiplomacyStore.Banner bn = S.banner(o);
        // If the owner has no banner record yet, one is created. The record is then put straight
        // into state 2 (raised), skipping the rising phase, and changeAt 0 stops any timed change.
        if (bn == null) { bn = new DiplomacyStore.Banner(); bn.owner = o; S.banners.add(bn); }
        bn.state = 2;
        bn.since = System.currentTimeMillis();
        bn.changeAt = 0;
        bn.bourg = b.id;
        TownDiplomacy.saveSoon();
        Ranks.LOGGER.info("[guerre] staff {} raised the war banner of {} at once",
                src.getTextName(), b.name);
        say(src, "Banniere de guerre de " + b.name + " levee tout de suite (test).");
        return 1;
    }
}
