/*
 * Lets a player choose a battle time under the server's slot rules: a row of day buttons, a grid
 * of times for the chosen day, and a confirm that passes the epoch-millisecond start to the onPick
 * callback. init wraps the rule summary into lines and sizes the panel. render calls build
 * whenever the wall-clock minute changes or a click resets builtMinute, and build fills the day
 * and cell tables. Each cell keeps the text from WarSlots.refusal, so blocked cells are drawn
 * disabled with that reason as a tooltip instead of being sent.
 */
package com.solvinix.client.town;

import com.solvinix.client.Hud;
import com.solvinix.client.carnet.CarnetUi;
import com.solvinix.network.town.WarSlots;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.LongConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/**
 * Le choix du créneau d'une bataille : un jour, puis une heure, parmi ceux que
 * la grille du serveur permet. Les refus déjà connus sont écrits sur les cases,
 * pas envoyés pour tirer un refus du serveur.
 */
final class WarSlotScreen extends Screen {

    /**
     * French day label: short weekday, day number, short month.
     */
    private static final DateTimeFormatter DAY =
            DateTimeFormatter.ofPattern("EEE d MMM", Locale.FRENCH);

    private static final int A_DAY = 1, A_SLOT = 2, A_OK = 3, A_CANCEL = 4;

    /**
     * These sizes fix the arrays below; build stops adding days or cells once they are full.
     */
    private static final int MAX_DAYS = 9;
    private static final int MAX_CELLS = 32;
    private static final int COLS = 8;

    private final Screen back;
    private final String opponent;
    private final int battle;
    /**
     * Epoch milliseconds; zero or less means no deadline, so the window is 21 days from now.
     */
    private final long deadline;
    private final LongConsumer onPick;

    private final RegisterKit kit = new RegisterKit();
    private final List<String> intro = new ArrayList<>();
    private final String[] days = new String[MAX_DAYS];
    /**
     * slots holds each cell's start in epoch milliseconds; a null refusal means the cell may be
     * picked.
     */
    private final long[][] slots = new long[MAX_DAYS][MAX_CELLS];
    private final String[][] refusal = new String[MAX_DAYS][MAX_CELLS];
    private final String[] labels = new String[MAX_CELLS];
    /**
     * How many entries of days, slots and labels are filled.
     */
    private int nDays, nCells;

    /**
     * Index into the filtered days; slot is -1 until a cell is chosen.
     */
    private int day;
    private int slot = -1;

    private int px0, py0, px1, py1;
    /**
     * -1 forces build on the next render.
     */
    private long builtMinute = -1;
    private String chosen = "";

    WarSlotScreen(Screen back, String opponent, int battle, long deadline, LongConsumer onPick) {
        super(Component.literal("Choisir le creneau"));
        this.back = back;
        this.opponent = opponent == null ? "?" : opponent;
        this.battle = battle;
        this.deadline = deadline;
        this.onPick = onPick;
    }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    @Override
    protected void init() {
        super.init();
        int w = Math.min(420, width - 32);
        px0 = (width - w) / 2;
        px1 = px0 + w;

        WarSlots.Rules r = DiplomacyClient.slotRules();
        intro.clear();
        for (FormattedText ft : font.getSplitter().splitLines(
                "Bataille " + (battle + 1) + " contre " + opponent + " : "
                        + WarSlots.daysLine(r.daysMask()) + ", de " + WarSlots.hm(r.startHour() * 60)
                        + " a " + WarSlots.hm(r.endHour() * 60) + " (" + DiplomacyClient.zoneLabel()
                        + "), au moins " + Math.max(1, r.noticeMs() / 3_600_000L)
                        + " h a l'avance. Une bataille ne casse jamais rien.",
                w - 24, Style.EMPTY)) {
            intro.add(ft.getString());
        }
        // Height is fixed allowances plus 10 px per intro line, then clamped to the window.
        int h = 24 + intro.size() * 10 + 6 + 34 + 68 + 14 + 28;
        py0 = Math.max(8, (height - h) / 2);
        py1 = Math.min(height - 4, py0 + h);
        // Reset so the tables are rebuilt after a resize.
        builtMinute = -1;
    }

    /** Les cases possibles pour les trois prochaines semaines au plus, selon la grille du serveur. */
    private void build(long now) {
        builtMinute = now / 60_000L;
        WarSlots.Rules r = DiplomacyClient.slotRules();
        ZoneId zone;
        // A zone id that fails to parse falls back to the fixed zone.
        try { zone = ZoneId.of(r.zone()); } catch (RuntimeException e) { zone = ZoneId.of("Europe/Paris"); }

        // Slot step is at least 5 minutes.
        int step = Math.max(5, r.slotMinutes());
        int first = r.startHour() * 60;
        // The last start leaves battleMinutes before endHour; 18 h to 22 h with a 90-minute battle
        // and a 30-minute step gives 6 cells, 18h00 to 20h30.
        int last = Math.max(first, r.endHour() * 60 - Math.max(0, r.battleMinutes()));
        nCells = 0;
        for (int m = first; m <= last && nCells < MAX_CELLS; m += step) {
            // Minutes are zero-padded, so 545 becomes "9h05".
            labels[nCells++] = (m / 60) + "h" + (m % 60 < 10 ? "0" : "") + (m % 60);
        }

        // The window ends at the deadline or 21 days from now, whichever comes first.
        long end = deadline > 0 ? deadline : now + 21L * 86_400_000L;
        LocalDate date = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
        LocalDate stop = Instant.ofEpochMilli(Math.min(end, now + 21L * 86_400_000L))
                .atZone(zone).toLocalDate();
        nDays = 0;
        // 22 iterations cover 21 days inclusive of today.
        for (int guard = 0; !date.isAfter(stop) && guard < 22 && nDays < MAX_DAYS; date = date.plusDays(1), guard++) {
            // The mask has one bit per ISO day-of-week value, 1 for Monday to 7 for Sunday.
            if ((r.daysMask() & (1 << date.getDayOfWeek().getValue())) == 0) continue;
            boolean any = false;
            for (int i = 0; i < nCells; i++) {
                int m = first + i * step;
                // Local time in the rules' zone, turned into an instant.
                long at = date.atTime(m / 60, m % 60).atZone(zone).toInstant().toEpochMilli();
                slots[nDays][i] = at;
                refusal[nDays][i] = WarSlots.refusal(r, at, now, deadline);
                any |= refusal[nDays][i] == null;
            }
            // A day is kept only if some cell is allowed; otherwise its row is overwritten by the
            // next day.
            if (any) days[nDays++] = DAY.format(date);
        }
        // Selections that no longer exist or are now refused are dropped.
        if (day >= nDays) day = 0;
        if (slot >= nCells || (slot >= 0 && (nDays == 0 || refusal[day][slot] != null))) slot = -1;
        chosen = slot >= 0 && nDays != 0
                ? "Choisi : " + RelationsWar.when(slots[day][slot]) + " (" + DiplomacyClient.zoneLabel() + ")"
                : "";
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        long now = System.currentTimeMillis();
        // Rebuilding once a minute disables cells as they fall inside the notice period.
        if (now / 60_000L != builtMinute) build(now);
        Hud.renderPanelBackground(this, g);
        kit.begin(font, mouseX, mouseY);
        CarnetUi.paper(g, px0, py0, px1, py1);
        int x = px0 + 12;
        int w = px1 - px0 - 24;
        int y = kit.section(g, x, py0 + 8, w, "CHOISIR LE CRENEAU", -5230550);
        for (String l : intro) { kit.ink(g, l, x, y, -8755632); y += 10; }
        y += 6;

        if (nDays == 0) {
            kit.ink(g, "Aucun jour de bataille possible avant la fin de la campagne.", x, y, -5230550);
        } else {
            int dx = x;
            for (int i = 0; i < nDays; i++) {
                int bw = kit.buttonW(days[i]);
                // Day buttons wrap to a new row when the next one would overflow.
                if (dx + bw > x + w && dx > x) { dx = x; y += 17; }
                kit.button(g, dx, y, bw, days[i], i == day ? 1 : 0, A_DAY, i, null);
                dx += bw + 4;
            }
            y += 17;
            // La grille des créneaux du jour, en colonnes qui tiennent dans la fiche.
            int cw = Math.min(46, (w - 3 * (COLS - 1)) / COLS);
            for (int i = 0; i < nCells; i++) {
                int cx = x + (i % COLS) * (cw + 3);
                int cy = y + (i / COLS) * 17;
                String why = refusal[day][i];
                // Refused cells are disabled and show their reason.
                kit.button(g, cx, cy, cw, labels[i], why != null ? 2 : (i == slot ? 1 : 0),
                        A_SLOT, i, why);
            }
            // Moves down by the number of grid rows, ceil(nCells / COLS), at 17 px each.
            y += ((nCells + COLS - 1) / COLS) * 17 + 2;
            if (!chosen.isEmpty()) kit.ink(g, chosen, x, y, -12899814);
        }

        int ow = kit.buttonW("Confirmer");
        int cw = kit.buttonW("Annuler");
        kit.button(g, px1 - 12 - ow, py1 - 20, ow, "Confirmer", slot >= 0 ? 1 : 2, A_OK, 0,
                slot >= 0 ? null : "Choisis un jour et une heure.");
        kit.button(g, px1 - 12 - ow - 6 - cw, py1 - 20, cw, "Annuler", 0, A_CANCEL, 0,
                "Retour au registre (Echap)");

        super.render(g, mouseX, mouseY, pt);
        CarnetUi.tip(g, font, mouseX, mouseY, width, kit.tip, null);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int i = kit.find(mouseX, mouseY);
        if (i < 0) return super.mouseClicked(mouseX, mouseY, button);
        switch (kit.act[i]) {
            // A day change clears the slot; both changes force a rebuild so the chosen text
            // updates.
            case A_DAY -> { day = kit.arg[i]; slot = -1; builtMinute = -1; }
            case A_SLOT -> { slot = kit.arg[i]; builtMinute = -1; }
            case A_OK -> {
                if (slot < 0 || nDays == 0) return true;
                long when = slots[day][slot];
                // The screen closes before the callback runs, so a screen the callback opens is
                // not replaced by back.
                onClose();
                if (onPick != null) onPick.accept(when);
            }
            // Cancel and any other code close the screen.
            default -> onClose();
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is the GLFW Escape key.
        if (keyCode == 256) { onClose(); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        if (minecraft != null) minecraft.setScreen(back);
    }
}
