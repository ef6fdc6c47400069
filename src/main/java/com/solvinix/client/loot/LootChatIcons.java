package com.solvinix.client.loot;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.solvinix.client.armorskin.ArmorSkinTextures;
import com.solvinix.client.armorskin.WeaponSkinRender;
import com.solvinix.client.bomb.BombPreview;
import com.solvinix.client.chat.ChatHeads;
import com.solvinix.client.chat.ChatStyle;
import com.solvinix.client.companion.CompanionPreview;
import com.solvinix.client.companion.CompanionTextures;
import com.solvinix.client.companion.crate.CratePreview;
import com.solvinix.client.companion.species.Species;
import com.solvinix.data.ArmorSkins;
import com.solvinix.social.BombLine;
import com.solvinix.social.LootLine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Icones animees des lignes de chat de loot et de bombe (cf {@link LootLine},
 * {@link BombLine}) : l'objet, le compagnon, le coffre ou la bombe dessines
 * a la place des glyphes d'icone de la ligne.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class LootChatIcons {

    /**
     * Nombre maximal d'icones animees par frame ; au-dela, les icones
     * retombent sur un glyphe de secours.
     */
    public static final int MAX_LIVE = 12;

    private LootChatIcons() {}

    private static final ResourceLocation CHESTPLATE =
            ResourceLocation.withDefaultNamespace("textures/item/diamond_chestplate.png");
    private static final ResourceLocation SWORD =
            ResourceLocation.withDefaultNamespace("textures/item/diamond_sword.png");

    /**
     * Une icone de la ligne : sa position, le drop, s'il s'agit d'un coffre,
     * et la puissance de bombe (-1 = pas une bombe).
     */
    private record Slot(int x, LootLine.Drop drop, boolean crate, int bomb) {}

    private static final Slot[] NONE = new Slot[0];
    /** Cache LRU des lignes portant des icones. */
    private static final int MAX_LOOT_LINES = 64;
    /**
     * Access-ordered map: every get() moves the line to the tail, and removeEldestEntry drops the
     * least recently drawn line once more than 64 are held. These keys are strong references.
     */
    private static final Map<FormattedCharSequence, Slot[]> LOOT_LINES =
            new LinkedHashMap<>(32, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<FormattedCharSequence, Slot[]> eldest) {
                    return size() > MAX_LOOT_LINES;
                }
            };
    // Lignes deja jugees sans icone : le balayage n'y revient pas. Cles
    // faibles, liberees avec la ligne.
    private static final Map<FormattedCharSequence, Boolean> PLAIN_LINES = new WeakHashMap<>();

    /** Icones animees posees depuis le dernier {@link #beginFrame}. */
    private static int live;

    /** Remet a zero le compteur d'icones animees de la frame. */
    public static void beginFrame() {
        // This must run once per frame before any draw(), or live stays at MAX_LIVE and every icon
        // falls back to its glyph.
        live = 0;
    }

    /** Vide les caches de lignes et le compteur. */
    public static void clear() {
        LOOT_LINES.clear();
        PLAIN_LINES.clear();
        live = 0;
    }

    /** A la deconnexion, vide aussi les caches du chat et des tetes. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
        ChatStyle.clearCache();
        ChatHeads.clearSkins();
    }

    /** Les icones d'une ligne, decodees une fois puis mises en cache. */
    private static Slot[] slots(Font font, FormattedCharSequence seq) {
        Slot[] s = LOOT_LINES.get(seq);
        if (s != null) return s;
        if (PLAIN_LINES.containsKey(seq)) return NONE;
        s = scan(font, seq);
        if (s.length == 0) {
            PLAIN_LINES.put(seq, Boolean.TRUE);
        } else {
            LOOT_LINES.put(seq, s);
        }
        return s;
    }

    /** Repere les glyphes d'icone (bombes et loots) en un seul parcours. */
    private static Slot[] scan(Font font, FormattedCharSequence seq) {
        List<Slot> out = new ArrayList<>(2);
        // This is a one-element array so the lambda can advance the pen position.
        float[] penX = {0f};
        seq.accept((index, style, cp) -> {
            // Glyphes d'icone dans la police d'icones ; 0xE201 marque un coffre.
            if ((cp == 0xE200 || cp == 0xE201) && LootLine.ICON_FONT.equals(style.getFont())) {
                // Bombe : portee par le style (BombLine.fromStyle).
                int bomb = BombLine.fromStyle(style);
                // A bomb takes the slot and loot is not decoded. An unknown crate id on 0xE201
                // yields no slot, while 0xE200 accepts any decoded loot.
                if (bomb >= 0) out.add(new Slot(Math.round(penX[0]), null, false, bomb));
                // Loot : un coffre inconnu est ignore.
                LootLine.Loot loot = bomb >= 0 ? null : LootLine.fromStyle(style);
                boolean crate = cp == 0xE201;
                if (loot != null && (!crate
                        || ArmorSkins.Crate.byId(loot.first().crateId()) != null)) {
                    out.add(new Slot(Math.round(penX[0]), loot.first(), crate, -1));
                }
            }
            // The pen advances for every codepoint, icon or not, so a slot's x is the rendered
            // width of everything before it on the line.
            penX[0] += font.getSplitter().stringWidth(FormattedCharSequence.codepoint(cp, style));
            return true;
        });
        // An empty scan returns the shared NONE, which slots() records as a plain line.
        return out.isEmpty() ? NONE : out.toArray(NONE);
    }

    /**
     * Dessine les icones d'une ligne deja rendue en {@code x}/{@code y},
     * avec l'alpha de sa couleur.
     */
    public static void draw(GuiGraphics g, Font font, FormattedCharSequence text, int x, int y, int color) {
        Slot[] slots = slots(font, text);
        if (slots.length == 0) return;

        // Alpha comes from the top byte of the colour, so 0x80xxxxxx gives about 0.5.
        float a = (color >>> 24 & 0xff) / 255f;
        if (a <= 0.02f) return; // Fondu fini de la ligne.

        // Le carre suit l'interligne supplementaire du chat.
        int extra = ChatStyle.extraLineHeight();
        // The square follows the extra chat spacing: with extra = 2 it is 11 px, starting 3 px
        // above y.
        int size = 9 + extra;
        int top = y - 1 - extra;
        for (Slot slot : slots) {
            if (slot.bomb >= 0) {
                bomb(g, slot.bomb, x + slot.x, top, size, a,
                        (slot.x & 0xff) / 256f);
                continue;
            }
            ArmorSkins.Skin entry = slot.drop.entry();
            if (entry == null) continue;
            // Phase deterministe par icone : deux icones d'une meme ligne ne
            // s'animent pas en phase, sans aleatoire.
            int ix = x + slot.x;
            // Precedence makes this (hash * 31 + x) & 0x3ff, so the phase is always in [0, 1) even
            // for a negative hash.
            float ph = (slot.drop.id().hashCode() * 31 + slot.x & 0x3ff) / 1024f;

            if (slot.crate) {
                crate(g, font, slot.drop, ix, top, size - 1, a, ph);
                continue;
            }

            // Halo de rarete sous l'icone.
            flair(g, ix, top, size, entry.rarity(), a, ph);

            String id = LootView.modelId(slot.drop);
            switch (LootView.view(slot.drop)) {
                case COMPANION -> companion(g, font, slot.drop, id, ix, top, size, a, ph);
                case WEAPON -> item(g, id, SWORD, ix, top, size, a);
                // Alterne plastron et epee en fondu sur un cycle de 4 s.
                case SKIN -> {
                    long now = Util.getMillis();
                    // Each 4 s cycle shows the chestplate for 0 to 0.45, fades to the sword over
                    // 0.45 to 0.5, holds the sword until 0.95, then fades back. ph shifts the
                    // cycle by up to 4 s.
                    float cycle = (now + (long) (ph * 4000)) % 4000 / 4000f;
                    float swing = cycle < 0.95f
                            ? Mth.clamp((cycle - 0.45f) / 0.05f, 0f, 1f)
                            : 1f - Mth.clamp((cycle - 0.95f) / 0.05f, 0f, 1f);
                    if (swing < 0.99f) item(g, id, CHESTPLATE, ix, top, size, a * (1f - swing));
                    if (swing > 0.01f) item(g, id, SWORD, ix, top, size, a * swing);
                }
                case ARMOR -> item(g, id, CHESTPLATE, ix, top, size, a);
                default -> glyph(g, font, slot.drop, ix, top, size, a);
            }
        }
    }

    /**
     * L'item a l'echelle de sa case, avec la texture du skin si elle existe,
     * sinon la texture vanilla.
     */
    private static void item(GuiGraphics g, String id, ResourceLocation vanilla, int x, int y, int size, float a) {
        if (a <= 0.01f) return;
        ResourceLocation texture = WeaponSkinRender.iconTexture(id, vanilla);
        g.setColor(1, 1, 1, a);
        RenderSystem.enableBlend();
        g.blit(texture != null ? texture : vanilla, x, y, size, size, 0, 0, 16, 16, 16, 16);

        // Texture de lueur du skin, en additif pulse.
        ResourceLocation glow = texture != null ? ArmorSkinTextures.glowFor(texture) : null;
        if (glow != null) {
            // The glow pulses between 0.3 and 1.0 of a, with a period of about 2.6 s.
            float l = 0.65f + 0.35f * (float) Math.sin(Util.getMillis() / 420.0);
            g.setColor(1, 1, 1, a * l);
            RenderSystem.enableBlend();
            // Additive blending makes the glow only brighten what lies under it.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE);
            g.blit(glow, x, y, size, size, 0, 0, 16, 16, 16, 16);
            // The default blend is restored before the plain blend below. The colour reset that
            // follows keeps later draws untinted.
            RenderSystem.defaultBlendFunc();
        }

        g.setColor(1, 1, 1, 1);
        RenderSystem.disableBlend();
    }

    /** Le coffre en rotation oscillante ; glyphe de secours au-dela de MAX_LIVE. */
    private static void crate(GuiGraphics g, Font font, LootLine.Drop d,
                              int x, int y, int size, float a, float ph) {
        // Below 0.15 alpha nothing is drawn and no live slot is consumed.
        if (a < 0.15f) return;
        if (live >= MAX_LIVE) {
            // The alpha is kept at 4 or more because drawString treats an alpha byte below 4 as
            // fully opaque.
            int wa = Math.max(4, (int) (a * 255));
            g.drawString(font, "\u25A3",
                    x + (size - font.width("\u25A3")) / 2, y + size - 8,
                    wa << 24 | 0xE8D7A8, false);
            return;
        }
        live++;
        float time = Util.getMillis() / 1000f + ph * 5f;
        // The scale shrinks while fading: at a = 0.5 it is (size - 1) * 0.7, with a floor of 3.
        int scale = Math.max(3, Math.round((size - 1) * Math.min(1f, a * 1.4f)));
        CratePreview.render(g, x + size / 2, y + size, scale,
                200f + (float) Math.sin(time * 0.8f) * 12f, d.crateId(), time, false);
    }

    /**
     * Le compagnon anime ; glyphe de secours tant que sa texture n'est pas
     * prete ou au-dela de MAX_LIVE.
     */
    private static void companion(GuiGraphics g, Font font, LootLine.Drop d, String id,
                                  int x, int y, int size, float a, float ph) {
        // Past the limit the texture is not even looked up, so the glyph is drawn instead.
        CompanionTextures.Baked baked = live < MAX_LIVE ? CompanionTextures.get(id) : null;
        Species species = baked != null ? baked.species : null;
        if (species == null) {
            glyph(g, font, d, x, y, size, a);
            return;
        }
        live++;
        // Echelle rapportee a la hauteur de l'espece, bornee a la case pour
        // les modeles larges.
        float h = Math.max(4f, species.height());
        float ms = size + 1f;
        // This is the model width in pixels at scale ms. Past size + 2 the scale shrinks
        // proportionally: size 9, height 4, radius 3 gives extent 15 > 11, so ms = 10 * 11 / 15 ≈
        // 7.3.
        float extent = 2f * species.radius() * ms / h;
        if (extent > size + 2f) ms *= (size + 2f) / extent;
        float time = Util.getMillis() / 1000f + ph * 7f;
        float bob = (float) Math.sin(time * 2.4f) * 0.45f;
        float yaw = 205f + (float) Math.sin(time * 0.55f) * 9f;

        g.pose().pushPose();
        g.pose().translate(0f, bob - 0.4f, 0f);
        CompanionPreview.render(g, x + size / 2, y + size - 1, Math.max(4, Math.round(ms)),
                yaw, id, time, 0, a);
        g.pose().popPose();
    }

    private static void bomb(GuiGraphics g, int level, int x, int y, int size, float a, float ph) {
        if (a < 0.15f) return;
        if (live >= MAX_LIVE) {
            int wa = Math.max(4, (int) (a * 255));
            g.drawString(Minecraft.getInstance().font, "\u2739", x + 1, y + size - 8,
                    wa << 24 | BombLine.COLORS[level], false);
            return;
        }
        live++;
        float time = Util.getMillis() / 1000f + ph * 5f;
        float bs = Math.max(3f, (size + 1) * Math.min(1f, a * 1.4f));
        BombPreview.gui(g, x + size / 2f, y + size, bs,
                20f + (float) Math.sin(time * 0.8f) * 15f, level, time, 0f);
    }

    private static void glyph(GuiGraphics g, Font font, LootLine.Drop d, int x, int y, int size, float a) {
        String glyph = LootView.glyph(d);
        int wa = Math.max(4, (int) (a * 255));
        g.drawString(font, glyph, x + (size - font.width(glyph)) / 2 + 1, y + size - 9,
                wa << 24 | (d.rarity().color() & 0xffffff), false);
    }

    /**
     * Le halo de rareté d'une icone, pour legendaire et au-dessus : un voile
     * pulse sous l'icone et un liseré anime sur son perimetre.
     */
    private static void flair(GuiGraphics g, int x, int y, int size, ArmorSkins.Rarity r, float a, float ph) {
        if (r.ordinal() < ArmorSkins.Rarity.LEGENDAIRE.ordinal()) return;
        boolean shift = r == ArmorSkins.Rarity.MYTHIQUE;
        long now = Util.getMillis();
        // The pulse ranges from 0.6 to 1.0. ph * 6.28 offsets it by up to one full period.
        float pulse = 0.8f + 0.2f * (float) Math.sin(now / 380.0 + ph * 6.28);

        int x2 = x + size, y2 = y + size;
        // Fills issued inside the lambda are flushed together when it returns.
        g.drawManaged(() -> ringParts(g, x, y, x2, y2, size, r, shift, a, pulse, now, ph));
    }

    /** Le voile puis les pixels du perimetre, dans le sens horaire. */
    private static void ringParts(GuiGraphics g, int x, int y, int x2, int y2, int size,
                                  ArmorSkins.Rarity r, boolean shift, float a, float pulse, long now, float ph) {
        // The veil alpha is at most 36 of 255.
        g.fill(x + 1, y + 1, x2 - 1, y2 - 1,
                withAlpha(a * 36f * pulse, LootView.rarityColor(r)));

        // These are perimeter pixels without the corners, since each loop stops one short. For
        // size 11, n = 36, so frac runs once around the ring.
        int n = 4 * (size - 2), i = 0;
        for (int px = x + 1; px < x2 - 1; px++) ring(g, px, y, i++, n, r, shift, a, pulse, now, ph);
        for (int py = y + 1; py < y2 - 1; py++) ring(g, x2 - 1, py, i++, n, r, shift, a, pulse, now, ph);
        for (int px = x2 - 2; px > x; px--) ring(g, px, y2 - 1, i++, n, r, shift, a, pulse, now, ph);
        for (int py = y2 - 2; py > y; py--) ring(g, x, py, i++, n, r, shift, a, pulse, now, ph);
    }

    /** Un pixel du perimetre : teinte cyclique en mythique, sinon accent de
     *  rarete avec un reflet qui defile. */
    private static void ring(GuiGraphics g, int px, int py, int i, int n, ArmorSkins.Rarity r,
                             boolean shift, float a, float pulse, long now, float ph) {
        float frac = (float) i / (float) n;
        int rgb;
        float alpha;
        if (shift) {
            // The hue completes a full turn every 1.8 s.
            rgb = Mth.hsvToRgb((frac + now / 1800f + ph) % 1f, 0.6f, 1f);
            alpha = 0.62f;
        } else {
            rgb = LootView.accent(r, frac * 0.5f + ph) & 0xffffff;
            // After wrapping, distance is in [0, 1). hot peaks at 0.5 and is nonzero within ±1/6,
            // giving a highlight that circles once every 2.6 s.
            float distance = (frac - now / 2600f - ph) % 1f;
            if (distance < 0) distance += 1f;
            float hot = Math.max(0f, 1f - Math.abs(distance - 0.5f) * 6f);
            alpha = 0.45f + 0.35f * hot;
        }
        g.fill(px, py, px + 1, py + 1, withAlpha(255f * alpha * a * pulse, rgb));
    }

    private static int withAlpha(float alpha, int rgb) {
        // Alpha is clamped to 0..255 before shifting, so it never spills into the RGB bits.
        return Math.max(0, Math.min(255, (int) alpha)) << 24 | rgb & 0xffffff;
    }

}
