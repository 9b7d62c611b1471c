package ua.beldalin.owlsguard;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Links the call sites of Logger and ConsumerVerifiers. Every call passes two longs last: that pair
 * says which member the site reaches, and the site's name says how. The longs are dropped before
 * the member is called.
 */
public class CallSiteLinker {
   // Owner class and member name for each pair of longs, written "first:second".
   private static final Map<String, String[]> members = new HashMap<>();

   static {
      // Logger.info
      member(-371555120534225779L, 135574564698846L, "org.bukkit.Bukkit", "getConsoleSender");
      member(-372502884904970450L, 135574564698846L, "org.bukkit.ChatColor", "translateAlternateColorCodes");
      member(-372816484885405514L, 135574564698846L, "org.bukkit.command.ConsoleCommandSender", "sendMessage");
      // The ConsumerVerifiers constructor: the flag, the counter and both fields.
      member(-684049019830156081L, 57355986335368L, "ua.beldalin.owlsguard.Logger", "countVerifiers");
      member(-684544925173582813L, 57355986335368L, "ua.beldalin.owlsguard.models.accepter.ConsumerVerifiers", "counter");
      member(-683689407606641192L, 57355986335368L, "ua.beldalin.owlsguard.models.accepter.ConsumerVerifiers", "clazz");
      member(-680172460171491514L, 57355986335368L, "ua.beldalin.owlsguard.models.accepter.ConsumerVerifiers", "consumer");
      // ConsumerVerifiers.getClazz and getConsumer
      member(-5113252251348835759L, 48491098978561L, "ua.beldalin.owlsguard.models.accepter.ConsumerVerifiers", "clazz");
      member(-5099235991948310286L, 106702762522940L, "ua.beldalin.owlsguard.models.accepter.ConsumerVerifiers", "consumer");
   }

   private static void member(long first, long second, String owner, String name) {
      members.put(first + ":" + second, new String[]{owner, name});
   }

   /**
    * The site's target has exactly the requested type. It collects the arguments and hands them to
    * dispatch, which finds the member on the first call with each pair.
    */
   public static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type)
      throws ReflectiveOperationException {
      Class[] parameters = new Class[]{
         MethodHandles.Lookup.class, String.class, MethodType.class, Map.class, Object[].class
      };
      MethodHandle dispatch = MethodHandles.lookup()
         .findStatic(CallSiteLinker.class, "dispatch", MethodType.methodType(Object.class, parameters));
      return new ConstantCallSite(
         MethodHandles.insertArguments(dispatch, 0, lookup, name, type, new ConcurrentHashMap<>())
            .asCollector(Object[].class, type.parameterCount())
            .asType(type)
      );
   }

   private static Object dispatch(
      MethodHandles.Lookup lookup, String name, MethodType type, Map<String, MethodHandle> linked,
      Object[] arguments
   ) throws Throwable {
      int count = arguments.length;
      String key = arguments[count - 2] + ":" + arguments[count - 1];
      MethodHandle member = linked.get(key);
      if (member == null) {
         member = find(lookup, name, type.dropParameterTypes(count - 2, count), key);
         linked.putIfAbsent(key, member);
      }

      return member.invokeWithArguments(Arrays.copyOf(arguments, count - 2));
   }

   // Finds the member through the caller's own lookup, so its private fields can be reached.
   private static MethodHandle find(MethodHandles.Lookup lookup, String name, MethodType type, String key)
      throws ReflectiveOperationException {
      String[] member = members.get(key);
      if (member == null) {
         throw new IllegalArgumentException("No member for the call site pair " + key);
      }

      Class owner = lookup.findClass(member[0]);
      switch (name) {
         case "\u00ef":
            return lookup.findStatic(owner, member[1], type);
         case "\u00f8":
            return lookup.findVirtual(owner, member[1], type.dropParameterTypes(0, 1));
         case "R":
            return lookup.findStaticGetter(owner, member[1], type.returnType());
         case "F":
            return lookup.findStaticSetter(owner, member[1], type.parameterType(0));
         case "\u00a2":
            return lookup.findGetter(owner, member[1], type.returnType());
         case "s":
            return lookup.findSetter(owner, member[1], type.parameterType(1));
         default:
            throw new IllegalArgumentException("Unknown call site kind " + name);
      }
   }
}
