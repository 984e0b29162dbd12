// Stand-in for Discord's API server, which these machines can't reach: one TLS server on 127.0.0.1:443 that
// JDA talks to unchanged (DiscordResolver sends discord.com and gateway.discord.gg here, and the JVM trusts
// its certificate). REST: the bot user, messages posted to its channel, roles given to members. Gateway:
// HELLO, READY and GUILD_CREATE with one guild, one text channel and one ban role, heartbeat ACKs.
// Its ids and names are settings (system properties discord.guild-id, discord.channel-id, discord.role-id,
// ...); it takes any non-empty token, keeps what it is sent and prints it on the console.
package stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.dv8tion.jda.api.utils.data.DataArray;
import net.dv8tion.jda.api.utils.data.DataObject;

public class DiscordServer {
    public static final String BOT_ID = setting("bot-id", "1100000000000000001");
    public static final String GUILD_ID = setting("guild-id", "1100000000000000002");
    public static final String CHANNEL_ID = setting("channel-id", "1100000000000000003");
    public static final String ROLE_ID = setting("role-id", "1100000000000000004");
    public static final String CHANNEL_NAME = setting("channel-name", "bans");
    public static final String ROLE_NAME = setting("role-name", "Banned");
    /** The messages posted to the channel, and "member role" for each role given. */
    public static final List<DataObject> messages = new CopyOnWriteArrayList<>();
    public static final List<String> rolesGiven = new CopyOnWriteArrayList<>();
    private static final char[] PASSWORD = "discord".toCharArray();
    private static final AtomicLong snowflakes = new AtomicLong((System.currentTimeMillis() - 1420070400000L) << 22);
    private static boolean started;

    private static String setting(String name, String fallback) {
        return System.getProperty("discord." + name, fallback);
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        try {
            File keys = File.createTempFile("discord", ".p12");
            keys.deleteOnExit();
            Files.copy(DiscordServer.class.getResourceAsStream("/discord.p12"), keys.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.setProperty("javax.net.ssl.trustStore", keys.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keys)) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            ServerSocket server = tls.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getLoopbackAddress());
            Thread acceptor = new Thread(() -> {
                while (true) {
                    try {
                        Socket socket = server.accept();
                        new Thread(() -> serve(socket)).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
        } catch (Exception e) {
            System.out.println("[Discord] the stand-in did not start: " + e);
        }
    }

    private static void serve(Socket socket) {
        try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            for (String request; (request = readLine(in)) != null && !request.isEmpty(); ) {
                Map<String, String> headers = new HashMap<>();
                for (String line; !(line = readLine(in)).isEmpty(); ) {
                    headers.put(line.substring(0, line.indexOf(':')).toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
                }
                if ("websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                    gateway(in, out, headers.get("sec-websocket-key"));
                    return;
                }
                String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))), StandardCharsets.UTF_8);
                String[] words = request.split(" ");
                rest(out, words[0], words[1].split("\\?")[0].split("/"), headers.getOrDefault("authorization", ""), body);
            }
        } catch (Exception e) {
            // the client closed the connection
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; line.append((char) c)) {
            if (c < 0) {
                return null;
            }
        }
        return line.toString().trim();
    }

    /** path: "", "api", "v10", then the route's parts. */
    private static void rest(OutputStream out, String method, String[] path, String authorization, String body) throws IOException {
        String route = method + " " + String.join("/", List.of(path).subList(Math.min(3, path.length), path.length));
        // Any token after "Bot " passes here, unlike Discord, which answers 401 to a token it did
        // not issue.
        if (!authorization.startsWith("Bot ") || authorization.length() == 4) {
            respond(out, 401, DataObject.empty().put("message", "401: Unauthorized").put("code", 0));
        } else if (route.equals("GET users/@me")) {
            respond(out, 200, bot());
        } else if (route.equals("POST channels/" + CHANNEL_ID + "/messages")) {
            DataObject sent = DataObject.fromJson(body);
            messages.add(sent);
            print(sent);
            sent.optArray("embeds").ifPresent(embeds -> embeds.stream(DataArray::getObject).forEach(embed -> embed.put("type", "rich")));
            // The reply is the posted body plus a new id, author and timestamp, unlike Discord,
            // which builds the returned message from what it stored.
            respond(out, 200, sent.put("id", String.valueOf(snowflakes.incrementAndGet())).put("type", 0)
                    .put("channel_id", CHANNEL_ID).put("author", bot()).put("timestamp", OffsetDateTime.now().toString())
                    .put("mentions", DataArray.empty()).put("mention_roles", DataArray.empty()));
        } else if (route.matches("PUT guilds/" + GUILD_ID + "/members/\\d+/roles/" + ROLE_ID)) {
            rolesGiven.add(path[6] + " " + path[8]);
            System.out.println("[Discord] role " + ROLE_NAME + " (" + ROLE_ID + ") given to member " + path[6]);
            respond(out, 204, null);
        } else {
            // Every route other than these three gets 404 in this stub, where Discord serves it.
            respond(out, 404, DataObject.empty().put("message", "404: Not Found").put("code", 0));
        }
    }

    private static void print(DataObject message) {
        StringBuilder line = new StringBuilder("[Discord] #" + CHANNEL_NAME + " (" + CHANNEL_ID + "): " + message.getString("content", ""));
        DataArray embeds = message.optArray("embeds").orElse(DataArray.empty());
        for (int i = 0; i < embeds.length(); i++) {
            DataObject embed = embeds.getObject(i);
            line.append(" | ").append(embed.optObject("author").map(author -> author.getString("name")).orElse(embed.getString("title", "")));
            DataArray fields = embed.optArray("fields").orElse(DataArray.empty());
            for (int j = 0; j < fields.length(); j++) {
                line.append(" | ").append(fields.getObject(j).getString("name")).append(": ").append(fields.getObject(j).getString("value"));
            }
            line.append(String.format(" | colour #%06X", embed.getInt("color", 0)));
        }
        System.out.println(line);
    }

    private static void respond(OutputStream out, int status, DataObject answer) throws IOException {
        byte[] body = answer == null ? new byte[0] : answer.toJson();
        // No rate-limit headers are sent, unlike Discord, whose REST answers carry X-RateLimit
        // headers.
        out.write(("HTTP/1.1 " + status + " Stand-in\r\nContent-Type: application/json\r\nContent-Length: " + body.length + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    private static void gateway(InputStream in, OutputStream out, String key) throws Exception {
        byte[] accept = MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + Base64.getEncoder().encodeToString(accept) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        send(out, DataObject.empty().put("op", 10).put("d", DataObject.empty().put("heartbeat_interval", 41250)));
        while (true) {
            int opcode = in.read() & 15;
            int second = in.read();
            if (second < 0 || opcode == 8) {
                return;
            }
            int lengthBytes = (second & 127) == 126 ? 2 : (second & 127) == 127 ? 8 : 0;
            long length = lengthBytes == 0 ? second & 127 : 0;
            for (int i = 0; i < lengthBytes; i++) {
                length = length << 8 | in.read();
            }
            byte[] mask = in.readNBytes((second & 128) != 0 ? 4 : 0);
            byte[] data = in.readNBytes((int) length);
            for (int i = 0; i < data.length && mask.length == 4; i++) {
                data[i] ^= mask[i % 4];
            }
            DataObject payload = opcode == 1 ? DataObject.fromJson(data) : DataObject.empty();
            // Only heartbeats and IDENTIFY get an answer; Discord also answers other opcodes such
            // as RESUME, which this stub ignores.
            if (payload.getInt("op", -1) == 1) {
                send(out, DataObject.empty().put("op", 11));
            } else if (payload.getInt("op", -1) == 2 && !payload.getObject("d").getString("token", "").isEmpty()) {
                send(out, event("READY", 1, DataObject.empty().put("v", 10).put("session_id", "stand-in").put("user", bot())
                        .put("resume_gateway_url", "wss://gateway.discord.gg")
                        .put("guilds", DataArray.empty().add(DataObject.empty().put("id", GUILD_ID).put("unavailable", true)))
                        .put("private_channels", DataArray.empty())));
                send(out, event("GUILD_CREATE", 2, guild()));
            }
        }
    }

    private static DataObject event(String type, int sequence, DataObject data) {
        return DataObject.empty().put("op", 0).put("t", type).put("s", sequence).put("d", data);
    }

    private static DataObject guild() {
        return DataObject.empty().put("id", GUILD_ID).put("name", "Stand-in guild").put("owner_id", BOT_ID)
                .put("afk_timeout", 300).put("member_count", 1)
                .put("members", DataArray.empty().add(DataObject.empty().put("user", bot()).put("roles", DataArray.empty())
                        .put("joined_at", OffsetDateTime.now().toString())))
                .put("roles", DataArray.empty().add(role(GUILD_ID, "@everyone", 0)).add(role(ROLE_ID, ROLE_NAME, 1)))
                .put("channels", DataArray.empty().add(DataObject.empty().put("id", CHANNEL_ID).put("type", 0)
                        .put("name", CHANNEL_NAME).put("position", 0).put("permission_overwrites", DataArray.empty())))
                .put("threads", DataArray.empty()).put("guild_scheduled_events", DataArray.empty())
                .put("emojis", DataArray.empty()).put("voice_states", DataArray.empty());
    }

    private static DataObject role(String id, String name, int position) {
        return DataObject.empty().put("id", id).put("name", name).put("position", position).put("permissions", "0")
                .put("color", 0).put("hoist", false).put("managed", false).put("mentionable", false);
    }

    private static DataObject bot() {
        return DataObject.empty().put("id", BOT_ID).put("username", "DiscordBans").put("discriminator", "0000").put("bot", true);
    }

    private static void send(OutputStream out, DataObject payload) throws IOException {
        byte[] data = payload.toJson();
        out.write(0x81);
        if (data.length < 126) {
            out.write(data.length);
        } else {
            out.write(new byte[] {126, (byte) (data.length >> 8), (byte) data.length});
        }
        out.write(data);
        out.flush();
    }
}
