/*
 * Client-side half of the gesture system: a static event subscriber that turns server packets into
 * on-screen cards and local movement control, and sends the player's answers and requests back.
 * Prompt packets feed a capped stack of invitations, one scene lobby, one rock-paper-scissors duel
 * and a table of offered lobbies. A tracker for the player's own outgoing invite is settled by
 * reading server toasts. Align and state packets drive a freeze during which the tick handlers
 * walk the player to a spot, turn it, follow clip move tracks and watch the keys for a wish to
 * leave. Request expiries count against the `ticks` counter that `onClientTickPost` advances; walk
 * and freeze timing uses `GestureClock.now()`. Login and logout wipe every piece of this shared
 * static state through `clear()`.
 */
package com.solvinix.client.gesture;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.client.hud.Popups;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.gesture.CarryLinks;
import com.solvinix.gesture.GestureDefs;
import com.solvinix.gesture.SeatEntity;
import com.solvinix.network.GestureAlignPacket;
import com.solvinix.network.GestureAnswerPacket;
import com.solvinix.network.GesturePromptPacket;
import com.solvinix.network.GestureRequestPacket;
import com.solvinix.network.GestureStatePacket;
import com.solvinix.network.PingMarkerPacket;
import com.solvinix.network.PopupPacket;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side consequences of gestures (popups, local freeze/walk, QTE state) and outgoing
 * requests. Invitations arrive through {@link GesturePromptPacket}; the server decides.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class GestureClient {

    /**
     * Never instantiated; every field and handler is static and shared by the event callbacks and
     * the packet entry points.
     */
    private GestureClient() {}

    /** One received request, as the server issued it (scene details live in {@code info}).
     *  {@code shownMs} is {@code GestureUi.ms()} at first arrival, kept across re-sends. */
    public record Invite(int id, UUID from, String fromName, String gesture, long expiresAt, int total, int info,
                         long shownMs) {
        /**
         * An id with no definition counts as a non-scene invite, so it gets the plain two-player
         * wording and close texts.
         */
        public boolean scene() {
            GestureDefs.Def d = GestureDefs.get(gesture);
            return d != null && d.scene();
        }
        /** The prompt is answered through the key / wheel (carry, reply to a proposal, twin). */
        public boolean wheelOnly() {
            // The prefix test catches every gesture id starting with `porter_`, so any carry
            // variant is answered through the key or wheel.
            return gesture.startsWith("porter_") || "demande_reponse".equals(gesture) || twin();
        }
        /** Locked two-player twin request, settled by {@link GestureTwinRequests}. */
        public boolean twin() {
            return "@jumelage".equals(gesture);
        }
        /** The server offered a rematch. */
        public boolean rematch() {
            return GesturePromptPacket.rematch(info);
        }
        /** The proposer is already waiting on us. */
        public boolean rematchWanted() {
            return rematch() && GesturePromptPacket.rematchWanted(info);
        }
        /**
         * Counts against the client tick clock at 20 ticks per second: 50 ticks left gives 2.5,
         * and an expired card reads 0 rather than a negative value.
         */
        public float secondsLeft() {
            return Math.max(0L, expiresAt - ticks) / 20f;
        }
        /**
         * Divides by `total` (at least 1, so no division by zero) and caps at 1, so a refreshed
         * card with more life than its first total never overfills: 50 left of a 200 total gives
         * 0.25.
         */
        public float fracLeft() {
            return Math.min(1f, (float) Math.max(0L, expiresAt - ticks) / Math.max(1, total));
        }
    }

    /** Open invitations, oldest first. */
    private static final ArrayList<Invite> invites = new ArrayList<>(5);

    /**
     * `onShow` and `syncTwins` call `evictOverflow` after each insertion, and it trims the stack
     * back to this many cards.
     */
    private static final int MAX_INVITES = 4;

    public static int inviteCount() {
        return invites.size();
    }

    /**
     * An out-of-range index returns null instead of throwing, so callers can walk indexes the UI
     * may hold after the list shrank.
     */
    public static Invite invite(int i) {
        return i >= 0 && i < invites.size() ? invites.get(i) : null;
    }

    /**
     * Linear scan returning the first card with this id, or null. `onShow` replaces re-sent ids in
     * place, so an id normally appears once.
     */
    public static Invite inviteById(int id) {
        for (Invite i : invites) {
            if (i.id() == id) {
                return i;
            }
        }
        return null;
    }

    /** The most recent invitation. */
    public static Invite latestInvite() {
        return invites.isEmpty() ? null : invites.get(invites.size() - 1);
    }

    /** The newest open non-twin invite from a given player. */
    public static Invite inviteFrom(UUID from) {
        // Walks from the end because the list is oldest first, so the first match is the newest
        // card from that sender. Twin cards are skipped because their answer goes through
        // `GestureTwinRequests`.
        for (int i = invites.size() - 1; i >= 0; i--) {
            Invite inv = invites.get(i);
            if (!inv.twin() && inv.from().equals(from)) {
                return inv;
            }
        }
        return null;
    }

    /**
     * Advanced once per client tick in `onClientTickPost`, even with no player. Invite expiry,
     * lobby ends, duel deadlines, join windows and the offered-lobby ages are all on this clock,
     * not on `GestureClock`.
     */
    private static long ticks;

    /** Client tick clock. */
    static long ticks() {
        return ticks;
    }

    /** The card the wheel / key would answer: the aimed player's, else the newest non-twin one. */
    static Invite preferredInvite() {
        // A card from the player under the crosshair wins over any newer card from someone else.
        AbstractClientPlayer t = GestureHud.aimed();
        Invite inv = t == null ? null : inviteFrom(t.getUUID());
        if (inv != null) {
            return inv;
        }
        // Fallback: the newest non-twin card. It returns null when the stack is empty or holds
        // only twins.
        for (int i = invites.size() - 1; i >= 0; i--) {
            if (!invites.get(i).twin()) {
                return invites.get(i);
            }
        }
        return null; // only twin cards open
    }

    /** Replaces the twin subset of the stack by the given list: cards already on screen keep their
     *  arrival time, vanished ones are dropped. Non-twin invites untouched. */
    static void syncTwins(List<Invite> twins) {
        // Iterates backwards so that removing index i does not shift the entries still to be
        // visited.
        for (int i = invites.size() - 1; i >= 0; i--) {
            Invite old = invites.get(i);
            if (old.twin()) {
                Invite now = null;
                // If the given list repeats an id, the last occurrence wins because the loop does
                // not break.
                for (Invite t : twins) {
                    if (t.id() == old.id()) {
                        now = t;
                    }
                }
                if (now == null) {
                    invites.remove(i);
                } else {
                    // The rebuilt record takes every field from the new data except `shownMs`,
                    // which stays from the card already shown.
                    invites.set(i, new Invite(now.id(), now.from(), now.fromName(), now.gesture(), now.expiresAt(),
                            now.total(), now.info(), old.shownMs()));
                }
            }
        }
        // Second pass: twins not yet on the stack are appended as the newest cards. This can push
        // the size past the cap, hence the eviction that follows.
        for (Invite t : twins) {
            if (inviteById(t.id()) == null) {
                invites.add(t);
            }
        }
        evictOverflow();
    }

    /** Caps the stack: the oldest non-twin card yields its slot (its popup closes); with only twins
     *  open, the oldest one goes. */
    private static void evictOverflow() {
        while (invites.size() > MAX_INVITES) {
            // Defaults to index 0, so with only twins the oldest twin goes; otherwise the loop
            // picks the first non-twin from the front. Example: [twin, A, B, twin, C] removes A.
            int victim = 0;
            for (int i = 0; i < invites.size(); i++) {
                if (!invites.get(i).twin()) {
                    victim = i;
                    break;
                }
            }
            Invite gone = invites.remove(victim);
            // The invite popup is dismissed here only for an evicted non-twin card; an evicted
            // twin is just dropped from the list.
            if (!gone.twin()) {
                Popups.dismiss(inviteTag(gone.id()));
            }
        }
    }

    /** The invitation line shown after the sender name. */
    public static String inviteText(String gesture) {
        // Fixed French lines for the special ids come first. Any other scene definition reads
        // "lance : name !", other known gestures use the definition's article form, and unknown
        // ids get a generic line.
        if ("assis_ensemble".equals(gesture)) {
            return "veut s'asseoir a cote de toi";
        }
        if ("trinquer".equals(gesture)) {
            return "veut trinquer avec toi";
        }
        if ("demande_mariage".equals(gesture)) {
            return "a quelque chose a te demander...";
        }
        if ("demande_reponse".equals(gesture)) {
            return "attend ta reponse...";
        }
        if ("valse".equals(gesture)) {
            return "t'invite a valser";
        }
        if ("porter_dos".equals(gesture)) {
            return "veut te porter sur son dos";
        }
        if ("porter_bras".equals(gesture)) {
            return "veut te porter dans ses bras";
        }
        if ("porter_triomphe".equals(gesture)) {
            return "veut etre porte en triomphe !";
        }
        GestureDefs.Def d = GestureDefs.get(gesture);
        if (d != null && d.scene()) {
            return "lance : " + d.name() + " !";
        }
        return d == null ? "te propose un geste" : "te propose " + d.withArticle();
    }

    /** Short French name of a gesture. */
    static String gestureName(String id) {
        // `@jumelage`, `assis_ensemble` and `demande_reponse` are named here because they are not
        // looked up in the definitions; an unknown id falls back to "Geste".
        if ("@jumelage".equals(id)) {
            return "Jumelage";
        }
        if ("assis_ensemble".equals(id)) {
            return "S'asseoir a cote";
        }
        if ("demande_reponse".equals(id)) {
            return "Reponse";
        }
        GestureDefs.Def d = GestureDefs.get(id);
        return d == null ? "Geste" : d.name();
    }

    static String inviteLabel(Invite inv) {
        // A rematch card shows the rematch question instead of the gesture name, whatever gesture
        // it carries.
        return inv.rematch() ? "Revanche ?" : gestureName(inv.gesture());
    }

    /** Popup slots: invite card and lobby card morph in place, one slot per request / per lobby. */
    static String inviteTag(int id) {
        // One stable tag per request id lets `Popups.morph` repaint the same card in place, and
        // lets the lobby card and the close card take over the invite's slot.
        return "gesture-invite-" + id;
    }

    static String lobbyTag(int id) {
        return "gesture-lobby-" + id;
    }

    /**
     * The op selects the handler: 0 shows or refreshes a card, 1 closes one, 2 updates the lobby,
     * 3 updates the duel. Other ops are ignored, and so is everything while no local player
     * exists.
     */
    public static void onPrompt(GesturePromptPacket msg) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || msg == null) {
            return;
        }
        switch (msg.op()) {
            case 0 -> onShow(msg);
            // For a close, the packet's ticks field carries the close reason that `onClosePrompt`
            // reads.
            case 1 -> onClosePrompt(msg.requestId(), msg.ticks());
            case 2 -> onLobby(msg);
            case 3 -> onPfc(msg);
            default -> { }
        }
    }

    private static void onShow(GesturePromptPacket msg) {
        // Checks the answered ring buffer, which holds only the last eight ids, so a duplicate
        // arriving after eight newer answers would show again.
        if (wasAnswered(msg.requestId())) {
            return; // already answered : a late duplicate must not reopen the card
        }
        // A lifetime under 20 ticks, including zero or negative, is raised to one second.
        int life = Math.max(20, msg.ticks());
        // When a card with this id is already shown, `total` keeps its old value unless the new
        // expiry is more than 10 ticks past the old one. Example: old expiry 500 with total 200,
        // now at tick 400 with life 100 keeps 200; life 150 ends at 550, past 510, so total
        // becomes 150.
        Invite old = inviteById(msg.requestId());
        // A re-send keeps the first denominator unless it lands well past the old expiry.
        int total = old != null && ticks + life <= old.expiresAt() + 10
                ? old.total() : life;
        // A null sender name becomes "?" and a null gesture becomes "". The expiry is put on the
        // `ticks` clock, and a refreshed card keeps its first `shownMs`.
        Invite inv = new Invite(msg.requestId(), msg.from(), msg.fromName() == null ? "?" : msg.fromName(),
                msg.gesture() == null ? "" : msg.gesture(), ticks + life, total, msg.info(),
                old != null ? old.shownMs() : GestureUi.ms());
        if (old != null) {
            // The record compares by value, and `old` was taken from the list, so `indexOf` finds
            // its slot and the card keeps its position in the stack.
            invites.set(invites.indexOf(old), inv); // shown already : refresh in place, keep the slot
        } else {
            invites.add(inv);
        }
        evictOverflow();
        // A scene invite is also recorded as an offered lobby of its sender, which `askJoin` and
        // `onLobby` later read by leader.
        if (inv.scene()) {
            rememberLobby(inv.from(), inv.id(), inv.gesture(), inv.info());
        }
        inviteCard(inv);
        if (old == null) {
            GestureUi.chime(); // new card only : a re-send must not chime again
        }
    }

    /** The invitation card (morphs in place on re-sends). */
    private static void inviteCard(Invite inv) {
        // The reply card borrows the marriage proposal's definition for its colour and glyph.
        boolean reply = "demande_reponse".equals(inv.gesture());
        GestureDefs.Def d = GestureDefs.get(reply ? "demande_mariage" : inv.gesture());
        // An unknown gesture gets a yellow colour and a raised-hand glyph.
        int color = d == null ? 0xFFD24A : d.color();
        String glyph = d == null ? "\u270B" : d.glyph();
        String key = GestureKeys.keyName();
        boolean scene = inv.scene();
        // Unpacks the current and maximum player counts from the packed `info` word; the text is
        // shown only on scene cards.
        String info = GesturePromptPacket.n(inv.info()) + "/" + GesturePromptPacket.max(inv.info());
        // Title priority: the proposer already waiting, then an offered rematch, then the sender
        // plus the invitation line (with n/max for scenes).
        String title = inv.rematchWanted() ? inv.fromName() + " veut une revanche"
                : inv.rematch() ? "Revanche ? " + inv.fromName()
                : inv.fromName() + " " + inviteText(inv.gesture()) + (scene ? " (" + info + ")" : "");
        // Hint line chosen in order: reply card, wheel-only card, scene join hint, then the plain
        // accept hint.
        String line2 = reply
                ? "[" + key + "] repondre : oui ou non"
                : inv.wheelOnly()
                ? "[" + key + "] ou clic droit : repondre"
                : scene
                ? "[" + key + "]/clic droit : rejoindre \u00b7 tenir : roue"
                : "[" + key + "]/clic droit : accepter \u00b7 tenir : roue";
        // The popup lives for the remaining ticks, at least 20, with `total` as the denominator of
        // its progress bar.
        Popups.morph(inviteTag(inv.id()), null, RanksPopups.glyphIcon(glyph, color), Component.literal(title),
                Component.literal(line2), color, (int) Math.max(20L, inv.expiresAt() - ticks), inv.total());
    }

    /** Ring buffer of request ids already answered : a late re-send must never reopen them. */
    private static final int[] ANSWERED = new int[8];
    /**
     * Next slot of ANSWERED to overwrite. It wraps at the array length, so the ninth answer
     * replaces the first.
     */
    private static int answeredPos;
    /** Rematch we accepted and are waiting on (its card stays until it settles), 0 = none. */
    private static int rematchWait;
    /** Id of the last rematch we accepted, until its close arrives with a non-zero reason. */
    private static int lastRematchId;

    /**
     * Duplicates are not filtered; answering the same id twice takes two slots.
     */
    private static void rememberAnswered(int id) {
        ANSWERED[answeredPos] = id;
        answeredPos = (answeredPos + 1) % ANSWERED.length;
    }

    /**
     * Id 0 never counts as answered, since unused slots hold 0 after `Arrays.fill` or at startup.
     */
    private static boolean wasAnswered(int id) {
        for (int a : ANSWERED) {
            if (a == id && id != 0) {
                return true;
            }
        }
        return false;
    }

    /** Accept and show it : the card turns green, with a tone and a HUD chip. */
    public static void acceptWithConfirm(Invite inv) {
        // Answer code 0 is the accept answer.
        answerWithConfirm(inv, 0);
    }

    /**
     * Removes the card first, so it can no longer be picked by `preferredInvite`. Twin cards then
     * go to their own service without being remembered and without a packet from here.
     */
    static void answerWithConfirm(Invite inv, int answer) {
        if (inv == null) {
            return;
        }
        invites.remove(inv);
        if (inv.twin()) {
            // Twin requests are settled by their own service.
            GestureTwinRequests.answer(inv, answer);
            return;
        }
        // Recorded before sending so that a re-send from the server, arriving after the answer,
        // cannot reopen the card in `onShow`.
        rememberAnswered(inv.id());
        PacketDistributor.sendToServer(new GestureAnswerPacket(inv.id(), answer));
        String g = inviteLabel(inv);
        boolean scene = inv.scene();
        int mint = 0x7FE0A0;
        String icon = RanksPopups.glyphIcon("\u2714", mint);
        // The reply to a proposal turns green for 40 ticks, with a 1200 ms HUD chip.
        if ("demande_reponse".equals(inv.gesture())) {
            Popups.morph(inviteTag(inv.id()), null, icon, Component.literal("\u2714 Oui ! \u00B7 " + inv.fromName()),
                    Component.empty(), mint, 40, 0);
            GestureHud.chip("\u2714 Oui !", " \u00B7 " + inv.fromName(), 0xFF7FE0A0, 1200);
        } else if (inv.rematch() && !inv.rematchWanted()) {
            // This card becomes the wait for the opponent.
            rematchWait = lastRematchId = inv.id();
            // Accepting a rematch the opponent has not asked for yet keeps the card as a waiting
            // card. The sender's name is kept so `onServerToast` can recognise "<name> accepte !"
            // and `onClosePrompt` can name them. The card lives at least 80 ticks plus 10.
            rematchWaitName = inv.fromName();
            Popups.morph(inviteTag(inv.id()), null, icon, Component.literal("\u2714 Revanche ? \u00B7 " + inv.fromName()),
                    Component.literal("en attente de " + inv.fromName() + "..."), mint,
                    (int) Math.max(80L, inv.expiresAt() - ticks) + 10, 0);
            GestureHud.chip("\u2714 Revanche \u00B7 " + inv.fromName(), "  en attente...", 0xFF7FE0A0, 1200);
        } else {
            // Other accepts show a 30-tick confirmation; scene accepts say they are waiting for
            // the start, and duo accepts say the players are getting in place.
            String what = inv.rematch() ? "\u2714 Revanche ! \u00B7 " : "\u2714 Accepte : " + g + " \u00B7 ";
            Popups.morph(inviteTag(inv.id()), null, icon, Component.literal(what + inv.fromName()),
                    Component.literal(scene ? "en attente du depart..." : "on se place..."), mint, 30, 0);
            GestureHud.chip("\u2714 " + g + " \u00B7 " + inv.fromName(), scene ? "  en attente..." : "  on se place...",
                    0xFF7FE0A0, 1200);
        }
        GestureUi.acceptChime();
    }

    /** Name behind a pending rematch wait. */
    private static String rematchWaitName = "";

    /**
     * Does nothing when no wait is pending. It clears only `rematchWait`; `lastRematchId` stays so
     * a later close packet for that id is still recognised.
     */
    private static void dropRematchWait() {
        if (rematchWait == 0) {
            return;
        }
        Popups.dismiss(inviteTag(rematchWait));
        rematchWait = 0;
    }

    /** Answers without the confirmation card. */
    public static void answer(Invite inv, int answer) {
        // Same order as `answerWithConfirm` (remove, twin hand-off, remember, send), but the card
        // is simply dismissed.
        if (inv == null) {
            return;
        }
        invites.remove(inv);
        if (inv.twin()) {
            GestureTwinRequests.answer(inv, answer);
            return;
        }
        rememberAnswered(inv.id());
        Popups.dismiss(inviteTag(inv.id()));
        PacketDistributor.sendToServer(new GestureAnswerPacket(inv.id(), answer));
    }

    /** Short "why it closed" word for scenes; null when nothing is said. */
    private static String reasonText(int reason, boolean leader) {
        // Reasons 0, 2 and any code not listed return null, which makes `onClosePrompt` close
        // silently.
        return switch (reason) {
            case 1, 7 -> "Invitation expiree";
            case 3 -> leader ? "Scene annulee" : "Scene annulee par le chef";
            case 4 -> "Complet";
            case 5 -> "Le chef est parti";
            case 6 -> "Plus disponible";
            case 8 -> "Pas assez de joueurs";
            case 9 -> "Tu as quitte le groupe";
            case 10 -> "Lancee sans toi";
            default -> null;
        };
    }

    /** Short close word for two-player exchanges; null when nothing is said. */
    private static String duoReasonText(int reason, boolean rematch, boolean mine) {
        // Reason 1 on a rematch we answered stays silent; otherwise a rematch timeout reads "no
        // answer" and a plain one reads expired.
        return switch (reason) {
            case 1 -> rematch ? (mine ? null : "Pas de reponse") : "Invitation expiree";
            case 3 -> rematch ? "Revanche refusee" : "Annule";
            case 6 -> "Plus disponible";
            case 7 -> "Invitation expiree";
            default -> null;
        };
    }

    /** CLOSE : retire the matching card, lobby or duel, and say why when there is something to say. */
    private static void onClosePrompt(int id, int reason) {
        // The card leaves the stack whatever the reason.
        Invite inv = inviteById(id);
        if (inv != null) {
            invites.remove(inv);
        }
        // `waiting` marks our last accepted rematch. It is cleared only by a non-zero reason, so a
        // reason-0 close keeps the id for later packets.
        boolean waiting = lastRematchId != 0 && id == lastRematchId;
        if (waiting && reason != 0) {
            lastRematchId = 0;
            if (rematchWait == id) {
                rematchWait = 0;
            }
        }
        // `leader` can only be true for the live lobby with this id.
        boolean inLobby = lobby != null && lobby.id == id;
        boolean leader = inLobby && lobby.leader();
        // The scene id and the name come, in order, from the card, the lobby, or the rematch wait
        // (the duel id "pfc"); otherwise they are empty.
        String scene = inv != null ? inv.gesture() : inLobby ? lobby.scene : waiting ? "pfc" : "";
        String who = inv != null ? inv.fromName() : inLobby ? lobby.leaderName
                : waiting ? rematchWaitName : "";
        if (inLobby) {
            // Any reason except 9 forgets the leader's offered lobby. With reason 9 the entry
            // stays, so `knowsLobby` can still report it within its age limit.
            if (reason != 9) {
                forgetLeader(lobby.leader);
            }
            lobby = null;
        }
        // The duel with this match id ends too, which hides its screen data.
        if (pfc != null && pfc.matchId == id) {
            pfc = null;
        }
        // The offered-lobby entry with this id is kept only for a reason-0 close of an id we
        // answered.
        if (reason != 0 || !wasAnswered(id)) {
            forgetLobby(id);
        }
        // Nothing is said for ids this client never showed or answered; `duo` picks the two-player
        // wording for non-scene cards and rematch waits.
        boolean known = inv != null || inLobby || wasAnswered(id);
        boolean duo = inv != null ? !inv.scene() : waiting;
        String why = !known ? null : duo
                ? duoReasonText(reason, inv != null ? inv.rematch() : waiting, inv != null)
                : reasonText(reason, leader);
        // With no text, both tags are dismissed when something was on screen or the reason is
        // non-zero. A reason-0 close for an answered id leaves the confirmation card to run out.
        if (why == null) {
            if (inv != null || inLobby || reason != 0) {
                Popups.dismiss(inviteTag(id));
                Popups.dismiss(lobbyTag(id));
            }
            return;
        }
        // The second line is empty when no scene id is known, and the " · who" part is added only
        // with a name.
        String l2 = scene.isEmpty() ? "" : gestureName(scene) + (who.isEmpty() ? "" : " \u00B7 " + who);
        // Morphs the lobby or invite card into a grey 50-tick notice, whichever of the two tags is
        // showing.
        Popups.morph(lobbyTag(id), inviteTag(id), RanksPopups.glyphIcon("\u2718", 0xAAB3C2),
                Component.literal(why),
                Component.literal(l2), 0xAAB3C2, 50, 0);
    }

    // -- Scene waiting room: the floating lobby card + the HUD panel state.
    static final class Lobby {
        /**
         * `info` packs the count, min, max, role and state; `total` is the countdown bar's
         * denominator.
         */
        int id, info, total;
        /** Id of the invitation that led here (its card is replaced by the lobby card). */
        int inviteId;
        /**
         * UUID of the leader as sent in the packet's `from` field.
         */
        UUID leader;
        String leaderName = "", scene = "";
        /**
         * End of the lobby timer on the `ticks` clock.
         */
        long endsAt;
        /** Last countdown second announced. */
        int lastSecond = -1;
        /** End of the "you joined" title after joining as a follower. */
        long joinAckUntil;

        boolean leader() {
            // Role 2 in the packed info marks the local player as the leader.
            return GesturePromptPacket.role(info) == 2;
        }

        int state() {
            // State 1 is the start countdown shown in `lobbyCard` and ticked in `tickRequests`;
            // state 2 adds the "+10 s" hint.
            return GesturePromptPacket.state(info);
        }

        int ticksLeft() {
            return (int) Math.max(0L, endsAt - ticks);
        }

        int secondsLeft() {
            // Rounds up to whole seconds: 21 ticks gives 2, 20 gives 1, 0 gives 0.
            return (ticksLeft() + 19) / 20;
        }

        float fracLeft() {
            // Capped at 1 and guarded against a zero total, as in `Invite.fracLeft`.
            return Math.min(1f, (float) ticksLeft() / Math.max(1, total));
        }
    }

    private static Lobby lobby;

    /** Live lobby (null when none open). */
    static Lobby lobby() {
        return lobby;
    }

    /**
     * A new id replaces the whole lobby object and dismisses the previous lobby's card. The same
     * id updates the existing one, which keeps `lastSecond` and `joinAckUntil`.
     */
    private static void onLobby(GesturePromptPacket msg) {
        int id = msg.requestId();
        boolean fresh = lobby == null || lobby.id != id;
        if (lobby != null && lobby.id != id) {
            Popups.dismiss(lobbyTag(lobby.id));
        }
        // The previous player count is kept so a leader hears a tick only when the count grows.
        int before = fresh ? 0 : GesturePromptPacket.n(lobby.info);
        if (fresh) {
            lobby = new Lobby();
        }
        Lobby l = lobby;
        int left = Math.max(0, msg.ticks());
        l.id = id;
        l.leader = msg.from();
        l.leaderName = msg.fromName() == null ? "?" : msg.fromName();
        l.scene = msg.gesture() == null ? "" : msg.gesture();
        l.info = msg.info();
        l.endsAt = ticks + left;
        // A new lobby takes its life, at least 20 ticks, as the total; updates keep the largest
        // value seen. Example: total 200 then 120 left keeps 200, so the bar reads 0.6.
        l.total = fresh ? Math.max(20, left) : Math.max(l.total, left);
        if (fresh) {
            // A follower ties the lobby to the invite id recorded for that leader (if recent), so
            // the lobby card replaces that invitation card; a leader, or an unknown leader, uses
            // the lobby id.
            int k = l.leader() ? -1 : knownLobby(l.leader);
            l.inviteId = k >= 0 ? KNOWN_ID[k] : id;
        }
        // Joined : the invitation card is answered.
        Invite inv = inviteById(l.inviteId);
        // Being placed in the lobby counts as having answered the invite: it leaves the stack and
        // cannot be reopened by a re-send.
        if (inv != null) {
            invites.remove(inv);
            rememberAnswered(inv.id());
        }
        // A new follower sees the "you joined" title for 40 ticks.
        if (fresh && !l.leader()) {
            l.joinAckUntil = ticks + 40;
        }
        // A lobby we accepted into does not chime; only a lobby that opens without an earlier
        // answer does.
        boolean accepted = wasAnswered(id) || wasAnswered(l.inviteId);
        lobbyCard();
        if (fresh && !accepted) {
            GestureUi.chime(); // a lobby opened for us
        } else if (!fresh && l.leader() && GesturePromptPacket.n(l.info) > before) {
            GestureUi.joinTick(); // a player joined the group
        }
    }

    /** (Re)paints the floating lobby card, morphing in place. */
    private static void lobbyCard() {
        // Repainted on each lobby packet and once per countdown second. It morphs from the invite
        // tag, so an invitation card turns into the lobby card.
        Lobby l = lobby;
        if (l == null) {
            return;
        }
        GestureDefs.Def d = GestureDefs.get(l.scene);
        String sn = d == null ? "Scene" : d.name();
        int n = GesturePromptPacket.n(l.info);
        int max = GesturePromptPacket.max(l.info);
        int min = GesturePromptPacket.min(l.info);
        boolean leader = l.leader();
        int color = leader ? 0xF2C96A : 0x7FE0A0;
        String key = GestureKeys.keyName();
        // Title priority: countdown, then the join acknowledgement, then the leader's view with
        // the minimum, then the follower's view.
        String title = l.state() == 1 ? "Depart dans " + l.secondsLeft() + "\u2026"
                : ticks < l.joinAckUntil
                ? "\u2714 Tu rejoins : " + sn + " de " + l.leaderName + " (" + n + "/" + max + ")"
                : leader ? "\u2605 " + sn + " \u00B7 " + n + "/" + max + " (min " + min + ")"
                        : "\u2714 " + sn + " de " + l.leaderName + " \u00B7 " + n + "/" + max;
        String line2 = l.state() == 2
                ? "+10 s \u00B7 roue [" + key + "] : " + (leader ? "lancer / annuler" : "quitter")
                : leader ? "roue [" + key + "] : lancer / annuler"
                        : "roue [" + key + "] : quitter le groupe";
        // Life is the remaining ticks plus 20 so the card outlasts the timer; `tickRequests`
        // dismisses it 100 ticks after the end at the latest.
        Popups.morph(lobbyTag(l.id), inviteTag(l.inviteId), RanksPopups.glyphIcon(d == null ? "\u272A" : d.glyph(), color),
                Component.literal(title),
                Component.literal(line2), color, l.ticksLeft() + 20, l.total);
    }

    static void leaveLobby() {
        if (lobby != null) {
            // Answer code 3 leaves the group. The local lobby stays until the close packet or the
            // local timeout.
            PacketDistributor.sendToServer(new GestureAnswerPacket(lobby.id, 3));
        }
    }

    static void launchLobby() {
        if (lobby != null && lobby.leader()) {
            // Answer code 4 asks the server to launch; non-leaders send nothing.
            PacketDistributor.sendToServer(new GestureAnswerPacket(lobby.id, 4));
        }
    }

    // -- Lobbies we were offered, one per leader : what a "join" request reads.
    private static final int MAX_KNOWN = 8;
    /**
     * Parallel arrays indexed by slot; a null leader marks a free slot, and the other arrays may
     * keep stale values.
     */
    private static final UUID[] KNOWN_LEADER = new UUID[MAX_KNOWN];
    private static final int[] KNOWN_ID = new int[MAX_KNOWN];
    private static final int[] KNOWN_INFO = new int[MAX_KNOWN];
    private static final String[] KNOWN_SCENE = new String[MAX_KNOWN];
    private static final long[] KNOWN_SEEN = new long[MAX_KNOWN];

    /**
     * 900 ticks, 45 seconds on the `ticks` clock: older records are ignored by `knownLobby`.
     */
    private static final int KNOWN_TTL = 20 * 45;
    /** Popup tag of the "join?" confirmation (one at a time). */
    private static final String JOIN_TAG = "gesture-join";
    /**
     * 160 ticks, 8 seconds, for the join confirmation.
     */
    private static final int JOIN_TICKS = 160;

    /** Record/refresh an offered lobby (keyed by leader; else an empty slot, else the oldest). */
    private static void rememberLobby(UUID from, int id, String scene, int info) {
        // A match on the leader stops the scan; an empty slot is preferred over evicting, and
        // otherwise the least recently seen slot of those scanned is reused.
        int slot = -1, empty = -1, oldest = 0;
        for (int i = 0; i < MAX_KNOWN; i++) {
            if (from.equals(KNOWN_LEADER[i])) {
                slot = i;
                break;
            }
            if (KNOWN_LEADER[i] == null) {
                if (empty < 0) {
                    empty = i;
                }
            } else if (KNOWN_SEEN[i] < KNOWN_SEEN[oldest]) {
                oldest = i;
            }
        }
        if (slot < 0) {
            slot = empty >= 0 ? empty : oldest;
        }
        // Overwrites every field of the chosen slot and stamps it with the current tick.
        KNOWN_LEADER[slot] = from;
        KNOWN_ID[slot] = id;
        KNOWN_SCENE[slot] = scene;
        KNOWN_INFO[slot] = info;
        KNOWN_SEEN[slot] = ticks;
    }

    /** Forget a lobby by id. */
    private static void forgetLobby(int id) {
        // Only the leader is nulled, which frees the slot; the other fields are left as they were.
        for (int i = 0; i < MAX_KNOWN; i++) {
            if (KNOWN_LEADER[i] != null && KNOWN_ID[i] == id) {
                KNOWN_LEADER[i] = null;
            }
        }
    }

    /** Forget by leader. */
    private static void forgetLeader(UUID leader) {
        for (int i = 0; i < MAX_KNOWN; i++) {
            if (leader != null && leader.equals(KNOWN_LEADER[i])) {
                KNOWN_LEADER[i] = null;
            }
        }
    }

    /** Is there a recent offered lobby of this leader? */
    static boolean knowsLobby(UUID leader) {
        // A null leader is never known, and entries older than `KNOWN_TTL` do not count.
        return leader != null && knownLobby(leader) >= 0;
    }

    /** Index of the fresh record for this leader, or -1. */
    private static int knownLobby(UUID leader) {
        for (int i = 0; i < MAX_KNOWN; i++) {
            // Stale entries are skipped but not freed; they remain until overwritten or forgotten.
            if (KNOWN_LEADER[i] != null && KNOWN_LEADER[i].equals(leader) && (ticks - KNOWN_SEEN[i]) <= KNOWN_TTL) {
                return i;
            }
        }
        return -1;
    }

    // -- "Join this group?" confirmation --
    private static UUID joinTarget;
    private static String joinName = "";
    private static long joinUntil;

    /**
     * Without a recent offered lobby from this leader, nothing is shown and no confirmation opens.
     */
    static void askJoin(UUID target, String name) {
        int k = knownLobby(target);
        if (k < 0) {
            return;
        }
        joinTarget = target;
        joinName = name;
        joinUntil = ticks + JOIN_TICKS;
        int color = 0xF2C96A;
        String glyph = "\u272A";
        GestureDefs.Def d = GestureDefs.get(KNOWN_SCENE[k]);
        // Name and counts come from the stored offer, which may be older than the lobby's real
        // state.
        String title = "Rejoindre : " + (d == null ? "la scene" : d.name()) + " de " + name + " ("
                + GesturePromptPacket.n(KNOWN_INFO[k]) + "/" + GesturePromptPacket.max(KNOWN_INFO[k]) + ") ?";
        if (d != null) {
            color = d.color();
            glyph = d.glyph();
        }
        Popups.morph(JOIN_TAG, null, RanksPopups.glyphIcon(glyph, color), Component.literal(title),
                Component.literal("[" + GestureKeys.keyName() + "] oui \u00B7 clic droit encore : oui"), color,
                JOIN_TICKS, 0);
    }

    static boolean joinPendingFor(UUID target) {
        // The window is inclusive: the tick equal to `joinUntil` still counts.
        return joinTarget != null && joinTarget.equals(target) && ticks <= joinUntil;
    }

    /**
     * Returns false once the window has passed. On success the join request is sent and the target
     * cleared, so a second confirm sends nothing.
     */
    static boolean confirmJoin() {
        if (joinTarget == null || ticks > joinUntil) {
            return false;
        }
        requestJoin(joinTarget);
        Popups.morph(JOIN_TAG, null, RanksPopups.glyphIcon("\u2714", 0x7FE0A0),
                Component.literal("\u2714 Demande envoyee : groupe de " + joinName), Component.empty(), 0x7FE0A0,
                30, 0);
        GestureUi.chime();
        joinTarget = null;
        return true;
    }

    /** Rock-paper-scissors duel state, as last sent by the server. */
    static final class Pfc {
        /**
         * `round` comes from the packed info; a rematch under the same match id is told apart by
         * it.
         */
        int matchId, info, total, round;
        int picked; // 0 = not picked yet, 1-3 = sign chosen
        UUID opp;
        String oppName = "";
        long deadline;     // client tick the round closes on
        long lastPacket;   // client tick the server last spoke

        int ticksLeft() {
            // Ticks until the round deadline, never negative.
            return (int) Math.max(0L, deadline - ticks);
        }

        boolean open() {
            // Inclusive: the deadline tick itself is still open.
            return ticks <= deadline;
        }
    }

    private static Pfc pfc;

    /** The duel to show (null when idle). */
    static Pfc pfc() {
        return pfc;
    }

    static boolean pfcActive() {
        // Picking is possible only with a duel, no sign chosen this round and the round still
        // open.
        return pfc != null && pfc.picked == 0 && pfc.open();
    }

    private static void onPfc(GesturePromptPacket msg) {
        int round = GesturePromptPacket.round(msg.info());
        // A rematch may keep the same id : the round number decides too.
        boolean newMatch = pfc == null || pfc.matchId != msg.requestId();
        // A new match always counts as a new round.
        boolean newRound = newMatch || pfc.round != round;
        if (newMatch) {
            pfc = new Pfc();
        }
        // Any duel packet means a pending rematch wait has settled into a duel.
        dropRematchWait();
        Pfc p = pfc;
        // At least one tick, so the round is open on arrival.
        int left = Math.max(1, msg.ticks());
        p.matchId = msg.requestId();
        p.opp = msg.from();
        p.oppName = msg.fromName() == null ? "?" : msg.fromName();
        p.info = msg.info();
        p.round = round;
        p.deadline = ticks + left;
        // A new round takes its life as the bar total; later packets keep the largest value seen.
        p.total = newRound ? left : Math.max(p.total, left);
        p.lastPacket = ticks;
        if (newRound) {
            p.picked = 0;
        }
        // A non-zero sign in the info restores our pick after a re-send, which also blocks
        // `pfcPick`.
        int mine = GesturePromptPacket.mySign(msg.info());
        if (mine != 0) {
            p.picked = mine;   // the server remembered our pick
        }
        if (newRound) {
            // The duel screen is opened only on a new round, not on refreshes.
            GesturePfcScreen.openAuto();
        }
    }

    /** Sends the chosen sign (1-3), once per round. */
    static void pfcPick(int sign) {
        Pfc p = pfc;
        // Guards against a second pick in the same round, a closed round, or a sign outside 1 to
        // 3.
        if (p == null || p.picked != 0 || !p.open() || sign < 1 || sign > 3) {
            return;
        }
        p.picked = sign;
        // The pick is set before sending; answer codes 11, 12 and 13 carry the sign as 10 plus its
        // value.
        PacketDistributor.sendToServer(new GestureAnswerPacket(p.matchId, 10 + sign));
    }

    // -- The two-player invitation we sent, shown as "waiting" once the server confirms it.
    static final class Out {
        /**
         * UUID of the invited player.
         */
        UUID target;
        String targetName = "", gesture = "";
        long sentAt, expiresAt;
        /** Server-confirmed invite (its "Demande envoyee" toast arrived). */
        boolean confirmed;

        float fracLeft() {
            // The denominator is fixed at 300, the same as `OUT_TICKS`.
            return Math.min(1f, Math.max(0L, expiresAt - ticks) / 300f);
        }

        int secondsLeft() {
            // Rounds remaining ticks up to whole seconds.
            return (int) ((Math.max(0L, expiresAt - ticks) + 19L) / 20L);
        }
    }

    /**
     * One reused instance; `outActive` says whether its fields describe a live attempt.
     */
    private static final Out OUT = new Out();
    private static boolean outActive;
    private static final int OUT_TICKS = 300;
    /**
     * Ticks after sending within which the server's "Demande envoyee" toast must arrive to confirm
     * the attempt.
     */
    private static final int OUT_CONFIRM = 40;

    /** The confirmed outgoing invite to show (null once settled, expired, or never confirmed). */
    static Out outgoing() {
        return outActive && OUT.confirmed ? OUT : null;
    }

    private static void trackOutgoing(String gesture, UUID target) {
        // Only a target loaded in the local level is tracked; otherwise the previous state is left
        // as it is.
        Minecraft mc = Minecraft.getInstance();
        Player p = mc.level != null && target != null
                ? mc.level.getPlayerByUUID(target) : null;
        if (p == null) {
            return;
        }
        OUT.target = target;
        // The name comes from the target's game profile.
        OUT.targetName = p.getGameProfile().getName();
        OUT.gesture = gesture;
        OUT.sentAt = ticks;
        OUT.expiresAt = ticks + OUT_TICKS;
        OUT.confirmed = false;
        outActive = true;
    }

    /** Reads server toasts to settle the rematch wait and the outgoing invite; the toast itself still shows. */
    public static void onServerToast(PopupPacket msg) {
        if (msg == null) {
            return;
        }
        // A toast with no title is matched as "".
        String t = msg.title() == null ? "" : msg.title().getString();
        // An accept toast naming the rematch opponent, or a placement failure, ends the rematch
        // wait.
        if (rematchWait != 0 && (
                t.equals(rematchWaitName + " accepte !")
                        || "Placement impossible".equals(t))) {
            dropRematchWait();
        }
        // A red (0xFF6A6A) toast titled with the duel's name also ends the rematch wait; the alpha
        // byte is masked off first.
        if ((msg.color() & 0xFFFFFF) == 0xFF6A6A && t.equals(gestureName("pfc"))) {
            dropRematchWait();
        }
        if (!outActive) {
            return;
        }
        // A confirmed invite settles on any accept toast, a no-answer toast or any red toast.
        if (outActive && OUT.confirmed) {
            if (t.endsWith(" accepte !") || "Pas de reponse".equals(t)
                    || (msg.color() & 0xFFFFFF) == 0xFF6A6A) {
                outActive = false;
            }
            return;
        }
        // Before confirmation, only toasts within `OUT_CONFIRM` ticks of sending are read.
        if ((ticks - OUT.sentAt) > OUT_CONFIRM) {
            return; // a stray toast, not about our attempt
        }
        // Confirmation restarts the 300-tick window from now, so the timer counts from the
        // server's acknowledgement.
        if ("Demande envoyee".equals(t)) {
            OUT.confirmed = true;
            OUT.expiresAt = ticks + OUT_TICKS;
        } else if ((msg.color() & 0xFFFFFF) == 0xFF6A6A) {
            outActive = false;
        }
    }

    private static void tickRequests() {
        // Removes expired cards back to front. Only the list entry goes; each card's popup already
        // got its own lifetime in `inviteCard`.
        for (int i = invites.size() - 1; i >= 0; i--) {
            if (invites.get(i).expiresAt() <= ticks) {
                invites.remove(i);
            }
        }
        if (outActive) {
            // An attempt never confirmed within 40 ticks is dropped silently.
            if (!OUT.confirmed && (ticks - OUT.sentAt) > OUT_CONFIRM) {
                outActive = false;
            } else if (OUT.confirmed && ticks > OUT.expiresAt) {
                outActive = false;
                GestureHud.chip("Pas de reponse", " \u00B7 " + OUT.targetName, 0xFFAAB3C2, 900);
            }
        }
        // The lobby closes locally even if its closing packet never comes.
        if (lobby != null) {
            // The lobby is removed 100 ticks (5 s) past its end if no close packet has cleared it.
            if (ticks - lobby.endsAt > 100) {
                Popups.dismiss(lobbyTag(lobby.id));
                lobby = null;
            } else if (lobby.state() == 1) {
                // Countdown : repaint and tick once per second.
                int s = lobby.secondsLeft();
                // Acts once per change of the rounded second and never on 0; `countdownTick(true)`
                // marks the last second.
                if (s != lobby.lastSecond && s >= 1) {
                    lobby.lastSecond = s;
                    lobbyCard();
                    GestureUi.countdownTick(s == 1);
                }
            }
        }
        // The duel is kept 100 ticks past its deadline so the result can still be drawn.
        if (pfc != null && (ticks - pfc.deadline) > 100) {
            pfc = null;
        }
        // Clears an expired join target so `joinPendingFor` and `confirmJoin` stop matching.
        if (joinTarget != null && ticks > joinUntil) {
            joinTarget = null;
        }
    }

    /**
     * Called when one of our own clips starts, before `localClip` is updated. A duel clip ends the
     * rematch wait, and our invited gesture starting ends the outgoing tracker.
     */
    private static void onLocalStart(String clip) {
        GestureDefs.Def d = GestureDefs.byClip(clip);
        if (rematchWait != 0 && d != null && "pfc".equals(d.id())) {
            dropRematchWait();
        }
        if (outActive && OUT.confirmed && d != null && d.id().equals(OUT.gesture)) {
            outActive = false; // our invite started
        }
    }

    /**
     * The offered-lobby slots are freed by nulling their leaders; ids, infos and seen ticks stay
     * until reused.
     */
    private static void clearRequests() {
        invites.clear();
        GestureTwinRequests.clear();
        Arrays.fill(ANSWERED, 0);
        lobby = null;
        pfc = null;
        outActive = false;
        joinTarget = null;
        lastRematchId = 0;
        rematchWait = 0;
        Arrays.fill(KNOWN_LEADER, null);
        Arrays.fill(KNOWN_SCENE, null);
    }

    /**
     * The first argument of `GestureRequestPacket` selects the request: 0 gesture, 1 sit, 2 stop,
     * 3 perfect, 4 prefs, 5 block, 6 unblock, 7 push, 9 join.
     */
    public static void requestSolo(String id) {
        PacketDistributor.sendToServer(new GestureRequestPacket(0, id, null, 0, 0.0, 0.0, 0.0));
    }

    public static void requestPing(int bx, int by, int bz) {
        // The ping is aimed at the centre of the block.
        PacketDistributor.sendToServer(new GestureRequestPacket(0, "montrer", null, 0, bx + 0.5, by + 0.5, bz + 0.5));
    }

    public static void requestDuo(String id, UUID target) {
        requestDuo(id, target, 0);
    }

    /**
     * `sign` travels in the int argument; the outgoing tracker starts right after sending.
     */
    public static void requestDuo(String id, UUID target, int sign) {
        PacketDistributor.sendToServer(new GestureRequestPacket(0, id, target, sign, 0.0, 0.0, 0.0));
        trackOutgoing(id, target);
    }

    public static void requestSit(boolean hasLook, int bx, int by, int bz, UUID friend) {
        // Sends 1 or 0 for `hasLook` with the block centre; `friend` may be null.
        PacketDistributor.sendToServer(new GestureRequestPacket(1, "assis", friend, hasLook ? 1 : 0,
                bx + 0.5, by + 0.5, bz + 0.5));
    }

    public static void requestStop(int reason) {
        // Reasons used here: 1 for a movement or crawl intent, 2 for an open container screen.
        PacketDistributor.sendToServer(new GestureRequestPacket(2, "", null, reason, 0.0, 0.0, 0.0));
    }

    public static void requestJoin(UUID target) {
        PacketDistributor.sendToServer(new GestureRequestPacket(9, "", target, 0, 0.0, 0.0, 0.0));
    }

    public static void requestUnblock(String name) {
        PacketDistributor.sendToServer(new GestureRequestPacket(6, name, null, 0, 0.0, 0.0, 0.0));
    }

    public static void requestBlock(UUID target) {
        PacketDistributor.sendToServer(new GestureRequestPacket(5, "", target, 0, 0.0, 0.0, 0.0));
    }

    /** Sends the request mode and the team auto-accept flag (bit 2). */
    public static void sendPrefs() {
        // Skipped while there is no connection; `onLogin` calls this again after clearing.
        if (Minecraft.getInstance().getConnection() == null) {
            return;
        }
        int mode = RanksClientConfig.gestureRequests();
        // The team flag is OR-ed in as value 4: mode 1 with auto-accept on sends 5.
        int arg = mode | (RanksClientConfig.gestureAutoAcceptTeam() ? 4 : 0);
        PacketDistributor.sendToServer(new GestureRequestPacket(4, "", null, arg, 0.0, 0.0, 0.0));
    }

    // -- Local gesture / freeze state --
    private static String localClip = "";
    /**
     * GestureClock tick the local clip started, moved back by its fade.
     */
    private static long localStart;
    /**
     * Set once a perfect was sent for the current local clip; reset when a new clip starts.
     */
    private static boolean perfectSent;
    /** Walking to the server-given spot. */
    private static boolean walking;
    /** Movement input is locked. */
    private static boolean frozen;
    /** Scene freeze : sneak stays available (mount / dismount). */
    private static boolean sceneFreeze;
    /**
     * Walk target and facing from the align packet.
     */
    private static double walkX, walkY, walkZ;
    private static float walkYaw;
    /**
     * GestureClock tick by which the walk should reach the target.
     */
    private static long arriveTick;
    /** Clock time the freeze ends on its own; -1 = released by the server. */
    private static long freezeUntil;
    /** Release the freeze after this if no gesture plays. */
    private static long freezeSafety;
    /** A stop request was already sent for this freeze. */
    private static boolean intentSent;
    /**
     * Ticks of horizontal braking after the walk ends.
     */
    private static final int SETTLE_TICKS = 6;
    /** Ticks of horizontal braking after arrival. */
    private static int settleTicks;

    static String localClip() {
        return localClip;
    }

    /** True while the local high five is inside its "perfect" window. */
    static boolean perfectWindowOpen() {
        // The window is widened by one tick on each side: `perfectFrom` 10 and `perfectTo` 14
        // accept elapsed ticks 9 to 15, as long as the high five is still the current clip.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || perfectSent || !"highfive".equals(localClip)) {
            return false;
        }
        GestureDefs.Def d = GestureDefs.get("highfive");
        long e = GestureClock.now() - localStart;
        return d != null && e >= d.perfectFrom() - 1 && e <= d.perfectTo() + 1
                && "highfive".equals(ClientGestures.current(mc.player));
    }

    static boolean busy() {
        // True while the player is walked to a spot or locked in place.
        return walking || frozen;
    }

    static void sendPerfect() {
        // Marks the perfect sent before the packet, so the window closes at once for this clip.
        perfectSent = true;
        PacketDistributor.sendToServer(new GestureRequestPacket(3, "", null, 0, 0.0, 0.0, 0.0));
    }

    public static void onAlign(GestureAlignPacket msg) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || msg == null) {
            return;
        }
        // A cancel keeps the freeze when a stop was already asked and the freeze ends on its own
        // time; otherwise everything is released now.
        if (msg.cancel()) {
            if (!softRelease(mc.player)) {
                release();
            }
            return;
        }
        // Sessions 7 and 6 are handled before any freeze: 7 hands the move to `ChenilleClient`,
        // and 6 only records a hop target for `hop`.
        if (msg.session() == 7) {
            ChenilleClient.start((int) msg.x(), (int) msg.y(), msg.z(), msg.yaw(), msg.arriveTick());
            return;
        }
        if (msg.session() == 6) {
            // Hop target : settled in hop() once we are near it.
            hopX = msg.x(); hopY = msg.y(); hopZ = msg.z(); hopTick = msg.arriveTick();
            return;
        }
        // Session 1 ends a pending rematch wait.
        if (msg.session() == 1) {
            dropRematchWait();
        }
        // Already frozen : keep the original snapshot of held keys.
        if (!frozen) {
            // The held keys are captured only when a freeze starts, so keys already held do not
            // read as a wish to leave.
            snapshotHeld(mc);
        }
        // Every new align restarts the walk and clears `intentSent`, so a new stop request can be
        // sent later.
        walking = true;
        frozen = true;
        intentSent = false;
        // Session 5 is a scene freeze, which keeps sneak available.
        sceneFreeze = msg.session() == 5;
        walkX = msg.x();
        walkY = msg.y();
        walkZ = msg.z();
        walkYaw = msg.yaw();
        arriveTick = msg.arriveTick();
        // -1 means the server ends the freeze; a value ends it locally once GestureClock passes
        // it.
        freezeUntil = msg.freezeUntil();
        // If no gesture is playing 40 ticks after arrival, `onClientTickPost` releases the freeze.
        freezeSafety = msg.arriveTick() + 40;
    }

    /** Freeze end : drops the walk, the hop and the pushes. */
    private static void release() {
        // -1 cancels any pending hop.
        hopTick = -1;
        settleTicks = 0;
        ChenilleClient.stop();
        walking = false;
        frozen = false;
        sceneFreeze = false;
        intentSent = false;
        // Drops pushes not yet sent; `heldMask` is not reset here, since `onAlign` takes a new
        // snapshot on the next freeze.
        push = 0;
    }

    @SubscribeEvent
    public static void onClientTickPre(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.isPaused()) {
            return;
        }
        if (hopTick >= 0L) {
            hop(p);
        }
        if (ChenilleClient.active() && !walking) {
            ChenilleClient.tick(p);
            return;
        }
        if (!walking) {
            // A rider is not moved; after the walk, braking zeroes horizontal motion for
            // `SETTLE_TICKS` ticks, then `pathStep` may set its own motion.
            if (frozen && !p.isPassenger()) {
                if (settleTicks > 0) {
                    settleTicks--;
                    p.setDeltaMovement(0.0, p.getDeltaMovement().y, 0.0);
                }
                pathStep(p);
            }
            return;
        }
        // Mounting anything ends the walk at once.
        if (p.isPassenger()) {
            walking = false;
            return;
        }
        // Walk to the spot so that it is reached on arriveTick.
        long gt = GestureClock.now();
        // At least 1, so division is safe even after arrival time has passed.
        long left = Math.max(1L, arriveTick - gt);
        double dx = walkX - p.getX();
        double dz = walkZ - p.getZ();
        double d2 = dx * dx + dz * dz;
        // Spreads the remaining distance evenly over the ticks left: 2 blocks with 4 ticks left
        // gives 0.5 per tick.
        if (left > 1L && !(d2 < 0.0001)) {
            p.setDeltaMovement(dx / left, p.getDeltaMovement().y, dz / left);
            return;
        }
        // On the last tick, a gap under 0.3 blocks is closed in one step, but only if the box fits
        // at the target.
        if (d2 < 0.09 && p.level().noCollision(p, p.getBoundingBox().move(dx, 0.0, dz))) {
            p.setDeltaMovement(dx, p.getDeltaMovement().y, dz);
        }
        // The walk ends here whether or not the final step was applied, and braking begins.
        walking = false;
        settleTicks = SETTLE_TICKS;
    }

    // -- Group photo capture : GUI hidden, first person, grabbed after two frames.
    private static int captureFrames = -1;
    /**
     * Hold the user's GUI and camera settings during a capture; `captureFrames` is -1 when idle.
     */
    private static boolean captureHidGui;
    private static CameraType captureCamera;
    /**
     * Flash queued by `deferFlash`, played once the photo is taken or dropped.
     */
    private static Vec3 deferredFlash;

    static void capturePhoto() {
        Minecraft mc = Minecraft.getInstance();
        // A capture already running is not restarted.
        if (mc.level == null || captureFrames >= 0) {
            return;
        }
        captureHidGui = mc.options.hideGui;
        captureCamera = mc.options.getCameraType();
        mc.options.hideGui = true;
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        // 0 starts the frame count read by `onRenderFrame`.
        captureFrames = 0;
    }

    static boolean capturePending() {
        return captureFrames >= 0;
    }

    static void deferFlash(Vec3 at) {
        deferredFlash = at;
    }

    @SubscribeEvent
    public static void onRenderFrame(RenderFrameEvent.Post event) {
        if (captureFrames < 0) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            endCapture(mc, false);
            return;
        }
        // An open menu aborts the photo with an action-bar message.
        if (mc.screen != null) {
            if (mc.player != null) {
                mc.player.displayClientMessage(Component.literal("Photo ratee : menu ouvert"), true);
            }
            endCapture(mc, false);
            return;
        }
        // Starting at 0, the first frame makes it 1 and returns; the second makes it 2 and shoots,
        // so the hidden GUI has been rendered before the grab.
        if (++captureFrames < 2) {
            return;
        }
        endCapture(mc, true);
    }

    /**
     * Returns at once if no capture is pending, so calling it from `clear` is harmless.
     */
    private static void endCapture(Minecraft mc, boolean shoot) {
        if (captureFrames < 0) {
            return;
        }
        captureFrames = -1;
        if (shoot) {
            try {
                // Saves into the game directory; the result message is posted to chat on the
                // client thread.
                Screenshot.grab(mc.gameDirectory, mc.getMainRenderTarget(),
                        msg -> mc.execute(() -> mc.gui.getChat().addMessage(msg)));
            } catch (RuntimeException ex) {
                Ranks.LOGGER.warn("Photo de groupe: screenshot failed ({})", ex.toString());
            }
        }
        // Restored whether or not the shot was taken.
        mc.options.hideGui = captureHidGui;
        if (captureCamera != null) {
            mc.options.setCameraType(captureCamera);
        }
        captureCamera = null;
        // The deferred flash is taken and cleared; it plays only when a world exists.
        Vec3 f = deferredFlash;
        deferredFlash = null;
        if (f != null && mc.level != null) {
            GestureFx.flashAt(f);
        }
    }

    /** Settles a pending hop : once close to the target, snap the interpolation base and stop. */
    private static void hop(LocalPlayer p) {
        // The hop is abandoned when the freeze has ended or 40 ticks after its target tick.
        long gt = GestureClock.now();
        if (!frozen || gt > hopTick + 40L) { hopTick = -1; return; }
        double dx = hopX - p.getX(), dz = hopZ - p.getZ();
        // 0.25 is a squared distance, so the player must be within half a block.
        if (dx * dx + dz * dz > 0.25) return; // not there yet
        // Setting both previous-position fields to the current position stops render interpolation
        // from drawing a slide from the old spot.
        p.xo = p.xOld = p.getX();
        p.yo = p.yOld = p.getY();
        p.zo = p.zOld = p.getZ();
        p.setDeltaMovement(0, p.getDeltaMovement().y, 0);
        hopTick = -1;
    }

    /** Tick of a pending hop, -1 = none. */
    private static long hopTick = -1;
    private static double hopX, hopY, hopZ;
    /** Per-tick cap of a clip-driven path step. */
    private static final double PATH_MAX_STEP = 0.15;
    /** The clip whose move track is being followed. */
    private static GestureClip pathClip;
    /**
     * `clipStart` of the clip being followed, used with `pathClip` to spot a new run.
     */
    private static long pathStart;
    /**
     * World origin of the track; offset 0 of the track maps here.
     */
    private static double pathX, pathZ;
    private static float pathYaw;

    /** Follows the playing clip's move track (in pixels along the facing) while frozen. */
    private static void pathStep(LocalPlayer p) {
        // Uses the clip's move track; no clip, no track, or a still-move layer clears the anchor
        // so the next clip starts fresh.
        GestureLayer layer = ClientGestures.layer(p);
        GestureClip c = layer == null ? null : layer.clip();
        if (c == null || c.moveTrack == null || layer.stillMove()) {
            pathClip = null;
            return;
        }
        // Elapsed GestureClock ticks since the clip started.
        long e = GestureClock.now() - layer.clipStart();
        // Track positions now and one tick ahead, in pixels, scaled by `moveScale`.
        float now = c.moveAt(layer.roleIndex(), e) * c.moveScale;
        float next = c.moveAt(layer.roleIndex(), e + 1L) * c.moveScale;
        // NaN samples and times outside the clip leave motion untouched this tick.
        if (Float.isNaN(now) || Float.isNaN(next) || e < 0L || e > c.duration) {
            return;
        }
        // The anchor is reset when the clip object or its start tick changes, so replaying the
        // same clip starts a new path.
        if (pathClip != c || pathStart != layer.clipStart()) {
            // New clip : anchor the path origin at the current position.
            pathClip = c;
            pathStart = layer.clipStart();
            float f = layer.facing();
            // A NaN layer facing falls back to the player's yaw; backward tracks turn it by 180
            // degrees.
            pathYaw = Float.isNaN(f) ? p.getYRot() : f;
            if (c.moveBackward) {
                pathYaw += 180.0F;
            }
            // 0.017453292 converts degrees to radians; (-sin, cos) is the forward direction for
            // this yaw.
            double fx = -Mth.sin(pathYaw * 0.017453292F);
            double fz = Mth.cos(pathYaw * 0.017453292F);
            // The origin is moved back by the offset already reached, so the player is on the
            // track at the current sample: 32 pixels in means 2 blocks behind.
            pathX = p.getX() - fx * now / 16.0;
            pathZ = p.getZ() - fz * now / 16.0;
        }
        double fx = -Mth.sin(pathYaw * 0.017453292F);
        double fz = Mth.cos(pathYaw * 0.017453292F);
        // Target for the next tick; pixels are converted to blocks by dividing by 16.
        double tx = pathX + fx * next / 16.0;
        double tz = pathZ + fz * next / 16.0;
        double dx = tx - p.getX();
        double dz = tz - p.getZ();
        double d = Math.sqrt(dx * dx + dz * dz);
        // Caps the step at 0.15 blocks: a 0.3-block gap is scaled by 0.5 to 0.15.
        if (d > PATH_MAX_STEP) {
            dx *= PATH_MAX_STEP / d;
            dz *= PATH_MAX_STEP / d;
        }
        p.setDeltaMovement(dx, p.getDeltaMovement().y, dz);
    }

    @SubscribeEvent
    public static void onClientTickPost(ClientTickEvent.Post event) {
        GestureClock.tick();
        ticks += 1;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        tickRequests();
        if (p == null) {
            return;
        }
        sweepCarry(mc);
        long gt = GestureClock.now();
        // Turning goes on during the walk and, while frozen, up to one tick past `arriveTick`.
        if (walking || frozen && gt <= arriveTick + 1L) {
            // Turn toward the target yaw by arrival.
            long left = Math.max(1L, arriveTick - gt + 1L);
            float cur = p.getYRot();
            // `wrapDegrees` takes the short way round: from 170 to -170 the delta is 20, so 2
            // ticks left give 10 per tick.
            float step = Mth.wrapDegrees(walkYaw - cur) / left;
            p.setYRot(cur + step);
            p.setYHeadRot(p.getYRot());
            p.setYBodyRot(p.getYRot());
            // After the walk, a gap under 0.25 blocks (and not already negligible) is closed by a
            // direct position set when the box fits.
            if (!walking && !p.isPassenger()) {
                double dx = walkX - p.getX();
                double dz = walkZ - p.getZ();
                if (dx * dx + dz * dz < 0.0625 && dx * dx + dz * dz > 1e-06
                        && p.level().noCollision(p, p.getBoundingBox().move(dx, 0.0, dz))) {
                    p.setPos(walkX, p.getY(), walkZ);
                }
            }
        }
        // The release checks are chained, so at most one of them fires per tick; the push and
        // container checks below run separately.
        if (frozen) {
            refreshHeld(mc);
            watchCrawl(mc, p);
            boolean seat = p.getVehicle() instanceof SeatEntity;
            boolean playing = ClientGestures.isPlaying(p) || seat || sceneFreeze;
            // A local freeze end wins; the safety release applies only after the walk, with
            // nothing playing, no seat and no scene freeze.
            if (freezeUntil >= 0L && gt > freezeUntil) {
                release();
            } else if (!walking && !playing && gt > freezeSafety) {
                release();
            } else if (!walking && gt > arriveTick + 2L && !seat && playing && !intentSent && leaveIntent(mc)
                    && !standingUp(p)) {
                // A leave intent counts only after arrival plus 2 ticks, on foot, while a clip
                // plays that is not a stand-up clip, and at most once until `intentSent` is
                // cleared.
                intentSent = true;
                lastStopSent = gt;
                requestStop(1);
                // The stop is requested first; some clips are then also stopped locally.
                GestureDefs.Def cur = GestureDefs.byClip(ClientGestures.current(p));
                GestureDefs.Type type = cur == null ? null : cur.type();
                // Plain gestures stop locally at once; poses, scenes, valse and carries wait for the server.
                if (type != GestureDefs.Type.POSE && type != GestureDefs.Type.SCENE && !sceneFreeze && (cur == null
                        || cur.script() != GestureDefs.Script.VALSE && cur.script() != GestureDefs.Script.PORTER)) {
                    // A dance fades over 8 ticks and the freeze ends when that fade has run; other
                    // plain gestures stop with a 6-tick fade and release at once.
                    if (type == GestureDefs.Type.DANCE) {
                        ClientGestures.stop(p, DANCE_STOP);
                        freezeUntil = gt + DANCE_STOP;
                    } else {
                        ClientGestures.stop(p, 6);
                        release();
                    }
                }
            } else if (intentSent && !walking && playing && !seat && !standingUp(p) && gt - lastStopSent >= 20L
                    && (freezeUntil < 0L || gt <= freezeUntil)) {
                // Repeat the stop request while the gesture keeps playing.
                lastStopSent = gt;
                // Sent every 20 GestureClock ticks while the gesture still plays and the freeze
                // has not run out.
                requestStop(1);
            }
            // Pushes are batched and sent at most every 4 ticks, then reset.
            if (frozen && push > 0 && gt - lastPushSent >= 4L) {
                PacketDistributor.sendToServer(new GestureRequestPacket(7, "", null, push, 0.0, 0.0, 0.0));
                push = 0;
                lastPushSent = gt;
            }
            // Opening an inventory-type screen during a freeze off a seat asks the server to stop,
            // with reason 2.
            if (frozen && !intentSent && mc.screen instanceof AbstractContainerScreen && !seat) {
                intentSent = true;
                requestStop(2);
            }
        }
    }

    /** Fade ticks of a locally stopped dance. */
    private static final int DANCE_STOP = 8;
    /**
     * Marker in `next` that holds the clip instead of queuing another.
     */
    private static final String HOLD = "@hold";
    /** Clip prefix of the tug-of-war gestures. */
    private static final String TIR = "tir_corde";
    /** Pushes accumulated this freeze (0..12), sent debounced. */
    private static int push;
    /**
     * GestureClock ticks of the last push packet and the last stop request.
     */
    private static long lastPushSent;
    private static long lastStopSent;

    /**
     * Consecutive ticks of crawl movement without movement keys.
     */
    private static int crawlPushed;
    /**
     * Scale applied to movement impulses while crawling.
     */
    private static final float CRAWL_SPEED = 0.3f;
    /** Keys already held when the freeze began : they only count once released and pressed again. */
    private static int heldMask;
    /**
     * Bit flags used in `heldMask`, one per watched key.
     */
    private static final int K_UP = 1;
    private static final int K_DOWN = 2;
    private static final int K_LEFT = 4;
    private static final int K_RIGHT = 8;
    private static final int K_JUMP = 16;
    private static final int K_SHIFT = 32;
    /** The local player carries someone : slowed, no jump, no sprint. */
    private static boolean localCarry;
    /**
     * Impulse scale for a player who carries someone.
     */
    private static final float CARRY_SPEED = 0.28955293F;
    /** Ticks a carry link survives without being seen. */
    private static final int CARRY_GRACE = 100;

    /**
     * Only players whose current clip is one of the two crawl clips count.
     */
    private static boolean crawling(Player p) {
        String c = p instanceof AbstractClientPlayer ap ? ClientGestures.current(ap) : null;
        return "quatre_pattes".equals(c) || "quatre_pattes_marche".equals(c);
    }

    /** While crawling, five ticks of travel without movement keys (being pushed) ask for a stop. */
    private static void watchCrawl(Minecraft mc, LocalPlayer p) {
        if (!crawling(p)) {
            crawlPushed = 0;
            return;
        }
        Options o = mc.options;
        boolean keys = o.keyUp.isDown() || o.keyDown.isDown() || o.keyLeft.isDown() || o.keyRight.isDown();
        double vx = p.getX() - p.xo, vz = p.getZ() - p.zo;
        if (!keys && vx * vx + vz * vz > 0.0016) {
            if (++crawlPushed >= 5 && !intentSent) {
                intentSent = true;
                lastStopSent = GestureClock.now();
                requestStop(1);
            }
        } else {
            crawlPushed = 0;
        }
    }

    private static boolean standingUp(AbstractClientPlayer p) {
        // True while the current clip is an exit clip, during which leave intents are ignored.
        return GestureDefs.isExitClip(ClientGestures.current(p));
    }

    /** A stop was requested and the freeze still runs out on its own : let it end locally. */
    private static boolean softRelease(LocalPlayer p) {
        // Holds only while frozen, after a stop request, with a local end time not yet reached.
        return p != null && frozen && intentSent && freezeUntil >= 0 && GestureClock.now() <= freezeUntil;
    }

    /** The local player is in the tug-of-war (not the duo variant, not its ending). */
    static boolean armWrestling() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !localClip.startsWith(TIR) || localClip.startsWith("tir_corde_duo")) {
            return false;
        }
        String c = ClientGestures.current(mc.player);
        if (c == null || !c.startsWith(TIR) || c.startsWith("tir_corde_duo")
                || c.endsWith("victoire") || c.endsWith("defaite")) {
            return false;
        }
        return !c.equals(TIR) || (GestureClock.now() - localStart) >= 15;
    }

    /**
     * Capped at 12 pushes per batch.
     */
    static void push() {
        if (push < 12) {
            push++;
        }
    }

    /**
     * First matching owner decides: Simon owns all keys (no leave), the QTE and roulette screens
     * leave only on jump or sneak, crawling likewise, and the chenille leader leaves on back or
     * sneak. Otherwise any movement key counts.
     */
    private static boolean leaveIntent(Minecraft mc) {
        Options o = mc.options;
        if (SimonClient.ownsKeys()) {
            return false;
        }
        if (ArmQteClient.ownsMoveKeys() || RopeQteClient.ownsMoveKeys() || RouletteClient.ownsMoveKeys()) {
            return pressed(o.keyJump, K_JUMP) || shiftPressed(mc);
        }
        if (mc.player != null && crawling(mc.player)) {
            return shiftPressed(mc) || pressed(o.keyJump, K_JUMP);
        }
        if (ChenilleClient.leader()) {
            return pressed(o.keyDown, K_DOWN) || shiftPressed(mc);
        }
        return movementIntent(mc);
    }

    private static boolean movementIntent(Minecraft mc) {
        Options o = mc.options;
        return pressed(o.keyUp, K_UP) || pressed(o.keyDown, K_DOWN) || pressed(o.keyLeft, K_LEFT)
                || pressed(o.keyRight, K_RIGHT) || pressed(o.keyJump, K_JUMP) || shiftPressed(mc);
    }

    /**
     * Keys held at freeze start are masked. In toggle-crouch mode queued sneak clicks are drained
     * so an old toggle does not read as an intent.
     */
    private static void snapshotHeld(Minecraft mc) {
        Options o = mc.options;
        heldMask = (o.keyUp.isDown() ? K_UP : 0) | (o.keyDown.isDown() ? K_DOWN : 0)
                | (o.keyLeft.isDown() ? K_LEFT : 0) | (o.keyRight.isDown() ? K_RIGHT : 0)
                | (o.keyJump.isDown() ? K_JUMP : 0) | (o.keyShift.isDown() ? K_SHIFT : 0);
        if (o.toggleCrouch().get()) {
            // Drop queued sneak toggles.
            while (o.keyShift.consumeClick()) {}
        }
    }

    /**
     * Once a masked key is seen released its bit is cleared for good, so pressing it again counts.
     */
    private static void refreshHeld(Minecraft mc) {
        if (heldMask == 0) {
            return;
        }
        Options o = mc.options;
        if (!o.keyUp.isDown()) {
            heldMask &= ~K_UP;
        }
        if (!o.keyDown.isDown()) {
            heldMask &= ~K_DOWN;
        }
        if (!o.keyLeft.isDown()) {
            heldMask &= ~K_LEFT;
        }
        if (!o.keyRight.isDown()) {
            heldMask &= ~K_RIGHT;
        }
        if (!o.keyJump.isDown()) {
            heldMask &= ~K_JUMP;
        }
        if (!o.keyShift.isDown()) {
            heldMask &= ~K_SHIFT;
        }
    }

    private static boolean pressed(KeyMapping k, int bit) {
        // A key counts only if it is down and was not held since the freeze began.
        return k.isDown() && (heldMask & bit) == 0;
    }

    /**
     * In toggle-crouch mode this consumes a queued click, so each call can use up a press.
     */
    private static boolean shiftPressed(Minecraft mc) {
        Options o = mc.options;
        if (o.toggleCrouch().get()) {
            return o.keyShift.consumeClick();
        }
        return pressed(o.keyShift, K_SHIFT);
    }

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!frozen) {
            if (localCarry) {
                Input in = event.getInput();
                in.forwardImpulse *= CARRY_SPEED;
                in.leftImpulse *= CARRY_SPEED;
                in.jumping = false;
                event.getEntity().setSprinting(false);
            }
            return;
        }
        Input in = event.getInput();
        if (crawling(event.getEntity())) {
            in.forwardImpulse *= CRAWL_SPEED;
            in.leftImpulse *= CRAWL_SPEED;
            in.jumping = false;
            in.shiftKeyDown = false;
            event.getEntity().setSprinting(false);
            return;
        }
        // On a seat, sneak is left through.
        boolean seat = event.getEntity().getVehicle() instanceof SeatEntity;
        in.forwardImpulse = 0.0F;
        in.leftImpulse = 0.0F;
        in.right = false;
        in.left = false;
        in.down = false;
        in.up = false;
        in.jumping = false;
        if (!seat) {
            in.shiftKeyDown = false;
        }
    }

    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        // Clears first, then sends the request preferences for the new connection.
        clear();
        sendPrefs();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Resets the clock, any capture, the requests, the HUD, every QTE client and the freeze, plus
     * the local clip, carry links and effects.
     */
    private static void clear() {
        GestureClock.clear();
        endCapture(Minecraft.getInstance(), false);
        deferredFlash = null;
        clearRequests();
        GestureHud.clear();
        ArmQteClient.clear();
        RopeQteClient.clear();
        SimonClient.clear();
        RouletteClient.clear();
        release();
        localClip = "";
        localCarry = false;
        CarryLinks.clear(true);
        perfectSent = false;
        lastPushSent = 0L;
        lastStopSent = 0L;
        GestureFx.clear();
    }

    /**
     * The player's own pings always show; others follow the pings setting.
     */
    public static void onPing(PingMarkerPacket msg) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || msg == null) {
            return;
        }
        boolean own = mc.player.getUUID().equals(msg.from());
        if (!own && !RanksClientConfig.gesturePings()) {
            return;
        }
        GestureFx.ping(msg, own);
    }

    /**
     * Op 2 with an aim point plays an effect at a point; otherwise the packet targets a loaded
     * player entity, and other entities are ignored.
     */
    public static void onState(GestureStatePacket msg) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || msg == null) {
            return;
        }
        if (msg.op() == 2 && msg.hasAim()) {
            // Effect at a point, not on an entity.
            switch (msg.clip()) {
                case "rope", "rope_win" -> GestureFx.rope(msg);
                case "rope_seg" -> GestureFx.ropeSeg(msg);
                case "bubble" -> GestureFx.bubble(msg.ax(), msg.ay(), msg.az(), msg.role());
                case "campfire" -> GestureProps.campfire(msg.ax(), msg.ay(), msg.az());
                default -> { }
            }
            return;
        }
        Entity e = mc.level.getEntity(msg.entityId());
        if (!(e instanceof AbstractClientPlayer p)) {
            return;
        }
        boolean self = p == mc.player;
        switch (msg.op()) {
            case 0 -> {
                // Role may carry "role@carrierId" : the player rides the given carrier.
                String role = msg.role();
                // A role like "initiator@42" splits into role "initiator" and carrier id "42"; an
                // '@' at index 0 is not parsed as a link.
                int at = role == null ? -1 : role.indexOf('@');
                CarryLinks.Link link = null;
                if (at > 0) {
                    link = carryLink(p, role.substring(at + 1), msg.clip(), msg.bodyYaw(), msg.startTick());
                    role = role.substring(0, at);
                } else if (CarryLinks.get(true, p.getId()) != null) {
                    CarryLinks.remove(true, p.getId());
                }
                if (self) {
                    // `localCarry` is true only when the local player is the carrier of a
                    // non-triumph carry that is not ending.
                    localCarry = carrierClip(msg.clip(), role);
                }
                // Other players' gestures play only when showing others is enabled.
                if (self || RanksClientConfig.gestureShowOthers()) {
                    if (self) {
                        onLocalStart(msg.clip());
                        localClip = msg.clip();
                        // Back-dated by the fade so the elapsed time in `perfectWindowOpen` counts
                        // from the fade's start.
                        localStart = msg.startTick() - Math.max(0, msg.fade());
                        perfectSent = false;
                    }
                    // The pivot is clamped to ±64; when `play` refuses the clip, no carry or
                    // follow-up is set.
                    if (!ClientGestures.play(p, msg.clip(), role, msg.startTick(), false,
                            msg.bodyYaw(), msg.hasAim(), msg.ax(), msg.ay(), msg.az(), msg.turn(),
                            Mth.clamp(msg.pivot(), -64f, 64f), msg.fade())) {
                        break;
                    }
                    ClientGestures.setCarry(p, link);
                    // What follows the clip.
                    if (HOLD.equals(msg.next())) {
                        ClientGestures.hold(p);
                        break;
                    }
                    if ("@freeze".equals(msg.next())) {
                        ClientGestures.freeze(p);
                        break;
                    }
                    if ("@still".equals(msg.next())) {
                        ClientGestures.still(p);
                        break;
                    }
                    if ("@fast".equals(msg.next())) {
                        ClientGestures.fast(p);
                        break;
                    }
                    if (!msg.next().isEmpty()) {
                        ClientGestures.queue(p, msg.next());
                    }
                }
            }
            case 1 -> {
                // The fade is clamped to 1 to 12 ticks; our own stop also clears the local clip
                // and carry and may keep a soft freeze.
                ClientGestures.stop(p, Mth.clamp(msg.fade(), 1, 12));
                if (self) {
                    localClip = "";
                    localCarry = false;
                    if (!softRelease(mc.player)) {
                        release();
                    }
                }
            }
            case 2 -> {
                // Op 2 without an aim point names an event in `clip`; several are handled only for
                // the local player.
                if ("highfive_perfect".equals(msg.clip())) {
                    GestureFx.perfect(p);
                } else if ("arm_adv".equals(msg.clip())) {
                    ClientGestures.advantage(p, msg.turn());
                    if (self) {
                        ArmQteClient.advantage(msg.turn());
                    }
                } else if ("rope_adv".equals(msg.clip())) {
                    ClientGestures.rope(p, msg.turn(), msg.pivot(), msg.fade());
                    if (self) {
                        RopeQteClient.advantage(msg.turn());
                    }
                } else if (self && "rope_qte".equals(msg.clip())) {
                    RopeQteClient.start(msg);
                } else if ("poignee_dy".equals(msg.clip())) {
                    ClientGestures.heightOffset(p, msg.turn());
                } else if (self && "simon".equals(msg.clip())) {
                    SimonClient.state(msg);
                } else if (self && "canon".equals(msg.clip())) {
                    RouletteClient.state(msg);
                } else if (self && "arm_qte".equals(msg.clip())) {
                    ArmQteClient.start(msg);
                } else if (self && "arm_me".equals(msg.clip())) {
                    ArmQteClient.fix(msg.fade(), msg.startTick());
                }
            }
            default -> {
            }
        }
    }

    /** The local player is the carrier of a carry clip (not the triumph one, not its ending). */
    private static boolean carrierClip(String clip, String role) {
        // The triumph geometry and the `_descente` ending clips are excluded, and only the
        // initiator role carries.
        CarryLinks.Geo g = CarryLinks.geo(clip);
        return g != null && g != CarryLinks.TRIOMPHE && !clip.endsWith("_descente") && "initiator".equals(role);
    }

    /** Creates or refreshes the link of the carried player {@code p} to the carrier with id {@code idText}. */
    private static CarryLinks.Link carryLink(AbstractClientPlayer p, String idText, String clip, float facing,
                                             long startTick) {
        // Returns null for a non-numeric id, a clip without carry geometry, or a player linked to
        // itself.
        CarryLinks.Geo geo = CarryLinks.geo(clip);
        int id;
        try {
            id = Integer.parseInt(idText);
        } catch (NumberFormatException ex) {
            return null;
        }
        if (geo == null || id == p.getId()) {
            return null;
        }
        long now = GestureClock.now();
        // Yaw is stored relative to the geometry's facing; a non-finite facing stores NaN.
        float fixed = Float.isFinite(facing) ? Mth.wrapDegrees(facing - geo.facing()) : Float.NaN;
        CarryLinks.Link l = CarryLinks.get(true, p.getId());
        // The same carrier and geometry reuse the link; a yaw for a clip that starts later is held
        // as pending until its start tick.
        if (l != null && l.carrierId == id && l.geo == geo) {
            if (Float.isNaN(fixed)) {
                l.yaw = Float.NaN;
                l.pendingYaw = Float.NaN;
            } else if (startTick > now) {
                // Apply the new yaw when the clip starts.
                l.pendingYaw = fixed;
                l.pendingAt = startTick;
            } else {
                l.yaw = fixed;
                l.pendingYaw = Float.NaN;
            }
        } else {
            // Anything else replaces the link with a new one.
            l = new CarryLinks.Link(id, p.getId(), geo, fixed);
            CarryLinks.put(true, l);
        }
        // Refreshes the last-seen tick that `sweepCarry` checks.
        l.seen = now;
        return l;
    }

    /** Drops carry links neither ridden nor playing for longer than the grace time. */
    private static void sweepCarry(Minecraft mc) {
        // Runs every tick with a player. Links whose carried player rides the carrier, or still
        // plays with this link, are refreshed.
        Int2ObjectOpenHashMap<CarryLinks.Link> links = CarryLinks.clientLinks();
        if (links.isEmpty() || mc.level == null) {
            return;
        }
        long gt = GestureClock.now();
        ObjectIterator<CarryLinks.Link> it = links.values().iterator();
        while (it.hasNext()) {
            CarryLinks.Link l = it.next();
            Entity e = mc.level.getEntity(l.carriedId);
            Entity v = e == null ? null : e.getVehicle();
            boolean riding = v != null && v.getId() == l.carrierId;
            boolean playing = e instanceof AbstractClientPlayer player
                    && ClientGestures.carry(player) == l && ClientGestures.isPlaying(player);
            if (riding || playing) {
                l.seen = gt;
                continue;
            }
            // Unseen links survive 100 GestureClock ticks. A `seen` later than now, as after a
            // clock reset, fails `gt >= l.seen` and the link is removed.
            if (gt - l.seen <= CARRY_GRACE && gt >= l.seen) {
                continue;
            }
            // Removed through the iterator; the carried player's link is detached only if it is
            // still this one.
            it.remove();
            if (e instanceof AbstractClientPlayer carried && ClientGestures.carry(carried) == l) {
                ClientGestures.setCarry(carried, null);
            }
        }
    }

    /**
     * NaN from the gesture facing falls back to the body yaw.
     */
    static float facing(AbstractClientPlayer p) {
        float f = ClientGestures.facing(p);
        return Float.isNaN(f) ? p.yBodyRot : f;
    }

    /** World point of a model-space offset (pixels : x left, y up, z forward) for the given yaw. */
    static Vec3 bodyPoint(AbstractClientPlayer p, float yaw, double xPx, double yPx, double zPx) {
        // 0.05859375 equals 0.9375 / 16 blocks per pixel. At yaw 0 the forward vector is (0, 1)
        // and the left vector (1, 0), so zPx 16 lands 0.9375 blocks along +z.
        float r = yaw * 0.017453292F;
        double s = 0.05859375;
        double fx = -Mth.sin(r);
        double fz = Mth.cos(r);
        double lx = Mth.cos(r);
        double lz = Mth.sin(r);
        return new Vec3(p.getX() + (lx * xPx + fx * zPx) * s, p.getY() + yPx * s, p.getZ() + (lz * xPx + fz * zPx) * s);
    }
}
