/*
 * Defines every horse mount as an enum constant: each one supplies its id, title, rarity, blurb
 * and, optionally, a scale, and the shared constructor fills in all other riding parameters with
 * fixed values. Only the seat height and depth, the rider's start and end X/Z for the mount and
 * dismount animation, and the camera distance grow with that scale. Lookups run through byId (id
 * or constant name), byIndex (declaration order, falling back to HORSE) and ofCompanion.
 * lienCompanion pulls a companion id out of a coat string that starts with "lien:".
 */
package com.solvinix.mount;

import com.solvinix.data.ArmorSkins;
import com.solvinix.data.PremiumCatalog;

/**
 * Montures du bestiaire : uniquement des chevaux. Chaque cheval a son id, son titre, sa rarete,
 * sa description et une echelle ; les parametres de monte en decoulent dans le constructeur.
 */
public enum MountKind {
    /**
     * HORSE is the fallback that byIndex returns for an out-of-range index and that ofCompanion
     * returns for an unknown companion id. byIndex reads declaration order, so inserting or
     * reordering constants changes which horse a stored index resolves to.
     */
    HORSE("cheval", "Cheval de trait", ArmorSkins.Rarity.COMMUN, "Un colosse bai au coeur tendre, liste blanche et grands fanons"),
    // Communs
    ALEZAN("cheval_alezan", "Alezan", ArmorSkins.Rarity.COMMUN, "Robe cuivree, crins assortis et une etoile au front"),
    ALEZAN_BRULE("cheval_alezan_brule", "Alezan brule", ArmorSkins.Rarity.COMMUN, "Un alezan couleur chocolat aux crins plus clairs"),
    BAI("cheval_bai", "Bai", ArmorSkins.Rarity.COMMUN, "Robe brun-rouge, crins et bas des jambes noirs"),
    BAI_BRUN("cheval_bai_brun", "Bai brun", ArmorSkins.Rarity.COMMUN, "Presque noir, sauf autour des yeux et du bout du nez"),
    NOIR("cheval_noir", "Cheval noir", ArmorSkins.Rarity.COMMUN, "Noir jais du bout du nez au bout de la queue"),
    NOIR_BALZANE("cheval_noir_balzane", "Noir balzane", ArmorSkins.Rarity.COMMUN, "Quatre balzanes blanches et une liste sur le nez"),
    GRIS_FER("cheval_gris_fer", "Gris fer", ArmorSkins.Rarity.COMMUN, "Robe ardoise aux crins noirs, il blanchira avec l'age"),
    BLANC("cheval_blanc", "Cheval blanc", ArmorSkins.Rarity.COMMUN, "Un gris tres clair, presque blanc, aux yeux sombres"),
    PALOMINO("cheval_palomino", "Palomino", ArmorSkins.Rarity.COMMUN, "Robe doree, criniere et queue blanches"),
    ISABELLE("cheval_isabelle", "Isabelle", ArmorSkins.Rarity.COMMUN, "Robe sable aux extremites noires"),
    BAI_CERISE("cheval_bai_cerise", "Bai cerise", ArmorSkins.Rarity.COMMUN, "Un bai rouge vif aux balzanes posterieures"),
    /**
     * A scale of 1.05 raises the seat: seatY becomes (40.95 × 1.05 − 10) / 16 ≈ 2.062 blocks
     * instead of 1.934 at scale 1.0.
     */
    LABOUR("cheval_labour", "Cheval de labour", ArmorSkins.Rarity.COMMUN, "Robuste, avec son collier de trait en cuir", 1.05F),
    FERME("cheval_ferme", "Cheval de ferme", ArmorSkins.Rarity.COMMUN, "Alezan aux balzanes, couverture a carreaux"),
    RANDONNEE("cheval_randonnee", "Cheval de randonnee", ArmorSkins.Rarity.COMMUN, "Sacoches bouclees, pret pour la route"),
    POSTE("cheval_poste", "Cheval de poste", ArmorSkins.Rarity.COMMUN, "Gris clair a bride rouge, il connait tous les relais"),
    STEPPES("cheval_steppes", "Cheval des steppes", ArmorSkins.Rarity.COMMUN, "Trapu, criniere courte et tapis brode", 0.95F),
    /**
     * With a scale of 0.90, startX drops to 0.855 and the camera distance to 6.48.
     */
    PONEY("cheval_poney", "Poney des pres", ArmorSkins.Rarity.COMMUN, "Plus petit, tout rond, criniere en bataille", 0.90F),
    // Rares
    POMMELE("cheval_pommele", "Percheron pommele", ArmorSkins.Rarity.RARE, "Sa robe grise est semee de petites lunes"),
    APPALOOSA("cheval_appaloosa", "Appaloosa leopard", ArmorSkins.Rarity.RARE, "Blanc constelle de taches sombres"),
    APPALOOSA_COUV("cheval_appaloosa_couverture", "Appaloosa a couverture", ArmorSkins.Rarity.RARE, "Une couverture blanche tachetee sur la croupe"),
    PIE_TOBIANO("cheval_pie_tobiano", "Pie tobiano", ArmorSkins.Rarity.RARE, "Grandes plaques baies sur une robe blanche"),
    PIE_OVERO("cheval_pie_overo", "Pie overo", ArmorSkins.Rarity.RARE, "Alezan eclabousse de blanc sur les flancs, tete blanche"),
    PIE_NOIR("cheval_pie_noir", "Pie noir", ArmorSkins.Rarity.RARE, "Noir et blanc, comme une vache... mais plus rapide"),
    ROUAN_BLEU("cheval_rouan_bleu", "Rouan bleu", ArmorSkins.Rarity.RARE, "Poils blancs meles a une robe noire : reflets bleus"),
    ROUAN_FRAISE("cheval_rouan_fraise", "Rouan fraise", ArmorSkins.Rarity.RARE, "Poils blancs meles a l'alezan : une robe rose"),
    SOURIS("cheval_souris", "Souris", ArmorSkins.Rarity.RARE, "Gris-brun, raie de mulet et zebrures aux jambes"),
    FJORD("cheval_fjord", "Fjord", ArmorSkins.Rarity.RARE, "Isabelle clair a criniere taillee bicolore", 0.95F),
    CREMELLO("cheval_cremello", "Cremello", ArmorSkins.Rarity.RARE, "Robe creme, nez rose et yeux bleu glacier"),
    TRUITE("cheval_truite", "Gris truite", ArmorSkins.Rarity.RARE, "Blanc mouchete de minuscules taches rousses"),
    HAFLINGER("cheval_haflinger", "Haflinger", ArmorSkins.Rarity.RARE, "Alezan dore a criniere blonde tressee"),
    PRZEWALSKI("cheval_przewalski", "Cheval de Przewalski", ArmorSkins.Rarity.RARE, "Sauvage : nez farineux, criniere dressee", 0.95F),
    // Epiques
    FEU("cheval_feu", "Destrier de feu", ArmorSkins.Rarity.EPIQUE, "Sa criniere flambe quand il part au galop"),
    TOURNOI("cheval_tournoi", "Destrier de tournoi", ArmorSkins.Rarity.EPIQUE, "Barde d'acier, chanfrein et caparacon aux couleurs du roi"),
    FONDERIE("cheval_fonderie", "Trait de la fonderie", ArmorSkins.Rarity.EPIQUE, "Harnais de laiton rivete, sorti des ateliers Create", 1.05F),
    CUIVRE("cheval_cuivre", "Destrier de cuivre", ArmorSkins.Rarity.EPIQUE, "Une armure de cuivre que le temps a vert-de-grisee"),
    PONEY_MINE("cheval_poney_mine", "Poney des mines", ArmorSkins.Rarity.EPIQUE, "Petit, costaud, sacoches et lanterne de mineur", 0.88F),
    PARADE("cheval_parade", "Cheval de parade", ArmorSkins.Rarity.EPIQUE, "Crins tresses, caparacon bleu brode d'or et plumet"),
    FRISON("cheval_frison", "Frison de minuit", ArmorSkins.Rarity.EPIQUE, "Noir aux crins ondules, harnais cloute d'argent"),
    GLACIERS("cheval_glaciers", "Cheval des glaciers", ArmorSkins.Rarity.EPIQUE, "Pommele de bleu, selle de fourrure et regard de givre"),
    AKHAL_TEKE("cheval_akhal_teke", "Akhal-Teke dore", ArmorSkins.Rarity.EPIQUE, "Une robe aux reflets d'or, fine comme un metal", 0.97F),
    DESERT("cheval_desert", "Pur-sang du desert", ArmorSkins.Rarity.EPIQUE, "Bride a pompons et tapis tisse de rouge et d'or"),
    // Legendaires
    SPECTRAL("cheval_spectral", "Cheval squelette spectral", ArmorSkins.Rarity.LEGENDAIRE, "Des os blanchis et des flammes d'ames dans les orbites"),
    ENDER("cheval_ender", "Cheval de l'End", ArmorSkins.Rarity.LEGENDAIRE, "Venu des iles de l'End, il seme des eclats violets"),
    BASALTE("cheval_basalte", "Cheval de basalte", ArmorSkins.Rarity.LEGENDAIRE, "Ne dans le Nether : basalte fendu de braises"),
    AMETHYSTE("cheval_amethyste", "Cheval d'amethyste", ArmorSkins.Rarity.LEGENDAIRE, "Crins de cristal qui tintent a chaque foulee"),
    MECANIQUE("cheval_mecanique", "Cheval mecanique", ArmorSkins.Rarity.LEGENDAIRE, "Laiton, engrenages et vapeur : un chef-d'oeuvre Create"),
    ABYSSES("cheval_abysses", "Cheval des abysses", ArmorSkins.Rarity.LEGENDAIRE, "Ecailles de prismarine et crins d'algues"),
    JUMENT("jument_legendaire", "Jument legendaire", ArmorSkins.Rarity.LEGENDAIRE, "Alezane cuivree aux longs crins creme : au galop, l'herbe et les fleurs s'envolent", 0.97F),
    // Mythiques
    LICORNE("cheval_licorne", "Licorne", ArmorSkins.Rarity.MYTHIQUE, "Corne d'or, crins nacres et poussiere d'etoiles"),
    ETOILES("cheval_etoiles", "Destrier des etoiles", ArmorSkins.Rarity.MYTHIQUE, "Il galope sur la voie lactee, sabots d'argent"),
    VITRAIL("cheval_vitrail", "Destrier vitrail", ArmorSkins.Rarity.MYTHIQUE, "Une robe de vitrail aux mille couleurs, sertie de plomb et d'or"),
    AURORE("cheval_aurore", "Coursier d'aurore", ArmorSkins.Rarity.MYTHIQUE, "Une nuit polaire sur la robe, des voiles d'aurore sur les flancs"),
    // Legendaires
    OBSIDIENNE("cheval_obsidienne", "Cheval d'obsidienne", ArmorSkins.Rarity.LEGENDAIRE, "Verre volcanique poli, veines violettes qui pulsent"),
    PORCELAINE("cheval_porcelaine", "Cheval de porcelaine", ArmorSkins.Rarity.LEGENDAIRE, "Email blanc peint de volutes bleues, crins d'argent", 0.97F);

    /**
     * Serves as the lookup key for byId, the single coat in coats, the default coat and the key
     * passed to PremiumCatalog, so renaming it changes all four.
     */
    public final String id;
    public final String title;
    public final ArmorSkins.Rarity rarity;
    public final String blurb;
    /** Espece (toujours "cheval") et robe par defaut (= id) ; une seule robe par cheval. */
    public final String species, defaultCoat;
    /**
     * coats and coatNames are parallel arrays that coatOf reads with the same index, so they must
     * keep the same length. Here each holds one entry.
     */
    public final String[] coats;
    public final String[] coatNames;

    // --- Dimensions du hitbox (blocs). ---
    public final float width, height;

    // --- Allures au sol, puis vitesse de nage. ---
    public final float[] gaits;
    public final float swimSpeed;

    public final float accel;

    // --- Flottaison. ---
    public final float floatDepth;

    // --- Siege du pilote (blocs). ---
    public final float seatX, seatY, seatZ;

    // --- Animation de monte et de descente (ticks, positions et orientations de depart/fin). ---
    public final int preTicks, mountClip, sitUpAt, dismountClip, leaveTicks;
    public final float startX, startY, startZ, startYaw;
    public final float endX, endY, endZ, endYaw;
    public final int mountGlideFrom, mountGlideTo, dismountGlideFrom, dismountGlideTo;

    // --- Comportement. ---
    public final boolean clipRider, swims, dives, jumps;
    public final float sitRate;
    public final float turnSlow, turnFast, camera, cullXZ, cullY,
            slopeZ;

    /** Decalage vertical de la racine du siege, en px. */
    public static final float SEAT_ROOT_PX = -10.0F;
    /** Echelle du cheval (1.0 par defaut). */
    public final float size;
    /** Position de chaque siege, en px. */
    private final float[][] seatPx;
    public int mountTotal() { return preTicks + mountClip; }

    /**
     * Every constant without an explicit scale goes through here with size 1.0.
     */
    MountKind(String id, String title, ArmorSkins.Rarity rarity, String blurb) {
        this(id, title, rarity, blurb, 1.0F);
    }

    /**
     * Only id, title, rarity, blurb and size differ between horses. Every other field is a
     * constant or is derived from size, so a per-horse tweak needs a new constructor argument.
     */
    MountKind(String id, String title, ArmorSkins.Rarity rarity, String blurb, float size) {
        this.id = id;
        this.size = size;
        this.species = "cheval";
        this.defaultCoat = id;
        this.title = title;
        this.rarity = rarity;
        this.blurb = blurb;
        this.coats = new String[]{id};
        this.coatNames = new String[]{"robe"};
        this.width = 1.45F;
        this.height = 2.70F;
        this.gaits = new float[]{3.0F, 5.0F, 13.0F};
        this.swimSpeed = 1.5F;
        this.accel = 0.60F;
        this.jumps = true;
        this.swims = false;
        this.dives = false;
        this.floatDepth = 2.48F;
        this.sitRate = 0.07F;
        // siege a 40.95 px (mis a l'echelle) au-dessus de la racine, leger recul vers l'arriere
        this.seatX = 0.0F;
        // At size 1.0 this gives (40.95 − 10) / 16 = 1.934375 blocks. seatZ gives −1.8 / 16 =
        // −0.1125, a slight shift toward the back.
        this.seatY = (40.95F * size + SEAT_ROOT_PX) / 16.0F;
        this.seatZ = (-1.80F * size) / 16.0F;
        // Converts back to pixels: at size 1.0 the row is {0, 30.95 + 10 = 40.95, −1.8}.
        this.seatPx = new float[][]{{this.seatX * 16.0F, this.seatY * 16.0F - SEAT_ROOT_PX, this.seatZ * 16.0F}};
        this.preTicks = 16;
        this.mountClip = 48;
        this.sitUpAt = 32;
        this.dismountClip = 60;
        this.leaveTicks = 16;
        // Only X and Z of the start and end points scale with size; Y stays near ground level. At
        // size 0.88, startX = 0.836 and endX = 1.188.
        this.startX = 0.950F * size;
        this.startY = 0.001F;
        this.startZ = 0.1125F * size;
        this.startYaw = -90.0F;
        this.endX = 1.350F * size;
        this.endY = 0.000F;
        this.endZ = 0.1125F * size;
        this.endYaw = -90.0F;
        this.mountGlideFrom = 7;
        this.mountGlideTo = 21;
        this.dismountGlideFrom = 17;
        this.dismountGlideTo = 30;
        this.clipRider = true;
        this.turnSlow = 6.0F;
        this.turnFast = 3.0F;
        // The camera distance scales linearly, 7.2 blocks at size 1.0.
        this.camera = 7.2F * size;
        this.cullXZ = 2.6F;
        this.cullY = 1.60F;
        this.slopeZ = 0.00F;
    }

    public float kneelPx() { return 0.0F; }
    /**
     * Premium status is not stored on the constant; it is looked up by id in PremiumCatalog on
     * each call.
     */
    public boolean premium() { return PremiumCatalog.isPremiumMount(id); }

    public boolean isHorse() { return true; }
    public int topGait() { return gaits.length - 1; }

    public int seats() { return seatPx.length; }
    /** Coordonnee {@code axis} du siege {@code slot} (px), bornee aux sieges existants. */
    public float seatPx(int slot, int axis) {
        // The slot is clamped into the existing seats, so slot −3 or slot 5 both read seat 0. The
        // axis is not clamped: any value outside 0–2 throws ArrayIndexOutOfBoundsException.
        return seatPx[Math.max(0, Math.min(seatPx.length - 1, slot))][axis];
    }

    /** id couleur EXACT, ou nom joli insensible à la casse ; null sinon. */
    public String coatOf(String arg) {
        // A null argument returns null instead of throwing.
        if (arg == null) return null;
        for (int i = 0; i < coats.length; i++) {
            // The id must match exactly, but the display name ignores case. With coatNames
            // {"robe"}, "ROBE" returns the id, while "Cheval_Bai" does not match "cheval_bai".
            if (coats[i].equals(arg) || coatNames[i].equalsIgnoreCase(arg)) return coats[i];
        }
        return null;
    }

    public static MountKind byId(String id) {
        if (id == null) return null;
        // Accepts either the exact id or the constant name in any case, so "cheval_alezan_brule"
        // and "alezan_brule" both give ALEZAN_BRULE. The scan follows declaration order and
        // returns the first match.
        for (MountKind k : values()) if (k.id.equals(id) || k.name().equalsIgnoreCase(id)) return k;
        return null;
    }

    public static MountKind byIndex(int i) {
        MountKind[] v = values();
        // Never returns null: −1 or any index ≥ values().length yields HORSE.
        return (i < 0 || i >= v.length) ? HORSE : v[i];
    }

    public static final String LIEN_PREFIX = "lien:";
    /** coat "lien:x" → "x" ; null si la coat n'est PAS une apparence companion. */
    public static String lienCompanion(String coat) {
        // The prefix alone does not count, because something must follow it. "lien:" returns null
        // and "lien:abc" returns "abc"; a null coat also returns null.
        return coat != null && coat.startsWith(LIEN_PREFIX) && coat.length() > LIEN_PREFIX.length()
                ? coat.substring(LIEN_PREFIX.length()) : null;
    }

    /** Cheval du compagnon {@code companionId} si l'espece est "cheval" (HORSE par defaut), sinon null. */
    public static MountKind ofCompanion(String companionId, String species) {
        // Species must equal "cheval" exactly, so a null species returns null, as does a null
        // companion id.
        if (companionId == null || !"cheval".equals(species)) return null;
        MountKind k = byId(companionId);
        // A companion id that matches no constant still yields a horse, HORSE, rather than null.
        return (k != null) ? k : HORSE;
    }
}
