package com.solvinix.client.town;

import com.solvinix.network.town.BourgGarrisonActionPacket;
import com.solvinix.network.town.BourgGarrisonPacket;
import com.solvinix.network.town.BourgGarrisonPagePacket;
import com.solvinix.network.town.GuestInfo;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Cache client de la garnison par bourg, alimente par les
 * {@link com.solvinix.network.town.BourgGarrisonPacket} recus. Vide a la deconnexion.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class TownGarrisonClient {
    /**
     * figIds 0 to 99 index the per-soldier arrays. Higher ids are guests.
     */
    private static final int FIGS = 100;

    private TownGarrisonClient() {}

    /**
     * Vue d'un {@link BourgGarrisonPacket} decompressee en tableaux indexes par figId.
     */
    static final class View {
        final BourgGarrisonPacket msg;

        final short[] skin = new short[FIGS];

        final byte[] gear = new byte[FIGS];

        final byte[] state = new byte[FIGS]; // -1 = pas de soldat
        final byte[] post = new byte[FIGS];

        View(BourgGarrisonPacket msg) {
            this.msg = msg;
            Arrays.fill(state, (byte) -1);
            // An inactive packet or a null list yields a view where every state is -1.
            if ((msg.flags() & 1) == 0 || msg.soldiers() == null) return;
            for (BourgGarrisonPacket.Soldier s : msg.soldiers()) {
                // figId is read as unsigned. Ids of 100 and above are ignored.
                int id = s.figId() & 0xFF;
                if (id >= FIGS) continue;
                skin[id] = (short) (s.skin() & 0x3FF);
                gear[id] = s.gear();
                // The clamp keeps -1 reserved for "no soldier".
                state[id] = (byte) Math.max(0, Math.min(3, s.state()));
                post[id] = s.post();
            }
        }
    }

    /** Nombre max de bourgs en cache. */
    private static final int MAX_BOURGS = 64;

    /**
     * Vues par bourg. Au-dela de MAX_BOURGS, {@link #onGarrison} evince de preference un bourg
     * inconnu de {@link TownClient#bourg}, sinon le premier venu.
     */
    private static final Int2ObjectOpenHashMap<View> VIEWS = new Int2ObjectOpenHashMap<>();

    /**
     * Derniere page recue par {@link #onPage}; une seule a la fois.
     */
    private static BourgGarrisonPagePacket page;

    /**
     * Incremente a chaque changement du cache.
     */
    private static int rev;

    /**
     * Met {@code msg} en cache. Un paquet sans le bit actif retire la vue du bourg.
     */
    static void onGarrison(BourgGarrisonPacket msg) {
        if (msg == null) return;
        View old = VIEWS.get(msg.bourgId());
        // Bit 0 of flags marks the garrison as active.
        if ((msg.flags() & 1) == 0) {
            if (old != null) {
                VIEWS.remove(msg.bourgId());
                rev++;
            }
            return;
        }
        // rev stays unchanged, so figures are not refreshed for an identical packet.
        if (old != null && old.msg.equals(msg)) return; // paquet identique: rien a faire
        // Eviction happens only when adding a new bourg. Replacing an existing one keeps the size.
        if (old == null && VIEWS.size() >= MAX_BOURGS) {
            // The fallback victim is whichever key iteration yields first.
            int victim = VIEWS.keySet().iterator().nextInt();
            for (int id : VIEWS.keySet()) {
                if (TownClient.bourg(id) == null) {
                    victim = id;
                    break;
                }
            }
            VIEWS.remove(victim);
        }
        VIEWS.put(msg.bourgId(), new View(msg));
        rev++;
    }

    /** Garde la derniere page recue, quel que soit son bourg. */
    static void onPage(BourgGarrisonPagePacket msg) {
        if (msg == null) return;
        page = msg;
        rev++;
    }

    // ---- purge ----

    /** Oublie la vue du bourg {@code bourgId}, ou toutes si {@code bourgId < 0}. */
    static void forget(int bourgId) {
        if (bourgId < 0) VIEWS.clear();
        else VIEWS.remove(bourgId);
        // rev is bumped even when nothing was removed.
        rev++;
    }

    /**
     * Vide le cache a la deconnexion.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        VIEWS.clear();
        page = null;
        rev++;
    }

    // ---- accesseurs ----

    /** Page en cache si elle concerne {@code bourgId}, sinon null. */
    static BourgGarrisonPagePacket page(int bourgId) {
        // Only one page is held, so asking for another bourg returns null.
        return page != null && page.bourgId() == bourgId ? page : null;
    }

    /** Compteur de revision du cache. */
    static int rev() {
        return rev;
    }

    /** Paquet en cache pour le bourg, ou null. */
    static BourgGarrisonPacket view(int bourgId) {
        View v = VIEWS.get(bourgId);
        return v == null ? null : v.msg;
    }

    // ---- resolution par soldat ----

    private static View soldiers(int bourgId, int figId) {
        // Bounds check before any array index. Callers get null, and so their default values.
        if (figId < 0 || figId >= FIGS) return null;
        return VIEWS.get(bourgId);
    }

    /**
     * Bits de skin du soldat pour la cle de texture, 0 hors cache.
     */
    static long skinBits(int bourgId, int figId) {
        View v = soldiers(bourgId, figId);
        return v == null ? 0L : BourgGarrisonPacket.keyBits(v.skin[figId]);
    }

    /** Etat du soldat, ou {@code -1} hors cache. */
    static int state(int bourgId, int figId) {
        View v = soldiers(bourgId, figId);
        return v == null ? -1 : v.state[figId];
    }

    static int gear(int bourgId, int figId) {
        View v = soldiers(bourgId, figId);
        return v == null ? 0 : v.gear[figId] & 0xFF;
    }

    static int post(int bourgId, int figId) {
        View v = soldiers(bourgId, figId);
        return v == null ? 0 : v.post[figId];
    }

    /** Cle de skin pour l'apercu d'un soldat. */
    static long previewKey(int seed, int metier, int grade, int torso, int helm, int pattern, int bg, int fg) {
        long bits = BourgGarrisonPacket.keyBits(
            BourgGarrisonPacket.skin(grade, torso, helm, pattern));
        return TownSkins.key(seed, metier, false, false, bg, fg, 0, false, bits);
    }

    // ---- cache par figure ----

    /**
     * Recopie dans {@code f} les donnees de garnison en cache.
     * @return true si le skin de la figure a change.
     */
    static boolean refresh(TownClient.Fig f) {
        // Invite: on suit le soldat de son bourg d'origine.
        int bid = f.bourg.id;
        int fid = f.id;
        // Guest ids are resolved to the owner's bourg and figId. Without owner info, bid MIN_VALUE
        // and fid -1 yield no view.
        if (f.id >= FIGS) {
            GuestInfo g = f.bourg.guest(f.id);
            if (g != null && g.ownerBourgId() >= 0 && g.ownerFigId() >= 0) {
                bid = g.ownerBourgId(); fid = g.ownerFigId();
            } else { bid = Integer.MIN_VALUE; fid = -1; } // pas de vue
        }
        View v = fid < 0 ? null : soldiers(bid, fid);
        short skin = v == null ? 0 : v.skin[fid];
        // Only a skin change is reported. Changes to state, gear or post are copied silently.
        boolean changed = skin != f.gSkin;
        f.gSkin = skin;
        // sans skin, l'etat n'est garde que pour le post 4
        f.gState = v == null || (skin == 0 && v.post[fid] != 4)
            ? -1 : v.state[fid];
        f.gGear = v == null || skin == 0 ? 0 : v.gear[fid] & 0xFF;
        f.gPost = v == null ? 0 : v.post[fid];
        // Stored so a caller can compare with rev() to detect a stale copy.
        f.garrisonRev = rev;
        return changed;
    }

    /** Bits de cle de texture du skin de garnison de {@code f}. */
    static long keyBits(TownClient.Fig f) {
        return BourgGarrisonPacket.keyBits(f.gSkin);
    }

    /** Vrai si {@code f} porte un skin de soldat. */
    static boolean soldier(TownClient.Fig f) {
        return f.gSkin != 0;
    }

    /** Multiplicateur de foulee selon l'etat du soldat. */
    static float strideK(TownClient.Fig f) {
        // State 0 walks faster, states 2 and 3 slower, and 1 or -1 keep the normal stride.
        return switch (f.gState) {
            case 0 -> 1.08F;
            case 2, 3 -> 0.72F;
            default -> 1F;
        };
    }

    // ---- envoi ----

    /** Envoie une action de garnison au serveur; {@code false} sans connexion. */
    static boolean send(int bourgId, int action, int value, String text) {
        if (Minecraft.getInstance().getConnection() == null) return false;
        PacketDistributor.sendToServer(
            new BourgGarrisonActionPacket(bourgId, (byte) action, value, text == null ? "" : text));
        return true;
    }
}
