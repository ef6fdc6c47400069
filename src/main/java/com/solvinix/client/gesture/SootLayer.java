package com.solvinix.client.gesture;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Boum de Canon, cote CLIENT : peint de la suie sur le visage de la
 * victime de la canonnade, pendant quelques secondes.
 */
public final class SootLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

	/** Duree de la suie, en tics. */
	private static final int TICKS = 160; // 8 s
	/** Joueur → fin de la suie (tic GestureClock). */
	private static final Map<AbstractClientPlayer, Long> UNTIL =
			new WeakHashMap<>();

	// Boîtes (x0, x1, y0, y1, recul) en coordonnées de tête (1 px = 1/16 de
	// bloc).
	private static final float[][] PATCHES = {

			{-4.2f,  4.2f, -7.2f, -5.0f, 0.05f},  // front
			{-4.25f, -1.5f, -3.0f, -0.8f, 0.07f}, // joue
			{ 1.5f,  4.25f, -3.0f, -0.4f, 0.07f}, // autre joue
			{-1.5f,  1.5f, -2.2f, -1.2f, 0.04f},  // entre les yeux
			{-1.5f,  1.5f, -1.2f, -0.1f, 0.06f},  // nez
			{-2.5f, -1.5f, -0.8f, -0.1f, 0.06f},  // aile du nez
			{ 1.5f,  2.0f, -0.4f, -0.1f, 0.06f},  // autre aile du nez
			{-3.0f,  1.0f, -8.0f, -7.2f, 0.03f},   // haut du front
	};

	private SootLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
		super(parent);
	}

	/** La couche se branche seule sur chaque rendu des joueurs (mod bus). */
	@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
	public static final class Register {
		private Register() {
		}

		@SubscribeEvent
		public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
			for (PlayerSkin.Model skin : event.getSkins())
				if (event.getSkin(skin) instanceof PlayerRenderer renderer)
					renderer.addLayer(new SootLayer(renderer));
		}
	}

	/** Arme la suie quand la victime d'une canonnade est touchee. */
	private static void watch(AbstractClientPlayer player, long now) {
		com.solvinix.client.gesture.GestureLayer layer = com.solvinix.client.gesture.ClientGestures.layer(player);
		com.solvinix.client.gesture.GestureClip clip =
				layer == null ? null : layer.clip();
		if (clip == null || !clip.id.startsWith("canon_boum")) return;
		// Victime : l'initiateur sur « canon_boum », l'autre role sur ses variantes.
		boolean iMustFail = "initiator".equals(layer.roleName())
				== clip.id.equals("canon_boum");
		if (iMustFail) {
			// Suie posee a partir de 14 tics apres le debut du clip.
			if (now - layer.clipStart() >= 14) UNTIL.put(player, now + TICKS);
		}
	}

	@Override
	public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
					   float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
					   float netHeadYaw, float headPitch) {
		long now = com.solvinix.client.gesture.GestureClock.now();
		watch(player, now);
		if (UNTIL.isEmpty()) return;
		Long until = UNTIL.get(player);
		if (until == null) return;
		// An end further ahead than TICKS cannot come from watch on the current clock, so that
		// entry is dropped like an expired one.
		if (now >= until || until - now > TICKS) {
			UNTIL.remove(player);
			return;
		}
		if (player.isInvisible()) return; // pas de tete a decorer
		// Un casque cache la face : pas de suie.
		if (!player.getItemBySlot(EquipmentSlot.HEAD).isEmpty()) return;

		pose.pushPose();
		// Suit la tete du modele (la couche recoit la pose deja animee).
		getParentModel().head.translateAndRotate(pose);
		// One unit now equals one model pixel, matching the PATCHES coordinates.
		pose.scale(0.0625f, 0.0625f, 0.0625f);
		for (float[] patch : PATCHES) {
			pose.pushPose();
			// The front of the head is at z = -4. Each box is 0.6 deep and set forward by its
			// recess, for example -4.65 to -4.05 for the forehead. The distinct recesses keep
			// overlapping boxes off the same plane.
			pose.translate(patch[0], patch[2], -4.6f - patch[4]);
			pose.scale(patch[1] - patch[0], patch[3] - patch[2], 0.6f);
			Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
					Blocks.COAL_BLOCK.defaultBlockState(), pose, buffers, light, OverlayTexture.NO_OVERLAY);
			pose.popPose();
		}
		pose.popPose();
	}
}
