/*
 * Carries the full garrison page of a bourg to the client as one record made of nested parts:
 * troop numbers, food and chest supply, gear counts, uniform, up to 32 soldier rows, vigor lines
 * reused from BourgRivalryPacket, and a closing notice. write substitutes the EMPTY_* defaults for
 * a null part and an empty list for a null list, and throws when a list exceeds its bound. read
 * takes the fields back in the same order, clamping or masking the small codes. Since write and
 * read list the fields by hand, a field added to one must go in at the same place in the other.
 * handle gives the decoded page to TownGarrisonReceiver on the main thread.
 */
package com.solvinix.network.town;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * La page « Garnison » : effectif, vivres, équipement, uniforme, soldats et vigueur.
 *
 * <pre>
 * b  bourgId  : int
 *    enabled  : boolean
 *    name     : String ≤24
 *    cry      : byte
 *    --- troop ---
 *    target, size, sizeMax, capPop, capBarracks, capHard : byte
 *    capLine  : String ≤80
 *    archers, archersMax : byte
 *    instructor, steward : boolean
 *    order    : byte   0-3 (posture)
 *    moral    : byte   0-100
 *    trend    : byte   -1 / 0 / 1
 *    present, away, fed, sated, hungry : byte
 *    --- supply ---
 *    granaryState : byte  0-4 (CHEST_*)
 *    granaryLine  : String ≤60
 *    granaryPos   : long
 *    armoryState  : byte  0-4 (CHEST_*)
 *    armoryLine   : String ≤60
 *    armoryPos    : long
 *    food         : varint
 *    need         : short
 *    daysLeftX10  : short
 *    varietyKinds : byte
 *    n            : byte  ≤12
 *    n × (itemId : String ≤96 · count : varint · nutrition : byte · refused : boolean)
 *    ignored      : varint
 *    refreshIn    : short
 *    --- gear ---
 *    melee, ranged, shields, arrows, helmets, chests, legs : short
 *    equipped, avgTierX10 : byte
 *    --- uniform ---
 *    pattern  : byte  0-3
 *    helmet   : byte  0-3
 *    cape     : boolean
 *    bg, fg   : byte  0-15
 *    --- soldiers ---
 *    n        : byte  ≤32
 *    n × (figId : byte · name : String ≤24 · trade : byte · grade : byte · points : short
 *          nextAt : short · gear : byte · state : byte · days : short · seed : int · skin : short)
 *    --- vigor ---
 *    vigor    : short
 *    n        : byte  ≤8
 *    n × (label : String ≤24 · pts : short · tip : String ≤80)
 *    --- tail ---
 *    notice   : String ≤80
 * </pre>
 */
public record BourgGarrisonPagePacket(
		int bourgId, boolean enabled,
		String name, byte cry, Troop troop, Supply supply, Gear gear, Uniform uniform,
		List<SoldierRow> soldiers, short vigor, List<BourgRivalryPacket.VigorLine> vigorLines,
		String notice) implements CustomPacketPayload {

	// ===== Bornes =====
	public static final int FOODS_MAX = 12;
	/**
	 * The list bounds are enforced twice, by cap on write and by count on read, each throwing
	 * IllegalArgumentException; every count travels as one unsigned byte.
	 */
	public static final int SOLDIERS_MAX = 32;
	public static final int VIGOR_MAX = 8;
	/**
	 * Length bound for the garrison name, soldier names and vigor labels.
	 */
	public static final int NAME_MAX = 24;
	/**
	 * Length bound for capLine, vigor tips and the notice.
	 */
	public static final int LINE_MAX = 80;
	public static final int CHEST_LINE_MAX = 60;
	/**
	 * Length bound for each food item id string.
	 */
	public static final int ITEM_MAX = 96;

	// ===== Postures =====
	public static final byte ORDER_PATROL = 0, ORDER_TRAINING = 1, ORDER_REST = 2, ORDER_PARADE = 3;

	// ===== États des coffres =====
	public static final byte CHEST_NONE = 0, CHEST_OK = 1, CHEST_MISSING = 2,
			CHEST_UNLOADED = 3, CHEST_TOO_BIG = 4;

	/** L'effectif de la troupe. */
	public record Troop(byte target, byte size, byte sizeMax, byte capPop, byte capBarracks, byte capHard,
	                    String capLine, byte archers, byte archersMax,
	                    boolean instructor, boolean steward, byte order, byte moral, byte trend,
	                    byte present, byte away, byte fed, byte sated, byte hungry) {}

	/** Les vivres et les coffres. */
	public record Supply(byte granaryState, String granaryLine, long granaryPos,
	                     byte armoryState, String armoryLine, long armoryPos,
	                     int food, short need, short daysLeftX10, byte varietyKinds,
	                     List<FoodLine> foods, int ignored, short refreshIn) {}

	/**
	 * One food entry; write sends count as a varint clamped at 0, and read returns it unchecked.
	 */
	public record FoodLine(String itemId, int count, byte nutrition, boolean refused) {}

	/** L'équipement de la troupe. */
	public record Gear(short melee, short ranged, short shields, short arrows, short helmets,
	                   short chests, short legs, byte equipped, byte avgTierX10) {}

	/** L'uniforme. */
	public record Uniform(byte pattern, byte helmet, boolean cape, byte bg, byte fg) {}

	/**
	 * One soldier row; skin uses the same 10-bit layout as BourgGarrisonPacket.skin, and read
	 * masks it to that width.
	 */
	public record SoldierRow(byte figId, String name, byte trade, byte grade,
	                         short points, short nextAt, byte gear, byte state,
	                         short days, int seed, short skin) {}

	public @Override Type<? extends CustomPacketPayload> type() { return TYPE; }

	public static final CustomPacketPayload.Type<BourgGarrisonPagePacket> TYPE =
			new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "bourg_garrison_page"));

	public static final StreamCodec<RegistryFriendlyByteBuf, BourgGarrisonPagePacket> STREAM_CODEC =
			StreamCodec.of((buf, v) -> write(buf, v), buf -> read(buf));

	// ===== Codecs =====

	private static void str(FriendlyByteBuf b, String s, int max) {
		// The bound given here must equal the one the matching readUtf call uses, or a string
		// accepted on write may be rejected on read.
		b.writeUtf(TownFigure.clip(s, max), max);
	}

	/**
	 * A null list becomes an empty one, so its count is written as 0. A list longer than max
	 * throws, and any other list is returned as is.
	 */
	private static <T> List<T> cap(List<T> l, int max, String what) {
		if (l == null) return List.of();
		if (l.size() > max) throw new IllegalArgumentException("Garrison " + what + " list of " + l.size() + " (max " + max + ")");
		return l;
	}

	/**
	 * Reads a list count as an unsigned byte (0-255) and throws when it exceeds max, before any
	 * list is allocated.
	 */
	private static int count(FriendlyByteBuf b, int max, String what) {
		int n = b.readUnsignedByte();
		if (n > max) throw new IllegalArgumentException("Too many garrison " + what + ": " + n);
		return n;
	}

	/**
	 * Clamps to [lo, hi] before narrowing. On read the byte is signed, so a moral of 200 arrives
	 * as -56 and clampB(-56, 0, 100) gives 0, while an order of 9 gives ORDER_PARADE (3).
	 */
	private static byte clampB(int v, int lo, int hi) { return (byte) Math.max(lo, Math.min(hi, v)); }

	/**
	 * The field order here is the wire format; read must consume exactly the same sequence.
	 */
	private static void write(RegistryFriendlyByteBuf b, BourgGarrisonPagePacket v) {
		b.writeInt(v.bourgId());
		b.writeBoolean(v.enabled());
		str(b, v.name(), NAME_MAX);
		b.writeByte(v.cry());

		// A null troop goes out as EMPTY_TROOP, so the client then sees moral 60 and the patrol
		// order.
		Troop t = v.troop() != null ? v.troop() : EMPTY_TROOP;
		b.writeByte(t.target());
		b.writeByte(t.size());
		b.writeByte(t.sizeMax());
		b.writeByte(t.capPop());
		b.writeByte(t.capBarracks());
		b.writeByte(t.capHard());
		str(b, t.capLine(), LINE_MAX);
		b.writeByte(t.archers());
		b.writeByte(t.archersMax());
		b.writeBoolean(t.instructor());
		b.writeBoolean(t.steward());
		b.writeByte(t.order());
		b.writeByte(t.moral());
		b.writeByte(t.trend());
		b.writeByte(t.present());
		b.writeByte(t.away());
		b.writeByte(t.fed());
		b.writeByte(t.sated());
		b.writeByte(t.hungry());

		// A null supply goes out as EMPTY_SUPPLY: both chests CHEST_NONE at position 0, and no
		// food lines.
		Supply s = v.supply() != null ? v.supply() : EMPTY_SUPPLY;
		b.writeByte(s.granaryState());
		str(b, s.granaryLine(), CHEST_LINE_MAX);
		b.writeLong(s.granaryPos());
		b.writeByte(s.armoryState());
		str(b, s.armoryLine(), CHEST_LINE_MAX);
		b.writeLong(s.armoryPos());
		// Negative food, food counts and ignored values are all sent as 0.
		b.writeVarInt(Math.max(0, s.food()));
		b.writeShort(s.need());
		b.writeShort(s.daysLeftX10());
		b.writeByte(s.varietyKinds());
		// cap turns a null food list into zero lines and throws above FOODS_MAX.
		List<FoodLine> foods = cap(s.foods(), FOODS_MAX, "foods");
		b.writeByte(foods.size());
		for (FoodLine f : foods) {
			str(b, f.itemId(), ITEM_MAX);
			b.writeVarInt(Math.max(0, f.count()));
			b.writeByte(f.nutrition());
			b.writeBoolean(f.refused());
		}
		b.writeVarInt(Math.max(0, s.ignored()));
		b.writeShort(s.refreshIn());

		// A null gear part sends every count as 0.
		Gear g = v.gear() != null ? v.gear() : EMPTY_GEAR;
		b.writeShort(g.melee());
		b.writeShort(g.ranged());
		b.writeShort(g.shields());
		b.writeShort(g.arrows());
		b.writeShort(g.helmets());
		b.writeShort(g.chests());
		b.writeShort(g.legs());
		b.writeByte(g.equipped());
		b.writeByte(g.avgTierX10());

		Uniform u = v.uniform() != null ? v.uniform() : EMPTY_UNIFORM;
		b.writeByte(u.pattern());
		b.writeByte(u.helmet());
		b.writeBoolean(u.cape());
		b.writeByte(u.bg());
		b.writeByte(u.fg());

		// Soldier rows beyond SOLDIERS_MAX throw, and null means none.
		List<SoldierRow> rows = cap(v.soldiers(), SOLDIERS_MAX, "soldiers");
		b.writeByte(rows.size());
		for (SoldierRow r : rows) {
			b.writeByte(r.figId());
			str(b, r.name(), NAME_MAX);
			b.writeByte(r.trade());
			b.writeByte(r.grade());
			b.writeShort(r.points());
			b.writeShort(r.nextAt());
			b.writeByte(r.gear());
			b.writeByte(r.state());
			b.writeShort(r.days());
			b.writeInt(r.seed());
			b.writeShort(r.skin());
		}

		b.writeShort(v.vigor());
		// Each vigor line's label uses NAME_MAX and its tip LINE_MAX, matching the reads below.
		List<BourgRivalryPacket.VigorLine> vg = cap(v.vigorLines(), VIGOR_MAX, "vigor");
		b.writeByte(vg.size());
		for (BourgRivalryPacket.VigorLine l : vg) {
			str(b, l.label(), NAME_MAX);
			b.writeShort(l.pts());
			str(b, l.tip(), LINE_MAX);
		}
		// The notice is the last field, and read takes it as the final constructor argument.
		str(b, v.notice(), LINE_MAX);
	}

	private static BourgGarrisonPagePacket read(RegistryFriendlyByteBuf b) {
		int id = b.readInt();
		boolean enabled = b.readBoolean();
		String name = b.readUtf(NAME_MAX);
		byte cry = b.readByte();

		// Java evaluates constructor arguments left to right, so these inline reads consume the
		// bytes in the order write produced them. Only order, moral and trend are clamped, to 0-3,
		// 0-100 and -1 to 1.
		Troop t = new Troop(
				b.readByte(), b.readByte(), b.readByte(), b.readByte(), b.readByte(), b.readByte(),
				b.readUtf(LINE_MAX), b.readByte(), b.readByte(), b.readBoolean(), b.readBoolean(),
				clampB(b.readByte(), ORDER_PATROL, ORDER_PARADE), clampB(b.readByte(), 0, 100),
				clampB(b.readByte(), -1, 1), b.readByte(), b.readByte(), b.readByte(), b.readByte(), b.readByte());

		// Chest states outside CHEST_NONE to CHEST_TOO_BIG are clamped to the nearest end, so a 9
		// reads as CHEST_TOO_BIG.
		byte gState = clampB(b.readByte(), CHEST_NONE, CHEST_TOO_BIG);
		String gLine = b.readUtf(CHEST_LINE_MAX);
		long gPos = b.readLong();
		byte aState = clampB(b.readByte(), CHEST_NONE, CHEST_TOO_BIG);
		String aLine = b.readUtf(CHEST_LINE_MAX);
		long aPos = b.readLong();
		int food = b.readVarInt();
		short need = b.readShort();
		short days = b.readShort();
		byte variety = b.readByte();
		int nf = count(b, FOODS_MAX, "foods");
		List<FoodLine> foods = new ArrayList<>(nf);
		// Each FoodLine's four reads run in argument order: item id, count, nutrition, refused.
		for (int i = 0; i < nf; i++) foods.add(new FoodLine(b.readUtf(ITEM_MAX), b.readVarInt(), b.readByte(), b.readBoolean()));
		// ignored and refreshIn follow the food lines on the wire, so they are read here as the
		// last two arguments, once the list is complete.
		Supply s = new Supply(gState, gLine, gPos, aState, aLine, aPos, food, need, days, variety,
				List.copyOf(foods), b.readVarInt(), b.readShort());

		Gear g = new Gear(b.readShort(), b.readShort(), b.readShort(), b.readShort(),
				b.readShort(), b.readShort(), b.readShort(), b.readByte(), b.readByte());

		// Pattern and helmet keep 2 bits and the two colours 4 bits, so a bg of 18 arrives as 2.
		Uniform u = new Uniform((byte) (b.readUnsignedByte() & 3), (byte) (b.readUnsignedByte() & 3),
				b.readBoolean(), (byte) (b.readUnsignedByte() & 15), (byte) (b.readUnsignedByte() & 15));

		int ns = count(b, SOLDIERS_MAX, "soldiers");
		List<SoldierRow> rows = new ArrayList<>(ns);
		for (int i = 0; i < ns; i++) {
			byte fig = b.readByte();
			String n = b.readUtf(NAME_MAX);
			// The unsigned trade code is handed to TownFigure.metierOrDefault, whose result is
			// stored.
			byte trade = TownFigure.metierOrDefault(b.readUnsignedByte());
			byte grade = (byte) (b.readUnsignedByte() & 7);   // 3 bits de grade
			short pts = b.readShort(), next = b.readShort();
			byte gear = (byte) (b.readUnsignedByte() & 31);   // 5 bits d'équipement
			// A state above ON_LEAVE (3) becomes 0.
			int st = b.readUnsignedByte();
			// days, seed and skin are read inside the call, after state, matching their order in
			// write.
			rows.add(new SoldierRow(fig, n, trade, grade, pts, next, gear,
					(byte) (st <= BourgGarrisonPacket.ON_LEAVE ? st : 0),
					b.readShort(), b.readInt(), (short) (b.readShort() & 0x3FF)));
		}

		short vigor = b.readShort();
		int nv = count(b, VIGOR_MAX, "vigor");
		List<BourgRivalryPacket.VigorLine> vg = new ArrayList<>(nv);
		// Label, points and tip are read in that order, mirroring write.
		for (int i = 0; i < nv; i++) vg.add(new BourgRivalryPacket.VigorLine(b.readUtf(NAME_MAX), b.readShort(), b.readUtf(LINE_MAX)));

		// notice is read last, after the vigor lines, and each list is wrapped by List.copyOf,
		// which makes it unmodifiable.
		return new BourgGarrisonPagePacket(id, enabled, name, cry, t, s, g, u,
				List.copyOf(rows), vigor, List.copyOf(vg), b.readUtf(LINE_MAX));
	}

	// ===== Valeurs par défaut des parties absentes =====
	private static final Troop EMPTY_TROOP = new Troop((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, "",
			(byte) 0, (byte) 0, false, false, ORDER_PATROL, (byte) 60, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
	private static final Supply EMPTY_SUPPLY = new Supply(CHEST_NONE, "", 0L, CHEST_NONE, "", 0L, 0, (short) 0,
			(short) 0, (byte) 0, List.of(), 0, (short) 0);
	private static final Gear EMPTY_GEAR = new Gear((short) 0, (short) 0, (short) 0, (short) 0,
			(short) 0, (short) 0, (short) 0, (byte) 0, (byte) 0);
	/**
	 * The cape is true here, while every other field of the absent-part defaults is zero, empty or
	 * false apart from moral 60 in EMPTY_TROOP.
	 */
	private static final Uniform EMPTY_UNIFORM = new Uniform((byte) 0, (byte) 0, true, (byte) 0, (byte) 0);

	/**
	 * No player check applies: the decoded page is queued for the main thread and given to
	 * TownGarrisonReceiver.onPage.
	 */
	public static void handle(BourgGarrisonPagePacket msg, IPayloadContext ctx) {
		ctx.enqueueWork(() -> TownGarrisonReceiver.get().onPage(msg));
	}
}
