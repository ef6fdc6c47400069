package com.solvinix.client.crate;

import com.solvinix.crate.PhysicalCrateType;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.CrateOdds;
import com.solvinix.data.PremiumCatalog;
import com.solvinix.data.VoteCrateLoot;
import com.solvinix.social.LootLine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * What is inside a crate, in one uniform shape, whatever drew it.
 *
 * <p>The standard crates read their table out of {@link CrateOdds}, the prestige crate out of
 * {@link PremiumCatalog}, the vote crates out of {@link VoteCrateLoot}. Every crate becomes a
 * {@link CrateContents} by one of {@link #ofCrate}, {@link #ofPrestige}, {@link #ofVote}.
 *
 * <p>The rows are grouped by rarity, most precious first; within a group, cards still to win come
 * before owned ones, then by falling chance.
 */
public final class CrateContents {

    /** What a card is drawn as. */
    public enum Icon { SKIN, COMPANION, MOUNT, EMOTE, PREMIUM, ITEM, CRATE }

    /** One line of the table. */
    public record Row(String id, String name, ArmorSkins.Rarity rarity, double chance, boolean owned,
                      boolean extra, Icon icon, String iconRef, String glyph,
                      LootLine.Type dropType, String dropId) {
        /** The drop this line stands for, or {@code null} when it has none. */
        public com.solvinix.social.LootLine.Drop drop(String crateId) {
            return dropType == null ? null
                    : new com.solvinix.social.LootLine.Drop(dropType, crateId, dropId, 0);
        }
        /** Is this card itself a crate? Only {@link #ofVote} makes such rows. */
        public boolean nestedCrate() { return icon == Icon.CRATE; }

        public String pct() { return CrateOdds.pct(chance); }
        public String oneIn() { return CrateOdds.oneIn(chance); }
    }

    /** The cards one rarity can deal, and the odds of that rarity. */
    public record Group(ArmorSkins.Rarity rarity, double chance, int count, List<Row> rows) {
        /** What every card in the group costs, when they all cost the same — else {@code null}. */
        public String each() {
            double c = -1;
            int n = 0;
            for (Row r : rows) {
                if (r.owned()) continue;          // owned cards are left out
                // Chances closer than 1e-12 count as equal, which absorbs floating-point noise.
                if (c >= 0 && Math.abs(r.chance() - c) > 1e-12) return null;
                c = r.chance();
                n++;
            }
            // Needs at least two unowned cards of non-zero chance; a group that is all owned, or
            // that has a single card, gets null.
            return n > 1 && c > 0 ? CrateOdds.pct(c) + " chacun" : null;
        }
    }

    public final PhysicalCrateType type;
    /**
     * build() clones this array, so callers never share it.
     */
    public final double[] rarity;           // total odds of each rarity, indexed by Rarity.ordinal()
    public final List<Group> groups;        // most precious first
    public final List<String> howToEarn;      // how a crate of this type is had
    public final List<String> notes;          // details the card grid cannot show
    public final String emptyText;

    private CrateContents(PhysicalCrateType type, double[] rarity, List<Group> groups,
                          List<String> howToEarn, List<String> notes, String emptyText) {
        this.type = type;
        this.rarity = rarity;
        this.groups = Collections.unmodifiableList(groups);
        // A null list becomes empty; List.copyOf throws on null elements.
        this.howToEarn = howToEarn == null ? List.of() : List.copyOf(howToEarn);
        this.notes = notes == null ? List.of() : List.copyOf(notes);
        this.emptyText = emptyText;
    }

    public boolean empty() { return groups.isEmpty(); }

    public List<Row> rows() {
        List<Row> out = new ArrayList<>();
        for (Group g : groups) out.addAll(g.rows());
        return out;
    }

    /** Sum of the chances of every line. */
    public double total() {
        double s = 0;
        for (Group g : groups) for (Row r : g.rows()) s += r.chance();
        return s;
    }

    /** A standard crate from its odds table. */
    public static CrateContents ofCrate(PhysicalCrateType t, CrateOdds.Table table,
                                        List<String> howToEarn, List<String> notes) {
        ArmorSkins.Crate c = t.crate();
        List<Row> rows = new ArrayList<>();
        for (CrateOdds.Line l : table.lines()) {
            ArmorSkins.Skin s = l.card();
            ArmorSkins.Family kind = CrateOdds.kindOf(c, s.id());
            LootLine.Type type = dropType(kind);
            Icon icon = switch (kind) {
                case COMPANION -> Icon.COMPANION;
                case MOUNT     -> Icon.MOUNT;
                case EMOTE     -> Icon.EMOTE;
                default        -> Icon.SKIN;
            };
            // Owned cards carry a chance of 0, so total() and the ordering count only what can
            // still be won.
            rows.add(new Row(s.id(), s.name(), s.rarity(), l.owned() ? 0 : l.chance(), l.owned(), false,
                    icon, s.id(), type.icon, type, s.id()));
        }
        return build(t, table.rarity(), table.count(), rows, howToEarn, notes,
                table.empty() ? "La caisse est vide sur ce serveur pour l'instant." : null);
    }

    /** {@code true} when every card of a non-empty crate is owned. */
    public boolean complete() {
        // An empty crate never counts as complete.
        if (groups.isEmpty()) return false;
        for (Group g : groups) for (Row r : g.rows()) if (!r.owned()) return false;
        return true;
    }

    /** The prestige crate from its odds. */
    public static CrateContents ofPrestige(PhysicalCrateType t, PremiumCatalog.Odds odds,
                                            List<String> howToEarn, List<String> notes) {
        List<Row> rows = new ArrayList<>();
        int[] count = new int[ArmorSkins.Rarity.values().length];
        for (PremiumCatalog.Line l : odds.lines()) {
            PremiumCatalog.Entry e = l.entry();
            // Such entries are counted in neither rows nor count.
            if (PremiumCatalog.weight(e.rarity()) <= 0) continue;   // a rarity without weight is never drawn
            count[e.rarity().ordinal()]++;
            String glyph = LootLine.Type.PREMIUM.icon;
            // A skin entry is drawn from its target, any other kind from its own id.
            String ref = e.kind() == PremiumCatalog.Kind.SKIN ? e.target() : e.id();
            rows.add(new Row(e.id(), e.name(), e.rarity(), l.owned() ? 0 : l.chance(), l.owned(), false,
                    Icon.PREMIUM, ref, glyph, LootLine.Type.PREMIUM, e.id()));
        }
        double[] rc = odds.rarity().clone();
        return build(t, rc, count, rows, howToEarn, notes,
                rows.isEmpty() ? "La Caisse Prestige est vide pour l'instant." : null);
    }

    /** A vote crate from the loot table the server sent. */
    public static CrateContents ofVote(PhysicalCrateType t, List<VoteCrateLoot> loot,
                                       List<String> howToEarn, List<String> notes) {
        ArmorSkins.Rarity[] all = ArmorSkins.Rarity.values();
        double[] rc = new double[all.length];
        int[] count = new int[all.length];
        List<Row> rows = new ArrayList<>();
        int i = 0;
        for (VoteCrateLoot l : loot) {
            // A rarity index outside the enum falls back to COMMUN.
            ArmorSkins.Rarity r = (l.rarity() >= 0 && l.rarity() < all.length) ? all[l.rarity()] : ArmorSkins.Rarity.COMMUN;
            // The server sends percents: 12.5 becomes 0.125.
            double p = l.percent() / 100.0;
            String icon = l.icon() == null ? "" : l.icon();
            boolean crate = icon.startsWith("crate:");
            // Ids follow list position: vote#0, vote#1 and so on. Vote rows are never owned and
            // carry no drop type, so drop() returns null for them. The 6 stripped characters are
            // the "crate:" prefix.
            rows.add(new Row("vote#" + i++, l.name(), r, p, false, false, crate ? Icon.CRATE : Icon.ITEM,
                    crate ? icon.substring(6) : icon, crate ? "\uD83C\uDF81" : "■", null, null));
            // Here rarity odds are the sum of their lines' chances; the other crates take them
            // from their table.
            rc[r.ordinal()] += p;
            count[r.ordinal()]++;
        }
        return build(t, rc, count, rows, howToEarn, notes,
                loot.isEmpty() ? "Tableau pas encore recu du serveur : ouvre une fois la Boutique du HUD." : null);
    }

    /** The drop type of a card family. */
    private static LootLine.Type dropType(ArmorSkins.Family f) {
        return switch (f) {
            case COMPANION -> LootLine.Type.COMPANION;
            case MOUNT     -> LootLine.Type.MOUNT;
            case EMOTE     -> LootLine.Type.EMOTE;
            case WEAPON    -> LootLine.Type.WEAPON;
            case PREMIUM   -> LootLine.Type.PREMIUM;
            default        -> LootLine.Type.ARMOR;
        };
    }

    /**
     * Higher ordinal first, matching the group loop in build(); unowned before owned because false
     * sorts first; then chance from highest down.
     */
    private static final Comparator<Row> ORDER =
            Comparator.<Row>comparingInt(r -> -r.rarity().ordinal())
                      .thenComparing(Row::owned)
                      .thenComparing(Comparator.<Row>comparingDouble(Row::chance).reversed());

    private static CrateContents build(PhysicalCrateType t, double[] rarity, int[] count,
                                       List<Row> rows, List<String> howToEarn, List<String> notes,
                                       String emptyText) {
        List<Row> sorted = new ArrayList<>(rows);
        sorted.sort(ORDER);
        ArmorSkins.Rarity[] all = ArmorSkins.Rarity.values();
        List<Group> groups = new ArrayList<>();
        // Walks rarities from the highest ordinal down; a rarity with no rows gets no group.
        for (int ri = all.length - 1; ri >= 0; ri--) {
            List<Row> g = new ArrayList<>();
            for (Row r : sorted) if (r.rarity().ordinal() == ri) g.add(r);
            if (g.isEmpty()) continue;
            // The count is never below the number of rows shown, but a table may report more cards
            // than it lists.
            groups.add(new Group(all[ri], rarity[ri], Math.max(count[ri], g.size()),
                    Collections.unmodifiableList(g)));
        }
        return new CrateContents(t, rarity.clone(), groups, howToEarn, notes, emptyText);
    }
}
