package com.lanrenor.core.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds the classes of a Java folder: <code>dir/classes/</code> (class files) and
 * <code>dir/lib/*.jar</code>. A missing folder contributes nothing.
 */
public final class ClassLoadUtil {
	private static final String CLASS_SUFFIX = ".class";

	private ClassLoadUtil() {
	}

	/**
	 * @param dir a Java folder
	 * @return the URL of <code>dir/classes/</code> and of each jar in <code>dir/lib/</code>
	 */
	public static List<URL> getClassPaths(String dir) {
		ArrayList<URL> urls = new ArrayList<URL>();
		File classes = new File(dir, "classes");
		try {
			if (classes.isDirectory()) {
				urls.add(classes.toURI().toURL());
			}
			for (File jar : jars(dir)) {
				urls.add(jar.toURI().toURL());
			}
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Cannot make a URL for the folder " + dir, e);
		}
		return urls;
	}

	/**
	 * Lists the classes of <code>dir/classes/</code> and of the jars in <code>dir/lib/</code>, e.g.
	 * <code>com.example.Outer$Inner</code>. Jar entries under META-INF and module-info are not
	 * classes of their own and are left out.
	 *
	 * @param dir a Java folder
	 * @return the class names, sorted
	 * @throws UncheckedIOException when a jar cannot be read
	 */
	public static String[] listAllClasses(String dir) {
		TreeSet<String> names = new TreeSet<String>();
		File classes = new File(dir, "classes");
		if (classes.isDirectory()) {
			addClassFiles(classes, "", names);
		}
		for (File jar : jars(dir)) {
			try (JarFile jarFile = new JarFile(jar)) {
				Enumeration<JarEntry> entries = jarFile.entries();
				while (entries.hasMoreElements()) {
					String entry = entries.nextElement().getName();
					if (entry.endsWith(CLASS_SUFFIX) && !entry.startsWith("META-INF/")
							&& !entry.endsWith("module-info" + CLASS_SUFFIX)) {
						names.add(toClassName(entry));
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException("Cannot read the jar " + jar, e);
			}
		}
		return names.toArray(new String[names.size()]);
	}

	private static void addClassFiles(File folder, String prefix, TreeSet<String> names) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				addClassFiles(file, prefix + file.getName() + "/", names);
			} else if (file.getName().endsWith(CLASS_SUFFIX)) {
				names.add(toClassName(prefix + file.getName()));
			}
		}
	}

	private static String toClassName(String path) {
		return path.substring(0, path.length() - CLASS_SUFFIX.length()).replace('/', '.');
	}

	private static List<File> jars(String dir) {
		File[] files = new File(dir, "lib").listFiles((folder, name) -> name.endsWith(".jar"));
		if (files == null) {
			return new ArrayList<File>();
		}
		Arrays.sort(files);
		return Arrays.asList(files);
	}
}
