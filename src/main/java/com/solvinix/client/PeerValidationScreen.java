/*
 * Lists the players the local player can vote for, nearest first, each with a grade, a distance, a
 * count of pending objectives and a "Voir" button that opens PeerValidateObjectiveScreen for that
 * player. Opening the screen requests the target list from the server, and refreshFromClientData
 * clears sortedAt so the next frame rebuilds. Render keeps the sorted list and its display strings
 * in parallel arrays. It rebuilds them every 500 ms, or when the list size or text width changes,
 * and also shows the vote cooldown left. Click areas are gathered during render and checked in
 * mouseClicked.
 */
package com.solvinix.client;

import com.solvinix.config.GradeDefinition;
import com.solvinix.network.RequestEligibleTargetsPacket;
import com.solvinix.promotion.PeerValidationService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Étape 1 : la liste des joueurs éligibles aux validations entre pairs. */
public class PeerValidationScreen extends Screen {

    private static final int ROW_H = 34;
    private static final String BACK = "◀ Retour";
    private static final String SEE = "Voir";
    private int backX, backW;
    /**
     * Time of the last sort and row build; zero makes the next render rebuild.
     */
    private long sortedAt;
    // Libellés déjà cadrés à la largeur de la zone de texte.
    private String[] rowName = new String[0], rowGrade = new String[0];
    private String[] rowDist = new String[0], rowCount = new String[0];
    /**
     * Colour of each row's grade label, at the same index as the label arrays.
     */
    private int[] rowGradeColor = new int[0];
    /**
     * -1 never matches a real width, so the first render builds the rows and the presence line.
     */
    private int rowsW = -1, presenceW = -1;
    /**
     * MIN_VALUE never equals a real value (-1 or a minute count of zero or more), so the first
     * frame always builds the quota text.
     */
    private long quotaMin = Long.MIN_VALUE;
    private String quotaText = "", presence = "";
    /**
     * Fills one entry per displayTarget, so it must run after displayTargets is replaced; names
     * and grades are cut to at least 20 px. The count is plural only above one, so 0 and 1 give
     * "objectif" and 3 gives "3 objectifs".
     */
    private void buildRows(int textW) {
        rowsW = textW;
        List<GradeDefinition> grades = ClientRankData.getGrades();
        int n = displayTargets.size();
        rowName = new String[n]; rowGrade = new String[n]; rowDist = new String[n];
        rowCount = new String[n]; rowGradeColor = new int[n];
        for (int i = 0; i < n; i++) {
            PeerValidationService.EligibleTarget t = displayTargets.get(i);
            rowName[i] = Ui.ellipsize(font, t.name(), Math.max(20, textW));
            // Fallback for a grade index outside the client's grade list.
            String gt = "Grade ?"; int gc = Hud.TEXT_GRAY;
            if (t.gradeIndex() >= 0 && t.gradeIndex() < grades.size()) {
                GradeDefinition gd = grades.get(t.gradeIndex());
                gt = gd.displayName(); gc = 0xFF000000 | gd.color();
            }
            rowGrade[i] = Ui.ellipsize(font, gt, Math.max(20, textW));
            rowGradeColor[i] = gc;
            rowDist[i] = distanceLabel(t);
            int k = t.pendingObjectiveIds().size();
            rowCount[i] = k + " objectif" + (k > 1 ? "s" : "");
        }
    }

    private final ScrollBar bar = new ScrollBar();
    private int totalContentHeight = 0;
    private int scrollableTop = 50;
    private List<PeerValidationService.EligibleTarget> displayTargets = new ArrayList<>();

    /**
     * Index into displayTargets as it was when the rectangle was recorded.
     */
    private record Hit(int x1,int y1,int x2,int y2,int index){}
    private final List<Hit> hits = new ArrayList<>();

    public PeerValidationScreen() {
        super(Component.literal("Aider un joueur"));
    }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    @Override
    protected void init() {
        super.init();
        ValidationBadge.acknowledge();
        PacketDistributor.sendToServer(new RequestEligibleTargetsPacket());
    }

    /** Rafraîchit la liste à réception de la réponse serveur. */
    public void refreshFromClientData() {
        ValidationBadge.acknowledge();
        sortedAt = 0L; // force le recalcul au prochain rendu
    }

    private static double distanceTo(PeerValidationService.EligibleTarget t, LocalPlayer p, String dim) {
        // Any other dimension sorts after every real distance.
        if (!dim.equals(t.dim())) return Double.MAX_VALUE; // dimension différente = très loin
        double dx = p.getX() - t.x(), dy = p.getY() - t.y(), dz = p.getZ() - t.z();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private List<PeerValidationService.EligibleTarget> computeSortedTargets() {
        // The sort works on a copy, so it does not reorder ClientRankData's list; with no local
        // player, the received order is kept.
        List<PeerValidationService.EligibleTarget> list = new ArrayList<>(ClientRankData.getEligibleTargets());
        LocalPlayer p = Minecraft.getInstance().player;
        if (p != null) {
            String dim = p.level().dimension().location().toString();
            // Plus proche en haut. Les autres dimensions restent visibles (Double.MAX_VALUE > tout).
            list.sort(Comparator.comparingDouble((PeerValidationService.EligibleTarget t) -> distanceTo(t, p, dim)));
        }
        return list;
    }

    /** Libellé de distance : colonne affichée à droite du nom. */
    private String distanceLabel(PeerValidationService.EligibleTarget t) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return "";
        String dim = p.level().dimension().location().toString();
        double d = distanceTo(t, p, dim);
        // The cast cuts the decimals, so 12.7 blocks reads "a 12m".
        return d == Double.MAX_VALUE ? "autre dim" : "a " + (int) d + "m";
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        hits.clear();
        Hud.renderPanelBackground(this, g);
        int panelW = Math.min(440, width - 40);
        int left = width / 2 - panelW / 2;
        int right = left + panelW;

        backW = font.width(BACK) + 12;
        backX = right - backW;
        int headerY = 10;
        int y0 = Ui.pageHeaderBare(g, font, left, headerY, panelW, "Valider un objectif",
                "Va sur le chantier d'un joueur, puis vote sur place.", backX - 4);
        Ui.headerButton(g, font, backX, headerY + 1, backW, BACK, Ui.Kind.SECONDARY, mouseX, mouseY);

        // Quota de votes : temps restant avant le prochain vote.
        long expiry = ClientRankData.getValidatorCooldownExpiry();
        long now = System.currentTimeMillis();
        // An expiry of 0 means no cooldown is set.
        boolean free = expiry == 0 || expiry <= now;
        // For example 5,430,000 ms left is 90 minutes, shown as "1h30".
        long remMin = free ? -1 : (expiry - now) / 60_000; // minutes arrondies à l'inférieur
        if (remMin != quotaMin) { // reconstruit à la minute près, sinon chaque frame
            quotaMin = remMin;
            quotaText = free ? "✔ Disponible : tu peux voter"
                    : String.format("Quota atteint, nouveau quota dans %dh%02d", remMin / 60, remMin % 60);
        }
        g.drawString(font, quotaText, left + 2, y0 + 2,
                free ? 0xFF6FE36F : 0xFFFFAA00, false);

        // The hint is only ellipsized again when the panel width changes.
        if (panelW != presenceW) {
            presenceW = panelW;
            presence = Ui.ellipsize(font,
                    "Ta presence sur le chantier est verifiee quand tu votes.", panelW - 4);
        }
        Ui.hint(g, font, left + 2, y0 + 13, presence);

        scrollableTop = y0 + 27;
        int scrollableBottom = height - 26;
        Ui.well(g, left - 3, scrollableTop - 3, right + 3, scrollableBottom + 2);
        int listRight = right - 6 - 4;
        g.enableScissor(left - 2, scrollableTop, right + 2, scrollableBottom);
        int y = scrollableTop + 1 - bar.offset;

        final int bw = font.width(SEE) + 24;
        // Colonne de droite = action + distance.
        int textW = (listRight - left) - bw - 90;
        // Recalcul toutes les 500 ms, ou si la liste ou la largeur change. Sinon
        // chaque frame reparse toutes les lignes en polices et ralentit le scroll.
        if (now - sortedAt > 500 || displayTargets.size() != ClientRankData.getEligibleTargets().size()
                || textW != rowsW) {
            sortedAt = now;
            displayTargets = computeSortedTargets();
            buildRows(textW);
        }

        boolean inBand = mouseY >= scrollableTop && mouseY <= scrollableBottom;
        int mx = inBand ? mouseX : -1, my = inBand ? mouseY : -1;

        if (displayTargets.isEmpty()) {
            Ui.hint(g, font, left + 4, y + 6, "Aucun chantier a verifier pour le moment.");
            Ui.hint(g, font, left + 4, y + 17, "Quand un joueur appelle, son chantier apparait ici.");
        } else {
            // The array bound guards against rows built for a shorter list.
            for (int ri = 0; ri < displayTargets.size() && ri < rowName.length; ri++) {
                if (y + ROW_H > scrollableTop && y < scrollableBottom) {
                    // Hover stops 2 px short of the row's end, where the gap between rows is.
                    boolean hov = mx >= left && mx <= listRight && my >= y && my < y + ROW_H - 2;
                    Ui.row(g, left, y, listRight, y + ROW_H - 2, false, hov, Hud.accent());
                    // Deux lignes : nom + grade actuel (avec couleur).
                    g.drawString(font, rowName[ri], left + 8, y + 5, Hud.TEXT_WHITE, false);
                    g.drawString(font, rowGrade[ri], left + 8, y + 18, rowGradeColor[ri], false);
                    int bx = listRight - bw - 6, by = y + 8;
                    String dist = rowDist[ri];
                    // Distance text is right-aligned so it ends 8 px left of the button.
                    g.drawString(font, dist, bx - 8 - font.width(dist), y + 5, Hud.TEXT_GRAY, false);
                    Ui.badge(g, font, bx - 8, y + 17, rowCount[ri], 0xFFC9A227);
                    Ui.button(g, font, bx, by, bw, 16, SEE, Ui.Kind.PRIMARY, mx, my);
                    int h1 = Math.max(by, scrollableTop), h2 = Math.min(by + 16, scrollableBottom);
                    // A button fully clipped by the band records no hit area.
                    if (h2 > h1) hits.add(new Hit(bx, h1, bx + bw, h2, ri));
                }
                y += ROW_H;
            }
        }
        totalContentHeight = y + bar.offset - scrollableTop;
        g.disableScissor();
        bar.render(g, right - 6, scrollableTop, scrollableBottom, totalContentHeight, mouseX, mouseY);
        Ui.hint(g, font, left, height - 21, "[Echap] fermer");
        super.render(g, mouseX, mouseY, pt);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // The back button is tested by hand, because render records no Hit for it; 11..25 matches
        // headerY + 1 to headerY + 15, and backX and backW come from the last frame.
        if (btn == 0 && mx >= backX && mx <= backX + backW && my >= 11 && my <= 25) {
            ClientRankData.openHudPage(0);
            return true;
        }
        if (bar.mouseClicked(mx, my, btn)) return true;
        for (Hit h : hits) {
            if (mx >= h.x1() && mx <= h.x2() && my >= h.y1() && my <= h.y2()) {
                if (h.index() >= 0 && h.index() < displayTargets.size()) {
                    // Passing this instance lets the objective screen come back to the same scroll
                    // position and cached rows.
                    minecraft.setScreen(new PeerValidateObjectiveScreen(displayTargets.get(h.index()), this));
                }
                return true;
            }
        }
        return super.mouseClicked(mx, my, btn);
    }

    @Override public boolean mouseScrolled(double mx, double my, double sx, double sy) { bar.scroll(sy, 14); return true; }
    @Override public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) { if (bar.mouseDragged(mx, my, btn)) return true; return super.mouseDragged(mx, my, btn, dx, dy); }
    @Override public boolean mouseReleased(double mx, double my, int btn) { if (bar.mouseReleased(btn)) return true; return super.mouseReleased(mx, my, btn); }
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape closes the screen, while the back button opens HUD page 0 instead.
        if (keyCode == 256) { onClose(); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
