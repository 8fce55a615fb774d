/*
 * Holds the program's shared state in static fields: a log string, settings read from a properties
 * file, window-open flags, imported data keyed by file, and the rows of the results table with
 * their column names and types. TableColumns and TableTypes run in parallel, 18 entries each, so
 * index c of one names the column whose cells have the class at index c of the other. The tests
 * build typed rows and check cell classes through this pairing, and they reset these fields
 * between runs.
 */
package pelnodex;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shared state of the program: the log, the configuration, the imported data and the results
 * held in memory. The import threads write the data collections at once, so those are thread-safe.
 */
public class StaticFields {
	/**
	 * Messages are appended with a "<br/>" separator, and the tests wait on substrings of this
	 * text, so a change of wording here breaks them.
	 */
	public static String LogFile = "";
	public static String ConfigFileName = "config.properties";
	public static Map<String, String> Config = new HashMap<String, String>();
	public static Dimension ScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
	public static File LastDir;
	public static boolean WindowDataOpen = false;
	public static boolean WindowDBConfigOpen = false;
	
	public static Map<File, TreeMap<String, String>> DataMap = new ConcurrentHashMap<File, TreeMap<String, String>>();
	public static List<File> DataList = new CopyOnWriteArrayList<File>();
	public static List<String> DataListUnique = new CopyOnWriteArrayList<String>();
	public static TreeSet<String> SetGenes = new TreeSet<String>();
	
	/**
	 * Unlike the import collections this is a plain list; the tests add to it, clear it and
	 * compare it directly between runs.
	 */
	public static List<ArrayList<Object>> TableData = new ArrayList<ArrayList<Object>>();
	public static String[] TableColumns = {"ID", "ID Reference 1", "ID Reference 2", "MIC", "Pearson", "Entropy", "Distance", "Permutations",
			"Permuted MIC", "Permuted Pearson", "Permuted Distance", "Min MIC", "Max MIC", "Min Pearson", "Max Pearson", "Min Distance",
			"Max Distance", "Time Stamp"};
	public static Class<?>[] TableTypes = {Integer.class, String.class, String.class, Float.class, Float.class, Float.class, Float.class,
			Integer.class, String.class, String.class, String.class, Float.class, Float.class, Float.class, Float.class, Float.class,
			Float.class, String.class};
	
	/**
	 * Reads the configuration file into Config. A missing or unreadable file leaves Config empty.
	 */
	public static void LoadProperties() {
		// Clearing first means a reload never keeps a key from an earlier read, and a failed read
		// leaves Config empty rather than stale.
		Config.clear();
		Properties properties = new Properties();
		// The file name is resolved against the working directory, and try-with-resources closes
		// the stream even when load throws.
		try (FileInputStream stream = new FileInputStream(ConfigFileName)) {
			properties.load(stream);
			for (String key : properties.stringPropertyNames()) {
				Config.put(key, properties.getProperty(key));
			}
		} catch (IOException ex) {
			LogFile += "StaticFields: IOException: Could not load config file " + ConfigFileName + "<br/>";
		}
	}
	
	/**
	 * Only reports whether parsing succeeds and drops the value, so callers parse again; "12"
	 * gives true, "1.5" and "abc" give false.
	 */
	public static boolean TryParseInteger(String text) {
		try {
			Integer.parseInt(text);
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}
	
	public static boolean TryParseFloat(String text) {
		try {
			Float.parseFloat(text);
			return true;
		} catch (NumberFormatException | NullPointerException ex) {
			return false;
		}
	}
}
