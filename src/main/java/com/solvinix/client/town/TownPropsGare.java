package com.solvinix.client.town;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** Gare render layer: prop ids from 1100. A signal-wand, rolled or waving, a whistle and
 * a pocket watch, all chosen client-side. */
final class TownPropsGare {
	static final int FIRST = 1100;
	static final int P_FLAG_ROLLED = 1100;   // the guard walking his beat
	static final int P_FLAG_WAVE = 1101;     // the standing guard waving the wand
	static final int P_WATCH = 1102;         // the despatcher consulting the watch-face

	private static final int POLE = 0x6E4A2A, POLE_D = 0x4E3420, RED = 0xB8322A, RED_D = 0x8A2420,
	        BRASS = 0xC9A040, BRASS_D = 0x8E6E2A, DIAL = 0xEDE6D2, HAND = 0x2A2622;

	private TownPropsGare() {
	}

	static int prop(TownClient.Fig f) {
		int a = f.walking ? f.activity : f.act;
		// Only activities 62 and 63 carry a prop. Walking figures are judged by activity, standing
		// ones by act.
		if (a < 62 || a > 63) return -1;
		// A walking figure always furls the wand, whatever the activity.
		if (f.walking) return P_FLAG_ROLLED;
		if (TownGareClient.near(f) >= 0.5f) return P_FLAG_WAVE; // near the platform
		double u = TownClient.localTicks() / 20.0 + TownPoses.sp(f);
		// Only 63 takes out the watch, and only during the watchInHand phase. Otherwise the wand
		// stays furled.
		return a == 63 && TownPosesGare.watchInHand(u) ? P_WATCH : P_FLAG_ROLLED;
	}

	static int emit(VertexConsumer vc, PoseStack pose, TownModel.Rig r, TownClient.Fig f, int prop,
	        int light, int alpha) {
		int a = alpha << 24;
		return switch (prop) {
			// The furled wand goes in the left hand by default.
			case P_FLAG_ROLLED -> rolled(vc, pose, r, false, a, light);
			// Uses the same time as prop(), so the whistle shows in the same phase the pose uses.
			case P_FLAG_WAVE -> waving(vc, pose, r, a, light)
			        + (TownPosesGare.whistling(TownClient.localTicks() / 20.0 + TownPoses.sp(f))
			                ? whistle(vc, pose, r, a, light) : 0);
			// The watch holds the left hand, so the furled wand moves to the right.
			case P_WATCH -> watch(vc, pose, r, a, light) + rolled(vc, pose, r, true, a, light);
			default -> 0;
		};
	}

	/** A signal-wand furled along the palm: mahogany shaft, red cloth rolled on it, brass cap. */
	private static int rolled(VertexConsumer vc, PoseStack pose, TownModel.Rig r, boolean right, int a,
	        int light) {
		// Push and pop keep the hand frame from reaching the next prop.
		pose.pushPose();
		TownModel.handFrame(r, right, pose);
		PoseStack.Pose p = pose.last();
		TownModel.box(vc, p, -0.45f, 0.45f, -3.0f, 9.4f, -0.45f, 0.45f, a | POLE, light);   // shaft
		TownModel.box(vc, p, -0.95f, 0.95f, 2.6f, 8.2f, -0.95f, 0.95f, a | RED, light);     // rolled signal cloth
		TownModel.box(vc, p, -1.15f, 1.15f, 5.0f, 5.6f, -1.15f, 1.15f, a | RED_D, light);   // cloth wrap-band
		TownModel.box(vc, p, -0.6f, 0.6f, 9.3f, 10.0f, -0.6f, 0.6f, a | BRASS, light);      // brass tip cap
		pose.popPose();
		// 24 per box drawn, four boxes here. Keep every prop's count in step with its boxes.
		return 96;
	}

	/** Same wand in the left hand, cloth flying. */
	private static int waving(VertexConsumer vc, PoseStack pose, TownModel.Rig r, int a, int light) {
		pose.pushPose();
		// Left hand, leaving the right free for the whistle.
		TownModel.handFrame(r, false, pose);
		PoseStack.Pose p = pose.last();
		TownModel.box(vc, p, -0.45f, 0.45f, -2.0f, 15.5f, -0.45f, 0.45f, a | POLE, light);  // shaft
		TownModel.box(vc, p, 0.35f, 4.6f, 9.0f, 15.0f, -0.25f, 0.25f, a | RED, light);      // cloth streaming aft
		TownModel.box(vc, p, 4.3f, 8.4f, 9.4f, 14.6f, -0.18f, 0.32f, a | RED_D, light);     // fluttering tip
		TownModel.box(vc, p, -0.6f, 0.6f, 15.4f, 16.1f, -0.6f, 0.6f, a | BRASS, light);     // tip cap
		pose.popPose();
		return 96;
	}

	/** A brass whistle in the right hand, shown while whistling. */
	private static int whistle(VertexConsumer vc, PoseStack pose, TownModel.Rig r, int a, int light) {
		pose.pushPose();
		TownModel.handFrame(r, true, pose);
		PoseStack.Pose p = pose.last();
		TownModel.box(vc, p, -0.55f, 0.55f, 1.9f, 3.5f, -0.6f, 0.6f, a | BRASS, light);    // whistle body at the fingers
		TownModel.box(vc, p, -0.3f, 0.3f, 3.4f, 4.3f, -0.35f, 0.35f, a | BRASS_D, light);  // mouthpiece
		pose.popPose();
		return 48;
	}

	/** A pocket watch held in the left hand: brass case, pale dial, hairline hands and a
	 * pendant bow. */
	private static int watch(VertexConsumer vc, PoseStack pose, TownModel.Rig r, int a, int light) {
		pose.pushPose();
		TownModel.handFrame(r, false, pose);
		PoseStack.Pose p = pose.last();
		// Layers step outward along -z, case then dial then hands, so each sits in front of the
		// one before.
		TownModel.box(vc, p, -1.4f, 1.4f, 2.6f, 5.4f, -0.9f, -0.2f, a | BRASS, light);        // case (local -z out)
		TownModel.box(vc, p, -1.05f, 1.05f, 2.95f, 5.05f, -1.15f, -0.95f, a | DIAL, light);   // pale dial face
		TownModel.box(vc, p, -0.12f, 0.12f, 3.4f, 4.05f, -1.3f, -1.18f, a | HAND, light);    // hour hand
		TownModel.box(vc, p, 0.05f, 0.7f, 3.92f, 4.14f, -1.27f, -1.19f, a | HAND, light);    // minute hand
		TownModel.box(vc, p, -0.4f, 0.4f, 5.3f, 6.0f, -0.7f, -0.4f, a | BRASS_D, light);    // pendant bow
		pose.popPose();
		return 120;
	}
}
