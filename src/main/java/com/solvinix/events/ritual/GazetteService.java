/*
 * Collects a week of server happenings (rank promotions, new belvederes, mentors, village events,
 * fairs, records and words submitted by players) and turns them into numbered gazette editions.
 * Notes arrive through the note* methods, are trimmed by age and by size caps, and are kept in
 * static lists that ensure() loads lazily from a JSON file under the world folder. tickMinute
 * builds a draft once for each new Sunday slot, extends a draft that is still pending, and can
 * publish it after a configured delay. publish archives the draft, freezes the chosen words into
 * it, posts it to a Discord webhook in paced chunks and shows a toast in game. Every public entry
 * calls ensure() first, and each change either sets dirty for the next tick or calls save() at
 * once.
 */
package com.solvinix.events.ritual;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.chapter.ChapterService;
import com.solvinix.config.CommunityConfig;
import com.solvinix.data.Belvedere;
import com.solvinix.data.BelvedereRegistry;
import com.solvinix.data.EventRegistry;
import com.solvinix.data.GameEvent;
import com.solvinix.data.PlaceStats;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.integration.DiscordWebhook;
import com.solvinix.moderation.StaffAudit;
import com.solvinix.network.GazetteBookPacket;
import com.solvinix.town.Bourg;
import com.solvinix.town.BourgRegistry;
import com.solvinix.town.TownCapital;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * La Gazette du dimanche : le journal automatique du territoire.
 *
 * Chaque dimanche a 19h la Gazette est tiree depuis les donnees de la semaine
 * et reste un BROUILLON. Le staff la relit (/staff gazette apercu), choisit
 * les mots des joueurs (/staff gazette mots) et publie : Discord et annonce
 * en jeu. Les joueurs la lisent avec /rank gazette. Sans action du staff, le
 * brouillon peut etre publie automatiquement apres un delai configurable.
 *
 * Sauvegarde dans {monde}/ranks/gazette.json : editions, brouillon, notes de
 * la semaine (promotions, belvederes, mentors, villages, foires, records, mots).
 */
public final class GazetteService {

    /**
     * Static holder only; all state below is shared by the whole server.
     */
    private GazetteService() {}

    /**
     * HTML escaping is off, so characters such as <, >, & and = in names and lines are written to
     * gazette.json literally instead of as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * MAX_LINES_PER_SECTION is applied both when a section is built and when one is read back from
     * disk, while MAX_SECTIONS is checked only on load; MAX_CHOSEN bounds the player words that go
     * into one edition.
     */
    private static final int MAX_PROMOS = 300, MAX_NOTES = 60, MAX_MOTS = 120,
            MAX_EDITIONS = 8, MAX_CHOSEN = 5, MAX_LINES_PER_SECTION = 14, MAX_SECTIONS = 14;
    /**
     * 21 days in milliseconds, 1,814,400,000: a note older than this is dropped whenever a new
     * note of the same kind is added.
     */
    private static final long KEEP_MS = 21L * 86_400_000L;
    /**
     * Hour passed to Rituals.previous for every week boundary used here: draft slots, preview
     * windows and the one-word-per-week rule.
     */
    private static final int SUNDAY_HOUR = 19;

    // --- hooks et notes ---------------------------------------------------------------------

    /** Lignes supplementaires pour la rubrique des mentors. */
    public static volatile Supplier<List<String>> mentorLines = null;

    /**
     * uuid is the player for promotions and the belvedere id for belvederes; text holds the grade
     * name, owner name or mentor detail; rank only carries a value for promotions, where it orders
     * the list; at is the epoch time used both for expiry and for the week filter.
     */
    record Note(UUID uuid, String name, String text, int rank, long at) {}

    /**
     * A word submitted by a player: no is the number staff pass to the choose command, chosen is
     * flipped by toggleMot, and used is set on publish so the word never shows up again.
     */
    static final class Mot {
        int no; UUID uuid; String name = ""; String text = ""; long at;
        boolean chosen; boolean used;
    }

    /**
     * The title is matched by exact string in headline(), emoji() and freezeMots, so it doubles as
     * the section's identity.
     */
    record Section(String title, List<String> lines) {}

    /**
     * Covers the half-open window [from, to); publishedAt stays 0 while the edition is a draft,
     * which sectionsOf and editionJson use to tell the two apart.
     */
    static final class Edition {
        int no; long from, to, generatedAt, publishedAt; String headline = "";
        final List<Section> sections = new ArrayList<>();
    }

    /**
     * These lists are kept oldest first: additions go to the end and the size caps remove from
     * index 0.
     */
    private static final List<Note> promotions = new ArrayList<>();
    private static final List<Note> belvederes = new ArrayList<>();
    private static final List<Note> mentors = new ArrayList<>();
    private static final List<Mot> mots = new ArrayList<>();
    /**
     * Newest first, because publish inserts at index 0; index 0 is what latest(false) returns.
     */
    private static final List<Edition> editions = new ArrayList<>();
    /**
     * At most one pending edition; null once published.
     */
    private static Edition draft;
    /**
     * Last Sunday slot already handled by tickMinute; it is persisted so a restart does not build
     * the same week again.
     */
    private static long lastSlot;
    /**
     * Highest published number; a fresh draft takes lastNo + 1.
     */
    private static int lastNo;
    /**
     * Running counter for word numbers, persisted so numbers stay distinct across restarts.
     */
    private static int nextMotNo = 1;

    /**
     * Path of gazette.json for the world currently loaded; when ensure() computes a different
     * path, everything is reloaded from it.
     */
    private static Path file;
    /**
     * Set by in-memory changes; tickMinute saves when it is set, and save() clears it only after a
     * successful write.
     */
    private static boolean dirty;

    // --- notes de la semaine ------------------------------------------------------------------

    /** Note une promotion de rang. */
    public static void notePromotion(UUID player, String name, int gradeIndex, String gradeName) {
        // Runs before ensure() and the null check, so the town side hears of the promotion even
        // when the gazette cannot load or the player id is null.
        TownCapital.notePromotion(name, gradeName);
        if (!ensure() || player == null) return;
        // gradeIndex becomes the note's rank, which promotionLines sorts on so the highest grades
        // come first.
        add(promotions, new Note(player, clip(name, 32), clip(gradeName, 40), gradeIndex, System.currentTimeMillis()), MAX_PROMOS);
    }

    /** Note un nouveau belvedere. */
    public static void noteBelvedere(UUID belvedereId, String name, String ownerName) {
        // Name and owner are stored clipped, but belvedereLines reads the live registry entry
        // instead and uses the note only for its id and time.
        if (!ensure() || belvedereId == null) return;
        add(belvederes, new Note(belvedereId, clip(name, 40), clip(ownerName, 32), 0, System.currentTimeMillis()), MAX_NOTES);
    }

    /** Note un mentor de la semaine avec son detail. */
    public static void noteMentor(UUID mentor, String mentorName, String detail) {
        // The detail is clipped to 80 characters and printed after the mentor's name in the
        // mentors section.
        if (!ensure()) return;
        add(mentors, new Note(mentor, clip(mentorName, 32), clip(detail, 80), 0, System.currentTimeMillis()), MAX_NOTES);
    }

    // --- villages, foires, records -------------------------------------------------------------

    record VNote(String kind, int bourg, String name, String detail, long at) {}
    /**
     * day is a label of at most 10 characters; lines holds at most 8 non-blank lines.
     */
    record FNote(String place, String day, List<String> lines, long at) {}
    /**
     * lower marks a record where the smaller value wins; recordLines reads it from each candidate.
     */
    record Rec(String key, long value, boolean lower, String text, long at) {}

    private static final List<VNote> villages = new ArrayList<>();
    private static final List<FNote> foires = new ArrayList<>();
    private static final List<Rec> records = new ArrayList<>();
    /**
     * Village notes and records expire after KEEP_MS as well as by count, while fairs are only
     * capped by count.
     */
    private static final int MAX_VILLAGE_NOTES = 200, MAX_FOIRES = 8, MAX_RECORDS = 120;

    // Types de notes de village.
    public static final String V_FONDE = "fonde", V_PALIER = "palier", V_MAITRE = "maitre",
            V_NOCE = "noce", V_GARE = "gare", V_CARAVANE = "caravane", V_AERODROME = "aerodrome";

    // Ordre d'affichage des types de notes de village, puis titres des rubriques.
    private static final String[] V_ORDER = { V_FONDE, V_PALIER, V_GARE, V_AERODROME, V_NOCE, V_MAITRE, V_CARAVANE };
    /**
     * Titles shared by build() and emoji(); being constants, they can serve as switch case labels.
     */
    static final String VILLAGES_TITLE = "Dans les villages";
    static final String FOIRE_TITLE = "La Foire";
    static final String RECORDS_TITLE = "Records de la semaine";

    /** Titre de la rubrique du chapitre, placee en tete de l'edition. */
    private static final String CHAPTER_TITLE = "Le chapitre";

    /** Note un evenement de village ; les erreurs sont seulement journalisees. */
    public static void noteVillage(String kind, int bourgId, String name, String detail) {
        // The whole body sits in a try so that any failure, including parsing the guest count, is
        // only logged and never reaches the caller.
        try {
            if (!ensure() || kind == null) return;
            long now = System.currentTimeMillis();
            // Notes older than KEEP_MS are removed before the new one is added, then the list is
            // capped from the oldest end.
            villages.removeIf(x -> x.at() < now - KEEP_MS);
            // A null name or detail becomes an empty string so that villageLine can test isEmpty()
            // without null checks.
            villages.add(new VNote(clip(kind, 16), bourgId, clip(name == null ? "" : name, 40), clip(detail == null ? "" : detail, 90), now));
            while (villages.size() > MAX_VILLAGE_NOTES) villages.remove(0);
            dirty = true;
            // Records de noce : la plus grande de la semaine.
            if ("noce".equals(kind) && detail != null) {
                // A detail containing, say, "42 invites" yields noteRecord("noce", 42, false,
                // ...), so the largest wedding in the week's window wins the record.
                Matcher m = Pattern.compile("(\\d+) invites").matcher(detail);
                if (m.find()) noteRecord("noce", Long.parseLong(m.group(1)), false,
                        "Plus grande noce : « " + villageName(bourgId, name) + " », " + m.group(1) + " invites");
            }
        } catch (RuntimeException ex) {
            // This also catches the NumberFormatException that Long.parseLong throws when the
            // digit run is too long for a long.
            Ranks.LOGGER.warn("[gazette] village note failed: {}", ex.toString());
        }
    }

    /** Note une foire et ses lignes (8 au plus). */
    public static void noteFoire(String place, String day, List<String> lines) {
        // A null or empty list means the fair is not noted at all.
        if (!ensure() || lines == null || lines.isEmpty()) return;
        List<String> clipped = new ArrayList<>();
        for (String l : lines) {
            // Keeps the first 8 non-blank lines, each clipped to 100 characters; blank lines do
            // not count toward the 8.
            if (l != null && !l.isBlank() && clipped.size() < 8) clipped.add(clip(l, 100));
        }
        // Unlike the other notes, fairs are never expired by age, only pushed out once there are
        // more than MAX_FOIRES.
        foires.add(new FNote(clip(place == null ? "" : place, 40), clip(day == null ? "" : day, 10), clipped, System.currentTimeMillis()));
        while (foires.size() > MAX_FOIRES) foires.remove(0);
        dirty = true;
    }

    /** Un record de la semaine : la meilleure valeur gagne (lower = plus bas est meilleur). */
    public static void noteRecord(String key, long value, boolean lowerIsBetter, String text) {
        // Every reading is kept; the best one per key is picked only when an edition is built.
        if (!ensure() || key == null || text == null) return;
        long now = System.currentTimeMillis();
        records.removeIf(x -> x.at() < now - KEEP_MS);
        records.add(new Rec(clip(key, 24), value, lowerIsBetter, clip(text, 100), now));
        while (records.size() > MAX_RECORDS) records.remove(0);
        dirty = true;
    }

    /**
     * Prefers the village's current registry name, so a renamed village shows its new name;
     * otherwise the stored name, and failing both "Village 7" for id 7.
     */
    private static String villageName(int bourgId, String fallback) {
        BourgRegistry reg = BourgRegistry.get();
        Bourg b = reg == null ? null : reg.get(bourgId);
        String n = b != null && b.name != null && !b.name.isBlank() ? b.name : fallback;
        return n == null || n.isBlank() ? "Village " + bourgId : n;
    }

    /**
     * Shared by the three Note lists: expire old notes, append, then trim from the front; with
     * MAX_NOTES = 60 and 60 fresh notes, a 61st pushes out index 0, the oldest.
     */
    private static void add(List<Note> list, Note n, int max) {
        long old = System.currentTimeMillis() - KEEP_MS;
        list.removeIf(x -> x.at() < old);
        list.add(n);
        while (list.size() > max) list.remove(0);
        dirty = true;
    }

    // --- tick : slot du dimanche, auto-publication ------------------------------------------

    public static void tickMinute(MinecraftServer server) {
        // Without a server or world path nothing runs, not even the pending save.
        if (!ensure()) return;
        long now = System.currentTimeMillis();
        if (CommunityConfig.gazetteEnabled()) {
            // The slot from Rituals.previous for Sunday at SUNDAY_HOUR; comparing it with lastSlot
            // makes this block run once per new slot, even across restarts.
            long slot = Rituals.previous(DayOfWeek.SUNDAY, SUNDAY_HOUR, 0, now);
            if (slot > lastSlot) {
                lastSlot = slot;
                dirty = true;
                // A pending draft keeps its start and number and is rebuilt up to the new slot, so
                // the unpublished week is not lost; rebuilding also resets generatedAt, which
                // restarts the auto-publish delay. With no draft, one is built for the week before
                // the slot, but only within 24 hours of it; after a longer downtime lastSlot still
                // advances and that week is skipped.
                if (draft != null) {
                    // Le brouillon en attente est etendu jusqu'au nouveau dimanche.
                    draft = build(draft.from, slot, draft.no);
                    notifyStaffDraft(server);
                } else if (now - slot < 86_400_000L) {
                    // Sans brouillon, la gazette n'est tiree que dans les 24 h qui suivent le dimanche.
                    draft = build(Rituals.plusWeeks(slot, -1), slot, lastNo + 1);
                    notifyStaffDraft(server);
                }
            }
            // Zero or a negative value disables auto-publishing.
            int auto = CommunityConfig.gazetteAutoPublishHours();
            // The hours are multiplied as a long to avoid int overflow; with 12 hours and a draft
            // generated at 19:00, publishing happens on the first tick at or after 07:00.
            if (draft != null && auto > 0 && now >= draft.generatedAt + auto * 3_600_000L) publish(server, null);
        }
        // Notes recorded since the last tick are saved here even when the gazette is disabled.
        if (dirty) save();
    }

    private static void notifyStaffDraft(MinecraftServer server) {
        // Reads draft.no, so it is only called right after a draft has been assigned; each online
        // manager gets clickable preview, words and publish actions.
        for (ServerPlayer s : RitualService.onlineManagers(server)) {
            s.sendSystemMessage(RitualService.col("[Gazette] ", 0xE8C878)
                    .append(RitualService.white("Le n°" + draft.no + " est pret a relire "))
                    .append(RitualService.action("Apercu", "/staff gazette apercu", 0xE8C878, "Lire le brouillon"))
                    .append(Component.literal(" ")).append(RitualService.action("Mots", "/staff gazette mots", 0x8AF0FF, "Choisir les mots des joueurs (" + MAX_CHOSEN + " max)"))
                    .append(Component.literal(" ")).append(RitualService.action("Publier", "/staff gazette publier", 0x6FCF6F, "Publier sur Discord et en jeu")));
        }
    }

    /** Recompose le brouillon depuis les donnees. */
    public static int regenerate() {
        if (!ensure()) return 0;
        long now = System.currentTimeMillis();
        // Used only when no draft exists; an existing draft keeps its own start and number.
        long from = Rituals.previous(DayOfWeek.SUNDAY, SUNDAY_HOUR, 0, now);
        int no = draft != null ? draft.no : lastNo + 1;
        long keepFrom = draft != null ? draft.from : from;
        // The draft now ends at the current time rather than at a Sunday slot.
        draft = build(keepFrom, now, no);
        dirty = true;
        // Saved at once instead of waiting for the next tick.
        save();
        return draft.no;
    }

    /** Publication : l'edition est archivee, postee sur Discord et annoncee en jeu. */
    public static int publish(MinecraftServer server, ServerPlayer by) {
        if (!ensure()) return 0;
        long now = System.currentTimeMillis();
        // Publishing with no draft builds one on the spot, from the last Sunday slot up to now.
        if (draft == null) draft = build(Rituals.previous(DayOfWeek.SUNDAY, SUNDAY_HOUR, 0, now), now, lastNo + 1);
        Edition ed = draft;
        // Math.max keeps lastNo from moving backwards if this edition carries a lower number.
        lastNo = Math.max(lastNo, ed.no);
        // The draft is cleared before saving, so the edition is not also written back as a draft.
        draft = null;
        ed.publishedAt = now;
        // Must run before archiving so the frozen words are part of the stored edition, and so
        // they are marked used before the save.
        freezeMots(ed); // les mots choisis entrent dans l'edition, le brouillon est consomme
        // Only the 8 newest editions are kept; the oldest is dropped from the end.
        editions.add(0, ed);
        while (editions.size() > MAX_EDITIONS) editions.remove(editions.size() - 1);
        dirty = true;
        // Saved before posting, so a failing webhook cannot lose the edition.
        save();
        // Posting runs asynchronously; publish returns without waiting for Discord.
        postDiscord(ed);
        if (server != null) {
            // 160 ticks is eight seconds at Minecraft's 20 ticks per second; with no headline, the
            // toast only points to the read command.
            RanksPopups.toastAll(server, RanksPopups.Toast.of(RanksPopups.itemIcon("minecraft:written_book"),
                    RitualService.col("La Gazette n°" + ed.no + " est parue", 0xE8C878),
                    RitualService.grey(ed.headline.isEmpty() ? "/rank gazette pour la lire" : ed.headline + " · /rank gazette"),
                    0xE8C878).ticks(160));
        }
        // Only publishing by a staff member is audited; auto-publishing passes null.
        if (by != null) StaffAudit.record(by.getUUID(), by.getName().getString(), null, "", "gazette_publish",
                "Gazette n°" + ed.no + " publiee", "command");
        return ed.no;
    }

    // --- composition ----------------------------------------------------------------------------

    private static Edition build(long from, long to, int no) {
        // Sections are added in a fixed order that later sets their display order; empty ones are
        // skipped by addSection.
        Edition ed = new Edition();
        ed.no = no;
        ed.from = from;
        ed.to = to;
        ed.generatedAt = System.currentTimeMillis();
        addSection(ed, "Promotions", promotionLines(from, to));
        addSection(ed, VILLAGES_TITLE, villageLines(from, to));
        addSection(ed, FOIRE_TITLE, foireLines(from, to));
        addSection(ed, "Nouveaux panoramas", belvedereLines(from, to));
        addSection(ed, "Les rendez-vous", rendezVousLines(from, to));
        addSection(ed, RECORDS_TITLE, recordLines(from, to));
        addSection(ed, "Mentors de la semaine", mentorLinesOf(from, to));
        addSection(ed, "Les metiers de la semaine", roleLinesOf(from, to));
        addSection(ed, "A venir", upcomingLines(to));
        // The headline is computed before the chapter section exists, so the chapter can only
        // change it through gazetteHeadline.
        ed.headline = headline(ed);
        // La rubrique du chapitre est placee en tete de la gazette.
        addChapter(ed, from, to);
        return ed;
    }

    /**
     * An empty list adds no section; a longer one is cut to a view of its first 14 lines.
     */
    private static void addSection(Edition ed, String title, List<String> lines) {
        if (lines.isEmpty()) return;
        ed.sections.add(new Section(title, lines.size() > MAX_LINES_PER_SECTION ? lines.subList(0, MAX_LINES_PER_SECTION) : lines));
    }

    private static List<String> promotionLines(long from, long to) {
        // Sorting by rank descending, then by time, means that for each player the first note met
        // in the window is their highest promotion.
        List<Note> week = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        // Les plus hautes promotions d'abord : c'est elles qui font la une.
        List<Note> sorted = new ArrayList<>(promotions);
        sorted.sort(Comparator.comparingInt(Note::rank).reversed().thenComparingLong(Note::at));
        for (Note n : sorted) {
            // The seen check only runs for notes inside the window, so a promotion outside it
            // never hides one inside; a player raised to grade 2 on Monday and grade 4 on
            // Wednesday is listed once, as grade 4.
            if (n.at() >= from && n.at() < to && seen.add(n.uuid())) week.add(n);
        }
        List<String> out = new ArrayList<>();
        // At most 12 names, plus a summary line: 15 promotions give 12 lines and "... et 3 autres
        // promotions".
        int shown = Math.min(week.size(), 12);
        for (int i = 0; i < shown; i++) out.add(week.get(i).name() + " devient " + week.get(i).text());
        if (week.size() > shown) out.add("... et " + (week.size() - shown) + " autres promotions");
        return out;
    }

    private static List<String> villageLines(long from, long to) {
        List<String> out = new ArrayList<>();
        // Par type, dans l'ordre de V_ORDER ; maitres et caravanes se resument
        // en une ligne par village.
        for (String kind : V_ORDER) {
            // Linked maps keep villages in the order of their first note in the list.
            Map<Integer, Integer> counts = new LinkedHashMap<>();
            Map<Integer, VNote> firsts = new LinkedHashMap<>();
            for (VNote n : villages) {
                if (n.at() < from || n.at() >= to || !kind.equals(n.kind())) continue;
                // Master and caravan notes are grouped per village; every other kind in V_ORDER
                // gives one line per note.
                if ("caravane".equals(kind) || "maitre".equals(kind)) {
                    counts.merge(n.bourg(), 1, Integer::sum);
                    firsts.putIfAbsent(n.bourg(), n);
                } else out.add(villageLine(n));
            }
            for (Map.Entry<Integer, Integer> en : counts.entrySet()) {
                VNote first = firsts.get(en.getKey());
                // Only the first note's detail is shown: 3 master notes for one village read "«
                // Name » : <detail> et 2 autres maitres", 2 notes read "et 1 autre maitre"; 4
                // caravans read "a recu 4 caravanes".
                String v = "« " + villageName(en.getKey(), first.name()) + " »";
                if ("maitre".equals(kind)) out.add(en.getValue() == 1
                        ? v + " : " + first.detail()
                        : v + " : " + first.detail() + " et " + (en.getValue() - 1) + " autre" + (en.getValue() > 2 ? "s" : "") + " maitre" + (en.getValue() > 2 ? "s" : ""));
                else out.add(v + " a recu " + (en.getValue() == 1
                        ? "une caravane" + (first.detail().isEmpty() ? "" : " " + first.detail())
                        : en.getValue() + " caravanes"));
            }
        }
        // Kinds not in V_ORDER come last, in list order, through villageLine's default branch.
        for (VNote n : villages) {
            if (n.at() >= from && n.at() < to && Arrays.asList(V_ORDER).indexOf(n.kind()) < 0)
                out.add(villageLine(n));
        }
        return out;
    }

    private static String villageLine(VNote n) {
        String v = "« " + villageName(n.bourg(), n.name()) + " »";
        // Caravan and master notes never reach this switch from villageLines; an empty detail
        // falls back to a generic phrase or is left out.
        return switch (n.kind()) {
            case "fonde" -> "Nouveau village : " + v + (n.detail().isEmpty() ? "" : ", fonde par " + n.detail());
            case "palier" -> v + " " + (n.detail().isEmpty() ? "monte d'un palier" : n.detail()) + " !";
            case "gare" -> v + " inaugure sa gare" + (n.detail().isEmpty() ? "" : " · " + n.detail());
            case "aerodrome" -> "Aerodrome ouvert a " + v + (n.detail().isEmpty() ? "" : " · " + n.detail());
            case "noce" -> "Noce a " + v + (n.detail().isEmpty() ? "" : " : " + n.detail());
            default -> v + " : " + n.detail();
        };
    }

    private static List<String> foireLines(long from, long to) {
        List<String> out = new ArrayList<>();
        for (FNote f : foires) {
            if (f.at() < from || f.at() >= to) continue;
            // A header line for each fair, then its stored lines; one fair with 8 lines fills 9 of
            // the 14 lines the section can hold.
            out.add("Foire du " + f.day() + (f.place().isEmpty() ? "" : " a " + f.place()));
            out.addAll(f.lines());
        }
        return out;
    }

    private static List<String> recordLines(long from, long to) {
        // Une ligne par clef : la meilleure valeur gagne, a egalite le premier arrive.
        Map<String, Rec> best = new LinkedHashMap<>();
        for (Rec r : records) {
            if (r.at() < from || r.at() >= to) continue;
            Rec b = best.get(r.key());
            // Strict comparisons keep the earlier record on a tie: for key "noce" with values 30,
            // 42 and 42, the first 42 wins.
            if (b == null || (r.lower() ? r.value() < b.value() : r.value() > b.value())) best.put(r.key(), r);
        }
        List<String> out = new ArrayList<>();
        for (Rec r : best.values()) out.add(r.text());
        return out;
    }

    /**
     * Only the note's id and time are used here; name, owner and pioneers come from the live
     * registry entry.
     */
    private static List<String> belvedereLines(long from, long to) {
        List<String> out = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        BelvedereRegistry reg = BelvedereRegistry.get();
        for (Note n : belvederes) {
            // The seen set lists each belvedere once, even if it was noted twice in the window.
            if (n.at() < from || n.at() >= to || !seen.add(n.uuid())) continue;
            Belvedere b = reg == null ? null : reg.get(n.uuid());
            if (b == null || !b.discoverable()) continue; // absent ou non decouvrable : ignore
            // All pioneers from the belvedere's stats are appended, comma separated, after its
            // name and owner.
            StringBuilder sb = new StringBuilder(b.name + " (par " + b.ownerName + ")");
            List<PlaceStats.Traveler> pioneers = b.stats.pioneers();
            if (!pioneers.isEmpty()) {
                sb.append(" · pionniers : ");
                for (int i = 0; i < pioneers.size(); i++) sb.append(i == 0 ? "" : ", ").append(pioneers.get(i).name());
            }
            out.add(sb.toString());
        }
        return out;
    }

    /**
     * Only scheduled events that are archived and whose end falls within [from, to) count as past
     * meetings.
     */
    private static List<String> rendezVousLines(long from, long to) {
        List<String> out = new ArrayList<>();
        EventRegistry reg = Ranks.getEvents();
        if (reg == null) return out;
        List<GameEvent> done = new ArrayList<>();
        for (GameEvent e : reg.all()) {
            if (e.type == GameEvent.Type.SCHEDULED && e.state == GameEvent.State.ARCHIVED
                    && e.endAt >= from && e.endAt < to) done.add(e);
        }
        // The key is !isRitual(), and false sorts before true, so rituals come first, each group
        // ordered by start time.
        done.sort(Comparator.comparing((GameEvent e) -> !e.isRitual()).thenComparingLong(e -> e.startAt));
        for (GameEvent e : done) {
            // The section holds at most 8 events.
            if (out.size() >= 8) break;
            StringBuilder sb = new StringBuilder(e.isRitual() ? Rituals.shortLabel(e.ritual) : e.title);
            sb.append(" du ").append(Rituals.day(e.startAt));
            // For the evening ritual the event's own title is added in guillemets after the short
            // label.
            if (e.isRitual() && "soir".equals(e.ritual)) sb.append(" « ").append(e.title).append(" »");
            if (e.result != null && !e.result.isEmpty()) sb.append(" : ").append(e.result);
            if (e.winnersLabel != null && !e.winnersLabel.isEmpty()) sb.append(" · ").append(e.winnersLabel);
            if (e.mvpName != null && !e.mvpName.isEmpty()) sb.append(" · MVP ").append(e.mvpName);
            out.add(sb.toString());
        }
        return out;
    }

    /**
     * Fournit les lignes de la rubrique des metiers pour une periode (from, to).
     * Sans fournisseur, la rubrique n'apparait pas.
     */
    public static volatile BiFunction<Long, Long, List<String>> roleLines = null;

    private static List<String> roleLinesOf(long from, long to) {
        // The volatile hook is read once, so a hook swapped meanwhile cannot be half used.
        BiFunction<Long, Long, List<String>> hook = roleLines;
        List<String> out = new ArrayList<>();
        if (hook == null) return out;
        try {
            List<String> lines = hook.apply(from, to);
            // Non-blank lines only, each clipped to 90 characters and at most 14; a throwing hook
            // yields an empty or partial section rather than a failed build.
            if (lines != null) for (String l : lines)
                if (l != null && !l.isBlank() && out.size() < MAX_LINES_PER_SECTION) out.add(clip(l, 90));
        } catch (RuntimeException ex) {
            Ranks.LOGGER.warn("[gazette] role hook failed: {}", ex.toString());
        }
        return out;
    }

    // Les mentors de la semaine : les notes de la periode, puis les lignes du hook optionnel.
    private static List<String> mentorLinesOf(long from, long to) {
        List<String> out = new ArrayList<>();
        for (Note n : mentors) {
            if (n.at() >= from && n.at() < to) out.add(n.name() + " " + n.text());
        }
        // The hook receives no period, so its lines are not filtered by the window; they are only
        // added while fewer than 14 lines exist, so a week with 14 mentor notes leaves no room for
        // them.
        Supplier<List<String>> hook = mentorLines;
        if (hook != null) {
            try {
                List<String> extra = hook.get();
                // Lignes du hook, dans la limite d'une rubrique.
                if (extra != null) for (String s : extra)
                    if (s != null && !s.isBlank() && out.size() < MAX_LINES_PER_SECTION) out.add(clip(s, 90));
            } catch (RuntimeException ex) {
                Ranks.LOGGER.warn("[gazette] mentor hook failed: {}", ex.toString());
            }
        }
        return out;
    }

    /**
     * The parameter is the edition's end time: announced rituals starting in the next eight days
     * from it are listed.
     */
    private static List<String> upcomingLines(long from) {
        List<String> out = new ArrayList<>();
        EventRegistry reg = Ranks.getEvents();
        if (reg == null) return out;
        List<GameEvent> next = new ArrayList<>();
        // Eight days are 691,200,000 milliseconds.
        long until = from + 8 * 86_400_000L; // les huit jours a venir
        for (GameEvent e : reg.all()) {
            if (!e.isRitual() || e.state != GameEvent.State.ANNOUNCED) continue;
            if (e.startAt < from || e.startAt >= until) continue;
            next.add(e);
        }
        // Soonest first; each line is the time from Rituals.when, the title (or the host for the
        // evening ritual) and the place when known.
        next.sort(Comparator.comparingLong(e -> e.startAt));
        for (GameEvent e : next) {
            String place = RitualService.placeOf(e);
            out.add(Rituals.when(e.startAt) + " · "
                    + ("soir".equals(e.ritual) ? "Soir « " + e.title + " » par " + e.hostName : e.title)
                    + (place.isEmpty() ? "" : " · " + place));
        }
        return out;
    }

    /**
     * Sections are scanned in build order, and the first non-empty one among promotions, fair and
     * meetings decides; the villages section sits in between but is skipped.
     */
    private static String headline(Edition ed) {
        // Le titre : la premiere promotion, la foire ou le premier rendez-vous.
        for (Section s : ed.sections) {
            if (s.lines().isEmpty()) continue;
            if (s.title().equals("Promotions")) return s.lines().get(0) + " !";
            // For a fair, the header line joined to the section's last line, clipped to 90
            // characters.
            if (s.title().equals(FOIRE_TITLE)) return clip(s.lines().get(0) + " : " + s.lines().get(s.lines().size() - 1), 90);
            if (s.title().equals("Les rendez-vous")) return s.lines().get(0);
        }
        return "La semaine au village";
    }

    // --- la rubrique du chapitre ----------------------------------------------------------------

    /** Le chapitre en tete de la gazette ; son titre remplace la une s'il en fournit un. */
    private static void addChapter(Edition ed, long from, long to) {
        // The try keeps a failing chapter service from breaking the build; the edition is then
        // returned without the chapter.
        try {
            // Chapter lines are clipped to 160 characters, longer than other hook lines, and
            // capped at 14.
            List<String> lines = ChapterService.gazetteLines(from, to);
            if (lines != null && !lines.isEmpty()) {
                List<String> clipped = new ArrayList<>();
                for (String l : lines)
                    if (l != null && !l.isBlank() && clipped.size() < MAX_LINES_PER_SECTION) clipped.add(clip(l, 160));
                // Inserted at index 0 so the chapter leads the edition and the Discord text.
                ed.sections.add(0, new Section(CHAPTER_TITLE, clipped));
            }
            // A non-blank chapter headline replaces the one computed from the sections.
            String head = ChapterService.gazetteHeadline(from, to);
            if (head != null && !head.isBlank()) ed.headline = clip(head, 90);
        } catch (RuntimeException ex) {
            Ranks.LOGGER.warn("[gazette] chapter rubric failed: {}", ex.toString());
        }
    }

    // --- les mots des joueurs -----------------------------------------------------------------

    /** /rank gazette proposer <texte> : un mot par joueur et par semaine. */
    public static String proposeMot(ServerPlayer p, String raw) {
        // Every rejection returns a message for the player; an empty string means success.
        if (!ensure() || !CommunityConfig.gazetteEnabled()) return "La Gazette est desactivee.";
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db == null ? null : db.get(p.getUUID());
        // Muted players are refused; a player with no stored data is allowed.
        if (d != null && d.isMuted(System.currentTimeMillis())) return "Impossible pendant une sourdine.";
        int max = CommunityConfig.gazetteMotMaxChars();
        // The text is cleaned and cut to 200 characters first, so a configured maximum above 200
        // can never be exceeded.
        String text = Rituals.clean(raw, 200);
        // Under 3 characters is refused; with a maximum of 120, a 150-character word gets "Trop
        // long : 150 caracteres pour 120 max.".
        if (text.length() < 3) return "Ecris ton mot : /rank gazette proposer <texte> (" + max + " caracteres max).";
        if (text.length() > max) return "Trop long : " + text.length() + " caracteres pour " + max + " max.";
        if (!isClean(text)) return "Ce mot n'est pas accepte (liens et mots grossiers interdits).";
        // One word per player since the last Sunday slot, counting words already chosen or used.
        long week = Rituals.previous(DayOfWeek.SUNDAY, SUNDAY_HOUR, 0, System.currentTimeMillis());
        for (Mot m : mots) if (m.uuid.equals(p.getUUID()) && m.at >= week) return "Tu as deja propose ton mot cette semaine.";
        Mot m = new Mot();
        // The number comes from the persisted counter; staff use it in the choose command.
        m.no = nextMotNo++;
        m.uuid = p.getUUID();
        m.name = p.getName().getString();
        m.text = text;
        m.at = System.currentTimeMillis();
        mots.add(m);
        while (mots.size() > MAX_MOTS) mots.remove(0);
        dirty = true;
        save();
        // Previent le staff en ligne, avec un lien pour choisir le mot.
        for (ServerPlayer s : RitualService.onlineManagers(p.getServer())) {
            s.sendSystemMessage(RitualService.col("[Gazette] ", 0xE8C878)
                    .append(RitualService.white(m.name + " : « " + m.text + " » "))
                    .append(RitualService.action("Choisir", "/staff gazette choisir " + m.no, 0x8AF0FF, "Mettre ce mot dans la Gazette (" + MAX_CHOSEN + " max)")));
        }
        // Empty string tells the caller the word was accepted.
        return "";
    }

    /** Les mots des deux dernieres semaines en attente (non publies). */
    public static List<Mot> motsOfWindow() {
        if (!ensure()) return List.of();
        // A fixed 14 days back from now, not tied to Sunday slots.
        long from = System.currentTimeMillis() - 14L * 86_400_000L;
        List<Mot> out = new ArrayList<>();
        for (Mot m : mots) if (!m.used && m.at >= from) out.add(m);
        return out;
    }

    /** /staff gazette choisir <no> : choisit ou retire un mot. */
    public static String toggleMot(int no) {
        if (!ensure()) return "Indisponible.";
        Mot target = null;
        int chosen = 0;
        // Both the target and the count of chosen words are taken from unused words inside the
        // 14-day window.
        for (Mot m : motsOfWindow()) {
            if (m.no == no) target = m;
            if (m.chosen) chosen++;
        }
        if (target == null) return "Mot n°" + no + " introuvable (deja publie ou trop ancien).";
        // The cap is only checked when choosing, so a chosen word can always be withdrawn; with 5
        // chosen, a sixth is refused.
        if (!target.chosen && chosen >= MAX_CHOSEN) return "Deja " + MAX_CHOSEN + " mots choisis : retires-en un d'abord.";
        target.chosen = !target.chosen;
        dirty = true;
        save();
        return (target.chosen ? "Choisi" : "Retire") + " : « " + target.text + " » (" + target.name + ")";
    }

    /**
     * Unlike motsOfWindow, no age limit: the first 5 chosen and unused words in list order, oldest
     * first.
     */
    private static List<Mot> chosenMots() {
        List<Mot> out = new ArrayList<>();
        for (Mot m : mots) if (m.chosen && !m.used && out.size() < MAX_CHOSEN) out.add(m);
        return out;
    }

    private static List<String> motLines() {
        List<String> out = new ArrayList<>();
        for (Mot m : chosenMots()) out.add("« " + m.text + " » — " + m.name);
        return out;
    }

    private static void freezeMots(Edition ed) {
        // Les mots choisis deviennent une rubrique fixe de l'edition ; ils sont consommes.
        List<String> lines = motLines();
        // Marked used so they leave the pending list and do not reappear in later drafts.
        for (Mot m : chosenMots()) m.used = true;
        // Any earlier words section is replaced, so the edition never carries two of them.
        ed.sections.removeIf(s -> s.title().equals(MOTS_TITLE));
        if (!lines.isEmpty()) ed.sections.add(new Section(MOTS_TITLE, lines));
    }

    /**
     * Also the key emoji() and sectionsOf use for the words section.
     */
    private static final String MOTS_TITLE = "Le mot des joueurs";

    /** Filtre minimal : pas de lien, pas de mot de la liste des mots interdits. */
    public static boolean isClean(String text) {
        String low = text.toLowerCase(Locale.ROOT);
        // (?s) lets the pattern cross newlines; besides explicit links, a name of 2 or more
        // letters, digits or dashes followed by a listed suffix, such as "shop.fr", is refused.
        if (low.matches("(?s).*(https?://|www\\.|discord\\.gg|\\b[a-z0-9-]{2,}\\.(com|fr|net|org|gg|io|be|ch|xyz|tv|me)\\b).*")) return false;
        // NFD then stripping marks removes accents, and other non-alphanumerics become single
        // spaces, so "Écoute ça!" becomes "ecoute ca".
        String norm = Normalizer.normalize(low, Normalizer.Form.NFD).replaceAll("\\p{M}", "").replaceAll("[^a-z0-9]+", " ").trim();
        // Padding with spaces lets banned words be matched as whole words at either end of the
        // text.
        String padded = " " + norm + " ";
        for (String w : CommunityConfig.gazetteBannedWords()) {
            // Words of 5 or more letters are also matched inside the text with spaces removed, so
            // a banned "abcde" written as "a b c d e" is still refused; empty entries are ignored.
            if (!w.isEmpty() && (padded.contains(" " + w + " ") || (w.length() >= 5 && norm.replace(" ", "").contains(w)))) return false;
        }
        return true;
    }

    // --- lecture (/rank gazette) + vue --------------------------------------------------------

    public static Edition latest(boolean preview) {
        if (!ensure()) return null;
        // With no draft, a preview is built for the current week and handed back without being
        // stored.
        if (preview) return draft != null ? draft : build(Rituals.previous(DayOfWeek.SUNDAY, SUNDAY_HOUR, 0, System.currentTimeMillis()), System.currentTimeMillis(), lastNo + 1);
        // Editions are kept newest first, so index 0 is the latest published.
        return editions.isEmpty() ? null : editions.get(0);
    }

    public static List<Integer> publishedNumbers() {
        List<Integer> out = new ArrayList<>();
        if (!ensure()) return out;
        for (Edition ed : editions) out.add(ed.no);
        return out;
    }

    public static Edition published(int no) {
        if (!ensure()) return null;
        for (Edition ed : editions) if (ed.no == no) return ed;
        return null;
    }

    /**
     * Same rule as proposeMot: any word since the last Sunday slot counts.
     */
    public static boolean motThisWeek(UUID player) {
        if (!ensure() || player == null) return false;
        long week = Rituals.previous(DayOfWeek.SUNDAY, SUNDAY_HOUR, 0, System.currentTimeMillis());
        for (Mot m : mots) if (m.uuid.equals(player) && m.at >= week) return true;
        return false;
    }

    public static int maxChosen() { return MAX_CHOSEN; }

    /**
     * The number the next publish will use.
     */
    public static int nextNumber() { return ensure() ? (draft != null ? draft.no : lastNo + 1) : 0; }

    public static int editionCount() { return ensure() ? editions.size() : 0; }

    /** Ouvre les n dernieres editions publiees dans un seul livre. */
    public static boolean openRecent(ServerPlayer p, int n) {
        if (p == null || n <= 0 || !ensure() || editions.isEmpty()) return false;
        List<Component> pages = new ArrayList<>();
        int count = Math.min(n, editions.size());
        // Thirty pages shared by integer division: 4 editions give 7 pages each (28 in all), one
        // edition gets all 30.
        int share = 30 / count; // 30 pages au plus, partagees entre les editions
        for (int i = 0; i < count; i++) {
            List<Component> ed = GazetteBook.pages(editions.get(i), false);
            // Each edition contributes its first pages from GazetteBook.pages, fewer when the
            // edition is shorter.
            pages.addAll(ed.subList(0, Math.min(share, ed.size())));
        }
        // All selected pages travel in one packet to this player only.
        PacketDistributor.sendToPlayer(p, new GazetteBookPacket(pages));
        return true;
    }

    /** Sections d'un rendu : une edition publiee garde ses mots geles, un apercu ajoute les choisis. */
    static List<Section> sectionsOf(Edition ed) {
        // A published edition already holds its frozen words, so its stored list is returned as
        // is.
        if (ed.publishedAt > 0) return ed.sections;
        // For a draft, a copy gets the currently chosen words appended without marking them used.
        List<Section> out = new ArrayList<>(ed.sections);
        List<String> m = motLines();
        if (!m.isEmpty()) out.add(new Section(MOTS_TITLE, m));
        return out;
    }

    // --- formatage commun -----------------------------------------------------------------------

    private static String emoji(String title) {
        // Unknown titles, such as ones read back from an older file, get a plain bullet.
        return switch (title) {
            case CHAPTER_TITLE -> "📜";
            case "Promotions" -> "🎖️";
            case VILLAGES_TITLE -> "🏘️";
            case FOIRE_TITLE -> "🎪";
            case "Nouveaux panoramas" -> "🔭";
            case "Les rendez-vous" -> "📅";
            case RECORDS_TITLE -> "🏆";
            case "Mentors de la semaine" -> "🤝";
            case "Les metiers de la semaine" -> "🛠️";
            case "A venir" -> "⏳";
            case MOTS_TITLE -> "💬";
            default -> "▪️";
        };
    }

    /** Texte Discord (markdown) d'une edition. */
    static String discordText(Edition ed) {
        StringBuilder sb = new StringBuilder();
        sb.append("# 📰 La Gazette du dimanche\n");
        // "-#" starts a Discord subtext line; it shows the number, the end date and the start date
        // of the window.
        sb.append("-# n°").append(ed.no).append(" · edition du ").append(Rituals.day(ed.to)).append(" · la semaine depuis le ").append(Rituals.day(ed.from)).append('\n');
        // Player-supplied text passes through DiscordWebhook.plain before entering the markdown.
        if (!ed.headline.isEmpty()) sb.append("> **").append(DiscordWebhook.plain(ed.headline)).append("**\n");
        for (Section s : ed.sections) {
            sb.append("\n### ").append(emoji(s.title())).append(' ').append(s.title()).append('\n');
            for (String l : s.lines()) sb.append("- ").append(DiscordWebhook.plain(l)).append('\n');
        }
        // An edition with no sections still gets a closing line.
        if (ed.sections.isEmpty()) sb.append("\nUne semaine calme au village. A dimanche prochain !\n");
        sb.append("\n-# A lire en jeu : /rank gazette · ton mot pour la prochaine : /rank gazette proposer");
        return sb.toString();
    }

    // Taille max d'un message Discord, nombre max de messages et pause entre deux envois.
    public static final int DISCORD_MAX = 1900;
    /**
     * Chunks of at most 1900 characters stay under Discord's 2000-character limit and leave room
     * for the role mention added to the first one.
     */
    public static final int DISCORD_MAX_MESSAGES = 6;
    /**
     * Pause between two chunks of one edition.
     */
    private static final long DISCORD_GAP_MS = 600L;

    /**
     * Decoupe le texte en paquets d'au plus max caracteres. Coupe de preference
     * avant une rubrique (###), sinon a une fin de ligne, sinon a max. Si tout
     * ne tient pas dans maxChunks paquets, le dernier renvoie a /rank gazette.
     */
    public static List<String> splitDiscord(String text, int max, int maxChunks) {
        // A null text gives an empty list, and so does a maxChunks of 0.
        List<String> out = new ArrayList<>();
        String rest = text == null ? "" : text;
        while (!rest.isEmpty() && out.size() < maxChunks) {
            // Text that fits becomes the last chunk as is.
            if (rest.length() <= max) { out.add(rest); rest = ""; break; }
            // lastIndexOf(str, max) finds a section heading starting at or before max.
            int cut = rest.lastIndexOf("\n### ", max);
            // A break too close to the start is rejected: with max 1900, any cut before index 633
            // falls back to a newline, then to a hard cut at 1900.
            if (cut < max / 3) cut = rest.lastIndexOf('\n', max);
            if (cut < max / 3) cut = max;
            // Steps back one if the cut would split a surrogate pair, such as an emoji.
            if (Character.isHighSurrogate(rest.charAt(cut - 1))) cut--;
            out.add(rest.substring(0, cut).stripTrailing());
            // Leading whitespace of the remainder is dropped so the next chunk does not open with
            // blank lines.
            rest = rest.substring(cut).replaceFirst("^\\s+", "");
        }
        // Text still left after maxChunks chunks is not sent; the last chunk instead points
        // readers to the in-game command.
        if (!rest.isEmpty() && !out.isEmpty()) {
            // Texte restant : le dernier paquet renvoie a la lecture en jeu.
            String tail = "\n-# (suite en jeu : /rank gazette)";
            String last = out.get(out.size() - 1);
            // The tail is 34 characters, so with max 1900 the last chunk is cut back to about 1866
            // characters, at a newline if one exists before that.
            if (last.length() + tail.length() > max) {
                int room = Math.max(0, max - tail.length());
                int cut = last.lastIndexOf('\n', room);
                // No usable newline means a hard cut at the room left.
                if (cut <= 0) cut = room;
                // Same surrogate guard as above, so the cut never leaves half an emoji.
                if (cut > 0 && cut < last.length() && Character.isHighSurrogate(last.charAt(cut - 1))) cut--;
                last = last.substring(0, cut).stripTrailing();
            }
            out.set(out.size() - 1, last + tail);
        }
        return out;
    }

    private static void postDiscord(Edition ed) {
        List<String> chunks = splitDiscord(discordText(ed), DISCORD_MAX, DISCORD_MAX_MESSAGES);
        if (chunks.isEmpty()) return;
        // Le role gazette n'est mentionne que dans le premier paquet (une seule alerte).
        String role = CommunityConfig.roleFor("gazette");
        // The role is mentioned only in the first chunk, so members get a single alert.
        String first = (role.isEmpty() ? "" : "<@&" + role + ">\n") + chunks.get(0);
        // The role id goes to the webhook as the role allowed to be pinged.
        CompletableFuture<?> f = postOne(first, role.isEmpty() ? null : List.of(role));
        for (int i = 1; i < chunks.size(); i++) {
            String c = chunks.get(i);
            // handle(...) turns a failed post into null, so one failed chunk does not stop the
            // rest; 3 chunks post as first, 600 ms, second, 600 ms, third.
            f = f.handle((r, err) -> null)
                    .thenCompose(x -> delay(DISCORD_GAP_MS))
                    .thenCompose(x -> postOne(c, null));
        }
    }

    /**
     * A no-op task on the delayed executor, which completes after the given time.
     */
    private static CompletableFuture<Void> delay(long ms) {
        return CompletableFuture.runAsync(() -> {},
                CompletableFuture.delayedExecutor(ms, TimeUnit.MILLISECONDS));
    }

    /** Un webhook, et un rate limit 429 : on respecte Retry-After et on repasse une fois. */
    private static CompletableFuture<?> postOne(String content, List<String> roles) {
        return DiscordWebhook.send("La Gazette", null, content, roles).thenCompose(resp -> {
            // Only HTTP 429 triggers a retry, and only once; the second response is returned
            // whatever its status.
            if (resp != null && resp.statusCode() == 429) {
                long wait = 2000;
                // Retry-After is read as seconds, so "1.5" gives 1500 ms; a missing header means 2
                // s, and an unparsable one keeps the default 2000.
                try { wait = (long) (1000 * Double.parseDouble(resp.headers().firstValue("Retry-After").orElse("2"))); }
                catch (RuntimeException ignored) {}
                // Clamped to 500–30,000 ms: "60" waits 30,000 and "0.2" waits 500.
                long w = Math.max(500, Math.min(30_000, wait));
                Ranks.LOGGER.info("[gazette] Discord rate limit: retry in {} ms", w);
                return delay(w).thenCompose(x -> DiscordWebhook.send("La Gazette", null, content, roles));
            }
            return CompletableFuture.completedFuture(resp);
        });
    }

    private static String clip(String s, int max) {
        if (s == null) return "";
        // Null becomes empty; longer text is cut to its first max chars.
        return s.length() > max ? s.substring(0, max) : s;
    }

    // --- persistance ------------------------------------------------------------------------------

    private static boolean ensure() {
        // Without a running server every public entry becomes a no-op.
        MinecraftServer server = Ranks.getServer();
        if (server == null) return false;
        Path f;
        try {
            // A failure to resolve the world path is treated like having no server.
            f = server.getWorldPath(LevelResource.ROOT).resolve("ranks").resolve("gazette.json");
        } catch (RuntimeException e) {
            return false;
        }
        // Loading happens on the first call and again whenever the world path changes, so each
        // world keeps its own gazette state.
        if (!f.equals(file)) {
            file = f;
            load();
        }
        return true;
    }

    /**
     * All state is reset first, so a missing or unreadable file gives a fresh gazette.
     */
    private static void load() {
        promotions.clear();
        belvederes.clear();
        mentors.clear();
        mots.clear();
        editions.clear();
        villages.clear(); foires.clear(); records.clear();
        draft = null;
        lastSlot = 0;
        lastNo = 0;
        nextMotNo = 1;
        dirty = false;
        // No file yet is the normal first-run case and is not logged.
        if (file == null || !Files.exists(file)) return;
        try {
            // Entries are parsed one by one in their own try, so a malformed entry is skipped; a
            // failure outside them is logged and keeps whatever was read before it.
            JsonObject o = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            readNotes(o, "promotions", promotions, MAX_PROMOS);
            readNotes(o, "belvederes", belvederes, MAX_NOTES);
            readNotes(o, "mentors", mentors, MAX_NOTES);
            readWeekNews(o);
            if (o.has("mots") && o.get("mots").isJsonArray())
                for (JsonElement el : o.getAsJsonArray("mots")) {
                    // Caps are applied on load as well as on insertion.
                    if (mots.size() >= MAX_MOTS) break;
                    try {
                        JsonObject j = el.getAsJsonObject();
                        Mot m = new Mot();
                        m.no = j.get("no").getAsInt();
                        m.uuid = UUID.fromString(j.get("uuid").getAsString());
                        m.name = j.get("name").getAsString();
                        m.text = j.get("text").getAsString();
                        m.at = j.get("at").getAsLong();
                        // Absent flags mean false, matching save(), which writes them only when
                        // true.
                        m.chosen = j.has("chosen") && j.get("chosen").getAsBoolean();
                        m.used = j.has("used") && j.get("used").getAsBoolean();
                        mots.add(m);
                    } catch (RuntimeException ignored) {}
                }
            // An unreadable draft becomes null, and the next Sunday slot will build a new one.
            if (o.has("draft") && o.get("draft").isJsonObject()) draft = readEdition(o.getAsJsonObject("draft"));
            if (o.has("editions") && o.get("editions").isJsonArray())
                for (JsonElement el : o.getAsJsonArray("editions")) {
                    Edition ed = el.isJsonObject() ? readEdition(el.getAsJsonObject()) : null;
                    // Stored order is newest first and is kept; editions that fail to parse are
                    // skipped, and at most 8 are taken.
                    if (ed != null && editions.size() < MAX_EDITIONS) editions.add(ed);
                }
            if (o.has("lastSlot")) lastSlot = o.get("lastSlot").getAsLong();
            if (o.has("lastNo")) lastNo = o.get("lastNo").getAsInt();
            // The counter never drops below 1.
            if (o.has("nextMotNo")) nextMotNo = Math.max(1, o.get("nextMotNo").getAsInt());
        } catch (Exception e) {
            Ranks.LOGGER.warn("gazette.json unreadable, starting empty: {}", e.toString());
        }
    }

    /**
     * Each list has its own cap, and each entry its own try, so one bad note does not cost the
     * others.
     */
    private static void readWeekNews(JsonObject o) {
        if (o.has("villages") && o.get("villages").isJsonArray()) for (JsonElement el : o.getAsJsonArray("villages")) {
            if (villages.size() >= MAX_VILLAGE_NOTES) break;
            try {
                JsonObject j = el.getAsJsonObject();
                villages.add(new VNote(j.get("kind").getAsString(), j.get("bourg").getAsInt(), j.get("name").getAsString(), j.get("detail").getAsString(), j.get("at").getAsLong()));
            } catch (RuntimeException ignored) {}
        }
        if (o.has("foires") && o.get("foires").isJsonArray()) for (JsonElement el : o.getAsJsonArray("foires")) {
            if (foires.size() >= MAX_FOIRES) break;
            try {
                JsonObject j = el.getAsJsonObject();
                List<String> lines = new ArrayList<>();
                // A fair entry without a lines array throws and is skipped; its lines are capped
                // at 8 here too.
                for (JsonElement l : j.getAsJsonArray("lines")) if (lines.size() < 8) lines.add(l.getAsString());
                foires.add(new FNote(j.get("place").getAsString(), j.get("day").getAsString(), lines, j.get("at").getAsLong()));
            } catch (RuntimeException ignored) {}
        }
        if (o.has("records") && o.get("records").isJsonArray()) for (JsonElement el : o.getAsJsonArray("records")) {
            if (records.size() >= MAX_RECORDS) break;
            try {
                JsonObject j = el.getAsJsonObject();
                // A missing lower flag means higher is better.
                records.add(new Rec(j.get("key").getAsString(), j.get("value").getAsLong(), j.has("lower") && j.get("lower").getAsBoolean(), j.get("text").getAsString(), j.get("at").getAsLong()));
            } catch (RuntimeException ignored) {}
        }
    }

    /**
     * Writes the same keys readWeekNews reads back.
     */
    private static void writeWeekNews(JsonObject o) {
        JsonArray vs = new JsonArray();
        for (VNote n : villages) {
            JsonObject j = new JsonObject();
            j.addProperty("kind", n.kind()); j.addProperty("bourg", n.bourg()); j.addProperty("name", n.name());
            j.addProperty("detail", n.detail()); j.addProperty("at", n.at());
            vs.add(j);
        }
        o.add("villages", vs);
        JsonArray fs = new JsonArray();
        for (FNote f : foires) {
            JsonObject j = new JsonObject();
            j.addProperty("place", f.place()); j.addProperty("day", f.day()); j.addProperty("at", f.at());
            JsonArray ls = new JsonArray(); for (String l : f.lines()) ls.add(l);
            j.add("lines", ls);
            fs.add(j);
        }
        o.add("foires", fs);
        JsonArray rs = new JsonArray();
        for (Rec r : records) {
            JsonObject j = new JsonObject();
            j.addProperty("key", r.key()); j.addProperty("value", r.value());
            // Written only when true, matching the default on read.
            if (r.lower()) j.addProperty("lower", true);
            j.addProperty("text", r.text()); j.addProperty("at", r.at());
            rs.add(j);
        }
        o.add("records", rs);
    }

    /**
     * A missing or non-array key leaves the list empty.
     */
    private static void readNotes(JsonObject o, String key, List<Note> out, int max) {
        if (!o.has(key) || !o.get(key).isJsonArray()) return;
        for (JsonElement el : o.getAsJsonArray(key)) {
            if (out.size() >= max) break;
            try {
                JsonObject j = el.getAsJsonObject();
                // A missing rank reads as 0, matching notesJson, which omits 0.
                out.add(new Note(UUID.fromString(j.get("uuid").getAsString()), j.get("name").getAsString(),
                        j.get("text").getAsString(), j.has("rank") ? j.get("rank").getAsInt() : 0, j.get("at").getAsLong()));
            } catch (RuntimeException ignored) {}
        }
    }

    /**
     * Any missing required field makes the whole edition null, so it is dropped rather than half
     * restored.
     */
    private static Edition readEdition(JsonObject j) {
        try {
            Edition ed = new Edition();
            ed.no = j.get("no").getAsInt();
            ed.from = j.get("from").getAsLong();
            ed.to = j.get("to").getAsLong();
            ed.generatedAt = j.get("generatedAt").getAsLong();
            ed.publishedAt = j.has("publishedAt") ? j.get("publishedAt").getAsLong() : 0;
            ed.headline = j.has("headline") ? j.get("headline").getAsString() : "";
            // Lines per section and the number of sections are capped as they are read.
            if (j.has("sections")) for (JsonElement el : j.getAsJsonArray("sections")) {
                JsonObject s = el.getAsJsonObject();
                List<String> lines = new ArrayList<>();
                for (JsonElement l : s.getAsJsonArray("lines")) if (lines.size() < MAX_LINES_PER_SECTION) lines.add(l.getAsString());
                if (ed.sections.size() < MAX_SECTIONS) ed.sections.add(new Section(s.get("title").getAsString(), lines));
            }
            return ed;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * publishedAt is omitted for drafts, so readEdition restores it as 0 and the draft stays a
     * draft.
     */
    private static JsonObject editionJson(Edition ed) {
        JsonObject j = new JsonObject();
        j.addProperty("no", ed.no);
        j.addProperty("from", ed.from);
        j.addProperty("to", ed.to);
        j.addProperty("generatedAt", ed.generatedAt);
        if (ed.publishedAt > 0) j.addProperty("publishedAt", ed.publishedAt);
        j.addProperty("headline", ed.headline);
        JsonArray secs = new JsonArray();
        for (Section s : ed.sections) {
            JsonObject so = new JsonObject();
            so.addProperty("title", s.title());
            JsonArray lines = new JsonArray();
            for (String l : s.lines()) lines.add(l);
            so.add("lines", lines);
            secs.add(so);
        }
        j.add("sections", secs);
        return j;
    }

    /**
     * Rank is written only when non-zero; readNotes supplies 0 when absent.
     */
    private static JsonArray notesJson(List<Note> list) {
        JsonArray arr = new JsonArray();
        for (Note n : list) {
            JsonObject j = new JsonObject();
            j.addProperty("uuid", n.uuid().toString());
            j.addProperty("name", n.name());
            j.addProperty("text", n.text());
            if (n.rank() != 0) j.addProperty("rank", n.rank());
            j.addProperty("at", n.at());
            arr.add(j);
        }
        return arr;
    }

    /**
     * The whole file is rewritten on each save from the in-memory state.
     */
    private static void save() {
        // Before ensure() has found a world path there is nowhere to write.
        if (file == null) return;
        JsonObject o = new JsonObject();
        o.add("promotions", notesJson(promotions));
        o.add("belvederes", notesJson(belvederes));
        o.add("mentors", notesJson(mentors));
        writeWeekNews(o);
        JsonArray ms = new JsonArray();
        for (Mot m : mots) {
            JsonObject j = new JsonObject();
            j.addProperty("no", m.no);
            j.addProperty("uuid", m.uuid.toString());
            j.addProperty("name", m.name);
            j.addProperty("text", m.text);
            j.addProperty("at", m.at);
            if (m.chosen) j.addProperty("chosen", true);
            if (m.used) j.addProperty("used", true);
            ms.add(j);
        }
        o.add("mots", ms);
        // No draft key is written when there is no draft, so load() leaves draft null.
        if (draft != null) o.add("draft", editionJson(draft));
        JsonArray eds = new JsonArray();
        for (Edition ed : editions) eds.add(editionJson(ed));
        o.add("editions", eds);
        o.addProperty("lastSlot", lastSlot);
        o.addProperty("lastNo", lastNo);
        o.addProperty("nextMotNo", nextMotNo);
        try {
            // Creates the ranks folder on the first save of a world.
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(o));
            // dirty is cleared only after a successful write, so a failed save is retried on the
            // next tick.
            dirty = false;
        } catch (Exception e) {
            Ranks.LOGGER.warn("gazette.json not saved: {}", e.toString());
        }
    }
}
