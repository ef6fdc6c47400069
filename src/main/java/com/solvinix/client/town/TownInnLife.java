/*
 * Produces timed speech bubbles and sounds for figures inside an inn-like place, chosen by
 * inn.kind: forge, chapel or school. Each behaviour cuts the elapsed count since into fixed-width
 * slots. It stores the last handled slot in inn.laughSlot and the last reply round in
 * inn.clinkRound, so repeated calls within one slot fire only once. Speaker and text come from
 * SimHash mixes of the inn seed, the slot and a per-behaviour salt, so every client computes the
 * same choices. line() applies the final visibility checks before TownClient.say.
 */
package com.solvinix.client.town;

import com.solvinix.town.sim.SimHash;

import net.minecraft.sounds.SoundEvents;

/**
 * Vie de fond des lieux cote client: sermon du moine et Amen des fideles,
 * lecon du maitre et reponses des eleves, maximes du forgeron. Tout est
 * deterministe, derive du temps ecoule et de la graine du lieu.
 */
final class TownInnLife {

    /**
     * Static-only helper; no instances.
     */
    private TownInnLife() {
    }

    private static final String[] SERMON = {
            "Mes freres, la paix soit sur ce village.",
            "Aimez votre prochain, meme le crieur.",
            "Que la recolte soit bonne et les coeurs legers.",
            "Prions pour les voyageurs sur les routes.",
            "Le repos du soir est un don du ciel.",
            "Rendons grace pour le pain et la lumiere."};
    private static final String[] AMEN = {"Amen.", "Amen...", "Ainsi soit-il."};
    /**
     * The {fondateur} placeholder is substituted in line().
     */
    private static final String[] LESSON = {
            "Repetez apres moi : A, B, C...",
            "Deux et deux font quatre. Qui sait pourquoi ?",
            "Le village a ete fonde par {fondateur}.",
            "Ecrivez votre nom, proprement !",
            "Qui connait le nom de la riviere ?",
            "Silence au fond de la classe !"};
    private static final String[] ANSWER = {"Moi ! Moi !", "Quatre, maitre !",
            "Je sais, je sais !", "Euh... trois ?", "J'ai fini, maitre !"};
    private static final String[] FORGE = {"Plus de vent, petit !",
            "Le fer est chaud, frappe !", "Encore une pelletee de charbon.",
            "Regarde la couleur du metal.", "Ce fer-a-cheval sera parfait."};

    /**
     * Kinds 2, 3 and 4 select forge, chapel and school; every other kind produces nothing.
     */
    static void life(TownClient.Bourg bourg, TownInnClient.Inn inn, double time, long since) {
        switch (inn.kind) {
            case 2 -> forge(bourg, inn, time, since);
            case 3 -> chapelle(bourg, inn, since);
            case 4 -> ecole(bourg, inn, since);
            default -> {
            }
        }
    }

    /**
     * Returns the first member in list order with the requested role that is not done, or null.
     * Each caller asks for role 1.
     */
    private static TownInnClient.Mem master(TownInnClient.Inn inn, byte job) {
        for (TownInnClient.Mem m : inn.mems) {
            if (m.role == job && !m.done) {
                return m;
            }
        }
        return null;
    }

    /**
     * One-pass reservoir pick among seated members. The n-th seated member replaces the current
     * pick when its mixed hash mod n is zero, and the result is null when nobody is seated.
     */
    private static TownInnClient.Mem seatedPick(TownInnClient.Inn inn, long salt) {
        TownInnClient.Mem found = null;
        int n = 0;
        for (TownInnClient.Mem m : inn.mems) {
            // Prefix ++n counts only seated members, so the first seated one is tested against mod
            // 1.
            if (m.seated && SimHash.mod(SimHash.mix(salt, m.fig), ++n) == 0) {
                found = m;
            }
        }
        return found;
    }

    /**
     * Speaks only if the member maps to a live figure, that figure has no bubble showing, and its
     * alpha is above 0.5. A null member is silently skipped.
     */
    private static void line(TownClient.Bourg bourg, TownInnClient.Mem m, String text, int ttl) {
        TownClient.Fig f = m == null ? null : bourg.find(m.fig);
        if (f != null && f.bubble == null && f.alpha > 0.5f) {
            // An empty founder name falls back to the fixed phrase.
            String li = bourg.founder.isEmpty() ? "nos anciens" : bourg.founder;
            TownClient.say(f, text.replace("{fondateur}", li), null, ttl);
        }
    }

    /** Le maitre prononce un sermon; un fidele assis repond Amen. */
    private static void chapelle(TownClient.Bourg bourg, TownInnClient.Inn inn, long since) {
        // Slots are 300 wide: since 0 to 299 is slot 0 and 300 to 599 is slot 1. floorDiv keeps
        // negative values in negative slots instead of rounding them into slot 0.
        long slot = Math.floorDiv(since, 300);
        if (slot != inn.laughSlot) {
            inn.laughSlot = slot;
            // Salt 41 here and 43 for the reply keep the sermon and Amen choices on separate hash
            // streams.
            long h = SimHash.mix(inn.seed, slot, 41L);
            TownInnClient.Mem pre = master(inn, (byte) 1);
            if (pre != null) {
                line(bourg, pre, SERMON[SimHash.mod(h, SERMON.length)], 90);
            }
            // La cloche sonne au premier sermon.
            TownClient.Fig anc = pre == null ? null : bourg.find(pre.fig);
            // The bell only needs the preacher's figure to exist, so it can ring even when line()
            // suppressed the text.
            if (slot == 0 && anc != null) {
                TownInnClient.play(anc, SoundEvents.BELL_BLOCK, 0.35f, 1.2f);
            }
        }
        // Replies lag each sermon by 60. For example, since 360 gives round 1, sixty after slot 1
        // begins at 300. The since >= 60 guard stops round -1 from firing before the first sermon.
        long round = Math.floorDiv(since - 60, 300);
        if (since >= 60 && round != inn.clinkRound) {
            inn.clinkRound = round;
            long h = SimHash.mix(inn.seed, round, 43L);
            TownInnClient.Mem who = seatedPick(inn, h);
            if (who != null) {
                // The shifted hash picks the text, so it uses different bits than the low bits
                // read by mod elsewhere.
                line(bourg, who, AMEN[SimHash.mod(h >>> 8, AMEN.length)], 50);
            }
        }
    }

    /** Le maitre donne la lecon; un eleve assis repond. */
    private static void ecole(TownClient.Bourg bourg, TownInnClient.Inn inn, long since) {
        // School slots are 240 wide, and the pupil's answer follows 80 later. For example, since
        // 320 gives answer round 1.
        long slot = Math.floorDiv(since, 240);
        if (slot != inn.laughSlot) {
            inn.laughSlot = slot;
            long h = SimHash.mix(inn.seed, slot, 47L);
            // master() may return null here; line() then does nothing.
            line(bourg, master(inn, (byte) 1),
                    LESSON[SimHash.mod(h, LESSON.length)], 80);
        }
        long round = Math.floorDiv(since - 80, 240);
        if (since >= 80 && round != inn.clinkRound) {
            inn.clinkRound = round;
            long h = SimHash.mix(inn.seed, round, 53L);
            TownInnClient.Mem e = seatedPick(inn, h);
            if (e != null) {
                line(bourg, e, ANSWER[SimHash.mod(h >>> 8, ANSWER.length)], 50);
                // The sound plays whenever the figure exists, even if the bubble was skipped.
                TownClient.Fig ef = bourg.find(e.fig);
                if (ef != null) {
                    TownInnClient.play(ef, SoundEvents.VILLAGER_YES, 0.3f, 1.6f);
                }
            }
        }
    }

    /** Le forgeron lance de temps en temps une maxime. */
    private static void forge(TownClient.Bourg bourg, TownInnClient.Inn inn, double time,
                              long since) {
        TownInnClient.Mem maitre = master(inn, (byte) 1);
        // Forge slots are 360 wide and reuse laughSlot as their once-per-slot marker.
        long slot = Math.floorDiv(since, 360);
        if (slot != inn.laughSlot) {
            inn.laughSlot = slot;
            long h = SimHash.mix(inn.seed, slot, 59L);
            // Une fois sur deux, une maxime.
            if ((h & 1) == 0) {
                line(bourg, maitre, FORGE[SimHash.mod(h >>> 8, FORGE.length)], 70);
            }
        }
    }

}
