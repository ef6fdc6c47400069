package com.solvinix.command.layout;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.solvinix.Ranks;
import com.solvinix.command.HiddenAlias;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/** Applies {@link LayoutRules} to a command dispatcher: routes, moves, hidden paths,
 * copies and value translations. Problems are collected and logged rather than aborting. */
public final class CommandLayout {
    private CommandLayout() {
    }

    /** Rule problems from the last apply. */
    public static final List<String> PROBLEMS = Collections.synchronizedList(new ArrayList<>());

    /** Old paths we already told each player about. */
    private static final Set<String> TOLD = Collections.synchronizedSet(new HashSet<>());
    /** Old paths already logged — once, not once per execution. */
    private static final Set<String> LOGGED = Collections.synchronizedSet(new HashSet<>());

    /** The default requirement Brigadier gives a builder, used to recognise always-allowed nodes. */
    static final Predicate<CommandSourceStack> ALWAYS = Commands.literal("x").getRequirement();

    private record Ctx(CommandDispatcher<CommandSourceStack> d, Map<String, LayoutRules.Rule> byFrom,
            Set<CommandNode<?>> opened) {
    }

    /** Apply the layout for one side ({@code client} selects the rules with a matching client() flag). Clears previous problems. */
    public static void apply(CommandDispatcher<CommandSourceStack> d, boolean client) {
        // Cleared so that PROBLEMS only holds this apply's problems.
        PROBLEMS.clear();
        try {
            run(d, client);
        } catch (RuntimeException e) {
            problem("mise en page des commandes interrompue : " + e);
            Ranks.LOGGER.error("[commandes] layout failed", e);
        }
        if (!PROBLEMS.isEmpty())
            Ranks.LOGGER.warn("[commandes] {} probleme(s) de mise en page : {}", PROBLEMS.size(), PROBLEMS);
    }

    private static void run(CommandDispatcher<CommandSourceStack> d, boolean client) {
        List<LayoutRules.Rule> rules = new ArrayList<>();
        for (LayoutRules.Rule r : LayoutRules.all())
            if (r.client() == client)
                rules.add(r);
        // A later rule with the same old path replaces an earlier one here.
        Map<String, LayoutRules.Rule> byFrom = new LinkedHashMap<>();
        for (LayoutRules.Rule r : rules)
            if (r.kind().hides())
                byFrom.put(r.fromText(), r);
        Ctx cx = new Ctx(d, byFrom, Collections.newSetFromMap(new IdentityHashMap<>()));

        // Routes first, on the untouched tree.
        for (LayoutRules.Rule r : rules)
            if (r.kind() == LayoutRules.Kind.ROUTE)
                route(cx, r);

        // Phase 1 — resolve every hiding rule and, for a move, build its copy
        // before anything in the tree changes.
        record Pending(LayoutRules.Rule rule, List<CommandNode<CommandSourceStack>> chain,
                CommandNode<CommandSourceStack> copy) {
        }
        List<Pending> pending = new ArrayList<>();
        for (LayoutRules.Rule r : rules) {
            if (!r.kind().hides())
                continue;
            // Resolved before phase 2 replaces anything, so the chain and the copy come from the
            // original nodes and not from hidden copies.
            List<CommandNode<CommandSourceStack>> chain = resolve(d.getRoot(), r.from());
            if (chain == null) {
                if (!r.optional())
                    problem("ligne " + r.line() + " : ancien chemin /" + r.fromText() + " introuvable");
                continue;
            }
            CommandNode<CommandSourceStack> copy = null;
            if (r.kind() == LayoutRules.Kind.DEPLACER) {
                // The copy carries the requirements of every old ancestor.
                List<Predicate<CommandSourceStack>> reqs = new ArrayList<>();
                for (CommandNode<CommandSourceStack> n : chain)
                    reqs.add(n.getRequirement());
                CommandNode<CommandSourceStack> old = chain.get(chain.size() - 1);
                String newName = r.to().get(r.to().size() - 1);
                // a moved argument must keep its name
                if (old instanceof ArgumentCommandNode && !newName.equals(token(old))) {
                    problem("ligne " + r.line() + " : un argument garde son nom (" + token(old) + ")");
                    continue;
                }
                // moved=true leaves out children that another hiding rule moves. The identity
                // function keeps the commands unchanged on the new path.
                copy = deepCopy(cx, old, r.fromText(), plain(newName), and(reqs),
                        r.onoff(), (c, p) -> c, true);
            }
            pending.add(new Pending(r, chain, copy));
        }

        // Phase 2 — replace each old node with a hidden copy whose commands
        // tell the player where they went, then run.
        for (Pending p : pending) {
            // Skipping is safe because the ancestor's hidden copy was built with moved=false, so
            // it already holds this path. notice then picks this rule as the nearest one.
            if (underAnother(p.rule().fromText(), byFrom.keySet()))
                continue; // already inside the hidden copy of an ancestor
            CommandNode<CommandSourceStack> old = p.chain().get(p.chain().size() - 1);
            CommandNode<CommandSourceStack> osParent = p.chain().size() == 1
                    ? d.getRoot()
                    : p.chain().get(p.chain().size() - 2);
            if (osParent.getRedirect() != null)
                osParent = osParent.getRedirect(); // fork children sit on the redirect target
            // Only the top gets the HiddenAlias mark; descendants keep their own requirements.
            // Every command in the copy is wrapped by notice with its full old path.
            CommandNode<CommandSourceStack> hidden = deepCopy(cx, old, p.rule().fromText(), token(old),
                    new HiddenAlias(old.getRequirement()), null, (c, path) -> notice(cx, c, path), false);
            replaceChild(osParent, hidden);
        }

        // Phase 3 — mount the copies, shallowest target first.
        pending.sort((a, b) -> Integer.compare(a.rule().to().size(), b.rule().to().size()));
        // The sort is stable, so rules at equal depth keep rule order. Mounting shallow targets
        // first lets a deeper target whose path passes through one find it instead of creating a
        // placeholder head.
        for (Pending p : pending)
            if (p.copy() != null)
                mount(cx, p.rule(), p.rule().to(), p.copy());
        // Checked after the mounts because a move may be what creates the target. A DOUBLON builds
        // no copy; only its old path is hidden.
        for (Pending p : pending)
            if (p.rule().kind() == LayoutRules.Kind.DOUBLON
                    && resolve(d.getRoot(), p.rule().to()) == null && !p.rule().optional())
                problem("ligne " + p.rule().line() + " : /" + p.rule().toText() + " (cible du doublon) introuvable");

        // Copies: mounted after the moves, as visible mirrors of the live nodes.
        for (LayoutRules.Rule r : rules) {
            // Resolved after the moves, so the chain is the live tree and copyVisible leaves out
            // what is now hidden. Commands are shared unwrapped, so using the copy gives no
            // notice.
            if (r.kind() != LayoutRules.Kind.COPIE)
                continue;
            List<CommandNode<CommandSourceStack>> chain = resolve(d.getRoot(), r.from());
            if (chain == null) {
                problem("ligne " + r.line() + " : /" + r.fromText() + " introuvable (copie)");
                continue;
            }
            // ANDing every ancestor's requirement means the copy is never usable by someone who
            // could not reach the original.
            List<Predicate<CommandSourceStack>> reqs = new ArrayList<>();
            for (CommandNode<CommandSourceStack> n : chain)
                reqs.add(n.getRequirement());
            CommandNode<CommandSourceStack> live = chain.get(chain.size() - 1);
            mount(cx, r, r.to(), copyVisible(live, plain(r.to().get(r.to().size() - 1)), and(reqs)));
        }

        // Values: typed words of an argument are translated to its old values.
        for (LayoutRules.Rule r : rules) {
            // Last, so the rebuilt argument wraps commands that are already in their final place.
            if (r.kind() != LayoutRules.Kind.VALEURS)
                continue;
            values(cx, r);
        }
    }

    /**
     * The trailing space means "a b" counts as under "a", but "ab" does not.
     */
    private static boolean underAnother(String from, Set<String> froms) {
        for (String f : froms)
            if (from.startsWith(f + " "))
                return true;
        return false;
    }

    // ── resolving a path ──================================================

    static void problem(String s) {
        PROBLEMS.add(s);
    }

    /** The path token of a node: {@code <name>} for an argument, the bare name for a literal. */
    public static String token(CommandNode<?> n) {
        return n instanceof ArgumentCommandNode ? "<" + n.getName() + ">" : n.getName();
    }

    private static String plain(String tok) {
        // Example: "<player>" gives "player"; "on" and "<x" are returned unchanged.
        return tok.startsWith("<") && tok.endsWith(">") ? tok.substring(1, tok.length() - 1) : tok;
    }

    /** The child a token names: {@code <x>} selects an argument, a bare word a literal. */
    @SuppressWarnings("unchecked")
    public static <S> CommandNode<S> child(CommandNode<S> n, String tok) {
        boolean arg = tok.startsWith("<") && tok.endsWith(">");
        CommandNode<S> c = n.getChild(arg ? plain(tok) : tok);
        // A bare word never matches an argument and <x> never matches a literal, even when the
        // names are equal.
        return c == null || (c instanceof ArgumentCommandNode) != arg ? null : c;
    }

    /**
     * Any missing token makes the whole result null.
     */
    public static <S> List<CommandNode<S>> resolve(CommandNode<S> root, List<String> toks) {
        List<CommandNode<S>> out = new ArrayList<>(toks.size());
        CommandNode<S> n = root;
        for (String t : toks) {
            if (n.getRedirect() != null)
                n = n.getRedirect(); // fork children sit on the redirect target
            n = child(n, t);
            if (n == null)
                return null;
            out.add(n);
        }
        return out;
    }

    // ── requirement predicates ────================================================

    /** Conjunction of requirements, dropping always-true and null ones. */
    static Predicate<CommandSourceStack> and(List<Predicate<CommandSourceStack>> reqs) {
        List<Predicate<CommandSourceStack>> l = new ArrayList<>();
        for (Predicate<CommandSourceStack> p : reqs)
            if (p != ALWAYS && p != null)
                l.add(p instanceof HiddenAlias h ? h : p);
        if (l.isEmpty())
            return ALWAYS;
        if (l.size() == 1)
            return l.get(0);
        return new All(List.copyOf(l));
    }

    record All(List<Predicate<CommandSourceStack>> parts) implements Predicate<CommandSourceStack> {
        @Override
        public boolean test(CommandSourceStack s) {
            for (Predicate<CommandSourceStack> p : parts)
                if (!p.test(s))
                    return false;
            return true;
        }
    }

    /** "can use at least one of the children" — lets a branch head stay
     * visible for the players that have something underneath. */
    static final class AnyChild implements Predicate<CommandSourceStack> {
        CommandNode<CommandSourceStack> node;

        @Override
        public boolean test(CommandSourceStack s) {
            // A placeholder whose node has not been set yet lets nobody through.
            if (node == null)
                return false;
            for (CommandNode<CommandSourceStack> c : node.getChildren())
                try {
                    if (c.canUse(s))
                        return true;
                } catch (RuntimeException ignored) {
                }
            return false;
        }
    }

    /** An opened head: usable with its own requirement or when any child is usable. */
    record Opened(Predicate<CommandSourceStack> own, AnyChild any)
            implements Predicate<CommandSourceStack> {
        @Override
        public boolean test(CommandSourceStack s) {
            // own is tested first, so the children are only checked when own refuses.
            return own.test(s) || any.test(s);
        }
    }

    /** Marks commands that forward to an inner command. */
    public interface Wrapped extends Command<CommandSourceStack> {
        Command<CommandSourceStack> inner();
    }

    /** The command's action, whatever wrappers the layout stacked on it. */
    public static Command<CommandSourceStack> unwrap(Command<CommandSourceStack> c) {
        while (c instanceof Wrapped w)
            c = w.inner();
        return c;
    }

    /** Combines two requirements, keeping the HiddenAlias mark of the second. */
    private static Predicate<CommandSourceStack> andKeepHidden(Predicate<CommandSourceStack> first,
            Predicate<CommandSourceStack> second) {
        Predicate<CommandSourceStack> inner = second instanceof HiddenAlias h ? h : second;
        Predicate<CommandSourceStack> both = and(List.of(first, inner));
        // HiddenAlias stays the outer wrapper, so the result is still recognised as hidden.
        return second instanceof HiddenAlias ? new HiddenAlias(both) : both;
    }

    /** The action of a node guarded by the branch conditions above it. */
    private static Command<CommandSourceStack> guard(Command<CommandSourceStack> cmd,
            Predicate<CommandSourceStack> req) {
        // No wrapper is added when there is nothing to check.
        return cmd == null || req == ALWAYS ? cmd : new Guarded(cmd, req);
    }

    record Guarded(Command<CommandSourceStack> inner, Predicate<CommandSourceStack> req) implements Wrapped {
        @Override
        public int run(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
            if (!req.test(ctx.getSource()))
                throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().create();
            return inner.run(ctx);
        }
    }

    /** The command behind a moved path: tells each player once per old path where
     * the command lives now, logs the move once, then runs the command. */
    record Moved(Command<CommandSourceStack> inner, String oldPath, String now) implements Wrapped {
        @Override
        public int run(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
            CommandSourceStack src = ctx.getSource();
            // Keeps at most about 5,000 player/path pairs; after a clear, players may be told
            // again. LOGGED is never cleared and holds one entry per old path.
            if (TOLD.size() > 5_000)
                TOLD.clear();
            // Keyed on the player name and the old path, so each player is told once per old path
            // and not on every use.
            if (TOLD.add(src.getTextName() + "|" + oldPath))
                src.sendSuccess(() -> LayoutRules.movedMessage(now), false);
            if (LOGGED.add(oldPath))
                Ranks.LOGGER.info("[commandes] '/{}' est deplacee : utiliser '{}' (l'ancien chemin marche encore)",
                        oldPath, now);
            return inner.run(ctx);
        }
    }

    /** Runs the command with one argument replaced by a fixed value. */
    record WithArg(Command<CommandSourceStack> inner, String name, Object value) implements Wrapped {
        @Override
        public int run(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
            return inner.run(replaceArg(ctx, name, value));
        }
    }

    /** The VALEURS hook: a typed word the map knows is replaced by its old value;
     * any other value, or an absent argument, leaves the context as is. */
    record Translated(Command<CommandSourceStack> inner, String name, Map<String, String> newToOld)
            implements Wrapped {
        @Override
        public int run(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
            String v = stringArg(ctx, name);
            // Keys are looked up lower-cased with Locale.ROOT, so only lower-case keys can match.
            // The value has already been trimmed by stringArg.
            String old = v == null ? null : newToOld.get(v.toLowerCase(Locale.ROOT));
            return inner.run(old == null ? ctx : replaceArg(ctx, name, old));
        }
    }

    /** The ROUTE hook: a chosen word sends the command to another target. */
    record Routed(Command<CommandSourceStack> inner, String name,
                  Map<String, Command<CommandSourceStack>> targets) implements Wrapped {
        @Override
        public int run(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
            String v = stringArg(ctx, name);
            Command<CommandSourceStack> t = v == null ? null : targets.get(v.toLowerCase(Locale.ROOT));
            // An unknown or missing word runs the argument's own command. A target runs with this
            // path's context, so it sees the arguments parsed here.
            return t != null ? t.run(ctx) : inner.run(ctx);
        }
    }

    // ── requirements of copies ────================================================

    /** Opens a branch head for grafting: its requirement moves onto its children and
     * its own command, and the head becomes usable when any child is. */
    private static void open(Ctx cx, CommandNode<CommandSourceStack> n) {
        // opened tracks nodes by identity, so a head is opened at most once. A second pass would
        // AND its requirement into the children again. The root is never opened.
        if (n == cx.d().getRoot() || !cx.opened().add(n))
            return;
        // Read before the field is replaced below. This is what the children and the head's own
        // command are given.
        Predicate<CommandSourceStack> own = n.getRequirement();
        if (own == ALWAYS || own instanceof AnyChild || own instanceof Opened)
            return;
        // Replacing a HiddenAlias with Opened would unhide the head, so it is reported and left as
        // it is.
        if (own instanceof HiddenAlias) {
            problem("/" + String.join(" ", cx.d().getPath(n)) + " : commandes deplacees sous un chemin masque");
            return;
        }
        // the children inherit the head's requirement
        for (CommandNode<CommandSourceStack> c : n.getChildren())
            setField(c, "requirement", andKeepHidden(own, c.getRequirement()));
        // and the head's own command is guarded by it
        if (n.getCommand() != null)
            setField(n, "command", guard(n.getCommand(), own));
        // The node must exist before AnyChild can point at it, so the link is set after
        // construction.
        AnyChild any = new AnyChild();
        any.node = n;
        // The head is now usable by anyone who can use a child, while its own action still needs
        // own through the guard above.
        setField(n, "requirement", new Opened(own, any));
    }

    private static CommandNode<CommandSourceStack> deepCopy(Ctx cx,
            CommandNode<CommandSourceStack> n, String path, String name, Predicate<CommandSourceStack> req,
            String onoff, java.util.function.BiFunction<Command<CommandSourceStack>, String, Command<CommandSourceStack>> cmd,
            boolean moved) {
        return copyRec(cx, n, path, name, req, onoff, cmd, moved);
    }

    private static CommandNode<CommandSourceStack> copyRec(Ctx cx,
            CommandNode<CommandSourceStack> n, String path, String name,
            Predicate<CommandSourceStack> req, String onoff,
            java.util.function.BiFunction<Command<CommandSourceStack>, String, Command<CommandSourceStack>> cmd,
            boolean moved) {
        // The function gets the old command and its full old path. For the hidden copy, that path
        // is what notice looks up.
        CommandNode<CommandSourceStack> c = node(n, name, req,
                n.getCommand() == null ? null : cmd.apply(n.getCommand(), path));
        if (n.getRedirect() != null)
            return c; // a redirect keeps its target, children are not copied
        for (CommandNode<CommandSourceStack> k : n.getChildren()) {
            String kp = path + " " + token(k);
            if (moved && cx.byFrom().containsKey(kp))
                continue; // moved by its own rule
            // a boolean argument named by the rule becomes two literals, "on" and "off"
            if (onoff != null && k instanceof ArgumentCommandNode<CommandSourceStack, ?> a
                    && a.getName().equals(onoff) && a.getType() instanceof BoolArgumentType) {
                for (boolean v : new boolean[]{true, false}) {
                    String lit = v ? "on" : "off";
                    java.util.function.BiFunction<Command<CommandSourceStack>, String, Command<CommandSourceStack>> inj =
                            (cc, p) -> withArg(cmd.apply(cc, p), onoff, v);
                    c.addChild(copyRec(cx, k, kp, lit, k.getRequirement(), null,
                            inj, moved, true));
                }
                continue;
            }
            c.addChild(copyRec(cx, k, kp, k.getName(), k.getRequirement(), onoff, cmd, moved));
        }
        return c;
    }

    /** Copies a node as a literal named {@code literal}, then its children with the regular copy. */
    private static CommandNode<CommandSourceStack> copyRec(Ctx cx, CommandNode<CommandSourceStack> n,
            String path, String literal, Predicate<CommandSourceStack> req, String onoff,
            java.util.function.BiFunction<Command<CommandSourceStack>, String, Command<CommandSourceStack>> cmd,
            boolean moved, boolean asLiteral) {
        // literal head with whatever command the original node had
        CommandNode<CommandSourceStack> c = new LiteralCommandNode<>(literal,
                n.getCommand() == null ? null : cmd.apply(n.getCommand(), path), req,
                n.getRedirect(), n.getRedirectModifier(), n.isFork());
        if (n.getRedirect() != null)
            return c;
        for (CommandNode<CommandSourceStack> k : n.getChildren())
            c.addChild(copyRec(cx, k, path + " " + token(k), k.getName(), k.getRequirement(), onoff, cmd, moved));
        return c;
    }

    /** A visible copy: same names, requirements and commands, hidden children left out. */
    private static CommandNode<CommandSourceStack> copyVisible(CommandNode<CommandSourceStack> n, String name,
            Predicate<CommandSourceStack> req) {
        CommandNode<CommandSourceStack> c = node(n, name, req, n.getCommand());
        if (n.getRedirect() != null)
            return c;
        for (CommandNode<CommandSourceStack> k : n.getChildren()) {
            if (HiddenAlias.hides(k))
                continue; // hidden by another rule
            c.addChild(copyVisible(k, k.getName(), k.getRequirement()));
        }
        return c;
    }

    @SuppressWarnings("unchecked")
    static CommandNode<CommandSourceStack> node(CommandNode<CommandSourceStack> n, String name,
            Predicate<CommandSourceStack> req, Command<CommandSourceStack> cmd) {
        if (n instanceof ArgumentCommandNode<CommandSourceStack, ?> a)
            return argNode(a, req, cmd, a.getCustomSuggestions());
        return new LiteralCommandNode<>(name, cmd, req, n.getRedirect(), n.getRedirectModifier(), n.isFork());
    }

    /** An argument rebuilt with the given requirement, command and suggestions, everything else kept. */
    private static <T> ArgumentCommandNode<CommandSourceStack, T> argNode(
            ArgumentCommandNode<CommandSourceStack, T> a, Predicate<CommandSourceStack> req,
            Command<CommandSourceStack> cmd, SuggestionProvider<CommandSourceStack> sugg) {
        return new ArgumentCommandNode<>(a.getName(), a.getType(), cmd, req, a.getRedirect(),
                a.getRedirectModifier(), a.isFork(), sugg);
    }

    /** Walks {@code to}, creating missing literal heads, then attaches {@code node} —
     * merging into an existing branch. */
    private static void mount(Ctx cx, LayoutRules.Rule r, List<String> to,
            CommandNode<CommandSourceStack> node) {
        CommandNode<CommandSourceStack> parent = cx.d().getRoot();
        for (int i = 0; i < to.size() - 1; i++) {
            String t = to.get(i);
            CommandNode<CommandSourceStack> next = child(parent, t);
            if (next == null) {
                // An argument head cannot be built from its token alone, so the rule stops here.
                if (t.startsWith("<")) {
                    problem("ligne " + r.line() + " : /" + r.toText() + " passe par un argument absent " + t);
                    return;
                }
                AnyChild any = new AnyChild();
                next = new LiteralCommandNode<>(t, null, any, null, null, false); // usable when a child is
                any.node = next;
                // Marked as opened so that open() never replaces the placeholder's AnyChild.
                cx.opened().add(next);
                parent.addChild(next);
            } else if (next.getRedirect() != null) {
                next = next.getRedirect(); // walk through a forked head
            }
            if (HiddenAlias.hides(next)) {
                // nothing is mounted under a hidden path
                problem("ligne " + r.line() + " : /" + r.toText() + " monte sous un chemin masque");
                return;
            }
            open(cx, next); // no child slips through an ancestor's permission
            parent = next;
        }
        // Lookup is by plain name, so a literal and an argument with the same name collide here.
        CommandNode<CommandSourceStack> existing = parent.getChild(node.getName());
        if (existing == null) {
            parent.addChild(node);
        } else if (HiddenAlias.hides(existing)) {
            // the slot holds a hidden old path: its children move under the new
            // node, still hidden, and the new node takes the slot
            for (CommandNode<CommandSourceStack> k : existing.getChildren())
                if (node.getChild(k.getName()) == null)
                    node.addChild(hiddenTop(k));
            replaceChild(parent, node);
        } else {
            // The new node itself is dropped, so its requirement is ANDed into each child it hands
            // over.
            open(cx, existing);
            Predicate<CommandSourceStack> top = node.getRequirement();
            for (CommandNode<CommandSourceStack> k : node.getChildren()) {
                setField(k, "requirement", andKeepHidden(top, k.getRequirement()));
                existing.addChild(k);
            }
            // the node's own command only fills an empty slot, guarded by the node's requirement
            if (node.getCommand() != null) {
                if (existing.getCommand() == null)
                    setField(existing, "command", guard(node.getCommand(), top));
                else
                    problem("ligne " + r.line() + " : /" + r.toText() + " existe deja avec sa propre action");
            }
        }
    }

    /** A child of a hidden old node, copied with a HiddenAlias requirement unless it
     * already hides; its children are reused as they are. */
    private static CommandNode<CommandSourceStack> hiddenTop(CommandNode<CommandSourceStack> k) {
        // Grandchildren are reused, not copied, so they stay shared with the old node.
        Predicate<CommandSourceStack> req = HiddenAlias.hides(k) ? k.getRequirement()
                : new HiddenAlias(k.getRequirement());
        CommandNode<CommandSourceStack> c = node(k, k.getName(), req, k.getCommand());
        if (k.getRedirect() == null)
            for (CommandNode<CommandSourceStack> g : k.getChildren())
                c.addChild(g);
        return c;
    }

    // ── feedback ────================================================

    /** Wraps an old path's command so each player hears the new name once, and the
     * console hears it once. Innermost rule wins when paths nest. Passes through
     * for {@code quiet} and {@code MASQUER} rules. */
    private static Command<CommandSourceStack> notice(Ctx cx,
            Command<CommandSourceStack> c, String oldPath) {
        if (c == null)
            return null;
        // The innermost rule wins: for "a b c", with rules on "a" and "a b", the rule on "a b" is
        // used.
        LayoutRules.Rule r = nearest(cx.byFrom(), oldPath);
        if (r == null || r.quiet() || r.kind() == LayoutRules.Kind.MASQUER)
            return c;
        return new Moved(c, oldPath, newPath(r, oldPath));
    }

    /** The rule hiding a path, or else the one hiding its nearest ancestor. */
    static LayoutRules.Rule nearest(Map<String, LayoutRules.Rule> byFrom, String path) {
        String p = path;
        while (true) {
            LayoutRules.Rule r = byFrom.get(p);
            if (r != null)
                return r;
            int sp = p.lastIndexOf(' ');
            if (sp < 0)
                return null;
            p = p.substring(0, sp);
        }
    }

    /** Where an old path now points: the rule's target, followed for a move by the
     * literal words below the old path. {@code null} = nowhere to point (MASQUER). */
    public static String newPath(LayoutRules.Rule r, String oldPath) {
        if (r.kind() == LayoutRules.Kind.MASQUER)
            return null;
        StringBuilder b = new StringBuilder("/").append(LayoutRules.display(r.to()));
        // Example: for a move from "a b", the old path "a b c <n> d" gives the target followed by
        // " c d". Other kinds point at the target only.
        if (r.kind() == LayoutRules.Kind.DEPLACER && oldPath.length() > r.fromText().length()) {
            for (String t : oldPath.substring(r.fromText().length()).trim().split(" ")) {
                if (t.isEmpty() || t.startsWith("<"))
                    continue; // arguments are left out
                b.append(' ').append(t);
            }
        }
        return b.toString();
    }

    // ── values: typable words that become a behaviour ─────================================

    /** Rebuilds the VALEURS argument: the new words are suggested, and translated
     * to the old values before any command below it runs. */
    private static void values(Ctx cx, LayoutRules.Rule r) {
        List<CommandNode<CommandSourceStack>> chain = resolve(cx.d().getRoot(), r.from());
        if (chain == null || !(chain.get(chain.size() - 1) instanceof ArgumentCommandNode<CommandSourceStack, ?> a)) {
            if (!r.optional())
                problem("ligne " + r.line() + " : argument /" + r.fromText() + " introuvable (valeurs)");
            return;
        }
        Map<String, String> map = r.values();
        String name = a.getName();
        java.util.function.BiFunction<Command<CommandSourceStack>, String, Command<CommandSourceStack>> tr =
                (c1, p) -> new Translated(c1, name, map);
        CommandNode<CommandSourceStack> parent = chain.size() == 1 ? cx.d().getRoot() : chain.get(chain.size() - 2);
        if (parent.getRedirect() != null)
            parent = parent.getRedirect(); // fork children sit on the redirect target
        SuggestionProvider<CommandSourceStack> sugg = renameSuggestions(a.getCustomSuggestions(), map);
        // The translator ignores the path. Children are copied with moved=false, so every command
        // below, including moved ones, gets the translation.
        CommandNode<CommandSourceStack> c = argNode(a, a.getRequirement(),
                a.getCommand() == null ? null : tr.apply(a.getCommand(), ""), sugg);
        for (CommandNode<CommandSourceStack> k : a.getChildren())
            c.addChild(copyRec(cx, k, "", k.getName(), k.getRequirement(), null, tr, false));
        replaceChild(parent, c);
    }

    /** Suggestions showing the new words in place of the old values; without an
     * original provider, the new words that match what was typed. */
    private static SuggestionProvider<CommandSourceStack> renameSuggestions(SuggestionProvider<CommandSourceStack> orig,
            Map<String, String> newToOld) {
        // If two new words share an old value, the later one is the word shown.
        Map<String, String> oldToNew = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : newToOld.entrySet())
            oldToNew.put(e.getValue(), e.getKey());
        return (ctx, b) -> {
            if (orig == null) {
                for (String w : newToOld.keySet())
                    if (w.startsWith(b.getRemainingLowerCase()))
                        b.suggest(w);
                return b.buildFuture();
            }
            String typed = b.getRemainingLowerCase();
            // A fresh builder at the same start keeps the original's suggestions apart, so they
            // can be renamed before they are returned.
            return orig.getSuggestions(ctx, b.createOffset(b.getStart())).thenApply(s -> {
                List<Suggestion> out = new ArrayList<>();
                Set<String> seen = new HashSet<>();
                for (Suggestion g : s.getList()) {
                    String n = oldToNew.getOrDefault(g.getText().toLowerCase(Locale.ROOT), g.getText());
                    // Renamed words may no longer match what was typed, so they are filtered
                    // again. seen drops duplicates created by renaming.
                    if (n.toLowerCase(Locale.ROOT).startsWith(typed) && seen.add(n))
                        out.add(new Suggestion(g.getRange(), n, g.getTooltip()));
                }
                return new Suggestions(s.getRange(), out);
            });
        };
    }

    // ── redirects: one word to a command that lives on another path ────────

    /** Rebuilds the ROUTE argument: its words are suggested, and typing one runs the
     * command of the target path instead of the argument's own command. */
    private static void route(Ctx cx, LayoutRules.Rule r) {
        List<CommandNode<CommandSourceStack>> chain = resolve(cx.d().getRoot(), r.from());
        if (chain == null || !(chain.get(chain.size() - 1) instanceof ArgumentCommandNode<CommandSourceStack, ?> a)) {
            if (!r.optional())
                problem("ligne " + r.line() + " : argument /" + r.fromText() + " introuvable (route)");
            return;
        }
        Map<String, Command<CommandSourceStack>> targets = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : r.values().entrySet()) {
            List<CommandNode<CommandSourceStack>> t = resolve(cx.d().getRoot(), LayoutRules.tokens(e.getValue()));
            Command<CommandSourceStack> tc = t == null ? null : t.get(t.size() - 1).getCommand();
            // One missing target drops the whole rule, and the argument keeps its original command
            // and suggestions.
            if (tc == null) {
                problem("ligne " + r.line() + " : cible de route /" + e.getValue() + " introuvable");
                return;
            }
            targets.put(e.getKey(), tc);
        }
        String name = a.getName();
        Command<CommandSourceStack> orig = a.getCommand();
        Command<CommandSourceStack> cmd = new Routed(orig, name, Map.copyOf(targets));
        SuggestionProvider<CommandSourceStack> base = a.getCustomSuggestions();
        // Route words are suggested first, then the original provider runs on the same builder.
        SuggestionProvider<CommandSourceStack> sugg = (ctx, b) -> {
            String typed = b.getRemainingLowerCase();
            for (String k : targets.keySet())
                if (k.startsWith(typed))
                    b.suggest(k);
            return base == null ? b.buildFuture() : base.getSuggestions(ctx, b);
        };
        CommandNode<CommandSourceStack> parent = chain.size() == 1 ? cx.d().getRoot() : chain.get(chain.size() - 2);
        if (parent.getRedirect() != null)
            parent = parent.getRedirect(); // fork children sit on the redirect target
        // A node without a command stays without one, so Routed's inner is never null. Children
        // are reused, not copied.
        CommandNode<CommandSourceStack> c = argNode(a, a.getRequirement(), orig == null ? null : cmd, sugg);
        for (CommandNode<CommandSourceStack> k : a.getChildren())
            c.addChild(k);
        replaceChild(parent, c);
    }

    private static String stringArg(CommandContext<CommandSourceStack> ctx, String name) {
        try {
            // A reflection failure or a non-string argument gives null, so the hooks fall back to
            // the unchanged context.
            Object v = arguments(ctx).get(name) instanceof ParsedArgument<?, ?> p ? p.getResult() : null;
            return v instanceof String s ? s.trim() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Wraps a command to run with a fixed argument value; a missing command stays missing. */
    private static Command<CommandSourceStack> withArg(Command<CommandSourceStack> c, String name,
            Object value) {
        if (c == null)
            return null;
        return new WithArg(c, name, value);
    }

    private static CommandContext<CommandSourceStack> replaceArg(CommandContext<CommandSourceStack> ctx,
            String name, Object value) {
        Map<String, ParsedArgument<CommandSourceStack, ?>> args = new LinkedHashMap<>(arguments(ctx));
        // The replacement spans the whole context range, not the argument's own. The map is
        // copied, so the original context is left unchanged.
        args.put(name, new ParsedArgument<>(ctx.getRange().getStart(), ctx.getRange().getEnd(), value));
        return new CommandContext<>(ctx.getSource(), ctx.getInput(), args, ctx.getCommand(),
                ctx.getRootNode(), ctx.getNodes(), ctx.getRange(), ctx.getChild(),
                ctx.getRedirectModifier(), ctx.isForked());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, ParsedArgument<CommandSourceStack, ?>> arguments(
            CommandContext<CommandSourceStack> ctx) {
        try {
            // The argument map is read through its private field by name. If Brigadier renames it,
            // every use fails with IllegalStateException.
            Field f = CommandContext.class.getDeclaredField("arguments");
            f.setAccessible(true);
            return (Map<String, ParsedArgument<CommandSourceStack, ?>>) f.get(ctx);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("brigadier CommandContext.arguments", e);
        }
    }

    /**
     * Brigadier's addChild merges into a same-named child instead of replacing it, so the maps are
     * written directly. A node is kept in only the one of literals and arguments that matches its
     * kind, so parsing cannot still find the old node there.
     */
    @SuppressWarnings("unchecked")
    static <S> void replaceChild(CommandNode<S> p, CommandNode<S> c) {
        try {
            Map<String, CommandNode<S>> children = (Map<String, CommandNode<S>>) get(p, "children");
            Map<String, Object> literals = (Map<String, Object>) get(p, "literals");
            Map<String, Object> arguments = (Map<String, Object>) get(p, "arguments");
            children.put(c.getName(), c);
            if (c instanceof LiteralCommandNode) {
                arguments.remove(c.getName());
                literals.put(c.getName(), c);
            } else {
                literals.remove(c.getName());
                arguments.put(c.getName(), c);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("brigadier CommandNode maps", e);
        }
    }

    private static Object get(CommandNode<?> n, String field) throws ReflectiveOperationException {
        Field f = CommandNode.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(n);
    }

    /**
     * Used for requirement and command, which Brigadier otherwise sets only when a node is built.
     */
    private static void setField(CommandNode<?> n, String field, Object value) {
        try {
            Field f = CommandNode.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(n, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("brigadier CommandNode." + field, e);
        }
    }
}
