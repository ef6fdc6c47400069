/*
 * Runs marriages between two online players. A proposal is held in memory until both players click
 * confirm within two minutes; then eligibility is checked again and both saved profiles are set to
 * point at each other. Divorce takes a first command, then a confirming command within 30 seconds.
 * It clears the caller's link, stamps divorcedAt to start the remarriage cooldown, and clears the
 * spouse's side if that still points back, leaving an offline spouse a notice shown at next login.
 * Login also drops a link the spouse's record does not return, and logout or server stop discards
 * all pending state.
 */
package com.solvinix.social;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.solvinix.Ranks;
import com.solvinix.data.Marriage;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.moderation.VanishService;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Weddings. Proposal = both confirm within 2 min; divorce = typed
 * confirmation within 30 s, then a 7-day cooldown before remarrying.
 */
@EventBusSubscriber(modid = "ranks")
public final class MarriageService {

    /**
     * Only static members are used; the class is never instantiated.
     */
    private MarriageService() {}

    /** 7 days, in ms -- the long cooldown between two marriages. */
    public static final long REMARRY_MS = 7L * 24 * 60 * 60 * 1000;
    /** How long a confirmation prompt stays valid. */
    public static final long PROPOSAL_MS = 2L * 60 * 1000;
    /** Window to finish a divorce after typing it. */
    public static final long DIVORCE_MS = 30L * 1000;

    /**
     * RGB value passed to withColor and to SocialToasts for marriage messages.
     */
    private static final int PINK = 0xFF7AA6;
    /**
     * Uses the server's system time zone, so the day shown for a marriage start depends on where
     * the server runs.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy")
            .withZone(ZoneId.systemDefault());

    // ------------------------------------------------------------------
    // Pending state (in memory only)
    // ------------------------------------------------------------------

    private static final class Proposal {
        /**
         * Distinguishes proposals so a button from an older, replaced proposal cannot confirm or
         * refuse the current one.
         */
        final int id;
        final UUID a;
        final UUID b;
        /**
         * Absolute deadline in epoch milliseconds, compared against System.currentTimeMillis() in
         * live.
         */
        final long until;
        /**
         * One flag per side; the marriage happens only once both are true.
         */
        boolean okA;
        boolean okB;

        /**
         * Both confirmation flags start false.
         */
        Proposal(int id, UUID a, UUID b, long until) {
            this.id = id;
            this.a = a;
            this.b = b;
            this.until = until;
        }
    }

    /**
     * Each proposal is stored under both players' UUIDs as the same object, so either side finds
     * it and a player has at most one proposal at a time.
     */
    private static final Map<UUID, Proposal> PENDING = new HashMap<>();
    /** Players who typed /rank mariage divorce, value = confirmation deadline. */
    private static final Map<UUID, Long> DIVORCING = new HashMap<>();
    /**
     * Pre-incremented before use, so the first id is 1 and pendingId can use 0 for "none"; it is
     * not reset on server stop.
     */
    private static int nextId;

    // ------------------------------------------------------------------
    // Eligibility
    // ------------------------------------------------------------------

    private static PlayerRankData data(UUID id) {
        // The database can be null, in which case every lookup yields null and callers treat the
        // player as having no profile.
        RanksDatabase db = Ranks.getDatabase();
        return db == null ? null : db.get(id);
    }

    /** Public check. */
    public static boolean married(PlayerRankData d) {
        // Null-safe: a missing profile counts as not married.
        return d != null && d.getMarriage().married();
    }

    /** Null when the person may marry, else the reason why not. */
    private static String refusal(PlayerRankData d, String name) {
        // A missing profile is itself a refusal, so marry also stops here if a profile vanished.
        if (d == null) {
            return "Profil de " + name + " introuvable";
        }
        Marriage m = d.getMarriage();
        if (m.married()) {
            return name + " est deja marie(e)";
        }
        // Milliseconds still to wait, e.g. divorced 1.5 days ago gives 7 - 1.5 = 5.5 days left;
        // divorcedAt of 0 means never divorced and is excluded below.
        long left = m.divorcedAt + REMARRY_MS - System.currentTimeMillis();
        if (m.divorcedAt > 0 && left > 0) {
            // Rounds up, so 5.5 days left is reported as 6 and even a few minutes left shows as 1
            // day.
            int days = (int) Math.ceil(left / 86_400_000d);
            return name + " doit attendre " + days + " j apres son divorce";
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Proposal
    // ------------------------------------------------------------------

    /** Launches a proposal to both players. */
    public static void propose(ServerPlayer a, ServerPlayer b) {
        // Null players or a proposal to oneself are ignored without any message.
        if (a == null || b == null || a.getUUID().equals(b.getUUID())) {
            return;
        }
        PlayerRankData da = data(a.getUUID());
        PlayerRankData db = data(b.getUUID());
        // Without both profiles nothing can be checked or saved, so the proposal silently does not
        // start.
        if (da == null || db == null) {
            return;
        }

        // Already married to each other: nothing to propose.
        if (b.getUUID().equals(da.getMarriage().spouse)) {
            return;
        }

        // The first reason found wins, and both players see that same text.
        String no = refusal(da, a.getGameProfile().getName());
        if (no == null) {
            no = refusal(db, b.getGameProfile().getName());
        }
        if (no != null) {
            SocialToasts.show(a, "♡", "Juste le geste", no, PINK, false);
            SocialToasts.show(b, "♡", "Juste le geste", no, PINK, false);
            return;
        }

        // Drops any earlier proposal either player was in, including the third party's entry,
        // before the new one takes their keys.
        cancelPending(a.getUUID());
        cancelPending(b.getUUID());

        Proposal p = new Proposal(++nextId, a.getUUID(), b.getUUID(),
                System.currentTimeMillis() + PROPOSAL_MS);
        // Same object under both keys, so a confirmation from either side sets a flag the other
        // side also sees.
        PENDING.put(p.a, p);
        PENDING.put(p.b, p);

        // Each player gets their own prompt naming the other, with buttons carrying this
        // proposal's id.
        offer(a, b, p.id);
        offer(b, a, p.id);
    }

    private static void offer(ServerPlayer p, ServerPlayer other, int id) {
        p.sendSystemMessage(Component.literal("♥ ").withColor(PINK)
                .append(Component.literal("Vous marier pour de vrai, toi et "
                        + other.getGameProfile().getName() + " ? (2 min) ")
                        .withStyle(ChatFormatting.WHITE))
                .append(button("[Je confirme]", "/rank mariage confirmer " + id,
                        "Se marier (il faut vos deux confirmations)", ChatFormatting.GREEN))
                .append(Component.literal(" "))
                .append(button("[Non merci]", "/rank mariage refuser " + id,
                        "Rester au geste", ChatFormatting.GRAY)));
    }

    /**
     * Builds clickable text that runs cmd as the clicking player and shows hover as a tooltip.
     */
    private static MutableComponent button(String text, String cmd, String hover,
                                           ChatFormatting c) {
        return Component.literal(text).withStyle(s -> s.withColor(c)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.literal(hover))));
    }

    // ------------------------------------------------------------------
    // Confirmations
    // ------------------------------------------------------------------

    private static void cancelPending(UUID player) {
        // Removes the caller's entry, then the partner's entry only if it still maps to this same
        // proposal, so a partner already in a newer proposal keeps it.
        Proposal p = PENDING.remove(player);
        if (p == null) {
            return;
        }
        PENDING.remove(p.a, p);
        PENDING.remove(p.b, p);
    }

    /**
     * Returns the caller's proposal only if it exists, has the clicked id and has not expired. An
     * expired one is removed for both sides; an id mismatch leaves the current proposal untouched;
     * all failures show the same message.
     */
    private static Proposal live(ServerPlayer p, int id) {
        Proposal q = PENDING.get(p.getUUID());
        if (q == null || q.id != id || System.currentTimeMillis() > q.until) {
            if (q != null && System.currentTimeMillis() > q.until) {
                cancelPending(p.getUUID());
            }
            SocialToasts.error(p, "Mariage", "Cette demande n'est plus valable.");
            return null;
        }
        return q;
    }

    private static void confirm(ServerPlayer p, int id) {
        Proposal q = live(p, id);
        if (q == null) {
            return;
        }
        // A player who is not a must be b, because the proposal was found under this player's own
        // UUID.
        boolean isA = p.getUUID().equals(q.a);
        if (isA) {
            q.okA = true;
        } else {
            q.okB = true;
        }
        ServerPlayer o = p.server.getPlayerList()
                .getPlayer(isA ? q.b : q.a);
        // If the other side is offline the whole proposal is dropped, not only this confirmation.
        if (o == null) {
            cancelPending(p.getUUID());
            SocialToasts.error(p, "Mariage", "L'autre n'est plus en ligne.");
            return;
        }
        // The proposal is removed before marry so it cannot be confirmed again; the arguments keep
        // the proposal's a/b order whichever side confirmed last.
        if (q.okA && q.okB) {
            cancelPending(p.getUUID());
            marry(isA ? p : o, isA ? o : p);
        } else {
            SocialToasts.show(p, "♥", "Confirme", "En attente de "
                    + o.getGameProfile().getName() + "...", PINK, true);
        }
    }

    /**
     * Either side may refuse; the proposal is removed for both, and the other player is told only
     * if online.
     */
    private static void refuse(ServerPlayer p, int id) {
        Proposal q = live(p, id);
        if (q == null) {
            return;
        }
        ServerPlayer o = p.server.getPlayerList()
                .getPlayer(p.getUUID().equals(q.a) ? q.b : q.a);
        cancelPending(p.getUUID());
        SocialToasts.show(p, "♡", "Juste le geste", "", PINK, false);
        if (o != null) {
            SocialToasts.show(o, "♡", "Juste le geste",
                    p.getGameProfile().getName() + " prefere en rester au geste.", PINK, false);
        }
    }

    /**
     * Runs only from confirm once both flags are set; the refusal checks below also cover a
     * profile that has disappeared.
     */
    private static void marry(ServerPlayer a, ServerPlayer b) {
        PlayerRankData da = data(a.getUUID());
        PlayerRankData db = data(b.getUUID());
        String an = a.getGameProfile().getName();
        String bn = b.getGameProfile().getName();
        // Re-checked at the last second: a divorce/marriage could have happened
        // between the proposal and the second "confirmer".
        String no = refusal(da, an);
        if (no == null) {
            no = refusal(db, bn);
        }
        if (no != null) {
            SocialToasts.error(a, "Mariage", no);
            SocialToasts.error(b, "Mariage", no);
            return;
        }

        // One timestamp for both sides, so each record shows the same marriage start.
        long now = System.currentTimeMillis();
        da.getMarriage().set(b.getUUID(), bn, now);
        db.getMarriage().set(a.getUUID(), an, now);
        // Both profiles are saved before cosmetics refresh and the announcement, so the link
        // persists even if a later step fails.
        Ranks.getDatabase().savePlayerData(da);
        Ranks.getDatabase().savePlayerData(db);
        Ranks.onCosmeticChanged(a);
        Ranks.onCosmeticChanged(b);
        Ranks.LOGGER.info("[mariage] {} and {} got married", an, bn);

        // Announced to the couple and to everyone who can see both of them.
        Component line = Component.literal("♥ ").withColor(PINK)
                .append(Component.literal(an).withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" et ").withColor(PINK))
                .append(Component.literal(bn).withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" viennent de se marier !").withColor(PINK));
        // The couple always gets the line; anyone else gets it only if VanishService reports both
        // partners visible to them.
        for (ServerPlayer v : a.server.getPlayerList().getPlayers()) {
            if (v == a || v == b
                    || (VanishService.visibleTo(v, a.getUUID())
                    && VanishService.visibleTo(v, b.getUUID()))) {
                v.sendSystemMessage(line);
            }
        }
        // The sound goes only to the two partners.
        for (ServerPlayer v : new ServerPlayer[]{a, b}) {
            v.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.4f);
        }
    }

    // ------------------------------------------------------------------
    // Status and divorce
    // ------------------------------------------------------------------

    private static void status(ServerPlayer p) {
        // A player without a profile gets no reply at all.
        PlayerRankData d = data(p.getUUID());
        if (d == null) {
            return;
        }
        Marriage m = d.getMarriage();
        p.sendSystemMessage(Component.literal("♥ ").withColor(PINK)
                .append(Component.literal(m.married()
                        ? "Marie(e) a " + m.spouseName + " depuis le "
                                + DAY.format(Instant.ofEpochMilli(m.since)) + "."
                        : "Tu n'es pas marie(e). Utilise le geste « Demande en mariage »."
                ).withStyle(ChatFormatting.WHITE)));
    }

    /**
     * Only a married player can open the window; asking again replaces the deadline with a fresh
     * 30 seconds.
     */
    private static void askDivorce(ServerPlayer p) {
        PlayerRankData d = data(p.getUUID());
        if (!married(d)) {
            SocialToasts.error(p, "Divorce", "Tu n'es pas marie(e).");
            return;
        }
        DIVORCING.put(p.getUUID(), System.currentTimeMillis() + DIVORCE_MS);
        p.sendSystemMessage(Component.literal("Divorcer de " + d.getMarriage().spouseName
                + " ? 7 jours avant de pouvoir se remarier. ").withStyle(ChatFormatting.GOLD)
                .append(button("[Divorcer]", "/rank mariage divorce confirmer",
                        "Confirmer (30 s)", ChatFormatting.RED)));
    }

    /**
     * The entry is removed before any check, so each request can be confirmed at most once, even
     * when this confirmation fails.
     */
    private static void divorce(ServerPlayer p) {
        Long until = DIVORCING.remove(p.getUUID());
        PlayerRankData d = data(p.getUUID());
        // Missing request, expired deadline and no longer married all give the same message.
        if (until == null || until < System.currentTimeMillis() || !married(d)) {
            SocialToasts.error(p, "Divorce", "Rien a confirmer (ou plus de 30 s).");
            return;
        }

        RanksDatabase db = Ranks.getDatabase();
        long now = System.currentTimeMillis();
        UUID other = d.getMarriage().spouse;
        String otherName = d.getMarriage().spouseName;
        String name = p.getGameProfile().getName();

        // divorcedAt is set after clear so the cooldown stamp is what remains on the record that
        // refusal later reads.
        d.getMarriage().clear();
        d.getMarriage().divorcedAt = now;
        db.savePlayerData(d);
        Ranks.onCosmeticChanged(p);
        SocialToasts.show(p, "♡", "Divorce", "Tu n'es plus marie(e) a " + otherName + ".",
                0x8FD3FF, false);
        Ranks.LOGGER.info("[mariage] {} divorced {}", name, otherName);

        // Clear the other side too if it still points at us; an offline spouse
        // gets the news as a notice on next login.
        PlayerRankData od = db.loadOffline(other);
        if (od != null && p.getUUID().equals(od.getMarriage().spouse)) {
            od.getMarriage().clear();
            // Same timestamp as the caller, so both wait the same seven days.
            od.getMarriage().divorcedAt = now;
            ServerPlayer o = p.server.getPlayerList().getPlayer(other);
            String text = name + " a divorce : vous n'etes plus maries.";
            // An online spouse is told at once and gets a cosmetic refresh; an offline one gets
            // the text stored as a notice that onLogin shows and empties.
            if (o != null) {
                SocialToasts.show(o, "♡", "Divorce", text, 0x8FD3FF, true);
                Ranks.onCosmeticChanged(o);
            } else {
                od.getMarriage().notice = text;
            }
            // Saved in both branches, so the offline notice is persisted too.
            db.savePlayerData(od);
        }
    }

    // ------------------------------------------------------------------
    // Join : mutuality check + deferred notice
    // ------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // Only server-side players have marriage data to check.
        if (!(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        PlayerRankData d = data(p.getUUID());
        if (d == null) {
            return;
        }
        Marriage m = d.getMarriage();
        // The notice is shown once and then emptied in memory.
        if (!m.notice.isEmpty()) {
            p.sendSystemMessage(Component.literal("♡ " + m.notice).withStyle(ChatFormatting.GRAY));
            m.notice = "";
        }
        if (!m.married()) {
            return;
        }
        // If the spouse's record cannot be loaded, the link is left as it is.
        PlayerRankData od = Ranks.getDatabase().loadOffline(m.spouse);
        if (od == null) {
            return;
        }
        // Runs when the spouse's record names someone else or no one; only this player's side is
        // cleared.
        if (!p.getUUID().equals(od.getMarriage().spouse)) {
            // One-sided link: drop it on our side.
            Ranks.LOGGER.warn("[mariage] one-sided link of {} to {} dropped",
                    p.getGameProfile().getName(), m.spouseName);
            m.clear();
            Ranks.onCosmeticChanged(p);
            return;
        }
        // Keeps the displayed spouse name in step with the name on the spouse's record, unless
        // that is null or empty.
        if (od.getPlayerName() != null && !od.getPlayerName().isEmpty()) {
            m.spouseName = od.getPlayerName();
        }
        // Refresh our own name on the spouse's side when their data is loaded.
        PlayerRankData mine = data(m.spouse);
        if (mine != null) {
            od.getMarriage().spouseName = p.getGameProfile().getName();
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Leaving discards the proposal for both partners and any open divorce window.
        cancelPending(e.getEntity().getUUID());
        DIVORCING.remove(e.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent e) {
        // Pending proposals and divorce windows live only in memory and do not survive a stop;
        // nextId keeps counting.
        PENDING.clear();
        DIVORCING.clear();
    }

    // ------------------------------------------------------------------
    // Command
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent e) {
        // Tree: "mariage" alone shows status; "confirmer <id>" and "refuser <id>" answer a
        // proposal; "divorce" opens the window and "divorce confirmer" completes it.
        e.getDispatcher().register(Commands.literal("mariage")
                .executes(c -> run(c.getSource(), MarriageService::status))
                .then(Commands.literal("confirmer")
                        .then(Commands.argument("id", IntegerArgumentType.integer())
                                .executes(c -> run(c.getSource(),
                                        p -> confirm(p, IntegerArgumentType.getInteger(c, "id"))))))
                .then(Commands.literal("refuser")
                        .then(Commands.argument("id", IntegerArgumentType.integer())
                                .executes(c -> run(c.getSource(),
                                        p -> refuse(p, IntegerArgumentType.getInteger(c, "id"))))))
                .then(Commands.literal("divorce")
                        .executes(c -> run(c.getSource(), MarriageService::askDivorce))
                        .then(Commands.literal("confirmer")
                                .executes(c -> run(c.getSource(), MarriageService::divorce)))));
    }

    /**
     * Actions run only for player sources; any other source gets result 0 and nothing happens.
     */
    private static int run(CommandSourceStack src, Consumer<ServerPlayer> action) {
        if (src.getEntity() instanceof ServerPlayer p) {
            action.accept(p);
            return 1;
        }
        return 0;
    }

    /** Id of the player's pending proposal, or 0 if none. */
    public static int pendingId(UUID id) {
        // Returns 0 when the player has no proposal, which works because ids start at 1.
        Proposal p = PENDING.get(id);
        return p == null ? 0 : p.id;
    }
}
