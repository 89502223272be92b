/*
 * Makes two threads load the same class at the same time through LanladexClassLoader and checks
 * that both get the same Class object, defined by that loader. The compilation it reads from
 * serves the bytes of the test's own class file and holds each get call at a barrier until both
 * threads are inside one.
 */
package com.lanladex.loader2.starter;

import static org.junit.Assert.assertSame;

import com.lanladex.loader2.loader.data.ItemData;
import com.lanladex.loader2.service.ICompilation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LanladexClassLoaderTest {

   /** The class both threads ask for; its bytes come from the test classes. */
   public static class Item {
   }

   @Test
   public void twoThreadsAskingForOneClassGetTheSameClass() throws Exception {
      // The barrier needs both threads in get at once; if the loader let only one thread into get,
      // the 30-second await would time out and the load would fail with an IOException.
      final CyclicBarrier bothAsked = new CyclicBarrier(2);
      final LanladexClassLoader loader = new LanladexClassLoader();
      loader.init(new ICompilation() {

         public ItemData get(String name) throws IOException {
            // The name is read as a resource of the test class loader, so the bytes are those of
            // the compiled Item class.
            try (InputStream in = LanladexClassLoaderTest.class.getClassLoader().getResourceAsStream(name)) {
               byte[] bytes = in.readAllBytes();
               bothAsked.await(30, TimeUnit.SECONDS);
               return new ItemData(name, bytes);
            } catch (Exception e) {
               throw new IOException(e);
            }
         }

         public int getVersion() {
            return 1;
         }

         public byte getCompilationType() {
            return LINUX;
         }

         public File getLibrary(String name) throws IOException {
            throw new IOException(name);
         }

         public String getName() {
            return NAMES[LINUX];
         }

         public File getPath() {
            return null;
         }

         public void clear() {
         }
      });
      ExecutorService threads = Executors.newFixedThreadPool(2);
      // Item's binary name, including the $ of the nested class, is what both threads ask for.
      Callable<Class<?>> load = () -> loader.findLanladexClass(Item.class.getName());
      Future<Class<?>> first = threads.submit(load);
      Future<Class<?>> second = threads.submit(load);
      assertSame(first.get(), second.get());
      // The class is defined by this loader, not by the test's class loader that also holds Item.
      assertSame(loader, first.get().getClassLoader());
      threads.shutdown();
   }
}
