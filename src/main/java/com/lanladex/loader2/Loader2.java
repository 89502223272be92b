/*
 * Forwards the command-line arguments to an already running instance over a socket and, when that
 * attempt throws an IOException, starts a new instance instead. start calls sendCommand first and
 * falls back to startInstance. startInstance asks createItemSource for a compilation, which may be
 * a local one or one wrapped for remote update. It then initialises a new class loader with it and
 * launches the configured start class. main sends any uncaught failure to handle, except
 * ThreadDeath and InterruptedException.
 */
package com.lanladex.loader2;

import com.lanladex.api.ApiMessage;
import com.lanladex.api.CommandExecutionException;
import com.lanladex.api.InstanceConnection2;
import com.lanladex.loader2.copied.rmi.CouldNotConnectException;
import com.lanladex.loader2.loader.data.AbstractLocalCompilation;
import com.lanladex.loader2.loader.domain.ApplicationInfo;
import com.lanladex.loader2.loader.remote.RemoteCompilation;
import com.lanladex.loader2.service.AlreadyUptoDateException;
import com.lanladex.loader2.service.IApplication;
import com.lanladex.loader2.service.ICompilation;
import com.lanladex.loader2.starter.Configuration;
import com.lanladex.loader2.starter.ErrorHandler;
import com.lanladex.loader2.starter.LanladexClassLoader;
import com.lanladex.loader2.starter.StatusMessage;
import com.lanladex.loader2.starter.api.InstanceConnection;

import java.io.File;
import java.io.IOException;

/**
 * This is the entry point of Lanladex Loader 2.
 * It either connects to running instance of Lanladex via socket,
 * or loads a compilation and starts it in a new class loader
 *
 */
public class Loader2 {
  long now;

  {
    now = System.currentTimeMillis();
  }

  public void start(String[] args) throws Exception
  {
    Configuration config = new Configuration(args);

    try{
      String delay = config.getProperty("delay");
      if(delay != null)
      {
        // The delay property is a millisecond count. A non-numeric value throws
        // NumberFormatException up to main.
        Thread.sleep(Integer.parseInt(delay));
      }
      String consumeOut = config.getProperty("consume-out");
      if(consumeOut != null)
      {
        System.setOut(new StatusMessage(System.out, Integer.parseInt(consumeOut)));
      }
      sendCommand(args, config);
    }catch(IOException ex)
    {
      // Any IOException in the try block, such as having no instance to connect to, leads to
      // starting a new instance here.
      startInstance(config, args);
    }
  }


  private void startInstance(Configuration config, String[] args) throws IOException, AlreadyUptoDateException, InstantiationException, IllegalAccessException {
    LanladexClassLoader classLoader;
    try{
      classLoader = new LanladexClassLoader();
      // The class loader doubles as the lock object for the compilation. It is initialised only
      // after the compilation is resolved.
      ICompilation compilation = createItemSource(config, classLoader);
      System.out.println("Starting compilation "+compilation.getName()+", build "+compilation.getVersion());

      classLoader.init(compilation);

      ApplicationInfo info = new ApplicationInfo(classLoader, config);
      try{
        Class<?> startClass = classLoader.loadClass(config.getStartClass());
        IApplication application = (IApplication) startClass.newInstance();
        info.startInstanceSocket(application);

        application.launch(info, args);
      }catch(ClassNotFoundException ex)
      {
        // Unless updates are suppressed, the compilation is cleared before the failure is
        // rethrown.
        if(!config.isSuppressUpdate())
          compilation.clear();
        throw new RuntimeException(ex);
      }catch(LinkageError ex)
      {
        if(!config.isSuppressUpdate())
          compilation.clear();
        throw ex;        
      }
    }catch (CouldNotConnectException ex) {
      ErrorHandler handler = new ErrorHandler(config, ex);
      handler.print();
      handler.show();
    }
  }

  private void sendCommand(String[] args, Configuration config) throws InterruptedException, IOException {
    // isNewSocket picks the ApiMessage protocol at apiAddress or the older string protocol. Either
    // connection is closed in finally.
    if(config.isNewSocket())
    {
      InstanceConnection2 con = new InstanceConnection2(config.getProperty("apiAddress"));
      try{
        ApiMessage answer = con.sendCommand(new ApiMessage(args));
        System.out.println(answer);
      }catch(CommandExecutionException ex)
      {
        // A failed command is printed, not rethrown, so it does not trigger the fallback to a new
        // instance.
        System.out.println(ex);
      }finally
      {
        con.close();
      }
    }else
    {
      InstanceConnection con = new InstanceConnection(config);
      try{
        String answer = con.sendCommand(args);
        System.out.println(answer);
      }finally
      {
        con.close();
      }
    }
  }

  private ICompilation createItemSource(Configuration config, Object lock) throws IOException, AlreadyUptoDateException {
    byte c = config.getCompilation();
    File compPath = config.getProgramPath(c);
    AbstractLocalCompilation comp;
    if(config.isSuppressUpdate())
      comp = AbstractLocalCompilation.createCompilationThrowProblems(compPath, c, config.getBuild());
    else
      comp = AbstractLocalCompilation.createCompilation(compPath, c, config.getBuild());

    // With updates suppressed, a complete local compilation is used as it is and the remote step
    // is skipped.
    if(comp.isComplete() && config.isSuppressUpdate()) return comp;

    // If the remote wrapper reports it is already up to date or fails with IO, a complete local
    // copy is the fallback. For example, with the server unreachable and a complete local copy,
    // the local one is returned. An incomplete copy rethrows.
    try{
      return new RemoteCompilation(comp, lock, config);
    }catch(AlreadyUptoDateException ex)
    {
      if(comp.isComplete()) return comp;
      throw ex;
    }catch(IOException  ex)
    {
      if(comp.isComplete()) return comp;
      throw ex;
    }
  }

  public static void main(String[] args)
  {
    try{
      System.out.println("Lanladex Loader 2009-09-15");
      new Loader2().start(args);
    }catch(IOException ex)
    {
      handle(ex);
    }catch(ThreadDeath td)
    {
      //don't output this exception
    }catch(InterruptedException ex) {
        //don't output this exception
    }catch(Throwable th)
    {
      handle(th);
    }
  }

  private static void handle(Throwable th)
  {
    // If reporting itself fails, the original stack trace is printed as a last resort.
    try{
      ErrorHandler handler = new ErrorHandler(th);
      handler.print();
      handler.writeFile();
      handler.show();
    }catch(Throwable ex)
    {
      th.printStackTrace();
    }
  }


}
