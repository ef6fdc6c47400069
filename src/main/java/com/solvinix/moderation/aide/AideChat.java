/*
 * Builds the chat components, strings and toast used for help requests. Most lines start from
 * prefix(), players are shown through name(), and clickable actions come from button, which runs a
 * command, or suggest, which fills the chat box. Staff without the mod get a detailed multi-line
 * form and staff with it a one-line form, both ending with accept and refuse buttons built from
 * the player's name. The equipment report turns AideGear lines into text with colour and an item
 * hover. Every helper that takes a registry falls back to item ids when it is null.
 */
package com.solvinix.moderation.aide;

import com.solvinix.api.fx.RanksPopups;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

/**
 * Les lignes de chat des demandes d'aide : prefixe, messages ok/echec/info, boutons cliquables,
 * la demande telle que la staff la voit (longue sans client, courte avec), le toast, la duree,
 * le lieu et le bilan d'equipement de fin d'intervention.
 */
public final class AideChat {

    private AideChat() {}

    /** Couleur des toasts d'aide. */
    static final int COLOR = 0xFFB347;

    /** "[Aide] ". */
    public static MutableComponent prefix() {
        return Component.literal("[Aide] ").withStyle(ChatFormatting.GOLD);
    }

    /** Un pseudo mis en avant. */
    public static MutableComponent name(String name) {
        // A null or empty name is shown as "?", so a line never loses its subject.
        return Component.literal(name == null || name.isEmpty() ? "?" : name)
                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD);
    }

    public static MutableComponent ok(String msg) {
        return prefix().append(Component.literal(msg).withStyle(ChatFormatting.GREEN));
    }

    public static MutableComponent fail(String msg) {
        return prefix().append(Component.literal(msg).withStyle(ChatFormatting.RED));
    }

    public static MutableComponent info(String msg) {
        return prefix().append(Component.literal(msg).withStyle(ChatFormatting.YELLOW));
    }

    /** Bouton qui lance {@code command} au clic. */
    public static MutableComponent button(String label, ChatFormatting color, String command, String hover) {
        // The click runs the command as the clicking player, so the command string must be
        // complete, leading slash included.
        return Component.literal(label).withStyle(s -> s.withColor(color).withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(hover))));
    }

    /** Bouton qui ecrit {@code command} dans le chat, a completer. */
    public static MutableComponent suggest(String label, String command, String hover) {
        return Component.literal(label).withStyle(s -> s.withColor(ChatFormatting.AQUA).withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(hover))));
    }

    /** "45 s", "12 min", "1 h 05", "2 j 3 h". */
    public static String duration(long ms) {
        // Negative durations count as zero, and each unit is truncated, not rounded. 3,900,000 ms
        // is 3,900 s or 65 min, so 1 h with 5 left over, shown as "1 h 05". 183,600,000 ms is 51
        // h, shown as "2 j 3 h", dropping the minutes.
        long s = Math.max(0L, ms) / 1000L;
        if (s < 60) return s + " s";
        long m = s / 60;
        if (m < 60) return m + " min";
        long h = m / 60;
        if (h < 24) return h + " h " + String.format("%02d", m % 60);
        return (h / 24) + " j " + (h % 24) + " h";
    }

    /** Le lieu de la demande : "overworld 120 64 -35" (namespace minecraft omis). */
    public static String where(AideRequest r) {
        String dim = r.dim == null ? "?" : r.dim;
        if (dim.startsWith("minecraft:")) dim = dim.substring("minecraft:".length());
        // Coordinates are floored before the cast, so a negative position such as -35.2 shows as
        // -36, the block the position lies in.
        return dim + " " + (int) Math.floor(r.x) + " " + (int) Math.floor(r.y) + " " + (int) Math.floor(r.z);
    }

    /** [Accepter] [Refuser] pour une demande ouverte. */
    public static MutableComponent acceptRefuse(AideRequest r) {
        // Both commands name the request's player, so the buttons address the request through that
        // name.
        return Component.literal(" ")
                .append(button("[Accepter]", ChatFormatting.GREEN, "/staff aide accepter " + r.playerName,
                        "Prendre la demande de " + r.playerName + " (teleportation)"))
                .append(Component.literal(" "))
                .append(button("[Refuser]", ChatFormatting.RED, "/staff aide refuser " + r.playerName,
                        "Ne plus me proposer cette demande"));
    }

    /** La demande detaillee (staff sans le client du mod). */
    public static List<Component> request(AideRequest r) {
        List<Component> out = new ArrayList<>();
        // Three lines: who asks, the quoted reason, then the place followed by the two buttons.
        out.add(prefix().append(name(r.playerName))
                .append(Component.literal(" demande de l'aide").withStyle(ChatFormatting.YELLOW)));
        out.add(Component.literal("   Motif : « " + r.reason + " »").withStyle(ChatFormatting.WHITE));
        out.add(Component.literal("   Lieu : " + where(r)).withStyle(ChatFormatting.GRAY)
                .append(acceptRefuse(r)));
        return out;
    }

    /** La demande en une ligne (le panneau du client donne le detail). */
    public static MutableComponent requestShort(AideRequest r) {
        return prefix().append(name(r.playerName))
                .append(Component.literal(" demande de l'aide : « " + r.reason + " »").withStyle(ChatFormatting.YELLOW))
                .append(acceptRefuse(r));
    }

    public static RanksPopups.Toast requestToast(AideRequest r) {
        // The reason is shortened to at most 34 characters for the toast's second line.
        return RanksPopups.Toast.of(RanksPopups.glyphIcon("?", COLOR),
                Component.literal("Demande d'aide : " + r.playerName),
                Component.literal(cut(r.reason, 34)).withStyle(ChatFormatting.GRAY), COLOR);
    }

    /** Une demande vient d'etre prise (les autres staffs, detail). */
    public static List<Component> taken(AideRequest r) {
        List<Component> out = new ArrayList<>();
        out.add(prefix().append(name(r.staffName))
                .append(Component.literal(" a pris la demande de ").withStyle(ChatFormatting.GRAY))
                .append(name(r.playerName)));
        out.add(Component.literal("   Motif : « " + r.reason + " » · " + where(r)).withStyle(ChatFormatting.GRAY));
        return out;
    }

    public static MutableComponent takenShort(AideRequest r) {
        return prefix().append(name(r.staffName))
                .append(Component.literal(" a pris la demande de " + r.playerName + ".").withStyle(ChatFormatting.GRAY));
    }

    /** A la connexion d'un staff equipe du client : le nombre de demandes en attente. */
    public static MutableComponent waitingShort(int n) {
        return prefix().append(Component.literal(n + " demande(s) d'aide en attente. ").withStyle(ChatFormatting.YELLOW))
                .append(button("[Voir]", ChatFormatting.AQUA, "/staff aide", "Ouvrir la page des demandes"));
    }

    /** Le bilan de fin d'intervention : ecarts d'equipement et pertes a la mort. */
    public static List<Component> report(HolderLookup.Provider reg, AideRequest r, AideGear.Report rep) {
        List<Component> out = new ArrayList<>();
        // Each section appears only when it has content. The changes header needs a non-empty
        // list, the deaths header needs the player to have died, and an empty report gives an
        // empty list.
        if (!rep.changes().isEmpty()) {
            out.add(Component.literal("   Ecarts d'equipement de " + r.playerName + " :").withStyle(ChatFormatting.RED));
            for (AideGear.Line l : rep.changes()) out.add(line(reg, l));
        }
        if (rep.died()) {
            out.add(Component.literal("   Mort(s) pendant l'intervention : " + rep.deaths()).withStyle(ChatFormatting.RED));
            for (AideGear.Line l : rep.deathLosses()) out.add(line(reg, l));
        }
        return out;
    }

    private static MutableComponent line(HolderLookup.Provider reg, AideGear.Line l) {
        MutableComponent c = Component.literal("   • " + text(reg, l))
                .withStyle(l.delta() < 0 ? ChatFormatting.RED : ChatFormatting.GOLD);
        ItemStack s = stack(reg, l.sample());
        // The item hover is added only when the sample stack could be rebuilt; otherwise the line
        // is plain text.
        if (!s.isEmpty()) {
            c.withStyle(st -> st.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_ITEM,
                    new HoverEvent.ItemStackInfo(s))));
        }
        return c;
    }

    /** Les lignes en texte brut ("-2 x Pain (modifie)"), pour le journal. */
    public static List<String> plain(HolderLookup.Provider reg, List<AideGear.Line> lines) {
        List<String> out = new ArrayList<>();
        for (AideGear.Line l : lines) out.add(text(reg, l));
        return out;
    }

    /** Le nom affiche de l'objet d'une ligne, sinon son id. */
    public static String displayName(HolderLookup.Provider reg, AideGear.Line l) {
        ItemStack s = stack(reg, l.sample());
        return s.isEmpty() ? l.itemId() : s.getHoverName().getString();
    }

    private static String text(HolderLookup.Provider reg, AideGear.Line l) {
        // Positive deltas get an explicit "+" while negatives already carry "-": a delta of 3
        // bread reads "+3 x Bread" and -2 reads "-2 x Bread". Without a registry the raw item id
        // is shown in place of the name.
        return (l.delta() > 0 ? "+" : "") + l.delta() + " x " + (reg == null ? l.itemId() : displayName(reg, l))
                + (l.modified() ? " (modifie)" : "");
    }

    /** Une pile de reference (quantite 1) pour le nom et le survol ; vide si illisible. */
    private static ItemStack stack(HolderLookup.Provider reg, CompoundTag tag) {
        if (reg == null || tag == null || tag.isEmpty()) return ItemStack.EMPTY;
        CompoundTag one = tag.copy();
        // Count is forced to 1 on a copy, so the hover shows a single item and the caller's tag
        // keeps its real count.
        one.putInt("count", 1);
        try {
            return ItemStack.parseOptional(reg, one);
        } catch (RuntimeException e) {
            return ItemStack.EMPTY;
        }
    }

    private static String cut(String s, int max) {
        if (s == null) return "";
        // A longer string keeps max - 1 characters plus an ellipsis, so the result is exactly max
        // long: a 40-character reason becomes 33 characters and "…".
        return s.length() <= max ? s : s.substring(0, max - 1) + "…";
    }
}
