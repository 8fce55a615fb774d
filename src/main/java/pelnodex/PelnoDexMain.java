/*
 * Builds the main application window: a frame with a menu bar, a toolbar and a tabbed pane in
 * which each tool opens as a closable tab, plus modal dialogs for help contents, loaded data, the
 * log and version details. Menu items and toolbar buttons call the same listener methods, so an
 * action behaves the same from either place. Shared state lives in StaticFields: the config read
 * at startup, the HTML log text appended to throughout, the loaded data collections, and the
 * open-window flags that limit the import and database tabs to one each. New tabs are inserted at
 * the _index counter, which rises with each opened tab and falls with each tab removed through its
 * close button. A change listener recolours tab labels and refreshes the calculation panel's
 * counts.
 */
package pelnodex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Top-level frame. main creates one instance, and its constructor builds and shows the whole
 * window.
 */
public class PelnoDexMain extends JFrame {
	/**
	 * Holds one tab per opened tool. Tab titles are internal keys such as PanelImportData that the
	 * close button and tabChangeListener read back. The visible text comes from each tab's
	 * TabPanel component.
	 */
	private JTabbedPane _tabs;
	
	/**
	 * Builds the frame on the Swing event dispatch thread, where Swing components must be created
	 * and shown. main itself returns at once.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				new PelnoDexMain();
			}
		});
	}
	
	/**
	 * Position at which the next tab is inserted. It goes up after every insert and down after
	 * every close-button removal, so while tabs are opened and closed only through this class it
	 * equals the tab count and new tabs land at the end. Example: with two open tabs, _index is 2
	 * and a third tab goes to index 2.
	 */
	private int _index = 0;
	
	/**
	 * Order matters here: the locale and properties are set before anything reads them, and the
	 * look and feel is installed before any component is created so that every widget picks it up.
	 */
	public PelnoDexMain() {
		// Setting the default locale before DateFormat.getInstance below makes the startup
		// timestamp, and any later locale-dependent formatting, use US conventions whatever the
		// host settings are.
		Locale.setDefault(Locale.US);
		
		// The log is one HTML string. Each entry ends in <br/> so that logListener can show the
		// entries as separate lines inside a JLabel.
		StaticFields.LogFile += "Program started at " + DateFormat.getInstance().format(new Date()) + "<br/>";
		
		// Must run before the Config lookups below, which read the look_and_feel key.
		StaticFields.LoadProperties();
		
		/* Set up the Look and Feel */
		try {
			// If the lookup yields null, the equals call throws NullPointerException, which is
			// caught below. Any failure in this block leaves Swing's current look and feel in
			// place and only adds a log line.
			if (StaticFields.Config.get("look_and_feel").equals("system")) {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} else if (StaticFields.Config.get("look_and_feel").equals("windows")) {
				UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
			} else if (StaticFields.Config.get("look_and_feel").equals("windowsclassic")) {
				UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsClassicLookAndFeel");
			} else if (StaticFields.Config.get("look_and_feel").equals("motif")) {
				UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
			} else if (StaticFields.Config.get("look_and_feel").equals("gtk")) {
				UIManager.setLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");
			} else {
				// Any other value, including an unrecognised one, selects the cross-platform look.
				// Turning off swing.boldMetal makes that look use plain fonts rather than bold
				// ones.
				UIManager.put("swing.boldMetal", Boolean.FALSE);
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			}
		} catch (UnsupportedLookAndFeelException ex) {
			StaticFields.LogFile += "PelnoDexMain: UnsupportedLookAndFeelException: Setting default look and feel <br/>";
		} catch (IllegalAccessException ex) {
			StaticFields.LogFile += "PelnoDexMain: IllegalAccessException: Setting default look and feel <br/>";
		} catch (InstantiationException ex) {
			StaticFields.LogFile += "PelnoDexMain: InstantiationException: Setting default look and feel <br/>";
		} catch (ClassNotFoundException ex) {
			StaticFields.LogFile += "PelnoDexMain: ClassNotFoundException: Setting default look and feel <br/>";
		} catch (NullPointerException ex) {
			StaticFields.LogFile += "PelnoDexMain: NullPointerException: Failed to get property 'look_and_feel' <br/>";
		}
		
		/* Set up menu */
		JMenuItem menuImportData = new JMenuItem ("Import data files (Load data for pairwise comparisons)");
		// Each menu item and toolbar button delegates to a named listener method, so the menu and
		// the toolbar share the same behaviour.
		menuImportData.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				importDataListener(event);
			}
		});
		JMenuItem menuDataCalc = new JMenuItem ("Start calculation (Start pairwise comparisons computation)");
		menuDataCalc.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				dataCalcListener(event);
			}
		});
		JMenuItem menuGraphML = new JMenuItem ("GraphML Generator (Build new GraphML file)");
		menuGraphML.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				graphMLListener(event);
			}
		});
		JMenuItem menuExit = new JMenuItem("Exit the program");
		menuExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Ends the process at once, without the confirmations that the tab close buttons
				// ask for.
				System.exit(0);
			}
		});
		
		/* Tools menu items */
		JMenuItem menuFileSplit = new JMenuItem("Split large data files");
		menuFileSplit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				fileSplitListener(event);
			}
		});
		JMenuItem menuDBConfig = new JMenuItem("Database & Configuration");
		menuDBConfig.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				dbConfigListener(event);
			}
		});
		
		/* Help menu items */
		JMenuItem menuHelpContents = new JMenuItem("Contents");
		menuHelpContents.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				contentsListener(event);
			}
		});
		JMenuItem menuHelpMemory = new JMenuItem("Memory");
		menuHelpMemory.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				memoryListener(event);
			}
		});
		JMenuItem menuHelpLog = new JMenuItem("Log");
		menuHelpLog.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				logListener(event);
			}
		});
		JMenuItem menuHelpAbout = new JMenuItem("About");
		menuHelpAbout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				aboutListener(event);
			}
		});
		
		/* Create the menu */
		JMenu menuMain = new JMenu("Main");
		// Mnemonics M, T and H let the keyboard open each menu.
		menuMain.setMnemonic(KeyEvent.VK_M);
		menuMain.add(menuImportData);
		menuMain.add(menuDataCalc);
		menuMain.add(menuGraphML);
		menuMain.addSeparator();
		menuMain.add(menuExit);
		JMenu menuTools = new JMenu("Tools");
		menuTools.setMnemonic(KeyEvent.VK_T);
		menuTools.add(menuFileSplit);
		menuTools.add(menuDBConfig);
		JMenu menuHelp = new JMenu("Help");
		menuHelp.setMnemonic(KeyEvent.VK_H);
		menuHelp.add(menuHelpContents);
		menuHelp.add(menuHelpMemory);
		menuHelp.add(menuHelpLog);
		menuHelp.add(menuHelpAbout);
		JMenuBar menuBar= new JMenuBar();
		menuBar.add(menuMain);
		menuBar.add(menuTools);
		menuBar.add(menuHelp);
		
		/* Toolbar buttons */
		Dimension btnSize = new Dimension(120, 30);
		// The five tool buttons share one fixed 120 x 30 size and the two help buttons share 70 x
		// 30. setButtonSize pins all three size hints so the toolbar neither stretches nor shrinks
		// them.
		JButton btnFileSplit = new JButton("Split large data files");
		setButtonSize(btnFileSplit, btnSize);
		btnFileSplit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				fileSplitListener(event);
			}
		});
		JButton btnImportData = new JButton("Import data files");
		setButtonSize(btnImportData, btnSize);
		btnImportData.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				importDataListener(event);
			}
		});
		JButton btnDataCalc = new JButton("Data calculation");
		setButtonSize(btnDataCalc, btnSize);
		btnDataCalc.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				dataCalcListener(event);
			}
		});
		JButton btnGraphML = new JButton("GraphML Generator");
		setButtonSize(btnGraphML, btnSize);
		btnGraphML.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				graphMLListener(event);
			}
		});
		
		JButton btnDBConfig = new JButton("Database & Config");
		setButtonSize(btnDBConfig, btnSize);
		btnDBConfig.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				dbConfigListener(event);
			}
		});
		/* Help buttons in the right corner */
		Dimension btnSizeHelp = new Dimension(70, 30);
		JButton btnMemory = new JButton("Memory");
		setButtonSize(btnMemory, btnSizeHelp);
		// Memory and Log are drawn without a border and cannot take keyboard focus when clicked.
		btnMemory.setFocusable(false);
		btnMemory.setBorder(BorderFactory.createEmptyBorder());
		btnMemory.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				memoryListener(event);
			}
		});
		JButton btnLog = new JButton("Log");
		setButtonSize(btnLog, btnSizeHelp);
		btnLog.setFocusable(false);
		btnLog.setBorder(BorderFactory.createEmptyBorder());
		btnLog.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				logListener(event);
			}
		});
		
		/* Add all toolbar buttons */
		JToolBar toolBar = new JToolBar();
		// The order of these calls is the display order: tool buttons, a separator, the
		// configuration button, then glue that absorbs spare width and pushes Memory and Log to
		// the right edge.
		toolBar.add(btnFileSplit);
		toolBar.add(btnImportData);
		toolBar.add(btnDataCalc);
		toolBar.add(btnGraphML);
		
		toolBar.addSeparator();
		
		toolBar.add(btnDBConfig);
		
		toolBar.add(Box.createHorizontalGlue());
		toolBar.add(btnMemory);
		toolBar.add(btnLog);
		
		// A non-floatable toolbar cannot be dragged out of the frame.
		toolBar.setFloatable(false);
		
		_tabs = new JTabbedPane();
		// Fires whenever the selected tab changes, including when an insert or a removal moves the
		// selection.
		_tabs.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent event) {
				tabChangeListener(event);
			}
		});
	
		/* Add created components to the form and show it */
		this.setTitle("PelnoDex 2.0");
		// The 5-pixel gaps separate the toolbar from the tab area.
		this.setLayout(new BorderLayout(5, 5));
		this.setJMenuBar(menuBar);
		this.getContentPane().add(toolBar, BorderLayout.NORTH);
		this.getContentPane().add(_tabs, BorderLayout.CENTER);
 
		int width = 1000;
		int height = 800;
		Dimension formSize = new Dimension(width, height);
		this.setMinimumSize(formSize);
		this.setPreferredSize(formSize);
		// Centres the frame on screen. On a 1920 x 1080 screen, x = 960 - 500 = 460 and y = 540 -
		// 400 = 140. A screen smaller than the frame gives negative coordinates.
		this.setBounds((StaticFields.ScreenSize.width / 2) - (width / 2), (StaticFields.ScreenSize.height / 2) - (height / 2), width, height);
		// Closing the frame ends the process, just like the Exit menu item.
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.setVisible(true);
	}
	
	/**
	 * Setting the minimum, maximum and preferred sizes to one value makes layouts that honour
	 * them, such as the toolbar's box layout, keep the button at exactly that size.
	 */
	private static void setButtonSize(JButton button, Dimension size) {
		button.setMinimumSize(size);
		button.setMaximumSize(size);
		button.setPreferredSize(size);
	}
	
	/**
	 * Only one import tab may exist. WindowDataOpen is set when the tab opens and cleared only
	 * when its close button is confirmed, so a second request just shows a message.
	 */
	private void importDataListener(ActionEvent event) {
		if (StaticFields.WindowDataOpen) {
			JOptionPane.showMessageDialog(null, "Import data files window is already open.", "PelnoDex Information", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		PanelImportData panel = new PanelImportData();
		// The title is an internal key. setTabComponentAt then renders the tab as a TabPanel
		// carrying the readable label and a close button, so it must use the same index as the
		// insert.
		_tabs.insertTab("PanelImportData", null, panel, null, _index);
		_tabs.setTabComponentAt(_index, new TabPanel(_tabs, "Import data files"));
		// Selecting the new tab fires tabChangeListener, which colours this label blue and the
		// others black.
		_tabs.setSelectedComponent(panel);
		StaticFields.WindowDataOpen = true;
		_index += 1;
	}
	
	/**
	 * Follows the same steps as importDataListener: insert at _index, attach a TabPanel, select,
	 * then advance _index. The calculation, GraphML and split tabs have no open flag, so each
	 * request adds another independent tab.
	 */
	private void dataCalcListener(ActionEvent event) {
		PanelDataCalc panel = new PanelDataCalc();
		_tabs.insertTab("PanelDataCalc", null, panel, null, _index);
		_tabs.setTabComponentAt(_index, new TabPanel(_tabs, "Data calculation"));
		_tabs.setSelectedComponent(panel);
		_index += 1;
	}
	
	private void graphMLListener(ActionEvent event) {
		PanelGraphML panel = new PanelGraphML();
		_tabs.insertTab("PanelGraphML", null, panel, null, _index);
		_tabs.setTabComponentAt(_index, new TabPanel(_tabs, "GraphML Generator"));
		_tabs.setSelectedComponent(panel);
		_index += 1;
	}
	
	private void fileSplitListener(ActionEvent event) {
		PanelFileSplit panel = new PanelFileSplit();
		_tabs.insertTab("PanelFileSplit", null, panel, null, _index);
		_tabs.setTabComponentAt(_index, new TabPanel(_tabs, "Split large data files"));
		_tabs.setSelectedComponent(panel);
		_index += 1;
	}
	
	/**
	 * Same single-instance guard as the import tab, using WindowDBConfigOpen instead.
	 */
	private void dbConfigListener(ActionEvent event) {
		if (StaticFields.WindowDBConfigOpen) {
			JOptionPane.showMessageDialog(null, "Database & Configuration window is already open.", "PelnoDex Information", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		PanelDBConfig panel = new PanelDBConfig();
		_tabs.insertTab("PanelDBConfig", null, panel, null, _index);
		_tabs.setTabComponentAt(_index, new TabPanel(_tabs, "Database & Configuration"));
		_tabs.setSelectedComponent(panel);
		StaticFields.WindowDBConfigOpen = true;
		_index += 1;
	}
	
	/**
	 * Component drawn in place of a tab's title: a coloured label followed by a close button. As
	 * an inner class it reaches the enclosing frame's _tabs and _index.
	 */
	private class TabPanel extends JPanel {
		private TabPanel(final JTabbedPane pane, String label) {
			// Every new tab is selected as it opens, and on an empty pane no change event follows.
			JLabel tabLabel = new JLabel(label);
			tabLabel.setForeground(Color.BLUE);
			// The label must stay the first child, because tabChangeListener reads getComponent(0)
			// and casts it to JLabel to recolour it.
			add(tabLabel);
			add(new TabCloseButton());
		}
		
		/**
		 * Close button for one tab. The button is also its own ActionListener.
		 */
		private class TabCloseButton extends JButton implements ActionListener {
			private TabCloseButton() {
				// A 17 x 17 square with no border and no focus, so the painted cross is its
				// visible mark.
				setButtonSize(this, new Dimension(17, 17));
				setBorder(BorderFactory.createEmptyBorder());
				setFocusable(false);
				addActionListener(this);
			}
			
			@Override
			protected void paintComponent(Graphics gr) {
				// Draws a cross inset by delta on each side. For the 17-pixel button the strokes
				// run from (5,5) to (11,11) and from (11,5) to (5,11).
				int delta = 5;
				gr.setColor(Color.BLACK);
				gr.drawLine(delta, delta, getWidth() - delta - 1, getHeight() - delta - 1);
				gr.drawLine(getWidth() - delta - 1, delta, delta, getHeight() - delta - 1);
				gr.dispose();
			}
			
			@Override
			public void actionPerformed(ActionEvent event) {
				// Looks up the tab by its component at click time rather than by a stored index,
				// because opening or closing other tabs shifts positions.
				int index = _tabs.indexOfTabComponent(TabPanel.this);
				String title = _tabs.getTitleAt(index);
				// The title decides the behaviour. Import and database tabs ask for confirmation
				// and clear their open flag; any other tab closes at once.
				if (title.equals("PanelImportData")) {
					// Choosing "no" or closing the dialog leaves the tab and its data untouched.
					if (JOptionPane.showConfirmDialog(null, "All imported data will be lost if this window is closed. Proceed?", "PelnoDex Information", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION) {
						/* Clear all data */
						StaticFields.DataMap.clear();
						StaticFields.DataList.clear();
						StaticFields.DataListUnique.clear();
						/* Close the window */
						StaticFields.WindowDataOpen = false;
						// The flag is cleared so that a new import tab can be opened later. If the
						// removed tab was selected, the selection moves and tabChangeListener then
						// sees the emptied DataList.
						_tabs.removeTabAt(index);
						// Keeps _index in step with the tab count after each removal.
						_index -= 1;
					}
				} else if (title.equals("PanelDBConfig")) {
					if (JOptionPane.showConfirmDialog(null, "Any unsaved options will be lost if this window is closed. Proceed?", "PelnoDex Information", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION) {
						StaticFields.WindowDBConfigOpen = false;
						_tabs.removeTabAt(index);
						_index -= 1;
					}
				} else {
					_tabs.removeTabAt(index);
					_index -= 1;
				}
			}
		}
	}
	
	/**
	 * Runs on every selection change. It recolours every TabPanel label, blue for the selected tab
	 * and black for the rest. For any calculation tab present, it refreshes PanelDataCalc's sample
	 * and gene count labels from the sizes of DataList and SetGenes.
	 */
	private void tabChangeListener(ChangeEvent event) {
		for (int i=0; i<_tabs.getTabCount(); i+=1) {
			Component tabComp = _tabs.getTabComponentAt(i);
			/* If is the TabPanel */
			if (tabComp instanceof TabPanel) {
				JLabel tabLabel = (JLabel) ((TabPanel)tabComp).getComponent(0);
				if (_tabs.getTitleAt(i).equals("PanelDataCalc")) {
					// These labels are static fields, so with several calculation tabs open, each
					// matching iteration rewrites the same two labels.
					PanelDataCalc._labelSamples.setText(String.valueOf(StaticFields.DataList.size()));
					PanelDataCalc._labelGenes.setText(String.valueOf(StaticFields.SetGenes.size()));
				}
				if (i == _tabs.getSelectedIndex()) {
					tabLabel.setForeground(Color.BLUE);
				} else {
					tabLabel.setForeground(Color.BLACK);
				}
			}
		}
	}
	
	/**
	 * Opens a modal help browser over local HTML pages. The relative file: URLs resolve against
	 * the working directory, so the Contents folder must sit there.
	 */
	private void contentsListener(ActionEvent event) {
		final JDialog dialog = new JDialog();
		int width = 900;
		int height = 600;
		
		final JEditorPane editPane = new JEditorPane();
		editPane.setEditable(false);
		editPane.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				try {
					// Only activated (clicked) links navigate; entered and exited hover events are
					// ignored.
					if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
						editPane.setPage(e.getURL());
					}
				} catch (IOException ex) {
					// Load failures are only logged, so the pane keeps its previous page, or stays
					// blank if nothing has loaded yet.
					StaticFields.LogFile += "PelnoDexMain: IOException: Could not load resource " + ex.getMessage() + "<br/>";
				}
			}
		});
		JScrollPane scrollEditPane = new JScrollPane(editPane);
		
		try {
			editPane.setPage(new URL("file:Contents/Index.html"));
		} catch (IOException ex) {
			StaticFields.LogFile += "PelnoDexMain: IOException: Could not load resource " + ex.getMessage() + "<br/>";
		}
		
		JButton btnHome = new JButton("Home");
		btnHome.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				try {
					editPane.setPage(new URL("file:Contents/Index.html"));
				} catch (IOException ex) {
					StaticFields.LogFile += "PelnoDexMain: IOException: Could not load resource " + ex.getMessage() + "<br/>";
				}
			}
		});
		JButton btnDatabase = new JButton("Database");
		btnDatabase.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				try {
					editPane.setPage(new URL("file:Contents/PanelDBConfig.html"));
				} catch (IOException ex) {
					StaticFields.LogFile += "PelnoDexMain: IOException: Could not load resource " + ex.getMessage() + "<br/>";
				}
			}
		});
		JButton btnChangelog = new JButton("Changelog");
		btnChangelog.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				try {
					editPane.setPage(new URL("file:Contents/Changelog.html"));
				} catch (IOException ex) {
					StaticFields.LogFile += "PelnoDexMain: IOException: Could not load resource " + ex.getMessage() + "<br/>";
				}
			}
		});
		
		JButton btnClose = new JButton("Close");
		btnClose.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				dialog.dispose();
			}
		});
		
		JPanel panelNavigation = new JPanel();
		panelNavigation.add(btnHome);
		panelNavigation.add(btnDatabase);
		panelNavigation.add(btnChangelog);
		
		dialog.setTitle("Contents");
		dialog.add(panelNavigation, BorderLayout.NORTH);
		dialog.add(scrollEditPane, BorderLayout.CENTER);
		dialog.add(btnClose, BorderLayout.SOUTH);
		
		Dimension dialogSize = new Dimension(width, height);
		dialog.setMinimumSize(dialogSize);
		dialog.setPreferredSize(dialogSize);
		dialog.setBounds((StaticFields.ScreenSize.width / 2) - (width / 2), (StaticFields.ScreenSize.height / 2) - (height / 2), width, height);
		// The dialog is modal, so setVisible below blocks until the Close button or the window
		// disposes it.
		dialog.setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setVisible(true);
	}
	
	/**
	 * Shows every loaded value as a row of sample name, ID reference and value. Samples follow
	 * DataList order and, within a sample, keys follow the TreeMap's sorted order. For example,
	 * two samples with three IDs each give six rows.
	 */
	private void memoryListener(ActionEvent event) {		
		final JDialog dialog = new JDialog();
		
		int width = 600;
		int height = 400;
		
		String[] tableColumns = {"Sample", "ID Reference", "Value"};
		Class[] tableTypes = {String.class, String.class, String.class};
		ArrayList<String[]> dataTable = new ArrayList<String[]>();
		for (int i=0; i<StaticFields.DataList.size(); i+=1) {
			// DataMap is keyed by the DataList elements themselves, and each entry maps an ID
			// reference to its value.
			TreeMap<String, String> sample = StaticFields.DataMap.get(StaticFields.DataList.get(i));
			Iterator<String> iterator = sample.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				dataTable.add(new String[]{StaticFields.DataList.get(i).getName(), key, sample.get(key)});
			}
		}
		// Copies the rows into the Object[][] that PelnoDexTable takes. With no loaded data, the
		// table has zero rows.
		Object[][] tableData = new Object[dataTable.size()][tableColumns.length];
		for (int i=0; i<dataTable.size(); i+=1) {
			for (int j=0; j<tableColumns.length; j+=1) {
				tableData[i][j] = dataTable.get(i)[j];
			}
		}
		PelnoDexTable table = new PelnoDexTable(tableData, tableColumns, tableTypes, false);
		JScrollPane scrollPanel = new JScrollPane(table);
		scrollPanel.setBorder(BorderFactory.createEmptyBorder());
		
		JButton btnClose = new JButton("Close");
		btnClose.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				dialog.dispose();
			}
		});
		
		dialog.setTitle("Memory");
		dialog.add(scrollPanel, BorderLayout.CENTER);
		dialog.add(btnClose, BorderLayout.SOUTH);
		
		Dimension dialogSize = new Dimension(width, height);
		dialog.setMinimumSize(dialogSize);
		dialog.setPreferredSize(dialogSize);
		dialog.setBounds((StaticFields.ScreenSize.width / 2) - (width / 2), (StaticFields.ScreenSize.height / 2) - (height / 2), width, height);
		dialog.setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setVisible(true);
	}
	
	/**
	 * Wraps the accumulated log in html tags so that the JLabel renders its <br/> separators as
	 * line breaks. Top alignment keeps the first entry at the top of the scroll area.
	 */
	private void logListener(ActionEvent event) {		
		final JDialog dialog = new JDialog();
		
		int width = 600;
		int height = 400;
		
		JLabel log = new JLabel();
		log.setVerticalAlignment(SwingConstants.TOP);
		log.setText("<html><body><p>" + StaticFields.LogFile + "</p></body></html>");
		
		JScrollPane scrollLog = new JScrollPane(log);
		scrollLog.setBorder(BorderFactory.createEmptyBorder());
		
		JButton btnClose = new JButton("Close");
		btnClose.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				dialog.dispose();
			}
		});
		
		dialog.setTitle("Log");
		dialog.add(scrollLog, BorderLayout.CENTER);
		dialog.add(btnClose, BorderLayout.SOUTH);
		
		Dimension dialogSize = new Dimension(width, height);
		dialog.setMinimumSize(dialogSize);
		dialog.setPreferredSize(dialogSize);
		dialog.setBounds((StaticFields.ScreenSize.width / 2) - (width / 2), (StaticFields.ScreenSize.height / 2) - (height / 2), width, height);
		dialog.setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setVisible(true);
	}
	
	/**
	 * Shows fixed version text, centred, in a small modal dialog with a Close button.
	 */
	private void aboutListener(ActionEvent event) {
		final JDialog dialog = new JDialog();
		
		int width = 300;
		int height = 200;
		
		JLabel label = new JLabel();
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setText("<html><body><p><b>PelnoDex</b><br/>Relevance Networks</p><br/>" +
				"<p>Version: 2.0<br/>Build ID: 201010212038_b02<br/>Build by: Eclipse 3.6 / Java SE 6u22</p></body></html>");
		
		JButton btnClose = new JButton("Close");
		btnClose.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				dialog.dispose();
			}
		});
		
		dialog.setTitle("About");
		dialog.add(label, BorderLayout.CENTER);
		dialog.add(btnClose, BorderLayout.SOUTH);
		
		Dimension dialogSize = new Dimension(width, height);
		dialog.setMinimumSize(dialogSize);
		dialog.setPreferredSize(dialogSize);
		dialog.setBounds((StaticFields.ScreenSize.width / 2) - (width / 2), (StaticFields.ScreenSize.height / 2) - (height / 2), width, height);
		dialog.setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setVisible(true);
	}
	
}
