// Stand-in for the Bukkit API, which can't be had here: the base of a plugin's main class, with the
// one member that the plugin overrides.
package org.bukkit.plugin.java;

public abstract class JavaPlugin {
   public void onEnable() {
   }
}
