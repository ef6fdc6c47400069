package com.solvinix.editor;

import com.solvinix.Ranks;
import com.solvinix.config.GradeDefinition;
import com.solvinix.config.GradeLoader;
import com.solvinix.config.GradeValidator;
import com.solvinix.config.ObjectiveDefinition;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.StaffRank;
import com.solvinix.integration.HudCreatorIntegration;
import com.solvinix.moderation.StaffAudit;
import com.solvinix.moderation.StaffPanelCache;
import com.solvinix.moderation.StaffPerms;
import com.solvinix.moderation.StaffRoles;
import com.solvinix.moderation.StaffRules;
import com.solvinix.network.GradeEditorPackets;
import com.solvinix.network.SyncPlayerRankPacket;
import com.solvinix.network.SyncRankDefinitionsPacket;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server side of the panel's editor page: building the edit state, staff classification, and
 * committing grades.json / rewards.json and applying the result live (loader reload, database
 * remap and sync to every connected player).
 *
 * <p>Pure rules live in {@link GradeValidator}.
 */
public final class GradeEditorService {

    private GradeEditorService() {}

    // Feedback kinds of GradeEditorPackets.State.
    public static final int MSG_NONE = 0, MSG_OK = 1, MSG_ERROR = 2, MSG_CONFLICT = 3;

    // Last writer of grades.json this session (in memory only).
    private static int gradesVersion = 1;
    private static String gradesBy = "";
    private static long gradesAt = 0L;

    /**
     * The version returns to 1. Because this state lives only in memory, it does not persist
     * across sessions.
     */
    public static void reset() {
        gradesVersion = 1;
        gradesBy = "";
        gradesAt = 0L;
    }

    public static void bumpVersion(String by) {
        gradesVersion++;
        // A null author is stored as "", which the conflict message shows as "quelqu'un".
        gradesBy = by == null ? "" : by;
        gradesAt = System.currentTimeMillis();
    }

    /** Server-side verdict for {@link #saveGrades}; on refusal {@code message} explains why. */
    public record Outcome(boolean ok, String message) {
        static Outcome fail(String m) { return new Outcome(false, m); }
    }

    /**
     * One-pass census of grade holders and staff members: holder counts per grade, the sorted
     * staff member list and how many of them are founders. Merges the loaded database profiles
     * with the panel cache, counting each player once.
     */
    record Census(int[] holders, List<GradeEditorPackets.Member> members, int founders) {}

    static Census census(MinecraftServer server, int gradeCount) {
        // A negative grade count yields an empty array rather than an exception.
        int[] holders = new int[Math.max(0, gradeCount)];
        List<GradeEditorPackets.Member> members = new ArrayList<>();
        int founders = 0;
        RanksDatabase db = Ranks.getDatabase();
        Set<UUID> online = new HashSet<>();
        if (server != null) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) online.add(p.getUUID());
        }
        Set<UUID> seen = new HashSet<>();
        if (db != null) {
            for (PlayerRankData d : db.getAllLoaded()) {
                seen.add(d.getPlayerUuid());
                founders += count(d.getPlayerUuid(), d.getPlayerName(), d.getGradeIndex(),
                        d.getStaffRank().ordinal(), online.contains(d.getPlayerUuid()), holders, members);
            }
        }
        for (StaffPanelCache.Row r : StaffPanelCache.rows()) {
            // add() returns false for players already counted from the database, so the loaded
            // profile wins over the cached row. Cache rows are always reported offline.
            if (!seen.add(r.uuid())) continue;
            founders += count(r.uuid(), r.name(), r.gradeIndex(), r.staffOrdinal(), false, holders, members);
        }
        members.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        return new Census(holders, members, founders);
    }

    /** Founders among loaded database profiles and the panel cache. */
    public static int founderCount(MinecraftServer server) {
        // Grade count 0 skips holder counting; only the founder total is needed.
        return census(server, 0).founders();
    }

    private static int count(UUID id, String name, int grade, int staff, boolean online,
                             int[] holders, List<GradeEditorPackets.Member> members) {
        // An out-of-range index counts toward the first or last grade. With no grade slots
        // (gradeCount 0), holder counting is skipped.
        if (holders.length > 0) holders[Math.max(0, Math.min(holders.length - 1, grade))]++;
        // A staff ordinal of 0 or less means no staff rank: the player counts as a holder but not
        // as a member.
        if (staff <= 0) return 0;
        members.add(new GradeEditorPackets.Member(id, name == null ? "?" : name, staff, online));
        return staff == StaffRank.FONDATEUR.ordinal() ? 1 : 0;
    }

    /** Permission node bits the caller holds; level 4 and above holds every node. */
    static long heldMask(ServerPlayer p, int level) {
        long m = 0;
        for (int i = 0; i < StaffRules.NODES.length; i++) {
            // Bit i stands for NODES[i], so a long covers at most 64 nodes.
            if (level >= 4 || StaffPerms.can(p, StaffRules.NODES[i])) m |= 1L << i;
        }
        return m;
    }

    /** Builds and sends the state; a non-viewer receives nothing (and a message when opening). */
    public static void sendState(ServerPlayer p, boolean open, String message, int kind) {
        int level = StaffPerms.level(p);
        if (!StaffRules.canView(level)) {
            if (open) p.sendSystemMessage(Component.literal("[Ranks] Reserve au staff.")
                    .withStyle(net.minecraft.ChatFormatting.RED));
            return;
        }
        PacketDistributor.sendToPlayer(p,
                buildState(p, level, open, message, kind));
    }

    private static GradeEditorPackets.State buildState(ServerPlayer p, int level, boolean open,
                                                       String message, int kind) {
        GradeLoader gl = Ranks.getGradeLoader();
        // The grades are copied, so the state holds its own list.
        List<GradeDefinition> grades = gl == null ? List.of() : new ArrayList<>(gl.getGrades());
        Census c = census(p.server, grades.size());
        Map<String, Integer> objectives = objectiveCounts(gl);
        int[] obj = new int[grades.size()];
        List<List<String>> rewards = new ArrayList<>();
        for (int i = 0; i < grades.size(); i++) {
            // Grades without objectives get 0.
            obj[i] = objectives.getOrDefault(grades.get(i).id(), 0);
            rewards.add(gl == null ? List.of() : new ArrayList<>(gl.getRewards(grades.get(i).id())));
        }
        List<GradeEditorPackets.Role> roles = new ArrayList<>();
        for (StaffRank r : StaffRules.ROLES) {
            roles.add(new GradeEditorPackets.Role(r.ordinal(), r.getDisplayName(), r.getColor(),
                    r.iconRank().ordinal(), StaffRoles.ownMask(r)));
        }
        return new GradeEditorPackets.State(open, level, heldMask(p, level),
                gradesVersion, gradesBy, gradesAt, StaffRoles.version(),
                grades, c.holders(), obj, rewards, roles, c.members(), c.founders(), kind,
                message == null ? "" : message);
    }

    private static Map<String, Integer> objectiveCounts(GradeLoader gl) {
        Map<String, Integer> m = new HashMap<>();
        if (gl == null) return m;
        for (ObjectiveDefinition o : gl.getAllObjectives()) m.merge(o.gradeId(), 1, Integer::sum);
        return m;
    }

    // ------------------------------------------------------------------ saving

    public static void save(ServerPlayer p, GradeEditorPackets.SaveGrades msg) {
        List<GradeValidator.Entry> entries = new ArrayList<>();
        for (int i = 0; i < msg.grades().size(); i++) {
            entries.add(new GradeValidator.Entry(
                    i < msg.origIds().size() ? msg.origIds().get(i) : "", msg.grades().get(i)));
        }
        Outcome o = saveGrades(p.server, p.getUUID(), p.getName().getString(),
                StaffPerms.level(p), msg.baseVersion(), entries, msg.rewards(), msg.reassign(),
                "panel");
        // A conflict (someone saved first) is told apart from the other errors.
        int kind = o.ok() ? MSG_OK : (o.message().startsWith("Modifie par") ? MSG_CONFLICT : MSG_ERROR);
        sendState(p, false, o.message(), kind);
    }

    /**
     * Editor core: authority, version check, validation, writing, immediate application,
     * broadcast and audit.
     */
    public static Outcome saveGrades(MinecraftServer server, UUID actor, String actorName, int level,
                                     int baseVersion, List<GradeValidator.Entry> entries,
                                     Map<String, List<String>> rewards, boolean reassign, String channel) {
        String refusal = StaffRules.gradesRefusal(level);
        if (refusal != null) return Outcome.fail(refusal);
        // Reward permission is checked only when rewards are sent. Null rewards leave rewards.json
        // as it is.
        if (rewards != null && (refusal = StaffRules.rewardsRefusal(level)) != null) {
            return Outcome.fail(refusal);
        }
        // Optimistic concurrency: someone saved since this editor loaded the grades.
        if (baseVersion >= 0 && baseVersion != gradesVersion) {
            // Seconds since the last save, clamped at 0 if the clock went backwards. For example,
            // 150 s is shown as "2 min".
            long s = Math.max(0, (System.currentTimeMillis() - gradesAt) / 1000L);
            return Outcome.fail("Modifie par " + (gradesBy.isEmpty() ? "quelqu'un" : gradesBy)
                    + " il y a " + (s < 60 ? s + " s" : (s / 60) + " min")
                    + " : recharge (tes modifications ne sont pas enregistrees)");
        }
        GradeLoader gl = Ranks.getGradeLoader();
        if (gl == null || gl.getRanksDir() == null) return Outcome.fail("Serveur pas pret");
        // Snapshots before any mutation.
        List<GradeDefinition> old = new ArrayList<>(gl.getGrades());
        // Cache rows and holder counts are taken before load() so that the remap sees the
        // pre-change grade indexes.
        List<StaffPanelCache.Row> rows = StaffPanelCache.rows();
        Census c = census(server, old.size());
        GradeValidator.Result res = GradeValidator.validate(
                old, entries, c.holders(), objectiveCounts(gl), reassign, rewards);
        if (!res.ok()) {
            // At most four errors are shown. Six errors show the first four followed by "(+2)".
            return Outcome.fail(String.join(" · ",
                    res.errors.subList(0, Math.min(4, res.errors.size())))
                    + (res.errors.size() > 4 ? " · (+" + (res.errors.size() - 4) + ")" : ""));
        }
        // Drop rewards of removed or newly added grade ids, then apply the edited rewards.
        Map<String, List<String>> toWrite = prunedRewards(gl, old, res.grades);
        if (res.rewards != null) {
            // Nothing was pruned, so the edits are applied over the full current rewards map.
            if (toWrite == null) toWrite = gl.getAllRewards();
            for (Map.Entry<String, List<String>> e : res.rewards.entrySet()) {
                // An empty list removes the grade's entry instead of writing an empty one.
                if (e.getValue().isEmpty()) toWrite.remove(e.getKey());
                else toWrite.put(e.getKey(), e.getValue());
            }
        }
        // The write is the commit point: nothing above changed the loaded state.
        try {
            // If this throws, the loaded grades and rewards stay as they were before the save.
            gl.writeEdited(res.grades, toWrite);
        } catch (Exception e) {
            Ranks.LOGGER.error("Grade editor: could not write grades.json / rewards.json", e);
            // The failure message tells the user nothing changed, which holds because no loaded
            // state was touched before the write.
            return Outcome.fail("Ecriture impossible (voir les logs du serveur) : rien n'a change");
        }
        // Reload from the files just written.
        Path worldDir = gl.getRanksDir().getParent();
        // The ranks directory's parent is passed, since load() takes the world directory.
        gl.load(worldDir);
        int moved = remapPlayers(server, GradeValidator.remap(old, res.grades, true), rows);
        // The version is bumped only after a successful write and reload, so a failed save leaves
        // other editors' base versions valid.
        bumpVersion(actorName);
        broadcastGrades(server);
        StaffAudit.record(actor, actorName, null, "", "grades", res.summary, channel);
        Ranks.LOGGER.info("Grade editor: {} saved {} grades ({}); {} profile(s) moved",
                actorName, res.grades.size(), res.summary, moved);
        StringBuilder msg = new StringBuilder("Enregistre : ").append(res.summary);
        if (moved > 0) msg.append(" · ").append(moved).append(" profil(s) mis a jour");
        for (String w : res.warnings) msg.append(" · ⚠ ").append(w);
        return new Outcome(true, msg.toString());
    }

    /**
     * The rewards map without the entries whose id exists on only one side (removed or newly
     * added grades). {@code null} when no entry was dropped.
     */
    private static Map<String, List<String>> prunedRewards(GradeLoader gl,
                                                           List<GradeDefinition> old,
                                                           List<GradeDefinition> now) {
        Set<String> oldIds = new HashSet<>(), newIds = new HashSet<>();
        for (GradeDefinition g : old) oldIds.add(g.id());
        for (GradeDefinition g : now) newIds.add(g.id());
        Map<String, List<String>> all = gl.getAllRewards();
        Map<String, List<String>> out = new LinkedHashMap<>();
        boolean changed = false;
        for (Map.Entry<String, List<String>> e : all.entrySet()) {
            // An id is kept when it is on both sides or on neither side. With old {a, b} and new
            // {b, c}, "a" (removed) and "c" (newly added, so any old rewards under it are stale)
            // are dropped, while "b" and an unrelated "x" are kept.
            boolean keep = newIds.contains(e.getKey()) ? oldIds.contains(e.getKey()) : !oldIds.contains(e.getKey());
            if (keep) out.put(e.getKey(), e.getValue());
            else changed = true;
        }
        // Null means nothing was pruned, so the caller writes rewards only when it also has edited
        // rewards.
        return changed ? out : null;
    }

    /**
     * Moves every profile to its new grade index after a grade-structure change: loaded
     * profiles are updated in memory, offline profiles from the panel cache are loaded and
     * saved when moved, then every connected player is re-synced.
     *
     * @return the number of profiles actually moved
     */
    static int remapPlayers(MinecraftServer server, int[] oldToNew, List<StaffPanelCache.Row> rows) {
        RanksDatabase db = Ranks.getDatabase();
        // An empty map has no old indexes to translate.
        if (db == null || oldToNew.length == 0) return 0;
        int moved = 0;
        Set<UUID> loaded = new HashSet<>();
        for (PlayerRankData d : db.getAllLoaded()) {
            loaded.add(d.getPlayerUuid());
            int to = target(oldToNew, d.getGradeIndex());
            if (to != d.getGradeIndex()) {
                d.setGradeIndex(to);
                moved++;
            }
        }
        // Offline profiles: only those not loaded whose cached index would change are read.
        for (StaffPanelCache.Row r : rows) {
            int to = target(oldToNew, r.gradeIndex());
            // Profiles already handled in memory, and those whose cached index already matches the
            // target, are skipped, so not every offline profile is loaded.
            if (loaded.contains(r.uuid()) || to == r.gradeIndex()) continue;
            PlayerRankData d = db.loadOffline(r.uuid());
            // The check is repeated against the stored profile, since the cached index may be out
            // of date.
            if (d != null && to != d.getGradeIndex()) {
                d.setGradeIndex(to);
                db.savePlayerData(d);
                moved++;
            }
        }
        if (server != null) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                PlayerRankData d = db.get(p.getUUID());
                if (d == null) continue;
                PacketDistributor.sendToPlayer(p, SyncPlayerRankPacket.create(d));
                // Every connected player gets a sync packet, but grade-change handling runs only
                // if some profile moved.
                if (moved > 0) Ranks.onGradeChanged(p, d.getGradeIndex());
            }
        }
        return moved;
    }

    /** Target index of a position, falling back to index 0 when the grade has no target. */
    private static int target(int[] oldToNew, int index) {
        // The index is clamped into the map, and a negative target (no target) falls back to index
        // 0.
        int i = Math.max(0, Math.min(oldToNew.length - 1, index));
        return oldToNew[i] < 0 ? 0 : oldToNew[i];
    }

    /** Sends the live grade definitions to every connected player. */
    public static void broadcastGrades(MinecraftServer server) {
        GradeLoader gl = Ranks.getGradeLoader();
        if (server == null || gl == null) return;
        SyncRankDefinitionsPacket packet = new SyncRankDefinitionsPacket(gl.getGrades(),
                gl.getAllObjectives(), HudCreatorIntegration.isAvailable());
        RanksDatabase db = Ranks.getDatabase();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(p, packet);
            PlayerRankData d = db == null ? null : db.get(p.getUUID());
            if (d != null) Ranks.onGradeChanged(p, d.getGradeIndex());
        }
    }

    // ------------------------------------------------- external reload (command / hot reload)

    /** State captured before a reload: the previous ids and the panel cache rows. */
    public record Before(List<String> ids, List<StaffPanelCache.Row> rows) {}

    public static Before capture() {
        GradeLoader gl = Ranks.getGradeLoader();
        List<String> ids = new ArrayList<>();
        if (gl != null) for (GradeDefinition g : gl.getGrades()) ids.add(g.id());
        return new Before(ids, StaffPanelCache.rows());
    }

    /**
     * Follows players after a reload that did not come from this panel. Profiles are only
     * remapped when the grade ids or their order actually changed; a removed id maps to the
     * last surviving index before it. The version is bumped so the panel sees the change.
     */
    public static void afterReload(MinecraftServer server, Before before, String by) {
        GradeLoader gl = Ranks.getGradeLoader();
        List<String> oldIds = before == null ? null : before.ids();
        // Without a previous id list there is nothing to map, and the version is left as is.
        if (gl == null || oldIds == null || oldIds.isEmpty()) {
            return;
        }
        // Each old index maps to the new index of the same id. A removed id takes the last
        // surviving index before it, or 0 if none precedes it. Old [a, b, c] with new [a, c] gives
        // a->0, b->0, c->1.
        int[] map = new int[oldIds.size()];
        int last = 0;
        // Unchanged means the same count and every id still at its old index; only then is the
        // remap skipped.
        boolean same = oldIds.size() == gl.getGradeCount();
        for (int i = 0; i < oldIds.size(); i++) {
            int at = gl.getGradeIndexById(oldIds.get(i));
            map[i] = at >= 0 ? at : last;
            if (at >= 0) last = at;
            same &= at == i;
        }
        if (!same) {
            int moved = remapPlayers(server, map, before.rows());
            if (moved > 0) {
                Ranks.LOGGER.info("grades.json reloaded: {} profile(s) followed their grade id", moved);
            }
        }
        // Bumped even when nothing moved, so an editor opened before the reload gets a conflict
        // instead of overwriting the reloaded files.
        bumpVersion(by);
    }

    // ---------------------------------------------------------------- staff classification

    /** Member classification (kind 0) or role edit (kind 1) from the panel. */
    public static void roleAction(ServerPlayer p, GradeEditorPackets.RoleAction a) {
        int level = StaffPerms.level(p);
        Outcome o;
        if (a.kind() == 0) {
            o = setMember(p.server, level, p.getUUID(), p.getName().getString(), a.target(),
                    StaffRank.fromOrdinal(a.rank()), "panel");
        } else if (a.kind() == 1) {
            o = updateRole(p, level, a);
        } else {
            o = Outcome.fail("Action inconnue");
        }
        // Uses the same "Modifie par" prefix test as save.
        int kind = o.ok() ? MSG_OK : (o.message().startsWith("Modifie par") ? MSG_CONFLICT : MSG_ERROR);
        sendState(p, false, o.message(), kind);
    }

    private static Outcome updateRole(ServerPlayer p, int level, GradeEditorPackets.RoleAction a) {
        StaffRank role = StaffRank.fromOrdinal(a.rank());
        String refusal = StaffRules.roleRefusal(level, role);
        if (refusal != null) return Outcome.fail(refusal);
        // Concurrency is checked before validating the edited values.
        if (a.baseVersion() != StaffRoles.version()) {
            return Outcome.fail("Modifie par " + (StaffRoles.lastBy().isEmpty() ? "quelqu'un" : StaffRoles.lastBy())
                    + " entre-temps : recharge");
        }
        String name = a.name() == null ? "" : a.name().trim();
        // The length limit applies after trimming. '§' is rejected because Minecraft chat treats
        // it as a formatting code.
        if (name.isEmpty() || name.length() > 24 || name.indexOf('§') >= 0) {
            return Outcome.fail("Nom de role invalide (1 a 24 caracteres)");
        }
        // The colour must fit in 24-bit RGB.
        if (a.color() < 0 || a.color() > 0xFFFFFF) return Outcome.fail("Couleur invalide");
        StaffRank icon = StaffRank.fromOrdinal(a.icon());
        if (icon == StaffRank.NONE) return Outcome.fail("Icone invalide");
        // Each changed node is checked against the caller's level and held permissions.
        long before = StaffRoles.ownMask(role), held = heldMask(p, level);
        // Bits beyond the known nodes are discarded. With five nodes, only 0x1F is kept.
        long mask = a.mask() & ((1L << StaffRules.NODES.length) - 1);
        List<String> changes = new ArrayList<>();
        for (int i = 0; i < StaffRules.NODES.length; i++) {
            long bit = 1L << i;
            // Only bits that differ from the role's current mask are checked, so unchanged nodes
            // pass even if the caller does not hold them.
            if ((before & bit) != (mask & bit)) {
                String r = StaffRules.nodeRefusal(level, role, (held & bit) != 0);
                if (r != null) return Outcome.fail(r + " (" + StaffRules.NODE_LABELS[i] + ")");
                changes.add(((mask & bit) != 0 ? "+" : "-") + StaffRules.NODES[i]);
            }
        }
        // The old values are read before StaffRoles.update so the audit detail can list what
        // changed.
        String oldName = role.getDisplayName();
        int oldColor = role.getColor(), oldIcon = role.iconRank().ordinal();
        // Apply and persist, or nothing.
        if (!StaffRoles.update(role, name, a.color(), icon.ordinal(), mask, p.getName().getString())) {
            return Outcome.fail("Ecriture de staff_roles.json impossible (voir les logs) : rien n'a change");
        }
        if (!oldName.equals(name)) changes.add(0, "nom " + oldName + " -> " + name);
        if (oldColor != a.color()) changes.add("couleur");
        if (oldIcon != icon.ordinal()) changes.add("icone " + icon.getId());
        String detail = role.getId() + ": "
                + (changes.isEmpty() ? "aucun changement" : String.join(", ", changes));
        StaffAudit.record(p.getUUID(), p.getName().getString(), null, "", "role.edit", detail, "panel");
        // Push the new role look to everyone and refresh the display of connected staff.
        syncRolesAll(p.server);
        return new Outcome(true, "Role enregistre : " + detail);
    }

    /**
     * Classifies a member: checks, writes the staff rank (saving the profile if offline),
     * notifies the target if connected, logs.
     */
    public static Outcome setMember(MinecraftServer server, int level, UUID actor,
                                    String actorName, String targetName, StaffRank to, String channel) {
        RanksDatabase db = Ranks.getDatabase();
        if (db == null || server == null) return Outcome.fail("Serveur pas pret");
        String name = targetName == null ? "" : targetName.trim();
        if (name.isEmpty()) return Outcome.fail("Indique un pseudo");
        // The online lookup comes first. Offline names resolve only through the cache rows,
        // case-insensitively, and then take the row's spelling.
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        UUID target = online != null ? online.getUUID() : null;
        if (target == null) { // offline: a name is resolved only among the panel cache rows
            for (StaffPanelCache.Row r : StaffPanelCache.rows()) {
                if (r.name().equalsIgnoreCase(name)) { target = r.uuid(); name = r.name(); break; }
            }
        }
        if (target == null) {
            return Outcome.fail("Joueur inconnu : " + name + " (jamais connecte sur ce serveur)");
        }
        PlayerRankData d = online != null ? db.get(target) : db.loadOffline(target);
        if (d == null) return Outcome.fail("Aucun profil pour " + name);
        // A connected target's own name replaces the typed one for messages and the audit.
        if (online != null) name = online.getName().getString();
        StaffRank from = d.getStaffRank();
        // The current founder total lets memberRefusal guard changes involving founders.
        int founders = census(server, 0).founders();
        String refusal = StaffRules.memberRefusal(level, target.equals(actor), from, to, founders);
        if (refusal != null) return Outcome.fail(refusal);
        d.setStaffRank(to);
        if (online != null) {
            Ranks.onStaffChanged(online);
            PacketDistributor.sendToPlayer(online, SyncPlayerRankPacket.create(d));
            online.sendSystemMessage(Component.literal("[Ranks] ").withStyle(net.minecraft.ChatFormatting.GRAY)
                    .append(Component.literal(to == StaffRank.NONE
                            ? "Ton role " + from.getDisplayName() + " a ete retire."
                            : "Tu es maintenant " + to.getDisplayName() + ".")
                            .withStyle(net.minecraft.ChatFormatting.GREEN)));
        } else {
            // Only the offline copy is saved here; a connected player's profile stays in the
            // loaded database.
            db.savePlayerData(d); // keep the offline copy persisted
        }
        String detail = (from == StaffRank.NONE ? "aucun" : from.getId()) + " -> "
                + (to == StaffRank.NONE ? "aucun" : to.getId());
        // A null actor name is recorded as "Console".
        StaffAudit.record(actor, actorName == null ? "Console" : actorName,
                target, name, "role.member", detail, channel);
        Ranks.LOGGER.info("Staff role of {} changed by {}: {}", name, actorName, detail);
        return new Outcome(true, name + " : " + (to == StaffRank.NONE
                ? "role retire" : "maintenant " + to.getDisplayName()));
    }

    // ---------------------------------------------------------------- sync of editable roles

    /** Names, colours and icons of every staff rank except the first (NONE). */
    static GradeEditorPackets.RolesSync rolesSync() {
        List<String> names = new ArrayList<>();
        List<Integer> colors = new ArrayList<>(), icons = new ArrayList<>();
        StaffRank[] all = StaffRank.values();
        // Index 0 (NONE) is skipped, so list position i - 1 holds ordinal i.
        for (int i = 1; i < all.length; i++) {
            names.add(all[i].getDisplayName());
            colors.add(all[i].getColor());
            icons.add(all[i].iconRank().ordinal());
        }
        return new GradeEditorPackets.RolesSync(names, colors, icons);
    }

    /** Sends the current roles to one player. */
    public static void syncRoles(ServerPlayer p) {
        PacketDistributor.sendToPlayer(p, rolesSync());
    }

    /**
     * Sends the current roles to the whole server, then re-resolves the display of every
     * connected staff member so a live change shows immediately.
     */
    public static void syncRolesAll(MinecraftServer server) {
        if (server == null) return;
        GradeEditorPackets.RolesSync packet = rolesSync();
        RanksDatabase db = Ranks.getDatabase();
        // Every client receives the new role data before any staff display is re-resolved.
        for (ServerPlayer p : server.getPlayerList().getPlayers())
            PacketDistributor.sendToPlayer(p, packet);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            PlayerRankData d = db == null ? null : db.get(p.getUUID());
            // Only connected staff with a rank other than NONE are refreshed.
            if (d != null && d.getStaffRank() != StaffRank.NONE) Ranks.onStaffChanged(p);
        }
    }
}
