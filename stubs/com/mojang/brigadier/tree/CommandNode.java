// Stand-in for Brigadier's CommandNode (not the real class): one node of the command tree — its children,
// who may use it, what it runs, and where it redirects.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.RedirectModifier;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
    // The mod's layout and spawn code edit these maps and the requirement/command fields by reflection
    // (by these names): children holds every child by name, literals and arguments the ones of each kind.
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Map<String, LiteralCommandNode<S>> literals = new LinkedHashMap<>();
    private final Map<String, ArgumentCommandNode<S, ?>> arguments = new LinkedHashMap<>();
    private Predicate<S> requirement;
    private final CommandNode<S> redirect;
    private final RedirectModifier<S> modifier;
    private final boolean forks;
    private Command<S> command;

    protected CommandNode(Command<S> command, Predicate<S> requirement, CommandNode<S> redirect,
            RedirectModifier<S> modifier, boolean forks) {
        this.command = command;
        this.requirement = requirement;
        this.redirect = redirect;
        this.modifier = modifier;
        this.forks = forks;
    }

    public Command<S> getCommand() {
        return command;
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    public CommandNode<S> getRedirect() {
        return redirect;
    }

    public RedirectModifier<S> getRedirectModifier() {
        return modifier;
    }

    public boolean isFork() {
        return forks;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /**
     * Adds a child. A child of the same name already there is merged into instead: it keeps its own
     * requirement, takes the new command if the new node has one, and gets the new node's children (merged
     * the same way).
     */
    public void addChild(CommandNode<S> node) {
        if (node instanceof RootCommandNode)
            throw new UnsupportedOperationException("Cannot add a RootCommandNode as a child to any other CommandNode");
        CommandNode<S> existing = children.get(node.getName());
        if (existing != null) {
            if (node.getCommand() != null)
                existing.command = node.getCommand();
            for (CommandNode<S> grandchild : node.getChildren())
                existing.addChild(grandchild);
            return;
        }
        children.put(node.getName(), node);
        if (node instanceof LiteralCommandNode<S> literal)
            literals.put(node.getName(), literal);
        else if (node instanceof ArgumentCommandNode<S, ?> argument)
            arguments.put(node.getName(), argument);
    }

    /**
     * The children worth trying at the reader's position: the literal named by the next word if there is
     * one, else every argument child.
     */
    public Collection<? extends CommandNode<S>> getRelevantNodes(StringReader input) {
        if (!literals.isEmpty()) {
            String rest = input.getRemaining();
            int sp = rest.indexOf(' ');
            LiteralCommandNode<S> lit = literals.get(sp < 0 ? rest : rest.substring(0, sp));
            if (lit != null)
                return List.of(lit);
        }
        return arguments.values();
    }

    public abstract String getName();

    /** Reads this node's part of the line and records it (and any argument value) in the context. */
    public abstract void parse(StringReader reader, CommandContextBuilder<S> contextBuilder) throws CommandSyntaxException;

    public abstract java.util.concurrent.CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context,
            SuggestionsBuilder builder) throws CommandSyntaxException;


    @Override
    public String toString() {
        // Brigadier's nodes print as <literal name> or <argument name:type>; this stub prints the
        // class name and the node name in braces.
        return getClass().getSimpleName() + "{" + getName() + "}";
    }
}
