/*
 * Suggests arguments for ban, tempban, warn and unwarn. It offers online player names for the
 * player slot, the three warn colours for warn's first slot, and every stored warn id for unwarn's
 * first slot. It then keeps only the suggestions that start with what was typed, ignoring case.
 * Any other command gets an empty list.
 */
package org.talmero.discordbansn.Managers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class tabCompleter implements TabCompleter {
    private final databaseManager DatabaseManager;

    public tabCompleter(databaseManager DatabaseManager) {
        this.DatabaseManager = DatabaseManager;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> completions = new ArrayList<>();
        boolean playerArgument = false;

        switch (command.getName()) {
            // Only the first argument is a player; the later slots, duration and reason, get no
            // suggestions.
            case "ban", "tempban" -> playerArgument = args.length == 1;
            case "warn" -> {
                if (args.length == 1) {
                    completions.addAll(List.of("yellow", "orange", "red"));
                }
                // warn takes the colour first and the player second, so player names are offered
                // in slot two.
                playerArgument = args.length == 2;
            }
            case "unwarn" -> {
                if (args.length == 1) {
                    // Queries the database on every completion of the first argument; on an
                    // SQLException the list simply stays empty.
                    try (Connection connection = DatabaseManager.getConnection();
                         PreparedStatement selectStatement = connection.prepareStatement("SELECT id FROM warns");
                         ResultSet resultSet = selectStatement.executeQuery()) {
                        while (resultSet.next()) {
                            completions.add(String.valueOf(resultSet.getInt("id")));
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (playerArgument) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                completions.add(player.getName());
            }
        }

        // While a new word is being started the last argument is an empty string, so every
        // suggestion is kept. Typing "ye" leaves only yellow.
        String typed = args[args.length - 1].toLowerCase();
        completions.removeIf(completion -> !completion.toLowerCase().startsWith(typed));
        return completions;
    }
}
