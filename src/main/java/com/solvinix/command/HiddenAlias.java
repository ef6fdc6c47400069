package com.solvinix.command;

import com.mojang.brigadier.tree.CommandNode;

import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;

/**
 * Enveloppe un {@link Predicate} de permission afin de marquer une commande-alias
 * comme masquee. {@link #test} delegue simplement au predicat d'origine : seul le
 * type sert de marqueur.
 */
public final class HiddenAlias implements Predicate<CommandSourceStack> {

    private final Predicate<CommandSourceStack> inner;

    public HiddenAlias(Predicate<CommandSourceStack> inner) {
        this.inner = inner;
    }

    @Override
    public boolean test(CommandSourceStack source) {
        return inner.test(source);
    }

    /** Le noeud porte-t-il un {@link HiddenAlias} (alias a masquer) ? */
    public static boolean hides(CommandNode<?> node) {
        // Detection needs the requirement object itself to be a HiddenAlias. Combining it with
        // and/or yields another predicate type, and the mark is lost.
        return node != null && node.getRequirement() instanceof HiddenAlias;
    }
}
