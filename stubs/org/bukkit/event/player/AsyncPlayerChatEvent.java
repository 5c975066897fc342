// Stand-in for Bukkit's AsyncPlayerChatEvent: a player's chat message.
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class AsyncPlayerChatEvent extends Event {
    private final Player player;
    private final String message;

    public AsyncPlayerChatEvent(boolean async, Player who, String message, Set<Player> players) {
        super(async);
        this.player = who;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public String getMessage() {
        return message;
    }

    public String getFormat() {
        return "<%1$s> %2$s";
    }

    /**
     * Always false, and setCancelled is absent; Bukkit's event is cancellable.
     */
    public boolean isCancelled() {
        return false;
    }
}
