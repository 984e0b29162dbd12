/*
 * Lists a player's warns from the warns table. The command only checks that a name was given and
 * hands it to sendWarnList, which prints a header and then one line per warn. Each line shows the
 * warn type in its colour and, when the warn expires, the time left. Both helpers are static and
 * take the database manager and receiver as arguments, so they need no instance.
 */
package org.talmero.discordbansn.Commands;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.talmero.discordbansn.DiscordBansN;
import org.talmero.discordbansn.Listener.EventListener;
import org.talmero.discordbansn.Managers.databaseManager;

public class WarnsCommand implements CommandExecutor {
    private final databaseManager DatabaseManager;

    public WarnsCommand(databaseManager DatabaseManager) {
        this.DatabaseManager = DatabaseManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 1) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("warns-usage"));
            return true;
        }

        // A false result means there are no rows; the no-warns message is sent here rather than
        // inside sendWarnList.
        if (!sendWarnList(DatabaseManager, sender, args[0])) {
            sender.sendMessage(ChatColor.GREEN + DiscordBansN.config.getString("warns-no-warns").replace("$player$", args[0]));
        }
        return true;
    }

    // Sends the player's warns to the receiver; false when the player has none
    public static boolean sendWarnList(databaseManager DatabaseManager, CommandSender receiver, String player) {
        // Rows come back in no fixed order, because the query has no ORDER BY.
        String sql = "SELECT * FROM warns WHERE player = ?";

        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement listWarnStatement = connection.prepareStatement(sql)) {

            listWarnStatement.setString(1, player);
            try (ResultSet resultSet = listWarnStatement.executeQuery()) {
                // This first next() both tests for an empty result and moves onto row one, so the
                // do-while must read before it calls next() again.
                if (!resultSet.next()) {
                    return false;
                }

                receiver.sendMessage(
                        DiscordBansN.config.getString("warns-warnlist")
                                .replace("$player$", player)
                );

                do {
                    int id = resultSet.getInt("id");
                    String admin = resultSet.getString("admin");
                    String reason = resultSet.getString("reason");
                    // Shown unchanged in the $alltime$ placeholder.
                    String timenoformat = resultSet.getString("timenoformat");
                    String type = resultSet.getString("type");
                    long unwarnTime = resultSet.getLong("unwarn_time");

                    String warnType;
                    // Matched case-insensitively; any other value is shown as plain "Unknown",
                    // with no colour and no config text.
                    switch (type.toLowerCase()) {
                        case "yellow":
                            warnType = ChatColor.YELLOW + DiscordBansN.config.getString("warns-yellow-warn");
                            break;
                        case "orange":
                            warnType = ChatColor.GOLD + DiscordBansN.config.getString("warns-orange-warn");
                            break;
                        case "red":
                            warnType = ChatColor.RED + DiscordBansN.config.getString("warns-red-warn");
                            break;
                        default:
                            warnType = "Unknown";
                            break;
                    }

                    // An unwarn_time of 0 or less means the warn does not expire, so
                    // $remainingtime$ becomes empty. getLong also returns 0 for SQL NULL.
                    String timeRemaining = unwarnTime > 0
                            ? DiscordBansN.config.getString("warns-warn-will-be-remove")
                            .replace("$lefttime$", WarnsCommand.formatDurationWarns(unwarnTime))
                            : "";

                    receiver.sendMessage(
                            DiscordBansN.config.getString("warns-list")
                                    .replace("$id$", String.valueOf(id))
                                    .replace("$warntype$", warnType)
                                    .replace("$reason$", reason)
                                    .replace("$admin$", admin)
                                    .replace("$alltime$", timenoformat)
                                    .replace("$remainingtime$", timeRemaining)
                    );

                } while (resultSet.next());
            }
        } catch (SQLException e) {
            // On a database error the stack trace is printed and true is still returned, so the
            // caller sends no no-warns message; the receiver may already have seen part of the
            // list.
            e.printStackTrace();
        }
        return true;
    }

    // The time left until unwarnTime (epoch milliseconds)
    public static String formatDurationWarns(long unwarnTime) {
        // Passes the milliseconds remaining to EventListener.formatDuration: an unwarn time one
        // hour ahead gives 3,600,000, and a time already passed gives a negative value.
        return EventListener.formatDuration(unwarnTime - System.currentTimeMillis());
    }
}
