// Stand-in for Sodium's OptionImpact (not the real class): how much an option costs in performance.
package net.caffeinemc.mods.sodium.api.config.option;

public enum OptionImpact {
    LOW, MEDIUM, HIGH
}
