package com.solvinix.client.npc;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.solvinix.client.fx.FxRenderTypes;
import com.solvinix.client.town.NpcFigures;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Le rendu des PNJ distributeurs : une plaque au-dessus de la tete (le nom,
 * et de pres la ligne de conversation), une bulle de dialogue quand le PNJ
 * vient de parler, un cadeau flottant quand un don est pret, et au don l'objet
 * qui apparait dans la main du PNJ puis file vers le joueur.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class NpcRenderer {

   /** Rayon d'affichage de la plaque. */
   static final double NAME_D = 48;
   /** En deca : le texte de conversation s'affiche en plus du nom. */
   static final double NEAR_D = 16;
   /** La bulle s'efface un peu avant le nom. */
   static final double BUBBLE_D = 24;

   /**
    * Holds only static event handling and helpers.
    */
   private NpcRenderer() {
   }

   // --- Le style « atlas » (un PNG 128x64) ---------------------------------
   private static final ResourceLocation ATLAS =
         ResourceLocation.fromNamespaceAndPath("ranks", "textures/misc/nameplate.png");
   /**
    * These convert atlas pixel coordinates to UV for the 128x64 texture.
    */
   private static final float TXU = 1f / 128;
   private static final float TXV = 1f / 64;
   /** Sous-rects de l'atlas : {u, v, largeur, hauteur} en pixels. */
   private static final int[] S_RIVET = {8, 0, 2, 2};

   /** Fond ardoise de la plaque. */
   private static final int[] S_SLATE = {0, 32, 64, 24};

   // Profondeurs des couches de la plaque, de la plus lointaine a la plus proche.
   private static final float Z_OUTER   = -4.0f; // halo sombre de profondeur
   private static final float Z_BORDER  = -3.6f; // cadre colore
   private static final float Z_SLATE   = -3.2f; // fond ardoise (atlas)
   private static final float Z_SHADE   = -2.8f; // ombre interne
   private static final float Z_RIVET   = -1.6f; // rivets (atlas)
   private static final float Z_TEXT    = 0f;    // le nom, l'offre, la bulle

   /** Couleur du cadre selon l'aspect du PNJ. */
   private static final int[] BORDERS = {0x3FB86A, 0xC9A227, 0x4A7FD0, 0xC0603A};

   // --- La main du PNJ (le bras n'anime pas) -------------------------------
   private static final float HAND_R = -0.33f; // lateral
   /**
    * All are in blocks, relative to the NPC's feet and facing. A negative lateral value puts the
    * hand on the right side.
    */
   private static final float HAND_U = 1.16f;  // hauteur
   private static final float HAND_F = 0.62f;  // decale vers l'avant
   /** Tampon de position reutilise : x, y, z, lacet. */
   private static final double[] POS = new double[4];

   /**
    * POS is overwritten by every NpcFigures.pos call, so each NPC's values must be read before the
    * next call. Callers that keep the position use their own array, as hand() does.
    */
   @SubscribeEvent
   public static void onRender(RenderLevelStageEvent event) {
      // The handler draws only in this stage, so everything is drawn once per frame, after
      // entities.
      if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
         return;
      }
      Minecraft mc = Minecraft.getInstance();
      if (mc.level == null || mc.player == null || mc.options.hideGui) {
         return;
      }
      Vec3 cam = event.getCamera().getPosition();
      float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
      // Time is in seconds: game ticks plus the partial tick, divided by 20.
      double time = (mc.level.getGameTime() + partial) / 20.0;
      PoseStack pose = event.getPoseStack();
      MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
      boolean any = false;
      pose.pushPose();
      // After this shift, world coordinates can be passed to translate directly.
      pose.translate(-cam.x, -cam.y, -cam.z);
      // The finally block keeps the pushPose above balanced even if a draw throws.
      try {
         // Les cadeaux : des cubes opaques, dessines en un seul lot avant les
         // plaques.
         com.mojang.blaze3d.vertex.VertexConsumer vc = null;
         for (NpcClient.Npc npc : NpcClient.npcs()) {
            // Long.MIN_VALUE in giveAt means no give animation is running. The floating gift hides
            // during the gesture and beyond 16 blocks.
            if (npc.awake && npc.gift() && npc.giveAt == Long.MIN_VALUE
                  && NpcFigures.pos(npc.host, partial, POS)
                  && cam.distanceToSqr(POS[0], POS[1], POS[2]) <= 16 * 16) {
               // The buffer is fetched lazily, so the batch is flushed only when a gift was drawn.
               if (vc == null) {
                  vc = buffers.getBuffer(FxRenderTypes.OPAQUE_COLOR);
               }
               pose.pushPose();
               // Le cadeau flotte au-dessus de la tete et tourne lentement : on
               // lit d'un coup « ici, on donne », sans quitter le PNJ des yeux.
               pose.translate(POS[0], POS[1] + 2.64 + 0.05 * Math.sin(time * 2.4 + (npc.host & 7)),
                     POS[2]);
               // The gift turns at 45 degrees per second, offset per NPC.
               pose.mulPose(Axis.YP.rotationDegrees((float) (time * 45 + (npc.host & 0xFF))));
               giftBox(vc, pose.last().pose());
               pose.popPose();
            }
         }
         if (vc != null) {
            // Opaque gifts are flushed before any plate quads are queued.
            buffers.endBatch(FxRenderTypes.OPAQUE_COLOR);
         }
         for (NpcClient.Npc npc : NpcClient.npcs()) {
            if (!npc.awake || !NpcFigures.pos(npc.host, partial, POS)) {
               continue;
            }
            double distSq = cam.distanceToSqr(POS[0], POS[1], POS[2]);
            if (distSq > NAME_D * NAME_D) {
               continue;
            }
            any = true;
            boolean near = distSq <= NEAR_D * NEAR_D;
            pose.pushPose();
            // Au-dessus de la tete.
            pose.translate(POS[0], POS[1] + 2.22, POS[2]);
            // Toujours face au joueur (billboard) : on lit le nom de tous les
            // angles.
            pose.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
            // 0.025 makes one text pixel 1/40 of a block. The negative Y makes text y run downward
            // as on screen.
            pose.scale(0.025f, -0.025f, 0.025f);
            Matrix4f matrix = pose.last().pose();
            // La ligne de conversation n'est affichee que de pres.
            String sub = near ? npc.line() : null;
            // Out-of-range looks fall back to the nearest border colour.
            int border = BORDERS[Math.max(0, Math.min(3, npc.v.look()))];
            plate(mc.font, matrix, buffers, npc.v.name(), sub, npc.gift(), border);
            if (npc.bubble != null && distSq <= BUBBLE_D * BUBBLE_D) {
               // The bubble bottom sits 1 unit above the plate top (-9 or -13), so the two never
               // overlap.
               bubble(mc.font, matrix, buffers, npc.bubble, sub == null ? -10f : -14f);
            }
            pose.popPose();
         }
         // Le geste du don : l'objet apparait dans la main du PNJ, puis vole
         // jusqu'au joueur.
         for (NpcClient.Npc npc : NpcClient.npcs()) {
            if (npc.giveAt != Long.MIN_VALUE && !npc.giveItem.isEmpty()) {
               held(mc, npc, pose, buffers, partial, time);
            }
         }
         if (any) {
            // A single flush covers plates and bubbles. Bubbles are drawn only after a plate for
            // the same NPC, so any already covers them.
            buffers.endBatch(net.minecraft.client.renderer.RenderType.text(ATLAS));
         }
      } finally {
         pose.popPose();
      }
   }

   /** Position de la main du PNJ, ou null si elle n'est pas disponible. */
   static Vec3 hand(NpcClient.Npc npc, float partial) {
      double[] pos = new double[4];
      if (!npc.awake || !NpcFigures.pos(npc.host, partial, pos)) {
         return null;
      }
      // Forward is (-sin yaw, cos yaw) and right is (-fz, fx). At yaw 0 the hand sits at x - 0.33,
      // y + 1.16, z + 0.62.
      double yaw = Math.toRadians(pos[3]);
      double fx = -Math.sin(yaw), fz = Math.cos(yaw); // devant
      double rx = -fz, rz = fx;                        // droite
      return new Vec3(pos[0] + fx * HAND_F - rx * HAND_R,
            pos[1] + HAND_U, pos[2] + fz * HAND_F - rz * HAND_R);
   }

   private static void held(net.minecraft.client.Minecraft mc, NpcClient.Npc npc,
         PoseStack pose, MultiBufferSource buffers, float partial, double time) {
      // This timeline is in ticks since giveAt. Nothing shows before 8, the item grows from 8 to
      // 12, stays in the hand until 30, flies from 30 to 44, and is gone from 44.
      double elapsed = NpcClient.ticks() - npc.giveAt + partial;
      if (elapsed < 8 || elapsed >= 44) {
         return;
      }
      Vec3 handPos = hand(npc, partial);
      if (handPos == null) {
         return;
      }
      // L'objet ne vole pas en ligne droite : parabole douce, acceleree puis
      // freinee.
      double f = Math.max(0, Math.min(1, (elapsed - 30) / 14.0));
      if (f > 0) {
         Player target = npc.giveTo == null ? null : mc.level.getPlayerByUUID(npc.giveTo);
         if (target == null) {
            // If the recipient is not in the level, the item vanishes for the whole flight.
            return; // destinataire introuvable
         }
         // Cible : la poitrine du joueur, ou juste devant les yeux a la premiere
         // personne.
         Vec3 dst = target.getPosition(partial).add(0, target.getBbHeight() * 0.62, 0);
         if (target == mc.player && mc.options.getCameraType().isFirstPerson()) {
            dst = mc.player.getEyePosition(partial)
                  .add(mc.player.getViewVector(partial).scale(0.6))
                  .add(0, -0.35, 0);
         }
         // Smoothstep: 0 at f = 0, 0.5 at f = 0.5, 1 at f = 1.
         double smooth = f * f * (3 - 2 * f); // ease in-out
         handPos = new Vec3(handPos.x + (dst.x - handPos.x) * smooth,
               handPos.y + (dst.y - handPos.y) * smooth + Math.sin(smooth * Math.PI) * 0.35,
               handPos.z + (dst.z - handPos.z) * smooth);
      }
      float grow = (float) Math.min(1, (elapsed - 8) / 4);
      // The full size is 0.5, halving to 0.25 on arrival.
      float size = 0.5f * grow * (float) (1 - 0.5 * f);
      pose.pushPose();
      pose.translate(handPos.x, handPos.y, handPos.z);
      // The item turns at 25 degrees per second while held and 200 while flying.
      pose.mulPose(Axis.YP.rotationDegrees((float) (time * (f > 0 ? 200 : 25))));
      pose.scale(size, size, size);
      mc.getItemRenderer().renderStatic(npc.giveItem, ItemDisplayContext.FIXED,
            LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, pose, buffers, mc.level, 0);
      pose.popPose();
   }

   /**
    * Le cadeau flottant : une boite, son couvercle en debord, des rubans et
    * un noeud.
    */
   private static void giftBox(com.mojang.blaze3d.vertex.VertexConsumer vc,
         org.joml.Matrix4f m) {
      int red = 0xC8343A;
      int lid = 0xA82A30;
      int gold = 0xF2C14E;
      int goldD = 0xD9A53A;
      // boite (espace local, centree sur l'origine)
      box(vc, m, -0.14f, 0.00f, -0.14f, 0.14f, 0.19f, 0.14f, red);
      // couvercle en debord
      box(vc, m, -0.16f, 0.19f, -0.16f, 0.16f, 0.25f, 0.16f, lid);
      // rubans en croix sur la boite puis sur le couvercle
      box(vc, m, -0.032f, 0.005f, -0.15f, 0.032f, 0.19f, 0.15f, gold);
      box(vc, m, -0.15f, 0.005f, -0.032f, 0.15f, 0.19f, 0.032f, gold);
      box(vc, m, -0.032f, 0.19f, -0.17f, 0.032f, 0.26f, 0.17f, gold);
      box(vc, m, -0.17f, 0.19f, -0.032f, 0.17f, 0.26f, 0.032f, goldD);
      // le nœud : deux boucles posees au-dessus, un noeud central
      box(vc, m, -0.11f, 0.26f, -0.03f, -0.025f, 0.33f, 0.03f, gold);
      box(vc, m, 0.025f, 0.26f, -0.03f, 0.11f, 0.33f, 0.03f, gold);
      box(vc, m, -0.025f, 0.26f, -0.035f, 0.025f, 0.30f, 0.035f, goldD);
   }

   /**
    * Un pave plat, six faces a teinte propre (dessus 100%, cotes 82% ou 64%,
    * dessous 64%) : sans ombrage le coffret se lirait a plat.
    */
   private static void box(com.mojang.blaze3d.vertex.VertexConsumer vc, org.joml.Matrix4f m,
         float x1, float y1, float z1, float x2, float y2, float z2, int rgb) {
      int top = 0xFF000000 | rgb;
      int side = 0xFF000000 | shade(rgb, 82);
      int low = 0xFF000000 | shade(rgb, 64);
      // dessus
      face(vc, m, x1, y2, z1, x1, y2, z2, x2, y2, z2, x2, y2, z1, top);
      // dessous
      face(vc, m, x1, y1, z1, x2, y1, z1, x2, y1, z2, x1, y1, z2, low);
      // 4 cotes
      face(vc, m, x1, y1, z1, x1, y2, z1, x2, y2, z1, x2, y1, z1, side);
      face(vc, m, x2, y1, z2, x2, y2, z2, x1, y2, z2, x1, y1, z2, side);
      face(vc, m, x1, y1, z2, x1, y2, z2, x1, y2, z1, x1, y1, z1, low);
      face(vc, m, x2, y1, z1, x2, y2, z1, x2, y2, z2, x2, y1, z2, low);
   }

   /**
    * Each channel is scaled separately and alpha is dropped, so callers OR it back in. For
    * example, 0xC8343A at 82 gives 0xA42A2F.
    */
   private static int shade(int rgb, int pct) {
      return (((rgb >> 16) & 0xFF) * pct / 100) << 16
            | (((rgb >> 8) & 0xFF) * pct / 100) << 8
            | (rgb & 0xFF) * pct / 100;
   }

   private static void face(com.mojang.blaze3d.vertex.VertexConsumer vc, org.joml.Matrix4f m,
         float ax, float ay, float az, float bx, float by, float bz,
         float cx, float cy, float cz, float dx, float dy, float dz, int argb) {
      vc.addVertex(m, ax, ay, az).setColor(argb);
      vc.addVertex(m, bx, by, bz).setColor(argb);
      vc.addVertex(m, cx, cy, cz).setColor(argb);
      vc.addVertex(m, dx, dy, dz).setColor(argb);
   }

   /**
    * La plaque : le nom, et de pres la ligne de conversation en dessous. Elle
    * monte d'un cran (-9 / -13) quand il y a une ligne de conversation.
    */
   private static void plate(net.minecraft.client.gui.Font font, org.joml.Matrix4f m,
         MultiBufferSource buffers, String name, String sub, boolean gift, int border) {
      int light = LightTexture.FULL_BRIGHT;
      // La ligne de conversation passe en sous-titre, sous le nom, a 0.75x.
      float subScale = 0.75f;
      int nw = font.width(name);
      // The subtitle is measured at its 0.75 scale and rounded up. This keeps the plate at least
      // as wide as the scaled text.
      int sw = sub == null ? 0 : (int) Math.ceil(font.width(sub) * subScale);
      // 12 px of padding, 6 on each side.
      int w = Math.max(nw, sw) + 12;
      // Une ligne de plus avec la conversation.
      int h = sub == null ? 13 : 23;
      float x0 = -w / 2.0f, y0 = sub == null ? -9f : -13f;
      com.mojang.blaze3d.vertex.VertexConsumer vc =
            buffers.getBuffer(net.minecraft.client.renderer.RenderType.text(ATLAS));
      solid(vc, m, x0 - 1, y0 - 1, x0 + w + 1, y0 + h + 1, Z_OUTER, 0xFF07080B, light);    // halo sombre
      solid(vc, m, x0, y0, x0 + w, y0 + h, Z_BORDER, 0xFF000000 | border, light);           // cadre couleur
      // Insetting by 1 px leaves a 1 px ring of the border colour visible around the slate.
      sprite(vc, m, S_SLATE, x0 + 1, y0 + 1, x0 + w - 1, y0 + h - 1, Z_SLATE, 0xFFFFFFFF, light);
      solid(vc, m, x0 + 1, y0 + 1, x0 + w - 1, y0 + 2, Z_SHADE, 0xFF3D4553, light);          // lueur haute
      solid(vc, m, x0 + 1, y0 + h - 2, x0 + w - 1, y0 + h - 1, Z_SHADE, 0xFF111419, light); // ombre basse
      // Separateur sous le nom, teinte du cadre assombrie.
      if (sub != null) {
         solid(vc, m, x0 + 4, y0 + 12.4f, x0 + w - 4, y0 + 13.0f,
               Z_SHADE, 0xFF000000 | shade(border, 60), light);
      }
      sprite(vc, m, S_RIVET, x0 + 1.5f, y0 + 1.5f, x0 + 2.5f, y0 + 2.5f, Z_RIVET, 0xFFFFFFFF, light);
      sprite(vc, m, S_RIVET, x0 + w - 2.5f, y0 + 1.5f, x0 + w - 1.5f, y0 + 2.5f, Z_RIVET, 0xFFFFFFFF, light);
      sprite(vc, m, S_RIVET, x0 + 1.5f, y0 + h - 2.5f, x0 + 2.5f, y0 + h - 1.5f, Z_RIVET, 0xFFFFFFFF, light);
      sprite(vc, m, S_RIVET, x0 + w - 2.5f, y0 + h - 2.5f, x0 + w - 1.5f, y0 + h - 1.5f, Z_RIVET, 0xFFFFFFFF, light);
      org.joml.Matrix4f shift = new org.joml.Matrix4f(m).translate(0, 0, 0);
      font.drawInBatch(name, -nw / 2.0f, y0 + 2.5f, 0xFFFFFFFF, false,
            shift, buffers, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, light);
      if (sub != null) {
         org.joml.Matrix4f subMatrix = new org.joml.Matrix4f(m)
               .translate(-sw / 2.0f, y0 + 14.6f, 0)
               .scale(subScale, subScale, 1);
         // The subtitle turns gold while a gift is ready.
         font.drawInBatch(sub, 0, 0, gift ? 0xFFF2C14E : 0xFFA9B0BC, false,
               subMatrix, buffers, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, light);
      }
   }

   /** La bulle de parole : bords francs, petite queue vers le sol, sans ombre portee. */
   private static void bubble(net.minecraft.client.gui.Font font, org.joml.Matrix4f m,
         MultiBufferSource buffers, String text, float bottom) {
      int light = LightTexture.FULL_BRIGHT;
      java.util.List<net.minecraft.util.FormattedCharSequence> lines =
            font.split(net.minecraft.network.chat.Component.literal(text), 150);
      int w = 0;
      for (net.minecraft.util.FormattedCharSequence l : lines) {
         w = Math.max(w, font.width(l));
      }
      w += 10;
      int lineHeight = 10;
      // For example, 2 lines give 2 * 10 + 6 = 26 units.
      float h = lines.size() * lineHeight + 6;
      // Leaves 5 units below the body for the tail, which reaches yb + 4.
      float yb = bottom - 5;
      float y0 = yb - h;
      float x0 = -w / 2f;
      com.mojang.blaze3d.vertex.VertexConsumer vc =
            buffers.getBuffer(net.minecraft.client.renderer.RenderType.text(ATLAS));
      solid(vc, m, x0 - 1, y0 - 1, x0 + w + 1, yb + 1, Z_OUTER, 0xFF5A4630, light); // contour
      // The tail outline steps 6, 4 and 2 units wide. It sits at the contour depth, and the fill
      // below covers its inside.
      solid(vc, m, -3, yb + 1, 3, yb + 2, Z_OUTER, 0xFF5A4630, light);              // queue :
      solid(vc, m, -2, yb + 2, 2, yb + 3, Z_OUTER, 0xFF5A4630, light);              //  degrade pixel
      solid(vc, m, -1, yb + 3, 1, yb + 4, Z_OUTER, 0xFF5A4630, light);              //  par paliers
      solid(vc, m, x0, y0, x0 + w, yb, Z_BORDER, 0xFFF3E6C4, light);                // bulle claire
      // Overlapping the body by 0.2 hides the seam between the body fill and the tail fill.
      solid(vc, m, -2, yb - 0.2f, 2, yb + 1, Z_BORDER, 0xFFF3E6C4, light);
      solid(vc, m, -1, yb + 1, 1, yb + 2, Z_BORDER, 0xFFF3E6C4, light);
      org.joml.Matrix4f shift = new org.joml.Matrix4f(m).translate(0, 0, 0);
      float ty = y0 + 4;
      for (net.minecraft.util.FormattedCharSequence l : lines) {
         font.drawInBatch(l, -font.width(l) / 2f, ty, 0xFF3B2A1A, false,
               shift, buffers, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0, light);
         ty += lineHeight;
      }
   }

   private static void solid(com.mojang.blaze3d.vertex.VertexConsumer vc, org.joml.Matrix4f m,
         float x1, float y1, float x2, float y2, float z, int argb, int light) {
      // Samples the fixed atlas patch from pixels (1,1) to (3,3). The visible colour comes from
      // argb tinting that patch.
      quad(vc, m, x1, y1, x2, y2, z, TXU * 1, TXV * 1, TXU * 3, TXV * 3, argb, light);
   }

   private static void sprite(com.mojang.blaze3d.vertex.VertexConsumer vc, org.joml.Matrix4f m,
         int[] src, float x1, float y1, float x2, float y2, float z, int argb, int light) {
      // For example, S_SLATE {0, 32, 64, 24} maps to u 0..0.5 and v 0.5..0.875.
      quad(vc, m, x1, y1, x2, y2, z,
            src[0] * TXU, src[1] * TXV, (src[0] + src[2]) * TXU, (src[1] + src[3]) * TXV, argb, light);
   }

   private static void quad(com.mojang.blaze3d.vertex.VertexConsumer vc, org.joml.Matrix4f m,
         float x1, float y1, float x2, float y2, float z,
         float u1, float v1, float u2, float v2, int argb, int light) {
      // Corners go in the order (x1,y1), (x1,y2), (x2,y2), (x2,y1).
      vc.addVertex(m, x1, y1, z).setColor(argb).setUv(u1, v1).setLight(light);
      vc.addVertex(m, x1, y2, z).setColor(argb).setUv(u1, v2).setLight(light);
      vc.addVertex(m, x2, y2, z).setColor(argb).setUv(u2, v2).setLight(light);
      vc.addVertex(m, x2, y1, z).setColor(argb).setUv(u2, v1).setLight(light);
   }
}
