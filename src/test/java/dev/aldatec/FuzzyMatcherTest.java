/*
 * Checks FuzzyMatcher on short strings. scoreOnly and matchWithIndices must agree on the score,
 * and a pattern that is not an in-order, case-insensitive subsequence scores NEG_INF. The indices
 * returned must come from the highest-scoring alignment.
 */
package dev.aldatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class FuzzyMatcherTest {

    @Test
    void patternThatIsNoSubsequenceDoesNotMatch() {
        assertEquals(FuzzyMatcher.NEG_INF, FuzzyMatcher.scoreOnly("ba", "abc"));
        assertFalse(FuzzyMatcher.matchWithIndices("ba", "abc").matches());
    }

    @Test
    void matchingIgnoresCase() {
        assertEquals(List.of(0, 1), FuzzyMatcher.matchWithIndices("TP", "tp @a").matchedIndices());
    }

    @Test
    void bothMatchersAgreeOnTheScore() {
        for (String text : List.of("/gamemode creative", "give me more", "GameMode")) {
            assertEquals(FuzzyMatcher.scoreOnly("gm", text), FuzzyMatcher.matchWithIndices("gm", text).score());
        }
    }

    @Test
    void wordStartsAndRunsOutscoreScatteredLetters() {
        assertTrue(FuzzyMatcher.scoreOnly("m", "xx mode") > FuzzyMatcher.scoreOnly("m", "xxxmode"));
        assertTrue(FuzzyMatcher.scoreOnly("ode", "xmodex") > FuzzyMatcher.scoreOnly("ode", "xoxdxe"));
    }

    @Test
    void indicesAreThoseOfTheBestAlignment() {
        // In "game mode" the m at 2 is passed over for the m and o of "mode" at 5 and 6.
        assertEquals(List.of(5, 6), FuzzyMatcher.matchWithIndices("mo", "game mode").matchedIndices());
        // The nearer 'a' wins once the gap to the first one is charged.
        String text = "xa" + "x".repeat(9) + "_a_b";
        // The positions are x 0, a 1, nine x at 2 to 10, _ 11, a 12, _ 13 and b 14.
        assertEquals(List.of(12, 14), FuzzyMatcher.matchWithIndices("ab", text).matchedIndices());
    }
}
