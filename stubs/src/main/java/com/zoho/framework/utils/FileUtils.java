package com.zoho.framework.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Stand-in for the framework's file utilities.
 */
public class FileUtils {

	public static Properties readPropertyFile(File file) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(file.toPath())) {
			properties.load(in);
		}
		return properties;
	}

	public static void deleteFile(File file) throws IOException {
		Files.deleteIfExists(file.toPath());
	}

	public static void copyWithNativeCommand(File source, File destination) throws IOException {
		try {
			int exitValue = new ProcessBuilder("cp", source.getPath(), destination.getPath()).inheritIO().start().waitFor();
			if (exitValue != 0) {
				throw new IOException("cp exited with " + exitValue + " while copying " + source);
			}
		} catch (InterruptedException e) {
			throw new IOException("Interrupted while copying " + source, e);
		}
	}
}
