/*
 * Plays a crate result sent by the server. The constructor turns the packet's strip ids into a
 * RollStrip for a shared carousel scene, and the carousel is drawn until its reveal time plus
 * CELEBRATE has passed. After that the screen draws its own reveal page: rays, a shockwave, a
 * flash, sparks and a preview chosen by the kind of entry won (companion, mount, emote, card look,
 * effect or armour skin). Clicks and space first skip the carousel, then, 500 ms into the reveal,
 * open the collection page that matches the win. Escape opens that page at once. Across frames the
 * screen keeps the details flag, revealStart, revealFxDone, the spark list and lastFrame.
 */
package com.solvinix.client.armorskin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solvinix.client.ClientRankData;
import com.solvinix.client.CosmeticsScreen;
import com.solvinix.client.Hud;
import com.solvinix.client.companion.CompanionPreview;
import com.solvinix.client.companion.CompanionsScreen;
import com.solvinix.client.companion.crate.GrandOpeningScreen;
import com.solvinix.client.emote.EmotesScreen;
import com.solvinix.client.gesture.EmotePreview;
import com.solvinix.client.loot.LootView;
import com.solvinix.client.mount.MountPreview;
import com.solvinix.client.mount.MountStatBars;
import com.solvinix.client.mount.MountsScreen;
import com.solvinix.client.premium.CardLookIcons;
import com.solvinix.client.premium.PremiumClient;
import com.solvinix.crate.RollStrip;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.PremiumCatalog;
import com.solvinix.emote.EmoteCatalog;
import com.solvinix.mount.MountCatalog;
import com.solvinix.mount.MountKind;
import com.solvinix.network.ArmorCrateResultPacket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;

/**
 * Ouverture d'une caisse de skins d'armure : carrousel commun, puis page de
 * révélation du gain avant le retour à la collection.
 */
public class ArmorCrateOpeningScreen extends Screen {
    /**
     * Carousel drawn until details turns true; its time() and revealTime() decide when that switch
     * happens.
     */
    private final GrandOpeningScreen scene;
    private final ArmorCrateResultPacket result;

    /**
     * Resolved through entry(), so companion ids arrive here rewritten to the bare species; null
     * when CrateCards knows no such id, which is why every use checks for null.
     */
    private final ArmorSkins.Skin won;
    private final ArmorSkins.Crate crate;
    /** Durée (s) de célébration avant la page de détails. */
    private static final float CELEBRATE = 1.2f;
    /**
     * False while the carousel runs. Set once, by render or skipToReveal, and never cleared.
     */
    private boolean details;
    private boolean revealFxDone = false;
    /**
     * Stays -1 until the first reveal frame stores its time; the click and space gates need it to
     * be non-negative.
     */
    private long revealStart = -1;
    /** Particules de la célébration. */
    private static final class Spark { float x, y, vx, vy, life, max; float size; int color; }
    private final List<Spark> sparks = new ArrayList<>();
    private final Random rng = new Random();
    /**
     * Time of the previous render, used to work out the frame delta for the sparks.
     */
    private long lastFrame;

    public ArmorCrateOpeningScreen(ArmorCrateResultPacket result) {
        super(Component.literal("Ouverture"));
        this.result = result;
        this.crate = ArmorSkins.Crate.byId(result.crateId());
        this.won = entry(result.skinId());
        // Ids unknown to CrateCards still fill a slot, with the raw id as the name and rarity
        // ordinal 0.
        List<RollStrip.Item> items = new ArrayList<>(result.strip().size());
        for (String id : result.strip()) {
            ArmorSkins.Skin s = CrateCards.entry(id, false);
            items.add(new RollStrip.Item(id, s != null ? s.name() : id,
                s != null ? s.rarity().ordinal() : 0));
        }
        // The packet fixes the winning index, while a fresh seed each opening varies how the strip
        // is laid out.
        RollStrip strip = RollStrip.of(items, result.winIndex(), new Random().nextLong());
        this.scene = GrandOpeningScreen.carousel(result.crateId(), crate != null
            ? crate.displayName() : "Caisse", strip);
        this.lastFrame = Util.getMillis();
    }

    @Override
    protected void init() { scene.init(minecraft, width, height); }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) { /* géré ici */ }

    /**
     * ORs in full alpha because rarity colors are plain RGB; with no skin it falls back to opaque
     * gray.
     */
    private int rarityColor(ArmorSkins.Skin s) {
        return s == null ? 0xFF808080 : 0xFF000000 | s.rarity().color();
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        long now = Util.getMillis();
        // The delta is capped at 0.05 s: a 200 ms stall advances sparks by only 0.05 s, so they
        // don't leap across the screen.
        float dt = Math.min(0.05f, (now - lastFrame) / 1000f);
        lastFrame = now;
        // Célébration finie → page de détails.
        if (!details && scene.time() >= scene.revealTime() + CELEBRATE) details = true;
        // During the carousel this returns early, so sparks, vignette and header are neither drawn
        // nor updated.
        if (!details) { scene.render(g, mx, my, pt); return; }
        // === Révélation ===
        g.fill(0, 0, width, height, 0xF00A0806);
        // Drawing order sets the layering: vignette over the dark fill, preview over that, sparks
        // above the preview, the header last, then super.render for any widgets.
        vignette(g);
        renderReveal(g, now);
        updateSparks(g, dt);
        String head = crate != null ? crate.displayName().toUpperCase() : "CAISSE";
        g.drawString(font, head, width / 2 - font.width(head) / 2, 10, 0xFFC9A227, true);
        super.render(g, mx, my, pt);
    }

    /** Fiche monture sous le rendu si la place existe, sinon à droite du modèle. */
    private void revealSpecs(GuiGraphics g, int cx, int cy, MountKind kind) {
        // Assumed height of the stat block, used both for the fit test and for the backing panel.
        int h = 40;
        MountStatBars.Layout lay = MountStatBars.layout(font, Math.min(width - 12, 260));
        // Example: height 240 and cy 120 give 120+98+40 = 258, which is not below 220, so the
        // block moves to the right of the model.
        if (cy + 98 + h < height - 20) { // sous le rendu, centrée
            MountStatBars.block(g, font, cx - lay.width() / 2, cy + 98, lay, kind);
        } else { // à droite du modèle
            // Width left to the right of the model with a 10 px margin; with width 400 and cx 200
            // that is 400-10-284 = 106.
            int room = width - 10 - (cx + 84);
            lay = MountStatBars.layout(font, room);
            // If even the narrower layout does not fit, no stat block is drawn at all.
            if (lay.width() <= room) {
                int x = cx + 84, y = cy - h / 2;
                g.fill(x - 4, y - 3, x + lay.width() + 4, y + h + 1, 0xB0000000);
                MountStatBars.block(g, font, x, y, lay, kind);
            }
        }
    }

    private void renderReveal(GuiGraphics g, long now) {
        // The first reveal frame fixes the start; rt is the number of seconds since then and
        // drives every animation below.
        if (revealStart < 0) revealStart = now;
        float rt = (now - revealStart) / 1000f;
        int cx = width / 2, cy = height / 2;
        int rc = rarityColor(won);
        ArmorSkins.Rarity rarity = won != null ? won.rarity() : ArmorSkins.Rarity.COMMUN;
        // Compares ordinals, so LEGENDAIRE and every rarity declared after it count as mythic.
        boolean mythic = rarity.ordinal() >= ArmorSkins.Rarity.LEGENDAIRE.ordinal();

        // Éclats au flash, selon la rareté.
        if (!revealFxDone) {
            // The flag is set before bursting so that the burst fires on one frame only.
            revealFxDone = true;
            // Example: ordinal 2 gives 50+60 = 110 sparks at power 3.7; spawnSpark's cap can cut
            // the count short.
            int count = 50 + rarity.ordinal() * 30;
            burst(cx, cy - 10, count, rc, 2.5f + rarity.ordinal() * 0.6f);
            if (rarity == ArmorSkins.Rarity.MYTHIQUE) {
                burst(cx, cy - 10, 60, 0xFFFFFFFF, 4.5f);
            }
        }

        // Rayons tournants (densité selon la rareté).
        int rays = 10 + rarity.ordinal() * 4;
        // Mythic rarities add a second, fainter layer that turns the other way.
        int layers = mythic ? 2 : 1;
        for (int L = 0; L < layers; L++) {
            float rot = rt * (L == 0 ? 0.35f : -0.22f);
            // For MYTHIQUE the hue cycles over time, and the second layer is offset by half the
            // hue wheel.
            int col = rarity == ArmorSkins.Rarity.MYTHIQUE
                ? 0xFF000000 | Mth.hsvToRgb((rt * 0.15f + L * 0.5f) % 1f, 0.7f, 1f) : rc;
            rays(g, cx, cy - 10, rot, rays, col, L == 0 ? 90 : 55, Math.max(width, height) * 0.6f);
        }
        // Onde de choc (légendaire et plus)
        if (mythic && rt < 1.2f) {
            // The radius grows from 20 to 332 px over 1.2 s as alpha fades from 220 to 0; at rt
            // 0.6 that gives radius 176 and alpha 110.
            float ring = 20 + rt * 260f;
            int a = (int)(220 * (1f - rt / 1.2f));
            int segs = 72;
            for (int i = 0; i < segs; i++) {
                double ang = (i * Math.PI * 2 / segs);
                // The vertical radius is scaled by 0.8, so the ring is an ellipse centred on the
                // ray origin.
                int px = cx + (int)(Math.cos(ang) * ring), py = cy - 10 + (int)(Math.sin(ang) * ring * 0.8);
                g.fill(px - 2, py - 2, px + 2, py + 2, (a << 24) | (rc & 0xFFFFFF));
            }
        }

        // === Le mannequin RÉVÉLÉ — entrée en ressort ===
        float pop = Math.min(1f, rt / 0.55f);
        // easeOutBack : dépasse un poil puis s'installe.
        float s = 1f + 2.2f * (float)Math.pow(pop - 1f, 3) + 1.2f * (float)Math.pow(pop - 1f, 2);
        // The spring s runs from 0 at pop 0, through about 1.03 at pop 0.8, to 1 at pop 1; the
        // 0.05 floor keeps the first frames from drawing at size zero.
        int size = (int)(Math.min(height / 5, 46) * Math.max(0.05f, s));
        // The first matching branch wins. CardLookIcons.reveal both draws and reports success, so
        // a card look stops the chain here.
        if (won != null && isCompanionEntry(won)) {
            int csize = (int)(size * 2.2f);
            CompanionPreview.render(g, cx, cy + 40, csize, rt * 50f, won.id(), rt);
        } else if (won != null && mountCard(won)) {
            int csize = (int)(size * 2.2f);
            MountPreview.renderEntry(g, cx, cy + 40, csize, rt * 50f, won.id(), rt);
        } else if (won != null && emoteCard(won)) {
            int esize = (int)(size * 2.2f);
            EmotePreview.render(g, cx, cy + 40, esize, 200f + rt * 40f, won.id(), rt);
        } else if (won != null && CardLookIcons.reveal(g, won.id(), cx, cy - 12, size)) {
            // Le look de carte s'est rendu lui-même.
        } else if (fxCard(won) != null) {
            revealFx(g, fxCard(won), cx, cy, s);
        } else if (won != null) {
            // Material index 4 selects the diamond set in ArmorMannequin's SETS.
            ArmorMannequin.render(g, cx, cy + 40, size, rt * 50f, won.id(), 4);
        }
        // Titre selon le type de gain.
        String head = won != null && CardLookIcons.isCardLook(won.id()) ? "NOUVEAU LOOK DE CARTE !"
            : fxCard(won) != null ? "NOUVEL EFFET !"
            : emoteCard(won) ? "NOUVELLE EMOTE !"
            : mountCard(won) ? (isMountCoat(won) ? "NOUVEAU COLORIS !" : "NOUVELLE MONTURE !")
            : (isCompanionEntry(won) ? "NOUVEAU COMPAGNON !" : "NOUVEAU SKIN !");
        // Card looks are tested before effects, and mount coats get their own title, separate from
        // new mounts.
        g.drawString(font, head, cx - font.width(head) / 2, cy - 92, 0xFF6FE36F, true);
        // Nom (qui grossit), rareté, description, badges.
        if (won != null) {
            PoseStack ps = g.pose();
            ps.pushPose();
            // The name scale starts at 1.2 and reaches 2 after about 0.27 s.
            float ns = 2f * Math.min(1f, 0.6f + rt * 1.5f);
            ps.translate(cx, cy + 50, 0);
            ps.scale(ns, ns, 1f);
            g.drawString(font, won.name(), -font.width(won.name()) / 2, 0, rc, true);
            ps.popPose();
            // Companions never show the animated suffix, even when their animated flag is set.
            String sub = rarity.displayName().toUpperCase()
                + (won.animated() && !isCompanionEntry(won) ? "  ·  ANIME" : "");
            g.drawString(font, sub, cx - font.width(sub) / 2, cy + 72, Hud.lighten(rc, 0.2f), false);
            g.drawString(font, won.description(), cx - font.width(won.description()) / 2,
                cy + 84, Hud.TEXT_GRAY, false);
            // Marqueur Premium ♦.
            if (won != null && (PremiumCatalog.isEntry(won.id())
                    || PremiumCatalog.isPremiumCompanion(won.id()))) {
                // Placed right of centre using the width of the tag text, above the title line.
                PremiumClient.tag(g, font,
                    cx + font.width("♦ PREMIUM") / 2 + 3, cy - 80);
            }
            // Fiche chiffrée des montures — dessous si la place existe,
            // sinon à droite du modèle.
            if (mountCard(won)) {
                var me = MountCatalog.entry(won.id());
                // Coats and entries without a kind get no stat block.
                if (me != null && me.kind() != null && !me.isCoat()) {
                    revealSpecs(g, cx, cy, me.kind());
                }
            }
        }

        // Flash qui s'éteint au début
        if (rt < 0.45f) {
            // The flash fades from alpha 255 to 0 over 0.45 s; it is white for MYTHIQUE and the
            // rarity color otherwise.
            int a = (int)(255 * (1f - rt / 0.45f));
            int flash = (rarity == ArmorSkins.Rarity.MYTHIQUE ? 0xFFFFFF : (rc & 0xFFFFFF));
            g.fill(0, 0, width, height, (a << 24) | flash);
        }
        // Quelques points qui s'élèvent
        if (mythic && rng.nextFloat() < 0.35f) {
            // On about 35% of frames, mythic reveals add a spark that rises from under the model.
            spawnSpark(cx + (rng.nextFloat() - 0.5f) * 140, cy + 40,
                (rng.nextFloat() - 0.5f) * 30, -40 - rng.nextFloat() * 60, rc, 2.2f);
        }
        // The hint appears at 0.8 s, although input is accepted from 0.5 s.
        if (rt > 0.8f) {
            String cont = "[Clic] Continuer";
            g.drawString(font, cont, cx - font.width(cont) / 2, height - 16, Hud.TEXT_GRAY, false);
        }
    }

    /** Aperçu d'un effet Premium : sa boîte d'effet, qui suit le ressort d'entrée. */
    private void revealFx(GuiGraphics g, PremiumCatalog.Entry e, int cx, int cy, float s) {
        // Width and height follow the spring; below 12 px the method draws nothing, which covers
        // the first frames while s is near zero.
        int w = (int)(Math.min(width - 24, 168) * Math.max(0f, s));
        int h = (int)(104 * Math.max(0f, s));
        if (w < 12 || h < 12) return;
        int top = cy - 66;
        // The scaled box stays centred in a fixed 104 px slot that starts at cy-66.
        int l = cx - w / 2, t = top + (104 - h) / 2;
        int r = l + w, b = t + h;
        LootView.well(g, l - 3, t - 3, r + 3, b + 3, e.rarity());
        LootView.fxBox(g, e, l, t, r, b, 0f);
        Hud.frame(g, l - 1, t - 1, r + 1, b + 1,
            Hud.darken(0xFF000000 | e.rarity().color(), 0.25f));
    }

    private void vignette(GuiGraphics g) {
        // Assombrit les bords haut et bas.
        for (int i = 0; i < 40; i++) {
            // Alpha falls linearly from 110 at the edge row to near 0 at row 39, mirrored at top
            // and bottom.
            int a = (int)(110 * (1f - i / 40f));
            int c = a << 24;
            g.fill(0, i, width, i + 1, c);
            g.fill(0, height - i - 1, width, height - i, c);
        }
    }

    /**
     * Each ray is rotated about the centre. The gradient goes from the bare RGB, which has zero
     * alpha, at the outer tip to the given alpha at the centre.
     */
    private void rays(GuiGraphics g, int cx, int cy, float rot, int count, int col, int alpha, float len) {
        PoseStack ps = g.pose();
        int base = col & 0xFFFFFF;
        for (int i = 0; i < count; i++) {
            ps.pushPose();
            ps.translate(cx, cy, 0);
            ps.mulPose(new Quaternionf().rotateZ(rot + (float)(i * Math.PI * 2 / count)));
            // Half-widths cycle 5, 8, 11 px, so neighbouring rays differ in width.
            int wPx = 5 + (i % 3) * 3;
            g.fillGradient(-wPx, (int)-len, wPx, 0, base, (alpha << 24) | base);
            ps.popPose();
        }
    }

    private void burst(float cx, float cy, int n, int color, float power) {
        for (int i = 0; i < n; i++) {
            double ang = rng.nextDouble() * Math.PI * 2;
            // Speed ranges from 30 to 140 px/s times power, with an extra 40 px/s upward; a
            // quarter of the sparks are white.
            float sp = (30 + rng.nextFloat() * 110) * power;
            spawnSpark(cx, cy, (float)Math.cos(ang) * sp, (float)Math.sin(ang) * sp - 40,
                rng.nextFloat() < 0.25f ? 0xFFFFFFFF : color, 1.0f + rng.nextFloat() * 1.2f);
        }
    }

    private void spawnSpark(float x, float y, float vx, float vy, int color, float life) {
        // The check runs before adding, so the list can reach 601 entries.
        if (sparks.size() > 600) return; // plafond anti-lag
        Spark s = new Spark();
        s.x = x; s.y = y; s.vx = vx; s.vy = vy; s.max = life; s.life = life;
        s.size = 1 + rng.nextInt(3); s.color = color;
        sparks.add(s);
    }

    private void updateSparks(GuiGraphics g, float dt) {
        // Walking backwards lets remove(i) drop dead sparks without skipping the next one.
        for (int i = sparks.size() - 1; i >= 0; i--) {
            Spark s = sparks.get(i);
            s.life -= dt;
            if (s.life <= 0) { sparks.remove(i); continue; }
            // Positive y points down the screen, so this pulls sparks down at 140 px/s² while
            // horizontal speed decays by 120% of dt each frame.
            s.vy += 140f * dt; // gravité
            s.vx *= (1f - 1.2f * dt);
            s.x += s.vx * dt; s.y += s.vy * dt;
            // Alpha stays at full until two thirds of the life is used, then fades linearly to
            // zero.
            int a = (int)(255 * Math.min(1f, s.life / s.max * 1.5f));
            int px = (int)s.size;
            g.fill((int)s.x, (int)s.y, (int)s.x + px, (int)s.y + px,
                (a << 24) | (s.color & 0xFFFFFF));
        }
    }

    private static void play(SoundEvent se, float pitch, float vol) {
        Minecraft.getInstance().getSoundManager().play(
            SimpleSoundInstance.forUI(se, pitch, vol));
    }

    private static boolean mountCard(ArmorSkins.Skin s) {
        return s != null && MountCatalog.isEntry(s.id());
    }

    private static boolean emoteCard(ArmorSkins.Skin s) {
        return s != null && EmoteCatalog.isEntry(s.id());
    }

    /** L'entrée Premium si la carte gagnée est un EFFET (id "fx:"), sinon null. */
    private static PremiumCatalog.Entry fxCard(ArmorSkins.Skin s) {
        // Only ids with the fx: prefix are looked up; PremiumCatalog may still return null for
        // them.
        return s != null && s.id().startsWith("fx:") ? PremiumCatalog.byId(s.id()) : null;
    }

    private static boolean isMountCoat(ArmorSkins.Skin s) {
        var e = s == null ? null : MountCatalog.entry(s.id());
        return e != null && e.isCoat();
    }

    private boolean isCompanionEntry(ArmorSkins.Skin s) {
        return s != null && companionEntries.contains(s.id());
    }
    /**
     * Field initializers run before the constructor body, so this set already exists when the
     * constructor calls entry().
     */
    private final Set<String> companionEntries = new HashSet<>();

    private ArmorSkins.Skin entry(String id) {
        ArmorSkins.Skin s = CrateCards.entry(id, false);
        // Les compagnons arrivent en « companion:<espèce> » : on retient
        // l'espèce pour les traiter à part.
        if (s != null && s.id().startsWith("companion:")) {
            String species = s.id().substring("companion:".length());
            companionEntries.add(species);
            return new ArmorSkins.Skin(species, s.name(), s.rarity(),
                s.animated(), s.glow(), s.description());
        }
        return s;
    }

    private boolean inReveal() { return details; }
    private void skipToReveal() {
        // During the carousel this jumps the scene to its result and leaves the celebration to
        // run; once past reveal time it goes straight to the details page.
        if (scene.time() < scene.revealTime()) scene.skipToResult(); else details = true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int b) {
        // Always returns true, so no click reaches anything else while this screen is open.
        if (!inReveal()) skipToReveal();
        // Clic à l'écran de révélation → retour. Le délai évite qu'un clic
        // traverse l'animation.
        else if (revealStart >= 0 && Util.getMillis() - revealStart > 500) closeToCollection();
        return true;
    }

    /** Ouvre la page de collection qui correspond au gain, en y sélectionnant
     *  le gain. */
    private void closeToCollection() {
        // Same branch order as the reveal title, and each branch passes its own page index to
        // openHudPage; every branch except effects and card looks preselects the win.
        if (won != null && CardLookIcons.isCardLook(won.id())) {
            CosmeticsScreen.openCard();
        } else if (fxCard(won) != null) {
            ClientRankData.openHudPage(1);
        } else if (emoteCard(won)) {
            if (won != null) EmotesScreen.select(won.id());
            ClientRankData.openHudPage(13);
        } else if (mountCard(won)) {
            if (won != null) MountsScreen.select(won.id());
            ClientRankData.openHudPage(12);
        } else if (isCompanionEntry(won)) {
            if (won != null) CompanionsScreen.select(won.id());
            ClientRankData.openHudPage(5);
        } else {
            if (won != null) ArmorSkinsScreen.select(won.id(), false);
            ClientRankData.openHudPage(8);
        }
    }
    @Override
    public boolean keyPressed(int k, int s, int m) {
        // Escape leaves straight to the collection, even in the middle of the carousel.
        if (k == 256 /* ESC */) { closeToCollection(); return true; }
        if (k == 32 /* ESPACE */) {
            if (!inReveal()) skipToReveal();
            else if (revealStart >= 0 && Util.getMillis() - revealStart > 500) closeToCollection();
            return true;
        }
        // Any other key goes to the default Screen handling.
        return super.keyPressed(k, s, m);
    }
}
