/*
 * Handles the unban command: it checks the bans and tempbans tables for the given name, refuses if
 * neither has a row, otherwise deletes every row for that name from both tables and then posts a
 * green embed to the configured Discord channel. All database work shares one connection opened
 * for the command, and the Discord post happens only after both deletions succeed.
 */
package org.talmero.discordbansn.Commands;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;
import github.scarsz.discordsrv.util.DiscordUtil;

import java.awt.Color;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.talmero.discordbansn.DiscordBansN;
import org.talmero.discordbansn.Managers.databaseManager;

public class UnbanCommand implements CommandExecutor {
    /**
     * Unlike BanCommand these are instance fields, so each executor keeps the manager and JDA it
     * was built with.
     */
    private final databaseManager DatabaseManager;
    private final JDA jda;

    public UnbanCommand(databaseManager databaseManager, JDA jda) {
        this.DatabaseManager = databaseManager;
        this.jda = jda;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false on a missing name makes Bukkit also print the plugin.yml usage after the
        // configured message.
        if (args.length < 1) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("unban-usage"));
            return false;
        }

        String player = args[0];

        try (Connection connection = DatabaseManager.getConnection()) {
            // Set by either lookup below; each query is only tested for a first row, so any number
            // of matching rows counts the same.
            boolean isBanned = false;
            try (PreparedStatement checkBanStatement = connection.prepareStatement("SELECT * FROM bans WHERE player = ?")) {
                checkBanStatement.setString(1, player);
                try (ResultSet resultSet = checkBanStatement.executeQuery()) {
                    if (resultSet.next()) {
                        isBanned = true;
                    }
                }
            }

            try (PreparedStatement checkTempBanStatement = connection.prepareStatement("SELECT * FROM tempbans WHERE player = ?")) {
                checkTempBanStatement.setString(1, player);
                try (ResultSet resultSet = checkTempBanStatement.executeQuery()) {
                    if (resultSet.next()) {
                        isBanned = true;
                    }
                }
            }

            // With no row in either table nothing is deleted and no embed is sent.
            if (!isBanned) {
                sender.sendMessage(ChatColor.RED + DiscordBansN.config
                        .getString("unban-player-not-banned").replace("$player$", player));
                return true;
            }

            // Both deletes run once the player is banned in either table, so a player with both
            // kinds of ban loses both at once; a delete with no match affects no rows.
            try (PreparedStatement unbanStatement = connection.prepareStatement("DELETE FROM bans WHERE player = ?")) {
                unbanStatement.setString(1, player);
                unbanStatement.executeUpdate();
            }
            try (PreparedStatement unbanTempStatement = connection.prepareStatement("DELETE FROM tempbans WHERE player = ?")) {
                unbanTempStatement.setString(1, player);
                unbanTempStatement.executeUpdate();
            }

            sender.sendMessage(ChatColor.GREEN + DiscordBansN.config
                    .getString("unban-successfully").replace("$player$", player));

            EmbedBuilder embedBuilder = new EmbedBuilder();
            embedBuilder.setColor(Color.GREEN);
            // The embed carries only the admin field, since an unban takes no reason.
            embedBuilder.setAuthor(DiscordBansN.config.getString("unban-embed-title").replace("$player$", player), null,
                    DiscordBansN.config.getString("general-embed-author-url").replace("$player$", player));
            embedBuilder.addField(DiscordBansN.config.getString("general-admin-embed-field"),
                    sender.getName(), true);

            String channelId = DiscordBansN.config.getString("discord-channel-id");

            if (channelId != null && !channelId.isEmpty()) {
                TextChannel channel = jda.getTextChannelById(channelId);
                if (channel != null) {
                    // Same choice as BanCommand.sendBanToDiscord: mention the linked Discord user
                    // when DiscordSRV is present and resolves them, otherwise post the embed
                    // alone.
                    if (DiscordBansN.checkDiscordSRV()) {
                        String discordId = DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(Bukkit.getOfflinePlayer(player).getUniqueId());
                        if (discordId != null) {
                            User user = DiscordUtil.getJda().getUserById(discordId);
                            if (user != null) {
                                channel.sendMessage(user.getAsMention()).addEmbeds(embedBuilder.build()).queue();
                            } else {
                                channel.sendMessageEmbeds(embedBuilder.build()).queue();
                            }
                        } else {
                            channel.sendMessageEmbeds(embedBuilder.build()).queue();
                        }
                    } else {
                        channel.sendMessageEmbeds(embedBuilder.build()).queue();
                    }
                } else {
                    sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("general-discord-channel-not-found"));
                }
            }

        } catch (SQLException e) {
            // Any failure in the checks or deletions ends here with the database error message and
            // false, which also triggers Bukkit's usage text.
            e.printStackTrace();
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-database"));
            return false;
        }

        return true;
    }
}
