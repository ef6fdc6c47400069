package com.solvinix.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.solvinix.chapter.ChapterBadges;
import com.solvinix.client.chapter.ChapterClient;
import com.solvinix.data.EventBadges;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Rendu des badges depuis l'atlas {@code badges.png}. Un badge hors atlas prend l'item de son
 * évènement, sinon la case « inconnu » ({@link #SLOT_UNKNOWN}).
 */
public final class BadgeIcons {

    private BadgeIcons() {}

    private static final ResourceLocation ATLAS =
            ResourceLocation.fromNamespaceAndPath("ranks", "textures/gui/badges.png");

    private static final int ATLAS_W = 256;
    private static final int PAGE_H = 576;       // bandes 32, 24 et 16 px, chacune claire puis verrouillée
    private static final int PAGES = 3;
    private static final int ATLAS_H = 1728;     // PAGES × PAGE_H
    private static final int COLS = 8;
    private static final int PAGE_SLOTS = 32;    // 4 rangées de COLS cases

    /** Côté natif (px source de l'atlas) choisi selon la taille du carré à dessiner. */
    private static int nativeSize(int size) {
        // Sizes 24 to 31 read the 24 px band and scale it up. Anything under 24 reads the 16 px
        // band.
        return size >= 32 ? 32 : (size >= 24 ? 24 : 16);
    }

    /** Position verticale, dans une page, de la bande de côté {@code n} (claire ou verrouillée). */
    private static int bandY(int n, boolean locked) {
        // Each band is 4 rows of n px: 32 light 0..127, locked 128..255; 24 light 256..351, locked
        // 352..447; 16 light 448..511, locked 512..575, ending at PAGE_H.
        switch (n) {
            case 24:  return locked ? 352 : 256;
            case 32:  return locked ? 128 : 0;
            default:  return locked ? 512 : 448;
        }
    }

    /**
     * These two values must stay equal to the positions of "_unknown" and "_secret" in ORDER.
     */
    private static final int SLOT_UNKNOWN = 27;
    private static final int SLOT_SECRET = 28;

    /** Ordre des cases dans l'atlas. */
    private static final List<String> ORDER = List.of(
            "chasseur", "briseur_de_titan", "demolisseur", "regicide",
            "briseur_de_phylactere", "eteigneur", "tueur_de_wyrm", "bucheron_sacre",
            "chasseur_de_kraken", "explorateur", "pilote", "rempart",
            "purificateur", "escorteur", "survivant", "rassembleur",
            "noctambule", "as_du_rallye", "finisseur", "intouchable",
            "eclair", "mur_infranchissable", "meute", "ange_gardien",
            "flair", "fete", "nuit_blanche", "_unknown",
            "_secret", "comite_accueil", "comite_accueil_argent", "comite_accueil_or",
            "juge_de_paix", "juge_de_paix_argent", "juge_de_paix_or", "juge_de_paix_diamant",
            "juge_de_paix_legendaire", "premiere_faille", "legion", "solitaire",
            "sans_faute", "oreille_absolue", "aiguilleur", "explorateur_faille",
            "explorateur_faille_ii", "explorateur_faille_iii", "eclaireur_pierre", "conquerant_pierre",
            "maitre_pierre", "eclaireur_automates", "conquerant_automates", "maitre_automates",
            "eclaireur_ruche", "conquerant_ruche", "maitre_ruche", "eclaireur_morts",
            "conquerant_morts", "maitre_morts", "eclaireur_demons", "conquerant_demons",
            "maitre_demons", "eclaireur_givre", "conquerant_givre", "maitre_givre",
            "eclaireur_foret", "conquerant_foret", "maitre_foret", "eclaireur_abysses",
            "conquerant_abysses", "maitre_abysses", "nez_fin", "choeur_royal",
            "funambule_cire", "archiviste", "pas_de_velours", "sonneur_requiem",
            "plombier", "contremaitre", "perceur_de_coffres", "maitre_des_reflets",
            "memoire_ardente", "liberateur", "porteur_de_flamme", "maitre_glacier",
            "pas_du_trappeur", "cercle_parfait", "sans_epine", "grimpeur_sylve",
            "cartographe_etoiles", "voyageur_du_vide", "attrape_etoiles", "lien_indefectible",
            "lien_indefectible_argent", "lien_indefectible_or");

    /**
     * Dessine une case. Non acquise → version verrouillée de la même case, sauf badge secret :
     * on montre alors la case « secret » plutôt que son image.
     */
    public static void draw(GuiGraphics g, String id, int x, int y, int size, boolean earned) {
        // A custom drawer comes first. If it returns false, the atlas or item path still runs.
        CustomDrawer custom = id == null ? null : CUSTOM.get(id);
        if (custom != null && custom.draw(g, id, x, y, size, earned)) return;
        int slot = ORDER.indexOf(id);
        // An unearned secret badge always shows the secret slot, even when it has its own slot in
        // the atlas.
        if (!earned && EventBadges.get(id).secret()) slot = SLOT_SECRET;
        if (slot < 0) {
            // Hors atlas : l'item de l'évènement, sinon la case « inconnu ».
            ItemStack icon = fallbackItem(id);
            if (!icon.isEmpty()) { drawItem(g, icon, x, y, size, earned); return; }
            slot = SLOT_UNKNOWN;
        }
        int n = nativeSize(size);
        // Example: slot 37 at size 24 gives page 1 and cell 5, so u = 5×24 = 120 and v = 576 + 256
        // + 0 = 832 (928 when locked).
        int page = slot / PAGE_SLOTS, cell = slot % PAGE_SLOTS;
        float u = (cell % COLS) * n;
        float v = page * PAGE_H + bandY(n, !earned) + (cell / COLS) * n;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Only the n×n source region is read, and it is stretched to size×size. ATLAS_W and
        // ATLAS_H must match the texture's real pixel size or the UVs drift.
        g.blit(ATLAS, x, y, size, size, u, v, n, n, ATLAS_W, ATLAS_H);
        RenderSystem.disableBlend();
    }

    /**
     * Dessin propre à un badge. {@code true} = la case est servie ; {@code false} = retour au
     * rendu ordinaire.
     */
    @FunctionalInterface
    public interface CustomDrawer {
        boolean draw(GuiGraphics g, String id, int x, int y, int size, boolean earned);
    }

    private static final Map<String, CustomDrawer> CUSTOM = new HashMap<>();

    public static void registerCustom(String id, CustomDrawer drawer) {
        // A null id or drawer is ignored. Registering the same id again replaces the earlier
        // drawer.
        if (id != null && drawer != null) CUSTOM.put(id, drawer);
    }

    private static final Map<String, ItemStack> ITEM_ICONS = new HashMap<>();

    /** Plafond du cache d'icônes d'item. */
    private static final int MAX_ITEM_ICONS = 256;

    private static ItemStack fallbackItem(String id) {
        if (id == null || !EventBadges.isKnown(id)) return ItemStack.EMPTY;
        ItemStack cached = ITEM_ICONS.get(id);
        if (cached != null) return cached;
        ItemStack stack = ItemStack.EMPTY;
        ResourceLocation rl = ResourceLocation.tryParse(EventBadges.get(id).icon());
        if (rl != null) {
            // An unparsable, unregistered or air id leaves an empty stack, and draw then falls
            // back to the unknown slot.
            Item item = BuiltInRegistries.ITEM.getOptional(rl).orElse(Items.AIR);
            if (item != Items.AIR) stack = new ItemStack(item);
        }
        // Empty results are cached too, so failed lookups are not repeated. Once 256 ids are
        // stored, new ids are resolved on every call but not kept.
        if (ITEM_ICONS.size() < MAX_ITEM_ICONS) ITEM_ICONS.put(id, stack);
        return stack;
    }

    /** Dessine l'item à {@code size} px, assombri s'il n'est pas acquis. */
    private static void drawItem(GuiGraphics g, ItemStack stack, int x, int y, int size, boolean earned) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        // Items render at 16 px, so size 24 scales by 1.5.
        g.pose().scale(size / 16f, size / 16f, 1f);
        // Shader color is global state. It must be reset after the item, or every later draw stays
        // darkened.
        if (!earned) RenderSystem.setShaderColor(0.32f, 0.33f, 0.36f, 1f);
        g.renderItem(stack, 0, 0);
        // The flush draws the batched item while the darkening color is still set.
        g.flush();
        if (!earned) RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        g.pose().popPose();
    }

    // Chaînes de compte mises en cache, indexées par le compte.
    private static final String[] COUNT_SHORT = new String[1000]; // "n" (petites cases)
    private static final String[] COUNT_LONG = new String[1000];  // "×n"

    public static void drawCount(GuiGraphics g, Font font, int x, int y, int size, int n) {
        // A count of 0 or 1 draws no label.
        if (n <= 1) return;
        boolean small = size < 24; // petites cases : compte sans « × »
        String s;
        if (n > 999) s = small ? "999+" : "×999+";
        else if (small) s = COUNT_SHORT[n] != null ? COUNT_SHORT[n] : (COUNT_SHORT[n] = Integer.toString(n));
        else s = COUNT_LONG[n] != null ? COUNT_LONG[n] : (COUNT_LONG[n] = "×" + n);
        // Cartouche ancré au coin bas-droit, débordant légèrement de la case.
        int w = font.width(s) + 3, x1 = x + size + 2, y1 = y + size + 1;
        int x0 = x1 - w, y0 = y1 - 10;
        g.pose().pushPose();
        // z 200 lifts the label above item rendering, which draws at a higher depth than flat
        // fills.
        g.pose().translate(0, 0, 200); // au-dessus de l'icône
        g.fill(x0, y0, x1, y1, 0xE0101318);
        g.fill(x0, y0, x1, y0 + 1, 0xE0323A48);
        g.drawString(font, s, x0 + 2, y0 + 2, 0xFFFFD24A, false);
        g.pose().popPose();
    }

    /** Icône (verrouillée si jamais obtenue) puis compte quand il dépasse 1. */
    public static void drawWithCount(GuiGraphics g, Font font, String id, int x, int y, int size, int count) {
        draw(g, id, x, y, size, count > 0);
        drawCount(g, font, x, y, size, count);
    }

    /** Le badge n'est pas obtenable en ce moment. */
    public static boolean legacyNow(String id) {
        if (EventBadges.isLegacy(id)) return true;
        // Badge de chapitre : obtenable seulement pendant son chapitre.
        int chapter = ChapterBadges.numberOf(id);
        if (chapter > 0) {
            // If no chapter is known on the client, a chapter badge counts as not obtainable.
            return !ChapterClient.hasChapter() || ChapterClient.view().number() != chapter;
        }
        EventBadges.Badge b = EventBadges.get(id);
        // Badge secret : plus obtenable quand les happenings ne sont pas automatiques.
        return b.secret() && !StaffCaps.happeningsAuto();
    }

    /** Libellé d'une case : « ??? » pour un secret non acquis et encore obtenable. */
    public static String label(String id, boolean earned) {
        EventBadges.Badge b = EventBadges.get(id);
        // A secret that can no longer be obtained shows its real label, not "???".
        return !earned && b.secret() && !legacyNow(id) ? "???" : b.label();
    }

    /** Description d'une case : texte générique pour un badge non acquis plus obtenable ou secret. */
    public static String description(String id, boolean earned) {
        EventBadges.Badge b = EventBadges.get(id);
        // This check comes before the secret one, so an unearned secret that can't be obtained
        // gets the legacy text.
        if (!earned && legacyNow(id)) return "Ancien badge : plus obtenable pour l'instant";
        return !earned && b.secret() ? "Objectif cache d'un happening : reussis-le pour le decouvrir"
                : b.description();
    }

    /** Lignes d'infobulle d'une case. {@code count} = nombre de fois obtenu, {@code 0} si jamais. */
    public static List<Component> tooltip(String id, int count) {
        EventBadges.Badge b = EventBadges.get(id);
        boolean earned = count > 0;
        List<Component> out = new ArrayList<>();
        // Titre à la couleur de catégorie seulement une fois acquis.
        int labelColor = earned ? b.category().color : 0x8A93A3;
        out.add(Component.literal(label(id, earned)).withStyle(Style.EMPTY.withColor(TextColor.fromRgb(labelColor))));
        // Catégorie puis état d'obtention.
        String state = earned ? ("Obtenu" + (count > 1 ? " " + count + " fois" : ""))
                : (legacyNow(id) ? "Plus obtenable" : "Pas encore obtenu");
        out.add(Component.literal("◆ " + b.category().label + "  ·  ")
                .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(b.category().color & 0xFFFFFF)))
                .append(Component.literal(state).withStyle(Style.EMPTY.withColor(TextColor.fromRgb(earned ? 0x6FE36F : 0x6E7787)))));
        out.add(Component.literal(description(id, earned)).withStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xAAB3C2))));
        return out;
    }
}
