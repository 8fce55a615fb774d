/*
 * Tests the split and import tabs with real files written under a temporary folder that JUnit
 * removes after each test: splitting a sample family file, importing files and a folder, viewing,
 * removing and refreshing them, exporting vectors, and refusing bad input. Files are picked in the
 * open and save dialogs with Gui.choose. The helpers wait for the program's reader threads and for
 * the event thread before an assertion reads a list, a table or StaticFields. The GUI is restarted
 * before each test.
 */
package pelnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SplitImportTest {
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();
	
	@Before
	public void start() throws Exception {
		Gui.restart();
	}
	
	/**
	 * Creates missing parent folders so names such as dir/c.txt work; each line is written
	 * followed by the platform line separator.
	 */
	private File write(String name, String... lines) throws Exception {
		File file = new File(_folder.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), Arrays.asList(lines));
		return file;
	}
	
	private List<String> read(File file) throws Exception {
		return Files.readAllLines(file.toPath());
	}
	
	/** Opens files in the selected tab and waits until their threads, named after them, end. */
	private void open(File... files) throws Exception {
		Gui.click("Open files");
		Gui.choose(files);
		for (final File file : files) {
			Gui.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals(file.getName())));
		}
		Gui.onEdt(() -> null); // the lists take what the threads handed to the event thread
	}
	
	@Test
	public void splitsSamplesIntoFilesAndImportsThem() throws Exception {
		File family = write("family.soft", "^SERIES = GSE1", "!Series_title = t", "^SAMPLE = GSM1", "!Sample_title = a", "!sample_table_begin",
				"ID_REF\tVALUE", "g1\t1.5", "#note", "g2\t0.5", "!sample_table_end", "^SAMPLE = GSM2", "!sample_table_begin", "ID_REF\tVALUE", "g1\t2.5",
				"!sample_table_end");
		Gui.click("Split large data files");
		Gui.waitFor(() -> Gui.find(JList.class, null));
		List<JList> lists = Gui.findAll(JList.class, null);
		// Records, for each item added to either list, whether it was added on the event thread;
		// the list is thread-safe because an add could come from a reader thread.
		final List<Boolean> addedOnEdt = new CopyOnWriteArrayList<Boolean>();
		for (JList list : lists) {
			list.getModel().addListDataListener(new ListDataListener() {
				public void intervalAdded(ListDataEvent e) {
					addedOnEdt.add(SwingUtilities.isEventDispatchThread());
				}
				
				public void intervalRemoved(ListDataEvent e) {
				}
				
				public void contentsChanged(ListDataEvent e) {
				}
			});
		}
		open(family);
		// Three additions, each on the event thread: the family file into the first list and its
		// two samples into the second.
		assertEquals(Arrays.asList(true, true, true), addedOnEdt);
		assertEquals(1, lists.get(0).getModel().getSize());
		assertEquals(2, lists.get(1).getModel().getSize());
		// The samples go to a folder named after the family file with _output appended, one file
		// per ^SAMPLE value; each holds the lines from its ^SAMPLE line through its table end,
		// without the series header and with the # line kept.
		File output = new File(family.getPath() + "_output");
		assertEquals(Arrays.asList("^SAMPLE = GSM1", "!Sample_title = a", "!sample_table_begin", "ID_REF\tVALUE", "g1\t1.5", "#note", "g2\t0.5",
				"!sample_table_end"), read(new File(output, "GSM1.txt")));
		assertEquals(Arrays.asList("^SAMPLE = GSM2", "!sample_table_begin", "ID_REF\tVALUE", "g1\t2.5", "!sample_table_end"), read(new File(output, "GSM2.txt")));
		
		Gui.click("Import data files");
		Gui.click("Open directory");
		Gui.choose(output);
		final JList list = Gui.findAll(JList.class, null).get(0);
		Gui.waitFor(() -> list.getModel().getSize() == 2);
		for (final String[] sample : new String[][] {{"GSM1.txt", "2"}, {"GSM2.txt", "1"}}) {
			// The selection is set first because a dispatched click does not select anything by
			// itself; the click at (5, 5) then shows the selected file's details.
			Gui.onEdt(() -> {
				list.setSelectedValue(new File(output, sample[0]), false);
				list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
				return null;
			});
			// Only gene lines count as data rows: GSM1 has g1 and g2, with the header and #note
			// left out, and GSM2 has g1.
			assertTrue(Gui.showsLabel("Data rows: " + sample[1]));
		}
	}
	
	@Test
	public void importsViewsRemovesAndRefreshes() throws Exception {
		// Three layouts: a has a header row and tabs, b has commas after # and ! lines, and c has
		// no header and sits in a subfolder that is opened as a directory.
		File a = write("a.txt", "ID_REF\tVALUE", "g1\t1.0", "g2\t2.0", "g3\t3.0");
		File b = write("b.txt", "#comment", "!meta", "g1,4.0", "g2,5.0", "g4,6.0");
		File c = write("dir/c.txt", "g1\t7.0", "g5\t8.0");
		Gui.click("Import data files");
		open(a, b);
		Gui.click("Open directory");
		Gui.choose(c.getParentFile());
		final JList list = Gui.findAll(JList.class, null).get(0);
		Gui.waitFor(() -> list.getModel().getSize() == 3);
		
		Gui.onEdt(() -> {
			list.setSelectedValue(a, false);
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
			return null;
		});
		assertTrue(Gui.showsLabel("Data rows: 3"));
		JTable table = Gui.find(JTable.class, null);
		assertEquals("VALUE", table.getColumnName(1));
		// The header's second field names the value column, and the rows keep file order, so row 1
		// is g2.
		assertEquals("g2", table.getValueAt(1, 0));
		
		Gui.onEdt(() -> {
			list.setSelectedValue(b, false);
			return null;
		});
		Gui.click("Remove selected files");
		Gui.waitFor(() -> list.getModel().getSize() == 2);
		assertFalse(StaticFields.DataMap.containsKey(b));
		// Removal also drops the file's name from DataListUnique.
		assertFalse(StaticFields.DataList.contains(b) || StaticFields.DataListUnique.contains("b.txt"));
		Gui.click("Refresh");
		// After b is removed, a and c remain: g1, g2 and g3 from a plus g1 and g5 from c give four
		// distinct genes.
		Gui.waitFor(() -> Gui.showsLabel("Samples: 2") && Gui.showsLabel("Number of genes: 4"));
		
		Gui.click("Data calculation");
		// The data calculation tab shows the same counts in its static labels.
		Gui.waitFor(() -> "2".equals(PanelDataCalc._labelSamples.getText()) && "4".equals(PanelDataCalc._labelGenes.getText()));
	}
	
	/**
	 * Sets both check boxes on the event thread, presses Export and picks the target in the save
	 * dialog; the second box is found by its label exactly as written.
	 */
	private void export(File target, boolean zeros, boolean columns) throws Exception {
		Gui.click("Export vectors");
		final JCheckBox zero = Gui.waitFor(() -> Gui.find(JCheckBox.class, "Replace 'null' with '0'"));
		final JCheckBox column = Gui.find(JCheckBox.class, "Export vectors as columms");
		Gui.onEdt(() -> {
			zero.setSelected(zeros);
			column.setSelected(columns);
			return null;
		});
		Gui.click("Export");
		Gui.choose(target);
	}
	
	@Test
	public void exportsVectorsAsRowsAndColumns() throws Exception {
		Gui.click("Import data files");
		open(write("a.txt", "g1\t1.0", "g2\t2.0"));
		open(write("b.txt", "g2\t3.0", "g3\t4.0"));
		Gui.click("Refresh");
		
		// The target has no extension, yet rows.txt is expected; waiting for three lines covers a
		// file that exists before it is fully written.
		export(new File(_folder.getRoot(), "rows"), false, false);
		File rows = new File(_folder.getRoot(), "rows.txt");
		Gui.waitFor(() -> rows.exists() && read(rows).size() == 3);
		// Rows: one line for each gene found in either file, then one column per sample in import
		// order, with null where a sample lacks the gene.
		assertEquals(Arrays.asList("g1\t1.0\tnull", "g2\t2.0\t3.0", "g3\tnull\t4.0"), read(rows));
		
		export(new File(_folder.getRoot(), "columns.txt"), true, true);
		File columns = new File(_folder.getRoot(), "columns.txt");
		Gui.waitFor(() -> columns.exists() && read(columns).size() == 3);
		// Columns: a header line of genes, then one line per sample, with 0 for missing values: a
		// lacks g3 and b lacks g1.
		assertEquals(Arrays.asList("g1\tg2\tg3", "1.0\t2.0\t0", "0\t3.0\t4.0"), read(columns));
	}
	
	@Test
	public void refusesBadFilesAndSampleNames() throws Exception {
		Gui.click("Import data files");
		File single = write("single.txt", "g1", "g2");
		File comments = write("comments.txt", "# only comments", "!meta");
		// Only a.txt is imported: single.txt has no value column and comments.txt has no data
		// line, and each failure is logged with its exception name.
		open(write("a.txt", "g1\t1.0"), single, comments);
		// A second a.txt from another folder is refused, so the list keeps one entry and g1 stays
		// 1.0 from the first file.
		open(write("other/a.txt", "g1\t9.0"));
		assertEquals(1, Gui.findAll(JList.class, null).get(0).getModel().getSize());
		assertEquals("1.0", StaticFields.DataMap.get(new File(_folder.getRoot(), "a.txt")).get("g1"));
		assertTrue(StaticFields.LogFile.contains("ImportData: ArrayIndexOutOfBoundsException: Could not read file " + single));
		assertTrue(StaticFields.LogFile.contains("ImportData: IOException: Could not read file " + comments));
		
		Gui.click("Split large data files");
		File family = write("evil.soft", "^SAMPLE = ../../escaped", "g1\t1.0");
		open(family);
		assertFalse(new File(_folder.getRoot(), "escaped.txt").exists());
		assertFalse(new File(family.getParentFile().getParentFile(), "escaped.txt").exists());
		assertTrue(StaticFields.LogFile.contains("FileSplit: IOException: Could not read/write file " + family));
	}
}
