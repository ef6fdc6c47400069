package com.solvinix.command.help;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.solvinix.command.HiddenAlias;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Derives the /help entries from the brigadier command tree, so they follow
 * the commands that are actually registered.
 */
public final class HelpTree {

    private HelpTree() {
    }

    public enum Kind {
        /** fixed subcommand */
        LITERAL,
        /** open argument, shown between angle brackets */
        ARG,
        /** enumerated choice "(kick|fly|clearchat)" */
        CHOICE,
        /** "..." marker: another parameter exists at this spot */
        MORE
    }

    /** One item of a syntax : its text, its kind, and whether it is optional. */
    public record Tok(String text, Kind kind, boolean optional) {
        /**
         * Returns the same instance when already optional; otherwise a new Tok, since records are
         * immutable.
         */
        Tok asOptional() {
            return optional ? this : new Tok(text, kind, true);
        }
    }

    /**
     * One roster row.
     *
     * @param key     roster name : "<root>" for a title row, "<root> <sub>" after
     * @param syntaxes the possible syntaxes, each an ordered item list
     * @param aliasOf  target of a redirect ("/rank vip goheart"), or null
     */
    public record Entry(String key, List<List<Tok>> syntaxes, String aliasOf) {

        /** Root command name without the slash ("rank", "tp", ...). */
        public String root() {
            // A title-row key has no space, so the whole key is the root.
            int sp = key.indexOf(' ');
            return sp < 0 ? key : key.substring(0, sp);
        }

        /** First syntax as displayed text ("/left <x> <y> <z>"). */
        public String plain() {
            // An entry with no syntaxes renders as a lone "/".
            return plain(syntaxes.isEmpty() ? List.of() : syntaxes.get(0));
        }

        /** A token list as displayed text, with a leading slash. */
        public static String plain(List<Tok> toks) {
            StringBuilder b = new StringBuilder("/");
            for (int i = 0; i < toks.size(); i++) {
                if (i > 0) {
                    b.append(' ');
                }
                b.append(display(toks.get(i)));
            }
            return b.toString();
        }

        /** Inserted into the suggestion box : fixed prefix, plus a trailing space when more follows. */
        public String insertText() {
            StringBuilder b = new StringBuilder("/");
            List<Tok> toks = syntaxes.isEmpty() ? List.of() : syntaxes.get(0);
            boolean more = false;
            for (int i = 0; i < toks.size(); i++) {
                Tok t = toks.get(i);
                // Stops at the first argument, choice or optional literal; the trailing space then
                // invites the player to keep typing. "/rank home <name>" gives "/rank home ",
                // all-literal "/rank vip" gives "/rank vip".
                if (t.kind() != Kind.LITERAL || t.optional()) {
                    more = true;
                    break;
                }
                if (i > 0) {
                    b.append(' ');
                }
                b.append(t.text());
            }
            // With no tokens the key itself is inserted, with no trailing space.
            if (toks.isEmpty()) {
                b.append(key);
            }
            return more ? b.append(' ').toString() : b.toString();
        }
    }

    /** How one token is shown on screen. */
    public static String display(Tok t) {
        return switch (t.kind()) {
            // MORE ignores the optional flag: it is always "...".
            case LITERAL -> t.optional() ? "[" + t.text() + "]" : t.text();
            case ARG -> t.optional() ? "[" + t.text() + "]" : "<" + t.text() + ">";
            case CHOICE -> t.optional() ? "[" + t.text() + "]" : "(" + t.text() + ")";
            case MORE -> "...";
        };
    }

    // ==================== Extraction ====================

    /**
     * Walks the dispatcher, keeping only the nodes accepted by {@code canUse}.
     *
     * @param isModRoot only roots for which this returns true are shown
     * @param isGroup   roots whose entry is a single usage line
     */
    public static <S> List<Entry> collect(CommandDispatcher<S> d,
                                          Predicate<CommandNode<S>> canUse,
                                          Predicate<String> isModRoot,
                                          Predicate<String> isGroup) {
        Walker<S> w = new Walker<>(d, canUse, isGroup);
        for (CommandNode<S> r : d.getRoot().getChildren()) {
            // Argument nodes at root level are never shown, only literals.
            if (r instanceof LiteralCommandNode && isModRoot.test(r.getName())
                    && w.visible(r)) {
                // The key starts as the bare root name; literal children extend it below.
                w.visit(r, new ArrayList<>(List.of(
                        new Tok(r.getName(), Kind.LITERAL, false))), r.getName());
            }
        }
        // LinkedHashMap keeps first-visit order, so entries follow the dispatcher's child order.
        List<Entry> out = new ArrayList<>(w.variants.size());
        for (var e : w.variants.entrySet()) {
            out.add(new Entry(e.getKey(), fold(e.getValue()), w.aliases.get(e.getKey())));
        }
        return out;
    }

    private static final class Walker<S> {
        final CommandDispatcher<S> d;
        final Predicate<CommandNode<S>> canUse;
        final Predicate<String> isGroup;
        final Map<String, List<List<Tok>>> variants = new LinkedHashMap<>();
        final Map<String, String> aliases = new LinkedHashMap<>();
        /**
         * Identity-based, so distinct nodes that compare equal are tracked apart; holds only the
         * nodes of the current descent.
         */
        final Set<CommandNode<S>> path = Collections.newSetFromMap(new IdentityHashMap<>());

        Walker(CommandDispatcher<S> d, Predicate<CommandNode<S>> canUse, Predicate<String> isGroup) {
            this.d = d;
            this.canUse = canUse;
            this.isGroup = isGroup;
        }

        boolean visible(CommandNode<S> n) {
            // Hidden aliases are dropped before canUse is even asked.
            if (HiddenAlias.hides(n)) {
                return false;
            }
            // A predicate that throws hides that node instead of aborting the whole listing.
            try {
                return canUse.test(n);
            } catch (RuntimeException e) {
                return false;
            }
        }

        List<CommandNode<S>> kids(CommandNode<S> n) {
            Collection<CommandNode<S>> all = n.getChildren();
            List<CommandNode<S>> out = new ArrayList<>(all.size());
            for (CommandNode<S> c : all) {
                if (visible(c)) {
                    out.add(c);
                }
            }
            return out;
        }

        void add(String key, List<Tok> toks) {
            variants.computeIfAbsent(key, k -> new ArrayList<>()).add(List.copyOf(toks));
        }

        void visit(CommandNode<S> n, List<Tok> toks, String key) {
            // Checked before path.add: a redirect is recorded and its target never walked, so
            // redirect loops cannot recurse.
            if (n.getRedirect() != null) {
                add(key, toks);                 // the redirect itself is a command
                // An empty target path means a redirect to the root, shown as "/".
                Collection<String> target = d.getPath(n.getRedirect());
                aliases.put(key, target.isEmpty()
                        ? "/" : "/" + String.join(" ", target));
                return;
            }
            // The node is removed again in finally, so a node reached by two branches is visited
            // on each; only a revisit within one descent is cut.
            if (!path.add(n)) {
                return;                 // already on the current path: cycle
            }
            try {
                // A group key becomes a single usage line; its subtree creates no further keys.
                if (isGroup.test(key)) {
                    List<Tok> all = new ArrayList<>(toks);
                    usage(n, false, all, 0);
                    add(key, all);
                    return;
                }
                // An executable node yields its own variant before its children's.
                if (n.getCommand() != null) {
                    add(key, toks);
                }
                List<CommandNode<S>> kids = kids(n);
                // Two or more leaf literals collapse into one "(a|b|c)" variant instead of one
                // variant each.
                if (kids.size() >= 2 && allLeafLiterals(kids)) {
                    List<Tok> t = new ArrayList<>(toks);
                    t.add(new Tok(names(kids), Kind.CHOICE, false));
                    add(key, t);
                    return;
                }
                for (CommandNode<S> c : kids) {
                    List<Tok> t = new ArrayList<>(toks);
                    t.add(tok(c, false));
                    // Only literal children extend the key; argument children stay under the
                    // parent key so fold can merge their variants.
                    visit(c, t, c instanceof LiteralCommandNode ? key + " " + c.getName() : key);
                }
            } finally {
                path.remove(n);
            }
        }

        boolean allLeafLiterals(List<CommandNode<S>> kids) {
            for (CommandNode<S> c : kids) {
                // A leaf here is a literal with no redirect and no visible children.
                if (!(c instanceof LiteralCommandNode) || c.getRedirect() != null
                        || !kids(c).isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        String names(List<CommandNode<S>> kids) {
            StringBuilder b = new StringBuilder();
            for (CommandNode<S> c : kids) {
                if (!b.isEmpty()) {
                    b.append('|');
                }
                // Argument nodes can appear in a group split, shown as "<name>".
                b.append(c instanceof ArgumentCommandNode
                        ? "<" + HelpCatalog.argName(c.getName()) + ">" : c.getName());
            }
            return b.toString();
        }

        /** Follows the single-child chain; a split names the choices then stops. */
        void usage(CommandNode<S> n, boolean optional, List<Tok> out, int depth) {
            List<CommandNode<S>> kids = kids(n);
            // The depth cap bounds the walk to a few levels below the group node.
            if (kids.isEmpty() || depth > 6) {
                return;
            }
            // From the first executable node on, every later token is optional, and stays so down
            // the chain.
            boolean opt = optional || n.getCommand() != null;
            if (kids.size() == 1) {
                CommandNode<S> k = kids.get(0);
                out.add(tok(k, opt));
                // A redirect child is shown but not followed.
                if (k.getRedirect() == null) {
                    usage(k, opt, out, depth + 1);
                }
                return;
            }
            out.add(new Tok(names(kids), Kind.CHOICE, opt));
            // A continuation is only shown when every choice takes the same shape
            // ("(describe|home)-description <text...>") - otherwise stop.
            String shape = shape(kids.get(0), 0);
            for (CommandNode<S> k : kids) {
                if (!shape.equals(shape(k, 0))) {
                    // the shapes diverge; when some choice takes a further parameter :
                    // one "...", never one per choice
                    for (CommandNode<S> k2 : kids) {
                        if (!kids(k2).isEmpty()) {
                            out.add(new Tok("...", Kind.MORE, opt));
                            return;
                        }
                    }
                    return;
                }
            }
            // Identical shapes: the first choice stands for all of them.
            usage(kids.get(0), opt, out, depth + 1);
        }

        /** Structural signature used to match the choices of a group level. */
        String shape(CommandNode<S> n, int depth) {
            // Below this depth shapes compare equal, so deeper differences are ignored.
            if (depth > 6) {
                return "~";
            }
            // "x(" marks an executable node; argument kids use raw names here, not HelpCatalog
            // names.
            StringBuilder b = new StringBuilder(n.getCommand() != null ? "x(" : "(");
            for (CommandNode<S> k : kids(n)) {
                b.append(k instanceof ArgumentCommandNode ? "<" + k.getName() + ">" : k.getName());
                b.append(shape(k, depth + 1)).append(',');
            }
            return b.append(')').toString();
        }

        Tok tok(CommandNode<S> c, boolean optional) {
            return c instanceof ArgumentCommandNode
                    ? new Tok(HelpCatalog.argName(c.getName()), Kind.ARG, optional)
                    : new Tok(c.getName(), Kind.LITERAL, optional);
        }
    }

    // ==================== Folding ====================

    /**
     * Folds the executable variants of one root into a set of nested syntaxes.
     * Longer variants come first : a shorter variant that is a prefix of one
     * marks the tail tokens it lacks as optional.
     */
    static List<List<Tok>> fold(List<List<Tok>> variants) {
        List<List<Tok>> sorted = new ArrayList<>(variants);
        // Longest first; List.sort is stable, so equal lengths keep walk order.
        sorted.sort((a, b) -> Integer.compare(b.size(), a.size()));
        List<List<Tok>> out = new ArrayList<>();
        for (List<Tok> v : sorted) {
            boolean folded = false;
            for (int i = 0; i < out.size(); i++) {
                List<Tok> r = out.get(i);
                // Folds into the first longer row it prefixes, making the missing tail optional:
                // [rank, home, <name>] and [rank, home] give "/rank home [name]".
                if (r.size() > v.size() && prefix(v, r)) {
                    List<Tok> m = new ArrayList<>(r);
                    for (int j = v.size(); j < m.size(); j++) {
                        m.set(j, m.get(j).asOptional());
                    }
                    out.set(i, List.copyOf(m));
                    folded = true;
                    break;
                }
                // Same length and same texts and kinds: a duplicate, dropped even if the optional
                // flags differ.
                if (r.size() == v.size() && prefix(v, r)) {
                    folded = true; // duplicate rendering
                    break;
                }
            }
            if (!folded) {
                out.add(v);
            }
        }
        return List.copyOf(out);
    }

    /**
     * Compares text and kind only, never the optional flag; callers ensure p is no longer than of.
     */
    private static boolean prefix(List<Tok> p, List<Tok> of) {
        for (int i = 0; i < p.size(); i++) {
            if (!p.get(i).text().equals(of.get(i).text())
                    || p.get(i).kind() != of.get(i).kind()) {
                return false;
            }
        }
        return true;
    }
}
