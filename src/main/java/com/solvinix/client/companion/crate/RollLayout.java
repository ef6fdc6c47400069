package com.solvinix.client.companion.crate;

import java.util.ArrayList;
import java.util.List;

/**
 * Maths pures des deux formes du rendu — la bande qui défile et le verdict.
 * Aucun appel GPU ici.
 *
 * Trois variantes partagent le même cycle et ne diffèrent que par la courbe parcourue :
 *   - {@link Variant#ROULETTE}  — rangée horizontale, cartes portraits ;
 *   - {@link Variant#ROULEAU}   — cylindre vertical ; le centre porte le regard, le reste se
 *                                 roule derrière lui, comme sur un tambour ;
 *   - {@link Variant#CARROUSEL} — anneau horizontal vu en plongée légère, et tout l'anneau
 *                                 *tourne* jusqu'à ce que le gagnant passe devant.
 */
public final class RollLayout {

    private RollLayout() {}

    /** Les trois variantes de la bande. */
    public enum Variant {
        ROULETTE("Roulette"),
        ROULEAU("Rouleau"),
        CARROUSEL("Carrousel");

        public final String label;
        Variant(String label) { this.label = label; }
    }

    /** Hauteur de l'anneau du carrousel au-dessus de la console. */
    public static final float RING_Y = 30f;

    // --- géométrie ----------------------------------------------------------------------

    /** Largeur de carte par variante, en px d'interface. */
    public static float cardW(Variant v) {
        return switch (v) {
            case ROULETTE -> 50f;
            case ROULEAU -> 66f;
            case CARROUSEL -> 46f;
        };
    }

    /** Hauteur de carte par variante, en px d'interface. */
    public static float cardH(Variant v) {
        return switch (v) {
            case ROULETTE -> 64f;
            case ROULEAU -> 48f;
            case CARROUSEL -> 58f;
        };
    }

    /** Décalage de la bande sous la bouche, propre à chaque variante. */
    public static float lift(Variant v) {
        return switch (v) {
            case ROULETTE -> 46f;
            case ROULEAU -> 56f;
            case CARROUSEL -> 62f;
        };
    }

    /**
     * Où se pose la bande pour le rendu courant.
     *
     * La bande suit la bouche ({@code mouthY - lift}), mais ne monte jamais au-dessus de
     * {@code 26 + top}, où {@code top} est l'espace que la variante occupe au-dessus de son axe.
     */
    public static float bandY(Variant v, float mouthY) {
        // ROULEAU reserves 1.55 card heights above its axis (48 × 1.55 = 74.4), so its band never
        // sits higher than y = 100.4. ROULETTE gets 32 + 15 = 47, for a limit of 73.
        float top = v == Variant.ROULEAU ? cardH(v) * 1.55f : cardH(v) / 2f + 15f;
        // The ring's top is 30 + 29 + 2 = 61, so the limit is 87.
        if (v == Variant.CARROUSEL) top = RING_Y + cardH(v) / 2f + 2f; // le sommet de l'anneau
        return Math.max(mouthY - lift(v), 26f + top);
    }

    /**
     * Où se pose le *verdict* d'une carte.
     *
     * La carte reste à {@code y}, mais est amenée, au fil de {@code ease}, sous un plancher
     * proportionnel à la hauteur d'écran.
     */
    public static float winY(float y, float h, float screenH, float ease) {
        float floor = screenH * 0.15f + 30f + h / 2f;   // le verdict ne monte pas au-dessus
        // With ease 0 this returns y unchanged, and with ease 1 it returns max(y, floor). A card
        // already lower than the floor never moves. For example, screenH 480 and h 64 give a floor
        // of 134.
        return y + (Math.max(y, floor) - y) * ease;     // interpolé par ease
    }

    // --- pose d'une case ----------------------------------------------------------------

    /**
     * Une case de la bande, telle qu'elle est posée à l'instant {@code scroll}.
     *
     * @param index l'index brut dans la liste du roll (tombe toujours dedans)
     * @param x     centre X en px écran
     * @param y     centre Y en px écran
     * @param w     largeur après mise à l'échelle
     * @param h     hauteur après mise à l'échelle
     * @param shade voile d'ombre 0..1 (0 = net, 1 = noir)
     * @param depth profondeur pour l'ordre du peintre — plus c'est grand, plus c'est devant
     *              et peint en dernier
     */
    public record Slot(int index, float x, float y, float w, float h, float shade, float depth) {}

    /**
     * Pose toutes les cases d'une variante pour une position de scroll donnée.
     *
     * @param open amplitude d'ouverture 0..1 : 0 = boîte fermée, 1 = pleine bouche.
     */
    public static List<Slot> slots(Variant v, float scroll, float cx, float cy,
                                   float open, float screenW, int size) {
        List<Slot> out = new ArrayList<>();
        float w = cardW(v), h = cardH(v);
        switch (v) {
            case ROULETTE -> {
                float pitch = w + 6f;
                // On dessine assez de cases pour remplir la bouche, plus une de chaque côté.
                float half = Math.max(w * 0.60f, (screenW * 0.5f) * open);
                // At open 0, radius is ceil(30 / 56) + 1 = 2. At open 1 with screenW 640, it is
                // ceil(320 / 56) + 1 = 7.
                int radius = (int) Math.ceil(half / pitch) + 1;
                int centre = Math.round(scroll);
                // Clamping to 0..size-1 keeps every index inside the roll. When size is 0, no slot
                // is produced.
                for (int i = Math.max(0, centre - radius); i <= Math.min(size - 1, centre + radius); i++) {
                    float x = cx + (i - scroll) * pitch;
                    float dist = Math.abs(x - cx) / half;     // 0 au centre, ≥1 hors de la bouche
                    // On ne dessine pas les cartes hors des bordures ouvertes.
                    if (dist > 1.05f) continue;
                    // Les bords de la bouche s'assombrissent ; la carte centrale reste plein jour.
                    float shade = Math.max(0f, Math.min(1f, (dist - 0.55f) / 0.50f));
                    // All depths are equal here, and List.sort is stable, so the final sort keeps
                    // index order.
                    out.add(new Slot(i, x, cy, w, h, shade, 1f));
                }
            }
            case ROULEAU -> {
                // Tambour : chaque case occupe un angle d'un cylindre vertical vu de face.
                // On projette l'angle directement en Y et en écrasement (cos).
                float arc = 0.62f;                           // rad par case
                // This gives (48 + 4) / 0.62 ≈ 83.9 px.
                float radius = (h + 4f) / arc;               // légèrement écartées à l'équateur
                int centre = Math.round(scroll);
                // The ±3 window covers the cut-off, since 1.35 / 0.62 ≈ 2.2 cases.
                for (int i = Math.max(0, centre - 3); i <= Math.min(size - 1, centre + 3); i++) {
                    float dy = (i - scroll) * arc;
                    if (Math.abs(dy) > 1.35f) continue;      // au-delà, la carte est derrière
                    float y = cy - radius * (float) Math.sin(dy) * (0.35f + 0.65f * open);
                    // At the 1.35 cut-off, cos ≈ 0.22, so the drawn height stays positive.
                    float bevel = (float) Math.cos(dy);      // 1 devant, 0 sur le côté
                    float shade = Math.max(0f, Math.min(1f, 1f - bevel * 1.15f)) * 0.90f;
                    // Moins la caisse est ouverte, plus les cartes sont assombries.
                    shade += (1f - open) * 0.60f;
                    // Depth is bevel, so the front card is painted last.
                    out.add(new Slot(i, cx, y, w, h * bevel, Math.min(1f, shade), bevel));
                }
            }
            case CARROUSEL -> {
                // Un anneau incliné : x = sin, y = derrière/devant selon cos.
                float step = (float) (Math.PI / 6.0);        // 30° entre deux cases = 12 autour
                // Le rayon s'ouvre avec la bouche.
                float rx = 178f * (0.25f + 0.75f * open);
                // When closed the ring shrinks to a quarter plus a bit: rx 44.5 and ry 7.5,
                // growing to 178 and 30 at full opening.
                float ry = 30f * (0.25f + 0.75f * open);
                int centre = Math.round(scroll);
                // ±6 cases is the widest window that still passes the |a| ≤ π test at 30° per
                // case.
                for (int i = Math.max(0, centre - 6); i <= Math.min(size - 1, centre + 6); i++) {
                    float a = (i - scroll) * step;           // angle orbital de la case
                    if (Math.abs(a) > Math.PI) continue;     // l'autre face, jamais vue
                    float z = (float) Math.cos(a);
                    // Taille selon la proximité : 0.55 derrière, 1.0 devant.
                    float prox = 0.55f + 0.45f * (z + 1f) / 2f;
                    float x = cx + rx * (float) Math.sin(a);
                    // Front cards (z = 1) sit lower on screen than back ones. Their shade runs
                    // from 0 at the front to 0.75 at the back.
                    float y = cy + ry * z;
                    float shade = (1f - (z + 1f) / 2f) * 0.75f;
                    out.add(new Slot(i, x, y, w * prox, h * prox, shade, z));
                }
            }
        }
        // Ordre du peintre : les plus lointaines d'abord.
        out.sort((a, b) -> Float.compare(a.depth, b.depth));
        // Slots are sorted by ascending depth, ready to be painted in order.
        return out;
    }
}
