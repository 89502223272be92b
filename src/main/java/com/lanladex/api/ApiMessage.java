package com.lanladex.api;

import java.io.Serializable;

/**
 * A command for the running instance, or its answer.
 */
public class ApiMessage implements Serializable {

   private static final long serialVersionUID = 1L;
   /**
    * Not copied: the caller's array is kept and handed out as it is.
    */
   private String[] args;

   public ApiMessage(String[] args) {
      this.args = args;
   }

   public String[] getArgs() {
      return args;
   }

   @Override
   public String toString() {
      return String.join(" ", args);
   }
}
