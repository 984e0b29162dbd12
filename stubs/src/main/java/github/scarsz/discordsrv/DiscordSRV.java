// Stand-in for the DiscordSRV plugin: only the members that the plugin calls.
package github.scarsz.discordsrv;

import github.scarsz.discordsrv.objects.managers.AccountLinkManager;
import org.bukkit.plugin.java.JavaPlugin;

public class DiscordSRV extends JavaPlugin {
    private static DiscordSRV plugin;
    private final AccountLinkManager accountLinkManager = new AccountLinkManager();

    public DiscordSRV() {
        plugin = this;
    }

    public static DiscordSRV getPlugin() {
        return plugin;
    }

    public AccountLinkManager getAccountLinkManager() {
        return accountLinkManager;
    }
}
