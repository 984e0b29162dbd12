/*
 * Temporarily bans a player by name. It parses the duration, refuses when BanCommand reports an
 * existing ban or tempban, and stores the ban with its end time in the tempbans table. Only after
 * that insert succeeds does it tell the sender, post an embed through UnWarnCommand.sendToDiscord
 * and kick the player if online. A database failure ends the command before any of these
 * announcements.
 */
package org.talmero.discordbansn.Commands;

import java.awt.Color;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Arrays;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.talmero.discordbansn.DiscordBansN;
import org.talmero.discordbansn.Managers.databaseManager;
import org.talmero.discordbansn.Managers.parseDuration;

public class TempBanCommand implements CommandExecutor {
    private final databaseManager DatabaseManager;
    /**
     * Used only to look up the log channel when the embed is posted.
     */
    private final JDA jda;

    public TempBanCommand(databaseManager DatabaseManager, JDA jda) {
        this.DatabaseManager = DatabaseManager;
        this.jda = jda;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Needs a player, a duration and at least one reason word, as in /tempban Steve 2h
        // griefing spawn.
        if (args.length < 3) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("tempban-usage"));
            return true;
        }

        String playerName = args[0];
        String time = args[1];
        // Every word from the third on forms the reason: ["Steve","2h","griefing","spawn"] gives
        // "griefing spawn".
        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        // Accepts digits followed by one unit s, m, h or d: "2h" gives 7,200,000 ms, while "2 h"
        // or "2w" gives -1.
        long banDuration = new parseDuration().ParseDuration(time);
        if (banDuration == -1) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("general-time-format-error"));
            return true;
        }
        // Checked by name against both kinds of ban, so this command does not add a second ban on
        // top of an existing one.
        if (BanCommand.checktempBan(playerName).isPresent() || BanCommand.checkBan(playerName).isPresent()) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config
                    .getString("player-already-banned").replace("$player$", playerName)
                    .replace("$admin$", sender.getName()).replace("$reason$", reason));
            return true;
        }

        // Stored as an absolute epoch-millisecond time, for example now + 7,200,000 for 2h.
        long unbanTime = System.currentTimeMillis() + banDuration;
        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement tempbanStatement = connection.prepareStatement("INSERT INTO tempbans (player, admin, reason, unban_time) VALUES (?, ?, ?, ?)")) {
            tempbanStatement.setString(1, playerName);
            tempbanStatement.setString(2, sender.getName());
            tempbanStatement.setString(3, reason);
            tempbanStatement.setLong(4, unbanTime);
            tempbanStatement.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-database"));
            // Returning false also makes Bukkit show the command's usage text from plugin.yml.
            return false;
        }

        sender.sendMessage(ChatColor.GREEN + DiscordBansN.config
                .getString("tempban-successfully-banned").replace("$player$", playerName)
                .replace("$time$", time).replace("$reason$", reason));

        EmbedBuilder embedBuilder = new EmbedBuilder();
        embedBuilder.setColor(Color.decode("#75080A"));
        embedBuilder.setAuthor(DiscordBansN.config.getString("tempban-embed-title").replace("$player$", playerName), null,
                DiscordBansN.config.getString("general-embed-author-url").replace("$player$", playerName));
        // Discord's <t:SECONDS:R> tag renders a relative time such as "in 2 hours"; it takes
        // seconds, so the milliseconds are converted first.
        embedBuilder.addField(DiscordBansN.config.getString("tempban-embed-time-field"), "<t:" + Instant.ofEpochMilli(unbanTime).getEpochSecond() + ":R>", true);
        embedBuilder.addField(DiscordBansN.config.getString("general-reason-embed-field"), reason, true);
        embedBuilder.addField(DiscordBansN.config.getString("general-admin-embed-field"), sender.getName(), true);
        // The embed is posted whether or not the player is online; only the kick below depends on
        // that.
        UnWarnCommand.sendToDiscord(jda, embedBuilder, playerName, sender);

        // Null when no such player is online, in which case the ban is only recorded and
        // announced.
        Player minecraftPlayer = Bukkit.getPlayer(playerName);
        if (minecraftPlayer != null && minecraftPlayer.isOnline()) {
            minecraftPlayer.kick(Component.text(DiscordBansN.config
                    .getString("tempban-kick-message").replace("$admin$", sender.getName())
                    .replace("$time$", time).replace("$reason$", reason)));
        }
        return true;
    }
}
