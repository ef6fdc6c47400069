package com.solvinix.town.anim;

import com.solvinix.moderation.StaffPerms;
import com.solvinix.network.town.anim.AnimPostEditPacket;
import com.solvinix.network.town.anim.AnimPostEntry;
import com.solvinix.permission.RanksPermissionHandler;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Pont vers le serveur pour les postes d'animation : pose, retrait, ouverture, édition et liste.
 * L'implémentation active est remplacée via {@link #set} ; par défaut {@link #NONE}.
 */
public interface AnimPostHooks {

    /** Pré-validation à la pose : null si OK, sinon le message d'erreur. */
    String precheck(ServerPlayer player, ServerLevel level, BlockPos pos, String presetId);

    /** Poste placé en monde. */
    void placed(ServerPlayer player, ServerLevel level, BlockPos pos, String presetId);

    /** Poste cassé en monde. */
    void removed(ServerLevel level, BlockPos pos);

    /** Clic droit sur le poste. */
    void open(ServerPlayer player, ServerLevel level, BlockPos pos);

    /** Soumission de l'éditeur : applique la demande sur le poste ciblé. */
    void edit(ServerPlayer player, AnimPostEditPacket msg);

    /** Instantané des postes posés pour la liste de l'éditeur. */
    List<AnimPostEntry> entries(ServerLevel level);

    /** Autorisation d'édition des postes ; par défaut {@link #staffDefault}. */
    default boolean isStaff(ServerPlayer p) {
        // Implementations may narrow or widen this. The guard and the editor go through this
        // method.
        return staffDefault(p);
    }

    /** Staff : op niveau 2, admin, ou permission {@code ranks.bourg.manage}. */
    static boolean staffDefault(ServerPlayer p) {
        // A null player is never staff.
        return p != null && (p.hasPermissions(2)
                || StaffPerms.isAdmin(p)
                || RanksPermissionHandler.staffGrants(p, "ranks.bourg.manage"));
    }

    /** Implémentation de repli : ne fait rien, refuse la pose ("non disponible"). */
    static AnimPostHooks NONE = new AnimPostHooks() {
        // Returning a non-null message refuses the placement, so with these hooks no post can ever
        // be placed.
        @Override
        public String precheck(ServerPlayer p, ServerLevel lvl, BlockPos pos, String id) {
            return "Les postes d'animation ne sont pas disponibles sur ce serveur.";
        }
        @Override public void placed(ServerPlayer p, ServerLevel lvl, BlockPos pos, String id) { }
        @Override public void removed(ServerLevel lvl, BlockPos pos) { }
        @Override public void open(ServerPlayer p, ServerLevel lvl, BlockPos pos) { }
        @Override public void edit(ServerPlayer p, AnimPostEditPacket msg) { }
        // An immutable empty list, so the editor shows no posts.
        @Override public java.util.List<AnimPostEntry> entries(ServerLevel lvl) {
            return java.util.List.of();
        }
    };

    static void set(AnimPostHooks h) {
        // Null restores NONE, so get never returns null.
        Holder.current = (h == null ? NONE : h);
    }

    static AnimPostHooks get() {
        return Holder.current;
    }

    /** Porte l'implémentation active (un champ d'interface ne peut pas être modifiable). */
    final class Holder {
        private Holder() {
        }

        /**
         * volatile makes a hooks swap done on one thread visible to server threads that read it
         * later. It starts as NONE until set is called.
         */
        private static volatile AnimPostHooks current = NONE;
    }
}
