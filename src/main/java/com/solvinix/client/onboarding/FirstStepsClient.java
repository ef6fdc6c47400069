package com.solvinix.client.onboarding;

import com.solvinix.client.ClientRankData;
import com.solvinix.client.RankKeyBindings;
import com.solvinix.client.TravelLogClient;
import com.solvinix.client.carnet.StampRenderer;
import com.solvinix.client.hud.Popups;
import com.solvinix.config.GradeDefinition;
import com.solvinix.data.StatType;
import com.solvinix.data.VipTier;
import com.solvinix.network.TravelLogSyncPacket;
import com.solvinix.onboarding.FirstStepsActionPacket;
import com.solvinix.onboarding.FirstStepsSyncPacket;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * État client des <i>premiers pas</i>, reçu du serveur : popups de
 * progression, verrou du HUD et envoi des actions du joueur (choix d’emote,
 * discussion avec un habitant).
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "ranks")
public final class FirstStepsClient {

    private FirstStepsClient() {}

    /** Nombre de cases du carnet. */
    public static final int COUNT = 9;
    /** Bit de la case bonus (panorama), exclue des compteurs. */
    static final int BONUS = 1 << 8;

    /** Libellé court d’une case (cartouche de la rangée). */
    static final String[] LABELS = {"Arrive", "Carnet", "Saluer", "Qui es-tu ?", "Tampon",
            "Village", "J'y vais", "Capitale", "Panorama"};
    /** Titre complet d’une case (tooltip et popup de case cochée). */
    static final String[] TITLES = {"Arrive sur le serveur", "Carnet de voyage recu", "Saluer quelqu'un",
            "Qui es-tu ?", "Premier tampon", "Visiter un village", "Je viens a un evenement",
            "Rends-toi a la Capitale", "Decouvre un panorama officiel (bonus)"};
    /** Mode d’emploi d’une case (tooltip). */
    static final String[][] HOWTO = {{"Tu es arrive sur le serveur."},
            {"Ton carnet de voyage t'attend :", "onglet Lieux > Voyage."},
            {"Dis merci a qui t'accueille, reponds", "dans le chat ou fais un geste a deux."},
            {"Remplis ta fiche de personnage avec", "un metier de coeur : /rank fiche (profil > Personnage)."},
            {"Va a pied jusqu'a un lieu du carnet", "pour ton premier tampon : suis la boussole !"},
            {"Visite le village d'un autre joueur", "et parle a un habitant (clic droit)."},
            {"Inscris-toi a un evenement de l'Agenda", "avec le bouton « Je viens »."},
            {"Le village du staff t'attend : suis la", "boussole, ou tape /village capitale."},
            {"Va voir un panorama officiel et", "regarde la vue (bonus, pas obligatoire)."}};

    /** Couleur d’accent or des popups. */
    private static final int GOLD = 0xFFC9A227;

    /** État figé par le dernier paquet {@link FirstStepsSyncPacket}. */
    static boolean present;
    /**
     * Bit i of mask or visible refers to index i of LABELS, TITLES and HOWTO.
     */
    static int mask, visible;
    static boolean rewarded;
    static String[] offers = new String[0];
    /** Minutes de jeu requises pour déverrouiller le HUD (0 = aucun verrou). */
    private static int hudLockMinutes;

    /* =============================================================
     *  Paquets entrants (état + popup)
     * ============================================================= */

    public static void onSync(FirstStepsSyncPacket msg) {
        present = msg.present();
        mask = msg.mask();
        visible = msg.visible();
        rewarded = msg.rewarded();
        // A null offers array becomes empty, so offers.length checks never see null.
        offers = msg.offers() == null ? new String[0] : msg.offers();
        hudLockMinutes = msg.hudLockMinutes();
        TutorialOverlay.onSync(msg.tutorial());
        // Nouvel état reçu → le choix d’emote redevient cliquable.
        choiceSentAt = 0;
        // Invalide le layout mis en cache (présence/rewarded/offres peuvent
        // changer la carte sans que done() ne suffise à le distinguer).
        FirstStepsCard.invalidate();
        // Out-of-range indexes are ignored. A tick popup takes precedence over the arrival popup.
        if (msg.justTicked() >= 0 && msg.justTicked() < COUNT) showTick(msg.justTicked());
        else if (msg.arrival()) showArrival();
    }

    /* =============================================================
     *  Déconnexion : l’état est propre à la session, on le remet à zéro.
     * ============================================================= */

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        present = false;
        visible = 0;
        mask = 0;
        rewarded = false;
        offers = new String[0];
        hudLockMinutes = 0;
        TutorialOverlay.reset();
        GradeEta.clear();
        FirstStepsCard.invalidate();
    }

    /** Historique d’estimation de grade propre à la session. */
    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        GradeEta.clear();
    }

    /** Relevé périodique des stats pour l’estimation de grade. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        GradeEta.tick();
    }

    /* =============================================================
     *  Compteurs lus par la carte
     * ============================================================= */

    /** Cases visibles cochées, case bonus exclue. */
    static int done() { return Integer.bitCount(mask & visible & ~BONUS); }

    /** Cases exigées (le bonus panorama ne compte jamais). */
    static int total() { return Integer.bitCount(visible & ~BONUS); }

    /* =============================================================
     *  Rendu de la carte : voir {@link FirstStepsCard}.
     * ============================================================= */

    /** Heure du dernier envoi de choix d’emote (anti-double-clic). */
    static long choiceSentAt;

    /** Envoi du choix d’emote (clic sur la carte). */
    static void chooseEmote(int index) {
        long now = System.currentTimeMillis();
        // A second send within 2000 ms is dropped. onSync resets choiceSentAt, so a new state
        // makes the choice clickable again at once.
        if (now - choiceSentAt < 2000) return;
        choiceSentAt = now;
        PacketDistributor.sendToServer(
                new FirstStepsActionPacket((byte) 0, index));
    }

    /* =============================================================
     *  Déclencheurs client
     * ============================================================= */

    /** Parler à un habitant signale au serveur la case « Village » tant qu’elle n’est pas cochée. */
    public static void onTalkedInhabitant(int bourgId) {
        // Bit 5 is the Village box. Nothing is sent while absent, after the reward, or once that
        // box is ticked.
        if (!present || rewarded || (mask & (1 << 5)) != 0) return;
        // Without a connection there is nothing to send to.
        if (Minecraft.getInstance().getConnection() == null) return;
        PacketDistributor.sendToServer(
                new FirstStepsActionPacket((byte) 1, bourgId));
    }

    /* =============================================================
     *  Verrou du HUD
     * ============================================================= */

    /** Raison visible du verrou HUD, recalculée seulement quand la durée change. */
    private static int reasonFor = -1;
    private static String reason = "";
    public static String lockReason() {
        // reasonFor starts at -1, so the first call always builds the text.
        if (reasonFor != hudLockMinutes) {
            reasonFor = hudLockMinutes;
            // Negative values are shown as 0. For example, 0 gives "0 h", 45 gives "45 min", 120
            // gives "2 h" and 125 gives "2 h 05".
            int m = Math.max(0, hudLockMinutes);
            String d = m % 60 == 0 ? (m / 60) + " h"
                    : m >= 60 ? (m / 60) + " h " + (m % 60 < 10 ? "0" : "") + (m % 60) : m + " min";
            reason = "S'ouvre a " + d + " de jeu ou au grade Rescape";
        }
        return reason;
    }

    // Texte du verrou précédé d’un cadenas, mis en cache par raison.
    private static String lockTextOf = null, lockText = "";
    // Animation du popup (en ticks d’âge) : survol, impact, fin des
    // éclaboussures ; nombre d’éclaboussures.
    private static final float HOVER = 4.0F;
    private static final float SLAM = 8.0F;
    private static final float SPLASH_END = 18.0F;
    private static final int SPLASHES = 7;

    /** Raison du verrou précédée d’un cadenas. */
    public static String lockText() {
        String r = lockReason();
        // Identity comparison: lockReason returns the same String until the duration changes, so
        // != means the reason was rebuilt.
        if (r != lockTextOf) { lockTextOf = r; lockText = "🔒 " + r; }
        return lockText;
    }

    /** Minutes restantes avant déverrouillage (0 = fin ou aucun verrou). */
    static int lockMinutesLeft() {
        // Clamped to 0 once playtime reaches or passes the lock.
        return (int) Math.max(0L, hudLockMinutes - ClientRankData.getStat(StatType.ACTIVE_PLAYTIME_MINUTES));
    }

    /** Vrai si le HUD reste verrouillé (jamais pour les VIP ni le staff). */
    public static boolean hudLocked() {
        // Checks run in order: no lock, then VIP or staff, then playtime reached, then a grade
        // below Rescape.
        if (hudLockMinutes <= 0) return false;
        if (ClientRankData.getOwnVipTier() != VipTier.NONE || ClientRankData.getOwnStaffRank().isStaff())
            return false;
        if (ClientRankData.getStat(StatType.ACTIVE_PLAYTIME_MINUTES) >= hudLockMinutes)
            return false;
        return ClientRankData.getGradeIndex() < rescapeIndex();
    }

    /** Index du grade Rescape dans la liste des grades. */
    private static int rescapeIndex() {
        List<GradeDefinition> grades = ClientRankData.getGrades();
        for (int i = 0; i < grades.size(); i++)
            if ("rescape".equals(grades.get(i).id())) return i;
        // Repli : premier grade de phase 2 ou plus, sinon l’index 2.
        for (int i = 0; i < grades.size(); i++)
            if (grades.get(i).phase() >= 2) return i;
        // Used when no grade matches either rule, including an empty list.
        return 2;
    }

    /* =============================================================
     *  Popups de progression
     * ============================================================= */

    private static void showArrival() {
        Component title = Component.literal("Premiers pas · " + done() + "/" + total())
                .withStyle(ChatFormatting.BOLD);
        Component line2 = Component.literal("Ton Carnet [" + RankKeyBindings.rankKeyName() + "] te guide pas a pas");
        // Arrival passes box -1, which Data clamps to 0 for the stamp.
        Popups.custom(PAINTER, new Data(-1), title, line2, "", GOLD, 200);
    }

    private static void showTick(int box) {
        // All means every required box; the bonus is never needed.
        boolean all = done() >= total();
        Component title = Component.literal(all ? "Premiers pas termines !"
                : "Premiers pas · " + TITLES[box] + " ✔").withStyle(ChatFormatting.BOLD);
        Component line2 = Component.literal(!all
                ? done() + "/" + total() + " cases cochees"
                : offers.length > 0 ? "Choisis ton emote dans ton Carnet" : "Badge Premiers pas gagne !");
        Popups.custom(PAINTER, new Data(box), title, line2,
                done() + "/" + total(), GOLD, 140);
    }

    /** Tampon du popup, couleur d’encre et éclaboussures précalculées. */
    private static final class Data {
        final TravelLogSyncPacket.StampView stamp;
        final int ink;
        /** Éclaboussures d’encre : angle, distance et taille de chacune. */
        final float[] ang = new float[SPLASHES], dist = new float[SPLASHES];
        final int[] size = new int[SPLASHES];
        boolean thumped;

        Data(int box) {
            // The id varies only with the box, so each box keeps its own stamp and splash pattern.
            // Boxes -1 and 0 share one.
            UUID id = new UUID(5787764669368586835L, 1346458368L + Math.max(0, box));
            // The style index cycles through 0..3 with the box.
            stamp = new TravelLogSyncPacket.StampView(id, false, Math.max(0, box) % 4,
                    "Premiers pas", null, "", 0, System.currentTimeMillis(),
                    false, false, false, "", "", "", "", false, false);
            // Alpha is stripped so the per-frame alpha can be ORed in.
            ink = TravelLogClient.inkColor(stamp) & 0xFFFFFF;
            // Éclaboussures dérivées de l’id : identiques à chaque affichage.
            long h = id.getLeastSignificantBits() * -7046029254386353131L;
            for (int i = 0; i < SPLASHES; i++) {
                h ^= h >>> 29;
                h *= -4658895280553007687L;
                // Angles step evenly per index with a jitter of ±0.35 rad. Distance spans 11..16
                // px. Size is 2 px when the two low bits are zero (one in four), otherwise 1 px.
                ang[i] = (float) (i * 0.8975979010256552 + (((h & 0xFF) / 255f) - 0.5f) * 0.7f);
                dist[i] = 11 + (((h >>> 8) & 0xFF) / 255f) * 5;
                size[i] = ((h >>> 16) & 3L) == 0 ? 2 : 1;
            }
        }
    }

    private static final Popups.IconPainter PAINTER = FirstStepsClient::paint;

    /**
     * Icône de 24 px : le tampon plane agrandi, descend et se pose avec un
     * bruit, tremble un instant puis projette des éclaboussures d’encre qui
     * s’estompent.
     */
    private static void paint(GuiGraphics g, Object data, int x, int y, float age) {
        if (!(data instanceof Data d)) return;
        g.fill(x, y, x + 24, y + 24, 0xFF8A7656);     // cadre
        g.fill(x + 1, y + 1, x + 23, y + 23, 0xFFEFE4C9); // papier carnet
        float cx = x + 12f, cy = y + 12f;
        // Timeline in ticks: 0..4 hovering at 1.9x, 4..8 descending, 8 and after landed.
        if (age < SLAM) {
            // Survol puis descente : le tampon rétrécit et son ombre fonce.
            float k = age < HOVER ? 0f : (age - HOVER) / (SLAM - HOVER);
            // Squaring eases the fall in. At age 6, k = 0.5 becomes 0.25, so scale is 1.675.
            k *= k;
            float scale = Mth.lerp(k, 1.9f, 1.0f);
            float lift = (1f - k) * 3f;
            // Black shadow with alpha rising from 40 to 90 as the stamp comes down.
            g.fill(x + 3, y + 3, x + 21, y + 21, (int) (40f + 50f * k) << 24);
            StampRenderer.drawStamp(g, d.stamp, cx - lift, cy - lift * 1.5f, 48, 22f * scale);
            return;
        }
        // Un seul bruit au posé du tampon.
        if (!d.thumped) {
            // The flag lives on this popup's Data, so each popup plays one sound.
            d.thumped = true;
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.BOOK_PUT, 0.75f, 0.9f));
        }
        float t = age - SLAM;
        // ±1 px, alternating every half tick, shrinking to 0 over 3 ticks.
        float shake = t < 3f
                ? (1f - t / 3f) * ((int) (t * 2f) % 2 == 0 ? 1f : -1f) : 0f;
        StampRenderer.drawStamp(g, d.stamp, cx + shake, cy, 48, 22f);
        // Éclaboussures d’encre au posé, qui s’écartent en s’estompant.
        if (t < SPLASH_END - SLAM) {
            float p = t / (SPLASH_END - SLAM); // 0→1 pendant l’éclaboussure
            // Alpha fades from 230 to 0 while the radius grows from 0.75 to 1.2 times dist.
            int a = (int) (230 * (1 - p));
            int col = a << 24 | d.ink;
            for (int i = 0; i < SPLASHES; i++) {
                float r = d.dist[i] * (0.75f + 0.45f * p);
                int sx = Math.round(cx + Mth.cos(d.ang[i]) * r);
                int sy = Math.round(cy + Mth.sin(d.ang[i]) * r);
                g.fill(sx, sy, sx + d.size[i], sy + d.size[i], col);
            }
        }
    }
}
