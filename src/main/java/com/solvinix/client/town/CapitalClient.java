package com.solvinix.client.town;

import com.solvinix.network.town.CapitalActionPacket;
import com.solvinix.network.town.CapitalSyncPacket;
import com.solvinix.town.CapitalRules;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Cote client du pack capitale : il tient le DERNIER instantane recu (le
 * panneau se construit dedans) et porte l'envoi de gestes vers le serveur.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class CapitalClient {

    private CapitalClient() {}

    /**
     * Une ligne prete a l'affichage. Le libelle porte le prefixe de quartier
     * seulement a l'ecran ; name garde le nom d'origine.
     */
    record View(int id, String name, boolean district, String label, String tag) {}

    /** Une map interne plutot qu'un cache public, bornee a 64 entrees ; le
     *  panneau ne fait que la parcourir. */
    private static final Map<Integer, View> VIEWS = new HashMap<>();
    private static CapitalSyncPacket last;
    private static int rev;

    /** Reconstruit le miroir local depuis l'instantane recu. */
    public static void onSync(CapitalSyncPacket msg) {
        last = msg;
        // Clearing first drops villages that are missing from the new snapshot.
        VIEWS.clear();
        // Le nom de capitale vient de l'instantane, pour l'affichage seulement.
        String cap = msg.capital().isEmpty() ? "Capitale" : msg.capital();
        for (CapitalSyncPacket.Entry e : msg.villages()) {
            // Entries past 64 are skipped without notice. A repeated id overwrites the earlier
            // entry and does not grow the map.
            if (VIEWS.size() >= 64) break;
            // An unnamed village is shown by its id, for example "village #12".
            String n = e.name().isEmpty() ? "village #" + e.id() : e.name();
            // Le prefixe ne s'affiche que si le serveur a marque le quartier
            // (e.district()).
            VIEWS.put(e.id(), new View(e.id(), n, e.district(),
                    e.district() ? CapitalRules.districtLabel(cap, n) : n,
                    CapitalRules.staffTag(true, e.district(), n)));
        }
        // Screens that compare rev() rebuild their layout on the next frame.
        rev++;
        if (Minecraft.getInstance().screen instanceof CapitalPanelScreen s) s.refresh();
    }

    /** Le miroir ne doit pas survivre a une deconnexion : rien a filtrer sur
     *  une session morte. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Bumping rev also makes any open screen drop its cached rows.
        VIEWS.clear();
        last = null;
        rev++;
    }

    static int rev() { return rev; }

    /**
     * Decide si l'id designe un village du staff. Sur l'instantane recu, PAS
     * sur le libelle : une autre ville, baptisee "Quartier de X", ne doit pas
     * tomber sous le coup d'un garde-fou prevu pour le sien.
     */
    static boolean isStaffVillage(int bourgId) { return VIEWS.containsKey(bourgId); }

    /** Le nom a l'ecran : prefixe seulement si le serveur a marque le quartier,
     *  sinon fallback. */
    public static String label(int bourgId, String fallback) {
        View v = VIEWS.get(bourgId);
        // An id that is known but not marked as a district also returns the fallback.
        return v != null && v.district() ? v.label() : fallback;
    }

    /** Le tag staff du village, vide si l'id est inconnu. */
    public static String tag(int bourgId) {
        View v = VIEWS.get(bourgId);
        return v == null ? "" : v.tag();
    }

    /**
     * False until a snapshot has arrived.
     */
    static boolean staffView() { return last != null && last.staffView(); }

    static CapitalSyncPacket data() { return last; }

    /**
     * A snapshot copy; the order follows the HashMap and is not stable.
     */
    static List<View> views() { return List.copyOf(VIEWS.values()); }

    /** Envoie un geste au serveur : action, id village et texte libre (vide
     *  si null). */
    static void send(byte action, int bourgId, String text) {
        PacketDistributor.sendToServer(
                new CapitalActionPacket(action, bourgId, text == null ? "" : text));
    }
}
