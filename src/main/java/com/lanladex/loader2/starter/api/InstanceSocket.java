/*
 * Binds a server socket on the loopback at the configured instance port and serves it from a
 * daemon thread that the constructor starts. When the configured port is 0 the system picks a free
 * port, and that port is saved back into the configuration under the instance-port key so that
 * later starts can connect to it. Each accepted connection is read through a filter, checked
 * against the instance code, handed to the application, and closed whether or not an answer was
 * written. shutdown closes the server socket, which ends the accept loop, and then waits for the
 * thread.
 */
package com.lanladex.loader2.starter.api;

import com.lanladex.loader2.service.IApplication;
import com.lanladex.loader2.service.IApplicationInfo;
import com.lanladex.loader2.starter.Configuration;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Receives the commands of later starts for the running instance: each
 * connection carries one command and gets its answer.
 */
public class InstanceSocket extends Thread {

   /**
    * Bound in the constructor; the run loop ends once this socket is closed.
    */
   private ServerSocket server;
   private IApplication app;
   /**
    * Every command must be followed by this code as a Long, or it gets no answer.
    */
   private long code;

   protected InstanceSocket(InetSocketAddress address) {
      super("Instance Socket");
      setDaemon(true);
      try {
         server = new ServerSocket();
         // Binding here, before the public constructor asks for the port, lets getPort return the
         // real port even when port 0 was requested.
         server.bind(address);
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
   }

   public InstanceSocket(IApplication app, Configuration config) {
      this(new InetSocketAddress(InetAddress.getLoopbackAddress(), config.getInstancePort()));
      this.app = app;
      code = config.getInstanceCode();
      // Port 0 means the system chose the port, so later starts could not find it unless it is
      // saved.
      if (config.getInstancePort() == 0) {
         save(config, IApplicationInfo.INSTANCE_PORT, Integer.toString(getPort()));
      }
      // Started last, after app and code are set, so the first connection never sees them unset.
      start();
   }

   protected int getPort() {
      return server.getLocalPort();
   }

   protected void save(Configuration config, String key, String value) {
      try {
         config.saveProperty(key, value);
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
   }

   @Override
   public void run() {
      while (!server.isClosed()) {
         try {
            // Connections are served one at a time, so a slow command delays the next one.
            Socket socket = server.accept();
            try {
               // The command is read in full before the output stream is created, because that
               // stream writes its header when it is built.
               Object answer = answer(new ObjectInputStream(socket.getInputStream()));
               ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
               out.writeObject(answer);
               out.flush();
            } finally {
               socket.close();
            }
         } catch (IOException e) {
            // closed, or a refused command: it gets no answer
         } catch (ClassNotFoundException e) {
            // not a command
         } catch (RuntimeException e) {
            // not a command, or it failed: it gets no answer
         }
      }
   }

   protected Object answer(ObjectInputStream in) throws IOException, ClassNotFoundException {
      // The pattern lets through only String, Long and Number and rejects every other class; for
      // String[] the element type String is what is matched.
      in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.String;java.lang.Long;java.lang.Number;!*"));
      // An object that is not a String[] fails this cast with a ClassCastException, which run
      // catches, so that connection gets no answer.
      String[] args = (String[]) in.readObject();
      // The code is compared as a Long, so a second object of any other type, such as an Integer
      // of equal value, counts as wrong.
      if (!Long.valueOf(code).equals(in.readObject())) {
         throw new IOException("Wrong instance code");
      }
      return app.execute(args);
   }

   public void shutdown() throws InterruptedException {
      try {
         server.close();
      } catch (IOException e) {
         // closed already
      }
      // Without the join, the caller could go on while the last accepted command is still running.
      join();
   }
}
