/*
 * Reaches Sophisticated Backpacks only through reflection and the data component registry, so no
 * class of that mod is linked at compile time. storageUuid reads the storage component, whose type
 * is looked up once and cached. storageSnapshot and rebuild pass that UUID to the mod's
 * BackpackStorage singleton through invokeStorage. inventory and upgrades build the mod's backpack
 * wrapper from the stack through handler. Every failed lookup or call ends in null, or in the
 * stack returned unchanged.
 */
package com.solvinix.moderation;

import com.solvinix.Ranks;
import com.solvinix.data.DeathRecord;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Sacs a dos a stockage partage (Sophisticated Backpacks, optionnel, reflexion pure) : le contenu
 * d'un tel sac ne vit pas dans l'objet mais dans un stockage du monde, repere par l'UUID du
 * composant {@code sophisticatedcore:storage_uuid}. Sert au journal des morts (instantane du
 * stockage), aux remboursements (remise du stockage) et au suivi d'aide (lecture du contenu).
 * Sans le mod, tout renvoie null et les objets restent des objets ordinaires.
 */
public final class BackpackCompat {

    private BackpackCompat() {}

    private static final String NAMESPACE = "sophisticatedbackpacks";
    private static final String STORAGE_UUID = "sophisticatedcore:storage_uuid";
    private static final String STORAGE_CLASS = "net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackStorage";
    private static final String WRAPPER_CLASS = "net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper";

    private static Object storageUuidType;
    /**
     * Set on the first lookup whether or not a type was found, so a missing component is
     * remembered as null and never looked up again.
     */
    private static boolean storageUuidLooked;

    private static Object storageUuidType() {
        if (!storageUuidLooked) {
            storageUuidLooked = true;
            try {
                storageUuidType = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(STORAGE_UUID));
            } catch (RuntimeException e) {
                storageUuidType = null;
            }
        }
        return storageUuidType;
    }

    /** "sophisticatedbackpacks" pour un sac de ce mod (ou un objet portant un stockage), sinon null. */
    public static String kindOf(ItemStack s) {
        if (s == null || s.isEmpty()) return null;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(s.getItem());
        if (id != null && NAMESPACE.equals(id.getNamespace())) return NAMESPACE;
        // A stack outside the mod's namespace still counts when it carries the storage component.
        return storageUuid(s) != null ? NAMESPACE : null;
    }

    /** L'UUID du stockage du sac, ou null. */
    public static UUID storageUuid(ItemStack s) {
        if (s == null || s.isEmpty()) return null;
        Object t = storageUuidType();
        // Fails when the component is not registered, so then no stack has a storage UUID.
        if (!(t instanceof DataComponentType<?> type)) return null;
        try {
            Object v = s.get(type);
            return v instanceof UUID u ? u : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Copie du contenu du stockage du sac (NBT du mod), ou null sans le mod ou sans stockage. */
    public static CompoundTag storageSnapshot(ItemStack s) {
        UUID id = storageUuid(s);
        if (id == null) return null;
        Object contents = invokeStorage("getOrCreateBackpackContents", id);
        // The copy detaches the snapshot from the storage's live tag, so later changes to the
        // backpack do not alter what was recorded.
        return contents instanceof CompoundTag tag ? tag.copy() : null;
    }

    /** L'inventaire principal du sac, ou null. */
    public static IItemHandler inventory(ItemStack s, HolderLookup.Provider reg) {
        return handler(s, "getInventoryHandler");
    }

    /** Les modules (upgrades) du sac, ou null. */
    public static IItemHandler upgrades(ItemStack s, HolderLookup.Provider reg) {
        return handler(s, "getUpgradeHandler");
    }

    /**
     * Remet le stockage enregistre a la mort ({@code e.storage()}) sous l'UUID du sac rendu, pour
     * que le sac rembourse retrouve son contenu. Sans le mod (ou SNBT illisible) la pile est rendue
     * telle quelle.
     */
    public static ItemStack rebuild(ItemStack s, DeathRecord.ItemEntry e, DeathRecord rec) {
        if (s == null || s.isEmpty() || e == null || !e.isBackpack()) return s;
        UUID id = storageUuid(s);
        if (id == null) {
            // A stack without the component falls back to the UUID recorded at death; a null or
            // malformed string makes fromString throw, and the stack is returned as is.
            try { id = UUID.fromString(e.storageUuid()); } catch (RuntimeException ex) { return s; }
        }
        CompoundTag storage;
        try {
            // The death record keeps the storage as SNBT text; parseTag throws a checked exception
            // on bad syntax, hence the broad catch.
            storage = TagParser.parseTag(e.storage());
        } catch (Exception ex) {
            Ranks.LOGGER.warn("[refund] unreadable backpack storage for {} ({})", e.id(), ex.toString());
            return s;
        }
        // The result is ignored: when the call cannot be made, nothing is restored but the stack
        // is still returned.
        invokeStorage("setBackpackContents", id, storage);
        return s;
    }

    // ----- reflexion -----

    private static Object invokeStorage(String method, Object... args) {
        try {
            Class<?> c = Class.forName(STORAGE_CLASS);
            // The storage comes from the class's static get(); a null there means there is no
            // storage to call.
            Object storage = c.getMethod("get").invoke(null);
            if (storage == null) return null;
            for (Method m : c.getMethods()) {
                // Methods are matched by name and argument count only, and the first match in
                // getMethods is invoked with the given arguments.
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(storage, args);
                }
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            // Mod absent or API changed: no shared storage.
        }
        return null;
    }

    private static IItemHandler handler(ItemStack s, String getter) {
        if (kindOf(s) == null) return null;
        try {
            Class<?> c = Class.forName(WRAPPER_CLASS);
            Object wrapper = null;
            // Factory names are tried in order. Only a missing method moves on to the next name;
            // any other failure ends in the outer catch and returns null.
            for (String f : new String[]{"fromStack", "fromData", "of"}) {
                try {
                    wrapper = c.getMethod(f, ItemStack.class).invoke(null, s);
                    break;
                } catch (NoSuchMethodException ignored) {
                }
            }
            if (wrapper == null) return null;
            // The getter is looked up on the wrapper's runtime class and must take no arguments; a
            // result that is not an IItemHandler gives null.
            Object h = wrapper.getClass().getMethod(getter).invoke(wrapper);
            return h instanceof IItemHandler ih ? ih : null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return null;
        }
    }
}
