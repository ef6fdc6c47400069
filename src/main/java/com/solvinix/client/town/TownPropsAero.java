package com.solvinix.client.town;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** Aerodromo render layer: prop ids from 1200. Two signal flags while directing, a rag
 * in the right hand otherwise. */
final class TownPropsAero {
	static final int FIRST = 1200;
	static final int P_FLAGS = 1200;        // directing: two upraised signal flags
	static final int P_RAG = 1201;          // the rag

	private static final int POLE = 0x6E4A2A, ORANGE = 0xE0702A, ORANGE_D = 0xB0521C,
	        WHITE = 0xEDE8DA, BRASS = 0xC9A040, RAG = 0xD8D0B8, RAG_D = 0xB0A68A;

	private TownPropsAero() {
	}

	static int prop(TownClient.Fig f) {
		// Walking figures are judged by activity, standing ones by act.
		int a = f.walking ? f.activity : f.act;
		if (a < 124 || a > 127) return -1;
		if (f.walking)
			return a == 126 ? P_FLAGS : -1;     // only activity 126 keeps the flags while walking
		// A figure standing at 126, or near enough, shows the flags for any of 124 to 127.
		if (a == 126 || TownAeroClient.near(f) >= 0.5f) return P_FLAGS; // directing signal
		// Ticks over 20 plus the figure's sp offset, so figures don't all swap the rag in step.
		double u = TownClient.localTicks() / 20.0 + TownPoses.sp(f);
		return a == 127 && TownPosesAero.ragInHand(u) ? P_RAG : -1;
	}

	static int emit(VertexConsumer vc, PoseStack pose, TownModel.Rig r, TownClient.Fig f, int prop,
	        int light, int alpha) {
		// Alpha goes into the top byte and is ORed with each RGB colour.
		int a = alpha << 24;
		return switch (prop) {
			case P_FLAGS -> flag(vc, pose, r, true, a, light) + flag(vc, pose, r, false, a, light);
			case P_RAG -> rag(vc, pose, r, a, light);
			default -> 0;
		};
	}

	/** A signal flag on its pole in one hand.
	 * s sets the side the cloth flies toward (mirrored between the hands). */
	private static int flag(VertexConsumer vc, PoseStack pose, TownModel.Rig r, boolean right, int a,
	        int light) {
		// The right hand gets s = -1, so the two cloths fly to opposite sides.
		float s = right ? -1f : 1f;
		// Push and pop keep the hand frame from reaching the next prop.
		pose.pushPose();
		TownModel.handFrame(r, right, pose);
		PoseStack.Pose p = pose.last();
		TownModel.box(vc, p, -0.4f, 0.4f, -1.5f, 12.6f, -0.4f, 0.4f, a | POLE, light);     // pole
		box(vc, p, s, 0.45f, 5.6f, 6.4f, 12.2f, -0.22f, 0.22f, a | ORANGE, light);         // orange cloth
		box(vc, p, s, 0.55f, 5.4f, 8.7f, 9.9f, -0.55f, 0.55f, a | WHITE, light);           // white band
		box(vc, p, s, 5.5f, 5.9f, 6.5f, 12.1f, -0.55f, 0.55f, a | ORANGE_D, light);        // dark outer edge
		TownModel.box(vc, p, -0.55f, 0.55f, 12.5f, 13.2f, -0.55f, 0.55f, a | BRASS, light); // pole cap
		pose.popPose();
		// 24 per box drawn, five boxes here. Keep this in step if boxes are added or removed.
		return 120;
	}

	/** Mirrors a local-space box when s<0 (the flag hangs to the other side). */
	private static void box(VertexConsumer vc, PoseStack.Pose p, float s, float x0, float x1, float y0,
	        float y1, float z0, float z1, int argb, int light) {
		// Negating and swapping the bounds keeps x0 below x1: 0.45 to 5.6 becomes -5.6 to -0.45.
		if (s > 0) TownModel.box(vc, p, x0, x1, y0, y1, z0, z1, argb, light);
		else TownModel.box(vc, p, -x1, -x0, y0, y1, z0, z1, argb, light);
	}

	/** The rag: a cloth square held in the right hand. */
	private static int rag(VertexConsumer vc, PoseStack pose, TownModel.Rig r, int a, int light) {
		pose.pushPose();
		TownModel.handFrame(r, true, pose);
		PoseStack.Pose p = pose.last();
		TownModel.box(vc, p, -1.2f, 1.2f, 0.4f, 2.6f, -1.1f, 1.1f, a | RAG, light);
		TownModel.box(vc, p, -0.7f, 0.5f, 2.5f, 4.3f, -0.3f, 0.35f, a | RAG_D, light);
		pose.popPose();
		return 48;
	}
}
