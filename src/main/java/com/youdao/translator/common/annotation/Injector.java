/*
 * Walks from the target's runtime class up through its superclasses, stopping before Object. Each
 * ViewId field is assigned, by reflection, the view with that id, looked up in the given view or
 * else in the activity.
 */
package com.youdao.translator.common.annotation;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;

/**
 * Fills every {@link ViewId} field of a target, its superclasses included, with the view of that
 * id found in the source.
 */
public class Injector {

    public static void inject(Object target, View source) {
        inject(target, source, null);
    }

    public static void inject(Object target, Activity source) {
        inject(target, null, source);
    }

    /**
     * The public overloads pass exactly one non-null source, and a non-null view takes precedence.
     */
    private static void inject(Object target, View view, Activity activity) {
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ViewId viewId = field.getAnnotation(ViewId.class);
                if (viewId == null) {
                    continue;
                }
                // An id not found in the source assigns null without raising an error.
                View found = view != null ? view.findViewById(viewId.value()) : activity.findViewById(viewId.value());
                try {
                    // Needed because annotated fields are usually private.
                    field.setAccessible(true);
                    field.set(target, found);
                } catch (IllegalAccessException e) {
                    // Rethrown unchecked so callers need no throws clause.
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
