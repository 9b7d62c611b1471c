// Stand-in for the Bukkit API, which can't be had here: the colour code translation, called members
// only.
package org.bukkit;

public final class ChatColor {
   // The codes a colour char may be followed by, either case.
   private static final String codes = "0123456789abcdefklmnor";

   private ChatColor() {
   }

   /**
    * Each altChar directly followed by a known code becomes '\u00a7' and the code goes to lower case;
    * anything else stays as it is.
    */
   public static String translateAlternateColorCodes(char altChar, String text) {
      char[] chars = text.toCharArray();
      for (int i = 0; i < chars.length - 1; i++) {
         char code = Character.toLowerCase(chars[i + 1]);
         if (chars[i] == altChar && codes.indexOf(code) >= 0) {
            chars[i] = '\u00a7';
            chars[i + 1] = code;
         }
      }
      return new String(chars);
   }
}
