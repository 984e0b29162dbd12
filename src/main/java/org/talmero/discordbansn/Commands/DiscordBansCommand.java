/*
 * Runs the reload admin command: it reloads the shared config and tells the sender whether that
 * worked, taking every reply text from that config.
 */
package org.talmero.discordbansn.Commands;

import java.io.IOException;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.talmero.discordbansn.DiscordBansN;

public class DiscordBansCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Needs exactly one argument, matched case-insensitively, so "Reload" works but "reload
        // now" gets the usage text.
        if (args.length != 1 || !args[0].equalsIgnoreCase("reload")) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("discordbans-usage"));
            return true;
        }

        try {
            DiscordBansN.config.reload();
            // The success text is read after the reload, so it comes from the newly loaded file.
            sender.sendMessage(ChatColor.GREEN + DiscordBansN.config.getString("discordbans-reload-success"));
        } catch (IOException e) {
            e.printStackTrace();
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("discordbans-reload-error"));
        }
        return true;
    }
}
