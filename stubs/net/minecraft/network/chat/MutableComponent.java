// Stand-in for Minecraft's MutableComponent (not the real class): a component whose style and
// siblings can be changed. Its own text is either literal or a translation key with arguments,
// resolved through Language when read.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String literal;          // null for a translatable component
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private MutableComponent(String literal, String key, String fallback, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    static MutableComponent ofLiteral(String text) { return new MutableComponent(text == null ? "null" : text, null, null, null); }

    static MutableComponent ofTranslatable(String key, String fallback, Object[] args) {
        return new MutableComponent(null, key, fallback, args == null ? new Object[0] : args);
    }

    /** The translation key, or null for literal text. */
    public String getTranslationKey() { return key; }

    /** The translation arguments (empty for literal text). */
    public Object[] getArgs() { return args == null ? new Object[0] : args; }

    @Override public Style getStyle() { return style; }

    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent setStyle(Style s) {
        // A null style becomes Style.EMPTY here, while the game's setStyle stores the argument as
        // given.
        this.style = s == null ? Style.EMPTY : s;
        return this;
    }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    public MutableComponent append(Component c) {
        siblings.add(c);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> op) { return setStyle(op.apply(style)); }

    public MutableComponent withStyle(Style s) { return setStyle(s.applyTo(style)); }

    public MutableComponent withStyle(ChatFormatting f) { return setStyle(style.applyFormat(f)); }

    public MutableComponent withStyle(ChatFormatting... fs) { return setStyle(style.applyFormats(fs)); }

    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }

    @Override public MutableComponent plainCopy() { return new MutableComponent(literal, key, fallback, args); }

    @Override public MutableComponent copy() {
        MutableComponent c = plainCopy();
        c.style = style;
        c.siblings.addAll(siblings);
        return c;
    }

    /** This component's own pieces: the literal text, or the translation split around its arguments. */
    private List<FormattedText> ownParts() {
        if (literal != null) return List.of(FormattedText.of(literal));
        Language lang = Language.getInstance();
        // The translation is split again on every visit here, while the game caches the split for
        // each language.
        String fmt = lang.has(key) ? lang.getOrDefault(key) : (fallback != null ? fallback : key);
        List<FormattedText> out = new ArrayList<>();
        int next = 0;
        StringBuilder lit = new StringBuilder();
        for (int i = 0; i < fmt.length(); i++) {
            char ch = fmt.charAt(i);
            if (ch != '%' || i + 1 >= fmt.length()) {
                lit.append(ch);
                continue;
            }
            char n = fmt.charAt(i + 1);
            if (n == '%') {
                lit.append('%');
                i++;
                continue;
            }
            int idx = -1;
            int end = -1;
            if (n == 's') {
                idx = next++;
                end = i + 1;
            } else if (Character.isDigit(n)) {
                int j = i + 1;
                while (j < fmt.length() && Character.isDigit(fmt.charAt(j))) j++;
                if (j + 1 < fmt.length() && fmt.charAt(j) == '$' && fmt.charAt(j + 1) == 's') {
                    idx = Integer.parseInt(fmt.substring(i + 1, j)) - 1;
                    end = j + 1;
                }
            }
            // An unsupported placeholder such as %d is kept as plain text here, while the game
            // rejects the format and shows the whole translation as one unsplit text.
            if (end < 0) {
                lit.append(ch);
                continue;
            }
            if (lit.length() > 0) {
                out.add(FormattedText.of(lit.toString()));
                lit.setLength(0);
            }
            // An index past the arguments (%3$s with two arguments) is dropped silently here,
            // while the game treats it as a format error and falls back to the whole raw
            // translation.
            if (idx >= 0 && idx < args.length) {
                Object a = args[idx];
                out.add(a instanceof Component c ? c : FormattedText.of(String.valueOf(a)));
            }
            i = end;
        }
        if (lit.length() > 0) out.add(FormattedText.of(lit.toString()));
        return out;
    }

    @Override public <T> Optional<T> visit(ContentConsumer<T> consumer) {
        for (FormattedText p : ownParts()) {
            Optional<T> r = p.visit(consumer);
            if (r.isPresent()) return r;
        }
        for (Component s : siblings) {
            Optional<T> r = s.visit(consumer);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style mine = style.applyTo(parent);
        for (FormattedText p : ownParts()) {
            Optional<T> r = p.visit(consumer, mine);
            if (r.isPresent()) return r;
        }
        for (Component s : siblings) {
            Optional<T> r = s.visit(consumer, mine);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MutableComponent m)) return false;
        return Objects.equals(literal, m.literal) && Objects.equals(key, m.key) && Objects.equals(fallback, m.fallback)
                && Arrays.equals(args, m.args) && style.equals(m.style) && siblings.equals(m.siblings);
    }

    @Override public int hashCode() {
        return Objects.hash(literal, key, fallback, Arrays.hashCode(args), style, siblings);
    }

    @Override public String toString() {
        String own = literal != null ? "literal{" + literal + "}"
                : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
        return own + (style.isEmpty() ? "" : "[style=" + style + "]") + (siblings.isEmpty() ? "" : "[siblings=" + siblings + "]");
    }

    /** The raw literal text, or null for a translatable component (used by serialisation). */
    String literalText() { return literal; }

    String fallbackText() { return fallback; }
}
