/*
 * Shows a HUD welcome when the player enters a known town: a timed card (a full card for visitors,
 * a short greeting for a town the player manages, or a notice on leaving) and a medallion in the
 * top-left that sums the town up. tick advances a private tick clock; every 5 ticks zone works out
 * which town holds the player, and every 20 ticks texts refreshes the medallion strings. zone and
 * texts write shared static strings, colours and flags. layout turns these into positioned,
 * ellipsized strings, but only when a dirty flag, the screen size or a state key changes.
 * onRenderGui then draws from those results, and clear resets the announce memory, zone and
 * timers.
 */
package com.solvinix.client.town;

import com.solvinix.client.Ui;
import com.solvinix.client.carnet.CarnetUi;
import com.solvinix.client.hud.MinimapArea;
import com.solvinix.client.live.EventLiveClient;
import com.solvinix.network.town.BourgMinePacket;
import com.solvinix.network.town.TownDevInfo;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Accueil à l'entrée d'un bourg connu : une carte qui se déplie, puis un
 * médaillon en haut à gauche — nom, ambiance, demandes pour le visiteur,
 * état pour le gestionnaire.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class TownEntryCard {
    private TownEntryCard() {}

    /**
     * Sizes in GUI pixels: CARD_* for the visitor card, OWN_* for the manager greeting; the exit
     * notice reuses OWN_H minus 2.
     */
    private static final int CARD_W = 216, CARD_H = 40, OWN_W = 160, OWN_H = 18;
    private static final int MED_W = 132, MED_H = 74;
    /**
     * Lifetimes in ticks: one per card kind, MED_T for the medallion after entering, MED_AGAIN for
     * a reshow when counts change. AGAIN_MS is 5 minutes in milliseconds.
     */
    private static final int CARD_T = 78, OWN_T = 40, EXIT_T = 40, MED_T = 160, MED_AGAIN = 120;
    private static final long AGAIN_MS = 300_000;

    /**
     * Indexed by the town ambiance clamped to 0..2, so any out-of-range value falls back to an end
     * entry.
     */
    private static final int[] AMB_COL = {0xFF6E8B5A, 0xFFC9A227, 0xFFB8302A};
    private static final String[] AMB = {"Paisible", "Marche", "Fete"};

    /**
     * Town id to the Util.getMillis time it was last announced; the whole map is cleared once it
     * holds more than 32 entries.
     */
    private static final Map<Integer, Long> SHOWN = new HashMap<>();
    /**
     * Integer.MIN_VALUE means the player is in no town; medBourg uses the same sentinel.
     */
    private static int inside = Integer.MIN_VALUE;
    private static int cardBourg, cardKind;
    /**
     * medUntil is compared with ticks, which never goes below 0, so -1 keeps the medallion hidden.
     */
    private static long ticks, cardStart = -1000, medUntil = -1;
    private static int medBourg = Integer.MIN_VALUE;
    /**
     * -1 marks that no count has been seen yet, which blocks the reshow rule in texts on the first
     * refresh.
     */
    private static int lastReqs = -1, lastUnread = -1;
    /**
     * c* and m* hold raw texts; layout derives the ellipsized l* and lm* versions from them.
     */
    private static String cName = "", cLine2 = "", cOwn = "", cExit = "";
    private static String mName = "", mLine1 = "", mLine2 = "", mLine3 = "", mReserve = "";
    private static int lmW = MED_W;
    /**
     * Dye ids for the flag; -1 is clamped to 0 before use.
     */
    private static int cBg = -1, cFg = -1;
    private static int mAmb;
    private static boolean mOwner;

    /**
     * cardKind is left as is, so a card already animating runs to its end.
     */
    static void clear() {
        SHOWN.clear();
        inside = Integer.MIN_VALUE;
        cardStart = -1000;
        medUntil = -1;
        medBourg = Integer.MIN_VALUE;
    }

    private static String lName = "", lLine2 = "", lOwn = "", lExit = "", lmName = "", lmLine2 = "", lmLine3 = "", lmReserve = "";
    private static int lcX, lcY, lcW;

    static void tick(Minecraft mc) {
        ticks++;
        Player self = mc.player;
        // The clock keeps counting with no player, so timers still expire.
        if (self == null || mc.level == null) {
            return;
        }
        if (ticks % 5 == 0) {
            zone(mc, self);
        }
        // Tab maintenu dans un bourg : le médaillon reste affiché
        if (inside != Integer.MIN_VALUE && mc.screen == null
                && mc.options.keyPlayerList.isDown()) {
            // Holding the key on a different town than the medallion shows rebuilds its texts at
            // once.
            if (medBourg != inside) {
                medBourg = inside;
                texts(mc, true);
            }
            // Keeps at least 8 ticks in hand; the medallion collapses only over its last 6, so it
            // stays full while the key is held.
            medUntil = Math.max(medUntil, ticks + 8);
        }
        // Periodic refresh only while the medallion belongs to the current town; first=false lets
        // count changes reshow it.
        if (ticks % 20 == 0 && medBourg != Integer.MIN_VALUE && medBourg == inside) {
            texts(mc, false);
        }
    }

    /** Détecte le bourg où se trouve le joueur et déclenche carte et médaillon. */
    private static void zone(Minecraft mc, Player self) {
        String dim = mc.level.dimension().location().toString();
        int found = Integer.MIN_VALUE;
        for (TownClient.Bourg b : TownClient.bourgs()) {
            if (b.forgotten || !b.dim.equals(dim) || b.name.isEmpty()) {
                continue;
            }
            // Horizontal distance from the centre of the town's origin block; height is ignored.
            double dx = self.getX() - (b.ox + 0.5), dz = self.getZ() - (b.oz + 0.5);
            // Hysteresis: the town already occupied gets 4 extra blocks, e.g. radius 20 is entered
            // at 20 and left only beyond 24, so standing on the border does not flicker.
            double r = b.radius + (b.id == inside ? 4 : 0);
            if (dx * dx + dz * dz <= r * r) {
                found = b.id;
                // With overlapping towns, the first one in list order wins.
                break;
            }
        }
        if (found == inside) {
            return;
        }
        int left = inside;
        inside = found;
        if (found == Integer.MIN_VALUE) {
            TownClient.Bourg o = TownClient.bourg(left);
            if (o != null) {
                cExit = "Tu quittes " + o.name;
                layoutDirty = true;
                // The exit notice is not throttled by AGAIN_MS.
                show(EXIT, left);
            }
            return;
        }
        TownClient.Bourg b = TownClient.bourg(found);
        long now = Util.getMillis();
        Long last = SHOWN.get(found);
        // Re-entering within 5 minutes shows no card, bell or medallion, but inside is already
        // updated, so Tab still works.
        if (last != null && now - last < AGAIN_MS) return; // anti-va-et-vient
        // borne la taille de la mémoire des bourgs déjà annoncés
        if (SHOWN.size() > 32) SHOWN.clear();
        SHOWN.put(found, now);
        boolean own = TownRegisterClient.managed(found);
        if (own) TownRegisterClient.send(found, (byte) 3, 0L, "");
        cName = b.name;
        cBg = b.bg;
        cFg = b.fg;
        // Only figs that are not removed and have an id below 100 count as inhabitants.
        int n = 0;
        for (TownClient.Fig f : b.figs) {
            if (!f.removed && f.id < 100) {
                n++;
            }
        }
        cOwn = b.name + " · bon retour";
        // Example: no founder, 1 such fig, ambiance 7 gives "1 habitant · Fete", since the
        // ambiance clamps to 2.
        cLine2 = (b.founder.isEmpty() ? "" : "village de " + b.founder + " · ") + n + (n > 1 ? " habitants" : " habitant")
                + " · " + AMB[Math.max(0, Math.min(2, b.ambiance))];
        layoutDirty = true;
        show(own ? OWN : CARD, found);
        if (!own) {
            // forUI takes pitch then volume: the bell plays lower (0.8) when attitude is 2, always
            // at volume 0.35.
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.BELL_BLOCK, b.attitude == 2 ? 0.8f : 1.0f, 0.35f));
        }
        // le médaillon suit immédiatement : la carte raconte, le médaillon résume
        medBourg = found;
        texts(mc, true);
        // Visible for MED_T plus the 8 ticks that Tab also grants.
        medUntil = ticks + 8 + MED_T;
    }

    /**
     * Resetting cardStart replaces any card still in progress.
     */
    private static void show(int kind, int bourg) {
        layoutDirty = true;
        cardKind = kind;
        cardBourg = bourg;
        cardStart = ticks;
    }

    /** Textes du médaillon : demandes et voisins pour le visiteur, prochain habitant et registre pour le gestionnaire. */
    private static void texts(Minecraft mc, boolean first) {
        TownClient.Bourg b = TownClient.bourg(medBourg);
        // The town is no longer known, so the medallion is hidden instead of showing stale text.
        if (b == null) {
            medUntil = -1;
            return;
        }
        mName = b.name;
        // Card colours are overwritten too, so the card and medallion flags always match the
        // medallion's town.
        cBg = b.bg;
        cFg = b.fg;
        mAmb = Math.max(0, Math.min(2, b.ambiance));
        mOwner = TownRegisterClient.managed(b.id);
        int reqs = 0, unread = TownRegisterClient.unread(b.id);
        // reqs counts every visitor request, but only the first 4 get an icon and count slot.
        iconN = 0;
        for (TownClient.RequestView q : b.requests) {
            if (!q.forVisitors) {
                continue;
            }
            reqs++;
            if (iconN < ICONS.length) {
                ICONS[iconN] = q.icon;
                COUNTS[iconN] = String.valueOf(q.count);
                iconN++;
            }
        }
        if (mOwner) {
            TownDevInfo info = TownDevClient.info(b.id);
            boolean waiting = info != null && !info.candidates().isEmpty();
            boolean free = info != null && info.capacity() > info.settled();
            mLine1 = "Prochain habitant :";
            // drawMedallion colours this line red when it starts with ✘ and green otherwise.
            mLine2 = waiting
                ? "✘ emploi : " + BourgRegisterScreen.trade(info.candidates().get(0).trade())
                : (info == null ? "· le village grandit" : (free ? "✔ lit libre" : "✘ lit : une maison"));
            BourgMinePacket.Entry me = TownRegisterClient.mineOf(b.id);
            mReserve = (me != null && me.reserve() != null) ? me.reserve() : "";
            mLine3 = unread > 0
                ? unread + (unread > 1 ? " non lus · registre au mat" : " non lu · registre au mat")
                : "rien de neuf";
        } else {
            int near = 0;
            Player self = mc.player;
            // Counts placed, live figs within 16 blocks horizontally of the player.
            for (TownClient.Fig f : b.figs) {
                if (f.removed || !f.placed || self == null) {
                    continue;
                }
                double dx = f.x - self.getX(), dz = f.z - self.getZ();
                if (dx * dx + dz * dz < 16 * 16) {
                    near++;
                }
            }
            mLine1 = reqs == 0 ? "Aucune demande" : "";
            mLine2 = "";
            mLine3 = "Pres de toi : " + near + (near > 1 ? " habitants" : " habitant");
        }
        layoutDirty = true;
        // Example: the visitor request count goes from 2 to 3 on a refresh after the medallion
        // expired, so it reappears for MED_AGAIN ticks. An initial refresh or a still-visible
        // medallion is left alone.
        if (!first && (reqs != lastReqs || unread != lastUnread) && lastReqs >= 0 && medUntil < ticks) {
            medUntil = ticks + MED_AGAIN;
        }
        lastReqs = reqs;
        lastUnread = unread;
    }

    /**
     * Layout cache: results stay until layoutDirty is set or the screen size or state key changes.
     */
    private static boolean layoutDirty = true;
    private static int layoutSw = -1, layoutSh = -1, layoutMed = -1;
    private static final int MED_MAX = 200, MED_X = 6, MED_Y = 40, GAP = 4;
    private static int medY = MED_Y;

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.player == null || mc.screen != null) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        // The partial tick smooths animations between client ticks.
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // The medallion yields to the rival panel while that panel is shown.
        boolean med = medUntil > ticks && medBourg != Integer.MIN_VALUE && !TownRivalClient.panelShown();
        if (cardKind == 0 && !med) {
            return;
        }
        layout(mc.font, g.guiWidth(), g.guiHeight(), med);
        Ui.hudOnTop(g);
        if (cardKind != 0) {
            drawCard(g, mc.font, ticks - cardStart + pt);
        }
        if (med) {
            drawMedallion(g, mc.font, medUntil - ticks - pt);
        }
    }

    /** Mise en page de la carte et du médaillon, recalculée seulement quand
     *  l'écran ou l'état affiché change. */
    private static void layout(Font font, int sw, int sh, boolean med) {
        int band = EventLiveClient.bandBottom();
        // State key: bit 0 is medallion, bit 1 is rival panel, bits 2–3 are the card kind, and the
        // band bottom is from bit 4 up; any change forces a relayout.
        int key = (med ? 1 : 0) | (TownRivalClient.panelShown() ? 2 : 0)
                | (cardKind << 2) | (band << 4);
        if (!layoutDirty && sw == layoutSw && sh == layoutSh && key == layoutMed) {
            return;
        }
        layoutDirty = false;
        layoutSw = sw;
        layoutSh = sh;
        layoutMed = key;
        // la carte évite la minicarte quand elles se chevauchent en hauteur
        int right = sw - GAP, left = GAP;
        // The card top sits at 18% of screen height (e.g. 43 for a height of 240), or just below
        // the live band if that is lower.
        int cy = Math.max((int) (sh * 0.18f), band > 0 ? band + GAP : 0),
            ch = cardKind == CARD ? CARD_H : cardKind == OWN ? OWN_H : OWN_H - 2;
        // The minimap only narrows the card's span when it overlaps the card's rows, with 6 px of
        // slack above.
        if (MinimapArea.present()
                && MinimapArea.y0() < cy + ch
                && MinimapArea.y1() > cy - 6) {
            if (MinimapArea.onRight()) {
                right = Math.min(right, MinimapArea.x0() - GAP);
            } else {
                left = Math.max(left, MinimapArea.x1() + GAP);
            }
        }
        // médaillon : largeur selon ses textes, bornée ; descend sous le bandeau live s'il le recouvre
        int chip = font.width(AMB[mAmb]) + 6;
        // Needed width is the larger of the header row (15 flag, name, 8, chip, gap) and the
        // longest body line plus 12.
        int need = Math.max(15 + font.width(mName) + 8 + chip + GAP,
            12 + Math.max(font.width(mLine1),
            Math.max(font.width(mLine2), Math.max(font.width(mLine3), font.width(mReserve)))));
        // At least MED_W, at most 200, and otherwise leaving room for a CARD_W card: e.g. sw 427
        // gives 423-216-4-6 = 197.
        int medCap = Math.max(MED_W, Math.min(MED_MAX, right - CARD_W - GAP - MED_X));
        lmW = Math.min(Math.max(MED_W, need), medCap);
        // The medallion drops below the live band only when the band starts left of the
        // medallion's right edge.
        medY = band > 0 && EventLiveClient.bandLeft()
            < MED_X + lmW + GAP ? Math.max(MED_Y, band + GAP) : MED_Y;
        lmName = Ui.ellipsize(font, mName, lmW - 15 - chip - 8);
        lmLine2 = Ui.ellipsize(font, mLine2, lmW - 12);
        lmLine3 = Ui.ellipsize(font, mLine3, lmW - 12);
        lmReserve = Ui.ellipsize(font, mReserve, lmW - 12);
        if (cardKind == NONE) {
            return;
        }
        // The visitor card's name is drawn at double scale, hence twice its width.
        int want = cardKind == CARD ? Math.max(CARD_W, 38 + Math.max(2 * font.width(cName), font.width(cLine2)))
            : cardKind == OWN ? Math.max(OWN_W, 36 + font.width(cOwn)) : Math.max(140, 16 + font.width(cExit));
        // bloc à éviter : le médaillon ou, à défaut, le panneau rival
        int blockR = -1, blockB = 0;
        if (med) {
            blockR = MED_X + lmW;
            blockB = medY + MED_H;
        } else if (TownRivalClient.panelShown()) {
            blockR = TownRivalClient.panelRight();
            blockB = TownRivalClient.panelBottom();
        }
        // The card is pushed right of the block only when the block's top is above the card's
        // bottom.
        int l = blockR >= 0 && (med ? medY : TownRivalClient.panelTop()) < cy + ch
            ? Math.max(left, blockR + GAP) : left;
        int min = Math.min(want, cardKind == CARD ? CARD_W : cardKind == OWN ? OWN_W : 140);
        // à côté du bloc si ça tient ; sinon sous le bloc, sur toute la largeur
        if (right - l < min && blockR >= 0) {
            cy = blockB + GAP;
            l = left;
            right = sw - GAP;
        }
        lcW = Math.min(want, right - l);
        // Centred on screen, then clamped to stay within l..right.
        lcX = Math.max(l, Math.min((sw - lcW) / 2, right - lcW));
        lcY = cy;
        // Halved because this text is drawn at scale 2.
        lName = Ui.ellipsize(font, cName, (lcW - 38) / 2);
        lLine2 = Ui.ellipsize(font, cLine2, lcW - 38);
        lOwn = Ui.ellipsize(font, cOwn, lcW - 36);
        lExit = Ui.ellipsize(font, cExit, lcW - 16);
    }

    private static void drawCard(GuiGraphics g, Font font, float t) {
        int total = cardKind == CARD ? CARD_T : cardKind == OWN ? OWN_T : EXIT_T;
        // A finished card clears itself, so onRenderGui stops drawing it.
        if (t >= total) {
            cardKind = NONE;
            return;
        }
        // Fades in over 8 ticks and out over the last 12. E.g. CARD_T 78 at t=72 gives out = 0.5,
        // eased to 0.875.
        float in = Math.min(1f, t / 8f), out = Math.min(1f, (total - t) / 12f);
        float k = Math.min(in, out);
        k = 1 - (1 - k) * (1 - k) * (1 - k); // ease-out
        int w = lcW, h = cardKind == CARD ? CARD_H : cardKind == OWN ? OWN_H : OWN_H - 2;
        int x = lcX;
        // Slides down up to 6 px into place as k rises.
        int y = lcY - (int) ((1 - k) * 6);
        g.pose().pushPose();
        // Raised in z so the card draws over other HUD elements.
        g.pose().translate(0, 0, 100);
        notched(g, x, y, w, h, 6);
        if (cardKind == CARD) {
            flag(g, x + 12, y + 6, 10, 18);
            g.pose().pushPose();
            g.pose().translate(x + 28, y + 5, 0);
            g.pose().scale(2f, 2f, 1f);
            CarnetUi.ink(g, font, lName, 0, 0, 0xFF7A3E1A);
            g.pose().popPose();
            CarnetUi.ink(g, font, lLine2, x + 28, y + 26, 0xFF3B2A1A);
            // The colour underline grows with the fade-in, reaching full width after 8 ticks.
            int trace = (int) ((w - 24) * Math.min(1f, t / 8f));
            g.fill(x + 12, y + h - 4, x + 12 + trace, y + h - 2,
                0xFF000000 | DyeColor.byId(Math.max(0, cBg) & 15)
                    .getTextureDiffuseColor());
        } else {
            // le texte se décale pour laisser la place au drapeau
            int indent = cardKind == OWN ? 4 : 0;
            String s = cardKind == OWN ? lOwn : lExit;
            if (cardKind == OWN) {
                flag(g, x + 10, y + 3, 7, 12);
            }
            CarnetUi.ink(g, font, s, x + (w - font.width(s)) / 2 + indent, y + (h - 8) / 2, 0xFF3B2A1A);
        }
        g.pose().popPose();
    }

    /** Médaillon persistant : drapeau, nom, ambiance, besoins ou état. */
    private static void drawMedallion(GuiGraphics g, Font font, float left) {
        // Collapses over its last 6 ticks; contents are drawn only at full height.
        float k = Math.min(1f, left / 6f);
        int w = lmW, x = MED_X, y = medY;
        int h = Math.max(8, (int) (MED_H * k));
        CarnetUi.paper(g, x, y, x + w, y + h);
        if (h < MED_H) return;
        flag(g, x + 5, y + 4, 6, 10);
        CarnetUi.ink(g, font, lmName, x + 15, y + 5, 0xFF7A3E1A);
        int cw = font.width(AMB[mAmb]) + 6;
        g.fill(x + w - cw - 4, y + 4, x + w - 4, y + 14, AMB_COL[mAmb]);
        CarnetUi.ink(g, font, AMB[mAmb], x + w - cw - 1, y + 5, 0xFFFFF4E6);
        int ly = y + 20;
        if (mOwner) {
            CarnetUi.ink(g, font, mLine1, x + 6, ly, 0xFF7A6650);
            CarnetUi.ink(g, font, lmLine2, x + 6, ly + 11,
                lmLine2.startsWith("✘") ? 0xFFB0302A : 0xFF2E7D3A);
            if (!lmReserve.isEmpty()) {
                CarnetUi.ink(g, font, lmReserve, x + 6, ly + 21, 0xFF7A6650);
            }
            CarnetUi.ink(g, font, lmLine3, x + 6, ly + 31, 0xFF3E5F8F);
        } else {
            int ix = x + 6;
            // Each request icon is drawn at 0.75 scale, followed by its count, and x advances by
            // 16 plus the count's width.
            for (int i = 0; i < iconN; i++) {
                g.pose().pushPose();
                g.pose().translate(ix, ly - 1, 0);
                g.pose().scale(0.75f, 0.75f, 1f);
                g.renderItem(ICONS[i], 0, 0);
                g.pose().popPose();
                CarnetUi.ink(g, font, COUNTS[i], ix + 13, ly + 2, 0xFF3B2A1A);
                ix += 16 + font.width(COUNTS[i]);
            }
            if (!mLine1.isEmpty()) {
                CarnetUi.ink(g, font, mLine1, x + 6, ly + 2, 0xFF7A6650);
            }
            CarnetUi.ink(g, font, lmLine3, x + 6, ly + 30, 0xFF7A6650);
        }
        // rappel de la touche qui garde le médaillon ouvert
        CarnetUi.ink(g, font, "Tab", x + w - font.width("Tab") - 5, y + MED_H - 11, 0xFF7A6650);
    }

    /** Bas du médaillon courant, ou du panneau rival, 0 si rien. */
    static int medallionBottom() {
        Minecraft mc = Minecraft.getInstance();
        // Uses the same visibility test as onRenderGui, plus no open screen.
        boolean med = medUntil > ticks && medBourg != Integer.MIN_VALUE && !TownRivalClient.panelShown()
            && mc.screen == null;
        return med ? medY + MED_H : (TownRivalClient.panelShown() ? TownRivalClient.panelBottom() : 0);
    }

    /**
     * Card kinds stored in cardKind; NONE means no card is drawn.
     */
    private static final int NONE = 0, CARD = 1, OWN = 2, EXIT = 3;

    // --- primitives de dessin ---

    /** Carte papier à coins coupés, liseré d'encre. */
    private static void notched(GuiGraphics g, int x, int y, int w, int h, int d) {
        int half = Math.max(1, h / 2);
        for (int i = 0; i < h; i++) {
            // Notch depth is d at the top and bottom rows and 0 at the middle, linearly: h=40, d=6
            // gives 6 at row 0, 3 at row 10, 0 at row 20.
            int n = d - Math.abs(i - half) * d / half;
            // The top and bottom rows are ink, the rest paper; the two fills below draw the
            // slanted side edges.
            g.fill(x + n, y + i, x + w - n, y + i + 1, i == 0 || i == h - 1 ? 0xFF5A4630 : 0xFFEFE4C9);
            g.fill(x + n, y + i, x + n + 1, y + i + 1, 0xFF5A4630);
            g.fill(x + w - n - 1, y + i, x + w - n, y + i + 1, 0xFF5A4630);
        }
    }

    /** Drapeau aux couleurs du bourg (bg/fg). */
    private static void flag(GuiGraphics g, int x, int y, int w, int h) {
        // Both colours come from dye ids clamped to 0..15, made fully opaque.
        int bg = 0xFF000000 | DyeColor.byId(Math.max(0, cBg) & 15).getTextureDiffuseColor();
        int fg = 0xFF000000 | DyeColor.byId(Math.max(0, cFg) & 15).getTextureDiffuseColor();
        g.fill(x - 1, y - 1, x + w + 1, y, 0xFF6B4A2A);
        g.fill(x, y, x + w, y + h, bg);
        // A fg block over the centre of the bg field.
        g.fill(x + w / 3, y + h / 3, x + w - w / 3, y + h / 2 + 1, fg);
    }

    /**
     * Filled by texts and read by drawMedallion up to iconN entries.
     */
    private static final ItemStack[] ICONS = new ItemStack[4];
    private static final String[] COUNTS = new String[4];
    private static int iconN;
}
