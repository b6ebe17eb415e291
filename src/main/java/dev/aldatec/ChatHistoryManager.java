/*
 * Keeps one client-wide history of sent messages, keyed by exact text, so a repeated message
 * raises its count and refreshes its time instead of adding a row. load fills the map from the
 * JSON file at startup. Each addEntry changes the map under its lock and then asks for a save. The
 * save runs on a single background thread, which snapshots the map under the same lock and
 * rewrites the file. getEntries hands readers the map's live values.
 */
package dev.aldatec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public final class ChatHistoryManager {
    /**
     * The one shared instance, used by the send-message callbacks and by the overlay when it ranks
     * entries.
     */
    private static final ChatHistoryManager INSTANCE = new ChatHistoryManager();
    private static final Gson GSON = new GsonBuilder().create();
    private static final Type ENTRY_LIST_TYPE = new TypeToken<List<HistoryEntry>>() {}.getType();

    /**
     * Both addEntry and the save task synchronise on this map, which makes it the lock between the
     * caller thread and the save thread.
     */
    private final Map<String, HistoryEntry> entriesByMessage = new HashMap<>();
    private final Path historyFile;
    /**
     * A single thread runs saves one after another in the order they were queued, so two writes
     * never overlap on the temp file; as a daemon it does not keep the JVM alive.
     */
    private final ExecutorService saveExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "aldatec-save");
        t.setDaemon(true);
        return t;
    });
    /**
     * True from the moment a save is queued until that task starts; volatile so the reset made on
     * the save thread is seen by the thread calling addEntry.
     */
    private volatile boolean dirty;

    private ChatHistoryManager() {
        this.historyFile = FabricLoader.getInstance().getConfigDir().resolve("aldatec").resolve("history.json");
    }

    public static ChatHistoryManager getInstance() {
        return INSTANCE;
    }

    public void load() {
        // With no file the map is left as it is, so the first run starts empty.
        if (!Files.exists(this.historyFile)) return;
        try (Reader reader = Files.newBufferedReader(this.historyFile)) {
            List<HistoryEntry> entries = GSON.fromJson(reader, ENTRY_LIST_TYPE);
            // Gson returns null for an empty file, and in that case the current map is kept.
            if (entries != null) {
                this.entriesByMessage.clear();
                for (HistoryEntry entry : entries) {
                    // If the file lists the same message twice, the later entry replaces the
                    // earlier one.
                    this.entriesByMessage.put(entry.message, entry);
                }
            }
        } catch (IOException | JsonSyntaxException e) {
            // A read or parse error is thrown before clear runs, so the map keeps its previous
            // contents.
            System.err.println("[AldaTec] Failed to load history: " + e.getMessage());
        }
    }

    public void addEntry(String message) {
        // Null, empty and whitespace-only messages such as "   " are never recorded.
        if (message == null || message.isBlank()) {
            return;
        }

        // Deduplicate: update existing entry instead of adding. Holds the lock the save thread
        // takes for its snapshot.
        synchronized (this.entriesByMessage) {
            HistoryEntry existing = this.entriesByMessage.get(message);
            if (existing != null) {
                // For example, sending "/home" a third time sets frequency to 3 and moves its
                // timestamp to now.
                existing.frequency++;
                existing.timestamp = System.currentTimeMillis();
            } else {
                this.entriesByMessage.put(message, new HistoryEntry(message, System.currentTimeMillis(), 1));
            }
        }

        this.scheduleSave();
    }

    /** Returns all entries, unordered. The caller should sort/filter as needed. */
    public Collection<HistoryEntry> getEntries() {
        return this.entriesByMessage.values();
    }

    private void scheduleSave() {
        // Many adds made before the queued task starts share one write.
        if (this.dirty) return;
        this.dirty = true;
        this.saveExecutor.execute(() -> {
            // Cleared before the snapshot is taken, so an add that lands after this point queues a
            // new save instead of being missed.
            this.dirty = false;
            // Snapshot the map to avoid concurrent modification
            List<HistoryEntry> snapshot;
            synchronized (this.entriesByMessage) {
                snapshot = new ArrayList<>(this.entriesByMessage.values());
            }
            try {
                // Creates the aldatec config folder on the first save.
                Files.createDirectories(this.historyFile.getParent());
                // The snapshot is written beside the file and then moved over it in one step, so
                // an exit mid-write, which kills this daemon thread, leaves the old file whole.
                Path tempFile = this.historyFile.resolveSibling("history.json.tmp");
                try (Writer writer = Files.newBufferedWriter(tempFile)) {
                    GSON.toJson(snapshot, writer);
                }
                // If the file system cannot do an atomic move, the resulting IOException is caught
                // below and the save is only logged.
                Files.move(tempFile, this.historyFile, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                System.err.println("[AldaTec] Failed to save history: " + e.getMessage());
            }
        });
    }

    @Environment(EnvType.CLIENT)
    public static class HistoryEntry {
        /**
         * Gson reads and writes these public fields, and their names become the JSON keys.
         */
        public String message;
        public long timestamp;
        public int frequency;

        /**
         * Gson can build entries through this no-argument constructor when loading.
         */
        public HistoryEntry() {}

        public HistoryEntry(String message, long timestamp, int frequency) {
            this.message = message;
            this.timestamp = timestamp;
            this.frequency = frequency;
        }
    }
}
