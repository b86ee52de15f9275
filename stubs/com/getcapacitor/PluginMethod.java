// Stand-in for Capacitor's @PluginMethod (the web runtime that hosts these plug-ins), written from this
// project's callers: marks a method that the page may call by name.
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Capacitor's annotation also takes a returnType; this one takes none.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {}
