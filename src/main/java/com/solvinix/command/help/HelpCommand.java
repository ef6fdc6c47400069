/*
 * Registers /rank help and its alias, then answers each call by rebuilding the entry list from the
 * live dispatcher. show is the single path for every branch: it collects entries through HelpTree,
 * drops internal routes, sorts them with HelpCatalog.ORDER, filters them by the query, and sends
 * one chat message per header, category heading, entry and navigation bar. HelpCatalog supplies
 * the texts, examples, categories and colours, so the output changes when the catalog is reloaded,
 * without registering again.
 */
package com.solvinix.command.help;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.CommandNode;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Commande /rank help : l'aide des commandes, generee depuis l'arbre du
 * dispatcher (HelpTree) puis habillee par le catalogue (HelpCatalog).
 *
 * /rank help chercher <mots> filtre par mots dans la syntaxe, la definition,
 * l'exemple et la categorie. Pagination cliquable, 8 entrees par page sans filtre.
 */
@EventBusSubscriber(modid = "ranks")
public final class HelpCommand {
    private HelpCommand() {}

    /** Taille de page sans filtre (recherche : ce qui matche, 20 max). */
    static final int PER_PAGE = 8;

    /**
     * The event bus calls this when commands are registered, and the event's dispatcher receives
     * the whole /rank help branch.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent e) { register(e.getDispatcher()); }

    /**
     * Without an argument the command shows page 1. IntegerArgumentType.integer(1) rejects 0 and
     * negative pages at parse time. greedyString makes chercher take the rest of the line, spaces
     * included, as a single query.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("rank")
                .then(Commands.literal("help")
                        .executes(ctx -> show(ctx.getSource(), 1, ""))
                        .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                .executes(ctx -> show(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "page"), "")))
                        .then(Commands.literal("chercher")
                                .then(Commands.argument("mots", StringArgumentType.greedyString())
                                        .executes(ctx -> show(ctx.getSource(), 1,
                                                StringArgumentType.getString(ctx, "mots")))))));
        // Raccourci explicite (meme branche que /rank help).
        CommandNode<CommandSourceStack> help = d.getRoot().getChild("rank").getChild("help");
        // Registering "rank" again merges into the existing literal node, so this must run after
        // the help branch exists, or the getChild lookups above find nothing. The alias reuses
        // help's command for the bare call and redirects to help for the page and chercher
        // children.
        d.register(Commands.literal("rank").then(Commands.literal("aidecommandes")
                .executes(help.getCommand()).redirect(help)));
    }

    // ---- Generation depuis l'arbre ----

    /** Entrees de l'aide accessibles a cette source, classees. */
    public static List<HelpTree.Entry> entriesFor(CommandSourceStack src) {
        // Uses the server's current dispatcher rather than the one given at registration, so
        // commands added later also appear.
        CommandDispatcher<CommandSourceStack> d = src.getServer().getCommands().getDispatcher();
        // canUse keeps only the nodes this source may run, and isModRoot keeps only roots listed
        // in the catalog and not marked interne.
        List<HelpTree.Entry> out = new ArrayList<>(HelpTree.collect(d, n -> n.canUse(src),
                HelpCatalog::isModRoot, HelpCatalog::isGroup));
        // Les routes internes n'apparaissent pas dans l'aide.
        out.removeIf(e -> HelpCatalog.isInternalKey(e.key()));
        // Sorting by category order first keeps each category's entries contiguous, so the heading
        // loop in show prints each heading once per page.
        out.sort(HelpCatalog.ORDER);
        return out;
    }

    public static int showMenu(CommandSourceStack src) { return show(src, 1, ""); }

    /**
     * Returns the number of matches as the Brigadier result, or 0 after a failure message.
     */
    private static int show(CommandSourceStack src, int page, String query) {
        List<HelpTree.Entry> all = entriesFor(src);
        // An empty query normalizes to a single empty word, which matches skips, so every entry is
        // kept.
        List<HelpTree.Entry> list = filter(all, query);
        if (list.isEmpty()) {
            src.sendFailure(Component.literal("Aucune commande ne correspond a « " + query + " »."));
            return 0;
        }
        // Example: 19 entries without a filter give (19 + 7) / 8 = 3 pages, while a search always
        // shows a single page of at most 20 lines.
        int per = query.isEmpty() ? PER_PAGE : 20;
        int pages = query.isEmpty() ? (list.size() + per - 1) / per : 1;
        // Clamps the requested page, so /rank help 10 with 3 pages shows page 3.
        int p = Math.max(1, Math.min(page, pages));
        src.sendSystemMessage(Component.literal("=== Aide des commandes Ranks (" + p + "/" + pages + ") ===")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        if (p == 1) {
            src.sendSystemMessage(Component.literal(query.isEmpty()
                    ? list.size() + " commandes pour toi.  <obligatoire>  [optionnel]  (choix)"
                    : list.size() + " resultat(s) pour « " + query + " »." )
                    .withStyle(ChatFormatting.GRAY));
        }
        // Starts as null, so the first entry of every page prints its category heading. The
        // comparison is by identity, which works because category() returns the catalog's shared
        // Category instances.
        HelpCatalog.Category last = null;
        // Example: page 2 with 8 per page shows indexes 8 to 15, cut short at the end of the list.
        for (int i = (p - 1) * per; i < Math.min(list.size(), p * per); i++) {
            HelpTree.Entry e = list.get(i);
            HelpCatalog.Category c = HelpCatalog.category(e.key());
            if (c != last) {
                src.sendSystemMessage(Component.literal("-- " + c.label() + " --")
                        .withStyle(s -> s.withColor(c.color() & 0xFFFFFF)));
                last = c;
            }
            src.sendSystemMessage(line(e));
        }
        // Example: 27 matches show the first 20 and report "+7 autres".
        if (!query.isEmpty() && list.size() > per) {
            src.sendSystemMessage(Component.literal(" +" + (list.size() - per)
                    + " autres : precise ta recherche.").withStyle(ChatFormatting.DARK_GRAY));
        }
        src.sendSystemMessage(nav(p, pages, query));
        return list.size();
    }

    /** Une entree : syntaxe (clic = preremplir, bulle = explication) + resume. */
    static MutableComponent line(HelpTree.Entry e) {
        // Un alias sans texte propre renvoie a la commande qu'il reproduit.
        String text = e.aliasOf() != null
                ? HelpCatalog.aliasText(e.key(), e.aliasOf()) : HelpCatalog.text(e.key());
        String ex = HelpCatalog.example(e.key());
        MutableComponent syntax = Component.empty();
        // Only the first syntax is drawn, and an entry with no syntax shows a lone "/".
        List<HelpTree.Tok> toks = e.syntaxes().isEmpty() ? List.of() : e.syntaxes().get(0);
        syntax.append(Component.literal("/").withStyle(ChatFormatting.WHITE));
        for (int i = 0; i < toks.size(); i++) {
            HelpTree.Tok t = toks.get(i);
            if (i > 0) syntax.append(" ");
            // Optional tokens are aqua, required arguments yellow, choices green and the
            // continuation marker dark gray.
            syntax.append(Component.literal(HelpTree.display(t)).withStyle(switch (t.kind()) {
                case LITERAL -> t.optional() ? ChatFormatting.AQUA : ChatFormatting.WHITE;
                case ARG -> t.optional() ? ChatFormatting.AQUA : ChatFormatting.YELLOW;
                case CHOICE -> ChatFormatting.GREEN;
                case MORE -> ChatFormatting.DARK_GRAY;
            }));
        }
        MutableComponent hover = Component.literal(text).withStyle(ChatFormatting.GRAY);
        if (!ex.isEmpty())
            hover.append(Component.literal("\nExemple : " + ex).withStyle(ChatFormatting.DARK_AQUA));
        hover.append(Component.literal("\nClic : l'ecrire dans le chat").withStyle(ChatFormatting.DARK_GRAY));
        // SUGGEST_COMMAND puts insertText into the chat box without running it, and the hover
        // holds the full explanation.
        syntax.withStyle(s -> s
                .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, e.insertText()))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hover)));
        return Component.literal(" ").append(syntax)
                .append(Component.literal(" - " + text).withStyle(ChatFormatting.GRAY));
    }

    private static MutableComponent nav(int p, int pages, String query) {
        MutableComponent m = Component.literal(" ");
        // base is null during a search, which greys out both arrows; pages is 1 there anyway.
        String base = query.isEmpty() ? "/rank help " : null;  // pages cliquables sans filtre
        if (p > 1 && base != null) m.append(button("[< Page " + (p - 1) + "]", base + (p - 1)));
        else m.append(Component.literal("[<]").withStyle(ChatFormatting.DARK_GRAY));
        m.append(Component.literal("  Page " + p + "/" + pages + "  ").withStyle(ChatFormatting.GRAY));
        if (p < pages && base != null) m.append(button("[Page " + (p + 1) + " >]", base + (p + 1)));
        else m.append(Component.literal("[>]").withStyle(ChatFormatting.DARK_GRAY));
        // The hint only pre-fills the chat, so the player types the words before sending.
        m.append(Component.literal("   Chercher : /rank aide chercher <mots>")
                .withStyle(s -> s.withColor(ChatFormatting.DARK_GRAY).withClickEvent(new ClickEvent(
                        ClickEvent.Action.SUGGEST_COMMAND, "/rank aide chercher "))));
        return m;
    }

    /**
     * RUN_COMMAND runs the page command as soon as it is clicked, and the hover shows which
     * command will run.
     */
    private static MutableComponent button(String label, String cmd) {
        return Component.literal(label).withStyle(s -> s.withColor(ChatFormatting.GOLD)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(cmd))));
    }

    // ---- Recherche ----

    /** Filtre par mots (ET) insensibles a la casse et aux accents ; chaque mot
     *  vise la syntaxe, la definition, l'exemple ou la categorie. */
    public static List<HelpTree.Entry> filter(List<HelpTree.Entry> all, String query) {
        String[] words = normalize(query).split(" ");
        List<HelpTree.Entry> out = new ArrayList<>();
        for (HelpTree.Entry e : all) if (matches(e, words)) out.add(e);
        return out;
    }

    /** @param words mots normalises (les mots vides sont ignores) */
    public static boolean matches(HelpTree.Entry e, String[] words) {
        // Each word must appear as a substring (AND), so "promo" matches "promouvoir". The
        // haystack is built at most once per entry, and only if a non-empty word exists.
        String hay = null;  // calcul paresseux : construit au premier mot non vide
        for (String w : words) {
            if (w.isEmpty()) continue;
            if (hay == null) hay = haystack(e);
            if (!hay.contains(w)) return false;
        }
        return true;
    }

    public static String haystack(HelpTree.Entry e) {
        StringBuilder b = new StringBuilder();
        // Every syntax is indexed, not only the first one shown, so a search can match a variant
        // that line does not draw.
        for (List<HelpTree.Tok> s : e.syntaxes()) b.append(HelpTree.Entry.plain(s)).append(' ');
        // Uses the same fallback text as the display, so an explanation inherited from a
        // documented parent is also searchable.
        b.append(e.aliasOf() != null
                ? HelpCatalog.aliasText(e.key(), e.aliasOf()) : HelpCatalog.text(e.key())).append(' ')
                .append(HelpCatalog.example(e.key())).append(' ')
                .append(HelpCatalog.category(e.key()).label());
        return normalize(b.toString());
    }

    public static String normalize(String s) {
        if (s == null) return "";
        // NFD splits accented letters into a base letter plus combining marks, and removing \p{M}
        // leaves "e" from "é".
        String n = Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        // Turning slashes into spaces lets a query like "/rank" match the plain syntax "rank".
        return n.toLowerCase(Locale.ROOT).replace('/', ' ').trim().replaceAll("\\s+", " ");
    }
}
