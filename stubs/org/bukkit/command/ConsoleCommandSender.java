// Stand-in for the Bukkit API, which can't be had here: the server console, called members only.
package org.bukkit.command;

public interface ConsoleCommandSender {
   void sendMessage(String message);
}
