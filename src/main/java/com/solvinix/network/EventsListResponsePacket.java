/*
 * Builds, for one viewing player, the server's snapshot of events and community goals for the
 * events hub, and carries it to the client as one payload. buildFor sorts registry events by state
 * into live, announced and closed groups, caps some groups, and turns each event into an EventView
 * through view. Goals become GoalView rows that hold the viewer's own contribution. write and read
 * lay the fields out in one fixed order that both sides must keep in step, and read bounds every
 * list it allocates. On arrival, handle passes the whole packet to client rank data on the main
 * thread.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.client.ClientRankData;
import com.solvinix.data.CommunityGoal;
import com.solvinix.data.EventRegistry;
import com.solvinix.data.GameEvent;
import com.solvinix.events.EventStaging;
import com.solvinix.events.EventVisit;
import com.solvinix.events.HappeningScheduler;
import com.solvinix.events.RallyEngine;
import com.solvinix.events.live.EventLive;
import com.solvinix.events.live.EventSession;
import com.solvinix.events.live.EventWarp;
import com.solvinix.events.live.EventWarpRegistry;
import com.solvinix.events.ritual.Rituals;
import com.solvinix.town.TownRivalries;
import com.solvinix.town.TownWarEnd;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Vue joueur du hub « Events » : events (journal + à venir/en cours)
 *  + la liste des objectifs communautaires. */
public record EventsListResponsePacket(List<EventView> events, List<GoalView> goals,
                                       long nextHappeningAt, long serverNow) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<EventsListResponsePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "events_list"));

    /**
     * Delegates to write and read, so a field added to EventView or GoalView must go into both
     * methods at the same position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EventsListResponsePacket> STREAM_CODEC =
            StreamCodec.of((buf, v) -> v.write(buf), buf -> read(buf));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** Caps envoyés au joueur : historique clos et events staff à venir. */
    public static final int JOURNAL_MAX = 20;
    /**
     * With both caps, a build holds at most 50 announced-staff and closed events, on top of every
     * live event, every announced happening and the town rows.
     */
    public static final int UPCOMING_STAFF_MAX = 30;

    /**
     * Writes the event count, then each EventView field by field, then the goals, then the two
     * timestamps. read consumes the same sequence, so moving a field or changing its wire type
     * here (VarInt versus Int, for instance) without the same change in read shifts every field
     * after it.
     */
    private void write(RegistryFriendlyByteBuf b) {
        b.writeVarInt(events.size());
        for (EventView e : events) {
            // type and state are enum ordinals set by view; kindColor is a packed RGB value
            // written as a fixed four-byte Int.
            b.writeUUID(e.id); b.writeVarInt(e.type); b.writeUtf(e.kind); b.writeUtf(e.kindLabel); b.writeInt(e.kindColor);
            b.writeUtf(e.title); b.writeUtf(e.description);
            b.writeUtf(e.dim); b.writeDouble(e.x); b.writeDouble(e.y); b.writeDouble(e.z);
            b.writeLong(e.startAt); b.writeLong(e.endAt);
            b.writeVarInt(e.state); b.writeVarInt(e.participants); b.writeBoolean(e.joined); b.writeBoolean(e.hasPhoto);
            b.writeUtf(e.iconItem); b.writeUtf(e.rewardLabel);
            b.writeVarInt(e.subscribers); b.writeBoolean(e.subscribed);
            b.writeUtf(e.difficulty); b.writeUtf(e.difficultyBasis); b.writeUtf(e.difficultyInfo);
            b.writeUtf(e.liveLine); b.writeBoolean(e.canVisit);
            // Résultat.
            b.writeBoolean(e.success); b.writeBoolean(e.resultKnown);
            b.writeUtf(e.result); b.writeUtf(e.mvpName); b.writeUtf(e.winners);
            // Only the first MAX_BADGES badges are sent, and the count written is the trimmed one,
            // so an event with eight badges sends a count of 6 and drops the last two.
            int nb = Math.min(MAX_BADGES, e.badges.size());
            b.writeVarInt(nb);
            for (int i = 0; i < nb; i++) b.writeUtf(e.badges.get(i));
            // Lieu lié ("" sinon) et session live en cours.
            b.writeUtf(e.linkedPlace); b.writeBoolean(e.linkedLive);
            // Récompense détaillée.
            b.writeVarInt(e.rewardRep); b.writeVarInt(e.rewardCiv); b.writeUtf(e.rewardCos);
        }
        b.writeVarInt(goals.size());
        for (GoalView g : goals) {
            b.writeUUID(g.id); b.writeUtf(g.title); b.writeUtf(g.description); b.writeInt(g.metric);
            b.writeLong(g.target); b.writeLong(g.current); b.writeLong(g.endAt); b.writeBoolean(g.completed);
            b.writeLong(g.ownContribution);
            // Percent and reached flag go out as interleaved pairs under one count taken from
            // milestonePcts, so both arrays need the same length, which buildFor gives them.
            b.writeVarInt(g.milestonePcts.length);
            for (int i = 0; i < g.milestonePcts.length; i++) { b.writeInt(g.milestonePcts[i]); b.writeBoolean(g.milestoneReached[i]); }
        }
        // nextHappeningAt is 0 when the registry was unavailable; serverNow is the single clock
        // reading taken in buildFor.
        b.writeLong(nextHappeningAt);
        b.writeLong(serverNow);
    }

    /**
     * Mirrors write step by step and clamps each incoming count before allocating: at most 256
     * events, MAX_BADGES badges per event, 64 goals and 32 milestones per goal.
     */
    private static EventsListResponsePacket read(RegistryFriendlyByteBuf b) {
        int n = Math.min(b.readVarInt(), 256);
        List<EventView> events = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            UUID id = b.readUUID(); int type = b.readVarInt(); String kind = b.readUtf(); String kindLabel = b.readUtf(); int kindColor = b.readInt();
            String title = b.readUtf(); String desc = b.readUtf();
            String dim = b.readUtf(); double x = b.readDouble(), y = b.readDouble(), z = b.readDouble();
            long startAt = b.readLong(), endAt = b.readLong();
            int state = b.readVarInt(), participants = b.readVarInt(); boolean joined = b.readBoolean(), hasPhoto = b.readBoolean();
            String icon = b.readUtf(); String reward = b.readUtf();
            int subs = b.readVarInt(); boolean subscribed = b.readBoolean();
            String diff = b.readUtf(), basis = b.readUtf(), info = b.readUtf(), live = b.readUtf();
            boolean canVisit = b.readBoolean();
            boolean success = b.readBoolean(), resultKnown = b.readBoolean();
            String result = b.readUtf(), mvp = b.readUtf(), winners = b.readUtf();
            // write never sends more than MAX_BADGES badges, so this clamp and the sender's trim
            // agree.
            int nb = Math.min(b.readVarInt(), MAX_BADGES);
            List<String> badges = new ArrayList<>(nb);
            for (int j = 0; j < nb; j++) badges.add(b.readUtf());
            String linkedPlace = b.readUtf(); boolean linkedLive = b.readBoolean();
            int rRep = b.readVarInt(), rCiv = b.readVarInt(); String rCos = b.readUtf();
            // Uses the full constructor, so the linked place and the detailed reward survive the
            // trip; badges are wrapped as an unmodifiable list.
            events.add(new EventView(id, type, kind, kindLabel, kindColor, title, desc, dim, x, y, z,
                    startAt, endAt, state, participants, joined, hasPhoto, icon, reward, subs, subscribed,
                    diff, basis, info, live, canVisit, success, resultKnown, result, mvp, winners, List.copyOf(badges),
                    linkedPlace, linkedLive, rRep, rCiv, rCos));
        }
        int gn = Math.min(b.readVarInt(), 64);
        List<GoalView> goals = new ArrayList<>(gn);
        for (int i = 0; i < gn; i++) {
            UUID id = b.readUUID(); String title = b.readUtf(); String desc = b.readUtf(); int metric = b.readInt();
            long target = b.readLong(), current = b.readLong(), endAt = b.readLong(); boolean completed = b.readBoolean();
            long own = b.readLong();
            int mc = Math.min(b.readVarInt(), 32);
            int[] pcts = new int[mc]; boolean[] reached = new boolean[mc];
            for (int j = 0; j < mc; j++) { pcts[j] = b.readInt(); reached[j] = b.readBoolean(); }
            goals.add(new GoalView(id, title, desc, metric, target, current, endAt, completed, own, pcts, reached));
        }
        long nextHappeningAt = b.readLong(), serverNow = b.readLong();
        return new EventsListResponsePacket(events, goals, nextHappeningAt, serverNow);
    }

    /** Journal du joueur. Les events en cours (ACTIVE/RESOLVING) et les happenings
     *  annoncés passent sans cap, triés par début ; les events staff annoncés sont
     *  limités à [UPCOMING_STAFF_MAX], l'historique clos aux [JOURNAL_MAX]
     *  résultats les plus récents. */
    public static EventsListResponsePacket buildFor(ServerPlayer viewer) {
        // Ranks.getEvents() may return null; then no events or goals are built, the town rows
        // included, and nextHappeningAt falls back to 0.
        EventRegistry reg = Ranks.getEvents();
        List<EventView> events = new ArrayList<>();
        List<GoalView> goals = new ArrayList<>();
        // One wall-clock reading serves every view, visit check and town row, and is also sent as
        // serverNow, so every timestamp in the packet shares one reference.
        long now = System.currentTimeMillis();
        if (reg != null) {
            List<GameEvent> live = new ArrayList<>(), upcomingHappenings = new ArrayList<>(),
                    upcomingStaff = new ArrayList<>(), done = new ArrayList<>();
            for (GameEvent e : reg.all()) {
                // ACTIVE and RESOLVING go to live, ANNOUNCED is split by type into happenings and
                // staff events, and every other state counts as closed history.
                switch (e.state) {
                    case ACTIVE, RESOLVING -> live.add(e);
                    case ANNOUNCED -> (e.type == GameEvent.Type.HAPPENING
                            ? upcomingHappenings : upcomingStaff).add(e);
                    default -> done.add(e);
                }
            }
            // Ascending startAt puts the soonest first, so the staff cap keeps the 30 nearest
            // announced staff events.
            Comparator<GameEvent> byStart = Comparator.comparingLong(e -> e.startAt);
            upcomingHappenings.sort(byStart);
            upcomingStaff.sort(byStart);
            live.sort(byStart);
            // Closed events sort by endAt descending, newest first; with 25 closed events the
            // sublist below keeps the 20 that ended most recently.
            done.sort(Comparator.comparingLong((GameEvent e) -> e.endAt).reversed());
            // The player sees live events first, then announced happenings, then announced staff
            // events, then history, with the town rows after all of them.
            List<GameEvent> all = new ArrayList<>(live);
            all.addAll(upcomingHappenings);                      // TOUS les happenings à venir
            // Math.min keeps subList within range for lists shorter than the cap; for example, 12
            // staff events give subList(0, 12).
            all.addAll(upcomingStaff.subList(0, Math.min(UPCOMING_STAFF_MAX, upcomingStaff.size())));
            all.addAll(done.subList(0, Math.min(JOURNAL_MAX, done.size())));   // passé récent seulement
            for (GameEvent e : all) events.add(view(e, viewer, now));
            // Rivalités et fins de guerre de ville : entrées dérivées, hors registre.
            events.addAll(TownRivalries.calendarViews(viewer, now));
            events.addAll(TownWarEnd.calendarViews(viewer, now));
            // Each goal copies its milestones into two parallel arrays of length k; a goal with no
            // milestones sends empty arrays.
            for (CommunityGoal g : reg.goals()) {
                int k = g.milestones.size();
                int[] pcts = new int[k]; boolean[] reached = new boolean[k];
                for (int i = 0; i < k; i++) { pcts[i] = g.milestones.get(i).pct; reached[i] = g.milestones.get(i).reached; }
                // A viewer who never contributed gets 0 instead of a missing value.
                long own = g.contributors.getOrDefault(viewer.getUUID(), 0L);
                // title and description become "" when null, so write always gets a string; metric
                // travels as an enum ordinal.
                goals.add(new GoalView(g.id, safe(g.title), safe(g.description), g.metric.ordinal(),
                        g.target, g.current, g.endAt, g.completed, own, pcts, reached));
            }
        }
        long nextHappeningAt = reg != null ? reg.getNextHappeningAt() : 0L;
        return new EventsListResponsePacket(events, goals, nextHappeningAt, now);
    }

    /**
     * Turns one registry event into the row this viewer sees. It computes the per-viewer flags
     * (joined, subscribed, canVisit) and the per-type extras (badge label and color, difficulty,
     * linked place).
     */
    private static EventView view(GameEvent e, ServerPlayer viewer, long now) {
        boolean happening = e.type == GameEvent.Type.HAPPENING;
        // Badge typé : rituel, sinon rallye / kind staff, sinon happening.
        String kindLabel; int kindColor;
        // A non-happening ritual takes the ritual's label and color; a soir ritual reads "Soir · "
        // plus its type label, with " · 18+" appended when contentLabel is 18_humour.
        if (!happening && e.isRitual()) {
            String r = e.ritual;
            kindLabel = "soir".equals(r)
                    ? "Soir · " + Rituals.soirTypeLabel(e.ritualType)
                      + ("18_humour".equals(e.contentLabel) ? " · 18+" : "")
                    : Rituals.shortLabel(r);
            kindColor = Rituals.color(r);
        } else if (!happening) {
            // Other staff events: a rally shows "Rallye" in 0x40E0FF; otherwise the kind text
            // shows, or "Staff" when kind is null or empty, in 0xE0A845.
            boolean rally = RallyEngine.isRally(e);
            kindLabel = rally ? "Rallye" : (e.kind == null || e.kind.isEmpty() ? "Staff" : e.kind);
            kindColor = rally ? 0x40E0FF : 0xE0A845;
        } else {
            // Happenings take their color and label from EventStaging and fall back to "Happening"
            // when the label is null or empty.
            kindColor = EventStaging.colorOf(e.kind);
            String l = EventStaging.kindLabel(e);
            kindLabel = l == null || l.isEmpty() ? "Happening" : l;
        }
        boolean announced = e.state == GameEvent.State.ANNOUNCED;
        boolean active = e.state == GameEvent.State.ACTIVE;
        // Only happenings get a difficulty. Basis and info are also dropped once the event is
        // ARCHIVED, but the forecast itself is kept.
        String diff = happening ? HappeningScheduler.forecastDifficulty(e) : "";
        String basis = happening && !e.state.equals(GameEvent.State.ARCHIVED)
                ? HappeningScheduler.difficultyBasis(e) : "";
        // info receives the forecast as an index from diffIndex, so an empty forecast passes 1.
        String info = happening && !e.state.equals(GameEvent.State.ARCHIVED)
                ? HappeningScheduler.difficultyInfo(e, diffIndex(diff)) : "";
        // Lieu lié d'un event staff : warp de la session live en cours, sinon warp associé.
        String linkedPlace = ""; EventSession liveOn = null;
        // Only staff events with a link get a place. The running session's warp takes priority
        // over the registry link. A warp found in the registry shows its display name, an unknown
        // id shows the raw id, and no id at all shows the generic text.
        if (!happening && EventLive.isLinked(e.id)) {
            liveOn = EventLive.liveFor(e.id);
            String warp = liveOn != null ? liveOn.warp : EventWarpRegistry.linkOf(e.id);
            EventWarp w = warp == null ? null : EventWarpRegistry.get(warp);
            linkedPlace = w != null ? w.display() : (warp == null ? "lieu d'event" : warp);
        }
        // Visite possible tant que l'event n'est pas archivé et qu'un moyen existe.
        boolean canVisit = e.state != GameEvent.State.ARCHIVED
                && EventVisit.canVisit(EventVisit.wayFor(viewer, e, now), liveOn != null);
        // Active events count live participants from HappeningScheduler and other states count the
        // registered set; a running live session replaces both with its own participant count.
        int participants = active ? HappeningScheduler.liveParticipants(e) : e.participants.size();
        if (liveOn != null) participants = liveOn.participants.size();   // participants de la session live
        // Every nullable string becomes "" here, so write never meets a null. joined and
        // subscribed are computed for this viewer only. resultKnown is forced true for every
        // non-archived state. rewardCos is "type:id", or "" when there is no reward or no cosmetic
        // type.
        return new EventView(e.id, e.type.ordinal(), e.kind == null ? "" : e.kind, kindLabel, kindColor,
                safe(e.title), safe(e.description), safe(e.dim), e.x, e.y, e.z, e.startAt, e.endAt, e.state.ordinal(),
                participants, e.participants.contains(viewer.getUUID()),
                e.hasPhoto, e.iconItem == null ? "" : e.iconItem, e.reward == null ? "" : e.reward.label(),
                e.subscribers.size(), e.subscribers.containsKey(viewer.getUUID()),
                diff, basis == null ? "" : basis, info == null ? "" : info,
                active ? HappeningScheduler.liveObjective(e) : "", canVisit,
                e.success, e.resultKnown || !e.state.equals(GameEvent.State.ARCHIVED), e.result == null ? "" : e.result,
                e.mvpName == null ? "" : e.mvpName, e.winnersLabel == null ? "" : e.winnersLabel,
                List.copyOf(e.badgesWon), linkedPlace, liveOn != null,
                e.reward == null ? 0 : e.reward.reputation, e.reward == null ? 0 : e.reward.civisme,
                e.reward == null || e.reward.cosmeticType.isEmpty() ? ""
                        : e.reward.cosmeticType + ":" + e.reward.cosmeticId);
    }

    /**
     * Maps the forecast label to a tier index: facile gives 0, difficile 2, cauchemar 3, and
     * anything else, null and "" included, gives 1.
     */
    private static int diffIndex(String d) {
        return switch (d == null ? "" : d) { case "facile" -> 0; case "difficile" -> 2;
            case "cauchemar" -> 3; default -> 1; };
    }

    private static String safe(String s) { return s == null ? "" : s; }

    /**
     * Runs on the client; enqueueWork moves storing the snapshot from the network thread to the
     * main thread.
     */
    public static void handle(EventsListResponsePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientRankData.setEvents(msg));
    }

    /**
     * A single cap shared by write's trim and read's clamp.
     */
    private static final int MAX_BADGES = 6;

    /** Une ligne que le joueur peut voir. [linkedPlace] = où aller ("" si rien à
     *  pointer) ; [linkedLive] = une session live est en cours. [rewardRep] /
     *  [rewardCiv] = points de récompense (0 = aucun) ; [rewardCos] = cosmétique
     *  ("type:id", "" = aucun). [difficulty] = palier prévu ("" hors happening) ;
     *  [difficultyBasis] = ce qui l'a fixé ; [liveLine] = objectif en direct
     *  ("" si l'event n'est pas actif). */
    public record EventView(java.util.UUID id, int type, String kind, String kindLabel, int kindColor,
            String title, String description, String dim, double x, double y, double z,
            long startAt, long endAt, int state, int participants,
            boolean joined, boolean hasPhoto, String iconItem, String rewardLabel,
            int subscribers, boolean subscribed,
            String difficulty, String difficultyBasis, String difficultyInfo, String liveLine,
            boolean canVisit,
            boolean success, boolean resultKnown, String result, String mvpName, String winners,
            List<String> badges, String linkedPlace, boolean linkedLive,
            int rewardRep, int rewardCiv, String rewardCos) {
        /** Sans lieu lié ni récompense détaillée (0 / ""). */
        public EventView(java.util.UUID id, int type, String kind, String kindLabel, int kindColor,
                String title, String description, String dim, double x, double y, double z,
                long startAt, long endAt, int state, int participants,
                boolean joined, boolean hasPhoto, String iconItem, String rewardLabel,
                int subscribers, boolean subscribed,
                String difficulty, String difficultyBasis, String difficultyInfo, String liveLine,
                boolean canVisit,
                boolean success, boolean resultKnown, String result, String mvpName, String winners,
                List<String> badges) {
            // Fills the linked-place and detailed-reward fields with their empty values: "",
            // false, 0, 0 and "".
            this(id, type, kind, kindLabel, kindColor, title, description, dim, x, y, z, startAt, endAt,
                    state, participants, joined, hasPhoto, iconItem, rewardLabel, subscribers, subscribed,
                    difficulty, difficultyBasis, difficultyInfo, liveLine, canVisit, success, resultKnown,
                    result, mvpName, winners, badges, "", false, 0, 0, "");
        }
        /**
         * Compares the type ordinal that view wrote; true only when that ordinal is 1.
         */
        public boolean happening() { return type == 1; }
        /**
         * True when view found a linked place, since view leaves linkedPlace empty otherwise.
         */
        public boolean linked() { return !linkedPlace.isEmpty(); }
    }

    public record GoalView(java.util.UUID id, String title, String description, int metric,
                           long target, long current, long endAt, boolean completed, long ownContribution,
                           int[] milestonePcts, boolean[] milestoneReached) {
        /**
         * Integer percent clamped to 0..100. Target 200 with current 50 gives 25; current 300
         * gives 150, clamped to 100. A target of 0 or below gives 0 instead of dividing by zero.
         */
        public int percent() {
            if (target <= 0) return 0;
            return (int) Math.max(0, Math.min(100, current * 100 / target));
        }
    }
}
