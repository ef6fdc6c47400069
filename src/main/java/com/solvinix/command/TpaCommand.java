package com.solvinix.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.solvinix.events.TravelService;
import com.solvinix.moderation.VanishService;
import com.solvinix.social.SocialToasts;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Demandes de teleportation entre joueurs.
 *   • /tpahere <joueur> → j'invite le joueur A MOI
 *   • /tpa <joueur>     → je demande a aller A LUI
 *   • /tpaccept  /tpdeny (cliquables dans le message recu — c'est le flow normal)
 *
 * ────────────────────────────────────────────────────────────────────────────
 * /tpa et /tpahere sont DESACTIVES tant que PLAYER_REQUESTS vaut false.
 * Chaque demande est validee par le joueur cible uniquement.
 * ────────────────────────────────────────────────────────────────────────────
 */
public class TpaCommand {
    /** Flag global. {@code false} = /tpa et /tpahere désactivés (le code reste). */
    public static final boolean PLAYER_REQUESTS = false;

    public static final String DISABLED = "Les demandes de teleportation sont desactivees.";

    /**
     * The "60s" texts in send() are hard-coded and must change together with this value.
     */
    private static final long EXPIRE_MS = 60_000;   // une demande expire apres 60 s
    /**
     * The cooldown is per sender, across all targets, and is tracked in lastSent.
     */
    private static final long COOLDOWN_MS = 5_000;  // anti-spam : 5 s entre demandes

    /**
     * expiresAt is an absolute System.currentTimeMillis() time. When here is true, the target
     * moves to the sender. pending is keyed by target, so a new request to the same target
     * silently replaces one from another sender.
     */
    private record Request(UUID from, boolean here, long expiresAt) {}

    /** Demande de teleportation en attente : cible UUID → request (une a la fois). */
    private static final Map<UUID, Request> pending = new ConcurrentHashMap<>();
    /** Dernier envoi de chaque demandeur (anti-spam). Nettoye a la deconnexion et au-dela de 512 entrees. */
    private static final Map<UUID, Long> lastSent = new ConcurrentHashMap<>();

    /**
     * The caller and, for a player caller, anyone hidden from them by VanishService are excluded.
     * The console sees every other player.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_ONLINE = (ctx, builder) -> {
        Set<String> names = new LinkedHashSet<>();
        ServerPlayer viewer = ctx.getSource().getEntity() instanceof ServerPlayer p ? p : null;
        String self = viewer != null ? viewer.getName().getString() : "";
        for (ServerPlayer player : ctx.getSource().getServer().getPlayerList().getPlayers()) {
            if (player.getName().getString().equals(self)) continue;          // pas soi-meme
            if (viewer == null || VanishService.visibleTo(viewer, player.getUUID())) {
                names.add(player.getName().getString());                      // pas vanish
            }
        }
        return SharedSuggestionProvider.suggest(names, builder);
    };

    /**
     * The constant false in requires hides /tpa and /tpahere from the client and rejects them at
     * parse time. /tpaccept and /tpdeny stay registered because send() itself never checks
     * PLAYER_REQUESTS.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("tpa")
                .requires(src -> PLAYER_REQUESTS)   // invisible + refusee tant que le flag vaut false
                .then(Commands.argument("joueur", StringArgumentType.word())
                        .suggests(SUGGEST_ONLINE)
                        .executes(ctx -> request(ctx,
                                StringArgumentType.getString(ctx, "joueur"), false))));

        dispatcher.register(Commands.literal("tpahere")
                .requires(src -> PLAYER_REQUESTS)   // invisible + refusee tant que le flag vaut false
                .then(Commands.argument("joueur", StringArgumentType.word())
                        .suggests(SUGGEST_ONLINE)
                        .executes(ctx -> request(ctx,
                                StringArgumentType.getString(ctx, "joueur"), true))));

        dispatcher.register(Commands.literal("tpaccept")
                .executes(ctx -> answer(ctx, true)));

        dispatcher.register(Commands.literal("tpdeny")
                .executes(ctx -> answer(ctx, false)));
    }

    private static int request(CommandContext<CommandSourceStack> ctx, String targetName, boolean here) {
        ServerPlayer from = asPlayer(ctx);
        if (from == null) return 0;
        // The name lookup may return null. precheck turns that into the "introuvable" message.
        ServerPlayer target = ctx.getSource().getServer().getPlayerList().getPlayerByName(targetName);
        String err = send(from, target, targetName, here, false);
        if (err != null) { fail(from, err); return 0; }
        return 1;
    }

    // =================================================================================
    //  API publique : utilisee par la commande et par les menus.
    // =================================================================================

    /** Demande en attente aupres d'une cible. */
    public record Pending(boolean here, long remainingMs) {}

    /** Renvoie la demande {@code from} -> {@code target} si elle est encore en attente. */
    public static Pending pendingFrom(UUID from, UUID target) {
        Request r = pending.get(target);
        // Only the most recent request to this target is kept, so an older request from another
        // sender is gone.
        if (r == null || !r.from().equals(from)) return null;
        long left = r.expiresAt() - System.currentTimeMillis();
        // An expired request can still sit in the map until it is answered, replaced or cleared.
        // It counts as absent here.
        return left > 0 ? new Pending(r.here(), left) : null;
    }

    /** Validation commune (soi-meme, joueur introuvable/vanish, anti-spam). Chaine d'erreur ou null. */
    public static String precheck(ServerPlayer from, ServerPlayer target, String targetName, boolean here) {
        if (from == null) return "Commande joueur uniquement.";
        // A vanished target gets the same message as an offline one, so a failed request does not
        // reveal them.
        if (target == null || target.hasDisconnected()
                || !VanishService.visibleTo(from, target.getUUID())) {
            return "Joueur introuvable : " + targetName;
        }
        if (target.getUUID().equals(from.getUUID())) return "Pas de demande a toi-meme !";
        Long last = lastSent.get(from.getUUID());
        // For example, a request sent 1 200 ms ago gives wait = 3 800, shown as (3 800 + 999) /
        // 1000 = 4 s.
        long wait = last == null ? 0 : COOLDOWN_MS - (System.currentTimeMillis() - last);
        if (wait > 0) return "Patiente " + Math.max(1, (wait + 999) / 1000) + " s avant une autre demande.";
        return null;
    }

    /**
     * Envoie une vraie demande de TP et notifie la cible (message + boutons cliquables
     * + son).
     *
     * @param here  true = l'autre joueur vient A MOI (tpahere) ; false = j'y vais (tpa)
     * @param viaMenu si true : confirmation par toast au lieu du message chat
     * @return chaine d'erreur, ou {@code null} si la demande est partie
     */
    public static String send(ServerPlayer from, ServerPlayer target, String targetName,
                              boolean here, boolean viaMenu) {
        String err = precheck(from, target, targetName, here);
        if (err != null) return err;
        // precheck runs first, so a repeat within 5 s hits the cooldown message. The duplicate
        // message shows only after that. A request in the other direction is not a duplicate and
        // replaces the old one.
        Pending dup = pendingFrom(from.getUUID(), target.getUUID());
        if (dup != null && dup.here() == here) {
            // The value is rounded down and floored at 1, so 800 ms left shows "1 s", never "0 s".
            return "Demande en attente (" + Math.max(1, dup.remainingMs() / 1000) + " s restantes).";
        }
        long now = System.currentTimeMillis();
        // The timestamp is written only after every check passes, so a rejected attempt never
        // restarts the cooldown.
        lastSent.put(from.getUUID(), now);
        // Pruning runs only past 512 entries. It drops only stamps older than COOLDOWN_MS, which
        // no longer affect precheck.
        if (lastSent.size() > 512) lastSent.values().removeIf(t -> now - t > COOLDOWN_MS);
        pending.put(target.getUUID(), new Request(from.getUUID(), here, now + EXPIRE_MS));

        // Message d'invitation chez la cible, avec boutons cliquables.
        String ask = here ? " souhaite te teleporter A LUI." : " souhaite se teleporter A TOI.";
        // An empty line separates the invitation from the surrounding chat.
        target.sendSystemMessage(Component.empty());
        target.sendSystemMessage(prefix()
                .append(Component.literal(from.getName().getString())
                        .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
                .append(Component.literal(ask).withStyle(ChatFormatting.YELLOW)));
        target.sendSystemMessage(Component.literal("   ")
                .append(Component.literal("[\u2714 Accepter]").withStyle(s -> s
                        .withColor(ChatFormatting.GREEN).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tpaccept"))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.literal("Accepter la teleportation").withStyle(ChatFormatting.GREEN)))))
                .append(Component.literal("   "))
                .append(Component.literal("[\u2718 Refuser]").withStyle(s -> s
                        .withColor(ChatFormatting.RED).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tpdeny"))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.literal("Refuser la demande").withStyle(ChatFormatting.RED)))))
                .append(Component.literal("   (expire dans 60s)").withStyle(ChatFormatting.DARK_GRAY)));
        target.playNotifySound(SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.RECORDS, 0.9f, 1.6f);

        // Confirmation chez l'expediteur.
        if (viaMenu) {
            SocialToasts.show(from, here ? "\u2190" : "\u2192",
                    "TP demande a " + target.getName().getString(),
                    here ? "Il/elle viendra a toi \u00b7 expire dans 60 s"
                            : "Tu iras a lui/elle \u00b7 expire dans 60 s",
                    0x8FD3FF, true);
        } else {
            from.sendSystemMessage(prefix()
                    .append(Component.literal("Demande envoyee a ").withStyle(ChatFormatting.GREEN))
                    .append(Component.literal(target.getName().getString())
                            .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
                    .append(Component.literal(here ? " (il/elle viendra a toi)" : " (tu iras a lui/elle)")
                            .withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(" \u2014 expire dans 60s.").withStyle(ChatFormatting.DARK_GRAY)));
        }
        return null;
    }

    private static int answer(CommandContext<CommandSourceStack> ctx, boolean accept) {
        ServerPlayer target = asPlayer(ctx);
        if (target == null) return 0;
        // The request is removed before any check, so it is used up by one answer even when it
        // turns out to be expired or the sender is offline.
        Request req = pending.remove(target.getUUID());
        if (req == null) {
            fail(target, "Aucune demande de teleportation en attente.");
            return 0;
        }
        ServerPlayer from = ctx.getSource().getServer().getPlayerList().getPlayer(req.from());
        // Expiry is checked before the offline check, so a request that is both expired and has an
        // offline sender is reported as expired.
        if (System.currentTimeMillis() > req.expiresAt()) {
            fail(target, "Cette demande a expire.");
            if (from != null) fail(from, "Ta demande vers " + target.getName().getString() + " a expire.");
            return 0;
        }
        if (from == null) { fail(target, "Le demandeur s'est deconnecte."); return 0; }

        if (!accept) {
            target.sendSystemMessage(prefix()
                    .append(Component.literal("Demande de ").withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(from.getName().getString()).withStyle(ChatFormatting.AQUA))
                    .append(Component.literal(" refusee.").withStyle(ChatFormatting.YELLOW)));
            from.sendSystemMessage(prefix()
                    .append(Component.literal(target.getName().getString()).withStyle(ChatFormatting.AQUA))
                    .append(Component.literal(" a refuse ta demande.").withStyle(ChatFormatting.RED)));
            return 1;
        }

        // For example, with tpahere (here = true) the target moves to the sender. With tpa, the
        // sender moves to the target.
        ServerPlayer mover = req.here() ? target : from;
        ServerPlayer anchor = req.here() ? from : target;
        teleport(mover, anchor);
        MutableComponent okA = prefix()
                .append(Component.literal("Teleportation acceptee \u2014 ").withStyle(ChatFormatting.GREEN))
                .append(Component.literal(mover.getName().getString())
                        .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
                .append(Component.literal(" arrive !").withStyle(ChatFormatting.GREEN));
        // The same component goes to both players. It names the one who moves.
        target.sendSystemMessage(okA);
        from.sendSystemMessage(okA);
        return 1;
    }

    /** Teleporte {@code mover} sur {@code anchor} (y compris vers une autre dimension), avec particules et sons. */
    private static void teleport(ServerPlayer mover, ServerPlayer anchor) {
        // Departure particles go to the mover's current level before teleportTo changes it.
        if (mover.level() instanceof ServerLevel fromLvl) {
            fromLvl.sendParticles(ParticleTypes.PORTAL, mover.getX(), mover.getY() + 1, mover.getZ(),
                    30, 0.4, 0.8, 0.4, 0.05);
        }
        // The destination is the anchor's level and position at the moment of acceptance, not when
        // the request was sent.
        ServerLevel lvl = anchor.serverLevel();
        mover.teleportTo(lvl, anchor.getX(), anchor.getY(), anchor.getZ(),
                anchor.getYRot(), anchor.getXRot());
        TravelService.markTeleported(mover);
        lvl.sendParticles(ParticleTypes.PORTAL, anchor.getX(), anchor.getY() + 1, anchor.getZ(),
                30, 0.4, 0.8, 0.4, 0.05);
        mover.playNotifySound(SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.7f, 1.0f);
        anchor.playNotifySound(SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.7f, 1.0f);
    }

    /** Nettoie les demandes d'un joueur qui se deconnecte (sinon fantomes jusqu'a expiration). */
    public static void onPlayerLeft(UUID uuid) {
        // The first remove drops a request aimed at the leaving player. The loop drops requests
        // they sent. The loop iterates over a copy, and remove(key, value) leaves alone any entry
        // replaced in the meantime by another sender.
        pending.remove(uuid);
        lastSent.remove(uuid);
        for (var e : new java.util.ArrayList<>(pending.entrySet())) {
            if (e.getValue().from().equals(uuid)) pending.remove(e.getKey(), e.getValue());
        }
    }

    /** Le joueur appelant, ou null si c'est la console / un block entity (avec message). */
    private static ServerPlayer asPlayer(CommandContext<CommandSourceStack> ctx) {
        // On null, the failure message has already been sent, and callers just return 0.
        if (ctx.getSource().getEntity() instanceof ServerPlayer p) return p;
        ctx.getSource().sendFailure(Component.literal("Commande joueur uniquement."));
        return null;
    }

    private static net.minecraft.network.chat.MutableComponent prefix() {
        return Component.literal("\u2726 ").withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(Component.literal("[TP] ").withStyle(ChatFormatting.GOLD));
    }

    /** Message d'erreur prefixe, envoye directement au joueur. */
    private static void fail(ServerPlayer p, String msg) {
        p.sendSystemMessage(prefix().append(Component.literal(msg).withStyle(ChatFormatting.RED)));
    }
}
