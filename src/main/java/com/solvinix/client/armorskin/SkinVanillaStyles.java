package com.solvinix.client.armorskin;

import com.solvinix.config.RanksClientConfig;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.SkinPremium;
import com.solvinix.data.SkinVariants;
import com.solvinix.data.WeaponSkins;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Habillage «jeu de base» des skins : choisit les reglages de la passe
 * ({@link SkinVanilla}) par famille de skin et l'applique aux shaders.
 *
 * <p>Activation : {@link RanksClientConfig#skinVanillaStyle()} (reglage client).
 * L'identifiant complet du skin sert de cle de cache.
 */
public final class SkinVanillaStyles {

	// Reglages par defaut et reglages des skins premium.
	static final SkinVanilla.Style DEFAULT =
			new SkinVanilla.Style(6, SkinVanilla.AVERAGE, 1.0f, true, false, 0.85f, 0.35f, 0.85f, 20);
	/**
	 * steps 0 keeps time continuous for premium skins, and they get a 12-colour palette.
	 */
	static final SkinVanilla.Style PREMIUM = new SkinVanilla.Style(12, SkinVanilla.AVERAGE, 1.0f, true, false, 1.0f, 0.6f, 0.9f, 0);

	private static final Map<String, SkinVanilla.Style> BY_FAMILY = new HashMap<>();

	private static void put(SkinVanilla.Style s, String... families) {
		// A later put for the same family replaces the earlier one.
		for (String f : families) BY_FAMILY.put(f, s);
	}

	/** Familles a traits fins : statistique LINES pour garder les lignes du motif. */
	private static void lines() {
		SkinVanilla.Style l = DEFAULT.filter(SkinVanilla.LINES).saturation(0.95f);
		put(l, "neon", "circuits", "runes", "orage", "matrix", "sonar", "etoiles_filantes", "poussiere_etoiles");
		put(l.glow(0.15f, 0.85f), "tesla", "plasma");
		put(l.zoom(1.4f), "champ_de_force");
		put(l.glow(0.2f, 0.8f), "neant");
		put(l.colors(7).saturation(0.9f), "hologramme");
		put(l.colors(8).saturation(0.9f).zoom(1.3f), "vitrail");
		put(l.colors(7).glow(0.25f, 0.9f), "galaxie");
	}

	/** Familles a grand motif : zoom pour agrandir les cellules. */
	private static void enlarged() {
		put(DEFAULT.zoom(1.8f).bevel(true), "carbone");
		put(DEFAULT.filter(SkinVanilla.LINES).zoom(1.6f).bevel(true), "ruche");
		put(DEFAULT.filter(SkinVanilla.LINES).zoom(1.6f), "ecailles");
		put(DEFAULT.zoom(1.6f), "damas", "tartan");
		put(DEFAULT.zoom(2.4f).emboss(false), "seigaiha");
		put(DEFAULT.zoom(1.8f).colors(7).bevel(true), "zellige");
		put(DEFAULT.zoom(1.5f), "filigrane", "granite", "plumes", "python");
		put(DEFAULT.zoom(1.4f), "marbre", "caustiques");
		put(DEFAULT.zoom(1.3f).colors(7), "adn");
		put(DEFAULT.bevel(true), "damier");
		put(DEFAULT.glow(0.5f, 0.9f), "magma", "flammes", "phenix");
	}

	/** Familles multicolores : palette plus large. */
	private static void colourful() {
		SkinVanilla.Style c = DEFAULT.colors(8).saturation(0.95f);
		put(c, "prisme", "arc_en_ciel", "kaleidoscope", "aurore", "gemmes", "coeurs");
	}

	/** Identifiants regroupes sous une famille commune (camos, armes). */
	private static final Map<String, String> BASE_FAMILY = new HashMap<>();
	static {
		for (String id : new String[]{"foret", "desert", "urbain", "neige"}) BASE_FAMILY.put(id, "camo");
		for (String id : new String[]{"acier", "bronze", "cristal", "ossements", "foudre", "sang", "fusion", "abysses", "spectre", "celeste"})
			BASE_FAMILY.put(id, "armes");
		// Order matters: a family set in several groups keeps the last style. Premium ids are
		// written last, so they override everything.
		lines();
		enlarged();
		colourful();
		for (ArmorSkins.Skin s : SkinPremium.skins()) BY_FAMILY.put(s.id(), PREMIUM);
	}

	/** Familles exclues de la passe ; via {@link #familyOf}, leurs variantes aussi. */
	public static final Set<String> EXCLUDED_FAMILIES = Set.of("coeurs");

	/** Identifiants exacts exclus de la passe. */
	public static final Set<String> EXCLUDED = Set.of(
	);

	private static final Map<String, SkinShader> CACHE = new ConcurrentHashMap<>();

	/** Dernier etat lu par {@link #checkToggle()}. */
	private static Boolean lastEnabled; // null = jamais lu

	private SkinVanillaStyles() {
	}

	/** Famille d'un identifiant : famille du variant, sinon famille de base, sinon l'identifiant. */
	public static String familyOf(String skinId) {
		SkinVariants.Variant v = SkinVariants.byId(skinId);
		if (v != null) return v.family();
		String f = BASE_FAMILY.get(skinId);
		return f != null ? f : skinId;
	}

	/** Famille du skin → réglages (DEFAULT si aucune entree). */
	static SkinVanilla.Style styleOf(String skinId) {
		SkinVanilla.Style s = BY_FAMILY.get(familyOf(skinId));
		return s != null ? s : DEFAULT;
	}

	/** True si la passe est active dans la configuration client. */
	public static boolean enabled() {
		return RanksClientConfig.skinVanillaStyle();
	}

	/** True si la passe s'applique à cet identifiant. */
	public static boolean treated(String skinId) {
		// Only identifiers known to WeaponSkins are treated.
		return skinId != null && enabled()
				&& !EXCLUDED.contains(skinId)
				&& WeaponSkins.byId(skinId) != null
				&& !EXCLUDED_FAMILIES.contains(familyOf(skinId));
	}

	/**
	 * Compare l'activation à la derniere lecture ; au changement, vide le cache des
	 * shaders et renvoie true.
	 */
	public static boolean checkToggle() {
		boolean now = enabled();
		// The first call only records the state and returns false.
		if (lastEnabled != null && lastEnabled != now) {
			lastEnabled = now;
			CACHE.clear();
			return true;
		}
		lastEnabled = now;
		return false;
	}

	/** Enveloppe {@code shader} dans le style du skin {@code skinId}, sans cache. */
	public static SkinShader vanilla(String skinId, SkinShader shader) {
		ArmorSkins.Skin skin = WeaponSkins.byId(skinId);
		boolean animated = skin != null && skin.animated();
		return SkinVanilla.of(shader, styleOf(skinId), animated);
	}

	/**
	 * Applique la passe au shader brut d'un identifiant complet, avec cache par
	 * identifiant ; {@link SkinPatterns#NEUTRAL} et les skins non traites sont
	 * renvoyes tels quels.
	 */
	static SkinShader apply(String skinId, SkinShader shader) {
		if (shader == SkinPatterns.NEUTRAL || !treated(skinId)) return shader;
		// Once an id is cached, a later shader argument for it is ignored until checkToggle clears
		// the cache.
		return CACHE.computeIfAbsent(skinId, id -> vanilla(id, shader));
	}
}
