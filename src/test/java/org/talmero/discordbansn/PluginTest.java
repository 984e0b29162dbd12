package org.talmero.discordbansn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dejvokep.boostedyaml.YamlDocument;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talmero.discordbansn.Managers.databaseManager;
import org.talmero.discordbansn.Managers.parseDuration;

class PluginTest {
    @TempDir
    Path folder;
    Console console;

    @BeforeEach
    void start() throws Exception {
        console = new Console(folder, null);
    }

    @Test
    void enablesWithConfigDatabaseAndCommands() throws Exception {
        assertTrue(Files.exists(console.dataFolder.resolve("config.yml")));
        // Tables are listed sorted by name, so the list must be exactly these three.
        assertEquals(List.of("bans", "tempbans", "warns"), console.query("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name"));
        YamlDocument description = YamlDocument.create(getClass().getResourceAsStream("/plugin.yml"));
        // Every command that plugin.yml declares must have an executor once the plugin is enabled.
        for (String command : description.getSection("commands").getRoutesAsStrings(false)) {
            assertNotNull(console.plugin.getCommand(command).getExecutor(), command);
        }
    }

    @Test
    void banRefusesLoginUntilUnban() {
        // A ban without a reason is refused with the usage line.
        assertTrue(console.run("ban Steve").contains("Usage: /ban <player> <reason>"));
        // Steve is online so the ban must kick him, and he gets a warn so the test can show that
        // the ban wipes it.
        console.run("join Steve", "warn yellow Steve 1d spam");
        String ban = console.run("ban Steve griefing");
        assertTrue(ban.contains("Steve was banned. Reason: griefing"), ban);
        assertTrue(ban.contains("Steve was kicked: You were banned by CONSOLE. Reason: griefing"), ban);
        assertTrue(console.run("warns Steve").contains("Steve has no warns."));
        assertTrue(console.run("ban Steve again").contains("Steve is already banned."));
        assertTrue(console.run("join Steve").contains("Steve was refused: You are banned by CONSOLE. Reason: griefing"));

        assertTrue(console.run("unban Steve").contains("Steve was unbanned."));
        assertTrue(console.run("join Steve").contains("Steve joined the game"));
        assertTrue(console.run("unban Steve").contains("Steve is not banned."));
        assertTrue(console.run("unban").contains("Usage: /unban <player>"));
    }

    @Test
    void tempbanRefusesLoginUntilItsTimeIsOver() throws Exception {
        assertTrue(console.run("tempban Bob 10m").contains("Usage: /tempban <player> <duration> <reason>"));
        assertTrue(console.run("tempban Bob 10x grief").contains("Wrong time format"));
        console.run("join Bob");
        assertTrue(console.run("tempban Bob 10m grief").contains("Bob was kicked: You were banned by CONSOLE for 10m. Reason: grief"));
        // Ten minutes less the few milliseconds already passed, so the remaining time is rounded
        // down to 9 minutes, not 10.
        assertTrue(console.run("join Bob").contains("Bob was refused: You are banned by CONSOLE for 0d 0h 9m more. Reason: grief"));
        // A tempban also counts as banned for /ban.
        assertTrue(console.run("ban Bob again").contains("Bob is already banned."));

        // A 1s tempban has lapsed after 1.1 s, so Eve can join. By the time of the query her row
        // is gone from tempbans, while Bob's is still there.
        console.run("tempban Eve 1s grief");
        Thread.sleep(1100);
        assertTrue(console.run("join Eve").contains("Eve joined the game"));
        assertEquals(List.of("Bob"), console.query("SELECT player FROM tempbans"));
    }

    @Test
    void warnChecksItsInput() {
        assertTrue(console.run("warn yellow Steve").contains("Usage: /warn"));
        assertTrue(console.run("warn purple Steve 1d spam").contains("The warn type must be yellow, orange or red."));
        // The unit y is not one of s, m, h or d, so the duration is rejected.
        assertTrue(console.run("warn orange Steve 1y spam").contains("Wrong time format"));
        console.run("join Steve");
        String warn = console.run("warn yellow Steve 1d spam");
        assertTrue(warn.contains("[to Steve] You got a yellow warn (id 1) from CONSOLE. Reason: spam"), warn);
        assertTrue(warn.contains("Steve got a yellow warn (id 1)."), warn);
        // A red warn takes no duration, so every word after the name, here "very bad", forms the
        // reason.
        assertTrue(console.run("warn red Steve very bad").contains("Steve got a red warn (id 2). Reason: very bad"));
    }

    @Test
    void thirdOrangeWarnGivesARedWarnAndThirdRedWarnBansWithoutDiscord() {
        console.run("warn orange Alex 1d a", "warn orange Alex 1d b");
        assertTrue(console.run("warns Alex").contains("#2 Orange"));
        String third = console.run("warn orange Alex 1d c");
        // Orange warns 1 to 3 take ids 1 to 3, so the red warn they trigger gets id 4. The listing
        // then shows only that red warn, with duration 0, so the three orange warns are gone.
        assertTrue(third.contains("Alex got a red warn (id 4). Reason: Three orange warns"), third);
        assertEquals("Warns of Alex:\n#4 Red - Three orange warns (by CONSOLE, duration 0)\n", console.run("warns Alex"));
        // With red warn 4 these make three red warns, which bans Alex even though no Discord keys
        // are set.
        console.run("warn red Alex d", "warn red Alex e");
        assertTrue(console.run("join Alex").contains("Alex was refused: You are banned by CONSOLE. Reason: Three red warns"));
    }

    @Test
    void warnsListsEveryWarn() {
        assertTrue(console.run("warns").contains("Usage: /warns <player>"));
        assertTrue(console.run("warns Alex").contains("Alex has no warns."));
        console.run("warn orange Alex 2h toxic", "warn red Alex bad");
        // Like the tempban time, "removed in" rounds down: 2h less a few milliseconds shows as 0d
        // 1h 59m.
        assertEquals("Warns of Alex:\n#1 Orange - toxic (by CONSOLE, duration 2h), removed in 0d 1h 59m\n"
                + "#2 Red - bad (by CONSOLE, duration 0)\n", console.run("warns Alex"));
    }

    @Test
    void joiningPlayerSeesHisWarns() {
        console.run("warn yellow Alex 1d spam");
        assertTrue(console.run("join Alex").contains("[to Alex] #1 Yellow - spam (by CONSOLE, duration 1d), removed in 0d 23h 59m"));
        // Steve has no warns, so nothing is sent to him when he joins.
        assertFalse(console.run("join Steve").contains("[to Steve]"));
    }

    @Test
    void unwarnRemovesTheWarn() {
        console.run("warn yellow Alex 1d spam");
        assertTrue(console.run("unwarn").contains("Usage: /unwarn <id>"));
        assertTrue(console.run("unwarn one").contains("Usage: /unwarn <id>"));
        assertTrue(console.run("unwarn 9").contains("There is no warn with id 9."));
        assertTrue(console.run("unwarn 1").contains("Warn 1 of Alex was removed."));
        assertTrue(console.run("warns Alex").contains("Alex has no warns."));
    }

    @Test
    void discordbansReloadsTheConfig() throws Exception {
        assertTrue(console.run("discordbans").contains("Usage: /discordbans reload"));
        Path config = console.dataFolder.resolve("config.yml");
        // Only the usage text in config.yml changes, so the new reply can come only from the
        // reloaded config.
        Files.writeString(config, Files.readString(config).replace("'Usage: /ban <player> <reason>'", "'Ban how?'"));
        assertTrue(console.run("discordbans reload").contains("The config was reloaded."));
        assertTrue(console.run("ban").contains("Ban how?"));
    }

    @Test
    void completesPlayersWarnTypesAndWarnIds() {
        console.run("join Steve", "join Alex", "warn red Steve a", "warn red Alex b");
        // Only online names that start with S are offered.
        assertTrue(console.run("complete ban S").contains("Completions: Steve\n"));
        // An empty last word offers every online player, in join order.
        assertTrue(console.run("complete tempban ").contains("Completions: Steve Alex\n"));
        assertTrue(console.run("complete warn ").contains("Completions: yellow orange red\n"));
        // The lowercase a still matches Alex, so the prefix match ignores case.
        assertTrue(console.run("complete warn red a").contains("Completions: Alex\n"));
        // Warn ids are offered in order as text: red warn 1 for Steve and red warn 2 for Alex.
        assertTrue(console.run("complete unwarn ").contains("Completions: 1 2\n"));
    }

    @Test
    void parseDurationTakesANumberAndAUnit() {
        parseDuration parser = new parseDuration();
        // Each result is milliseconds: 30 s gives 30,000, and 7d gives 7 × 86,400,000 =
        // 604,800,000.
        assertEquals(30_000, parser.ParseDuration("30s"));
        assertEquals(600_000, parser.ParseDuration("10m"));
        assertEquals(7_200_000, parser.ParseDuration("2h"));
        assertEquals(604_800_000, parser.ParseDuration("7d"));
        // Each of these has no number, no unit, a sign, a space or an unknown unit, so none can
        // form a duration.
        for (String bad : new String[] {"", "10", "d", "1.5h", "-1d", "10 m", "10w"}) {
            assertEquals(-1, parser.ParseDuration(bad), bad);
        }
    }

    @Test
    void configThatCannotBeLoadedDisablesThePlugin() throws Exception {
        // A directory sits where config.yml should be, so the config cannot be read and the plugin
        // turns itself off.
        Files.createDirectories(folder.resolve("other/plugins/DiscordBansReloaded/config.yml"));
        Console other = new Console(folder.resolve("other"), null);
        assertTrue(other.run("ban Steve griefing").contains("plugin is disabled"));
        // Even with the plugin already off, stop still ends the server.
        assertFalse(other.server.dispatch("stop"));
    }

    @Test
    void stopClosesTheDatabase() throws Exception {
        // Both fields are private, so reflection reaches the very connection that onDisable has to
        // close.
        Field databaseField = DiscordBansN.class.getDeclaredField("DatabaseManager");
        Field connectionField = databaseManager.class.getDeclaredField("connection");
        databaseField.setAccessible(true);
        connectionField.setAccessible(true);
        Connection connection = (Connection) connectionField.get(databaseField.get(console.plugin));
        assertFalse(connection.isClosed());
        assertFalse(console.server.dispatch("stop"));
        assertTrue(connection.isClosed());
    }
}
