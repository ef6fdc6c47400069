package com.solvinix.client.tab;

/**
 * The global tablist styles: the background glass, the header style and the charted colours.
 * They only change how the tablist is drawn.
 */
public final class TabStyle {

    private TabStyle() {}

    /** Background: 0 default · 1 lighter · 2 light frame · 3 zebra stripes · 4 accent line on top. */
    public static volatile int glass = 0;

    /** 0 none · 1 accent line under the header · 2 mini header · 3 plate · 4 islands. */
    public static volatile int header = 4;

    /** The charted colours for the background, accent and title, independent of the other styles. */
    public static volatile boolean charte = false;
}
