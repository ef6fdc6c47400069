package com.solvinix.client.town;

import com.solvinix.client.hud.Popups;
import com.solvinix.network.town.BourgBattlePacket;
import com.solvinix.network.town.BourgPactActionPacket;
import com.solvinix.network.town.BourgTreatiesPacket;
import com.solvinix.network.town.BourgWarActionPacket;
import com.solvinix.network.town.BourgWarPacket;
import com.solvinix.network.town.TownDiplomacyReceiver;
import com.solvinix.network.town.WarSlots;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of bourg diplomacy. Our bourg's page caches the server's BourgWarPacket; every panel
 * reads that cache and sends one action at a time through the {@link #pact} / {@link #war} senders.
 * The view opened on ANOTHER bourg is cached apart, so it never replaces our state; {@link #rev()}
 * ticks on each and drives rebuilds.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class DiplomacyClient {

    /** Pacts held at once. */
    public static final int MAX_PACTS = 3;

    /** One day in milliseconds. */
    static final long DAY = 86400000L;

    /** The receiver the client packet handler binds: routes each server packet to its cache. */
    static final TownDiplomacyReceiver RECEIVER = new TownDiplomacyReceiver() {
        @Override public void onWar(final BourgWarPacket msg) { DiplomacyClient.onWar(msg); }
        @Override public void onTreaties(final BourgTreatiesPacket msg) { DiplomacyClient.onBoard(msg); }
        @Override public void onBattle(final BourgBattlePacket msg) { BattleClient.onBattle(msg); }
    };

    /** Our bourg's full state. */
    private static BourgWarPacket state;
    /** The pacts board. */
    private static BourgTreatiesPacket board;
    private static int rev;
    private static int boardRev;
    /** Cached counts of things waiting on the viewer's answer (refreshed when the state arrives,
     *  never per frame). */
    private static int pendingPacts;
    private static int pendingWars;
    /** View of ANOTHER bourg: routed separately so it never replaces our state. */
    private static BourgWarPacket viewed;

    private static long lastActMs;
    private static long lastAsk;
    private static long lastBoardAsk;

    /** The cached relations state, or null before the first one arrived. */
    static BourgWarPacket state() { return state; }

    /** Ticks on each update; panels compare it to rebuild once. */
    static int rev() { return rev; }

    /** The pacts board, or null before the first one arrived. */
    static BourgTreatiesPacket board() { return board; }

    /** Ticks on each board update (same contract as {@link #rev()}). */
    static int boardRev() { return boardRev; }

    /** Server switch for pacts (flag bit 1). */
    static boolean pactsOn() { return state != null && (state.flags() & 1) != 0; }
    /** Server switch for wars (flag bit 2). */
    static boolean warOn() { return state != null && (state.flags() & 2) != 0; }
    /** Whether a server flag bit is set on our state. */
    static boolean flag(final int f) { return state != null && (state.flags() & f) != 0; }

    static boolean flag(final BourgWarPacket p, final int f) { return p != null && (p.flags() & f) != 0; }

    /** The state for a bourg: ours, or the cached view of another (null when it is not that bourg's). */
    static BourgWarPacket page(final int bourgId, final boolean owned) {
        if (owned) return state;
        final BourgWarPacket v = viewed;
        return v != null && v.bourgId() == bourgId ? v : null;
    }

    static void onWar(final BourgWarPacket p) {
        if (p == null) return;
        // A packet not addressed to the owner is someone else's page. It goes to the separate view
        // only, so our state, the pending counts and the popups stay as they were. rev still ticks
        // so an open info panel rebuilds.
        if (!p.viewerIsOwner()) { viewed = p; rev++; return; }    // info view: cached apart, our state untouched
        // The previous state is kept so the popups can diff old against new. On the first packet
        // it is null.
        final BourgWarPacket before = state;
        state = p;
        // Counts are refreshed before rev ticks, so a panel rebuilding on the new rev reads counts
        // that match the new state.
        countPending(p);
        rev++;
        TreatyPopups.diff(before, p);                             // announces what changed
    }

    static void onBoard(final BourgTreatiesPacket p) {
        if (p == null) return;
        board = p;
        boardRev++;
    }

    /** False (and optionally a warning popup) while offline. */
    private static boolean ready(final boolean quiet) {
        if (Minecraft.getInstance().getConnection() != null) return true;
        if (!quiet) Popups.custom(null, null, Component.literal("Diplomatie indisponible"),
                Component.literal("Pas de connexion au serveur."), "", 0x9A9488, 80);
        return false;
    }

    /** One action per 500 ms, shared by pacts and wars. */
    private static boolean throttle() {
        final long now = System.currentTimeMillis();
        // A rejected action is dropped, not queued. Only an accepted one moves the window, so
        // repeated clicks cannot extend the wait.
        if (now - lastActMs < 500) return false;
        lastActMs = now;
        return true;
    }

    private static void send(final CustomPacketPayload p) { PacketDistributor.sendToServer(p); }

    /**
     * A pact action. Fire and forget; the state refreshes on the server's answer.
     * Throttled to one action per 500 ms.
     */
    static void pact(final int bourgId, final byte action, final UUID other, final int ref, final int arg) {
        // ready is checked first. An offline attempt returns before throttle runs and does not use
        // up the 500 ms slot.
        if (!ready(false) || !throttle()) return;
        send(new BourgPactActionPacket(bourgId, action, other, ref, (byte) arg));
    }

    /**
     * A war action. Fire and forget; the state refreshes on the server's answer.
     * Throttled to one action per 500 ms.
     */
    static void war(final int bourgId, final byte action, final UUID other, final int ref,
                    final long when, final int arg, final int amount, final String name) {
        war(bourgId, action, other, ref, when, arg, amount, name, java.util.List.of());
    }

    /** War action with a stake basket (at most 3 entries are sent). */
    static void war(final int bourgId, final byte action, final UUID other, final int ref,
                    final long when, final int arg, final int amount, final String name,
                    final java.util.List<BourgWarPacket.Stake> basket) {
        // Same order as the pact sender: offline attempts never touch the shared throttle.
        if (!ready(false) || !throttle()) return;
        // A null basket becomes empty. More than 3 entries are cut to the first 3, copied off the
        // caller's list. A list of 3 or fewer is passed as given.
        final java.util.List<BourgWarPacket.Stake> b = basket == null ? java.util.List.of()
                : basket.size() > 3
                ? java.util.List.copyOf(basket.subList(0, 3)) : basket;
        // A negative amount is sent as 0 and a null name as "". arg is narrowed to a byte, so only
        // its low 8 bits reach the packet.
        send(new BourgWarActionPacket(bourgId, action, other, ref, when, (byte) arg,
                Math.max(0, amount), name == null ? "" : name, b));
    }

    /** Collects the war chest (fire and forget; the state refreshes on the server's answer). */
    static void claimChest(final int bourgId) { war(bourgId, (byte) 30, null, 0, 0, 0, 0, ""); }

    /** Asks the server for a fresh state of a bourg; at most once every 3 s, silently skipped offline. */
    static void requestState(final int bourgId) {
        final long now = System.currentTimeMillis();
        // One timestamp serves every bourg. A request for a second bourg within 3 s of the first
        // is skipped. The time only advances when a request is actually sent.
        if (now - lastAsk < 3_000 || !ready(true)) return;
        lastAsk = now;
        send(BourgWarActionPacket.of(bourgId, (byte) 0, null, 0, (byte) 0));
    }

    /** Asks the server for a fresh pacts board; at most once every 3 s, silently skipped offline. */
    static void requestBoard() {
        final long now = System.currentTimeMillis();
        if (now - lastBoardAsk < 3_000 || !ready(true)) return;
        lastBoardAsk = now;
        // The board is not tied to one bourg, so -1 stands in for the bourg id.
        send(new BourgPactActionPacket(-1, (byte) 1, null, 0, (byte) 0));
    }

    // --- Selectors, all read from the cached state ---

    /** Our pact with this bourg, or null. */
    static BourgWarPacket.PactView pactWith(final int bourgId) {
        if (state != null) for (final BourgWarPacket.PactView p : state.pacts())
            if (p.otherBourgId() == bourgId) return p;
        return null;
    }

    /** The pending offer with this bourg (either side), or null. */
    static BourgWarPacket.ProposalView offerWith(final int bourgId) {
        if (state != null) for (final BourgWarPacket.ProposalView o : state.proposals())
            if (o.otherBourgId() == bourgId) return o;
        return null;
    }

    /** "en guerre"/"en treve" when a campaign or truce binds us to this bourg, else "". */
    static String warOrTruceWith(final int bourgId) {
        if (state == null) return "";
        for (final BourgWarPacket.CampaignView c : state.wars()) if (c.otherBourgId() == bourgId) return "en guerre";
        for (final BourgWarPacket.TruceView t : state.truces())
            if (t.other() == null || t.otherBourgId() == bourgId) return "en treve";
        return "";
    }

    /** Our recorded pact choice for this bourg (its refusal text, "" when none), or null when absent. */
    static String pactChoice(final int bourgId) {
        if (state == null || state.pactChoices() == null) return null;
        for (final BourgWarPacket.PactChoice c : state.pactChoices())
            if (c.bourgId() == bourgId) return nz(c.refusal());
        return null;
    }

    /** How many of the {@link #MAX_PACTS} slots our pacts hold (pacts in state 2 excluded). */
    static int activePacts() {
        if (state == null) return 0;
        int n = 0;
        // Pacts in state 2 do not hold a slot, so a list of 3 pacts with one in state 2 leaves 1
        // of MAX_PACTS free.
        for (final BourgWarPacket.PactView p : state.pacts()) if (p.state() != 2) n++;
        return n;
    }

    /** What is waiting on the viewer's answer (O(1), no fresh arrays on the render path). */
    static int pending() { return pendingPacts + pendingWars; }

    static int pendingPacts() { return pendingPacts; }
    static int pendingWars() { return pendingWars; }

    private static void countPending(final BourgWarPacket s) {
        pendingPacts = 0; pendingWars = 0;
        // The counts are zeroed first, so a null or non-owner state leaves both at 0. Logout
        // relies on this.
        if (s == null || !s.viewerIsOwner()) return;
        for (final BourgWarPacket.ProposalView o : s.proposals()) if (o.received()) pendingPacts++;
        for (final BourgWarPacket.DeclarationView d : s.declarations()) if (myAnswer(d)) pendingWars++;
        for (final BourgWarPacket.CampaignView c : s.wars()) {
            if (ended(c)) continue;
            // One campaign can add 2 here: a battle to pick and a raise to answer.
            if (pickIndex(c) >= 0) pendingWars++;                            // we pick the next battle
            if (raiseToAnswer(c) != null) pendingWars++;                     // a raise awaits our side
        }
        for (final BourgWarPacket.CallView c : s.calls())
            if (c.state() == 0) pendingWars++;                               // an open call
        // Any number of chest claims counts as a single pending item.
        if (!s.claims().isEmpty()) pendingWars++;                            // chest claims to collect
    }

    /** Whether this declaration waits on the viewer: a received one still open and not countered by
     *  us, or one of ours coming back (state 1, or an open one with the other side's basket). */
    static boolean myAnswer(final BourgWarPacket.DeclarationView d) {
        // A basket we put on a declaration is our counter. Until the other side acts, it is not
        // ours to answer.
        final boolean counterByMe = d.basketByMe() && !d.basket().isEmpty();
        if (d.received()) return d.state() == 0 && !counterByMe;
        // For our own declarations: state 1 always waits on us. State 0 waits only when the other
        // side has attached a non-empty basket.
        return d.state() == 1
                || d.state() == 0 && !d.basketByMe() && !d.basket().isEmpty();
    }

    /**
     * An open raise from the other side awaiting OUR answer, or null. Shared by the detail view and
     * the pending count, so the two can never disagree.
     */
    static BourgWarPacket.RaiseView raiseToAnswer(final BourgWarPacket.CampaignView c) {
        if (ended(c)) return null;
        // Side 1 is the attacker and side 2 the defender. Only a raise from the opposite side
        // counts.
        final byte mySide = c.attacker() ? (byte) 1 : (byte) 2;
        for (final BourgWarPacket.RaiseView rv : c.raises())
            if (rv.state() == 0 && rv.side() != mySide) return rv;
        return null;
    }

    /** The battle index the defender may pick next: the lowest battle in state 0, else the next new
     *  one while fewer than 3 exist. -1 for the attacker, or when the war is over, a side has enough
     *  wins, or a battle is already under way. */
    static int pickIndex(final BourgWarPacket.CampaignView c) {
        // Only the defender picks, and only while no side has reached winsNeeded. With winsNeeded
        // 2, a 2-0 score returns -1.
        if (c.attacker() || ended(c)
                || c.winsMe() >= c.winsNeeded() || c.winsThem() >= c.winsNeeded()) return -1;
        final java.util.List<BourgWarPacket.BattleView> b = c.battles();
        // A battle in state 1, 2 or 3 blocks picking, even when an earlier battle is still in
        // state 0.
        for (int i = 0; i < b.size(); i++) {            // one battle under way blocks the lot: serial
            final byte st = b.get(i).state();
            if (st == 1 || st == 2 || st == 3) return -1;
        }
        for (int i = 0; i < b.size(); i++)   // the lowest battle still to pick
            if (b.get(i).state() == 0) return b.get(i).index();
        // Otherwise a new battle, up to 3.
        return b.size() < 3 ? b.size() : -1;
    }

    /** Whether the war is over (war state 1, or a final report exists). */
    static boolean ended(final BourgWarPacket.CampaignView c) {
        // Either signal ends the war. A non-empty report ends it even when warState is not 1.
        return c.warState() == 1 || !nz(c.report()).isEmpty();
    }

    private static final String[] DAY_SHORT = {"", "lun", "mar", "mer", "jeu", "ven", "sam", "dim"};

    /** Short form of the allowed war days (bits 1..7 of the mask) and hours. */
    static String slotShort() {
        final WarSlots.Rules r = slotRules();
        final int mask = r.daysMask();
        int first = -1, last = -1, count = 0;
        boolean contiguous = true;
        for (int d = 1; d <= 7; d++) {
            // Only bits 1 to 7 are read (1 = lun, 7 = dim). Bit 0 is ignored, which matches the
            // empty slot 0 in DAY_SHORT.
            if ((mask & 1 << d) == 0) continue;
            if (last >= 0 && d != last + 1) contiguous = false;
            if (first < 0) first = d;
            last = d;
            count++;
        }
        final StringBuilder sb = new StringBuilder();
        // Runs of 3 or more consecutive days collapse to a range: bits 1 to 5 give "lun-ven". Two
        // adjacent days stay listed ("lun/mar"), as do gaps ("lun/mer/ven").
        if (count == 0) sb.append("jamais");
        else if (contiguous && count > 2) sb.append(DAY_SHORT[first]).append('-').append(DAY_SHORT[last]);
        else for (int d = 1; d <= 7; d++)
            if ((mask & 1 << d) != 0) sb.append(sb.length() > 0 ? "/" : "").append(DAY_SHORT[d]);
        // Hours are turned into minutes for WarSlots.hm.
        return sb.append(' ').append(WarSlots.hm(r.startHour() * 60)).append('-')
                .append(WarSlots.hm(r.endHour() * 60)).toString();
    }

    /** "heure de <city>" from the slot time zone id, or "heure du serveur" when none. */
    static String zoneLabel() {
        final String z = nz(slotRules().zone());
        final int i = z.lastIndexOf('/');
        // Only the last part of the zone id is kept and underscores become spaces:
        // "America/New_York" gives "New York". An empty zone gives the server label.
        final String city = (i >= 0 ? z.substring(i + 1) : z).replace('_', ' ');
        return city.isEmpty() ? "heure du serveur" : "heure de " + city;
    }

    /** The declaration cost in words. */
    static String costLine() {
        final BourgWarPacket s = state;
        if (s == null) return "fixe par le serveur";
        return s.declarationCost().isEmpty() ? "aucun" : basketLine(s.declarationCost());
    }

    private static int cancelledBourg = Integer.MIN_VALUE;
    private static long cancelledAt;

    /** Notes a proposal cancelled for this bourg. */
    static void cancelledProposal(final int bourgId) {
        cancelledBourg = bourgId;
        cancelledAt = System.currentTimeMillis();
    }

    /** Consumes a cancellation noted for this bourg within the last 2 minutes. */
    static boolean takeCancelled(final int bourgId) {
        // Only the last cancelled bourg is remembered. A match older than 2 minutes is refused and
        // left in place. A match inside the window is cleared, so it is reported once.
        if (cancelledBourg != bourgId || System.currentTimeMillis() - cancelledAt > 120_000) return false;
        cancelledBourg = Integer.MIN_VALUE;
        return true;
    }

    /** The earliest timed battle in state 1, 2 or 3, or null. */
    static BourgWarPacket.BattleView nextBattle(final BourgWarPacket.CampaignView c) {
        BourgWarPacket.BattleView best = null;
        final java.util.List<BourgWarPacket.BattleView> b = c.battles();
        for (int i = 0; i < b.size(); i++) {
            final BourgWarPacket.BattleView x = b.get(i);
            // Battles with at() of 0 or less have no time yet and are never picked.
            if ((x.state() == 1 || x.state() == 2
                    || x.state() == 3) && x.at() > 0
                    && (best == null || x.at() < best.at())) best = x;
        }
        return best;
    }

    /** The server's slot rules, or the defaults; never null. */
    static WarSlots.Rules slotRules() {
        final BourgWarPacket s = state;
        // A missing state or missing slots falls back to the defaults, so callers never see null.
        return (s != null && s.slots() != null ? s.slots() : BourgWarPacket.SlotRules.DEFAULT).rules();
    }

    /** "3 j", "20 h", "45 min": the biggest round time unit left before the deadline. */
    static String left(final long untilMs, final long now) {
        // Past deadlines count as 0 s. Days only show from 3 days up: 90 000 s shows "25 h", and
        // 259 200 s shows "3 j". Anything under 2 minutes shows "1 min".
        final long s = Math.max(0, (untilMs - now) / 1000);
        if (s >= 259_200) return s / 86_400 + " j";
        if (s >= 3600) return s / 3600 + " h";
        return Math.max(1, s / 60) + " min";
    }

    /** "aujourd'hui", "1 jour", "3 jours"... for a pact's age. */
    static String age(final long sinceMs, final long now) {
        // Whole days, rounded down. A start time in the future counts as today.
        final long d = Math.max(0, (now - sinceMs) / DAY);
        return d == 0 ? "aujourd'hui" : d == 1 ? "1 jour" : d + " jours";
    }

    /** The name, or "?" when missing. */
    static String name(final String s) { return s == null || s.isEmpty() ? "?" : s; }

    static String nz(final String s) { return s == null ? "" : s; }

    /** Pretty name of an item id, memoised (cleared on logout). */
    static String itemName(final String id) {
        if (id == null || id.isEmpty()) return "";
        final String c = ITEM_NAMES.get(id);
        if (c != null) return c;
        String n = id;
        try {
            final ResourceLocation rl = ResourceLocation.tryParse(id);
            // An unknown id keeps the raw id as its name.
            if (rl != null && BuiltInRegistries.ITEM.containsKey(rl))
                n = BuiltInRegistries.ITEM.get(rl).getDescription().getString();
        } catch (final RuntimeException ignored) {}                  // malformed id: show the raw one
        // When the map passes 32 entries it is emptied whole rather than trimmed, so it never
        // holds more than 33.
        if (ITEM_NAMES.size() > 32) ITEM_NAMES.clear();              // keep the cache small
        ITEM_NAMES.put(id, n);
        return n;
    }

    private static final java.util.Map<String, String> ITEM_NAMES = new java.util.HashMap<>();

    /** The protocol token of the vote-key currency. */
    static final String KEYS = "VOTE_KEYS";

    /** The stake line: "Coffre de guerre : 500 <item> chacun", or "Honneur" without an item. */
    static String stakeLine(final String item, final int count) {
        return item == null || item.isEmpty() ? "Honneur"
                : "Coffre de guerre : " + amount(count) + " " + itemName(item) + " chacun";
    }

    /** Groups digits by spaces (2 500 000). */
    static String amount(final long v) {
        // Digits are grouped from the right: 2500000 has length 7, so spaces go before digits 1
        // and 4, giving "2 500 000".
        final String raw = Long.toString(Math.abs(v));
        final StringBuilder sb = new StringBuilder(raw.length() + 6);
        if (v < 0) sb.append('-');
        for (int i = 0; i < raw.length(); i++) {
            if (i > 0 && (raw.length() - i) % 3 == 0) sb.append(' ');
            sb.append(raw.charAt(i));
        }
        return sb.toString();
    }

    /** Display name of a currency: "Clefs de vote" for vote keys, else the item's name. */
    static String curLabel(final String cur) {
        return KEYS.equals(cur) ? "Clefs de vote" : itemName(cur);
    }

    /** The icon of a currency: the vote key for KEYS, else the item itself (empty when unknown).
     *  Memoised (cleared on logout). */
    static net.minecraft.world.item.ItemStack icon(final String cur) {
        if (cur == null) return net.minecraft.world.item.ItemStack.EMPTY;
        if (KEYS.equals(cur)) return com.solvinix.client.VoteKeyModel.icon();
        final net.minecraft.world.item.ItemStack c = ICONS.get(cur);
        if (c != null) return c;
        net.minecraft.world.item.ItemStack st = net.minecraft.world.item.ItemStack.EMPTY;
        try {
            final ResourceLocation rl = ResourceLocation.tryParse(cur);
            if (rl != null && BuiltInRegistries.ITEM.containsKey(rl))
                st = new net.minecraft.world.item.ItemStack(BuiltInRegistries.ITEM.get(rl));
        } catch (final RuntimeException ignored) {}
        if (ICONS.size() > 32) ICONS.clear();                        // same bounded cap as the names
        ICONS.put(cur, st);
        return st;
    }

    private static final java.util.Map<String, net.minecraft.world.item.ItemStack> ICONS = new java.util.HashMap<>();

    /** A basket in words: "50 Clefs de vote + 64 <item>", or "Honneur" when empty. */
    static String basketLine(final java.util.List<BourgWarPacket.Stake> b) {
        if (b == null || b.isEmpty()) return "Honneur";
        final StringBuilder sb = new StringBuilder();
        for (final BourgWarPacket.Stake x : b) {
            // Null or non-positive stakes are skipped. A basket made only of those reads
            // "Honneur", like an empty one.
            if (x == null || x.amount() <= 0) continue;
            if (sb.length() > 0) sb.append(" + ");
            sb.append(amount(x.amount())).append(' ').append(curLabel(x.cur()));
        }
        return sb.length() == 0 ? "Honneur" : sb.toString();
    }

    /** The raw cap of an option times a multiplier, saturating at Long.MAX_VALUE. Callers clamp to
     *  their own ceiling. */
    static long cap(final BourgWarPacket.StakeOption o, final int mult) {
        // A null option or a cap of 0 or less means no cap.
        if (o == null || o.capLong() <= 0) return Long.MAX_VALUE;             // uncapped
        final int m = Math.max(1, mult);
        // A multiplier below 1 counts as 1. Cap 1 000 with multiplier 3 gives 3 000. A product
        // that would pass Long.MAX_VALUE returns Long.MAX_VALUE instead of wrapping.
        return o.capLong() > Long.MAX_VALUE / m ? Long.MAX_VALUE : o.capLong() * m;
    }

    static String multLabel(final int mult) {
        // Any multiplier of 3 or more reads as a city. Anything below 2, including 0 or negative,
        // reads as a village.
        return mult >= 3 ? "Cite \u00d73" : mult == 2 ? "Grand village \u00d72" : "Village \u00d71";
    }

    /** Opaque color of a bourg's seal: its dye when set, a hash of the name otherwise. */
    static int seal(final int dye, final String bourgName) {
        // Dyes outside 0..15 fall back to the name's hash. floorMod keeps negative hashes in
        // 0..15, and a null name uses 7.
        final int d = dye >= 0 && dye < 16 ? dye : Math.floorMod(bourgName == null ? 7 : bourgName.hashCode(), 16);
        // The top byte is forced to full alpha, whatever the dye color carries.
        return 0xFF000000 | TownRivalClient.dye(d);
    }

    /** Dark outline of the seal. */
    private static final int WAX_EDGE = 0xFF3B2A1A;

    /** Draws a small wax seal: a dark rounded outline, left half in c[0], right half in c[1].
     *  {@code data} is an int[2] of colors; {@code age} is unused. */
    static void drawSeal(final net.minecraft.client.gui.GuiGraphics g, final Object data, final int x, final int y, final float age) {
        // The tall and wide bodies overlap into a cross, which cuts the corners. The wide outline
        // paints over the tall body's halves, so the halves are painted again afterwards. Changing
        // this order loses the fill.
        final int[] c = (int[]) data;
        g.fill(x + 2, y + 1, x + 14, y + 15, WAX_EDGE);                  // tall dark body
        g.fill(x + 3, y + 2, x + 8, y + 14, c[0]);                       //   left half
        g.fill(x + 8, y + 2, x + 13, y + 14, c[1]);                      //   right half
        g.fill(x + 1, y + 3, x + 15, y + 13, WAX_EDGE);                  // wide dark body
        g.fill(x + 2, y + 4, x + 8, y + 12, c[0]);
        g.fill(x + 8, y + 4, x + 14, y + 12, c[1]);
    }

    private static int navBourg = Integer.MIN_VALUE, navSub;
    private static long navAt;

    /** Opens the relations desk on {@code bourgId}, remembering the requested sub-page for
     *  {@link #takeSub}. */
    static void openRelations(final int bourgId, final int sub) {
        // Negative ids are ignored, which keeps Integer.MIN_VALUE free as the "no request" marker.
        if (bourgId < 0) return;
        navBourg = bourgId; navSub = sub; navAt = net.minecraft.Util.getMillis();
        com.solvinix.client.town.TownRegisterClient.open(bourgId, 7, -1, true);
    }

    /** The pending sub-page request for this desk, or -1. Consumed on read; expires after 10 s. */
    static int takeSub(final int bourgId) {
        // A request is read once. A wrong bourg or an age over 10 s returns -1 and leaves it in
        // place.
        if (navBourg != bourgId || net.minecraft.Util.getMillis() - navAt > 10_000) return -1;
        navBourg = Integer.MIN_VALUE;
        return navSub;
    }

    /** Ticks since the last reminder check (checked every 20 client ticks). */
    private static int tickCount;

    /** Clears every cache when leaving the server. */
    @SubscribeEvent
    public static void onLogout(final net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut e) {
        state = null; viewed = null; board = null;
        // Both revs tick so open panels rebuild against the emptied caches.
        countPending(null); rev++; boardRev++;
        navBourg = Integer.MIN_VALUE;
        ITEM_NAMES.clear(); ICONS.clear();
        // Popup history is cleared too, so the first state after the next login is diffed against
        // nothing.
        TreatyPopups.clear();
    }

    @SubscribeEvent
    public static void onTick(final ClientTickEvent.Post e) {
        // The counter only moves while a state is cached, so reminders run at most once every 20
        // ticks and never before the first state arrives.
        if (state == null || ++tickCount < 20) return;
        tickCount = 0;
        if (state.viewerIsOwner()) TreatyPopups.reminders(state, System.currentTimeMillis());
    }

    private DiplomacyClient() {}
}
