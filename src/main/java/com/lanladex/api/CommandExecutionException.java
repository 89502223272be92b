package com.lanladex.api;

/**
 * A command that the instance could not carry out; it reaches the sender.
 */
public class CommandExecutionException extends Exception {

   /**
    * Sent back to the sender as the answer, then thrown again by InstanceConnection2.sendCommand.
    */
   private static final long serialVersionUID = 1L;

   public CommandExecutionException(String message) {
      super(message);
   }
}
