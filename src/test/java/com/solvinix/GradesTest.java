package com.solvinix;

import host.Session;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Grades and objectives: the jobs that /rank fronts. */
class GradesTest {

    @Test
    void rankShowsTheScreenAndInfoTheProgress() {
        String out = Session.run("join Alice op", "Alice: /rank", "screen", "Alice: /rank info");
        assertTrue(out.contains("Grade 1 / 30"), out);
        assertTrue(out.contains("=== Rank Info: Alice ==="), out);
        assertTrue(out.contains("Jours de connexion: 1 / 1"), out);
    }
}
