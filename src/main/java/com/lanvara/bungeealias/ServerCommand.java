/*
 * Proxy command that moves the player who runs it to the one server fixed at construction.
 * Execution rejects senders that are not players, then checks the permission only when it is set
 * and non-empty, telling the player which node is missing. Otherwise it requests the connection
 * and sends a green confirmation with the server name in bold yellow.
 */
package com.lanvara.bungeealias;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ServerCommand extends Command {

  private final ServerInfo server;

  protected ServerCommand(ServerInfo info, String name, String permission, String... aliases) {
    super(name, permission, aliases);
    this.server = info;
  }

  @Override
  public void execute(CommandSender commandSender, String[] args) {
    if (!(commandSender instanceof ProxiedPlayer)) {
      commandSender.sendMessage(new ComponentBuilder("You are not allowed to perform this, due only Players allowed to.").color(ChatColor.RED).create());
      return;
    }
    ProxiedPlayer player = (ProxiedPlayer) commandSender;
    // A null or empty permission means every player may use the command.
    if (getPermission() != null && !getPermission().isEmpty() && !player.hasPermission(getPermission())) {
      TextComponent component = new TextComponent("You don't have the required permission for this. ");
      component.setColor(ChatColor.RED);
      TextComponent info = new TextComponent("(" + getPermission() + ")");
      info.setColor(ChatColor.YELLOW);
      info.setBold(true);
      info.setItalic(true);
      component.addExtra(info);
      player.sendMessage(component);
      return;
    }
    // The confirmation goes out right after the connection is requested, without waiting to see
    // whether it succeeds.
    player.connect(server);
    TextComponent component = new TextComponent("You're being sent to ");
    component.setColor(ChatColor.GREEN);
    TextComponent info = new TextComponent(server.getName());
    info.setColor(ChatColor.YELLOW);
    info.setBold(true);
    component.addExtra(info);
    TextComponent dot = new TextComponent(".");
    dot.setColor(ChatColor.GREEN);
    component.addExtra(dot);
    player.sendMessage(component);
  }

}
