// Stand-in for the Paper/Bukkit API: only the members that the plugin calls.
package org.bukkit.event.player;

public class PlayerPreLoginEvent {
    /**
     * Bukkit's Result also has KICK_FULL, KICK_WHITELIST and KICK_OTHER, which are missing here.
     */
    public enum Result { ALLOWED, KICK_BANNED }

    private final String name;
    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    public PlayerPreLoginEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void disallow(Result result, String message) {
        this.result = result;
        this.kickMessage = message;
    }

    public Result getResult() {
        return result;
    }

    public String getKickMessage() {
        return kickMessage;
    }
}
