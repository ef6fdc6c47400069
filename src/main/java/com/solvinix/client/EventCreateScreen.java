package com.solvinix.client;

import com.solvinix.data.Cosmetics;
import com.solvinix.network.CreateEventPacket;
import com.solvinix.network.EventsListResponsePacket;
import com.solvinix.network.UploadEventPhotoPacket;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Ecran de creation (ou d'edition) d'un evenement : donne un titre, puis regle ce que tu veux
 * (categorie, rendez-vous, debut, duree, photo, recompenses...). Reputation et civisme plafonnes
 * au reglage du staff.
 */
public class EventCreateScreen extends Screen {

    /**
     * Each row is {label sent as kind, item id sent as icon}. "Autre" has no icon.
     */
    private static final String[][] TYPES = {
            {"Tournoi", "minecraft:diamond_sword"},
            {"Festival", "minecraft:firework_rocket"},
            {"Concours de build", "minecraft:bricks"},
            {"Rassemblement", "minecraft:beacon"},
            {"PvP", "minecraft:netherite_sword"},
            {"Marche", "minecraft:emerald"},
            {"Autre", ""}};

    // Largeur d'ecran a partir de laquelle la photo passe dans une colonne a droite du formulaire.
    private static final int TWO_COLUMNS_W = 360;
    private static final int ROW_H = 16, ROW_GAP = 4, LABEL_W = 66;
    private static final int PHOTO_COL_W = 124, PHOTO_H = 68;

    private int left, right, panelW;
    private int colRight, photoX;
    private boolean twoColumns;
    private int contentTop, contentBottom;
    private final ScrollBar bar = new ScrollBar();
    private EditBox titleBox, descBox;

    private String titleVal = "", descVal = "";
    private int typeIndex = 0;
    private int durationHours = 24;
    private int repReward = 15;     // reputation des participants (0..500)
    private int civReward = 0;      // reputation publique/civisme (0..100)
    private int cosmeticIndex = 0;  // 0 = aucun, 1.. = une recompense exclusive (reservee aux admins)
    private Long scheduledStart = null;   // null = demarre maintenant
    private int ritualIndex = 0;          // 0 = aucun, 1 = La Veillee, 2 = La Foire
    private int repeatWeeks = 1;          // 1 = pas de repetition ; N = chaque semaine pendant N sem.
    /**
     * Indexed by ritualIndex, in the same order as RITUAL_LABELS. Index 0 sends an empty ritual.
     */
    private static final String[] RITUALS = {"", "veillee", "foire"};
    private static final String[] RITUAL_LABELS = {"Aucun", "Veillee du mercredi", "Foire du samedi"};
    private byte[] photo = null;          // PNG prise, televersee a la creation
    private ResourceLocation preview = null;
    private record Hit(int x1, int y1, int x2, int y2, String action) {}
    private final List<Hit> hits = new ArrayList<>();

    // --- Mode edition : on reutilise le meme formulaire, pre-rempli. ---
    private UUID editId;
    private String editTitle = "";
    private boolean editRitual;                    // occurrence d'un rendez-vous : sa duree est celle du rendez-vous
    private boolean editActive;                    // evenement en cours : son debut ne bouge plus, donc la ligne n'est pas clicable
    private boolean moveHere;                      // true = on deplace l'evenement a notre position (defaut a false : la map lui reste)

    public EventCreateScreen() { super(Component.literal("Creer un evenement")); }

    /** Edition : ouvre ce meme formulaire, pre-rempli depuis {@code e}, pour le modifier. */
    public EventCreateScreen(EventsListResponsePacket.EventView e) {
        super(Component.literal("Modifier un evenement"));
        this.editId = e.id();
        this.editTitle = e.title();
        this.titleVal = e.title();
        this.descVal = e.description();
        this.editActive = e.state() == 1;
        // "Autre" is the fallback when no label matches, so it must stay the last row of TYPES. If
        // several labels match, the last one wins.
        typeIndex = TYPES.length - 1;    // "Autre" par defaut
        for (int i = 0; i < TYPES.length; i++)
            if (TYPES[i][0].equalsIgnoreCase(e.kind())) typeIndex = i;
        // Un rendez-vous se reconnait a sa couleur : aucune des deux teintes des evenements libres.
        this.editRitual = e.kindColor() != 0xE0A845 && e.kindColor() != 0x40E0FF;
        // Debut : on garde la date existante si l'evenement n'a pas encore commence ; s'il a commence, on le verrouille.
        scheduledStart = editActive ? null : e.startAt();
        // Duration is rounded to whole hours and clamped to the stepper range of 1..720. For
        // example, a 90-minute span gives 2 h and a 20-minute span gives 1 h. A loaded value can
        // fall between the stepper's steps.
        durationHours = (int) Math.max(1, Math.min(720, Math.round((e.endAt() - e.startAt()) / 3_600_000.0)));
        repReward = e.rewardRep();
        civReward = e.rewardCiv();
        cosmeticIndex = 0;
        // Retrouve le cosmetique exclusif ("type:id") dans la liste ; sinon "aucun".
        if (!e.rewardCos().isEmpty()) {
            // cosmeticIndex is 1-based in this list, and 0 means none. A "type:id" that is not
            // found leaves it at 0.
            List<Cosmetics.Exclusive> ex = Cosmetics.exclusives();
            for (int i = 0; i < ex.size(); i++)
                if ((ex.get(i).type() + ":" + ex.get(i).id()).equals(e.rewardCos())) cosmeticIndex = i + 1;
        }
    }

    /**
     * A non-null editId is what puts the screen in edit mode.
     */
    private boolean editing() { return editId != null; }

    // Ne met pas le jeu en pause et ne dessine pas de fond.
    @Override public boolean isPauseScreen() { return false; }
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    @Override
    protected void init() {
        super.init();
        // Deux colonnes si la place le permet : formulaire a gauche, photo a droite.
        twoColumns = width >= TWO_COLUMNS_W;
        // There is always at least a 16 px margin on each side. For example, width 400 gives two
        // columns and panelW = min(520, 368) = 368.
        panelW = Math.min(twoColumns ? 520 : 360, width - 32);
        left = width / 2 - panelW / 2;
        right = left + panelW;
        // colRight is the right edge of the form. In two columns it leaves 124 px for the photo
        // plus a 12 px gap.
        colRight = twoColumns ? right - PHOTO_COL_W - 12 : right - 10;
        photoX = colRight + 12;

        // The y of 0 is only a placeholder. placeBox moves the field every frame to follow the
        // scroll offset.
        titleBox = new EditBox(font, left + 4, 0, colRight - left - 8, 16, Component.literal("Titre"));
        titleBox.setMaxLength(48); titleBox.setValue(titleVal);
        titleBox.setHint(Component.literal("Titre de l'evenement..."));
        addRenderableWidget(titleBox);

        descBox = new EditBox(font, left + 4, 0, colRight - left - 8, 16, Component.literal("Description"));
        descBox.setMaxLength(200); descBox.setValue(descVal);
        descBox.setHint(Component.literal("Description (optionnel)..."));
        addRenderableWidget(descBox);

        clampRewards();   // applique les plafonds staff aux valeurs par defaut / chargees
    }

    // Plafonds poses par un admin (StaffCaps) sur les recompenses : un staff ne peut pas en offrir plus.
    private void clampRewards() {
        // A negative cap means no staff cap, and the value is left as is.
        int r = StaffCaps.rewardReputationMax(); if (r >= 0) repReward = Math.min(repReward, r);
        int c = StaffCaps.rewardCivismeMax();    if (c >= 0) civReward  = Math.min(civReward, c);
        // In edit mode, a cosmetic that is already set is kept even for a non-admin. Only creation
        // resets it.
        if (!StaffCaps.isAdmin() && !editing()) cosmeticIndex = 0;   // a la creation, pas de cosmetique sans etre admin
    }

    /**
     * 500, and 100 for civisme, stay hard ceilings even when no staff cap is set.
     */
    private int repCap() { int m = StaffCaps.rewardReputationMax(); return m >= 0 ? Math.min(500, m) : 500; }
    private int civCap() { int m = StaffCaps.rewardCivismeMax();    return m >= 0 ? Math.min(100, m) : 100; }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Click targets are rebuilt on every frame, so mouseClicked always tests the layout of the
        // last frame drawn.
        hits.clear();
        Hud.renderPanelBackground(this, g);

        // En-tete : titre de la page et bouton Retour a droite.
        String back = "\u25c0 Retour";
        int backW = font.width(back) + 12;
        int backX = right - backW;
        int headerY = 10;
        int y0 = Ui.pageHeaderBare(g, font, left, headerY, panelW,
                editing() ? "\u270e Modifier l'evenement" : "Creer un evenement",
                editing() ? "\u00ab " + editTitle + " \u00bb" : "a ta position actuelle", backX - 4);
        Ui.headerButton(g, font, backX, headerY + 1, backW, back, Ui.Kind.SECONDARY, mouseX, mouseY);
        // The header sits outside the scrolling band, so this uses hits.add directly; addHit would
        // drop it.
        hits.add(new Hit(backX, headerY + 1, backX + backW, headerY + 15, "back"));

        int barY = height - 30;                           // barre d'actions fixe
        contentTop = y0 + 2;
        // This leaves room for the status line drawn at barY - 11.
        contentBottom = barY - 11 - 4;                    // le contenu defile entre l'en-tete et la barre
        // La souris n'agit sur la liste que dans la zone defilante.
        boolean inBand = mouseY >= contentTop && mouseY < contentBottom;
        // Outside the band the mouse is moved to (-1,-1), so rows scrolled under the header or bar
        // show no hover.
        int mx = inBand ? mouseX : -1, my = inBand ? mouseY : -1;
        int scroll = bar.offset;

        // Contenu defilant : label + zone de saisie par rubrique.
        g.enableScissor(left - 2, contentTop, twoColumns ? colRight + 2 : right + 2, contentBottom);
        // Content starts scroll pixels above contentTop. The scissor hides whatever lies outside
        // the band.
        int y = contentTop - scroll;
        Ui.section(g, font, left + 4, y, colRight - left - 8, "Titre");
        y += 12;
        placeBox(titleBox, y);
        y += 22;

        Ui.section(g, font, left + 4, y, colRight - left - 8, "Description");
        y += 12;
        placeBox(descBox, y);
        y += 24;

        // A la creation : rendez-vous et repetition ; en edition : le lieu.
        y = stepper(g, mx, my, y, "Type", TYPES[typeIndex][0], "type-", "type+", "type");
        if (!editing()) {
            y = stepper(g, mx, my, y, "Rendez-vous", RITUAL_LABELS[ritualIndex], "rit-", "rit+", "rit");
            y = stepper(g, mx, my, y, "Repeter", repeatWeeks <= 1 ? "1 fois" : "chaque semaine x" + repeatWeeks,
                    "rep-w", "rep+w", null);
        } else {
            y = placeRow(g, mx, my, y);
        }

        // Debut : date choisie ou Maintenant ; fige si l'evenement est deja en cours.
        g.drawString(font, "Debut", left + 4, y + 4, Hud.TEXT_GRAY, false);
        // No "schedule" or "now" targets are added here, so a started event's start cannot be
        // changed.
        if (editing() && editActive) {
            Ui.button(g, font, left + LABEL_W, y, colRight - left - LABEL_W, ROW_H,
                    "\u25cf En cours : le debut ne change plus", Ui.Kind.DISABLED, mx, my);
            y += ROW_H + ROW_GAP;
        } else {
            int nowW = font.width("Maintenant") + 12;
            int schX = left + LABEL_W, schW = colRight - nowW - 4 - schX;
            // With a ritual and no date chosen, the label shows the next ritual slot, while
            // startAt is still sent as 0.
            String when = scheduledStart == null
                    ? (ritualIndex == 1 ? "Prochain mercredi 21h00" : ritualIndex == 2 ? "Prochain samedi 21h15" : "Maintenant")
                    : fmt(scheduledStart);
            Ui.button(g, font, schX, y, schW, ROW_H, "\ud83d\udcc5 " + when, Ui.Kind.SECONDARY, mx, my);
            addHit(schX, y, schX + schW, y + ROW_H, "schedule");
            int nowX = colRight - nowW;
            if (scheduledStart == null) Ui.buttonPressed(g, font, nowX, y, nowW, ROW_H, "Maintenant");
            else Ui.button(g, font, nowX, y, nowW, ROW_H, "Maintenant", Ui.Kind.SECONDARY, mx, my);
            addHit(nowX, y, nowX + nowW, y + ROW_H, "now");
            y += ROW_H + ROW_GAP;
        }

        // Duree : en edition d'un rendez-vous, c'est celle du rendez-vous (non reglable).
        if (editing() && editRitual) {
            g.drawString(font, "Duree", left + 4, y + 4, Hud.TEXT_GRAY, false);
            Ui.hint(g, font, left + LABEL_W, y + 4, "celle du rendez-vous");
            y += ROW_H + ROW_GAP;
        } else {
            // Un rendez-vous a sa propre duree, affichee a la place des heures.
            y = stepper(g, mx, my, y, "Duree", ritualIndex > 0
                    ? (ritualIndex == 1 ? "75 min" : "90 min") + " (rendez-vous)" : durationHours + " h",
                    "dur-", "dur+", null);
        }
        // Recompenses : le plafond staff est affiche aux non-admins.
        int rp = StaffCaps.rewardReputationMax(), cp = StaffCaps.rewardCivismeMax();
        y = stepper(g, mx, my, y, "Recompense reputation", "+" + repReward + (rp >= 0 && !StaffCaps.isAdmin() ? " (max " + rp + ")" : ""), "rep-", "rep+", null);
        y = stepper(g, mx, my, y, "Recompense civisme", "+" + civReward + (cp >= 0 && !StaffCaps.isAdmin() ? " (max " + cp + ")" : ""), "civ-", "civ+", null);
        // Cosmétique exclusif : réservé aux admins.
        if (StaffCaps.isAdmin()) {
            y = stepper(g, mx, my, y, "Cosmetique exclusif", cosmeticLabel(), "cos-", "cos+", null);
        }
        // Sur une seule colonne, la photo suit le formulaire dans la liste.
        if (!twoColumns) {
            // In single-column mode the photo belongs to the scrolled content, so y has to include
            // it for the scroll bar's content height.
            y = renderPhoto(g, mx, my, left + 4, y + 4, Math.min(PHOTO_COL_W, colRight - left - 8)) + 4;
        }

        g.disableScissor();

        // Sur deux colonnes, la photo reste fixe a droite.
        if (twoColumns) {
            // In two-column mode the photo is not scrolled and stays at contentTop.
            renderPhoto(g, mx, my, photoX, contentTop, right - photoX);
        }

        // Ascenseur, dessine par-dessus la liste rognee.
        bar.render(g, twoColumns ? colRight + 2 : right - 6, contentTop, contentBottom, y + scroll - contentTop, mouseX, mouseY);

        // Barre d'actions en bas.
        Ui.status(g, font, left, barY - 11, panelW);
        boolean ok = titleBox != null && !titleBox.getValue().trim().isEmpty();
        String create = editing() ? "\u2714 Enregistrer" : "\u2714 Creer l'evenement ici";
        int cw = font.width(create) + 20, cx = right - cw;
        Ui.button(g, font, cx, barY, cw, ROW_H, create, ok ? Ui.Kind.PRIMARY : Ui.Kind.DISABLED, mouseX, mouseY);
        // The action bar is below contentBottom, so the target is added directly. It only exists
        // when a title is present.
        if (ok) hits.add(new Hit(cx, barY, cx + cw, barY + ROW_H, "create"));
        Ui.hint(g, font, left, barY + 4, Ui.ellipsize(font,
                ok ? "[Echap] retour a l'agenda" : "Il faut un titre pour creer l'evenement.", cx - 6 - left));

        super.render(g, mouseX, mouseY, pt);
    }

    /** La ligne "Lieu" (edition seulement) : deux options exclusives.
     *  Garder = l'evenement reste a son emplacement sur la map (defaut) · Ici = on le deplace a notre
     *  position. */
    private int placeRow(GuiGraphics g, int mx, int my, int y) {
        g.drawString(font, "Lieu", left + 4, y + 4, Hud.TEXT_GRAY, false);
        int hereW = font.width("\ud83d\udccd Ici") + 12, keepW = font.width("Garder") + 12;
        int hx = colRight - hereW, kx = hx - 4 - keepW;
        if (moveHere) {
            Ui.button(g, font, kx, y, keepW, ROW_H, "Garder", Ui.Kind.SECONDARY, mx, my);
            Ui.buttonPressed(g, font, hx, y, hereW, ROW_H, "\ud83d\udccd Ici");
        } else {
            Ui.buttonPressed(g, font, kx, y, keepW, ROW_H, "Garder");
            Ui.button(g, font, hx, y, hereW, ROW_H, "\ud83d\udccd Ici", Ui.Kind.SECONDARY, mx, my);
        }
        addHit(kx, y, kx + keepW, y + ROW_H, "keepPlace");
        addHit(hx, y, hx + hereW, y + ROW_H, "moveHere");
        return y + ROW_H + ROW_GAP;
    }

    // Place un champ sous son label ; il n'est visible que s'il tient entierement dans la zone defilante.
    private void placeBox(EditBox box, int y) {
        if (box == null) return;
        box.setY(y);
        // Widgets are drawn by super.render after the scissor is lifted, so a field that sticks
        // out of the scrolling band would paint over the header or action bar. It is therefore
        // hidden unless it fits completely.
        box.visible = y >= contentTop && y + ROW_H <= contentBottom;
    }

    // La zone photo (apercu + bouton de prise de vue) ; renvoie le bas de la zone.
    private int renderPhoto(GuiGraphics g, int mouseX, int mouseY, int x, int y, int w) {
        Ui.section(g, font, x, y, w, "Photo");
        y += 12;
        // 768x432 is 16:9. The height follows the width, capped at 68; for w = 124 that is
        // 124*432/768 = 69, which becomes 68.
        int boxH = Math.min(PHOTO_H, w * 432 / 768);
        Hud.theme().recess(g, x, y, w, boxH);
        if (preview != null) {
            g.blit(preview, x + 1, y + 1, w - 2, boxH - 2, 0.0F, 0.0F, 768, 432, 768, 432);
        } else {
            String none = "Aucune photo";
            g.drawString(font, none, x + w / 2 - font.width(none) / 2, y + boxH / 2 - 4, Hud.TEXT_DARK, false);
        }
        y += boxH + 4;
        String pl = preview != null ? "\ud83d\udcf7 Reprendre" : "\ud83d\udcf7 Prendre une photo";
        Ui.button(g, font, x, y, w, ROW_H, Ui.ellipsize(font, pl, w - 8), Ui.Kind.SECONDARY, mouseX, mouseY);
        addHit(x, y, x + w, y + ROW_H, "photo");
        y += ROW_H + 2;
        // Aide sur plusieurs lignes si besoin (hintWrapped).
        y += Ui.hintWrapped(g, font, x, y, w, "Sans photo : l'item en main sert d'icone.");
        return y;
    }

    /** Ligne style agenda : label | [-] valeur [+]. Si {@code center} est donne, la valeur est
     *  cliquable et les boutons deviennent des fleches. */
    private int stepper(GuiGraphics g, int mouseX, int mouseY, int y, String label, String value, String dec, String inc, String center) {
        g.drawString(font, label, left + 4, y + 4, Hud.TEXT_GRAY, false);
        int bw = 18;
        // The value box is never narrower than 40 px. It shrinks to the shortened text but never
        // grows past the space left after the label.
        int maxBox = Math.max(40, colRight - bw * 2 - (left + 4 + font.width(label) + 10));
        String shown = Ui.ellipsize(font, value, maxBox - 8);
        int box = Math.max(40, Math.min(maxBox, font.width(shown) + 10));
        int incX = colRight - bw, decX = colRight - bw - bw - box;
        Hud.theme().valueBox(g, font, decX + bw, y, incX - decX - bw, ROW_H, shown);
        if (center != null) addHit(decX + bw, y, incX, y + ROW_H, center);
        Ui.button(g, font, decX, y, bw, ROW_H, center != null ? "\u2039" : "-", Ui.Kind.SECONDARY, mouseX, mouseY);
        addHit(decX, y, decX + bw, y + ROW_H, dec);
        Ui.button(g, font, incX, y, bw, ROW_H, center != null ? "\u203a" : "+", Ui.Kind.SECONDARY, mouseX, mouseY);
        addHit(incX, y, incX + bw, y + ROW_H, inc);
        return y + ROW_H + ROW_GAP;
    }

    private void addHit(int x1, int y1, int x2, int y2, String action) {
        // Only targets lying fully inside the scrolling band become clickable. A row that is
        // partly scrolled out is drawn but ignores clicks.
        if (y1 >= contentTop && y2 <= contentBottom) hits.add(new Hit(x1, y1, x2, y2, action));
    }

    /** Sauve le contenu des champs de saisie avant d'ouvrir un autre ecran (choix de la date ou
     *  photo) qui revient ensuite sur celui-ci : sans ca, un titre deja saisi est perdu. */
    private void saveFields() {
        if (titleBox != null) titleVal = titleBox.getValue();
        if (descBox != null) descVal = descBox.getValue();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // The scroll bar takes the click first, so a click on it never reaches a row.
        if (bar.mouseClicked(mx, my, btn)) return true;
        if (btn != 0 && btn != 1) return super.mouseClicked(mx, my, btn);
        for (Hit h : hits) {
            // Bounds are inclusive on both sides. Where two targets share an edge, the one added
            // first wins.
            if (mx < h.x1() || mx > h.x2() || my < h.y1() || my > h.y2()) continue;
            // Clic droit sur la valeur du type : recule dans la liste.
            if (btn == 1) {
                switch (h.action()) {
                    case "type" -> { typeIndex = (typeIndex - 1 + TYPES.length) % TYPES.length; return true; }
                    default -> { }
                }
                continue;
            }
            // The extra slot is "none" (index 0).
            int exclusives = Cosmetics.exclusives().size() + 1;
            switch (h.action()) {
                case "back" -> close();
                case "type+", "type" -> typeIndex = (typeIndex + 1) % TYPES.length;
                case "type-" -> typeIndex = (typeIndex - 1 + TYPES.length) % TYPES.length;
                case "schedule" -> { saveFields();
                    if (minecraft != null)
                        minecraft.setScreen(new SchedulePickerScreen(this, scheduledStart != null ? scheduledStart : 0L, ms -> scheduledStart = ms)); }
                case "now" -> scheduledStart = null;
                // Opening another screen and coming back runs init again, which rebuilds both
                // fields from titleVal and descVal. Saving them first keeps text that has been
                // typed.
                case "photo" -> { saveFields();
                    if (minecraft != null)
                        minecraft.setScreen(new PhotoCaptureScreen(this, png -> {
                            photo = png;
                            preview = EventImages.registerPreview(png);
                        }));
                }
                case "rit+", "rit" -> setRitual((ritualIndex + 1) % RITUALS.length);
                case "rit-" -> setRitual((ritualIndex - 1 + RITUALS.length) % RITUALS.length);
                // Repetition is kept within 1..12 weeks.
                case "rep+w" -> repeatWeeks = Math.min(12, repeatWeeks + 1);
                case "rep-w" -> repeatWeeks = Math.max(1, repeatWeeks - 1);
                case "keepPlace" -> moveHere = false;
                case "moveHere" -> moveHere = true;
                // Step is 1 h up to 12 h, 6 h up to 48 h, then 24 h, within 1..720. Decrease tests
                // with <= and increase with <, so both directions pass through the same values:
                // 11→12→18…48→72 going up, and 72→48→42…12→11 going down.
                case "dur-" -> durationHours = Math.max(1, durationHours - (durationHours <= 12 ? 1 : durationHours <= 48 ? 6 : 24));
                case "dur+" -> durationHours = Math.min(720, durationHours + (durationHours < 12 ? 1 : durationHours < 48 ? 6 : 24));
                case "rep-" -> repReward = Math.max(0, repReward - 5);
                // Steps are 5 between 0 and the cap. A cap that is not a multiple of 5 is reached
                // through the min.
                case "rep+" -> repReward = Math.min(repCap(), repReward + 5);
                case "civ-" -> civReward = Math.max(0, civReward - 5);
                case "civ+" -> civReward = Math.min(civCap(), civReward + 5);
                // Wraps around through "none".
                case "cos-" -> cosmeticIndex = (cosmeticIndex - 1 + exclusives) % exclusives;
                case "cos+" -> cosmeticIndex = (cosmeticIndex + 1) % exclusives;
                case "create" -> doCreate();
                default -> { }
            }
            return true;
        }
        return super.mouseClicked(mx, my, btn);
    }

    @Override public boolean mouseScrolled(double mx, double my, double sx, double sy) { bar.scroll(sy, 12); return true; }
    @Override public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        if (bar.mouseDragged(mx, my, btn)) return true;
        return super.mouseDragged(mx, my, btn, dx, dy);
    }
    @Override public boolean mouseReleased(double mx, double my, int btn) {
        if (bar.mouseReleased(btn)) return true;
        return super.mouseReleased(mx, my, btn);
    }

    /** Choisit le rendez-vous. Un titre vide ou encore celui d'un rendez-vous est remplace par le nom du
     *  nouveau ; la Veillee propose 4 semaines de repetition si rien n'etait choisi. */
    private void setRitual(int index) {
        ritualIndex = index;
        if (titleBox != null) {
            String t = titleBox.getValue().trim();
            // Only an empty title or a preset title is replaced. A title typed by the user is
            // kept.
            boolean preset = t.isEmpty() || t.equals("La Veillee du mercredi") || t.equals("La Foire du samedi");
            if (preset) titleBox.setValue(index == 1 ? "La Veillee du mercredi" : index == 2 ? "La Foire du samedi" : "");
        }
        // The 4-week suggestion only applies when the repetition is still at its default of 1.
        if (index == 1 && repeatWeeks == 1) repeatWeeks = 4;
    }

    private String cosmeticLabel() {
        if (cosmeticIndex <= 0) return "Aucun";
        var list = Cosmetics.exclusives();
        // Assumes cosmeticIndex is still within the current exclusives list.
        return list.get(cosmeticIndex - 1).shortLabel();
    }
    private String cosType() {
        if (cosmeticIndex <= 0) return "";
        return Cosmetics.exclusives().get(cosmeticIndex - 1).type();
    }
    private String cosId() {
        if (cosmeticIndex <= 0) return "";
        return Cosmetics.exclusives().get(cosmeticIndex - 1).id();
    }

    private void doCreate() {
        String t = titleBox.getValue().trim();
        if (t.isEmpty()) return;   // le titre est requis
        // The check runs again at send time, so the rewards sent never exceed the current caps.
        clampRewards();
        UUID id = editing() ? editId : UUID.randomUUID();
        String kind = TYPES[typeIndex][0], icon = TYPES[typeIndex][1];
        // Debut : la date choisie si on en a une, sinon 0 ; en edition d'un evenement pas encore commence
        // et remis a "Maintenant", l'heure actuelle.
        long startAt = scheduledStart != null ? scheduledStart : 0;
        // An edit of a not-yet-started event set back to "Maintenant" sends the current time
        // instead of 0. An event in progress still sends 0, since its start is locked.
        if (editing() && !editActive && scheduledStart == null) startAt = System.currentTimeMillis();
        // "Repeter" : serie sur autant de semaines (1 = unique), seulement a la creation.
        int weeks = editing() ? 1 : repeatWeeks;
        // In edit mode, the ritual is sent empty and the repetition is sent as 1 week.
        PacketDistributor.sendToServer(new CreateEventPacket(
                id, t, descBox.getValue().trim(), kind, icon, startAt, durationHours, repReward, civReward,
                cosType(), cosId(), editing() ? "" : RITUALS[ritualIndex], weeks, editing(), moveHere));
        // Photo en meme temps que l'evenement : la PNG prise est televersee avec sa creation.
        if (photo != null && photo.length > 0) {
            // The photo travels under the same id as the event: either the new random one or
            // editId.
            PacketDistributor.sendToServer(
                    new UploadEventPhotoPacket(id, photo));
            // Caches the image locally, so the creator sees it without a round trip.
            EventImages.receive(id, photo);   // deja visible chez celui qui la prend
        }
        close();
    }

    private static String fmt(long ms) {
        // Uses the system time zone. The format has no year.
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd/MM HH:mm"));
    }

    /** Retour a l'agenda (EventsScreen). */
    private void close() { if (minecraft != null) minecraft.setScreen(new EventsScreen()); }

    @Override
    public boolean keyPressed(int k, int sc, int mod) {
        // 256 is GLFW's escape key code. Escape closes to the agenda, not to the previous screen.
        if (k == 256) {   // Echap : d'abord retire le focus d'un champ de saisie, puis ferme l'ecran
            if ((titleBox != null && titleBox.isFocused()) || (descBox != null && descBox.isFocused())) {
                clearFocus();
                return true;
            }
            close();
            return true;
        }
        return super.keyPressed(k, sc, mod);
    }
}
