/*
 * Drives the main window through Swing in three tests: opening, colouring and closing tabs, the
 * help and information dialogs, and saving, resetting and reloading the configuration. Before each
 * test, start restarts the window with Gui.restart, after pointing the configuration file name at
 * a temporary path that does not exist yet, so the program begins with no saved configuration. The
 * tests put data straight into StaticFields and check it afterwards, so those static fields are
 * state shared between the tests and the program.
 */
package pelnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

import org.junit.Before;
import org.junit.Test;

public class PelnoDexMainTest {
	private PelnoDexMain _frame;
	private File _config;
	
	@Before
	public void start() throws Exception {
		// JUnit makes a new instance for each test, so this branch runs once per test; the check
		// matters when configurationSavedResetAndLoadedAtStart calls start again, which must reuse
		// the file it has just saved.
		if (_config == null) {
			_config = File.createTempFile("config", ".properties");
			// Only the name is wanted: with the file gone the program has no configuration until
			// it writes one, which the reset test waits for, and deleteOnExit removes whatever is
			// written there when the JVM ends.
			_config.delete();
			_config.deleteOnExit();
			StaticFields.ConfigFileName = _config.getPath();
		}
		_frame = Gui.restart();
	}
	
	/**
	 * Returns the first item, in menu order, whose text starts with the given text, or null if
	 * none does; getItem gives null for separators, hence the null check.
	 */
	private JMenuItem menuItem(String text) {
		for (int i = 0; i < _frame.getJMenuBar().getMenuCount(); i++) {
			JMenu menu = _frame.getJMenuBar().getMenu(i);
			for (int j = 0; j < menu.getItemCount(); j++) {
				if (menu.getItem(j) != null && menu.getItem(j).getText().startsWith(text)) {
					return menu.getItem(j);
				}
			}
		}
		return null;
	}
	
	/**
	 * Each tab header is a panel holding the title label at index 0 and the close button at index
	 * 1; a title with no tab gives index -1, and getTabComponentAt then throws.
	 */
	private JButton closeButton(JTabbedPane tabs, String title) {
		return (JButton) ((JPanel) tabs.getTabComponentAt(tabs.indexOfTab(title))).getComponent(1);
	}
	
	@Test
	public void tabsOpenCloseAndColour() throws Exception {
		final JTabbedPane tabs = Gui.find(JTabbedPane.class, null);
		Gui.click("Import data files");
		Gui.waitFor(() -> tabs.getTabCount() == 1);
		assertEquals(Color.BLUE, Gui.onEdt(() -> ((JPanel) tabs.getTabComponentAt(0)).getComponent(0).getForeground()));
		Gui.click(menuItem("Import data files"));
		assertEquals("Import data files window is already open.", Gui.answer("OK"));
		Gui.click("Data calculation");
		Gui.click(menuItem("Start calculation"));
		Gui.click("GraphML Generator");
		Gui.click(menuItem("Split large data files"));
		Gui.click("Database & Config");
		Gui.click(menuItem("Database & Configuration"));
		assertEquals("Database & Configuration window is already open.", Gui.answer("OK"));
		// Six tabs: the menu requests for import and database config only show a message because
		// those tabs are already open, while data calculation, start calculation, GraphML and
		// split add one each.
		Gui.waitFor(() -> tabs.getTabCount() == 6);
		// The tab opened last is selected, and tab titles are panel names rather than the button
		// texts.
		assertEquals("PanelDBConfig", tabs.getTitleAt(tabs.getSelectedIndex()));
		Gui.onEdt(() -> {
			for (int i = 0; i < tabs.getTabCount(); i++) {
				JLabel label = (JLabel) ((JPanel) tabs.getTabComponentAt(i)).getComponent(0);
				assertEquals(i == tabs.getSelectedIndex() ? Color.BLUE : Color.BLACK, label.getForeground());
			}
			return null;
		});
		
		// A listed data file makes closing the import tab ask first; No keeps the tab and the
		// data, Yes closes it, empties DataList and clears WindowDataOpen.
		StaticFields.DataList.add(new File("sample.txt"));
		Gui.click(closeButton(tabs, "PanelImportData"));
		assertTrue(Gui.answer("No").contains("All imported data will be lost"));
		Gui.click(closeButton(tabs, "PanelImportData"));
		Gui.answer("Yes");
		Gui.waitFor(() -> tabs.getTabCount() == 5);
		assertTrue(StaticFields.DataList.isEmpty());
		assertFalse(StaticFields.WindowDataOpen);
		// The config tab warns about unsaved options and closes on Yes; the GraphML tab closes
		// without asking, which leaves three tabs.
		Gui.click(closeButton(tabs, "PanelDBConfig"));
		assertTrue(Gui.answer("Yes").contains("unsaved options"));
		Gui.click(closeButton(tabs, "PanelGraphML"));
		Gui.waitFor(() -> tabs.getTabCount() == 3);
		// A reopened tab is added at the end, index 3, not back in its old place.
		Gui.click("Import data files");
		Gui.waitFor(() -> tabs.getTabCount() == 4 && tabs.getTitleAt(3).equals("PanelImportData"));
	}
	
	@Test
	public void helpDialogs() throws Exception {
		Gui.click(menuItem("Contents"));
		final JEditorPane page = Gui.waitFor(() -> Gui.find(JEditorPane.class, null));
		Gui.waitFor(() -> page.getPage() != null && page.getPage().getPath().endsWith("Contents/Index.html"));
		Gui.onEdt(() -> {
			// Builds the event a clicked link would fire; the URL is resolved against the current
			// page, so it names Changelog.html in the same folder as Contents/Index.html.
			page.fireHyperlinkUpdate(new HyperlinkEvent(page, HyperlinkEvent.EventType.ACTIVATED, new URL(page.getPage(), "Changelog.html")));
			return null;
		});
		Gui.waitFor(() -> page.getPage().getPath().endsWith("Changelog.html") && page.getText().contains("201010212038_b02"));
		Gui.click("Database");
		Gui.waitFor(() -> page.getPage().getPath().endsWith("PanelDBConfig.html") && page.getText().contains("pelnodex2"));
		Gui.click("Home");
		Gui.waitFor(() -> page.getPage().getPath().endsWith("Index.html"));
		Gui.click("Close");
		
		// One file with two genes gives two rows of file, gene and value; row 1 is s1.txt, g2,
		// 2.5, since the TreeMap keeps g1 before g2.
		TreeMap<String, String> sample = new TreeMap<String, String>();
		sample.put("g1", "1.5");
		sample.put("g2", "2.5");
		File file = new File("s1.txt");
		StaticFields.DataMap.put(file, sample);
		StaticFields.DataList.add(file);
		Gui.click("Memory");
		JTable table = Gui.waitFor(() -> Gui.find(JTable.class, null));
		assertEquals(2, table.getRowCount());
		assertEquals("s1.txt", table.getValueAt(1, 0));
		assertEquals("g2", table.getValueAt(1, 1));
		assertEquals("2.5", table.getValueAt(1, 2));
		Gui.click("Close");
		
		Gui.click("Log");
		Gui.waitFor(() -> Gui.showsLabel("Program started"));
		Gui.click("Close");
		
		Gui.click(menuItem("About"));
		Gui.waitFor(() -> Gui.showsLabel("Version: 2.0"));
		Gui.click("Close");
	}
	
	@Test
	public void configurationSavedResetAndLoadedAtStart() throws Exception {
		Gui.click("Database & Config");
		Gui.click("Reset configuration");
		Gui.answer("Yes");
		Gui.waitFor(() -> _config.exists());
		Properties defaults = new Properties();
		try (FileInputStream stream = new FileInputStream(_config)) {
			defaults.load(stream);
		}
		assertEquals("1433", defaults.getProperty("sql_port"));
		assertEquals("SQLEXPRESS", defaults.getProperty("sql_instance"));
		
		// Text field 0 is the server name and combo box 2 the look and feel, where index 5 is
		// saved as motif.
		List<JTextField> fields = Gui.findAll(JTextField.class, null);
		final JTextField server = fields.get(0);
		final JComboBox<?> lookFeel = Gui.findAll(JComboBox.class, null).get(2);
		Gui.onEdt(() -> {
			server.setText("dbhost");
			lookFeel.setSelectedIndex(5);
			return null;
		});
		Gui.click("Save configuration");
		assertEquals("Configuration saved.", Gui.answer("OK"));
		String saved = new String(Files.readAllBytes(_config.toPath()));
		assertTrue(saved.contains("look_and_feel=motif"));
		assertTrue(saved.contains("sql_server=dbhost"));
		
		// Restarting with _config already set keeps the same file, so the new window must read
		// back the server name and look and feel saved above.
		start();
		try {
			assertEquals("Motif", UIManager.getLookAndFeel().getID());
			Gui.click("Database & Config");
			Gui.waitFor(() -> "dbhost".equals(Gui.findAll(JTextField.class, null).get(0).getText()));
			assertEquals(5, Gui.findAll(JComboBox.class, null).get(2).getSelectedIndex());
		} finally {
			// The look and feel belongs to the whole JVM, so it is put back for later tests even
			// when an assertion fails.
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		}
	}
}
