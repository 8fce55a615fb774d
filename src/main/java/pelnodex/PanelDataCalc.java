/*
 * Swing panel that reads a bin count and a permutation count, builds one float vector per gene
 * from the imported data, and runs MIC.CalcMICandPearsonSimple on every unordered pair of genes.
 * Both buttons validate input, build the vectors on the event thread, start a monitor thread and
 * then block in a modal dialog until that monitor hides it. The monitor starts one worker per
 * gene, which pairs that gene with every gene after it in SetGenes order, and then joins them all.
 * In the file path, workers write per-gene temp files that the monitor merges, with running IDs,
 * into the chosen file under a header written beforehand. In the memory path, workers add rows
 * straight to StaticFields.TableData. The volatile stopThread flag, set by the dialog's Stop
 * button, and the _dialog and _labelProgress fields are shared between the panel and these
 * threads.
 */
package pelnodex;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class PanelDataCalc extends JPanel {

	/**
	 * Static, so each new panel replaces them and they point at the labels of the panel built most
	 * recently; the constructor sets both to "0".
	 */
	public static JLabel _labelSamples;
	public static JLabel _labelGenes;
	private JTextField _textBins;
	private JTextField _textPerms;
	private JDialog _dialog;
	private JLabel _labelProgress;
	/**
	 * Written on the event thread by the Stop button and read by worker threads between pairs;
	 * volatile makes the write visible to them without a lock. Each run resets it to false before
	 * starting threads.
	 */
	private volatile boolean stopThread;

	public PanelDataCalc() {

		// Null layout: every child is placed by setBounds in pixels offset by the border insets,
		// which are read after the titled border is set so the title's space is counted.
		JPanel panelCalc = new JPanel(null);
		panelCalc.setBorder(BorderFactory.createTitledBorder("Calculation parameters"));
		panelCalc.setBounds(10, 10, 310, 230);
		Insets ins = panelCalc.getInsets();

		JLabel labelSamples = new JLabel("Number of samples");
		labelSamples.setBounds(10 + ins.left, 10 + ins.top, 130, 20);

		JLabel labelGenes = new JLabel("Number of genes");
		labelGenes.setBounds(10 + ins.left, 40 + ins.top, 130, 20);

		JLabel labelBins = new JLabel("Number of bins");
		labelBins.setBounds(10 + ins.left, 70 + ins.top, 130, 20);

		JLabel labelPerms = new JLabel("Permutations");
		labelPerms.setBounds(10 + ins.left, 100 + ins.top, 130, 20);

		_labelSamples = new JLabel("0");
		_labelSamples.setBounds(150 + ins.left, 10 + ins.top, 130, 20);

		_labelGenes = new JLabel("0");
		_labelGenes.setBounds(150 + ins.left, 40 + ins.top, 130, 20);

		// Defaults of 30 bins and 40 permutations; the text is parsed only when a button is
		// pressed.
		_textBins = new JTextField("30");
		_textBins.setBounds(150 + ins.left, 70 + ins.top, 130, 20);

		_textPerms = new JTextField("40");
		_textPerms.setBounds(150 + ins.left, 100 + ins.top, 130, 20);

		JButton btnCalc = new JButton("Start Calculation");
		btnCalc.setBounds(10 + ins.left, 130 + ins.top, 270, 25);
		btnCalc.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				btnCalculateListener(event);
			}
		});

		JButton btnCalcMemory = new JButton("Start Calculation (save to memory)");
		btnCalcMemory.setBounds(10 + ins.left, 165 + ins.top, 270, 25);
		btnCalcMemory.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				btnCalculateMemoryListener(event);
			}
		});

		panelCalc.add(labelSamples);
		panelCalc.add(labelGenes);
		panelCalc.add(labelBins);
		panelCalc.add(labelPerms);
		panelCalc.add(_labelSamples);
		panelCalc.add(_labelGenes);
		panelCalc.add(_textBins);
		panelCalc.add(_textPerms);
		panelCalc.add(btnCalc);
		panelCalc.add(btnCalcMemory);

		JPanel panelCalcInfo = new JPanel(null);
		panelCalcInfo.setBorder(BorderFactory.createTitledBorder("Calculation information"));
		panelCalcInfo.setBounds(325, 10, 430, 230);
		Insets insInfo = panelCalcInfo.getInsets();

		JLabel labelInfo = new JLabel("<html><body>"
				+ "<p>Genes with the same ID Reference will be compiled in a vector and then every vector correlated with the rest.</p><br/>"
				+ "<p>On the number of samples depends the length of the vectors calculated. If N samples and M genes in each -> M vectors with length of N, (N-M)/2 calculations.</p><br/>"
				+ "<p>Each vector is binned with 'Number of bins' and correlated with the other vector, which is randomized (permuted) 'Permutations' times.</p><br/>"
				+ "</body></html>");
		labelInfo.setBounds(10 + insInfo.left, 10 + insInfo.top, 400, 200);
		labelInfo.setVerticalAlignment(JLabel.TOP);
		panelCalcInfo.add(labelInfo);

		setLayout(null);
		add(panelCalc);
		add(panelCalcInfo);
	}

	/**
	 * Needs at least two data files and two genes. Validates the numbers, asks for a file, writes
	 * the header on the event thread, builds the vectors, then starts the monitor and blocks in
	 * the modal dialog until it finishes.
	 */
	private void btnCalculateListener(ActionEvent event) {

		if (StaticFields.DataList.size() >= 2 && StaticFields.SetGenes.size() >= 2) {

			// Prepare
			File saveFileName = null;
			int numberBins = 0;
			int numberPerms = 0;

			// Read bins, permutation
			if (StaticFields.TryParseInteger(_textBins.getText()) && StaticFields.TryParseInteger(_textPerms.getText())) {
				numberBins = Integer.parseInt(_textBins.getText());
				numberPerms = Integer.parseInt(_textPerms.getText());
			} else {
				JOptionPane.showMessageDialog(null, "Text fields accept only integers.", "PelnoDex Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// Zero or negative values are rejected, for example bins "0" or permutations "-5".
			if (numberBins < 1 || numberPerms < 1) {
				JOptionPane.showMessageDialog(null, "Input positive integers.", "PelnoDex Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// Save calculations
			JFileChooser saveFile = new JFileChooser();
			saveFile.setMultiSelectionEnabled(false);
			saveFile.setCurrentDirectory(StaticFields.LastDir);
			int valueReturned = saveFile.showSaveDialog(this);

			// Pressed save
			if (valueReturned == JFileChooser.APPROVE_OPTION) {

				// Path
				saveFileName = saveFile.getSelectedFile();
				String path = saveFile.getSelectedFile().getPath();
				// The suffix test is case-sensitive: "results" becomes "results.txt", and "a.TXT"
				// becomes "a.TXT.txt".
				if (!path.endsWith(".txt")) {
					path = path + ".txt";
					saveFileName = new File(path);
				}

				// Taken from the chosen file, not saveFileName, but both share a parent since only
				// a suffix is added.
				StaticFields.LastDir = saveFile.getSelectedFile().getParentFile();

				// Write header
				BufferedWriter writer = null;
				try {
					// FileWriter with append false truncates an existing file. The writer stays
					// open after this block and passes to the monitor, which closes it after the
					// merge. The header lists each gene as "#1\tname", "#2\tname" in SetGenes
					// order, then 18 column names that match the ID plus the 17 fields each worker
					// writes per pair.
					writer = new BufferedWriter(new FileWriter(saveFileName, false));
					int i = 1;
					Iterator<String> itSetGenes = StaticFields.SetGenes.iterator();
					while (itSetGenes.hasNext()) {
						writer.write("#" + i + "\t" + itSetGenes.next());
						writer.newLine();
						i++;
					}
					writer.write("ID" + "\t" //
							+ "ID Reference 1" + "\t" //
							+ "ID Reference 2" + "\t" //
							+ "MIC" + "\t" //
							+ "Pearson" + "\t" //
							+ "Entropy" + "\t" //
							+ "Distance" + "\t" //
							+ "Permutations" + "\t" //
							+ "Permuted MIC" + "\t" //
							+ "Permuted Pearson" + "\t" //
							+ "Permuted Distance" + "\t" //
							+ "Min MIC" + "\t" //
							+ "Max MIC" + "\t" //
							+ "Min Pearson" + "\t" //
							+ "Max Pearson" + "\t" //
							+ "Min Distance" + "\t" //
							+ "Max Distance" + "\t" //
							+ "Time Stamp");
					writer.newLine();
					// Flushed so the header is on disk before the monitor, on another thread,
					// appends the merged rows.
					writer.flush();
				} catch (IOException e) {
					StaticFields.LogFile += "DataCalc: IOException: File creation failed " + saveFileName + "<br/>";
					JOptionPane.showMessageDialog(null, "File location is not writable.", "PelnoDex Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				// Parse input into one vector per gene
				TreeMap<String, float[]> dataTable = new TreeMap<String, float[]>();

				// One vector per gene with one slot per data file in DataList order, read from
				// DataMap for that file and gene. Any value TryParseFloat rejects becomes 0: with
				// three files holding "1.5", a rejected value and "2", the vector is [1.5, 0.0,
				// 2.0].
				for (String gene : StaticFields.SetGenes) {

					float[] data = new float[StaticFields.DataList.size()];

					for (int i = 0; i < StaticFields.DataList.size(); i++) {
						String value = StaticFields.DataMap.get(StaticFields.DataList.get(i)).get(gene);
						if (StaticFields.TryParseFloat(value)) {
							data[i] = Float.parseFloat(value);
						} else {
							data[i] = 0;
						}
					}

					dataTable.put(gene, data);

				}

				// Reset before any thread starts so a Stop from an earlier run does not end this
				// one at once.
				stopThread = false;

				// Create dialog waiting
				int width = 300;
				int height = 200;
				// A new dialog and progress label each run; the monitor and workers reach them
				// through these fields. The modal dialog blocks input to the panel, so a second
				// run cannot replace them while threads still use them.
				_dialog = new JDialog();
				JLabel labelInfo = new JLabel("Gene 1 | Gene 2");
				labelInfo.setHorizontalAlignment(JLabel.CENTER);
				_labelProgress = new JLabel("Processing genes...");
				_labelProgress.setVerticalAlignment(JLabel.CENTER);
				_labelProgress.setHorizontalAlignment(JLabel.CENTER);
				JButton btnStop = new JButton("Stop");
				btnStop.addActionListener(new ActionListener() {

					// Stop algorithm
					@Override
					public void actionPerformed(ActionEvent event) {
						stopThread = true;
					}
				});
				_dialog.add(labelInfo, BorderLayout.NORTH);
				_dialog.add(_labelProgress, BorderLayout.CENTER);
				_dialog.add(btnStop, BorderLayout.SOUTH);
				_dialog.setTitle("Working...");
				_dialog.setResizable(false);
				// Centred on ScreenSize: on 1920 by 1080, x = 960 - 150 = 810 and y = 540 - 100 =
				// 440.
				_dialog.setBounds((StaticFields.ScreenSize.width / 2) - (width / 2), (StaticFields.ScreenSize.height / 2) - (height / 2), width, height);
				// Modal, so setVisible(true) below blocks the event thread until the monitor hides
				// the dialog; the monitor queues the hide on the event thread, so it comes after the
				// show however soon the work ends.
				_dialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
				// The window button does nothing, so only the monitor's hide ends the dialog.
				_dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

				// Start Correlation Thread
				MonitorThread monitor = new MonitorThread(numberBins, numberPerms, saveFileName, writer, dataTable);
				// Started before setVisible, since setVisible(true) on a modal dialog does not
				// return until the dialog is hidden.
				new Thread(monitor, "monitor").start();

				// Show modal dialog until the monitor hides it
				_dialog.setVisible(true);

			}
		} else {
			JOptionPane.showMessageDialog(null, "Import two or more data files with at least two genes.", "PelnoDex Information", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Runs off the event thread: starts one worker per gene, waits for all of them, merges their
	 * temp files into the open writer in SetGenes order, then hides the dialog.
	 */
	private class MonitorThread implements Runnable {

		private int numberBins;
		private int numberPerms;
		private File saveFileName;
		private final BufferedWriter writer;
		private TreeMap<String, float[]> dataTable;

		private MonitorThread(int numberBins, int numberPerms, File saveFileName, BufferedWriter writer, TreeMap<String, float[]> dataTable) {
			this.numberBins = numberBins;
			this.numberPerms = numberPerms;
			this.saveFileName = saveFileName;
			this.writer = writer;
			this.dataTable = dataTable;
		}

		@Override
		public void run() {

			// Working directory for temporary store of calculations
			File dirName = new File(saveFileName.getPath() + "_temp");
			dirName.mkdir();
			dirName.deleteOnExit();

			ArrayList<Thread> threads = new ArrayList<Thread>();

			// With n genes this starts n threads for n(n-1)/2 pairs: for A<B<C<D, A pairs with B,
			// C and D, B with C and D, C with D, and D with none, so D's temp file stays empty.
			// Each thread is named after its gene.
			Iterator<String> iterator = StaticFields.SetGenes.iterator();
			while (iterator.hasNext()) {

				String key = iterator.next();
				// tailSet with false excludes the key itself and returns a view backed by
				// SetGenes, not a copy, so each pair is computed once.
				NavigableSet<String> set = StaticFields.SetGenes.tailSet(key, false);

				DataCalculateThread th = new DataCalculateThread(numberBins, numberPerms, dirName, dataTable, key, set);

				Thread thread = new Thread(th, key);
				threads.add(thread);
				thread.start();

			}

			// Wait until all calculations terminate
			try {
				// Joins in start order; each join waits for that thread. An interrupt stops the
				// waiting, logs, and the merge goes ahead with whatever the workers have written.
				for (int i = 0; i < threads.size(); i++) {
					threads.get(i).join();
				}
			} catch (InterruptedException e) {
				StaticFields.LogFile += "DataCalc: InterruptedException: MonitorThread: Could not join threads " + e.getMessage() + " <br/>";
			}

			// Swing components are touched only on the event thread, so label updates from this
			// thread are queued with invokeLater.
			SwingUtilities.invokeLater(() -> _labelProgress.setText("Processing temporary files..."));

			// Gather files and write the main file, which is closed on every path
			try (writer) {
				Iterator<String> itSetGenes = StaticFields.SetGenes.iterator();
				// The counter runs across all temp files, so IDs are sequential in the output: if
				// A has 3 rows and B has 2, A's rows get 1 to 3 and B's get 4 and 5, grouped by
				// first gene.
				int i = 1;
				while (itSetGenes.hasNext()) {
					String key = itSetGenes.next();
					// Every gene in SetGenes needs its temp file here; if a worker failed before
					// creating its file, the FileNotFoundException aborts the merge.
					try (BufferedReader reader = new BufferedReader(new FileReader(tempFile(dirName, key)))) {
						String line = reader.readLine();
						while (line != null) {
							writer.write(i + "\t" + line);
							writer.newLine();
							i++;
							line = reader.readLine();
						}
					}
				}
				writer.flush();
			} catch (IOException e) {
				StaticFields.LogFile += "DataCalc: IOException: MonitorThread: Could not write file " + e.getMessage() + "<br/>";
			}

			// Hiding the modal dialog releases the event thread blocked in setVisible(true) in the
			// listener; this line must be reached on every path, or the dialog stays open for good
			// because closing is disabled. It is queued behind the listener, which shows the dialog.
			SwingUtilities.invokeLater(() -> _dialog.setVisible(false));
		}
	}

	/**
	 * The temp file of one gene, shared by its worker and the merge. The key's bytes in hex make a
	 * valid file name whatever the key holds.
	 */
	private static File tempFile(File dirName, String key) {
		// For example the key "ab" gives the file name "6162", so keys differing only in
		// characters a file system rejects or folds still get distinct files.
		return new File(dirName, HexFormat.of().formatHex(key.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Computes all pairs of one gene against the genes after it and writes one tab-separated line
	 * per pair to that gene's temp file, without an ID column; the monitor adds the IDs while
	 * merging.
	 */
	private class DataCalculateThread implements Runnable {

		private int numberBins;
		private int numberPerms;
		private File dirName;
		private TreeMap<String, float[]> dataTable;
		private String key;
		private NavigableSet<String> set;

		private DataCalculateThread(int numberBins, int numberPerms, File dirName, TreeMap<String, float[]> dataTable, String key, NavigableSet<String> set) {
			this.numberBins = numberBins;
			this.numberPerms = numberPerms;
			this.dirName = dirName;
			this.dataTable = dataTable;
			this.key = key;
			this.set = set;
		}

		@Override
		public void run() {

			try {

				File tempFile = tempFile(dirName, key);
				// Registered after the directory, so it is deleted before the directory at JVM
				// exit.
				tempFile.deleteOnExit();
				BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile, false));

				// Correlate genes and append to writer
				Iterator<String> tailIterator = set.iterator();
				while (tailIterator.hasNext()) {

					// Stop is only checked between pairs, so a pair already inside the MIC
					// calculation finishes first; the partly written temp file is closed below and
					// the monitor still merges it.
					if (stopThread)
						break;

					String key2 = tailIterator.next();

					// All workers post here, so the label shows whichever pair was posted most
					// recently, not the progress of one gene.
					SwingUtilities.invokeLater(() -> _labelProgress.setText(key + " | " + key2));

					float[] arrayOne = dataTable.get(key);
					float[] arrayTwo = dataTable.get(key2);

					// The result is read by fixed index 0 to 12; this order has to match the
					// header columns from MIC through Max Distance, with Permutations placed after
					// Distance.
					ArrayList<String> result = MIC.CalcMICandPearsonSimple(arrayOne, arrayTwo, numberBins, numberPerms);

					String rMIC = result.get(0);
					String rPearson = result.get(1);
					String rEntropy = result.get(2);
					String rDistance = result.get(3);
					String permMIC = result.get(4);
					String permPearson = result.get(5);
					String permDistance = result.get(6);
					String minMIC = result.get(7);
					String maxMIC = result.get(8);
					String minPearson = result.get(9);
					String maxPearson = result.get(10);
					String minDistance = result.get(11);
					String maxDistance = result.get(12);

					// A new formatter per pair, so no SimpleDateFormat instance is shared between
					// the worker threads.
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
					String time = df.format(new Date());

					writer.write(key + "\t" //
							+ key2 + "\t" //
							+ rMIC + "\t" //
							+ rPearson + "\t" //
							+ rEntropy + "\t" //
							+ rDistance + "\t" //
							+ numberPerms + "\t" //
							+ permMIC + "\t" //
							+ permPearson + "\t" //
							+ permDistance + "\t" //
							+ minMIC + "\t" //
							+ maxMIC + "\t" //
							+ minPearson + "\t" //
							+ maxPearson + "\t" //
							+ minDistance + "\t" //
							+ maxDistance + "\t" //
							+ time);
					writer.newLine();
					// Flushed after each line so finished rows are in the temp file before the
					// next pair, or a Stop, ends the loop.
					writer.flush();

				}

				writer.close();

			} catch (IOException e) {
				// workers may fail at the same time, so each append holds the lock
				synchronized (StaticFields.class) {
					StaticFields.LogFile += "DataCalc: IOException: DataCalculateThread: Could not write file " + e.getMessage() + " <br/>";
				}
			}

		}
	}

	/**
	 * Same validation and vectors as the file path, but asks for confirmation instead of a file,
	 * clears StaticFields.TableData, and has workers add result rows to it while the modal dialog
	 * blocks.
	 */
	private void btnCalculateMemoryListener(ActionEvent event) {

		if (StaticFields.DataList.size() >= 2 && StaticFields.SetGenes.size() >= 2) {

			// Prepare
			int numberBins = 0;
			int numberPerms = 0;

			// Read bins, permutation
			if (StaticFields.TryParseInteger(_textBins.getText()) && StaticFields.TryParseInteger(_textPerms.getText())) {
				numberBins = Integer.parseInt(_textBins.getText());
				numberPerms = Integer.parseInt(_textPerms.getText());
			} else {
				JOptionPane.showMessageDialog(this, "Text fields accept only integers.", "PelnoDex Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			if (numberBins < 1 || numberPerms < 1) {
				JOptionPane.showMessageDialog(null, "Input positive integers.", "PelnoDex Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			int reply = JOptionPane.showConfirmDialog(null, "Calculations will be saved to memory. Proceed?", "PelnoDex Information", JOptionPane.YES_NO_OPTION,
					JOptionPane.INFORMATION_MESSAGE);

			// Yes
			if (reply == JOptionPane.YES_OPTION) {

				// Parse input into one vector per gene
				TreeMap<String, float[]> dataTable = new TreeMap<String, float[]>();

				for (String gene : StaticFields.SetGenes) {

					float[] data = new float[StaticFields.DataList.size()];

					for (int i = 0; i < StaticFields.DataList.size(); i++) {
						String value = StaticFields.DataMap.get(StaticFields.DataList.get(i)).get(gene);
						if (StaticFields.TryParseFloat(value)) {
							data[i] = Float.parseFloat(value);
						} else {
							data[i] = 0;
						}
					}

					dataTable.put(gene, data);

				}

				// Clear current list
				StaticFields.TableData.clear();

				stopThread = false;

				// Create dialog waiting
				int width = 300;
				int height = 200;
				_dialog = new JDialog();
				JLabel labelInfo = new JLabel("Gene 1 | Gene 2");
				labelInfo.setHorizontalAlignment(JLabel.CENTER);
				_labelProgress = new JLabel("Processing genes...");
				_labelProgress.setVerticalAlignment(JLabel.CENTER);
				_labelProgress.setHorizontalAlignment(JLabel.CENTER);
				JButton btnStop = new JButton("Stop");
				btnStop.addActionListener(new ActionListener() {

					// Stop algorithm
					@Override
					public void actionPerformed(ActionEvent event) {
						stopThread = true;
					}
				});
				_dialog.add(labelInfo, BorderLayout.NORTH);
				_dialog.add(_labelProgress, BorderLayout.CENTER);
				_dialog.add(btnStop, BorderLayout.SOUTH);
				_dialog.setTitle("Working...");
				_dialog.setResizable(false);
				_dialog.setBounds((StaticFields.ScreenSize.width / 2) - (width / 2), (StaticFields.ScreenSize.height / 2) - (height / 2), width, height);
				// Modal, so setVisible(true) below blocks the event thread until the monitor hides
				// the dialog.
				_dialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
				_dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

				// Started before setVisible, which blocks until the monitor hides the dialog.
				MonitorMemoryThread monitorMemory = new MonitorMemoryThread(numberBins, numberPerms, dataTable);
				new Thread(monitorMemory, "monitorMemory").start();

				// Show modal dialog until the monitor hides it
				_dialog.setVisible(true);

			}
		} else {
			JOptionPane.showMessageDialog(null, "Import two or more data files with at least two genes.", "PelnoDex Information", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Starts one memory worker per gene over the genes after it, waits for all of them, then hides
	 * the dialog; nothing is merged, since rows already sit in TableData.
	 */
	private class MonitorMemoryThread implements Runnable {

		private int numberBins;
		private int numberPerms;
		private TreeMap<String, float[]> dataTable;

		private MonitorMemoryThread(int numberBins, int numberPerms, TreeMap<String, float[]> dataTable) {
			this.numberBins = numberBins;
			this.numberPerms = numberPerms;
			this.dataTable = dataTable;
		}

		@Override
		public void run() {

			// Same fan-out as the file path: n genes give n threads and n(n-1)/2 pairs, and the
			// last gene's thread ends at once with no rows.
			ArrayList<Thread> threads = new ArrayList<Thread>();

			Iterator<String> iterator = StaticFields.SetGenes.iterator();
			while (iterator.hasNext()) {

				String key = iterator.next();
				NavigableSet<String> set = StaticFields.SetGenes.tailSet(key, false);

				DataCalculateMemoryThread th = new DataCalculateMemoryThread(numberBins, numberPerms, dataTable, key, set);

				Thread thread = new Thread(th, key);
				threads.add(thread);
				thread.start();

			}

			// Wait until all calculations terminate
			try {
				for (int i = 0; i < threads.size(); i++) {
					threads.get(i).join();
				}
			} catch (InterruptedException e) {
				StaticFields.LogFile += "DataCalc: InterruptedException: MonitorMemoryThread: Could not join threads " + e.getMessage() + " <br/>";
			}

			// Hiding the modal dialog returns control to the listener that opened it; closing by
			// the window button is disabled, so this is the only way out. It is queued behind the
			// listener, which shows the dialog.
			SwingUtilities.invokeLater(() -> _dialog.setVisible(false));
		}
	}

	/**
	 * Computes one gene against the genes after it and adds one 18-entry row per pair to the
	 * shared table, stopping between pairs when stopThread is set.
	 */
	private class DataCalculateMemoryThread implements Runnable {

		private int numberBins;
		private int numberPerms;
		private TreeMap<String, float[]> dataTable;
		private String key;
		private NavigableSet<String> set;

		private DataCalculateMemoryThread(int numberBins, int numberPerms, TreeMap<String, float[]> dataTable, String key, NavigableSet<String> set) {
			this.numberBins = numberBins;
			this.numberPerms = numberPerms;
			this.dataTable = dataTable;
			this.key = key;
			this.set = set;
		}

		@Override
		public void run() {

			// Correlate genes and append rows to the table data
			Iterator<String> tailIterator = set.iterator();

			// Counts this worker's pairs only, so the id restarts at 1 for each gene: A's rows get
			// 1, 2, 3 and B's get 1, 2.
			int i = 0;

			while (tailIterator.hasNext()) {

				if (stopThread)
					break;

				String key2 = tailIterator.next();
				i++;

				SwingUtilities.invokeLater(() -> _labelProgress.setText(key + " | " + key2));

				float[] arrayOne = dataTable.get(key);
				float[] arrayTwo = dataTable.get(key2);

				ArrayList<String> result = MIC.CalcMICandPearsonSimple(arrayOne, arrayTwo, numberBins, numberPerms);

				String rMIC = result.get(0);
				String rPearson = result.get(1);
				String rEntropy = result.get(2);
				String rDistance = result.get(3);
				String permMIC = result.get(4);
				String permPearson = result.get(5);
				String permDistance = result.get(6);
				String minMIC = result.get(7);
				String maxMIC = result.get(8);
				String minPearson = result.get(9);
				String maxPearson = result.get(10);
				String minDistance = result.get(11);
				String maxDistance = result.get(12);

				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				String time = df.format(new Date());

				// Numeric results are parsed to Float, and the three permuted values stay strings.
				// A result that Float.parseFloat cannot read throws NumberFormatException, which
				// nothing here catches, so that worker stops and its later pairs are not computed.
				// Rows from different workers land in the table interleaved in finishing order.
				ArrayList<Object> row = new ArrayList<Object>();
				row.add(i); // id
				row.add(key); // gene1
				row.add(key2); // gene2
				row.add(Float.parseFloat(rMIC)); // mic
				row.add(Float.parseFloat(rPearson)); // pearson
				row.add(Float.parseFloat(rEntropy)); // entropy
				row.add(Float.parseFloat(rDistance)); // distance
				row.add(numberPerms); // perms
				row.add(permMIC); // permic
				row.add(permPearson); // permpearson
				row.add(permDistance); // permdistance
				row.add(Float.parseFloat(minMIC)); // minmic
				row.add(Float.parseFloat(maxMIC)); // maxmic
				row.add(Float.parseFloat(minPearson)); // minpearson
				row.add(Float.parseFloat(maxPearson)); // maxpearson
				row.add(Float.parseFloat(minDistance)); // mindistance
				row.add(Float.parseFloat(maxDistance)); // maxdistance
				row.add(time); // time

				// Every worker thread adds to this shared list at the same time, so each add
				// holds the list's lock.
				synchronized (StaticFields.TableData) {
					StaticFields.TableData.add(row);
				}

			}
		}
	}
}
