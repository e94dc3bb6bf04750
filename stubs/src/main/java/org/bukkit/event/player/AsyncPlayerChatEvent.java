// Stand-in for the Paper server: a player chats.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {
    private final String message;
    private boolean cancelled;

    /**
     * Ignores async and recipients; Bukkit's event keeps both and lets listeners change the
     * message.
     */
    public AsyncPlayerChatEvent(boolean async, Player player, String message, java.util.Set<Player> recipients) { super(player); this.message = message; }

    public String getMessage() { return message; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
