// Stand-in for Minecraft's FormattedCharSink (not the real class): receives styled code points one by one.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** Returns false to stop the iteration. */
    boolean accept(int index, Style style, int codePoint);
}
