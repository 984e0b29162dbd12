/*
 * Runs a task that removes warnings whose unwarn_time has passed, in two passes over the warns
 * table. Expired yellow rows are deleted one at a time by id, and each one then triggers
 * WarnCommand.handleYellowWarn and handleRedWarn, both with the console as sender and the
 * "ywarn-reason-expired" text. Expired orange rows are deleted and reported through
 * UnWarnCommand.sendUnwarnToDiscord with their id.
 */
package org.talmero.discordbansn.Managers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;
import org.talmero.discordbansn.Commands.UnWarnCommand;
import org.talmero.discordbansn.Commands.WarnCommand;
import org.talmero.discordbansn.DiscordBansN;

public class WarnCleaner extends BukkitRunnable {
    private databaseManager DatabaseManager;


    public WarnCleaner(databaseManager db) {
        this.DatabaseManager = db;
    }
    public void run() {
        // The <= test also selects a warning whose unwarn_time equals the current millisecond.
        String yellowSql = "SELECT * FROM warns WHERE unwarn_time <= ? AND type = 'yellow'";
        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement selectStatement = connection.prepareStatement(yellowSql)) {

            selectStatement.setLong(1, System.currentTimeMillis());


            try (ResultSet resultSet = selectStatement.executeQuery()) {
                while (resultSet.next()) {
                    int warnId = resultSet.getInt("id");
                    String player = resultSet.getString("player");
                    // The timenoformat text is passed unchanged as the duration argument to
                    // handleYellowWarn.
                    String duration = resultSet.getString("timenoformat");


                    // Each row is deleted by its id while the select's result set on the same
                    // connection is still open.
                    String deleteSql = "DELETE FROM warns WHERE id = ?";
                    try (PreparedStatement deleteStatement = connection.prepareStatement(deleteSql)) {
                        deleteStatement.setInt(1, warnId);
                        deleteStatement.executeUpdate();

                        // Both handlers run only after that warning's delete has executed.
                        WarnCommand.handleYellowWarn(Bukkit.getConsoleSender(), player, duration, DiscordBansN.config.getString("ywarn-reason-expired"));
                        WarnCommand.handleRedWarn(Bukkit.getConsoleSender(), player, DiscordBansN.config.getString("ywarn-reason-expired"));
                    }
                }
            }
        } catch (SQLException e) {
            
        }

        // This pass runs even after a failure in the yellow pass, because that pass's exception is
        // caught and discarded.
        String orangeSql = "SELECT * FROM warns WHERE unwarn_time <= ? AND type = 'orange'";
        try (Connection connection = DatabaseManager.getConnection())
              {
                PreparedStatement selectStatement = connection.prepareStatement(orangeSql);
                  selectStatement.setLong(1, System.currentTimeMillis());

            try (ResultSet resultSet = selectStatement.executeQuery()) {
                while (resultSet.next()) {
                    int warnId = resultSet.getInt("id");
                    String player = resultSet.getString("player");

                    // delete
                    String deleteSql = "DELETE FROM warns WHERE id = ?";
                    // The id of the row just deleted is passed to sendUnwarnToDiscord.
                    try (PreparedStatement deleteStatement = connection.prepareStatement(deleteSql)) {
                        deleteStatement.setInt(1, warnId);
                        deleteStatement.executeUpdate();

                        // unwarn
                        UnWarnCommand.sendUnwarnToDiscord(Bukkit.getConsoleSender(), player, warnId);

                    }
                }
            }
        } catch (SQLException e) {
            // Unlike the yellow pass, errors in this pass are printed.
            e.printStackTrace();
        }

    }
}
