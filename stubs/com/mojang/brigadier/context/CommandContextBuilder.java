// Stand-in for Brigadier's CommandContextBuilder (not the real class): the context being filled in while a
// line is parsed; build(input) makes the CommandContext a command runs with.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.RedirectModifier;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContextBuilder<S> {
    private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
    private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
    private final CommandDispatcher<S> dispatcher;
    private final CommandNode<S> rootNode;
    private S source;
    private Command<S> command;
    private CommandContextBuilder<S> child;
    private StringRange range;
    private RedirectModifier<S> modifier;
    private boolean forks;

    public CommandContextBuilder(CommandDispatcher<S> dispatcher, S source, CommandNode<S> rootNode, int start) {
        this.dispatcher = dispatcher;
        this.source = source;
        this.rootNode = rootNode;
        this.range = StringRange.at(start);
    }

    public CommandContextBuilder<S> withSource(S source) {
        this.source = source;
        return this;
    }

    public S getSource() {
        return source;
    }

    public CommandNode<S> getRootNode() {
        return rootNode;
    }

    public CommandDispatcher<S> getDispatcher() {
        return dispatcher;
    }

    public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> argument) {
        arguments.put(name, argument);
        return this;
    }

    public Map<String, ParsedArgument<S, ?>> getArguments() {
        return arguments;
    }

    public CommandContextBuilder<S> withCommand(Command<S> command) {
        this.command = command;
        return this;
    }

    public Command<S> getCommand() {
        return command;
    }

    /** Records a matched node; the context's span grows to cover it. */
    public CommandContextBuilder<S> withNode(CommandNode<S> node, StringRange range) {
        nodes.add(new ParsedCommandNode<>(node, range));
        // Unlike Brigadier, whose withNode always widens the span with encompassing and also takes
        // the node's redirect modifier and fork flag, this stub swaps an empty start span for the
        // first node's span (start 0, first node 5..8 gives 5..8, not 0..8) and leaves modifier
        // and forks alone.
        this.range = nodes.size() == 1 && this.range.isEmpty() ? range : StringRange.encompassing(this.range, range);
        return this;
    }

    public List<ParsedCommandNode<S>> getNodes() {
        return nodes;
    }

    /** The context after a redirect, with the redirecting node's modifier and fork flag. */
    public CommandContextBuilder<S> withChild(CommandContextBuilder<S> child, RedirectModifier<S> modifier, boolean forks) {
        // Brigadier's withChild takes only the child; here modifier and forks are set only through
        // this call.
        this.child = child;
        this.modifier = modifier;
        this.forks = forks;
        return this;
    }

    public CommandContextBuilder<S> getChild() {
        return child;
    }

    public CommandContextBuilder<S> getLastChild() {
        CommandContextBuilder<S> c = this;
        while (c.child != null)
            c = c.child;
        return c;
    }

    public StringRange getRange() {
        return range;
    }

    public RedirectModifier<S> getRedirectModifier() {
        return modifier;
    }

    public boolean isForked() {
        return forks;
    }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> c = new CommandContextBuilder<>(dispatcher, source, rootNode, range.getStart());
        c.arguments.putAll(arguments);
        c.nodes.addAll(nodes);
        c.command = command;
        c.child = child;
        c.range = range;
        c.modifier = modifier;
        c.forks = forks;
        return c;
    }

    public CommandContext<S> build(String input) {
        return new CommandContext<>(source, input, new LinkedHashMap<>(arguments), command, rootNode,
                List.copyOf(nodes), range, child == null ? null : child.build(input), modifier, forks);
    }
}
