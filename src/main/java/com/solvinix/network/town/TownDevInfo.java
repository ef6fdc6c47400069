package com.solvinix.network.town;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Dev payload of one town: settlement counts, settlement candidates, the works block and the
 * per-figure lives lines. {@link #NONE} is "no data".
 */
public record TownDevInfo(byte flags, short settled, short capacity, short cap,
        List<Candidate> candidates, Works works, List<Life> lives) {

    /** Constructor without per-figure lives. */
    public TownDevInfo(byte flags, short settled, short capacity, short cap,
            List<Candidate> candidates, Works works) {
        this(flags, settled, capacity, cap, candidates, works, List.of());
    }

    /** Constructor without works and lives. */
    public TownDevInfo(byte flags, short settled, short capacity, short cap,
            List<Candidate> candidates) {
        this(flags, settled, capacity, cap, candidates, Works.NONE);
    }

    /** flags bit: {@link #dev}. */
    public static final byte F_DEV = 1;
    public static final byte F_LEGACY = 2;

    /** Cap on candidates per payload. */
    public static final int MAX_CANDIDATES = 4;

    /**
     * One settlement candidate: which figure, its seed and trade, its offset and a short text
     * (clipped to {@link #TEXT_MAX} on write).
     */
    public record Candidate(byte figId, int seed, byte trade, short dx, short dy, short dz,
            String text) {}

    /**
     * The works block: the request byte, the special buildings, the fields, field posts, livestock
     * counts, and the tier with its missing count and a short tier line.
     */
    public record Works(byte request, List<Special> specials, List<Field> fields, byte fieldPosts,
                        byte sheep, byte chickens, byte cows, byte pigs, byte goats,
                        byte tier, int tierMissing, String tierLine) {
        public static final Works NONE = new Works((byte) -1, List.of(), List.of(), (byte) 0,
                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 0, "");
    }

    /**
     * One field: its offset, how many cells it spans, the planted/mature counts, the flag bits
     * ({@link #FIELD_VALID} / {@link #FIELD_WATER}) and a clipped crop hint.
     */
    public record Field(short dx, short dy, short dz, short cells, short planted, short mature,
                        byte flags, String crop) {}

    /**
     * Field flag bits, combined with OR in Field.flags.
     */
    public static final byte FIELD_VALID = 1;
    public static final byte FIELD_WATER = 2;

    /**
     * State values for a special; these are plain values, not bits.
     */
    public static final byte S_CHECKED = 0;
    public static final byte S_VALID = 1;

    /** Cap on field entries per town. */
    public static final int MAX_FIELDS = 16;

    /** Cap on the crop hint text per field. */
    public static final int CROP_MAX = 64;

    /** One special building: type, state, level, posts and its offset. */
    public record Special(byte type, byte state, byte level, byte posts,
                          short dx, short dy, short dz) {}

    /** Whether the {@link #F_DEV} flag is set. */
    public boolean dev() { return (flags & F_DEV) != 0; }

    /** Cap on special buildings per town. */
    public static final int MAX_SPECIALS = 24;

    /** Cap on the tier line length. */
    public static final int TIER_LINE_MAX = 160;

    /** An empty payload (no data). */
    public static final TownDevInfo NONE =
            new TownDevInfo((byte) 0, (short) 0, (short) 0, (short) 0, List.of(), Works.NONE, List.of());

    /** Cap on the text length per candidate. */
    public static final int TEXT_MAX = 80;

    /**
     * One per-figure lives line.
     *
     * @param figId  wire index of the figure, looked up unsigned by {@link #life}
     * @param flags  {@link #L_BORN} / {@link #L_WORKER}
     */
    public record Life(byte figId, byte tier, byte days, byte toMaster, byte toMasterTaught,
                       byte teachers, byte partner, byte parent, byte children, byte growIn,
                       byte flags) { }

    /**
     * Bits of Life.flags, combined with OR.
     */
    public static final byte L_BORN = 1;
    public static final byte L_WORKER = 2;
    /**
     * 100 is below 256, so the count fits the unsigned byte on the wire.
     */
    public static final int MAX_LIVES = 100;

    /** Find a figure's lives line by wire index, or null. */
    public Life life(int figId) {
        if (lives == null) return null;
        for (Life l : lives) {
            // The figure id byte is signed, so it is masked to 0..255 before comparing: byte -56
            // matches figId 200. With duplicate ids, the first line in the list wins.
            if ((l.figId() & 0xFF) == figId) return l;
        }
        return null;
    }

    private static void writeLives(FriendlyByteBuf buf, List<Life> v) {
        List<Life> ls = v == null ? List.of() : v;
        // Entries past MAX_LIVES are silently dropped, which also keeps the count within the
        // single byte written next.
        int n = Math.min(MAX_LIVES, ls.size());
        buf.writeByte(n);
        for (int i = 0; i < n; i++) {
            Life l = ls.get(i);
            // Each line is 11 bytes, written in record order. readLives reads them in this same
            // order, so both must change together.
            buf.writeByte(l.figId()); buf.writeByte(l.tier()); buf.writeByte(l.days());
            buf.writeByte(l.toMaster()); buf.writeByte(l.toMasterTaught());
            buf.writeByte(l.teachers());
            buf.writeByte(l.partner()); buf.writeByte(l.parent()); buf.writeByte(l.children());
            buf.writeByte(l.growIn());
            buf.writeByte(l.flags());
        }
    }

    private static List<Life> readLives(FriendlyByteBuf buf) {
        int n = buf.readUnsignedByte();
        // A count byte can reach 255, but anything above the cap that write can produce is
        // rejected as malformed.
        if (n > MAX_LIVES) throw new IllegalArgumentException("Too many lives: " + n);
        List<Life> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(new Life(buf.readByte(), buf.readByte(), buf.readByte(), buf.readByte(),
                    buf.readByte(), buf.readByte(), buf.readByte(), buf.readByte(),
                    buf.readByte(), buf.readByte(), buf.readByte()));
        }
        // An immutable copy, so the decoded record cannot be changed through its lists.
        return List.copyOf(out);
    }

    private static void writeWorks(FriendlyByteBuf buf, Works v) {
        // A null works block is still written in full, as NONE, so the reader always finds one at
        // this position.
        Works w = v == null ? Works.NONE : v;
        buf.writeByte(w.request());
        List<Special> sp = w.specials() == null ? List.of() : w.specials();
        int n = Math.min(MAX_SPECIALS, sp.size());
        buf.writeByte(n);
        for (int i = 0; i < n; i++) {
            Special s = sp.get(i);
            buf.writeByte(s.type());
            buf.writeByte(s.state());
            buf.writeByte(s.level()); buf.writeByte(s.posts());
            // Each special is 4 bytes plus 3 shorts, 10 bytes in all. This order must match
            // readWorks.
            buf.writeShort(s.dx()); buf.writeShort(s.dy()); buf.writeShort(s.dz());
        }
        List<Field> fl = w.fields() == null ? List.of() : w.fields();
        n = Math.min(MAX_FIELDS, fl.size());
        buf.writeByte(n);
        for (int i = 0; i < n; i++) {
            Field f = fl.get(i);
            buf.writeShort(f.dx()); buf.writeShort(f.dy()); buf.writeShort(f.dz());
            buf.writeShort(f.cells()); buf.writeShort(f.planted()); buf.writeShort(f.mature());
            buf.writeByte(f.flags());
            // writeUtf throws if the string exceeds its max length. This cap must equal the
            // readUtf(CROP_MAX) cap, or decoding rejects the field.
            buf.writeUtf(TownFigure.clip(f.crop() == null ? "" : f.crop(), CROP_MAX), CROP_MAX);
        }
        // These trailing fields follow the two lists and are read back as the last constructor
        // arguments of readWorks.
        buf.writeByte(w.fieldPosts());
        buf.writeByte(w.sheep()); buf.writeByte(w.chickens()); buf.writeByte(w.cows());
        buf.writeByte(w.pigs()); buf.writeByte(w.goats());
        buf.writeByte(w.tier());
        buf.writeInt(w.tierMissing());
        buf.writeUtf(TownFigure.clip(w.tierLine() == null ? "" : w.tierLine(), TIER_LINE_MAX), TIER_LINE_MAX);
    }

    private static Works readWorks(FriendlyByteBuf buf) {
        byte request = buf.readByte();
        int n = buf.readUnsignedByte();
        if (n > MAX_SPECIALS) throw new IllegalArgumentException("Too many special buildings: " + n);
        List<Special> sp = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            sp.add(new Special(buf.readByte(), buf.readByte(), buf.readByte(), buf.readByte(),
                    buf.readShort(), buf.readShort(), buf.readShort()));
        }
        n = buf.readUnsignedByte();
        if (n > MAX_FIELDS) throw new IllegalArgumentException("Too many fields: " + n);
        List<Field> fl = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            fl.add(new Field(buf.readShort(), buf.readShort(), buf.readShort(),
                    buf.readShort(), buf.readShort(), buf.readShort(), buf.readByte(),
                    buf.readUtf(CROP_MAX)));
        }
        // Java evaluates arguments left to right, so these reads follow the written order.
        // Reordering the record's parameters breaks decoding.
        return new Works(request, List.copyOf(sp), List.copyOf(fl), buf.readByte(), buf.readByte(), buf.readByte(),
                buf.readByte(), buf.readByte(), buf.readByte(),
                buf.readByte(), buf.readInt(), buf.readUtf(TIER_LINE_MAX));
    }

    /** Encodes {@code v}; null is sent as {@link #NONE}. */
    public static void write(FriendlyByteBuf buf, TownDevInfo v) {
        // The header is 7 bytes: one flags byte and three shorts.
        TownDevInfo d = v == null ? NONE : v;
        buf.writeByte(d.flags());
        buf.writeShort(d.settled());
        buf.writeShort(d.capacity());
        buf.writeShort(d.cap());
        List<Candidate> list = d.candidates() == null ? List.of() : d.candidates();
        // Extra candidates are dropped. At most 4 are sent, each 12 fixed bytes plus its text.
        int n = Math.min(MAX_CANDIDATES, list.size());
        buf.writeByte(n);
        for (int i = 0; i < n; i++) {
            Candidate c = list.get(i);
            buf.writeByte(c.figId());
            buf.writeInt(c.seed());
            buf.writeByte(c.trade());
            buf.writeShort(c.dx());
            buf.writeShort(c.dy());
            buf.writeShort(c.dz());
            // The same cap is used on the read side. A longer string would fail either here or in
            // readUtf.
            buf.writeUtf(TownFigure.clip(c.text(), TEXT_MAX), TEXT_MAX);
        }
        // Works comes before lives, matching read.
        writeWorks(buf, d.works());
        writeLives(buf, d.lives());
    }

    /** Decodes the wire form; bounds candidates (≤ {@link #MAX_CANDIDATES}) and work entries. */
    public static TownDevInfo read(FriendlyByteBuf buf) {
        byte flags = buf.readByte();
        short settled = buf.readShort();
        short capacity = buf.readShort();
        short cap = buf.readShort();
        int n = buf.readUnsignedByte();
        // Rejects counts above the cap before any list is allocated.
        if (n > MAX_CANDIDATES) {
            throw new IllegalArgumentException("Too many candidates: " + n);
        }
        List<Candidate> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(new Candidate(buf.readByte(), buf.readInt(), buf.readByte(),
                    buf.readShort(), buf.readShort(), buf.readShort(), buf.readUtf(TEXT_MAX)));
        }
        Works works = readWorks(buf);
        // readLives runs as the last argument, after readWorks has consumed its block, so the
        // stream order is preserved.
        return new TownDevInfo(flags, settled, capacity, cap, List.copyOf(out), works, readLives(buf));
    }
}
