// Stand-in for a Bukkit server, which can't be had here: it reads plugin.yml from the class path,
// creates the class its main: names and enables it. Nothing more of a server.
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.plugin.java.JavaPlugin;

public final class StandInServer {
   private StandInServer() {
   }

   public static void main(String[] args) throws Exception {
      ClassLoader loader = StandInServer.class.getClassLoader();
      JavaPlugin plugin = (JavaPlugin)Class.forName(mainClass(loader), true, loader)
         .getDeclaredConstructor()
         .newInstance();
      plugin.onEnable();
   }

   // The value of the main: line in plugin.yml.
   private static String mainClass(ClassLoader loader) throws IOException {
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(
         loader.getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8
      ))) {
         for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (line.startsWith("main:")) {
               return line.substring("main:".length()).trim();
            }
         }
      }
      throw new IOException("plugin.yml names no main class");
   }
}
