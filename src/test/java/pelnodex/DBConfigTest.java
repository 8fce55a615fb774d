/*
 * Drives the Database & Config window against a local SQL Server stub: connect and disconnect with
 * both driver choices, table reset, updates from a results file or from memory, queries back to
 * file or memory, and refusal of missing or repeated labels and a wrong port. Each test starts a
 * stub on port 1433 and a fresh program, and closes the stub afterwards. Text fields and combo
 * boxes are addressed by their index among the showing components, so these indexes follow the
 * window's layout order.
 */
package pelnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sqlserver.SqlServerStub;

public class DBConfigTest {
	/**
	 * Two results rows of 18 tab-separated cells in TableColumns order; the second carries NaN
	 * cells and a permuted MIC list of 900 repeated values, so a long cell and NaN both have to
	 * survive the update and come back from the query.
	 */
	private static final String[] ROWS = {
			"1\tg1\tg2\t0.5\t-0.25\t1.5\t2.0\t2\t0.25;0.5\t0.125;-0.5\t1.0;2.0\t0.25\t0.5\t-0.5\t0.125\t1.0\t2.0\t2010-10-21 20:38:00.000",
			"2\tg1\tg3\t0.75\tNaN\t1.25\t3.0\t2\t" + String.join(";", Collections.nCopies(900, "0.123")) + "\t0.5;0.5\t3.0;4.0\t0.0\t1.0\tNaN\tNaN\t3.0\t4.0\t2010-10-21 20:38:01.000"};
	
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();
	private SqlServerStub _stub;
	
	@Before
	public void start() throws Exception {
		_stub = SqlServerStub.start(1433);
		Gui.restart();
		Gui.click("Database & Config");
	}
	
	@After
	public void stop() throws Exception {
		_stub.close();
	}
	
	private void setText(final int field, final String text) throws Exception {
		Gui.onEdt(() -> {
			Gui.findAll(JTextField.class, null).get(field).setText(text);
			return null;
		});
	}
	
	private JComboBox<?> combo(int index) {
		return Gui.findAll(JComboBox.class, null).get(index);
	}
	
	/**
	 * Fills the first six text fields with host, port, instance, database, user and password,
	 * picks the driver by its combo index, then clicks Connect without waiting for the outcome.
	 */
	private void connect(final int driver, String port) throws Exception {
		String[] values = {"localhost", port, "SQLEXPRESS", "relnetcalc", "sa", "pass"};
		for (int i = 0; i < values.length; i++) {
			setText(i, values[i]);
		}
		Gui.onEdt(() -> {
			combo(0).setSelectedIndex(driver);
			return null;
		});
		Gui.click("Connect");
	}
	
	private void resetTable() throws Exception {
		connect(0, "1433");
		// The reset button is only pressed once the connect button reads "Connection: true", and
		// the confirmation is answered with Yes.
		Gui.waitFor(() -> Gui.find(JButton.class, "Connection: true"));
		Gui.click("Reset SQL table");
		Gui.answer("Yes");
	}
	
	@Test
	public void connectsAndDisconnectsWithEachDriver() throws Exception {
		for (int driver = 0; driver < 2; driver++) {
			connect(driver, "1433");
			final JButton query = Gui.waitFor(() -> Gui.find(JButton.class, "Query database and save as file"));
			Gui.waitFor(() -> Gui.find(JButton.class, "Connection: true") != null && query.isEnabled());
			Gui.click("Disonnect");
			Gui.waitFor(() -> Gui.find(JButton.class, "Connection: false") != null && !query.isEnabled());
			// Restores the button text to "Connect" so that connect can find it by that text on
			// the next pass of the loop.
			Gui.onEdt(() -> {
				Gui.find(JButton.class, "Connection: false").setText("Connect");
				return null;
			});
		}
	}
	
	@Test
	public void resetsUpdatesFromFileAndQueriesToFile() throws Exception {
		connect(1, "1433");
		Gui.waitFor(() -> Gui.find(JButton.class, "Connection: true"));
		Gui.click("Reset SQL table");
		Gui.answer("Yes");
		// On a fresh stub there is no table to drop, so the logged drop failure is expected, while
		// creating the table must not fail.
		Gui.waitFor(() -> StaticFields.LogFile.contains("DBConfig: SQLException: Failed to drop table"));
		assertFalse(StaticFields.LogFile.contains("Failed to create table"));
		
		File results = _folder.newFile("results.txt");
		List<String> lines = new ArrayList<String>(Arrays.asList("#1\tg1", "#2\tg2", "#3\tg3", String.join("\t", StaticFields.TableColumns)));
		lines.addAll(Arrays.asList(ROWS));
		// a row whose last field is empty, then a blank line
		lines.add("3" + ROWS[0].substring(1).replace("2010-10-21 20:38:00.000", ""));
		lines.add("");
		Files.write(results.toPath(), lines);
		setText(6, "run1");
		Gui.click("Update database from file");
		Gui.choose(results);
		// The label combo must list the new label as its first item.
		assertEquals("Database updated from file.", Gui.answer("OK"));
		assertEquals("run1", combo(1).getItemAt(0));
		
		Gui.click("Query database and save as file");
		Gui.choose(new File(_folder.getRoot(), "query"));
		assertEquals("Query saved as file.", Gui.answer("OK"));
		// Saving to "query" gives "query.txt", which must hold just indexes 3 to 6 of lines: the
		// header, both ROWS and the row with the empty last cell, without the "#" lines or the
		// blank line.
		assertEquals(lines.subList(3, 7), Files.readAllLines(new File(_folder.getRoot(), "query.txt").toPath()));
	}
	
	@Test
	public void updatesFromMemoryAndQueriesToMemory() throws Exception {
		resetTable();
		List<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
		for (String line : ROWS) {
			rows.add(Gui.row(line));
		}
		StaticFields.TableData.addAll(rows);
		setText(6, "mem");
		Gui.click("Update database from memory");
		assertEquals("Database updated from memory.", Gui.answer("OK"));
		// Clearing TableData before the query shows that the rows found afterwards come from the
		// database and not from the update.
		StaticFields.TableData.clear();
		// Waits until the label combo selects "mem" so that the query reads that update.
		Gui.waitFor(() -> "mem".equals(combo(1).getSelectedItem()));
		Gui.click("Query database and save to memory");
		assertEquals("Query saved to memory.", Gui.answer("OK"));
		// Gui.row typed the cells as TableTypes says, so this compares Integer, Float and String
		// values; Float.equals treats NaN as equal to itself, so the NaN cells match.
		assertEquals(rows, StaticFields.TableData);
	}
	
	@Test
	public void refusesMissingOrRepeatedLabelsAndWrongPort() throws Exception {
		// No stub listens on port 1434, so the connection must fail, be logged, and leave Connect
		// enabled for another try.
		connect(0, "1434");
		Gui.waitFor(() -> StaticFields.LogFile.contains("DBConfig: SQLException: Failed to connect to SQL Server"));
		assertTrue(Gui.find(JButton.class, "Connect").isEnabled());
		
		resetTable();
		// Gives the memory update a row to write; its cells stay the plain strings from split.
		StaticFields.TableData.add(new ArrayList<Object>(Arrays.asList((Object[]) ROWS[0].split("\t"))));
		Gui.click("Update database from file");
		// With field 6 still empty, the update from file is refused with a request for a label.
		assertEquals("Label the update.", Gui.answer("OK"));
		setText(6, "once");
		Gui.click("Update database from memory");
		Gui.answer("OK");
		Gui.click("Update database from memory");
		// A second update under the same label is refused, from memory and from file alike.
		assertEquals("Entry with this name already exists.", Gui.answer("OK"));
		Gui.click("Update database from file");
		assertEquals("Entry with this name already exists.", Gui.answer("OK"));
	}
}
