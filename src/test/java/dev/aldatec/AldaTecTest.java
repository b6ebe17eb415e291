/*
 * Drives the mod end to end through the example host's chat screen. The mod is started once for
 * the class, and each test empties the shared ChatHistoryManager's entries, then sends lines or
 * opens a screen and presses keys. Results are read back either as the history's entries,
 * formatted "message xN" and sorted, or as the overlay's drawn rows with yellow spans in brackets.
 * The save test reaches the manager's private saveExecutor by reflection, to wait for saves and to
 * watch the file while one is written.
 */
package dev.aldatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import example.HostClient;
import example.HostClient.ChatScreen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The jobs, through the mod as the host example starts and drives it. */
class AldaTecTest {
    /**
     * One instance is shared by all tests, which clear and edit the list getEntries returns, so
     * they rely on it being the manager's own list.
     */
    private static final ChatHistoryManager HISTORY = ChatHistoryManager.getInstance();
    private static final Path FILE = Path.of("config", "aldatec", "history.json");

    @BeforeAll
    static void startMod() throws Exception {
        HostClient.startMod();
    }

    @BeforeEach
    void clearHistory() {
        // Only memory is emptied; the history file on disk carries over from one test to the next.
        HISTORY.getEntries().clear();
    }

    @Test
    void chatIsRecordedOnceWithItsFrequency() {
        send("hello world");
        send("hello world");
        send("   ");
        // Two sends of the same text make one entry with frequency 2, and the blank line adds
        // none.
        assertEquals(List.of("hello world x2"), entries());
    }

    @Test
    void commandIsRecordedWithItsSlash() {
        send("/gamemode creative");
        // The command event gets the text without its slash, so this shows the slash is put back
        // in the entry.
        assertEquals(List.of("/gamemode creative x1"), entries());
    }

    @Test
    void historyIsSavedAndLoadedBack() throws Exception {
        send("saved line");
        // Saving runs on the executor, so the file is read only after the queued saves have
        // finished.
        awaitSaves();
        assertTrue(Files.readString(FILE).contains("\"saved line\""));
        HISTORY.getEntries().clear();
        HISTORY.load();
        assertEquals(List.of("saved line x1"), entries());

        // A missing file leaves the history as it is.
        Files.delete(FILE);
        HISTORY.load();
        assertEquals(List.of("saved line x1"), entries());

        // A file that is not JSON is reported, and the entries in memory stay.
        Files.writeString(FILE, "not json");
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            HISTORY.load();
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString().contains("Failed to load history"));
        assertEquals(List.of("saved line x1"), entries());

        // A long history takes a while to write; an exit at any point of it must find a whole file.
        for (int i = 0; i < 20_000; i++) {
            // 20,000 distinct lines make the file large enough that one write spans many size
            // samples.
            HISTORY.addEntry("line " + i + " of a long history");
        }
        awaitSaves();
        long before = Files.size(FILE);
        send("one more line");
        // This no-op is queued after the save that the send started, and until it completes the
        // loop samples the file's size.
        Future<?> saved = saveExecutor().submit(() -> {});
        Set<Long> sizes = new HashSet<>();
        while (!saved.isDone()) {
            sizes.add(Files.size(FILE));
        }
        sizes.remove(before);
        // Only the old size and the final size may remain. Any other size means the file was seen
        // half written, and a moment with no file fails too, since Files.size then throws.
        sizes.remove(Files.size(FILE));
        assertTrue(sizes.isEmpty(), sizes.size() + " partly written sizes seen");
    }

    @Test
    void searchListsNarrowsMovesAndPicks() {
        send("hello world");
        send("hello world");
        send("help me");
        send("/gamemode creative");
        ChatScreen screen = open("draft");
        press(screen, GLFW.GLFW_KEY_R, GLFW.GLFW_MOD_CONTROL);
        assertEquals("", screen.input());
        List<String> rows = squeezed(screen);
        assertEquals(3, rows.size());
        // Three distinct entries give three rows. The bottom one starts picked and is drawn all in
        // yellow, with its x2 count outside the brackets.
        assertEquals("[hello world] x2", rows.get(2));

        screen.type("he");
        // The query "he" drops "/gamemode creative", which has no h. Brackets hold the matched
        // letters, or the whole text on the picked row.
        List<String> bottomPicked = List.of("[he]lp me", "[hello world] x2");
        List<String> topPicked = List.of("[help me]", "[he]llo world x2");
        assertEquals(bottomPicked, squeezed(screen));
        press(screen, GLFW.GLFW_KEY_UP, 0);
        assertEquals(topPicked, squeezed(screen));
        press(screen, GLFW.GLFW_KEY_DOWN, 0);
        assertEquals(bottomPicked, squeezed(screen));
        // Ctrl+P and Ctrl+N must act as Up and Down.
        press(screen, GLFW.GLFW_KEY_P, GLFW.GLFW_MOD_CONTROL);
        assertEquals(topPicked, squeezed(screen));
        press(screen, GLFW.GLFW_KEY_N, GLFW.GLFW_MOD_CONTROL);
        assertEquals(bottomPicked, squeezed(screen));
        press(screen, GLFW.GLFW_KEY_UP, 0);

        // Enter with the search open puts "help me" into the input, keeps chat open and hides the
        // overlay, so no rows are drawn.
        press(screen, GLFW.GLFW_KEY_ENTER, 0);
        assertEquals("help me", screen.input());
        assertFalse(screen.closed);
        assertEquals(List.of(), squeezed(screen));
    }

    @Test
    void escapeRestoresTheInputAndTabPutsThePick() {
        send("hello world");
        ChatScreen screen = open("draft");
        press(screen, GLFW.GLFW_KEY_R, GLFW.GLFW_MOD_CONTROL);
        screen.type("hel");
        // Escape leaves the search and brings back "draft", the input held when it opened, without
        // closing chat.
        press(screen, GLFW.GLFW_KEY_ESCAPE, 0);
        assertEquals("draft", screen.input());
        assertFalse(screen.closed);

        press(screen, GLFW.GLFW_KEY_R, GLFW.GLFW_MOD_CONTROL);
        press(screen, GLFW.GLFW_KEY_TAB, 0);
        assertEquals("hello world", screen.input());
    }

    @Test
    void rankingCountsRecency() {
        send("hello world");
        send("hello world");
        send("help me");
        // An hour old, the two uses no longer outrank a fresh entry.
        HISTORY.getEntries().stream().filter(e -> e.message.equals("hello world"))
                .forEach(e -> e.timestamp -= 3_600_000L);
        ChatScreen screen = open("");
        press(screen, GLFW.GLFW_KEY_R, GLFW.GLFW_MOD_CONTROL);
        assertEquals(List.of("hello world x2", "[help me]"), squeezed(screen));
    }

    @Test
    void overlayShowsEmptyStatesAndCutsLongMessages() {
        ChatScreen screen = open("");
        press(screen, GLFW.GLFW_KEY_R, GLFW.GLFW_MOD_CONTROL);
        assertEquals(List.of("No history yet"), squeezed(screen));

        send("say " + "a".repeat(80));
        screen = open("");
        press(screen, GLFW.GLFW_KEY_R, GLFW.GLFW_MOD_CONTROL);
        String row = squeezed(screen).get(0);
        // The 84-character message is cut with "..." before the bracket closes, which keeps the
        // row under 60 characters.
        assertTrue(row.endsWith("a...]") && row.length() < 60, row);
        screen.type("zzz");
        assertEquals(List.of("No matches"), squeezed(screen));
    }

    /** Types a line into a new chat screen and presses Enter, as the player sends it. */
    private static void send(String text) {
        ChatScreen screen = open(text);
        press(screen, GLFW.GLFW_KEY_ENTER, 0);
        assertTrue(screen.closed);
    }

    private static ChatScreen open(String text) {
        ChatScreen screen = new ChatScreen();
        screen.init();
        screen.type(text);
        return screen;
    }

    private static void press(ChatScreen screen, int key, int modifiers) {
        screen.keyPressed(key, 0, modifiers);
        screen.render();
    }

    /** The frame's rows with runs of spaces folded. */
    private static List<String> squeezed(ChatScreen screen) {
        // Runs of two or more spaces fold to one, so rows compare by text rather than by pixel
        // column.
        return HostClient.frame(screen.render()).stream().map(r -> r.replaceAll(" {2,}", " ")).toList();
    }

    private static List<String> entries() {
        return HISTORY.getEntries().stream().map(e -> e.message + " x" + e.frequency).sorted().toList();
    }

    /** Saves run in order on one thread, so a task queued behind them ends after they do. */
    private static void awaitSaves() throws Exception {
        // This blocks for at most five seconds and throws TimeoutException beyond that.
        saveExecutor().submit(() -> {}).get(5, TimeUnit.SECONDS);
    }

    private static ExecutorService saveExecutor() throws Exception {
        // The name must match the manager's private field; after a rename the save test fails at
        // run time with NoSuchFieldException.
        Field field = ChatHistoryManager.class.getDeclaredField("saveExecutor");
        field.setAccessible(true);
        return (ExecutorService) field.get(HISTORY);
    }
}
