package com.solvinix.client.chat;

import com.solvinix.client.AfkClient;
import com.solvinix.client.BadgeIcons;
import com.solvinix.client.ClientRankData;
import com.solvinix.client.Hud;
import com.solvinix.client.ProfileWallpapers;
import com.solvinix.client.RankIcons;
import com.solvinix.client.Ui;
import com.solvinix.client.persona.PersonaClient;
import com.solvinix.data.CardBackgrounds;
import com.solvinix.data.Reputation;
import com.solvinix.data.StaffRank;
import com.solvinix.data.Titles;
import com.solvinix.data.VipTier;
import com.solvinix.network.PlayerCardPacket;
import com.solvinix.social.ChatFormat;
import com.solvinix.social.RankGlyphs;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/**
 * Dessin de la carte joueur : tout passe par un {@link PlayerCardPacket}.
 *
 * <p>Le badge (couleur du nom) est derive ici de la stature, du grade et de
 * la phase.
 */
public final class PlayerCardRenderer {
    public static final int NEWCOMER_COLOR = 0x7FE0A0;
    public static final int DEFAULT_ACCENT = 0xFF4A9EFF;

    private PlayerCardRenderer() {}

    /** Puce colorisee (staff, VIP, grade, nouveau). */
    public record Chip(@Nullable RankGlyphs.Icon icon, String label, int color) {}

    /** Badge derive de la carte (staff, VIP, grade, phase). */
    public static ChatFormat.Badge badge(PlayerCardPacket c) {
        return ChatFormat.badge(StaffRank.fromOrdinal(c.staffOrdinal()),
                VipTier.fromOrdinal(c.vipOrdinal()), c.gradeName(), c.gradeColor(), c.phase());
    }

    /** Nom colorise comme dans le chat (degrade joueur si dispo, sinon couleur de badge). */
    public static Component name(PlayerCardPacket c) {
        int[] anim = c.nameColors().length > 0 ? c.nameColors() : null;
        return ChatFormat.name(c.name(), anim, ChatFormat.nameColor(badge(c)), Style.EMPTY);
    }

    /** Puces rang-monde : staff, VIP puis grade (phase dans le libelle si {@code inline}). Les novices ont la leur en plus. */
    public static List<Chip> chips(PlayerCardPacket c, boolean inline) {
        List<Chip> out = new ArrayList<>();
        StaffRank s = StaffRank.fromOrdinal(c.staffOrdinal());
        VipTier v = VipTier.fromOrdinal(c.vipOrdinal());
        if (s != StaffRank.NONE)
            out.add(new Chip(RankGlyphs.staff(s), s.getDisplayName(), s.getColor()));
        if (v != VipTier.NONE)
            out.add(new Chip(RankGlyphs.vip(v), v.getDisplayName(), v.getColor()));
        out.add(new Chip(RankGlyphs.phase(c.phase()),
                c.gradeName() + (inline ? " · Phase " + c.phase() : ""), c.gradeColor()));
        if (ClientRankData.isPlayerNewcomer(c.uuid()))
            out.add(new Chip(null, "✦ Nouveau", NEWCOMER_COLOR));
        return out;
    }

    public static int chipWidth(Font font, Chip chip) {
        // 4 px padding on each side, plus 11 px (9 px icon and 2 px gap) when there is an icon. A
        // 40 px label with an icon gives 59.
        return font.width(chip.label()) + 8 + (chip.icon() != null ? 11 : 0);
    }

    /** Puce colorisee (fond sombre + contour aux coins abattus) ; renvoie sa largeur. */
    public static int chip(GuiGraphics g, Font font, int x, int y, Chip chip) {
        int w = chipWidth(font, chip);
        // Alpha is forced opaque whatever high byte the chip colour carries.
        int c = 0xFF000000 | (chip.color() & 0xFFFFFF);
        int fill = Hud.darken(c, 0.72f);
        int border = Hud.darken(c, 0.35f);
        // The two overlapping border rectangles, each one pixel short on one axis, leave the four
        // corner pixels empty, which gives the clipped-corner outline.
        g.fill(x + 1, y, x + w - 1, y + 11, border);
        g.fill(x, y + 1, x + w, y + 10, border);
        g.fill(x + 1, y + 1, x + w - 1, y + 10, fill);
        int tx = x + 4;
        if (chip.icon() != null) {
            RankIcons.draw(g, chip.icon(), chip.color(), x + 2, y + 1, 9);
            tx = x + 2 + 11;
        }
        g.drawString(font, chip.label(), tx, y + 2, Hud.lighten(c, 0.35f), false);
        return w;
    }

    /**
     * Ligne de reputation (icone, nom du palier, total) ; renvoie la couleur de
     * palier pour teinter une barre de progression.
     */
    public static int reputationLine(GuiGraphics g, Font font, int rep, int x, int y, int w,
                                     String none) {
        Reputation.Tier tier = Reputation.tier(rep);
        RankIcons.draw(g, RankGlyphs.reputation(rep), x, y - 1, 9);
        String rv = rep + " rep";
        // Space left for the tier name after the 11 px icon, the value text and a 4 px gap.
        int room = w - 11 - font.width(rv) - 4;
        if (tier != null)
            g.drawString(font, Ui.ellipsize(font, tier.name(), room), x + 11, y, tier.color(), true);
        else
            g.drawString(font, Ui.ellipsize(font, none, room), x + 11, y, Hud.TEXT_DARK, false);
        g.drawString(font, rv, x + w - font.width(rv), y, Hud.TEXT_GRAY, false);
        return tier != null ? tier.color() : 0xFF6E7787;
    }

    public static String status(PlayerCardPacket c) {
        if (c.online()) return AfkClient.isAfk(c.uuid()) ? "En ligne (AFK)" : "En ligne";
        if (c.lastSeen() <= 0) return "Hors ligne";
        // A lastSeen in the future is clamped to 0 minutes, and Math.max(1, min) then shows "1
        // min" rather than "0 min". 1440 is minutes per day, so 90 minutes reads "1 h" and 3000
        // reads "2 j".
        long min = Math.max(0, (System.currentTimeMillis() - c.lastSeen()) / 60000L);
        if (min < 60) return "Vu il y a " + Math.max(1, min) + " min";
        if (min < 1440) return "Vu il y a " + (min / 60) + " h";
        return "Vu il y a " + (min / 1440) + " j";
    }

    /** Progression (0..1) vers le prochain palier de reputation, pour la barre. */
    public static float repProgress(int rep) {
        List<Reputation.Tier> tiers = Reputation.tiers();
        int lo = 0;
        for (Reputation.Tier t : tiers) {
            if (rep < t.minRep())
                return Math.max(0f, Math.min(1f, (float) (rep - lo) / Math.max(1, t.minRep() - lo)));
            lo = t.minRep();
        }
        return 1f;
    }

    /** Prochain palier de reputation, ou {@code null} au niveau max. */
    public static Reputation.Tier nextTier(int rep) {
        for (Reputation.Tier t : Reputation.tiers()) if (rep < t.minRep()) return t;
        return null;
    }

    /** Couleur d'accent configuree, sinon l'accent par defaut. */
    public static int accent(PlayerCardPacket c) {
        int ac = CardBackgrounds.accent(c.cardAccent());
        // A negative value from CardBackgrounds.accent means no accent is configured.
        return ac >= 0 ? 0xFF000000 | ac : DEFAULT_ACCENT;
    }

    /**
     * Fond, cadre et accent personnalises de la carte, dessines autour du
     * bandeau et de la bande d'action. Renvoie {@code true} si un fond
     * personnalise a ete dessine.
     */
    public static boolean drawLook(GuiGraphics g, PlayerCardPacket c, int main,
                                   int x, int y, int w, int h, int headerH, int footerH) {
        int ac = CardBackgrounds.accent(c.cardAccent());
        // The wallpaper is drawn only when the background, frame or accent differs from the
        // defaults. Otherwise this returns false without drawing.
        boolean custom = !"none".equals(c.cardBg()) || !"acier".equals(c.cardFrame()) || ac >= 0;
        return custom && ProfileWallpapers.drawCard(g, c.cardBg(), c.cardFrame(), ac >= 0 ? 0xFF000000 | ac : main,
                x, y, w, h, headerH, footerH, true);
    }

    /** Titre d'une colonne + filet ; renvoie l'ordonnee du contenu. */
    public static int section(GuiGraphics g, Font font, int x, int y, int w, String label, int accent) {
        g.drawString(font, label, x, y, Hud.lighten(accent, 0.35f), false);
        int lx = x + font.width(label) + 6;
        // The rule is skipped when the label already fills the column.
        if (lx < x + w) g.fill(lx, y + 4, x + w, y + 5, Hud.STEEL_DARK);
        return y + 12;
    }

    /** Ligne d'etat : pastille, statut, puis temps de jeu, likes et votes (tronques au besoin). */
    public static void statusRow(GuiGraphics g, Font font, PlayerCardPacket c, int x, int y, int maxX,
                                 boolean bright) {
        g.drawString(font, "●", x, y, c.online() ? 0xFF6FE36F : 0xFF6E7787, bright);
        int sx = x + 8;
        String st = status(c);
        g.drawString(font, st, sx, y, Hud.TEXT_GRAY, bright);
        sx += font.width(st);
        String likes = "♥ " + c.likes();
        String votes = "  ·  " + c.votes() + " votes";
        String play = "  ·  " + (c.playMinutes() / 60) + " h de jeu  ·  ";
        // Si la ligne deborde, on abrege le temps de jeu puis on lache les
        // votes, pour que les likes restent lisibles sur la meme ligne.
        if (sx + font.width(play + likes + votes) > maxX) play = "  ·  " + (c.playMinutes() / 60) + " h  ·  ";
        if (sx + font.width(play + likes + votes) > maxX) votes = "";
        int dim = bright ? Hud.TEXT_GRAY : Hud.TEXT_DARK;
        g.drawString(font, play, sx, y, dim, bright);
        sx += font.width(play);
        g.drawString(font, likes, sx, y, 0xFFFF7A9A, bright);
        sx += font.width(likes);
        if (!votes.isEmpty()) g.drawString(font, votes, sx, y, dim, bright);
    }

    /** Largeur minimale utile de la ligne d'etat (libelle minimal), pour le layout. */
    private static int statusRowMinWidth(Font font, PlayerCardPacket c) {
        // This matches the shortest form statusRow can fall back to (abbreviated play time, no
        // votes), so the layout always reserves room for the likes.
        return 8 + font.width(status(c)) + font.width("  ·  " + (c.playMinutes() / 60) + " h" + "  ·  ♥ " + c.likes());
    }

    /**
     * Grade + barre de progression dans la liste des grades (graduations tous
     * les 10 %) ; renvoie l'ordonnee sous la barre. Tronque le nom du grade si
     * la colonne est trop etroite.
     */
    public static int gradeProgress(GuiGraphics g, Font font, PlayerCardPacket c, int x, int y, int w) {
        // gradeIndex is zero-based and shown one-based. The denominator is at least 1, so a zero
        // count never prints "/0".
        String gi = "  " + (c.gradeIndex() + 1) + "/" + Math.max(1, c.gradeCount());
        int gx = x;
        // Le libelle « Grade » ne s'affiche que s'il tient a cote de l'icone,
        // du nom et de son rang.
        if (font.width("Grade ") + 11 + font.width(c.gradeName()) + font.width(gi) <= w) {
            g.drawString(font, "Grade ", x, y, Hud.TEXT_GRAY, false);
            gx += font.width("Grade ");
        }
        RankIcons.drawPhase(g, c.phase(), gx, y - 1, 9);
        gx += 11;
        String gn = Ui.ellipsize(font, c.gradeName(), x + w - gx - font.width(gi));
        g.drawString(font, gn, gx, y, 0xFF000000 | c.gradeColor(), false);
        g.drawString(font, gi, gx + font.width(gn), y, Hud.TEXT_DARK, false);
        y += 10;
        g.fill(x, y, x + w, y + 5, Hud.BAR_BG);
        // Filled width is proportional to the one-based index. For w = 100, index 2 of 5, that is
        // 60 px. A zero count leaves the bar empty instead of dividing by zero.
        int fw = c.gradeCount() > 0 ? (w * (c.gradeIndex() + 1)) / c.gradeCount() : 0;
        g.fill(x, y, x + fw, y + 5, 0xFF000000 | c.gradeColor());
        g.fill(x, y, x + fw, y + 2, Hud.lighten(0xFF000000 | c.gradeColor(), 0.35f));
        // Nine semi-transparent ticks mark each tenth; the ends need none.
        for (int i = 1; i < 10; i++) {
            int tx = x + (w * i) / 10;
            g.fill(tx, y, tx + 1, y + 5, 0x80000000);
        }
        return y + 8;
    }

    /**
     * Reputation en jauge (couleur du palier courant) vers le prochain palier ;
     * renvoie l'ordonnee sous la barre. Au sommet des paliers, la barre est pleine.
     */
    public static int reputationGauge(GuiGraphics g, Font font, int rep, int x, int y, int w, String none) {
        int rc = reputationLine(g, font, rep, x, y, w, none);
        y += 10;
        g.fill(x, y, x + w, y + 4, Hud.BAR_BG);
        g.fill(x, y, x + (int) (w * repProgress(rep)), y + 4, 0xFF000000 | rc);
        return y + 7;
    }

    /** Tuile de badge (icone + compteur). */
    public static void badgeTile(GuiGraphics g, Font font, String id, int count,
                                 int bx, int by, boolean hov, int accent) {
        g.fill(bx, by, bx + 22, by + 22, hov ? Hud.PANEL_HI : Hud.PANEL);
        Hud.frame(g, bx, by, bx + 22, by + 22, hov ? accent : Hud.PANEL_HI);
        BadgeIcons.drawWithCount(g, font, id, bx + 3, by + 3, 16, count);
    }

    /** Format de la date de mariage affichee sur la carte. */
    private static final DateTimeFormatter MARRIED =
            DateTimeFormatter.ofPattern("dd/MM/yyyy").withZone(ZoneId.systemDefault());

    public static String marriedLabel(PlayerCardPacket c) {
        // Empty when there is no spouse. The body checks spouse itself before drawing.
        return c.spouse().isEmpty() ? "" : "♥ Marie(e) a " + c.spouse();
    }

    public static String marriedSince(PlayerCardPacket c) {
        // marriedAt is epoch milliseconds, formatted in the system time zone.
        return "depuis le " + MARRIED.format(Instant.ofEpochMilli(c.marriedAt()));
    }

    // --- Geometrie partagee ---

    public static final int MIN_W = 244;
    public static final int MAX_W = 284;
    private static final int HEAD_H = 48;
    private static final int FOOT_H = 18;
    private static final int PAD = 10;
    private static final int BADGE_PITCH = 24;

    /**
     * Layout memoise de la carte courante : {@code width()}, {@code height()} et
     * le rendu demandent les memes mesures de texte, calculees une seule fois.
     * Recalcule si la carte ou la fiche change, ou au bout d'une seconde.
     */
    private static final class Layout {
        PlayerCardPacket card;
        /** Fiche persona au moment du calcul, comparee par identite. */
        Object sheet;
        long at;
        int w;
        int h;
        List<Chip> chips = List.of();
        @Nullable Titles.TitleDef title;
    }

    /**
     * There is a single shared instance, so only the last card measured is memoised. Alternating
     * between two cards recomputes every call.
     */
    private static final Layout LAYOUT = new Layout();

    /** Fiche persona du joueur si chargee et renseignee, sinon {@code null}. */
    @Nullable
    private static PersonaClient.Sheet sheet(PlayerCardPacket c) {
        PersonaClient.Sheet s = PersonaClient.get(c.uuid());
        return s != null && !s.cardRp.isEmpty() ? s : null;
    }

    private static final Component FOOTER = Component.literal("Clic")
            .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(Hud.TEXT_GRAY & 0xFFFFFF)))
            .append(Component.literal(" : MP   ").withStyle(Style.EMPTY.withColor(TextColor.fromRgb(Hud.TEXT_DARK & 0xFFFFFF))))
            .append(Component.literal("Clic droit").withStyle(Style.EMPTY.withColor(TextColor.fromRgb(Hud.TEXT_GRAY & 0xFFFFFF))))
            .append(Component.literal(" : ❤ TPA profil").withStyle(Style.EMPTY.withColor(TextColor.fromRgb(Hud.TEXT_DARK & 0xFFFFFF))));

    private static int chipsWidth(Font font, List<Chip> chips) {
        int w = 0;
        for (Chip ch : chips) w += chipWidth(font, ch) + 3;
        return Math.max(0, w - 3);
    }

    private static Layout layout(Font font, PlayerCardPacket c) {
        Layout l = LAYOUT;
        PersonaClient.Sheet ps = sheet(c);
        long now = System.currentTimeMillis();
        // The card and sheet are compared by identity, so a fresh packet for the same player
        // forces a recompute. The one-second cap keeps time-dependent status text from going stale
        // in the measured width.
        if (l.card == c && l.sheet == ps && now - l.at < 1000L) return l;
        l.card = c;
        l.sheet = ps;
        l.at = now;
        l.title = Titles.byId(c.titleId());
        // Largeur adaptee au contenu : nom, ligne d'etat, puces, pied et blocs
        // optionnels, bornee entre MIN_W et MAX_W.
        int need = 50 + font.width(name(c)) + 8;
        need = Math.max(need, 50 + statusRowMinWidth(font, c) + 8);
        // Phase incluse dans la puce de grade si la rangee tient ; sinon on
        // retombe sur les puces sans phase.
        List<Chip> chips = chips(c, true);
        // The phase-free chips are used only when the inline row would exceed MAX_W. They are not
        // used just because they would narrow the card.
        if (50 + chipsWidth(font, chips) + 6 > MAX_W) chips = chips(c, false);
        l.chips = chips;
        need = Math.max(need, 50 + chipsWidth(font, chips) + 6);
        need = Math.max(need, 20 + font.width(FOOTER));
        if (l.title != null)
            need = Math.max(need, 20 + font.width("Titre  «" + l.title.displayName() + "»"));
        if (ps != null)
            need = Math.max(need, 20 + font.width("Fiche  ") + font.width(ps.cardRp) + font.width(ps.cardMetier));
        if (!c.spouse().isEmpty())
            need = Math.max(need, 20 + font.width(marriedLabel(c)));
        l.w = Math.max(MIN_W, Math.min(MAX_W, need));
        // Corps : 2 colonnes, puis les blocs optionnels (titre, fiche persona,
        // mariage, badges) chacun sur une ligne propre.
        int h = 82;
        if (l.title != null) h += 12;
        if (ps != null) h += 12;
        if (!c.spouse().isEmpty()) h += 12;
        if (!c.badgeIds().isEmpty()) h += BADGE_PITCH + 1;
        l.h = h + 2 + FOOT_H;
        return l;
    }

    public static int width(Font font, PlayerCardPacket c) {
        return layout(font, c).w;
    }

    public static int height(Font font, PlayerCardPacket c) {
        return layout(font, c).h;
    }

    /** Oublie le layout : la prochaine carte repartira propre. */
    static void clearLayout() {
        // Clearing the card and sheet guarantees the next layout call recomputes whatever the
        // timestamp says.
        LAYOUT.card = null;
        LAYOUT.sheet = null;
    }

    public static void render(GuiGraphics g, Font font, PlayerCardPacket c, int mx, int my, int screenW, int screenH) {
        Layout l = layout(font, c);
        int w = l.w;
        int h = l.h;
        // The card opens to the right of the cursor and flips to the left if it would overflow.
        // Vertical clamps run bottom then top, so the top limit wins on short screens.
        int x = mx + 12;
        int y = my - 12;
        if (x + w > screenW - 4) x = Math.max(4, mx - 16 - w);
        if (y + h > screenH - 16) y = screenH - 16 - h;
        if (y < 4) y = 4;
        g.pose().pushPose();
        // Lifted to z 400 so the card draws above other GUI content. The matching popPose comes at
        // the end.
        g.pose().translate(0.0F, 0.0F, 400.0F);

        int main = 0xFF000000 | badge(c).color();
        int accent = accent(c);
        // Plaque sombre + cadre acier + filet de la couleur du badge.
        g.fill(x, y, x + w, y + h, Hud.PLATE_DARK);
        Hud.frame(g, x, y, x + w, y + h, Hud.STEEL_DARK);
        g.fill(x, y, x + w, y + 2, main);
        // Fond personnalise eventuel, dessine autour du bandeau et de la bande d'action.
        boolean wall = drawLook(g, c, main, x, y, w, h, HEAD_H, FOOT_H);

        renderHeader(g, font, c, l, x, y, w, main, wall);

        // --- corps : 2 colonnes (progression + reputation), puis les blocs
        //     optionnels (titre, fiche persona, mariage, badges), un par ligne ---
        renderBody(g, font, c, l, x, y + HEAD_H + 4, w, accent);

        // --- pied : filet (sans fond personnalise) + aide des clics ---
        int fy = y + h - FOOT_H;
        if (!wall) {
            g.fill(x + 6, fy - 1, x + w - 6, fy, Hud.STEEL_DARK);
        }
        g.drawString(font, FOOTER, x + w / 2 - font.width(FOOTER) / 2, fy + 4, 0xFFFFFFFF, false);
        g.pose().popPose();
    }

    private static void renderHeader(GuiGraphics g, Font font, PlayerCardPacket c, Layout l,
                                     int x, int y, int w, int main, boolean wall) {
        // --- bandeau : tete + nom + ligne d'etat + puces ---
        // Fond de l'avatar teinte d'apres la couleur du badge.
        g.fill(x + 9, y + 9, x + HEAD_H - 5, y + HEAD_H - 5, Hud.darken(main, 0.30f));
        // The 32 px face sits at PAD, 1 px inside the 34 px tinted square.
        ChatStyle.drawFace(g, c.uuid(), x + PAD, y + PAD, 32, 1.0f);
        int nx = x + 50;
        g.drawString(font, name(c), nx, y + 11, -1, true);
        statusRow(g, font, c, nx, y + 22, x + w - 6, wall);
        int cx = nx;
        for (Chip ch : l.chips) {
            // Chips are drawn in order until the first one that would overflow. Chips after it are
            // not tried.
            if (cx + chipWidth(font, ch) > x + w - 6) break;
            cx += chip(g, font, cx, y + 32, ch) + 3;
        }
    }

    private static void renderBody(GuiGraphics g, Font font, PlayerCardPacket c, Layout l,
                                   int x, int y, int w, int accent) {
        int lx = x + PAD;
        int inner = w - 2 * PAD;
        // Two equal columns with a 10 px gutter. For w = 244: inner = 224, cw = 107, and the right
        // column starts 117 px after lx.
        int cw = (inner - 10) / 2;
        int rx = lx + cw + 10;
        // Colonne gauche : progression ; colonne droite : reputation.
        int yy = section(g, font, lx, y, cw, "PROGRESSION", accent);
        gradeProgress(g, font, c, lx, yy, cw);
        section(g, font, rx, y, cw, "REPUTATION", accent);
        reputationGauge(g, font, c.reputation(), rx, yy, cw, "Sans palier");
        // Optional rows start 30 px below the body top whatever the columns drew.
        yy = y + 30;
        int label = Hud.lighten(accent, 0.35f);
        if (l.title != null) {
            g.drawString(font, "Titre  ", lx, yy, label, false);
            int tx = lx + font.width("Titre  ");
            g.drawString(font, Ui.ellipsize(font, "«" + l.title.displayName() + "»", lx + inner - tx),
                    tx, yy, 0xFF000000 | l.title.color(), false);
            yy += 12;
        }
        // The sheet is looked up again at render time. It is non-null only when cardRp is
        // non-empty.
        PersonaClient.Sheet sh = sheet(c);
        if (sh != null) {
            g.drawString(font, "Fiche  ", lx, yy, label, false);
            int tx = lx + font.width("Fiche  ");
            g.drawString(font, sh.cardRp, tx, yy, sh.cardRpColor, false);
            if (!sh.cardMetier.isEmpty())
                g.drawString(font, sh.cardMetier, tx + font.width(sh.cardRp), yy, sh.cardMetierColor, false);
            yy += 12;
        }
        if (!c.spouse().isEmpty()) {
            String m = Ui.ellipsize(font, marriedLabel(c), inner);
            g.drawString(font, m, lx, yy, 0xFFFF7A9A, false);
            String since = "  " + marriedSince(c);
            // The date is appended only if it fits after the possibly shortened label.
            if (font.width(m) + font.width(since) <= inner)
                g.drawString(font, since, lx + font.width(m), yy, Hud.TEXT_DARK, false);
            yy += 12;
        }
        if (!c.badgeIds().isEmpty()) {
            // badgeCounts is read with the same index as badgeIds, so it must hold at least as
            // many entries.
            int total = c.badgeIds().size();
            // This works out to (inner + 2) / 24: the last tile needs no trailing 2 px gap. For
            // inner = 224 that gives 9 tiles. If more badges exist, slots are recomputed to leave
            // room for the "+N" text, e.g. (226 - 12 - 4) / 24 = 8 when "+12" measures 12 px.
            int n = Math.min(total, Math.max(1, (inner + BADGE_PITCH - BADGE_PITCH + 2) / BADGE_PITCH));
            if (n < total)
                n = Math.max(1, (inner + 2 - font.width("+" + total) - 4) / BADGE_PITCH);
            for (int i = 0; i < n; i++)
                badgeTile(g, font, c.badgeIds().get(i), c.badgeCounts().get(i),
                        lx + i * BADGE_PITCH, yy, false, accent);
            if (n < total)
                g.drawString(font, "+" + (total - n), lx + n * BADGE_PITCH + 2, yy + 7, Hud.TEXT_GRAY, false);
        }
    }
}
