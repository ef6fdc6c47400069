package com.solvinix.client.armorskin;

import com.solvinix.client.crate.CrateWinClient;
import com.solvinix.data.VoteCrateLoot;
import com.solvinix.network.VoteCrateResultPacket;

import java.util.List;

/**
 * Côté client des lootboxes de vote : garde le loot synchronisé par le serveur et
 * transmet le résultat ({@link VoteCrateResultPacket}) au {@link CrateWinClient} partagé.
 */
public final class VoteCrateClient {

	/** Loot du dernier sync. */
	private static volatile List<VoteCrateLoot> loot = List.of();

	private VoteCrateClient() {
	}

	/** Mémorise au plus 64 lignes du loot synchronisé (vide si null). */
	public static void setLoot(List<VoteCrateLoot> lines) {
		// The list is capped at 64 lines. List.copyOf stores an unmodifiable snapshot and throws
		// on null elements.
		loot = lines == null ? List.of() : List.copyOf(lines.subList(0, Math.min(64, lines.size())));
	}

	public static List<VoteCrateLoot> loot() {
		return loot;
	}

	/** Résultat reçu → affichage partagé des lootboxes. */
	public static void onResult(VoteCrateResultPacket packet) {
		if (packet == null) {
			return;
		}
		CrateWinClient.onVoteResult(packet);
	}
}
