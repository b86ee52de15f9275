// Stand-in for Capacitor's @CapacitorPlugin, written from this project's callers: the name the page
// calls a plug-in by, and the permissions it may ask for.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name() default "";

    Permission[] permissions() default {};
}
