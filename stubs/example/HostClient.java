// Stand-in for the game client, Fabric Loader and Mixin, so the mod runs without Minecraft:
// it starts the mod as the loader does, and drives a chat screen with ChatScreenMixin's handlers
// called where the weaving would put them. Standard input is what the player does, a line a step.
package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.aldatec.mixin.ChatScreenMixin;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class HostClient {
    /** The match and selection colour. */
    private static final int YELLOW = 0xFFFFFF00;

    private static final Map<String, int[]> KEYS = Map.of(
            "<enter>", new int[] {GLFW.GLFW_KEY_ENTER, 0},
            "<tab>", new int[] {GLFW.GLFW_KEY_TAB, 0},
            "<esc>", new int[] {GLFW.GLFW_KEY_ESCAPE, 0},
            "<up>", new int[] {GLFW.GLFW_KEY_UP, 0},
            "<down>", new int[] {GLFW.GLFW_KEY_DOWN, 0},
            "<ctrl+r>", new int[] {GLFW.GLFW_KEY_R, GLFW.GLFW_MOD_CONTROL},
            "<ctrl+p>", new int[] {GLFW.GLFW_KEY_P, GLFW.GLFW_MOD_CONTROL},
            "<ctrl+n>", new int[] {GLFW.GLFW_KEY_N, GLFW.GLFW_MOD_CONTROL});

    private HostClient() {}

    public static void main(String[] args) throws Exception {
        startMod();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        ChatScreen screen = null;
        for (String line; (line = in.readLine()) != null; ) {
            if (screen == null) {
                screen = new ChatScreen();
                screen.init();
            }
            int[] key = KEYS.get(line);
            if (key == null) {
                screen.type(line);
            } else {
                screen.keyPressed(key[0], 0, key[1]);
            }
            System.out.println("> " + line);
            if (screen.closed) {
                System.out.println("(chat closed)");
                screen = null;
                continue;
            }
            System.out.println("input: " + screen.input());
            for (String row : frame(screen.render())) {
                System.out.println("  " + row);
            }
        }
    }

    /** As Fabric Loader does: creates each class that entrypoints.client names and starts it. */
    public static void startMod() throws Exception {
        try (Reader reader = new InputStreamReader(
                HostClient.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                // Each client entrypoint is read as a plain class name here. Fabric Loader also
                // accepts an object naming a language adapter and a value, which this stub cannot
                // read.
                Class<?> type = Class.forName(entrypoint.getAsString());
                ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }
    }

    /** The text drawn, row by row from the top, with yellow characters in [ ]. */
    public static List<String> frame(class_332 graphics) {
        class_327 font = new class_327();
        Map<Integer, List<class_332.Drawn>> rows = new TreeMap<>();
        for (class_332.Drawn drawn : graphics.drawn) {
            rows.computeIfAbsent(drawn.y(), y -> new ArrayList<>()).add(drawn);
        }
        List<String> lines = new ArrayList<>();
        for (List<class_332.Drawn> row : rows.values()) {
            row.sort(Comparator.comparingInt(class_332.Drawn::x));
            StringBuilder line = new StringBuilder();
            int end = 0;
            boolean inYellow = false;
            for (class_332.Drawn drawn : row) {
                boolean yellow = drawn.color() == YELLOW;
                if (inYellow && (!yellow || drawn.x() > end)) {
                    line.append(']');
                    inYellow = false;
                }
                line.append(" ".repeat(Math.max(0, (drawn.x() - end) / class_327.CHAR_WIDTH)));
                if (yellow && !inYellow) {
                    line.append('[');
                    inYellow = true;
                }
                line.append(drawn.text());
                end = drawn.x() + font.method_1727(drawn.text());
            }
            lines.add(inYellow ? line.append(']').toString() : line.toString());
        }
        return lines;
    }

    /** The chat screen (class_408) as the game runs it once ChatScreenMixin is woven in. */
    public static final class ChatScreen extends ChatScreenMixin {
        public boolean closed;

        public void init() {
            this.field_22793 = new class_327();
            // The size is fixed at 320 by 240 in this stub, where the game sets it from the
            // window's scaled size whenever the screen is initialised.
            this.field_22789 = 320;
            this.field_22790 = 240;
            this.field_2382 = new class_342();
            this.inject("aldatec$onInit", new CallbackInfo("method_25426", false));
        }

        public String input() {
            return this.field_2382.method_1882();
        }

        /** What the player typed replaces the input's text. */
        public void type(String text) {
            this.field_2382.method_1852(text);
        }

        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("method_25404", true);
            this.inject("aldatec$onKeyPressed", keyCode, scanCode, modifiers, cir);
            if (cir.isCancelled()) return cir.getReturnValue();
            // This stub hands on the text as typed, even blank. The game's chat screen first trims
            // it and folds its spaces, and sends nothing when the result is empty.
            if (keyCode == GLFW.GLFW_KEY_ENTER) {
                String text = this.input();
                if (text.startsWith("/")) {
                    ClientSendMessageEvents.COMMAND.invoker().onSendCommandMessage(text.substring(1));
                } else {
                    ClientSendMessageEvents.CHAT.invoker().onSendChatMessage(text);
                }
                this.closed = true;
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                this.closed = true;
                return true;
            }
            return false;
        }

        public class_332 render() {
            class_332 graphics = new class_332();
            // The mouse position and frame delta are fixed at zero here, where the game passes the
            // real cursor position and partial tick.
            this.inject("aldatec$onRender", graphics, 0, 0, 0f, new CallbackInfo("method_25394", false));
            return graphics;
        }

        /** Calls a private handler of the mixin, as the woven class would. */
        private void inject(String handler, Object... args) {
            for (Method method : ChatScreenMixin.class.getDeclaredMethods()) {
                if (!method.getName().equals(handler)) continue;
                try {
                    method.setAccessible(true);
                    method.invoke(this, args);
                    return;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            throw new IllegalStateException("No handler " + handler);
        }
    }
}
