/*
 * Entry points of a loaded application: launch with loader info, or execute arguments and return a
 * string.
 */
package com.lanladex.loader2.service;

public interface IApplication
{
    void launch(IApplicationInfo info, String[] args);

	String execute(String[] args);
}
