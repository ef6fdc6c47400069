/*
 * Loads a world's rank configuration from three JSON files in its ranks folder: grades, reward
 * commands per grade, and grade objectives, writing default content for any file that is missing.
 * load() clears all state and must run before anything else. Grades are read first because sorting
 * objectives looks up each objective's grade position, and the Belvedere step needs both lists.
 * Two one-shot migrations, tracked with marker files beside the JSON, update older default Echoue
 * thresholds and Belvedere wording. After loading, callers query grades, rewards and objectives,
 * change objectives in memory and persist them, or replace grades and rewards through writeEdited,
 * which takes backups first.
 */
package com.solvinix.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.data.StatType;
import com.solvinix.events.BelvedereService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GradeLoader {

    /**
     * Shared pretty-printing serializer used for every file this class writes, so the JSON stays
     * readable for hand edits after a save.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Grades in file order. A grade's position here is its index for getGrade, getGradeIndexById
     * and objective sorting, so reordering grades.json changes those indexes.
     */
    private final List<GradeDefinition> grades = new ArrayList<>();
    /**
     * Reward commands keyed by grade id. A grade missing from the map has no rewards, and
     * getRewards returns an empty list for it.
     */
    private final Map<String, List<String>> rewards = new HashMap<>();
    /**
     * All objectives, kept sorted by the position of their grade. Objectives whose grade id is
     * unknown sit at the end.
     */
    private final List<ObjectiveDefinition> objectives = new ArrayList<>();
    /**
     * Maps a grade id to that grade's objectives in sorted order. It is rebuilt from objectives
     * after every load, add or remove, so it must not be edited on its own.
     */
    private final Map<String, List<ObjectiveDefinition>> objectivesByGrade = new HashMap<>();
    /**
     * Set by load and null until then. While it is null, writeEdited throws and
     * saveObjectivesToDisk does nothing.
     */
    private Path ranksDir;
    /** True when objectives.json existed but could not be parsed at startup. */
    private boolean objectivesLoadFailed = false;
    /** True when objectives.json was created at startup (a fresh default file). */
    private boolean objectivesGenerated = false;

    // Current and previous default wording of the Belvedere objective.
    private static final String BELVEDERE_TITLE = "Creer un panorama";
    private static final String BELVEDERE_DESC =
            "Un point de vue en hauteur avec un petit decor, une photo panoramique, un nom et une description";
    /**
     * Only text exactly equal to these earlier defaults is rewritten. Title and description are
     * compared separately, so one can be migrated while the other keeps custom wording.
     */
    private static final String OLD_BELVEDERE_TITLE = "Creer un belvedere";
    private static final String OLD_BELVEDERE_DESC =
            "Un point de vue en hauteur avec un petit decor, une photo panorama, un nom et une description";

    // Old and current default Echoue thresholds.
    private static final long OLD_ECHOUE_MOBS = 10L;
    private static final long OLD_ECHOUE_CROPS = 5L;
    /**
     * The current defaults swap the two old numbers: 10 mob kills and 5 crops become 5 mob kills
     * or 10 crops.
     */
    private static final long ECHOUE_MOBS = 5L;
    private static final long ECHOUE_CROPS = 10L;

    /**
     * Calling load again fully resets the in-memory state, so it also serves as a reload. A
     * failure to create the ranks folder is only logged; the loaders then find no files, build
     * defaults in memory and log their failed writes.
     */
    public void load(Path worldDir) {
        grades.clear();
        rewards.clear();
        objectives.clear();
        objectivesByGrade.clear();

        ranksDir = worldDir.resolve("ranks");
        try {
            Files.createDirectories(ranksDir);
        } catch (IOException e) {
            Ranks.LOGGER.error("Failed to create ranks directory", e);
        }

        // Order matters here. Grades must load before objectives, because sorting objectives maps
        // each grade id to its index in grades, and the Belvedere step needs both lists filled.
        loadGrades(ranksDir.resolve("grades.json"));
        loadRewards(ranksDir.resolve("rewards.json"));
        loadObjectives(ranksDir.resolve("objectives.json"));
        ensureBelvedereObjective();
        // Keep GradeAnchor in step with the loaded grades, default fallback included.
        java.util.List<String> ids = new java.util.ArrayList<>();
        // The ids are passed in grade order, so index i of this list matches getGrade(i).
        for (GradeDefinition g : grades) ids.add(g.id());
        GradeAnchor.set(ids);
    }

    /**
     * Migrates the Belvedere objective wording written by earlier defaults
     * ("Creer un belvedere") to the current one. Only the exact previous
     * default strings are touched: the objective id is preserved and custom
     * wording is kept. The change is saved immediately.
     */
    private void migrateBelvedereWording(String id) {
        // If the objective is absent (deleted, or never created), there is nothing to migrate;
        // ensureBelvedereObjective then decides whether to add it.
        ObjectiveDefinition o = getObjectiveById(id);
        if (o == null) return;
        // Example: a title still equal to "Creer un belvedere" with a custom description gets the
        // new title and keeps its description.
        String title = OLD_BELVEDERE_TITLE.equals(o.displayName()) ? BELVEDERE_TITLE : o.displayName();
        String desc = OLD_BELVEDERE_DESC.equals(o.description()) ? BELVEDERE_DESC : o.description();
        // When nothing differs from the current text, nothing is rewritten or saved, which makes
        // the migration a no-op on every later start.
        if (title.equals(o.displayName()) && desc.equals(o.description())) return;
        // Replacing through remove then add keeps the id and grade, but the objective is appended
        // before re-sorting, so the stable sort puts it after the other objectives of the same
        // grade.
        removeObjective(id);
        addObjective(new ObjectiveDefinition(o.id(), title, desc, o.gradeId()));
        // If objectives.json failed to load, this save is refused, so the new wording exists only
        // in memory until the file is repaired and reloaded.
        saveObjectivesToDisk();
        Ranks.LOGGER.info("Objective '{}': default wording migrated to \"{}\"", id, title);
    }

    /**
     * Adds the Belvedere grade objective once. A marker file in the ranks dir
     * keeps a manual removal from being undone on a later startup.
     */
    private void ensureBelvedereObjective() {
        // The marker file only needs to exist; its content is for information only.
        Path marker = ranksDir.resolve(".belvedere_objective_added");
        String id = "p4_belvedere";

        // The migration runs first, so an existing objective gets its new wording before the early
        // return just below.
        migrateBelvedereWording(id);

        // The objective is already present, either loaded from the file or just migrated. Nothing
        // is added, and the marker is neither checked nor written.
        if (getObjectiveById(id) != null) return;

        // The marker is ignored when objectives.json was just generated or
        // could not be read, so the objective is restored in those cases.
        if (Files.exists(marker) && !objectivesGenerated && !objectivesLoadFailed) return;

        // BelvedereService picks the grade from the loaded grades. It is given a test that is true
        // for grade ids that already have at least one objective.
        String gradeId = BelvedereService.objectiveGradeId(grades, g -> !getObjectivesForGrade(g).isEmpty());
        // If no grade is returned, the objective is skipped and no marker is written, so the check
        // runs again on the next load.
        if (gradeId == null) return;

        // The wording matches BELVEDERE_TITLE and BELVEDERE_DESC, so migrateBelvedereWording
        // leaves it unchanged on later starts.
        addObjective(new ObjectiveDefinition(id,
                        "Creer un panorama",
                        "Un point de vue en hauteur avec un petit decor, une photo panoramique, un nom et une description",
                        gradeId));
        if (objectivesLoadFailed) {
            // Memory only: saving is refused while objectives.json is
            // unreadable, and the marker is left unwritten.
            Ranks.LOGGER.info("Added the grade objective '{}' to grade '{}' in memory (objectives.json unreadable)",
                    id, gradeId);
            return;
        }
        // The objectives file is saved before the marker is written. If the marker write fails,
        // the objective is already on disk, and the getObjectiveById check prevents a second
        // addition next time.
        saveObjectivesToDisk();
        try {
            // Records the day and the chosen grade id for anyone who inspects the folder.
            Files.writeString(marker, "added " + java.time.LocalDate.now() + " on grade " + gradeId);
        } catch (IOException e) {
            Ranks.LOGGER.warn("Could not write {}", marker, e);
        }
        Ranks.LOGGER.info("Added the grade objective '{}' to grade '{}' (carnet de voyage)", id, gradeId);
    }

    /**
     * There are three outcomes. A missing file gives defaults that are written out. A readable
     * file gives its grades plus a possible Echoue migration. Any failure gives defaults in memory
     * only and leaves the broken file as it was.
     */
    private void loadGrades(Path file) {
        if (!Files.exists(file)) {
            grades.addAll(getDefaultGrades());
            // The generated defaults are written so the file exists for later editing; a failed
            // write is only logged.
            saveGrades(file);
            Ranks.LOGGER.info("Generated default grades.json with {} grades", grades.size());
            return;
        }
        try {
            String json = Files.readString(file);
            // The top level must be a JSON array. An object or malformed text throws and lands in
            // the catch below.
            JsonArray arr = JsonParser.parseString(json).getAsJsonArray();
            for (JsonElement elem : arr) {
                // One grade is added per array element, in array order; migrateEchoue relies on
                // this index alignment.
                grades.add(GradeDefinition.fromJson(elem.getAsJsonObject()));
            }
            Ranks.LOGGER.info("Loaded {} grades from grades.json", grades.size());

            // One-shot Echoue migration. The marker file is written even when
            // nothing changed, so the file is not rescanned on every start;
            // a backup is made before the file is rewritten.
            Path marker = file.resolveSibling(".echoue_anyof_migrated");
            // The marker sits beside grades.json. Once it exists, the Echoue check never runs
            // again, even if grades.json is later replaced.
            if (!Files.exists(marker)) {
                // migrateEchoue edits the in-memory grades. The file is rewritten only when
                // something changed, and only after the backup.
                boolean changed = migrateEchoue(arr);
                if (changed) {
                    // The backup is taken before the overwrite so the pre-migration file survives;
                    // saveGrades still runs if no backup slot was free.
                    backup(file);
                    saveGrades(file);
                }
                // The marker is written whether or not the migration changed anything. If this
                // write fails, the check simply runs again on the next start.
                try {
                    Files.writeString(marker, "checked " + java.time.LocalDate.now());
                } catch (IOException m) {
                    Ranks.LOGGER.warn("Could not write {}", marker, m);
                }
            }
        } catch (Exception e) {
            // Any exception ends up here, including a bad element in the middle of the array.
            // Grades parsed so far are discarded so no partial list is kept, and the defaults are
            // not saved, so the broken file remains for repair.
            Ranks.LOGGER.error("Failed to load grades.json, using defaults", e);
            grades.clear();
            grades.addAll(getDefaultGrades());
        }
    }

    /** Backup of grades.json to the first free .bak slot. Never clobbers an
     * existing backup. */
    private static void backup(Path file) {
        // There are ten candidate slots: grades.json.bak, then grades.json.bak.1 to
        // grades.json.bak.9. Example: with .bak and .bak.1 present, the copy goes to
        // grades.json.bak.2.
        for (int i = 0; i < 10; i++) {
            Path bak = file.resolveSibling("grades.json.bak" + (i == 0 ? "" : "." + i));
            if (Files.exists(bak)) continue;
            try {
                // Files.copy without options fails rather than replacing an existing target, which
                // backs up the no-clobber rule.
                Files.copy(file, bak);
                Ranks.LOGGER.info("grades.json backed up to {}", bak.getFileName());
            } catch (IOException e) {
                Ranks.LOGGER.warn("Could not back up grades.json before the Echoue migration", e);
            }
            // Only the first free slot is tried. A failed copy is logged and the method returns
            // without trying the next slot.
            return;
        }
        // This is reached only when all ten slots exist; the caller still overwrites grades.json
        // afterwards.
        Ranks.LOGGER.warn("grades.json not backed up: grades.json.bak .. .bak.9 already exist");
    }

    /** Echoue is passed with either mob kills or crops harvested. */
    private static final int ECHOUE_ANY_OF = GradeDefinition.bit(StatType.MOB_KILLS)
            | GradeDefinition.bit(StatType.CROPS_HARVESTED);

    /**
     * Rewrites an Echoue entry still carrying the old defaults (10 mob kills
     * AND 5 crops, no "anyOf") to 5 mob kills OR 10 crops. An entry with an
     * explicit "anyOf" or other thresholds is left alone.
     */
    private boolean migrateEchoue(JsonArray arr) {
        // Entries align index-for-index with the parsed array.
        for (int i = 0; i < grades.size() && i < arr.size(); i++) {
            // Checking both sizes guards against a length mismatch between the parsed array and
            // the grades list.
            GradeDefinition g = grades.get(i);
            // Only the entry with id echoue is considered; all other grades are skipped.
            if (!"echoue".equals(g.id())) continue;
            // The raw JSON object is checked for the anyOf key, because an explicit key in the
            // file, whatever its value, marks the entry as set by hand.
            JsonObject raw = arr.get(i).getAsJsonObject();
            // Example: 10 mob kills, 5 crops and no anyOf key are migrated. 10 mob kills with 8
            // crops, or any entry with an anyOf key, are left unchanged.
            if (!raw.has("anyOf") && g.mobKills() == OLD_ECHOUE_MOBS && g.cropsHarvested() == OLD_ECHOUE_CROPS) {
                // The grade is rebuilt with the new thresholds and the combined mask and put back
                // at the same index, so grade order is kept.
                grades.set(i, g.withMobsAndCrops(ECHOUE_MOBS, ECHOUE_CROPS).withAnyOf(ECHOUE_ANY_OF));
                Ranks.LOGGER.info("grades.json: Echoue now asks {} mob kills OR {} crops "
                        + "(old default {} AND {})", ECHOUE_MOBS, ECHOUE_CROPS, OLD_ECHOUE_MOBS, OLD_ECHOUE_CROPS);
                return true;
            }
            // The first echoue entry decides the result; any later entry with the same id is never
            // examined.
            return false;
        }
        return false;
    }

    /**
     * Serializes the in-memory grades in order. An I/O failure is only logged, not rethrown.
     */
    private void saveGrades(Path file) {
        JsonArray arr = new JsonArray();
        for (GradeDefinition grade : grades) {
            arr.add(grade.toJson());
        }
        try {
            Files.writeString(file, GSON.toJson(arr));
        } catch (IOException e) {
            Ranks.LOGGER.error("Failed to save grades.json", e);
        }
    }

    /**
     * Unlike grades and objectives, a read failure here does not substitute defaults; the error is
     * logged and the file is left unchanged.
     */
    private void loadRewards(Path file) {
        if (!Files.exists(file)) {
            saveDefaultRewards(file);
            Ranks.LOGGER.info("Generated default rewards.json");
            return;
        }
        try {
            String json = Files.readString(file);
            // Expects an object that maps each grade id to an array of command strings.
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                List<String> cmds = new ArrayList<>();
                // A value that is not an array, or an element that is not a string, throws and
                // ends the whole read through the catch below.
                for (JsonElement elem : entry.getValue().getAsJsonArray()) {
                    cmds.add(elem.getAsString());
                }
                // Grade ids are stored as written, with no check that a matching grade exists.
                rewards.put(entry.getKey(), cmds);
            }
            Ranks.LOGGER.info("Loaded rewards for {} grades", rewards.size());
        } catch (Exception e) {
            Ranks.LOGGER.error("Failed to load rewards.json", e);
        }
    }

    /**
     * Six grades get a default reward; every other grade has none, and getRewards returns an empty
     * list for it. The {player} text is stored as written inside each command.
     */
    private void saveDefaultRewards(Path file) {
        JsonObject obj = new JsonObject();

        JsonArray echoueRewards = new JsonArray();
        echoueRewards.add("give {player} minecraft:bread 16");
        obj.add("echoue", echoueRewards);

        JsonArray rescapeRewards = new JsonArray();
        rescapeRewards.add("give {player} minecraft:iron_ingot 16");
        obj.add("rescape", rescapeRewards);

        JsonArray survivantRewards = new JsonArray();
        survivantRewards.add("give {player} minecraft:diamond 4");
        obj.add("survivant", survivantRewards);

        JsonArray batisseurRewards = new JsonArray();
        batisseurRewards.add("give {player} minecraft:diamond_pickaxe 1");
        obj.add("batisseur", batisseurRewards);

        JsonArray legendeRewards = new JsonArray();
        legendeRewards.add("give {player} minecraft:netherite_ingot 4");
        obj.add("legende", legendeRewards);

        JsonArray mythiqueRewards = new JsonArray();
        mythiqueRewards.add("give {player} minecraft:nether_star 1");
        obj.add("mythique", mythiqueRewards);

        // The defaults are also held in memory, so they apply without a reload.
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            List<String> cmds = new ArrayList<>();
            for (JsonElement elem : entry.getValue().getAsJsonArray()) {
                cmds.add(elem.getAsString());
            }
            rewards.put(entry.getKey(), cmds);
        }

        try {
            // The in-memory copy is filled first, so a failed write still leaves the defaults
            // active for this session.
            Files.writeString(file, GSON.toJson(obj));
        } catch (IOException e) {
            Ranks.LOGGER.error("Failed to save rewards.json", e);
        }
    }

    /**
     * Both flags are reset first, so a reload after repairing the file clears an earlier failure
     * and allows saving again.
     */
    private void loadObjectives(Path file) {
        objectivesLoadFailed = false;
        objectivesGenerated = false;
        if (!Files.exists(file)) {
            // Marks a fresh file, so ensureBelvedereObjective ignores its marker and adds the
            // objective to the new defaults.
            objectivesGenerated = true;
            objectives.addAll(getDefaultObjectives());
            // Calls saveObjectives directly, since the file is known to be absent and the failure
            // flag is not set.
            saveObjectives(file);
            Ranks.LOGGER.info("Generated default objectives.json with {} objectives", objectives.size());
        } else {
            try {
                String json = Files.readString(file);
                // As with grades.json, the top level must be an array with one objective per
                // element.
                JsonArray arr = JsonParser.parseString(json).getAsJsonArray();
                for (JsonElement elem : arr) {
                    objectives.add(ObjectiveDefinition.fromJson(elem.getAsJsonObject()));
                }
                Ranks.LOGGER.info("Loaded {} objectives from objectives.json", objectives.size());
            } catch (Exception e) {
                Ranks.LOGGER.error("Failed to load objectives.json, using defaults", e);
                // The flag blocks saveObjectivesToDisk for the rest of this session, so the
                // unreadable file is kept for repair.
                objectivesLoadFailed = true;
                // Objectives parsed before the error are dropped, so the defaults are not mixed
                // with part of the file.
                objectives.clear();
                objectives.addAll(getDefaultObjectives());
            }
        }

        // Sort objectives by grade order (ascending)
        sortObjectives();

        // Index by grade
        for (ObjectiveDefinition obj : objectives) {
            // The index is built after sorting, so each grade's list keeps the sorted order.
            // Objectives with an unknown grade id are indexed under that id as well.
            objectivesByGrade.computeIfAbsent(obj.gradeId(), k -> new ArrayList<>()).add(obj);
        }
    }

    /**
     * List.sort is stable, so objectives of the same grade keep their order from the file or the
     * defaults list; only grade position decides the order.
     */
    private void sortObjectives() {
        objectives.sort((a, b) -> {
            // Each comparison looks up both grade ids with a linear scan of grades.
            int ia = getGradeIndexById(a.gradeId());
            int ib = getGradeIndexById(b.gradeId());
            // Unknown grades go last
            if (ia == -1) ia = Integer.MAX_VALUE;
            if (ib == -1) ib = Integer.MAX_VALUE;
            // Example: an objective for grade index 3 sorts before one for index 11. One whose
            // grade id is not found is mapped to Integer.MAX_VALUE and sorts after both.
            return Integer.compare(ia, ib);
        });
    }

    /**
     * Writes objectives in their current sorted order. It is called only when the file was missing
     * or through saveObjectivesToDisk, which applies the load-failure guard.
     */
    private void saveObjectives(Path file) {
        JsonArray arr = new JsonArray();
        for (ObjectiveDefinition obj : objectives) {
            arr.add(obj.toJson());
        }
        try {
            Files.writeString(file, GSON.toJson(arr));
        } catch (IOException e) {
            Ranks.LOGGER.error("Failed to save objectives.json", e);
        }
    }

    /**
     * Returns the index's own list, not a copy. An unknown grade id gives an immutable empty list.
     */
    public List<ObjectiveDefinition> getObjectivesForGrade(String gradeId) {
        return objectivesByGrade.getOrDefault(gradeId, List.of());
    }

    /**
     * Linear scan that returns the first match. With duplicate ids, the earliest in sorted order
     * wins; null means there is no such objective.
     */
    public ObjectiveDefinition getObjectiveById(String id) {
        for (ObjectiveDefinition obj : objectives) {
            if (obj.id().equals(id)) return obj;
        }
        return null;
    }

    /**
     * Returns the internal list itself. Changes made through it bypass both the sort and the grade
     * index.
     */
    public List<ObjectiveDefinition> getAllObjectives() {
        return objectives;
    }

    // --- Query ---

    public List<GradeDefinition> getGrades() {
        // The internal list in grade order, not a copy.
        return grades;
    }

    public GradeDefinition getGrade(int index) {
        // Out-of-range indexes fall back to the first grade. Example: index 42 with the 30 default
        // grades returns naufrage. The fallback needs the list to hold at least one grade.
        if (index < 0 || index >= grades.size()) return grades.get(0);
        return grades.get(index);
    }

    public int getGradeCount() {
        return grades.size();
    }

    /**
     * Returns the position of the first grade with this id, or -1 when none matches;
     * sortObjectives moves -1 to the end.
     */
    public int getGradeIndexById(String id) {
        for (int i = 0; i < grades.size(); i++) {
            if (grades.get(i).id().equals(id)) return i;
        }
        return -1;
    }

    /**
     * Grades without rewards get an immutable empty list.
     */
    public List<String> getRewards(String gradeId) {
        return rewards.getOrDefault(gradeId, List.of());
    }

    public Map<String, List<String>> getAllRewards() {
        // Builds a new map with new lists, so edits to the result do not touch the loaded rewards.
        // Key order follows the HashMap's iteration order, not the file.
        Map<String, List<String>> out = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : rewards.entrySet()) {
            out.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        return out;
    }

    /**
     * Null before the first load.
     */
    public Path getRanksDir() {
        return ranksDir;
    }

    /**
     * Replaces grades.json (and rewards.json when a rewards map is provided),
     * with a backup taken first and the same format as {@link #saveGrades} /
     * {@link #saveDefaultRewards}.
     */
    public void writeEdited(List<GradeDefinition> list, Map<String, List<String>> newRewards)
            throws IOException {
        // Prevents use before load, when the target folder is not yet known.
        if (ranksDir == null) {
            throw new IOException("ranks directory unknown");
        }
        // Backups go into a backups subfolder, apart from the .bak files made by the Echoue
        // migration.
        Path backups = ranksDir.resolve("backups");
        Path gradesFile = ranksDir.resolve("grades.json");
        Path rewardsFile = ranksDir.resolve("rewards.json");

        // Both backups are taken before either file is written. rewards.json is backed up only
        // when it is about to be replaced.
        AtomicFiles.backup(gradesFile, backups, 30);
        if (newRewards != null) {
            AtomicFiles.backup(rewardsFile, backups, 30);
        }

        // Uses the same array-of-grade-objects format that loadGrades reads, so the next load can
        // parse it.
        JsonArray arr = new JsonArray();
        for (GradeDefinition grade : list) {
            arr.add(grade.toJson());
        }
        // grades.json is written before rewards.json, so if the rewards write throws, the new
        // grades file is already in place.
        AtomicFiles.write(gradesFile, GSON.toJson(arr));

        // A null map leaves rewards.json untouched. Neither branch changes the in-memory grades or
        // rewards; they reflect the new files only after load runs again.
        if (newRewards != null) {
            JsonObject obj = new JsonObject();
            for (Map.Entry<String, List<String>> e : newRewards.entrySet()) {
                JsonArray cmds = new JsonArray();
                for (String c : e.getValue()) {
                    cmds.add(c);
                }
                obj.add(e.getKey(), cmds);
            }
            AtomicFiles.write(rewardsFile, GSON.toJson(obj));
        }
    }

    /**
     * Changes memory only; call saveObjectivesToDisk to persist. There is no id check, so adding
     * an existing id creates a duplicate, which getObjectiveById resolves to the first in sorted
     * order.
     */
    public void addObjective(ObjectiveDefinition obj) {
        objectives.add(obj);
        // Re-sorts, then rebuilds the whole index, so the new objective appears at its sorted
        // position in its grade's list.
        sortObjectives();
        // Rebuild index
        objectivesByGrade.clear();
        for (ObjectiveDefinition o : objectives) {
            objectivesByGrade.computeIfAbsent(o.gradeId(), k -> new ArrayList<>()).add(o);
        }
    }

    public void removeObjective(String objectiveId) {
        // Removes every objective with this id, duplicates included. An unknown id changes
        // nothing, but the index is still rebuilt.
        objectives.removeIf(o -> o.id().equals(objectiveId));
        objectivesByGrade.clear();
        for (ObjectiveDefinition obj : objectives) {
            objectivesByGrade.computeIfAbsent(obj.gradeId(), k -> new ArrayList<>()).add(obj);
        }
    }

    /** Save current objectives to disk (call after add/remove). */
    public void saveObjectivesToDisk() {
        // Before load there is no folder to write into, so nothing happens.
        if (ranksDir == null) return;
        // Never overwrite an objectives.json that could not be read at startup.
        if (objectivesLoadFailed) {
            // Apart from this warning, the save is skipped, so changes made during the session
            // exist only in memory until the file is repaired and reloaded.
            Ranks.LOGGER.warn("objectives.json failed to load at startup: NOT saved (fix the file, then /rank admin recharger)");
            return;
        }
        // Overwrites the whole file with the current list.
        saveObjectives(ranksDir.resolve("objectives.json"));
    }

    // --- Default objectives ---

    private static List<ObjectiveDefinition> getDefaultObjectives() {
        // Each id carries a tier prefix, and each objective names the grade it belongs to. Ten
        // grades receive objectives and the others none, so getObjectivesForGrade returns an empty
        // list for those.
        List<ObjectiveDefinition> list = new ArrayList<>();

        // Palier 1
        list.add(new ObjectiveDefinition("p1_spot_surface", "Site d'atterrissage", "Avoir choisi un site de base en surface degagee apres le crash, pas dans une caverne", "rescape"));
        // These ids are the keys stored in objectives.json and matched by getObjectiveById, so the
        // id, not the title, identifies an objective.
        list.add(new ObjectiveDefinition("p1_closed_shelter", "Abri ferme", "Avoir un abri ferme avec murs, toit et porte", "rescape"));
        list.add(new ObjectiveDefinition("p1_bed_chest", "Lit et coffre", "Avoir un lit et un espace de stockage dans l'abri", "rescape"));
        list.add(new ObjectiveDefinition("p1_food_source", "Source de nourriture", "Avoir une source de nourriture stable (ferme ou elevage)", "rescape"));
        list.add(new ObjectiveDefinition("p1_craft_station", "Espace de craft", "Avoir un etabli et un four accessibles", "rescape"));

        // Palier 2
        list.add(new ObjectiveDefinition("p2_real_house", "Maison habitable", "Avoir une maison fermee et habitable avec au moins 2 pieces", "defricheur"));
        list.add(new ObjectiveDefinition("p2_access_path", "Chemin d'acces", "Avoir un chemin d'acces lisible depuis l'exterieur", "defricheur"));
        list.add(new ObjectiveDefinition("p2_exterior_lighting", "Eclairage exterieur", "Eclairer les abords immediats de la maison", "defricheur"));
        list.add(new ObjectiveDefinition("p2_defined_zone", "Zone delimitee", "Delimiter clairement les limites de sa propriete", "defricheur"));
        list.add(new ObjectiveDefinition("p2_organized_storage", "Stockage organise", "Avoir un stockage range et accessible, pas de coffres en vrac", "defricheur"));
        list.add(new ObjectiveDefinition("p2_clean_surroundings", "Abords propres", "Nettoyer les abords (pas de blocs casses, trous, terre en vrac)", "defricheur"));
        list.add(new ObjectiveDefinition("p2_no_temp_builds", "Pas de temporaire", "Retirer toute construction temporaire ou echafaudage abandonne", "defricheur"));

        // Palier 3
        list.add(new ObjectiveDefinition("p3_surplus_production", "Surplus echangeable", "Avoir au moins une production qui genere un surplus echangeable", "eclaireur"));
        list.add(new ObjectiveDefinition("p3_interior_deco", "Interieur decore", "Decorer l'interieur de la maison (pas de murs vides)", "eclaireur"));
        list.add(new ObjectiveDefinition("p3_exterior_amenag", "Exterieur amenage", "Amenager l'exterieur (jardin, chemin decore, mobilier)", "eclaireur"));
        list.add(new ObjectiveDefinition("p3_trade_area", "Zone d'echange", "Creer une zone de depot ou d'echange accessible aux autres joueurs", "eclaireur"));
        list.add(new ObjectiveDefinition("p3_first_trade", "Premier echange", "Avoir realise au moins un echange avec un autre joueur", "eclaireur"));
        list.add(new ObjectiveDefinition("p3_road_connection", "Premiere energie cinetique", "Avoir mis en place une premiere source d'energie cinetique Create (roue hydraulique, moteur a vapeur...)", "eclaireur"));

        // Palier 4
        list.add(new ObjectiveDefinition("p4_workshop", "Garage atelier", "Avoir un batiment dedie pour le garage, l'atelier et les premieres machines Create", "architecte"));
        list.add(new ObjectiveDefinition("p4_machine_buildings", "Batiments de machines", "Avoir un batiment dedie pour chaque type de machine principale", "architecte"));
        list.add(new ObjectiveDefinition("p4_clean_wiring", "Transmissions integrees", "Cacher ou integrer les axes, courroies et conduits (rien en plein air)", "architecte"));
        list.add(new ObjectiveDefinition("p4_pathways", "Circulation interne", "Avoir des chemins de circulation clairs entre les batiments", "architecte"));
        list.add(new ObjectiveDefinition("p4_landscape_respect", "Relief respecte", "Les constructions respectent le relief naturel (pas de terrain aplati brutalement)", "architecte"));
        list.add(new ObjectiveDefinition("p4_signage", "Signalisation interne", "Ajouter des panneaux ou signalisation lisible dans la base", "architecte"));
        list.add(new ObjectiveDefinition("p4_coherent_style", "Style coherent", "La base a un style architectural coherent", "architecte"));
        list.add(new ObjectiveDefinition("p4_landscape_integration", "Integration paysagere", "Les batiments sont integres au paysage (vegetation, transitions)", "architecte"));

        // Palier 5
        list.add(new ObjectiveDefinition("p5_shop", "Magasin amenage", "Avoir un magasin accessible et amenage pour les autres joueurs", "commercant"));
        list.add(new ObjectiveDefinition("p5_product_display", "Produits presentes", "Les produits sont presentes de facon lisible (panneaux, vitrines)", "commercant"));
        list.add(new ObjectiveDefinition("p5_maintained_roads", "Routes entretenues", "Les routes autour de la base sont propres et entretenues", "commercant"));
        list.add(new ObjectiveDefinition("p5_train", "Vehicule fonctionnel", "Avoir un vehicule Create qui roule et se conduit", "commercant"));
        list.add(new ObjectiveDefinition("p5_rail_quality", "Garage amenage", "Avoir un garage pour ranger et entretenir son vehicule", "commercant"));
        list.add(new ObjectiveDefinition("p5_supply_chain", "Chaine de production", "Avoir une chaine de production organisee (matiere \u2192 produit fini)", "commercant"));
        list.add(new ObjectiveDefinition("p5_station", "Station de rechargement", "Avoir une station de rechargement ou un parking amenage pour les vehicules", "commercant"));
        list.add(new ObjectiveDefinition("p5_station_signage", "Signalisation station", "La station ou le parking a une signalisation claire (places, acces, panneaux)", "commercant"));

        // Palier 6
        list.add(new ObjectiveDefinition("p6_connect_bases", "Liaison inter-bases", "Relier sa base a au moins une autre base par route ou voie ferree", "citoyen"));
        list.add(new ObjectiveDefinition("p6_road_network", "Reseau routier propre", "Avoir des routes propres reliant les batiments et la sortie vers le reseau", "citoyen"));
        list.add(new ObjectiveDefinition("p6_clean_perimeter", "Perimetre propre", "Les 50 blocs autour de la base sont propres et entretenus", "citoyen"));
        list.add(new ObjectiveDefinition("p6_rail_maintenance", "Entretien voies et vehicules", "Entretenir correctement voies ferrees, routes et vehicules (rien de casse ou d'abandonne)", "citoyen"));
        list.add(new ObjectiveDefinition("p6_road_signage", "Signalisation routiere", "Ajouter une signalisation aux croisements, gares et acces", "citoyen"));
        list.add(new ObjectiveDefinition("p6_terrain_repair", "Terrain repare", "Reparer le terrain abime autour des voies et routes", "citoyen"));
        list.add(new ObjectiveDefinition("p6_public_building", "Batiment public", "Construire un batiment public utile pour la communaute", "citoyen"));
        list.add(new ObjectiveDefinition("p6_common_road", "Axe commun", "Construire ou ameliorer un axe commun du serveur (route ou voie ferree)", "citoyen"));

        // Palier 7
        list.add(new ObjectiveDefinition("p7_logistics_system", "Logistique multimodale", "Mettre en place une logistique automatisee (route, rail et air : tri, transport, distribution)", "magistrat"));
        list.add(new ObjectiveDefinition("p7_help_newcomers", "Aider les nouveaux", "Aider activement au moins 2 nouveaux joueurs a s'installer", "magistrat"));
        list.add(new ObjectiveDefinition("p7_multi_production", "Productions multiples", "Avoir au moins 3 lignes de production differentes", "magistrat"));
        list.add(new ObjectiveDefinition("p7_organize_event", "Evenement communautaire", "Organiser un evenement communautaire (course de vehicules, marche, concours)", "magistrat"));
        list.add(new ObjectiveDefinition("p7_network_maintenance", "Maintenance d'axe", "Prendre en charge la maintenance d'un axe commun (route, rail ou ligne aerienne)", "magistrat"));
        list.add(new ObjectiveDefinition("p7_advanced_signage", "Signalisation avancee", "Mettre en place une signalisation avancee (cartes, plans, directions)", "magistrat"));
        list.add(new ObjectiveDefinition("p7_major_infrastructure", "Infrastructure majeure", "Realiser une infrastructure majeure (gare centrale, garage central, pont, hangar)", "magistrat"));
        list.add(new ObjectiveDefinition("p7_area_beautification", "Embellissement zone", "Embellir une zone commune du serveur", "magistrat"));

        // Palier 8
        list.add(new ObjectiveDefinition("p8_community_project", "Projet communautaire", "Lancer et mener un projet communautaire impliquant d'autres joueurs", "senateur"));
        list.add(new ObjectiveDefinition("p8_multi_base_network", "Reseau multi-bases", "Avoir au moins 2 bases connectees par un reseau fonctionnel (route, rail ou air)", "senateur"));
        list.add(new ObjectiveDefinition("p8_teaching", "Former des joueurs", "Former d'autres joueurs aux mecaniques du serveur", "senateur"));
        list.add(new ObjectiveDefinition("p8_logistics_hub", "Hub logistique", "Creer un hub logistique ou commercial centralise et accessible", "senateur"));
        list.add(new ObjectiveDefinition("p8_rail_extension", "Extension du reseau", "Etendre le reseau (route, rail ou air) vers une zone non desservie", "senateur"));
        list.add(new ObjectiveDefinition("p8_quality_standards", "Standards qualite", "Toutes les constructions respectent un standard de qualite", "senateur"));
        list.add(new ObjectiveDefinition("p8_mentor_program", "Mentorat", "Mettre en place un accompagnement regulier pour les joueurs en progression", "senateur"));
        list.add(new ObjectiveDefinition("p8_infrastructure_plan", "Plan d'infrastructure", "Proposer et realiser un plan d'infrastructure pour une zone", "senateur"));

        // Palier 9
        list.add(new ObjectiveDefinition("p9_network_audit", "Audit du reseau", "Realiser un audit du reseau de transport et corriger les problemes identifies", "chancelier"));
        list.add(new ObjectiveDefinition("p9_regional_planning", "Planification regionale", "Coordonner le developpement d'une region avec les joueurs concernes", "chancelier"));
        list.add(new ObjectiveDefinition("p9_showcase_base", "Base vitrine", "Avoir une base exemplaire pouvant servir de modele", "chancelier"));
        list.add(new ObjectiveDefinition("p9_urban_planning", "Planification urbaine", "Concevoir un plan d'urbanisme pour une zone (rues, lots, voies, espace aerien)", "chancelier"));
        list.add(new ObjectiveDefinition("p9_intermodal_hub", "Hub intermodal", "Creer un hub connectant plusieurs modes de transport (route, rail, air)", "chancelier"));
        list.add(new ObjectiveDefinition("p9_documentation", "Documentation", "Creer ou maintenir une documentation utile pour le serveur", "chancelier"));
        list.add(new ObjectiveDefinition("p9_legacy_project", "Projet structurant", "Realiser un projet qui structure durablement le serveur", "chancelier"));
        list.add(new ObjectiveDefinition("p9_new_player_zone", "Zone accueil", "Creer ou ameliorer une zone d'accueil pour les nouveaux joueurs", "chancelier"));

        // Palier 10
        list.add(new ObjectiveDefinition("p10_monument", "Monument emblematique", "Construire un monument, un aeronef ou un vehicule symbolique majeur, visible de loin", "mythique"));
        list.add(new ObjectiveDefinition("p10_full_network", "Reseau complet", "Toutes les bases et infrastructures sont connectees proprement (route, rail, air)", "mythique"));
        list.add(new ObjectiveDefinition("p10_community_recognition", "Reconnaissance", "Etre reconnu par la communaute pour ses contributions", "mythique"));
        list.add(new ObjectiveDefinition("p10_server_impact", "Impact serveur", "Avoir realise au moins 3 projets majeurs beneficiant au serveur", "mythique"));
        list.add(new ObjectiveDefinition("p10_complete_logistics", "Logistique complete", "Avoir un systeme logistique complet (route, rail, air : production, stockage, transport, distribution)", "mythique"));
        list.add(new ObjectiveDefinition("p10_world_beautification", "Embellissement monde", "Avoir contribue a l'embellissement de 3+ zones communes", "mythique"));
        list.add(new ObjectiveDefinition("p10_lasting_legacy", "Heritage durable", "Avoir laisse une empreinte permanente et positive sur le serveur", "mythique"));
        list.add(new ObjectiveDefinition("p10_inspire_others", "Inspirer les autres", "Avoir inspire au moins 3 joueurs a atteindre un palier superieur", "mythique"));

        // 74 objectives in total, grouped by grade in list order; sortObjectives keeps that order
        // within each grade.
        return list;
    }

    /**
     * Thirty grades, whose list order becomes the grade index. The third constructor argument
     * rises from 1 to 10 without ever decreasing, and grades that share it also share the same
     * colour value.
     */
    private static List<GradeDefinition> getDefaultGrades() {
        List<GradeDefinition> list = new ArrayList<>();
        // The first grade, with every numeric argument after the colour set to zero. It is also
        // what getGrade returns for an out-of-range index when the defaults are in use.
        list.add(new GradeDefinition("naufrage", "Naufrage", 1, 0x888888,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        // Echoue is passed with either mob kills or crops harvested (anyOf).
        list.add(new GradeDefinition("echoue", "Echoue", 1, 0x888888,
                1, 1, 50, 100, 500, 5, 0, 10, 0, 0, 0, 10, 0).withAnyOf(ECHOUE_ANY_OF));
        // None of the default grades from here on calls withAnyOf; Echoue is the only default that
        // carries the combined mask.
        list.add(new GradeDefinition("rescape", "Rescape", 2, 0x55FF55,
                3, 2, 200, 400, 2000, 30, 5, 15, 0, 0, 0, 30, 1));
        list.add(new GradeDefinition("survivant", "Survivant", 2, 0x55FF55,
                5, 3, 500, 1000, 5000, 80, 15, 40, 100, 0, 0, 60, 2));
        list.add(new GradeDefinition("cueilleur", "Cueilleur", 3, 0x55FFFF,
                8, 4, 1000, 2000, 10000, 150, 40, 80, 300, 0, 1, 100, 4));
        list.add(new GradeDefinition("defricheur", "Defricheur", 3, 0x55FFFF,
                12, 6, 2000, 4000, 20000, 250, 80, 150, 600, 0, 3, 160, 6));
        list.add(new GradeDefinition("explorateur", "Explorateur", 4, 0xFFFF55,
                15, 8, 3500, 6000, 35000, 400, 120, 250, 1000, 0, 5, 250, 10));
        list.add(new GradeDefinition("voyageur", "Voyageur", 4, 0xFFFF55,
                20, 10, 5000, 9000, 55000, 550, 180, 350, 1800, 0, 8, 400, 15));
        list.add(new GradeDefinition("eclaireur", "Eclaireur", 4, 0xFFFF55,
                27, 13, 7500, 13000, 80000, 750, 250, 500, 3000, 0, 12, 600, 20));
        list.add(new GradeDefinition("batisseur", "Batisseur", 5, 0xFFAA00,
                30, 15, 12000, 18000, 100000, 1000, 350, 700, 5000, 0, 18, 800, 30));
        list.add(new GradeDefinition("artisan", "Artisan", 5, 0xFFAA00,
                40, 18, 18000, 25000, 130000, 1500, 500, 1000, 8000, 0, 25, 1000, 40));
        list.add(new GradeDefinition("architecte", "Architecte", 5, 0xFFAA00,
                55, 22, 28000, 35000, 170000, 2200, 700, 1400, 12000, 0, 35, 1300, 55));
        list.add(new GradeDefinition("apprenti_marchand", "Apprenti Marchand", 6, 0x5555FF,
                60, 25, 35000, 45000, 200000, 3000, 900, 1800, 20000, 0, 50, 1600, 70));
        list.add(new GradeDefinition("negociant", "Negociant", 6, 0x5555FF,
                75, 30, 45000, 55000, 240000, 3800, 1200, 2300, 35000, 0, 75, 2000, 90));
        list.add(new GradeDefinition("commercant", "Commercant", 6, 0x5555FF,
                90, 35, 55000, 70000, 280000, 4800, 1500, 2800, 55000, 0, 100, 2500, 110));
        list.add(new GradeDefinition("resident", "Resident", 7, 0xAA00AA,
                100, 40, 70000, 85000, 330000, 5500, 1800, 3500, 75000, 0, 130, 3000, 140));
        list.add(new GradeDefinition("habitant", "Habitant", 7, 0xAA00AA,
                120, 48, 85000, 100000, 380000, 6500, 2200, 4200, 100000, 0, 170, 3600, 175));
        list.add(new GradeDefinition("citoyen", "Citoyen", 7, 0xAA00AA,
                140, 55, 100000, 120000, 440000, 7500, 2700, 5000, 130000, 0, 210, 4200, 215));
        list.add(new GradeDefinition("intendant", "Intendant", 8, 0xFF55FF,
                150, 60, 120000, 140000, 500000, 8500, 3200, 5800, 170000, 0, 260, 5000, 260));
        list.add(new GradeDefinition("conseiller", "Conseiller", 8, 0xFF55FF,
                180, 70, 145000, 165000, 580000, 10000, 3800, 6800, 220000, 0, 320, 6000, 320));
        list.add(new GradeDefinition("magistrat", "Magistrat", 8, 0xFF55FF,
                210, 80, 175000, 200000, 670000, 12000, 4500, 8000, 280000, 0, 400, 7200, 400));
        list.add(new GradeDefinition("notable", "Notable", 9, 0xFF5555,
                220, 85, 200000, 230000, 750000, 14000, 5200, 9500, 350000, 0, 480, 8500, 480));
        list.add(new GradeDefinition("dignitaire", "Dignitaire", 9, 0xFF5555,
                260, 95, 240000, 275000, 870000, 16500, 6000, 11000, 450000, 0, 580, 10000, 580));
        list.add(new GradeDefinition("senateur", "Senateur", 9, 0xFF5555,
                300, 110, 280000, 320000, 1000000, 19000, 7000, 13000, 550000, 0, 700, 12000, 700));
        list.add(new GradeDefinition("gouverneur", "Gouverneur", 10, 0xFFD700,
                320, 120, 320000, 370000, 1150000, 22000, 8000, 15000, 700000, 0, 850, 14000, 850));
        list.add(new GradeDefinition("regent", "Regent", 10, 0xFFD700,
                400, 140, 400000, 450000, 1400000, 27000, 10000, 18500, 900000, 0, 1050, 17000, 1050));
        list.add(new GradeDefinition("chancelier", "Chancelier", 10, 0xFFD700,
                480, 160, 480000, 540000, 1700000, 32000, 12000, 22000, 1150000, 0, 1300, 20000, 1300));
        list.add(new GradeDefinition("patriarche", "Patriarche", 10, 0xFFD700,
                500, 175, 550000, 620000, 2000000, 38000, 14000, 26000, 1400000, 0, 1600, 24000, 1600));
        list.add(new GradeDefinition("legende", "Legende", 10, 0xFFD700,
                700, 220, 750000, 850000, 2800000, 50000, 20000, 35000, 2000000, 0, 2200, 32000, 2200));
        list.add(new GradeDefinition("mythique", "Mythique", 10, 0xFFD700,
                1000, 300, 1000000, 1200000, 4000000, 70000, 30000, 50000, 3000000, 0, 3000, 45000, 3000));
        // A new mutable list is built on each call, so grades.addAll copies its entries into the
        // loader's own list.
        return list;
    }
}
