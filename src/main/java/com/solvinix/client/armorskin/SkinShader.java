package com.solvinix.client.armorskin;

/**
 * Un shader de skin : couleur par pixel (et émissif optionnel) en fonction
 * d'un point 3D sur l'armure, du temps et du type de pièce.
 */
@FunctionalInterface
public interface SkinShader {

    /** Entrées du shader ; instance réutilisée, jamais conservée. */
    final class Texel {
        public float x, y, z;      // point modèle
        public float nx, ny, nz;   // normale de la face
        public int part;           // SkinShader.PART_*
        public float edge;         // distance au bord le plus proche
        public float u, v;         // coordonnées de texture 0..1
    }

    /** Sortie couleur + émissif optionnel. */
    final class Out {
        public int rgb;
        public float glow;
        public int glowRgb;
        public void reset() {
            // Shaders that write only rgb rely on this reset to leave glow 0 and glowRgb 0.
            rgb = 0x808080;
            glow = 0f;
            glowRgb = 0;
        }
    }

    /** Pièce d'armure du pixel. */
    int PART_HEAD = 0, PART_BODY = 1, PART_ARM = 2, PART_LEG = 3, PART_UNKNOWN = 4,
        PART_ITEM = 5, PART_TRIDENT = 6, PART_SHIELD = 7;

    /**
     * One unit of time is one full cycle for the cosine-based effects.
     */
    void shade(Texel p, float time, Out out);
}
