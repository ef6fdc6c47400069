package com.solvinix.client.live;

/**
 * Aides pour placer les écrans d'event dans un état donné et simuler la position du curseur.
 */
public final class LiveBench {

    private LiveBench() {
    }

    /** Quand vrai, le rendu utilise x/y au lieu du vrai curseur. */
    public static boolean hover;
    /** Position simulée du curseur. */
    public static int x = -1000, y = -1000;

    /** Coordonnées à donner au rendu : la position simulée si hover, sinon le vrai curseur. */
    static int mx(int real) {
        return hover ? x : real;
    }

    static int my(int real) {
        return hover ? y : real;
    }

    /**
     * The selection is static state on the screen. Both panels are invalidated so they rebuild
     * from it.
     */
    public static void staffView(StaffEventsScreen s, int view, String warp, String session) {
        s.setView(view);
        StaffEventsScreen.selWarp = warp;
        StaffEventsScreen.selSession = session;
        s.places.invalidate();
        s.follow.invalidate();
    }

    /** Active ou coupe le mode couplage du panneau des lieux. */
    public static void linking(StaffEventsScreen s, boolean on) {
        s.places.setLinking(on);
        s.places.invalidate();
    }

    /** Ouvre la création d'un lieu avec les champs remplis. */
    public static void create(StaffEventsScreen s, String name, String label) {
        s.setView(0);
        s.places.startCreate();
        s.nameBox.setValue(name);
        s.labelBox.setValue(label);
    }

    /** Ouvre le lancement pour le lieu sélectionné, remplit les champs et clique la cible. */
    public static void launch(StaffEventsScreen s, String title, String message, int target) {
        s.places.invalidate();
        // Uses the static selected warp, so staffView should set it first.
        s.launch.openByName(StaffEventsScreen.selWarp);
        s.titleBox.setValue(title);
        s.msgBox.setValue(message);
        s.launch.click(40, String.valueOf(target));
    }

    /** Ouvre une invite et remplit son champ. */
    public static void prompt(StaffEventsScreen s, String verb, String label, String text) {
        s.prompt(verb, label);
        s.promptBox.setValue(text);
    }
}
