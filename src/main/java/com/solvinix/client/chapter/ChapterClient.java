package com.solvinix.client.chapter;

import com.solvinix.network.chapter.ChapterLaurelsPacket;
import com.solvinix.network.chapter.ChapterRequestPacket;
import com.solvinix.network.chapter.ChapterSyncPacket;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Miroir <b>client</b> des chapitres : la progression de chapitre du joueur
 * local, et les <b>lauriers</b> visibles des joueurs. Alimente par les paquets
 * serveur.
 *
 * <p>Chaque mutation incremente une version, utilisable comme cle de cache
 * d'affichage.</p>
 */
public final class ChapterClient {
    private ChapterClient() {}

    /** Couleurs des lauriers (index = rang) : or / argent / bronze. */
    public static final int[] LAUREL_RGB = {0, 0xF2C94C, 0xD5DCE6, 0xD08A4E};
    public static final String[] LAUREL_NAMES = {"", "d'or", "d'argent", "de bronze"};
    /** Caractere du laurier (U+2E19). */
    public static final String LAUREL = "\u2E19";
    /** Laurier en FormattedCharSequence. */
    public static final FormattedCharSequence LAUREL_SEQ =
            FormattedCharSequence.forward(LAUREL, Style.EMPTY);

    /** Progression du joueur local (defaut : aucun chapitre). */
    private static ChapterSyncPacket view = ChapterSyncPacket.none();
    private static int version = 0;

    /** uuid -> rang de lauriers (1..3), alimente par {@link ChapterLaurelsPacket}. */
    private static final Map<UUID, Integer> LAURELS = new HashMap<>();
    private static int laurelVersion = 0;

    public static void set(ChapterSyncPacket packet) {
        // A null packet falls back to none(), so view() never returns null and hasChapter() cannot
        // throw.
        view = packet == null ? ChapterSyncPacket.none() : packet;
        version++;
    }

    public static ChapterSyncPacket view() { return view; }

    /** Version monotone : un changement invalide les caches d'affichage. */
    public static int version() { return version; }

    /** Vrai si un chapitre est actif pour le joueur local. */
    public static boolean hasChapter() { return view.active(); }

    /**
     * Remplace la map des lauriers visibles. Au plus 16 joueurs, rang borne a
     * 1..3, version incrementee.
     */
    public static void setLaurels(List<ChapterLaurelsPacket.Laurel> list) {
        LAURELS.clear();
        if (list != null) {
            for (ChapterLaurelsPacket.Laurel l : list) {
                // The cap counts distinct players, because a repeated UUID updates its entry
                // instead of adding one.
                if (LAURELS.size() >= 16) break;
                if (l.rank() < 1 || l.rank() > 3) continue;
                Integer old = LAURELS.get(l.player());
                // A lower rank is better (1 is gold). Entries ranked 3 then 1 for one player keep
                // 1.
                if (old == null || l.rank() < old) LAURELS.put(l.player(), l.rank()); // garde la meilleure palme
            }
        }
        // Bumped even for a null or empty list, so caches also see the map being emptied.
        laurelVersion++;
    }

    /** Rang de laurier (1..3) du joueur donne, ou 0 si aucun. */
    public static int laurelRank(UUID id) {
        Integer r = id == null ? null : LAURELS.get(id);
        return r == null ? 0 : r;
    }

    /** Version monotone des lauriers. */
    public static int laurelVersion() { return laurelVersion; }

    /** Demande la progression au serveur. */
    public static void request() {
        try {
            PacketDistributor.sendToServer(new ChapterRequestPacket());
        } catch (RuntimeException ignored) { // pas de connexion
        }
    }

    /** Oublie tout (deconnexion / changement de serveur). */
    public static void clear() {
        view = ChapterSyncPacket.none();
        // Both versions change, so caches keyed on either one are dropped on disconnect.
        version++;
        LAURELS.clear();
        laurelVersion++;
    }
}
