/*
 * Holds the loader's startup settings and answers each lookup from layered sources. An admin
 * settings file wins first, then a "-key value" command-line pair, then a "lanladex.key" system
 * property, and last the config file. The constructor loads the admin file first, decides the
 * installed state, and only then loads the config file, because Pathes places that file
 * differently before installation. saveProperty writes one key to disk and mirrors it in memory.
 * notifyInstalled switches Pathes to the installed layout and writes all in-memory settings there.
 */
package com.lanladex.loader2.starter;

import com.lanladex.loader2.loader.data.AbstractLocalCompilation;
import com.lanladex.loader2.service.ESystem;
import com.lanladex.loader2.service.ICompilation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class Configuration {

   /**
    * Default update hosts used by getServerAddresses when no "server" setting exists; the array
    * itself is returned, not a copy.
    */
   public static final String[] SERVERS = { "203.0.113.10", "203.0.113.11", "203.0.113.12", "203.0.113.13", "update.service.example", "update2.service.example", "update3.service.example",
      "update4.service.example" };
  
   public static final String ARGUMENT_PREFIX = "-";
   public static final String PROPERTY_PREFIX = "lanladex.";
   private String[] args;
   /**
    * Stays null when the admin settings file is absent, because load hands back its null argument;
    * getProperty checks for that.
    */
   private Properties adminprops;
   private Properties props;
   private Pathes defaultPathes;

   public Configuration(String[] args) throws IOException {
      System.out.print("Arguments: ");
      for (String arg : args) {
         System.out.print(arg + " ");
      }
      System.out.println();
      this.args = args;
      defaultPathes = new Pathes();
      props = new Properties();
      adminprops = load(null, defaultPathes.getSystem().getAdminSettings());
      // Only admin, command-line and system-property values can answer here, since props is still
      // empty until the config file is loaded below.
      if (getProperty("basepath") != null) {
         defaultPathes.notifyInstalled();
      } else if (getProperty("installed") != null) {
         defaultPathes.notifyInstalled();
      }
      props = load(props, defaultPathes.getConfigFile());
      // Before installation, an existing writable old base or roaming folder is recorded, and
      // either one triggers notifyInstalled, which saves these entries to the installed config
      // file.
      if (!defaultPathes.isInstalled()) {
         ESystem system = defaultPathes.getSystem();
         boolean inst = false;
         File oldBase = system.getOldBase();
         if (oldBase != null) {
            if (oldBase.exists() && canWrite(oldBase)) {
               setProperty("oldbase", oldBase.getAbsolutePath());
               inst = true;
            }
         }
         File oldUser = system.getOldRoam();
         if (oldUser != null) {
            if (oldUser.exists() && canWrite(oldUser)) {
               setProperty("olduser", oldUser.getAbsolutePath());
               inst = true;
            }
         }
         if (inst) {
            notifyInstalled();
         }
      }
   }

   public boolean isUseEncryptedChannel() {
      if (getProperty("plaintext") == null) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Tests writability by creating a time-stamped subfolder and deleting it again; the mkdir
    * result is ignored and existence is checked instead.
    */
   private boolean canWrite(File folder) {
      File sub = new File(folder, "test" + System.currentTimeMillis());
      assert !sub.exists();
      sub.mkdir();
      if (sub.exists()) {
         sub.delete();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Merges the file into props and creates a Properties only when props is null and the file
    * exists; a null or missing file returns props unchanged, which may be null.
    */
   private Properties load(Properties props, File cfg) throws IOException {
      if (cfg != null && cfg.exists()) {
         FileInputStream fis = new FileInputStream(cfg);
         try {
            if (props == null) {
               props = new Properties();
            }
            props.load(fis);
         } finally {
            fis.close();
         }
      }
      return props;
   }

   private int findArgument(String key) {
      String argKey = ARGUMENT_PREFIX + key;
      for (int i = 0; i < args.length; i++) {
         // entries may have been cleared by setProperty
         if (argKey.equals(args[i]))
            return i;
      }
      return -1;
   }

   public String getProperty(String key) {
      if (adminprops != null) {
         String adminProp = adminprops.getProperty(key);
         if (adminProp != null)
            return adminProp;
      }
      int pos = findArgument(key);
      if (pos >= 0) {
         pos++;
         // A flag given last with no value returns its own text, so args {"-plaintext"} yields
         // "-plaintext" and presence checks such as isUseEncryptedChannel still see it.
         return pos < args.length ? args[pos] : args[pos - 1];
      }
      String sysProp = System.getProperty(PROPERTY_PREFIX + key);
      if (sysProp == null) {
         return props.getProperty(key);
      } else {
         return sysProp;
      }
   }

   public String[] getServerAddresses() {
      String server = getProperty("server");
      if (server == null)
         return SERVERS;
      else
         return new String[] { server };
   }

   public String getStartClass() {
      String clazz = getProperty("class");
      if (clazz == null) {
         return "com.lanladex.platform.Lanladex";
      } else {
         return clazz;
      }
   }

   /**
    * Absent means 0; non-numeric text throws NumberFormatException, as in getInstanceCode and
    * getBuild.
    */
   public int getInstancePort() {
      String port = getProperty("instanceport");
      if (port == null)
         return 0;
      else
         return Integer.parseInt(port);
   }

   public long getInstanceCode() {
      String code = getProperty("instancecode");
      if (code == null)
         return 0;
      else
         return Long.parseLong(code);
   }

   public File getBasePath() {
      String base = getProperty("basepath");
      if (base == null)
         return defaultPathes.getBaseDir();
      else
         return defaultPathes.getSystem().resolveFile(base);
   }

   public File getRoamPath() {
      String roam = getProperty("roampath");
      if (roam == null)
         return defaultPathes.getRoamDir(getBasePath());
      else
         return defaultPathes.getSystem().resolveFile(roam);
   }

   public byte getCompilation() {
      String comp = getProperty("compilation");
      if (comp == null) {
         // Without an explicit name the system guesses, and it is told to pick a test build only
         // if "testversion" is present in any source.
         return getSystem().guessCompilation(getProperty("testversion") != null);
      } else {
         return AbstractLocalCompilation.getByName(comp);
      }
   }

   public boolean isNewSocket() {
      byte comp = getCompilation();
      // compilations 9 and 10 use the new socket
      if (comp == ICompilation.NAS || comp == ICompilation.NAS_TEST) {
         return true;
      } else {
         return false;
      }
   }

   public int getBuild() {
      String build = getProperty("build");
      if (build == null) {
         return 0;
      } else {
         return Integer.parseInt(build);
      }
   }

   /**
    * For example, compilation 3 maps to the folder Program3 under the base path.
    */
   public File getProgramPath(byte compilation) {
      return new File(getBasePath(), "Program" + compilation);
   }

   /**
    * Reads the file's current contents rather than the in-memory props, so on disk only this key
    * changes; a null value removes it.
    */
   public void saveProperty(String key, String value) throws IOException {
      File file = defaultPathes.getConfigFile();
      Properties storedProps = new Properties();
      load(storedProps, file);
      if (value == null) {
         storedProps.remove(key);
      } else {
         storedProps.setProperty(key, value);
      }
      saveProperties(file, storedProps);
      setProperty(key, value);
   }

   /**
    * Clears any command-line override so the new in-memory value becomes visible, although admin
    * settings and lanladex.* system properties still take precedence. The array is cloned so the
    * constructor's argument stays unchanged. Only the "-key" entry is nulled; the value after it
    * is never matched because findArgument compares against "-key".
    */
   private void setProperty(String key, String value) {
      int pos = findArgument(key);
      if (pos >= 0) {
         args = args.clone();
         args[pos] = null;
      }
      if (value == null) {
         props.remove(key);
      } else {
         props.setProperty(key, value);
      }
   }

   private void saveProperties(File file, Properties storedProps) throws FileNotFoundException, IOException {
      // Creates parent folders so that the first save to a new location succeeds.
      file.getAbsoluteFile().getParentFile().mkdirs();
      FileOutputStream fos = new FileOutputStream(file);
      try {
         storedProps.store(fos, "Lanladex Startup Configuration");
      } finally {
         fos.close();
      }
   }

   public void notifyInstalled() throws IOException {
      // Pathes must switch first so that getConfigFile returns the installed location before the
      // props, including oldbase and olduser, are written.
      defaultPathes.notifyInstalled();
      saveProperties(defaultPathes.getConfigFile(), props);
   }

   public boolean isInstalled() {
      return defaultPathes.isInstalled();
   }

   public ESystem getSystem() {
      return defaultPathes.getSystem();
   }

   public boolean isSuppressUpdate() {
      if (getProperty("noupdate") != null) {
         return true;
      } else {
         return false;
      }
   }
}
