package com.solvinix.client.town;

/** Trajectoire arrondie dans les angles et echantillonnee en polyligne. */
final class TownPath {

  /** Bas du corps pieton teste contre les murs, au-dessus des pieds. */
  static final double BODY_LO = 0.625;
  /** Sommet du corps pieton teste contre les murs, au-dessus des pieds. */
  static final double BODY_HI = 1.75;
  /** Demi-largeur du corps pieton teste contre les murs. */
  static final double BODY_HALF = 0.30;

  /** Sol et corps libres, a la hauteur demandee. */
  interface Clearance {
    double floor(double x, double y, double z);

    boolean bodyClear(double x, double feetY, double z);
  }

  /** Rayon d'arrondi des angles en blocs. */
  static final double CORNER_R = 0.55;
  /** Subdivisions de l'arc d'un coude. */
  private static final int STEPS = 6;

  final double[] x, y, z;     // points de la polyligne
  final double[] cum;         // distance cumulee au debut de chaque point
  final int n;
  final double length;

  TownPath(double[] cx, double[] cy, double[] cz, int count) {
    this(cx, cy, cz, count, null);
  }

  TownPath(double[] cx, double[] cy, double[] cz, int count,
      com.solvinix.client.town.TownPath.Clearance world) {
    // One point per end plus STEPS + 1 per interior corner, since each corner becomes a whole arc.
    // For count = 4: 2 + 2 * 7 = 16.
    int size = count <= 2 ? count : 2 + (count - 2) * (STEPS + 1);
    double[] px = new double[Math.max(1, size)], py = new double[Math.max(1, size)],
        pz = new double[Math.max(1, size)];
    int k = 0;
    if (count > 0) {
      px[k] = cx[0];
      py[k] = cy[0];
      pz[k] = cz[0];
      k++;
    }
    for (int i = 1; i < count - 1; i++) {                 // coude au point i
      double l0 = Math.hypot(cx[i] - cx[i - 1], cz[i] - cz[i - 1]);
      double l1 = Math.hypot(cx[i + 1] - cx[i], cz[i + 1] - cz[i]);
      // Capped at 45% of each adjacent leg, so the two arcs sharing a leg use at most 90% of it
      // and never overlap. Legs of 1.0 give d = 0.45 instead of 0.55.
      double d = Math.min(CORNER_R, Math.min(l0 * 0.45, l1 * 0.45));
      if (world != null && d >= 0.001)
        d = clearRound(cx, cy, cz, i, l0, l1, d, world);
      // A zero-length leg forces d = 0 and ends up here, which keeps the divisions by l0 and l1
      // below from dividing by zero.
      if (d < 0.001) {                                    // coude serre : angle tel quel
        px[k] = cx[i];
        py[k] = cy[i];
        pz[k] = cz[i];
        k++;
        continue;
      }
      double ax = cx[i] + (cx[i - 1] - cx[i]) * d / l0,
          az = cz[i] + (cz[i - 1] - cz[i]) * d / l0;
      double bx = cx[i] + (cx[i + 1] - cx[i]) * d / l1,
          bz = cz[i] + (cz[i + 1] - cz[i]) * d / l1;
      double ay = cy[i] + (cy[i - 1] - cy[i]) * d / Math.max(l0, 1e-6),
          by = cy[i] + (cy[i + 1] - cy[i]) * d / Math.max(l1, 1e-6);
      // The corner is the control point. s = 0 gives a and s = STEPS gives b, so the arc joins
      // both straight legs exactly.
      for (int s = 0; s <= STEPS; s++) {                  // arc quadratique de l'angle
        double t = s / (double) STEPS, u = 1 - t;
        px[k] = u * u * ax + 2 * u * t * cx[i] + t * t * bx;
        pz[k] = u * u * az + 2 * u * t * cz[i] + t * t * bz;
        py[k] = u * u * ay + 2 * u * t * cy[i] + t * t * by;
        k++;
      }
    }
    if (count > 1) {
      px[k] = cx[count - 1];
      py[k] = cy[count - 1];
      pz[k] = cz[count - 1];
      k++;
    }
    // Empty input still yields one point, placed at the origin, with length 0.
    this.n = Math.max(1, k); // au moins un point, meme sans entree
    this.x = px;
    this.y = py;
    this.z = pz;
    if (k == 0)
      x[0] = y[0] = z[0] = 0;
    this.cum = new double[n];
    // Distances are horizontal only: a climb adds nothing to cum or length.
    for (int i = 1; i < n; i++)
      cum[i] = cum[i - 1] + Math.hypot(x[i] - x[i - 1], z[i] - z[i - 1]);
    this.length = cum[n - 1];
  }

  /**
   * Divise le rayon par deux (trois essais au plus) jusqu'a ce que le corps pieton
   * soit libre tout le long de l'arc ; rend 0 sinon. Le sol est pris au point d'angle.
   */
  private static double clearRound(double[] cx, double[] cy, double[] cz, int i,
      double l0, double l1, double dIn, com.solvinix.client.town.TownPath.Clearance world) {
    // The floor is looked up once at the corner, and the body is tested at that height along the
    // whole arc.
    double feet = world.floor(cx[i], cy[i], cz[i]);
    if (Double.isNaN(feet))
      return dIn;                                          // sol inconnu : arrondi plein
    double d = dIn;
    // Tries d, d/2, then d/4. With d = 0.55 that is 0.55, 0.275, 0.1375.
    for (int retry = 0; retry < 3; retry++, d *= 0.5) {
      double ax = cx[i] + (cx[i - 1] - cx[i]) * d / l0,
          az = cz[i] + (cz[i - 1] - cz[i]) * d / l0;
      double bx = cx[i] + (cx[i + 1] - cx[i]) * d / l1,
          bz = cz[i] + (cz[i + 1] - cz[i]) * d / l1;
      boolean ok = true;
      // Samples t = 1/12 to 11/12 only, because the ends lie on the straight legs.
      for (int s = 1; s < 12 && ok; s++) {
        double t = s / 12.0, u = 1 - t;
        ok = world.bodyClear(u * u * ax + 2 * u * t * cx[i] + t * t * bx, feet,
            u * u * az + 2 * u * t * cz[i] + t * t * bz);
      }
      if (ok)
        return d;
    }
    return 0;                                            // aucun arc libre : angle vif
  }

  /** Position a la distance {@code s} le long du trajet (s borne). */
  void at(double s, double[] out) {
    if (n == 1 || s <= 0) {
      out[0] = x[0];
      out[1] = y[0];
      out[2] = z[0];
      return;
    }
    if (s >= length) {
      out[0] = x[n - 1];
      out[1] = y[n - 1];
      out[2] = z[n - 1];
      return;
    }
    // Keeps cum[lo] <= s < cum[hi]; cum never decreases.
    int lo = 0, hi = n - 1;                // dichotomie du segment
    while (hi - lo > 1) {
      int mid = (lo + hi) >>> 1;
      if (cum[mid] <= s)
        lo = mid;
      else
        hi = mid;
    }
    double seg = cum[hi] - cum[lo];
    // Duplicate points give a zero-length segment; take its start.
    double t = seg > 1e-9 ? (s - cum[lo]) / seg : 0;
    out[0] = x[lo] + (x[hi] - x[lo]) * t;
    out[1] = y[lo] + (y[hi] - y[lo]) * t;
    out[2] = z[lo] + (z[hi] - z[lo]) * t;
  }

  double endX() {
    return x[n - 1];
  }

  double endY() {
    return y[n - 1];
  }

  double endZ() {
    return z[n - 1];
  }

  /** Cap au bout du trajet (dernier segment non nul). */
  double endYaw() {
    // Skips trailing zero-length segments. It is NaN only when every point has the same x and z.
    for (int i = n - 1; i > 0; i--) {
      double dx = x[i] - x[i - 1], dz = z[i] - z[i - 1];
      if (dx * dx + dz * dz > 1e-6)
        return yawOf(dx, dz);
    }
    return Double.NaN;
  }

  /** Cap (degres) du vecteur horizontal (dx, dz). */
  static double yawOf(double dx, double dz) {
    // 0 for +z; dx = 1, dz = 0 gives -90.
    return Math.toDegrees(Math.atan2(-dx, dz));
  }
}
