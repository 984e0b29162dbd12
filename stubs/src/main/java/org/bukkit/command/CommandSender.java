// Stand-in for the Paper/Bukkit API: only the members that the plugin calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();
}
