// Stand-in for Brigadier's CommandDispatcher (not the real class): holds the command tree, parses a typed
// line against it for a source, runs the matched command and offers completions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR = ' ';

    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Adds a literal tree under the root (merging with a root of the same name) and returns its node. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    // ── parsing ──────────────────────────────────────────────────────────

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        CommandContextBuilder<S> ctx = new CommandContextBuilder<>(this, source, root, command.getCursor());
        return parseFrom(root, command, ctx);
    }

    /**
     * Tries each usable child of {@code node} that may match at the reader's position. A child that parses
     * must be followed by the end of the line or a space; after a space, parsing goes on under the child
     * (or, for a redirect, under its target in a new child context). Of the branches that parsed, the one
     * that read the whole line wins, else the one that read furthest; when none parsed, the context stays
     * as it was and the failures are reported by node.
     */
    private ParseResults<S> parseFrom(CommandNode<S> node, StringReader reader, CommandContextBuilder<S> ctx) {
        S source = ctx.getSource();
        int start = reader.getCursor();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        if (reader.canRead()) {
            for (CommandNode<S> child : node.getRelevantNodes(reader)) {
                if (!child.canUse(source))
                    continue;
                CommandContextBuilder<S> branch = ctx.copy();
                StringReader r = new StringReader(reader);
                try {
                    child.parse(r, branch);
                    if (r.canRead() && r.peek() != ARGUMENT_SEPARATOR)
                        throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator()
                                .createWithContext(r);
                } catch (CommandSyntaxException e) {
                    errors.put(child, e);
                    continue;
                } catch (RuntimeException e) {
                    errors.put(child, CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherParseException()
                            .createWithContext(r, String.valueOf(e.getMessage())));
                    continue;
                }
                branch.withCommand(child.getCommand());
                ParseResults<S> result;
                if (!r.canRead()) {
                    result = new ParseResults<>(branch, r, Map.of());
                } else {
                    // The space is skipped even when nothing follows it: for "foo " the recursive
                    // call finds nothing to read and returns a clean result at the end, so the
                    // line runs foo. Brigadier steps past a space only when a character follows it
                    // (for a non-redirect node) and otherwise leaves the space unread, so its
                    // execute rejects the line.
                    r.skip(); // the separator
                    if (child.getRedirect() != null) {
                        CommandNode<S> target = child.getRedirect();
                        CommandContextBuilder<S> sub = new CommandContextBuilder<>(this, source, target, r.getCursor());
                        ParseResults<S> rest = parseFrom(target, r, sub);
                        branch.withChild(rest.getContext(), child.getRedirectModifier(), child.isFork());
                        // The redirect result competes with sibling branches here; Brigadier
                        // returns it at once.
                        result = new ParseResults<>(branch, rest.getReader(), rest.getExceptions());
                    } else {
                        result = parseFrom(child, r, branch);
                    }
                }
                if (best == null || better(result, best))
                    best = result;
            }
        }
        if (best != null)
            return best;
        reader.setCursor(start);
        return new ParseResults<>(ctx, reader, errors);
    }

    private static boolean better(ParseResults<?> a, ParseResults<?> b) {
        boolean aDone = !a.getReader().canRead(), bDone = !b.getReader().canRead();
        if (aDone != bDone)
            return aDone;
        boolean aClean = a.getExceptions().isEmpty(), bClean = b.getExceptions().isEmpty();
        if (aClean != bClean)
            return aClean;
        // Brigadier applies only the first two tests and keeps the earlier branch on a tie; this
        // also prefers the branch that read further, e.g. a cursor of 7 over 4.
        return a.getReader().getCursor() > b.getReader().getCursor();
    }

    // ── execution ────────────────────────────────────────────────────────

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /**
     * Runs a parsed line. Text left unparsed is an error: the one failure if a single branch failed, else
     * "unknown command" when nothing matched and "incorrect argument" past a matched part. A line ending on
     * a node without a command is an unknown (incomplete) command. After a redirect, the rest runs in the
     * child context, once per source the redirect modifier gives (a fork skips sources that fail).
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        ImmutableStringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1)
                throw parse.getExceptions().values().iterator().next();
            if (parse.getContext().getRange().isEmpty())
                throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().createWithContext(reader);
        }
        CommandContext<S> ctx = parse.getContext().build(reader.getString());
        if (ctx.getLastChild().getCommand() == null)
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
        return run(ctx);
    }

    private int run(CommandContext<S> ctx) throws CommandSyntaxException {
        CommandContext<S> child = ctx.getChild();
        if (child == null)
            return ctx.getCommand().run(ctx);
        RedirectModifier<S> modifier = ctx.getRedirectModifier();
        if (modifier == null)
            return run(child.copyFor(ctx.getSource()));
        Collection<S> sources;
        try {
            sources = modifier.apply(ctx);
        } catch (CommandSyntaxException e) {
            if (ctx.isForked())
                return 0;
            throw e;
        }
        int total = 0;
        for (S s : sources) {
            try {
                total += run(child.copyFor(s));
            } catch (CommandSyntaxException e) {
                if (!ctx.isForked())
                    throw e;
            }
        }
        // This sums what the commands return; when the redirect forks, Brigadier instead returns
        // how many sources ran without failing.
        return total;
    }

    // ── completions ──────────────────────────────────────────────────────

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getTotalLength());
    }

    /**
     * Completions for the line up to {@code cursor}: the children of the last whole node before a space, or,
     * when the line ends inside a token, the alternatives to that token from where it starts.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        String full = parse.getReader().getString();
        // A cursor past the end is clamped here, where Brigadier's substring would throw.
        String typed = full.substring(0, Math.min(cursor, full.length()));
        S source = parse.getContext().getSource();
        // The prefix is parsed again here, while Brigadier reuses the context of the given parse,
        // so these suggestions depend only on the text before the cursor.
        CommandContextBuilder<S> ctx = parse(typed, source).getContext().getLastChild();
        List<ParsedCommandNode<S>> nodes = ctx.getNodes();

        CommandNode<S> parent;
        int start;
        if (nodes.isEmpty()) {
            parent = ctx.getRootNode();
            start = ctx.getRange().getStart();
        } else {
            ParsedCommandNode<S> last = nodes.get(nodes.size() - 1);
            if (last.getRange().getEnd() < typed.length()) {
                parent = last.getNode().getRedirect() != null ? last.getNode().getRedirect() : last.getNode();
                start = last.getRange().getEnd() + 1;
            } else {
                parent = nodes.size() >= 2 ? nodes.get(nodes.size() - 2).getNode() : ctx.getRootNode();
                start = last.getRange().getStart();
            }
        }
        CommandContext<S> built = ctx.build(typed);
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            // Runtime exceptions are swallowed here too; Brigadier catches only
            // CommandSyntaxException and lets the others propagate.
            try {
                if (child.canUse(source))
                    futures.add(child.listSuggestions(built, new SuggestionsBuilder(typed, start)));
            } catch (CommandSyntaxException | RuntimeException ignored) {
                // a provider that fails offers nothing
            }
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenApply(v -> {
            List<Suggestions> all = new ArrayList<>();
            for (CompletableFuture<Suggestions> f : futures)
                all.add(f.join());
            return Suggestions.merge(typed, all);
        });
    }

    // ── paths ────────────────────────────────────────────────────────────

    /** The names from the root down to {@code target}; empty for the root or a node not in the tree. */
    public Collection<String> getPath(CommandNode<S> target) {
        List<String> path = new ArrayList<>();
        Set<CommandNode<S>> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        return find(root, target, path, seen) ? path : List.of();
    }

    private boolean find(CommandNode<S> at, CommandNode<S> target, List<String> path, Set<CommandNode<S>> seen) {
        if (at == target)
            return true;
        if (!seen.add(at))
            return false;
        for (CommandNode<S> child : at.getChildren()) {
            path.add(child.getName());
            if (find(child, target, path, seen))
                return true;
            path.remove(path.size() - 1);
        }
        return false;
    }

    /** The node at the end of a path of names from the root, or null. */
    public CommandNode<S> findNode(Collection<String> path) {
        CommandNode<S> node = root;
        for (String name : path) {
            node = node.getChild(name);
            if (node == null)
                return null;
        }
        return node;
    }
}
