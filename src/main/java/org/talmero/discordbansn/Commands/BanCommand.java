/*
 * Handles the ban command: it refuses a player who already has a row in bans or tempbans,
 * otherwise inserts a permanent ban row, deletes the player's red, orange and yellow warns,
 * reports to the sender, posts an embed to the configured Discord channel and kicks the player if
 * online. Players are matched by the plain name string in the player column, so the same spelling
 * is needed when banning, checking and unbanning. The static checkBan, checktempBan and
 * sendBanToDiscord read the static database manager and JDA set in the constructor, so they work
 * only after a BanCommand has been constructed.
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
import java.util.Arrays;
import java.util.Optional;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.UserSnowflake;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.talmero.discordbansn.DiscordBansN;
import org.talmero.discordbansn.Managers.BanInfo;
import org.talmero.discordbansn.Managers.databaseManager;

public class BanCommand implements CommandExecutor {
    /**
     * Static although assigned through the constructor: every instance and every static method
     * share the last manager and JDA passed in, and the static methods see null until one instance
     * exists.
     */
    private static databaseManager DatabaseManager;
    private static JDA jda;

    public BanCommand(databaseManager DatabaseManager, JDA jda) {
        this.DatabaseManager = DatabaseManager;
        this.jda = jda;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Both a player name and at least one reason word are required; returning true here keeps
        // Bukkit from also printing the plugin.yml usage text.
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("ban-usage"));
            return true;
        }

        String playerName = args[0];
        // Everything after the name becomes the reason, joined by single spaces: args [Steve,
        // griefing, at, spawn] give player Steve and reason "griefing at spawn".
        String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        // Both tables are checked, so a temporary ban also blocks a permanent one; a database
        // error inside either lookup is printed and swallowed there, and it reads as not banned.
        Optional<BanInfo> tempbanInfo = checktempBan(playerName);
        Optional<BanInfo> banInfo = checkBan(playerName);
        if (tempbanInfo.isPresent() || banInfo.isPresent()) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config
                    .getString("player-already-banned").replace("$player$", playerName)
                    .replace("$admin$", sender.getName()).replace("$reason$", reason));
            return true;
        }

        // The inner statements close once the database work ends, but this connection stays open
        // through the success message, Discord post and kick below, until the outer block
        // finishes.
        try (Connection connection = DatabaseManager.getConnection()) {
            try (PreparedStatement selectRedWarnsStatement = connection.prepareStatement("SELECT id FROM warns WHERE player = ? AND type = 'red'");
                 PreparedStatement selectOrangeWarnsStatement = connection.prepareStatement("SELECT id FROM warns WHERE player = ? AND type = 'orange'");
                 PreparedStatement selectYellowWarnsStatement = connection.prepareStatement("SELECT id FROM warns WHERE player = ? AND type = 'yellow'");
                 PreparedStatement banStatement = connection.prepareStatement("INSERT INTO bans (player, admin, reason) VALUES (?, ?, ?)")) {
                banStatement.setString(1, playerName);
                banStatement.setString(2, sender.getName());
                banStatement.setString(3, reason);
                banStatement.executeUpdate();

                // A ban clears all of the player's warns
                selectRedWarnsStatement.setString(1, playerName);
                selectOrangeWarnsStatement.setString(1, playerName);
                selectYellowWarnsStatement.setString(1, playerName);

                // Each colour is handled by selecting matching ids and then deleting row by row
                // with a fresh statement; the orange and yellow queries run only after the red
                // result set has been fully read, though still inside its block.
                try (ResultSet resultSet = selectRedWarnsStatement.executeQuery()) {
                    while (resultSet.next()) {
                        int warnId = resultSet.getInt("id");
                        try (PreparedStatement deleteRedWarnStatement = connection.prepareStatement("DELETE FROM warns WHERE id = ?")) {
                            deleteRedWarnStatement.setInt(1, warnId);
                            deleteRedWarnStatement.executeUpdate();
                        }
                    }

                    try (ResultSet orangeResultSet = selectOrangeWarnsStatement.executeQuery()) {
                        while (orangeResultSet.next()) {
                            int warnId = orangeResultSet.getInt("id");
                            try (PreparedStatement deleteOrangeWarnStatement = connection.prepareStatement("DELETE FROM warns WHERE id = ?")) {
                                deleteOrangeWarnStatement.setInt(1, warnId);
                                deleteOrangeWarnStatement.executeUpdate();
                            }
                        }
                    }

                    try (ResultSet yellowResultSet = selectYellowWarnsStatement.executeQuery()) {
                        while (yellowResultSet.next()) {
                            int warnId = yellowResultSet.getInt("id");
                            try (PreparedStatement deleteYellowWarnStatement = connection.prepareStatement("DELETE FROM warns WHERE id = ?")) {
                                deleteYellowWarnStatement.setInt(1, warnId);
                                deleteYellowWarnStatement.executeUpdate();
                            }
                        }
                    }
                }
            }
            // Reached only when the insert and every deletion succeeded, so a failed write never
            // reaches Discord or kicks the player.
            sender.sendMessage(ChatColor.GREEN + DiscordBansN.config
                    .getString("ban-successfully-baned").replace("$player$", playerName)
                    .replace("$reason$", reason));
            sendBanToDiscord(playerName, reason, sender);

            // getPlayer returns null for a player who is not online, so an offline target is only
            // recorded in the database and kicked on no one.
            Player minecraftPlayer = Bukkit.getPlayer(playerName);
            if (minecraftPlayer != null && minecraftPlayer.isOnline()) {
                minecraftPlayer.kick(Component.text(DiscordBansN.config
                        .getString("ban-kick-message").replace("$admin$", sender.getName())
                        .replace("$reason$", reason)));
            }

        } catch (SQLException e) {
            // A failure anywhere in the insert or deletions lands here; returning false makes
            // Bukkit also send the command's usage text from plugin.yml.
            e.printStackTrace();
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-database"));
            return false;
        }

        return true;
    }

    /**
     * Builds a ban embed with title, reason and admin and posts it to the channel whose id is in
     * discord-channel-id. A null or empty id skips Discord silently, while an id the bot cannot
     * resolve tells the sender. When DiscordSRV is present and the player's UUID is linked to a
     * user DiscordSRV's bot can see, the post also mentions that user and the ban role is added to
     * them; every send is queued asynchronously.
     */
    public static void sendBanToDiscord(String playerName, String reason, CommandSender sender) {
        EmbedBuilder embedBuilder = new EmbedBuilder();
        embedBuilder.setColor(Color.decode("#75080A"));
        embedBuilder.setAuthor(DiscordBansN.config.getString("ban-embed-title").replace("$player$", playerName), null,
                DiscordBansN.config.getString("general-embed-author-url").replace("$player$", playerName));
        embedBuilder.addField(DiscordBansN.config.getString("general-reason-embed-field"), reason, true);
        embedBuilder.addField(DiscordBansN.config.getString("general-admin-embed-field"), sender.getName(), true);

        String channelId = DiscordBansN.config.getString("discord-channel-id");

        if (channelId != null && !channelId.isEmpty()) {
            TextChannel channel = jda.getTextChannelById(channelId);
            if (channel != null) {
                if (DiscordBansN.checkDiscordSRV()) {
                    // The UUID comes from getOfflinePlayer, which also works for players not
                    // online; a null Discord id means no link was found, and the embed is posted
                    // without a mention.
                    String discordId = DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(Bukkit.getOfflinePlayer(playerName).getUniqueId());
                    if (discordId != null) {
                        User user = DiscordUtil.getJda().getUserById(discordId);
                        if (user != null) {
                            channel.sendMessage(user.getAsMention()).addEmbeds(embedBuilder.build()).queue();

                            // getFirst takes the first guild in this bot's list, so with several
                            // guilds the role goes to whichever is listed first; the role is
                            // granted only on this branch, where the linked user was found.
                            Guild guild = jda.getGuilds().getFirst();
                            if (guild != null) {
                                if (DiscordBansN.config.getString("ban-role-id") != null) {
                                    Role role = guild.getRoleById(DiscordBansN.config.getString("ban-role-id"));
                                    if (role != null) {
                                        guild.addRoleToMember(UserSnowflake.fromId(discordId), role).queue();
                                    }
                                }
                            }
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
    }

    /**
     * Reads the first bans row for this exact name and wraps its reason and admin with a time left
     * of "0"; no row, or an SQLException that is printed and swallowed, both give an empty
     * Optional.
     */
    public static Optional<BanInfo> checkBan(String player) {
        try (Connection connection = DatabaseManager.getConnection()) {
            try (PreparedStatement checkStatement = connection.prepareStatement("SELECT reason, admin FROM bans WHERE player = ?")) {
                checkStatement.setString(1, player);
                try (ResultSet resultSet = checkStatement.executeQuery()) {
                    if (resultSet.next()) {
                        String reason = resultSet.getString("reason");
                        String admin = resultSet.getString("admin");
                        String timeLeft = String.valueOf(0);
                        return Optional.of(new BanInfo(reason, admin, timeLeft));
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return Optional.empty();
    }

    /**
     * Same as checkBan but on the tempbans table; the query has no time condition, so any stored
     * tempban row counts and its time left is always reported as "0".
     */
    public static Optional<BanInfo> checktempBan(String player) {
        try (Connection connection = DatabaseManager.getConnection()) {
            try (PreparedStatement checkStatement = connection.prepareStatement("SELECT reason, admin FROM tempbans WHERE player = ?")) {
                checkStatement.setString(1, player);
                try (ResultSet resultSet = checkStatement.executeQuery()) {
                    if (resultSet.next()) {
                        String reason = resultSet.getString("reason");
                        String admin = resultSet.getString("admin");
                        String timeLeft = String.valueOf(0);
                        return Optional.of(new BanInfo(reason, admin, timeLeft));
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return Optional.empty();
    }
}
