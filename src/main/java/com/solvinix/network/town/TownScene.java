/*
 * Encodes and decodes one scripted scene as a fixed field sequence: a header, then a name table,
 * then members each with their own steps, then cues, each list preceded by a one-byte count.
 * `write` and `read` must stay field-for-field mirrors, since nothing on the wire marks where a
 * field starts. Both sides enforce the same caps, but differently: `check` throws on an oversized
 * list before writing it, and `bound` throws on an oversized count read back. The reader also
 * repairs values: it clamps bad name indices and negative holds, forces `end` to be no earlier
 * than `t0`, and returns immutable lists throughout.
 */
package com.solvinix.network.town;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/**
 * One scripted scene on the wire.
 *
 * <p>{@code names} is the scene's string table; steps reference it by index
 * ({@code clip}, {@code role}). {@code members} is the scene's cast with their
 * steps; {@code cues} are the timed events.</p>
 */
public record TownScene(
        short id, byte kind, byte variant, int seed,
        long t0, long end, short ax, short az, byte ay, byte yaw,
        List<String> names,
        List<Member> members,
        List<Cue> cues) {

    /**
     * Per-list caps shared by `write` and `read`; every count fits in the single byte that carries
     * it, and exceeding one throws on either side.
     */
    public static final int MAX_NAMES = 32;
    public static final int MAX_MEMBERS = 20;
    public static final int MAX_STEPS = 24;
    public static final int MAX_CUES = 48;
    public static final int NAME_MAX = 32;

    // ---- member flags -------------------------------------------------------
    public static final byte M_CHILD = 1 << 0;
    public static final byte M_ONLOOKER = 1 << 1;
    public static final byte M_TRIP = 1 << 2;

    // ---- step flags ---------------------------------------------------------
    public static final byte S_HEAD_FREE = 1 << 0;
    public static final byte S_MOVE = 1 << 1;
    public static final byte S_ADVANTAGE = 1 << 2;
    public static final byte S_NO_FADE = 1 << 3;
    public static final byte S_FACE_ANCHOR = 1 << 4;
    public static final byte S_PHASE = 1 << 5;

    // ---- cue kinds ----------------------------------------------------------
    public static final byte CUE_BUBBLE = 0;
    public static final byte CUE_SOUND = 1;
    public static final byte CUE_FX = 2;
    public static final byte CUE_LOOK_AT = 3;
    public static final byte CUE_PROP = 4;
    public static final byte CUE_THROW = 5;

    /**
     * On the wire each member is 8 bytes (figId, flags, x, z, yaw, step count) followed by its
     * steps.
     */
    public record Member(
            byte figId, byte flags, short x, short z, byte yaw,
            List<Step> steps) {
    }

    /**
     * Each step is 9 bytes on the wire; `clip` and `role` are indices into the scene's `names`,
     * not strings.
     */
    public record Step(
            short at, byte clip, byte role, short hold, byte act, byte flags, byte param) {
    }

    /**
     * Each cue is a fixed 6 bytes; `read` keeps all five fields exactly as received.
     */
    public record Cue(
            short at, byte figId, byte kind, byte arg, byte arg2) {
    }

    // ---- codec --------------------------------------------------------------
    static void write(FriendlyByteBuf buf, TownScene s) {
        // Header order here (id, kind, variant, seed, t0, end, ax, az, ay, yaw) must match the
        // reads at the top of `read`.
        buf.writeShort(s.id());
        buf.writeByte(s.kind());
        buf.writeByte(s.variant());
        buf.writeInt(s.seed());
        buf.writeVarLong(s.t0());
        buf.writeVarLong(s.end());
        buf.writeShort(s.ax());
        buf.writeShort(s.az());
        buf.writeByte(s.ay());
        buf.writeByte(s.yaw());

        // A null list is sent as an empty one, so the reader always sees a count byte.
        List<String> names = s.names() == null ? List.of() : s.names();
        check(names.size(), MAX_NAMES, "names");
        buf.writeByte(names.size());
        for (String n : names) {
            // Names go through `TownFigure.clip` with NAME_MAX before `writeUtf`, because
            // `readUtf(NAME_MAX)` on the other side rejects longer strings.
            buf.writeUtf(TownFigure.clip(n, NAME_MAX), NAME_MAX);
        }

        List<Member> members = s.members() == null ? List.of() : s.members();
        check(members.size(), MAX_MEMBERS, "members");
        buf.writeByte(members.size());
        for (Member m : members) {
            buf.writeByte(m.figId());
            buf.writeByte(m.flags());
            buf.writeShort(m.x());
            buf.writeShort(m.z());
            buf.writeByte(m.yaw());
            List<Step> steps = m.steps() == null ? List.of() : m.steps();
            check(steps.size(), MAX_STEPS, "steps");
            buf.writeByte(steps.size());
            for (Step st : steps) {
                buf.writeShort(st.at());
                buf.writeByte(st.clip());
                buf.writeByte(st.role());
                buf.writeShort(st.hold());
                buf.writeByte(st.act());
                buf.writeByte(st.flags());
                buf.writeByte(st.param());
            }
        }

        List<Cue> cues = s.cues() == null ? List.of() : s.cues();
        check(cues.size(), MAX_CUES, "cues");
        buf.writeByte(cues.size());
        for (Cue c : cues) {
            buf.writeShort(c.at());
            buf.writeByte(c.figId());
            buf.writeByte(c.kind());
            buf.writeByte(c.arg());
            buf.writeByte(c.arg2());
        }
    }

    static TownScene read(FriendlyByteBuf buf) {
        short id = buf.readShort();
        byte kind = buf.readByte();
        byte variant = buf.readByte();
        int seed = buf.readInt();
        long t0 = buf.readVarLong();
        long end = buf.readVarLong();
        short ax = buf.readShort();
        short az = buf.readShort();
        byte ay = buf.readByte();
        byte yaw = buf.readByte();

        // A count above MAX_NAMES, for example 40, throws here rather than allocating and reading
        // garbage.
        int nn = bound(buf.readUnsignedByte(), MAX_NAMES, "names");
        List<String> names = new ArrayList<>(nn);
        for (int i = 0; i < nn; i++) {
            names.add(buf.readUtf(NAME_MAX));
        }

        int nm = bound(buf.readUnsignedByte(), MAX_MEMBERS, "members");
        List<Member> members = new ArrayList<>(nm);
        for (int i = 0; i < nm; i++) {
            byte fig = (byte) (buf.readUnsignedByte() & 0x7f); // figure id kept in 0..127
            byte flags = buf.readByte();
            short x = buf.readShort();
            short z = buf.readShort();
            byte myaw = buf.readByte();
            int ns = bound(buf.readUnsignedByte(), MAX_STEPS, "steps");
            List<Step> steps = new ArrayList<>(ns);
            for (int k = 0; k < ns; k++) {
                short at = buf.readShort();
                byte clip = buf.readByte();
                byte role = buf.readByte();
                short hold = buf.readShort();
                // The activity is read as an unsigned value and passed through
                // `TownFigure.activityOrDefault` instead of being trusted as sent.
                byte act = TownFigure.activityOrDefault(buf.readUnsignedByte());
                byte sflags = buf.readByte();
                byte param = buf.readByte();
                // Clip and role index into `names`; an index past the table
                // reads as -1 instead of failing later.
                if (clip >= nn) { clip = -1; }
                if (role >= nn) { role = -1; }
                // A negative hold is floored to 0, so -5 becomes 0.
                steps.add(new Step(at, clip, role, (short) Math.max(0, hold), act, sflags, param));
            }
            // Steps are immutable once read.
            members.add(new Member(fig, flags, x, z, myaw, List.copyOf(steps)));
        }

        int nc = bound(buf.readUnsignedByte(), MAX_CUES, "cues");
        List<Cue> cues = new ArrayList<>(nc);
        for (int i = 0; i < nc; i++) {
            // Java evaluates constructor arguments left to right, so the five reads consume bytes
            // in the same order `write` emitted them.
            cues.add(new Cue(buf.readShort(), buf.readByte(), buf.readByte(),
                    buf.readByte(), buf.readByte()));
        }
        // The end is clamped so it is never before t0.
        return new TownScene(id, kind, variant, seed, t0, Math.max(t0, end), ax, az, ay,
                yaw, List.copyOf(names), List.copyOf(members), List.copyOf(cues));
    }

    /**
     * The cap comes from the caller; a null list writes a count of 0, and each scene is written in
     * order with `write`.
     */
    static void writeList(FriendlyByteBuf buf, List<TownScene> list, int cap) {
        int n = list == null ? 0 : list.size();
        check(n, cap, "scenes");
        buf.writeByte(n);
        for (int i = 0; i < n; i++) {
            write(buf, list.get(i));
        }
    }

    /**
     * Reads `n` scenes back to back, each with `read`, and returns an immutable list.
     */
    static List<TownScene> readList(FriendlyByteBuf buf, int cap) {
        int n = bound(buf.readUnsignedByte(), cap, "scenes");
        List<TownScene> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(read(buf));
        }
        return List.copyOf(out);
    }

    /** Write-side counterpart of {@link #bound}: a list over the wire cap
        throws instead of being truncated. */
    private static void check(int n, int cap, String what) {
        if (n > cap) {
            throw new IllegalArgumentException("Scene " + what + ": " + n + " (max " + cap + ")");
        }
    }

    /**
     * Read-side limit: the count comes straight from the buffer, so an over-cap value throws
     * before any list is sized by it.
     */
    private static int bound(int n, int cap, String what) {
        if (n > cap) {
            throw new IllegalArgumentException("Too many scene " + what + ": " + n);
        }
        return n;
    }
}
