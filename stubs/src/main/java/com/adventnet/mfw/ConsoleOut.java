package com.adventnet.mfw;

/**
 * Stand-in for the framework's console writer: prints to standard output.
 */
public class ConsoleOut {

	public static void println(String message) {
		System.out.println(message);
	}
}
