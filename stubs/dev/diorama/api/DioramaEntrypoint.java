// Stand-in for Diorama's DioramaEntrypoint annotation (not the real class): marks an addon class for Diorama to load.
package dev.diorama.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DioramaEntrypoint {
}
