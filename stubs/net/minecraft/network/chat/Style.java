// Stand-in for Minecraft's Style (not the real class): the immutable look and behaviour of a piece
// of text. Unset parts (null) are inherited from the parent text.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

public final class Style {
    public static final ResourceLocation DEFAULT_FONT = ResourceLocation.withDefaultNamespace("default");
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null, null, null);

    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;
    private final String insertion;
    private final ResourceLocation font;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
            Boolean obfuscated, ClickEvent clickEvent, HoverEvent hoverEvent, String insertion, ResourceLocation font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.insertion = insertion;
        this.font = font;
    }

    public static Style create(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
            Boolean obfuscated, ClickEvent clickEvent, HoverEvent hoverEvent, String insertion, ResourceLocation font) {
        Style s = new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
        return s.equals(EMPTY) ? EMPTY : s;
    }

    public TextColor getColor() { return color; }

    public boolean isBold() { return bold == Boolean.TRUE; }

    public boolean isItalic() { return italic == Boolean.TRUE; }

    public boolean isUnderlined() { return underlined == Boolean.TRUE; }

    public boolean isStrikethrough() { return strikethrough == Boolean.TRUE; }

    public boolean isObfuscated() { return obfuscated == Boolean.TRUE; }

    public boolean isEmpty() { return this == EMPTY || this.equals(EMPTY); }

    public ClickEvent getClickEvent() { return clickEvent; }

    public HoverEvent getHoverEvent() { return hoverEvent; }

    public String getInsertion() { return insertion; }

    public ResourceLocation getFont() { return font != null ? font : DEFAULT_FONT; }

    // Raw (possibly unset) parts, for serialisation.
    Boolean rawBold() { return bold; }
    Boolean rawItalic() { return italic; }
    Boolean rawUnderlined() { return underlined; }
    Boolean rawStrikethrough() { return strikethrough; }
    Boolean rawObfuscated() { return obfuscated; }
    ResourceLocation rawFont() { return font; }

    public Style withColor(TextColor c) { return create(c, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font); }

    public Style withColor(ChatFormatting f) { return withColor(f != null ? TextColor.fromLegacyFormat(f) : null); }

    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }

    public Style withBold(Boolean v) { return create(color, v, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font); }

    public Style withItalic(Boolean v) { return create(color, bold, v, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font); }

    public Style withUnderlined(Boolean v) { return create(color, bold, italic, v, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font); }

    public Style withStrikethrough(Boolean v) { return create(color, bold, italic, underlined, v, obfuscated, clickEvent, hoverEvent, insertion, font); }

    public Style withObfuscated(Boolean v) { return create(color, bold, italic, underlined, strikethrough, v, clickEvent, hoverEvent, insertion, font); }

    public Style withClickEvent(ClickEvent e) { return create(color, bold, italic, underlined, strikethrough, obfuscated, e, hoverEvent, insertion, font); }

    public Style withHoverEvent(HoverEvent e) { return create(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, e, insertion, font); }

    public Style withInsertion(String s) { return create(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, s, font); }

    public Style withFont(ResourceLocation f) { return create(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, f); }

    /** Applies one legacy code: a colour, a format flag, or RESET (back to empty). */
    public Style applyFormat(ChatFormatting f) {
        // A null code returns this style unchanged here, while the game's applyFormat switches on
        // the value and throws a NullPointerException.
        if (f == null) return this;
        switch (f) {
            case OBFUSCATED: return withObfuscated(true);
            case BOLD: return withBold(true);
            case STRIKETHROUGH: return withStrikethrough(true);
            case UNDERLINE: return withUnderlined(true);
            case ITALIC: return withItalic(true);
            case RESET: return EMPTY;
            default: return withColor(f);
        }
    }

    /** Like applyFormat, but a colour also clears the format flags (as a legacy code in a string does). */
    public Style applyLegacyFormat(ChatFormatting f) {
        if (f != null && f.isColor()) {
            return create(TextColor.fromLegacyFormat(f), false, false, false, false, false, clickEvent, hoverEvent, insertion, font);
        }
        return applyFormat(f);
    }

    public Style applyFormats(ChatFormatting... fs) {
        Style s = this;
        for (ChatFormatting f : fs) s = s.applyFormat(f);
        return s;
    }

    /** This style with its unset parts taken from parent. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        return create(color != null ? color : parent.color,
                bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic,
                underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated,
                clickEvent != null ? clickEvent : parent.clickEvent,
                hoverEvent != null ? hoverEvent : parent.hoverEvent,
                insertion != null ? insertion : parent.insertion,
                font != null ? font : parent.font);
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Style s)) return false;
        return Objects.equals(color, s.color) && Objects.equals(bold, s.bold) && Objects.equals(italic, s.italic)
                && Objects.equals(underlined, s.underlined) && Objects.equals(strikethrough, s.strikethrough)
                && Objects.equals(obfuscated, s.obfuscated) && Objects.equals(clickEvent, s.clickEvent)
                && Objects.equals(hoverEvent, s.hoverEvent) && Objects.equals(insertion, s.insertion)
                && Objects.equals(font, s.font);
    }

    @Override public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    @Override public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
                + ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated + ", clickEvent=" + clickEvent
                + ", hoverEvent=" + hoverEvent + ", insertion=" + insertion + ", font=" + font + "}";
    }
}
