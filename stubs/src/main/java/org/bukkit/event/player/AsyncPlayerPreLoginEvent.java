// Stand-in for the Paper server: a login about to be let in, which a listener may refuse.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Event;

public class AsyncPlayerPreLoginEvent extends Event {
    public enum Result { ALLOWED, KICK_BANNED, KICK_OTHER }

    private final String name;
    private final UUID uuid;
    private Result result = Result.ALLOWED;
    private Component message = Component.empty();

    /**
     * The address is dropped here, though Bukkit's event returns it from getAddress.
     */
    public AsyncPlayerPreLoginEvent(String name, InetAddress address, UUID uuid) { this.name = name; this.uuid = uuid; }

    public String getName() { return name; }
    public UUID getUniqueId() { return uuid; }
    public Result getLoginResult() { return result; }
    public Component kickMessage() { return message; }
    public void disallow(Result result, Component message) { this.result = result; this.message = message; }
}
