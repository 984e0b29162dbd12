package org.talmero.discordbansn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import stub.ConsoleServer;
import stub.DiscordServer;

/** The plugin on the console server, in a folder of its own, as the README's start command runs it. */
class Console {
    /**
     * The ids are quoted so YAML reads them as strings, not numbers.
     */
    static final String DISCORD_KEYS = "discord-bot-id: test-token\ndiscord-channel-id: '" + DiscordServer.CHANNEL_ID
            + "'\nban-role-id: '" + DiscordServer.ROLE_ID + "'\n";

    final Path dataFolder;
    final ConsoleServer server;
    final DiscordBansN plugin;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /** config: the config.yml that the user wrote before the start, or null. */
    Console(Path folder, String config) throws Exception {
        // This must match the name in plugin.yml, since the server gives each plugin the data
        // folder plugins/<name>.
        dataFolder = folder.resolve("plugins/DiscordBansReloaded");
        if (config != null) {
            Files.createDirectories(dataFolder);
            Files.writeString(dataFolder.resolve("config.yml"), config);
        }
        server = new ConsoleServer(folder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        plugin = (DiscordBansN) server.enable();
    }

    /** Types the lines on the console; returns what came back. */
    String run(String... lines) {
        output.reset();
        for (String line : lines) {
            server.dispatch(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    /**
     * Only the first column of each row is returned. Each call opens its own connection beside the
     * plugin's.
     */
    List<String> query(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dataFolder.resolve("database.db"));
             ResultSet resultSet = connection.createStatement().executeQuery(sql)) {
            while (resultSet.next()) {
                rows.add(resultSet.getString(1));
            }
        }
        return rows;
    }

    /** Waits, within a bound, until Discord's stand-in holds this many messages. */
    static void awaitMessages(int count) throws InterruptedException {
        // This waits at most about 10 seconds (100 sleeps of 100 ms). On timeout it just returns,
        // so the caller's assertion is what fails.
        for (int i = 0; i < 100 && DiscordServer.messages.size() < count; i++) {
            Thread.sleep(100);
        }
    }
}
