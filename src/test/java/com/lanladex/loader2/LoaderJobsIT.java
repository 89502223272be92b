/*
 * Starts the update-server script as a process, then runs the built loader jar as separate java
 * processes against it and checks their collected output, the server's log and the files stored
 * under the base path. Each test begins with a fresh server root, home folder and base folder.
 * Most tests start an instance, wait for the sample application's greeting, and end it by running
 * a second loader with "exit", which hands that command to the running instance. After each test,
 * any loader still running is killed and the server is stopped.
 */
package com.lanladex.loader2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job of the loader, run as a user runs it (java -jar) against the update-server stand-in
 * (stubs/serve.sh), which serves the sample application as version 1 of Linux and NAS.
 */
public class LoaderJobsIT {
  private static final String HELLO = "Hello from the sample application.";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private File root;
  private File home;
  private File base;
  private Output server;
  private List<Output> loaders = new ArrayList<Output>();

  /** A process whose output is collected as it comes. */
  private static class Output {
    Process process;
    /**
     * A StringBuffer, because the reader thread appends to it while the test thread reads it.
     */
    StringBuffer text = new StringBuffer();

    Output(List<String> command) throws IOException
    {
      // Standard error is merged in, so exception traces show up in the same text the tests
      // search.
      process = new ProcessBuilder(command).redirectErrorStream(true).start();
      Thread reader = new Thread(() -> {
        try(InputStream in = process.getInputStream()){
          byte[] buffer = new byte[4096];
          for(int n = in.read(buffer); n != -1; n = in.read(buffer))
            text.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
        }catch(IOException ex)
        {
          // the process ended
        }
      });
      // A daemon thread, so a process that never closes its output cannot keep the test JVM alive.
      reader.setDaemon(true);
      reader.start();
    }

    String await(String expected) throws InterruptedException
    {
      // The text is polled every 50 ms for up to 60 seconds.
      long end = System.currentTimeMillis() + 60000;
      while(!text.toString().contains(expected))
      {
        // This fails early once the process has ended without printing the text, instead of
        // waiting out the full minute.
        if(System.currentTimeMillis() > end || !process.isAlive() && !text.toString().contains(expected))
        {
          // The short pause lets the reader thread append the last output, so the failure message
          // shows it.
          Thread.sleep(200);
          fail("Waited for \"" + expected + "\" in:\n" + text);
        }
        Thread.sleep(50);
      }
      return text.toString();
    }

    String finish() throws InterruptedException
    {
      if(!process.waitFor(60, TimeUnit.SECONDS))
      {
        // The process is killed before failing, so it does not outlive the test.
        process.destroyForcibly();
        fail("Still running:\n" + text);
      }
      // The process may have ended while the reader is still appending, so this pause lets its
      // final output arrive.
      Thread.sleep(200);
      return text.toString();
    }
  }

  @Before
  public void startServer() throws Exception
  {
    root = folder.newFolder("server");
    home = folder.newFolder("home");
    // Not created here: the loader creates the base folder itself, and some tests later point base
    // at a folder that does not exist, called "empty".
    base = new File(folder.getRoot(), "base");
    startServer(root);
  }

  private void startServer(File serverRoot) throws Exception
  {
    server = new Output(Arrays.asList("bash", "stubs/serve.sh", "127.0.0.1", serverRoot.getPath()));
    // Waits for the script's banner, so no loader starts before the server is up.
    server.await("Update server stand-in");
  }

  @After
  public void stopAll() throws InterruptedException
  {
    for(Output loader : loaders)
      loader.process.destroyForcibly();
    stopServer();
  }

  private void stopServer() throws InterruptedException
  {
    server.process.destroy();
    server.process.waitFor();
  }

  private Output start(String... args) throws IOException
  {
    // start reads base at call time, so a test that reassigns base changes where every later
    // loader looks; the test's own arguments are appended after these fixed ones.
    ArrayList<String> command = new ArrayList<String>(Arrays.asList("java", "-Djava.awt.headless=true",
        "-Duser.home=" + home, "-jar", "target/loader2.jar", "-server", "127.0.0.1", "-basepath", base.getPath()));
    command.addAll(Arrays.asList(args));
    Output loader = new Output(command);
    loaders.add(loader);
    return loader;
  }

  private String run(String... args) throws Exception
  {
    return start(args).finish();
  }

  private Output startInstance(String... args) throws Exception
  {
    Output instance = start(args);
    // Returns only once the greeting is printed, so a following "exit" or command finds the
    // instance running.
    instance.await(HELLO);
    return instance;
  }

  private String exit(Output instance, String... args) throws Exception
  {
    // For example, args {"-compilation", "NAS"} becomes {"-compilation", "NAS", "exit"}, so the
    // exit command goes to the instance of the same compilation.
    String[] command = Arrays.copyOf(args, args.length + 1);
    command[args.length] = "exit";
    assertTrue(run(command).contains("exiting"));
    // The instance should end after the exit command; finish fails if it is still running after 60
    // seconds.
    return instance.finish();
  }

  private void publishVersion2(String name) throws IOException
  {
    Path version1 = new File(root, name + "/1").toPath();
    Path version2 = new File(root, name + "/2").toPath();
    // Files.walk lists a folder before its contents, and the root itself relativizes to an empty
    // path that maps to version2, so each directory is copied as an empty directory before any
    // file goes into it.
    try(Stream<Path> files = Files.walk(version1)){
      for(Path file : files.collect(Collectors.toList()))
        Files.copy(file, version2.resolve(version1.relativize(file)));
    }
    // Only this item differs from version 1, which is what lets job3 expect exactly one stored
    // file.
    Files.write(version2.resolve("com/lanladex/platform/Lanladex.txt"), "Hello from version 2.".getBytes(StandardCharsets.UTF_8));
  }

  private List<String> stored(String folder) throws IOException
  {
    try(Stream<Path> files = Files.walk(new File(base, folder).toPath())){
      // Only regular files count, and just their names, sorted, so nested folders are flattened;
      // "com/lanladex/platform/Lanladex.txt" appears as "Lanladex.txt".
      return files.filter(Files::isRegularFile).map(Path::getFileName).map(Path::toString).sorted().collect(Collectors.toList());
    }
  }

  @Test
  public void job1FirstStartDownloadsOverTheEncryptedChannel() throws Exception
  {
    String out = exit(startInstance());
    assertTrue(out, out.contains("Updating to version 1"));
    assertTrue(out, out.contains("Sample application: compilation Linux, version 1"));
    assertTrue(server.text.toString().contains("Connection on port 443"));
    // The port checks rely on the script logging each connection with the port it arrived on.
    assertFalse(server.text.toString().contains("Connection on port 80"));
    assertEquals(Arrays.asList("Lanladex.class", "Lanladex.txt"), stored("Program4/1"));
  }

  @Test
  public void job2SecondStartIsUpToDate() throws Exception
  {
    exit(startInstance());
    String out = exit(startInstance());
    assertFalse(out, out.contains("Updating"));
    assertTrue(out, out.contains("Starting compilation Linux, build 1"));
  }

  @Test
  public void job3NewVersionDownloadsOnlyChangedItems() throws Exception
  {
    exit(startInstance());
    publishVersion2("Linux");
    // start rather than startInstance, because the awaited text is the one written into version 2.
    Output instance = start();
    instance.await("Hello from version 2.");
    String out = exit(instance);
    assertTrue(out, out.contains("Updating to version 2"));
    // Folder 2 holds only the changed item; the unchanged class file is not stored again.
    assertEquals(Arrays.asList("Lanladex.txt"), stored("Program4/2"));
    assertTrue(new File(base, "Program4/2.index").exists());
  }

  @Test
  public void job4NoUpdateStartsWithoutServerOrReportsNothingStored() throws Exception
  {
    exit(startInstance());
    // With the server stopped, only the stored build can be started.
    stopServer();
    String out = exit(startInstance("-noupdate", "true"));
    assertTrue(out, out.contains("Starting compilation Linux, build 1"));
    // An unused base folder, so no build is stored for the next run.
    base = new File(folder.getRoot(), "empty");
    out = run("-noupdate", "true");
    assertTrue(out, out.contains("No compilation Linux stored"));
    assertTrue(new File(home, "LanladexError.txt").exists());
  }

  @Test
  public void job5UnreachableServer() throws Exception
  {
    exit(startInstance());
    stopServer();
    assertTrue(exit(startInstance()).contains("Starting compilation Linux, build 1"));
    base = new File(folder.getRoot(), "empty");
    String out = run();
    assertTrue(out, out.contains("No connection"));
    // The exception's class name is checked as well as the status text.
    assertTrue(out, out.contains("CouldNotConnectException"));
  }

  @Test
  public void job6PlaintextDownloadsOverPort80() throws Exception
  {
    String out = exit(startInstance("-plaintext", "true"));
    assertTrue(out, out.contains("Updating to version 1"));
    assertTrue(server.text.toString().contains("Connection on port 80"));
    assertFalse(server.text.toString().contains("Connection on port 443"));
  }

  @Test
  public void job7SecondStartHandsItsArgumentsToTheRunningInstance() throws Exception
  {
    Output linux = startInstance();
    // The leading newline makes the answer start its own line in the output.
    assertTrue(run("hello", "old").contains("\nhello old"));
    exit(linux);
    Output nas = startInstance("-compilation", "NAS");
    assertTrue(run("-compilation", "NAS", "hello", "new").contains("\nhello new"));
    String out = exit(nas, "-compilation", "NAS");
    assertTrue(out, out.contains("Starting new/NAS API socket"));
  }

  @Test
  public void job8RemoteVersionAndBackgroundUpdate() throws Exception
  {
    // started from disk: an instance started by a download hands out that download as its update
    exit(startInstance());
    Output instance = startInstance();
    publishVersion2("Linux");
    String out = run("remote");
    assertTrue(out, out.contains("remote version 2"));
    out = run("update");
    assertTrue(out, out.contains("updated to version 2, 1 items received"));
    out = run("version");
    // The running instance still reports version 1, since the update is only received, not
    // started.
    assertTrue(out, out.contains("version 1"));
    exit(instance);
    stopServer();
    // Without a server and with -noupdate, version 2 must already be on disk from the background
    // update.
    instance = start("-noupdate", "true");
    instance.await("Hello from version 2.");
    exit(instance);
  }

  @Test
  public void job9MissingStartClassClearsTheCompilation() throws Exception
  {
    exit(startInstance());
    String out = run("-class", "com.example.Missing");
    assertTrue(out, out.contains("ClassNotFoundException: com.example.Missing"));
    assertTrue(new File(home, "LanladexError.txt").exists());
    // The whole Program4 folder is gone after the failed start.
    assertFalse(new File(base, "Program4").exists());
  }

  @Test
  public void job10UnknownCompilationIsReported() throws Exception
  {
    String out = run("-compilation", "Server");
    assertTrue(out, out.contains("Loader2RemoteException: Unknown compilation Server"));
    assertTrue(new File(home, "LanladexError.txt").exists());
  }
}
