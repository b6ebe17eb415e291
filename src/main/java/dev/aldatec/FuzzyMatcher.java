package dev.aldatec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Smith-Waterman fuzzy string matching, adapted for command palette use.
 * Scores the best alignment of pattern against text
 * with affine gap penalties.
 */
@Environment(EnvType.CLIENT)
public final class FuzzyMatcher {

    /**
     * Each matched character earns this base; the bonuses below add on top of it.
     */
    private static final int SCORE_MATCH = 16;
    private static final int SCORE_CONSECUTIVE = 8;
    private static final int SCORE_WORD_BOUNDARY = 8;
    private static final int SCORE_CAMEL_CASE = 8;
    private static final int SCORE_FIRST_CHAR = 12;
    private static final int SCORE_EXACT_CASE = 2;
    private static final int PENALTY_GAP_START = -3;
    private static final int PENALTY_GAP_EXTEND = -1;
    private static final int PENALTY_LEADING = -1;
    /**
     * Half of MIN_VALUE marks "no alignment" while leaving room to add penalties without wrapping
     * around.
     */
    static final int NEG_INF = Integer.MIN_VALUE / 2;

    /**
     * Rolling rows reused across calls and grown only when a longer text arrives; shared static
     * state means calls must not run concurrently.
     */
    private static int[] hPrev = new int[256], hCurr = new int[256];
    private static boolean[] consPrev = new boolean[256], consCurr = new boolean[256];

    // Full matrices for traceback (overwritten each call, only grow)
    private static int[][] hFull;
    private static boolean[][] consFull;

    private FuzzyMatcher() {}

    /**
     * Fast score-only Smith-Waterman match for ranking during search.
     * Uses O(n) space in the text length. Does NOT compute matched indices.
     */
    public static int scoreOnly(String pattern, String text) {
        // An empty pattern matches anything with score 0; an empty text never matches a non-empty
        // pattern.
        if (pattern == null || pattern.isEmpty()) return 0;
        if (text == null || text.isEmpty()) return NEG_INF;

        int m = pattern.length();
        int n = text.length();
        String lp = pattern.toLowerCase();
        String lt = text.toLowerCase();

        // Quick reject: verify subsequence match
        int pi = 0;
        // Case-insensitive in-order scan: if the pattern is not a subsequence of the text, no
        // alignment can exist, so the dynamic program is skipped.
        for (int ti = 0; ti < n && pi < m; ti++) {
            if (lt.charAt(ti) == lp.charAt(pi)) pi++;
        }
        if (pi != m) return NEG_INF;

        if (n + 1 > hPrev.length) {
            // Doubles capacity, e.g. a 300-char text with 256-slot rows grows them to 512, so
            // repeated growth stays rare.
            int cap = Math.max(n + 1, hPrev.length * 2);
            hPrev = new int[cap]; hCurr = new int[cap];
            consPrev = new boolean[cap]; consCurr = new boolean[cap];
        }

        // Row 0 scores 0 everywhere: an empty pattern prefix aligns anywhere at no cost.
        for (int j = 0; j <= n; j++) { hPrev[j] = 0; consPrev[j] = false; }

        for (int i = 1; i <= m; i++) {
            char pc = lp.charAt(i - 1);
            int bestFromPrev = NEG_INF;
            // Reset hCurr — stale values from array swap
            for (int j = 0; j <= n; j++) { hCurr[j] = NEG_INF; consCurr[j] = false; }

            // Starts at j = i because i pattern characters need at least i text characters.
            for (int j = i; j <= n; j++) {
                // Tracks the best score in row i-1 up to column j-1, decayed by 1 per column
                // passed, giving the gap-extend cost.
                if (hPrev[j - 1] != NEG_INF && hPrev[j - 1] > bestFromPrev) {
                    bestFromPrev = hPrev[j - 1];
                }

                char tc = lt.charAt(j - 1);
                if (pc != tc) {
                    // Decay continues on mismatches so a longer gap costs more.
                    if (bestFromPrev != NEG_INF) bestFromPrev--;
                    continue;
                }

                int posBonus = positionBonus(text, pattern, j - 1, i - 1);

                int scoreC = NEG_INF;
                // The consecutive case extends a match that ended exactly at the previous text
                // character.
                if (i >= 2 && j >= 2 && hPrev[j - 1] != NEG_INF) {
                    scoreC = hPrev[j - 1] + SCORE_MATCH + SCORE_CONSECUTIVE + posBonus;
                    // A third or later adjacent match in a run gets the extension bonus on top of
                    // the consecutive bonus.
                    if (consPrev[j - 1]) scoreC += SCORE_EXTENSION_BONUS;
                }

                int scoreG = NEG_INF;
                if (bestFromPrev != NEG_INF) {
                    scoreG = bestFromPrev + SCORE_MATCH + PENALTY_GAP_START + posBonus;
                }
                // Row 1: match directly at text[j-1] with LEADING for skipped chars
                if (i == 1) {
                    // Leading skip costs 1 per character, e.g. a first match at index 5 scores 16
                    // + bonus - 5.
                    scoreG = SCORE_MATCH + posBonus + (j - 1) * PENALTY_LEADING;
                }

                // Ties favor the consecutive case so traceback follows runs.
                if (scoreC >= scoreG && scoreC != NEG_INF) {
                    hCurr[j] = scoreC; consCurr[j] = true;
                } else if (scoreG != NEG_INF) {
                    hCurr[j] = scoreG; consCurr[j] = false;
                }

                if (bestFromPrev != NEG_INF) bestFromPrev--;
            }

            // Swap rows so hPrev always holds the row just finished; hCurr is reset at the top of
            // the next pass.
            int[] tmpH = hPrev; hPrev = hCurr; hCurr = tmpH;
            boolean[] tmpC = consPrev; consPrev = consCurr; consCurr = tmpC;
        }

        int best = NEG_INF;
        // The last row's best over all end positions is the score; alignment may end before the
        // text does.
        for (int j = m; j <= n; j++) {
            if (hPrev[j] > best) best = hPrev[j];
        }
        return best;
    }

    // Bonus points for each consecutive alignment beyond the second.
    private static final int SCORE_EXTENSION_BONUS = 4;

    /**
     * Full Smith-Waterman match with traceback for highlighting.
     * Finds the best alignment of pattern against text.
     */
    public static MatchResult matchWithIndices(String pattern, String text) {
        if (pattern == null || pattern.isEmpty()) {
            return new MatchResult(true, 0, Collections.emptyList());
        }
        if (text == null || text.isEmpty()) {
            return MatchResult.NO_MATCH;
        }

        int m = pattern.length();
        int n = text.length();
        String lp = pattern.toLowerCase();
        String lt = text.toLowerCase();

        // Quick reject: verify subsequence match
        int pi = 0;
        for (int ti = 0; ti < n && pi < m; ti++) {
            if (lt.charAt(ti) == lp.charAt(pi)) pi++;
        }
        if (pi != m) return MatchResult.NO_MATCH;

        // Ensure full matrices are large enough
        if (hFull == null || hFull.length < m + 1 || hFull[0].length < n + 1) {
            hFull = new int[m + 1][n + 1];
            consFull = new boolean[m + 1][n + 1];
        }

        // Row 0: best alignment of empty pattern is 0 at every position
        for (int j = 0; j <= n; j++) { hFull[0][j] = 0; consFull[0][j] = false; }
        // Row 1-m: initially NEG_INF
        for (int i = 1; i <= m; i++)
            for (int j = 0; j <= n; j++) { hFull[i][j] = NEG_INF; consFull[i][j] = false; }

        for (int i = 1; i <= m; i++) {
            char pc = lp.charAt(i - 1);
            int bestFromPrev = NEG_INF;

            for (int j = i; j <= n; j++) {
                if (hFull[i - 1][j - 1] != NEG_INF && hFull[i - 1][j - 1] > bestFromPrev) {
                    bestFromPrev = hFull[i - 1][j - 1];
                }

                char tc = lt.charAt(j - 1);
                if (pc != tc) {
                    if (bestFromPrev != NEG_INF) bestFromPrev--;
                    continue;
                }

                int posBonus = positionBonus(text, pattern, j - 1, i - 1);

                // Case C: consecutive alignment (requires j >= 2 for j-1 >= 1)
                int scoreC = NEG_INF;
                if (i >= 2 && j >= 2 && hFull[i - 1][j - 1] != NEG_INF) {
                    scoreC = hFull[i - 1][j - 1] + SCORE_MATCH + SCORE_CONSECUTIVE + posBonus;
                    if (consFull[i - 1][j - 1]) scoreC += SCORE_EXTENSION_BONUS;
                }

                // Case G: gap (forward match after best in row i-1)
                int scoreG = NEG_INF;
                if (bestFromPrev != NEG_INF) {
                    scoreG = bestFromPrev + SCORE_MATCH + PENALTY_GAP_START + posBonus;
                }
                // Row 1: match directly at text[j-1] with LEADING for skipped chars
                if (i == 1) {
                    scoreG = SCORE_MATCH + posBonus + (j - 1) * PENALTY_LEADING;
                }

                if (scoreC >= scoreG && scoreC != NEG_INF) {
                    hFull[i][j] = scoreC;
                    consFull[i][j] = true;
                } else if (scoreG != NEG_INF) {
                    hFull[i][j] = scoreG;
                    consFull[i][j] = false;
                }

                if (bestFromPrev != NEG_INF) bestFromPrev--;
            }
        }

        // Find best end position in the last row
        int bestScore = NEG_INF;
        int bestEnd = -1;
        for (int j = m; j <= n; j++) {
            if (hFull[m][j] > bestScore) {
                bestScore = hFull[m][j];
                bestEnd = j;
            }
        }

        if (bestScore == NEG_INF) return MatchResult.NO_MATCH;

        // Traceback to find matched indices
        List<Integer> indices = new ArrayList<>(m);
        // Traceback from the best end cell, recording the text index matched at each pattern row.
        int ci = m, cj = bestEnd;
        while (ci > 0) {
            indices.add(cj - 1);
            // A consecutive cell came from the diagonal, so step back one row and one column.
            if (consFull[ci][cj] && ci >= 2) {
                ci--; cj--;
            } else {
                ci--;
                if (ci == 0) break;
                // A gap cell came from the cell left of cj in the previous row that is highest
                // after the forward pass's decay of 1 per column passed.
                int bestK = -1, bestVal = NEG_INF;
                for (int k = ci; k < cj; k++) {
                    if (hFull[ci][k] != NEG_INF && hFull[ci][k] - (cj - 1 - k) > bestVal) {
                        bestVal = hFull[ci][k] - (cj - 1 - k);
                        bestK = k;
                    }
                }
                cj = bestK;
            }
        }
        Collections.reverse(indices);

        return new MatchResult(true, bestScore, indices);
    }

    /** Positional scoring bonus (word-boundary, CamelCase, first-char, exact-case). */
    private static int positionBonus(String text, String pattern, int textIdx, int patternIdx) {
        int bonus = 0;

        if (textIdx == 0) {
            bonus += SCORE_FIRST_CHAR;
        }

        // Text start counts as both first char and word boundary, e.g. 12 + 8 = 20 extra at index
        // 0.
        if (textIdx == 0 || isSeparator(text.charAt(textIdx - 1))) {
            bonus += SCORE_WORD_BOUNDARY;
        }

        if (textIdx > 0
                && Character.isLowerCase(text.charAt(textIdx - 1))
                && Character.isUpperCase(text.charAt(textIdx))) {
            bonus += SCORE_CAMEL_CASE;
        }

        // Compares original case, so exact-case earns 2 only when characters match without
        // lowercasing.
        if (pattern.charAt(patternIdx) == text.charAt(textIdx)) {
            bonus += SCORE_EXACT_CASE;
        }

        return bonus;
    }

    private static boolean isSeparator(char c) {
        return c == '/' || c == ' ' || c == '_' || c == '-' || c == '.' || c == ':';
    }

    @Environment(EnvType.CLIENT)
    public record MatchResult(boolean matches, int score, List<Integer> matchedIndices) {
        static final MatchResult NO_MATCH = new MatchResult(false, 0, Collections.emptyList());
    }
}
