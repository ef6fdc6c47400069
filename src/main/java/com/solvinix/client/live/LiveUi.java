package com.solvinix.client.live;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvinix.client.Hud;
import com.solvinix.client.Ui;
import com.solvinix.client.WarpImages;
import com.solvinix.client.chat.ChatHeads;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Toolkit du mode live : lecture null-safe du JSON serveur, faces de joueur
 * depuis un UUID textuel, icones d'items depuis un id, et les helpers
 * visuels communs.
 */
public final class LiveUi {

	private LiveUi() {
	}

	/**
	 * Shared fallback returned by a() for every missing array, so callers must only read it and
	 * never add to it.
	 */
	static final JsonArray EMPTY = new JsonArray();

	/**
	 * Never returns null: a null object, a missing key, or a JSON array, object or null value all
	 * give "".
	 */
	public static String s(JsonObject o, String key) {
		if (o == null) return "";
		JsonElement e = o.get(key);
		return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
	}

	public static int i(JsonObject o, String key) {
		// Narrows the long with a plain cast, so values outside the int range wrap instead of
		// clamping.
		return (int) l(o, key);
	}

	/**
	 * A missing key, a non-primitive value or a string that does not parse as a number all give 0.
	 */
	public static long l(JsonObject o, String key) {
		if (o == null) return 0;
		JsonElement e = o.get(key);
		try {
			return e != null && e.isJsonPrimitive() ? e.getAsLong() : 0;
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	static double d(JsonObject o, String key) {
		if (o == null) return 0;
		JsonElement e = o.get(key);
		try {
			return e != null && e.isJsonPrimitive() ? e.getAsDouble() : 0;
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/**
	 * A missing key, a non-primitive value or a number all give false.
	 */
	public static boolean b(JsonObject o, String key) {
		if (o == null) return false;
		JsonElement e = o.get(key);
		return e != null && e.isJsonPrimitive() && e.getAsBoolean();
	}

	public static JsonArray a(JsonObject o, String key) {
		if (o == null) return EMPTY;
		JsonElement e = o.get(key);
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : EMPTY;
	}

	/**
	 * Unlike a(), this returns null when absent, but every reader here accepts a null object.
	 */
	public static JsonObject o(JsonObject o, String key) {
		if (o == null) return null;
		JsonElement e = o.get(key);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
	}

	/**
	 * An out-of-range index or a non-object element gives null; the array itself must not be null.
	 */
	public static JsonObject at(JsonArray a, int i) {
		JsonElement e = i >= 0 && i < a.size() ? a.get(i) : null;
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
	}

	/** Duree compacte : m:ss. */
	static String mmss(long seconds) {
		seconds = Math.max(0, seconds);
		// For example, 125 s gives "2:05" and a negative value gives "0:00".
		return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
	}

	/** "il y a 12 min" a partir d'un nombre de secondes. */
	static String ago(long seconds) {
		seconds = Math.max(0, seconds);
		if (seconds < 60) return "il y a " + seconds + " s";
		if (seconds < 3600) return "il y a " + seconds / 60 + " min";
		// For example, 3725 s gives "il y a 1 h 02", with minutes padded to two digits.
		return "il y a " + seconds / 3600 + " h " + (seconds % 3600 / 60 < 10 ? "0" : "") + (seconds % 3600 / 60);
	}

	/** Duree longue : "1 h 20", "42 min", "30 s". */
	static String duration(long seconds) {
		seconds = Math.max(0, seconds);
		if (seconds < 60) return seconds + " s";
		if (seconds < 3600) return (seconds / 60) + " min";
		return (seconds / 3600) + " h " + (seconds % 3600 / 60 < 10 ? "0" : "") + (seconds % 3600 / 60);
	}

	/** Direction cardinale a partir d'un yaw en degres (Minecraft : 0 = sud). */
	static String yawDir(double yaw) {
		// Rounds to the nearest 45° step, and floorMod wraps negative yaws. For example, yaw -90
		// gives step -2, then 6, which is "E". The DIRS order must follow these steps from south.
		return DIRS[Math.floorMod(Math.round((float) (yaw / 45.0)), 8)];
	}

	private static final String[] DIRS = {"S", "SO", "O", "NO", "N", "NE", "E", "SE"};

	// --- Visages de joueur ---------------------------------------------------

	private static final Map<String, UUID> UUIDS = new HashMap<>();
	private static final Map<String, ItemStack> ICONS = new HashMap<>();

	/**
	 * Failed parses are cached as null, and containsKey tells them apart from unseen ids. Past 512
	 * entries the whole cache is dropped.
	 */
	static UUID uuid(String id) {
		if (id == null || id.isEmpty()) return null;
		UUID u = UUIDS.get(id);
		if (u == null && !UUIDS.containsKey(id)) {
			if (UUIDS.size() > 512) UUIDS.clear();
			try {
				u = UUID.fromString(id);
			} catch (IllegalArgumentException e) {
				u = null;
			}
			UUIDS.put(id, u);
		}
		return u;
	}

	/** Item du registre pour cet id, boussole en repli. */
	static ItemStack icon(String id) {
		// A null or unknown id is cached with the compass too, so the fallback is not rebuilt each
		// frame. Past 128 entries the cache is cleared.
		ItemStack st = ICONS.get(id);
		if (st == null) {
			if (ICONS.size() > 128) ICONS.clear();
			ResourceLocation rl = id == null
					? null : ResourceLocation.tryParse(id);
			st = rl != null && BuiltInRegistries.ITEM.containsKey(rl)
					? new ItemStack(BuiltInRegistries.ITEM.get(rl))
					: new ItemStack(Items.COMPASS);
			ICONS.put(id, st);
		}
		return st;
	}

	/** Face d'un joueur depuis son UUID textuel, carre gris sinon. */
	static void head(GuiGraphics g, String uuid, int x, int y, int size) {
		UUID u = uuid(uuid);
		if (u != null) PlayerFaceRenderer.draw(g, ChatHeads.skin(u), x, y, size);
		else g.fill(x, y, x + size, y + size, 0xFF5A4A3A);
	}

	// --- Photos de warp ------------------------------------------------------

	private static final Set<String> PHOTO_ASKED = new HashSet<>();

	/** La photo d'un warp (demandee une seule fois au serveur). */
	static ResourceLocation photo(String warpId) {
		UUID u = uuid(warpId);
		if (u == null) return null;
		// add() is true only the first time, so each warp id is requested at most once. The set is
		// never cleared.
		if (PHOTO_ASKED.add(warpId)) EventLiveClient.requestPhoto(warpId);
		return WarpImages.get(u);
	}

	/** Photo recue du serveur : transmise a WarpImages. */
	static void photoTaken(String warpId, byte[] png) {
		UUID u = uuid(warpId);
		if (u == null) return;
		WarpImages.receive(u, png);
		// Marks the id as asked, so a photo pushed unasked does not trigger a request later.
		PHOTO_ASKED.add(warpId);
	}

	/** Dessine un cadre et la photo du warp si elle est disponible ; renvoie false sinon. */
	static boolean drawPhoto(GuiGraphics g, String warpId, int x, int y, int w, int h) {
		ResourceLocation tex = photo(warpId);
		Hud.theme().slot(g, x, y, w, h);
		if (tex == null) return false;
		// Samples the whole 768×432 texture and scales it into the frame, inside its 1 px border.
		g.blit(tex, x + 1, y + 1, w - 2, h - 2, 0, 0, 768, 432, 768, 432);
		return true;
	}

	/**
	 * Ligne de selecteur a options (segmented) : la case choisie est enfoncee,
	 * les autres cliquables. Renvoie le x de fin.
	 */
	static int options(GuiGraphics g, Font font, Hits hits, int x, int y,
					   String[] labels, int selected, boolean enabled, int action, String[] args,
					   int mx, int my) {
		for (int k = 0; k < labels.length; k++) {
			int w = font.width(labels[k]) + 10;
			if (k == selected) {
				Ui.buttonPressed(g, font, x, y, w, 13, labels[k]);
			} else {
				Ui.button(g, font, x, y, w, 13, labels[k],
						enabled ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED, mx, my);
				// The selected option registers no hit, so clicking it sends nothing. args is
				// indexed in parallel with labels.
				if (enabled) hits.add(x, y, x + w, y + 13, action, args[k]);
			}
			x += w + 3;
		}
		return x;
	}

	/** Bouton avec zone cliquable pre-enregistree. Renvoie sa largeur. */
	static int button(GuiGraphics g, Font font, Hits hits, int x, int y, int w, int h,
					  String label, Ui.Kind kind, int action, String arg, int mx, int my) {
		Ui.button(g, font, x, y, w, h, label, kind, mx, my);
		// Disabled buttons are drawn but get no click zone.
		if (kind != Ui.Kind.DISABLED) hits.add(x, y, x + w, y + h, action, arg);
		return w;
	}

	/** Largeur d'un bouton-label (texte + marges). */
	static int bw(Font font, String label) {
		return font.width(label) + 12;
	}

	/** Stepper "- valeur +" generique. Renvoie le x de fin. */
	static int stepper(GuiGraphics g, Font font, Hits hits, int x, int y,
					   String value, int valueW, boolean enabled, int minus, int plus, int mx, int my) {
		Ui.button(g, font, x, y, 11, 13, "-", enabled ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED, mx, my);
		if (enabled) hits.add(x, y, x + 11, y + 13, minus, null);
		Hud.theme().valueBox(g, font, x + 13, y, valueW, 13, value);
		// Layout: 11 px "-" button, 2 px gap, value box, 2 px gap, then "+" at x + 15 + valueW.
		int px = x + 15 + valueW;
		Ui.button(g, font, px, y, 11, 13, "+", enabled ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED, mx, my);
		if (enabled) hits.add(px, y, px + 11, y + 13, plus, null);
		return px + 13;
	}

	// Palette partagee.
	static final int GREEN = 0xFF6FE36F;
	static final int AMBER = 0xFFE0A845;
	static final int RED = 0xFFE36F6F;
	static final int BLUE = 0xFF6FB8E3;
	static final int ORANGE = 0xFFFF9A3C;
}
