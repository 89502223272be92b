/*
 * Checks both instance sockets: the older one, driven by InstanceConnection through the saved
 * instance port, and InstanceSocket2, driven through the saved API address. Each test points
 * user.home at a temporary folder and builds a fresh Configuration per use, so a connection reads
 * whatever port or address the running socket saved. The tests cover answers, a wrong instance
 * code, failures passed on as CommandExecutionException, connecting when no instance runs, and
 * commands that are not string arrays, which must get no answer and must not be built by the
 * stream.
 */
package com.lanladex.loader2.starter.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.lanladex.api.ApiMessage;
import com.lanladex.api.CommandExecutionException;
import com.lanladex.api.ICommandHandler;
import com.lanladex.api.InstanceConnection2;
import com.lanladex.api.InstanceSocket2;
import com.lanladex.loader2.service.IApplication;
import com.lanladex.loader2.service.IApplicationInfo;
import com.lanladex.loader2.starter.Configuration;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstanceSocketTest {

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();
   private String home;

   /**
    * Serves both sockets: execute answers "echo " followed by the arguments, and handle throws for
    * a command whose text is "fail".
    */
   private static class Echo implements IApplication, ICommandHandler {

      public void launch(IApplicationInfo info, String[] args) {
      }

      public String execute(String[] args) {
         return "echo " + String.join(" ", args);
      }

      public ApiMessage handle(ApiMessage command) throws CommandExecutionException {
         if (command.toString().equals("fail")) {
            throw new CommandExecutionException("cannot");
         }
         return new ApiMessage(new String[] { execute(command.getArgs()) });
      }
   }

   /** Notes that a stream built it. */
   private static class Probe implements Serializable {

      private static final long serialVersionUID = 1L;
      /**
       * Volatile, because a socket thread would set it while the test thread reads it.
       */
      static volatile boolean read;

      /**
       * Deserialization calls this method, so read is set only if a stream actually builds a
       * Probe.
       */
      private void readObject(ObjectInputStream in) {
         read = true;
      }
   }

   @Before
   public void useTemporaryHome() {
      // Saved before the test and restored after it.
      home = System.getProperty("user.home");
      System.setProperty("user.home", folder.getRoot().getPath());
   }

   @After
   public void restoreHome() {
      System.setProperty("user.home", home);
   }

   /**
    * Prepends the temporary base path, so for example config("-instancecode", "7") gives
    * {"-basepath", folder, "-instancecode", "7"}.
    */
   private Configuration config(String... more) throws IOException {
      String[] args = new String[more.length + 2];
      args[0] = "-basepath";
      args[1] = folder.getRoot().getPath();
      System.arraycopy(more, 0, args, 2, more.length);
      return new Configuration(args);
   }

   @Test
   public void oldSocketAnswersThroughTheSavedPortAndRefusesOtherCodes() throws Exception {
      InstanceSocket socket = new InstanceSocket(new Echo(), config());
      try {
         // A new Configuration reads the port the socket saved when it bound to port 0.
         InstanceConnection connection = new InstanceConnection(config());
         assertEquals("echo a b", connection.sendCommand(new String[] { "a", "b" }));
         connection.close();
         // The test expects code 7 to differ from the running socket's code, so the socket closes
         // the connection without an answer.
         InstanceConnection stranger = new InstanceConnection(config("-instancecode", "7"));
         try {
            stranger.sendCommand(new String[] { "a" });
            fail();
         } catch (IOException expected) {
         } finally {
            stranger.close();
         }
      } finally {
         socket.shutdown();
      }
   }

   @Test
   public void newSocketAnswersThroughTheSavedAddressAndPassesOnFailures() throws Exception {
      InstanceSocket2 socket = new InstanceSocket2(config(), new Echo());
      try {
         // The new socket saves its address as a property, which the connections below read.
         String apiAddress = config().getProperty(IApplicationInfo.API_ADDRESS);
         InstanceConnection2 connection = new InstanceConnection2(apiAddress);
         assertEquals("echo a b", connection.sendCommand(new ApiMessage(new String[] { "a", "b" })).toString());
         connection.close();
         connection = new InstanceConnection2(apiAddress);
         try {
            connection.sendCommand(new ApiMessage(new String[] { "fail" }));
            fail();
         } catch (CommandExecutionException expected) {
            assertEquals("cannot", expected.getMessage());
         } finally {
            connection.close();
         }
      } finally {
         socket.shutdown();
      }
   }

   @Test
   public void noInstanceIsAnIOException() throws Exception {
      // The first pass runs before anything is saved; the second runs with a port and an address
      // saved by sockets that have since shut down.
      for (int attempt = 0; attempt < 2; attempt++) {
         try {
            new InstanceConnection(config());
            fail();
         } catch (IOException expected) {
         }
         try {
            new InstanceConnection2(config().getProperty(IApplicationInfo.API_ADDRESS));
            fail();
         } catch (IOException expected) {
         }
         // then the same with ports saved by instances that have ended
         new InstanceSocket(new Echo(), config()).shutdown();
         new InstanceSocket2(config(), new Echo()).shutdown();
      }
   }

   /**
    * Sends the raw objects, bypassing sendCommand's string array, and expects an IOException
    * because the socket closes without answering.
    */
   private static void assertNoAnswer(InstanceConnection connection, Object... command) throws IOException {
      try {
         connection.send(command);
         fail();
      } catch (IOException expected) {
      } finally {
         connection.close();
      }
   }

   /**
    * The timeout ends the test if a socket never closes a refused connection.
    */
   @Test(timeout = 30000)
   public void commandsThatAreNoStringsGetNoAnswerAndTheSocketsGoOn() throws Exception {
      InstanceSocket socket = new InstanceSocket(new Echo(), config());
      InstanceSocket2 socket2 = new InstanceSocket2(config(), new Echo());
      try {
         // A plain String where a String[] is expected fails the cast in answer; the
         // RuntimeException is caught and the connection gets no answer.
         assertNoAnswer(new InstanceConnection(config()), "a", Long.valueOf(0));
         // The filter rejects Probe before it is built, so its readObject never runs.
         assertNoAnswer(new InstanceConnection(config()), new Probe(), Long.valueOf(0));
         assertNoAnswer(new InstanceConnection2(config().getProperty(IApplicationInfo.API_ADDRESS)), new Probe());
         // No socket built a Probe, not even the new one.
         assertFalse(Probe.read);
         InstanceConnection connection = new InstanceConnection(config());
         // After three refused commands the old socket still answers.
         assertEquals("echo a", connection.sendCommand(new String[] { "a" }));
         connection.close();
      } finally {
         socket.shutdown();
         socket2.shutdown();
      }
   }
}
