package com.solvinix.client.town;

import java.util.Random;

/**
 * Rolls the look of a townsperson: colour palette, hair, eye and face tables, the appearance
 * roll in params() and the per-trade outfit builders.
 */
final class TownOutfit {

    /**
     * Packed with rgb. Each _F name is a darker shade and BRUN_C a lighter shade of the colour it
     * extends.
     */
    static final int LIN = rgb(226, 214, 186);

    static final int ECRU = rgb(204, 190, 158);

    static final int ECRU_F = rgb(176, 162, 130);

    static final int BRUN = rgb(107, 74, 43);

    static final int BRUN_C = rgb(142, 104, 66);

    static final int BRUN_F = rgb(72, 50, 33);

    static final int MOUSSE = rgb(96, 108, 60);

    static final int MOUSSE_F = rgb(68, 80, 44);

    static final int GARANCE = rgb(156, 60, 46);

    static final int GARANCE_F = rgb(118, 42, 34);

    static final int GUEDE = rgb(76, 106, 142);

    static final int GUEDE_F = rgb(52, 76, 106);

    static final int GRIS = rgb(124, 118, 108);

    static final int OCRE = rgb(178, 140, 62);

    static final int NOIR = rgb(54, 46, 40);

    static final int POURPRE = rgb(104, 56, 92);

    static final int CUIR = rgb(120, 82, 50);

    static final int CUIR_F = rgb(86, 58, 36);

    static final int PAILLE = rgb(214, 186, 112);

    static final int BLANC = rgb(236, 232, 220);

    static final int NUIT = rgb(44, 56, 96);

    static final int BOUTEILLE = rgb(40, 70, 52);

    private static final int[] HAIRS = {
        rgb(214, 178, 108), rgb(124, 86, 52), rgb(78, 54, 36), rgb(42, 34, 30),
        rgb(162, 82, 42), rgb(186, 140, 84), rgb(98, 66, 44),
    };

    /**
     * Only elders draw from GREYS; everyone else uses HAIRS.
     */
    private static final int[] GREYS = {
        rgb(158, 154, 148), rgb(196, 192, 184), rgb(222, 218, 210), rgb(128, 124, 118),
    };

    private static final int[] EYES = {
        rgb(58, 84, 140), rgb(72, 54, 36), rgb(66, 96, 60), rgb(90, 90, 96),
        rgb(110, 80, 40),
    };

    private static final int[] HELMET_HAIR = {2, 7, 8};

    static Params params(int metier, int seed, boolean hood, int bannerA, int bannerB, int garrison) {
        // wire is the unreduced trade id and only decides the intendant overlay at the end. m
        // picks the palette row and the builder.
        int wire = TownIds.metier(metier);
        int m = TownIds.ownTrade(metier);
        int salt = seed >>> 16 & 0xffff;
        int index = seed & 0xffff;
        // Trades 41 and 42 take their palette rows from their own classes. Any other id past the
        // end of TOPS falls back to row 0.
        int[] tops = m < TOPS.length ? TOPS[m] : m == 41 ? TownOutfitGare.TOPS : m == 42 ? TownOutfitAero.TOPS : TOPS[0];
        // The palette row must not be empty. A zero length makes n zero, coprime then returns 1
        // and floorMod throws ArithmeticException.
        int colours = tops.length;
        int n = 3 * colours;
        // a multiplier coprime to n walks every (template, colour) pair once before repeating
        int mult = coprime(n, 5 + (TownIds.mix(salt * 7 + m) & 7) * 2);
        // The pair index is a bijection on 0..n-1 for any n consecutive indices, so each template
        // and colour combination appears once per cycle. Example: four colours give n = 12; with
        // mult 5 and offset 0, indices 0, 1 and 2 map to pairs 0, 5 and 10, that is template 0
        // colour 0, template 2 colour 1 and template 1 colour 3.
        int pair = Math.floorMod(index * mult + TownIds.mix(salt * 131 + m * 17), n);
        int template = pair % 3;
        int colour = pair / 3;
        // The long cast is applied before the shift, so the mixed salt keeps its upper bits. Index
        // and trade are folded in with xor, so one seed gives a different stream in each trade.
        // Every later draw comes from this stream, so changing their order changes existing
        // townspeople.
        Random r = new Random((long) TownIds.mix(salt * 73244475 + index) << 20 ^ index * -7046029254386353131L ^ m);
        Params p = new Params();
        p.metier = m;
        p.template = template;
        // these trades consume one extra draw to keep their random stream in step
        if (m == 8) {
            r.nextBoolean();
        } else if (m == 4 || m == 2 || m == 11) {
            r.nextFloat();
        }
        p.female = TownIds.female(seed);
        p.slim = p.female;
        // Trades 6, 7 and 8 stop before nextFloat, so they draw one value fewer here. Reordering
        // these terms shifts every later draw. Trades 5, 9, 14 and 15 are elders 30% of the time,
        // the rest 16%.
        p.elder = m != 6 && m != 8 && m != 7 && r.nextFloat() < (m != 5 && m != 9 && m != 15 && m != 14 ? 0.16F : 0.3F);
        p.skin = SKINS[r.nextInt(SKINS.length)];
        p.hair = p.elder ? GREYS[r.nextInt(GREYS.length)] : HAIRS[r.nextInt(HAIRS.length)];
        p.face = r.nextInt(10);
        // Eye colour follows face % 5, so faces 0 and 5, 1 and 6, and so on share an eye colour.
        // All the face flags below come from this single draw.
        p.eye = EYES[p.face % EYES.length];
        p.freckles = p.face == 2 || p.face == 7;
        p.heavyBrows = p.face == 3 || p.face == 8;
        p.mole = p.face == 4;
        p.cheeks = p.face == 1 || p.face == 6 || p.female && p.face == 9;
        p.smile = p.face == 5 || p.face == 6;
        p.wrinkles = p.elder || p.face == 9 && !p.female && m != 8;
        p.hairStyle = hairStyle(r, m, p.female, p.elder);
        if (!p.female && m != 8) p.beard = beardStyle(r, p.elder);

        // colour is always below tops.length, so main is an entry of the row.
        int main = tops[colour];
        switch (m) {
            case 1:  paysanne(p, r, template, main);     break;
            case 2:  marchand(p, r, template, main);     break;
            case 3:  forgeron(p, r, template, main);     break;
            case 4:  tavernier(p, r, template, main);    break;
            case 5:  moine(p, r, template, main);        break;
            // Guards and criers receive the colour index instead of a colour. Guards use it as the
            // tabard pattern, criers as a row of CRIER.
            case 6:  garde(p, r, template, colour, bannerA, bannerB); break;
            case 7:  crieur(p, r, template, colour);     break;
            case 8:  enfant(p, r, template, main);       break;
            case 9:  noble(p, r, template, main);        break;
            case 10: chasseur(p, r, template, main);     break;
            case 11: meunier(p, r, template, main);      break;
            case 12: alchimiste(p, r, template, main);   break;
            case 13: herboriste(p, r, template, main);   break;
            case 14: erudit(p, r, template, main);       break;
            case 15: mage(p, r, template, main);         break;
            case 16: tisserande(p, r, template, main);   break;
            case 17: cartographe(p, r, template, main);  break;
            case 18: archer(p, r, template, main);       break;
            case 19: boucher(p, r, template, main);      break;
            case 20: boulanger(p, r, template, main);    break;
            case 21: macon(p, r, template, main);        break;
            case 22: remouleur(p, r, template, main);    break;
            case 23: armurier(p, r, template, main);     break;
            case 24: apiculteur(p, r, template, main);   break;
            case 25: berger(p, r, template, main);       break;
            case 26: pecheur(p, r, template, main);      break;
            case 27: ingenieur(p, r, template, main);    break;
            case 28: voyageur(p, r, template, main);     break;
            case 29: menestrel(p, r, template, main);    break;
            case 30: menuisier(p, r, template, main);    break;
            case 31: potier(p, r, template, main);       break;
            case 32: maitreArmes(p, r, template, main);  break;
            case 33: palefrenier(p, r, template, main);  break;
            case 34: batisseur(p, r, template, main);    break;
            case 35: fleuriste(p, r, template, main);    break;
            case 38: bucheron(p, r, template, main);     break;
            case 39: mineur(p, r, template, main);       break;
            case 40: TownOutfitStreet.cantonnier(p, r, template, main); break;
            case 41: TownOutfitGare.chefDeGare(p, r, template, main);   break;
            case 42: TownOutfitAero.aviateur(p, r, template, main);     break;
            default: paysan(p, r, template, main);       break;
        }
        // Runs after the trade builder, so its fields overwrite the builder's.
        if (wire == 36) {
            intendant(p, r, template);
        }
        // Only the low three bits of garrison decide the conversion. It runs before the wobble, so
        // soldier colours are not varied.
        if ((garrison & 7) != 0) {
            soldier(p, seed, garrison, bannerA, bannerB);
        }
        // Guards, criers and soldiers keep their exact colours. Tabard over layers (5) and hats 0,
        // 1, 8, 12 and 18 are also left unvaried.
        if (m != 6 && m != 7 && !p.soldier) {
            p.top = wobble(r, p.top);
            p.hose = wobble(r, p.hose);
            if (p.over != 0 && p.over != 5) {
                p.overCol = wobble(r, p.overCol);
            }
            if (p.hat != 0 && p.hat != 1 && p.hat != 8 && p.hat != 12 && p.hat != 18) {
                p.hatCol = wobble(r, p.hatCol);
            }
            if (p.sleeveCol >= 0) {
                p.sleeveCol = wobble(r, p.sleeveCol);
            }
        }
        // The second branch runs whenever the first condition fails, including a failed 60% roll.
        // For trades 0, 1, 5 and 9 it can replace a prop the builder chose. A float is drawn only
        // when the preceding conditions hold.
        if (p.elder && p.prop == 0 && m != 3 && r.nextFloat() < 0.6F) {
            p.prop = 12;
        } else if (p.elder && (m == 0 || m == 1 || m == 5 || m == 9) && r.nextFloat() < 0.35F) {
            p.prop = 12;
        }
        // A hood replaces every hat except 3, 7, 8, 10 and 11. Hat 4 keeps its colour; any other
        // takes the top darkened to 80%.
        if (hood && p.hat != 7 && p.hat != 8 && p.hat != 3 && p.hat != 11 && p.hat != 10) {
            p.hatCol = p.hat == 4 ? p.hatCol : dark(p.top, 0.8F);
            p.hat = 3;
            p.feather = -1;
            p.goggles = -1;
            p.pencil = false;
        }
        // Computed last so it sees the hat left by the hood step.
        if (p.soldier) {
            p.hatBoxesOwn = soldierHat(p);
        }
        return p;
    }

    /**
     * Tries at most 64 candidates from start upward. The start is always odd, between 5 and 19.
     * The fallback 1 is coprime to every n, so the stride still covers every pair.
     */
    private static int coprime(int n, int start) {
        for (int k = start; k < start + 64; k++) {
            if (gcd(k, n) == 1) return k;
        }
        return 1;
    }

    /**
     * Math.abs is needed because Java's % keeps the sign of the dividend. gcd(k, 0) is k, so n = 0
     * never yields 1 for k of 5 or more.
     */
    private static int gcd(int a, int b) {
        while (b != 0) { int t = a % b; a = b; b = t; }
        return Math.abs(a);
    }

    private static int hairStyle(Random r, int m, boolean female, boolean elder) {
        // Trade 5 always gets hair style 4. Trade 8 has its own lists, split only by sex.
        if (m == 5) return 4;
        if (m == 8) {
            return female ? pick(r, 1, 10, 7, 12, 6) : pick(r, 5, 0, 6, 12, 11);
        }
        if (female) {
            return elder ? pick(r, 8, 2, 8) : pick(r, 1, 2, 8, 10,9,7,6);
        }
        if (elder) return pick(r, 3, 3, 0, 9, 11);
        return pick(r, 0, 0, 3, 5, 6, 7, 9, 11, 12);
    }

    /**
     * Always draws one float. Elders get style 6 35% of the time, style 1 25%, style 4 20% and
     * none (0) 20%. Others get 0 42% of the time; otherwise a second draw picks the style.
     */
    private static int beardStyle(Random r, boolean elder) {
        float f = r.nextFloat();
        if (elder) {
            return f < 0.35F ? 6 : f < 0.60F ? 1 : f < 0.80F ? 4 : 0;
        }
        if (f < 0.42F) return 0;
        return pick(r, 1, 2, 3, 4, 5, 2);
    }

    private static void paysan(Params p, Random r, int t, int main) {
        p.top = main;
        p.hose = pick(r, BRUN_F, ECRU_F, GRIS, MOUSSE_F);
        p.belt = 1;
        p.beltCol = rgb(150, 130, 90);
        p.prop = pick(r, 1, 1, 3, 0);
        switch (t) {
            case 0:
                p.shirt = pick(r, LIN, ECRU);
                p.sleeve = 4;
                p.sleeveCol = main;
                p.patchCol = dark(ECRU_F, 0.90F);
                p.hat = pick(r, 5, 0, 3);
                p.hatCol = p.hat == 3 ? pick(r, BRUN, MOUSSE, GARANCE_F) : PAILLE;
                break;
            case 1:
                p.sleeve = 10;
                p.skirt = 7;
                p.lacing = dark(main, 0.6F);
                p.hat = pick(r, 0, 2, 9);
                p.hatCol = pick(r, ECRU, GARANCE_F, BRUN_C);
                break;
            default:
                p.shirt = pick(r, LIN, ECRU, BLANC);
                p.shirtSleeve = 6;
                p.sleeve = 0;
                // This template moves main onto the over layer and gives the body a plain linen or
                // ecru top.
                p.top = pick(r, LIN, ECRU);
                p.over = 3;
                p.overCol = main;
                p.hat = pick(r, 5, 0, 13);
                p.hatCol = p.hat == 13 ? pick(r, GARANCE_F, BRUN) : PAILLE;
                break;
        }
    }

    private static void paysanne(Params p, Random r, int t, int main) {
        p.top = main;
        p.topKind = 1;
        p.shirt = LIN;
        p.hose = ECRU_F;
        p.belt = 1;
        p.beltCol = dark(LIN, 0.8F);
        p.beltRow = 7;
        p.prop = pick(r, 2, 2, 1, 0);
        switch (t) {
            case 0:
                p.sleeve = 5;
                p.over = 1;
                p.overCol = pick(r, LIN, ECRU, BLANC);
                p.overLen = r.nextBoolean() ? 8 : 9;
                p.bib = r.nextBoolean();
                p.lacing = dark(LIN, 0.5F);
                p.hat = pick(r, 1, 2, 1);
                p.hatCol = p.hat == 2 ? pick(r, GARANCE, GUEDE, OCRE, MOUSSE) : pick(r, BLANC, LIN);
                break;
            case 1:
                p.sleeve = 10;
                p.over = 7;
                p.overCol = pick(r, ECRU, BRUN_C, GRIS, OCRE);
                p.hat = pick(r, 0, 1, 2);
                p.hatCol = p.hat == 2 ? pick(r, GUEDE, GARANCE_F) : BLANC;
                break;
            default:
                p.sleeve = 7;
                p.skirt = 9;
                p.lacing = pick(r, NOIR, BRUN_F);
                p.over = 1;
                p.overCol = pick(r, ECRU, LIN);
                p.overLen = 7;
                p.hat = pick(r, 2, 0);
                p.hatCol = pick(r, GARANCE, OCRE, GUEDE_F, MOUSSE);
                break;
        }
    }

    private static void marchand(Params p, Random r, int t, int main) {
        p.top = main;
        p.shirt = LIN;
        p.sleeve = 9;
        p.hose = pick(r, NOIR, BRUN_F, GUEDE_F);
        p.boots = 4;
        p.belt = 3;
        p.prop = pick(r, 3, 3, 9, 0);
        switch (t) {
            case 0:
                p.skirt = 6;
                p.over = 3;
                p.overCol = pick(r, OCRE, BRUN, NOIR);
                p.hat = 6;
                p.hatCol = pick(r, GARANCE_F, GUEDE_F, NOIR, MOUSSE_F);
                break;
            case 1:
                p.topKind = 1;
                p.skirt = 10;
                p.furTrim = pick(r, rgb(220, 210, 190), rgb(120, 96, 70));
                p.hat = pick(r, 5, 6);
                p.hatCol = pick(r, NOIR, BRUN_F, GARANCE_F);
                p.feather = r.nextBoolean() ? pick(r, rgb(240, 240, 235), rgb(200, 60, 50)) : -1;
                break;
            default:
                p.skirt = 5;
                p.over = 4;
                p.overCol = pick(r, GUEDE_F, GARANCE_F, BOUTEILLE, NOIR);
                p.capeLen = 7;
                p.hat = pick(r, 6, 0);
                p.hatCol = pick(r, OCRE, NOIR);
                break;
        }
    }

    private static void forgeron(Params p, Random r, int t, int main) {
        p.top = main;
        p.soot = true;
        p.hose = pick(r, BRUN_F, NOIR);
        p.boots = 4;
        p.over = 2;
        p.overCol = pick(r, CUIR, CUIR_F, BRUN);
        p.prop = 8;
        // A smith with hair style 3 keeps it; any other style has an even chance of becoming 0.
        // Men without a beard get style 1.
        if (p.hairStyle != 3 && r.nextBoolean()) p.hairStyle = 0;
        if (p.beard == 0 && !p.female) p.beard = 1;
        switch (t) {
            case 0:
                p.topKind = 2;
                p.sleeve = 3;
                break;
            case 1:
                p.top = pick(r, LIN, ECRU);
                p.shirt = p.top;
                p.shirtSleeve = 5;
                p.sleeve = 5;
                p.topKind = 2;
                p.hat = 13;
                p.hatCol = pick(r, GARANCE_F, BRUN, GRIS);
                break;
            default:
                p.sleeve = 0;
                p.skirt = 3;
                p.hat = pick(r, 9, 0);
                p.hatCol = dark(main, 0.9F);
                p.patchCol = CUIR_F;
                p.patchX = 1;
                p.patchY = 4;
                break;
        }
    }

    private static void tavernier(Params p, Random r, int t, int main) {
        p.top = main;
        p.shirt = LIN;
        p.hose = pick(r, BRUN, GRIS);
        p.belt = 2;
        p.beltRow = 7;
        p.cheeks = true;
        p.smile = true;
        p.prop = pick(r, 7, 0, 1);
        if (!p.female && p.beard == 0) p.beard = 4;
        switch (t) {
            case 0:
                p.sleeve = 6;
                p.skirt = 2;
                p.sleeveCol = pick(r, GARANCE_F, BRUN_C, MOUSSE);
                p.over = 1;
                p.overCol = BLANC;
                p.overLen = 10;
                p.bib = true;
                break;
            case 1:
                p.sleeve = 10;
                p.skirt = 4;
                p.over = 1;
                p.overCol = pick(r, BLANC, LIN);
                p.overLen = 9;
                p.top = pick(r, BRUN_C, MOUSSE_F, GARANCE_F);
                p.lacing = LIN;
                break;
            default:
                p.sleeve = 4;
                p.shirtSleeve = 6;
                p.skirt = 3;
                p.over = 1;
                p.overCol = ECRU;
                p.overLen = 11;
                p.bib = true;
                p.hat = p.female ? 1 : 2;
                p.hatCol = p.female ? BLANC : pick(r, GARANCE, GUEDE);
                break;
        }
    }

    private static void moine(Params p, Random r, int t, int main) {
        p.top = main;
        p.topKind = 1;
        p.skirt = 11;
        p.sleeve = 11;
        p.hose = main;
        p.belt = 1;
        p.beltCol = rgb(220, 210, 180);
        p.beltRow = 7;
        p.prop = pick(r, 9, 9, 0);
        switch (t) {
            case 0:
                p.hat = 4;
                p.hatCol = dark(main, 0.92F);
                break;
            case 1:
                p.hat = 3;
                p.hatCol = dark(main, 0.9F);
                break;
            default:
                p.over = 9;
                // When main is LIN or ECRU_F, the over layer is black instead of main at 70%.
                p.overCol = main != LIN && main != ECRU_F ? dark(main, 0.7F) : NOIR;
                break;
        }
    }

    private static void garde(Params p, Random r, int t, int pattern, int a, int b) {
        p.top = pick(r, ECRU_F, GRIS);
        p.skirt = 5;
        p.sleeve = 9;
        p.mailSleeves = true;
        p.over = 5;
        p.tabardPat = pattern;
        p.bannerA = a;
        p.bannerB = b;
        p.hose = dark(a, 0.75F);
        p.boots = 5;
        p.belt = 2;
        p.prop = 6;
        // Guards never keep beard 6. Women take a hair style from HELMET_HAIR by face % 3, which
        // ties the choice to the face draw.
        if (p.beard == 6) p.beard = 1;
        if (p.female) p.hairStyle = HELMET_HAIR[p.face % HELMET_HAIR.length];
        switch (t) {
            case 0:
                p.hat = 7;
                break;
            case 1:
                p.hat = 11;
                p.topPat = 1;
                p.top = pick(r, ECRU, LIN);
                p.mailSleeves = false;
                break;
            default:
                p.hat = 10;
                break;
        }
    }

    private static void crieur(Params p, Random r, int t, int pair) {
        // CRIER needs at least as many rows as the crier palette row has colours, and two entries
        // per row: the main colour and its contrast.
        int a = CRIER[pair][0];
        int b = CRIER[pair][1];
        p.top = a;
        p.shirt = LIN;
        p.skirt = 5;
        p.sleeve = 9;
        p.hose = a;
        p.hoseStripes = true;
        p.belt = 2;
        p.smile = true;
        p.prop = 10;
        p.hat = 6;
        p.hatCol = b;
        p.feather = rgb(240, 240, 235);
        switch (t) {
            case 0:
                p.midparti = b;
                break;
            case 1:
                p.topPat = 2;
                p.sleeveCol = b;
                p.hat = 5;
                p.hatCol = b;
                break;
            default:
                p.over = 10;
                p.overCol = b;
                p.hose = b;
                p.hat = 6;
                p.feather = rgb(200, 60, 50);
                break;
        }
    }

    private static void enfant(Params p, Random r, int t, int main) {
        p.top = main;
        // Hose takes the skin tone, and shoes do half the time. Template 2 replaces the hose
        // colour.
        p.hose = p.skin;
        p.shoes = r.nextBoolean() ? CUIR_F : p.skin;
        p.belt = 1;
        p.beltCol = rgb(150, 130, 90);
        p.cheeks = true;
        p.smile = r.nextFloat() < 0.7F;
        // The OR keeps freckles already set by face 2 or 7.
        p.freckles |= r.nextFloat() < 0.3F;
        switch (t) {
            case 0:
                p.skirt = 5;
                p.sleeve = 5;
                break;
            case 1:
                p.topKind = 1;
                p.skirt = p.female ? 9 : 6;
                p.sleeve = 8;
                p.shirt = LIN;
                break;
            default:
                p.skirt = 4;
                p.sleeve = 9;
                p.hat = pick(r, 4, 9, 2);
                p.hatCol = pick(r, GARANCE_F, BRUN_C, GUEDE_F, OCRE);
                p.hose = pick(r, BRUN_F, ECRU_F);
                break;
        }
    }

    private static void noble(Params p, Random r, int t, int main) {
        p.top = main;
        p.topKind = 1;
        p.skirt = 12;
        p.sleeve = 11;
        p.hose = NOIR;
        p.shoes = NOIR;
        p.belt = 4;
        p.beltRow = 7;
        p.cheeks = true;
        p.neck = false;
        // Nobles never keep hair styles 6, 7, 9 or 10; these become 2. Template 1 then forces 8.
        if (p.hairStyle == 10 || p.hairStyle == 7 || p.hairStyle == 9 || p.hairStyle == 6) {
            p.hairStyle = 2;
        }
        switch (t) {
            case 0:
                p.hat = 8;
                p.hatCol = BLANC;
                p.hangingSleeves = light(main, 0.10F);
                break;
            case 1:
                p.furTrim = rgb(232, 226, 214);
                p.hat = 12;
                p.hairStyle = 8;
                break;
            default:
                p.over = 4;
                p.overCol = pick(r, NUIT, BOUTEILLE, GARANCE_F, POURPRE);
                p.capeLen = 11;
                p.hat = pick(r, 1, 12);
                p.hatCol = BLANC;
                break;
        }
    }
}
