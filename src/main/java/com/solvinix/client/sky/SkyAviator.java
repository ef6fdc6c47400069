package com.solvinix.client.sky;

/** Une silhouette du ciel. */
public final class SkyAviator {
    public static final int MODE_STAND = 0, MODE_TAKEOFF = 1, MODE_CLIMB = 2, MODE_GLIDE = 3,
            MODE_FLARE = 4, MODE_WALK = 5, MODE_SPYGLASS = 6, MODE_POINT = 7, MODE_PAINT = 8,
            MODE_PICNIC = 9, MODE_SHAKE = 10, MODE_DUST = 11, MODE_STRETCH = 12, MODE_NECK = 13,
            MODE_TRIP = 14, MODE_LAUGH = 15;
    /**
     * Long.MIN_VALUE until reset assigns the entity id held by this slot.
     */
    long id = Long.MIN_VALUE;
    public int seed;
    public int member, metier;
    public int bgDye = -1, fgDye = -1;     // teintes de la toile
    public int canvasId;                   // id SkyCanvas du pavois (0 = chanvre)
    public int scarfRgb;                   // liseré de l'écharpe
    public int activity;
    public double x, y, z, d2;
    public float yaw, roll, tilt, spread, crouch, flutter;
    public int mode;
    public int prevMode = -1;
    public float prevW;
    public float k;                        // fondu de mode
    public double walkPhase;
    public float walkAmp;
    public float wave;
    public float headYaw;                  // regard en marchant
    public float alpha;
    public float propK;
    public double scarfPhase;
    public float scarfWind;
    public byte tier = 3;
    public boolean inVisit;
    public float viewYaw;                 // direction où regarde le spectateur
    public long skinKey = Long.MIN_VALUE; // clé de skin appliquée
    public int slot;                      // slot d'oiseau
    public int canvasSlot;                // slot de toile du pavois
    /** Apparence composée une fois, gardée en cache. */
    public Object look;
    public String bubble;
    public long bubbleStart, bubbleUntil;
    public Object wrapped;
    public int boxW = -1, boxH;
    // valeurs précédente / suivante (interpolées)
    float tiltO, tiltN, spreadO, spreadN, crouchO, crouchN;
    double scarfO, scarfN;
    float propO, propN, waveO, waveN, maskO, maskN;
    float lastPhaseT;
    double slip = -1.0;                   // glisse d'impact (-1 = inactive)
    long greetUntil;
    /**
     * reset sets trailN and trailHead back to 0 but does not clear the array itself.
     */
    final double[] trail = new double[48];  // anneau de positions (traînées)
    int trailN, trailHead;
    byte lastPhase = -1;
    boolean seen;

    /** Réinitialisation au recyclage du slot (jamais de lerp entre deux entités). */
    void reset(long id) {
        // Every previous/next pair is zeroed so a recycled slot never interpolates from the former
        // entity. Position, mode, pose and alpha are not touched here.
        this.id = id;
        tiltN = tiltO = spreadN = spreadO = crouchN = crouchO = 0;
        scarfN = scarfO = 0;
        waveN = waveO = propN = propO = maskN = maskO = 0;
        lastPhaseT = 0;
        prevMode = -1; prevW = 0; greetUntil = 0;
        trailHead = trailN = 0;
        bubble = null; wrapped = null; boxW = -1; skinKey = Long.MIN_VALUE;
        // tier, lastPhase, slip and skinKey go back to their field initializers, so on these
        // fields a recycled slot matches a fresh object.
        canvasSlot = slot = 0; look = null; tier = 3; lastPhase = -1; slip = -1;
    }
}
