/*
 * Records tiered player warnings (yellow, orange and red) in the `warns` table and escalates them.
 * A Bukkit command handler checks the arguments and sends each tier to its own handler. Each
 * handler inserts a row and reads back its generated id. It then tells the online player and the
 * issuer using configurable templates, and posts a coloured embed to a Discord channel, mentioning
 * the player's linked account when DiscordSRV is present. A third orange warning creates a red
 * warning. A third red warning deletes all of the player's warnings, records a ban and kicks the
 * player. The handlers share a statically stored database manager and JDA instance, so the
 * constructor must run before any of them is called.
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
import java.sql.Statement;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Objects;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.talmero.discordbansn.DiscordBansN;
import org.talmero.discordbansn.Managers.databaseManager;
import org.talmero.discordbansn.Managers.parseDuration;

/**
 * Bukkit command executor whose static handlers can also be called directly, as the orange handler
 * does when it escalates to red.
 */
public class WarnCommand implements CommandExecutor {

    /**
     * These are static so the static handlers can use them, and each construction replaces the
     * values for every caller; until the constructor runs, both are null.
     */
    private static databaseManager DatabaseManager;
    private static JDA jda;

    /**
     * Stores the shared database manager and JDA client used by all three handlers.
     */
    public WarnCommand(databaseManager DatabaseManager, JDA jda) {
        WarnCommand.DatabaseManager = DatabaseManager;
        WarnCommand.jda = jda;
    }

    /**
     * Expects the arguments as type, player, then a duration and reason for yellow and orange, or
     * only a reason for red; the type is matched without regard to case.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // Every tier needs at least three arguments, so shorter input shows the configured usage
        // text and stops before any array index is read.
        if (args.length < 3) {
        sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("warn-usage"));
        return true;
        }
    
        // The player name is kept exactly as typed and later used for database rows, player lookup
        // and Discord placeholders.
        String player = args[1];
        String type = args[0].toLowerCase();
    
        // Arrow-style cases do not fall through, so exactly one handler (or the default message)
        // runs per command.
        switch (type) {
            case "yellow" -> {
            // With exactly three arguments, copyOfRange(args, 3, 3) returns an empty array rather
            // than throwing, so the join yields an empty string before the length check rejects
            // the command.
            String reason = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
                // Yellow needs a non-empty reason after the duration, so four arguments are the
                // minimum, for example `yellow Steve 2h spam`.
                if (args.length < 4) {
                    sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("warn-usage"));
                    return true;
                } else {
                // args[2] is passed through as the raw duration text for parsing and storage.
                handleYellowWarn(sender, player, args[2], reason);
                }
            }
            case "orange" -> {
            // As for yellow, the reason starts at index 3 because index 2 holds the duration.
            String reason = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
                if (args.length < 4) {
                    sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("warn-usage"));
                    return true;
                } else {
                // This is the only handler called on the instance; the other two are static.
                handleOrangeWarn(sender, player, args[2], reason);
                }
            }
            case "red" -> {
            // Red warnings have no duration, so every word from index 2 onward forms the reason.
            String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
                if (args.length < 3) {
                    sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("warn-usage"));
                    return true;
                } else {
                handleRedWarn(sender, player, reason);
                }
            }
            // An unknown type sends the configured message without a colour prefix, and nothing is
            // written to the database.
            default -> sender.sendMessage(DiscordBansN.config.getString("warn-invalid-type"));
        }
    
        // Returning true in every path stops Bukkit from also printing the command's usage string
        // from plugin.yml.
        return true;
    } 

    /**
     * Inserts a yellow warning that carries an expiry time, then notifies the player, the issuer
     * and Discord; an SQLException at any point is printed and reported to the issuer.
     */
    public static void handleYellowWarn(CommandSender sender, String player, String duration, String reason) {
        // Parse the duration string
        long warnDuration = new parseDuration().ParseDuration(duration);
        // The expiry is an absolute epoch-millisecond value; with a parsed duration of 3,600,000
        // ms, unwarnTime is the current time plus one hour.
        long unwarnTime = System.currentTimeMillis() + warnDuration;

        // A parsed value of -1 marks an unreadable duration, so the method returns before opening
        // a connection and nothing is stored.
        if (warnDuration == -1) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("general-time-format-error"));
            return;
        }

        try {
            // The connection is opened in try-with-resources, so it closes after the Discord post
            // is queued, whether or not an error occurs.
            try (Connection connection = DatabaseManager.getConnection()) {
                // timenoformat keeps the duration exactly as typed, alongside the computed
                // unwarn_time.
                String tempwarnQuery = "INSERT INTO warns (player, admin, reason, unwarn_time, type, timenoformat) VALUES (?, ?, ?, ?, 'yellow', ?)"; // Include 'type'
                // Requesting generated keys lets the new row's id be read back and shown in every
                // message.
                try (PreparedStatement tempwarnStatement = connection.prepareStatement(tempwarnQuery, Statement.RETURN_GENERATED_KEYS)) {
                    tempwarnStatement.setString(1, player);
                    tempwarnStatement.setString(2, sender.getName());
                    tempwarnStatement.setString(3, reason);
                    tempwarnStatement.setLong(4, unwarnTime);
                    tempwarnStatement.setString(5, duration);
                    tempwarnStatement.executeUpdate();

                    // Message player
                    int generatedId = -1;
                    // If the driver returns no key, generatedId stays -1, and "-1" is what appears
                    // in the $id$ placeholders.
                    try (ResultSet generatedKeys = tempwarnStatement.getGeneratedKeys()) {
                        if (generatedKeys.next()) {
                            generatedId = generatedKeys.getInt(1);
                        }
                    }

                    // Lookup is by online player name; it returns null when nobody with that name
                    // is online, so only an online player gets a chat message.
                    Player target = Bukkit.getPlayer(player); // Use Bukkit.getPlayer to get the player
                    if (target != null && target.isOnline()) {
                        // The three placeholders are replaced one at a time; a template missing
                        // from the config would make getString return null and throw here.
                        target.sendMessage(ChatColor.YELLOW + DiscordBansN.config.getString("ywarn-player-message").replace("$reason$", reason).replace("$admin$", sender.getName()).replace("$id$", String.valueOf(generatedId)));
                    }


                    // Message admin
                    sender.sendMessage(ChatColor.YELLOW + DiscordBansN.config.getString("ywarn-success").replace("$player$", player).replace("$id$", String.valueOf(generatedId)));
            
                    // Converting to an OffsetDateTime only serves to obtain whole epoch seconds
                    // for the Discord timestamp below.
                    OffsetDateTime unwarnTimestamp = Instant.ofEpochMilli(unwarnTime).atOffset(ZoneOffset.UTC);

                    // Discord integration
                    EmbedBuilder embedBuilder = new EmbedBuilder();
                    embedBuilder.setColor(Color.YELLOW);
                    embedBuilder.setAuthor(DiscordBansN.config.getString("ywarn-embed-title").replace("$player$", player).replace("$id$", String.valueOf(generatedId)), null, DiscordBansN.config.getString("general-embed-author-url").replace("$player$", player));
                    // Discord renders `<t:SECONDS:R>` as a relative time; toEpochSecond drops the
                    // milliseconds, so an unwarnTime of 90,500 ms becomes `<t:90:R>`.
                    embedBuilder.addField(DiscordBansN.config.getString("ywarn-embed-time-field"), "<t:" + unwarnTimestamp.toEpochSecond() + ":R>", true);
                    embedBuilder.addField(DiscordBansN.config.getString("general-reason-embed-field"), reason, true);
                    embedBuilder.addField(DiscordBansN.config.getString("general-admin-embed-field"), sender.getName(), true);

                    // A missing or empty channel id skips the Discord post silently, while the
                    // database row and chat messages are already done.
                    String channelId = DiscordBansN.config.getString("discord-channel-id");
                    if (channelId != null && !channelId.isEmpty()) {
                        // JDA finds the channel only if it is in its cache; a null result is
                        // reported to the issuer instead of posting.
                        TextChannel channel = jda.getTextChannelById(channelId);
                        if (channel != null) {
                            // Mention user
                            if (DiscordBansN.checkDiscordSRV()) {
                                // The offline-player lookup by name supplies a UUID even for
                                // players who are not online, so DiscordSRV can find a linked
                                // account.
                                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(player);
                                // Returns null when the Minecraft account has no linked Discord
                                // account, which falls back to posting the embed without a
                                // mention.
                                String discordId = DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(offlinePlayer.getUniqueId());
                                if (discordId != null) {
                                    // This uses DiscordSRV's own JDA instance, not the stored one,
                                    // and getUserById only checks the cache, so an uncached user
                                    // also gets the plain embed.
                                    User user = DiscordUtil.getJda().getUserById(discordId);
                                    if (user != null) {
                                        // The mention is the message text and the embed is
                                        // attached to it, so the linked user is pinged.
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
                            // The channel id was set but not resolved; the warning is still stored
                            // and the player has already been told.
                            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("general-discord-channel-not-found"));
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // Database failures are printed to the server log and summarised to the issuer;
            // earlier steps that succeeded are not rolled back.
            e.printStackTrace();
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-database")); // Handle exceptions
        }
    }

    /**
     * Same flow as the yellow handler with orange colours and keys, followed by a check that
     * escalates the player to a red warning after three orange warnings.
     */
    private void handleOrangeWarn(CommandSender sender, String player, String duration, String reason) {
        // Parse the duration string
        long warnDuration = new parseDuration().ParseDuration(duration);
        // The expiry is computed in the same way as for yellow warnings, in epoch milliseconds.
        long unwarnTime = System.currentTimeMillis() + warnDuration;

        // A -1 result is the parse-failure sentinel, and the method returns before any database
        // work.
        if (warnDuration == -1) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("general-time-format-error"));
            return;
        }

        try {
            try (Connection connection = DatabaseManager.getConnection()) {
                // Counts every stored orange row for the player, regardless of its unwarn_time.
                String checkWarnsQuery = "SELECT COUNT(*) FROM warns WHERE player = ? AND type = 'orange'";
                String tempwarnQuery = "INSERT INTO warns (player, admin, reason, unwarn_time, type, timenoformat) VALUES (?, ?, ?, ?, 'orange', ?)"; // Include 'type'

                // Both statements are prepared up front, but the count runs only after the insert
                // and notifications, so it includes the warning just added.
                try (PreparedStatement checkWarnsStatement = connection.prepareStatement(checkWarnsQuery);
                    PreparedStatement tempwarnStatement = connection.prepareStatement(tempwarnQuery, Statement.RETURN_GENERATED_KEYS)) {
                    tempwarnStatement.setString(1, player);
                    tempwarnStatement.setString(2, sender.getName());
                    tempwarnStatement.setString(3, reason);
                    tempwarnStatement.setLong(4, unwarnTime);
                    tempwarnStatement.setString(5, duration);
                    tempwarnStatement.executeUpdate();

                    // Message player
                    int generatedId = -1;
                    // Reads the id of the inserted row; if none is returned, messages show -1.
                    try (ResultSet generatedKeys = tempwarnStatement.getGeneratedKeys()) {
                        if (generatedKeys.next()) {
                            generatedId = generatedKeys.getInt(1);
                        }
                    }

                    // Only a player online under this exact name receives the chat notice.
                    Player target = Bukkit.getPlayer(player); // Use Bukkit.getPlayer to get the player
                    if (target != null && target.isOnline()) {
                        target.sendMessage(ChatColor.GOLD + DiscordBansN.config.getString("owarn-player-message").replace("$reason$", reason).replace("$admin$", sender.getName()).replace("$id$", String.valueOf(generatedId)));
                    }

                    // Message admin
                    sender.sendMessage(ChatColor.GOLD + DiscordBansN.config.getString("owarn-success").replace("$player$", player).replace("$id$", String.valueOf(generatedId)));
                
                    // Needed only to produce whole epoch seconds for the relative Discord
                    // timestamp.
                    OffsetDateTime unwarnTimestamp = Instant.ofEpochMilli(unwarnTime).atOffset(ZoneOffset.UTC);

                    // Discord integration
                    EmbedBuilder embedBuilder = new EmbedBuilder();
                    embedBuilder.setColor(Color.ORANGE);
                    embedBuilder.setAuthor(DiscordBansN.config.getString("owarn-embed-title").replace("$player$", player).replace("$id$", String.valueOf(generatedId)), null, DiscordBansN.config.getString("general-embed-author-url").replace("$player$", player));
                    // Renders as a Discord relative time for when the orange warning ends.
                    embedBuilder.addField(DiscordBansN.config.getString("owarn-embed-time-field"), "<t:" + unwarnTimestamp.toEpochSecond() + ":R>", true);
                    embedBuilder.addField(DiscordBansN.config.getString("general-reason-embed-field"), reason, true);
                    embedBuilder.addField(DiscordBansN.config.getString("general-admin-embed-field"), sender.getName(), true);
                
                    // An empty or missing channel id skips Discord entirely, without a message to
                    // the issuer.
                    String channelId = DiscordBansN.config.getString("discord-channel-id");
                    if (channelId != null && !channelId.isEmpty()) {
                        TextChannel channel = jda.getTextChannelById(channelId);
                        if (channel != null) {
                            // Mention user
                            if (DiscordBansN.checkDiscordSRV()) {
                                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(player);
                                // A null Discord id means no linked account, so the embed is
                                // posted without a mention.
                                String discordId = DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(offlinePlayer.getUniqueId());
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

                    // Check if the player has received 3 Orange warnings
                    checkWarnsStatement.setString(1, player);
                    // The count query runs on the same connection that inserted the new row, so
                    // the new row is counted.
                    try (ResultSet resultSet = checkWarnsStatement.executeQuery()) {
                        if (resultSet.next()) {
                            int orangeWarnCount = resultSet.getInt(1);
                            // With two earlier orange warnings, this insert makes the count 3,
                            // which triggers a red warning with the configured reason and then
                            // deletes every orange row for the player.
                            if (orangeWarnCount >= 3) {
                                // Give a red warn
                                handleRedWarn(sender, player, DiscordBansN.config.getString("owarn-give-red"));

                                // Remove all the corresponding Orange warnings
                                try (Connection deleteConnection = DatabaseManager.getConnection()) {
                                // The delete uses a second connection from the manager while the
                                // outer one is still open; the red handler may already have
                                // removed these rows, in which case zero rows are affected.
                                String deleteOrangeWarnsQuery = "DELETE FROM warns WHERE player = ? AND type = 'orange'"; // Only delete orange warns
                                    try (PreparedStatement deleteOrangeWarnsStatement = deleteConnection.prepareStatement(deleteOrangeWarnsQuery)) {
                                        deleteOrangeWarnsStatement.setString(1, player);
                                        deleteOrangeWarnsStatement.executeUpdate();
                                    }
                                } catch (SQLException e) {
                                e.printStackTrace();
                                // A failed delete is reported, but the red warning issued just
                                // before it stays in place.
                                sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-database")); // Handle exceptions
                                }
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // Any failure in the insert, notification or count stage ends here; the player may
            // already have been messaged.
            e.printStackTrace();
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-database")); // Handle exceptions
        }
    }

    /**
     * Inserts a permanent red warning and notifies everyone; on the player's third red warning it
     * clears all of the player's warnings, posts a ban to Discord, stores a ban row and kicks the
     * player if online.
     */
    public static void handleRedWarn(CommandSender sender, String player, String reason) {
    // Declared outside the try so it keeps -1 when no generated key comes back.
    int generatedId = -1;
        try {
            try (Connection connection = DatabaseManager.getConnection()) {
                // These select ids rather than counts so each matching row can be deleted one by
                // one if the ban threshold is reached.
                String selectRedWarnsQuery = "SELECT id FROM warns WHERE player = ? AND type = 'red'"; // Retrieve Red warnings
                String selectOrangeWarnsQuery = "SELECT id FROM warns WHERE player = ? AND type = 'orange'"; // Retrieve Orange warnings
                String selectYellowWarnsQuery = "SELECT id FROM warns WHERE player = ? AND type = 'yellow'"; // Retrieve Yellow warnings

                // The insert sets unwarn_time to 0 and leaves timenoformat unset, which marks red
                // warnings as having no expiry.
                try (PreparedStatement selectRedWarnsStatement = connection.prepareStatement(selectRedWarnsQuery);
                    PreparedStatement selectOrangeWarnsStatement = connection.prepareStatement(selectOrangeWarnsQuery);
                    PreparedStatement selectYellowWarnsStatement = connection.prepareStatement(selectYellowWarnsQuery);
                    PreparedStatement redWarnStatement = connection.prepareStatement("INSERT INTO warns (player, admin, reason, unwarn_time, type) VALUES (?, ?, ?, 0, 'red')", Statement.RETURN_GENERATED_KEYS)) { // Set unwarn_time to 0

                // All parameters are bound before the insert, but the three selects run only
                // afterwards, so the new red row is included.
                selectRedWarnsStatement.setString(1, player);
                selectOrangeWarnsStatement.setString(1, player);
                selectYellowWarnsStatement.setString(1, player);
                redWarnStatement.setString(1, player);
                redWarnStatement.setString(2, sender.getName());
                redWarnStatement.setString(3, reason);
                // The row must exist before the count below, so this call's own warning counts
                // toward the threshold.
                redWarnStatement.executeUpdate();

                // Message Player
                try (ResultSet generatedKeys = redWarnStatement.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        generatedId = generatedKeys.getInt(1); // Retrieve the generated id
                    }
                }

                Player target = Bukkit.getPlayer(player); // Use Bukkit.getPlayer to get the player
                if (target != null && target.isOnline()) {
                    // Red templates get the same three placeholders as the other tiers, shown in
                    // red to an online player.
                    target.sendMessage(ChatColor.RED + DiscordBansN.config.getString("rwarn-player-message").replace("$reason$", reason).replace("$admin$", sender.getName()).replace("$id$", String.valueOf(generatedId)));
                }

                // Message Admin
                sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("rwarn-success").replace("$reason$", reason).replace("$player$", player).replace("$id$", String.valueOf(generatedId)));

                // Discord integration
                EmbedBuilder embedBuilder = new EmbedBuilder();
                // Unlike the other tiers, the red embed has no time field, since red warnings do
                // not expire.
                embedBuilder.setColor(Color.RED);
                embedBuilder.setAuthor(DiscordBansN.config.getString("rwarn-embed-title").replace("$player$", player).replace("$id$", String.valueOf(generatedId)), null, DiscordBansN.config.getString("general-embed-author-url").replace("$player$", player));
                embedBuilder.addField(DiscordBansN.config.getString("general-reason-embed-field"), reason, true);
                embedBuilder.addField(DiscordBansN.config.getString("general-admin-embed-field"), sender.getName(), true);

                // Discord posting follows the same channel and linked-account rules as the yellow
                // and orange handlers.
                String channelId = DiscordBansN.config.getString("discord-channel-id");
                if (channelId != null && !channelId.isEmpty()) {
                    TextChannel channel = jda.getTextChannelById(channelId);
                    if (channel != null) {
                        // Mention user
                        if (DiscordBansN.checkDiscordSRV()) {
                            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(player);
                            String discordId = DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(offlinePlayer.getUniqueId());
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

                // Check if the player has received 3 Red warnings
                try (ResultSet resultSet = selectRedWarnsStatement.executeQuery()) {
                    // Rows are counted by stepping through the result set, because the query
                    // returns ids and not a count.
                    int redWarnCount = 0;
                    while (resultSet.next()) {
                        redWarnCount++;
                    }
                    // Two earlier red warnings plus this one make 3, which starts the
                    // clear-and-ban sequence; with fewer, the method ends after the notifications.
                    if (redWarnCount >= 3) {
                        // Remove all the corresponding Red warnings
                        try (ResultSet redResultSet = selectRedWarnsStatement.executeQuery()) {
                            // The same prepared statement is executed again to get a new cursor
                            // over the red ids, because the counting loop used up the first one.
                            while (redResultSet.next()) {
                                // Each row is deleted by its own id, through a statement that is
                                // closed after each use.
                                int warnId = redResultSet.getInt("id");
                                try (PreparedStatement deleteRedWarnStatement = connection.prepareStatement("DELETE FROM warns WHERE id = ?")) {
                                    deleteRedWarnStatement.setInt(1, warnId);
                                    deleteRedWarnStatement.executeUpdate();
                                }
                            }
                            // Remove all the corresponding Orange warnings
                            try (ResultSet orangeResultSet = selectOrangeWarnsStatement.executeQuery()) {
                                // Orange warnings are cleared too, so the player starts with no
                                // warnings of any tier after the ban.
                                while (orangeResultSet.next()) {
                                    int warnId = orangeResultSet.getInt("id");
                                    try (PreparedStatement deleteOrangeWarnStatement = connection.prepareStatement("DELETE FROM warns WHERE id = ?")) {
                                        deleteOrangeWarnStatement.setInt(1, warnId);
                                        deleteOrangeWarnStatement.executeUpdate();
                                    }
                                }
                            }
                            // Remove all the corresponding Yellow warnings
                            try (ResultSet yellowResultSet = selectYellowWarnsStatement.executeQuery()) {
                                // Yellow rows are removed last, which completes the reset of all
                                // three tiers for this player name.
                                while (yellowResultSet.next()) {
                                    int warnId = yellowResultSet.getInt("id");
                                    try (PreparedStatement deleteYellowWarnStatement = connection.prepareStatement("DELETE FROM warns WHERE id = ?")) {
                                        deleteYellowWarnStatement.setInt(1, warnId);
                                        deleteYellowWarnStatement.executeUpdate();
                                    }
                                }
                            }

                            // Announce the ban on Discord
                            BanCommand.sendBanToDiscord(player, DiscordBansN.config.getString("rwarn-reason-ban"), Bukkit.getConsoleSender());

                            // Ban the player
                            String banQuery = "INSERT INTO bans (player, admin, reason) VALUES (?, ?, ?)";
                            // The ban row uses the configured red-ban reason instead of the red
                            // warning's own reason.
                            PreparedStatement banStatement = connection.prepareStatement(banQuery);
                            banStatement.setString(1, player);
                            banStatement.setString(2, sender.getName());
                            banStatement.setString(3, DiscordBansN.config.getString("rwarn-reason-ban"));
                            banStatement.executeUpdate();
                        
                            // The player is fetched by name for each check and the kick; a player
                            // who is offline has only the stored ban row.
                            if (Bukkit.getPlayer(player) != null && Objects.requireNonNull(Bukkit.getPlayer(player)).isOnline()) {
                            Objects.requireNonNull(Bukkit.getPlayer(player)).kick(Component.text(DiscordBansN.config.getString("ban-kick-message").replace("$admin$", sender.getName()).replace("$reason$", DiscordBansN.config.getString("rwarn-reason-ban"))));
                            }
                        }
                    }
                }
                }
            }
        } catch (SQLException e) {
            // An SQLException from any stage, including the deletes and the ban insert, is logged
            // and reported; earlier deletes are not undone.
            e.printStackTrace();
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-database")); // Handle exceptions
        }
    }
}
