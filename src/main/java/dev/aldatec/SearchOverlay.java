/*
 * Drives a palette of past messages above the chat input. While it is open, each changed query
 * re-ranks every history entry. The ranking adds the fuzzy score, twice the frequency and a bonus
 * that fades with age, and keeps the best ten. Rows are drawn from the bottom up with the best
 * match lowest. Exact matched positions for highlighting are computed only for the visible rows,
 * lazily on the next render after the query changes. The arrow keys, or Ctrl+P and Ctrl+N, move
 * the selection, and getSelectedText returns the chosen message.
 */
package dev.aldatec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.lwjgl.glfw.GLFW;

/**
 * Renders the command palette overlay above the chat input.
 * Shows history entries sorted by frequency + recency, filtered by fuzzy match.
 */
@Environment(EnvType.CLIENT)
public class SearchOverlay {

    private static final int MAX_VISIBLE = 10;
    private static final int ROW_HEIGHT = 12;
    private static final int FILL_COLOR = 0xD0000000;
    private static final int TEXT_COLOR = 0xFFAAAAAA;
    private static final int SELECTED_TEXT_COLOR = 0xFFFFFF00;
    private static final int MATCH_COLOR = 0xFFFFFF00;
    private static final int HINT_COLOR = 0xFF707070;
    private static final int FREQ_COLOR = 0xFF707070;

    private boolean active;
    /**
     * The query the current results were built for; updateQuery recomputes only when the text
     * differs from it.
     */
    private String lastQuery = "";
    /**
     * After updateResults this is a subList view over the ranked list, holding at most MAX_VISIBLE
     * entries in descending score.
     */
    private List<ScoredEntry> results = new ArrayList<>();
    /** All entries the query matched, of which results holds the top MAX_VISIBLE. */
    private int matchCount;
    /**
     * Highlight data parallel to results by index, valid only while visibleMatchQuery equals
     * lastQuery.
     */
    private List<FuzzyMatcher.MatchResult> visibleMatches = new ArrayList<>();
    private String visibleMatchQuery = "";
    /**
     * Index into results, where 0 is the bottom row and the best match.
     */
    private int selectedIndex;

    public boolean isActive() {
        return this.active;
    }

    public void open() {
        this.active = true;
        this.lastQuery = "";
        this.results.clear();
        this.visibleMatches.clear();
        this.visibleMatchQuery = "";
        this.selectedIndex = 0;
        // Fills the list at once so that, before any typing, the palette shows entries ranked by
        // frequency and recency alone.
        this.updateResults("");
    }

    public void close() {
        this.active = false;
        this.lastQuery = "";
        this.results.clear();
        this.visibleMatches.clear();
        this.visibleMatchQuery = "";
        this.selectedIndex = 0;
    }

    public String getSelectedText() {
        if (this.selectedIndex >= 0 && this.selectedIndex < this.results.size()) {
            return this.results.get(this.selectedIndex).entry.message;
        }
        return null;
    }

    public void updateQuery(String query) {
        if (!this.active) return;
        if (!query.equals(this.lastQuery)) {
            this.lastQuery = query;
            this.updateResults(query);
        }
    }

    public boolean handleKeyPressed(int key, int modifiers) {
        if (!this.active) return false;

        boolean ctrl = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;

        if (key == GLFW.GLFW_KEY_UP || (ctrl && key == GLFW.GLFW_KEY_P)) {
            if (!this.results.isEmpty()) {
                // Up raises the index because higher indices are drawn higher on screen; it stops
                // at the top visible row.
                this.selectedIndex = Math.min(this.selectedIndex + 1, this.results.size() - 1);
            }
            return true;
        }

        if (key == GLFW.GLFW_KEY_DOWN || (ctrl && key == GLFW.GLFW_KEY_N)) {
            if (!this.results.isEmpty()) {
                // Down moves toward index 0, the bottom row, and stops there.
                this.selectedIndex = Math.max(this.selectedIndex - 1, 0);
            }
            return true;
        }

        // Keys other than these return false so the caller can still handle them.
        return false;
    }

    private void updateResults(String pattern) {
        long now = System.currentTimeMillis();
        boolean emptyPattern = pattern.isEmpty();

        List<ScoredEntry> scored = new ArrayList<>();
        for (ChatHistoryManager.HistoryEntry entry : ChatHistoryManager.getInstance().getEntries()) {
            // An empty query scores every entry 0, so no entry is dropped.
            int matchScore = emptyPattern ? 0 : FuzzyMatcher.scoreOnly(pattern, entry.message);
            // Non-matching entries are dropped.
            if (matchScore == FuzzyMatcher.NEG_INF) continue;

            long ageMs = now - entry.timestamp;
            // Worth 10 for entries used in the last six minutes, then one less per further 360000
            // ms, and 0 after an hour; an entry 20 minutes old gets 10 minus 1200000 / 360000 = 3,
            // so 7.
            int recencyBonus = (int) Math.max(0, 10 - ageMs / 360_000L);
            // For example, a fuzzy score of 40, frequency 3 and age 20 minutes gives 40 + 6 + 7 =
            // 53.
            int composite = matchScore + entry.frequency * 2 + recencyBonus;
            scored.add(new ScoredEntry(entry, composite));
        }
        // Partial sort: selection sort the top MAX_VISIBLE entries
        int need = Math.min(scored.size(), MAX_VISIBLE);
        partialSort(scored, need);
        // Only the first need positions are in order; the rest of scored stays unsorted.
        this.results = scored.subList(0, need);
        this.matchCount = scored.size();
        this.visibleMatchQuery = "";
        // Resetting the cached query makes the next render recompute highlights for the new top
        // rows.
        this.visibleMatches.clear();
        // Keeps the selection inside the new, possibly shorter list, and at 0 when it is empty.
        this.selectedIndex = Math.min(this.selectedIndex, Math.max(0, this.results.size() - 1));
    }

    /**
     * Selection sort over only the first k slots, costing about k passes over the list; the strict
     * comparison leaves the earlier entry first on a tie.
     */
    private static void partialSort(List<ScoredEntry> list, int k) {
        for (int i = 0; i < k; i++) {
            int bestIdx = i;
            int bestScore = list.get(i).compositeScore;
            for (int j = i + 1; j < list.size(); j++) {
                if (list.get(j).compositeScore > bestScore) {
                    bestScore = list.get(j).compositeScore;
                    bestIdx = j;
                }
            }
            if (bestIdx != i) {
                ScoredEntry tmp = list.get(i);
                list.set(i, list.get(bestIdx));
                list.set(bestIdx, tmp);
            }
        }
    }

    private void ensureVisibleMatches() {
        // Recomputes only when the query has changed since the last render. With an empty query
        // the check passes at once and the list stays empty, so rows show no highlights.
        if (this.lastQuery.equals(this.visibleMatchQuery)) return;
        this.visibleMatchQuery = this.lastQuery;
        this.visibleMatches.clear();
        for (ScoredEntry se : this.results) {
            this.visibleMatches.add(FuzzyMatcher.matchWithIndices(this.lastQuery, se.entry.message));
        }
    }

    public void render(class_332 graphics, class_327 font,
                       int screenWidth, int screenHeight) {
        if (!this.active) return;

        // Only when the palette has no results, no query and an empty history map does it show the
        // no-history hint rather than no matches.
        boolean noHistory = this.results.isEmpty() && this.lastQuery.isEmpty()
                && !ChatHistoryManager.getInstance().getEntries().iterator().hasNext();

        // Overlay sits just above the chat input field.
        int visibleCount = Math.min(this.results.size(), MAX_VISIBLE);
        boolean hasResults = !this.results.isEmpty();
        int overlayWidth = screenWidth - 4;
        int overlayX = 2;
        int rowCount = hasResults ? visibleCount : 1;
        // With a screen 240 high and 3 results, the bottom is at 225 and the top at 225 - 36 =
        // 189; a hint message uses one row.
        int overlayBottom = screenHeight - 14 - 1;
        int overlayTop = overlayBottom - rowCount * ROW_HEIGHT;

        if (noHistory) {
            graphics.method_25294(overlayX, overlayTop, overlayX + overlayWidth, overlayTop + ROW_HEIGHT, FILL_COLOR);
            graphics.method_25303(font, "No history yet", overlayX + 1, overlayTop + 2, HINT_COLOR);
            return;
        }

        if (!hasResults) {
            graphics.method_25294(overlayX, overlayTop, overlayX + overlayWidth, overlayTop + ROW_HEIGHT, FILL_COLOR);
            graphics.method_25303(font, "No matches", overlayX + 1, overlayTop + 2, HINT_COLOR);
            return;
        }

        ensureVisibleMatches();
        for (int i = 0; i < visibleCount; i++) {
            // Row 0 sits directly above overlayBottom, and each higher index sits one ROW_HEIGHT
            // further up.
            int rowY = overlayBottom - (i + 1) * ROW_HEIGHT;
            ScoredEntry result = this.results.get(i);
            boolean selected = i == this.selectedIndex;

            // Background for every row
            graphics.method_25294(overlayX, rowY, overlayX + overlayWidth, rowY + ROW_HEIGHT, FILL_COLOR);

            // Frequency indicator
            String freqStr = null;
            int freqWidth = 0;
            if (result.entry.frequency > 1) {
                freqStr = "x" + result.entry.frequency;
                // Four pixels of padding keep the message from touching the count at the right
                // edge.
                freqWidth = font.method_1727(freqStr) + 4;
            }

            // Find how much message fits before the frequency
            String message = result.entry.message;
            int maxMsgWidth = overlayWidth - 2 - freqWidth;
            int truncLen = message.length();
            String ellipsis = "...";
            if (font.method_1727(message) > maxMsgWidth) {
                // Shrink until the message plus ellipsis fits
                while (truncLen > 1 && font.method_1727(message.substring(0, truncLen) + ellipsis) > maxMsgWidth) {
                    truncLen--;
                }
            }
            boolean truncated = truncLen < message.length();

            // Render message character by character with highlighted match positions
            int textX = overlayX + 1;
            int textY = rowY + 2;
            // Falls back to no highlights when the cache is shorter than results, as with an empty
            // query.
            List<Integer> matched = i < this.visibleMatches.size()
                    ? this.visibleMatches.get(i).matchedIndices() : Collections.emptyList();
            for (int ci = 0; ci < truncLen; ci++) {
                String ch = String.valueOf(message.charAt(ci));
                int color;
                // Highlight indices come from the full message, so a matched character past the
                // truncation point is not drawn.
                if (matched.contains(ci)) {
                    color = MATCH_COLOR;
                } else if (selected) {
                    color = SELECTED_TEXT_COLOR;
                } else {
                    color = TEXT_COLOR;
                }
                graphics.method_25303(font, ch, textX, textY, color);
                // Each character is measured on its own to advance x, since it is drawn separately
                // to get its own colour.
                textX += font.method_1727(ch);
            }

            if (truncated) {
                // Ellipsis uses the selection color, otherwise the hint color
                int ellipsisColor = selected ? SELECTED_TEXT_COLOR : HINT_COLOR;
                graphics.method_25303(font, ellipsis, textX, textY, ellipsisColor);
            }

            // Frequency at right edge
            if (freqStr != null) {
                graphics.method_25303(font, freqStr,
                        overlayX + overlayWidth - font.method_1727(freqStr) - 1,
                        textY, FREQ_COLOR);
            }
        }

        // Scroll indicator: dashed top border line
        boolean canScrollUp = this.matchCount > visibleCount;
        // The dashed line shows only when more entries matched than are listed and the selection
        // is below the top row.
        if (canScrollUp && this.selectedIndex < this.results.size() - 1) {
            for (int px = 0; px < overlayWidth; px += 2) {
                graphics.method_25294(overlayX + px, overlayTop,
                        overlayX + px + 1, overlayTop + 1, 0xFFFFFFFF);
            }
        }
    }

    /**
     * Pairs a history entry with its composite score, which is used only to rank entries in
     * updateResults.
     */
    @Environment(EnvType.CLIENT)
    private record ScoredEntry(ChatHistoryManager.HistoryEntry entry, int compositeScore) {}
}
