package com.solvinix.client.town;

import com.solvinix.network.town.BourgMinePacket;
import com.solvinix.network.town.BourgPlanPacket;
import com.solvinix.network.town.BourgRegisterActionPacket;
import com.solvinix.network.town.BourgRegisterPacket;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

/** Le registre des bourgs cote client : les bilans recus, la liste des
 *  bourgs geres par le joueur, le plan recu, les affiches d'ardoises non
 *  lues, et l'ouverture du registre depuis un clic sur une figure. */
public final class TownRegisterClient {

    private TownRegisterClient() {
    }

    /**
     * When a new bourg arrives with MAX already stored, all stored reports are wiped rather than
     * one being evicted. An update to a known bourg never clears.
     */
    private static final int MAX = 8; // bilans gardes au plus

    private static final Map<Integer, BourgRegisterPacket> REG = new HashMap<>();
    private static final Map<Integer, Long> REG_AT = new HashMap<>();
    private static List<BourgMinePacket.Entry> mine = List.of();
    private static boolean mineFull;
    private static final Long2ObjectOpenHashMap<String> POSTERS = new Long2ObjectOpenHashMap<>();
    private static BourgPlanPacket map;

    /** Compteur de revision : avance a chaque reception ou remise a zero. */
    private static int rev;

    /**
     * Callers compare this value with a saved copy to notice any change. Since it only increments,
     * it wraps on overflow.
     */
    static int rev() {
        return rev;
    }

    /** Vide tout l'etat client. */
    static void clear() {
        REG.clear();
        REG_AT.clear();
        mine = List.of();
        mineFull = false;
        POSTERS.clear();
        map = null;
        pendingBourg = Integer.MIN_VALUE;
        rev++;
    }

    /** Un bilan recu ; au-dela de MAX bourgs, on repart de zero. */
    static void onRegister(BourgRegisterPacket msg) {
        if (!REG.containsKey(msg.bourgId()) && REG.size() >= MAX) {
            REG.clear();
            REG_AT.clear();
        }
        REG.put(msg.bourgId(), msg);
        REG_AT.put(msg.bourgId(), Util.getMillis());
        rev++;
    }

    /** Quand le bilan de ce bourg a ete recu (0 si jamais). */
    static long receivedAt(int bourgId) {
        // 0 doubles as "never received".
        return REG_AT.getOrDefault(bourgId, 0L);
    }

    /** La liste des bourgs geres par le joueur. */
    static void onMine(BourgMinePacket msg) {
        mine = msg.villages() == null ? List.of() : msg.villages();
        // mineFull only ever turns true here. A later list that is not full leaves it set until
        // clear().
        if (msg.full()) {
            mineFull = true;
        }
        // Les affiches : les bourgs geres ayant des ardoises non lues.
        POSTERS.clear();
        for (BourgMinePacket.Entry e : mine) {
            if (e.unread() > 0 && e.pos() != null) {
                POSTERS.put(e.pos().asLong(), e.dim());
            }
        }
        rev++;
    }

    /** Le plan recu. */
    static void onMap(BourgPlanPacket msg) {
        map = msg;
        rev++;
    }

    /** Le dernier bilan connu du bourg (ou null). */
    static BourgRegisterPacket register(int bourgId) {
        return REG.get(bourgId);
    }

    /** Le plan recu, si c'est celui du bourg demande. */
    static BourgPlanPacket map(int bourgId) {
        return map != null && map.bourgId() == bourgId ? map : null;
    }

    /** Les bourgs geres par ce joueur. */
    static List<BourgMinePacket.Entry> mine() {
        return mine;
    }

    /** La liste complete a-t-elle ete recue ? */
    static boolean mineKnown() {
        return mineFull;
    }

    static BourgMinePacket.Entry mineOf(int bourgId) {
        for (BourgMinePacket.Entry e : mine) {
            if (e.id() == bourgId) {
                return e;
            }
        }
        return null;
    }

    /** Ce joueur gere-t-il ce bourg ? */
    static boolean managed(int bourgId) {
        return mineOf(bourgId) != null;
    }

    /** Les ardoises non lues du bourg (0 si absent). */
    static int unread(int bourgId) {
        BourgMinePacket.Entry e = mineOf(bourgId);
        return e == null ? 0 : (int) e.unread();
    }

    /** Une affiche a cette position, dans la dimension courante du client ?
     *  La dimension est mise en cache par niveau. */
    private static Object posterLevel;
    private static String posterDim = "";
    public static boolean posterAt(long packedPos) {
        // An empty map answers before the client instance is touched.
        if (POSTERS.isEmpty()) {
            return false;
        }
        String dim = POSTERS.get(packedPos);
        Minecraft mc = Minecraft.getInstance();
        if (dim == null || mc.level == null) {
            return false;
        }
        // The dimension string is rebuilt only when the level object changes, not on every call.
        if (mc.level != posterLevel) {
            posterLevel = mc.level;
            posterDim = mc.level.dimension().location().toString();
        }
        return dim.equals(posterDim);
    }

    // --- L'ouverture demandee -------------------------------------------

    // L'onglet et la figure a rouvrir quand la reponse du serveur arrive.
    private static int pendingBourg = Integer.MIN_VALUE;
    private static int pendingTab = -1;
    private static int pendingFig = -1;
    private static int pendingFigBourg = Integer.MIN_VALUE;
    private static long pendingAt;

    /** Note l'onglet et la figure attendus, puis interroge le serveur. */
    static void open(int bourgId, int tab, int figId, boolean remote) {
        pendingBourg = bourgId;
        pendingTab = tab;
        pendingFig = figId;
        pendingFigBourg = bourgId;
        pendingAt = Util.getMillis();
        // op 1 marks a remote request and 0 a local one; the tab travels as arg.
        send(bourgId, remote ? (byte) 1 : (byte) 0, tab, "");
    }

    /** L'onglet a rouvrir pour ce bourg si la demande date de moins de
     *  10 s, sinon le repli. */
    static int takeTab(int bourgId, int fallback) {
        // A pending tab is honoured once, and only within 10 s of open(); a negative tab gives the
        // fallback.
        if (pendingBourg == bourgId && Util.getMillis() - pendingAt <= 10_000L) {
            pendingBourg = Integer.MIN_VALUE;
            return pendingTab < 0 ? fallback : pendingTab;
        }
        return fallback;
    }

    /** L'id de la figure attendue pour ce bourg (ou -1), consomme a la
     *  lecture. */
    static int takeFig(int bourgId) {
        // pendingFig is cleared on every call, so asking for another bourg first discards it.
        int f = pendingFig;
        pendingFig = -1;
        return pendingFigBourg == bourgId ? f : -1;
    }

    /** Clic sur une figure d'un bourg : renvoie true si le clic est pris. */
    static boolean onFigureClick(TownClient.Fig f, boolean sneak, boolean emptyHand) {
        // Figures with id 100 or above are never taken here.
        if (f == null || f.bourg == null || f.id >= 100) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        int id = f.bourg.id;
        if (sneak && emptyHand) {
            // Accroupi main vide : l'ecran local s'ouvre tout de suite, la
            // demande au serveur ne part que pour un bourg gere.
            mc.setScreen(BourgRegisterScreen.local(id, 1, f.id));
            if (managed(id)) {
                open(id, 1, f.id, false);
            }
            return true;
        }
        int metier = TownIds.metier(f.metier);
        // Only metier 34 in a managed bourg opens tab 2, with no figure attached.
        if (metier == 34 && managed(id)) {
            open(id, 2, -1, false);
            return true;
        }
        return false;
    }

    /** Envoie une action au serveur (pas de connexion -> rien). */
    static void send(int bourgId, byte op, long arg, String text) {
        // Without a connection the action is dropped silently; a null text is sent as "".
        if (Minecraft.getInstance().getConnection() == null) {
            return;
        }
        PacketDistributor.sendToServer(new BourgRegisterActionPacket(
                bourgId, op, arg, text == null ? "" : text));
    }

}
