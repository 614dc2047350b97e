/*
 * Stand-in for the RootTools library's exception (no registry here serves the library):
 * thrown when a command sent through su cannot be run.
 */
package com.stericson.RootTools;

public class RootToolsException extends Exception {
	public RootToolsException(String message) {
		super(message);
	}
}
