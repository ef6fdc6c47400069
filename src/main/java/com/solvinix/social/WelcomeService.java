/*
 * Tracks players on their first arrival for a two-hour retention span and drives the welcome flow
 * around them. announceNewcomer creates a Newcomer record keyed by lower-cased name, broadcasts a
 * clickable chat line and toasts, and may ping a Discord role. The accueil subcommands then let
 * other players welcome the newcomer (welcome) and offer to teleport over (join, for the first
 * three counted welcomers), and let the newcomer thank each welcomer (thanks); all of them read
 * and write the shared NEWCOMERS map. Each change sets the static dirty flag; the server tick
 * saves to welcome.json every 600 ticks and, every 20 ticks, asks WelcomeLetters to deliver a
 * letter to newcomers who are online between four and thirty minutes after arrival. Server start
 * must run first, since it sets the file path and reloads the map; server stop saves the map and
 * clears it.
 */
package com.solvinix.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.command.TpaCommand;
import com.solvinix.config.GradeDefinition;
import com.solvinix.data.PlayerRankData;
import com.solvinix.integration.DiscordWebhook;
import com.solvinix.moderation.JournalService;
import com.solvinix.network.FxBurstPacket;
import com.solvinix.onboarding.FirstSteps;
import com.solvinix.onboarding.OnboardingConfig;
import com.solvinix.onboarding.OnboardingIo;
import com.solvinix.onboarding.WelcomeToastPacket;
import com.solvinix.retour.CohortStore;
import com.solvinix.tracking.AfkDetector;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Accueil des nouveaux arrivants.
 *
 * <p>Quand un joueur arrive pour la premiere fois, le serveur le signale a tout le monde
 * — message de chat avec un bouton cliquable et pop-up — et ouvre une fenetre de 30
 * minutes pendant laquelle la commu peut lui souhaiter la bienvenue.</p>
 *
 * <ul>
 *   <li>les <b>3 premiers accueillants</b> (accueils depuis la meme adresse exclus) se
 *       voient proposer une TPA d'accueil que le nouveau doit accepter (60 s) ;</li>
 *   <li>tout le monde peut souhaiter la bienvenue.</li>
 * </ul>
 *
 * <p>Le nouveau peut remercier chaque accueillant (un bouton dans le chat). L'etat
 * (uuid + adresse du nouveau, accueillants, TPA proposees et remerciements) est
 * persiste dans {@code welcome.json} via {@link OnboardingIo}.</p>
 */
@EventBusSubscriber(modid = "ranks")
public class WelcomeService {

    // ================================================================== state

    private static final class Welcomer {
        /**
         * Welcomer's UUID; welcome looks up this field so a player cannot welcome the same
         * newcomer twice.
         */
        UUID uuid;
        String name;     // nom au moment du geste
        boolean sameIp;  // meme adresse que le nouveau : ne compte pas dans les 3
        /**
         * Set once the newcomer thanks this welcomer; thanks refuses a second attempt.
         */
        boolean thanked;
        /**
         * Wall-clock ms of the welcome; it is only stored and reloaded here.
         */
        long at;
    }

    /** Etat d'un nouvel arrivant (un par nom, le plus recent s'il a rejoue vite). */
    static final class Newcomer {
        UUID uuid;
        String name;
        /**
         * Address key from WelcomeBadges.addressKey; each welcomer is compared with it to set
         * sameIp, and onLogin may rewrite it to the current key format.
         */
        String ip;
        long joinedAt;        // ms du join — base de la fenetre de 30 min
        long lastWelcomeAt;   // ms du dernier accueil COMPTE
        /**
         * Kept in welcome order; joinRefusal relies on this order to rank a welcomer among the
         * counted welcomes.
         */
        final List<Welcomer> welcomers = new ArrayList<>();
        final Set<UUID> joinedBy = new HashSet<>(); // qui a deja dit "je viens"
        /**
         * Incremented only after TpaCommand.send succeeds, and capped at MAX_JOINS by joinRefusal.
         */
        int joins;            // propositions de TPA envoyees pour ce nouveau
        /**
         * joinRefusal uses it to check whether the latest offer is still pending, so only one
         * welcome TPA waits at a time.
         */
        UUID joinFrom;        // auteur de la derniere TPA d'accueil
        UUID letterFrom;      // auteur de la lettre de bienvenue livree
        boolean pinged;       // ping Discord deja envoye
        boolean letterDone;   // lettre traitee (livree ou abandonnee apres la fenetre)
        boolean replied;
    }

    /**
     * Keyed by lower-cased name, so a new arrival under a name already present replaces the older
     * record; lookups by UUID scan the values instead.
     */
    private static final Map<String, Newcomer> NEWCOMERS = new ConcurrentHashMap<>();

    /**
     * Counts from joinedAt: 30 min = 1 800 000 ms. Welcomes, join offers, letter delivery and name
     * suggestions all stop after it.
     */
    private static final long WELCOME_WINDOW_MS = 30L * 60L * 1000L;   // fenetre d'accueil
    /**
     * Records older than two hours (7 200 000 ms) are removed by purgeExpired, so thanks and
     * welcomedWithin keep working for a while after the welcome window closes.
     */
    private static final long KEEP_MS = 2L * 60L * 60L * 1000L;        // retention (purge au-dela)
    private static final long LETTER_DELAY_MS = 4L * 60L * 1000L;      // delai avant la lettre de bienvenue
    /**
     * Counted welcomes 1 to 3 each get their own toast; from the fourth on, a summary toast under
     * MORE_TAG is sent.
     */
    private static final int MAX_TOASTS = 3; // pop-ups detailles ; au-dela, un resume
    private static final int JOIN_OFFERS = 3;        // TPA d'accueil offertes aux premiers accueillants
    /**
     * JOIN_OFFERS limits which welcomers may offer, by their rank; MAX_JOINS limits how many
     * offers one newcomer receives in total.
     */
    private static final int MAX_JOINS = 3;          // plafond de propositions par nouveau
    private static final String MORE_TAG = "welcome-more";
    private static final int WELCOME_COLOR = 0xFFD24A;
    private static final int THANKS_COLOR = 0x7FE0A0;

    /**
     * Null until server start and again after server stop; save does nothing while it is null.
     */
    private static Path file;
    /**
     * Set by each state change; cleared only by load and save.
     */
    private static boolean dirty;
    private static final long DISCORD_COOLDOWN_MS = 10L * 60L * 1000L;
    /**
     * Shared by all newcomers and held only in memory, so it starts at zero and the first ping
     * after start passes the cooldown.
     */
    private static long lastDiscordPing;
    private static final String[] PHRASES = {"Bienvenue {name} !", "Bienvenue parmi nous, {name} !",
            "Salut {name}, bienvenue !", "Un grand bienvenue a {name} !", "Bienvenue dans l'aventure, {name} !",
            "Content de te voir, {name} ! Bienvenue !", "{name} est des notres, bienvenue !",
            "Toute la commu te souhaite la bienvenue, {name} !", "Installe-toi bien {name}, bienvenue !",
            "Que ton aventure commence, {name} !"};
    private static final String[] EMOJIS = {"\uD83C\uDF89", "\uD83C\uDF8A", "\u2728", "\uD83C\uDF1F", "\uD83D\uDC9B",
            "\uD83E\uDD73", "\uD83C\uDF86", "\u2B50"};

    // ================================================================ arrivee

    /** Appele a la connexion d'un joueur jamais vu. Annonce + pop-ups + ping. */
    public static void announceNewcomer(MinecraftServer server, ServerPlayer newcomer) {
        String name = newcomer.getName().getString();
        // Records older than KEEP_MS are dropped before the new one is added.
        purgeExpired();

        Newcomer n = new Newcomer();
        n.uuid = newcomer.getUUID();
        n.name = name;
        n.ip = WelcomeBadges.addressKey(newcomer);
        n.joinedAt = System.currentTimeMillis();
        // Replaces any earlier record with the same lower-cased name.
        NEWCOMERS.put(name.toLowerCase(), n);
        dirty = true;

        // Chat + pop-ups pour tout le monde, SAUF le nouveau lui-meme (il recoit son message
        // de bienvenue a la place).
        Component announce = announceLine(name);
        // A single toast of 160 ticks is built once and sent to each other player.
        RanksPopups.Toast toast = RanksPopups.Toast
                .of(RanksPopups.headIcon(n.uuid),
                        Component.literal(name + " arrive pour la premiere fois"),
                        Component.literal("Accueille-le : bouton dans le chat").withStyle(ChatFormatting.GRAY),
                        WELCOME_COLOR)
                .ticks(160);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // The newcomer is skipped here; they get helloLine and a particle burst instead.
            if (p.getUUID().equals(newcomer.getUUID())) continue;
            p.sendSystemMessage(announce);
            RanksPopups.toast(p, toast);
        }

        // Un message de bienvenue pour le nouveau.
        newcomer.sendSystemMessage(helloLine(name));
        FxBurstPacket.sendAround(newcomer, "welcome", WELCOME_COLOR, name, 0);

        FirstSteps.onArrive(newcomer);
        // Called last, after the record is in the map, so the pinged flag it may set is stored
        // with it.
        pingDiscordIfAlone(server, n);
    }

    private static Component announceLine(String name) {
        // The button runs the accueil bienvenue command with the newcomer's name as stored;
        // welcome lower-cases it for the lookup.
        Component button = Component.literal("[\uD83C\uDF89 Souhaiter la bienvenue]").withStyle(style ->
                style.withColor(ChatFormatting.GREEN).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/rank accueil bienvenue " + name))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.literal("Clique pour souhaiter la bienvenue a " + name + " !")
                                        .withStyle(ChatFormatting.YELLOW))));

        return Component.literal("\n \u2726 ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(name).withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
                .append(Component.literal(" rejoint le serveur pour la premiere fois !").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("\n \u279C ").withStyle(ChatFormatting.GRAY))
                .append(button)
                .append(Component.literal("\n"));
    }

    private static Component helloLine(String name) {
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        // One random start hue; the gradient spans 0.40 of the hue circle from there and wraps
        // past 1 in appendGradient.
        float hue = rnd.nextFloat();

        MutableComponent hello = Component.literal("\n \u2726 ").withStyle(ChatFormatting.GOLD);
        String pre = "Bienvenue sur le serveur, ";
        // totalLen spans the prefix, the name and the trailing " !", so the three appendGradient
        // calls share one gradient; pos carries the running character index between them.
        int totalLen = pre.length() + name.length() + 2; // +2 couvre la ponctuation finale (" !")
        int[] pos = {0};
        appendGradient(hello, pre, hue, hue + 0.40f, pos, totalLen, false);
        appendGradient(hello, name, hue, hue + 0.40f, pos, totalLen, true);
        appendGradient(hello, " !", hue, hue + 0.40f, pos, totalLen, false);
        hello.append(Component.literal(" Fais ").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("/rank").withStyle(ChatFormatting.GREEN))
                .append(Component.literal(" pour decouvrir la progression.").withStyle(ChatFormatting.YELLOW));
        // Invitation Discord cliquable — masquee si aucune URL n'est configuree.
        String invite = Ranks.getConfig() != null ? Ranks.getConfig().getDiscordInviteUrl() : "";
        if (invite != null && !invite.isEmpty()) {
            hello.append(Component.literal("\n \u279C ").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal("\uD83C\uDFA7 Rejoins le Discord : ").withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(invite).withStyle(style ->
                            style.withColor(ChatFormatting.AQUA).withUnderlined(true)
                                    .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, invite))
                                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                            Component.literal("Clique pour ouvrir l'invitation Discord !").withStyle(ChatFormatting.GREEN)))));
        }
        hello.append(Component.literal("\n"));
        return hello;
    }

    /** Ping du role Discord si personne d'actif n'est en ligne, avec un cooldown global. */
    private static void pingDiscordIfAlone(MinecraftServer server, Newcomer n) {
        String role = OnboardingConfig.discordWelcomeRoleId;
        // Nothing happens if this newcomer was already pinged or no role id is configured.
        if (n.pinged || role == null || role.isEmpty()) return;
        AfkDetector afk = Ranks.getAfkDetector();
        // Returns at the first player, other than the newcomer, who is not AFK; with no AFK
        // detector, any other player online counts as present. The loop falls through only when
        // everyone else is AFK or nobody else is online.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.getUUID().equals(n.uuid)) continue;
            if (afk != null && afk.isAfk(p.getUUID())) continue;
            return; // quelqu'un est la pour l'accueillir : pas de ping
        }
        long now = System.currentTimeMillis();
        // The ten-minute cooldown is shared by all newcomers: a second lone arrival five minutes
        // after a ping gets none, and its pinged flag stays false.
        if (now - lastDiscordPing < DISCORD_COOLDOWN_MS) return;
        lastDiscordPing = now;
        n.pinged = true;
        dirty = true;
        // The player name goes through sanitizeMessage before being placed in the Discord text.
        String safe = DiscordWebhook.sanitizeMessage(n.name);
        DiscordWebhook.send("Accueil", DiscordWebhook.mcHeadsAvatar(n.name),
                "<@&" + role + "> **" + safe + "** vient d'arriver sur le serveur pour la premiere fois,"
                        + " et personne n'est en ligne pour l'accueillir. Un petit coucou en jeu ?",
                List.of(role));
    }

    // ================================================================= accueil

    /** {@code /rank accueil bienvenue <joueur>}. */
    public static int welcome(CommandSourceStack source, String targetName) {
        ServerPlayer sender = source.getPlayer();
        if (sender == null) return 0;
        purgeExpired();
        // Looked up by lower-cased name, matching how NEWCOMERS keys are stored.
        Newcomer n = NEWCOMERS.get(targetName.toLowerCase());
        long now = System.currentTimeMillis();
        // Refused once 30 minutes have passed since joinedAt, even though the record is kept for
        // up to two hours.
        if (n == null || now - n.joinedAt > WELCOME_WINDOW_MS) {
            source.sendFailure(Component.literal("Ce joueur n'est pas un nouvel arrivant (ou la fenetre de bienvenue est passee)."));
            return 0;
        }
        if (sender.getUUID().equals(n.uuid)) {
            source.sendFailure(Component.literal("Tu ne peux pas te souhaiter la bienvenue a toi-meme !"));
            return 0;
        }
        // At most one Welcomer per sender UUID per newcomer.
        if (welcomerOf(n, sender.getUUID()) != null) {
            source.sendFailure(Component.literal("Tu as deja souhaite la bienvenue a " + n.name + " !"));
            return 0;
        }
        Welcomer w = new Welcomer();
        w.uuid = sender.getUUID();
        w.name = sender.getName().getString();
        // sameAddress compares the sender with the stored address key; such a welcome is listed
        // but not counted.
        w.sameIp = WelcomeBadges.sameAddress(sender, n.ip);
        w.at = now;
        n.welcomers.add(w);
        dirty = true;

        // Un accueil depuis la meme adresse que le nouveau s'arrete au message et aux badges.
        source.getServer().getPlayerList().broadcastSystemMessage(festiveWelcome(w.name, n.name), false);
        WelcomeBadges.onWelcomeCounted(source.getServer(), sender, n.uuid, n.ip);
        if (w.sameIp) return 1;
        // Only counted welcomes move lastWelcomeAt, which welcomedWithin reads.
        n.lastWelcomeAt = now;
        CohortStore.onWelcomed(n.uuid, sender);

        // Toasts and buttons need the newcomer online; when the newcomer is offline, the welcome
        // is still recorded and counted.
        ServerPlayer target = source.getServer().getPlayerList().getPlayer(n.uuid);
        if (target != null) {
            toastNewcomer(target, sender, n);
            target.sendSystemMessage(thanksButton(w.name));
            // counted includes the welcome just added, so the first, second and third counted
            // welcomers see the join button and the fourth does not.
            if (counted(n) <= JOIN_OFFERS) {
                sender.sendSystemMessage(joinButton(n.name));
            }
        }
        return 1;
    }

    /** Accueils COMPTES (doublons d'IP exclus). */
    private static int counted(Newcomer n) {
        // Example: welcomers A (same address), B and C give 2.
        int c = 0;
        for (Welcomer w : n.welcomers) if (!w.sameIp) c++;
        return c;
    }

    private static void toastNewcomer(ServerPlayer target, ServerPlayer sender, Newcomer n) {
        // c includes this welcome; c = 5 gives more = 2 and the text "et 2 autres t'ont souhaite
        // la bienvenue".
        int c = counted(n);
        String who = sender.getName().getString();
        String icon = RanksPopups.headIcon(sender.getUUID());
        Component details = Component.literal(detailsOf(sender, target)).withStyle(ChatFormatting.GRAY);
        if (c <= MAX_TOASTS) {
            // Each of the first three toasts carries a tag built from the sender's UUID, so each
            // one is distinct; every later toast shares MORE_TAG.
            WelcomeToastPacket.send(target, "welcome-" + sender.getUUID(), icon,
                    Component.literal(who + " te souhaite la bienvenue !"),
                    details,
                    WELCOME_COLOR, 140);
        } else {
            int more = c - MAX_TOASTS;
            WelcomeToastPacket.send(target, MORE_TAG, icon,
                    Component.literal("et " + more + (more > 1 ? " autres t'ont" : " autre t'a")
                            + " souhaite la bienvenue"),
                    Component.literal("Le dernier : ").withStyle(ChatFormatting.GRAY).append(details),
                    WELCOME_COLOR, 160);
        }
    }

    private static String detailsOf(ServerPlayer sender, ServerPlayer target) {
        StringBuilder b = new StringBuilder(sender.getName().getString());
        // The grade is added only when the database and the grade loader are both available and
        // the sender has a record.
        PlayerRankData d = Ranks.getDatabase() != null ? Ranks.getDatabase().get(sender.getUUID()) : null;
        if (d != null && Ranks.getGradeLoader() != null) {
            b.append(" \u00b7 ").append(Ranks.getGradeLoader().getGrade(d.getGradeIndex()).displayName());
        }
        // Distance is shown only when both players are in the same level; it is rounded to whole
        // blocks and formatted by spaced.
        if (sender.level() == target.level()) {
            b.append(" \u00b7 a ").append(spaced(Math.round(sender.distanceTo(target)))).append(" blocs");
        }
        return b.toString();
    }

    /** Milliers separes d'une espace ("1 240"), negatifs ramenes a 0. */
    static String spaced(long v) {
        // Negative input is clamped to 0 before formatting.
        String s = Long.toString(Math.max(0, v));
        StringBuilder b = new StringBuilder(s.length() + 3);
        // lead is the size of the first group. For "1240" lead = 1, so a space goes before index 1
        // and the result is "1 240". For "123456" lead = 0, the i > 0 guard skips index 0, and a
        // space goes before index 3, giving "123 456".
        int lead = s.length() % 3;
        for (int i = 0; i < s.length(); i++) {
            if (i > 0 && (i - lead) % 3 == 0) b.append(' ');
            b.append(s.charAt(i));
        }
        return b.toString();
    }

    private static Component thanksButton(String welcomer) {
        // The button runs the merci subcommand with the welcomer's name; thanks matches that name
        // case-insensitively.
        return Component.literal("   \u279C ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal("[Merci " + welcomer + " !]")
                        .withStyle(style -> style.withColor(ChatFormatting.GREEN).withBold(true)
                                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                        "/rank accueil merci " + welcomer))
                                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                        Component.literal("Dire \u00ab Merci " + welcomer + " ! \u00bb dans le chat")
                                                .withStyle(ChatFormatting.YELLOW)))));
    }

    private static Component joinButton(String newcomer) {
        // The hover text tells the welcomer that the newcomer has 60 s to accept.
        return Component.literal("   \u279C ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal("[Rejoindre " + newcomer + "]")
                        .withStyle(style -> style.withColor(ChatFormatting.AQUA).withBold(true)
                                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                        "/rank accueil rejoindre " + newcomer))
                                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                        Component.literal(newcomer + " devra accepter que tu viennes (60 s)")
                                                .withStyle(ChatFormatting.YELLOW)))))
                .append(Component.literal("  pour l'accueillir sur place").withStyle(ChatFormatting.DARK_GRAY));
    }

    // ================================================================ remerciement

    /** {@code /rank accueil merci <joueur>} : le nouveau remercie un accueillant dans le chat. */
    static int thanks(CommandSourceStack source, String welcomerName) {
        ServerPlayer p = source.getPlayer();
        if (p == null) return 0;
        // The sender is looked up as a newcomer by UUID, so only a player with a record can thank,
        // and the named welcomer must appear in that record.
        Newcomer n = byUuid(p.getUUID());
        Welcomer w = n == null ? null : welcomerByName(n, welcomerName);
        if (w == null) {
            source.sendFailure(Component.literal("Ce joueur ne t'a pas souhaite la bienvenue (ou c'etait il y a longtemps)."));
            return 0;
        }
        if (w.thanked) {
            source.sendFailure(Component.literal("Tu as deja remercie " + w.name + " !"));
            return 0;
        }
        PlayerRankData d = Ranks.getDatabase() != null ? Ranks.getDatabase().get(p.getUUID()) : null;
        // Without a rank record or a grade loader the command returns 0 and sends no message.
        if (d == null || Ranks.getGradeLoader() == null) return 0;
        // A muted newcomer cannot thank, since the thanks is broadcast as a chat line.
        if (d.activeMute(System.currentTimeMillis()) != null) {
            source.sendFailure(Component.literal("Tu ne peux pas parler dans le chat pour le moment."));
            return 0;
        }
        // thanked is set only after every check passes, so a refused attempt can be retried.
        w.thanked = true;
        dirty = true;
        String msg = "Merci " + w.name + " !";
        GradeDefinition grade = Ranks.getGradeLoader().getGrade(d.getGradeIndex());
        // The line is built with ChatLines.chatLine from the newcomer's rank data and grade, and
        // the same text is logged through JournalService.logChat.
        source.getServer().getPlayerList().broadcastSystemMessage(
                ChatLines.chatLine(p, d, grade, msg), false);
        JournalService.logChat(p.getUUID(), p.getName().getString(), msg);

        // The welcomer gets a toast only if online.
        ServerPlayer tom = source.getServer().getPlayerList().getPlayer(w.uuid);
        if (tom != null) {
            RanksPopups.toast(tom, RanksPopups.Toast.of(RanksPopups.headIcon(p.getUUID()),
                    Component.literal(p.getName().getString() + " te dit merci !"),
                    Component.literal("Ta bienvenue a fait plaisir").withStyle(ChatFormatting.GRAY),
                    THANKS_COLOR));
        }
        // Thanking a same-address welcomer still shows in chat but does not advance FirstSteps or
        // CohortStore.
        if (!w.sameIp) {
            FirstSteps.tick(p, 2);
            CohortStore.onReplied(p.getUUID());
        }
        return 1;
    }

    // ================================================================== rejoindre

    /** {@code /rank accueil rejoindre <joueur>} : TPA d'accueil inverse. */
    static int join(CommandSourceStack source, String newcomerName) {
        ServerPlayer tom = source.getPlayer();
        if (tom == null) return 0;
        Newcomer n = NEWCOMERS.get(newcomerName.toLowerCase());
        long now = System.currentTimeMillis();
        // All eligibility checks sit in joinRefusal; a non-null reason is shown as an error toast
        // and nothing is changed.
        String why = joinRefusal(n, tom, now);
        if (why != null) {
            SocialToasts.error(tom, "Rejoindre " + newcomerName, why);
            return 0;
        }
        ServerPlayer lina = source.getServer().getPlayerList().getPlayer(n.uuid);
        // If TpaCommand.send returns an error string, the offer is not recorded.
        String err = TpaCommand.send(tom, lina, n.name, false, true);
        if (err != null) {
            SocialToasts.error(tom, "Rejoindre " + n.name, err);
            return 0;
        }
        // joins, joinFrom and joinedBy change only after the TPA was sent, so a failed send does
        // not use up an offer.
        n.joins++;
        n.joinFrom = tom.getUUID();
        n.joinedBy.add(tom.getUUID());
        dirty = true;
        RanksPopups.toast(lina, RanksPopups.Toast.of(RanksPopups.headIcon(tom.getUUID()),
                        Component.literal(tom.getName().getString() + " veut venir t'accueillir"),
                        Component.literal("Accepte dans le chat \u00b7 60 s").withStyle(ChatFormatting.GRAY),
                        WELCOME_COLOR)
                .ticks(160));
        // The journal note shows the count against MAX_JOINS, for example "TPA inverse d'accueil
        // 2/3".
        JournalService.addNote(n.uuid, n.name, "Accueil", "TPA inverse d'accueil "
                + n.joins + "/" + MAX_JOINS + " : " + tom.getName().getString()
                + " demande a rejoindre " + n.name);
        return 1;
    }

    /** Pourquoi la TPA d'accueil est refusee, {@code null} si elle part. */
    private static String joinRefusal(Newcomer n, ServerPlayer tom, long now) {
        // Checks run in order, and the first one that fails gives the reason.
        if (n == null || now - n.joinedAt > WELCOME_WINDOW_MS) return "La fenetre d'accueil est passee";
        Welcomer w = welcomerOf(n, tom.getUUID());
        if (w == null || w.sameIp) return "Souhaite-lui d'abord la bienvenue";
        // rank is the 1-based position of this welcomer among the counted welcomers: with A (same
        // address), B and C, welcomer C gets rank 2.
        int rank = 0;
        for (Welcomer x : n.welcomers) {
            if (x.sameIp) continue;
            rank++;
            if (x == w) break;
        }
        if (rank > JOIN_OFFERS) return "Reserve aux " + JOIN_OFFERS + " premiers accueillants";
        // Each welcomer may offer once per newcomer, since joinedBy keeps every author of a sent
        // offer.
        if (n.joinedBy.contains(tom.getUUID())) return "Tu as deja propose de venir";
        if (n.joins >= MAX_JOINS) return "Deja " + MAX_JOINS + " propositions pour ce joueur";
        // Only the latest offer's author is checked; while their request is pending, other offers
        // are blocked.
        if (n.joinFrom != null && TpaCommand.pendingFrom(n.joinFrom, n.uuid) != null) {
            return "Une autre demande est en cours";
        }
        return null;
    }

    // ================================================================= lecture seule

    /** Un accueil COMPTE lui a-t-il ete fait au cours des {@code ms} dernieres ms ? */
    public static boolean welcomedWithin(UUID newcomer, long ms) {
        Newcomer n = byUuid(newcomer);
        // A lastWelcomeAt of 0 means no counted welcome yet and gives false.
        return n != null && n.lastWelcomeAt > 0
                && System.currentTimeMillis() - n.lastWelcomeAt <= ms;
    }

    /** Noms (minuscules) des nouveaux arrivants encore dans la fenetre d'accueil. */
    public static Iterable<String> recentNewcomerNames() {
        // Returns map keys, so names come back lower-cased; the rejoindre suggestions use this
        // list.
        purgeExpired();
        List<String> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Newcomer> e : NEWCOMERS.entrySet()) {
            if (now - e.getValue().joinedAt <= WELCOME_WINDOW_MS) out.add(e.getKey());
        }
        return out;
    }

    // -------- acces paquet ---------------------------------------------------

    static Newcomer byUuid(UUID id) {
        if (id == null) return null;
        // Linear scan over the values, because the map is keyed by name.
        for (Newcomer n : NEWCOMERS.values()) if (id.equals(n.uuid)) return n;
        return null;
    }

    private static Welcomer welcomerOf(Newcomer n, UUID id) {
        // First match by UUID; welcome keeps at most one entry per UUID.
        for (Welcomer w : n.welcomers) if (w.uuid.equals(id)) return w;
        return null;
    }

    private static Welcomer welcomerByName(Newcomer n, String name) {
        // Case-insensitive match on the name stored at welcome time; the first match wins.
        for (Welcomer w : n.welcomers) if (w.name.equalsIgnoreCase(name)) return w;
        return null;
    }

    // ================================================================ persistance

    static void markDirty() { dirty = true; }

    /** Adresse reseau d'un joueur ("" si illisible). */
    static String ipOf(ServerPlayer p) {
        try {
            // Any exception, and a null address, becomes an empty string.
            String ip = p.getIpAddress();
            return ip == null ? "" : ip;
        } catch (Throwable t) {
            return "";
        }
    }

    // ================================================================ helpers

    private static Component festiveWelcome(String senderName, String newcomerName) {
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        String phrase = PHRASES[rnd.nextInt(PHRASES.length)];
        String emoji = EMOJIS[rnd.nextInt(EMOJIS.length)];
        float hueStart = rnd.nextFloat();
        // hueEnd lies 0.25 to 0.60 above hueStart; appendGradient wraps values past 1.
        float hueEnd = hueStart + 0.25f + rnd.nextFloat() * 0.35f;

        // The sender's name gets its own random hue, independent of the phrase gradient.
        int senderColor = Mth.hsvToRgb(rnd.nextFloat(), 0.75f, 1.0f);

        MutableComponent msg = Component.literal(emoji + " ").withStyle(s -> s.withColor(TextColor.fromRgb(Mth.hsvToRgb(hueStart, 0.8f, 1.0f))));
        msg.append(Component.literal(senderName).withStyle(s -> s.withColor(TextColor.fromRgb(senderColor)).withBold(true)));
        msg.append(Component.literal(" : ").withStyle(ChatFormatting.GRAY));

        // Every entry in PHRASES contains {name}, so idx is never negative; the phrase is split
        // around it and the newcomer's name is inserted in bold.
        int idx = phrase.indexOf("{name}");
        String pre = phrase.substring(0, idx);
        String post = phrase.substring(idx + "{name}".length());
        // The gradient covers only the rendered phrase, not the emoji or the sender prefix.
        int totalLen = pre.length() + newcomerName.length() + post.length();
        int[] pos = {0};
        appendGradient(msg, pre, hueStart, hueEnd, pos, totalLen, false);
        appendGradient(msg, newcomerName, hueStart, hueEnd, pos, totalLen, true);
        appendGradient(msg, post, hueStart, hueEnd, pos, totalLen, false);
        return msg;
    }

    private static void appendGradient(MutableComponent target, String text, float h0, float h1,
            int[] pos, int totalLen, boolean bold) {
        for (char c : text.toCharArray()) {
            // t runs from 0 at the first character to 1 at the last; a totalLen of 0 or 1 pins it
            // to 0 and avoids a division by zero. Example: h0 = 0.9, h1 = 1.3, totalLen = 11, pos
            // = 5 give t = 0.5 and hue (0.9 + 0.2) % 1 = 0.1.
            float t = totalLen <= 1 ? 0f : (float) pos[0] / (totalLen - 1);
            float hue = (h0 + (h1 - h0) * t) % 1.0f;
            // Bold characters use a higher saturation, 0.85 against 0.65.
            int rgb = Mth.hsvToRgb(hue, bold ? 0.85f : 0.65f, 1.0f);
            target.append(Component.literal(String.valueOf(c))
                    .withStyle(s -> s.withColor(TextColor.fromRgb(rgb)).withBold(bold)));
            // pos is shared through the one-element array, so the next call continues the same
            // gradient.
            pos[0]++;
        }
    }

    private static void purgeExpired() {
        long cutoff = System.currentTimeMillis() - KEEP_MS;
        // Uses joinedAt against KEEP_MS, not the welcome window, so records live for two hours.
        if (NEWCOMERS.values().removeIf(n -> n.joinedAt < cutoff)) dirty = true;
    }

    private static void load(JsonObject root) {
        // A missing or malformed newcomers array leaves the map empty.
        if (!root.has("newcomers") || !root.get("newcomers").isJsonArray()) return;
        for (JsonElement el : root.getAsJsonArray("newcomers")) {
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            Newcomer n = new Newcomer();
            n.uuid = OnboardingIo.uuid(OnboardingIo.str(o, "uuid", ""));
            n.name = OnboardingIo.str(o, "name", "");
            // Entries without a parsable UUID or without a name are skipped.
            if (n.uuid == null || n.name.isEmpty()) continue;
            n.ip = OnboardingIo.str(o, "ip", "");
            n.joinedAt = OnboardingIo.lng(o, "joinedAt", 0L);
            n.lastWelcomeAt = OnboardingIo.lng(o, "lastWelcomeAt", 0L);
            n.joins = OnboardingIo.num(o, "joins", 0);
            n.joinFrom = OnboardingIo.uuid(OnboardingIo.str(o, "joinFrom", ""));
            n.letterFrom = OnboardingIo.uuid(OnboardingIo.str(o, "letterFrom", ""));
            n.pinged = OnboardingIo.bool(o, "pinged");
            n.letterDone = OnboardingIo.bool(o, "letterDone");
            n.replied = OnboardingIo.bool(o, "replied");
            if (o.has("joinedBy") && o.get("joinedBy").isJsonArray()) {
                for (JsonElement j : o.getAsJsonArray("joinedBy")) {
                    UUID id = j.isJsonPrimitive() ? OnboardingIo.uuid(j.getAsString()) : null;
                    if (id != null) n.joinedBy.add(id);
                }
            }
            loadWelcomers(n, o);
            // A later entry with the same lower-cased name overwrites an earlier one.
            NEWCOMERS.put(n.name.toLowerCase(), n);
        }
        // The purge after reading drops stale records; dirty is cleared afterwards, so loading
        // alone never triggers a save.
        purgeExpired();
        dirty = false;
    }

    private static void loadWelcomers(Newcomer n, JsonObject o) {
        if (!o.has("welcomers") || !o.get("welcomers").isJsonArray()) return;
        for (JsonElement we : o.getAsJsonArray("welcomers")) {
            if (!we.isJsonObject()) continue;
            JsonObject wo = we.getAsJsonObject();
            Welcomer w = new Welcomer();
            w.uuid = OnboardingIo.uuid(OnboardingIo.str(wo, "uuid", ""));
            w.name = OnboardingIo.str(wo, "name", "");
            // Welcomers without a parsable UUID or a name are skipped.
            if (w.uuid == null || w.name.isEmpty()) continue;
            w.sameIp = OnboardingIo.bool(wo, "sameIp");
            w.thanked = OnboardingIo.bool(wo, "thanked");
            w.at = OnboardingIo.lng(wo, "at", 0L);
            n.welcomers.add(w);
        }
    }

    private static void save() {
        // Before server start or after server stop there is no file and nothing is written.
        if (file == null) return;
        purgeExpired();
        JsonArray arr = new JsonArray();
        for (Newcomer n : NEWCOMERS.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("uuid", n.uuid.toString());
            o.addProperty("name", n.name);
            o.addProperty("ip", n.ip == null ? "" : n.ip);
            o.addProperty("joinedAt", n.joinedAt);
            o.addProperty("lastWelcomeAt", n.lastWelcomeAt);
            o.addProperty("joins", n.joins);
            if (n.joinFrom != null) o.addProperty("joinFrom", n.joinFrom.toString());
            if (n.letterFrom != null) o.addProperty("letterFrom", n.letterFrom.toString());
            o.addProperty("pinged", n.pinged);
            o.addProperty("letterDone", n.letterDone);
            o.addProperty("replied", n.replied);
            JsonArray jb = new JsonArray();
            for (UUID id : n.joinedBy) jb.add(id.toString());
            o.add("joinedBy", jb);
            JsonArray ws = new JsonArray();
            for (Welcomer w : n.welcomers) {
                JsonObject wo = new JsonObject();
                wo.addProperty("uuid", w.uuid.toString());
                wo.addProperty("name", w.name);
                // sameIp and thanked are written only when true.
                if (w.sameIp) wo.addProperty("sameIp", true);
                if (w.thanked) wo.addProperty("thanked", true);
                wo.addProperty("at", w.at);
                ws.add(wo);
            }
            o.add("welcomers", ws);
            arr.add(o);
        }
        JsonObject root = new JsonObject();
        // version is written here but load does not read it.
        root.addProperty("version", 2);
        root.add("newcomers", arr);
        OnboardingIo.write(file, root);
        dirty = false;
    }

    // ================================================================== lifecycle

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent e) {
        // Cleared first so only what welcome.json holds is kept.
        NEWCOMERS.clear();
        // file is set before load so that later saves target the same path.
        file = OnboardingIo.file(e.getServer(), "welcome.json");
        load(OnboardingIo.read(file));
        WelcomeLetters.init(e.getServer());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent e) {
        // The save runs before the map is cleared and file is nulled; in the reverse order it
        // would write nothing.
        save();
        WelcomeLetters.shutdown();
        NEWCOMERS.clear();
        file = null;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        MinecraftServer server = e.getServer();
        int t = server.getTickCount();
        // Every 600 ticks the welcome state is saved, but only if dirty; WelcomeLetters checks its
        // own flag.
        if (t % 600 == 0) {  // ~30 s
            if (dirty) save();
            WelcomeLetters.saveIfDirty();
        }
        // The letter pass runs every 20 ticks and is skipped when no newcomer is tracked.
        if (t % 20 != 0 || NEWCOMERS.isEmpty()) return; // cadence 1 s
        long now = System.currentTimeMillis();
        for (Newcomer n : NEWCOMERS.values()) {
            // Records already handled, or younger than four minutes, are skipped.
            if (n.letterDone || now - n.joinedAt < LETTER_DELAY_MS) continue;
            // Past 30 minutes without delivery the letter is dropped for good, so a newcomer who
            // reconnects later gets none.
            if (now - n.joinedAt > WELCOME_WINDOW_MS) {
                n.letterDone = true; // fenetre passee sans livraison : lettre abandonnee
                dirty = true;
                continue;
            }
            ServerPlayer p = server.getPlayerList().getPlayer(n.uuid);
            // Offline newcomers are retried every 20 ticks until the window ends.
            if (p == null) continue; // re-essaye jusqu'a la fin de la fenetre
            // letterDone is set before delivery, so each newcomer gets one delivery attempt; the
            // returned author is kept in letterFrom.
            n.letterDone = true;
            n.letterFrom = WelcomeLetters.deliver(p, n.ip);
            dirty = true;
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        WelcomeLetters.deliverReplies(p);
        // Cle d'adresse enregistree dans un ancien format : on la remplace par la cle actuelle.
        Newcomer n = byUuid(p.getUUID());
        if (n != null) {
            String key = WelcomeBadges.addressKey(p);
            // The stored key is replaced only when the current key is non-empty and isLegacyOf
            // matches the stored one.
            if (!key.isEmpty() && WelcomeBadges.isLegacyOf(p, n.ip)) {
                n.ip = key;
                dirty = true;
            }
        }
    }

    // ================================================================== commands

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> d) {
        // All subcommands hang under rank accueil; only rejoindre offers name suggestions, taken
        // from recentNewcomerNames.
        d.register(Commands.literal("rank")
                // /rank accueil merci <joueur> · rejoindre <joueur> · repondre <joueur> · lettre …
                .then(Commands.literal("accueil")
                        .then(Commands.literal("merci")
                                .then(Commands.argument("joueur", StringArgumentType.word())
                                        .executes(ctx -> thanks(ctx.getSource(), StringArgumentType.getString(ctx, "joueur")))))
                        .then(Commands.literal("rejoindre")
                                .then(Commands.argument("joueur", StringArgumentType.word())
                                        .suggests((ctx, b) -> {
                                            // recentNewcomerNames also purges expired records each
                                            // time suggestions are built.
                                            for (String s : recentNewcomerNames()) b.suggest(s);
                                            return b.buildFuture();
                                        })
                                        .executes(ctx -> join(ctx.getSource(), StringArgumentType.getString(ctx, "joueur")))))
                        .then(Commands.literal("repondre")
                                .then(Commands.argument("joueur", StringArgumentType.word())
                                        .executes(ctx -> WelcomeLetters.reply(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "joueur")))))
                        .then(Commands.literal("lettre")
                                .executes(ctx -> WelcomeLetters.show(ctx.getSource()))
                                .then(Commands.literal("ecrire")
                                        .then(Commands.argument("texte", StringArgumentType.greedyString())
                                                .executes(ctx -> WelcomeLetters.write(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "texte")))))
                                .then(Commands.literal("effacer")
                                        .executes(ctx -> WelcomeLetters.erase(ctx.getSource()))))));
    }
}
