/*
 * Integration tests that load the built plug-in jar into ProxyStandIn inside a fresh temporary
 * folder and check its log, its registered commands and its aliases.yml. start lays out the
 * folder, sends standard output and error into one buffer and returns only the plug-in's log
 * lines. run then feeds command lines to the proxy and returns what they printed since the last
 * call. Tests that start more than once first move folder to a new subdirectory, so each start
 * finds a plugins folder without a jar or aliases.yml.
 */
package com.lanvara.bungeealias;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.md_5.bungee.config.Configuration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import proxy.ProxyStandIn;

class BungeeAliasIT {

  @TempDir
  Path folder;
  ByteArrayOutputStream out = new ByteArrayOutputStream();
  ProxyStandIn proxy;

  Path aliases() {
    return folder.resolve("plugins/bungeealias/aliases.yml");
  }

  /** Starts the proxy with this aliases.yml, or none; gives the plug-in's log. */
  String start(String aliases) throws Exception {
    Files.createDirectories(aliases().getParent());
    Files.copy(Path.of("stubs/config.yml"), folder.resolve("config.yml"));
    Files.copy(Path.of("target/bungeealias.jar"), folder.resolve("plugins/bungeealias.jar"));
    if (aliases != null)
      Files.writeString(aliases(), aliases);
    System.setOut(new PrintStream(out, true));
    // Errors go into the same buffer, and this must happen before the proxy is created, since its
    // ConsoleHandler takes System.err when it is built.
    System.setErr(System.out);
    proxy = new ProxyStandIn(folder.toFile());
    // Drops every line that lacks "bungeealias]", so only the plug-in's own log lines remain, such
    // as the two WARNING lines checked below.
    return run().replaceAll("(?m)^(?!.*bungeealias\\]).*\n", "");
  }

  String run(String... lines) {
    for (String line : lines)
      proxy.line(line);
    String printed = out.toString();
    // Reset so that the next call returns only what was printed after this one.
    out.reset();
    return printed;
  }

  @Test
  void firstStartCopiesTheDefaultAndKeepsAnExistingFile() throws Exception {
    start(null);
    assertEquals(Files.readString(Path.of("src/main/resources/aliases.yml")), Files.readString(aliases()));
    folder = folder.resolve("again");
    start("# mine\nhub:   {server: lobby}");
    assertEquals("# mine\nhub:   {server: lobby}", Files.readString(aliases()));
  }

  @Test
  void registersKnownServersUnderKeyAndAliases() throws Exception {
    assertEquals("WARNING: [bungeealias] Couldn't register b due to not being a server. (nowhere)\n"
        + "WARNING: [bungeealias] Couldn't register c due to not being a server. (1j23h157g1211236)\n",
        start("a: {server: lobby, aliases: [x, Y]}\nb: {server: nowhere}\nc: {aliases: [z]}\n"));
    // b names an unknown server and c names none, so neither b nor c's alias z becomes a command,
    // while a and both its aliases do.
    for (String name : new String[] {"a", "x", "Y", "b", "z"})
      assertEquals(!name.matches("b|z"), proxy.pluginManager.isExecutableCommand(name, null), name);
  }

  @Test
  void playerIsSentByKeyAndAlias() throws Exception {
    start(null);
    String sent = "alice connects to lobby\nalice: §aYou're being sent to §e§llobby§a.\n";
    assertEquals(sent + sent, run("alice lobby", "alice hub some args"));
  }

  @Test
  void consoleIsRefused() throws Exception {
    start(null);
    assertEquals("console: §cYou are not allowed to perform this, due only Players allowed to.\n", run("console lobby"));
  }

  @Test
  void permissionIsNeededWhereAnEntryNamesOne() throws Exception {
    start(null);
    assertEquals("bob: no_permission\n", run("bob survival"));
    assertTrue(run("alice survival", "bob lobby").matches("alice connects to survival\n.*\nbob connects to lobby\n.*\n"));
  }

  @Test
  void shutdownSavesTheConfigurationAndUnregistersButLeavesAFileThatFailedToLoadOrWasEdited() throws Exception {
    start(null);
    Object main = proxy.pluginManager.getPlugin("bungeealias");
    ((Configuration) main.getClass().getMethod("getConfig").invoke(main)).set("lobby.server", "edited");
    proxy.stop();
    assertTrue(Files.readString(aliases()).contains("server: edited"));
    assertTrue(proxy.pluginManager.getCommands().isEmpty());
    folder = folder.resolve("broken");
    // The unclosed list makes this file fail to parse.
    start("lobby:\n  aliases: [hub\n");
    proxy.stop();
    assertEquals("lobby:\n  aliases: [hub\n", Files.readString(aliases()));
    folder = folder.resolve("edited");
    start(null);
    Files.writeString(aliases(), "# by hand");
    proxy.stop();
    assertEquals("# by hand", Files.readString(aliases()));
  }

}
