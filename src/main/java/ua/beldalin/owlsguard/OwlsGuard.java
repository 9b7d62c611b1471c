package ua.beldalin.owlsguard;

import org.bukkit.plugin.java.JavaPlugin;

// The plugin's main class, named in plugin.yml.
public class OwlsGuard extends JavaPlugin {
   @Override
   public void onEnable() {
      Logger.info("&aOwlsGuard enabled");
   }
}
