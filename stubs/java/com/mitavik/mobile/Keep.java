/*
 * Stand-in for the Mobile OCR Engine SDK's Java layer (com.mitavik.mobile), which is not served: written from
 * its callers in the app and in the SDK classes that ship with it; only the members they use.
 */
package com.mitavik.mobile;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks members that native code reaches, so that a shrinker keeps them. */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.TYPE, ElementType.CONSTRUCTOR})
public @interface Keep {
}
