/*
 * Client-side staff editor for one animation post. It copies the post's settings from an open
 * packet into editable fields, draws a scrollable settings column on the left and a paper-styled
 * inspector on the right, and sends the edited values back in one edit packet on save. Each render
 * pass rebuilds a table of clickable rectangles, and the mouse handlers read that table to decide
 * what a click or wheel turn changes. Most changes then call rebuildTexts, which recomputes the
 * derived strings, the group preview and the world ring radius. tick watches the client post cache
 * for new detections, and refresh merges server updates while the screen stays open; the world
 * ring and pillars start in init and are released in removed.
 */
package com.solvinix.client.town.anim;

import com.solvinix.client.Hud;
import com.solvinix.client.ScrollBar;
import com.solvinix.client.Ui;
import com.solvinix.client.carnet.CarnetUi;
import com.solvinix.network.town.anim.AnimPostEditPacket;
import com.solvinix.network.town.anim.AnimPostEntry;
import com.solvinix.network.town.anim.AnimPostOpenPacket;
import com.solvinix.town.anim.AnimDescriptions;
import com.solvinix.town.anim.AnimStations;
import com.solvinix.town.sim.AnimRules;
import com.solvinix.town.sim.AnimSheet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Écran d'un poste d'animation (staff). À gauche les réglages (métier, nombre, zone, hauteur,
 * horaire, rythme, visages, étiquette), à droite les blocs de métier à placer et la détection
 * du serveur avec sa légende.
 *
 * {@link #load} recopie le {@link AnimPostOpenPacket} dans les champs d'édition ; {@link #refresh}
 * ne reprend que le paquet et le bit de pause, les réglages en cours d'édition sont gardés.
 */
public class AnimPostScreen extends Screen {
    // --- Enregistrement côté client ---
    @EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        /**
         * The private constructor stops code outside this holder from creating it; it only carries
         * the static setup listener.
         */
        private Setup() {
        }

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // Registers open as the handler the client post layer calls with incoming open
            // packets. enqueueWork defers the registration to the main client thread instead of
            // running it on the parallel setup thread.
            event.enqueueWork(() -> AnimPostsClient.setOpenHandler(AnimPostScreen::open));
        }
    }

    /** Ouvre l'écran ; si l'écran de ce même poste est déjà ouvert, il est rafraîchi sur place.
     * Un paquet de rafraîchissement n'ouvre jamais d'écran. */
    static void open(AnimPostOpenPacket msg) {
        Minecraft mc = Minecraft.getInstance();
        // Drops the packet when no player is in a world, or when the packet or its post is
        // missing, so nothing below dereferences null.
        if (mc.player == null || msg == null || msg.post() == null) return;
        // Matching is by post key only. A packet for a different post while this screen is open
        // falls through and, unless it is a refresh, replaces this screen with a new one.
        if (mc.screen instanceof AnimPostScreen s && s.key == msg.post().key()) {
            s.refresh(msg);
            return;
        }
        if (msg.refresh()) return;
        mc.setScreen(new AnimPostScreen(msg));
    }

    /**
     * The index of each label is the value stored in schedule and sent on save. SCHEDULE_TIPS must
     * keep the same order and length, because choiceRow reads tips[i] for each label.
     */
    private static final String[] SCHEDULES = {"Jour", "Soir et nuit", "Toujours"};
    private static final String[] SCHEDULE_TIPS = {
            "Jour (par defaut) : en service de 6 h a 18 h (temps du jeu 0 a 12000). La nuit, ils "
                    + "rentrent au poste et disparaissent, puis ressortent par le poste au matin.",
            "Soir et nuit : en service de 18 h a 6 h (12000 a 24000) ; le premier figurant du "
                    + "poste porte une lanterne. Le jour, ils restent chez eux. Ideal pour une taverne "
                    + "ou une ronde de nuit.",
            "Toujours : jour et nuit, ils ne rentrent jamais (une pause de temps en temps).",
    };
    /**
     * Same scheme as the schedules: the label index is the stored rhythm value, and RHYTHM_TIPS is
     * read in parallel by choiceRow.
     */
    private static final String[] RHYTHMS = {"Calme", "Normal", "Vif"};
    private static final String[] RHYTHM_TIPS = {
            "Calme : chacun garde son activite ~45 s (900 ticks) avant d'en changer. Pour une "
                    + "chapelle, une bibliotheque.",
            "Normal (par defaut) : un changement d'activite toutes les ~30 s (600 ticks).",
            "Vif : un changement toutes les ~20 s (400 ticks) : marche, place animee. Une fois sur "
                    + "8, une pause (assis ou a discuter).",
    };

    /**
     * Shown over the job icon and name only when the post type is 0 (a trade); types 1 and 2 use
     * the two tips below.
     */
    private static final String TIP_JOB =
            "Metier des figurants (30 metiers). Chacun va a son propre bloc de metier trouve dans le "
                    + "cercle ; s'il y a plus de figurants que de blocs, les suivants travaillent "
                    + "juste a cote. Fleches ou molette pour changer. Apres un changement : Enregistrer "
                    + "puis « Detecter a nouveau » (les blocs cherches changent).";
    private static final String TIP_TYPE_FOULE =
            "Population : des passants flanent, discutent en cercles, s'assoient sur les bancs et "
                    + "regardent les etals. Le type vient de l'objet pose (prends un autre poste "
                    + "pour un metier).";
    private static final String TIP_TYPE_RUE =
            "Rue : des cantonniers dament, balaient et remettent les paves de la rue (animation "
                    + "seulement, aucun bloc ne change). Le type vient de l'objet pose.";
    private static final String TIP_COUNT =
            "Figurants de ce poste : 1 a 8 pour un metier (2 par defaut), 1 a 32 pour la "
                    + "Population (10), 1 a 6 pour la Rue (2). Exemple : 3 forgerons pour 3 enclumes. "
                    + "Glisse ou utilise la molette.";
    /**
     * Shown over the group counter. The 100 in the text matches the fallback maximum rebuildGroup
     * uses when the packet gives no positive group maximum.
     */
    private static final String TIP_GROUP =
            "Figurants de tout le groupe (ce poste + les postes voisins) / maximum. Au-dela de 100, "
                    + "Enregistrer est refuse : baisse le nombre ici ou sur un voisin, ou eloigne les postes.";
    /**
     * Also the default zone tooltip: rebuildGroup resets zoneTip to this value before choosing a
     * merge, split or near-limit message.
     */
    private static final String TIP_RADIUS =
            "Rayon du cercle, 3 a 24 blocs, 48 pour une foule (8 par defaut ; rayon 8 = une place "
                    + "de 17 x 17). Les figurants ne sortent jamais du cercle de leur poste. La "
                    + "detection y cherche les blocs de 4 blocs sous le poste a 8 au-dessus. L'anneau "
                    + "dore montre la zone en direct.";
    private static final String TIP_UP =
            "Hauteur max des figurants au-dessus du bloc du poste (leurs pieds). Baisse-la pour "
                    + "qu'ils ne montent plus sur les toits autour : 2 ou 3 = la rue et ses marches. "
                    + "24 = sans limite (defaut). Les bancs et blocs de metier plus hauts sont "
                    + "ignores aussi. Enregistrer relance la detection.";
    private static final String TIP_DOWN =
            "Profondeur max des figurants sous le bloc du poste. 16 = sans limite (defaut). Utile "
                    + "pour qu'ils ne descendent pas dans une cour, un fosse ou une cave en contrebas.";
    private static final String TIP_LOOKS =
            "Tire de nouveaux visages et tenues pour tous les figurants du poste ; leurs metiers, "
                    + "places et horaires ne changent pas. Enregistrer pour appliquer.";
    private static final String TIP_CHILDREN =
            "Population : environ 1 passant sur 5 devient un enfant (plus petit, il court plus vite). "
                    + "Desactive par defaut.";
    private static final String TIP_NOBLES =
            "Population : environ 1 passant sur 10 devient une dame ou un seigneur (habits riches, "
                    + "marche lente). Desactive par defaut.";
    private static final String TIP_LABEL =
            "Note du staff (24 caracteres) : visible seulement ici et dans /rank admin animation "
                    + "liste. Les joueurs ne la voient jamais.";
    private static final String TIP_SAVE = "Envoie tous les reglages au serveur et ferme. Echap ferme sans rien changer.";
    private static final String TIP_ON =
            "Actif : les figurants sont la. Clic : pause, ils disparaissent mais le poste et tous "
                    + "ses reglages restent (ils ne comptent plus dans le groupe).";
    private static final String TIP_OFF = "En pause : aucun figurant, reglages gardes. Clic : ils reviennent.";
    private static final String TIP_DETECT =
            "Relit les blocs du cercle. Necessaire apres avoir pose ou retire des blocs de metier, "
                    + "ou change de metier ou de rayon. Le resultat arrive en quelques secondes (piliers verts) ; "
                    + "montre en jeu pendant 30 s les blocs trouves.";
    private static final String TIP_REMOVE =
            "Retire le poste : le bloc invisible disparait du monde avec ses figurants. Double clic "
                    + "pour confirmer ; pas de retour en arriere.";
    private static final String TIP_CLOSE = "Ferme sans enregistrer.";
    private static final String TIP_DETECTION =
            "Ce que le serveur a trouve autour du bloc : les figurants vont a ces blocs de metier "
                    + "(piliers verts dans le monde tant que cet ecran est ouvert, puis 10 s).";

    /**
     * layout measures SAVE_L, ON_L/OFF_L, DETECT_L and REMOVE_L/CONFIRM_L to decide whether the
     * footer fits on one row, so longer texts here can push the footer onto two rows.
     */
    private static final String HELP_L = "? Aide";
    private static final String SAVE_L = "✔ Enregistrer";
    private static final String ON_L = "● Actif";
    private static final String OFF_L = "○ En pause";
    private static final String DETECT_L = "◉ Detecter a nouveau";
    private static final String REMOVE_L = "✖ Retirer";
    private static final String CONFIRM_L = "Confirmer ?";

    /**
     * Shown over the warning lines of the detection panel.
     */
    private static final String TIP_WARN =
            "Point a verifier : le poste marche quand meme, mais l'animation sera plus pauvre.";

    // --- Etat edite (clé du poste invariante dans `key` + recopie des champs du packet) ---
    private AnimPostOpenPacket msg;
    /**
     * Fixed at construction. open compares incoming packets against it, the cache is read with it,
     * and every edit packet carries it.
     */
    private final long key;
    /**
     * Editable copies of the post settings; save sends these, not the values in msg. flags holds
     * only value 1 (children), value 2 (nobles) and 0x80 (paused).
     */
    private int type, trade, count, radius, schedule, rhythm, variant, flags, up, down;
    private String label = "";
    /** Vrai pendant fillLabel : le responder ignore la valeur écrite par le code. */
    private boolean fillingLabel;
    /**
     * Millisecond time until which a second click on Retirer confirms removal. While it lies in
     * the past, the button is not armed.
     */
    private long removeArmedUntil;
    /** Empreinte de la derniere detection affichee : un changement refait la liste de droite. */
    private int seenDetect = Integer.MIN_VALUE;
    /**
     * Feedback shown in the inspector footer after a toggle or a detect request; an empty string
     * hides the line.
     */
    private String status = "";
    private EditBox labelBox;
    private final ScrollBar bar = new ScrollBar();
    /**
     * Written by layout: left column x and width, right column x and width, and the vertical
     * bounds of both scrolled areas. contentH is the left content height from the last render and
     * is fed to the scroll bar.
     */
    private int contentH, lx, lw, rx, rw, top, bottom;
    /**
     * Y of the upper and lower footer rows; they are equal when the footer fits on one row.
     */
    private int by, by2;
    private boolean twoRows;
    /**
     * Slider being dragged: 0 none, 1 count, 2 radius, 3 up, 4 down. act sets it, drag reads it
     * and mouseReleased clears it.
     */
    private int dragging;
    /**
     * Slider rectangles from the last render; drag maps the mouse x back through them to a value.
     */
    private int countX, countW, radiusX, radiusW;
    /**
     * Job icon and name area from the last render. jobX0 stays -1 until the first render, so the
     * wheel test in mouseScrolled is skipped before that.
     */
    private int jobX0 = -1, jobX1, jobY;
    private int upX, upW, downX, downW;
    /**
     * Keys of the posts grouped with this one when the screen opened. rebuildGroup compares the
     * live preview against this set to detect a merge or a split.
     */
    private final Set<Long> groupAtOpen = new HashSet<>();

    // --- Textes refaits par rebuildTexts ---
    private String title = "", purpose = "", countText = "", groupText = "";
    private String radiusText = "", zoneGroupText = "", looksText = "", activeLabel = "";
    private String regionText = "", authorText = "", upText = "", downText = "";
    /**
     * True when the group preview shows a merge, a split or a group radius above 56. It tints the
     * zone line and the world ring.
     */
    private boolean zoneAmber;
    /**
     * Tooltip for the group line. rebuildGroup resets it to TIP_RADIUS, then may swap in a merge,
     * split or near-limit message.
     */
    private String zoneTip =
            "Rayon du cercle, 3 a 24 blocs, 48 pour une foule (8 par defaut ; rayon 8 = une place "
                    + "de 17 x 17). Les figurants ne sortent jamais du cercle de leur poste. La "
                    + "detection y cherche les blocs de 4 blocs sous le poste a 8 au-dessus. L'anneau "
                    + "dore montre la zone en direct.";
    /**
     * Wrapped inspector lines; rebuildDetection caps the summary at 10 lines and the warnings at
     * 8.
     */
    private List<FormattedCharSequence> summaryLines = List.of(), warningLines = List.of(), legendLines = List.of();
    /**
     * Icon of the current job, refreshed by rebuildTexts and drawn in the job slot.
     */
    private ItemStack icon = ItemStack.EMPTY;
    private String headerTip = "";

    // --- Inspecteur de droite ---
    private String stationsKey; // métier pour lequel stationStacks/stationKind/tips ont été construits
    /**
     * Parallel arrays with one entry per item of each station of the job: the stack drawn, its
     * station kind, its two tooltips and whether the last detection found that kind.
     */
    private ItemStack[] stationStacks = new ItemStack[0];
    private int[] stationKind = new int[0];
    private String[] tipFound = new String[0], tipMissing = new String[0];
    private boolean[] stationFound = new boolean[0];
    private List<FormattedCharSequence> placeLines = List.of(), noteLines = List.of(), doesLines = List.of();
    /**
     * Scroll bar of the right inspector; contentR is its content height from the last render.
     */
    private final ScrollBar barR = new ScrollBar();
    private int contentR;

    // --- Encart d'aide ---
    private boolean helpOpen;
    /**
     * helpScroll is the overlay scroll offset in pixels. helpContent is the total help height at
     * 10 px per line, set by buildHelp.
     */
    private int helpScroll, helpContent;
    private final List<FormattedCharSequence> helpLines = new ArrayList<>();
    /**
     * Colour per help line, parallel to helpLines: accent for titles, white for body text, 0 for
     * the blank spacer.
     */
    private int[] helpCols = new int[0];

    // --- Hit-tests du frame courant ---
    private static final int A_CLOSE = 1, A_JOB_PREV = 2, A_JOB_NEXT = 3;
    private static final int A_COUNT = 4, A_RADIUS = 5, A_SCHEDULE = 6, A_RHYTHM = 7;
    private static final int A_LOOKS = 8, A_CHILDREN = 9, A_NOBLES = 10, A_SAVE = 11;
    private static final int A_TOGGLE = 12, A_DETECT = 13, A_REMOVE = 14, A_HELP = 15;
    private static final int A_UP = 16, A_DOWN = 17;
    /**
     * Capacity of the hit table; hit ignores rectangles past 32, so such a rectangle would be
     * drawn but could not be clicked.
     */
    private static final int MAX_HITS = 32;
    /**
     * Hit table rebuilt on every frame: a rectangle, an action, an index (the chosen option for
     * schedule and rhythm rows) and whether the rectangle lies in the scrolled left column.
     */
    private final int[] hx = new int[MAX_HITS], hy = new int[MAX_HITS];
    private final int[] hw = new int[MAX_HITS], hh = new int[MAX_HITS];
    private final int[] ha = new int[MAX_HITS], hi = new int[MAX_HITS];
    private final boolean[] hLeft = new boolean[MAX_HITS];
    private int nHits;
    /**
     * Tooltip chosen during the current render. Later sections overwrite earlier ones, and render
     * draws whatever is left at the end.
     */
    private String tip;

    public AnimPostScreen(AnimPostOpenPacket msg) {
        super(Component.literal("Poste d'animation"));
        // The key is taken before load so it stays fixed for the life of the screen, whatever
        // later packets carry.
        this.key = msg.post().key();
        // load runs before init, while labelBox is still null, so its fillLabel call returns
        // early; initLabelBox fills the box later.
        load(msg);
        // Groupe a l'ouverture : la couleur de zone signale une fusion ou une separation par rapport a lui.
        for (AnimRules.Cluster c : clustersWith(null))
            if (contains(c, key))
                for (AnimSheet p : c.posts) groupAtOpen.add(p.key);
    }

    private void load(AnimPostOpenPacket m) {
        this.msg = m;
        AnimPostEntry p = m.post();
        this.type = p.type();
        this.trade = p.trade();
        this.count = p.count();
        this.radius = p.radius();
        this.schedule = p.schedule();
        this.rhythm = p.rhythm();
        this.variant = p.variant();
        // Keeps only the children, nobles and pause bits of the server flags, the same mask save
        // applies.
        this.flags = p.flags() & 0x83;
        this.up = p.up();
        this.down = p.down();
        this.label = p.label();
        // Resets the fingerprint so tick treats the next cache state as a first sighting and does
        // not redraw.
        this.seenDetect = Integer.MIN_VALUE;
        fillLabel();
    }

    /** Re-synchronise après un paquet de rafraîchissement du serveur. */
    void refresh(AnimPostOpenPacket m) {
        // The packet is swapped so the token, summary, warnings and counts are current, while the
        // edited fields keep the staff's unsaved changes.
        this.msg = m;
        // Seul le bit de pause (0x80) vient du serveur ; les autres réglages édités sont gardés.
        flags = (flags & ~0x80)
                | (m.post().flags() & 0x80);
        // Resetting the fingerprint makes tick only record the cache state after this refresh
        // instead of rebuilding the panel a second time.
        seenDetect = Integer.MIN_VALUE;
        // rebuildTexts reruns rebuildDetection, so the new summary and warnings show at once.
        rebuildTexts();
        AnimZoneFx.works(m.post().works());
    }

    /**
     * The post is active while bit 0x80 is clear and paused while it is set.
     */
    private boolean enabled() {
        return (flags & 0x80) == 0;
    }

    /**
     * Returning false keeps a single-player game running behind the screen, so the world ring and
     * pillars keep animating.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Le fond est dessiné dans render.
    }

    /**
     * Runs on first open and again on each resize, so layout, the label box, the wrapped help text
     * and every derived string are rebuilt for the new size.
     */
    @Override
    protected void init() {
        super.init();
        layout();
        initLabelBox();
        buildHelp();
        rebuildTexts();
        // L'anneau dore montre la zone du poste pendant toute l'ouverture : le rayon suit
        // les glissettes en direct, la teinte ambre signale un changement de groupe, et les
        // piliers verts montrent les postes de travail trouves.
        AnimPostEntry p = msg.post();
        // The ring starts with the edited radius and the amber state computed by rebuildTexts just
        // above.
        AnimZoneFx.show(p.x(), p.y(), p.z(), radius, zoneAmber, p.works());
    }

    private void layout() {
        // The right column takes 34% of the width, kept between 150 and 230 px: width 480 gives
        // 163, width 800 gives 230.
        rw = Math.max(150, Math.min(230, (int) (width * 0.34f)));
        rx = width - 16 - rw;
        lx = 18;
        // The left column fills the rest, with a 14 px gap before the inspector. At width 480: rx
        // = 480 - 16 - 163 = 301 and lw = 301 - 14 - 18 = 269.
        lw = rx - 14 - lx;
        top = 34;
        by = height - 22;
        by2 = by;
        // Les 4 boutons ne tiennent sur une ligne que si le total l'autorise, sinon
        // Enregistrer et Actif remontent d'une ligne au-dessus de Detecter et Retirer.
        int row = font.width(SAVE_L) + 18
                + Math.max(font.width(ON_L), font.width(OFF_L)) + 14
                + font.width(DETECT_L) + 14 + 12 + 8
                + Math.max(font.width(REMOVE_L), font.width(CONFIRM_L)) + 14;
        // With two rows, Save and Active move 19 px up to by while Detect and Remove stay on by2.
        // bottom then ends the scrolled areas 6 px above the upper row.
        twoRows = lx + row > width - 16;
        if (twoRows) by = by2 - 19;
        bottom = by - 6;
    }

    private void initLabelBox() {
        // Y is 0 here because sectionLabel moves the box to its scrolled position on every frame;
        // the width is capped at 170 px.
        labelBox = new EditBox(font, lx + 2, 0, Math.min(lw - 4, 170), 14, Component.literal("Etiquette"));
        labelBox.setMaxLength(24);
        labelBox.setHint(Component.literal("Note du staff..."));
        // The responder copies typed text into label; save later sends label trimmed.
        labelBox.setResponder(v -> {
            if (!fillingLabel) label = v; // ignore les écritures faites par fillLabel
        });
        fillLabel();
        // addWidget only routes input to the box; it is not added as a renderable, because
        // sectionLabel draws it itself inside the left scissor.
        addWidget(labelBox);
    }

    /** Réécrit l'étiquette dans la boîte sans que le responder la reprenne. */
    private void fillLabel() {
        // labelBox is null before init, which is the case when load calls this from the
        // constructor.
        if (labelBox == null) return;
        fillingLabel = true;
        // try/finally clears the flag even if setValue throws, so later typing is not ignored.
        try {
            labelBox.setValue(label);
        } finally {
            fillingLabel = false;
        }
    }

    /** Tout ce qui dépend des réglages édités : textes, groupe, inspecteur, anneau. */
    private void rebuildTexts() {
        // font is null until the screen is initialised, so calls before init do nothing; init
        // calls this again once font exists.
        if (font == null) return;
        AnimRules.Job job = currentJob();
        icon = AnimIcons.icon(job);
        title = "Poste d'animation · " + job.title();
        AnimPostEntry p = msg.post();
        purpose = p.x() + " " + p.y() + " " + p.z();
        headerTip = "Poste d'animation invisible : il fait vivre la rue autour de lui, sans "
                + "village. Position du bloc : " + purpose + ".";
        countText = count + (count > 1 ? " figurants" : " figurant");
        rebuildGroup();
        // For example, radius 8 gives "zone 17 x 17".
        radiusText = "Rayon " + radius + " blocs (zone " + (2 * radius + 1) + " x " + (2 * radius + 1) + ")";
        // 24 up and 16 down are the slider tops and read as no limit. For example, up 3 shows
        // "Monte : 3 blocs max".
        upText = up >= 24 ? "Monte : sans limite"
                : "Monte : " + up + (up > 1 ? " blocs max" : " bloc max");
        downText = down >= 16 ? "Descend : sans limite"
                : "Descend : " + down + (down > 1 ? " blocs max" : " bloc max");
        // variant is stored 0-based and shown 1-based.
        looksText = "Visages n° " + (variant + 1);
        activeLabel = enabled() ? ON_L : OFF_L;
        // Math.max(1, ...) keeps the shown maximum from being 0 when the packet reports none.
        regionText = "Postes de la region : " + msg.regionPosts() + "/" + Math.max(1, msg.regionMax());
        authorText = msg.author().isEmpty() ? "" : "Pose par " + msg.author();
        // Stations must come before detection: rebuildDetection calls rebuildFound, which fills
        // the stationFound array that rebuildStations sizes for the current job.
        rebuildStations(job);
        rebuildDetection();
        // zoneAmber was set by rebuildGroup earlier in this method, so the ring tint matches the
        // zone line.
        AnimZoneFx.radius(radius, zoneAmber);
    }

    /** Inspecteur de droite : notice métier (blocs + gestes), refaite au changement de métier ;
     * le texte de placement suit aussi le rayon. */
    private void rebuildStations(AnimRules.Job job) {
        // Wrap width leaves a 4 px margin on each side of the paper.
        int w = rw - 8;
        AnimStations.Info info = AnimStations.of(job.key());
        // The station arrays and notes are rebuilt only when the job changes; placeLines below
        // depends on the radius and is redone on every call.
        if (!job.key().equals(stationsKey)) {
            stationsKey = job.key();
            List<ItemStack> stacks = new ArrayList<>();
            List<Integer> kinds = new ArrayList<>();
            // Each item of a station becomes its own slot, and all items of one station share its
            // kind; a station with two items yields two slots of the same kind.
            for (AnimStations.Station st : info.stations())
                for (Item it : st.items()) {
                    stacks.add(new ItemStack(it));
                    kinds.add(st.kind());
                }
            stationStacks = stacks.toArray(new ItemStack[0]);
            stationKind = new int[kinds.size()];
            tipFound = new String[kinds.size()];
            tipMissing = new String[kinds.size()];
            for (int i = 0; i < stationKind.length; i++) {
                stationKind[i] = kinds.get(i);
                String head = stationStacks[i].getHoverName().getString() + " (" + AnimStations.kindName(stationKind[i]) + ")";
                tipFound[i] = head + " : trouve dans le cercle.";
                tipMissing[i] = head + " : pas encore trouve. Pose-en un dans le cercle puis « Detecter a nouveau ».";
            }
            // A new all-false array; rebuildFound fills it right after, through rebuildDetection.
            stationFound = new boolean[stationKind.length];
            AnimDescriptions.Desc d = AnimDescriptions.of(job.key());
            noteLines = font.split(Component.literal(d.blocks()), w);
            List<FormattedCharSequence> dl = new ArrayList<>(font.split(Component.literal(d.does()), w));
            dl.addAll(font.split(Component.literal("Conseil : " + d.tip()), w));
            // The "none" text is optional; when it is empty, nothing more is appended.
            if (!d.none().isEmpty()) dl.addAll(font.split(Component.literal(d.none()), w));
            doesLines = dl;
        }
        // Four cases: no station items, the "mineur" job, the "pecheur" job, and the general case
        // with its 4-below to 8-above search band. Each text includes the current radius.
        placeLines = font.split(Component.literal(stationStacks.length == 0
                ? "Zone de travail : le cercle (rayon " + radius + ")."
                : "mineur".equals(job.key())
                ? "Minerais a nu dans le cercle (rayon " + radius + ", de " + 6 + " blocs sous le "
                        + "poste a " + 6 + " au-dessus), a cote d'une case ou l'on tient "
                        + "debout, puis « Detecter a nouveau ». Rien n'est casse."
                : "pecheur".equals(job.key())
                ? "Bord de l'eau dans le cercle (rayon " + radius + ") : ponton ou berge de "
                        + "4 blocs sous le poste a 8 au-dessus, l'eau jusqu'a 4 blocs plus bas "
                        + "que le bord ; un coffre en bois pour l'etal. Puis « Detecter a nouveau »."
                : "Pose ces blocs dans le cercle (rayon " + radius + ", de " + 4 + " blocs sous "
                        + "le poste a " + 8 + " au-dessus), puis « Detecter a nouveau ». Sans bloc, "
                        + "ils travaillent autour du poste."), w);
    }

    /** Résout « trouvé / pas encore » pour chaque bloc depuis la dernière détection
     * (poste du cache si présent, sinon celui du packet d'ouverture). */
    private void rebuildFound() {
        // The cache entry is preferred because it reflects detections that arrived after this
        // screen opened.
        AnimPostEntry e = AnimPostsClient.get(key);
        if (e == null) e = msg.post();
        for (int i = 0; i < stationKind.length; i++) {
            // Some negative kinds match by category instead of exact kind: -2 is found when any
            // tree is known, and -3, -5, -6 and -7 when any spot is known. Every other kind needs
            // a work of exactly that kind.
            int k = stationKind[i];
            boolean f = false;
            if (k == -2) f = e.trees().length > 0;
            else if (k == -3 || k == -5 || k == -6 || k == -7) f = e.spots().length > 0;
            else for (AnimPostEntry.Work wk : e.works()) if (wk.kind() == k) { f = true; break; }
            stationFound[i] = f;
        }
    }

    /** Panneau DÉTECTION (résumé + alertes) et sa légende : refaits à chaque détection reçue. */
    private void rebuildDetection() {
        rebuildFound();
        int w = rw - 8;
        List<FormattedCharSequence> s = new ArrayList<>();
        // Each summary line gets a bullet and wraps to the paper width, so one long line can take
        // several screen lines.
        for (String line : msg.summary()) s.addAll(font.split(Component.literal("• " + line), w));
        AnimPostEntry now = AnimPostsClient.get(key);
        // A cache detection time that differs from the packet's adds a works count line, since
        // msg.summary still describes the older result.
        if (now != null && now.detectedAt() != msg.post().detectedAt()) {
            s.addAll(font.split(Component.literal("• Nouvelle detection : "
                    + now.works().size() + " poste(s) de travail"), w));
        }
        // With nothing to show, a detectedAt above 0 means a detection ran and found nothing
        // special; otherwise it is reported as still running.
        if (s.isEmpty())
            s.addAll(font.split(Component.literal(msg.post().detectedAt() > 0
                    ? "Rien de particulier trouve : ils travailleront sur le bloc." : "Detection en cours..."), w));
        // Caps the panel at 10 wrapped lines, so a long summary is cut rather than scrolled.
        summaryLines = s.size() > 10 ? s.subList(0, 10) : s;
        List<FormattedCharSequence> wl = new ArrayList<>();
        for (String line : msg.warnings()) wl.addAll(font.split(Component.literal("! " + line), w));
        warningLines = wl.size() > 8 ? wl.subList(0, 8) : wl;
        legendLines = font.split(Component.literal(
                "Dans le monde : anneau dore = la zone, piliers verts = les postes de travail trouves."), w);
    }

    /** Compteur de figurants du groupe et état de la zone (fusion / séparation) calculés sur
     * les réglages édités. */
    private void rebuildGroup() {
        // Falls back to 100 when the packet gives no positive group maximum.
        int max = msg.groupMax() > 0 ? msg.groupMax() : 100;
        // A paused post counts as 0. For example, 92 others plus 10 edited gives 102 over 100,
        // which sets groupOver and disables Save.
        int total = msg.groupOthers() + (enabled() ? count : 0);
        groupOver = total > max;
        groupText = "Figurants du groupe : " + total + "/" + max;
        AnimRules.Cluster mine = null;
        // Clusters are computed with this post replaced by the edited preview, so a radius or
        // height change shows its group effect before saving.
        for (AnimRules.Cluster c : clustersWith(edited()))
            if (contains(c, key)) {
                mine = c;
                break;
            }
        zoneAmber = false;
        zoneTip = TIP_RADIUS;
        // When no cluster holds this post, the zone line says it is outside any group and the
        // default tooltip and colour stay.
        if (mine == null) {
            zoneGroupText = "En pause : hors de tout groupe";
            return;
        }
        boolean merge = false, split = false;
        Set<Long> now = new HashSet<>();
        for (AnimSheet p : mine.posts) now.add(p.key);
        // Merge: a post of the preview group was not in the opening group. An empty opening group
        // never counts as a merge.
        for (Long k : now) merge |= !groupAtOpen.isEmpty() && !groupAtOpen.contains(k);
        // Split: a post of the opening group is missing now, is still in the cache and is not
        // disabled. A post that was removed or paused leaving the group does not count.
        for (Long k : groupAtOpen) split |= !now.contains(k) && AnimPostsClient.get(k) != null
                && !AnimPostsClient.get(k).disabled();
        // Amber also warns when the group radius passes 56, shown against the limit of 64.
        zoneAmber = merge || split || mine.radius > 56;
        zoneGroupText = "Groupe : " + mine.posts.size() + (mine.posts.size() > 1 ? " postes" : " poste")
                + " · rayon " + mine.radius + "/64"
                + (merge ? " · fusion" : split ? " · separe" : "");
        // When both hold, merge wins over split, in the tooltip as in the label above.
        if (merge) zoneTip = "Avec ce rayon, ce poste rejoint un autre groupe : leurs figurants comptent ensemble (100 au plus).";
        else if (split) zoneTip = "Avec ce rayon, le groupe devient trop large (64 blocs) : ce poste formera un groupe a part.";
        else if (zoneAmber) zoneTip = "Le groupe approche sa largeur maximale (rayon 64 blocs) ; au-dela, un poste forme un autre groupe.";
    }

    /** Regroupe tous les postes connus ; si {@code self} est donné, il remplace ce poste. */
    private List<AnimRules.Cluster> clustersWith(AnimSheet self) {
        List<AnimSheet> all = new ArrayList<>();
        boolean found = false;
        for (AnimPostEntry e : AnimPostsClient.posts()) {
            // With a self sheet, the cached entry for this key is replaced by it; with null, every
            // cached post goes through sheetOf unchanged.
            if (e.key() == key && self != null) {
                all.add(self);
                found = true;
            } else all.add(AnimHostClient.sheetOf(e));
        }
        if (!found && self != null) all.add(self); // poste absent du cache : ajouté quand même
        return AnimRules.clusters(all);
    }

    private static boolean contains(AnimRules.Cluster c, long key) {
        // Linear scan of the cluster's posts by key.
        for (AnimSheet p : c.posts) if (p.key == key) return true;
        return false;
    }

    /** Dossier-aperçu : base du serveur (cache, sinon paquet) + les réglages édités. */
    private AnimSheet edited() {
        // Starts from the cached entry so fields not edited here come from the latest server data,
        // then overwrites the edited fields on the returned sheet.
        AnimPostEntry base = AnimPostsClient.get(key);
        AnimSheet s = AnimHostClient.sheetOf(base != null ? base : msg.post());
        s.type = (byte) type;
        s.trade = (byte) trade;
        s.count = count;
        s.radius = radius;
        s.flags = flags;
        s.up = up;
        s.down = down; // les curseurs de hauteur font aussi partie de l'aperçu de zone
        return s.clamp(); // le partage des postes se calcule sur les réglages TELS QU'ILS SERONT
    }

    private AnimRules.Job currentJob() {
        // Types 1 and 2 map to the fixed "population" and "rue" jobs. Any other type is looked up
        // by trade and falls back to the first type-0 job when the trade is unknown.
        if (type == 1) return AnimRules.job("population");
        if (type == 2) return AnimRules.job("rue");
        AnimRules.Job j = AnimRules.jobOfTrade(trade);
        return j != null ? j : firstMetier();
    }

    private static AnimRules.Job firstMetier() {
        for (AnimRules.Job j : AnimRules.JOBS) if (j.type() == 0) return j;
        // Reached only when no job has type 0; the first job of the list is used then.
        return AnimRules.JOBS.get(0);
    }

    /** Métier précédent ou suivant ; ne s'arrête que sur les métiers (pas Population ni Rue). */
    private void cycleJob(int dir) {
        List<AnimRules.Job> jobs = AnimRules.JOBS;
        // indexOf can give -1 if the current job is not in JOBS; floorMod still lands on a valid
        // index (-1 + 1 gives 0, -1 - 1 gives size - 2).
        int i = jobs.indexOf(currentJob());
        // Goes at most once around the list, skipping jobs whose type is not 0. If no job has type
        // 0, trade is left unchanged.
        for (int n = 0; n < jobs.size(); n++) {
            i = Math.floorMod(i + dir, jobs.size());
            if (jobs.get(i).type() == 0) {
                // Keeps the low 8 bits, so the stored trade is in 0-255 even when the job holds it
                // as a negative byte.
                trade = jobs.get(i).trade() & 0xFF;
                break;
            }
        }
        rebuildTexts();
    }

    // --- Rendu ---

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Clears the hit table and tooltip. Every section below registers its rectangles again, so
        // clicks always use the layout drawn last.
        nHits = 0;
        tip = null;
        Hud.renderPanelBackground(this, g);
        renderHeader(g, mx, my);
        renderLeft(g, mx, my, pt);
        renderRight(g, mx, my);
        renderButtons(g, mx, my);
        super.render(g, mx, my, pt); // widgets (la boîte d'étiquette)
        // With help open, the overlay is drawn last and the tooltip is skipped, so no tip shows
        // through it.
        if (helpOpen) {
            renderHelp(g);
            return;
        }
        CarnetUi.tip(g, font, mx, my, width, tip, null);
    }

    private void renderHeader(GuiGraphics g, int mx, int my) {
        int ty = 12;
        String closeL = "◀ Fermer";
        int cw = font.width(closeL) + 14;
        int cx = width - 16 - cw;
        // The header text gets a right limit just left of the help button, so the title does not
        // run under it.
        Ui.pageHeaderBare(g, font, lx - 4, ty, width - 2 * (lx - 4), title, purpose,
                cx - 8 - font.width(HELP_L) - 12);
        Ui.headerButton(g, font, cx, ty, cw, closeL, Ui.Kind.SECONDARY, mx, my);
        hit(cx, ty, cw, 14, A_CLOSE, 0, TIP_CLOSE, mx, my, false);
        int tw = font.width(title) + 8; // le titre porte la note complete au survol
        if (inside(mx, my, lx - 4, ty, tw + font.width(purpose), 16)) tip = headerTip;
        String helpL = HELP_L;
        int hw2 = font.width(helpL) + 12;
        int hx2 = cx - 4 - hw2;
        // The help button is drawn as primary while the overlay is open.
        Ui.headerButton(g, font, hx2, ty, hw2, helpL,
                helpOpen ? Ui.Kind.PRIMARY : Ui.Kind.SECONDARY, mx, my);
        hit(hx2, ty, hw2, 14, A_HELP, 0,
                "Aide : a quoi sert chaque reglage, les groupes, les commandes.", mx, my, false);
    }

    // --- Colonne de gauche : réglages ---

    private void renderLeft(GuiGraphics g, int mx, int my, float pt) {
        // Clamps the scroll offset with the content height from the previous frame, since this
        // frame's height is known only after drawing.
        bar.clamp();
        g.enableScissor(lx - 2, top, lx + lw + 2, bottom);
        int y0 = top - bar.offset;
        int y = y0;
        y = sectionJob(g, y, mx, my);
        y = sectionCount(g, y, mx, my);
        y = sectionZone(g, y, mx, my);
        y = sectionHeight(g, y, mx, my);
        y = sectionTime(g, y, mx, my);
        y = sectionLooks(g, y, mx, my);
        y = sectionLabel(g, y, mx, my, pt);
        // Adds 4 px of bottom padding; the scroll bar uses this height to size its thumb on this
        // frame.
        contentH = y - y0 + 4;
        g.disableScissor();
        bar.render(g, lx + lw + 4, top, bottom, contentH, mx, my);
    }

    private int sectionJob(GuiGraphics g, int y, int mx, int my) {
        // Only trades (type 0) get arrow buttons; for Population and Street the type comes from
        // the placed item, so it cannot be changed here.
        boolean metier = type == 0;
        Ui.section(g, font, lx, y, lw, metier ? "METIER" : "TYPE");
        y += 12;
        // Saved for mouseScrolled, which tests the same icon-and-name area for wheel job changes.
        jobY = y;
        int x = lx;
        if (metier) {
            Ui.button(g, font, x, y + 1, 14, 16, "◀", Ui.Kind.SECONDARY, mx, my);
            hit(x, y + 1, 14, 16, A_JOB_PREV, 0, "Metier precedent.", mx, my, true);
            x += 18;
        }
        jobX0 = x;
        Hud.theme().slot(g, x, y, 18, 18);
        g.renderItem(icon, x + 1, y + 1);
        String name = currentJob().title();
        g.drawString(font, name, x + 24, y + 5, Hud.TEXT_WHITE, false);
        int nx1 = x + 24 + Math.max(70, font.width(name) + 6); // un métier long ne chevauche pas ▶
        jobX1 = nx1;
        if (metier) {
            Ui.button(g, font, nx1, y + 1, 14, 16, "▶", Ui.Kind.SECONDARY, mx, my);
            hit(nx1, y + 1, 14, 16, A_JOB_NEXT, 0, "Metier suivant.", mx, my, true);
        }
        // L'infobulle couvre l'icône et le nom ; la molette n'y change de métier que dans cette zone.
        if (inside(mx, my, jobX0, y, nx1 - jobX0, 18) && inLeft(my))
            tip = metier ? TIP_JOB : type == 1 ? TIP_TYPE_FOULE : TIP_TYPE_RUE;
        return y + 24;
    }

    private int sectionCount(GuiGraphics g, int y, int mx, int my) {
        Ui.section(g, font, lx, y, lw, "NOMBRE");
        y += 12;
        int min = AnimSheet.countMin((byte) type), max = AnimSheet.countMax((byte) type);
        countX = lx;
        // The slider shrinks to leave room for the count text, within 60-150 px.
        countW = Math.max(60, Math.min(150, lw - font.width(countText) - 12));
        // Position as a 0-1 fraction; a range with max <= min is drawn full instead of dividing by
        // zero. Count 5 on 1-8 gives 4/7, about 0.57.
        slider(g, countX, y, countW, max <= min ? 1f : (count - min) / (float) (max - min), mx, my);
        // The hit area is 3 px wider than the rail on each side, so the ends are easy to grab.
        hit(countX - 3, y, countW + 6, 12, A_COUNT, 0, TIP_COUNT, mx, my, true);
        g.drawString(font, countText, countX + countW + 8, y + 2, Hud.TEXT_WHITE, false);
        if (inside(mx, my, countX + countW + 8, y, font.width(countText), 12) && inLeft(my)) tip = TIP_COUNT;
        y += 15;
        // The counter turns red when the group total is over its maximum.
        g.drawString(font, groupText, lx, y, groupOver ? 0xFFE05A5A : Hud.TEXT_GRAY, false);
        if (inside(mx, my, lx, y, font.width(groupText), 10) && inLeft(my)) tip = TIP_GROUP;
        return y + 16;
    }

    /**
     * Set by rebuildGroup; while true, Save is disabled and the group counter is red.
     */
    private boolean groupOver;

    private int sectionZone(GuiGraphics g, int y, int mx, int my) {
        Ui.section(g, font, lx, y, lw, "ZONE");
        y += 12;
        radiusX = lx;
        radiusW = Math.max(60, Math.min(150, lw - 12));
        // Radius runs from 3 to the type's maximum. Radius 8 with a maximum of 24 gives (8 - 3) /
        // 21, about 0.24.
        slider(g, radiusX, y, radiusW, (radius - 3f) / (AnimSheet.radiusMax((byte) type) - 3), mx, my);
        hit(radiusX - 3, y, radiusW + 6, 12, A_RADIUS, 0, TIP_RADIUS, mx, my, true);
        y += 15;
        g.drawString(font, radiusText, lx, y, Hud.TEXT_WHITE, false);
        if (inside(mx, my, lx, y, font.width(radiusText), 10) && inLeft(my)) tip = TIP_RADIUS;
        y += 11;
        g.drawString(font, zoneGroupText, lx, y, zoneAmber ? 0xFFFFB030 : Hud.TEXT_GRAY, false);
        if (inside(mx, my, lx, y, font.width(zoneGroupText), 10) && inLeft(my)) tip = zoneTip;
        return y + 16;
    }

    private int sectionHeight(GuiGraphics g, int y, int mx, int my) {
        Ui.section(g, font, lx, y, lw, "HAUTEUR");
        y += 12;
        // Les deux curseurs partagent la même position et la même largeur.
        int tw = Math.max(font.width(upText), font.width(downText));
        upX = downX = lx;
        upW = downW = Math.max(60, Math.min(150, lw - tw - 12));
        // up runs 1-24, so its fraction is (up - 1) / 23; down runs 1-16, hence /15 below.
        slider(g, upX, y, upW, (up - 1) / 23.0f, mx, my);
        hit(upX - 3, y, upW + 6, 12, A_UP, 0, TIP_UP, mx, my, true);
        // Grey means the value is at its top, which reads as no limit.
        g.drawString(font, upText, upX + upW + 8, y + 2,
                up < 24 ? Hud.TEXT_WHITE : Hud.TEXT_GRAY, false);
        if (inside(mx, my, upX + upW + 8, y, font.width(upText), 12) && inLeft(my)) tip = TIP_UP;
        y += 15;
        slider(g, downX, y, downW,
                (down - 1) / 15.0f, mx, my);
        hit(downX - 3, y, downW + 6, 12, A_DOWN, 0, TIP_DOWN, mx, my, true);
        g.drawString(font, downText, downX + downW + 8, y + 2,
                down < 16 ? Hud.TEXT_WHITE : Hud.TEXT_GRAY, false);
        if (inside(mx, my, downX + downW + 8, y, font.width(downText), 12) && inLeft(my)) tip = TIP_DOWN;
        return y + 20;
    }

    private int sectionTime(GuiGraphics g, int y, int mx, int my) {
        Ui.section(g, font, lx, y, lw, "HORAIRE");
        y += 12;
        y = choiceRow(g, y, SCHEDULES, SCHEDULE_TIPS, schedule, A_SCHEDULE, mx, my) + 6;
        Ui.section(g, font, lx, y, lw, "RYTHME");
        y += 12;
        return choiceRow(g, y, RHYTHMS, RHYTHM_TIPS, rhythm, A_RHYTHM, mx, my) + 6;
    }

    private int choiceRow(GuiGraphics g, int y, String[] labels, String[] tips, int sel, int action,
                          int mx, int my) {
        int x = lx;
        for (int i = 0; i < labels.length; i++) {
            int w = font.width(labels[i]) + 12;
            // Wraps to a new row 17 px lower when a button would overflow, but never before the
            // first button of a row.
            if (x > lx && x + w > lx + lw) {
                x = lx;
                y += 17;
            }
            Ui.button(g, font, x, y, w, 14, labels[i], i == sel ? Ui.Kind.PRIMARY : Ui.Kind.SECONDARY, mx, my);
            // The option index stored in the hit table becomes the new schedule or rhythm value in
            // act.
            hit(x, y, w, 14, action, i, tips[i], mx, my, true);
            x += w + 3;
        }
        return y + 14;
    }

    private int sectionLooks(GuiGraphics g, int y, int mx, int my) {
        Ui.section(g, font, lx, y, lw, type == 1 ? "VISAGES ET PASSANTS" : "VISAGES");
        y += 12;
        String l = "☺ Autres visages";
        int w = font.width(l) + 12;
        Ui.button(g, font, lx, y, w, 14, l, Ui.Kind.SECONDARY, mx, my);
        hit(lx, y, w, 14, A_LOOKS, 0, TIP_LOOKS, mx, my, true);
        g.drawString(font, looksText, lx + w + 6, y + 3, Hud.TEXT_GRAY, false);
        y += 17;
        if (type == 1) {
            int x = lx;
            // Value 1 of flags is children and value 2 is nobles, both toggled by act and only
            // offered for Population.
            boolean kids = (flags & 1) != 0;
            boolean nobles = (flags & 2) != 0;
            String kl = (kids ? "☑ " : "☐ ") + "Enfants";
            String nl = (nobles ? "☑ " : "☐ ") + "Dames et seigneurs";
            int kw = font.width(kl) + 12, nw = font.width(nl) + 12;
            Ui.button(g, font, x, y, kw, 14, kl, kids ? Ui.Kind.PRIMARY : Ui.Kind.SECONDARY, mx, my);
            hit(x, y, kw, 14, A_CHILDREN, 0, TIP_CHILDREN, mx, my, true);
            x += kw + 3;
            // The second checkbox wraps under the first when both do not fit on one row.
            if (x + nw > lx + lw) {
                x = lx;
                y += 17;
            }
            Ui.button(g, font, x, y, nw, 14, nl, nobles ? Ui.Kind.PRIMARY : Ui.Kind.SECONDARY, mx, my);
            hit(x, y, nw, 14, A_NOBLES, 0, TIP_NOBLES, mx, my, true);
            y += 17;
        }
        return y + 4;
    }

    private int sectionLabel(GuiGraphics g, int y, int mx, int my, float pt) {
        Ui.section(g, font, lx, y, lw, "ETIQUETTE (STAFF)");
        y += 12;
        // The box is a widget with its own position, so it is moved with the scroll on every
        // frame.
        labelBox.setX(lx + 2);
        labelBox.setY(y);
        boolean visible = y >= top - 2 && y + 14 <= bottom + 2; // cachée hors de la zone défilante
        labelBox.visible = visible;
        if (visible) labelBox.render(g, mx, my, pt);
        if (inside(mx, my, lx, y, labelBox.getWidth() + 4, 14) && inLeft(my)) tip = TIP_LABEL;
        return y + 20;
    }

    // --- Colonne de droite : inspecteur ---

    private void renderRight(GuiGraphics g, int mx, int my) {
        // Same lower bound as inRight, so the paper, the scissor and the tooltip band agree.
        int pBot = by - 6;
        CarnetUi.paper(g, rx, top, rx + rw, pBot);
        barR.clamp();
        g.enableScissor(rx + 1, top + 1, rx + rw - 1, pBot - 1);
        // The inspector has 4 px of top padding and scrolls by barR's offset.
        int y0 = top + 4 - barR.offset;
        int y = rightStations(g, y0, mx, my);
        y = rightDetection(g, y + 6, mx, my);
        y = rightFoot(g, y + 4, mx, my);
        contentR = y - y0 + 8;
        g.disableScissor();
        barR.render(g, rx + rw + 3, top, pBot, contentR, mx, my);
    }

    /**
     * Vertical band of the inspector; tooltips and wheel scrolling there count only inside it.
     */
    private boolean inRight(double my) {
        return my >= top && my <= by - 6;
    }

    /**
     * Draws the heading and a rule out to the right edge, then returns the y 11 px lower for the
     * content.
     */
    private int paperHeading(GuiGraphics g, int y, String label) {
        g.drawString(font, label, rx + 4, y, 0xFF7A3E1A, false);
        g.fill(rx + 8 + font.width(label), y + 4, rx + rw - 4, y + 5, 0xFFB8A27A);
        return y + 11;
    }

    // Encres du texte sur le papier de droite.
    private static final int PAPER_INK = 0xFF3B2A1A;
    private static final int PAPER_INK_DIM = 0xFF7A6650;

    /** Ce qu'ils font + blocs à placer (trouvés ✔ / estompés) + la note. Renvoie le bas utilisé. */
    private int rightStations(GuiGraphics g, int y, int mx, int my) {
        y = paperHeading(g, y, "CE QU'ILS FONT");
        int dy = y;
        for (FormattedCharSequence l : doesLines) {
            g.drawString(font, l, rx + 4, y, PAPER_INK, false);
            y += 10;
        }
        // A fixed description of the default schedule and rhythm, shown over the "what they do"
        // lines whatever the settings are.
        if (inside(mx, my, rx, dy, rw, y - dy) && inRight(my)) tip =
                "Par defaut : de jour (6 h - 18 h), la nuit ils rentrent au poste et disparaissent ; "
                + "une activite dure ~30 s ; une fois sur 8, une pause assis ou a discuter pres du poste.";
        y = paperHeading(g, y + 5, "BLOCS A PLACER");
        int x = rx + 4;
        for (int i = 0; i < stationStacks.length; i++) {
            // Slots are 18 px wide with a 20 px step, wrapping to a new row when the next one
            // would pass the paper edge.
            if (x > rx + 4 && x + 18 > rx + rw - 4) {
                x = rx + 4;
                y += 20;
            }
            boolean f = stationFound[i];
            // Found slots get a green border and fill; missing ones get paper tones.
            g.fill(x, y, x + 18, y + 18, f ? 0xFF2E7D3A : 0xFFB8A27A);
            // Un bloc absent est estompé par un voile, un bloc trouvé porte un ✔.
            g.fill(x + 1, y + 1, x + 17, y + 17, f ? 0xFFDCEBD0 : 0xFFD9CBA8);
            g.renderItem(stationStacks[i], x + 1, y + 1);
            g.pose().pushPose();
            g.pose().translate(0, 0, 200);  // au-dessus de l'objet rendu dans la case
            if (f) g.drawString(font, "✔", x + 11, y - 1, 0xFF2E9A44, false);
            else g.fill(x + 1, y + 1, x + 17, y + 17, 0x66D9CBA8);
            g.pose().popPose();
            if (inside(mx, my, x, y, 18, 18) && inRight(my)) tip = f ? tipFound[i] : tipMissing[i];
            x += 20;
        }
        // Moves past the last row of slots only when there was at least one slot.
        if (stationStacks.length > 0) y += 22;
        int hy = y;
        for (FormattedCharSequence l : noteLines) {
            g.drawString(font, l, rx + 4, y, PAPER_INK, false);
            y += 10;
        }
        for (FormattedCharSequence l : placeLines) {
            g.drawString(font, l, rx + 4, y, PAPER_INK_DIM, false);
            y += 10;
        }
        if (inside(mx, my, rx, hy, rw, y - hy) && inRight(my)) tip = TIP_PLACE;
        return y;
    }

    private static final String TIP_PLACE =
            "La detection lit le cercle du poste, de " + 4 + " blocs sous lui a " + 8
                    + " au-dessus : a la pose, a l'enregistrement, avec « Detecter a nouveau » et apres "
                    + "un changement de bloc proche.";

    /** Panneau DETECTION (s'assombrit si désactivé). Renvoie le bas utilisé. */
    private int rightDetection(GuiGraphics g, int y, int mx, int my) {
        y = paperHeading(g, y, "DETECTION");
        // While the post is paused, the detection text is drawn in the dimmer ink.
        int ink = enabled() ? PAPER_INK : PAPER_INK_DIM;
        int first = y;
        for (FormattedCharSequence l : summaryLines) {
            g.drawString(font, l, rx + 4, y, ink, false);
            y += 10;
        }
        if (inside(mx, my, rx, first - 2, rw, y - first + 2) && inRight(my)) tip = TIP_DETECTION;
        // Leaves a 3 px gap only when warnings follow.
        if (!warningLines.isEmpty()) y += 3;
        int wFirst = y;
        for (FormattedCharSequence l : warningLines) {
            g.drawString(font, l, rx + 4, y, 0xFFB0501A, false);
            y += 10;
        }
        // The warning tooltip applies only when at least one warning line was drawn.
        if (y > wFirst && inside(mx, my, rx, wFirst - 2, rw, y - wFirst + 2) && inRight(my))
            tip = TIP_WARN;
        return y;
    }

    /** Légende, statut de l'action, auteur, région : le pied de l'inspecteur. Renvoie le bas utilisé. */
    private int rightFoot(GuiGraphics g, int y, int mx, int my) {
        int ly = y;
        for (FormattedCharSequence l : legendLines) {
            g.drawString(font, l, rx + 4, y, PAPER_INK_DIM, false);
            y += 10;
        }
        if (inside(mx, my, rx, ly, rw, y - ly) && inRight(my)) tip =
                "Pendant que cet ecran est ouvert (et 10 s apres), le monde montre la zone et les postes trouves.";
        y += 3;
        // The status line appears only after a toggle or detect request on this screen.
        if (!status.isEmpty()) {
            g.drawString(font, Ui.ellipsize(font, status, rw - 8), rx + 4, y, 0xFF7A3E1A, false);
            y += 11;
        }
        if (!authorText.isEmpty()) {
            g.drawString(font, Ui.ellipsize(font, authorText, rw - 8), rx + 4, y, PAPER_INK_DIM, false);
            y += 10;
        }
        g.drawString(font, Ui.ellipsize(font, regionText, rw - 8), rx + 4, y, PAPER_INK_DIM, false);
        if (inside(mx, my, rx, y - 1, rw, 10) && inRight(my)) tip =
                "Postes de la region de ce poste (256 x 256 blocs) / maximum du serveur.";
        return y + 10;
    }

    /**
     * Each entry is a title and a body. buildHelp turns each into an accent title line, wrapped
     * white body lines and a blank spacer.
     */
    private static final String[][] HELP = {
            {"Le poste", "Un bloc invisible qui fait vivre la rue autour de lui, sans creer de "
                    + "village. Les joueurs voient les figurants (calcules par leur propre jeu, "
                    + "sans charge serveur), jamais le bloc ni ses reglages."},
            {"Metier", "Ce que font les figurants (30 metiers, plus Population et Rue). Chacun va a son "
                    + "propre bloc de metier trouve dans le cercle (« Blocs a placer » montre "
                    + "lesquels) ; plus de figurants que de blocs : les suivants travaillent a cote ; "
                    + "aucun bloc : ils font leurs gestes au poste. Le mineur va aux minerais a nu du "
                    + "cercle (au sol, en face ou en hauteur), rien n'est casse. Apres un "
                    + "changement de metier : Enregistrer puis « Detecter a nouveau »."},
            {"Nombre", "1 a 8 figurants pour un metier (2 par defaut), 1 a 32 pour la Population "
                    + "(10), 1 a 6 pour la Rue (2). Exemple : 3 forgerons pour 3 enclumes."},
            {"Groupes (100 figurants)", "Les postes proches (cercles tenant dans un rayon "
                    + "de 64 blocs, a des hauteurs voisines) sont animes ensemble : un groupe. "
                    + "100 figurants au plus par groupe ; au-dela, Enregistrer est refuse. "
                    + "Autour de toi, les 4 groupes les plus proches sont animes "
                    + "(ils apparaissent a ~32 blocs du groupe). \u00ab fusion \u00bb ou "
                    + "\u00ab separe \u00bb en ambre previent quand le rayon change le groupe."},
            {"Zone", "Rayon 3 a 24 blocs, 3 a 48 pour une Population (8 par "
                    + "defaut ; rayon 8 = 17 x 17). Les figurants ne sortent jamais du cercle de "
                    + "leur poste. La detection y lit les blocs de 4"
                    + " blocs sous le poste a 8 au-dessus."},
            {"Hauteur", "Jusqu'ou les figurants montent au-dessus du bloc du poste et descendent "
                    + "en dessous (leurs pieds). Par defaut sans limite (+24"
                    + " / -16). Des figurants sur les toits des maisons : "
                    + "baisse \u00ab Monte \u00bb a 2 ou 3 et Enregistrer ; le toit n'est plus une case "
                    + "ou marcher, et la detection ignore les bancs et blocs de metier plus hauts. "
                    + "A la molette, un bloc a la fois."},
            {"Horaire", "Jour (defaut) : de 6 h a 18 h (temps du jeu 0 a 12000), la nuit ils "
                    + "rentrent au poste et disparaissent. Soir et nuit : de 18 h a 6 h, le premier "
                    + "porte une lanterne. Toujours : jour et nuit."},
            {"Rythme", "Temps passe a une activite avant d'en changer : Calme ~45 s (900 ticks), "
                    + "Normal ~30 s (600, defaut), Vif ~20 s (400). Une fois sur 8"
                    + ", une pause : assis ou a discuter pres du poste. Les figurants d'un poste "
                    + "ne partent pas tous en meme temps (jusqu'a 4"
                    + " s d'ecart)."},
            {"Autres visages", "Retire au sort les visages et les tenues des figurants du poste "
                    + "(n\u00b0 1 a 1000) ; metiers, places et horaires ne changent pas."},
            {"Enfants, Dames et seigneurs", "Population seulement : environ 1 passant sur 5 devient "
                    + "un enfant (court plus vite), 1 sur 10"
                    + " une dame ou un seigneur (habits riches, marche lente). Desactives par defaut."},
            {"Actif", "Pause sans rien perdre : les figurants disparaissent, le poste et ses "
                    + "reglages restent et ne comptent plus dans le groupe. Un clic de plus : ils reviennent."},
            {"Detecter a nouveau", "Relit les blocs du cercle. A faire apres avoir pose ou retire "
                    + "des blocs de metier, change de metier ou agrandi la zone. Le resultat arrive "
                    + "en quelques secondes (piliers verts, liste a droite). Montre en jeu pendant "
                    + "30 s les blocs trouves (un cadre par bloc, son nom "
                    + "au-dessus, une fleche sur les bancs : le sens ou le figurant regardera)."},
            {"Retirer", "Retire le poste : le bloc invisible disparait du monde avec ses figurants "
                    + "(double clic). Casser le bloc, poste en main, fait pareil. Pas de retour en arriere."},
            {"Etiquette", "Une note pour le staff (24 caracteres), visible ici et dans la liste ; "
                    + "jamais par les joueurs."},
            {"Bornes", "En creatif / spectateur ou poste en main, l'icone du metier tourne au-dessus "
                    + "de chaque poste ; poste en main, l'anneau de zone (gris en pause) et un "
                    + "\u00ab ! \u00bb ambre si rien n'est detecte. /ranksbourg bornes off masque les "
                    + "icones (on les remet)."},
            {"Commandes",
                    "/rank admin animation donner <preset> [n] : des postes (ex. donner forgeron 4). "
                            + "liste [rayon] : les postes proches avec [Regler] [TP] [Retirer]. "
                            + "retirer <rayon> puis confirmer (30 s). "
                            + "hauteur <rayon> <monte> [descend] : la hauteur de tous les postes "
                            + "autour (ex. hauteur 80 3 pour tout le spawn). "
                            + "detecter : relit tous les postes de la dimension (zones chargees)."},
    };

    // --- Encart d'aide ---

    private void buildHelp() {
        helpLines.clear();
        // Wrap width is the overlay width minus margins, at least 120 px; buildHelp runs in init,
        // so it follows resizes.
        int w = Math.max(120, width - lx - 20 - 16);
        java.util.List<Integer> cols = new java.util.ArrayList<>();
        for (String[] e : HELP) {
            helpLines.add(Component.literal(e[0]).getVisualOrderText());
            cols.add(Hud.accent());
            for (FormattedCharSequence l : font.split(Component.literal(e[1]), w)) {
                helpLines.add(l);
                cols.add(Hud.TEXT_WHITE);
            }
            helpLines.add(FormattedCharSequence.EMPTY);
            // Colour 0 goes with the empty spacer line, which draws nothing.
            cols.add(0);
        }
        helpCols = new int[cols.size()];
        for (int i = 0; i < helpCols.length; i++) helpCols[i] = cols.get(i);
        // 10 px per line, the same step renderHelp uses.
        helpContent = helpLines.size() * 10;
    }

    private void renderHelp(GuiGraphics g) {
        int x1 = lx, y1 = top - 4, x2 = width - 20, y2 = height - 6;
        g.pose().pushPose();
        g.pose().translate(0, 0, 300); // au-dessus des boutons de base
        Hud.bevel(g, x1, y1, x2, y2, Hud.PLATE_DARK, Hud.PANEL_HI, Hud.PANEL_LO);
        Hud.frame(g, x1, y1, x2, y2, Hud.accentSoft());
        g.drawString(font, "Aide du poste d'animation (clic pour fermer, molette pour defiler)",
                x1 + 6, y1 + 5, Hud.TEXT_GRAY, false);
        // Visible height below the title strip. helpScroll is clamped to 0..(content - view) here,
        // so the wheel in mouseScrolled may overshoot freely.
        int view = y2 - y1 - 22;
        helpScroll = Math.max(0, Math.min(helpScroll, Math.max(0, helpContent - view)));
        g.enableScissor(x1 + 1, y1 + 17, x2 - 1, y2 - 3);
        int y = y1 + 18 - helpScroll;
        for (int i = 0; i < helpLines.size(); i++, y += 10) {
            // Skips lines outside the panel; the scissor also clips lines that are only partly
            // visible.
            if (y < y1 + 8 || y > y2) continue;
            g.drawString(font, helpLines.get(i), x1 + 8, y, helpCols[i], false);
        }
        g.disableScissor();
        g.pose().popPose();
    }

    // --- Pied : 4 actions ---

    private void renderButtons(GuiGraphics g, int mx, int my) {
        int x = lx;
        int sw = font.width(SAVE_L) + 18;
        // While the group is over its maximum, Save is drawn disabled and gets no hit rectangle,
        // so a click does nothing and only the tooltip explains why.
        Ui.button(g, font, x, by, sw, 16, SAVE_L, groupOver ? Ui.Kind.DISABLED : Ui.Kind.PRIMARY, mx, my);
        if (!groupOver) hit(x, by, sw, 16, A_SAVE, 0, TIP_SAVE, mx, my, false);
        else if (inside(mx, my, x, by, sw, 16)) tip =
                "Trop de figurants dans le groupe (100 au plus) : baisse le nombre.";
        x += sw + 4;
        int aw = font.width(activeLabel) + 14;
        Ui.button(g, font, x, by, aw, 16, activeLabel,
                enabled() ? Ui.Kind.SUCCESS : Ui.Kind.SECONDARY, mx, my);
        hit(x, by, aw, 16, A_TOGGLE, 0, enabled() ? TIP_ON : TIP_OFF, mx, my, false);
        // With two rows, Detect starts the lower row at the left edge; otherwise it follows Active
        // on the same row.
        x = twoRows ? lx : x + aw + 4;
        int dw = font.width(DETECT_L) + 14;
        Ui.button(g, font, x, by2, dw, 16, DETECT_L, Ui.Kind.SECONDARY, mx, my);
        hit(x, by2, dw, 16, A_DETECT, 0, TIP_DETECT, mx, my, false);
        // Retirer demande un second clic dans les 3 s ; le libellé passe alors à « Confirmer ? ».
        boolean armed = removeArmedUntil > Util.getMillis();
        String rl = armed ? CONFIRM_L : REMOVE_L;
        int rwid = font.width(rl) + 14;
        // Remove is right-aligned, and its width follows the current label, so it grows when it
        // shows Confirmer.
        int rxx = width - 16 - rwid;
        Ui.button(g, font, rxx, by2, rwid, 16, rl, Ui.Kind.DANGER, mx, my);
        hit(rxx, by2, rwid, 16, A_REMOVE, 0, TIP_REMOVE, mx, my, false);
    }

    // --- Curseurs (rail de progression + curseur) ---

    private void slider(GuiGraphics g, int x, int y, int w, float frac, int mx, int my) {
        // Clamps the fraction to 0-1, so a value outside its range is drawn at an end.
        float f = Math.max(0, Math.min(1, frac));
        Hud.theme().progress(g, x, y + 4, w, 5, f, Hud.accent() & 0xFFFFFF);
        // The 4 px knob travels w - 4 px; with w 100 and fraction 0.5 it sits at x + 48.
        int kx = x + Math.round(f * (w - 4));
        boolean hov = inside(mx, my, x - 3, y, w + 6, 12);
        g.fill(kx - 1, y, kx + 5, y + 13, 0xFF2A2116);
        // The knob is highlighted while hovered or while any slider is being dragged.
        g.fill(kx, y + 1, kx + 4, y + 12, (hov || dragging != 0) ? 0xFFE8C04A : 0xFFC9A227);
    }

    private void hit(int x, int y, int w, int h, int action, int index, String tipText,
                     int mx, int my, boolean left) {
        // Les zones de la colonne de gauche ne répondent que dans sa partie visible ;
        // celles du pied (left = false) ne sont pas bornées ainsi.
        boolean leftRow = left;
        if (nHits < MAX_HITS) {
            hx[nHits] = x;
            hy[nHits] = y;
            hw[nHits] = w;
            hh[nHits] = h;
            ha[nHits] = action;
            hi[nHits] = index;
            hLeft[nHits] = leftRow;
            nHits++;
        }
        // Rectangles of the left column give their tooltip only inside its visible band, so
        // scrolled-away parts under the header or footer stay silent.
        if (tipText != null && inside(mx, my, x, y, w, h) && (!leftRow || inLeft(my))) tip = tipText;
    }

    private boolean inLeft(double my) {
        return my >= top && my <= bottom;
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Half-open test: the right and bottom edges are outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // --- Entrées ---

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Any click while help is open only closes the overlay and is consumed.
        if (helpOpen) {
            helpOpen = false;
            return true;
        }
        // The scroll bars are tried first, so their thumbs win over the hit rectangles beneath
        // them.
        if (bar.mouseClicked(mx, my, btn) || barR.mouseClicked(mx, my, btn)) return true;
        // The first matching rectangle in drawing order wins; left-column rectangles must also lie
        // in the visible band.
        for (int i = 0; i < nHits; i++) {
            if (inside(mx, my, hx[i], hy[i], hw[i], hh[i]) && (!hLeft[i] || inLeft(my))) {
                act(ha[i], hi[i], mx);
                return true;
            }
        }
        // Clicks that match nothing go to the widgets, which is how the label box gets focus.
        return super.mouseClicked(mx, my, btn);
    }

    private void act(int action, int index, double mx) {
        switch (action) {
            case A_CLOSE -> onClose();
            case A_JOB_PREV -> cycleJob(-1);
            case A_JOB_NEXT -> cycleJob(1);
            // Starts a drag and applies the click position at once, so a single click jumps the
            // slider to that value.
            case A_COUNT -> {
                dragging = 1;
                drag(mx);
            }
            case A_RADIUS -> {
                dragging = 2;
                drag(mx);
            }
            // Schedule and rhythm are read directly when drawn, and no derived text depends on
            // them, so no rebuild is needed.
            case A_SCHEDULE -> schedule = index;
            case A_RHYTHM -> rhythm = index;
            case A_LOOKS -> {
                // Adds a step of 1 to 998 modulo 1000, so the result always differs from the
                // current value; 999 with a step of 1 wraps to 0.
                variant = Math.floorMod(variant + 1 + (int) (Math.random() * 998), 1000); // autre que l'actuel
                rebuildTexts();
            }
            // The checkboxes read flags directly each frame, so no rebuild is needed.
            case A_CHILDREN -> flags ^= 1;
            case A_NOBLES -> flags ^= 2;
            case A_SAVE -> save();
            case A_TOGGLE -> {
                // The pause change is sent at once with action code 1, and the local bit is
                // flipped to match; save sends the pause bit too through its 0x83 mask.
                send(AnimPostEditPacket.action(1, key, msg.token()));
                flags ^= 0x80;
                status = enabled() ? "Poste remis en marche." : "Poste mis en pause.";
                rebuildTexts();
            }
            case A_DETECT -> {
                // Action code 2 asks the server for a new detection; the result later reaches the
                // cache and is picked up by tick.
                send(AnimPostEditPacket.action(2, key, msg.token()));
                AnimDetectFx.arm(key); // le monde s'éclaire dès le clic, sans attendre la réponse
                status = "Detection demandee (quelques secondes).";
            }
            case A_REMOVE -> {
                long now = Util.getMillis();
                // The first click arms removal for 3000 ms. A second click inside that window
                // sends action code 3 and closes the screen; after it, the first step starts
                // again.
                if (removeArmedUntil > now) {
                    send(AnimPostEditPacket.action(3, key, msg.token()));
                    onClose();
                } else removeArmedUntil = now + 3000;
            }
            case A_HELP -> {
                helpOpen = true;
                helpScroll = 0;
            }
            case A_UP -> {
                dragging = 3;
                drag(mx);
            }
            case A_DOWN -> {
                dragging = 4;
                drag(mx);
            }
            default -> { }
        }
    }

    private void save() {
        AnimPostEntry p = msg.post();
        // Sends only the children, nobles and pause bits, the same mask load applies.
        int f = flags & 0x83;
        // Action code 0 carries every edited field; a null label is sent as empty, any other is
        // trimmed.
        send(new AnimPostEditPacket(0, key, msg.token(),
                type, trade, count, radius, schedule, rhythm, variant, f, up, down,
                label == null ? "" : label.trim()));
        // Confirmation locale dans la barre d'action.
        if (minecraft != null && minecraft.player != null && p != null)
            minecraft.player.displayClientMessage(
                    Component.literal("Poste d'animation enregistre."), true);
        // Save always closes the screen, which also releases the world effects in removed.
        onClose();
    }

    private static void send(AnimPostEditPacket pkt) {
        // Without a server connection the packet is dropped without notice.
        if (Minecraft.getInstance().getConnection() != null)
            PacketDistributor.sendToServer(pkt);
    }

    private void drag(double mx) {
        if (dragging == 1) {
            int min = AnimSheet.countMin((byte) type), max = AnimSheet.countMax((byte) type);
            // Maps the mouse x to a value in proportion to the slider width, rounds and clamps it.
            // Count 1-8 on a 140 px slider with the mouse 70 px in gives 1 + round(3.5) = 5;
            // Math.max(1, ...) avoids a division by zero.
            int v = min + (int) Math.round((mx - countX) / Math.max(1, countW) * (max - min));
            v = Math.max(min, Math.min(max, v));
            // Rebuilds only when the value actually changes, since rebuildTexts recomputes the
            // group and redraws the ring.
            if (v != count) {
                count = v;
                rebuildTexts();
            }
        } else if (dragging == 2) {
            int min = 3, max = AnimSheet.radiusMax((byte) type);
            int v = min + (int) Math.round((mx - radiusX) / Math.max(1, radiusW) * (max - min));
            v = Math.max(min, Math.min(max, v));
            if (v != radius) {
                radius = v;
                rebuildTexts();
            }
        } else if (dragging == 3) {
            // Same mapping for up over 1-24 (23 steps) and, below, for down over 1-16 (15 steps).
            int v = 1 + (int) Math.round((mx - upX) / Math.max(1, upW)
                    * 23.0);
            v = Math.max(1, Math.min(24, v));
            if (v != up) {
                up = v;
                rebuildTexts();
            }
        } else if (dragging == 4) {
            int v = 1 + (int) Math.round((mx - downX) / Math.max(1, downW)
                    * 15.0);
            v = Math.max(1, Math.min(16, v));
            if (v != down) {
                down = v;
                rebuildTexts();
            }
        }
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        // Once a slider drag has started, every drag event goes to it whatever the mouse y is.
        if (dragging != 0) {
            drag(mx);
            return true;
        }
        return bar.mouseDragged(mx, my, btn) || barR.mouseDragged(mx, my, btn)
                || super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        // Releasing ends any slider drag and is consumed instead of reaching the scroll bars.
        if (dragging != 0) {
            dragging = 0;
            return true;
        }
        return bar.mouseReleased(btn) || barR.mouseReleased(btn) || super.mouseReleased(mx, my, btn);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        if (helpOpen) {
            // Only the sign of dy is used, 20 px per notch; renderHelp clamps the result.
            helpScroll -= (int) Math.signum(dy) * 20;
            return true;
        }
        // Over the right column, plus 10 px for its scroll bar, the wheel scrolls the inspector by
        // 14 px steps.
        if (mx >= rx && mx <= rx + rw + 10 && inRight(my)) {
            barR.scroll(dy, 14);
            return true;
        }
        // Any scroll amount becomes a single step of +1 or -1.
        int step = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        // The wheel over a slider nudges its value by one step within the same limits drag uses.
        if (step != 0 && overHit(mx, my, A_COUNT)) {
            int v = Math.max(AnimSheet.countMin((byte) type),
                    Math.min(AnimSheet.countMax((byte) type), count + step));
            if (v != count) {
                count = v;
                rebuildTexts();
            }
            return true;
        }
        if (step != 0 && overHit(mx, my, A_RADIUS)) {
            int v = Math.max(3, Math.min(AnimSheet.radiusMax((byte) type), radius + step));
            if (v != radius) {
                radius = v;
                rebuildTexts();
            }
            return true;
        }
        if (step != 0 && overHit(mx, my, A_UP)) {
            int v = Math.max(1, Math.min(24, up + step));
            if (v != up) {
                up = v;
                rebuildTexts();
            }
            return true;
        }
        if (step != 0 && overHit(mx, my, A_DOWN)) {
            int v = Math.max(1, Math.min(16, down + step));
            if (v != down) {
                down = v;
                rebuildTexts();
            }
            return true;
        }
        if (step != 0 && type == 0 && jobX0 >= 0
                && inside(mx, my, jobX0, jobY, jobX1 - jobX0, 18) && inLeft(my)) {
            cycleJob(-step); // molette vers le haut = métier précédent
            return true;
        }
        // Otherwise the wheel over the left column, plus 10 px for its bar, scrolls the settings.
        if (mx >= lx - 2 && mx <= lx + lw + 10 && inLeft(my)) {
            bar.scroll(dy, 14);
            return true;
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    /** Un bouton du frame courant vit-il à (mx, my) (la table hit est rebâtie à chaque rendu) ? */
    private boolean overHit(double mx, double my, int action) {
        // Uses the table from the last render, with the same visible-band rule as mouseClicked.
        for (int i = 0; i < nHits; i++)
            if (ha[i] == action && inside(mx, my, hx[i], hy[i], hw[i], hh[i]) && (!hLeft[i] || inLeft(my)))
                return true;
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        // Une nouvelle détection (empreinte différente) redessine l'inspecteur droit et les
        // piliers ; la première empreinte vue est seulement mémorisée.
        AnimPostEntry now = AnimPostsClient.get(key);
        if (now == null) return; // poste absent du cache
        // The fingerprint mixes detection time and works count: detectedAt 1000 with 3 works gives
        // 31003.
        int sig = (int) (now.detectedAt() * 31 + now.works().size());
        if (sig != seenDetect) {
            // The first fingerprint after open, load or refresh is only recorded; only a later
            // change updates the pillars and the panel.
            boolean first = seenDetect == Integer.MIN_VALUE;
            seenDetect = sig;
            if (!first) {
                AnimZoneFx.works(now.works());
                rebuildDetection();
            }
        }
    }

    @Override
    public boolean keyPressed(int k, int sc, int mod) {
        if (k == 256 && helpOpen) { // Échap ferme l'aide, pas l'écran
            helpOpen = false;
            return true;
        }
        if (k == 256) {
            onClose();
            return true;
        }
        // Enter and keypad Enter (GLFW codes 257 and 335) only take focus off the label box while
        // it is focused.
        if ((k == 257 || k == 335)
                && labelBox != null && labelBox.isFocused()) {
            labelBox.setFocused(false); // Entrée quitte la boîte d'étiquette
            return true;
        }
        // Other keys go to the widgets, which is how typing reaches the label box.
        return super.keyPressed(k, sc, mod);
    }

    @Override
    public void removed() {
        // Runs whenever the screen goes away, whether by close, save, remove or another screen
        // replacing it, so the ring and pillars are always released.
        AnimZoneFx.release();
        super.removed();
    }
}
