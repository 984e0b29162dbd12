/*
 * Plugin entry point: on enable it loads config.yml, logs the Discord bot in, opens the database,
 * then hands the database manager and bot to the listener, command executors and tab completers,
 * and starts a repeating warn cleanup task. The static logger and config are read by other classes
 * through DiscordBansN.logger and DiscordBansN.config, so they must be set before anything uses
 * them. onDisable closes the database.
 */
package org.talmero.discordbansn;

import dev.dejvokep.boostedyaml.YamlDocument;
import dev.dejvokep.boostedyaml.settings.dumper.DumperSettings;
import dev.dejvokep.boostedyaml.settings.general.GeneralSettings;
import dev.dejvokep.boostedyaml.settings.loader.LoaderSettings;
import dev.dejvokep.boostedyaml.settings.updater.UpdaterSettings;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Objects;
import java.util.logging.Logger;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.talmero.discordbansn.Commands.BanCommand;
import org.talmero.discordbansn.Commands.DiscordBansCommand;
import org.talmero.discordbansn.Commands.TempBanCommand;
import org.talmero.discordbansn.Commands.UnWarnCommand;
import org.talmero.discordbansn.Commands.UnbanCommand;
import org.talmero.discordbansn.Commands.WarnCommand;
import org.talmero.discordbansn.Commands.WarnsCommand;
import org.talmero.discordbansn.Listener.EventListener;
import org.talmero.discordbansn.Managers.WarnCleaner;
import org.talmero.discordbansn.Managers.databaseManager;
import org.talmero.discordbansn.Managers.tabCompleter;

public final class DiscordBansN extends JavaPlugin {
    private databaseManager DatabaseManager;
    public static Logger logger;
    public static YamlDocument config;
    public JDA jda;

    /**
     * Merges the bundled /config.yml into the data folder copy with auto-update on, then saves and
     * updates it; a missing bundled resource throws NullPointerException from requireNonNull
     * rather than the IOException that onEnable catches.
     */
    public void configoperation() throws IOException {
        config = YamlDocument.create(
                new File(getDataFolder(), "config.yml"),
                Objects.requireNonNull(getClass().getResourceAsStream("/config.yml")),
                GeneralSettings.DEFAULT,
                LoaderSettings.builder().setAutoUpdate(true).build(),
                DumperSettings.DEFAULT,
                UpdaterSettings.builder().build());
        config.save();
        config.update();
    }

    public void enableJDA() {
        try {
            // The token is read from the discord-bot-id key, and awaitReady blocks the enabling
            // thread until the bot is connected. If build fails jda stays null, and because the
            // error is only logged, the commands registered later still receive that null.
            jda = JDABuilder.createDefault(config.getString("discord-bot-id")).build();
            jda.awaitReady();
            logger.info("JDA successfully enabled");
        } catch (Exception e) {
            e.printStackTrace();
            logger.severe("Failed to enable JDA");
        }
    }

    public void initializeDataBase() {
        DatabaseManager = new databaseManager(getDataFolder().getPath());
        DatabaseManager.initialize();
    }

    public void disconnectdatabase() {
        try {
            if (DatabaseManager != null) {
                DatabaseManager.disconnect();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    public void registerEvents() {
        getServer().getPluginManager().registerEvents(new EventListener(DatabaseManager), this);
    }
    /**
     * Every command name must be declared in plugin.yml, otherwise getCommand returns null and
     * setExecutor throws. Executors capture DatabaseManager and jda as they are at this moment, so
     * this must run after enableJDA and initializeDataBase.
     */
    public void registerCommands() {
        getCommand("ban").setExecutor(new BanCommand(DatabaseManager, jda));
        getCommand("unban").setExecutor(new UnbanCommand(DatabaseManager, jda));
        getCommand("tempban").setExecutor(new TempBanCommand(DatabaseManager, jda));

        getCommand("discordbans").setExecutor(new DiscordBansCommand());

        getCommand("warn").setExecutor(new WarnCommand(DatabaseManager, jda));
        getCommand("unwarn").setExecutor(new UnWarnCommand(DatabaseManager, jda));
        getCommand("warns").setExecutor(new WarnsCommand(DatabaseManager));
    }
    public void registerCompleter() {
        getCommand("ban").setTabCompleter(new tabCompleter(DatabaseManager));
        getCommand("warn").setTabCompleter(new tabCompleter(DatabaseManager));
        getCommand("tempban").setTabCompleter(new tabCompleter(DatabaseManager));
        getCommand("unwarn").setTabCompleter(new tabCompleter(DatabaseManager));
        logger.info("Completer registered");
    }
    /**
     * Only checks that a plugin named DiscordSRV is known to the plugin manager; whether it is
     * enabled is not tested.
     */
    public static boolean checkDiscordSRV() {
        Plugin discordSRVPlugin = Bukkit.getPluginManager().getPlugin("DiscordSRV");
        if (discordSRVPlugin != null) {
            return true;
        }
        return  false;
    }
    @Override
    public void onEnable() {
        // Assigned first because the failure path below and every later step log through it.
        logger = getLogger();
        try {
            configoperation();
            logger.info("Config successfully loaded");
        } catch (IOException e) {
            e.printStackTrace();
            logger.info("Config was not loaded. If its bug please report it in Discord");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        enableJDA();
        initializeDataBase();
        registerEvents();
        registerCommands();
        registerCompleter();
        // Starts the cleaner on the main thread with no delay and a period of 400 ticks, about 20
        // seconds at 20 ticks per second.
        new WarnCleaner(DatabaseManager).runTaskTimer(this,0,400);
        logger.info("DiscordBansReloaded successfully enabled");
    }
    @Override
    public void onDisable() {
        // disconnectdatabase tolerates a null manager, which is the case when enabling stopped at
        // the config step.
        disconnectdatabase();
    }
}
