package com.solvinix.events.ritual;

import com.solvinix.network.GazetteBookPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * La Gazette envoyee au joueur sous forme de livre : les pages sont mises
 * en forme ici, puis transmises au client.
 */
public final class GazetteBook {

    /** Lignes par page. */
    public static final int PAGE_LINES = 13;
    /** Caracteres par ligne. */
    public static final int CHARS_PER_LINE = 16;
    /** Caracteres par ligne en gras. */
    public static final int BOLD_CHARS = 15;

    // Palette du livre.
    private static final int INK = 0x2B2118;   // texte
    private static final int RED = 0x8B1A1A;   // titres
    private static final int DIM = 0x5A4A3A;   // mentions secondaires

    private GazetteBook() {}

    public static void open(ServerPlayer p, GazetteService.Edition ed, boolean preview) {
        PacketDistributor.sendToPlayer(p, new GazetteBookPacket(pages(ed, preview)));
    }

    // --- la mise en pages ---

    static List<Component> pages(GazetteService.Edition ed, boolean preview) {
        List<Component> pages = new ArrayList<>();
        List<GazetteService.Section> sections = GazetteService.sectionsOf(ed);

        // Premiere page : la une et le sommaire.
        MutableComponent first = Component.empty();
        first.append(text("LA GAZETTE\n", RED).withStyle(ChatFormatting.BOLD));
        first.append(text("dimanche · n°" + ed.no + "\n", DIM));
        first.append(text(Rituals.day(ed.to) + (preview ? " · BROUILLON" : "") + "\n",
                preview ? RED : DIM));
        first.append(text("--------------\n", DIM));
        // Titre tronque a 75 caracteres.
        String head = ed.headline.length() > 75 ? ed.headline.substring(0, 74).trim() + "…" : ed.headline;
        first.append(text(head + "\n\n", INK).withStyle(ChatFormatting.BOLD));
        // Four header lines, plus the headline wrapped at the bold width and rounded up, plus one
        // blank line. A 40-char headline gives 4 + 3 + 1 = 8.
        int used1 = 4 + (head.length() + BOLD_CHARS - 1) / BOLD_CHARS + 1;
        // Ce qui ne tient pas au sommaire est signale par "... et N autres",
        // dont la ligne est reservee avant de remplir.
        if (sections.isEmpty()) {
            first.append(text("Une semaine calme au village. A dimanche prochain !", INK));
        }
        int listed = 0;
        for (GazetteService.Section s : sections) {
            // Sommaire compte a 16 (pas a BOLD_CHARS) : on l'ecrit sans gras.
            int need = lines("• " + s.title(), CHARS_PER_LINE);
            boolean lastOne = listed == sections.size() - 1;
            // One line stays free for the "... et N autres" note, except for the last section.
            if (used1 + need + (lastOne ? 0 : 1) > PAGE_LINES) break;
            first.append(text("• " + s.title() + "\n", INK));
            used1 += need;
            listed++;
        }
        if (listed < sections.size()) {
            first.append(text("... et " + (sections.size() - listed) + " autres\n", DIM));
        }
        pages.add(first);

        // Pages de corps : une section qui deborde continue sur la page suivante.
        MutableComponent page = Component.empty();
        int used = 0;
        for (GazetteService.Section s : sections) {
            int titleLines = 2; // place reservee au titre
            // A section title moves to a new page unless its 2 lines plus one body line still fit.
            if (used > 0 && used + titleLines + 1 > PAGE_LINES) {
                pages.add(page);
                page = Component.empty();
                used = 0;
            }
            page.append(text(s.title().toUpperCase(Locale.ROOT) + "\n", RED).withStyle(ChatFormatting.BOLD));
            used += titleLines;
            for (String raw : s.lines()) {
                // Une ligne trop longue est raccourcie.
                String l = fitPage(raw);
                int lines = lines("• " + l, CHARS_PER_LINE);
                // A continuation page opens with a one-line "(suite)" header, so the count
                // restarts at 1.
                if (used + lines > PAGE_LINES) {
                    pages.add(page);
                    page = Component.empty();
                    page.append(text(s.title() + " (suite)\n", DIM));
                    used = 1;
                }
                page.append(text("• " + l + "\n", INK));
                used += lines;
            }
            page.append(Component.literal("\n"));
            used++;
            // Stopping at 29 leaves room for the page still being filled. The trim below caps the
            // book at 30 pages.
            if (pages.size() >= 29) break;
        }
        if (used > 0) pages.add(page);

        // Au plus 30 pages.
        return pages.size() > 30 ? new ArrayList<>(pages.subList(0, 30)) : pages;
    }

    /** Combien de lignes prend ce texte dans le livre (mots entiers). */
    public static int lines(String text, int cpl) {
        // Null or empty text still takes one line.
        if (text == null || text.isEmpty()) return 1;
        int lines = 1;
        int col = 0;
        for (String w : text.split(" ")) {
            int len = w.length();
            if (col > 0 && col + 1 + len > cpl) { lines++; col = 0; }
            if (col > 0) col++;
            // Un mot plus long que la ligne se coupe.
            while (len > cpl) { lines++; len -= cpl; }
            col += len;
        }
        return lines;
    }

    /**
     * Raccourcit une ligne qui prendrait plus de dix lignes du livre, en
     * marquant l'elision.
     */
    private static String fitPage(String l) {
        // The budget is ten book lines (PAGE_LINES - 3). Longer text is cut 8 chars at a time
        // until it fits or is at most 10 chars, then ends with an ellipsis.
        if (lines("• " + l, CHARS_PER_LINE) <= PAGE_LINES - 3) return l;
        String s = l;
        while (s.length() > PAGE_LINES - 3 && lines("• " + s + "…", CHARS_PER_LINE) > PAGE_LINES - 3) s = s.substring(0, s.length() - 8);
        return s.trim() + "…";
    }

    // --- utilitaires ---

    private static MutableComponent text(String s, int rgb) {
        return Component.literal(s).withStyle(st -> st.withColor(rgb));
    }
}
