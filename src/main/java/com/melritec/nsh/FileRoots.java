package com.melritec.nsh;

import java.io.File;
import java.io.IOException;

/**
 * Checks whether a file lies under one of a set of root folders, comparing
 * canonical paths so that links and ".." segments can't escape a root.
 */
final class FileRoots
{
	private FileRoots() { }

	/** The canonical path of <code>file</code> when it sits under one
	 *  of <code>roots</code>, else null. */
	static File under(File file, File[] roots) {
		File canonical;
		try {
			canonical = file.getCanonicalFile();
		} catch (IOException e) {
			return null;
		}
		String path = canonical.getAbsolutePath();
		for (File root : roots) {
			// Null roots, and roots that cannot be canonicalized, are skipped.
			if (root == null)
				continue;
			String prefix;
			try {
				prefix = root.getCanonicalFile().getAbsolutePath();
			} catch (IOException ioe) {
				continue;
			}
			// The separator stops "/a/bc" from matching root "/a/b"; the root itself is not
			// counted as under it.
			if (path.startsWith(prefix + File.separator))
				return canonical;
		}
		return null;
	}
}
