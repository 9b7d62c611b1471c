package ua.beldalin.owlsguard;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.standin.StandInServer;
import org.junit.Test;

public class LoggerTest {
   // Runs the given work and gives back what it printed on standard output.
   static String console(Runnable work) {
      PrintStream original = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
      try {
         work.run();
      } finally {
         System.setOut(original);
      }
      // Turns platform line separators into \n so the expected strings match on any system.
      return printed.toString(StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
   }

   @Test
   public void infoSendsTranslatedLinesToTheConsoleInOrder() {
      String printed = console(() -> {
         Logger.info("&aOwls &Lguard");
         // &z has no known code and the last & has no char after it, so both stay unchanged.
         Logger.info("&4red &zstays &");
         Logger.info("&cdone");
      });
      assertEquals("\u00a7aOwls \u00a7lguard\n\u00a74red &zstays &\n\u00a7cdone\n", printed);
   }

   @Test
   public void serverEnablesThePluginNamedInPluginYml() {
      String printed = console(() -> {
         try {
            StandInServer.main(new String[0]);
         } catch (Exception error) {
            throw new AssertionError(error);
         }
      });
      assertEquals("\u00a7aOwlsGuard enabled\n", printed);
   }
}
