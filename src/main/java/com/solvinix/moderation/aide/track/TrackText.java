/*
 * Turns the raw item moves recorded during an assistance session into readable output. aggregate
 * merges equal raw moves into AideGear.Move records. toJson and fromJson round-trip those records,
 * with the item sample kept as its tag string. plain renders one move as a sentence chosen by its
 * kind, and both chat and journal build on it. chat caps the flagged moves and attaches item
 * hovers through stack, while journal lists every move in one line, with the signals first.
 */
package com.solvinix.moderation.aide.track;

import com.google.gson.JsonObject;
import com.solvinix.moderation.aide.AideGear;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;

/**
 * Surface lisible d'un dossier de suivi : aggregation, JSON, format, couleur et
 * presentation chat/journal des {@link AideGear.Move mouvements}.
 */
final class TrackText {

    /** Plafond des mouvements signales affiches dans le chat. */
    static final int CHAT_MAX = 14;

    private TrackText() {}

    /**
     * Additionne les mouvements egaux (meme type, memes parties, meme voie, meme objet,
     * meme sens) en conservant l'ordre de premiere apparition.
     */
    static List<AideGear.Move> aggregate(HolderLookup.Provider registries, List<TrackSession.RawMove> raw) {
        // The key is a list, so two moves merge when all six parts are equal element by element;
        // null parts compare fine. Each slot holds the first raw move and a running total. Because
        // the key has the sign of the count, moves of +3, +5 and -2 with the same parts give two
        // entries: +8 and -2.
        Map<List<Object>, Object[]> acc = new LinkedHashMap<>();
        for (TrackSession.RawMove m : raw) {
            List<Object> key = Arrays.asList(
                    m.kind, m.from, m.to, m.via, m.key, Integer.signum(m.count));
            Object[] slot = acc.get(key);
            if (slot == null) {
                acc.put(key, new Object[] {m, m.count});
            } else {
                // Only the count is summed; the sample, where, near and at of later duplicates are
                // dropped in favour of the first occurrence.
                slot[1] = (Integer) slot[1] + m.count;
            }
        }
        List<AideGear.Move> out = new ArrayList<>();
        for (Object[] slot : acc.values()) {
            TrackSession.RawMove m = (TrackSession.RawMove) slot[0];
            // An empty sample becomes null, which makes toJson omit "nbt" and makes stack return
            // an empty stack.
            CompoundTag sample = m.sample.isEmpty() ? null : TrackDeep.save(m.sample, registries);
            // A null key yields an empty item id; the Move takes the summed count and the first
            // occurrence's location, nearby players and time.
            out.add(new AideGear.Move(m.kind, m.from, m.to, m.via,
                    m.key == null ? "" : m.key.itemId(), sample,
                    (Integer) slot[1], m.where, m.near, m.at));
        }
        return out;
    }

    /** Mouvement -> JSON (NBT du sample repris tel quel). */
    static JsonObject toJson(AideGear.Move m) {
        JsonObject j = new JsonObject();
        j.addProperty("kind", m.kind());
        j.addProperty("from", m.from());
        j.addProperty("to", m.to());
        j.addProperty("via", m.via());
        j.addProperty("item", m.itemId());
        j.addProperty("count", m.count());
        j.addProperty("where", m.where());
        j.addProperty("near", m.near());
        j.addProperty("at", m.at());
        // The tag's string form is written, and fromJson reads it back through AideTrack.parse.
        if (m.sample() != null) {
            j.addProperty("nbt", m.sample().toString());
        }
        return j;
    }

    /** JSON -> mouvement (tolerant aux cles absentes). */
    static AideGear.Move fromJson(JsonObject j) {
        // A record without "kind" gives null, so callers must skip null results; other missing
        // keys default to "", 0, 0L or a null sample.
        if (!j.has("kind")) {
            return null;
        }
        return new AideGear.Move(
                optString(j, "kind"), optString(j, "from"), optString(j, "to"),
                optString(j, "via"), optString(j, "item"),
                j.has("nbt") ? AideTrack.parse(j.get("nbt").getAsString()) : null,
                j.has("count") ? j.get("count").getAsInt() : 0,
                optString(j, "where"), optString(j, "near"),
                j.has("at") ? j.get("at").getAsLong() : 0L);
    }

    private static String optString(JsonObject j, String key) {
        // A key that is present but holds JSON null is read as "" as well.
        return j.has(key) && !j.get(key).isJsonNull() ? j.get(key).getAsString() : "";
    }

    // -- Presentation chat / journal -------------------------------------------

    /** Reconstruit une pile de reference (count 1) pour ses noms, sans la donner. */
    static ItemStack stack(HolderLookup.Provider registries, CompoundTag tag) {
        // Callers such as itemName fall back to the raw item id when this returns an empty stack.
        if (tag == null || tag.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // The copy keeps the stored sample unchanged; forcing count 1 makes the stack only serve
        // for its name and hover.
        CompoundTag one = tag.copy();
        one.putInt("count", 1);
        // A tag that no longer parses (for example, a removed item) shows as an empty stack
        // instead of breaking the display.
        try {
            return ItemStack.parseOptional(registries, one);
        } catch (RuntimeException e) {
            return ItemStack.EMPTY;
        }
    }

    static String itemName(HolderLookup.Provider registries, AideGear.Move m) {
        ItemStack s = stack(registries, m.sample());
        return s.isEmpty() ? m.itemId() : s.getHoverName().getString();
    }

    static String plain(HolderLookup.Provider registries, AideGear.Move m) {
        // The count is absolute because the direction comes from the kind, or from the +/- of the
        // default branch: a count of -3 prints "3 x name".
        String item = Math.abs(m.count()) + " x " + itemName(registries, m);
        // Location and nearby players are appended only when they are non-empty; the default
        // branch leaves this tail out.
        String tail = (m.where().isEmpty() ? "" : " \u00b7 " + m.where())
                + (m.near().isEmpty() ? "" : " \u00b7 proches : " + m.near());
        return switch (m.kind()) {
            case "donne", "recu", "livre" ->
                    m.from() + " -> " + m.to() + " : " + item + " (" + m.via() + ")" + tail;
            case "depot" ->
                    m.from() + " a laisse " + item + " : " + m.to() + tail;
            case "perdu" ->
                    m.from() + " : " + item + " " + m.via() + tail;
            // A destination of "?" means only the source is known, so the line reads as a loss by
            // from; otherwise it reads as a gain by to.
            case "inconnu" -> m.to().equals("?")
                    ? m.from() + " a perdu " + item + " (" + m.via() + ")" + tail
                    : m.to() + " a gagne " + item + " (" + m.via() + ")" + tail;
            // The item part appears only for a non-zero count, and the target only when to is
            // non-empty.
            case "commande" ->
                    m.from() + " : " + (m.count() != 0 ? item + " " : "") + m.via()
                            + (m.to().isEmpty() ? "" : " -> " + m.to()) + tail;
            case "bloque" ->
                    "BLOQUE : " + m.from() + " \u2014 " + m.via() + tail;
            // Only a positive count gets "+"; zero and negative counts get "-".
            default ->
                    m.from() + " : " + (m.count() > 0 ? "+" : "-") + item + " (" + m.via() + ")";
        };
    }

    /**
     * Kinds that are not listed, "inconnu" and "commande" among them, fall to yellow.
     */
    private static ChatFormatting colour(String kind) {
        return switch (kind) {
            case "donne", "livre", "depot", "perdu" -> ChatFormatting.RED;
            case "recu" -> ChatFormatting.GOLD;
            case "bloque" -> ChatFormatting.DARK_AQUA;
            case "usage" -> ChatFormatting.GRAY;
            default -> ChatFormatting.YELLOW;
        };
    }

    /**
     * Lignes "suivi objet" pour le chat : les signaux d'abord (hover item), l'usage
     * resume en une ligne.
     */
    static List<Component> chat(HolderLookup.Provider registries, AideGear.Report report) {
        List<Component> out = new ArrayList<>();
        List<AideGear.Move> sig = new ArrayList<>();
        int usage = 0;
        // Signalled moves are kept one by one, while normal use is only counted for a single
        // summary line.
        for (AideGear.Move m : report.moves()) {
            if (m.signal()) {
                sig.add(m);
            } else {
                usage++;
            }
        }
        // With no moves at all, no header is emitted and the caller gets an empty list.
        if (sig.isEmpty() && usage == 0) {
            return out;
        }
        out.add(Component.literal("   Objets suivis pendant l'assistance :")
                .withStyle(ChatFormatting.GOLD));
        // At most CHAT_MAX lines are shown: 20 signals give 14 lines, then "... et 6 autre(s)".
        for (int i = 0; i < Math.min(CHAT_MAX, sig.size()); i++) {
            AideGear.Move m = sig.get(i);
            MutableComponent line = Component.literal("   \u2022 " + plain(registries, m))
                    .withStyle(colour(m.kind()));
            ItemStack s = stack(registries, m.sample());
            if (!s.isEmpty()) {
                // The cast picks the withStyle overload that transforms the current style, so the
                // colour already set is kept and the hover is added to it.
                line.withStyle((UnaryOperator<Style>) st ->
                        st.withHoverEvent(new HoverEvent(
                                HoverEvent.Action.SHOW_ITEM,
                                new HoverEvent.ItemStackInfo(s))));
            }
            out.add(line);
        }
        if (sig.size() > CHAT_MAX) {
            out.add(Component.literal("   ... et " + (sig.size() - CHAT_MAX)
                    + " autre(s) : voir le journal du staff.").withStyle(ChatFormatting.GRAY));
        }
        // Usage moves are shown only as a count here; their text goes to the journal.
        if (usage > 0) {
            out.add(Component.literal("   Usage normal (blocs poses, consomme, fabrique...) : "
                    + usage + " ligne(s) au journal.").withStyle(ChatFormatting.DARK_GRAY));
        }
        return out;
    }

    /** Resume de suivi pour la note du journal. Signaux d'abord. */
    static String journal(HolderLookup.Provider registries, AideGear.Report report) {
        // An empty report gives "", so nothing is appended to the note.
        if (report.moves().isEmpty()) {
            return "";
        }
        List<String> sig = new ArrayList<>();
        List<String> use = new ArrayList<>();
        // Unlike chat, no cap applies: every move is rendered in full.
        for (AideGear.Move m : report.moves()) {
            (m.signal() ? sig : use).add(plain(registries, m));
        }
        StringBuilder s = new StringBuilder();
        // Each section starts with its own " · " separator, so the result can be appended directly
        // to existing note text.
        if (!sig.isEmpty()) {
            s.append(" \u00b7 OBJETS SUIVIS : ").append(String.join(" ; ", sig));
        }
        if (!use.isEmpty()) {
            s.append(" \u00b7 usage : ").append(String.join(" ; ", use));
        }
        return s.toString();
    }
}
