// Stand-in for Brigadier's Message (not the real class): a text that can be shown to a player.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
