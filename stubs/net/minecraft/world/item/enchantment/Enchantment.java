// Stand-in for Minecraft's Enchantment (not the real class): an enchantment's name and max level.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;

public record Enchantment(Component description, int maxLevel) {}
