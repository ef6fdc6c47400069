package com.solvinix.config;

import com.solvinix.data.StatType;
import com.solvinix.moderation.StaffRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Pure validation of a grade-editor draft: caps, id invariants, phase order,
 * orphan guards. Collects EVERY error and warning so the admin sees them all
 * at once; nothing is applied while an error remains.
 */
public final class GradeValidator {

	/** Hard caps of the editor. */
	public static final int MAX_GRADES = 64;
	public static final int NAME_MAX = 32;
	public static final int MAX_REWARDS = 8;
	public static final int CMD_MAX = 256;

	/** Per-type upper bounds of a threshold. */
	public static final long MAX_HOURS = 100_000L;
	public static final long MAX_DAYS = 36_500L;
	public static final long MAX_VALUE = 1_000_000_000_000L;

	private GradeValidator() {}

	private static final Pattern ID = Pattern.compile("[a-z0-9_]{2,32}");

	/** A draft grade carrying its ORIGINAL id (empty or {@code null} = created in
	 *  the editor). Once a grade exists, its id is immutable. */
	public record Entry(String origId, GradeDefinition def) {}

	public static final class Result {
		public final List<String> errors = new ArrayList<>();
		public final List<String> warnings = new ArrayList<>();
		/** The validated, normalised new grade list (only meaningful when {@code ok()}). */
		public final List<GradeDefinition> grades = new ArrayList<>();
		/** For each OLD index, its new index ({@code -1} = deleted). Valid when ok(). */
		public int[] oldToNew = new int[0];
		/** Grade id → its rewards ({@code null} when no reward section was supplied). */
		public Map<String, List<String>> rewards;
		public String summary = "";

		public boolean ok() { return errors.isEmpty(); }
	}

	// ---------- Per-stat editing via a RAW per-type model ------------
	// The editor works on a flat array indexed by StatType; these helpers are
	// the gateway between that model and GradeDefinition.

	/** Per-type upper bound (reuses the caps above). */
	public static long maxOf(StatType t) {
		// The playtime bound is in hours, matching rawValue.
		return t == StatType.ACTIVE_PLAYTIME_MINUTES ? MAX_HOURS
				: t == StatType.DISTINCT_LOGIN_DAYS ? MAX_DAYS : MAX_VALUE;
	}

	/** Raw value of one stat, playtime in hours. */
	public static long rawValue(GradeDefinition g, StatType t) {
		// The playtime stat goes in and out in hours, and build receives it in that unit.
		return t == StatType.ACTIVE_PLAYTIME_MINUTES ? g.activePlaytimeHours() : g.getThreshold(t);
	}

	/** A copy with one stat set from a raw value (playtime in hours). */
	public static GradeDefinition withValue(GradeDefinition g, StatType t, long v) {
		long[] a = new long[StatType.values().length];
		for (StatType s : StatType.values()) a[s.ordinal()] = rawValue(g, s);
		a[t.ordinal()] = v;
		return build(g.id(), g.displayName(), g.phase(), g.color(), a, g.anyOfMask());
	}

	/** A copy with the identity changed (id / name / phase / color / "au choix"
	 *  mask) but every stat kept. */
	public static GradeDefinition with(GradeDefinition g, String id, String name, int phase, int color, int anyOf) {
		long[] a = new long[StatType.values().length];
		for (StatType s : StatType.values()) a[s.ordinal()] = rawValue(g, s);
		return build(id, name, phase, color, a, anyOf);
	}

	private static GradeDefinition build(String id, String name, int phase, int color, long[] a, int anyOf) {
		// The constructor takes the thresholds positionally, a[0] to a[12], in StatType ordinal
		// order. A StatType with fewer than thirteen values fails here, and any extra value is
		// dropped, so this call must follow the enum.
		return new GradeDefinition(id, name, phase, color,
				a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], a[10], a[11], a[12], anyOf);
	}

	/** Keep an "au choix" set only when it would still be a real choice: at least
	 *  two group members with a requirement above 0 (a 1-of-N flag is a plain
	 *  requirement; an empty group is meaningless). Otherwise clear it. */
	public static int normaliseAnyOf(GradeDefinition g, int mask) {
		// Example: a mask of three stats where one has threshold 0 keeps the other two. If only
		// one member has a threshold above 0, the result is 0.
		int m = 0, n = 0;
		for (StatType t : StatType.values()) {
			if ((mask & GradeDefinition.bit(t)) != 0 && g.getThreshold(t) > 0) {
				m |= GradeDefinition.bit(t);
				n++;
			}
		}
		return n >= 2 ? m : 0;
	}

	public static Result validate(List<GradeDefinition> old, List<Entry> edited, int[] holders,
			Map<String, Integer> objectives, boolean reassign, Map<String, List<String>> rewards) {
		Result res = new Result();
		if (edited == null || edited.isEmpty()) {
			res.errors.add("Il faut au moins un grade");
			return res;
		}
		// No early return, so the admin also sees the per-grade errors.
		if (edited.size() > MAX_GRADES) res.errors.add("Trop de grades (" + edited.size() + ", maximum " + MAX_GRADES + ")");

		java.util.Map<String, Integer> oldIndex = new java.util.HashMap<>();
		for (int i = 0; i < old.size(); i++) oldIndex.put(old.get(i).id(), i);
		String firstId = old.isEmpty() ? null : old.get(0).id();

		// When the old list is not empty, the draft's first entry must carry the old first id. The
		// starting grade can be neither moved nor deleted.
		if (firstId != null && !firstId.equals(edited.get(0).origId()))
			res.errors.add("Le grade de depart « " + old.get(0).displayName() + " » doit rester en premier");

		checkEntries(res, edited, oldIndex);
		// Stop here so the deletion, reward and remap checks never run on missing, duplicated or
		// malformed ids.
		if (!res.errors.isEmpty()) return res;

		checkDeleted(res, old, oldIndex, holders, objectives, reassign, firstId);
		warnThresholds(res);

		if (rewards != null) res.rewards = checkRewards(res, rewards);
		if (!res.errors.isEmpty()) return res;

		res.oldToNew = remap(old, res.grades, reassign);
		res.summary = summary(old, res.grades, rewards == null ? null : rewards);
		return res;
	}

	private static void checkEntries(Result res, List<Entry> edited, java.util.Map<String, Integer> oldIndex) {
		Set<String> ids = new HashSet<>();
		Set<String> origs = new HashSet<>();
		// Phases must be non-decreasing. An out-of-range or lower phase leaves prevPhase
		// unchanged, so the next grade is compared with the last accepted one.
		int prevPhase = 1;
		for (Entry e : edited) {
			GradeDefinition g = e.def();
			if (g == null) { res.errors.add("Grade vide"); continue; }
			String orig = e.origId() == null ? "" : e.origId();
			String id = g.id() == null ? "" : g.id();
			String label = "« " + (g.displayName() == null ? id : g.displayName()) + " »";
			// The id is a technical key: shown as-is, never silently mangled. An orig
			// id that is gone from the list means it was deleted behind the back of
			// an open screen.
			if (!orig.isEmpty()) {
				if (!oldIndex.containsKey(orig)) res.errors.add("Grade " + orig + " introuvable (supprime entre-temps ?) : recharge");
				if (!orig.equals(id)) res.errors.add("L'id d'un grade est immuable (" + orig + ")");
				if (!origs.add(orig)) res.errors.add("Grade " + orig + " en double");
			} else if (oldIndex.containsKey(id)) {
				res.errors.add("L'id " + id + " existe deja");
			}
			if (!ID.matcher(id).matches()) res.errors.add("Id invalide « " + id + " » : 2 a 32 caracteres a-z, 0-9, _");
			if (!ids.add(id)) res.errors.add("Id " + id + " utilise deux fois");

			String name = g.displayName() == null ? "" : g.displayName().trim();
			if (name.isEmpty()) res.errors.add("Grade " + id + " : nom vide");
			if (name.length() > NAME_MAX) res.errors.add(label + " : nom trop long (" + NAME_MAX + " caracteres maximum)");
			if (name.indexOf('§') >= 0 || name.chars().anyMatch(c -> c < 0x20))
				res.errors.add(label + " : caracteres interdits dans le nom");
			// Only 24-bit RGB values from 0x000000 to 0xFFFFFF are accepted.
			if (g.color() < 0 || g.color() > 0xFFFFFF) res.errors.add(label + " : couleur invalide");

			if (g.phase() < 1 || g.phase() > 10) res.errors.add(label + " : phase " + g.phase() + " hors de 1..10");
			else if (g.phase() < prevPhase) res.errors.add(label + " : phase " + g.phase()
					+ " plus basse que le grade precedent (" + prevPhase + ")");
			else prevPhase = g.phase();

			for (StatType t : StatType.values()) {
				long v = rawValue(g, t);
				if (v < 0 || v > maxOf(t))
					res.errors.add(label + " : seuil " + GradeDefinition.jsonKey(t) + " hors limites (0.." + maxOf(t) + ")");
			}
			// The stored grade carries the trimmed name and a mask reduced by normaliseAnyOf. It
			// is added even when this entry raised errors, but validate never exposes grades while
			// errors remain.
			GradeDefinition clean = with(g, id, name, g.phase(), g.color(), 0);
			res.grades.add(with(clean, id, name, g.phase(), g.color(), normaliseAnyOf(clean, g.anyOfMask())));
		}
	}

	private static void checkDeleted(Result res, List<GradeDefinition> old, java.util.Map<String, Integer> oldIndex,
			int[] holders, Map<String, Integer> objectives, boolean reassign, String firstId) {
		Set<String> kept = new HashSet<>();
		for (GradeDefinition g : res.grades) kept.add(g.id());
		for (int i = 0; i < old.size(); i++) {
			GradeDefinition g = old.get(i);
			if (kept.contains(g.id())) continue;
			String label = "« " + g.displayName() + " »";
			String why = StaffRules.protectedGrade(g.id(), firstId);
			if (why != null) res.errors.add(label + " : " + why);
			// holders is indexed by old position. A null or short array counts as zero holders.
			int h = holders != null && i < holders.length ? holders[i] : 0;
			if (h > 0 && !reassign)
				res.errors.add(label + " : " + h + " joueur" + (h > 1 ? "s ont" : " a") + " ce grade (coche « reaffecter au grade precedent »)");
			Integer o = objectives == null ? null : objectives.get(g.id());
			if (o != null && o > 0)
				res.errors.add(label + " : " + o + " objectif" + (o > 1 ? "s" : "") + " rattache"
						+ (o > 1 ? "s" : "") + " (supprime-les d'abord dans Gerer les objectifs)");
		}
	}

	/** Warns when a grade asks less of a stat than the previous grade, unless
	 *  either grade counts that stat in its "au choix" group. Only the first
	 *  three are listed, the rest are counted. */
	private static void warnThresholds(Result res) {
		int n = 0;
		for (int i = 1; i < res.grades.size(); i++) {
			GradeDefinition a = res.grades.get(i - 1), b = res.grades.get(i);
			for (StatType t : StatType.values()) {
				long va = rawValue(a, t), vb = rawValue(b, t);
				// A threshold of 0 is not compared. The n++ runs only once a drop is found, so n
				// counts every drop and the first three are listed.
				if (vb > 0 && vb < va && !b.inAnyOf(t) && !a.inAnyOf(t) && n++ < 3)
					res.warnings.add("« " + b.displayName() + " » demande moins de " + GradeDefinition.jsonKey(t)
							+ " (" + vb + ") que « " + a.displayName() + " » (" + va + ")");
			}
		}
		// Example: five drops give three listed lines plus "... et 2 autre(s)".
		if (n > 3) res.warnings.add("... et " + (n - 3) + " autre(s) seuil(s) plus bas que le grade precedent");
	}

	/** Validates and normalises the rewards keyed by new id. Commands are
	 *  capped and must not carry a control character such as a line break. */
	private static Map<String, List<String>> checkRewards(Result res, Map<String, List<String>> rewards) {
		Set<String> ids = new HashSet<>();
		for (GradeDefinition g : res.grades) ids.add(g.id());
		Map<String, List<String>> out = new LinkedHashMap<>();
		for (GradeDefinition g : res.grades) {
			if (!rewards.containsKey(g.id())) continue;
			// A key mapped to null still yields an empty list, so a grade's rewards can be
			// cleared. A grade with no key gets no entry in the result.
			List<String> cmds = rewards.get(g.id()) == null ? List.of() : rewards.get(g.id());
			if (cmds.size() > MAX_REWARDS) res.errors.add("« " + g.displayName() + " » : " + MAX_REWARDS + " commandes maximum");
			List<String> clean = new ArrayList<>();
			for (String c : cmds) {
				String t = c == null ? "" : c.trim();
				// One leading slash is dropped before the empty and length checks, so "/" alone is
				// skipped.
				if (t.startsWith("/")) t = t.substring(1);
				if (t.isEmpty()) continue;
				if (t.length() > CMD_MAX) res.errors.add("« " + g.displayName() + " » : commande trop longue (" + CMD_MAX + " max)");
				// The test rejects every character below 0x20, tab and line breaks included.
				if (t.chars().anyMatch(ch -> ch < 0x20)) res.errors.add("« " + g.displayName() + " » : retour a la ligne interdit dans une commande");
				clean.add(t);
			}
			out.put(g.id(), clean);
		}
		// Rewards for ids not in the new list are left out of the result. A warning is given only
		// when such an entry has commands.
		for (String k : rewards.keySet())
			if (!ids.contains(k) && rewards.get(k) != null && !rewards.get(k).isEmpty())
				res.warnings.add("Recompenses de " + k + " ignorees (grade absent)");
		return out;
	}

	/** old index → new index, or -1 when the grade was deleted. With
	 *  {@code reassign}, an orphan points at the previous surviving grade. */
	public static int[] remap(List<GradeDefinition> old, List<GradeDefinition> now, boolean reassign) {
		Map<String, Integer> newIndex = new HashMap<>();
		for (int i = 0; i < now.size(); i++) newIndex.put(now.get(i).id(), i);
		int[] map = new int[old.size()];
		// Starting at 0 sends an orphan with no surviving grade before it to the first grade.
		// Example: old [a,b,c] and new [a,c] give [0,0,1] with reassign and [0,-1,1] without.
		int lastKept = 0;
		for (int i = 0; i < old.size(); i++) {
			Integer n = newIndex.get(old.get(i).id());
			if (n != null) { map[i] = n; lastKept = n; }
			else map[i] = reassign ? lastKept : -1;
		}
		return map;
	}

	/** One readable line describing what the save will do. */
	public static String summary(List<GradeDefinition> old, List<GradeDefinition> now, Map<String, List<String>> rewards) {
		Map<String, GradeDefinition> before = new LinkedHashMap<>();
		for (GradeDefinition g : old) before.put(g.id(), g);
		List<String> added = new ArrayList<>(), edited = new ArrayList<>(), deleted = new ArrayList<>();
		Set<String> nowIds = new HashSet<>();
		List<String> keptOld = new ArrayList<>(), keptNew = new ArrayList<>();
		for (GradeDefinition g : now) {
			nowIds.add(g.id());
			GradeDefinition b = before.get(g.id());
			if (b == null) { added.add(g.id()); continue; }
			keptNew.add(g.id());
			String what = changes(b, g);
			if (!what.isEmpty()) edited.add(g.id() + "(" + what + ")");
		}
		for (GradeDefinition g : old) if (!nowIds.contains(g.id())) deleted.add(g.id());
		else keptOld.add(g.id());

		StringBuilder sb = new StringBuilder();
		if (!added.isEmpty()) sb.append("ajoute ").append(String.join(", ", added)).append("; ");
		if (!deleted.isEmpty()) sb.append("supprime ").append(String.join(", ", deleted)).append("; ");
		// Only the relative order of surviving grades is compared. Additions or deletions alone do
		// not count as a reorder.
		if (!keptOld.equals(keptNew)) sb.append("ordre modifie; ");
		if (!edited.isEmpty()) sb.append("modifie ").append(String.join(", ", edited)).append("; ");
		// This is reported whenever a reward section was supplied, even when it is unchanged.
		if (rewards != null) sb.append("recompenses enregistrees; ");
		String s = sb.toString().trim();
		// After trim the text ends with ";", which is removed here.
		if (s.endsWith(";")) s = s.substring(0, s.length() - 1);
		return s.isEmpty() ? "aucun changement" : s;
	}

	private static String changes(GradeDefinition a, GradeDefinition b) {
		List<String> c = new ArrayList<>();
		if (!a.displayName().equals(b.displayName())) c.add("nom " + a.displayName() + " -> " + b.displayName());
		if (a.color() != b.color()) c.add("couleur");
		if (a.phase() != b.phase()) c.add("phase " + a.phase() + " -> " + b.phase());
		for (StatType t : StatType.values()) if (rawValue(a, t) != rawValue(b, t))
			c.add(GradeDefinition.jsonKey(t) + " " + rawValue(a, t) + " -> " + rawValue(b, t));
		if (a.anyOfMask() != b.anyOfMask()) c.add("au choix");
		return String.join(", ", c);
	}
}
