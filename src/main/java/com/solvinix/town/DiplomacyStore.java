/*
 * Holds all diplomacy records in public, mutable lists of small nested types, and turns the whole
 * set into one Gson JsonObject and back. toJson walks each list in order and writes every stored
 * field, leaving out null UUIDs. parse builds a fresh store. It reads each array through objects,
 * which keeps only JSON objects up to that list's cap, and then through per-type readers that
 * clamp numbers, force coded bytes into their known ranges and drop entries missing required
 * owners or ids. Lookups scan their list from the start and return the first match or null. nextId
 * is the one counter behind newId, and it is saved and restored with the document.
 */
package com.solvinix.town;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Diplomacy state kept as one JSON document: pacts, proposals, former pacts, banners, statuses,
 * declarations, wars, truces, pairwise pauses, marks, the claims book and the public history.
 * This class only stores and validates; it makes no decisions.
 */
public final class DiplomacyStore {

    /**
     * Written into the root object as "version".
     */
    public static final int VERSION = 1;

    /**
     * Caps applied while reading: objects stops taking entries from an array once this many are
     * kept, so a longer array loads only its first entries. Within this class, only statusOrNew,
     * addPause and addHistory also check a cap when adding at runtime.
     */
    public static final int MAX_PACTS = 2048;
    public static final int MAX_PACT_PROPOSALS = 1024;
    public static final int MAX_DECLARATIONS = 256;
    public static final int MAX_WARS = 128;
    public static final int MAX_TRUCES = 4096;
    public static final int MAX_BANNERS = 4096;
    public static final int MAX_STATUSES = 4096;
    public static final int MAX_PAUSES = 4096;
    public static final int MAX_EX_PACTS = 2048;
    public static final int MAX_MARKS = 1024;
    /**
     * Also bounds Holding.battle to -1..MAX_BATTLES and Raise.battle to 0..MAX_BATTLES-1 on load,
     * so with 3 a stored 7 becomes 3 for a holding and 2 for a raise.
     */
    public static final int MAX_BATTLES = 3;
    public static final int MAX_CALLS = 6;
    public static final int MAX_OFFENSIVES = 8;
    public static final int MAX_HISTORY = 10;
    public static final int MAX_BASKET = 3;
    public static final int MAX_HOLDINGS = 96;
    public static final int MAX_RAISES = 6;
    public static final int MAX_CLAIMS = 65536;

    /**
     * Character caps passed to clip on load: MOTIVE_MAX for motives, LINE_MAX for history, war
     * reports and battle lines, ITEM_MAX for currency and item names.
     */
    public static final int MOTIVE_MAX = 60;
    public static final int LINE_MAX = 120;
    public static final int ITEM_MAX = 64;

    // --- states and kinds, stored as bytes ---
    public static final byte P_ACTIVE = 0, P_NOTICE = 1, P_SLEEP = 2;       // pact phases
    /**
     * Each group of codes runs without gaps from zero up to its last code, because every reader
     * accepts a stored value only between the group's first and last code (see range). A code
     * added past the last one is replaced by the reader's fallback until the matching range call
     * is widened.
     */
    public static final byte B_LOWERED = 0, B_RAISING = 1, B_RAISED = 2, B_LOWERING = 3;
    /**
     * A declaration whose state is missing or out of range loads as D_EXPIRED.
     */
    public static final byte D_PENDING = 0, D_TRUCE_OFFERED = 1, D_REFUSED = 2, D_EXPIRED = 3,
            D_WITHDRAWN = 4, D_ACCEPTED = 5, D_TRUCE_AGREED = 6;
    /**
     * A missing or unknown war state loads as W_ENDED.
     */
    public static final byte W_ACTIVE = 0, W_ENDED = 1;
    /**
     * A missing or unknown outcome loads as O_CANCELLED.
     */
    public static final byte O_NONE = 0, O_WHITE_PEACE = 1, O_ATTACKER_WON = 2, O_DEFENDER_WON = 3,
            O_ATTACKER_SURRENDERED = 4, O_DEFENDER_SURRENDERED = 5, O_CANCELLED = 6,
            O_ATTACKER_FORFEIT = 7;
    /**
     * A missing or unknown battle state loads as BT_CANCELLED.
     */
    public static final byte BT_UNSCHEDULED = 0, BT_SCHEDULED = 1, BT_POSTPONED = 2,
            BT_RUNNING = 3, BT_DONE = 4, BT_INTERRUPTED = 5, BT_CANCELLED = 6;
    /**
     * SIDE_NONE doubles as a reject marker: readHoldings and the raise reader map any side outside
     * attacker..defender to it and then skip that entry. A battle winner, by contrast, may be
     * SIDE_NONE.
     */
    public static final byte SIDE_NONE = 0, SIDE_ATTACKER = 1, SIDE_DEFENDER = 2;
    /**
     * A missing or unknown call state loads as C_DECLINED.
     */
    public static final byte C_PENDING = 0, C_ANSWERED = 1, C_DECLINED = 2;
    // truce / pause causes
    public static final byte T_WHITE_PEACE = 0, T_DEFEAT = 1, T_SURRENDER = 2, T_AGREED = 3, T_STAFF = 4, T_ALLY = 5;
    /**
     * A pause whose kind falls outside PZ_PACT_REFUSED..PZ_PACT_CANCELLED is dropped on load
     * rather than remapped.
     */
    public static final byte PZ_PACT_REFUSED = 0, PZ_DECL_REFUSED = 1, PZ_DECL_BLOCK = 2,
            PZ_REDECLARE = 3, PZ_PACT_REP = 4, PZ_VICTORY_REP = 5, PZ_PACT_CANCELLED = 6;
    // chalk marks
    public static final byte M_STANDARD_TAKEN = 0, M_WHITE_FLAG = 1;
    // stake holdings
    public static final byte HK_STAKE = 0, HK_RAISE = 1, HK_RAISE_PENDING = 2, HK_ALLY = 3;
    // raises
    public static final byte R_PENDING = 0, R_CALLED = 1, R_DECLINED = 2;

    /** One stake line: a currency and an amount. */
    public static final class StakeLine {
        /**
         * readLines keeps a line only when cur is non-empty after clip and amount is positive.
         */
        public String cur = "";
        public long amount;
        public StakeLine() {}
        /**
         * Stores both values as given; clipping and validation happen only in readLines.
         */
        public StakeLine(String cur, long amount) {
            this.cur = cur;
            this.amount = amount;
        }
    }

    /** One escrowed amount and who put it in. */
    public static final class Holding {
        /**
         * readHoldings drops a holding whose who is missing, whose side is not attacker or
         * defender, whose cur is empty or whose amount is not positive.
         */
        public UUID who;
        public byte side = SIDE_ATTACKER;    // SIDE_*
        /**
         * An out-of-range kind loads as HK_STAKE.
         */
        public byte kind = HK_STAKE;
        /**
         * -1 when missing. On load the value is clamped to -1..MAX_BATTLES before the byte cast,
         * so 7 loads as 3 and -5 as -1.
         */
        public byte battle = -1;
        public String cur = "";
        public long amount;
        public Holding() {}
        public Holding(UUID who, byte side, byte kind, String cur, long amount) {
            this.who = who;
            this.side = side;
            this.kind = kind;
            this.cur = cur;
            this.amount = amount;
        }
    }

    /** A stake raise made by one side. */
    public static final class Raise {
        /**
         * On load, a raise whose side is neither attacker nor defender is skipped.
         */
        public byte side;                    // who is raising, SIDE_*
        /**
         * Clamped on load to 0..MAX_BATTLES-1, so a stored 5 becomes 2.
         */
        public byte battle;                  // the battle raised from
        /**
         * A missing or unknown state loads as R_DECLINED.
         */
        public byte state = R_PENDING;
        public long at;                      // when the raise was made
        /**
         * Filled on load by readLines, so it holds at most MAX_BASKET lines.
         */
        public final List<StakeLine> lines = new ArrayList<>(MAX_BASKET);
    }

    /** A staked item waiting for its owner. */
    public static final class Claim {
        /**
         * A claim loads only with a readable owner, a non-empty item and a positive amount.
         */
        public UUID owner;
        public String item = "";
        public long amount;
        public long at;
    }

    /** A pact between two owners, stored with a ordered before b. */
    public static final class Pact {
        /**
         * A loaded pact needs an id above zero; parse also keeps only the first pact for each pair
         * of owners.
         */
        public int id;
        /**
         * This class enforces the a-before-b order (by UUID.compareTo) only on load. readPact
         * swaps the owners when needed and swaps every A/B field with them.
         */
        public UUID a;
        public UUID b;
        public UUID by;                    // who signed
        /**
         * Fields ending in A belong to owner a, those ending in B to owner b, so they move
         * together whenever a and b are swapped.
         */
        public int bourgA = -1;
        public int bourgB = -1;
        /**
         * Loads as P_SLEEP when out of range. A P_NOTICE pact without noticeBy or without a
         * positive noticeEnd loads as P_ACTIVE.
         */
        public byte state = P_ACTIVE;
        public long signedAt;
        public long sealedAt;
        public long renewA;
        public long renewB;
        public UUID noticeBy;              // who gave notice
        public long noticeEnd;
        public long resupplyA;
        public long resupplyB;
        public int sentA;
        public int sentB;
        public long badgeAt;
        public boolean sceneDone;          // files without this key load it as done

        /**
         * Returns b only when me equals a. Any other UUID, even one from neither side, gets a. A
         * null me throws from equals.
         */
        public UUID other(UUID me) {
            return me.equals(a) ? b : a;
        }

        /**
         * Null-tolerant: a null u is never a member.
         */
        public boolean has(UUID u) {
            return u != null && (u.equals(a) || u.equals(b));
        }
    }

    /** A pending pact offer. */
    public static final class PactProposal {
        /**
         * Dropped on load when from or to is missing or both are the same owner. Duplicate offers
         * are not merged.
         */
        public UUID from;
        public UUID to;
        public int fromBourg = -1;
        public int toBourg = -1;
        public long at;
        public long until;
    }

    /** A pair whose pact has ended. */
    public static final class ExPact {
        /**
         * Kept on load when both owners parse. Unlike Pact, the pair's order is stored exactly as
         * read.
         */
        public UUID a;
        public UUID b;
        public long endedAt;
    }

    /** A town's white flag. */
    public static final class Banner {
        /**
         * parse keeps only the first banner per owner, and banner(owner) likewise returns the
         * first match.
         */
        public UUID owner;
        /**
         * A missing or unknown state loads as B_LOWERED.
         */
        public byte state = B_LOWERED;
        public long since;
        public long changeAt;           // when the last raise/lower happened
        public long lockedUntil;
        public int bourg = -1;
    }

    /** Per-owner standing and counters. */
    public static final class Status {
        /**
         * At most one status per owner after parse; statusOrNew creates one only when none exists.
         */
        public UUID owner;
        public long parjureUntil;
        public long bellicisteUntil;
        public long noDeclareUntil;
        public long weekStart;
        public int weekRep;             // reputation counted for the week starting at weekStart
        /**
         * On load at most MAX_OFFENSIVES entries are read, and entries Gson cannot read as a long
         * are skipped. The capacity of 4 is only the initial size.
         */
        public final List<Long> offensives = new ArrayList<>(4);
        /**
         * The three counters are floored at zero on load.
         */
        public int whitePeaces;
        public int battlesWon;
        public int battlesFought;
    }

    /**
     * A declaration by attacker against defender. On load it needs an id above zero and two
     * different owners, and the first entry per id wins.
     */
    public static final class Declaration {
        public int id;
        public UUID attacker;
        public UUID defender;
        public int attackerBourg = -1;
        public int defenderBourg = -1;
        public String motive = "";
        public String stakeItem = "";       // "" means no stake
        /**
         * Floored at zero on load and forced to 0 whenever stakeItem is empty.
         */
        public long stakeCount;
        public boolean attackerDeposited;
        public final List<StakeLine> basket = new ArrayList<>(MAX_BASKET);
        public UUID basketBy;
        /**
         * Clamped on load: round to 0..99 and capMult to 1..3.
         */
        public int round;
        public int capMult = 1;
        /**
         * Holds at most MAX_HOLDINGS entries after load, each checked by readHoldings.
         */
        public final List<Holding> escrow = new ArrayList<>(4);
        public int costPaid;
        public long at;
        public long expires;
        public byte state = D_PENDING;
        public boolean retribution;
        /**
         * Clamped to 0..60 on load.
         */
        public int truceDays;
        public long closedAt;
    }

    /** One battle of a war's series. */
    public static final class Battle {
        /**
         * Not taken from the file. readWar sets it to the battle's position in the list, so a
         * stored index is ignored.
         */
        public byte index;
        public byte state = BT_UNSCHEDULED;
        public long at;
        /**
         * Clamped to 0..9 on load.
         */
        public byte postponed;          // how many times this battle was postponed
        /**
         * A winner outside SIDE_NONE..SIDE_DEFENDER loads as SIDE_NONE.
         */
        public byte winner;             // SIDE_*
        /**
         * Both scores are clamped to 0..99 on load.
         */
        public byte scoreA;
        public byte scoreD;
        public long seed;
        public String line = "";
    }

    /** An ally called into a war. */
    public static final class Call {
        /**
         * On load a call is skipped when ally is missing or is the war's own attacker or defender.
         */
        public UUID ally;
        public int allyBourg = -1;
        public byte state = C_PENDING;
        /**
         * Clamped to 0..8 on load.
         */
        public byte soldiers;
        public long answeredAt;
    }

    /**
     * One war between attacker and defender. On load it needs an id above zero and two different
     * owners, and the first entry per id wins.
     */
    public static final class War {
        public int id;
        /**
         * -1 when the file has no declId.
         */
        public int declId;
        public UUID attacker;
        public UUID defender;
        public int attackerBourg = -1;
        public int defenderBourg = -1;
        public int placeBourg = -1;         // defaults to the defender's town when missing from the file
        public String motive = "";
        public String stakeItem = "";
        /**
         * Forced to 0 on load when stakeItem is empty, and never negative.
         */
        public long stakeCount;
        public boolean depositA;
        public boolean depositD;
        public boolean settled;
        public boolean retribution;
        public final List<StakeLine> basket = new ArrayList<>(MAX_BASKET);
        public int capMult = 1;
        public final List<Holding> escrow = new ArrayList<>(8);
        public final List<Raise> raises = new ArrayList<>(2);
        /**
         * Neither subs nor reminded is written by toJson, so after parse subs starts empty and
         * reminded starts at zero.
         */
        public final transient Set<UUID> subs = new LinkedHashSet<>();
        public long pickSince;
        public transient int reminded;
        public long startedAt;
        public long deadline;
        public long endedAt;
        /**
         * Both win counts are clamped to 0..3 on load.
         */
        public byte winsA;
        public byte winsD;
        public byte state = W_ACTIVE;
        public byte outcome = O_NONE;
        public boolean peaceA;
        public boolean peaceD;
        public long seed;
        /**
         * At most MAX_BATTLES entries, each index equal to its list position.
         */
        public final List<Battle> battles = new ArrayList<>(MAX_BATTLES);
        /**
         * At most MAX_CALLS entries survive load, none of them naming the attacker or defender.
         */
        public final List<Call> calls = new ArrayList<>(2);
        public String report = "";

        /**
         * Null-tolerant, like Pact.has.
         */
        public boolean has(UUID u) {
            return u != null && (u.equals(attacker) || u.equals(defender));
        }
    }

    /** A truce; with no b it covers a alone against anyone. */
    public static final class Truce {
        public UUID a;
        public UUID b;
        public long from;
        /**
         * Exclusive end: truce() treats the truce as open only while now < until.
         */
        public long until;
        /**
         * A missing cause loads as T_WHITE_PEACE, while a present but out-of-range one loads as
         * T_STAFF.
         */
        public byte cause = T_WHITE_PEACE;
        /**
         * -1 when the file has no warId.
         */
        public int warId = -1;
    }

    /** A timed pause of one kind between an ordered pair. */
    public static final class Pause {
        /**
         * Order counts: pause() and addPause compare a and b as given, so (x, y) and (y, x) are
         * separate pauses.
         */
        public UUID a;
        public UUID b;
        public byte kind;
        /**
         * Exclusive end, as in pause(): in force while now < until.
         */
        public long until;
    }

    /** A chalk mark on a town. */
    public static final class Mark {
        /**
         * Marks with an unknown kind are dropped on load.
         */
        public byte kind;
        public int bourg = -1;
        public int otherBourg = -1;
        public int warId = -1;
        public long from;
        public long until;
        public long removableAt;
    }

    /**
     * Next id handed out by newId. parse restores it and never lets it fall below 1.
     */
    public int nextId = 1;

    /**
     * Every list keeps insertion order, which toJson writes out and parse reads back in the same
     * order. parse drops later duplicates of pacts (by owner pair), banners and statuses (by
     * owner), and declarations and wars (by id).
     */
    public final List<Pact> pacts = new ArrayList<>();
    public final List<PactProposal> pactProposals = new ArrayList<>();
    public final List<ExPact> exPacts = new ArrayList<>();
    public final List<Banner> banners = new ArrayList<>();
    public final List<Status> statuses = new ArrayList<>();
    public final List<Declaration> declarations = new ArrayList<>();
    public final List<War> wars = new ArrayList<>();
    public final List<Truce> truces = new ArrayList<>();
    public final List<Pause> pauses = new ArrayList<>();
    public final List<Mark> marks = new ArrayList<>();
    /**
     * Up to MAX_CLAIMS entries on load, each with an owner, an item and a positive amount.
     */
    public final List<Claim> claims = new ArrayList<>();
    /** The newest public lines, at most MAX_HISTORY. */
    public final List<String> history = new ArrayList<>();

    /**
     * Returns the current value, then advances it. At Integer.MAX_VALUE - 1 it wraps: with nextId
     * = 2147483646 the call returns 2147483646 and sets nextId to 1, so Integer.MAX_VALUE is never
     * handed out.
     */
    public int newId() {
        int v = nextId;
        nextId = nextId >= Integer.MAX_VALUE - 1 ? 1 : nextId + 1;
        return v;
    }

    /**
     * Resets nextId along with every list, so the next newId returns 1 again.
     */
    public void clear() {
        nextId = 1;
        pacts.clear();
        pactProposals.clear();
        exPacts.clear();
        banners.clear();
        statuses.clear();
        declarations.clear();
        wars.clear();
        truces.clear();
        pauses.clear();
        marks.clear();
        claims.clear();
        history.clear();
    }

    /**
     * Linear scan returning the first match or null. Banners built by parse always have a non-null
     * owner, and a null argument simply finds nothing.
     */
    public Banner banner(UUID owner) {
        for (Banner b : banners) {
            if (b.owner.equals(owner)) {
                return b;
            }
        }
        return null;
    }

    /**
     * Same first-match scan as banner. A null owner finds nothing.
     */
    public Status status(UUID owner) {
        for (Status s : statuses) {
            if (s.owner.equals(owner)) {
                return s;
            }
        }
        return null;
    }

    /** Get-or-create the owner's status; null when the owner is null or unknown and the list is full. */
    public Status statusOrNew(UUID owner) {
        Status s = status(owner);
        if (s != null || owner == null || statuses.size() >= MAX_STATUSES) {
            return s;
        }
        s = new Status();
        s.owner = owner;
        statuses.add(s);
        return s;
    }

    /**
     * Matches the pair in either order, since has checks both sides. x equal to y never matches,
     * and a null x returns null because has rejects it before x.equals is reached.
     */
    public Pact pact(UUID x, UUID y) {
        for (Pact p : pacts) {
            if (p.has(x) && p.has(y) && !x.equals(y)) {
                return p;
            }
        }
        return null;
    }

    /**
     * First pact with this id, or null. Id 0 and negative ids never match anything loaded.
     */
    public Pact pact(int id) {
        for (Pact p : pacts) {
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    /**
     * First declaration with this id, or null.
     */
    public Declaration declaration(int id) {
        for (Declaration d : declarations) {
            if (d.id == id) {
                return d;
            }
        }
        return null;
    }

    /**
     * First war with this id, or null.
     */
    public War war(int id) {
        for (War w : wars) {
            if (w.id == id) {
                return w;
            }
        }
        return null;
    }

    /** A pairwise pause still in force, or null. */
    public Pause pause(UUID a, UUID b, byte kind, long now) {
        for (Pause p : pauses) {
            if (p.kind == kind && p.a.equals(a) && p.b.equals(b) && now < p.until) {
                return p;
            }
        }
        return null;
    }

    /** Store (or replace) one pause, keeping the pair's order as given; the oldest goes when full. */
    public void addPause(UUID a, UUID b, byte kind, long until) {
        // A missing side makes the call do nothing.
        if (a == null || b == null) {
            return;
        }
        // Dropping the old entry for the same pair and kind first means a replacement never pushes
        // out the oldest pause.
        pauses.removeIf(e -> e.kind == kind && e.a.equals(a) && e.b.equals(b));
        // New pauses are appended, so index 0 is the oldest by insertion. With 4096 entries and a
        // new pair, that entry goes, expired or not.
        if (pauses.size() >= MAX_PAUSES) {
            pauses.remove(0);
        }
        Pause p = new Pause();
        p.a = a;
        p.b = b;
        p.kind = kind;
        p.until = until;
        pauses.add(p);
    }

    /** The open truce between the two (in either order, or one covering either alone), or null. */
    public Truce truce(UUID x, UUID y, long now) {
        for (Truce t : truces) {
            // until is exclusive: with until = 100, the truce is open at now = 99 and closed at
            // now = 100.
            if (now >= t.until) {
                continue;
            }
            boolean ours = t.b == null
                    ? (t.a.equals(x) || t.a.equals(y))
                    : (t.a.equals(x) && t.b.equals(y) || t.a.equals(y) && t.b.equals(x));
            if (ours) {
                return t;
            }
        }
        return null;
    }

    /** Push one public line; the list keeps only the newest MAX_HISTORY. */
    public void addHistory(String line) {
        // Null and empty lines are ignored before clipping.
        if (line == null || line.isEmpty()) {
            return;
        }
        // The oldest line is at index 0 because new lines are appended. At ten lines the oldest is
        // removed first, so the list never exceeds MAX_HISTORY.
        if (history.size() >= MAX_HISTORY) {
            history.remove(0);
        }
        history.add(clip(line, LINE_MAX));
    }

    /**
     * Writes every list in its current order. Strings are written as held, without clip, and null
     * UUIDs are left out by put. Transient war fields are not written.
     */
    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        root.addProperty("nextId", nextId);

        JsonArray a = new JsonArray();
        for (Pact p : pacts) {
            a.add(pactJson(p));
        }
        root.add("pacts", a);

        a = new JsonArray();
        for (PactProposal p : pactProposals) {
            JsonObject o = new JsonObject();
            put(o, "from", p.from);
            put(o, "to", p.to);
            o.addProperty("fromBourg", p.fromBourg);
            o.addProperty("toBourg", p.toBourg);
            o.addProperty("at", p.at);
            o.addProperty("until", p.until);
            a.add(o);
        }
        root.add("pactProposals", a);

        a = new JsonArray();
        for (ExPact p : exPacts) {
            JsonObject o = new JsonObject();
            put(o, "a", p.a);
            put(o, "b", p.b);
            o.addProperty("endedAt", p.endedAt);
            a.add(o);
        }
        root.add("exPacts", a);

        a = new JsonArray();
        for (Banner b : banners) {
            JsonObject o = new JsonObject();
            put(o, "owner", b.owner);
            o.addProperty("state", b.state);
            o.addProperty("since", b.since);
            o.addProperty("changeAt", b.changeAt);
            o.addProperty("lockedUntil", b.lockedUntil);
            o.addProperty("bourg", b.bourg);
            a.add(o);
        }
        root.add("banners", a);

        a = new JsonArray();
        for (Status s : statuses) {
            a.add(statusJson(s));
        }
        root.add("statuses", a);

        a = new JsonArray();
        for (Declaration d : declarations) {
            a.add(declJson(d));
        }
        root.add("declarations", a);

        a = new JsonArray();
        for (War w : wars) {
            a.add(warJson(w));
        }
        root.add("wars", a);

        // Truces, pauses and marks go through instance helpers; the other lists are written inline
        // or through static helpers.
        root.add("truces", trucesJson());
        root.add("pauses", pausesJson());
        root.add("marks", marksJson());

        a = new JsonArray();
        for (Claim c : claims) {
            JsonObject o = new JsonObject();
            put(o, "owner", c.owner);
            o.addProperty("item", c.item);
            o.addProperty("amount", c.amount);
            o.addProperty("at", c.at);
            a.add(o);
        }
        root.add("claims", a);

        a = new JsonArray();
        for (String h : history) {
            a.add(h);
        }
        root.add("history", a);
        return root;
    }

    /**
     * Owners are written in their stored a/b order, so readPact swaps them only when the file
     * lists a after b. sceneDone is always written, so its load default of true applies only when
     * the key is absent.
     */
    private static JsonObject pactJson(Pact p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        put(o, "a", p.a);
        put(o, "b", p.b);
        put(o, "by", p.by);
        o.addProperty("bourgA", p.bourgA);
        o.addProperty("bourgB", p.bourgB);
        o.addProperty("state", p.state);
        o.addProperty("signedAt", p.signedAt);
        o.addProperty("sealedAt", p.sealedAt);
        o.addProperty("renewA", p.renewA);
        o.addProperty("renewB", p.renewB);
        put(o, "noticeBy", p.noticeBy);
        o.addProperty("noticeEnd", p.noticeEnd);
        o.addProperty("resupplyA", p.resupplyA);
        o.addProperty("resupplyB", p.resupplyB);
        o.addProperty("sentA", p.sentA);
        o.addProperty("sentB", p.sentB);
        o.addProperty("badgeAt", p.badgeAt);
        o.addProperty("sceneDone", p.sceneDone);
        return o;
    }

    /**
     * offensives is written as a plain array of longs, in list order.
     */
    private static JsonObject statusJson(Status s) {
        JsonObject o = new JsonObject();
        put(o, "owner", s.owner);
        o.addProperty("parjureUntil", s.parjureUntil);
        o.addProperty("bellicisteUntil", s.bellicisteUntil);
        o.addProperty("noDeclareUntil", s.noDeclareUntil);
        o.addProperty("weekStart", s.weekStart);
        o.addProperty("weekRep", s.weekRep);
        JsonArray off = new JsonArray();
        for (long t : s.offensives) {
            off.add(t);
        }
        o.add("offensives", off);
        o.addProperty("whitePeaces", s.whitePeaces);
        o.addProperty("battlesWon", s.battlesWon);
        o.addProperty("battlesFought", s.battlesFought);
        return o;
    }

    /**
     * Basket and escrow reuse linesJson and holdingsJson, the same helpers wars use.
     */
    private static JsonObject declJson(Declaration d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        put(o, "attacker", d.attacker);
        put(o, "defender", d.defender);
        o.addProperty("attackerBourg", d.attackerBourg);
        o.addProperty("defenderBourg", d.defenderBourg);
        o.addProperty("motive", d.motive);
        o.addProperty("stakeItem", d.stakeItem);
        o.addProperty("stakeCount", d.stakeCount);
        o.addProperty("attackerDeposited", d.attackerDeposited);
        o.addProperty("costPaid", d.costPaid);
        o.addProperty("at", d.at);
        o.addProperty("expires", d.expires);
        o.addProperty("state", d.state);
        o.addProperty("retribution", d.retribution);
        o.addProperty("truceDays", d.truceDays);
        o.addProperty("closedAt", d.closedAt);
        o.add("basket", linesJson(d.basket));
        put(o, "basketBy", d.basketBy);
        o.addProperty("round", d.round);
        o.addProperty("capMult", d.capMult);
        o.add("escrow", holdingsJson(d.escrow));
        return o;
    }

    /**
     * Each battle's index is written but ignored on load, where readWar sets it from the battle's
     * position.
     */
    private static JsonObject warJson(War w) {
        JsonObject o = new JsonObject();
        o.addProperty("id", w.id);
        o.addProperty("declId", w.declId);
        put(o, "attacker", w.attacker);
        put(o, "defender", w.defender);
        o.addProperty("attackerBourg", w.attackerBourg);
        o.addProperty("defenderBourg", w.defenderBourg);
        o.addProperty("placeBourg", w.placeBourg);
        o.addProperty("motive", w.motive);
        o.addProperty("stakeItem", w.stakeItem);
        o.addProperty("stakeCount", w.stakeCount);
        o.addProperty("depositA", w.depositA);
        o.addProperty("depositD", w.depositD);
        o.addProperty("settled", w.settled);
        o.addProperty("retribution", w.retribution);
        o.addProperty("startedAt", w.startedAt);
        o.addProperty("deadline", w.deadline);
        o.addProperty("endedAt", w.endedAt);
        o.addProperty("winsA", w.winsA);
        o.addProperty("winsD", w.winsD);
        o.addProperty("state", w.state);
        o.addProperty("outcome", w.outcome);
        o.addProperty("peaceA", w.peaceA);
        o.addProperty("peaceD", w.peaceD);
        o.addProperty("seed", w.seed);
        o.addProperty("report", w.report);
        JsonArray bs = new JsonArray();
        for (Battle b : w.battles) {
            JsonObject x = new JsonObject();
            x.addProperty("index", b.index);
            x.addProperty("state", b.state);
            x.addProperty("at", b.at);
            x.addProperty("postponed", b.postponed);
            x.addProperty("winner", b.winner);
            x.addProperty("scoreA", b.scoreA);
            x.addProperty("scoreD", b.scoreD);
            x.addProperty("seed", b.seed);
            x.addProperty("line", b.line);
            bs.add(x);
        }
        o.add("battles", bs);
        JsonArray cs = new JsonArray();
        for (Call c : w.calls) {
            JsonObject x = new JsonObject();
            put(x, "ally", c.ally);
            x.addProperty("allyBourg", c.allyBourg);
            x.addProperty("state", c.state);
            x.addProperty("soldiers", c.soldiers);
            x.addProperty("answeredAt", c.answeredAt);
            cs.add(x);
        }
        o.add("calls", cs);
        o.add("basket", linesJson(w.basket));
        o.addProperty("pickSince", w.pickSince);
        o.addProperty("capMult", w.capMult);
        o.add("escrow", holdingsJson(w.escrow));
        JsonArray rs = new JsonArray();
        for (Raise r : w.raises) {
            JsonObject x = new JsonObject();
            x.addProperty("side", r.side);
            x.addProperty("battle", r.battle);
            x.addProperty("state", r.state);
            x.addProperty("at", r.at);
            x.add("lines", linesJson(r.lines));
            rs.add(x);
        }
        o.add("raises", rs);
        return o;
    }

    /**
     * Writes cur and amount for every line, including lines that readLines would reject.
     */
    private static JsonArray linesJson(List<StakeLine> lines) {
        JsonArray a = new JsonArray();
        for (StakeLine l : lines) {
            JsonObject o = new JsonObject();
            o.addProperty("cur", l.cur);
            o.addProperty("amount", l.amount);
            a.add(o);
        }
        return a;
    }

    /**
     * A holding with a null who is written without "who", so readHoldings drops it on the next
     * load.
     */
    private static JsonArray holdingsJson(List<Holding> hs) {
        JsonArray a = new JsonArray();
        for (Holding h : hs) {
            JsonObject o = new JsonObject();
            put(o, "who", h.who);
            o.addProperty("side", h.side);
            o.addProperty("kind", h.kind);
            o.addProperty("battle", h.battle);
            o.addProperty("cur", h.cur);
            o.addProperty("amount", h.amount);
            a.add(o);
        }
        return a;
    }

    /**
     * objects applies the MAX_BASKET cap before the cur/amount checks. With four stored lines
     * where the first is empty, only the second and third are kept and the fourth is never read.
     */
    private static void readLines(JsonObject o, String key, List<StakeLine> out) {
        for (JsonObject x : objects(o, key, MAX_BASKET)) {
            StakeLine sl = new StakeLine(clip(str(x, "cur"), ITEM_MAX), l(x, "amount", 0));
            if (!sl.cur.isEmpty() && sl.amount > 0) {
                out.add(sl);
            }
        }
    }

    /**
     * The side fallback of SIDE_NONE is what rejects a holding with a bad side; a bad kind falls
     * back to HK_STAKE and is kept.
     */
    private static void readHoldings(JsonObject o, List<Holding> out) {
        for (JsonObject x : objects(o, "escrow", MAX_HOLDINGS)) {
            Holding h = new Holding();
            h.who = u(x, "who");
            h.side = range(i(x, "side", SIDE_ATTACKER), SIDE_ATTACKER, SIDE_DEFENDER, SIDE_NONE);
            h.kind = range(i(x, "kind", HK_STAKE), HK_STAKE, HK_ALLY, HK_STAKE);
            h.battle = (byte) Math.max(-1, Math.min(MAX_BATTLES, i(x, "battle", -1)));
            h.cur = clip(str(x, "cur"), ITEM_MAX);
            h.amount = l(x, "amount", 0);
            if (h.who != null && h.side != SIDE_NONE && !h.cur.isEmpty() && h.amount > 0) {
                out.add(h);
            }
        }
    }

    /**
     * A truce with a null b is written without "b" and loads back as a one-sided truce.
     */
    private JsonArray trucesJson() {
        JsonArray a = new JsonArray();
        for (Truce t : truces) {
            JsonObject o = new JsonObject();
            put(o, "a", t.a);
            put(o, "b", t.b);
            o.addProperty("from", t.from);
            o.addProperty("until", t.until);
            o.addProperty("cause", t.cause);
            o.addProperty("warId", t.warId);
            a.add(o);
        }
        return a;
    }

    /**
     * Written with a and b in stored order, which pause() depends on.
     */
    private JsonArray pausesJson() {
        JsonArray a = new JsonArray();
        for (Pause p : pauses) {
            JsonObject o = new JsonObject();
            put(o, "a", p.a);
            put(o, "b", p.b);
            o.addProperty("kind", p.kind);
            o.addProperty("until", p.until);
            a.add(o);
        }
        return a;
    }

    /**
     * Marks have no owner fields; they are tied only to town indexes and a war id.
     */
    private JsonArray marksJson() {
        JsonArray a = new JsonArray();
        for (Mark m : marks) {
            JsonObject o = new JsonObject();
            o.addProperty("kind", m.kind);
            o.addProperty("bourg", m.bourg);
            o.addProperty("otherBourg", m.otherBourg);
            o.addProperty("warId", m.warId);
            o.addProperty("from", m.from);
            o.addProperty("until", m.until);
            o.addProperty("removableAt", m.removableAt);
            a.add(o);
        }
        return a;
    }

    /** Tolerant reader: every entry validated, every count capped, an invalid entry is skipped. */
    public static DiplomacyStore parse(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        DiplomacyStore s = new DiplomacyStore();
        s.nextId = Math.max(1, i(root, "nextId", 1));

        // readPact has already put the owners in order, and pact(a, b) matches either order
        // anyway, so the first pact for a pair wins whichever way later copies list it.
        for (JsonObject o : objects(root, "pacts", MAX_PACTS)) {
            Pact p = readPact(o);
            if (p != null && s.pact(p.a, p.b) == null) {
                s.pacts.add(p);
            }
        }
        for (JsonObject o : objects(root, "pactProposals", MAX_PACT_PROPOSALS)) {
            PactProposal p = new PactProposal();
            p.from = u(o, "from");
            p.to = u(o, "to");
            if (p.from == null || p.to == null || p.from.equals(p.to)) {
                continue;
            }
            p.fromBourg = i(o, "fromBourg", -1);
            p.toBourg = i(o, "toBourg", -1);
            p.at = l(o, "at", 0);
            p.until = l(o, "until", 0);
            s.pactProposals.add(p);
        }
        for (JsonObject o : objects(root, "exPacts", MAX_EX_PACTS)) {
            ExPact p = new ExPact();
            p.a = u(o, "a");
            p.b = u(o, "b");
            p.endedAt = l(o, "endedAt", 0);
            if (p.a != null && p.b != null) {
                s.exPacts.add(p);
            }
        }
        // The owner check comes before any other field is read, so a second banner for the same
        // owner is skipped whole.
        for (JsonObject o : objects(root, "banners", MAX_BANNERS)) {
            Banner b = new Banner();
            b.owner = u(o, "owner");
            if (b.owner == null || s.banner(b.owner) != null) {
                continue;
            }
            b.state = range(i(o, "state", B_LOWERED), B_LOWERED, B_LOWERING, B_LOWERED);
            b.since = l(o, "since", 0);
            b.changeAt = l(o, "changeAt", 0);
            b.lockedUntil = l(o, "lockedUntil", 0);
            b.bourg = i(o, "bourg", -1);
            s.banners.add(b);
        }
        for (JsonObject o : objects(root, "statuses", MAX_STATUSES)) {
            Status st = readStatus(o);
            if (st != null && s.status(st.owner) == null) {
                s.statuses.add(st);
            }
        }
        // Ids are checked only within their own list, so a declaration and a war may share an id.
        for (JsonObject o : objects(root, "declarations", MAX_DECLARATIONS)) {
            Declaration d = readDecl(o);
            if (d != null && s.declaration(d.id) == null) {
                s.declarations.add(d);
            }
        }
        for (JsonObject o : objects(root, "wars", MAX_WARS)) {
            War w = readWar(o);
            if (w != null && s.war(w.id) == null) {
                s.wars.add(w);
            }
        }
        // Truces, pauses, marks, claims and history are loaded in readRest, into the same store.
        readRest(s, root);
        return s;
    }

    private static void readRest(DiplomacyStore s, JsonObject root) {
        // A truce needs only a; a missing or unreadable b leaves a one-sided truce.
        for (JsonObject o : objects(root, "truces", MAX_TRUCES)) {
            Truce t = new Truce();
            t.a = u(o, "a");
            if (t.a == null) {
                continue;
            }
            t.b = u(o, "b");
            t.from = l(o, "from", 0);
            t.until = l(o, "until", 0);
            // A missing key gives T_WHITE_PEACE, while a stored 9 is out of range and becomes
            // T_STAFF.
            t.cause = range(i(o, "cause", T_WHITE_PEACE), T_WHITE_PEACE, T_ALLY, T_STAFF);
            t.warId = i(o, "warId", -1);
            s.truces.add(t);
        }
        for (JsonObject o : objects(root, "pauses", MAX_PAUSES)) {
            Pause p = new Pause();
            p.a = u(o, "a");
            p.b = u(o, "b");
            if (p.a == null || p.b == null) {
                continue;
            }
            // -1 is a sentinel outside every PZ code. A missing key yields PZ_PACT_REFUSED, but an
            // unknown number yields -1 and the pause is skipped.
            p.kind = range(i(o, "kind", PZ_PACT_REFUSED), PZ_PACT_REFUSED, PZ_PACT_CANCELLED, (byte) -1);
            if (p.kind < 0) {
                continue;
            }
            p.until = l(o, "until", 0);
            s.pauses.add(p);
        }
        for (JsonObject o : objects(root, "marks", MAX_MARKS)) {
            Mark m = new Mark();
            // Same -1 sentinel: marks with an unknown kind are skipped.
            m.kind = range(i(o, "kind", M_STANDARD_TAKEN), M_STANDARD_TAKEN, M_WHITE_FLAG, (byte) -1);
            if (m.kind < 0) {
                continue;
            }
            m.bourg = i(o, "bourg", -1);
            m.otherBourg = i(o, "otherBourg", -1);
            m.warId = i(o, "warId", -1);
            m.from = l(o, "from", 0);
            m.until = l(o, "until", 0);
            m.removableAt = l(o, "removableAt", 0);
            s.marks.add(m);
        }
        for (JsonObject o : objects(root, "claims", MAX_CLAIMS)) {
            Claim c = new Claim();
            c.owner = u(o, "owner");
            c.item = clip(str(o, "item"), ITEM_MAX);
            c.amount = l(o, "amount", 0);
            c.at = l(o, "at", 0);
            if (c.owner != null && !c.item.isEmpty() && c.amount > 0) {
                s.claims.add(c);
            }
        }
        // Keeps the first MAX_HISTORY elements in file order, which toJson writes oldest first.
        // Elements Gson cannot turn into a string are skipped, and each kept line goes through
        // clip.
        if (root.has("history") && root.get("history").isJsonArray()) {
            for (JsonElement el : root.getAsJsonArray("history")) {
                if (s.history.size() >= MAX_HISTORY) {
                    break;
                }
                try {
                    s.history.add(clip(el.getAsString(), LINE_MAX));
                } catch (RuntimeException ignored) {
                    // an unreadable line is skipped
                }
            }
        }
    }

    /**
     * Returns null for an id at or below zero, a missing owner, or equal owners. When a sorts
     * after b, the owners are swapped and every A/B field is read from the opposite key: stored
     * bourgA = 5 and bourgB = 7 load as bourgA = 7 and bourgB = 5.
     */
    private static Pact readPact(JsonObject o) {
        Pact p = new Pact();
        p.id = i(o, "id", 0);
        p.a = u(o, "a");
        p.b = u(o, "b");
        if (p.id <= 0 || p.a == null || p.b == null || p.a.equals(p.b)) {
            return null;
        }
        if (p.a.compareTo(p.b) > 0) {
            UUID t = p.a;
            p.a = p.b;
            p.b = t;
            int ib = i(o, "bourgA", -1);
            p.bourgA = i(o, "bourgB", -1);
            p.bourgB = ib;
            p.renewA = l(o, "renewB", 0);
            p.renewB = l(o, "renewA", 0);
            p.resupplyA = l(o, "resupplyB", 0);
            p.resupplyB = l(o, "resupplyA", 0);
            p.sentA = i(o, "sentB", 0);
            p.sentB = i(o, "sentA", 0);
        } else {
            p.bourgA = i(o, "bourgA", -1);
            p.bourgB = i(o, "bourgB", -1);
            p.renewA = l(o, "renewA", 0);
            p.renewB = l(o, "renewB", 0);
            p.resupplyA = l(o, "resupplyA", 0);
            p.resupplyB = l(o, "resupplyB", 0);
            p.sentA = i(o, "sentA", 0);
            p.sentB = i(o, "sentB", 0);
        }
        p.by = u(o, "by");
        // A missing state gives P_ACTIVE, while an unknown number gives P_SLEEP.
        p.state = range(i(o, "state", P_ACTIVE), P_ACTIVE, P_SLEEP, P_SLEEP);
        // Without a seal stamp, the signing time stands in.
        p.signedAt = l(o, "signedAt", 0);
        // signedAt must be read first, because it is the default here.
        p.sealedAt = l(o, "sealedAt", p.signedAt);
        p.noticeBy = u(o, "noticeBy");
        p.noticeEnd = l(o, "noticeEnd", 0);
        // A notice state with no one who gave notice, or no end time, falls back to active.
        if (p.state == P_NOTICE && (p.noticeBy == null || p.noticeEnd <= 0)) {
            p.state = P_ACTIVE;
        }
        p.badgeAt = l(o, "badgeAt", 0);
        p.sceneDone = b(o, "sceneDone", true);
        return p;
    }

    /**
     * Only a readable owner is required; every number has a default and the counters are floored
     * at zero.
     */
    private static Status readStatus(JsonObject o) {
        Status s = new Status();
        s.owner = u(o, "owner");
        if (s.owner == null) {
            return null;
        }
        s.parjureUntil = l(o, "parjureUntil", 0);
        s.bellicisteUntil = l(o, "bellicisteUntil", 0);
        s.noDeclareUntil = l(o, "noDeclareUntil", 0);
        s.weekStart = l(o, "weekStart", 0);
        s.weekRep = Math.max(0, i(o, "weekRep", 0));
        if (o.has("offensives") && o.get("offensives").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("offensives")) {
                if (s.offensives.size() >= MAX_OFFENSIVES) {
                    break;
                }
                try {
                    s.offensives.add(el.getAsLong());
                } catch (RuntimeException ignored) {
                    // an unreadable entry is skipped
                }
            }
        }
        s.whitePeaces = Math.max(0, i(o, "whitePeaces", 0));
        s.battlesWon = Math.max(0, i(o, "battlesWon", 0));
        s.battlesFought = Math.max(0, i(o, "battlesFought", 0));
        return s;
    }

    /**
     * Numbers are clamped and codes ranged rather than rejected, so apart from the id and owners,
     * a bad field never drops the declaration.
     */
    private static Declaration readDecl(JsonObject o) {
        Declaration d = new Declaration();
        d.id = i(o, "id", 0);
        d.attacker = u(o, "attacker");
        d.defender = u(o, "defender");
        if (d.id <= 0 || d.attacker == null || d.defender == null || d.attacker.equals(d.defender)) {
            return null;
        }
        d.attackerBourg = i(o, "attackerBourg", -1);
        d.defenderBourg = i(o, "defenderBourg", -1);
        d.motive = clip(str(o, "motive"), MOTIVE_MAX);
        d.stakeItem = clip(str(o, "stakeItem"), ITEM_MAX);
        d.stakeCount = Math.max(0, l(o, "stakeCount", 0));
        // stakeCount is cleared after clip, so an item made only of color codes or control
        // characters also loses its count.
        if (d.stakeItem.isEmpty()) {
            d.stakeCount = 0;
        }
        d.attackerDeposited = b(o, "attackerDeposited", false);
        d.costPaid = Math.max(0, i(o, "costPaid", 0));
        d.at = l(o, "at", 0);
        d.expires = l(o, "expires", 0);
        // A missing key and an unknown number both give D_EXPIRED.
        d.state = range(i(o, "state", D_EXPIRED), D_PENDING, D_TRUCE_AGREED, D_EXPIRED);
        d.retribution = b(o, "retribution", false);
        d.truceDays = Math.max(0, Math.min(60, i(o, "truceDays", 0)));
        d.closedAt = l(o, "closedAt", 0);
        readLines(o, "basket", d.basket);
        d.basketBy = u(o, "basketBy");
        d.round = Math.max(0, Math.min(99, i(o, "round", 0)));
        d.capMult = Math.max(1, Math.min(3, i(o, "capMult", 1)));
        readHoldings(o, d.escrow);
        return d;
    }

    /**
     * Like readDecl, only the id and the two owners can reject the war; every other field is
     * clamped or defaulted.
     */
    private static War readWar(JsonObject o) {
        War w = new War();
        w.id = i(o, "id", 0);
        w.attacker = u(o, "attacker");
        w.defender = u(o, "defender");
        if (w.id <= 0 || w.attacker == null || w.defender == null || w.attacker.equals(w.defender)) {
            return null;
        }
        w.declId = i(o, "declId", -1);
        w.attackerBourg = i(o, "attackerBourg", -1);
        w.defenderBourg = i(o, "defenderBourg", -1);
        // defenderBourg is read on the line above so that it can serve as the default here.
        w.placeBourg = i(o, "placeBourg", w.defenderBourg);
        w.motive = clip(str(o, "motive"), MOTIVE_MAX);
        w.stakeItem = clip(str(o, "stakeItem"), ITEM_MAX);
        w.stakeCount = w.stakeItem.isEmpty() ? 0 : Math.max(0, l(o, "stakeCount", 0));
        w.depositA = b(o, "depositA", false);
        w.depositD = b(o, "depositD", false);
        w.settled = b(o, "settled", false);
        w.retribution = b(o, "retribution", false);
        w.startedAt = l(o, "startedAt", 0);
        w.deadline = l(o, "deadline", 0);
        w.endedAt = l(o, "endedAt", 0);
        w.winsA = (byte) Math.max(0, Math.min(3, i(o, "winsA", 0)));
        w.winsD = (byte) Math.max(0, Math.min(3, i(o, "winsD", 0)));
        // A missing or unknown state gives W_ENDED, and a missing or unknown outcome gives
        // O_CANCELLED.
        w.state = range(i(o, "state", W_ENDED), W_ACTIVE, W_ENDED, W_ENDED);
        w.outcome = range(i(o, "outcome", O_CANCELLED), O_NONE, O_ATTACKER_FORFEIT, O_CANCELLED);
        w.peaceA = b(o, "peaceA", false);
        w.peaceD = b(o, "peaceD", false);
        w.seed = l(o, "seed", 0);
        w.report = clip(str(o, "report"), LINE_MAX);

        // Invalid battles are clamped rather than skipped, so each kept object becomes a battle
        // indexed by its position.
        for (JsonObject x : objects(o, "battles", MAX_BATTLES)) {
            Battle b = new Battle();
            b.index = (byte) w.battles.size();
            b.state = range(i(x, "state", BT_CANCELLED), BT_UNSCHEDULED, BT_CANCELLED, BT_CANCELLED);
            b.at = l(x, "at", 0);
            b.postponed = (byte) Math.max(0, Math.min(9, i(x, "postponed", 0)));
            b.winner = range(i(x, "winner", SIDE_NONE), SIDE_NONE, SIDE_DEFENDER, SIDE_NONE);
            b.scoreA = (byte) Math.max(0, Math.min(99, i(x, "scoreA", 0)));
            b.scoreD = (byte) Math.max(0, Math.min(99, i(x, "scoreD", 0)));
            b.seed = l(x, "seed", 0);
            b.line = clip(str(x, "line"), LINE_MAX);
            w.battles.add(b);
        }
        for (JsonObject x : objects(o, "calls", MAX_CALLS)) {
            Call c = new Call();
            c.ally = u(x, "ally");
            // Relies on attacker and defender having been read already, so a call naming either
            // side is skipped.
            if (c.ally == null || w.has(c.ally)) {
                continue;
            }
            c.allyBourg = i(x, "allyBourg", -1);
            c.state = range(i(x, "state", C_DECLINED), C_PENDING, C_DECLINED, C_DECLINED);
            c.soldiers = (byte) Math.max(0, Math.min(8, i(x, "soldiers", 0)));
            c.answeredAt = l(x, "answeredAt", 0);
            w.calls.add(c);
        }
        readLines(o, "basket", w.basket);
        w.pickSince = l(o, "pickSince", 0);
        w.capMult = Math.max(1, Math.min(3, i(o, "capMult", 1)));
        readHoldings(o, w.escrow);
        // A skipped raise still counts toward MAX_RAISES, because objects caps before the side
        // check.
        for (JsonObject x : objects(o, "raises", MAX_RAISES)) {
            Raise r = new Raise();
            r.side = range(i(x, "side", SIDE_NONE), SIDE_ATTACKER, SIDE_DEFENDER, SIDE_NONE);
            if (r.side == SIDE_NONE) {
                continue;
            }
            r.battle = (byte) Math.max(0, Math.min(MAX_BATTLES - 1, i(x, "battle", 0)));
            r.state = range(i(x, "state", R_DECLINED), R_PENDING, R_DECLINED, R_DECLINED);
            r.at = l(x, "at", 0);
            readLines(x, "lines", r.lines);
            w.raises.add(r);
        }
        return w;
    }

    // --- json helpers ---

    private static List<JsonObject> objects(JsonObject root, String key, int max) {
        // A missing key or a non-array value gives an empty, immutable list. The cap counts only
        // kept objects, so non-object elements do not use it up.
        if (root == null || !root.has(key) || !root.get(key).isJsonArray()) {
            return List.of();
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement el : root.getAsJsonArray(key)) {
            if (out.size() >= max) {
                break;
            }
            if (el != null && el.isJsonObject()) {
                out.add(el.getAsJsonObject());
            }
        }
        return out;
    }

    /**
     * A null UUID leaves the key out, and the readers treat a missing key as null.
     */
    private static void put(JsonObject o, String k, UUID u) {
        if (u != null) {
            o.addProperty(k, u.toString());
        }
    }

    /**
     * Returns null for a missing key, a JSON null, or any value that UUID.fromString rejects, such
     * as a number or a bad string.
     */
    static UUID u(JsonObject o, String k) {
        try {
            return o.has(k) && !o.get(k).isJsonNull() ? UUID.fromString(o.get(k).getAsString()) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Any value Gson cannot read as an int, JSON null included, returns def, the same as a missing
     * key.
     */
    static int i(JsonObject o, String k, int def) {
        try {
            return o.has(k) ? o.get(k).getAsInt() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    /**
     * Same fallback rules as i, for longs.
     */
    static long l(JsonObject o, String k, long def) {
        try {
            return o.has(k) ? o.get(k).getAsLong() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    /**
     * Same fallback rules as i, for booleans.
     */
    static boolean b(JsonObject o, String k, boolean def) {
        try {
            return o.has(k) ? o.get(k).getAsBoolean() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    /**
     * Missing keys, JSON nulls and unreadable values all give "", which the readers treat as
     * empty.
     */
    static String str(JsonObject o, String k) {
        try {
            return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Returns the value as a byte only within lo..hi, and def otherwise. range(9, D_PENDING,
     * D_TRUCE_AGREED, D_EXPIRED) gives 3, as does -1. The int is checked before the cast, so a
     * value like 256 cannot wrap into range.
     */
    private static byte range(int v, byte lo, byte hi, byte def) {
        return v >= lo && v <= hi ? (byte) v : def;
    }

    /** Strips color codes and control characters, caps the length and trims. */
    public static String clip(String s, int max) {
        if (s == null) {
            return "";
        }
        // The cap counts kept characters, and trim runs afterwards, so the result can be shorter
        // than max: clip("  ab", 3) keeps "  a" and returns "a".
        StringBuilder sb = new StringBuilder(Math.min(s.length(), max));
        for (int k = 0; k < s.length() && sb.length() < max; k++) {
            char c = s.charAt(k);
            // '§' drops itself and the next character. clip("§cHello", 3) skips "§c", keeps "Hel"
            // and stops, and a trailing '§' simply ends the loop.
            if (c == '§') {
                k++;
                continue;
            }
            // Control characters below 0x20 and DEL are dropped and do not count toward max.
            if (c < 0x20 || c == 0x7F) {
                continue;
            }
            sb.append(c);
        }
        return sb.toString().trim();
    }
}
