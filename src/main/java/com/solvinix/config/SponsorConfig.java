/*
 * Keeps the shop file's parrainage rules as one Settings snapshot that settings() and enabled()
 * read. load reads the JSON file and, when the block's version is below VERSION, backs the file
 * up, fills missing keys with defaults and rewrites the whole file. It then builds a new snapshot
 * with parse, which clamps each number to a fixed range. If anything fails, the previous snapshot
 * stays in place.
 */
package com.solvinix.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.economy.SponsorEngine;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Owns the {@code "parrainage"} block of the shop file: the Patron-to-Mecene
 * exchange rate, its caps and the choosing window.
 */
public final class SponsorConfig {

	/**
	 * A stored version below this, or no version at all (read as 0), triggers the backup, the
	 * upgrade and the rewrite of the file.
	 */
	static final int VERSION = 1;

	/** Root key of the block in the shop file. */
	public static final String ROOT_KEY = "parrainage";

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	/**
	 * Volatile, so a reload swaps in a whole new snapshot that other threads see at once; it holds
	 * the defaults until a load succeeds.
	 */
	private static volatile SponsorEngine.Settings settings = SponsorEngine.Settings.defaults();

	private SponsorConfig() {}

	public static SponsorEngine.Settings settings() { return settings; }

	public static boolean enabled() { return settings.enabled(); }

	/** Reads (and on first encounter writes back) the parrainage block. Never throws. */
	static void load(Path f) {
		try {
			// A missing file leaves the current settings untouched, and no file is created.
			if (!Files.exists(f)) return;
			JsonObject root = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
			// A missing block, or one that is not an object, counts as empty, so the upgrade fills
			// every key with its default.
			JsonObject o = root.has(ROOT_KEY) && root.get(ROOT_KEY).isJsonObject()
					? root.getAsJsonObject(ROOT_KEY) : new JsonObject();
			// A version that cannot be read as an int also counts as 0 and reruns the upgrade,
			// which only adds missing keys.
			int version = o.has("version") ? safeInt(o.get("version"), 0) : 0;
			if (version < VERSION) {
				backup(f, version);
				upgrade(o);
				// The block is attached to the root before writing, so a block created from
				// nothing is saved too.
				root.add(ROOT_KEY, o);
				Files.writeString(f, GSON.toJson(root));
				Ranks.LOGGER.info("Parrainage VIP: rules {} in {} (v{})",
						version == 0 ? "added" : "upgraded", f.getFileName(), VERSION);
			}
			// Parsing runs after the upgrade, so on a first load it reads the same defaults that
			// were just written to the file.
			settings = parse(o);
			SponsorEngine.Settings s = settings;
			Ranks.LOGGER.info("Parrainage VIP: {}, {} day(s) of Mecene per 30 days of Patron, cap {} days, in-game choice {} day(s), unknown name kept {} day(s), sponsor kept on renewal {}",
					s.enabled() ? "ON" : "OFF", s.daysPerMonth(), s.maxDays(), s.windowDays(),
					s.unknownNameDays(), s.keepOnRenewal() ? "yes" : "no");
		} catch (Exception e) {
			Ranks.LOGGER.error("Failed to read the parrainage rules of {}, keeping the previous ones", f, e);
		}
	}

	static SponsorEngine.Settings parse(JsonObject o) {
		SponsorEngine.Settings d = SponsorEngine.Settings.defaults();
		// Missing or unreadable values take the default before clamping; for example, daysPerMonth
		// 0 becomes 1 and 500 becomes 365.
		return new SponsorEngine.Settings(
				bool(o, "enabled", d.enabled()),
				clamp(safeInt(o.get("daysPerMonth"), d.daysPerMonth()), 1, 365),
				clamp(safeInt(o.get("maxDays"), d.maxDays()), 1, 3650),
				clamp(safeInt(o.get("choiceWindowDays"), d.windowDays()), 1, 90),
				clamp(safeInt(o.get("unknownNameDays"), d.unknownNameDays()), 1, 365),
				bool(o, "keepSponsorOnRenewal", d.keepOnRenewal()));
	}

	/** Copies the file once, before the block is added or upgraded. */
	private static void backup(Path f, int version) {
		try {
			// For a block with no version, shop.json is copied to shop.json.parrainage-v0.bak; an
			// existing backup is never overwritten.
			Path bak = f.resolveSibling(f.getFileName() + ".parrainage-v" + version + ".bak");
			if (!Files.exists(bak)) Files.copy(f, bak);
			Ranks.LOGGER.info("Parrainage VIP: shop file backed up to {} before the v{} rules", bak.getFileName(), VERSION);
		} catch (Exception e) {
			Ranks.LOGGER.warn("Parrainage VIP: no backup of {} before the upgrade ({})", f.getFileName(), e.toString());
		}
	}

	/** Fills gaps with the defaults; existing settings are never touched. */
	private static void upgrade(JsonObject o) {
		SponsorEngine.Settings d = SponsorEngine.Settings.defaults();
		if (!o.has("enabled")) o.addProperty("enabled", d.enabled());
		if (!o.has("daysPerMonth")) o.addProperty("daysPerMonth", d.daysPerMonth());
		if (!o.has("maxDays")) o.addProperty("maxDays", d.maxDays());
		if (!o.has("choiceWindowDays")) o.addProperty("choiceWindowDays", d.windowDays());
		if (!o.has("unknownNameDays")) o.addProperty("unknownNameDays", d.unknownNameDays());
		if (!o.has("keepSponsorOnRenewal")) o.addProperty("keepSponsorOnRenewal", d.keepOnRenewal());
		// The help text and the version are rewritten on each upgrade, unlike the settings above.
		o.addProperty("_aide", "Parrainage VIP : l'acheteur d'un grade Patron nomme un parrain qui recoit le grade Mecene (daysPerMonth jours par 30 jours de Patron). Commande console de la boutique : 'rank admin parrain livrer <acheteur> <jours> <transaction> <parrain>' (parrain vide ou '-' = l'acheteur choisit en jeu avec /rank vip parrain <pseudo> pendant choiceWindowDays jours). Un parrain qui a deja un grade achete n'est jamais declasse : ses jours de Mecene attendent en reserve. maxDays = plafond du cumul (en cours + reserve). Pseudo jamais venu : en attente unknownNameDays jours. keepSponsorOnRenewal : un renouvellement sans pseudo garde le parrain precedent. Journal : world/ranks/parrainage_ledger.jsonl.");
		o.addProperty("version", VERSION);
	}

	private static boolean bool(JsonObject o, String k, boolean def) {
		// A value that Gson cannot read as a boolean, such as an object or an array, yields the
		// default.
		try { return o.has(k) ? o.get(k).getAsBoolean() : def; } catch (Exception e) { return def; }
	}

	private static int safeInt(JsonElement e, int def) {
		try { return e == null || e.isJsonNull() ? def : e.getAsInt(); } catch (Exception ex) { return def; }
	}

	/**
	 * For example, clamp(5000, 1, 3650) returns 3650 and clamp(-2, 1, 90) returns 1.
	 */
	private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
}
