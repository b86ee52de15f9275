// Stand-in for Capacitor's @PermissionCallback, written from this project's callers: marks the method
// that requestPermissionForAlias names, called once the answer comes back.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PermissionCallback {}
