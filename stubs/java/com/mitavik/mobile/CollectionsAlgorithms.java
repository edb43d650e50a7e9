/*
 * Stand-in for the Mobile OCR Engine SDK's Java layer (com.mitavik.mobile), which is not served: written from
 * its callers in the app and in the SDK classes that ship with it; only the members they use.
 */
package com.mitavik.mobile;

import java.util.Collection;
import java.util.Iterator;

public final class CollectionsAlgorithms {
    private CollectionsAlgorithms() {
    }

    /** Keeps in the collection only the elements that the predicate accepts. */
    public static <T> void filter(Predicate<? super T> predicate, Collection<T> collection) {
        for (Iterator<T> it = collection.iterator(); it.hasNext();) {
            if (!predicate.apply(it.next())) {
                it.remove();
            }
        }
    }
}
