// Stand-in for the Paper server, the host's part and no more: it loads the plugin on its classpath the way
// Paper does (plugin.yml, the data folder plugins/<name>/, onEnable), with DiscordSRV's stand-in beside it,
// runs console lines as commands of the console sender, and ticks scheduled tasks 20 times a second on one
// thread. Its own console lines: join NAME, quit NAME, link NAME DISCORD_ID, complete LINE, stop.
package stub;

import dev.dejvokep.boostedyaml.YamlDocument;
import github.scarsz.discordsrv.DiscordSRV;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPreLoginEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class ConsoleServer implements Server, PluginManager, BukkitScheduler, ConsoleCommandSender {
    private final File folder;
    private final PrintStream out;
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
    private final Map<Runnable, long[]> tasks = new LinkedHashMap<>();
    private long ticks;
    private JavaPlugin plugin;
    private boolean enabled;

    public ConsoleServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        ConsoleServer server = new ConsoleServer(new File("."), System.out);
        server.enable();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (!server.dispatch(line)) {
                    System.exit(0);
                }
            }
            server.tick();
            Thread.sleep(50);
        }
    }

    /** Starts Discord's stand-in, then loads DiscordSRV and the plugin of plugin.yml, and enables the plugin. */
    public JavaPlugin enable() throws Exception {
        DiscordServer.start();
        load(new DiscordSRV(), "DiscordSRV", Map.of());
        YamlDocument description = YamlDocument.create(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        for (String name : description.getSection("commands").getRoutesAsStrings(false)) {
            commands.put(name, new PluginCommand(name, description.getString("commands." + name + ".usage", "")));
        }
        plugin = (JavaPlugin) Class.forName(description.getString("main")).getDeclaredConstructor().newInstance();
        load(plugin, description.getString("name"), commands);
        enabled = true;
        plugin.onEnable();
        return plugin;
    }

    private void load(JavaPlugin plugin, String name, Map<String, PluginCommand> commands) {
        plugin.init(this, name, new File(folder, "plugins/" + name), commands);
        plugins.put(name, plugin);
    }

    /** Runs one console line; false when it stops the server. */
    public boolean dispatch(String line) {
        String[] words = line.split(" ", line.startsWith("complete ") ? -1 : 0);
        try {
            switch (words[0]) {
                case "" -> { }
                case "stop" -> {
                    disablePlugin(plugin);
                    return false;
                }
                case "join" -> join(words[1]);
                // The player is removed with no event, unlike Paper, which fires PlayerQuitEvent.
                case "quit" -> online.remove(words[1].toLowerCase());
                case "link" -> DiscordSRV.getPlugin().getAccountLinkManager().link(words[2], getOfflinePlayer(words[1]).getUniqueId());
                case "complete" -> {
                    PluginCommand command = commands.get(words[1]);
                    String[] args = Arrays.copyOfRange(words, 2, words.length);
                    out.println("Completions: " + (command == null || command.getTabCompleter() == null ? ""
                            : String.join(" ", command.getTabCompleter().onTabComplete(this, command, words[1], args))));
                }
                default -> {
                    PluginCommand command = commands.get(words[0]);
                    if (command == null) {
                        out.println("Unknown command. Type \"/help\" for help.");
                    } else if (!enabled) {
                        out.println("Cannot execute command '" + words[0] + "' in plugin " + plugin.getName() + " - plugin is disabled.");
                    } else if (!command.getExecutor().onCommand(this, command, words[0], Arrays.copyOfRange(words, 1, words.length))
                            && !command.getUsage().isEmpty()) {
                        sendMessage(command.getUsage().replace("<command>", words[0]));
                    }
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            out.println("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    private void join(String name) {
        PlayerPreLoginEvent login = new PlayerPreLoginEvent(name);
        call(login);
        if (login.getResult() != PlayerPreLoginEvent.Result.ALLOWED) {
            out.println(name + " was refused: " + login.getKickMessage());
            return;
        }
        Player player = new ConsolePlayer(name);
        online.put(name.toLowerCase(), player);
        out.println(name + " joined the game");
        call(new PlayerJoinEvent(player));
    }

    private void call(Object event) {
        for (Map.Entry<Listener, Method> handler : handlers) {
            // Handlers run in registration order with no priority, unlike Paper, which orders them
            // by EventPriority.
            if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getValue().invoke(handler.getKey(), event);
                } catch (ReflectiveOperationException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** One tick: runs each scheduled task that is due. */
    public void tick() {
        for (Map.Entry<Runnable, long[]> task : tasks.entrySet()) {
            if (task.getValue()[0] <= ticks) {
                task.getValue()[0] += task.getValue()[1];
                task.getKey().run();
            }
        }
        ticks++;
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Timers are keyed by the Runnable, so scheduling the same one again replaces its timer,
        // while Paper would run two tasks.
        tasks.put(task, new long[] {ticks + delay, period});
        return new BukkitTask() { };
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned; Bukkit also takes the listener's declared non-public
        // handlers.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.add(Map.entry(listener, method));
            }
        }
    }

    /** As Paper does: the enabled plugin's onDisable, once; its commands then refuse to run. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin == this.plugin && enabled) {
            enabled = false;
            this.plugin.onDisable();
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public Player getPlayer(String name) {
        // This is an exact name match, ignoring case. Paper's getPlayer also falls back to a
        // player whose name starts with the given text.
        return online.get(name.toLowerCase());
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayer(name);
        return player != null ? player : new ConsolePlayer(name);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return online.values();
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(String message) {
        out.println(message.replaceAll("\u00a7.", ""));
    }

    private class ConsolePlayer implements Player {
        private final String name;

        ConsolePlayer(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        /** Offline-mode UUID, as an offline server gives. */
        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public boolean isOnline() {
            return online.get(name.toLowerCase()) == this;
        }

        @Override
        public void sendMessage(String message) {
            ConsoleServer.this.sendMessage("[to " + name + "] " + message);
        }

        @Override
        public void kick(Component message) {
            online.remove(name.toLowerCase());
            // Only a TextComponent's own content is printed, and any other Component fails the
            // cast, whereas Paper's kick takes any component.
            out.println(name + " was kicked: " + ((TextComponent) message).content());
        }
    }
}
