// Stand-in for the Paper/Bukkit API: only the members that the plugin calls.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {
    void kick(Component message);
}
