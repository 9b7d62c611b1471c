/*
 * Logger.info sends a message to the server console through call sites that are linked on first
 * use instead of through direct calls. Each private helper checks its slot in Linkage.cells. On
 * first use it asks CallSiteLinker.bootstrap for a call site of the helper's own method type, then
 * calls the site's target with invokeExact. CallSiteLinker.bootstrap is itself looked up once and
 * cached in slot 1. info gets a console sender (slot 2) and a String built from '&' and the
 * message (slot 3), then passes both to slot 0. A linkage failure is cached the same way as a
 * success, so later calls rethrow the stored error instead of retrying.
 */
package ua.beldalin.owlsguard;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.command.ConsoleCommandSender;

public class Logger {
   // Non-zero makes each new ConsumerVerifiers add one to ConsumerVerifiers.counter.
   public static int countVerifiers;
   public static boolean b;

   public static void info(String message) {
      // The same key goes as the last argument to all three helper calls here; only the preceding
      // long differs per call.
      long key = 135574564698846L;

      // Java evaluates arguments left to right, so consoleSender and then colorize run before
      // sendToConsole links or calls its own site.
      sendToConsole(
         consoleSender(-371555120534225779L, key),
         colorize('&', message, -372502884904970450L, key),
         -372816484885405514L,
         key
      );
   }

   private static void sendToConsole(ConsoleCommandSender sender, String text, long first, long second) {
      // A null slot means nothing is linked yet. Two threads may both bootstrap, but keep stores
      // only the first result and both threads go on with that one.
      Logger.Linkage linked = Logger.Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Logger.Linkage.keep(
               0,
               Logger.Linkage.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "\u00f8",
                  sendType()
               ),
               null
            );
         } catch (LinkageError error) {
            // Storing the error makes every later call through this slot throw the same
            // LinkageError from get().
            linked = Logger.Linkage.keep(0, null, error);
         }
      }

      // invokeExact needs the static argument types here to match sendType(), which is
      // (ConsoleCommandSender, String, long, long)void. If a parameter type changes on one side
      // only, the call throws WrongMethodTypeException.
      try {
         ((CallSite)linked.get())
            .getTarget()
            .invokeExact(sender, text, first, second);
      } catch (Throwable thrown) {
         // pass rethrows the Throwable unchanged, including checked ones. The throw keyword only
         // tells the compiler that this path ends.
         throw Logger.Linkage.pass(thrown);
      }
   }

   /**
    * Resolves the static CallSiteLinker.bootstrap(Lookup, String, MethodType) once, so every site
    * in this class uses one shared handle.
    */
   private static MethodHandle bootstrapHandle() {
      Logger.Linkage linked = Logger.Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Logger.Linkage.keep(
               1,
               MethodHandles.lookup().findStatic(CallSiteLinker.class, "bootstrap", bootstrapType()),
               null
            );
         } catch (ReflectiveOperationException error) {
            // The reflective exception is turned into a LinkageError so the cache only ever holds
            // LinkageError failures.
            linked = Logger.Linkage.keep(1, null, Logger.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Logger.Linkage.keep(1, null, error);
         }
      }

      // Throws the cached error if resolution failed; otherwise it returns the handle.
      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{
         MethodHandles.Lookup.class, String.class, MethodType.class
      };
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType sendType() {
      Class[] parameters = new Class[]{
         ConsoleCommandSender.class, String.class, long.class, long.class
      };
      return MethodType.methodType(void.class, parameters);
   }

   private static ConsoleCommandSender consoleSender(long first, long second) {
      Logger.Linkage linked = Logger.Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Logger.Linkage.keep(
               2,
               Logger.Linkage.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "\u00ef",
                  senderType()
               ),
               null
            );
         } catch (LinkageError error) {
            linked = Logger.Linkage.keep(2, null, error);
         }
      }

      try {
         // Under invokeExact the cast sets the call's return type. Without it the expected type
         // would return Object and no longer match senderType().
         return (ConsoleCommandSender)((CallSite)linked.get())
            .getTarget()
            .invokeExact(first, second);
      } catch (Throwable thrown) {
         throw Logger.Linkage.pass(thrown);
      }
   }

   private static MethodType senderType() {
      Class[] parameters = new Class[]{long.class, long.class};
      return MethodType.methodType(ConsoleCommandSender.class, parameters);
   }

   private static String colorize(char code, String text, long first, long second) {
      Logger.Linkage linked = Logger.Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Logger.Linkage.keep(
               3,
               Logger.Linkage.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "\u00ef",
                  colorType()
               ),
               null
            );
         } catch (LinkageError error) {
            linked = Logger.Linkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get())
            .getTarget()
            .invokeExact(code, text, first, second);
      } catch (Throwable thrown) {
         throw Logger.Linkage.pass(thrown);
      }
   }

   private static MethodType colorType() {
      Class[] parameters = new Class[]{char.class, String.class, long.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   // Caches each lazily bootstrapped call site (or its linkage failure) per slot.
   private static final class Linkage {
      /**
       * Slot 0 is the send site, slot 1 the bootstrap handle, slot 2 the sender site and slot 3
       * the colorize site.
       */
      static final AtomicReferenceArray<Logger.Linkage> cells = new AtomicReferenceArray(4);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet writes only into an empty slot, and the method returns whatever the slot
       * holds afterwards. If another thread stored first, the caller gets that thread's entry,
       * whether it is a success or a failure.
       */
      static Logger.Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Logger.Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (((CallSite)made).getTarget().type().equals(arguments[2])) {
               return made;
            } else {
               throw new WrongMethodTypeException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Accepts only a bootstrap with at least two parameters whose first is Lookup. The result
       * then goes through identity((Class) arguments[2]), which checks it against that class.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)arguments[2])
                  .invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * The checks run in order and a later match replaces an earlier one;
       * IncompatibleClassChangeError is the fallback. For example, a NoSuchMethodException with no
       * cause becomes a NoSuchMethodError with the same message and that exception as its cause.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * At each call site T is inferred as RuntimeException, so no throws clause is needed. The
       * erased cast lets the original Throwable escape as it is.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
