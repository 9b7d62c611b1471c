// Stand-in for the Bukkit API, which can't be had here: gives the server console, which prints each
// message it gets on standard output, one line each.
package org.bukkit;

import org.bukkit.command.ConsoleCommandSender;

public final class Bukkit {
   // Reads System.out at each message, so a replaced standard output gets the lines.
   private static final ConsoleCommandSender console = message -> System.out.println(message);

   private Bukkit() {
   }

   public static ConsoleCommandSender getConsoleSender() {
      return console;
   }
}
