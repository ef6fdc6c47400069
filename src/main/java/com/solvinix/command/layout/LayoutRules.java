package com.solvinix.command.layout;

import com.solvinix.Ranks;
import com.solvinix.command.help.HelpCatalog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

/**
 * The command-relocation table : one rule per line, in
 * /assets/ranks/help/deplacements.txt.
 *
 * Grammar of a line :
 *
 * - blank lines and lines starting with "#" are ignored ;
 * - KIND FROM => TO | OPTIONS, where KIND is one of deplacer, doublon, copie,
 *   masquer, valeurs, route ; masquer may leave out "=> TO" ;
 * - for valeurs, TO is a space-separated list of KEY=VALUE pairs ;
 *   for route, the pairs are separated by " ; ".
 *
 * Options : "onoff SUB", "calme", "client", "optionnel".
 *
 * Lines that do not parse are collected in {@link #errors()} and logged.
 */
public final class LayoutRules {

    /** The shipped table, as a classpath resource. */
    public static final String RESOURCE = "/assets/ranks/help/deplacements.txt";

    private LayoutRules() {
    }

    /** Move kind. */
    public enum Kind {
        /**
         * Matched against the KIND word of a line, upper-cased with Locale.ROOT.
         */
        DEPLACER, DOUBLON, COPIE, MASQUER, VALEURS, ROUTE;

        /** Whether the rule hides the old spelling. */
        public boolean hides() {
            // COPIE, VALEURS and ROUTE keep the old spelling visible.
            return this == DEPLACER || this == DOUBLON || this == MASQUER;
        }
    }

    /**
     * One parsed rule. Tokens are literal names or "<name>" placeholders ;
     * {@code onoff} is the argument of the onoff option, or null.
     */
    public record Rule(Kind kind, List<String> from, List<String> to,
                       Map<String, String> values, String onoff, boolean quiet,
                       boolean client, boolean optional, int line) {

        /** The old syntax as written, placeholders included. */
        public String fromText() {
            return String.join(" ", from);
        }

        public String toText() {
            return String.join(" ", to);
        }
    }

    /** Rules added at runtime, listed after the file rules. */
    public static final List<Rule> EXTRA = new CopyOnWriteArrayList<>();

    private static volatile List<Rule> fileRules;
    private static final List<String> ERRORS = Collections.synchronizedList(new ArrayList<>());

    /** File rules then {@link #EXTRA}, in load order. */
    public static List<Rule> all() {
        // A fresh list per call; EXTRA is copy-on-write, so runtime additions never disturb a
        // caller's iteration.
        List<Rule> out = new ArrayList<>(file());
        out.addAll(EXTRA);
        return out;
    }

    /** Parsing errors of the shipped table. */
    public static List<String> errors() {
        // Forces the load, so errors are filled before they are copied.
        file();
        return List.copyOf(ERRORS);
    }

    /** The shipped table, parsed once ; lines that do not parse are reported, not applied. */
    public static List<Rule> file() {
        // Double-checked locking on the volatile field: load runs once, even when it yields an
        // empty table.
        List<Rule> r = fileRules;
        if (r == null) {
            synchronized (LayoutRules.class) {
                r = fileRules;
                if (r == null) {
                    fileRules = r = load();
                }
            }
        }
        return r;
    }

    private static List<Rule> load() {
        List<Rule> out = new ArrayList<>();
        ERRORS.clear();
        try (InputStream in = LayoutRules.class.getResourceAsStream(RESOURCE)) {
            // A missing resource caches an empty table; it is never retried.
            if (in == null) {
                ERRORS.add("table introuvable : " + RESOURCE);
                return List.of();
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            int n = 0;
            while ((line = br.readLine()) != null) {
                // Counts every physical line, blank and comment lines included, so error numbers
                // match the file.
                n++;
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                Rule rule = parse(line, n);
                if (rule == null) {
                    ERRORS.add("ligne " + n + " illisible : " + line);
                    continue;
                }
                out.add(rule);
            }
        } catch (Exception e) {
            // Rules parsed before a read failure are still kept.
            ERRORS.add("lecture de la table : " + e);
        }
        if (!ERRORS.isEmpty()) {
            // Guarded so that a logging failure cannot stop the table from loading.
            try {
                Ranks.LOGGER.warn("[commandes] table des deplacements : {}", ERRORS);
            } catch (Throwable ignored) {
                // logging unavailable
            }
        }
        return List.copyOf(out);
    }

    /** Parses one rule line, or returns null. */
    public static Rule parse(String line, int n) {
        String rest = line;
        String opts = "";
        // Only " | " with spaces splits off the options; a bare "|" stays in the rule.
        int bar = rest.indexOf(" | ");
        if (bar >= 0) {
            opts = rest.substring(bar + 3).trim();
            rest = rest.substring(0, bar).trim();
        }
        // A line needs a KIND word followed by a space.
        int sp = rest.indexOf(' ');
        if (sp < 0) {
            return null;
        }
        Kind kind;
        try {
            kind = Kind.valueOf(rest.substring(0, sp).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
        String body = rest.substring(sp + 1).trim();
        String from = body;
        String to = "";
        int arrow = body.indexOf("=>");
        if (arrow >= 0) {
            from = body.substring(0, arrow).trim();
            to = body.substring(arrow + 2).trim();
        }
        // Without "=>" the whole body is FROM, which only masquer accepts.
        if (from.isEmpty() || (kind != Kind.MASQUER && to.isEmpty())) {
            return null;
        }
        Map<String, String> values = new LinkedHashMap<>();
        List<String> toToks = List.of();
        if (kind == Kind.VALEURS || kind == Kind.ROUTE) {
            // route pairs are separated by " ; ", valeurs pairs by whitespace
            String[] entries = kind == Kind.ROUTE ? to.split(" ; ") : to.split("\\s+");
            // "a=1 b=2" for valeurs, or "a=1 2 ; b=3" for route, where a gets "1 2".
            for (String e : entries) {
                int eq = e.indexOf('=');
                // Rejects a pair without "=" or with an empty key; keys are lower-cased and a
                // later duplicate overwrites.
                if (eq <= 0) {
                    return null;
                }
                values.put(e.substring(0, eq).trim().toLowerCase(Locale.ROOT),
                        e.substring(eq + 1).trim());
            }
        } else if (!to.isEmpty()) {
            toToks = tokens(to);
        }
        String onoff = null;
        boolean quiet = false, client = false, optional = false;
        String[] o = opts.isEmpty() ? new String[0] : opts.split("\\s+");
        for (int i = 0; i < o.length; i++) {
            switch (o[i]) {
                case "onoff" -> {
                    // "onoff SUB" takes the next word as its argument
                    if (i + 1 >= o.length) {
                        return null;
                    }
                    i++;
                    onoff = o[i];
                }
                case "calme" -> quiet = true;
                case "client" -> client = true;
                case "optionnel" -> optional = true;
                // One unknown option rejects the whole line.
                default -> {
                    return null;
                }
            }
        }
        // Map.copyOf does not keep the pairs' written order.
        return new Rule(kind, tokens(from), toToks, Map.copyOf(values), onoff, quiet, client, optional, n);
    }

    /** Syntax tokens, split on whitespace, without a leading slash. */
    public static List<String> tokens(String s) {
        s = s.trim();
        // Only one leading slash is dropped; a blank string gives an empty list.
        if (s.startsWith("/")) {
            s = s.substring(1);
        }
        List<String> out = new ArrayList<>();
        for (String t : s.split("\\s+")) {
            if (!t.isEmpty()) {
                out.add(t);
            }
        }
        return List.copyOf(out);
    }

    /** One label shown in the syntaxes : "<x>" through the argument names, literals as typed. */
    public static String display(List<String> toks) {
        StringBuilder b = new StringBuilder();
        for (String t : toks) {
            if (b.length() > 0) {
                b.append(' ');
            }
            if (t.startsWith("<") && t.endsWith(">")) {
                b.append('<').append(HelpCatalog.argName(t.substring(1, t.length() - 1))).append('>');
            } else {
                b.append(t);
            }
        }
        return b.toString();
    }

    /**
     * The chat message for an old spelling : its new spelling, clickable to
     * put it into the chat.
     */
    public static MutableComponent movedMessage(String now) {
        // Inserts the text before the first placeholder plus a space: "/rank home <name>" gives
        // "/rank home ".
        String insert = now.contains("<") ? now.substring(0, now.indexOf('<')).trim() + " " : now + " ";
        return Component.literal("Commande deplacee : utilise ")
                .withStyle(ChatFormatting.GOLD)
                .append(Component.literal(now).withStyle(s -> s.withColor(ChatFormatting.YELLOW)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, insert))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.literal("Clic : l'ecrire dans le chat")))))
                .append(Component.literal(" (l'ancienne marche encore).").withStyle(ChatFormatting.GRAY));
    }
}
