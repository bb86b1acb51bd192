// Stand-in for the BungeeCord proxy, which no registry here serves: it loads <folder>/plugins with
// the API's PluginManager and runs each line "<player|console> <command line>" of standard input.
package proxy;

import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;
import java.util.logging.ConsoleHandler;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class ProxyStandIn {

  public PluginManager pluginManager;
  private final Configuration config;

  public ProxyStandIn(File folder) throws IOException {
    config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(folder, "config.yml"));
    System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%6$s%n");
    Logger logger = Logger.getAnonymousLogger();
    logger.setUseParentHandlers(false);
    logger.addHandler(new ConsoleHandler());
    ProxyServer proxy = mock(ProxyServer.class, i -> switch (i.getMethod().getName()) {
      case "getLogger" -> logger;
      case "getPluginManager" -> pluginManager;
      case "getPluginsFolder" -> new File(folder, "plugins");
      case "getServerInfo" -> config.getStringList("servers").contains(i.getArgument(0)) ? mock(ServerInfo.class, s -> s.getMethod().getName().equals("getName") ? i.getArgument(0) : RETURNS_DEEP_STUBS.answer(s)) : null;
      // Gives back the key unchanged, so messages print as bare keys like no_permission;
      // BungeeCord instead looks the key up and formats the translated message text.
      case "getTranslation" -> i.getArgument(0);
      default -> RETURNS_DEEP_STUBS.answer(i);
    });
    if (ProxyServer.getInstance() == null)
      ProxyServer.setInstance(proxy);
    pluginManager = new PluginManager(proxy);
    pluginManager.detectPlugins(proxy.getPluginsFolder());
    pluginManager.loadPlugins();
    pluginManager.enablePlugins();
  }

  public CommandSender sender(String name) {
    Class<? extends CommandSender> type = name.equals("console") ? CommandSender.class : ProxiedPlayer.class;
    return mock(type, i -> switch (i.getMethod().getName()) {
      case "hasPermission" -> name.equals("console") || config.getStringList("permissions." + name).contains(i.getArgument(0));
      case "sendMessage" -> {
        System.out.println(name + ": " + Stream.of(i.getArguments()).map(m -> m instanceof BaseComponent c ? c.toLegacyText() : m.toString()).collect(Collectors.joining()));
        yield null;
      }
      case "connect" -> {
        System.out.println(name + " connects to " + ((ServerInfo) i.getArgument(0)).getName());
        yield null;
      }
      default -> RETURNS_DEEP_STUBS.answer(i);
    });
  }

  public void line(String line) {
    String[] parts = line.split(" ", 2);
    if (!pluginManager.dispatchCommand(sender(parts[0]), parts.length > 1 ? parts[1] : ""))
      System.out.println("No command: " + line);
  }

  public void stop() {
    // Only calls each plugin's onDisable; BungeeCord's own shutdown also cancels each plugin's
    // scheduled tasks and shuts down its executor, which this stub leaves running.
    pluginManager.getPlugins().forEach(Plugin::onDisable);
  }

  public static void main(String[] args) throws IOException {
    ProxyStandIn proxy = new ProxyStandIn(new File(args[0]));
    new Scanner(System.in).useDelimiter("\n").forEachRemaining(proxy::line);
    proxy.stop();
  }

}
