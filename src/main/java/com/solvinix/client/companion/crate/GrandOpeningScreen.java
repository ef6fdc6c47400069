package com.solvinix.client.companion.crate;

import com.mojang.math.Axis;
import com.solvinix.client.armorskin.ArmorMannequin;
import com.solvinix.client.armorskin.CrateCards;
import com.solvinix.client.mount.MountPreview;
import com.solvinix.crate.RollStrip;
import com.solvinix.data.ArmorSkins;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The full-screen, interruptible crate-opening ceremony — one screen for every
 * grand box (create, malle, toon and the other styled boxes), with or without
 * a spinning reward strip.
 *
 * <p>Visuals come from {@link GrandModel} (what the chest is), {@link GrandFx2D}
 * + {@link GrandFxScenes} (the layered effects) and this screen's item
 * presentation + scripted sounds. Customization axes: {@link GrandStyle}.</p>
 *
 * <p>Click / space / enter skips ahead to the next beat; once finished a press
 * closes. While {@link #forced} is set, the screen renders that fixed time.</p>
 */
public final class GrandOpeningScreen extends Screen {

    /** Fixed clock: while ≥ 0, renders that time and triggers no sounds. */
    public static volatile float forced = -1f;

    final GrandStyle st;
    final GrandModel m;
    /** Rarity shown on the chest + item colour (during a roll it stays 0 until
     *  the reveal, then holds the won rarity). */
    int rarity;
    /** The actually-drawn rarity. Equals {@link #rarity} for the crate screens. */
    final int won;
    final String skinId;
    final String itemName;
    final GrandAnim.Timeline tl;
    /** The spinning strip of cards — non-null only on the rolling screens. */
    final RollStrip roll;
    /** The layout of {@link #roll}; null without a roll. */
    final RollLayout.Variant variant;
    /** Cached reward rows for the roll strip. A slot's entry is fetched only the
     *  first frame it's on screen, then reused. */
    private final ArmorSkins.Skin[] entries;
    /** Whether strip entries are resolved as companion rewards. */
    private final boolean companionCrate;

    private final long start = Util.getMillis();
    private float skip;
    private int cues;
    private List<VoteSounds.Cue> track;
    private int played;

    GrandOpeningScreen(GrandStyle st, int rarity, String skinId, String itemName) {
        super(Component.literal("Ouverture"));
        this.st = st;
        this.m = GrandModel.get(st);
        this.rarity = rarity;
        this.won = rarity;
        this.skinId = skinId;
        this.itemName = itemName;
        this.tl = GrandAnim.Timeline.of(st, rarity);
        this.roll = null;
        this.variant = null;
        this.entries = null;
        this.companionCrate = false;
    }

    /**
     * The rolling ceremony: a strip of cards laid out by {@link RollLayout}
     * spins to the won entry over the chest, then the reveal follows.
     *
     * @param variant the strip layout
     * @param roll    the recorded draw
     */
    GrandOpeningScreen(GrandStyle st, RollLayout.Variant variant, RollStrip roll) {
        super(Component.literal("Ouverture"));
        this.st = st;
        this.m = GrandModel.get(st);
        this.won = roll.won().rarity();
        // the read-out stays neutral until the reveal
        this.rarity = 0;
        this.skinId = roll.won().id();
        this.itemName = roll.won().name();
        // the roll starts after the anticipation shake; the reveal lands just
        // after the strip stops
        float a = GrandAnim.Timeline.of(st, 0).antic();
        // Timeline is (antic, burst, reveal, end). The end grows with the won rarity: won 3 on a
        // prestige chest gives reveal + 1.3 + 0.6 + 0.35 = reveal + 2.25 s.
        float reveal = RollStrip.stop(a) + 0.05f;
        this.tl = new GrandAnim.Timeline(a, a + 0.35f, reveal,
                reveal + 1.3f + 0.2f * won + (st.prestige() ? 0.35f : 0f));
        this.roll = roll;
        this.variant = variant;
        // One cache slot per strip item; slots are filled lazily by entry().
        this.entries = new ArmorSkins.Skin[roll.items.size()];
        this.companionCrate = st.kind == GrandStyle.Kind.COMPANION;
    }

    /** Carousel roll under the crate's own chest, with a custom title. */
    public static GrandOpeningScreen carousel(String crateId, String title, RollStrip roll) {
        GrandOpeningScreen sc = new GrandOpeningScreen(GrandStyle.forCrate(crateId), RollLayout.Variant.CARROUSEL, roll);
        // Set after construction because the constructor leaves the title null, which falls back
        // to the style label.
        sc.title = title;
        return sc;
    }

    /** Chest of the given category, variant and kind. */
    public static GrandOpeningScreen of(int category, int variant, int kind, int rarity,
                                        String skinId, String itemName) {
        // category indexes Category.values() and KINDS, and kind indexes KINDS[category];
        // out-of-range values throw.
        GrandStyle.Category c = GrandStyle.Category.values()[category];
        return new GrandOpeningScreen(GrandStyle.of(c, variant, GrandStyle.KINDS[category][kind]), rarity, skinId,
                itemName);
    }

    /** Seconds elapsed on the ceremony clock. */
    public float time() {
        return now();
    }

    /** @return when the reveal fires. */
    public float revealTime() {
        return tl.reveal();
    }

    /** Fast-forwards the running ceremony to the reveal. */
    public void skipToResult() {
        float n = now();
        // skip only ever grows, so the clock never runs backwards. A call at or after the reveal
        // leaves the clock alone.
        if (n < tl.reveal()) skip += tl.reveal() - n;
        // sounds that fell before the jump must not all burst now
        if (track != null) {
            // Re-read because skip just changed the clock.
            n = now();
            while (played < track.size() && track.get(played).t() < n - 0.05f) played++;
        }
    }

    // -- factories ---

    /** Rolling ceremony under the malle-tier chest of one line and category. */
    public static GrandOpeningScreen rolling(int line, int category, RollLayout.Variant variant,
                                             RollStrip roll) {
        GrandStyle.Category c = GrandStyle.Category.values()[category];
        return new GrandOpeningScreen(
                GrandStyle.malleTier(line, c, GrandStyle.KINDS[category][0]), variant, roll);
    }

    /** Malle-tier chest of one line and category. */
    public static GrandOpeningScreen malleTier(int line, int category, int rarity,
                                         String reward, String rewardName) {
        GrandStyle.Category c = GrandStyle.Category.values()[category];
        return new GrandOpeningScreen(
                GrandStyle.malleTier(line, c, GrandStyle.KINDS[category][0]), rarity, reward, rewardName);
    }

    /** The create-vote chest. {@code model} >= 10 selects a create-malle chest
     *  ({@code model - 10}); below 10 a create-vote chest. */
    public static GrandOpeningScreen createVote(int model, int rarity, String reward, String rewardName) {
        // For example, model 12 selects createMalle(2) and model 3 selects createVote(3).
        var style = model >= 10
                ? GrandStyle.createMalle(model - 10)
                : GrandStyle.createVote(model);
        return new GrandOpeningScreen(style, rarity, reward, rewardName);
    }

    /** Toon-style chest for one direction and category. */
    public static GrandOpeningScreen toon(int dir, int category, int rarity, String skinId, String itemName) {
        GrandStyle.Category c = GrandStyle.Category.values()[category];
        return new GrandOpeningScreen(GrandStyle.toon(dir, c, GrandStyle.KINDS[category][0]), rarity, skinId, itemName);
    }

    /** Total ceremony length in seconds. */
    public float duration() {
        return tl.end();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // intentionally empty — the backdrop is drawn by hand in render().
    }

    float now() {
        // The fixed clock ignores both the wall time and any accumulated skip.
        return forced >= 0 ? forced : (Util.getMillis() - start) / 1000f + skip;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Every click, with any button, is consumed and advances the ceremony.
        skipAhead();
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // GLFW codes for space (32) and enter (257); other keys, escape included, go to the
        // default Screen handling.
        if (key == 32 || key == 257) {
            skipAhead();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    private void skipAhead() {
        // Each press jumps to the next beat: on rolls the reveal, otherwise the burst, then the
        // end, and a press after the end closes. On rolls the burst already lies before the
        // reveal, so the second press jumps to the end.
        float n = now();
        // rolls: the first press only skips the spin
        if (roll != null && n < tl.reveal()) skip += tl.reveal() - n;
        else if (n < tl.burst()) skip += tl.burst() - n;
        else if (n < tl.end()) skip += tl.end() - n;
        else {
            onClose();
        }
        // Cue times more than 50 ms behind the new clock are dropped, so a jump doesn't fire a
        // burst of sounds at once. Only the create-style track is advanced here. The bit-flag cues
        // of the other styles are not, so any that are now due play on the next render.
        if (track != null) {
            n = now();
            while (played < track.size() && track.get(played).t() < n - 0.05f) played++;
        }
    }

    int rarityColor() {
        // rarity must be a valid index into Rarity.values().
        int c = ArmorSkins.Rarity.values()[rarity].color();
        if (rarity == 4) {
            // Top rarity shimmers toward pink: at most 35 % blend, with a period of about 2.9 s
            // (2π / 2.2).
            float hot = 0.5f + 0.5f * (float) Math.sin(now() * 2.2f);
            c = mix(c, 0xFFB0E0, 0.35f * hot);
        }
        return c;
    }

    /** px per model unit of the chest. */
    float k() {
        float sc = st.isCreate() ? st.scale() * 1.6f : st.scale();
        // The smaller of two fits wins. At height 240 the first fit is min(62.4, 80) / 15 ≈ 4.16
        // px times the style scale, and the second keeps the frame within 42 % of the screen
        // height.
        return Math.min(Math.min(this.height * 0.26f, 80f) / 15f * sc,
                this.height * 0.42f / m.frameHeight());
    }

    float baseY() {
        return this.height * 0.76f;
    }

    /** Top of the mouth opening in screen Y (prestige chests lift slightly
     *  during the anticipation). */
    float mouthY() {
        float lift = 0;
        if (st.prestige() && now() > 0) {
            // The lift ramps linearly over the anticipation and holds at 1.6 model units
            // afterwards.
            lift = 1.6f * Math.min(1f, now() / tl.antic());
        }
        return baseY() - (m.pedH + m.bh + lift) * k() * 0.96f;
    }

    /** The layout-matched Y of the reward strip. */
    float bandY() {
        return RollLayout.bandY(variant, mouthY());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        float n = now();
        // rolls: the read-out state follows the timeline
        if (roll != null) rarity = n < tl.reveal() ? 0 : won;
        // Sounds are scheduled before drawing so they stay in step with the frame's clock value.
        cues(n);

        // near-opaque backdrop so the world barely shows under the scene
        g.fill(0, 0, this.width, this.height, 0xF20A0806);
        vignette(g);

        float[] sh = shake(n);
        g.pose().pushPose();
        g.pose().translate(sh[0], sh[1], 0);

        float cxBase = this.width / 2f;

        GrandFx2D.begin(g);
        GrandFxScenes.behind(this, cxBase, n);
        GrandFx2D.end();

        // carousel cards on the far side sit behind the chest
        if (roll != null) band(g, n, true);

        // the chest, gently rocking
        float wall = forced >= 0 ? forced + 3f : Util.getMillis() / 1000f;
        GrandPreview.gui(g, cxBase, baseY(), k() * 15f / st.scale(),
                205f + 4f * (float) Math.sin(wall * 0.7f), st, wall, n, this.rarity);

        GrandFx2D.begin(g);
        // The leak value is read here, after GrandPreview.gui() has run for this frame, so this
        // pass must stay after the chest draw.
        GrandFxScenes.front(this, cxBase, n, GrandPreview.OUT.leak);
        GrandFx2D.end();

        // A roll draws its near cards here instead of the single rising item.
        if (roll != null) band(g, n, false);
        else item(g, cxBase, n);

        GrandFx2D.begin(g);
        GrandFxScenes.over(this, cxBase, n);
        GrandFx2D.end();

        g.pose().popPose();

        texts(g, cxBase, n);
    }

    /** Tension shake (build-up), heavier jolt (impact), then the rarity buzz. */
    private float[] shake(float n) {
        float dx = 0, dy = 0, amt = 0;
        if (n < tl.antic()) {
            // Quadratic ramp during the anticipation, peaking at 1.8 px on prestige chests and 1.1
            // px otherwise.
            amt = (float) Math.pow(n / tl.antic(), 2) * (st.prestige() ? 1.8f : 1.1f);
            dx = amt * (float) Math.sin(n * 61f);
            dy = amt * (float) Math.sin(n * 47f + 1f);
        } else if (n < tl.burst() + 0.25f) {
            // Linear decay from the anticipation through 0.25 s past the burst.
            float f = 1f - (n - tl.antic()) / (tl.burst() + 0.25f - tl.antic());
            amt = f * (1.5f + 0.9f * st.level());
            dx = amt * (float) Math.sin(n * 83f);
            dy = amt * (float) Math.sin(n * 71f + 2f);
        } else if (rarity >= 2 && n > tl.reveal() && n < tl.reveal() + 0.3f) {
            float f = 1f - (n - tl.reveal()) / 0.3f;
            // A 0.3 s buzz at the reveal for rarity 2 and up. Rarity 4 starts at 3 × 1.4 = 4.2 px.
            amt = f * (rarity - 1) * 1.4f;
            dx = amt * (float) Math.sin(n * 90f);
            dy = amt * (float) Math.sin(n * 77f);
        }
        return new float[] {dx, dy};
    }

    private void vignette(GuiGraphics g) {
        // top/bottom darkening so the text + item stay readable over the fx
        int band = this.height / 4;
        g.fillGradient(0, 0, this.width, band, 0xC0000000, 0x00000000);
        g.fillGradient(0, this.height - band, this.width, this.height, 0x00000000, 0xC0000000);
    }

    /**
     * The item's rise progress (0..1), eased by tier: rare and above jump most
     * of the way fast then settle slowly; lower tiers ease out smoothly.
     */
    float rise(float n) {
        if (roll != null) {
            // Rolls rise linearly over 0.4 s after the reveal, ignoring rarity.
            return n < tl.reveal() ? 0 : Math.min(1f, (n - tl.reveal()) / 0.4f);
        }
        if (n < tl.burst()) return 0;
        // This assumes the reveal comes after the burst; otherwise the divisor is zero or
        // negative.
        float p = Math.min(1f, (n - tl.burst()) / (tl.reveal() - tl.burst()));
        if (rarity >= 3) {
            // fast shift then a slow smoothstep settle
            float v = 0.62f * (1f - (1f - Math.min(1f, p / 0.3f)) * (1f - Math.min(1f, p / 0.3f)));
            float sl = p <= 0.3f ? 0 : (p - 0.3f) / 0.7f;
            return v + 0.38f * sl * sl * (3f - 2f * sl);
        }
        // easeOutCubic: p = 0.5 gives 0.875.
        return 1f - (1f - p) * (1f - p) * (1f - p);
    }

    /** Item Y (screen) along the eased rise (+ idle hover once revealed). */
    float itemY(float n) {
        if (roll != null) return bandY() - 10 * rise(n);
        // from the mouth up to 34 px above it, but no higher than 32 % / 40 %
        // of the screen height
        float top = Math.max(this.height * (st.isCreate() ? 0.40f : 0.32f), mouthY() - 34);
        float r = rise(n);
        float hover = n > tl.reveal() ? 2.5f * (float) Math.sin((n - tl.reveal()) * 2.4f) : 0f;
        return mouthY() + (top - mouthY()) * r + hover;
    }

    private void item(GuiGraphics g, float cx, float n) {
        if (n < tl.burst()) return;
        float r = rise(n);
        // 15 % of screen height capped at 44 px
        int full = Math.round(Math.min(this.height * 0.15f, 44f));
        float grow = 0.25f + 0.75f * r;
        if (st.isToon()) {
            float p = Math.min(1f, (n - tl.burst()) / 0.6f);
            // Toon items pop in with a damped overshoot over 0.6 s, never below 10 % of full size.
            grow = Math.max(0.1f, 1f - (float) Math.exp(-6f * p) * (float) Math.cos(12f * p));
        }
        // At least 2 px so the renderers always get a drawable size.
        int size = Math.max(2, Math.round(full * grow));
        // Spins at 70°/s from a 20° start.
        float yaw = (n - tl.burst()) * 70f + 20f;
        int x = Math.round(cx);
        int y = Math.round(itemY(n));
        g.pose().pushPose();
        // Lifts the item above the chest and effects drawn earlier in the frame.
        g.pose().translate(0, 0, 400);
        // The prefix checks run in order: "cheval" ids become mounts, "minecraft:" ids become
        // vanilla items, and everything else goes to the armour mannequin.
        if (skinId.startsWith("cheval")) {
            MountPreview.renderEntry(
                    g, x, y, Math.round(size * 1.9f), yaw, "mount:" + skinId, n);
        } else if (skinId.startsWith("minecraft:")) {
            Item item = BuiltInRegistries.ITEM
                    .get(ResourceLocation.parse(skinId));
            // vanilla item drawn flat, scaled to the reward size and gently tilting
            var ps = g.pose();
            ps.pushPose();
            float sc = size / 13f;
            ps.translate(x, y - size * 0.9f, 300);
            ps.scale(sc, sc, 1f);
            ps.mulPose(Axis.ZP.rotationDegrees((float) Math.sin(n * 2f) * 8f));
            // The -8 offsets centre the 16 px item on the translated point.
            g.renderItem(new ItemStack(item), -8, -8);
            ps.popPose();
        } else {
            ArmorMannequin.render(g, x, y, size, yaw, skinId, 4);
        }
        g.pose().popPose();
    }

    /** The render-ready row of one strip entry, built once on demand. */
    private ArmorSkins.Skin entry(int index) {
        if (entries[index] == null) {
            RollStrip.Item i = roll.items.get(index);
            ArmorSkins.Skin s = CrateCards.entry(i.id(), companionCrate);
            // When CrateCards has no row for the id, a row is built from the roll item's own id,
            // name and rarity.
            entries[index] = s != null ? s
                    : new ArmorSkins.Skin(i.id(), i.name(), ArmorSkins.Rarity.values()[i.rarity()], false, false, "");
        }
        return entries[index];
    }

    /** The reward strip. The carousel is split by depth: far cards are drawn
     *  behind the chest ({@code behind}), near ones in front; other layouts are
     *  drawn only in front, over their plate. The won card swells at the reveal
     *  while the others fade out. */
    private void band(GuiGraphics g, float n, boolean behind) {
        float bs = RollStrip.bandStart(tl.antic());
        float u = n - bs;
        // Nothing is drawn before the strip's start time.
        if (u < 0) return;
        boolean roulette = variant == RollLayout.Variant.CARROUSEL;
        // Only the carousel has a far side; the other layouts draw everything on the front pass.
        if (behind && !roulette) return;
        float o = Math.min(1f, u / 0.4f);
        // The strip opens over 0.4 s.
        float open = 1f - (1f - o) * (1f - o) * (1f - o); // easeOutCubic
        float off = roll.offset(u);
        // strip speed for the motion blur; zero once revealed
        float sp = n < tl.reveal() ? roll.speed(u) : 0f;
        float cx = this.width / 2f;
        float cy = bandY();
        float pop = n < tl.reveal() ? 0 : Math.min(1f, (n - tl.reveal()) / 0.45f);
        float pe = 1f - (1f - pop) * (1f - pop);
        float wall = forced >= 0 ? forced + 3f : Util.getMillis() / 1000f;
        var ps = g.pose();
        ps.pushPose();
        if (!behind) {
            ps.translate(0, 0, 400);
            GrandFx2D.begin(g);
            GrandFx2D.disc(cx, cy, 70 + 60 * open, 1f, st.glow, 0.22f * open * (1f - 0.6f * pe));
            GrandFx2D.end();
            plate(g, cx, cy, open, pe);
        }
        for (RollLayout.Slot s : RollLayout.slots(variant, off, cx, cy, open, this.width, roll.items.size())) {
            // Each card is drawn on exactly one pass, decided by the sign of its depth.
            if (roulette && (s.depth() < 0f != behind)) continue; // painter: behind split
            // Only the slot at index 46 is treated as the won card, and it is flagged 20 ms before
            // the reveal.
            boolean won = s.index() == 46
                    && n >= tl.reveal() - 0.02f;
            // The won card swells to 1.4× while the others shrink to nothing. Cards under 3 %
            // scale are skipped.
            float k = won ? 1f + 0.4f * pe : 1f - pe;
            if (k < 0.03f) continue;
            float y = won ? RollLayout.winY(s.y() - 8 * pe, s.h() * k, this.height, pe) : s.y();
            // the won card loses its shade as it is revealed
            CrateCards.card(g, this.font, entry(s.index()), s.x(), y,
                    s.w() * k, s.h() * k, won ? s.shade() * (1f - pe) : s.shade(), sp, won, wall);
        }
        if (!behind) marker(g, cx, cy, open, pe);
        ps.popPose();
    }

    /** Dark plate with brass edges under the roulette / rouleau strip. */
    private void plate(GuiGraphics g, float cx, float cy, float open, float pe) {
        // Fades in with the strip and out at the reveal. Below alpha 4 it is skipped.
        int a = (int) (200 * open * (1f - pe));
        if (a < 4) return;
        // The alpha is at most 200, so shifting it into the top byte never overflows.
        int brass = a << 24 | 0xC89A3C;
        int dark = (int) (a * 0.9f) << 24 | 0x120D08;
        switch (variant) {
            case ROULETTE -> {
                float half = Math.max(30, this.width * 0.5f * open);
                float h = RollLayout.cardH(variant) / 2f + 6;
                g.fill(Math.round(cx - half), Math.round(cy - h), Math.round(cx + half), Math.round(cy + h), dark);
                g.fill(Math.round(cx - half), Math.round(cy - h), Math.round(cx + half), Math.round(cy - h) + 1, brass);
                g.fill(Math.round(cx - half), Math.round(cy + h) - 1, Math.round(cx + half), Math.round(cy + h), brass);
            }
            case ROULEAU -> {
                float w = RollLayout.cardW(variant) / 2f + 7;
                float h = RollLayout.cardH(variant) * 1.55f;
                g.fill(Math.round(cx - w), Math.round(cy - h), Math.round(cx + w), Math.round(cy + h), dark);
                g.fill(Math.round(cx - w) - 2, Math.round(cy - h), Math.round(cx - w), Math.round(cy + h), brass);
                g.fill(Math.round(cx + w), Math.round(cy - h), Math.round(cx + w) + 2, Math.round(cy + h), brass);
            }
            default -> {}
        }
    }

    /** The center marker of each layout — gold line, frames and arrowheads
     *  built from plain fills. */
    private void marker(GuiGraphics g, float cx, float cy, float open, float pe) {
        // Same fade as the plate, but up to full opacity.
        int a = (int) (255 * open * (1f - pe));
        if (a < 4) return;
        int brass = a << 24 | 0xFFD27A;
        int x = Math.round(cx);
        switch (variant) {
            case ROULETTE -> {
                int h = Math.round(RollLayout.cardH(variant) / 2f + 9);
                int y = Math.round(cy);
                g.fill(x - 1, y - h, x + 1, y + h, brass);
                for (int i = 0; i < 5; i++) {              // arrowheads above and below
                    // Each row narrows by 1 px per side, giving a triangle 10 px wide tapering to
                    // 2 px.
                    g.fill(x - 5 + i, y - h - 5 + i, x + 5 - i, y - h - 4 + i, brass);
                    g.fill(x - 5 + i, y + h + 4 - i, x + 5 - i, y + h + 5 - i, brass);
                }
            }
            case ROULEAU -> {
                int w = Math.round(RollLayout.cardW(variant) / 2f + 4);
                int h = Math.round(RollLayout.cardH(variant) / 2f + 4);
                int y = Math.round(cy);
                Hudish.frame(g, x - w, y - h, x + w, y + h, brass);
                Hudish.frame(g, x - w - 1, y - h - 1, x + w + 1, y + h + 1, brass);
                for (int i = 0; i < 5; i++) {              // side arrowheads
                    g.fill(x - w - 8 + i, y - 4 + i, x - w - 7 + i, y + 5 - i, brass);
                    g.fill(x + w + 7 - i, y - 4 + i, x + w + 8 - i, y + 5 - i, brass);
                }
            }
            case CARROUSEL -> {
                float h = RollLayout.cardH(variant);
                // Tracks the carousel's opening: the arrow drops 30 px × (0.25 → 1) as the strip
                // opens.
                int y = Math.round(cy + 30 * (0.25f + 0.75f * open) - h / 2 - 6);
                for (int i = 0; i < 6; i++) // downward arrowhead
                    g.fill(x - 6 + i, y - 6 + i, x + 6 - i, y - 5 + i, brass);
            }
            default -> {}
        }
    }

    private static final class Hudish {
        /** One-pixel rectangle outline. */
        static void frame(GuiGraphics g, int x1, int y1, int x2, int y2, int c) {
            // Top, bottom, left and right edges, each 1 px thick, all inside the given bounds.
            g.fill(x1, y1, x2, y1 + 1, c);
            g.fill(x1, y2 - 1, x2, y2, c);
            g.fill(x1, y1, x1 + 1, y2, c);
            g.fill(x2 - 1, y1, x2, y2, c);
        }
    }

    private void texts(GuiGraphics g, float cx, float n) {
        // title tinted by the style level
        String title = this.title != null ? this.title.toUpperCase()
                : st.isCreate() && st.kind == GrandStyle.Kind.VOTE
                ? "CAISSE DE VOTE"
                : ("Caisse " + st.kind.label + " - " + st.category.label).toUpperCase();
        int[] ac = {0xFFD8C0A0, 0xFFC8CCD8, 0xFFFFD27A, 0xFFB8F4FF, 0xFFE0B8FF};
        // st.level() must be 0 to 4 to index this palette.
        int tc = ac[st.level()];
        g.drawString(font, title, Math.round(cx - font.width(title) / 2f), 8, tc, true);

        // rarity name pops at the reveal
        if (roll != null ? n >= tl.reveal() : n > tl.reveal() - 0.1f) {
            float p = Math.min(1f, (n - tl.reveal() + 0.1f) / 0.35f);
            // The scale peaks at 1.35× when p = 0.5 and settles back to 1× at p = 1.
            float pop = 1f + 0.35f * (float) Math.sin(Math.PI * p);
            String rn = ArmorSkins.Rarity.values()[rarity].displayName().toUpperCase();
            float sc = (rarity >= 3 ? 2.6f : 2.0f) * pop;
            var ps = g.pose();
            ps.pushPose();
            ps.translate(cx, this.height * 0.15f, 500);
            ps.scale(sc, sc, 1f);
            g.drawString(font, rn, -font.width(rn) / 2, -4, 0xFF000000 | rarityColor(), true);
            ps.popPose();
            int a = (int) (255 * p);
            // Nearly transparent frames skip drawing the item name.
            if (a > 8) {
                ps.pushPose();
                ps.translate(0, 0, 500);
                g.drawString(font, itemName, Math.round(cx - font.width(itemName) / 2f),
                        Math.round(this.height * 0.15f + 16), a << 24 | 0xFFFFFF, true);
                ps.popPose();
            }
        }

        String hint = roll != null
                ? (n < tl.reveal() ? "[Clic] ou [Espace] : passer" : "[Clic] : continuer")
                : (n < tl.end() ? "[Clic] ou [Espace] : passer" : "[Clic] : fermer");
        g.drawString(font, hint, Math.round(cx - font.width(hint) / 2f), this.height - 14, 0xFF8A8070, false);
    }

    // -- scripted sounds ----------------------------------------------------

    private void cues(float n) {
        // The fixed clock also never sets cue flags, so sounds play normally once it is released.
        if (forced >= 0) return; // silent on the fixed clock
        if (st.isCreate()) {
            // The create track is built once and then played in time order through the played
            // index.
            if (track == null) track = roll != null
                    ? VoteSounds.rollCues(st, m, won, tl, roll)
                    : VoteSounds.cues(st, m, won);
            while (played < track.size() && track.get(played).t() <= n) {
                var cue = track.get(played++);
                playId(cue.id(), cue.pitch(), cue.volume());
            }
            return;
        }
        var d = st.category;
        var ic = m.lidKind == GrandModel.Lid.DOME;
        // Bits 0 to 5 of cues each fire once per screen. A skip can make several due in the same
        // frame.
        if (cue(0, n >= tl.antic() * 0.3f)) {
            play(ic ? SoundEvents.CHAIN_HIT
                    : d == GrandStyle.Category.BOIS ? SoundEvents.WOODEN_TRAPDOOR_CLOSE
                    : SoundEvents.IRON_TRAPDOOR_CLOSE, 1.6f, 0.5f);
        }
        if (cue(1, n >= tl.antic() * 0.62f)) {
            play(ic ? SoundEvents.CHAIN_BREAK
                    : d == GrandStyle.Category.BOIS ? SoundEvents.WOODEN_TRAPDOOR_OPEN
                    : SoundEvents.IRON_TRAPDOOR_OPEN, 1.8f, 0.5f);
        }
        if (st.prestige() && cue(2, n >= 0.1f)) {
            play(SoundEvents.BEACON_POWER_SELECT, 0.7f, 0.6f);
        }
        if (cue(3, n >= tl.antic())) {
            play(SoundEvents.CHEST_OPEN, 0.8f, 0.9f);
            if (st.level() >= 1) {
                play(SoundEvents.GENERIC_EXPLODE.value(), 1.7f, 0.10f + 0.06f * st.level());
            }
            switch (d) {
                case BOIS -> play(SoundEvents.WOOD_BREAK, 1.1f, 0.8f);
                case FER -> play(SoundEvents.ANVIL_LAND, 1.6f, 0.35f);
                case OR -> play(SoundEvents.ARMOR_EQUIP_GOLD.value(), 1.3f, 0.9f);
                case DIAMANT -> {
                    play(SoundEvents.GLASS_BREAK, 1.2f, 0.7f);
                    play(SoundEvents.AMETHYST_CLUSTER_BREAK, 1.0f, 0.8f);
                }
                case PRESTIGE -> {
                    play(SoundEvents.BEACON_ACTIVATE, 1.4f, 0.8f);
                    if (st.shape == GrandStyle.Shape.ARCANE) {
                        play(SoundEvents.ENCHANTMENT_TABLE_USE, 0.8f, 0.9f);
                    }
                }
                default -> {}
            }
        }
        // Extra layers are added per rarity step: 2 adds the level-up, 3 the totem, 4 the
        // challenge toast.
        if (cue(4, n >= tl.reveal())) {
            play(SoundEvents.AMETHYST_BLOCK_CHIME, 0.9f + 0.1f * rarity, 0.9f);
            if (rarity >= 2) play(SoundEvents.PLAYER_LEVELUP, 1.0f + 0.1f * rarity, 0.6f);
            if (rarity >= 3) play(SoundEvents.TOTEM_USE, 1.2f, 0.35f);
            if (rarity >= 4) play(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 0.7f);
        }
        if (rarity >= 3 && cue(5, n >= tl.burst() + 0.15f)) {
            play(SoundEvents.LIGHTNING_BOLT_THUNDER, 1.6f, 0.25f);
        }
    }

    /** Returns true once, the first time cue {@code i} becomes due. */
    private boolean cue(int i, boolean now) {
        // i stays within 0 to 5 here, well inside the int's bits.
        if (now && (cues & (1 << i)) == 0) {
            cues |= 1 << i;
            return true;
        }
        return false;
    }

    /** Plays a vanilla sound by id; unknown ids stay silent. */
    static void playId(String id, float pitch, float vol) {
        var se = BuiltInRegistries.SOUND_EVENT.get(
                ResourceLocation.withDefaultNamespace(id));
        if (se != null) play(se, pitch, vol);
    }

    private static void play(SoundEvent e, float pitch, float vol) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(e, pitch, vol));
    }

    /**
     * Blends the RGB channels only and drops any alpha; callers add it back. mix(0x000000,
     * 0xFFFFFF, 0.5f) gives 0x7F7F7F because the cast truncates 127.5.
     */
    static int mix(int a, int b, float t) {
        int r = (int) Mth.lerp(t, a >> 16 & 0xFF, b >> 16 & 0xFF);
        int gg = (int) Mth.lerp(t, a >> 8 & 0xFF, b >> 8 & 0xFF);
        int bb = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
        return r << 16 | gg << 8 | bb;
    }

    /** Custom title; null uses the style's label. */
    private String title;
}
