/*
 * Shows a month calendar plus hour and five-minute pickers and hands the chosen start time to a
 * callback as epoch milliseconds. Each render clears and rebuilds the list of clickable
 * rectangles, and mouseClicked tests clicks only against the rectangles from the last render, so
 * clicks rely on a frame having been drawn first. The fields shownMonth, selected, hour and minute
 * carry the state between the two. Confirm converts the choice to millis in the system time zone,
 * calls the callback, then returns to the parent screen; the back button, Cancel and ESC return to
 * the parent without calling it.
 */
package com.solvinix.client;

import com.solvinix.client.theme.UiTheme;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.LongConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Programmation de l'évènement : un sélecteur de date + heure.
 *
 * <p>Appelé avec le millis initial (évènement existant, ou sinon la prochaine heure pleine)
 * et un callback qui reçoit le millis retenu. Confirmer comme annuler revient à l'écran parent.
 */
public class SchedulePickerScreen extends Screen {

    private final Screen parent;
    private final LongConsumer onConfirm;

    /**
     * The displayed month changes independently of the selection: browsing with the arrows leaves
     * selected as it is until a day cell is clicked.
     */
    private YearMonth shownMonth;
    private LocalDate selected;
    private int hour;
    private int minute;

    /**
     * Screen rectangle with inclusive bounds, tagged with the action string that mouseClicked
     * dispatches on.
     */
    private record Hit(int x1, int y1, int x2, int y2, String action) {}
    private final List<Hit> hits = new ArrayList<>();

    private static final String[] DOW = {"Lu", "Ma", "Me", "Je", "Ve", "Sa", "Di"};

    /** Les 31 actions de jour, précalculées (index = jour). */
    private static final String[] DAY_ACTIONS = new String[32];
    static {
        // Index 0 stays null because days start at 1; render reuses these strings instead of
        // building one per day on every frame.
        for (int d = 1; d <= 31; d++) DAY_ACTIONS[d] = "day:" + d;
    }

    public SchedulePickerScreen(Screen parent, long initialMillis, LongConsumer onConfirm) {
        super(Component.literal("Programmer"));
        this.parent = parent;
        this.onConfirm = onConfirm;
        // A value of zero or less means there is no existing time: it uses the next hour with
        // minutes zeroed, so 14:37 becomes 15:00.
        LocalDateTime base = initialMillis > 0
                ? LocalDateTime.ofInstant(Instant.ofEpochMilli(initialMillis), ZoneId.systemDefault())
                : LocalDateTime.now().plusHours(1).withMinute(0);
        this.selected = base.toLocalDate();
        this.shownMonth = YearMonth.from(base);
        this.hour = base.getHour();
        // Rounds down to the five-minute grid so the ±5 buttons stay aligned, e.g. 37 becomes 35.
        this.minute = base.getMinute() / 5 * 5; // grille de 5 minutes
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /** Fond vide : il est déjà dessiné par {@link Hud#renderPanelBackground}. */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Cleared on every frame so only the controls drawn now can be clicked; because
        // mouseClicked takes the first match, the back button registered here wins over anything
        // overlapping it.
        hits.clear();
        Hud.renderPanelBackground(this, g);

        int cx = width / 2;
        int panelW = Math.min(440, width - 40);
        int left = cx - panelW / 2;
        int right = left + panelW;

        // Bouton retour à droite de l'en-tête.
        String back = "\u25C0 Retour";
        int backW = font.width(back) + 12;
        int backX = right - backW;
        Ui.pageHeaderBare(g, font, left, 10, panelW, "Programmer le debut",
                "Choisis le jour et l'heure de l'evenement.", backX - 4);
        Ui.headerButton(g, font, backX, 11, backW, back, Ui.Kind.SECONDARY, mouseX, mouseY);
        hits.add(new Hit(backX, 11, backX + backW, 25, "back"));

        // ---- Calendrier ----
        String monthLbl = shownMonth.getMonth().getDisplayName(TextStyle.FULL, Locale.FRENCH)
                + " " + shownMonth.getYear();
        // Seven 24 px columns give a 168 px grid centred on the screen; each day cell is 22 px
        // wide, which leaves a 2 px gap.
        int gridW = 7 * 24; // 24 px par cellule
        int gx = cx - gridW / 2;
        int my = 38;
        drawNav(g, mouseX, mouseY, gx, my, "‹", "prevMonth");
        drawNav(g, mouseX, mouseY, gx + gridW - 14, my, "›", "nextMonth");
        g.drawString(font, monthLbl, cx - font.width(monthLbl) / 2, my + 3, Hud.TEXT_WHITE, false);

        int dowY = my + 18;
        for (int i = 0; i < 7; i++) {
            g.drawString(font, DOW[i], gx + i * 24 + 12 - font.width(DOW[i]) / 2, dowY, Hud.TEXT_DARK, false);
        }
        int gridY = dowY + 12;
        // getValue runs from Monday=1 to Sunday=7, so subtracting 1 puts Monday in column 0,
        // matching DOW; a month that starts on a Wednesday gets firstCol 2.
        int firstCol = shownMonth.atDay(1).getDayOfWeek().getValue() - 1; // lundi = 0
        int len = shownMonth.lengthOfMonth();
        LocalDate today = LocalDate.now();
        // Sous 280 px de haut : seulement les rangées utiles, resserrées à 17 px.
        boolean shortGui = height < 280;
        // Rounds up to the rows actually used: firstCol 6 with 31 days gives (6+31+6)/7 = 6 rows,
        // firstCol 0 with 28 days gives 4. Tall screens always reserve 6 rows so the controls
        // below do not move from month to month.
        int rows = shortGui ? (firstCol + len + 6) / 7 : 6;
        int rowH = shortGui ? 17 : 20;
        int cellH = rowH - 2;
        for (int d = 1; d <= len; d++) {
            int idx = firstCol + d - 1;
            int col = idx % 7;
            int row = idx / 7;
            int x = gx + col * 24;
            int yy = gridY + row * rowH;
            LocalDate day = shownMonth.atDay(d);
            boolean sel = day.equals(selected);
            boolean isToday = day.equals(today);
            // Same inclusive bounds as the hit rectangle, so the highlighted cell is the one a
            // click selects.
            boolean hov = mouseX >= x && mouseX <= x + 22 && mouseY >= yy && mouseY <= yy + cellH;
            String ds = String.valueOf(d);
            if (sel) {
                Hud.theme().button(g, font, x, yy, 22, cellH, ds,
                        hov ? UiTheme.State.HOVER : UiTheme.State.NORMAL, UiTheme.Kind.SUCCESS);
            } else {
                Hud.bevel(g, x, yy, x + 22, yy + cellH,
                        hov ? Hud.PANEL_HI : Hud.PLATE_DARK, Hud.STEEL_DARK, Hud.PANEL_LO);
                // The copper frame marks today only when today is not the selected day, which is
                // drawn as a button instead.
                if (isToday) Hud.frame(g, x, yy, x + 22, yy + cellH, 0xFFB87333);
                g.drawString(font, ds, x + 11 - font.width(ds) / 2, yy + (cellH - 8) / 2, Hud.TEXT_GRAY, false);
            }
            hits.add(new Hit(x, yy, x + 22, yy + cellH, DAY_ACTIONS[d]));
        }

        // ---- Heure ----
        int afterGrid = gridY + rows * rowH + (shortGui ? 4 : 8);
        g.drawString(font, "Heure", gx, afterGrid + 4, Hud.TEXT_GRAY, false);
        timeBox(g, mouseX, mouseY, gx + 44, afterGrid, String.format("%02d", hour), "h-", "h+");
        g.drawString(font, "Min", gx + 124, afterGrid + 4, Hud.TEXT_GRAY, false);
        timeBox(g, mouseX, mouseY, gx + 150, afterGrid, String.format("%02d", minute), "m-", "m+");

        int sumY = afterGrid + (shortGui ? 20 : 24);
        String sum = "Debut : " + selected.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
                + " a " + String.format("%02d:%02d", hour, minute);
        g.drawString(font, sum, cx - font.width(sum) / 2, sumY, 0xFFC9A227, false);

        int by = sumY + (shortGui ? 12 : 16);
        button(g, mouseX, mouseY, cx - 130, by, 120, "\u2714 Confirmer", Ui.Kind.SUCCESS, "confirm");
        button(g, mouseX, mouseY, cx + 10, by, 120, "Annuler", Ui.Kind.SECONDARY, "back");

        super.render(g, mouseX, mouseY, pt);
    }

    private void drawNav(GuiGraphics g, int mouseX, int mouseY, int x, int y, String label, String action) {
        Ui.button(g, font, x, y, 14, 14, label, Ui.Kind.SECONDARY, mouseX, mouseY);
        hits.add(new Hit(x, y, x + 14, y + 14, action));
    }

    private void timeBox(GuiGraphics g, int mouseX, int mouseY, int x, int y, String value,
                         String dec, String inc) {
        drawNav(g, mouseX, mouseY, x, y, "-", dec);
        Hud.theme().valueBox(g, font, x + 16, y, 28, 14, value);
        drawNav(g, mouseX, mouseY, x + 46, y, "+", inc);
    }

    private void button(GuiGraphics g, int mouseX, int mouseY, int x, int y, int w, String label,
                        Ui.Kind kind, String action) {
        Ui.button(g, font, x, y, w, 16, label, kind, mouseX, mouseY);
        hits.add(new Hit(x, y, x + w, y + 16, action));
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        for (Hit h : hits) {
            if (mx >= h.x1() && mx <= h.x2() && my >= h.y1() && my <= h.y2()) {
                String a = h.action();
                if (a.startsWith("day:")) {
                    // Only days 1 to lengthOfMonth get a hit rectangle, so the parsed day is
                    // always valid for shownMonth.
                    selected = shownMonth.atDay(Integer.parseInt(a.substring(4)));
                } else {
                    switch (a) {
                        case "prevMonth" -> shownMonth = shownMonth.minusMonths(1);
                        case "nextMonth" -> shownMonth = shownMonth.plusMonths(1);
                        case "h+" -> hour = (hour + 1) % 24;
                        // Adding 23 modulo 24 steps back one hour without a negative remainder: 0
                        // wraps to 23.
                        case "h-" -> hour = (hour + 23) % 24;
                        case "m+" -> minute = (minute + 5) % 60;
                        // Adding 55 modulo 60 steps back five minutes: 0 wraps to 55.
                        case "m-" -> minute = (minute + 55) % 60;
                        case "confirm" -> {
                            // Uses the same system zone as the constructor; a local time that
                            // falls inside a daylight-saving gap is moved forward by atZone.
                            long ms = LocalDateTime.of(selected, LocalTime.of(hour, minute))
                                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                            onConfirm.accept(ms);
                            // The callback runs before the screen switch, so it sees the chosen
                            // value while this screen is still open.
                            if (minecraft != null) minecraft.setScreen(parent);
                        }
                        case "back" -> { if (minecraft != null) minecraft.setScreen(parent); }
                        default -> {}
                    }
                }
                return true;
            }
        }
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean keyPressed(int k, int sc, int mod) {
        // Returns true so the base class does not also handle ESC; the parent comes back without
        // the callback, just like Cancel.
        if (k == 256) { // ESC
            if (minecraft != null) minecraft.setScreen(parent);
            return true;
        }
        return super.keyPressed(k, sc, mod);
    }
}
