/*
 * Loads a YAML map of command names to target servers and registers one proxy command per entry,
 * each sending players to its server. On enable it copies a bundled default into the data folder
 * when none exists, parses the file, and keeps the raw bytes read right after parsing. On disable
 * it compares those bytes with the current file to decide whether to save, then unregisters every
 * command in the list. That list of registered commands is the state shared between the two
 * phases.
 */
package com.lanvara.bungeealias;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Main extends Plugin {

  /**
   * Set by the constructor, so it holds the most recently constructed plugin and stays null until
   * one is built.
   */
  private static Main instance;

  public Main() {
    instance = this;
  }

  private File configFile;
  private Configuration config;
  /**
   * Snapshot of the file taken after parsing; onDisable saves only if the file still matches it
   * byte for byte.
   */
  private byte[] loaded;

  public Configuration getConfig() {
    return config;
  }

  private List<ServerCommand> commands = new ArrayList<>();

  @Override
  public void onEnable() {
    getDataFolder().mkdirs();
    configFile = new File(getDataFolder(), "aliases.yml");
    // Copying happens only when no file exists, so an existing user file is never overwritten by
    // the bundled default.
    if (!configFile.exists())
      try (InputStream stream = getResourceAsStream("aliases.yml")) {
        Files.copy(stream, configFile.toPath());
      } catch (IOException e) {
        e.printStackTrace();
        getLogger().severe("Couldn't copy aliases.yml! Please try again!");
        // Returning leaves config null, so onDisable saves nothing.
        return;
      }

    try {
      config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
      // Read after parsing, so this snapshot is the baseline for detecting later edits made
      // outside the proxy.
      loaded = Files.readAllBytes(configFile.toPath());
    } catch (IOException e) {
      e.printStackTrace();
      getLogger().severe("Couldn't load aliases.yml! Please try again!");
      return;
    }

    for (String key : config.getKeys()) {
      // The default server name is one that no real server is expected to have
      ServerInfo info = getProxy().getServerInfo(config.getString(key + ".server", "1j23h157g1211236"));
      // An entry with no server key or an unknown server name is skipped with a warning, and the
      // remaining entries are still registered.
      if (info == null) {
        getLogger().warning("Couldn't register " + key + " due to not being a server. (" + config.getString(key + ".server", "1j23h157g1211236") + ")");
        continue;
      }
      List<String> aliases = config.getStringList(key + ".aliases");
      String permission = config.getString(key + ".permission");

      // The entry key becomes the command name; ServerCommand treats a null or empty permission as
      // no restriction.
      ServerCommand command = new ServerCommand(info, key, permission, aliases.toArray(new String[0]));
      commands.add(command);
      getProxy().getPluginManager().registerCommand(this, command);
    }
  }

  @Override
  public void onDisable() {
    if (config != null)
      try {
        // The loaded configuration is written back on shutdown, so edits made in memory persist,
        // unless the file was edited since it was loaded.
        if (Arrays.equals(loaded, Files.readAllBytes(configFile.toPath())))
          ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, configFile);
      } catch (IOException e) {
        e.printStackTrace();
        getLogger().severe("Couldn't save aliases.yml! All changes are discarded.");
      }
    // This also runs after a failed load, when the list is empty or holds only the commands
    // registered before the failure.
    commands.forEach(getProxy().getPluginManager()::unregisterCommand);
  }

  public static Main getInstance() {
    return instance;
  }

}
