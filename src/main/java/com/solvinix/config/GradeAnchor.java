package com.solvinix.config;

import java.util.List;

/**
 * The grade IDs as published by the last accepted load of {@code config/ranks.json}.
 * {@code null} until a list has been published.
 */
public final class GradeAnchor {

    private GradeAnchor() {
    }

    /**
     * Volatile, so readers see a newly published list without locking.
     */
    private static volatile List<String> ids;

    /** Publishes an immutable copy of the grade ids, or clears them on {@code null}. */
    public static void set(List<String> gradeIds) {
        // List.copyOf throws on a null element, so a list holding null is never published.
        ids = gradeIds == null ? null : List.copyOf(gradeIds);
    }

    /** The grade at that index, or {@code null} when it is unknown or nothing has been loaded yet. */
    public static String idAt(int index) {
        // Read once into a local, so a concurrent set() cannot swap the list between the bounds
        // check and get().
        List<String> l = ids;
        return l == null || index < 0 || index >= l.size() ? null : l.get(index);
    }

    /** The index of that id. -1 when it is not a grade OR nothing has been loaded yet. */
    public static int indexOf(String id) {
        List<String> l = ids;
        return l == null || id == null ? -1 : l.indexOf(id);
    }

    /** Whether a grade list has been published. */
    public static boolean known() {
        return ids != null;
    }
}
