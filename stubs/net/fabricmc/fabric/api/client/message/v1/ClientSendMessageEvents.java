// Stand-in for Fabric API's ClientSendMessageEvents; the real one comes with Fabric API.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

/**
 * Only the after-send events here; Fabric API also has allow, modify and canceled events.
 */
public final class ClientSendMessageEvents {
    public static final Event<Chat> CHAT = new Event<>(listeners -> message -> {
        for (Chat listener : listeners) listener.onSendChatMessage(message);
    });

    /** Commands are handed on without their leading slash. */
    public static final Event<Command> COMMAND = new Event<>(listeners -> command -> {
        for (Command listener : listeners) listener.onSendCommandMessage(command);
    });

    private ClientSendMessageEvents() {}

    @FunctionalInterface
    public interface Chat {
        void onSendChatMessage(String message);
    }

    @FunctionalInterface
    public interface Command {
        void onSendCommandMessage(String command);
    }
}
