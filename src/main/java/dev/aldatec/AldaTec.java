package dev.aldatec;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;

/**
 * AldaTec - fuzzy-search chat and command history.
 *
 * Records sent chat messages and commands; history persists across
 * sessions in config/aldatec/history.json.
 */
@Environment(EnvType.CLIENT)
public class AldaTec implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Load history
        ChatHistoryManager.getInstance().load();

        // Record chat (non-command) messages
        ClientSendMessageEvents.CHAT.register(message -> {
            // Each sent chat message is counted; repeats raise its frequency rather than adding
            // rows.
            ChatHistoryManager.getInstance().addEntry(message);
        });

        // Record commands with a leading /
        ClientSendMessageEvents.COMMAND.register(command -> {
            // Command events carry no leading slash, so one is added to store commands as typed.
            ChatHistoryManager.getInstance().addEntry("/" + command);
        });
    }
}
