/*
 * Tells whether anything, a file or a directory, exists at a path.
 */
package com.ralririo.util;

import java.io.File;

public class DirectoryUtil {

	public static boolean isFileExists(String path) {
		return new File(path).exists();
	}
}
