/*
 * ConsumerVerifiers holds a Class and an OwlsConsumer. Every store, load and counter step goes
 * through call sites linked on first use rather than through direct field access. The constructor
 * first gets an int flag (slot 0), then passes the instance with the class (slot 2) and with the
 * consumer (slot 3). When the flag is non-zero it reads an int (slot 4), adds one and writes the
 * sum (slot 5). The getters load through slots 6 and 7. CallSiteLinker.bootstrap is resolved once
 * into slot 1, and the nested Linkage caches each site or failure in an 8-slot array that all
 * instances share.
 */
package ua.beldalin.owlsguard.models.accepter;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import ua.beldalin.owlsguard.CallSiteLinker;
import ua.beldalin.owlsguard.models.impl.OwlsConsumer;

public class ConsumerVerifiers {
   /**
    * No direct assignment of this field appears in the class; the constructor hands the value and
    * the instance to storeClazz.
    */
   private Class clazz;
   private OwlsConsumer consumer;
   public static int counter;

   public ConsumerVerifiers(Class clazz, OwlsConsumer consumer) {
      // This key is the last argument of every helper call in the constructor.
      long key = 57355986335368L;
      // The flag is fetched before either store, and the clazz store runs before the consumer
      // store.
      int flag = initFlag(-684049019830156081L, key);

      storeClazz(this, clazz, -683689407606641192L, key);
      storeConsumer(this, consumer, -680172460171491514L, key);
      if (flag != 0) {
         // readCounter and writeCounter get the same first long and key. If the read returns 4,
         // then 5 is written.
         int counter = readCounter(-684544925173582813L, key) + 1;
         writeCounter(counter, -684544925173582813L, key);
      }
   }

   /**
    * Each getter uses its own pair of longs, not the constructor's key.
    */
   public Class getClazz() {
      return loadClazz(this, -5113252251348835759L, 48491098978561L);
   }

   public OwlsConsumer getConsumer() {
      return loadConsumer(this, -5099235991948310286L, 106702762522940L);
   }

   /**
    * initFlag and readCounter share the name "R" and the type (long, long)int but use slots 0 and
    * 4, so each bootstraps and keeps its own call site.
    */
   private static int initFlag(long first, long second) {
      ConsumerVerifiers.Linkage linked = ConsumerVerifiers.Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = ConsumerVerifiers.Linkage.keep(
               0,
               ConsumerVerifiers.Linkage.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "R",
                  intType()
               ),
               null
            );
         } catch (LinkageError error) {
            linked = ConsumerVerifiers.Linkage.keep(0, null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get())
            .getTarget()
            .invokeExact(first, second);
      } catch (Throwable thrown) {
         throw ConsumerVerifiers.Linkage.pass(thrown);
      }
   }

   /**
    * Resolves the static CallSiteLinker.bootstrap(Lookup, String, MethodType) once into slot 1;
    * every other helper calls this method before linking its own site.
    */
   private static MethodHandle bootstrapHandle() {
      ConsumerVerifiers.Linkage linked = ConsumerVerifiers.Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = ConsumerVerifiers.Linkage.keep(
               1, MethodHandles.lookup().findStatic(CallSiteLinker.class, "bootstrap", bootstrapType()), null
            );
         } catch (ReflectiveOperationException error) {
            // failure turns the reflective exception into a LinkageError so the slot holds the
            // same kind of failure as the catch below.
            linked = ConsumerVerifiers.Linkage.keep(
               1, null, ConsumerVerifiers.Linkage.failure(error)
            );
         } catch (LinkageError error) {
            linked = ConsumerVerifiers.Linkage.keep(1, null, error);
         }
      }

      // Throws the cached LinkageError if resolution failed, on this call and on every later one.
      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{
         MethodHandles.Lookup.class, String.class, MethodType.class
      };
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType intType() {
      Class[] parameters = new Class[]{long.class, long.class};
      return MethodType.methodType(int.class, parameters);
   }

   /**
    * storeClazz and storeConsumer both pass the name "s", so only their second parameter type
    * (Class or OwlsConsumer) tells the bootstrap the two sites apart.
    */
   private static void storeClazz(ConsumerVerifiers target, Class clazz, long first, long second) {
      ConsumerVerifiers.Linkage linked = ConsumerVerifiers.Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = ConsumerVerifiers.Linkage.keep(
               2,
               ConsumerVerifiers.Linkage.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "s",
                  storeClazzType()
               ),
               null
            );
         } catch (LinkageError error) {
            linked = ConsumerVerifiers.Linkage.keep(2, null, error);
         }
      }

      // invokeExact needs the static types (ConsumerVerifiers, Class, long, long) and a void
      // result to match storeClazzType() exactly; a mismatch throws WrongMethodTypeException.
      try {
         ((CallSite)linked.get())
            .getTarget()
            .invokeExact(target, clazz, first, second);
      } catch (Throwable thrown) {
         throw ConsumerVerifiers.Linkage.pass(thrown);
      }
   }

   private static MethodType storeClazzType() {
      Class[] parameters = new Class[]{
         ConsumerVerifiers.class, Class.class, long.class, long.class
      };
      return MethodType.methodType(void.class, parameters);
   }

   /**
    * Works like storeClazz, but uses slot 3 and the type (ConsumerVerifiers, OwlsConsumer, long,
    * long)void.
    */
   private static void storeConsumer(
      ConsumerVerifiers target, OwlsConsumer consumer, long first, long second
   ) {
      ConsumerVerifiers.Linkage linked = ConsumerVerifiers.Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = ConsumerVerifiers.Linkage.keep(
               3,
               ConsumerVerifiers.Linkage.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "s",
                  storeConsumerType()
               ),
               null
            );
         } catch (LinkageError error) {
            linked = ConsumerVerifiers.Linkage.keep(3, null, error);
         }
      }

      try {
         ((CallSite)linked.get())
            .getTarget()
            .invokeExact(target, consumer, first, second);
      } catch (Throwable thrown) {
         throw ConsumerVerifiers.Linkage.pass(thrown);
      }
   }

   private static MethodType storeConsumerType() {
      Class[] parameters = new Class[]{
         ConsumerVerifiers.class, OwlsConsumer.class, long.class, long.class
      };
      return MethodType.methodType(void.class, parameters);
   }

   /**
    * The only caller is the constructor, when the flag is non-zero; the int this returns is what
    * gets incremented.
    */
   private static int readCounter(long first, long second) {
      ConsumerVerifiers.Linkage linked = ConsumerVerifiers.Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = ConsumerVerifiers.Linkage.keep(
               4,
               ConsumerVerifiers.Linkage.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "R",
                  intType()
               ),
               null
            );
         } catch (LinkageError error) {
            linked = ConsumerVerifiers.Linkage.keep(4, null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get())
            .getTarget()
            .invokeExact(first, second);
      } catch (Throwable thrown) {
         throw ConsumerVerifiers.Linkage.pass(thrown);
      }
   }

   /**
    * Links under the name "F" with the type (int, long, long)void; it takes the value that
    * readCounter returned plus one.
    */
   private static void writeCounter(int value, long first, long second) {
      ConsumerVerifiers.Linkage linked = ConsumerVerifiers.Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = ConsumerVerifiers.Linkage.keep(
               5,
               ConsumerVerifiers.Linkage.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "F",
                  writeCounterType()
               ),
               null
            );
         } catch (LinkageError error) {
            linked = ConsumerVerifiers.Linkage.keep(5, null, error);
         }
      }

      try {
         ((CallSite)linked.get())
            .getTarget()
            .invokeExact(value, first, second);
      } catch (Throwable thrown) {
         throw ConsumerVerifiers.Linkage.pass(thrown);
      }
   }

   private static MethodType writeCounterType() {
      Class[] parameters = new Class[]{int.class, long.class, long.class};
      return MethodType.methodType(void.class, parameters);
   }

   private static Class loadClazz(ConsumerVerifiers target, long first, long second) {
      ConsumerVerifiers.Linkage linked = ConsumerVerifiers.Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = ConsumerVerifiers.Linkage.keep(
               6,
               ConsumerVerifiers.Linkage.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "\u00a2",
                  loadClazzType()
               ),
               null
            );
         } catch (LinkageError error) {
            linked = ConsumerVerifiers.Linkage.keep(6, null, error);
         }
      }

      try {
         // Under invokeExact the (Class) cast sets the call's return type. Without it the call
         // would expect Object, which does not match loadClazzType().
         return (Class)((CallSite)linked.get())
            .getTarget()
            .invokeExact(target, first, second);
      } catch (Throwable thrown) {
         throw ConsumerVerifiers.Linkage.pass(thrown);
      }
   }

   private static MethodType loadClazzType() {
      Class[] parameters = new Class[]{
         ConsumerVerifiers.class, long.class, long.class
      };
      return MethodType.methodType(Class.class, parameters);
   }

   private static OwlsConsumer loadConsumer(ConsumerVerifiers target, long first, long second) {
      ConsumerVerifiers.Linkage linked = ConsumerVerifiers.Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = ConsumerVerifiers.Linkage.keep(
               7,
               ConsumerVerifiers.Linkage.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "\u00a2",
                  loadConsumerType()
               ),
               null
            );
         } catch (LinkageError error) {
            linked = ConsumerVerifiers.Linkage.keep(7, null, error);
         }
      }

      try {
         // As in loadClazz, the cast makes the expected type match loadConsumerType() exactly.
         return (OwlsConsumer)((CallSite)linked.get())
            .getTarget()
            .invokeExact(target, first, second);
      } catch (Throwable thrown) {
         throw ConsumerVerifiers.Linkage.pass(thrown);
      }
   }

   private static MethodType loadConsumerType() {
      Class[] parameters = new Class[]{
         ConsumerVerifiers.class, long.class, long.class
      };
      return MethodType.methodType(OwlsConsumer.class, parameters);
   }

   // Caches each lazily bootstrapped call site (or its linkage failure) per slot.
   private static final class Linkage {
      /**
       * Slots 0 to 7 are the flag, bootstrap handle, clazz store, consumer store, counter read,
       * counter write, clazz load and consumer load.
       */
      static final AtomicReferenceArray<ConsumerVerifiers.Linkage> cells = new AtomicReferenceArray(
         8
      );
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Only the first entry stored in a slot stays. Later callers, including ones whose own
       * attempt failed, get that first entry back.
       */
      static ConsumerVerifiers.Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new ConsumerVerifiers.Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * An entry holds either a value or an error. A cached failure is thrown again on each use
       * and never cleared.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments[2] is the MethodType the helper expects. A result that is not a CallSite, or
       * whose target type differs, leads to a BootstrapMethodError through the last catch, because
       * neither exception is an Error.
       */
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
       * Throws BootstrapMethodError at once for a bootstrap with fewer than two parameters or a
       * first parameter other than Lookup. Otherwise its result is checked against the class in
       * arguments[2].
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
       * A LinkageError cause is returned as it is. Otherwise the most specific matching error is
       * built with the same message, and its cause is the original cause or, if there is none, the
       * exception itself.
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
       * T becomes RuntimeException where this is called, so the checked Throwable from invokeExact
       * propagates unwrapped and undeclared.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
