// Stand-in for FML's @EventBusSubscriber (not the real class): marks a class whose static
// @SubscribeEvent methods the host launcher registers on the mod bus or on NeoForge.EVENT_BUS.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    /** The sides on which the class is subscribed. */
    Dist[] value() default { Dist.CLIENT, Dist.DEDICATED_SERVER };

    /** The mod that owns the subscriber ("" = the only mod). */
    String modid() default "";

    /** The bus the static listeners go on. */
    Bus bus() default Bus.GAME;

    enum Bus {
        /** NeoForge.EVENT_BUS: the game's events. */
        GAME,
        /** The mod's own bus: setup and registration events. */
        MOD
    }
}
