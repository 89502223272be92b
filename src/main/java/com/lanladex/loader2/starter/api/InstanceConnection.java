/*
 * Opens a socket to the running instance and exchanges Java-serialized objects: send writes each
 * part through a new ObjectOutputStream and reads one object back. The Configuration constructor
 * connects to the loopback port saved in the configuration and sends the saved instance code after
 * the arguments.
 */
package com.lanladex.loader2.starter.api;

import com.lanladex.loader2.starter.Configuration;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Hands a command to the running instance (see {@link InstanceSocket}).
 */
public class InstanceConnection {

   private static final int CONNECT_TIMEOUT = 5000; // milliseconds
   private Socket socket;
   private long code;

   protected InstanceConnection(InetSocketAddress address) throws IOException {
      socket = new Socket();
      try {
         // Waits at most 5 seconds; on failure the socket is closed so it does not stay open.
         socket.connect(address, CONNECT_TIMEOUT);
      } catch (IOException e) {
         socket.close();
         throw e;
      }
   }

   public InstanceConnection(Configuration config) throws IOException {
      this(createAddress(config.getInstancePort()));
      code = config.getInstanceCode();
   }

   private static InetSocketAddress createAddress(int port) throws IOException {
      // Port 0 means that no instance port was saved.
      if (port == 0) {
         throw new IOException("No instance port saved");
      }
      return new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
   }

   public String sendCommand(String[] args) throws IOException {
      return (String) send(args, Long.valueOf(code));
   }

   protected Object send(Object... command) throws IOException {
      ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
      for (Object part : command) {
         out.writeObject(part);
      }
      out.flush();
      try {
         return new ObjectInputStream(socket.getInputStream()).readObject();
      } catch (ClassNotFoundException e) {
         throw new IOException(e);
      }
   }

   public void close() throws IOException {
      socket.close();
   }
}
