// Stand-in for the DiscordSRV plugin: only the members that the plugin calls.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public interface User {
    String getAsMention();
}
