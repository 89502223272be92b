/*
 * Starts the loader with -consume-out against a loopback server where nothing listens, and checks
 * the two status lines it then holds: "No connection" followed by a line starting with "Could not
 * connect".
 */
package com.lanladex.loader2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanladex.loader2.starter.StatusMessage;

import java.io.PrintStream;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Loader2Test {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void consumeOutKeepsTheLoadersLatestStatusLines() throws Exception
  {
    PrintStream out = System.out;
    String home = System.getProperty("user.home");
    // user.home points at the temporary folder during the test, and the finally block restores
    // both it and System.out.
    System.setProperty("user.home", folder.getRoot().getPath());
    try{
      // nothing listens on the loopback: the loader reports that it has no connection
      new Loader2().start(new String[] {"-consume-out", "5", "-server", "127.0.0.1", "-basepath", folder.getRoot().getPath()});
      // The cast relies on the -consume-out start having replaced System.out with a StatusMessage.
      StatusMessage status = (StatusMessage) System.out;
      ArrayList<String> lines = new ArrayList<String>();
      // consume returns null once no line is left, which ends the loop.
      for(String line = status.consume(); line != null; line = status.consume())
        lines.add(line);
      assertEquals(2, lines.size());
      assertEquals("No connection", lines.get(0));
      assertTrue(lines.get(1), lines.get(1).startsWith("Could not connect"));
    }finally
    {
      System.setOut(out);
      System.setProperty("user.home", home);
    }
  }
}
