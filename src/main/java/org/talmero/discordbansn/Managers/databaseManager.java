/*
 * Manages a single SQLite connection to database.db in the given plugin folder and creates the
 * bans, tempbans and warns tables. The connection is opened lazily, and getConnection goes through
 * connect, so a connection a caller has closed is reopened on the next request.
 */
package org.talmero.discordbansn.Managers;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class databaseManager {
    private Connection connection;
    private final String url;

    public databaseManager(String pluginFolderPath) {
        // For example, the folder "data" gives "jdbc:sqlite:data/database.db".
        this.url = "jdbc:sqlite:" + pluginFolderPath + "/database.db";
    }

    public void connect() throws SQLException {
        // Opening only when there is no connection or it is closed makes repeated calls reuse the
        // open one.
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection(url);
        }
    }

    public void disconnect() throws SQLException {
        // Does nothing if no connection was ever opened or it is already closed.
        if (connection != null && !connection.isClosed()) {
            connection.close();
        }
    }

    public Connection getConnection() throws SQLException {
        connect();
        return connection;
    }

    public void initialize() {
        try {
            connect();
            try (Statement statement = connection.createStatement()) {
                String createTableSQL = "CREATE TABLE IF NOT EXISTS bans (" +
                        "player TEXT NOT NULL, " +
                        "admin TEXT NOT NULL, " +
                        "reason TEXT NOT NULL)";

                String createTempBanSQL = "CREATE TABLE IF NOT EXISTS tempbans (" +
                        "player TEXT NOT NULL, "+
                        "admin TEXT NOT NULL, " +
                        "reason TEXT NOT NULL, " +
                        "unban_time INTEGER NOT NULL DEFAULT 0)";
                 // In SQLite, an INTEGER PRIMARY KEY column is the rowid, so id is assigned
                 // automatically when an insert leaves it out.
                 String createWarnsSQL = "CREATE TABLE IF NOT EXISTS warns (" +
                         "id INTEGER PRIMARY KEY, " +
                         "player TEXT NOT NULL, " +
                         "admin TEXT NOT NULL, " +
                         "reason TEXT NOT NULL, " +
                         "timenoformat TEXT NOT NULL DEFAULT 0, " +
                         "type TEXT NOT NULL, " +
                         "unwarn_time INTEGER NOT NULL DEFAULT 0)";

                // IF NOT EXISTS leaves an existing table as it is, so columns added here never
                // reach a table created earlier.
                statement.execute(createTableSQL);
                statement.execute(createTempBanSQL);
                statement.execute(createWarnsSQL);

            }
        } catch (SQLException e) {
            // Failures are printed and not rethrown, so callers cannot tell whether the tables
            // exist.
            e.printStackTrace();
        }
    }
}
