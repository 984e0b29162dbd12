// Stand-in for the DiscordSRV plugin: only the members that the plugin calls.
package github.scarsz.discordsrv.dependencies.jda.api;

import github.scarsz.discordsrv.dependencies.jda.api.entities.User;

public interface JDA {
    User getUserById(String id);
}
