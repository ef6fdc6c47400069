package com.solvinix.client.compat;

import java.lang.reflect.Method;

import net.neoforged.fml.ModList;

/**
 * Probe Iris par reflexion, sans dependance de compilation : on demande a son
 * API v0 si un shader pack est ACTIF (pas seulement installe). Retourne false
 * si Iris est absent ou si l'API est introuvable. Le lookup des Method est fait
 * une seule fois ; une erreur d'appel n'est jamais propagee.
 */
public final class IrisState {
    private IrisState() {}

    private static Method instance;
    private static Method inUse;
    private static boolean checked;

    /** true si un shader pack Iris est actuellement actif. */
    public static boolean packInUse() {
        // checked is set before the lookup, so a lookup that fails or finds no Iris is never
        // retried. In that case packInUse stays false.
        if (!checked) {
            checked = true;
            try {
                if (ModList.get().isLoaded("iris")) {
                    Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                    instance = api.getMethod("getInstance");
                    inUse = api.getMethod("isShaderPackInUse");
                }
            } catch (Throwable ignored) {
                // Both handles are cleared, so a partial lookup never leaves inUse set without
                // instance.
                inUse = null; instance = null;
            }
        }
        if (inUse == null) return false;
        try {
            // getInstance is static, hence the null receiver. Its result is the receiver for
            // isShaderPackInUse.
            return (boolean) inUse.invoke(instance.invoke(null));
        } catch (Throwable never) {
            return false;
        }
    }
}
