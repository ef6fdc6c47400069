/*
 * Picks which prop each town figure holds and draws it as coloured boxes on the client. propOf
 * turns a figure's walking flag, activity or act code, flag bits, soldier gear and a time phase
 * into an integer prop id; the production, TownPropsInn, TownPropsGare and TownPropsAero resolvers
 * get first say. emitProp sends id 61 and ids from 1000 up to their own emitters, and draws the
 * rest from DEFS, which the static initializer fills once with Def box lists. Each Def is anchored
 * by its mode to a hand, both hands, the head, the body or the floor, then tilted, and may chain
 * further Defs. Drawing reads the TownPose globals and reuses static scratch matrices, vectors and
 * caches, so calls must not overlap across threads.
 */
package com.solvinix.client.town;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.network.town.GuestInfo;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side prop catalogue: picks which prop a figure holds ({@link #propOf}) and draws it
 * from box definitions attached to the hands, head, body or the ground ({@link #emitProp}).
 */
final class TownProps {

    // ============================================================ prop ids
    // Ids start at 1 so 0 stays "empty hands".

    static final int P_LANCE_H = 62, P_CHIFFON = 63, P_TAMBOUR = 64,
            P_PANIER_TOMATES = 65, P_FANION_JUGE = 66, P_SACOCHE = 67, P_HOUE = 68,
            P_ARROSOIR = 69, P_FAUCILLE = 70, P_GERBE = 71, P_GLANES = 72, P_PANIER_SOL = 73,
            P_PANIER_RACINE = 81, P_COMPOST_PLEIN = 89, P_COMPOST_PLEIN_MI = 90, P_COMPOST_VERSE = 91,
            P_COMPOST_VIDE_MI = 92, P_COMPOST_VIDE = 93, P_PANIER_POISSONS = 94, P_FILET_ROULE = 95,
            P_FILET_GENOUX = 96, P_SECHOIR = 97,
            P_CAISSE_POISSONS = 113, P_CANNE_TENDUE = 117, P_GROS_POISSON = 118,
            P_EPEE_BAS = 119, P_EPEE_OR = 120, P_HACHE = 121, P_MASSE = 122,
            P_TRIDENT = 123, P_ARBALETE = 124, P_EPEE_BOIS = 125, P_BOL = 126,
            P_BOL_CUILLERE = 127, P_PAIN = 128, P_SAC_EPAULE = 129,
            P_BALUCHON = 130, P_GALON = 131, P_POLIR = 132, P_HACHE_BUCHERON = 133,
            P_HACHE_APPUI = 134, P_BUCHES_EPAULE = 135, P_PEIGNE = 136,
            P_TOISON = 137, P_PANIER_OEUFS = 138, P_OEUF_MAIN = 139,
            P_PIOCHE = 140, P_PIOCHE_PIERRE = 141, P_HOTTE = 142,
            P_BUCHE_MAINS = 143, P_PIERRE_MAINS = 144, P_BALLOT_MAINS = 145,
            P_SAC_MAINS = 146, P_PIOCHE_TAS = 147, P_PIOCHE_REPOS = 148,
            P_LIVRE_MAINS = 149, PROP_IDS = 150;

    // Attachment modes of a prop definition.
    static final int R_UP = 0, R_ARM = 1, L_UP = 2, L_ARM = 3, BOTH = 4, GROUND = 5, HEAD = 6, BODY = 7;

    // Elevation (degrees) at which a torch is held.
    static final float TORCH_AIM = 60.0F;

    /**
     * Holds only static members and is never instantiated.
     */
    private TownProps() {}

    // =============================================================== render

    /**
     * Which prop (if any) this figure holds, walking or still. Returns 0 for empty hands.
     */
    static int propOf(TownClient.Fig f) {
        // Standard bearers among figures with id 100 or more get prop 61. emitProp draws 61
        // through emitStandard rather than from DEFS, which is why 61 has no Def.
        if (f.id >= 100 && TownGuestsClient.standardBearer(f)) return 61;
        // A raw act of 88 also gives the standard, unless the figure's scene is present and its
        // prop is 35.
        if (f.rawAct == 88 && (f.scene == null || f.scene.prop != 35)) return 61;
        // Flag bit 4 gives prop 4, a self-lit box on a short rod, and bit 8 gives the torch, prop
        // 5. These come before the activity resolvers, so a flagged figure keeps its light
        // whatever it is doing.
        if ((f.flags & 4) != 0) return 4;
        if ((f.flags & 8) != 0) return 5;
        // Each resolver returns -1 when the figure's activity is not one of its own. The first
        // non-negative answer wins, so this order sets the priority: production, then
        // TownPropsInn, TownPropsGare and TownPropsAero.
        int prod = prodProp(f);
        if (prod >= 0) return prod;
        int inn = TownPropsInn.prop(f);
        if (inn >= 0) return inn;
        int gare = TownPropsGare.prop(f);
        if (gare >= 0) return gare;
        int aero = TownPropsAero.prop(f);
        if (aero >= 0) return aero;
        // tool is the outfit's prop (0 when there is no look), replaced by a weapon for soldiers.
        int tool = weapon(f, f.look == null ? 0 : f.look.prop);
        boolean soldier = f.gSkin != 0;
        // On guard-type acts a soldier keeps his weapon, while anyone else is handed prop 6, the
        // long grounded shaft defined in basicPropsA.
        int warArms = soldier ? tool : 6;
        // Walking figures are keyed on their activity code. Still figures are keyed on their act
        // code below.
        if (f.walking) {
            return switch (f.activity) {
                case 42 -> 55;
                case 46 -> P_FILET_ROULE;
                case 47, 48 -> P_PANIER_POISSONS;
                case 87 -> P_TAMBOUR;
                case 92 -> P_PANIER_TOMATES;
                case 104 -> postProp(f, tool);
                case 107 -> P_BALUCHON;
                case 108 -> P_SAC_EPAULE;
                default -> tool;
            };
        }
        // Still figures key on the swing clock so they keep time with their pose.
        double t = TownClient.localTicks() / 20.0;
        // The time in seconds is offset by TownPoses.sp for this figure, so the cycles below match
        // the pose code that uses the same phase.
        double phase = t + TownPoses.sp(f);
        return switch (f.act) {
            case 1 -> f.child() && TownFields.gleaning(f, phase) ? P_GLANES : tool;
            case 2 -> 8;
            // For acts 3, 8 and 10, a civilian whose metier is not 6 keeps tool only when it is a
            // staff (38, 16 or 46) and is otherwise empty-handed. Metier 6 and soldiers get
            // warArms.
            case 3, 8, 10 -> f.metier != 6 && !soldier ? staff(tool) ? tool : 0 : warArms;
            case 4 -> f.metier != 6 && !soldier ? f.metier == 35 ? 56 : 0 : warArms;
            case 5 -> P_LIVRE_MAINS;
            case 6 -> f.metier != 6 && !soldier ? fieldProp(f, phase, tool) : warArms;
            case 7 -> 10;
            case 9 -> 1;
            case 11 -> 7;
            case 12 -> f.metier != 6 && !soldier ? tool : warArms;
            case 13 -> 5;
            case 17 -> 13;
            case 18 -> 57;
            case 19 -> 14;
            case 20 -> 15;
            case 21 -> 16;
            case 22 -> 17;
            case 23 -> {
                // Six-second cycle: from c = 3.0 up to 4.5 the map is held in one hand with the
                // compass in the other (20), and the rest of the time the map is held in both
                // hands (18). For example c = 3.7 gives 20 and c = 5.0 gives 18.
                double c = TownPoses.cyc(phase, 6.0);
                yield c >= 3.0 && c < 4.5 ? 20 : 18;
            }
            // Gear bits equal to 4 mean a crossbow; any other value shows the bow, prop 11.
            case 24 -> (f.gGear & 7) == 4 ? P_ARBALETE : 11;
            case 25 -> f.metier == 35 ? 56 : f.metier == 13 ? 57 : 24;
            case 26 -> TownPoses.hammerOn(f, t) ? 25 : 26;
            case 27 -> {
                // Eight-second cycle. c in [4.0, 4.2) or [7.6, 7.8) gives empty hands for the
                // hand-over. Outside [4.2, 7.6) it gives 27. Inside that span, [5.9, 7.4) gives 29
                // and the rest gives 28. Traced: c = 1.0 gives 27, 5.0 gives 28, 6.5 gives 29, 7.7
                // gives 0 and 7.9 gives 27 again.
                double c = TownPoses.cyc(phase, 8.0);
                yield c >= 4.0 && c < 4.2 || c >= 7.6 && c < 7.8 ? 0
                        : !(c < 4.2) && !(c >= 7.6) ? c >= 5.9 && c < 7.4 ? 29 : 28 : 27;
            }
            case 28 -> 30;
            case 29 -> 32;
            case 30 -> {
                double c = TownPoses.cyc(phase, 6.0);
                int k = TownPoses.cycIndex(phase, 6.0);
                // k numbers the six-second cycles, so helmetGag can vary by cycle. On a gag cycle
                // with c in [0.6, 4.6), c below 1.0 shows the helmet in both hands (33) and later
                // c shows it worn on the head (35). Otherwise c below 2.0 gives 33 and the rest
                // gives the helmet in the left hand (34).
                yield TownPoses.helmetGag(f, k) && c >= 0.6 && c < 4.6 ? c < 1.0 ? 33 : 35 : c < 2.0 ? 33 : 34;
            }
            case 31 -> {
                // Five-second cycle: [2.6, 4.4) shows the framed board held in both hands (37);
                // the rest of the cycle shows 36.
                double c = TownPoses.cyc(phase, 5.0);
                yield c >= 2.6 && c < 4.4 ? 37 : 36;
            }
            case 32 -> 38;
            // When the catch is shown, prop 41 draws the rod with a fish paired in the left hand;
            // otherwise the bare rod, 39.
            case 33, 45 -> TownPoses.fishShowing(f, phase) ? 41 : 39;
            case 34 -> 42;
            // seatedWait picks between the two leather loads on the ground, 45 and 44.
            case 35 -> TownPoses.seatedWait(f) ? 45 : 44;
            case 36 -> 47;
            case 37 -> 48;
            case 38 -> TownPoses.hammerOn(f, t) ? 49 : 50;
            case 39 -> 51;
            case 40 -> 53;
            case 41 -> 54;
            case 42 -> 8;
            case 43, 44 -> 0;
            case 46 -> P_FILET_GENOUX;
            // Drying rack: side, holding pose and fish count select one of 16 variants.
            case 47 -> P_SECHOIR + (rackSide(f) ? 8 : 0) + (TownPoses.dryHolding(phase) ? 4 : 0)
                    + Math.max(0, Math.min(3, TownPoses.dryCount(phase) - 1));
            // The crate id is 113, plus 2 when the crate sits to the right and plus 1 while
            // hawking, which adds a fish in the left hand. For example a right-side crate while
            // hawking gives 116.
            case 48 -> P_CAISSE_POISSONS + (crateRight(f) ? 2 : 0) + (TownPoses.fishHawking(phase) ? 1 : 0);
            case 49 -> P_CANNE_TENDUE;
            case 50 -> P_GROS_POISSON;
            case 51 -> 0;
            case 79, 100, 106 -> 0;
            case 80, 81, 82, 83, 86, 90, 91, 93, 94 -> 0;
            case 84 -> P_LANCE_H;
            case 85 -> P_CHIFFON;
            case 87 -> P_TAMBOUR;
            case 89 -> P_FANION_JUGE;
            case 92 -> P_PANIER_TOMATES;
            // Bits 5 and 6 of the seed decide the meal: one seed pattern in four gets bread and
            // the rest a bowl with a spoon.
            case 96 -> (f.seed >>> 5 & 3) == 0 ? P_PAIN : P_BOL_CUILLERE;
            case 97 -> P_BOL;
            case 98 -> 14;
            // On these acts the post gives the standard or the drum; with no post the figure shows
            // warArms.
            case 99, 103, 104 -> postProp(f, warArms);
            case 101 -> P_EPEE_BOIS;
            case 102 -> (f.gGear & 7) == 4 ? P_ARBALETE : 11;
            case 105 -> P_POLIR;
            case 107 -> P_BALUCHON;
            case 108 -> P_SAC_EPAULE;
            default -> tool;
        };
    }

    /** A soldier's weapon from his gear bits; anyone else keeps {@code own}. */
    static int weapon(TownClient.Fig f, int own) {
        // Only a figure with a non-zero gSkin and a soldier look is armed from gear. Everyone else
        // returns own unchanged.
        if (f.gSkin != 0 && f.look != null && f.look.soldier) {
            boolean captain = TownOutfit.captain(f.look.grade);
            boolean archer = TownIds.metier(f.metier) == 18;
            return switch (f.gGear & 7) {
                case 1 -> captain ? P_EPEE_OR : P_EPEE_BAS;
                case 2 -> P_HACHE;
                case 3 -> 11;
                case 4 -> P_ARBALETE;
                case 5 -> P_TRIDENT;
                case 6 -> P_MASSE;
                // Gear 0 or 7: captains get the gilt sword, metier 18 after the TownIds.metier
                // mapping gets the bow, and the rest get prop 6.
                default -> captain ? P_EPEE_OR : archer ? 11 : 6;
            };
        }
        return own;
    }

    /**
     * gPost 1 carries the standard, 2 the drum, and any other value falls back to the given arms.
     */
    private static int postProp(TownClient.Fig f, int arms) {
        return switch (f.gPost) {
            case 1 -> 61;
            case 2 -> P_TAMBOUR;
            default -> arms;
        };
    }

    /**
     * With no field state, only a staff is kept. Otherwise the stage is st.prev until the blend of
     * st.lastU reaches 0.5 and st.cur from then on, so the tool changes halfway through the
     * transition.
     */
    private static int fieldProp(TownClient.Fig f, double phase, int tool) {
        TownFields.St st = TownFields.state(f, phase);
        if (st == null) {
            return staff(tool) ? tool : 0;
        }
        int v = TownFields.blend(st, st.lastU) < 0.5F ? st.prev : st.cur;
        return switch (v) {
            case 0 -> staff(tool) ? tool : 0;
            case 1 -> P_SACOCHE;
            case 2 -> P_HOUE;
            case 3 -> P_ARROSOIR;
            case 5 -> P_FAUCILLE;
            case 6 -> P_GERBE;
            case 7 -> {
                double c = TownPoses.cyc(phase, 4.0);
                // Stage 7 uses a four-second cycle: [1.6, 3.2) shows the basket with a root in
                // hand (81 + crop) and the rest shows only the ground basket (73 + crop). The low
                // three bits of st.root pick one of the eight crops, so root 10 with c = 2.0 gives
                // 81 + 2 = 83.
                yield (c >= 1.6 && c < 3.2 ? P_PANIER_RACINE : P_PANIER_SOL) + (st.root & 7);
            }
            case 8 -> {
                double c = TownPoses.cyc(phase, 7.0);
                // Seven-second compost cycle: full until 2.5, half-tilted until 2.9, pouring until
                // 4.3, empty half-tilted until 4.8, then empty. These are ids 89 to 93 in order,
                // matching the tilts given in fieldProps.
                yield c < 2.5 ? P_COMPOST_PLEIN : c < 2.9 ? P_COMPOST_PLEIN_MI : c < 4.3 ? P_COMPOST_VERSE
                        : c < 4.8 ? P_COMPOST_VIDE_MI : P_COMPOST_VIDE;
            }
            case 13 -> {
                double c = TownPoses.cyc(phase, 3.2);
                yield (c >= 1.1 && c < 2.5 ? P_PANIER_RACINE : P_PANIER_SOL) + (st.root & 7);
            }
            default -> 0;
        };
    }

    /**
     * These three long shafts are the only tools a civilian keeps on acts that would otherwise
     * leave the hands empty.
     */
    private static boolean staff(int prop) {
        return prop == 38 || prop == 16 || prop == 46;
    }

    /** A prop made of coloured boxes, its attachment mode and its hold angles. */
    private static final class Def {
        /**
         * Each box is eight floats: x0, x1, y0, y1, z0, z1, packed RGB, and a glow flag. The
         * values are in model pixels around the grip, with y and z negated when drawn.
         */
        final float[][] boxes;
        /**
         * One of R_UP through BODY. It decides which part of the rig the pose is anchored to in
         * draw.
         */
        final int mode;
        /**
         * ox, oy and oz shift the prop in pixels after anchoring. oy and oz are applied negated,
         * like the box coordinates.
         */
        float ox;
        float oy;
        float oz;
        float tiltX;
        float tiltZ;
        /**
         * NaN means no separate tilt while walking. When set, it replaces tiltX while carrying,
         * and def precomputes the floor drop for it.
         */
        float carryX = Float.NaN;
        /**
         * NaN means unaimed. When set on an arm-mode prop, draw keeps the prop at this elevation
         * whatever the arm's pitch.
         */
        float aimE = Float.NaN;
        boolean grounded;
        /**
         * drop and dropCarry are filled in by def only for grounded props. They hold the lowest
         * box point in pixels at tiltX and at carryX.
         */
        float drop;
        float dropCarry;
        /**
         * Chained Def drawn after this one. emitProp follows at most two links, giving three Defs
         * per prop.
         */
        Def pair;
        /**
         * A driven prop takes its X tilt from TownPose.tool whenever that value is not NaN.
         */
        boolean driven;
        /**
         * Follow lets an upright, grounded shaft lean with the arm swing when the figure is not
         * carrying, weighted by followWeight.
         */
        boolean follow;

        Def(int mode, float[][] boxes) {
            this.mode = mode;
            this.boxes = boxes;
        }

        Def at(float x, float y, float z) {
            ox = x;
            oy = y;
            oz = z;
            return this;
        }

        Def tilt(float x, float z) {
            tiltX = x;
            tiltZ = z;
            return this;
        }

        Def carry(float x) {
            carryX = x;
            return this;
        }

        Def aim(float elevation) {
            aimE = elevation;
            return this;
        }

        Def driven() {
            driven = true;
            return this;
        }

        Def rest() {
            grounded = true;
            return this;
        }

        Def follow() {
            follow = true;
            return this;
        }

        /** Lowest point of the boxes below the grip when tilted by {@code tx} degrees. */
        float lowest(float tx) {
            // Corner bits pick each box extreme: bit 0 picks x, bit 1 picks y and bit 2 picks z. y
            // and z are negated as in draw. Each corner is rotated by tiltZ about Z and then by tx
            // about X, and the largest y wins, since larger y is lower on screen. For prop 6 at no
            // tilt the highest-value corner is y = 13, so the shaft reaches 13 pixels below the
            // grip.
            float cx = Mth.cos(tx * 0.017453292F);
            float sx = Mth.sin(tx * 0.017453292F);
            float cz = Mth.cos(tiltZ * 0.017453292F);
            float sz = Mth.sin(tiltZ * 0.017453292F);
            // Starts at minus the largest float, so the first corner always replaces it.
            float low = -3.4028235E38F;
            for (float[] b : boxes) {
                for (int i = 0; i < 8; i++) {
                    float x = b[i & 1];
                    float y = -b[2 + (i >> 1 & 1)];
                    float z = -b[4 + (i >> 2 & 1)];
                    float y1 = x * sz + y * cz;
                    low = Math.max(low, y1 * cx - z * sx);
                }
            }
            // Subtracting oy matches the -oy translation that draw applies.
            return low - oy;
        }

        Def with(Def other) {
            pair = other;
            return this;
        }
    }

    private static float aimTilt(ModelPart arm, float elevation) {
        // In arm mode the arm's pitch and this tilt add up, so their sum stays at 90 minus the
        // elevation. With the arm level and elevation 60 the tilt is 30 degrees. With the arm at
        // -30 degrees the tilt is 60, so the flame still points the same way.
        return 90.0F - elevation - arm.xRot * 57.295776F;
    }

    /**
     * Indexed by prop id. Slots that are never defined stay null, and emitProp then draws nothing
     * for them.
     */
    private static final Def[] DEFS = new Def[PROP_IDS];
    /**
     * Packed 0xRRGGBB colours. draw ORs the alpha into the top byte when the box is emitted.
     */
    private static final int WOOD = 8017972;
    private static final int WOOD_D = 6045734;
    private static final int WOOD_L = 11039804;
    private static final int IRON = 9869470;
    private static final int IRON_D = 5790304;
    private static final int STRAW = 13414492;
    private static final int WICKER = 11173958;
    private static final int BURLAP = 11704424;
    private static final int BRASS = 13148230;
    private static final int FLAME = 16761926;
    private static final int FLAME2 = 16773280;
    private static final int PARCH = 15128232;
    private static final int LEATHER = 7227950;
    private static final int CLAY = 12085828;
    private static final int CLAY_D = 10115128;
    private static final int STEEL = 12896462;
    private static final int GILT = 14200896;
    private static final int TEAL = 4881016;
    private static final int TEAL_L = 9226432;
    private static final int LINEN = 14208174;
    private static final int TWINE = 12100218;
    private static final int TWINE_D = 9337430;
    private static final int CORK = 13140026;
    private static final int FISH = 9087160;
    private static final int FISH_D = 7113370;
    private static final int FISH_L = 10138818;
    private static final int DRIED = 11569754;
    private static final int DRIED_D = 9071172;
    /**
     * Fraction of the current tick, which prodProp adds to the tick count so production cycles
     * move smoothly between ticks.
     */
    static float framePartial;
    private static final int BARK = 7031598;
    private static final int BARK_D = 5914150;
    private static final int HEART = 13807218;
    private static final int WOOL = 15526108;
    private static final int WOOL_D = 14078146;
    private static final int EGG = 15721160;
    private static final int EGG_B = 14201994;
    private static final int STONE = 9342602;
    private static final int STONE_D = 7237228;
    private static final int STONE_L = 11053218;
    private static final int ROPE = 9337430;
    // Per-figure side caches for the drying rack and the fish crate, keyed by position and heading.
    private static final long[] RACK_KEY = new long[128];
    /**
     * Slots are indexed by id & 0x7f, so figures whose ids share their low seven bits share a
     * slot. The stored key decides whether the cached side is still valid.
     */
    private static final long[] CRATE_KEY = new long[128];
    private static final boolean[] RACK_LEFT = new boolean[128];
    private static final boolean[] CRATE_RIGHT = new boolean[128];
    /**
     * Scratch position reused by freeGround to avoid allocating one per query.
     */
    private static final BlockPos.MutableBlockPos MP = new BlockPos.MutableBlockPos();
    private static final int GRAIN = 14729312;
    private static final int STRAW_D = 12097610;
    private static final int ZINC = 8297124;
    private static final int ZINC_D = 6189690;
    private static final int LEAF = 5147182;
    /**
     * Shared scratch matrix, vectors and quaternion, overwritten by grip, draw and lightPos on
     * every call.
     */
    private static final Matrix4f M = new Matrix4f();
    private static final Vector3f V = new Vector3f();
    private static final Vector3f V2 = new Vector3f();
    private static final Quaternionf Q = new Quaternionf();
    // Grip height below the shoulder pivot, in model pixels.
    private static final float GY = 9.5F;
    // Arm angles (degrees) over which a grounded shaft follows the arm swing.
    private static final float FOLLOW_FROM = 15.0F;
    /**
     * Below FOLLOW_FROM degrees the weight is zero. It rises to full at FOLLOW_FULL, holds until
     * FOLLOW_END and falls back to zero at FOLLOW_OFF.
     */
    private static final float FOLLOW_FULL = 50.0F;
    private static final float FOLLOW_END = 105.0F;
    private static final float FOLLOW_OFF = 140.0F;
    /**
     * Number of cloth strips on the bourg standard.
     */
    private static final int STRIPES = 6;

    static {
        // The builder methods fill DEFS at class load. Within basicPropsA, prop 9 is defined
        // before prop 149 reads DEFS[9].boxes.
        basicPropsA();
        basicPropsB();
        basicPropsC();
        fieldProps();
        fishermenProps();
        garrisonProps();
        prodProps();
        // Keys start at Long.MIN_VALUE rather than 0. Otherwise a figure at block 0,0,0 facing
        // sector 0, whose key is 0, would read the default false as if it had been computed.
        Arrays.fill(RACK_KEY, Long.MIN_VALUE);
        Arrays.fill(CRATE_KEY, Long.MIN_VALUE);
    }

    /**
     * A box lit by the scene light, with glow flag 0.
     */
    private static float[] b(float x0, float x1, float y0, float y1, float z0, float z1, int rgb) {
        return new float[]{x0, x1, y0, y1, z0, z1, rgb, 0.0F};
    }

    /** A self-lit box. */
    private static float[] glow(float x0, float x1, float y0, float y1, float z0, float z1, int rgb) {
        // Glow flag 1 makes draw use full-bright light for this box.
        return new float[]{x0, x1, y0, y1, z0, z1, rgb, 1.0F};
    }

    /**
     * Gathers boxes into the array that Def stores.
     */
    private static float[][] bx(float[]... boxes) {
        return boxes;
    }

    /** A wicker basket with a handle, plus the given contents. */
    private static float[][] basket(float[]... contents) {
        // Five fixed boxes: body, rim, two handle posts and the crossbar. Contents are appended
        // after them in the order given. Calling basket() with no arguments gives the empty basket
        // used by the compost props.
        float[][] base = {b(-3.5F, 3.5F, -7.0F, -2.0F, -2.5F, 2.5F, WICKER),
                b(-3.6F, 3.6F, -5.0F, -4.4F, -2.6F, 2.6F, 9200694), b(-3.3F, -2.7F, -2.0F, 1.0F, -0.3F, 0.3F, 9200694),
                b(2.7F, 3.3F, -2.0F, 1.0F, -0.3F, 0.3F, 9200694), b(-3.3F, 3.3F, 0.6F, 1.2F, -0.3F, 0.3F, 9200694)};
        float[][] out = new float[base.length + contents.length][];
        System.arraycopy(base, 0, out, 0, base.length);
        System.arraycopy(contents, 0, out, base.length, contents.length);
        return out;
    }

    /**
     * The builder chain must call rest and tilt or carry before def, because def reads grounded,
     * tiltX and carryX here. Paired Defs never pass through def, so their drops are never
     * precomputed.
     */
    private static void def(int id, Def d) {
        if (d.grounded) {
            d.drop = d.lowest(d.tiltX);
            d.dropCarry = Float.isNaN(d.carryX) ? d.drop : d.lowest(d.carryX);
        }
        DEFS[id] = d;
    }

    private static void basicPropsA() {
        // In these definitions positive y points up from the grip, because draw negates y. The
        // -1.9 x offset on hand-held baskets and sacks moves them sideways from the grip.
        def(1, new Def(0,
                bx(b(-3.0F, 3.0F, -10.0F, -4.0F, -3.0F, 3.0F, WOOD),
                b(-3.3F, 3.3F, -9.0F, -8.0F, -3.3F, 3.3F, IRON_D),
                b(-3.45F, 3.45F, -5.5F, -4.5F, -3.45F, 3.45F, IRON_D),
                b(-3.2F, -2.7F, -5.0F, 0.2F, -0.25F, 0.25F, IRON_D),
                b(2.7F, 3.2F, -5.0F, 0.2F, -0.25F, 0.25F, IRON_D),
                b(-3.45F, 3.45F, 0.0F, 0.6F, -0.45F, 0.45F, IRON_D))).at(-1.9F, 0.0F, 0.0F));
        def(2, new Def(0,
                basket(b(-3.0F, 3.0F, -2.2F, -1.6F, -2.0F, 2.0F, 12469810),
                b(-0.5F, 1.5F, -2.2F, -1.2F, -1.0F, 1.0F, 13806180))).at(-1.9F, 0.0F, 0.0F));
        def(3, new Def(0,
                bx(b(-3.0F, 3.0F, -9.0F, -1.5F, -2.5F, 2.5F, BURLAP),
                b(-1.2F, 1.2F, -1.5F, 0.5F, -1.2F, 1.2F, 9862224), b(-3.2F, 3.2F, -6.0F, -5.4F, -2.7F, 2.7F, 10520154)))
                .at(-1.9F, 0.0F, 0.0F));
        def(4, new Def(0,
                bx(b(-0.4F, 0.4F, -2.0F, 0.8F, -0.4F, 0.4F, IRON_D),
                b(-2.2F, 2.2F, -2.6F, -2.0F, -2.2F, 2.2F, IRON_D), b(-2.2F, 2.2F, -8.0F, -7.4F, -2.2F, 2.2F, IRON_D),
                glow(-1.8F, 1.8F, -7.4F, -2.6F, -1.8F, 1.8F, 16762970))));
        def(5, new Def(1,
                bx(b(-0.7F, 0.7F, -1.0F, 8.0F, -0.7F, 0.7F, WOOD),
                glow(-1.1F, 1.1F, 8.0F, 10.5F, -1.1F, 1.1F, FLAME),
                glow(-0.6F, 0.6F, 10.5F, 12.0F, -0.6F, 0.6F, FLAME2))).aim(TORCH_AIM));
        // Prop 6 is grounded, so its butt stays above the floor, and it follows the arm swing.
        def(6, new Def(0,
                bx(b(-0.6F, 0.6F, -13.0F, 34.0F, -0.6F, 0.6F, WOOD),
                b(-1.1F, 1.1F, 34.0F, 36.0F, -0.5F, 0.5F, IRON_D),
                b(-0.8F, 0.8F, 36.0F, 40.0F, -0.35F, 0.35F, IRON),
                b(-0.4F, 0.4F, 40.0F, 41.5F, -0.25F, 0.25F, IRON))).rest().follow());
        def(7, new Def(0,
                bx(b(-0.6F, 0.6F, -15.0F, 13.0F, -0.6F, 0.6F, WOOD),
                b(-2.6F, 2.6F, -21.0F, -15.0F, -1.1F, 1.1F, STRAW),
                b(-2.7F, 2.7F, -16.5F, -15.6F, -1.2F, 1.2F, 9845820))).tilt(12.0F, 0.0F).rest());
        // Arm-held with tilt 135 at rest and 85 while carrying.
        def(8, new Def(1,
                bx(b(-0.7F, 0.7F, -2.0F, 9.0F, -0.7F, 0.7F, WOOD), b(-1.4F, 1.4F, 8.0F, 11.0F, -3.4F, 3.4F, IRON_D),
                b(-1.5F, 1.5F, 8.2F, 10.8F, 3.4F, 4.2F, IRON))).tilt(135.0F, 0.0F).carry(85.0F));
        def(9, new Def(0,
                bx(b(-3.4F, 3.4F, -0.7F, 0.7F, -2.6F, 2.6F, 7219234), b(-3.1F, 3.1F, 0.7F, 1.0F, -2.3F, 2.3F, 15524552),
                b(-0.2F, 0.2F, 0.7F, 1.1F, -2.6F, 2.6F, 5905946))));
        // Prop 149 reuses the boxes of prop 9 in both hands, raised and tilted back 30 degrees.
        def(149, new Def(4, DEFS[9].boxes).at(0.0F, 1.0F, 1.0F).tilt(-30.0F, 0.0F));
        def(10, new Def(1,
                bx(b(-0.5F, 0.5F, -1.0F, 1.2F, -0.5F, 0.5F, WOOD),
                b(-1.8F, 1.8F, -5.0F, -1.0F, -1.8F, 1.8F, BRASS),
                b(-2.4F, 2.4F, -6.0F, -5.0F, -2.4F, 2.4F, BRASS), b(-0.4F, 0.4F, -7.0F, -6.0F, -0.4F, 0.4F, IRON_D))));
        // Bow: eleven segments along a parabola, plus the string.
        float[][] arc = new float[12][];
        // Eleven bow segments for i from -5 to 5. Each sits at y = 2.2 * i and bulges in z along
        // 2.4 * (1 - (i/5.5)^2). At i = 0 the segment is 2.4 out; at i = ±5 it is about 0.42 out,
        // so the limbs curve back to the string.
        for (int i = -5; i <= 5; i++) {
            float y = i * 2.2F;
            float z = 2.4F * (1.0F - i / 5.5F * (i / 5.5F));
            arc[i + 5] = b(-0.5F, 0.5F, y - 1.2F, y + 1.2F, z - 0.5F, z + 0.5F, WOOD_D);
        }
        arc[11] = b(-0.15F, 0.15F, -11.0F, 11.0F, -0.4F, -0.2F, 14472900);
        // Mode 2 is the left hand held upright.
        def(11, new Def(2, arc));
        def(12, new Def(0,
                bx(b(-0.6F, 0.6F, -12.5F, 1.2F, -0.6F, 0.6F, WOOD_D), b(-1.0F, 1.0F, 1.2F, 2.4F, -1.4F, 1.0F, WOOD_D)))
                .rest());
        def(13, new Def(0,
                bx(glow(-1.2F, 1.2F, 0.4F, 3.2F, -1.2F, 1.2F, 10117848),
                b(-0.5F, 0.5F, 3.2F, 4.4F, -0.5F, 0.5F, 13625064), b(-0.6F, 0.6F, 4.4F, 5.1F, -0.6F, 0.6F, WOOD))));
        def(14, new Def(0,
                bx(b(-0.4F, 0.4F, -13.0F, 2.5F, -0.4F, 0.4F, WOOD),
                b(-1.8F, 1.8F, -15.0F, -13.0F, -1.8F, 1.8F, WOOD_D))));
        def(15, new Def(0,
                bx(b(-0.15F, 0.15F, -1.0F, 6.0F, -0.15F, 0.15F, 15591644),
                b(-0.1F, 0.1F, 2.0F, 6.5F, -0.2F, 1.4F, 16052454),
                b(-0.18F, 0.18F, -1.6F, -1.0F, -0.18F, 0.18F, 2763318))).tilt(-20.0F, 0.0F));
        def(16, new Def(2,
                bx(b(-0.6F, 0.6F, -14.0F, 18.0F, -0.6F, 0.6F, WOOD_D),
                b(-1.3F, 1.3F, 18.0F, 19.0F, -1.3F, 1.3F, BRASS),
                glow(-1.0F, 1.0F, 19.0F, 21.5F, -1.0F, 1.0F, 8378623),
                glow(-0.5F, 0.5F, 21.5F, 22.5F, -0.5F, 0.5F, 13628671))).rest());
        def(17, new Def(0,
                bx(b(-3.0F, 3.0F, -0.7F, 0.7F, -1.0F, 1.0F, WOOD_L),
                b(-3.8F, -3.0F, -0.4F, 0.4F, -0.5F, 0.5F, WOOD_D), b(3.0F, 3.8F, -0.4F, 0.4F, -0.5F, 0.5F, WOOD_D),
                b(-1.2F, 1.2F, -0.9F, 0.9F, -0.7F, 0.7F, 11553338))));
        float[][] map = bx(b(-5.0F, 5.0F, -0.25F, 0.25F, -3.5F, 3.5F, PARCH),
                b(-5.6F, -4.6F, -0.7F, 0.7F, -3.8F, 3.8F, 13482888), b(4.6F, 5.6F, -0.7F, 0.7F, -3.8F, 3.8F, 13482888),
                b(-3.0F, 1.5F, 0.27F, 0.45F, -1.0F, -0.6F, 7232060),
                b(-1.5F, -1.1F, 0.27F, 0.45F, -2.6F, 1.8F, 7232060), b(1.5F, 2.3F, 0.27F, 0.5F, 1.0F, 1.8F, 11549226));
        // One compass Def serves both as prop 19 and as the left-hand pair of prop 20. def leaves
        // non-grounded Defs unchanged, so sharing the object has no side effect.
        Def boussole = new Def(2,
                bx(b(-1.6F, 1.6F, -0.6F, 0.6F, -1.6F, 1.6F, BRASS),
                b(-1.2F, 1.2F, 0.6F, 0.75F, -1.2F, 1.2F, 15261896), b(-0.2F, 0.2F, 0.75F, 0.95F, -1.0F, 1.0F, 12595248)))
                .tilt(-30.0F, 0.0F);
        def(19, boussole);
        // The same map boxes are held in both hands for 18, and in the right hand next to the
        // compass for 20.
        def(18, new Def(4, map).at(0.0F, 1.0F, 1.0F).tilt(-35.0F, 0.0F));
        def(20, new Def(0, map).at(2.0F, 1.0F, 1.0F).tilt(-40.0F, 0.0F).with(boussole));
        def(21, new Def(0,
                bx(b(-0.9F, 0.9F, -0.9F, 0.9F, -5.0F, 5.0F, PARCH),
                b(-1.0F, 1.0F, -1.0F, 1.0F, -0.4F, 0.4F, 10501168))));
        // The arrow is prop 22 and also the left-hand partner of prop 24, a knife in the right
        // hand.
        Def fleche = new Def(2,
                bx(b(-0.2F, 0.2F, -4.0F, 9.0F, -0.2F, 0.2F, WOOD),
                b(-0.5F, 0.5F, 9.0F, 11.0F, -0.15F, 0.15F, IRON),
                b(-0.1F, 0.1F, -4.0F, -1.0F, -0.8F, 0.8F, 15262938))).tilt(90.0F, 0.0F);
        def(22, fleche);
        Def couteau = new Def(0,
                bx(b(-0.4F, 0.4F, -1.0F, 1.5F, -0.5F, 0.5F, WOOD_D),
                b(-0.15F, 0.15F, 1.5F, 5.0F, -0.6F, 0.3F, IRON))).tilt(90.0F, 0.0F);
        def(23, couteau);
        def(24, new Def(0, couteau.boxes).tilt(90.0F, 0.0F).with(fleche));
        // tiltZ 180 flips the blade over. Its carryX of -95 overrides the arm-mode flip in draw
        // while walking.
        def(25, new Def(1,
                bx(b(-0.5F, 0.5F, -1.5F, 4.0F, -0.5F, 0.5F, WOOD_D), b(-0.2F, 0.2F, 4.0F, 10.0F, -3.5F, 0.6F, IRON),
                b(-0.25F, 0.25F, 4.0F, 10.0F, -3.8F, -3.5F, 14212320))).tilt(-50.0F, 180.0F).carry(-95.0F));
    }

    private static void basicPropsB() {
        def(26, new Def(2,
                bx(b(-0.4F, 0.4F, -1.0F, 0.5F, -0.4F, 0.4F, 15591122),
                b(-2.0F, 2.0F, -8.0F, -1.0F, -1.8F, 1.8F, 10111546),
                b(-2.2F, 2.2F, -6.0F, -5.0F, -2.0F, 2.0F, 14200970))));
        def(27, new Def(4,
                bx(b(-3.0F, 3.0F, -1.5F, 1.0F, -2.5F, 2.5F, 15260864),
                b(-2.2F, 2.2F, 1.0F, 1.5F, -1.8F, 1.8F, 15919312))));
        float[][] peel = bx(b(-0.5F, 0.5F, -1.5F, 14.0F, -0.4F, 0.4F, WOOD),
                b(-3.0F, 3.0F, 14.0F, 21.0F, -0.3F, 0.3F, WOOD_L));
        def(28, new Def(0, peel).tilt(90.0F, 0.0F));
        def(29, new Def(0,
                bx(peel[0], peel[1], b(-2.2F, 2.2F, 15.0F, 20.0F, -2.3F, -0.3F, 12618314),
                b(-1.6F, 1.6F, 15.6F, 19.4F, -2.6F, -2.3F, 14198368))).tilt(90.0F, 0.0F));
        // The chisel is drawn on the left arm, alone as prop 31 and as the partner of the mallet
        // in prop 30.
        Def ciseau = new Def(3,
                bx(b(-0.45F, 0.45F, -1.5F, 2.0F, -0.45F, 0.45F, WOOD_D),
                b(-0.3F, 0.3F, 2.0F, 6.0F, -0.3F, 0.3F, IRON), b(-0.6F, 0.6F, 6.0F, 6.8F, -0.15F, 0.15F, IRON)))
                .tilt(170.0F, 0.0F).carry(85.0F);
        def(31, ciseau);
        def(30, new Def(1,
                bx(b(-0.5F, 0.5F, -1.5F, 6.0F, -0.5F, 0.5F, WOOD), b(-1.6F, 1.6F, 6.0F, 9.5F, -1.8F, 1.8F, WOOD_D),
                b(-1.7F, 1.7F, 7.4F, 8.1F, -1.9F, 1.9F, IRON_D))).tilt(135.0F, 0.0F).carry(85.0F).with(ciseau));
        def(32, new Def(0,
                bx(b(-0.5F, 0.5F, -1.0F, 1.5F, -0.5F, 0.5F, WOOD_D),
                b(-0.15F, 0.15F, 1.5F, 9.0F, -0.8F, 0.3F, IRON), b(-0.2F, 0.2F, 1.5F, 9.0F, 0.3F, 0.6F, 14475492)))
                .tilt(90.0F, 0.0F));
        // The helmet boxes serve 33 (both hands) and 34 (left hand). Prop 35 is a larger helmet
        // anchored to the head.
        float[][] helmet = bx(b(-3.0F, 3.0F, -2.0F, 2.5F, -3.0F, 3.0F, IRON),
                b(-4.4F, 4.4F, -2.6F, -2.0F, -4.4F, 4.4F, IRON_D), b(-2.0F, 2.0F, 2.5F, 3.2F, -2.0F, 2.0F, IRON),
                b(-3.1F, 3.1F, 0.2F, 0.8F, -3.1F, 3.1F, IRON_D));
        def(33, new Def(4, helmet).at(0.0F, 1.0F, 1.0F));
        def(34, new Def(2, helmet).at(0.0F, -1.0F, 2.0F));
        def(35, new Def(6,
                bx(b(-4.7F, 4.7F, 5.6F, 9.0F, -4.7F, 4.7F, IRON), b(-6.0F, 6.0F, 5.0F, 5.6F, -6.0F, 6.0F, IRON_D),
                b(-3.0F, 3.0F, 9.0F, 9.6F, -3.0F, 3.0F, IRON))));
        def(36, new Def(0,
                bx(b(-1.5F, 1.5F, 0.0F, 5.0F, -1.5F, 1.5F, IRON), b(-0.8F, 0.8F, 5.0F, 6.5F, -0.8F, 0.8F, IRON_D),
                b(-0.4F, 0.4F, 6.5F, 7.5F, -0.4F, 1.2F, IRON_D), b(-1.4F, 1.4F, 0.5F, 4.0F, -3.4F, -1.5F, LEATHER)))
                .at(0.0F, -1.0F, 4.5F));
        def(37, new Def(4,
                bx(b(-4.0F, 4.0F, 3.0F, 3.8F, -0.5F, 0.5F, WOOD_L),
                b(-4.0F, 4.0F, -3.8F, -3.0F, -0.5F, 0.5F, WOOD_L),
                b(-4.0F, -3.2F, -3.0F, 3.0F, -0.5F, 0.5F, WOOD_L), b(3.2F, 4.0F, -3.0F, 3.0F, -0.5F, 0.5F, WOOD_L),
                b(-3.2F, 3.2F, -3.0F, 3.0F, -0.3F, 0.3F, 14723120))).at(0.0F, 2.0F, 1.0F));
        def(38, new Def(0,
                bx(b(-0.6F, 0.6F, -14.0F, 20.0F, -0.6F, 0.6F, WOOD),
                b(-0.6F, 0.6F, 20.0F, 21.2F, -0.6F, 3.0F, WOOD), b(-0.6F, 0.6F, 17.5F, 20.0F, 2.0F, 3.2F, WOOD)))
                .rest());
        // Registered as prop 40 and reused as the left-hand fish of prop 41.
        Def poisson = new Def(2,
                bx(b(-0.9F, 0.9F, -7.0F, -1.5F, -1.6F, 1.6F, FISH),
                b(-0.95F, 0.95F, -6.0F, -3.0F, -1.6F, -0.6F, 14213344),
                b(-0.6F, 0.6F, -9.0F, -7.0F, -1.6F, 1.6F, FISH_D), b(-1.0F, 1.0F, -2.6F, -2.0F, 0.6F, 1.1F, 2105376)));
        def(40, poisson);
        float[][] rod = bx(b(-0.4F, 0.4F, -0.8F, 26.0F, -0.4F, 0.4F, WOOD_D),
                b(-0.2F, 0.2F, 26.0F, 34.0F, -0.2F, 0.2F, WOOD), b(-0.9F, 0.9F, 1.0F, 2.5F, 0.4F, 1.6F, IRON_D));
        def(39, new Def(0, rod).tilt(55.0F, 0.0F));
        def(41, new Def(0, rod).tilt(55.0F, 0.0F).with(poisson));
        def(42, new Def(1,
                bx(b(-0.4F, 0.4F, -1.5F, 7.0F, -0.6F, 0.6F, BRASS),
                b(-0.5F, 0.5F, 7.0F, 9.5F, -1.6F, -0.5F, IRON), b(-0.5F, 0.5F, 7.0F, 9.5F, 0.5F, 1.6F, IRON),
                b(-0.5F, 0.5F, 7.0F, 7.8F, -0.5F, 0.5F, IRON))).tilt(150.0F, 0.0F).carry(85.0F));
        def(43, new Def(0,
                bx(b(-1.8F, 1.8F, -9.0F, -2.0F, -4.5F, 4.5F, LEATHER),
                b(-1.9F, 1.9F, -8.0F, -7.4F, -4.6F, 4.6F, 4861984), b(-1.9F, 1.9F, -4.0F, -3.4F, -4.6F, 4.6F, 4861984),
                b(-0.4F, 0.4F, -2.0F, 0.5F, -1.5F, 1.5F, 4861984),
                b(-1.95F, 1.95F, -9.1F, -8.5F, -4.65F, -3.9F, BRASS),
                b(-1.95F, 1.95F, -9.1F, -8.5F, 3.9F, 4.65F, BRASS))));
    }

    private static void basicPropsC() {
        // Ground mode anchors these boxes at floor level beside the figure, so they keep still
        // while the body moves.
        def(44, new Def(5,
                bx(b(-11.0F, -5.0F, 0.0F, 6.0F, -4.5F, 4.5F, LEATHER),
                b(-11.1F, -4.9F, 4.4F, 4.9F, -4.6F, 4.6F, 4861984), b(-11.1F, -4.9F, 0.0F, 6.1F, -2.6F, -2.0F, 4861984),
                b(-11.1F, -4.9F, 0.0F, 6.1F, 2.0F, 2.6F, 4861984), b(-8.6F, -7.4F, 6.1F, 6.8F, -1.2F, 1.2F, BRASS))));
        def(45, new Def(5,
                bx(b(-4.5F, 4.5F, 0.0F, 5.0F, -4.0F, 4.0F, LEATHER), b(-4.6F, 4.6F, 3.6F, 4.1F, -4.1F, 4.1F, 4861984),
                b(-2.6F, -2.0F, 0.0F, 5.05F, -4.1F, 4.1F, 4861984), b(2.0F, 2.6F, 0.0F, 5.05F, -4.1F, 4.1F, 4861984),
                b(-1.0F, 1.0F, 2.2F, 3.2F, 4.0F, 4.5F, BRASS))));
        def(46, new Def(0,
                bx(b(-0.6F, 0.6F, -13.0F, 12.0F, -0.6F, 0.6F, WOOD),
                b(-0.9F, 0.9F, 12.0F, 13.5F, -0.9F, 0.9F, WOOD_D))).rest());
        // Body-anchored, shifted 10 pixels and turned 84 degrees about Z so it sits across the
        // torso.
        def(47, new Def(7,
                bx(b(-3.0F, 3.0F, -4.0F, 2.0F, 2.2F, 4.4F, WOOD_L),
                b(-2.2F, 2.2F, -5.0F, -4.0F, 2.2F, 4.2F, WOOD_L), b(-2.2F, 2.2F, 2.0F, 2.8F, 2.2F, 4.2F, WOOD_L),
                b(-0.8F, 0.8F, -1.6F, -0.4F, 4.4F, 4.6F, 3810836), b(-0.7F, 0.7F, 2.8F, 12.0F, 2.8F, 3.8F, WOOD_D),
                b(-0.9F, 0.9F, 12.0F, 14.0F, 2.6F, 3.9F, WOOD_D), b(-0.4F, 0.4F, -3.0F, 12.0F, 3.8F, 3.95F, 15261896)))
                .at(0.5F, -10.0F, 0.4F).tilt(0.0F, 84.0F));
        def(48, new Def(2,
                bx(b(-3.0F, 3.0F, 2.4F, 3.0F, -0.7F, 0.7F, WOOD), b(-3.0F, 3.0F, -3.0F, -2.4F, -0.7F, 0.7F, WOOD),
                b(-3.0F, -2.4F, -2.4F, 2.4F, -0.7F, 0.7F, WOOD), b(2.4F, 3.0F, -2.4F, 2.4F, -0.7F, 0.7F, WOOD),
                b(-2.4F, 2.4F, -2.4F, 2.4F, -0.3F, 0.3F, 15128752), b(-3.4F, -3.0F, -0.5F, 0.5F, -0.5F, 0.5F, BRASS),
                b(3.0F, 3.4F, -0.5F, 0.5F, -0.5F, 0.5F, BRASS), b(-0.5F, 0.5F, 3.0F, 3.4F, -0.5F, 0.5F, BRASS)))
                .at(0.0F, 3.5F, 1.0F));
        def(49, new Def(1,
                bx(b(-0.6F, 0.6F, -1.5F, 2.0F, -1.2F, 1.2F, WOOD),
                b(-0.15F, 0.15F, 2.0F, 14.0F, -0.4F, 2.8F, IRON), b(-0.2F, 0.2F, 2.0F, 14.0F, 2.8F, 3.2F, IRON_D)))
                .tilt(136.0F, 0.0F).carry(115.0F));
        def(50, new Def(0,
                bx(b(-1.3F, 1.3F, -1.5F, 0.5F, -1.0F, 5.0F, WOOD), b(-0.6F, 0.6F, 0.5F, 1.8F, 3.2F, 4.4F, WOOD_D),
                b(-1.0F, 1.0F, -1.6F, -1.5F, 1.4F, 2.0F, IRON))));
        def(51, new Def(5,
                bx(b(-2.5F, 2.5F, 0.0F, 1.0F, 5.5F, 10.5F, CLAY_D), b(-3.2F, 3.2F, 1.0F, 5.0F, 4.8F, 11.2F, CLAY),
                b(-2.0F, 2.0F, 5.0F, 6.5F, 6.0F, 10.0F, CLAY), b(-2.6F, 2.6F, 6.5F, 7.2F, 5.4F, 10.6F, CLAY_D),
                b(-3.3F, 3.3F, 2.5F, 3.2F, 4.7F, 11.3F, 13140058))));
        def(52, new Def(0,
                bx(b(-2.6F, 2.6F, -6.0F, -1.0F, -2.6F, 2.6F, CLAY),
                b(-2.0F, 2.0F, -1.0F, 0.4F, -2.0F, 2.0F, CLAY_D), b(-2.7F, 2.7F, -4.2F, -3.6F, -2.7F, 2.7F, 13140058))));
        def(53, new Def(1,
                bx(b(-0.45F, 0.45F, -1.5F, 1.5F, -0.45F, 0.45F, 4861984),
                b(-0.7F, 0.7F, -2.3F, -1.5F, -0.7F, 0.7F, BRASS), b(-2.6F, 2.6F, 1.5F, 2.3F, -0.6F, 0.6F, IRON_D),
                b(-0.25F, 0.25F, 2.3F, 17.0F, -0.8F, 0.8F, IRON),
                b(-0.15F, 0.15F, 17.0F, 18.5F, -0.4F, 0.4F, IRON))).tilt(80.0F, 0.0F));
        def(54, new Def(0,
                bx(b(-1.4F, 1.4F, -0.8F, 0.8F, -2.4F, 2.4F, WOOD),
                b(-1.2F, 1.2F, -1.8F, -0.8F, -2.2F, 2.2F, 3812898))));
        def(55, new Def(0,
                bx(b(-0.6F, 0.6F, -2.0F, 2.5F, -13.0F, 13.0F, 11569232),
                b(-0.65F, 0.65F, 0.0F, 0.5F, -13.05F, 13.05F, 9333308))));
        def(56, new Def(0,
                bx(b(-0.7F, 0.7F, -1.0F, 4.0F, -0.7F, 0.7F, 5933626), b(-0.8F, 0.8F, 0.5F, 1.3F, -0.8F, 0.8F, 13647968),
                b(-1.8F, 0.0F, 4.0F, 5.6F, -1.0F, 0.6F, 13516864), b(0.0F, 1.8F, 4.0F, 5.6F, -0.6F, 1.0F, 15519302),
                b(-0.9F, 0.9F, 5.0F, 6.8F, -0.4F, 1.4F, 14845098))).at(0.0F, 0.0F, 1.6F).tilt(38.0F, 0.0F));
        def(57, new Def(0,
                basket(b(-3.0F, 3.0F, -2.2F, -1.6F, -2.0F, 2.0F, 6195772),
                b(-2.2F, -0.6F, -2.2F, -0.6F, -1.4F, 0.4F, 8368208), b(0.4F, 2.4F, -2.2F, -1.0F, -0.6F, 1.4F, 5143092),
                b(-0.4F, 0.6F, -2.2F, 0.2F, -0.2F, 0.8F, 10121408))).at(-1.9F, 0.0F, 0.0F));
        def(58, new Def(0,
                basket(b(-3.0F, 3.0F, -2.2F, -1.6F, -2.0F, 2.0F, 5933626),
                b(-2.4F, -0.8F, -2.2F, -0.6F, -1.6F, 0.0F, 13516864),
                b(0.6F, 2.4F, -2.2F, -0.8F, -0.4F, 1.4F, 15519302), b(-0.8F, 0.8F, -2.2F, -0.2F, 0.2F, 1.8F, 14845098),
                b(-1.6F, 0.0F, -2.2F, -1.0F, 0.8F, 2.0F, 15790312))).at(-1.9F, 0.0F, 0.0F));
        def(59, new Def(0,
                basket(b(-3.0F, 3.0F, -2.2F, -1.6F, -2.0F, 2.0F, 15524552),
                b(-2.8F, -0.2F, -2.2F, -0.8F, -1.4F, 0.4F, 12618314),
                b(0.2F, 2.6F, -2.2F, -1.0F, -0.4F, 1.6F, 11565626))).at(-1.9F, 0.0F, 0.0F));
        // The long shaft is turned 90 degrees about Z, so it lies across both hands.
        def(62, new Def(4,
                bx(b(-0.6F, 0.6F, -26.0F, 24.0F, -0.6F, 0.6F, WOOD),
                b(-1.1F, 1.1F, 24.0F, 26.0F, -0.5F, 0.5F, IRON_D),
                b(-0.8F, 0.8F, 26.0F, 30.0F, -0.35F, 0.35F, IRON),
                b(-0.4F, 0.4F, 30.0F, 31.5F, -0.25F, 0.25F, IRON))).tilt(0.0F, 90.0F));
        def(63, new Def(0,
                bx(b(-0.2F, 0.2F, -6.0F, 0.5F, -2.5F, 2.5F, 15525592),
                b(-0.25F, 0.25F, -4.2F, -3.4F, -2.6F, 2.6F, 11553338))));
        // stickL on the left arm, stickR on the right arm paired with stickL, and the drum on the
        // body paired with stickR. That chain of three Defs is exactly as many as emitProp draws.
        Def stickL = new Def(3,
                bx(b(-0.3F, 0.3F, -1.0F, 9.0F, -0.3F, 0.3F, WOOD_L),
                b(-0.6F, 0.6F, 9.0F, 10.2F, -0.6F, 0.6F, 15525592))).tilt(-160.0F, 0.0F);
        Def stickR = new Def(1, stickL.boxes).tilt(-160.0F, 0.0F).with(stickL);
        def(64, new Def(7,
                bx(b(-3.5F, 3.5F, -10.0F, -5.0F, 2.2F, 7.2F, 11024938),
                b(-3.2F, 3.2F, -5.0F, -4.6F, 2.5F, 6.9F, 15128752), b(-3.7F, 3.7F, -5.5F, -4.9F, 2.0F, 7.4F, BRASS),
                b(-3.7F, 3.7F, -10.1F, -9.5F, 2.0F, 7.4F, BRASS), b(-0.4F, 0.4F, -5.0F, 0.0F, 1.6F, 2.2F, LEATHER)))
                .with(stickR));
        def(65, new Def(4,
                basket(b(-3.0F, 3.0F, -2.2F, -1.6F, -2.0F, 2.0F, 9200694),
                b(-2.6F, -0.6F, -2.2F, -0.2F, -1.6F, 0.4F, 13116442),
                b(0.4F, 2.4F, -2.2F, -0.4F, -0.4F, 1.6F, 14168094), b(-0.9F, 0.9F, -2.2F, 0.0F, 0.6F, 2.0F, 12066324)))
                .at(0.0F, 1.0F, 1.0F));
        def(66, new Def(0,
                bx(b(-0.35F, 0.35F, -2.0F, 13.0F, -0.35F, 0.35F, WOOD),
                b(0.4F, 6.5F, 8.0F, 13.0F, -0.2F, 0.2F, 14725184), b(0.3F, 6.6F, 10.0F, 11.0F, -0.25F, 0.25F, 11549226))));
        def(60, new Def(0,
                basket(b(-3.0F, 3.0F, -2.2F, -1.6F, -2.0F, 2.0F, 9200694),
                b(-2.6F, -0.6F, -2.2F, -0.4F, -1.6F, 0.4F, 11553338), b(0.2F, 2.4F, -2.2F, -0.6F, -0.6F, 1.6F, 5008014),
                b(-1.0F, 0.8F, -2.2F, -0.8F, 0.4F, 2.0F, 14207120))).at(-1.9F, 0.0F, 0.0F));
    }

    private static void garrisonProps() {
        // Boxes 0, 3 and 4 of this sword are reused by the gilt variant, 120, with a gilt guard
        // and a longer pommel.
        float[][] sword = bx(b(-0.45F, 0.45F, -1.5F, 1.5F, -0.45F, 0.45F, 4861984),
                b(-0.7F, 0.7F, -2.3F, -1.5F, -0.7F, 0.7F, IRON_D), b(-2.6F, 2.6F, 1.5F, 2.3F, -0.6F, 0.6F, IRON_D),
                b(-0.25F, 0.25F, 2.3F, 16.0F, -0.8F, 0.8F, STEEL),
                b(-0.15F, 0.15F, 16.0F, 17.5F, -0.4F, 0.4F, STEEL));
        def(119, new Def(1, sword).tilt(130.0F, 0.0F).carry(110.0F));
        def(120, new Def(1,
                bx(sword[0], b(-0.75F, 0.75F, -2.4F, -1.5F, -0.75F, 0.75F, GILT),
                b(-2.8F, 2.8F, 1.5F, 2.4F, -0.65F, 0.65F, GILT), sword[3], sword[4],
                b(-0.3F, 0.3F, 2.4F, 4.5F, -0.3F, 0.3F, GILT))).tilt(130.0F, 0.0F).carry(110.0F));
        def(121, new Def(1,
                bx(b(-0.5F, 0.5F, -2.0F, 13.0F, -0.5F, 0.5F, WOOD),
                b(-0.35F, 0.35F, 8.8F, 13.2F, 0.5F, 4.2F, IRON), b(-0.4F, 0.4F, 8.4F, 13.6F, 4.2F, 4.8F, 14212320),
                b(-0.4F, 0.4F, 10.4F, 11.6F, -1.8F, -0.5F, IRON_D), b(-0.6F, 0.6F, -2.6F, -1.8F, -0.6F, 0.6F, IRON_D)))
                .tilt(127.0F, 0.0F).carry(110.0F));
        def(122, new Def(1,
                bx(b(-0.5F, 0.5F, -2.0F, 10.0F, -0.5F, 0.5F, WOOD_D),
                b(-1.5F, 1.5F, 10.0F, 13.4F, -1.5F, 1.5F, IRON), b(-2.2F, 2.2F, 10.6F, 12.8F, -0.4F, 0.4F, IRON_D),
                b(-0.4F, 0.4F, 10.6F, 12.8F, -2.2F, 2.2F, IRON_D), b(-0.5F, 0.5F, 13.4F, 14.4F, -0.5F, 0.5F, IRON_D),
                b(-0.6F, 0.6F, -2.6F, -2.0F, -0.6F, 0.6F, IRON_D))).tilt(143.0F, 0.0F).carry(115.0F));
        // Grounded and following the arm, like prop 6.
        def(123, new Def(0,
                bx(b(-0.55F, 0.55F, -13.0F, 30.0F, -0.55F, 0.55F, TEAL),
                b(-3.2F, 3.2F, 30.0F, 31.2F, -0.5F, 0.5F, TEAL_L), b(-3.2F, -2.4F, 31.2F, 35.6F, -0.4F, 0.4F, TEAL_L),
                b(-0.4F, 0.4F, 31.2F, 37.6F, -0.4F, 0.4F, TEAL_L), b(2.4F, 3.2F, 31.2F, 35.6F, -0.4F, 0.4F, TEAL_L)))
                .rest().follow());
        def(124, new Def(1,
                bx(b(-0.7F, 0.7F, -3.0F, 11.0F, -0.9F, 0.6F, WOOD),
                b(-6.0F, 6.0F, 9.0F, 10.0F, -0.5F, 0.5F, WOOD_D), b(-5.6F, 5.6F, 6.6F, 6.9F, -0.15F, 0.15F, 14472900),
                b(-0.4F, 0.4F, 6.9F, 9.0F, -0.15F, 0.15F, 14472900), b(-0.8F, 0.8F, 0.0F, 1.4F, 0.6F, 1.6F, IRON_D),
                b(-0.3F, 0.3F, 2.0F, 9.0F, 0.6F, 0.9F, DRIED_D))).tilt(165.0F, 0.0F));
        def(125, new Def(1,
                bx(b(-0.5F, 0.5F, -1.5F, 1.5F, -0.5F, 0.5F, WOOD_D), b(-2.2F, 2.2F, 1.5F, 2.3F, -0.6F, 0.6F, WOOD_D),
                b(-0.4F, 0.4F, 2.3F, 15.0F, -0.9F, 0.9F, WOOD_L))).tilt(80.0F, 0.0F));
        // Held in both hands as prop 126, and in the left hand as the partner of the spoon in prop
        // 127.
        float[][] bowl = bx(b(-2.4F, 2.4F, -1.0F, 1.2F, -2.4F, 2.4F, WOOD_L),
                b(-1.9F, 1.9F, 1.2F, 1.45F, -1.9F, 1.9F, 11565120), b(-1.6F, 1.6F, -1.4F, -1.0F, -1.6F, 1.6F, WOOD));
        def(126, new Def(4, bowl).at(0.0F, 1.0F, 2.0F));
        Def bowlL = new Def(2, bowl).at(0.0F, 1.0F, 1.0F);
        def(127, new Def(1,
                bx(b(-0.25F, 0.25F, -1.0F, 5.0F, -0.25F, 0.25F, WOOD_L),
                b(-0.8F, 0.8F, 5.0F, 6.0F, -0.9F, 0.5F, WOOD_L))).tilt(70.0F, 0.0F).with(bowlL));
        def(128, new Def(0,
                bx(b(-1.6F, 1.6F, -1.2F, 1.4F, -3.6F, 3.6F, 12618314),
                b(-1.2F, 1.2F, 1.4F, 1.8F, -3.0F, 3.0F, 14198368), b(-1.65F, 1.65F, -0.2F, 0.4F, -1.4F, -0.8F, 9330220)))
                .at(0.0F, 0.0F, 1.0F));
        def(129, new Def(7,
                bx(b(-9.6F, -4.3F, -0.2F, 4.6F, -3.4F, 3.6F, BURLAP),
                b(-9.7F, -4.2F, 1.6F, 2.2F, -3.5F, 3.7F, 10520154), b(-8.2F, -5.8F, 4.6F, 5.6F, 2.6F, 3.6F, 9862224))));
        def(130, new Def(0,
                bx(b(-0.4F, 0.4F, -2.0F, 20.0F, -0.4F, 0.4F, WOOD),
                b(-2.6F, 2.6F, 16.5F, 21.5F, -2.6F, 2.6F, 11819068),
                b(-2.0F, 2.0F, 21.5F, 22.6F, -0.8F, 0.8F, 11819068),
                b(-2.65F, 2.65F, 18.6F, 19.2F, -2.65F, 2.65F, LINEN))).tilt(-38.0F, 0.0F));
        def(131, new Def(0,
                bx(b(-1.6F, 1.6F, -0.25F, 0.25F, -0.9F, 0.9F, GILT),
                b(-1.2F, 1.2F, 0.25F, 0.55F, -0.5F, 0.5F, 11549226))).at(0.0F, 1.0F, 1.0F));
        // A second local helmet with the same boxes, carried in the left hand beside the polishing
        // cloth of prop 132.
        float[][] helmet = bx(b(-3.0F, 3.0F, -2.0F, 2.5F, -3.0F, 3.0F, IRON),
                b(-4.4F, 4.4F, -2.6F, -2.0F, -4.4F, 4.4F, IRON_D), b(-2.0F, 2.0F, 2.5F, 3.2F, -2.0F, 2.0F, IRON),
                b(-3.1F, 3.1F, 0.2F, 0.8F, -3.1F, 3.1F, IRON_D));
        def(132, new Def(0,
                bx(b(-0.2F, 0.2F, -5.0F, 0.5F, -2.0F, 2.0F, LINEN),
                b(-0.25F, 0.25F, -3.6F, -2.8F, -2.1F, 2.1F, 10127978))).with(new Def(2, helmet).at(0.0F, -1.0F, 2.0F)));
    }

    private static void fishermenProps() {
        def(94, new Def(0,
                basket(b(-3.0F, 3.0F, -2.2F, -1.6F, -2.0F, 2.0F, FISH_D),
                b(-2.6F, -0.2F, -2.2F, -0.6F, -1.6F, 0.4F, FISH), b(0.2F, 2.6F, -2.2F, -0.8F, -0.4F, 1.6F, FISH_L),
                b(-0.6F, 0.6F, -1.4F, 0.4F, 1.2F, 2.2F, FISH_D))).at(-1.9F, 0.0F, 0.0F));
        def(95, new Def(0,
                bx(b(-3.2F, 3.2F, -9.0F, -2.0F, -2.6F, 2.6F, TWINE),
                b(-3.3F, 3.3F, -7.0F, -6.4F, -2.7F, 2.7F, 9337430), b(-3.3F, 3.3F, -4.4F, -3.8F, -2.7F, 2.7F, 9337430),
                b(-1.0F, 1.0F, -2.0F, 0.6F, -1.0F, 1.0F, 9337430), b(2.8F, 4.0F, -6.0F, -4.2F, -1.2F, 1.2F, CORK),
                b(-4.0F, -2.8F, -8.0F, -6.2F, -0.6F, 1.6F, CORK))).at(-1.9F, 0.0F, 0.0F));
        Def needle = new Def(0,
                bx(b(-0.25F, 0.25F, -0.5F, 4.5F, -0.5F, 0.5F, WOOD_L),
                b(-0.4F, 0.4F, 1.0F, 2.6F, -0.6F, 0.6F, 9337430))).tilt(70.0F, 0.0F);
        def(96, new Def(5,
                bx(b(-4.6F, 4.6F, 2.3F, 2.7F, 3.4F, 5.0F, TWINE), b(-4.6F, 4.6F, 1.5F, 1.9F, 5.0F, 10.0F, TWINE),
                b(-4.9F, -4.6F, -1.5F, 2.7F, 1.0F, 9.0F, TWINE), b(4.6F, 4.9F, -1.5F, 2.7F, 1.0F, 9.0F, TWINE),
                b(-4.6F, 4.6F, 2.7F, 2.85F, 3.9F, 4.3F, 9337430), b(-4.6F, 4.6F, 1.9F, 2.05F, 7.2F, 7.6F, 9337430),
                b(-3.6F, -2.4F, 0.4F, 1.8F, 9.6F, 10.6F, CORK), b(2.4F, 3.6F, 0.4F, 1.8F, 9.6F, 10.6F, CORK),
                b(-11.0F, -5.4F, -1.2F, 0.6F, -1.0F, 6.0F, TWINE), b(-10.2F, -6.4F, 0.6F, 1.4F, 0.0F, 5.0F, 9337430)))
                .with(needle));
        float[][] small = bx(b(-0.9F, 0.9F, -7.0F, -1.5F, -1.6F, 1.6F, FISH),
                b(-0.95F, 0.95F, -6.0F, -3.0F, -1.6F, -0.6F, 14213344),
                b(-0.6F, 0.6F, -9.0F, -7.0F, -1.6F, 1.6F, FISH_D));
        // Drying racks: side (front/left) x hand (empty/holding a fish) x 1..4 hung fish.
        float[] slots = {-6.2F, -2.1F, 2.1F, 6.2F};
        // Builds 16 racks. The id is 97 + side * 8 + hand * 4 + (n - 1), which matches the formula
        // in propOf. For example side 1, holding, three fish gives 97 + 8 + 4 + 2 = 111. A rack
        // has 3 + 2n boxes: two posts, a bar and a body and tail for each fish.
        for (int side = 0; side < 2; side++) {
            // Side 0 centres the rack at x 0, 16 pixels deep. Side 1 moves it 17 pixels sideways
            // and only 2 deep.
            float cx = side == 0 ? 0.0F : 17.0F;
            float cz = side == 0 ? 16.0F : 2.0F;
            for (int hand = 0; hand < 2; hand++) {
                for (int n = 1; n <= 4; n++) {
                    float[][] rack = new float[3 + n * 2][];
                    rack[0] = b(cx - 9.8F, cx - 8.6F, 0.0F, 26.0F, cz - 0.6F, cz + 0.6F, WOOD_D);
                    rack[1] = b(cx + 8.6F, cx + 9.8F, 0.0F, 26.0F, cz - 0.6F, cz + 0.6F, WOOD_D);
                    rack[2] = b(cx - 10.6F, cx + 10.6F, 24.6F, 25.8F, cz - 0.7F, cz + 0.7F, WOOD);
                    for (int k = 0; k < n; k++) {
                        float x = cx + slots[k];
                        // Hung fish alternate between the dried colour and the fresh fish colour,
                        // starting with dried at k = 0.
                        rack[3 + k * 2] = b(x - 1.1F, x + 1.1F, 17.4F, 24.5F, cz - 0.55F, cz + 0.55F,
                                (k & 1) == 0 ? DRIED : FISH);
                        rack[4 + k * 2] = b(x - 1.6F, x + 1.6F, 15.9F, 17.4F, cz - 0.3F, cz + 0.3F, DRIED_D);
                    }
                    // Each variant gets its own basket, because the holding variants attach a fish
                    // to it. Rack, basket and fish form a three-Def chain.
                    Def feet = new Def(5,
                            bx(b(-10.0F, -4.0F, 0.0F, 4.5F, 1.0F, 6.5F, WICKER),
                            b(-10.4F, -3.6F, 3.6F, 4.2F, 0.6F, 6.9F, 9200694),
                            b(-9.4F, -4.6F, 4.5F, 5.2F, 1.6F, 5.9F, FISH),
                            b(-8.6F, -6.0F, 5.2F, 6.0F, 2.4F, 4.4F, FISH_D)));
                    if (hand == 1) {
                        feet.with(new Def(0, small));
                    }
                    // The rack is ground-anchored and carries the basket as its pair.
                    def(97 + side * 8 + hand * 4 + (n - 1), new Def(5, rack).with(feet));
                }
            }
        }
        // Side 0 puts the crate 11 pixels to one side and side 1 at -11. The odd id in each pair
        // adds a small fish in the left hand.
        for (int side = 0; side < 2; side++) {
            float cx = side == 0 ? 11.0F : -11.0F;
            float cz = 3.0F;
            float[][] crate = bx(b(cx - 5.0F, cx + 5.0F, 0.0F, 5.0F, cz - 4.0F, cz + 4.0F, WOOD),
                    b(cx - 5.2F, cx + 5.2F, 1.6F, 2.4F, cz - 4.2F, cz + 4.2F, WOOD_D),
                    b(cx - 4.4F, cx + 4.4F, 5.0F, 5.4F, cz - 3.4F, cz + 3.4F, 15134448),
                    b(cx - 4.0F, cx + 0.5F, 5.4F, 6.4F, cz - 3.0F, cz - 1.4F, FISH),
                    b(cx - 0.5F, cx + 4.0F, 5.4F, 6.4F, cz - 1.2F, cz + 0.4F, FISH_D),
                    b(cx - 3.6F, cx + 0.9F, 5.4F, 6.4F, cz + 0.6F, cz + 2.2F, FISH_L),
                    b(cx + 0.2F, cx + 3.8F, 5.4F, 6.2F, cz + 2.2F, cz + 3.2F, FISH));
            def(113 + side * 2, new Def(5, crate));
            def(113 + side * 2 + 1, new Def(5, crate).with(new Def(2, small)));
        }
        // Bent rod: grip, reel, then seven segments along the curve, plus the line.
        float[][] bent = new float[10][];
        bent[0] = b(-0.6F, 0.6F, -4.0F, 5.0F, -0.6F, 0.6F, WOOD_D);
        bent[1] = b(-0.9F, 0.9F, 0.0F, 1.5F, 0.6F, 1.8F, IRON_D);
        float[][] curve = {{8.0F, 1.0F}, {12.0F, 3.0F}, {15.5F, 6.0F}, {18.5F, 9.5F}, {20.5F, 13.5F}, {21.5F, 17.5F},
                {21.2F, 21.5F}};
        // Seven curve points (y, z) lay out the bent tip. The first three segments are 1.1 pixels
        // thick and the rest 0.8, so the rod thins towards its end.
        for (int i = 0; i < curve.length; i++) {
            float y = curve[i][0];
            float z = curve[i][1];
            float h = i < 3 ? 0.55F : 0.4F;
            bent[2 + i] = b(-h, h, y - 2.2F, y + 2.2F, z - 1.4F, z + 1.4F, i < 3 ? WOOD_D : WOOD);
        }
        bent[9] = b(-0.1F, 0.1F, -16.0F, 20.0F, 22.4F, 22.6F, 14472900);
        // Held in both hands and tilted 30 degrees. The line box hangs from the last segment.
        def(117, new Def(4, bent).at(0.0F, 1.0F, 1.0F).tilt(30.0F, 0.0F));
        def(118, new Def(4,
                bx(b(-12.0F, 11.0F, -4.5F, 4.5F, -2.2F, 2.2F, 7244956),
                b(-10.0F, 9.0F, -5.0F, -2.0F, -2.0F, 2.0F, 14213344),
                b(-11.0F, 10.0F, 3.2F, 4.7F, -1.6F, 1.6F, 5139066), b(-5.0F, 4.0F, 4.7F, 7.6F, -0.5F, 0.5F, 6059652),
                b(11.0F, 14.0F, -2.4F, 2.4F, -1.4F, 1.4F, 7244956), b(14.0F, 18.0F, -6.0F, 6.0F, -0.6F, 0.6F, 6059652),
                b(-16.0F, -12.0F, -3.8F, 3.6F, -1.9F, 1.9F, 8165544),
                b(-17.0F, -16.0F, -2.4F, -0.6F, -1.2F, 1.2F, 4873834),
                b(-14.6F, -13.4F, 0.4F, 1.6F, 1.9F, 2.1F, 2105376),
                b(-14.6F, -13.4F, 0.4F, 1.6F, -2.1F, -1.9F, 2105376),
                b(-9.0F, -6.0F, -3.0F, -1.0F, 2.2F, 2.6F, 6059652))).at(0.0F, 2.0F, 2.0F));
    }

    /** Prop for the production activities (52..57), or -1 when the figure is on another activity. */
    static int prodProp(TownClient.Fig f) {
        // Walking figures use their activity code and still ones their act code, both in the range
        // 52 to 57.
        int a = f.walking ? f.activity : f.act;
        if (a >= 52 && a <= 57) {
            int m = TownIds.metier(f.metier);
            if (f.walking) {
                return switch (a) {
                    case 52 -> P_HACHE;
                    case 53, 57 -> load(m);
                    case 56 -> P_PIOCHE;
                    default -> -1;
                };
            }
            // framePartial makes these cycles advance within a tick, unlike the tick-only clock in
            // propOf.
            double u = (TownClient.localTicks() + framePartial) / 20.0 + TownPoses.sp(f);
            return switch (a) {
                case 52 -> TownPosesProd.fellResting(u) ? P_HACHE_APPUI : P_HACHE_BUCHERON;
                case 53 -> load(m);
                case 54 -> TownPosesProd.shearShowing(u) ? P_TOISON : P_PEIGNE;
                case 55 -> TownPosesProd.eggInHand(u) ? P_OEUF_MAIN : P_PANIER_OEUFS;
                case 56 -> TownPosesProd.pickInspect(u) ? P_PIOCHE_PIERRE
                        : TownPoses.cyc(u, 14.0) >= 9.0 ? P_PIOCHE_REPOS : P_PIOCHE_TAS;
                // Empty hands unless stackHolding. The load then depends on the mapped metier: 38
                // gives a log, 39 a stone, 25 a bale, and any other metier a sack.
                case 57 -> !TownPosesProd.stackHolding(u) ? 0 : m == 38 ? P_BUCHE_MAINS
                        : m == 39 ? P_PIERRE_MAINS : m == 25 ? P_BALLOT_MAINS : P_SAC_MAINS;
                default -> 0;
            };
        }
        return -1;
    }

    private static int load(int metier) {
        // Walking loads: metier 38 carries logs on the shoulder, 39 the hotte, and anyone else a
        // shoulder sack.
        return metier == 38 ? P_BUCHES_EPAULE : metier == 39 ? P_HOTTE : P_SAC_EPAULE;
    }

    private static void prodProps() {
        float[][] axe = bx(b(-0.5F, 0.5F, -3.0F, 16.0F, -0.5F, 0.5F, WOOD),
                b(-0.6F, 0.6F, -3.6F, -2.8F, -0.6F, 0.6F, WOOD_D), b(-0.4F, 0.4F, 12.2F, 16.4F, 0.5F, 3.8F, IRON),
                b(-0.45F, 0.45F, 11.6F, 17.0F, 3.8F, 4.6F, 14212320),
                b(-0.55F, 0.55F, 13.0F, 15.6F, -1.6F, -0.5F, IRON_D));
        def(133, new Def(1, axe).tilt(125.0F, 0.0F).carry(85.0F));
        def(134, new Def(0,
                bx(b(-0.5F, 0.5F, -12.0F, 1.5F, -0.5F, 0.5F, WOOD), b(-0.6F, 0.6F, 1.5F, 2.3F, -0.6F, 0.6F, WOOD_D),
                b(-0.4F, 0.4F, -12.0F, -8.2F, 0.5F, 3.8F, IRON),
                b(-0.45F, 0.45F, -12.4F, -7.6F, 3.8F, 4.6F, 14212320),
                b(-0.55F, 0.55F, -11.4F, -8.8F, -1.6F, -0.5F, IRON_D))).at(0.0F, 0.0F, 2.0F));
        // Three logs on the shoulder (bark plus heartwood ends), tied with a rope.
        float[][] logs = new float[7][];
        // Each row is x0, x1, y0, z0, z1. Each log gets a bark box and a heartwood box inset 0.4
        // on x and y but 0.5 longer at each end, so the cut ends show.
        float[][] lp = {{-10.3F, -7.7F, 0.0F, -8.5F, 6.5F}, {-7.5F, -4.9F, 0.0F, -7.5F, 7.5F},
                {-9.0F, -6.3F, 2.7F, -8.0F, 7.0F}};
        for (int i = 0; i < 3; i++) {
            float x0 = lp[i][0];
            float x1 = lp[i][1];
            float y0 = lp[i][2];
            float z0 = lp[i][3];
            float z1 = lp[i][4];
            logs[i * 2] = b(x0, x1, y0, y0 + 2.6F, z0, z1, i == 1 ? BARK_D : BARK);
            logs[i * 2 + 1] = b(x0 + 0.4F, x1 - 0.4F, y0 + 0.4F, y0 + 2.2F, z0 - 0.5F, z1 + 0.5F, HEART);
        }
        logs[6] = b(-10.6F, -4.6F, -0.3F, 5.6F, -1.2F, -0.4F, 9337430);
        def(135, new Def(7, logs));
        // Ground basket shared as the pair of the comb (136) and of the held fleece (137).
        Def woolBasket = new Def(5,
                bx(b(-10.0F, -4.0F, 0.0F, 4.5F, 3.0F, 8.0F, WICKER),
                b(-10.45F, -3.55F, 3.1F, 3.7F, 2.55F, 8.45F, 9200694),
                b(-9.4F, -4.6F, 4.5F, 6.2F, 3.6F, 7.4F, WOOL), b(-8.6F, -5.8F, 6.2F, 7.1F, 4.2F, 6.6F, WOOL_D)));
        def(136, new Def(0,
                bx(b(-0.45F, 0.45F, -0.5F, 2.5F, -0.45F, 0.45F, WOOD_L),
                b(-2.4F, 2.4F, 2.5F, 3.6F, -0.7F, 0.7F, WOOD), b(-2.2F, 2.2F, 3.6F, 4.8F, -0.25F, 0.25F, IRON_D)))
                .tilt(75.0F, 0.0F).with(woolBasket));
        def(137, new Def(0,
                bx(b(-1.7F, 1.7F, -0.4F, 2.4F, -1.4F, 1.4F, WOOL),
                b(-1.1F, 1.1F, 2.4F, 3.3F, -0.9F, 1.1F, WOOL_D), b(-2.2F, -1.7F, 0.2F, 1.8F, -0.8F, 0.6F, WOOL_D)))
                .at(0.0F, 1.0F, 1.0F).with(woolBasket));
        float[][] eggs = basket(b(-3.0F, 3.0F, -2.2F, -1.6F, -2.0F, 2.0F, STRAW),
                b(-2.2F, -0.8F, -1.6F, -0.1F, -1.2F, 0.2F, EGG),
                b(0.2F, 1.6F, -1.6F, -0.3F, -0.4F, 1.0F, EGG_B), b(-0.8F, 0.6F, -1.6F, -0.2F, 0.7F, 1.9F, EGG));
        // The egg basket in the left hand is prop 138 and also the partner of the single egg in
        // the right hand, prop 139.
        Def eggBasket = new Def(2, eggs).at(0.0F, 0.0F, 1.0F);
        def(138, eggBasket);
        def(139, new Def(0, bx(b(-0.75F, 0.75F, -0.4F, 1.6F, -0.75F, 0.75F, EGG)))
                .at(0.0F, 0.0F, 1.0F).with(eggBasket));
        float[][] pick = bx(b(-0.5F, 0.5F, -3.0F, 14.0F, -0.5F, 0.5F, WOOD),
                b(-0.8F, 0.8F, 11.4F, 14.2F, -0.8F, 0.8F, IRON_D),
                b(-0.55F, 0.55F, 12.0F, 13.6F, -6.0F, 6.0F, IRON),
                b(-0.35F, 0.35F, 12.3F, 13.3F, 6.0F, 7.6F, 14212320),
                b(-0.35F, 0.35F, 12.3F, 13.3F, -7.6F, -6.0F, 14212320));
        Def rubble = new Def(5,
                bx(b(-3.0F, 1.5F, 0.05F, 1.8F, 7.0F, 10.0F, STONE), b(1.2F, 4.0F, 0.05F, 1.3F, 8.0F, 10.6F, STONE_D),
                b(-1.4F, 0.8F, 1.8F, 2.7F, 7.8F, 9.4F, STONE_L)));
        // Pick variants are driven, so their angle follows TownPose.tool when set. 147 and 148 add
        // rubble on the ground. 141 chains pick, stone in the left hand, then rubble, using all
        // three slots.
        def(140, new Def(1, pick).tilt(112.0F, 0.0F).carry(85.0F).driven());
        def(147, new Def(1, pick).tilt(140.0F, 0.0F).carry(85.0F).driven().with(rubble));
        def(148, new Def(1, pick).tilt(110.0F, 0.0F).carry(85.0F).driven().with(rubble));
        def(141, new Def(1, pick).tilt(110.0F, 0.0F).carry(85.0F).driven()
                .with(new Def(2,
                bx(b(-1.4F, 1.4F, -0.2F, 2.2F, -1.2F, 1.4F, STONE), b(-0.9F, 0.9F, 2.2F, 2.8F, -0.6F, 0.8F, STONE_L)))
                .at(0.0F, 1.0F, 1.0F).with(rubble)));
        def(142, new Def(7,
                bx(b(-4.0F, 4.0F, -9.0F, 1.0F, -7.5F, -2.6F, WICKER),
                b(-4.4F, 4.4F, 0.4F, 1.2F, -7.9F, -2.5F, 9200694), b(-3.4F, -2.4F, -8.0F, 0.1F, 2.4F, 2.8F, LEATHER),
                b(2.4F, 3.4F, -8.0F, 0.1F, 2.4F, 2.8F, LEATHER), b(-3.4F, -2.4F, 0.1F, 0.7F, -2.6F, 2.8F, LEATHER),
                b(2.4F, 3.4F, 0.1F, 0.7F, -2.6F, 2.8F, LEATHER), b(-3.4F, -0.4F, 1.2F, 2.6F, -6.8F, -3.6F, STONE),
                b(0.0F, 3.2F, 1.2F, 2.2F, -7.0F, -4.0F, STONE_D), b(-1.6F, 1.4F, 2.2F, 3.4F, -6.0F, -4.4F, STONE_L))));
        // Loads carried in both hands, raised one pixel and pushed two forward.
        def(143, new Def(4,
                bx(b(-6.0F, 6.0F, -1.4F, 1.4F, -1.4F, 1.4F, BARK),
                b(-6.5F, 6.5F, -1.0F, 1.0F, -1.0F, 1.0F, HEART))).at(0.0F, 1.0F, 2.0F));
        def(144, new Def(4,
                bx(b(-3.0F, 3.0F, -2.6F, 2.6F, -2.6F, 2.6F, STONE), b(-2.0F, 1.2F, 2.6F, 3.0F, -1.6F, 1.4F, STONE_L)))
                .at(0.0F, 1.0F, 2.0F));
        def(145, new Def(4,
                bx(b(-4.0F, 4.0F, -3.0F, 3.0F, -2.6F, 2.6F, WOOL),
                b(-1.0F, -0.2F, -3.2F, 3.2F, -2.8F, 2.8F, 9337430), b(1.4F, 2.2F, -3.2F, 3.2F, -2.8F, 2.8F, 9337430)))
                .at(0.0F, 1.0F, 2.0F));
        def(146, new Def(4,
                bx(b(-3.6F, 3.6F, -3.4F, 3.0F, -2.4F, 2.4F, BURLAP), b(-1.2F, 1.2F, 3.0F, 4.4F, -1.2F, 1.2F, 9862224),
                b(-3.8F, 3.8F, 0.6F, 1.2F, -2.6F, 2.6F, 10520154))).at(0.0F, 1.0F, 2.0F));
    }

    /** Packs block position and a 16-sector heading into one cache key. */
    private static long sideKey(TownClient.Fig f) {
        // wrapDegrees gives -180 to 180 degrees, so the quotient runs from -8 to 7 and & 0xf folds
        // it into 0 to 15. For example yaw -30 gives floor(-1.33) = -2, which becomes sector 14. x
        // and z keep 24 bits each and y 12 bits, so far-apart positions can share a key.
        int sector = (int) Math.floor(Mth.wrapDegrees(f.bodyYaw) / 22.5F) & 0xf;
        return (long) (Mth.floor(f.x) & 0xffffff) << 40 | (long) (Mth.floor(f.z) & 0xffffff) << 16
                | (long) (Mth.floor(f.y) & 0xfff) << 4 | sector;
    }

    /** Whether the drying rack goes to the figure's side because the ground ahead is blocked. */
    static boolean rackSide(TownClient.Fig f) {
        // The two block probes run only when position or heading sector changes. The rack goes to
        // the side when the spot 0.9 blocks ahead is not free but the spot 0.15 ahead and 0.85 to
        // the side is free.
        int i = f.id & 0x7f;
        long key = sideKey(f);
        if (RACK_KEY[i] != key) {
            RACK_KEY[i] = key;
            RACK_LEFT[i] = !freeGround(f, 0.9, 0.0) && freeGround(f, 0.15, 0.85);
        }
        return RACK_LEFT[i];
    }

    /**
     * Same caching as rackSide. The crate goes right when the spot 0.75 to the positive side is
     * not free and the mirrored spot at -0.75 is free.
     */
    static boolean crateRight(TownClient.Fig f) {
        int i = f.id & 0x7f;
        long key = sideKey(f);
        if (CRATE_KEY[i] != key) {
            CRATE_KEY[i] = key;
            CRATE_RIGHT[i] = !freeGround(f, 0.2, 0.75) && freeGround(f, 0.2, -0.75);
        }
        return CRATE_RIGHT[i];
    }

    /** Whether the spot at {@code fwd}/{@code left} blocks from the figure is open, dry and has a floor. */
    private static boolean freeGround(TownClient.Fig f, double fwd, double left) {
        // With no level loaded, or the chunk not loaded, the spot counts as free.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return true;
        }
        double yr = Math.toRadians(f.bodyYaw);
        // Yaw 0 gives sin 0 and cos 1, so forward is +z and the left offset is +x. At yaw 90
        // forward becomes -x.
        double px = f.x - Math.sin(yr) * fwd + Math.cos(yr) * left;
        double pz = f.z + Math.cos(yr) * fwd + Math.sin(yr) * left;
        // The 0.1 lift puts a figure standing on a block top into the block above it, even with a
        // little float error below the whole number.
        MP.set(Mth.floor(px), Mth.floor(f.y + 0.1), Mth.floor(pz));
        if (!level.hasChunkAt(MP)) {
            return true;
        }
        BlockState feet = level.getBlockState(MP);
        // The feet block must have no fluid and no collision shape, and the block below must be
        // solid (not air) and hold no fluid. Water or a missing floor both count as not free.
        if (feet.getFluidState().isEmpty() && feet.getCollisionShape(level, MP).isEmpty()) {
            MP.move(0, -1, 0);
            BlockState floor = level.getBlockState(MP);
            return floor.getFluidState().isEmpty() && !floor.isAir();
        }
        return false;
    }

    private static void fieldProps() {
        // Seed bag on the body, with its strap boxes stepping across the torso.
        def(67, new Def(7,
                bx(b(-6.6F, -4.5F, -11.5F, -7.2F, -2.0F, 2.2F, BURLAP),
                b(-6.75F, -4.45F, -8.2F, -7.0F, -2.15F, 2.35F, LEATHER),
                b(-4.5F, -3.4F, -8.0F, -5.2F, 2.3F, 2.75F, LEATHER),
                b(-3.4F, -1.4F, -5.6F, -3.4F, 2.3F, 2.75F, LEATHER), b(-1.4F, 0.6F, -3.8F, -1.6F, 2.3F, 2.75F, LEATHER),
                b(0.6F, 2.6F, -2.0F, 0.3F, 2.3F, 2.75F, LEATHER))));
        // Arm-held hoe, shifted 3.5 pixels and tilted 175 degrees.
        def(68, new Def(1,
                bx(b(-0.5F, 0.5F, -4.0F, 15.0F, -0.5F, 0.5F, WOOD),
                b(-0.75F, 0.75F, 13.6F, 15.6F, -0.75F, 0.75F, IRON_D),
                b(-1.6F, 1.6F, 14.0F, 15.2F, 0.75F, 4.2F, IRON_D),
                b(-1.65F, 1.65F, 14.05F, 15.15F, 4.2F, 4.7F, IRON))).at(0.0F, 3.5F, 0.0F).tilt(175.0F, 0.0F));
        def(69, new Def(1,
                bx(b(-1.8F, 1.8F, -7.5F, -2.9F, -2.5F, 2.5F, ZINC),
                b(-2.25F, 2.25F, -3.4F, -2.5F, -2.95F, 2.95F, ZINC_D),
                b(-0.4F, 0.4F, -2.5F, 0.6F, -0.4F, 0.4F, ZINC_D), b(-0.5F, 0.5F, -6.6F, -5.6F, 2.5F, 5.0F, ZINC_D),
                b(-0.5F, 0.5F, -5.8F, -4.2F, 5.0F, 6.8F, ZINC_D), b(-1.0F, 1.0F, -4.7F, -3.3F, 6.8F, 7.4F, ZINC)))
                .tilt(40.0F, 0.0F));
        def(70, new Def(1,
                bx(b(-0.5F, 0.5F, -1.5F, 4.5F, -0.5F, 0.5F, WOOD_D), b(-0.3F, 2.0F, 4.5F, 5.4F, -0.2F, 0.2F, IRON),
                b(1.6F, 3.6F, 5.2F, 6.1F, -0.2F, 0.2F, IRON), b(3.4F, 4.9F, 4.6F, 5.8F, -0.2F, 0.2F, IRON),
                b(4.5F, 5.4F, 3.0F, 4.8F, -0.2F, 0.2F, IRON), b(4.8F, 5.5F, 1.6F, 3.0F, -0.2F, 0.2F, 14212320)))
                .tilt(120.0F, 0.0F));
        def(71, new Def(7,
                bx(b(-7.5F, -2.8F, 0.4F, 4.4F, -6.0F, 3.0F, STRAW),
                b(-8.0F, -2.3F, 0.1F, 4.8F, -10.0F, -6.0F, GRAIN), b(-7.0F, -3.3F, 0.8F, 4.0F, 3.0F, 5.0F, STRAW_D),
                b(-7.95F, -2.35F, -0.05F, 4.85F, -1.4F, -0.2F, 9200694))));
        def(72, new Def(2,
                bx(b(-0.9F, 0.9F, -3.0F, 4.0F, -0.9F, 0.9F, STRAW),
                b(-1.4F, 1.4F, 4.0F, 7.0F, -1.2F, 1.2F, GRAIN), b(-1.35F, 1.35F, 0.2F, 1.0F, -1.35F, 1.35F, 9200694))));
        // Eight root crops: a ground basket (73+r) and the same basket with one root in hand (81+r).
        int[] crop = {14711328, 13148256, 9051690, 10517066, 14168094, 9224288, 14200954, 10102856};
        int[] crop2 = {13134360, 11569744, 7214624, 9071168, 11018266, 6986308, 11569232, 7215670};
        // For each crop, 73 + r is the ground basket alone and 81 + r is a root in the right hand
        // paired with that same basket. Crops 1 and 3 use the default root shape.
        for (int r = 0; r < 8; r++) {
            Def ground = new Def(5,
                    bx(b(-10.0F, -4.0F, 0.0F, 4.5F, 3.0F, 8.0F, WICKER),
                    b(-10.45F, -3.55F, 3.1F, 3.7F, 2.55F, 8.45F, 9200694),
                    b(-9.4F, -4.6F, 4.5F, 5.2F, 3.6F, 7.4F, crop[r]), b(-8.6F, -7.0F, 5.2F, 6.2F, 4.2F, 5.8F, crop2[r]),
                    b(-6.6F, -5.2F, 5.2F, 5.9F, 5.6F, 7.0F, crop[r]), b(-8.2F, -7.6F, 6.2F, 7.4F, 4.8F, 5.4F, LEAF)));
            def(73 + r, ground);
            float[][] fs;
            switch (r) {
                case 0:
                    fs = bx(b(-0.7F, 0.7F, -5.0F, -0.5F, -0.7F, 0.7F, crop[r]),
                            b(-0.4F, 0.4F, -6.5F, -5.0F, -0.4F, 0.4F, crop2[r]),
                            b(-0.9F, 0.9F, -0.5F, 2.5F, -0.5F, 0.5F, LEAF));
                    break;
                case 2:
                    fs = bx(b(-1.3F, 1.3F, -3.0F, -0.3F, -1.3F, 1.3F, crop[r]),
                            b(-0.3F, 0.3F, -4.6F, -3.0F, -0.3F, 0.3F, crop2[r]),
                            b(-0.9F, 0.9F, -0.3F, 2.5F, -0.5F, 0.5F, 5933626));
                    break;
                case 4:
                    fs = bx(b(-1.1F, 1.1F, -2.6F, -0.4F, -1.1F, 1.1F, crop[r]),
                            b(-0.4F, 0.4F, -0.4F, 0.4F, -0.4F, 0.4F, LEAF));
                    break;
                case 5:
                    fs = bx(b(-1.6F, 1.6F, -3.4F, -0.2F, -1.6F, 1.6F, crop[r]),
                            b(-1.1F, 1.1F, -3.7F, -3.4F, -1.1F, 1.1F, crop2[r]));
                    break;
                case 6:
                    fs = bx(b(-1.1F, 1.1F, -3.0F, -0.8F, -1.1F, 1.1F, crop[r]),
                            b(-0.4F, 0.4F, -0.8F, 2.4F, -0.4F, 0.4F, LEAF));
                    break;
                case 7:
                    fs = bx(b(-0.7F, 0.1F, -2.2F, -1.4F, -0.4F, 0.4F, crop[r]),
                            b(-0.1F, 0.7F, -1.8F, -1.0F, -0.4F, 0.4F, crop2[r]),
                            b(-0.4F, 0.4F, -1.2F, -0.4F, -0.3F, 0.5F, crop[r]),
                            b(-0.15F, 0.15F, -0.4F, 0.6F, -0.15F, 0.15F, LEAF));
                    break;
                default:
                    fs = bx(b(-1.2F, 1.2F, -3.0F, 0.0F, -1.0F, 1.0F, crop[r]),
                            b(-0.8F, 0.8F, 0.0F, 1.8F, -0.4F, 0.4F, LEAF));
                    break;
            }
            def(81 + r, new Def(0, fs).with(ground));
        }
        // The compost sequence 89 to 93 is held in both hands: full level, full tilted 50, empty
        // tilted 110 while pouring, empty tilted 50, empty level.
        float[][] full = basket(b(-3.0F, 3.0F, -2.2F, -1.6F, -2.0F, 2.0F, 5916210),
                b(-2.4F, -0.4F, -2.2F, -1.0F, -1.4F, 0.6F, 6982202), b(0.4F, 2.2F, -2.2F, -1.2F, -0.6F, 1.4F, 9083456));
        float[][] empty = basket();
        def(89, new Def(4, full).at(0.0F, 1.0F, 1.0F));
        def(90, new Def(4, full).at(0.0F, 1.0F, 1.0F).tilt(50.0F, 0.0F));
        def(91, new Def(4, empty).at(0.0F, 1.0F, 1.0F).tilt(110.0F, 0.0F));
        def(92, new Def(4, empty).at(0.0F, 1.0F, 1.0F).tilt(50.0F, 0.0F));
        def(93, new Def(4, empty).at(0.0F, 1.0F, 1.0F));
    }

    /** Draws a prop and its paired parts; returns the number of vertices emitted. */
    static int emitProp(VertexConsumer vc, PoseStack pose, TownModel.Rig r, TownClient.Fig f, int prop, int light,
            int alpha) {
        // Special ids are routed first. The ranges are tested from 1200 down, so 1150 goes to
        // TownPropsGare and 1050 to TownPropsInn.
        if (prop == 61) {
            return emitStandard(vc, pose, r, f, light, alpha);
        }
        if (prop >= 1200) {
            return TownPropsAero.emit(vc, pose, r, f, prop, light, alpha);
        }
        if (prop >= 1100) {
            return TownPropsGare.emit(vc, pose, r, f, prop, light, alpha);
        }
        if (prop >= 1000) {
            return TownPropsInn.emit(vc, pose, r, f, prop, light, alpha);
        }
        // Id 0, negative ids, ids 150 to 999 and undefined slots draw nothing and report 0
        // vertices.
        Def d = prop > 0 && prop < DEFS.length ? DEFS[prop] : null;
        if (d == null) {
            return 0;
        }
        int n = 0;
        // With no figure there is no carrying, so the resting tilts are used.
        boolean carry = f != null && (f.walking || f.walkAmp > 0.5F);
        // Each Def in the chain pushes and pops its own pose. Links past the third are not drawn.
        for (int k = 0; d != null && k < 3; k++, d = d.pair) {
            n += draw(vc, pose, r, d, light, alpha, carry);
        }
        return n;
    }

    /** Smoothstep weight with which a grounded shaft follows the arm, by arm angle. */
    private static float followWeight(ModelPart arm, float elbow) {
        // a is the arm's forward swing in degrees less the elbow bend. The weight is 0 at or below
        // 15 and at or above 140, ramps linearly to 1 at 50, holds until 105 and falls to 0 at
        // 140, then is smoothed. For example a = 32.5 gives k = 0.5 and weight 0.5.
        float a = -arm.xRot * 57.295776F - elbow;
        if (!(a <= FOLLOW_FROM) && !(a >= FOLLOW_OFF)) {
            float k = a < FOLLOW_FULL ? (a - FOLLOW_FROM) / (FOLLOW_FULL - FOLLOW_FROM)
                    : a > FOLLOW_END ? (FOLLOW_OFF - a) / (FOLLOW_OFF - FOLLOW_END) : 1.0F;
            return k * k * (3.0F - 2.0F * k);
        }
        return 0.0F;
    }

    private static boolean rightShaft(int p) {
        // Props whose shaft is held upright in the right hand, among them the standard, 61.
        return p == 6 || p == 123 || p == 38 || p == 46 || p == 12 || p == 7 || p == 61 || p == 14;
    }

    /** Bends the holding arm towards an upright grip for long shafts. */
    static void holdShaft(TownClient.Fig f) {
        // Rewrites the TownPose arm globals, so it must run after the pose is computed and before
        // the figure is drawn. The long shafts bend the right arm and props 11 and 16 bend the
        // left.
        int p = propOf(f);
        if (rightShaft(p)) {
            // The argument is 0 when the right arm pitch rAP is 62 and reaches 1 at 32. That value
            // goes through TownClient.ease to give the blend k.
            float k = TownClient.ease((62.0F - TownPose.rAP) / 30.0F);
            // Blends rAP towards 10 plus a quarter of its distance from 10, roll towards 5 and yaw
            // towards 0, and bends the elbow by up to 62 degrees.
            TownPose.rAP += k * (10.0F + 0.25F * (TownPose.rAP - 10.0F) - TownPose.rAP);
            TownPose.rAR += k * (5.0F - TownPose.rAR);
            TownPose.rAY *= 1.0F - k;
            TownPose.rElbow += k * 62.0F;
        } else if (p == 11 || p == 16) {
            float k = TownClient.ease((70.0F - TownPose.lAP) / 30.0F);
            TownPose.lAP += k * (10.0F + 0.25F * (TownPose.lAP - 10.0F) - TownPose.lAP);
            TownPose.lAR += k * (5.0F - TownPose.lAR);
            TownPose.lAY *= 1.0F - k;
            TownPose.lElbow += k * 62.0F;
        }
    }

    private static float gx(TownModel.Rig r, boolean left) {
        // Grip x offset in pixels: half a pixel for slim rigs and one for others, negative on the
        // right arm.
        return r.slim ? left ? 0.5F : -0.5F : left ? 1.0F : -1.0F;
    }

    /** Hand position of {@code arm} in model space. */
    private static void grip(ModelPart arm, float gx, Vector3f out) {
        // Rebuilds the arm's own transform from its pivot (pixels / 16) and Z-Y-X rotation, then
        // maps the grip point GY pixels down the arm. The result is the hand position without the
        // arm's orientation.
        M.identity().translate(arm.x / 16.0F, arm.y / 16.0F, arm.z / 16.0F).rotateZYX(arm.zRot, arm.yRot, arm.xRot);
        M.transformPosition(gx / 16.0F, GY / 16.0F, 0.0F, out);
    }

    private static int draw(VertexConsumer vc, PoseStack pose, TownModel.Rig r, Def d, int light, int alpha,
            boolean carry) {
        // Every anchoring and tilt below stays between this push and the pop at the end.
        pose.pushPose();
        ModelPart held = d.mode == L_UP ? r.lArm : r.rArm;
        // Only segmented rigs add elbow bend. Others count it as 0.
        float elbow = !r.segmented ? 0.0F : d.mode == L_UP ? TownPose.lElbow : TownPose.rElbow;
        float w = d.follow && !carry && (d.mode == R_UP || d.mode == L_UP) ? followWeight(held, elbow) : 0.0F;
        switch (d.mode) {
            case R_UP:
            case L_UP: {
                // Upright hold: follow the hand position without the arm rotation.
                boolean left = d.mode == L_UP;
                // An upright hold moves only to the hand position, so the prop stays vertical
                // while the hand swings.
                grip(left ? r.lArm : r.rArm, gx(r, left), V);
                float y = V.y;
                if (d.grounded) {
                    // Keep a grounded shaft from sinking below the floor.
                    float floor = (TownPose.sitting ? 12.0F : 24.0F) / 16.0F;
                    // The lowest point uses the live tilt when following, dropCarry when carrying
                    // with a carry tilt, and otherwise drop. For prop 6, drop is 13 pixels; a hand
                    // at y 1.3 gives 1.3 + 0.8125 = 2.1125, which is past the 1.5 floor, so the
                    // shaft is raised by 0.6125.
                    float low = y + (w > 0.0F ? d.lowest(d.tiltX - (held.xRot * 57.295776F + elbow) * w)
                            : carry && !Float.isNaN(d.carryX) ? d.dropCarry : d.drop) / 16.0F;
                    if (low > floor) {
                        y -= low - floor;
                    }
                }
                pose.translate(V.x, y, V.z);
                break;
            }
            case R_ARM:
            case L_ARM: {
                boolean left = d.mode == L_ARM;
                (left ? r.lArm : r.rArm).translateAndRotate(pose);
                pose.translate(gx(r, left) / 16.0F, GY / 16.0F, 0.0F);
                break;
            }
            case BOTH:
                grip(r.rArm, gx(r, false), V);
                grip(r.lArm, gx(r, true), V2);
                // Both-hands props sit at the midpoint of the two grips.
                pose.translate((V.x + V2.x) * 0.5F, (V.y + V2.y) * 0.5F, (V.z + V2.z) * 0.5F);
                break;
            case GROUND:
                // Ground props sit at floor level with no limb transform.
                pose.translate(0.0F, (TownPose.sitting ? 12.0F : 24.0F) / 16.0F, 0.0F);
                break;
            case HEAD:
                r.head.translateAndRotate(pose);
                break;
            case BODY:
                // Segmented rigs multiply in body frame 2 and its normal matrix, then lift 0.75
                // (12 pixels) to match the body part's pivot.
                if (r.segmented) {
                    PoseStack.Pose last = pose.last();
                    last.pose().mul(r.frameB[2]);
                    last.normal().mul(r.normal[2]);
                    pose.translate(0.0F, -0.75F, 0.0F);
                    break;
                }
                r.body.translateAndRotate(pose);
                break;
            default:
                break;
        }
        if (d.ox != 0.0F || d.oy != 0.0F || d.oz != 0.0F) {
            // oy and oz are negated, matching the y and z flip of the boxes.
            pose.translate(d.ox / 16.0F, -d.oy / 16.0F, -d.oz / 16.0F);
        }
        boolean armMode = d.mode == R_ARM || d.mode == L_ARM;
        // Tilt priority: the driven tool angle, then the aim for arm props, then the carry tilt,
        // then for arm props tilted beyond -45 while carrying, a flip to -tiltX - 10. For example
        // the drumstick at -160 becomes 150 while walking.
        float tx = d.tiltX;
        if (d.driven && !Float.isNaN(TownPose.tool)) {
            tx = TownPose.tool;
        } else if (armMode && !Float.isNaN(d.aimE)) {
            tx = aimTilt(d.mode == L_ARM ? r.lArm : r.rArm, d.aimE);
        } else if (carry && !Float.isNaN(d.carryX)) {
            tx = d.carryX;
        } else if (carry && armMode && d.tiltX < -45.0F) {
            tx = -d.tiltX - 10.0F;
        }
        // When following, the prop takes the arm's roll and yaw scaled by w and leans back by the
        // weighted pitch and elbow. At w = 1 the shaft tilts fully with the arm.
        if (w > 0.0F) {
            if (held.zRot != 0.0F) {
                pose.mulPose(Q.rotationZ(held.zRot * w));
            }
            if (held.yRot != 0.0F) {
                pose.mulPose(Q.rotationY(held.yRot * w));
            }
            tx -= (held.xRot * 57.295776F + elbow) * w;
        }
        if (tx != 0.0F) {
            pose.mulPose(Q.rotationX(tx * 0.017453292F));
        }
        if (d.tiltZ != 0.0F) {
            pose.mulPose(Q.rotationZ(d.tiltZ * 0.017453292F));
        }
        PoseStack.Pose p = pose.last();
        int n = 0;
        for (float[] b : d.boxes) {
            // Glowing boxes use the full-bright packed light instead of the scene light.
            int lt = b[7] > 0.0F ? 15728880 : light;
            // y and z are negated and swapped so each range still runs from low to high. Alpha
            // goes into the top byte of the colour.
            TownModel.box(vc, p, b[0], b[1], -b[3], -b[2], -b[5], -b[4], alpha << 24 | (int) b[6], lt);
            // Each box counts as 24 vertices, six faces of four.
            n += 24;
        }
        pose.popPose();
        return n;
    }

    /** Soldier extras: pauldrons, cape, shield (on the arm or the back) and bedroll. */
    static int emitGarrison(VertexConsumer vc, PoseStack pose, TownModel.Rig r, TownClient.Fig f, int light, int alpha) {
        // Non-soldiers draw nothing. The order is pauldrons, cape, back shield, bedroll, arm
        // shield, and back grows as layers stack on the back: 2.45, 3.35 with a cape, plus 1.9
        // behind a back shield, so with both the bedroll starts at 5.25.
        TownOutfit.Params p = f.look;
        if (p != null && p.soldier) {
            int a = alpha << 24;
            int n = 0;
            int gear = f.gGear;
            int weapon = gear & 7;
            if (p.torso >= 3) {
                n += pauldrons(vc, pose, r, p, a, light);
            }
            float back = 2.45F;
            if (p.cape > 0) {
                n += cape(vc, pose, r, f, p, a, light);
                back = 3.35F;
            }
            boolean shield = (gear & 8) != 0;
            // Bow (3), crossbow (4) and metier 18 after TownIds.metier need both hands, so their
            // shield stays on the back.
            boolean twoHands = weapon == 3 || weapon == 4 || TownIds.metier(f.metier) == 18;
            boolean onArm = shield && !twoHands && shieldReady(f);
            if (shield && !onArm) {
                pose.pushPose();
                backFrame(r, f, p, pose);
                n += shieldFace(vc, pose.last(), p, a, light, back, true);
                pose.popPose();
                back += 1.9F;
            }
            if ((gear & 0x10) != 0) {
                pose.pushPose();
                backFrame(r, f, p, pose);
                PoseStack.Pose q = pose.last();
                // Bedroll: roll, strap, and two short boxes below it, 4 boxes or 96 vertices.
                TownModel.box(vc, q, -3.8F, -0.8F, 1.0F, 10.5F, back, back + 2.6F, a | 0x6e4a2e, light);
                TownModel.box(vc, q, -3.95F, -0.65F, 1.6F, 2.4F, back - 0.15F, back + 2.75F, a | 0x4a3020, light);
                TownModel.box(vc, q, -3.4F, -2.6F, -2.2F, 1.0F, back + 0.4F, back + 1.2F, a | 0xe8e4da, light);
                TownModel.box(vc, q, -2.2F, -1.4F, -2.8F, 1.0F, back + 1.3F, back + 2.1F, a | 0xb03a2a, light);
                pose.popPose();
                n += 96;
            }
            if (onArm) {
                pose.pushPose();
                r.lArm.translateAndRotate(pose);
                pose.translate(gx(r, true) / 16.0F, GY / 16.0F, 0.0F);
                // The arm shield sits 1.9 pixels out from a slim arm and 2.4 from a wide one.
                n += shieldFace(vc, pose.last(), p, a, light, r.slim ? 1.9F : 2.4F, false);
                pose.popPose();
            }
            return n;
        }
        return 0;
    }

    /** Whether the shield goes on the arm: always while walking, else only for these acts. */
    private static boolean shieldReady(TownClient.Fig f) {
        // A walking figure, or one with a negative act, keeps the shield on the arm. A still
        // figure does so only on the listed acts.
        if (!f.walking && f.act >= 0) {
            return switch (f.act) {
                case 1, 10, 12, 14, 40, 99, 101, 103, 104 -> true;
                default -> false;
            };
        }
        return true;
    }

    private static void bodyFrame(TownModel.Rig r, PoseStack pose) {
        if (r.segmented) {
            PoseStack.Pose last = pose.last();
            last.pose().mul(r.frameB[2]);
            last.normal().mul(r.normal[2]);
            pose.translate(0.0F, -0.75F, 0.0F);
        } else {
            r.body.translateAndRotate(pose);
        }
    }

    private static void upperArm(TownModel.Rig r, boolean right, PoseStack pose) {
        if (r.segmented) {
            // Segmented rigs keep the right upper arm in frame 3 and the left in frame 5.
            int s = right ? 3 : 5;
            PoseStack.Pose last = pose.last();
            last.pose().mul(r.frameB[s]);
            last.normal().mul(r.normal[s]);
        } else {
            (right ? r.rArm : r.lArm).translateAndRotate(pose);
        }
    }

    private static int pauldrons(VertexConsumer vc, PoseStack pose, TownModel.Rig r, TownOutfit.Params p, int a,
            int light) {
        for (int side = 0; side < 2; side++) {
            boolean right = side == 0;
            // The pauldron spans the arm width, 3 pixels slim or 4 wide, and overhangs more on the
            // outer side.
            float w = r.slim ? 3.0F : 4.0F;
            float x0 = right ? r.slim ? -2.0F : -3.0F : -1.0F;
            float x1 = x0 + w;
            pose.pushPose();
            upperArm(r, right, pose);
            PoseStack.Pose q = pose.last();
            float outer0 = right ? x0 - 0.9F : x0 - 0.5F;
            float outer1 = right ? x1 + 0.5F : x1 + 0.9F;
            TownModel.box(vc, q, outer0, outer1, -2.9F, 1.2F, -2.85F, 2.85F, a | p.metal & 0xffffff, light);
            TownModel.box(vc, q, outer0 + 0.2F, outer1 - 0.2F, 1.2F, 2.5F, -2.6F, 2.6F, a | p.metalF & 0xffffff, light);
            pose.popPose();
        }
        // Two sides of two boxes each, or 96 vertices.
        return 96;
    }

    /** Cape lift in radians, growing with the walk. */
    private static float capeTilt(TownClient.Fig f, TownOutfit.Params p) {
        // k rises with walkAmp up to 28. A long cape lifts 3 to 18 degrees and a short one 2 to 8.
        // For example walkAmp 14 gives k = 0.5 and 10.5 degrees on a long cape.
        float k = Mth.clamp(f.walkAmp / 28.0F, 0.0F, 1.0F);
        return (p.cape == 2 ? 3.0F + 15.0F * k : 2.0F + 6.0F * k) * 0.017453292F;
    }

    /** Body frame, tilted with the cape when one is worn, for gear carried on the back. */
    private static void backFrame(TownModel.Rig r, TownClient.Fig f, TownOutfit.Params p, PoseStack pose) {
        bodyFrame(r, pose);
        if (p.cape <= 0) {
            return;
        }
        // Rotates about the cape's hinge, 0.6 pixels down and 2.6 back, so back gear tilts with
        // the cape.
        pose.translate(0.0F, 0.0375F, 0.1625F);
        pose.mulPose(Q.rotationX(capeTilt(f, p)));
        pose.translate(0.0F, -0.0375F, -0.1625F);
    }

    private static int cape(VertexConsumer vc, PoseStack pose, TownModel.Rig r, TownClient.Fig f, TownOutfit.Params p,
            int a, int light) {
        boolean longCape = p.cape == 2;
        // A long cape is 21 pixels standing and 11.5 seated; a short cape is 10.5.
        float len = longCape ? TownPose.sitting ? 11.5F : 21.0F : 10.5F;
        float tilt = capeTilt(f, p);
        pose.pushPose();
        bodyFrame(r, pose);
        pose.translate(0.0F, 0.0375F, 0.1625F);
        pose.mulPose(Q.rotationX(tilt));
        PoseStack.Pose q = pose.last();
        TownModel.box(vc, q, -4.6F, 4.6F, 0.0F, len, 0.0F, 0.45F, a | p.bannerA & 0xffffff, light);
        TownModel.box(vc, q, -4.75F, 4.75F, len - 1.2F, len + 0.2F, -0.15F, 0.6F, a | p.bannerB & 0xffffff, light);
        TownModel.box(vc, q, -4.75F, -4.45F, 0.4F, len - 1.2F, -0.12F, 0.57F, a | p.bannerB & 0xffffff, light);
        TownModel.box(vc, q, 4.45F, 4.75F, 0.4F, len - 1.2F, -0.12F, 0.57F, a | p.bannerB & 0xffffff, light);
        pose.popPose();
        return 96;
    }

    /** Shield with rim, field, heraldic pattern and boss, at depth {@code d}. */
    private static int shieldFace(VertexConsumer vc, PoseStack.Pose q, TownOutfit.Params p, int a, int light, float d,
            boolean back) {
        int ca = a | p.bannerA & 0xffffff;
        int cb = a | p.bannerB & 0xffffff;
        int rim = a | 0x585a60;
        int boss = a | 0x96989e;
        // On the back the face starts 0.8 pixels down; on the arm it starts 9.6 above the grip.
        // Layers stack outwards: rim 0.6 deep, field 0.35, pattern 0.35, then a 0.45 boss.
        float v0 = back ? 0.8F : -9.6F;
        int n = 0;
        n += sh(vc, q, back, d, d + 0.6F, -5.9F, 5.9F, v0 - 0.4F, v0 + 13.4F, rim, light);
        n += sh(vc, q, back, d + 0.6F, d + 0.95F, -5.5F, 5.5F, v0, v0 + 13.0F, ca, light);
        float m0 = d + 0.95F;
        float m1 = d + 1.3F;
        // Pattern 1 fills one half. Pattern 2 makes three stepped rows spreading outwards. Pattern
        // 3 fills opposite quarters. Any other value draws a full-height bar crossed by a bar from
        // 4 to 6 down.
        switch (p.soldierPat) {
            case 1:
                n += sh(vc, q, back, m0, m1, 0.0F, 5.5F, v0, v0 + 13.0F, cb, light);
                break;
            case 2:
                n += sh(vc, q, back, m0, m1, -1.2F, 1.2F, v0 + 3.0F, v0 + 5.0F, cb, light);
                n += sh(vc, q, back, m0, m1, -3.4F, -1.2F, v0 + 5.0F, v0 + 7.0F, cb, light);
                n += sh(vc, q, back, m0, m1, 1.2F, 3.4F, v0 + 5.0F, v0 + 7.0F, cb, light);
                n += sh(vc, q, back, m0, m1, -5.5F, -3.4F, v0 + 7.0F, v0 + 9.0F, cb, light);
                n += sh(vc, q, back, m0, m1, 3.4F, 5.5F, v0 + 7.0F, v0 + 9.0F, cb, light);
                break;
            case 3:
                n += sh(vc, q, back, m0, m1, 0.0F, 5.5F, v0, v0 + 6.5F, cb, light);
                n += sh(vc, q, back, m0, m1, -5.5F, 0.0F, v0 + 6.5F, v0 + 13.0F, cb, light);
                break;
            default:
                n += sh(vc, q, back, m0, m1, -1.1F, 1.1F, v0, v0 + 13.0F, cb, light);
                n += sh(vc, q, back, m0, m1, -5.5F, -1.1F, v0 + 4.0F, v0 + 6.0F, cb, light);
                n += sh(vc, q, back, m0, m1, 1.1F, 5.5F, v0 + 4.0F, v0 + 6.0F, cb, light);
                break;
        }
        n += sh(vc, q, back, m1, m1 + 0.45F, -0.9F, 0.9F, v0 + 4.1F, v0 + 5.9F, boss, light);
        return n;
    }

    /** One shield layer; on the back the depth runs along z, on the arm along x. */
    private static int sh(VertexConsumer vc, PoseStack.Pose q, boolean back, float d0, float d1, float u0, float u1,
            float v0, float v1, int argb, int light) {
        // u and v stay across the face, and d gives the depth along z on the back or along x on
        // the arm.
        if (back) {
            TownModel.box(vc, q, u0, u1, v0, v1, d0, d1, argb, light);
        } else {
            TownModel.box(vc, q, d0, d1, v0, v1, u0, u1, argb, light);
        }
        return 24;
    }

    /** The bourg standard: pole, finial, crossbar and waving stripes in the home colours. */
    static int emitStandard(VertexConsumer vc, PoseStack pose, TownModel.Rig r, TownClient.Fig f, int light, int alpha) {
        // Guests fly their home colours; other figures use their bourg's colours.
        GuestInfo g = TownGuestsClient.info(f);
        int bg = TownSkins.bannerRgb(g == null ? f.bourg.bg : (int) g.homeBg());
        int fg = TownSkins.bannerRgb(g == null ? f.bourg.fg : (int) g.homeFg());
        // On bow acts the whole standard rises up to 6 pixels as actW reaches 1.
        boolean bow = f.act == 71 || f.act == 73 || f.rawAct == 71 || f.rawAct == 73 || f.rawAct == 94;
        float lift = bow ? 6.0F * Math.min(1.0F, f.actW) : 0.0F;
        double t = TownClient.localTicks() / 20.0;
        // The wave runs at 2.4 radians a second, shifted by the walk phase.
        double phase = t * 2.4 + f.walkPhase * 0.35;
        // Amplitude grows from 0.6 at rest to 1.3 at walkAmp 28, and a raw act of 88 adds up to
        // 0.8 more.
        float amp = 0.6F + 0.7F * Mth.clamp(f.walkAmp / 28.0F, 0.0F, 1.0F);
        if (f.rawAct == 88) {
            amp += 0.8F * Math.min(1.0F, f.actW);
        }
        pose.pushPose();
        grip(r.rArm, gx(r, false), V);
        pose.translate(V.x, V.y, V.z);
        PoseStack.Pose p = pose.last();
        int a = alpha << 24;
        int n = 0;
        // Pole from 12 pixels below the grip to 38 above, finial to 40, crossbar at 35.5 to 36.5
        // reaching 13 pixels out.
        n += sbox(vc, p, -0.6F, 0.6F, -12.0F + lift, 38.0F + lift, -0.6F, 0.6F, a | 0x7a5834, light);
        n += sbox(vc, p, -1.0F, 1.0F, 38.0F + lift, 40.0F + lift, -1.0F, 1.0F, a | 0xc8a046, light);
        n += sbox(vc, p, -0.5F, 13.0F, 35.5F + lift, 36.5F + lift, -0.5F, 0.5F, a | 0x5c4026, light);
        for (int i = 0; i < STRIPES; i++) {
            float x0 = 0.8F + i * 2.0F;
            float x1 = x0 + 1.85F;
            // Each strip waves with a later phase and a larger swing towards the free end: factor
            // 0.3 at i = 0 and 1.0 at i = 5. Lengths peak in the middle, 12.5 at i = 0 and 13.7 at
            // i = 2, and the two middle strips take the foreground colour.
            float dz = (float) Math.sin(phase + i * 0.75) * amp * (0.3F + i * 0.14F) + i * 0.03F;
            float len = 14.0F - Math.abs(i - 2.5F) * 0.6F;
            int col = i != 2 && i != 3 ? bg : fg;
            n += sbox(vc, p, x0, x1, 35.4F - len + lift, 35.4F + lift, dz - 0.18F, dz + 0.18F, a | col, light);
        }
        if (TownWarFx.oriflamme(f)) {
            n += TownWarFx.streamer(vc, p, lift, a, light, phase, amp);
        }
        pose.popPose();
        return n;
    }

    private static int sbox(VertexConsumer vc, PoseStack.Pose p, float x0, float x1, float y0, float y1, float z0,
            float z1, int argb, int light) {
        // Same y and z flip as draw, so heights here count upwards from the grip.
        TownModel.box(vc, p, x0, x1, -y1, -y0, -z1, -z0, argb, light);
        return 24;
    }

    /** Position of the right hand's light source: the torch flame, or just above the grip. */
    static void lightPos(PoseStack pose, TownModel.Rig r, boolean torch, Vector3f out) {
        // Mirrors draw: the torch case repeats the arm-mode transform and aim tilt, then places
        // the light 10.5 pixels up the shaft, inside the flame boxes of prop 5. Other props use
        // the upright grip and a point 5 pixels along the pose's y axis.
        ModelPart arm = r.rArm;
        float gx = r.slim ? -0.5F : -1.0F;
        pose.pushPose();
        if (torch) {
            arm.translateAndRotate(pose);
            pose.translate(gx / 16.0F, GY / 16.0F, 0.0F);
            pose.mulPose(Q.rotationX(aimTilt(arm, TORCH_AIM) * 0.017453292F));
            pose.last().pose().transformPosition(0.0F, -0.65625F, 0.0F, out);
        } else {
            M.identity().translate(arm.x / 16.0F, arm.y / 16.0F, arm.z / 16.0F).rotateZYX(arm.zRot, arm.yRot, arm.xRot);
            M.transformPosition(gx / 16.0F, GY / 16.0F, 0.0F, V);
            pose.translate(V.x, V.y, V.z);
            pose.last().pose().transformPosition(0.0F, 0.3125F, 0.0F, out);
        }
        pose.popPose();
    }
}
