package com.solvinix.activity;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AbstractFurnaceMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.BeaconMenu;
import net.minecraft.world.inventory.BrewingStandMenu;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.CrafterMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.HorseInventoryMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.LecternMenu;
import net.minecraft.world.inventory.LoomMenu;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.inventory.StonecutterMenu;

/**
 * Estados de actividad del jugador (server) y flags que se comparten con el
 * resto del mundo.
 */
public final class ActivityState {
    /** Sin actividad declarada. Es también la prioridad MÁS baja. */
    public static final int NONE        = 0;
    // --- estados de UI ---
    public static final int CHAT        = 1;
    public static final int INVENTORY   = 2; // inventario del jugador
    /** Carnet; también lo usa el atril (LecternMenu). */
    public static final int CARNET      = 3;
    /**
     * needsBlock relies on CONTAINER..BREWING being the contiguous IDs 4..9.
     */
    public static final int CONTAINER   = 4; // contenedor con posición
    public static final int CRAFTING    = 5;
    public static final int FURNACE     = 6;
    public static final int ANVIL       = 7;
    public static final int ENCHANT     = 8;
    public static final int BREWING     = 9;
    /**
     * BROWSE sits outside that range, so it never needs a block.
     */
    public static final int BROWSE      = 10; // menús sin posición válida
    // --- teléfono y llamadas ---
    public static final int PHONE       = 11; // Pocket Phone
    public static final int CALL_DIAL   = 12; // marcando
    public static final int CALL_RING   = 13; // sonando
    public static final int CALL_TALK   = 14; // en conversación

    /**
     * One past the highest ID (CALL_TALK = 14). isValid and NAMES depend on it, so a new state
     * needs COUNT and NAMES updated.
     */
    public static final int COUNT = 15;

    // --- flags ---
    /** Está escribiendo. Solo vale con estado CHAT. */
    public static final int TYPING  = 1;
    /** Música del teléfono; se descarta si no tiene teléfono. */
    public static final int MUSIC   = 2;
    /** Comparte su música; solo se acepta junto con MUSIC. */
    public static final int SHARED  = 4;
    /** Oye a alguien que comparte música a <= MUSIC_RANGE; lo confirma el server. */
    public static final int HEARS   = 8;
    /** Hablando en CALL_TALK con micrófono reciente. Lo pone el server. */
    public static final int CALL_VOICE = 16;
    /** Vídeo; solo se mantiene en estados de llamada. */
    public static final int VIDEO = 32;
    /** Todos los bits de flags (0..5). */
    public static final int FLAG_MASK   = 63;
    /** Flags que el server acepta del cliente (TYPING aparte, solo en CHAT). */
    public static final int CLIENT_FLAGS = MUSIC | SHARED | HEARS | VIDEO;
    /** Flags que solo valen con PocketLink activo. */
    public static final int POCKET_FLAGS = MUSIC | SHARED | HEARS | CALL_VOICE | VIDEO;
    /** Radio de la música compartida, en bloques. */
    public static final double MUSIC_RANGE = 24.0;
    /** Antigüedad máxima del último paquete de micrófono para contar como
     *  hablando. */
    public static final long CALL_VOICE_MS = 300L;

    /** Resultado de classifyMenu cuando el menú no se identifica. */
    public static final int UNKNOWN = -1;

    /**
     * Indexed by state ID, so order and length must match the constants 0..COUNT-1.
     */
    private static final String[] NAMES = {
            "NONE", "CHAT", "INVENTORY", "CARNET", "CONTAINER", "CRAFTING",
            "FURNACE", "ANVIL", "ENCHANT", "BREWING", "BROWSE", "PHONE",
            "CALL_DIAL", "CALL_RING", "CALL_TALK"
    };

    private ActivityState() {}

    /** True si el ID está dentro del rango conocido. */
    public static boolean isValid(int state) {
        return state >= 0 && state < COUNT;
    }

    /** Clamp defensivo para IDs fuera de rango. */
    public static int sanitize(int state) {
        // Example: 15 and UNKNOWN (-1) both become NONE.
        return isValid(state) ? state : NONE;
    }

    /** Recorta los flags a FLAG_MASK. */
    public static int sanitizeFlags(int flags) {
        // Bits above 5 are dropped. Example: 66 & 63 = 2, which is MUSIC.
        return flags & FLAG_MASK;
    }

    /** Estados que el CLIENTE puede declarar por packet. */
    public static boolean isClientReportable(int state) {
        // Menu, BROWSE and call states are derived by the server, so a client cannot declare them.
        return state == NONE || state == CHAT || state == INVENTORY
                || state == CARNET || state == PHONE;
    }

    /** Flags que el server ACEPTA del cliente: CLIENT_FLAGS, TYPING solo en
     *  CHAT, y SHARED solo junto con MUSIC. */
    public static int acceptClientFlags(int state, int flags) {
        // CALL_VOICE is not in CLIENT_FLAGS, so a client can never set it here. Example: INVENTORY
        // with TYPING|SHARED (5) gives 0, and CHAT with TYPING|MUSIC|SHARED (7) keeps 7.
        int accepted = flags & CLIENT_FLAGS;
        if (state == CHAT) accepted |= flags & TYPING;
        // Runs after masking, so SHARED depends only on the accepted MUSIC bit.
        if ((accepted & MUSIC) == 0) accepted &= ~SHARED;
        return accepted;
    }

    /** True si el estado es un estado de llamada. */
    public static boolean isCall(int state) {
        return state == CALL_DIAL || state == CALL_RING || state == CALL_TALK;
    }

    /** Mapea el estado de llamada de PocketLink a un estado: 1=marcando,
     *  2=sonando, 3=en conversación; cualquier otro valor es NONE. */
    public static int fromPocketCall(int pocketState) {
        // 0 and any unexpected PocketLink value map to NONE.
        switch (pocketState) {
            case 1: return CALL_DIAL;
            case 2: return CALL_RING;
            case 3: return CALL_TALK;
            default: return NONE;
        }
    }

    /** True si la distancia (dx,dy,dz) cae dentro de MUSIC_RANGE. */
    public static boolean inMusicRange(double dx, double dy, double dz) {
        // Compares squares to avoid a square root: 24² = 576. Example: offset (20, 0, 13) gives
        // 400 + 169 = 569, which is in range.
        return dx * dx + dy * dy + dz * dz
                <= MUSIC_RANGE * MUSIC_RANGE;
    }

    /**
     * La máscara que ve el resto del mundo: TYPING solo en CHAT, MUSIC/SHARED
     * solo con teléfono, HEARS solo si el server lo confirmó, VIDEO solo en
     * llamada y CALL_VOICE si está hablando en CALL_TALK.
     */
    public static int finalFlags(int state, int accepted,
                                 boolean phone, boolean hears, boolean talking) {
        // Only client-acceptable bits survive, so CALL_VOICE comes solely from talking below.
        int f = accepted & (CLIENT_FLAGS | TYPING);
        if (state != CHAT) f &= ~TYPING;
        if (!phone) f &= ~(MUSIC | SHARED);
        if (!hears) f &= ~HEARS;
        // VIDEO is dropped outside the three call states.
        if (!isCall(state)) f &= ~VIDEO;
        if (state == CALL_TALK && talking) f |= CALL_VOICE;
        return f;
    }

    /** True si el estado requiere una posición válida. */
    public static boolean needsBlock(int state) {
        // Example: CONTAINER (4) and BREWING (9) need a block, BROWSE (10) and CARNET (3) do not.
        return state >= CONTAINER && state <= BREWING;
    }

    /** Prioridad del estado. */
    public static int priority(int state) {
        // Invalid IDs rank with NONE. The order is block states and BROWSE 50, calls 45, CHAT 40,
        // and INVENTORY, CARNET and PHONE 30.
        if (state == NONE || !isValid(state)) return 0;
        // Estados con bloque y BROWSE = máxima.
        if (needsBlock(state) || state == BROWSE) return 50;
        if (isCall(state)) return 45;
        if (state == CHAT) return 40;
        return 30;
    }

    /** Nombre interno del estado; "?" + ID para los inválidos. */
    public static String name(int state) {
        // Example: name(20) is "?20" and name(-1) is "?-1".
        return isValid(state) ? NAMES[state] : "?" + state;
    }

    /**
     * Mapea un menú a un estado. Inventario, mercader, caballo y baliza no
     * cuentan (NONE); lo que no se reconoce devuelve UNKNOWN.
     */
    public static int classifyMenu(AbstractContainerMenu menu) {
        if (menu == null) return NONE;
        try {
            // Exclusions are checked first, so these menus never reach a later match.
            if (menu instanceof InventoryMenu || menu instanceof MerchantMenu
                    || menu instanceof HorseInventoryMenu || menu instanceof BeaconMenu)
                return NONE;
            // Returned with or without a block; resolveMenu turns it into BROWSE when none was
            // aimed at.
            if (menu instanceof ChestMenu  || menu instanceof ShulkerBoxMenu
                    || menu instanceof DispenserMenu || menu instanceof HopperMenu)
                return CONTAINER;
            if (menu instanceof CraftingMenu || menu instanceof CrafterMenu
                    || menu instanceof StonecutterMenu || menu instanceof LoomMenu
                    || menu instanceof CartographyTableMenu)
                return CRAFTING;
            // Any AbstractFurnaceMenu subclass lands here.
            if (menu instanceof AbstractFurnaceMenu) return FURNACE;
            if (menu instanceof AnvilMenu || menu instanceof SmithingMenu
                    || menu instanceof GrindstoneMenu)
                return ANVIL;
            if (menu instanceof EnchantmentMenu) return ENCHANT;
            if (menu instanceof BrewingStandMenu) return BREWING;
            // El atril cuenta como Carnet.
            if (menu instanceof LecternMenu) return CARNET;
            return UNKNOWN;
        } catch (Throwable t) {
            // Un menú raro no debe romper la clasificación.
            return UNKNOWN;
        }
    }

    /**
     * Clase del menú + mira válida a un bloque = estado FINAL. Los desconocidos
     * son CONTAINER con bloque y BROWSE sin él; los que necesitan bloque y no
     * lo tienen caen a BROWSE.
     */
    public static int resolveMenu(int classified, boolean hasBlock) {
        if (classified == UNKNOWN) return hasBlock ? CONTAINER : BROWSE;
        // Example: FURNACE without a block gives BROWSE. CARNET stays CARNET because it needs no
        // block.
        if (needsBlock(classified) && !hasBlock) return BROWSE;
        // Any other out-of-range ID falls back to NONE.
        return sanitize(classified);
    }
}
