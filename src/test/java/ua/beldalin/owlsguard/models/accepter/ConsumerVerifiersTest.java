/*
 * Checks that ConsumerVerifiers keeps the class and consumer it is given, and that its constructor
 * raises the static counter only while Logger.countVerifiers is set. It also checks that
 * CallSiteLinker refuses a long pair it has no member for. Each test instance saves the flag and
 * counter, and they are restored after every test, since tests change these shared statics.
 */
package ua.beldalin.owlsguard.models.accepter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.junit.After;
import org.junit.Test;

import ua.beldalin.owlsguard.Logger;
import ua.beldalin.owlsguard.CallSiteLinker;
import ua.beldalin.owlsguard.models.impl.OwlsConsumer;

public class ConsumerVerifiersTest {
   private final int flag = Logger.countVerifiers;
   private final int counter = ConsumerVerifiers.counter;

   @After
   public void restore() {
      Logger.countVerifiers = this.flag;
      ConsumerVerifiers.counter = this.counter;
   }

   @Test
   public void keepsClassAndConsumer() {
      OwlsConsumer yes = () -> true;
      OwlsConsumer no = () -> false;
      ConsumerVerifiers first = new ConsumerVerifiers(String.class, yes);
      ConsumerVerifiers second = new ConsumerVerifiers(Integer.class, no);
      assertSame(String.class, first.getClazz());
      assertSame(yes, first.getConsumer());
      assertTrue(first.getConsumer().activate());
      assertSame(Integer.class, second.getClazz());
      assertFalse(second.getConsumer().activate());
   }

   @Test
   public void countsOnlyWhenTheFlagIsSet() {
      Logger.countVerifiers = 0;
      // Starting at 5 makes a missed or extra increment show: with flag 0 it stays 5, and two
      // constructions at flag 1 give 7.
      ConsumerVerifiers.counter = 5;
      new ConsumerVerifiers(String.class, () -> true);
      assertEquals(5, ConsumerVerifiers.counter);

      Logger.countVerifiers = 1;
      new ConsumerVerifiers(String.class, () -> true);
      new ConsumerVerifiers(String.class, () -> true);
      assertEquals(7, ConsumerVerifiers.counter);
   }

   @Test(expected = IllegalArgumentException.class)
   public void linkerRefusesAPairItDoesNotKnow() throws Throwable {
      MethodType type = MethodType.methodType(int.class, long.class, long.class);
      // bootstrap succeeds, but pair 1:2 is not in the linker's table, so find throws on the first
      // invoke.
      int value = (int)CallSiteLinker.bootstrap(MethodHandles.lookup(), "R", type)
         .getTarget()
         .invokeExact(1L, 2L);
   }
}
