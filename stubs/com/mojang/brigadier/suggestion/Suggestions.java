// Stand-in for Brigadier's Suggestions (not the real class): the completions offered for one spot of a line.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Compares by identity here; Brigadier's Suggestions compares range and list.
 */
public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());

    private final StringRange range;
    private final List<Suggestion> suggestions;

    public Suggestions(StringRange range, List<Suggestion> suggestions) {
        this.range = range;
        this.suggestions = suggestions;
    }

    public StringRange getRange() {
        return range;
    }

    public List<Suggestion> getList() {
        return suggestions;
    }

    public boolean isEmpty() {
        return suggestions.isEmpty();
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /** All the suggestions of several sets, over one common span of {@code command}. */
    public static Suggestions merge(String command, Collection<Suggestions> input) {
        if (input.isEmpty())
            return EMPTY;
        if (input.size() == 1)
            return input.iterator().next();
        List<Suggestion> all = new ArrayList<>();
        for (Suggestions s : input)
            all.addAll(s.getList());
        return create(command, all);
    }

    /** Widens every suggestion to the span covering them all, drops repeats, sorts by text ignoring case. */
    public static Suggestions create(String command, Collection<Suggestion> suggestions) {
        if (suggestions.isEmpty())
            return EMPTY;
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        for (Suggestion s : suggestions) {
            start = Math.min(start, s.getRange().getStart());
            end = Math.max(end, s.getRange().getEnd());
        }
        StringRange range = new StringRange(start, end);
        Set<Suggestion> seen = new LinkedHashSet<>();
        for (Suggestion s : suggestions)
            seen.add(s.expand(command, range));
        List<Suggestion> sorted = new ArrayList<>(seen);
        sorted.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(range, sorted);
    }

    @Override
    public String toString() {
        // Brigadier's toString also prints the range.
        return "Suggestions" + suggestions;
    }
}
