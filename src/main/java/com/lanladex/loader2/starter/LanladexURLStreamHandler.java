/*
 * Serves "lanladex:" URLs by resolving their path as a resource of the given class loader and
 * opening that resource's connection.
 */
package com.lanladex.loader2.starter;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class LanladexURLStreamHandler extends URLStreamHandler implements URLStreamHandlerFactory {

    private LanladexClassLoader lanladexClassLoader;

    public LanladexURLStreamHandler(LanladexClassLoader lanladexClassLoader) {
        this.lanladexClassLoader = lanladexClassLoader;
    }

    public URLStreamHandler createURLStreamHandler(String protocol) {
        // Returning null for any other protocol lets the JVM fall back to its built-in handlers.
        if (protocol.equals("lanladex")) {
            return this;
        }
        return null;
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        // Lookup goes through getResource, so the parent loader is searched before the
        // compilation.
        return lanladexClassLoader.getResource(u.getFile()).openConnection();
    }

}
