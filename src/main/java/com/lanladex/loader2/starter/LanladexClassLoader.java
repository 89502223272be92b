/*
 * A class loader that delegates to its parent first and otherwise loads class bytes, native
 * libraries and resources from an ICompilation. When the compilation reports that it has been
 * replaced, the loader swaps in the new one and retries. The constructor also installs the
 * JVM-wide handler for lanladex URLs, and init must supply the compilation before any lookup
 * reaches it.
 */
package com.lanladex.loader2.starter;

import com.lanladex.loader2.loader.data.ItemData;
import com.lanladex.loader2.service.CompilationReplacedException;
import com.lanladex.loader2.service.ICompilation;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

public class LanladexClassLoader extends ClassLoader {

   private ICompilation comp;

   public LanladexClassLoader() {
      // The JVM accepts a URL stream handler factory only once, so constructing a second loader
      // throws an Error.
      URL.setURLStreamHandlerFactory(new LanladexURLStreamHandler(this));
   }

   public void init(ICompilation comp) {
      this.comp = comp;
   }

   @Override
   protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      try {
         return super.loadClass(name, resolve);
      } catch (ClassNotFoundException e) {
         return findLanladexClass(name);
      }
   }

   protected Class<?> findLanladexClass(String name) throws ClassNotFoundException {
      try {
         String filename = name.replace('.', '/') + ".class";
         // The bytes are fetched outside the lock. The lock then rechecks for an already-loaded
         // class, so two threads racing for the same name define it only once; defineClass rejects
         // a duplicate definition.
         ItemData data = comp.get(filename);
         synchronized (this) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) {
               return loaded;
            }
            // For example, "a.b.C" defines package "a.b" once, while a class in the default
            // package skips this step.
            int i = name.lastIndexOf('.');
            if (i != -1) {
               String pkgname = name.substring(0, i);
               // Check if package already loaded.
               if (getPackage(pkgname) == null) {
                  definePackage(pkgname, null // specTitle
                        , null // specVersion
                        , null // specVendor
                        , null // implTitle
                        , null // implVersion
                        , null // implVendor
                        , null // sealBase
                  );
               }
            }

            byte[] bytes = data.getBytes();
            return defineClass(name, bytes, 0, bytes.length);
         }
      } catch (IOException e) {
         throw new ClassNotFoundException(name + " not found", e);
      } catch (CompilationReplacedException e) {
         // The new compilation is kept for all later lookups, and the same name is retried against
         // it.
         comp = e.getNewCompilation();
         return findLanladexClass(name);
      }
   }

   @Override
   protected String findLibrary(String name) {
      // For example, "foo" becomes "foo.dll" on Windows or "libfoo.so" on Linux; returning null
      // lets the JVM search its default library path.
      String filename = System.mapLibraryName(name);
      try {
         return comp.getLibrary(filename).getAbsolutePath();
      } catch (IOException e) {
         return null;
      } catch (CompilationReplacedException e) {
         comp = e.getNewCompilation();
         return findLibrary(name);
      }
   }

   @Override
   public URL findResource(String name) {
      try {
         ItemData data = comp.get(name);
         return data.createURL();
      } catch (IOException e) {
         return null;
      } catch (CompilationReplacedException e) {
         comp = e.getNewCompilation();
         return findResource(name);
      }
   }

   @Override
   public Enumeration<URL> findResources(final String name) throws IOException {
      final URL url = findResource(name);
      return new Enumeration<URL>() {

         private boolean hasMore;
         {
            hasMore = url != null;
         }

         public boolean hasMoreElements() {
            return hasMore;
         }

         public URL nextElement() {
            hasMore = false;
            return url;
         }

      };
   }

   public ICompilation getCompilation() {
      return comp;
   }
}
