package com.solvinix.mount;

/**
 * Controle d'une monture : lecture des entrees du cavalier, physique par tick et
 * nettoyage au retrait.
 */
public interface MountControl {

    /** Traduit les entrees du cavalier en intention pour la monture. */
    void read(MountEntity mount, Input input);

    /** Physique de la monture, a chaque tick. */
    void tick(MountEntity mount);

    /** La monture quitte le monde : l'etat retenu par le controle est libere. */
    void removed(MountEntity mount);

    /** Indique si la monture est montee localement. */
    boolean ridesLocally(MountEntity mount);

    /** Entrees du cavalier lues pour la monture. */
    final class Input {
        public float strafe;
        public float forward;
        public boolean jump;
        public boolean sneak;
        /** Demande d'allure inferieure. */
        public boolean gaitDown;
        /** Demande d'allure superieure. */
        public boolean gaitUp;
        /** Cap (yaw) du regard du cavalier. */
        public float viewYaw;

        /**
         * viewYaw is left as it is; only movement and key flags are reset.
         */
        public void clear() {
            strafe = forward = 0f;
            jump = sneak = gaitDown = gaitUp = false;
        }
    }
}
