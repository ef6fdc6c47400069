// Stand-in for FML's @Mod (not the real class): marks the mod's main class; the host launcher
// finds it at run time and constructs it with the mod bus and the mod's container.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    /** The mod id. */
    String value();

    /** The sides this entry point is loaded on. */
    Dist[] dist() default { Dist.CLIENT, Dist.DEDICATED_SERVER };
}
