package com.solvinix.client.crate;

import com.solvinix.Ranks;
import com.solvinix.client.armorskin.ArmorCrateOpeningScreen;
import com.solvinix.client.armorskin.ArmorSkinTextures;
import com.solvinix.client.armorskin.CrateCards;
import com.solvinix.client.companion.crate.VoteSounds;
import com.solvinix.client.companion.crate.WorldRoll;
import com.solvinix.client.fx.ClientFx;
import com.solvinix.client.fx.FxEffects;
import com.solvinix.client.fx.FxGeom;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.crate.PhysicalCrateBlockEntity;
import com.solvinix.crate.PhysicalCrateType;
import com.solvinix.crate.RollStrip;
import com.solvinix.crate.ShowTiming;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.WeaponSkins;
import com.solvinix.network.CrateShowPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/**
 * Annonces des caisses posées, côté client.
 *
 * <p>Le tirage est résolu par le serveur : le client rejoue seulement l'annonce visuelle
 * et sonore reçue par paquet, au tick de départ fixé par le serveur. La file est bornée
 * ({@link #MAX_SHOWS}, {@link #PER_CRATE} par caisse) et seules les annonces les plus
 * proches de la caméra sont affichées.</p>
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class CrateShowClient {

    private CrateShowClient() {}

    /** Nombre maximal d'annonces en file ; au-delà, la plus ancienne saute. */
    static final int MAX_SHOWS = 24;
    /** Annonces conservées par caisse (au-delà, la plus ancienne de la même caisse saute), et annonces visibles à la fois. */
    static final int PER_CRATE = 4;
    /** Annonces dont les sons sont joués : les suivantes restent muettes. */
    private static final int AUDIBLE = 2;
    /** Fermeture du couvercle, en secondes. */
    static final float LID_CLOSE = 0.7F;
    /** Délai de l'éclat d'un doublon après la révélation, en secondes. */
    static final float SHATTER = 1f;
    static final float PRIZE = 8f;

    static final List<Show> SHOWS = new ArrayList<>();
    private static ClientLevel lastLevel;

    static final class Show {
        final BlockPos pos;
        /** Type de caisse annoncé par le paquet. */
        final String crateId;
        /** Nom du type, ou «&nbsp;Caisse&nbsp;» s'il est inconnu. */
        final String title;
        /** Nom du joueur qui a ouvert la caisse. */
        final String openerName;
        final UUID opener;
        final int mode;
        /** Voie de l'annonce, bornée à 0..1. */
        final int lane;
        /** Portée de visibilité, au moins 4 blocs. */
        final int range;
        /** Tick de départ fixé par le serveur. */
        final long startTick;
        /** null = mode vote : pas de bande. */
        final RollStrip roll;
        final ArmorSkins.Skin[] entries;
        final String[] keys;
        final String wonKey;
        final String wonIcon;
        final String wonLabel;
        final int rarity;
        /** Début de la bande, déduit de l'anticipation. */
        final float bandStart;
        final float reveal;
        float hold, end;
        /** Lot déjà possédé : la carte éclate après la révélation. */
        final boolean dup;
        /** Remboursement annoncé par le serveur. */
        final int refund;
        boolean prize, equip;
        /** Id du lot rattaché ; vide tant qu'aucun. */
        String prizeId = "";
        /** Textes mis en cache, vidés au changement de langue. */
        String dupText;
        String hintText;
        String opensText;
        /** Sons programmés de l'annonce ; {@code cue} est l'indice du prochain. */
        final List<VoteSounds.Cue> cues;
        int cue;
        /** État recalculé à chaque tick. */
        boolean visible, everVisible, fxDone, shatterDone;
        double dist2;

        Show(CrateShowPacket p, RollStrip r, ArmorSkins.Skin[] entries, String[] keys,
                String wonKey, int rarity, float anticipation, float reveal,
                List<VoteSounds.Cue> cues) {
            // The immutable copy keeps the stored position from changing with the packet's.
            pos = p.pos().immutable();
            crateId = p.crateId();
            PhysicalCrateType t = PhysicalCrateType.byId(p.crateId());
            title = t != null ? t.name() : "Caisse";
            openerName = p.openerName();
            opener = p.opener();
            mode = p.mode();
            lane = Math.max(0, Math.min(1, p.lane()));
            range = Math.max(4, p.range());
            startTick = p.startTick();
            roll = r;
            this.entries = entries;
            this.keys = keys;
            this.wonKey = wonKey;
            wonIcon = p.icon();
            // The label comes from the strip's winner when there is a strip, and from the packet
            // otherwise.
            wonLabel = r != null ? r.won().name() : p.label();
            this.rarity = rarity;
            bandStart = RollStrip.bandStart(anticipation);
            this.reveal = reveal;
            hold = 3.0F;
            // end = reveal + hold + 0.5. For example, reveal 4.03 and hold 3 give an end of 7.53.
            // A duplicate holds 5.5 s, which gives 10.03.
            end = reveal + hold + 0.5F;
            dup = p.duplicate();
            refund = p.refund();
            // The longer hold leaves the card on screen past the shatter at reveal + SHATTER.
            if (dup) extendHold(2.5F);
            this.cues = cues;
        }

        /** Temps de l'animation en secondes, lu dans l'heure du monde. */
        float time(long gameTime, float partialTick) {
            // Ticks become seconds at 20 ticks per second, and partialTick smooths between ticks.
            // For example, gameTime 1040, startTick 1000 and partialTick 0.5 give 40.5 / 20 =
            // 2.025 s. The result is negative before the start.
            return (gameTime - startTick + partialTick) / 20f;
        }

        /** Prolonge la tenue de la carte révélée. */
        void extendHold(float seconds) {
            // Hold is recomputed from the 3 s base, so repeated calls do not stack.
            hold = 3.0F + seconds;
            end = reveal + hold + 0.5F;
        }

        boolean shattered(float t) {
            return dup && t >= reveal + SHATTER;
        }

        /** Couleur de la rareté gagnée. */
        int color() {
            return ArmorSkins.Rarity.values()[rarity].color();
        }
    }

    /** Reçoit une annonce et l'ajoute à la file bornée. */
    public static void onPacket(CrateShowPacket p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || p == null) return;
        Show s;
        try {
            s = build(p);
        } catch (RuntimeException ex) {
            Ranks.LOGGER.warn("[Ranks] crate show ignored: {}", ex.toString());
            return;
        }
        if (s == null) return;

        int here = 0;
        Show oldest = null;
        for (Show o : SHOWS) {
            if (o.pos.equals(s.pos)) {
                here++;
                if (oldest == null || o.startTick < oldest.startTick) oldest = o;
            }
        }
        // The per-crate cap is applied before the global one. After the add, a crate holds at most
        // PER_CRATE shows and the queue at most MAX_SHOWS. The global eviction drops the
        // first-inserted entry, not the lowest startTick.
        if (here >= PER_CRATE && oldest != null) SHOWS.remove(oldest);
        if (SHOWS.size() >= MAX_SHOWS) SHOWS.remove(0);
        SHOWS.add(s);

        CrateWinClient.attach(s);
        warm(s);
    }

    /** Annonce la plus récente du joueur local pour ce type, sans lot rattaché. */
    static Show latestOwn(String crateId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || crateId == null) return null;
        Show current = null;
        for (Show s : SHOWS) {
            // Strict > keeps the earliest list entry on equal startTick. An empty prizeId means no
            // prize is attached yet.
            if (s.opener.equals(mc.player.getUUID()) && s.crateId.equals(crateId)
                    && s.prizeId.isEmpty()
                    && (current == null || s.startTick > current.startTick)) current = s;
        }
        return current;
    }

    /** Construit l'annonce : mode 0 = bande de cartes, mode 1 = vote ; null sinon. */
    static Show build(CrateShowPacket p) {
        if (p.mode() == 0) {
            // Liste vide ou indice gagnant hors bornes : pas d'annonce.
            if (p.ids().isEmpty() || p.win() < 0 || p.win() >= p.ids().size()) return null;
            // Ids starting with "compagnon" resolve as companion cards and carry 1 in their keys.
            boolean companion = p.crateId().startsWith("compagnon");
            List<RollStrip.Item> items = new ArrayList<>(p.ids().size());
            ArmorSkins.Skin[] entries = new ArmorSkins.Skin[p.ids().size()];
            String[] keys = new String[entries.length];
            for (int i = 0; i < entries.length; i++) {
                String id = p.ids().get(i);
                ArmorSkins.Skin s = resolve(id, companion);
                entries[i] = s;
                iconReady(id);
                // The key separates companion cards from the others and names the atlas cell.
                // Shows with the same id and flag therefore share one cell.
                keys[i] = "b|" + (companion ? 1 : 0) + "|" + id;
                items.add(new RollStrip.Item(id, s.name(), s.rarity().ordinal()));
            }
            // Le gagnant est fixé par le paquet.
            RollStrip roll = RollStrip.of(items, p.win(), p.motionSeed());
            int rarity = roll.won().rarity();
            List<VoteSounds.Cue> cues = WorldRoll.spectatorCues(
                    p.crateId(), roll, rarity);
            return new Show(p, roll, entries, keys, null, rarity,
                    WorldRoll.antic(p.crateId()), WorldRoll.reveal(p.crateId()), cues);
        }
        if (p.mode() == 1) {
            // The rarity is clamped to a valid ordinal because color() indexes Rarity.values()
            // with it.
            int rarity = Math.max(0, Math.min(ArmorSkins.Rarity.values().length - 1, p.rarity()));
            String[] keys = new String[p.ids().size()];
            for (int i = 0; i < keys.length; i++) keys[i] = "t|" + p.ids().get(i);
            // Icon, label and rarity all go into the key, so differing results never share a cell.
            String wonKey = "v|" + p.icon() + "|" + p.label() + "|" + rarity;
            // Un seul carillon à la révélation, plus clair dès la rareté épique.
            List<VoteSounds.Cue> cues = List.of(new VoteSounds.Cue(4.0299997F,
                    rarity >= ArmorSkins.Rarity.EPIQUE.ordinal()
                            ? "block.amethyst_block.chime" : "block.note_block.chime",
                    0.9f + 0.1f * rarity, 0.7f));
            // Vote shows have no strip or entries. Only mode 0 painters read entries.
            return new Show(p, null, null, keys, wonKey, rarity,
                    ShowTiming.antic(p.crateId()), 4.0299997F, cues);
        }
        return null;
    }

    /** Entrée inconnue : carte commune portant l'id. */
    static ArmorSkins.Skin resolve(String id, boolean companion) {
        ArmorSkins.Skin s = null;
        try {
            s = CrateCards.entry(id, companion);
        } catch (RuntimeException ignored) {
            // Entrée illisible : on retombe sur la carte par défaut.
        }
        return s != null ? s
                : new ArmorSkins.Skin(id, id, ArmorSkins.Rarity.COMMUN, false, false, "");
    }

    /** Inscrit dans l'atlas toutes les cellules que l'annonce dessinera. */
    static void warm(Show s) {
        if (s.mode == 0) {
            for (int i = 0; i < s.keys.length; i++)
                CrateCardAtlas.cell(s.keys[i], painter(s, i));
        } else {
            for (int i = 0; i < s.keys.length; i++)
                CrateCardAtlas.cell(s.keys[i], painter(s, i));
            CrateCardAtlas.cell(s.wonKey, painter(s, -1));
        }
    }

    static CrateCardAtlas.Painter painter(Show s, int i) {
        if (s.mode == 0) {
            ArmorSkins.Skin sk = s.entries[i];
            // La cellule n'est validée qu'une fois l'icône chargée.
            return (g, f, x, y, w, h) -> {
                boolean ready = iconReady(sk.id());
                CrateCards.card(g, f, sk, x + w / 2f, y + h / 2f, w, h, 0f, 0f, false, 0.8f);
                return ready;
            };
        }
        // Index -1 is the won card.
        if (i < 0) return (g, f, x, y, w, h) -> {
            VoteCards.paint(g, f, x, y, w, h, s.wonIcon, s.wonLabel, s.rarity);
            return true;
        };
        // This strips the two-character "t|" prefix that build puts on vote keys. Both places must
        // change together.
        String icon = s.keys[i].substring(2);
        return (g, f, x, y, w, h) -> {
            VoteCards.paint(g, f, x, y, w, h, icon, null, -1);
            return true;
        };
    }

    /** Une icône d'arme n'est prête qu'une fois sa texture chargée ; les autres le sont toujours. */
    static boolean iconReady(String id) {
        // Ids that are not weapon skins count as ready at once.
        if (WeaponSkins.byId(id) == null) return true;
        return ArmorSkinTextures.swatch(id) != null; // null = pas encore chargée
    }

    /** Vrai si une annonce visible est en cours sur cette caisse. */
    static boolean busy(BlockPos pos, long gt) {
        for (Show s : SHOWS) {
            if (s.visible && s.pos.equals(pos)) {
                float t = s.time(gt, 0f);
                // Only visible shows make a crate busy.
                if (t >= 0 && t <= s.end) return true;
            }
        }
        return false;
    }

    /** Vrai si une annonce existe pour cette caisse. */
    static boolean any(BlockPos pos) {
        for (Show s : SHOWS) if (s.pos.equals(pos)) return true;
        return false;
    }

    /** Fermeture du couvercle : 0..1, négatif = aucune fermeture en cours. Lue au rendu du bloc. */
    static float lidClose(BlockPos pos, long gt, float partialTick) {
        float close = -1f;
        for (Show s : SHOWS) {
            if (!s.everVisible || !s.pos.equals(pos)) continue;
            float t = s.time(gt, partialTick);
            if (t < 0) continue;
            // Any show still running keeps the lid fully open, whatever the others report.
            if (t <= s.end) return 0f; // annonce en cours : le couvercle reste ouvert
            // For example, end 7.53 and t 7.88 give 0.35 / 0.7 = 0.5. From 1 onward the show no
            // longer counts, and -1 remains if none does.
            float c = (t - s.end) / LID_CLOSE;
            if (c < 1f && (close < 0 || c < close)) close = c; // la moins avancée gagne
        }
        return close;
    }

    /**
     * Rareté à afficher sur le couvercle : -2 = rien, -1 = avant la révélation, sinon la
     * rareté de la révélation la plus récente, jusqu'à la fermeture du couvercle.
     */
    static int lidRarity(BlockPos pos, long gt, float partialTick) {
        int out = -2;
        long latest = Long.MIN_VALUE;
        for (Show s : SHOWS) {
            if (!s.everVisible || !s.pos.equals(pos)) continue;
            float t = s.time(gt, partialTick);
            // The window runs until the lid has closed, so the rarity stays shown while it shuts.
            if (t < 0 || t > s.end + LID_CLOSE) continue;
            if (t >= s.reveal) {
                // A revealed show always outranks pending ones. On equal startTick, the later
                // entry in the list wins.
                if (s.startTick >= latest) {
                    latest = s.startTick;
                    out = s.rarity;
                }
            } else if (out == -2) {
                out = -1;
            }
        }
        return out;
    }

    /** Vrai de 1 s avant le départ jusqu'à 3 s après la fin d'une annonce déjà vue. */
    static boolean coversReveal(BlockPos pos, long gt) {
        for (Show s : SHOWS) {
            if (!s.everVisible || !s.pos.equals(pos)) continue;
            float t = s.time(gt, 0f);
            if (t >= -1f && t <= s.end + 3f) return true;
        }
        return false;
    }

    /** Taille de la file. */
    public static int count() {
        return SHOWS.size();
    }

    /** Nombre d'annonces pour cette caisse. */
    public static int countAt(BlockPos pos) {
        int n = 0;
        for (Show s : SHOWS) if (s.pos.equals(pos)) n++;
        return n;
    }

    public static int visibleCount() {
        int n = 0;
        for (Show s : SHOWS) if (s.visible) n++;
        return n;
    }

    /** Bande de l'annonce la plus récente de cette caisse, ou null. */
    public static List<String> bandAt(BlockPos pos) {
        Show current = null;
        for (Show s : SHOWS)
            if (s.pos.equals(pos) && s.roll != null
                    && (current == null || s.startTick >= current.startTick)) current = s;
        return current == null ? null : current.roll.ids();
    }

    /** État textuel de l'annonce la plus récente de cette caisse ({@code ""} = aucune). */
    public static String stateAt(BlockPos pos) {
        Show current = null;
        for (Show s : SHOWS)
            if (s.pos.equals(pos) && (current == null || s.startTick >= current.startTick)) {
                current = s;
            }
        if (current == null) return "";
        var mc = Minecraft.getInstance();
        boolean own = mc.player != null && current.opener.equals(mc.player.getUUID());
        return "dup=" + current.dup
                + ",refund=" + current.refund
                + ",prize=" + current.prize
                + ",equip=" + current.equip
                + ",own=" + own
                + ",visible=" + current.visible
                + ",shattered=" + current.shatterDone;
    }

    /** Avancement de l'annonce la plus récente de cette caisse, en secondes ({@code NaN} = aucune). */
    public static float timeAt(BlockPos pos) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return Float.NaN;
        Show current = null;
        for (Show s : SHOWS)
            if (s.pos.equals(pos) && (current == null || s.startTick >= current.startTick)) current = s;
        // Partial tick 0 gives tick precision only.
        return current == null ? Float.NaN : current.time(mc.level.getGameTime(), 0f);
    }

    public static void clear() {
        SHOWS.clear();
    }

    // ===== tick

    /** Tampons de sélection des annonces visibles les plus proches. */
    private static final double[] D2 = new double[MAX_SHOWS];
    private static final int[] PICK = new int[PER_CRATE];
    private static final List<Show> CAND = new ArrayList<>();

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // Changement de langue : textes et cellules à refaire.
        if (CrateText.languageChanged()) {
            CrateCardAtlas.clear();
            for (Show s : SHOWS) {
                s.opensText = null;
                s.dupText = s.hintText = null;
            }
        }
        // This also runs when the level becomes null. Positions from the previous level are
        // dropped before any lookup.
        if (mc.level != lastLevel) {
            lastLevel = mc.level;
            SHOWS.clear();
        }
        if (SHOWS.isEmpty() || mc.level == null || mc.player == null) return;

        long gt = mc.level.getGameTime();
        // Shows are kept 1 s past the lid closing. Shows starting more than 120 s ahead (2400
        // ticks) are dropped, as are shows whose crate block entity is gone.
        SHOWS.removeIf(s -> {
            float t = s.time(gt, 0f);
            return t > s.end + LID_CLOSE + 1f
                    || t < -120f // départ trop lointain
                    || !(mc.level.getBlockEntity(s.pos) instanceof PhysicalCrateBlockEntity);
        });

        boolean others = RanksClientConfig.crateShowsOthers();
        boolean screen = openingScreen(mc);
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        UUID self = mc.player.getUUID();
        // Annonces propres et des autres passent sous un seul plafond, les plus proches d'abord.
        CAND.clear();
        for (Show s : SHOWS) {
            // Visibility is reset every tick and granted only to the nearest picks below.
            s.visible = false;
            float t = s.time(gt, 0f);
            boolean own = s.opener.equals(self);
            // Before start or after end, a show is never a candidate. Own shows are hidden while
            // the opening screen is up, and others' shows are hidden when the config turns them
            // off.
            if (t < 0 || t > s.end || (own ? screen : !others)) continue;
            s.dist2 = cam.distanceToSqr(Vec3.atCenterOf(s.pos));
            // The reach is compared squared. For example, range 4 gives 6 blocks, compared as 36.
            double reach = s.range + 2.0;
            if (s.dist2 > reach * reach) continue;
            D2[CAND.size()] = s.dist2;
            CAND.add(s);
        }
        int k = ShowTiming.nearest(D2, CAND.size(), PER_CRATE, PICK);
        // everVisible stays set, so the lid state keeps following a show after it leaves the
        // nearest picks.
        for (int i = 0; i < k; i++) {
            Show s = CAND.get(PICK[i]);
            s.visible = true;
            s.everVisible = true;
            warm(s);
        }

        for (Show s : SHOWS) {
            float t = s.time(gt, 0f);
            // Chaque moment ne se joue qu'une fois, et seulement s'il vient d'être franchi.
            if (!s.fxDone && t >= s.reveal) {
                s.fxDone = true;
                if (s.visible && t < s.reveal + 0.5f) revealFx(mc, s, cam);
            }
            if (s.dup && !s.shatterDone && t >= s.reveal + SHATTER) {
                s.shatterDone = true;
                if (s.visible && t < s.reveal + SHATTER + 0.5f) shatterFx(mc, s, cam);
            }
        }
        sounds(mc, gt, screen);
    }

    /** L'écran d'ouverture masque l'annonce du joueur local et coupe les sons. */
    static boolean openingScreen(Minecraft mc) {
        return mc.screen instanceof ArmorCrateOpeningScreen;
    }

    // ===== VFX & sons

    private static void shatterFx(Minecraft mc, Show s, Vec3 cam) {
        Vec3 card = CrateShowRenderer.winPos(s, cam); // la même que l'éclat du lot
        // The seed mixes in startTick * 31, while the reveal effects use startTick alone. Each
        // effect below then offsets it by 1 and 2.
        long seed = s.pos.asLong() ^ s.startTick * 31L;
        int c = s.color();
        double k = 2.0;
        ClientFx.add(new CrateShatterFx(card, FxGeom.lighten(c, 0.25f),
                40, 30, 16, seed, k));
        ClientFx.add(new CrateGlowFx(card, c, 10, 0.9 * k, 0.9f, true, seed + 1));
        ClientFx.add(new FxEffects.SparkBurst(card, 0xFFD27A, 22, 10, 0.2 * k, 0.05 * k, 0.1 * k, seed + 2));
        // The break sound is limited to 24 blocks, compared squared (576).
        if (s.cue >= 0 && s.dist2 < 24.0 * 24.0)
            mc.level.playLocalSound(s.pos, SoundEvents.AMETHYST_CLUSTER_BREAK,
                    SoundSource.BLOCKS, 0.9f, 1.25f, false);
    }

    /**
     * Seules les {@link #AUDIBLE} annonces visibles les plus proches sont entendues, aucune
     * sous l'écran d'ouverture ; les sons en retard de plus de 0,25 s sont sautés.
     */
    private static void sounds(Minecraft mc, long gt, boolean screen) {
        List<Show> play = new ArrayList<>();
        if (!screen) {
            // The audible set is rebuilt every tick from shows with cues left.
            for (Show s : SHOWS) if (s.visible && s.cue < s.cues.size()) play.add(s);
            play.sort((a, b) -> Double.compare(a.dist2, b.dist2));
            if (play.size() > AUDIBLE) play = play.subList(0, AUDIBLE);
        }
        for (Show s : SHOWS) {
            float t = s.time(gt, 0f);
            boolean ok = play.contains(s);
            // The cue index advances even for muted or late cues. A show that becomes audible
            // later does not replay its backlog.
            while (s.cue < s.cues.size() && s.cues.get(s.cue).t() <= t) {
                var cue = s.cues.get(s.cue++);
                if (!ok || t - cue.t() > 0.25f) continue;
                // Cue ids are resolved in the default namespace.
                var ev = BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.withDefaultNamespace(cue.id()));
                if (ev != null)
                    mc.level.playLocalSound(s.pos, ev, SoundSource.BLOCKS, cue.volume(), cue.pitch(), false);
            }
        }
    }

    private static void revealFx(Minecraft mc, Show s, Vec3 cam) {
        Vec3 card = CrateShowRenderer.winPos(s, cam);
        double k = 2.0;
        // The glow point sits 0.18 * k = 0.36 blocks behind the card, measured horizontally away
        // from the camera.
        Vec3 back = card.add(card.subtract(cam).multiply(1, 0, 1).normalize().scale(0.18 * k));
        int c = s.color();
        // Les effets s'étoffent avec la rareté.
        int tier = s.rarity;
        long seed = s.pos.asLong() ^ s.startTick;
        Vec3 base = Vec3.atBottomCenterOf(s.pos);
        // The radius grows with rarity: tier 0 gives 2.4 and each tier adds 0.3.
        ClientFx.add(new CrateGlowFx(back, c, 14, (1.2 + 0.15 * tier) * k, 1.0f, true, seed));
        ClientFx.add(new CrateGlowFx(back, c, 60, (0.85 + 0.1 * tier) * k, 0.85f, false, seed + 1));
        ClientFx.add(new CrateHaloFx(back, c, 44, 10 + 3 * tier, (1.0 + 0.25 * tier) * k, 0.035 * k, seed + 2));
        ClientFx.add(new FxEffects.SparkBurst(card, c, 30, 8 + 4 * tier, 0.25 * k, (0.06 + 0.01 * tier) * k,
                0.12 * k, seed + 3));
        if (tier >= ArmorSkins.Rarity.EPIQUE.ordinal()) {
            ClientFx.add(new FxEffects.Ring(base, c, 24, 0.4 * k, (1.4 + 0.3 * tier) * k, 0.08 * k, seed + 4));
        }
        if (tier >= ArmorSkins.Rarity.LEGENDAIRE.ordinal()) {
            ClientFx.add(new FxEffects.Pillar(base.add(0, 0.5 * k, 0), c, 46,
                    (2.6 + 0.6 * (tier - 3)) * k + 4.0f * s.lane, 0.3 * k, seed + 5));
        }
        if (tier >= ArmorSkins.Rarity.MYTHIQUE.ordinal()) {
            ClientFx.add(new CrateHaloFx(back, 0xFFB0E0, 50, 8, 1.6 * k, 0.03 * k, seed + 6));
        }
    }

    // ===== cycle

    /** Peint les cellules d'atlas en attente avant chaque image. */
    @SubscribeEvent
    public static void onFrame(RenderFrameEvent.Pre e) {
        // Pending cells are painted before each frame.
        CrateCardAtlas.paintPending();
    }

    /** Vide la file et l'atlas à la déconnexion. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut e) {
        // The queue and atlas do not survive a disconnect.
        SHOWS.clear();
        CrateCardAtlas.clear();
    }
}
