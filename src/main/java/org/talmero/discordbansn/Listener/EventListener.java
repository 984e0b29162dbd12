/*
 * Decides whether a connecting player may log in, and can show a joining player their warnings.
 * Before login, a permanent ban from BanCommand.checkBan is checked first, then the tempbans
 * table; either one refuses the login with a config message whose placeholders are filled from the
 * ban. The temp-ban lookup also deletes a player's expired rows, so it changes data as well as
 * reading it. On join, the warn list is sent only when the "warns-on-player-join" flag is set.
 */
package org.talmero.discordbansn.Listener;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPreLoginEvent;
import org.talmero.discordbansn.Commands.BanCommand;
import org.talmero.discordbansn.Commands.WarnsCommand;
import org.talmero.discordbansn.DiscordBansN;
import org.talmero.discordbansn.Managers.BanInfo;
import org.talmero.discordbansn.Managers.databaseManager;

public class EventListener implements Listener {
    /**
     * Supplies the connection for the temp-ban query and is passed on to the warn list.
     */
    private final databaseManager DatabaseManager;

    public EventListener(databaseManager DatabaseManager) {
        this.DatabaseManager = DatabaseManager;
    }
    @EventHandler
    public void onPlayerPreConnect(PlayerPreLoginEvent event) {
        String playerName = event.getName();


        // Permanent bans are checked first, and the return after refusing means a player with both
        // kinds of ban sees only the permanent-ban message.
        Optional<BanInfo> banInfo = BanCommand.checkBan(playerName);
        if (banInfo.isPresent()) {
            event.disallow(PlayerPreLoginEvent.Result.KICK_BANNED,
                    DiscordBansN.config.getString("banned-player-join")
                            .replace("$reason$", banInfo.get().getReason())
                            .replace("$admin$", banInfo.get().getAdmin()));
            return;
        }


        // Reached only when there is no permanent ban; an empty result leaves the event allowed.
        Optional<BanInfo> tempBanInfo = checkTempBan(playerName);
        if (tempBanInfo.isPresent()) {
            event.disallow(PlayerPreLoginEvent.Result.KICK_BANNED,
                    DiscordBansN.config.getString("tempbanned-player-join")
                            .replace("$reason$", tempBanInfo.get().getReason())
                            .replace("$admin$", tempBanInfo.get().getAdmin())
                            .replace("$time$", tempBanInfo.get().getTimeLeft()));
        }
    }
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!DiscordBansN.config.getBoolean("warns-on-player-join")) {
            return;
        }

        // The joining player is both the one who receives the list and the one whose warnings are
        // listed.
        WarnsCommand.sendWarnList(DatabaseManager, event.getPlayer(), event.getPlayer().getName());
    }

    
    /**
     * Reads only the first row matching the name and returns it only while its unban_time lies in
     * the future; SQL errors and expired bans both give an empty result.
     */
    public Optional<BanInfo> checkTempBan(String playername) {
        String sql = "SELECT reason, admin, unban_time FROM tempbans WHERE player = ?";

        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement checkStatement = connection.prepareStatement(sql)) {

            checkStatement.setString(1, playername);

            try (ResultSet resultSet = checkStatement.executeQuery()) {
                if (resultSet.next()) {
                    String reason = resultSet.getString("reason");
                    String admin = resultSet.getString("admin");
                    // unban_time is compared directly with System.currentTimeMillis, so it holds
                    // an epoch time in milliseconds.
                    long unbanTime = resultSet.getLong("unban_time");
                    long currentTime = System.currentTimeMillis();

                    if (currentTime < unbanTime) {
                        long timeRemaining = unbanTime - currentTime;
                        String timeLeft = formatDuration(timeRemaining);
                        return Optional.of(new BanInfo(reason, admin, timeLeft));
                    } else {
                        // An expired ban removes every tempbans row for the player, so later
                        // lookups find nothing.
                        String deleteSql = "DELETE FROM tempbans WHERE player = ?";
                        try (PreparedStatement deleteStatement = connection.prepareStatement(deleteSql)) {
                            deleteStatement.setString(1, playername);
                            deleteStatement.executeUpdate();
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // The error is printed and the player is treated as not temp-banned.
            e.printStackTrace();
        }
        return Optional.empty();
    }

    /**
     * Seconds are dropped and days have no upper limit; for example, 90,061,000 ms gives toDays 1,
     * toHours 25 % 24 = 1 and toMinutes 1501 % 60 = 1, so "1d 1h 1m", while anything under a
     * minute gives "0d 0h 0m".
     */
    public static String formatDuration(long millis) {
        long days = TimeUnit.MILLISECONDS.toDays(millis);
        long hours = TimeUnit.MILLISECONDS.toHours(millis) % 24;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        return String.format("%dd %dh %dm", days, hours, minutes);
    }
}
