/*
 * Chooses the operating-system profile and whether the program counts as installed, then derives
 * the config file, base folder and roaming folder from that flag. Until installation these paths
 * sit in a folder under the temp directory; after notifyInstalled the system's real locations are
 * used.
 */
package com.lanladex.loader2.starter;

import com.lanladex.loader2.service.ESystem;

import java.io.File;

public class Pathes {

   private ESystem system;
   private File configFile;
   private boolean installed;

   public Pathes() {
      system = ESystem.guess();
      configFile = system.getConfigFile();
      // A development system counts as installed even without a config file.
      if (configFile.exists() || system.isDev()) {
         installed = true;
      } else {
         installed = false;
      }
   }

   public boolean isInstalled() {
      return installed;
   }

   /**
    * A one-way switch; nothing sets the flag back to false.
    */
   public void notifyInstalled() {
      installed = true;
   }

   public File getConfigFile() {
      if (installed) {
         return configFile;
      } else {
         return new File(getBaseDir(), ESystem.CONFIG_FILENAME);
      }
   }

   public File getBaseDir() {
      if (installed) {
         return system.findBase();
      } else {

         // Before installation the base is the system's base name under java.io.tmpdir, with the
         // config file and roaming folder inside it.
         return new File(System.getProperty("java.io.tmpdir"), system.getBaseName());
      }
   }

   public ESystem getSystem() {
      return system;
   }

   public File getRoamDir(File base) {
      if (installed) {
         return system.findRoam(base);
      } else {
         return new File(base, ESystem.ROAM_DIR);
      }
   }

}
