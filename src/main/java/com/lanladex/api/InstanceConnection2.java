/*
 * Connects to the instance API socket at a saved host:port string and sends one ApiMessage,
 * turning a CommandExecutionException answer back into a thrown exception.
 */
package com.lanladex.api;

import com.lanladex.loader2.starter.api.InstanceConnection;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Hands a command to the API socket of the running instance.
 */
public class InstanceConnection2 extends InstanceConnection {

   public InstanceConnection2(String apiAddress) throws IOException {
      super(createAddress(apiAddress));
   }

   private static InetSocketAddress createAddress(String apiAddress) throws IOException {
      // A null address means nothing was saved, and this becomes an IOException before any socket
      // opens.
      if (apiAddress == null) {
         throw new IOException("No API address saved");
      }
      return parse(apiAddress);
   }

   static InetSocketAddress parse(String apiAddress) {
      int colon = apiAddress.lastIndexOf(':');
      return new InetSocketAddress(apiAddress.substring(0, colon), Integer.parseInt(apiAddress.substring(colon + 1)));
   }

   public ApiMessage sendCommand(ApiMessage command) throws IOException, CommandExecutionException {
      Object answer = send(command);
      if (answer instanceof CommandExecutionException) {
         throw (CommandExecutionException) answer;
      }
      return (ApiMessage) answer;
   }
}
