package com.solvinix.events;

import com.solvinix.Ranks;
import com.solvinix.data.EventRegistry;
import com.solvinix.data.GameEvent;
import com.solvinix.data.PlayerRankData;
import com.solvinix.events.live.EventLive;
import com.solvinix.moderation.StaffPerms;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Destination « Y aller » d'un évènement : rejoindre l'agenda du live lié,
 * se téléporter, ou recevoir les coordonnées du lieu. La décision est une
 * fonction PURE ({@link #decide}) ; le routage ({@link #go}) l'applique.
 */
public final class EventVisit {

    private EventVisit() {}

    /** Fenêtre d'ouverture AVANT le début : le téléport avancé est permis à partir
     *  de cet écart (10 min). Avant cette fenêtre : "pas encore". */
    public static final long OPEN_BEFORE_MS = 10L * 60_000L;

    /** Résultat de la décision de destination. */
    public enum Way {
        /** Live lié à l'évènement : rejoindre l'agenda du live. */
        JOIN_LIVE,
        /** Téléport direct vers le lieu. */
        TELEPORT,
        /** Happening lancé à lieu connu : coordonnées, le joueur se rend sur place. */
        COORDS,
        /** Inauguration d'un village : coordonnées du lieu. */
        VILLAGE,
        /** Pas encore commencé, ou fenêtre pré-début pas ouverte : refus poli. */
        NOT_YET,
        /** Terminé / annulé. */
        ENDED,
        /** Happening lancé sans lieu précis : il se joue partout. */
        NOWHERE
    }

    /** Décision pure ; {@code now} est passé en paramètre. */
    public static Way decide(boolean happening, int state, long startAt, long now,
                             boolean liveRunning, boolean villageCard,
                             boolean placeless, boolean staff, boolean manager) {
        // state is the ordinal of GameEvent.State, and every ordinal from 2 up counts as over.
        // This test comes first, so an ended event never offers a live, a village or a teleport.
        // Reordering that enum changes the outcome.
        if (state >= 2) return Way.ENDED;              // termine / annule
        // A linked live wins over every other destination. wayFor only reports a live for events
        // that are not happenings.
        if (liveRunning) return Way.JOIN_LIVE;         // live lie : rejoindre
        if (villageCard) return Way.VILLAGE;           // inauguration de village
        if (happening) {
            // Happenings have no early window and ignore the manager flag, so before launch
            // everyone gets NOT_YET.
            if (state != 1) return Way.NOT_YET;        // le happening n'a pas commence
            if (placeless) return Way.NOWHERE;         // se joue partout
            // A lieu connu : le staff est téléporté, les autres reçoivent les coordonnées.
            return staff ? Way.TELEPORT : Way.COORDS;
        }
        if (state == 1) return Way.TELEPORT;           // lance : teleport direct
        // Managers skip the window entirely. For others the test below is strict: 11 min before
        // the start gives NOT_YET, exactly 10 min gives TELEPORT, and a start already past
        // (negative gap) also gives TELEPORT.
        if (manager) return Way.TELEPORT;              // les gestionnaires peuvent y aller a l'avance
        // Planifié : teleport avancé permis seulement à l'approche du départ.
        return (startAt - now > OPEN_BEFORE_MS) ? Way.NOT_YET : Way.TELEPORT;
    }

    /** "Y aller" est utilisable pour JOIN_LIVE (si le live tourne), TELEPORT et COORDS. */
    public static boolean canVisit(Way w, boolean liveRunning) {
        // VILLAGE returns false even though go() prints its coordinates. JOIN_LIVE depends on the
        // flag, not on the way alone.
        return switch (w) {
            case JOIN_LIVE -> liveRunning;
            case TELEPORT, COORDS -> true;
            default -> false;
        };
    }

    /** Décision pour un joueur connu ({@code server side}). */
    public static Way wayFor(ServerPlayer p, GameEvent e, long now) {
        boolean happening = e.type == GameEvent.Type.HAPPENING;
        boolean live = !happening && EventLive.isLinked(e.id);
        boolean placeless = happening
                && (!HappeningScheduler.isBuiltInKind(e.kind)
                    || "global".equals(e.kind)); // sans lieu : types non integres, ou "global"
        // Without a database or profile the player counts as non-staff, so a happening gives
        // coordinates rather than a teleport.
        PlayerRankData pd = Ranks.getDatabase() != null
                ? Ranks.getDatabase().get(p.getUUID()) : null;
        boolean staff = pd != null && pd.getStaffRank().isStaff();
        boolean manager = StaffPerms.can(p, "ranks.event.manage");
        return decide(happening, e.state.ordinal(), e.startAt, now, live,
                HappeningScheduler.isVillageCard(e),
                placeless, staff, manager);
    }

    /** Routage complet ; renvoie true si une destination a été appliquée. */
    public static boolean go(ServerPlayer p, GameEvent e) {
        // Read once so the decision and the countdown label use the same instant.
        long now = System.currentTimeMillis();
        Way w = wayFor(p, e, now);
        switch (w) {
            case JOIN_LIVE -> {
                return EventLive.agendaJoin(p, e.id);
            }
            case TELEPORT -> {
                return teleport(p, e);
            }
            case COORDS -> {
                // Returns false because only a message is sent. The int casts truncate toward
                // zero, so -12.7 shows as -12.
                say(p, "Rends-toi sur place : " + (int) e.x + ", " + (int) e.y + ", " + (int) e.z
                        + "  —  suis la boussole au-dessus de ta barre d'objets !", ChatFormatting.AQUA);
                return false;
            }
            case VILLAGE -> {
                say(p, "Inauguration de village : rends-toi sur place (" + (int) e.x + ", "
                        + (int) e.y + ", " + (int) e.z + ").", ChatFormatting.AQUA);
                return false;
            }
            case NOT_YET -> {
                say(p, e.type == GameEvent.Type.HAPPENING
                            ? "Ce happening n'a pas encore commence — le lieu sera revele a l'heure prevue !"
                            : "Pas encore : le teleport ouvre 10 min avant le debut (" + startLabel(e, now) + ").",
                        ChatFormatting.YELLOW);
                return false;
            }
            case ENDED -> {
                say(p, "Cet evenement est termine.", ChatFormatting.YELLOW);
                return false;
            }
            case NOWHERE -> {
                say(p, "Cet evenement se joue partout : reste connecte !", ChatFormatting.AQUA);
                return false;
            }
            // Every Way is handled above; this branch lets the method end in a return.
            default -> { return false; }
        }
    }

    private static String startLabel(GameEvent e, long now) {
        // Rounds up to whole minutes, never below 1: 61 s left shows 2 min, and an already-past
        // start shows 1 min. From 120 min on, hours are rounded down, so 150 min shows 2 h.
        long min = Math.max(1, (e.startAt - now + 59_999L) / 60_000L);
        return min >= 120 ? "dans " + (min / 60) + " h" : "dans " + min + " min";
    }

    /** Téléport réel vers le lieu de l'évènement (dimension résolue par id). */
    private static boolean teleport(ServerPlayer p, GameEvent e) {
        ServerLevel level = Ranks.levelByDim(e.dim);
        // When the dimension cannot be resolved there is no teleport and no participant
        // registration.
        if (level == null) {
            say(p, "La dimension de cet evenement est indisponible.", ChatFormatting.RED);
            return false;
        }
        // Un happening enregistre le joueur comme participant.
        EventRegistry reg = Ranks.getEvents();
        // Set.add returns false on a repeat visit, so the registry is marked dirty only on the
        // first registration. With no registry the participant is still added, but nothing is
        // marked.
        if (e.type == GameEvent.Type.HAPPENING && e.participants.add(p.getUUID()) && reg != null)
            reg.markDirty();
        p.teleportTo(level, e.x, e.y, e.z, e.yaw, e.pitch);
        // Called only after the teleport has been issued; the branches that only send a message
        // never reach it.
        TravelService.markTeleported(p);
        p.sendSystemMessage(Component.literal("[Ranks] ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal("Teleporte a l'evenement ").withStyle(ChatFormatting.GREEN))
                .append(Component.literal(e.title == null ? "" : e.title).withStyle(ChatFormatting.WHITE)));
        return true;
    }

    private static void say(ServerPlayer p, String s, ChatFormatting c) {
        p.sendSystemMessage(Component.literal("[Ranks] ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(s).withStyle(c)));
    }
}
