/*
 * Shows one death record in full and lets staff refund what the player lost. setDeath sorts the
 * record's slots into named groups. render then draws a header with the cause and location, a
 * scrollable grid of item cells for each group, and tooltips; holding Shift over a backpack lists
 * what it held. render also records which slot is under the mouse, and mouseClicked reads that
 * value on the next click. A refund needs a trimmed reason of at least 3 characters and a second
 * click within CONFIRM_MS. It then sends a RefundDeathPacket with the slot's index, or -1 to
 * refund everything. update swaps in a fresh record and clears every pending confirmation.
 */
package com.solvinix.client;

import com.solvinix.data.DeathRecord;
import com.solvinix.network.DeathDetailPacket;
import com.solvinix.network.RefundDeathPacket;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** Detail complet d'une mort : objets par groupe, survol = detail d'un objet, shift sur
 *  un sac = son contenu a la mort, clic droit = remboursement d'un objet (2 clics), ou
 *  bouton global pour tout rembourser si le serveur le permet. */
public class DeathDetailScreen extends Screen {

    /**
     * CELL is the square size of an item cell in pixels and COLS the cells per row. TOP is the y
     * where the scrollable list starts; the separator line is drawn 4 px above it.
     */
    private static final int CELL = 18, COLS = 9, HEADER_H = 14, TOP = 66;
    private static final String BACK = "◀ Retour";

    /**
     * Back-button geometry is recomputed in each render and read by mouseClicked, so the hit test
     * uses the last frame's layout.
     */
    private int backX, backW;
    private final Screen parent;
    private DeathDetailPacket death;
    /**
     * Keys are slot group names. LinkedHashMap keeps groups in the order they first appear in the
     * packet's slots, and that order is the display order.
     */
    private final Map<String, java.util.List<DeathDetailPacket.Slot>> groups = new LinkedHashMap<>();
    private final ScrollBar bar = new ScrollBar();
    /**
     * Total list height measured during render, independent of scroll, and handed to the scroll
     * bar.
     */
    private int contentHeight = 0;
    /**
     * Cleared and refilled on every render; mouseClicked relies on the value from the previous
     * frame.
     */
    private ItemStack hovered = ItemStack.EMPTY;
    private DeathDetailPacket.Slot hoveredSlot = null;

    /** Raison partagee des remboursements de cette fiche (max 200 caracteres). */
    private EditBox reasonBox;
    /**
     * Outlives init() rebuilds: the recreated reasonBox is refilled from this field, so typed text
     * survives a resize or update.
     */
    private String reasonText = "";
    /** Confirmation double-clic : objet unique (slot) / tout remboursable. */
    private static final long CONFIRM_MS = 4000;
    /**
     * Epoch-millisecond deadline for the "refund all" confirmation; 0 means not armed.
     */
    private long allArmedUntil;
    /**
     * Holds a slot's index() value, not its position in a group list; -1 means no slot is armed.
     */
    private int armedSlot = -1;
    private long slotArmedUntil;
    private String armedSlotLabel = "";
    private boolean allSent;        // anti double-envoi tant que le panneau n'est pas relu
    /**
     * render unfreezes allSent once 5000 ms have passed since this time with no update.
     */
    private long allSentAt;
    /**
     * Set in init; render and mouseClicked use the same values, so the drawn button and its hit
     * area match.
     */
    private int refundX, refundW;
    /**
     * Set by render when Ui.button returns true, and cleared later in the same frame after the
     * tooltip check.
     */
    private boolean refundTip;

    public DeathDetailScreen(DeathDetailPacket death, Screen parent) {
        super(Component.literal("Mort de " + death.name()));
        this.parent = parent;
        // Fills groups before the screen is initialised, so the first render already has data.
        setDeath(death);
    }

    /** Timestamp de la mort detaillee. */
    public long deathAt() { return death.at(); }

    /** Ecran d'origine. */
    public Screen parentScreen() { return parent; }

    /**
     * Rebuilds groups from scratch; slots in the same group keep their packet order.
     */
    private void setDeath(DeathDetailPacket d) {
        death = d;
        groups.clear();
        for (DeathDetailPacket.Slot s : d.slots())
            groups.computeIfAbsent(s.group(), k -> new java.util.ArrayList<>()).add(s);
    }

    /** Remplace la fiche par une version a jour et annule les confirmations en cours. */
    public void update(DeathDetailPacket d) {
        // slotArmedUntil is left as is, because armedSlot = -1 already disarms. rebuildWidgets
        // reruns init, which recreates or drops reasonBox depending on the new canRefund.
        setDeath(d);
        allArmedUntil = 0;
        armedSlot = -1;
        allSent = false;
        rebuildWidgets();
    }

    /**
     * Capped at 520 px, otherwise screen width minus a 40 px margin. For example, a width of 400
     * gives 360, and panelLeft gives 20.
     */
    private int panelWidth() { return Math.min(520, this.width - 40); }
    private int panelLeft() { return this.width / 2 - panelWidth() / 2; }
    private int panelRight() { return panelLeft() + panelWidth(); }
    /**
     * The list stops 41 px above the screen bottom. That leaves room for the status line at
     * bottom()+2 and the action row at height-24.
     */
    private int bottom() { return this.height - 30 - 11; } // zone liste (au-dessus des deux lignes du bas)

    /** Slots de premier niveau que le bouton global peut encore rembourser. */
    private int pendingTopLevel() {
        // Counts only top-level slots that are neither refunded nor blocked. This count feeds both
        // the button label and the click guard.
        int n = 0;
        for (DeathDetailPacket.Slot s : death.slots())
            if (s.topLevel() && !s.refunded() && !s.blocked()) n++;
        return n;
    }

    /** Le slot peut encore etre rembourse (mort remboursable, ni deja rembourse ni bloque). */
    private boolean refundable(DeathDetailPacket.Slot s) {
        // Needs the whole death to allow refunds as well as the slot itself to be open.
        return death.canRefund() && !s.refunded() && !s.blocked();
    }

    /**
     * Counts only after trimming, so "  ab  " is not enough.
     */
    private boolean hasReason() { return reasonText.trim().length() >= 3; }

    @Override
    protected void init() {
        // Stays null when the death cannot be refunded; keyPressed checks for null before using
        // it.
        reasonBox = null;
        refundW = 170;
        // The global refund button is 170 px wide and flush with the panel's right edge.
        refundX = panelRight() - refundW;
        // Zone raison + action globale en bas ; tout re-dimensionne au resize.
        if (death.canRefund()) {
            int bx = panelLeft();
            // Fills the space from the panel's left edge to 6 px before the refund button, but is
            // never narrower than 40 px.
            reasonBox = new EditBox(font, bx, this.height - 24,
                    Math.max(40, refundX - 6 - bx), 18, Component.literal("Raison"));
            reasonBox.setMaxLength(200);
            reasonBox.setHint(Component.literal("Raison du remboursement..."));
            reasonBox.setValue(reasonText);
            // Keeps reasonText in step with every keystroke, so the reason checks and refund()
            // read the current text.
            reasonBox.setResponder(s -> reasonText = s);
            addRenderableWidget(reasonBox);
        }
    }

    private void refund(int index) {
        // An index of -1 asks for every pending item; the reason is sent trimmed.
        PacketDistributor.sendToServer(new RefundDeathPacket(death.target(), death.at(), index,
                reasonText.trim()));
    }

    private void goBack() { Minecraft.getInstance().setScreen(parent); }

    @Override public boolean isPauseScreen() { return false; }
    /**
     * Left empty because render draws the panel background itself through Hud.
     */
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Hud.renderPanelBackground(this, g);
        int left = panelLeft(), right = panelRight(), w = panelWidth();
        backW = font.width(BACK) + 12;
        backX = right - backW;
        // Returns the y just below the header; the cause lines continue from there.
        int y = Ui.pageHeaderBare(g, font, left, 8, w, "☠ Mort de " + death.name(),
                fmtDate(death.at()), backX - 4);
        Ui.headerButton(g, font, backX, 9, backW, BACK, Ui.Kind.SECONDARY, mouseX, mouseY);

        // Cause (2 lignes max) + localisation + niveau + compteur d'objets
        var causeLines = font.split(FormattedText.of(death.cause()), w);
        y += 1;
        // Shows at most two wrapped cause lines, 10 px apart; any further lines are dropped.
        for (int i = 0; i < Math.min(2, causeLines.size()); i++) {
            g.drawString(font, causeLines.get(i), left, y, 0xFFE05A5A, false);
            y += 10;
        }
        String where = DeathRecord.shortDim(death.dim()) + " " + death.x() + " " + death.y() + " " + death.z()
            + " · niveau " + death.xpLevel() + " · " + death.slots().size() + " objet(s)";
        int whereRoom = w;
        // A positive refundedAt means the death was already processed. The status is
        // right-aligned, and the location text loses its width plus an 8 px gap, with a floor of
        // 20 px.
        if (death.refundedAt() > 0) {
            // Deja traitee : statut a droite de la ligne localisation, en vert.
            String r = "✔ rembourse le " + fmtDate(death.refundedAt()) + " par " + death.refundedBy();
            g.drawString(font, r, right - font.width(r), y, 0xFF6FE36F, false);
            whereRoom = w - font.width(r) - 8;
        }
        g.drawString(font, trim(where, Math.max(20, whereRoom)), left, y, Hud.TEXT_GRAY, false);
        g.fill(left, TOP - 4, right, TOP - 3, Hud.STEEL_DARK);

        // Liste scrollable des objets, par groupe.
        hovered = ItemStack.EMPTY;
        hoveredSlot = null;
        int bottom = bottom();
        // Clips drawing to the list area, so rows partly scrolled out are cut at TOP and bottom.
        g.enableScissor(left - 2, TOP, right + 2, bottom);
        // Content starts 2 px below TOP and moves up by the scroll offset.
        int cy = TOP + 2 - bar.offset;
        if (groups.isEmpty()) {
            g.drawString(font, "Aucun objet sur le joueur au moment de sa mort.", left + 4, cy + 4, Hud.TEXT_DARK, false);
            cy += 20;
        }
        for (var en : groups.entrySet()) {
            var slots = en.getValue();
            Ui.section(g, font, left, cy + 2, w, en.getKey() + " (" + slots.size() + ")");
            cy += 14;
            // Ceiling division, so 10 slots give (10+8)/9 = 2 rows.
            int rows = (slots.size() + COLS - 1) / COLS;
            for (int i = 0; i < slots.size(); i++) {
                // Cell layout: i = 10 lands in column 1, row 1, so cx = left+20 and ry = cy+18.
                int cx = left + 2 + (i % COLS) * CELL, ry = cy + (i / COLS) * CELL;
                if (ry + CELL < TOP || ry > bottom) continue; // hors de la zone visible
                // Hover also requires the mouse to be inside the list area, so a cell clipped by
                // the scissor cannot be hovered.
                boolean hov = mouseX >= cx && mouseX < cx + CELL && mouseY >= ry && mouseY < ry + CELL
                    && mouseY >= TOP && mouseY < bottom;
                var s = slots.get(i);
                g.fill(cx, ry, cx + CELL, ry + CELL, hov ? (Hud.theme().dark ? 0xFF4A4438 : Hud.PANEL_HI) : Hud.PLATE_DARK);
                // Objet arme pour confirmation : cadre rouge.
                boolean armed = s.index() == armedSlot;
                Hud.frame(g, cx, ry, cx + CELL, ry + CELL, armed ? 0xFFE05A5A
                    : s.refunded() ? 0xFF2E6B2E : hov ? 0xFFB87333 : Hud.STEEL_DARK);
                if (!s.stack().isEmpty()) {
                    g.renderItem(s.stack(), cx + 1, ry + 1);
                    g.renderItemDecorations(font, s.stack(), cx + 1, ry + 1);
                }
                // Overlay precedence: blocked (and not refunded) first, then refunded, then the
                // backpack marker.
                if (s.blocked() && !s.refunded()) {
                    g.fill(cx + 1, ry + 1, cx + CELL - 1, ry + CELL - 1, 0xA0303030);
                    g.drawString(font, "⛔", cx + CELL - 9, ry + CELL - 9, 0xFFE05A5A, false);
                } else if (s.refunded()) {
                    g.fill(cx + 1, ry + 1, cx + CELL - 1, ry + CELL - 1, 0x8817130E);
                    g.drawString(font, "✔", cx + CELL - 8, ry + CELL - 9, 0xFF55FF55, true);
                } else if (s.backpack()) {
                    g.drawString(font, "§", cx + 1, ry + 1, 0xFFFFD700, true);
                }
                if (hov) { hovered = s.stack(); hoveredSlot = s; }
            }
            // Groups that fit on one row get a text summary of their labels, starting 8 px right
            // of a full 9-cell row. The two named groups are excluded.
            if (slots.size() <= COLS && !en.getKey().equals("Barre d'action") && !en.getKey().equals("Inventaire")) {
                int lx = left + 2 + COLS * CELL + 8;
                StringBuilder sb = new StringBuilder();
                for (var s : slots) { if (sb.length() > 0) sb.append(" · "); sb.append(s.label()); }
                g.drawString(font, trim(sb.toString(), right - lx), lx, cy + 5, Hud.TEXT_GRAY, false);
            }
            // A 6 px gap separates groups.
            cy += rows * CELL + 6;
        }
        // Adding the offset back gives the full list height from TOP+2, whatever the current
        // scroll.
        contentHeight = cy + bar.offset - (TOP + 2);
        g.disableScissor();
        bar.render(g, right + 4, TOP, bottom, contentHeight, mouseX, mouseY);

        // Etats transitoires (double-clic armé / envoi en cours).
        long now = System.currentTimeMillis();
        // Confirmations expire here, during rendering, rather than on a timer.
        if (armedSlot >= 0 && now > slotArmedUntil) armedSlot = -1;
        // After 5 s with no updated record, the global button can be used again.
        if (allSent && now - allSentAt > 5000) allSent = false; // le serveur s'est tu : on degele
        boolean allArmed = now < allArmedUntil;
        if (death.canRefund()) {
            int pending = pendingTopLevel();
            // Label precedence: sending, nothing left, armed, then the default.
            String label = allSent ? "envoi..."
                : pending <= 0 ? "✔ Tout rembourse"
                : allArmed ? "Confirmer ? (" + pending + " objets)"
                : "↩ Rembourser tout (" + pending + ")";
            // Disabled under the same three conditions that mouseClicked checks before acting on a
            // click.
            Ui.Kind kind = allSent || pending <= 0 || !hasReason() ? Ui.Kind.DISABLED
                : allArmed ? Ui.Kind.DANGER : Ui.Kind.PRIMARY;
            // When Ui.button returns true, the global-refund tooltip is drawn later this frame
            // unless an item is hovered.
            if (Ui.button(g, font, refundX, this.height - 24, refundW, 18, label, kind, mouseX, mouseY))
                refundTip = true;
        } else {
            g.drawString(font, trim("Survole un objet pour son detail complet (id, enchantements, composants) · [Echap] retour.",
                    right - left), left, this.height - 19, Hud.TEXT_DARK, false);
        }

        // A status message from Ui.status wins; otherwise the hint is picked in priority order.
        if (!Ui.status(g, font, left, bottom() + 2, w)) {
            String line;
            if (!death.canRefund()) line = "Remboursement indisponible pour cette mort (keepInventory, donjon ou cible protegee).";
            else if (armedSlot >= 0) line = "Clic droit a nouveau sur « " + armedSlotLabel + " » pour confirmer (4 s).";
            else if (!hasReason()) line = "Ecris une raison (3 caracteres min.) pour rembourser · clic droit sur un objet = lui seul.";
            else line = "Survol = detail · clic droit sur un objet = le rembourser seul (2 clics).";
            Ui.hint(g, font, left, bottom() + 2, trim(line, w));
        }

        // Widgets are drawn after the list so the reason box sits above it; tooltips follow so
        // they cover everything.
        super.render(g, mouseX, mouseY, partialTick); // widgets (raison) au-dessus
        if (refundTip && hoveredSlot == null)
            g.renderTooltip(font, font.split(Component.literal(
                    "Rend au joueur tous les objets qu'il portait DIRECTEMENT (les sacs reviennent avec leur "
                    + "contenu, UUID neuf). Clic droit sur un objet = rembourser uniquement celui-la."), 240),
                    mouseX, mouseY);
        // Reset each frame so the tooltip only shows on frames where the button sets it again.
        refundTip = false;
        if (!hovered.isEmpty() && hoveredSlot != null) {
            java.util.List<Component> tip = new java.util.ArrayList<>(
                getTooltipFromItem(Minecraft.getInstance(), hovered));
            tip.add(Component.literal(hoveredSlot.label() + " · " + hoveredSlot.id())
                .withStyle(ChatFormatting.DARK_GRAY));
            if (hoveredSlot.backpack())
                tip.add(Component.literal("Sac : contenu + upgrades + reglages captures (rendu avec un UUID neuf)")
                    .withStyle(ChatFormatting.GOLD));
            // contentsGroup names another group in the same map, which holds the items captured
            // inside this container.
            if (!hoveredSlot.contentsGroup().isEmpty()) {
                var inside = groups.get(hoveredSlot.contentsGroup());
                var ups = groups.get(hoveredSlot.upgradesGroup());
                // A group name missing from the map counts as 0 entries.
                int nIn = inside == null ? 0 : inside.size(), nUp = ups == null ? 0 : ups.size();
                if (hasShiftDown()) {
                    tip.add(Component.literal("Contenu a la mort (" + nIn + " pile(s)) :")
                        .withStyle(ChatFormatting.AQUA));
                    // Lists at most 24 contents entries and 8 upgrades, keeping the tooltip height
                    // bounded.
                    appendStacks(tip, inside, 24);
                    if (nUp > 0) {
                        tip.add(Component.literal("Upgrades (" + nUp + ") :").withStyle(ChatFormatting.AQUA));
                        appendStacks(tip, ups, 8);
                    }
                } else {
                    tip.add(Component.literal("Maintiens Shift : contenu capture a la mort (" + nIn + " pile(s)"
                        + (nUp > 0 ? ", " + nUp + " upgrade(s)" : "") + ")")
                        .withStyle(ChatFormatting.DARK_AQUA));
                }
            }
            if (!hoveredSlot.status().isEmpty())
                tip.add(Component.literal(hoveredSlot.status())
                    .withStyle(hoveredSlot.blocked() ? ChatFormatting.RED : ChatFormatting.GRAY));
            if (hoveredSlot.refunded())
                tip.add(Component.literal("✔ Rembourse le " + fmtDate(hoveredSlot.refundedAt())
                    + " par " + hoveredSlot.refundedBy()).withStyle(ChatFormatting.GREEN));
            else if (hoveredSlot.blocked())
                tip.add(Component.literal("⛔ Remboursement bloque").withStyle(ChatFormatting.RED));
            else if (death.canRefund())
                tip.add(Component.literal(hoveredSlot.topLevel()
                        ? "Clic droit x2 : rembourser cet objet (raison obligatoire)"
                        : "Clic droit x2 : rembourser cet objet seul (il est DANS un conteneur : le conteneur le rend aussi)")
                    .withStyle(ChatFormatting.YELLOW));
            // Pas d'image de tooltip pour les sacs.
            var image = hoveredSlot.backpack() ? java.util.Optional.<net.minecraft.world.inventory.tooltip.TooltipComponent>empty()
                : hovered.getTooltipImage();
            g.renderTooltip(font, tip, image, mouseX, mouseY);
        }
    }

    /** Liste d'un conteneur (ou groupe) dans le tooltip du sac au shift. */
    private static void appendStacks(java.util.List<Component> tip,
                                     java.util.List<DeathDetailPacket.Slot> slots, int max) {
        // Both null, from a missing group, and empty show "(vide)".
        if (slots == null || slots.isEmpty()) {
            tip.add(Component.literal("  (vide)").withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        int n = 0;
        for (var s : slots) {
            // With 30 slots and max 24, entries 0 to 23 are listed, and then "+6 autre(s)".
            if (n++ >= max) {
                tip.add(Component.literal("  ... +" + (slots.size() - max) + " autre(s)")
                    .withStyle(ChatFormatting.DARK_GRAY));
                break;
            }
            ItemStack st = s.stack();
            // The count prefix appears only for stacks larger than 1.
            tip.add(Component.literal("  " + (st.getCount() > 1 ? st.getCount() + "× " : ""))
                .withStyle(ChatFormatting.GRAY)
                .append(st.getHoverName().copy().withStyle(st.getRarity().color()))
                .append(Component.literal(s.refunded() ? " ✔" : "").withStyle(ChatFormatting.GREEN)));
        }
    }

    /**
     * For example, with maxWidth 100 the text is cut to 100 minus the width of "..." and the
     * ellipsis is appended. Math.max prevents a negative width.
     */
    private String trim(String s, int maxWidth) {
        if (font.width(s) <= maxWidth) return s;
        return font.plainSubstrByWidth(s, Math.max(0, maxWidth - font.width("..."))) + "...";
    }

    /**
     * Non-positive timestamps display as "-"; other values use the system default time zone.
     */
    private static String fmtDate(long epochMs) {
        if (epochMs <= 0) return "-";
        return java.time.Instant.ofEpochMilli(epochMs).atZone(java.time.ZoneId.systemDefault())
            .format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The hit box covers y 9 to 23, matching the header button drawn at y 9.
        if (button == 0 && mouseX >= backX && mouseX <= backX + backW && mouseY >= 9 && mouseY <= 23) {
            goBack();
            return true;
        }
        // The scroll bar gets the click before any refund handling.
        if (bar.mouseClicked(mouseX, mouseY, button)) return true;
        long now = System.currentTimeMillis();
        // Uses hoveredSlot from the last render. Right-clicks on slots that cannot be refunded
        // fall through to super.
        if (button == 1 && hoveredSlot != null && refundable(hoveredSlot)) {
            // Without a reason nothing is armed; a status message is shown instead.
            if (!hasReason()) {
                StaffStatus.show(false, "Ecris d'abord une raison (3 caracteres min.)");
            } else if (armedSlot == hoveredSlot.index() && now <= slotArmedUntil) {
                refund(hoveredSlot.index());
                armedSlot = -1;
            } else {
                armedSlot = hoveredSlot.index();
                armedSlotLabel = hoveredSlot.stack().getHoverName().getString();
                slotArmedUntil = now + CONFIRM_MS;
            }
            // The click is consumed in all three branches.
            return true;
        }
        // Colonne de droite de la ligne d'action (zone raison) : tout rembourser.
        if (button == 0 && death.canRefund() && mouseX >= refundX && mouseX <= refundX + refundW
                && mouseY >= this.height - 24 && mouseY <= this.height - 6) {
            // A click while the button is disabled is still consumed, but does nothing.
            if (!allSent && pendingTopLevel() > 0 && hasReason()) {
                if (now < allArmedUntil) {
                    // First click arms for CONFIRM_MS; a second click before the deadline sends
                    // with index -1.
                    refund(-1);
                    allSent = true; // anti double-clic : gele jusqu'a la fiche de confirmation
                    allSentAt = now;
                    allArmedUntil = 0;
                } else {
                    allArmedUntil = now + CONFIRM_MS;
                }
            }
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Each wheel step moves by 18 px, one cell row.
        bar.scroll(scrollY, 18);
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        if (bar.mouseDragged(mx, my, btn)) return true;
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        if (bar.mouseReleased(btn)) return true;
        return super.mouseReleased(mx, my, btn);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is the GLFW escape key code. Escape acts in layers: it first unfocuses the reason
        // box, then cancels any armed confirmation, and only then returns to the parent screen.
        if (keyCode == 256) { // Echap
            if (reasonBox != null && reasonBox.isFocused()) {
                clearFocus();
                return true;
            }
            // Cancels both kinds of confirmation at once.
            if (armedSlot >= 0 || System.currentTimeMillis() < allArmedUntil) {
                armedSlot = -1;
                allArmedUntil = 0;
                return true;
            }
            goBack();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
