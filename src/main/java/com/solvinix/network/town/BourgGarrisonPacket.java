/*
 * Sends a bourg's garrison summary to the client: flags, uniform pattern and helmet, a position, a
 * name, a battle-cry index and up to 40 soldiers. skin() packs each soldier's look into 10 bits,
 * and gradeOf, torsoOf, helmOf and patternOf unpack it. write refuses lists over MAX. read masks
 * or resets each small field into its range and skips soldiers whose figure id is 100 or more.
 * handle passes the decoded record to TownGarrisonReceiver on the main thread.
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
 * La garnison d'un bourg.
 *
 * <pre>
 * b  bourgId : int
 *    flags   : byte   bit0 = levée, bit1 = capes autorisées
 *    pattern : byte   0-3
 *    helmet  : byte   0-3
 *    gx/gy/gz: short  position (NO_POS si absente)
 *    name    : String ≤24
 *    cry     : byte   0-11
 *    n       : ubyte  ≤40
 *    n ×  figId : ubyte · skin : short · gear : byte · state : byte · post : byte
 * </pre>
 *
 * Le skin tient en 10 bits — grade (3) · torse (3) · casque (2) · motif (2).
 */
public record BourgGarrisonPacket(
		int bourgId, byte flags, byte pattern, byte helmet,
		short gx, short gy, short gz,
		String name, byte cry, List<Soldier> soldiers) implements CustomPacketPayload {

	/**
	 * Upper bound on soldiers, checked by both write and read; the count goes out as a single
	 * byte.
	 */
	public static final int MAX = 40;
	public static final int NAME_MAX = 24;
	/**
	 * Sentinel written into gx, gy and gz when there is no position.
	 */
	public static final short NO_POS = Short.MIN_VALUE;

	/**
	 * Bit values of flags; read keeps only these two bits by masking with 3.
	 */
	public static final byte F_RAISED = 1;
	public static final byte F_CAPES = 1 << 1;
	/**
	 * Equals the 53 used by keyBits: the 10 skin bits then fill bits 53 to 62, so the sign bit of
	 * the long stays clear.
	 */
	public static final int SKIN_SHIFT = 53;

	// ===== Grades (bits 0-2 du skin) =====
	public static final int GRADE_NONE = 0;
	/**
	 * Codes 0 to 7 use all eight values of the three grade bits, so gradeOf always returns one of
	 * these constants.
	 */
	public static final int GRADE_RECRUIT = 1;
	public static final int GRADE_SOLDIER = 2;
	public static final int GRADE_VETERAN = 3;
	public static final int GRADE_SERGEANT = 4;
	public static final int GRADE_CAPTAIN = 5;
	public static final int GRADE_SERGEANT_CAPE = 6;
	public static final int GRADE_CAPTAIN_CAPE = 7;
	// ===== Torses (bits 3-5) =====
	public static final int TORSO_GAMBESON = 0;
	/**
	 * Torsos take codes 0 to 6, so torsoOf can return 7, which no constant here names.
	 */
	public static final int TORSO_LEATHER = 1;
	public static final int TORSO_MAIL = 2;
	public static final int TORSO_IRON = 3;
	public static final int TORSO_GOLD = 4;
	public static final int TORSO_DIAMOND = 5;
	public static final int TORSO_NETHERITE = 6;
	// ===== Casques (bits 6-7) =====
	public static final int HELM_NONE = 0;
	public static final int HELM_CHAPEL = 1;
	public static final int HELM_NASAL = 2;
	public static final int HELM_CAMAIL = 3;

	// ===== Octet d'équipement =====
	// Armes : 3 bits (0-2)
	public static final int W_SPEAR = 0, W_SWORD = 1, W_AXE = 2, W_BOW = 3,
			W_CROSSBOW = 4, W_TRIDENT = 5, W_MACE = 6;
	// Bouclier : bit 3. Carquois : bit 4.
	public static final int G_SHIELD = 1 << 3;
	/**
	 * The weapon code in bits 0-2 plus these two bits make five bits; read keeps gear & 0x1F,
	 * dropping bits 5 to 7.
	 */
	public static final int G_QUIVER = 1 << 4;

	// ===== État général =====
	public static final byte FED = 0, SATED = 1, HUNGRY = 2, ON_LEAVE = 3;
	// ===== Poste (0 = aucun) =====
	public static final byte POST_NONE = 0, POST_STANDARD = 1, POST_DRUM = 2,
			POST_INSTRUCTOR = 3, POST_STEWARD = 4;

	/** Un homme de la garnison. */
	public record Soldier(byte figId, short skin, byte gear, byte state, byte post) {}

	/** Les douze cris ; {bourg} y est remplacé par le nom du bourg. */
	public static final String[] CRIES = {
			"Pour {bourg} !",        // 0
			"Tenez bon !",           // 1
			"En avant !",            // 2
			"Honneur et soupe !",    // 3
			"Ni peur ni faim !",     // 4
			"A nous la place !",     // 5
			"Garde a vous !",        // 6
			"Fideles au poste !",    // 7
			"Par la banniere !",     // 8
			"Toujours debout !",     // 9
			"Haut les coeurs !",     // 10
			"Personne ne passe !",   // 11
	};

	/** Grade (bits 0-2) · torse (3-5) · casque (6-7) · motif (8-9). */
	public static short skin(int grade, int torso, int helm, int pattern) {
		// Each part is masked to its width before shifting, so out-of-range input wraps instead of
		// spilling into the next field. For example, skin(3, 2, 1, 2) gives 3 + 16 + 64 + 512 =
		// 595, and a torso of 9 is stored as 1. The largest result, 1023, fits a positive short.
		return (short) ((grade & 7) | ((torso & 7) << 3) | ((helm & 3) << 6) | ((pattern & 3) << 8));
	}

	/**
	 * These are the inverse of skin(). For 595, gradeOf gives 595 & 7 = 3, torsoOf gives 74 & 7 =
	 * 2, helmOf gives 9 & 3 = 1, and patternOf gives 2.
	 */
	public static int gradeOf(int skin) { return skin & 7; }
	public static int torsoOf(int skin) { return (skin >>> 3) & 7; }
	public static int helmOf(int skin) { return (skin >>> 6) & 3; }
	public static int patternOf(int skin) { return (skin >>> 8) & 3; }
	/** Les 10 bits du skin, décalés de 53 bits dans un long. */
	public static long keyBits(int skin) { return ((long) (skin & 0x3FF)) << 53; }

	public static String cry(int index, String bourg) {
		// An index outside CRIES yields an empty string rather than an exception.
		if (index < 0 || index >= CRIES.length) return "";
		// A null or empty bourg name is replaced, so cry(0, null) gives "Pour le village !".
		return CRIES[index].replace("{bourg}", bourg == null || bourg.isEmpty() ? "le village" : bourg);
	}

	public @Override Type<? extends CustomPacketPayload> type() { return TYPE; }

	public static final CustomPacketPayload.Type<BourgGarrisonPacket> TYPE =
			new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "bourg_garrison"));

	public static final StreamCodec<RegistryFriendlyByteBuf, BourgGarrisonPacket> STREAM_CODEC =
			StreamCodec.of((buf, v) -> write(buf, v), buf -> read(buf));

	public static void handle(BourgGarrisonPacket msg, IPayloadContext ctx) {
		// No player is involved here: the decoded record is queued for the main thread and handed
		// to TownGarrisonReceiver.onGarrison.
		ctx.enqueueWork(() -> TownGarrisonReceiver.get().onGarrison(msg));
	}

	private static void write(RegistryFriendlyByteBuf buf, BourgGarrisonPacket v) {
		buf.writeInt(v.bourgId());
		buf.writeByte(v.flags());
		buf.writeByte(v.pattern());
		buf.writeByte(v.helmet());
		buf.writeShort(v.gx()); buf.writeShort(v.gy()); buf.writeShort(v.gz());
		buf.writeUtf(TownFigure.clip(v.name(), NAME_MAX), NAME_MAX);
		buf.writeByte(v.cry());
		// A null soldier list is sent as zero soldiers.
		List<Soldier> list = v.soldiers() == null ? List.of() : v.soldiers();
		// Exceeding MAX throws after the header fields are already in the buffer.
		if (list.size() > MAX) throw new IllegalArgumentException("Garrison list of " + list.size() + " (max " + MAX + ")");
		buf.writeByte(list.size());
		for (Soldier s : list) {
			buf.writeByte(s.figId());
			buf.writeShort(s.skin());
			buf.writeByte(s.gear());
			buf.writeByte(s.state());
			buf.writeByte(s.post());
		}
	}

	private static BourgGarrisonPacket read(FriendlyByteBuf buf) {
		int id = buf.readInt();
		// The masks drop any bits beyond the two flags and keep pattern and helmet in 0-3.
		byte flags = (byte) (buf.readByte() & 3);
		byte pattern = (byte) (buf.readUnsignedByte() & 3);
		byte helmet = (byte) (buf.readUnsignedByte() & 3);
		short gx = buf.readShort(), gy = buf.readShort(), gz = buf.readShort();
		String name = buf.readUtf(NAME_MAX);
		int cry = buf.readUnsignedByte();
		// readUnsignedByte keeps cry non-negative, and an index of 12 or more falls back to cry 0.
		byte cryByte = (byte) (cry < CRIES.length ? cry : 0);
		int n = buf.readUnsignedByte();
		// This is checked before the list is allocated; readUnsignedByte already caps n at 255.
		if (n > MAX) throw new IllegalArgumentException("Too many soldiers: " + n);
		List<Soldier> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			int fig = buf.readUnsignedByte();
			// Only the 10 skin bits are kept, so the decoders above always see a value in 0-1023.
			short skin = (short) (buf.readShort() & 0x3FF);
			int gear = buf.readUnsignedByte();
			int state = buf.readUnsignedByte();
			int post = buf.readUnsignedByte();
			// A soldier with figure id 100 or more is skipped. Its six bytes were still read
			// above, so the following entries stay aligned.
			if (fig < 100) {
				// une arme inconnue retombe sur la lance (0)
				if ((gear & 0x7) > W_MACE) gear &= ~0x7;
				// gear keeps five bits, a state above ON_LEAVE becomes FED (0), and a post above
				// POST_STEWARD becomes POST_NONE (0).
				out.add(new Soldier((byte) fig, skin, (byte) (gear & 0x1F),
						(byte) (state <= ON_LEAVE ? state : 0), (byte) (post <= POST_STEWARD ? post : 0)));
			}
		}
		// List.copyOf returns an unmodifiable list, so the decoded soldiers cannot be changed
		// afterwards.
		return new BourgGarrisonPacket(id, flags, pattern, helmet, gx, gy, gz, name, cryByte, List.copyOf(out));
	}
}
