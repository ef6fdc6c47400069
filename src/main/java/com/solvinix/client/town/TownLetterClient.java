package com.solvinix.client.town;

import com.solvinix.network.town.BourgLetterActionPacket;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of town letters: letter actions, figure marks per bourg and letter slot decoration.
 * A letter is an ordinary paper whose custom data holds a {@code ranks_letter} compound.
 */
public final class TownLetterClient {
	private TownLetterClient() {
	}

	/** Actions of the letter packet. */
	static final int TAKE = 0;
	static final int DELIVER = 1;
	static final int OPEN_BOARD = 2;
	static final int BOARD_TAKE = 3;
	static final int RUMOR_TAKE = 4;

	/** Marks of a figure. */
	static final byte NONE = 0;
	/** The figure offers a letter to take. */
	static final byte OFFER = 1;
	/** The figure is the recipient of a letter to deliver. */
	static final byte RECIPIENT = 2;

	/** Sends a letter action for a figure; nothing is sent without a connection. */
	static void send(int bourgId, int figId, int action, int arg, double fx, double fz) {
		if (Minecraft.getInstance().getConnection() == null) return;
		PacketDistributor.sendToServer(new BourgLetterActionPacket(bourgId, (byte) figId, (byte) action,
				arg, fx, fz));
	}

	/** Custom data key of a letter paper; absence = ordinary paper. */
	public static final String KEY = "ranks_letter";
	/**
	 * When a new bourg would make 33 entries, all marks are dropped, not only the oldest.
	 */
	private static final int MAX_BOURGS = 32; // above, all marks are flushed

	/**
	 * Per bourg id, an array of 128 marks indexed by figure id.
	 */
	private static final Map<Integer, byte[]> MARKS = new HashMap<>();

	/** Set the marks of a bourg; {@code n <= 0} removes them. */
	static void setMarks(int bourgId, byte[] figIds, byte[] kinds, int n) {
		if (n <= 0) {
			MARKS.remove(bourgId);
			return;
		}
		byte[] m = MARKS.get(bourgId);
		if (m == null) {
			// The flush only happens when a bourg not yet present is added.
			if (MARKS.size() >= MAX_BOURGS) MARKS.clear();
			m = new byte[128];
			MARKS.put(bourgId, m);
		} else {
			// Reused array is emptied so marks from the previous update do not linger.
			Arrays.fill(m, NONE);
		}
		for (int i = 0; i < n; i++) {
			// Ids and kinds are read unsigned. Ids from 128 to 255 and kinds above 1 are skipped,
			// and both arrays must hold at least n entries.
			int id = figIds[i] & 0xff;
			int kind = kinds[i] & 0xff;
			if (id >= m.length || kind > 1) continue; // unknown kind or id out of range
			m[id] = (byte) (kind + 1); // 1=OFFER, 2=RECIPIENT (NONE stays 0)
		}
	}

	/** Mark of this figure (OFFER/RECIPIENT) or NONE. */
	static byte markOf(TownClient.Fig f) {
		byte[] m = MARKS.get(f.bourg.id);
		// Negative or out-of-range ids yield NONE.
		return m != null && f.id >= 0 && f.id < m.length ? m[f.id] : NONE;
	}

	/** True if any bourg has marks. */
	static boolean anyMarks() {
		return !MARKS.isEmpty();
	}

	/** Removes the marks of a bourg; {@code bourgId < 0} empties everything. */
	static void forget(int bourgId) {
		if (bourgId < 0) MARKS.clear();
		else MARKS.remove(bourgId);
	}

	static void clear() {
		MARKS.clear();
	}

	/** Letter tag of the stack (paper bearing the key), or null if ordinary paper / empty. */
	static CompoundTag letterTag(ItemStack s) {
		// Only paper can be a letter; any other item returns null even with the key.
		if (s == null || s.isEmpty() || !s.is(Items.PAPER)) return null;
		CustomData data = s.get(DataComponents.CUSTOM_DATA);
		if (data == null || !data.contains(KEY)) return null;
		CompoundTag root = data.getUnsafe();
		// A key present with a non-compound value is treated as ordinary paper.
		return root.contains(KEY, Tag.TAG_COMPOUND) ? root.getCompound(KEY) : null;
	}

	/** True if this stack is a letter. */
	public static boolean isLetter(ItemStack s) {
		return letterTag(s) != null;
	}

	// Seal colors, picked by a hash of the destination bourg.
	private static final int[] WAX = {0xB8302A, 0x2E7A3A, 0x2A5DB0, 0x7A3AA8, 0xC07A1E,
			0x1E8A8A, 0x8A1E4E, 0x5A4A2A};

	/**
	 * Draws a small wax seal over a letter slot (no-op if not a letter): grey when crumpled,
	 * otherwise the stored seal color, or a color hashed from the destination bourg.
	 *
	 * @return always false
	 */
	public static boolean decorate(GuiGraphics g, Font font, ItemStack s, int x, int y) {
		CompoundTag tag = letterTag(s);
		if (tag == null) return false;
		boolean crumpled = tag.getBoolean("crumpled");
		int rgb;
		if (crumpled) rgb = 0x8A8478;
		else if (tag.contains("seal", Tag.TAG_ANY_NUMERIC)) rgb = tag.getInt("seal") & 0xffffff;
		else {
			// No stored seal: hash of the destination bourg.
			int slot = Math.floorMod(TownIds.mix(tag.getInt("toBourg") * 31 + 7), WAX.length);
			rgb = WAX[slot];
		}
		// Mini-seal bottom-left, drawn above the item.
		int argb = 0xff000000 | rgb;
		int dark = 0xff000000 | TownOutfit.dark(rgb, 0.62f);
		int hi = 0xff000000 | TownOutfit.light(rgb, 0.35f);
		// Offset 8 puts the seal in the lower half of the 16-pixel slot.
		int sx = x + 1, sy = y + 8;
		g.pose().pushPose();
		// Raising z by 200 draws the seal in front of the item icon.
		g.pose().translate(0f, 0f, 200f);
		// The two crossing rectangles form a 7x7 outline with cut corners.
		g.fill(sx + 1, sy, sx + 6, sy + 7, dark);
		g.fill(sx, sy + 1, sx + 7, sy + 6, dark);
		g.fill(sx + 1, sy + 1, sx + 6, sy + 6, argb); // body of the seal
		g.fill(sx + 2, sy + 2, sx + 3, sy + 3, hi);   // glossy reflection
		g.fill(sx + 3, sy + 3, sx + 4, sy + 4, dark); // small imprint
		g.pose().popPose();
		return false;
	}
}
