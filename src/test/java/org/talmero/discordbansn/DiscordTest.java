package org.talmero.discordbansn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.dv8tion.jda.api.utils.data.DataObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.DiscordServer;

class DiscordTest {
    @TempDir
    Path folder;
    Console console;

    @BeforeEach
    void start() throws Exception {
        // These lists are static and outlive a test, so they are cleared before the new console
        // can post to them.
        DiscordServer.messages.clear();
        DiscordServer.rolesGiven.clear();
        console = new Console(folder, Console.DISCORD_KEYS);
    }

    @AfterEach
    void stop() {
        // Stops the plugin's bot at once after each test, so it does not keep running while the
        // next test starts another one.
        console.plugin.jda.shutdownNow();
    }

    private static String embed(int index) {
        return DiscordServer.messages.get(index).getArray("embeds").getObject(0).toString();
    }

    @Test
    void banOfALinkedPlayerIsAnnouncedWithMentionAndRole() throws Exception {
        console.run("link Steve 555000000000000001", "ban Steve griefing");
        Console.awaitMessages(1);
        // The role grant is not ordered against the message, so it gets its own wait: at most 100
        // polls of 100 ms each.
        for (int i = 0; i < 100 && DiscordServer.rolesGiven.isEmpty(); i++) {
            Thread.sleep(100);
        }
        DataObject message = DiscordServer.messages.getFirst();
        assertEquals("<@555000000000000001>", message.getString("content"));
        assertTrue(embed(0).contains("Steve was banned"), embed(0));
        // Embed fields are matched on their JSON value text: the ban reason, and the console's
        // name as the admin.
        assertTrue(embed(0).contains("\"value\":\"griefing\"") && embed(0).contains("\"value\":\"CONSOLE\""), embed(0));
        assertEquals(List.of("555000000000000001 " + DiscordServer.ROLE_ID), DiscordServer.rolesGiven);
    }

    @Test
    void thirdRedWarnBansThePlayer() throws Exception {
        // One yellow warn and two red ones; the next red warn is the third, and that one must ban
        // and kick.
        console.run("join Alex", "warn yellow Alex 1d a", "warn red Alex b", "warn red Alex c");
        assertTrue(console.run("warn red Alex d").contains("Alex was kicked: You were banned by CONSOLE. Reason: Three red warns"));
        // The ban clears every warn the player had.
        assertTrue(console.run("warns Alex").contains("Alex has no warns."));
        assertTrue(console.run("join Alex").contains("Alex was refused: You are banned by CONSOLE. Reason: Three red warns"));
        Console.awaitMessages(5);
        assertTrue(DiscordServer.messages.stream().anyMatch(m -> m.toString().contains("Alex was banned")));
    }

    @Test
    void timerExpiresWarnsEvery400Ticks() throws Exception {
        console.run("warn yellow Bob 1s late", "warn orange Bob 1s rude", "warn orange Alex 1d rude");
        // Tick 0 runs before the sleep, while Bob's 1s warns are still live. After the sleep,
        // ticks 1 to 399 must leave warn #1 in place, and only tick 400 may expire them.
        console.tick(1);
        Thread.sleep(1100);
        console.tick(399);
        assertTrue(console.run("warns Bob").contains("#1 Yellow - late"));
        console.tick(1);
        String warns = console.run("warns Bob");
        assertTrue(warns.contains("#4 Yellow - A yellow warn expired (by CONSOLE, duration 1s)"), warns);
        assertTrue(warns.contains("#5 Red - A yellow warn expired"), warns);
        // Bob's 1s orange warn is gone, while Alex's 1d orange warn #3 outlasts the same run.
        assertTrue(!warns.contains("Orange") && console.run("warns Alex").contains("#3 Orange"), warns);
        Console.awaitMessages(6);
        assertTrue(DiscordServer.messages.stream().anyMatch(m -> m.toString().contains("Warn 2 of Bob was removed")));
    }
}
