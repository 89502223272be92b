/*
 * Opens the instance API socket on a saved host:port, or on the loopback address with port 0 when
 * none is saved, and then saves the address it got so InstanceConnection2 can find it. Each
 * incoming ApiMessage goes to the handler, and the handler's answer or its
 * CommandExecutionException is returned as the reply.
 */
package com.lanladex.api;

import com.lanladex.loader2.service.IApplicationInfo;
import com.lanladex.loader2.starter.Configuration;
import com.lanladex.loader2.starter.api.InstanceSocket;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * The API socket of the running instance: listens at the address saved as
 * apiAddress (host:port).
 */
public class InstanceSocket2 extends InstanceSocket {

   private ICommandHandler handler;

   public InstanceSocket2(Configuration config, ICommandHandler handler) {
      super(createAddress(config.getProperty(IApplicationInfo.API_ADDRESS)));
      this.handler = handler;
      // Only a first start saves the address: the host is loopback and the port is the one getPort
      // reports.
      if (config.getProperty(IApplicationInfo.API_ADDRESS) == null) {
         String host = InetAddress.getLoopbackAddress().getHostAddress();
         save(config, IApplicationInfo.API_ADDRESS, host + ":" + getPort());
      }
      start();
   }

   private static InetSocketAddress createAddress(String apiAddress) {
      if (apiAddress == null) {
         return new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
      }
      return InstanceConnection2.parse(apiAddress);
   }

   @Override
   protected Object answer(ObjectInputStream in) throws IOException, ClassNotFoundException {
      // Admits only ApiMessage and String, with String[] arrays passing through their element
      // type, and rejects every other class.
      in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("com.lanladex.api.ApiMessage;java.lang.String;!*"));
      ApiMessage command = (ApiMessage) in.readObject();
      try {
         return handler.handle(command);
      } catch (CommandExecutionException e) {
         return e;
      }
   }
}
