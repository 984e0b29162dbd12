/*
 * Removes one warn by its numeric id: it looks up the warn's player, deletes the row, confirms to
 * the sender and announces the removal on Discord. The class also holds the Discord posting helper
 * that TempBanCommand calls. The JDA given to the constructor is kept in a static field that
 * sendUnwarnToDiscord reads, so that method depends on an instance having been built first.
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

public class UnWarnCommand implements CommandExecutor {
    private final databaseManager DatabaseManager;
    /**
     * Static, and overwritten by each new instance; sendUnwarnToDiscord uses whichever bot was
     * passed to the last constructor.
     */
    private static JDA jda;

    public UnWarnCommand(databaseManager DatabaseManager, JDA jda) {
        this.DatabaseManager = DatabaseManager;
        UnWarnCommand.jda = jda;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // At most nine digits keeps the value inside int range, so parseInt below cannot overflow:
        // "12" passes, while "abc" or "1234567890" gets the usage text.
        if (args.length < 1 || !args[0].matches("\\d{1,9}")) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("unwarn-usage"));
            return true;
        }

        int warnId = Integer.parseInt(args[0]);
        // Both statements share one connection. The select runs first so that the player's name is
        // known before the row is deleted.
        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement selectStatement = connection.prepareStatement("SELECT player FROM warns WHERE id = ?");
             PreparedStatement deleteStatement = connection.prepareStatement("DELETE FROM warns WHERE id = ?")) {
            selectStatement.setInt(1, warnId);
            String player;
            try (ResultSet resultSet = selectStatement.executeQuery()) {
                // Unknown id: nothing is deleted, and the sender sees unwarn-not-found with the id
                // as typed.
                if (!resultSet.next()) {
                    sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("unwarn-not-found").replace("$id$", args[0]));
                    return true;
                }
                player = resultSet.getString("player");
            }
            deleteStatement.setInt(1, warnId);
            deleteStatement.executeUpdate();

            sender.sendMessage(ChatColor.GREEN + DiscordBansN.config.getString("unwarn-success")
                    .replace("$player$", player).replace("$id$", args[0]));
            sendUnwarnToDiscord(sender, player, warnId);
        } catch (SQLException e) {
            e.printStackTrace();
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-database"));
            // Returning false also makes Bukkit print the command's usage text.
            return false;
        }
        return true;
    }

    /**
     * Builds a green embed with the player and warn id in the title and the sender as admin, then
     * posts it with the static bot.
     */
    public static void sendUnwarnToDiscord(CommandSender sender, String player, int warnId) {
        EmbedBuilder embedBuilder = new EmbedBuilder();
        embedBuilder.setColor(Color.GREEN);
        embedBuilder.setAuthor(DiscordBansN.config.getString("unwarn-embed-title").replace("$player$", player).replace("$id$", String.valueOf(warnId)), null,
                DiscordBansN.config.getString("general-embed-author-url").replace("$player$", player));
        embedBuilder.addField(DiscordBansN.config.getString("general-admin-embed-field"), sender.getName(), true);
        sendToDiscord(jda, embedBuilder, player, sender);
    }

    // Posts the embed to discord-channel-id, mentioning the player's Discord account when DiscordSRV links one
    static void sendToDiscord(JDA jda, EmbedBuilder embedBuilder, String player, CommandSender sender) {
        String channelId = DiscordBansN.config.getString("discord-channel-id");

        // When discord-channel-id is unset or empty, posting is skipped without telling the
        // sender.
        if (channelId != null && !channelId.isEmpty()) {
            TextChannel channel = jda.getTextChannelById(channelId);
            // The bot returns null for an id it cannot see; that case is reported to the sender.
            if (channel != null) {
                if (DiscordBansN.checkDiscordSRV()) {
                    // Turns the name into a UUID through Bukkit's offline-player lookup, then into
                    // the linked Discord id, which is null when the account is not linked.
                    String discordId = DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(Bukkit.getOfflinePlayer(player).getUniqueId());
                    User user = discordId != null ? DiscordUtil.getJda().getUserById(discordId) : null;
                    if (user != null) {
                        // The mention goes in the message text beside the embed, and the return
                        // skips the plain post below.
                        channel.sendMessage(user.getAsMention()).addEmbeds(embedBuilder.build()).queue();
                        return;
                    }
                }
                // Reached when DiscordSRV is absent or when no linked user is found, so the embed
                // is posted without a mention.
                channel.sendMessageEmbeds(embedBuilder.build()).queue();
            } else {
                sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("general-discord-channel-not-found"));
            }
        }
    }
}
