/*
 * Answers one API command, or throws CommandExecutionException back to the sender.
 */
package com.lanladex.api;

public interface ICommandHandler {

   ApiMessage handle(ApiMessage command) throws CommandExecutionException;
}
