/*
 * Checks the GraphML Generator window: opening a results file or memory rows into a table,
 * choosing the weight and reference columns, a threshold and a colour, loading gene symbols, and
 * writing a GraphML file whose node labels and edge labels, widths and colours are read back with
 * a DOM parser. Generating calls the yEd path from Config, which the first test points at a stub
 * that logs one line per call with the node and edge counts. Each test starts a fresh program in
 * this window.
 */
package pelnodex;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GraphMLTest {
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();
	
	@Before
	public void start() throws Exception {
		Gui.restart();
		Gui.click("GraphML Generator");
	}
	
	private static String row(int id, String ref1, String ref2, float mic, float pearson) {
		// Builds an 18-cell results row from the given id, genes, MIC and Pearson, with fixed
		// values in the other cells.
		return id + "\t" + ref1 + "\t" + ref2 + "\t" + mic + "\t" + pearson + "\t1.5\t2.5\t2\t0.1;0.2\t0.3;-0.1\t1.0;2.0\t0.1\t0.2\t-0.1\t0.3\t1.0\t2.0\t2010-10-21 20:38:00.000";
	}
	
	/**
	 * Text fields and combo boxes are picked by their index among the showing components.
	 */
	private void set(final int field, final String text) throws Exception {
		Gui.onEdt(() -> {
			Gui.findAll(JTextField.class, null).get(field).setText(text);
			return null;
		});
	}
	
	private void select(final int combo, final String item) throws Exception {
		Gui.onEdt(() -> {
			Gui.findAll(JComboBox.class, null).get(combo).setSelectedItem(item);
			return null;
		});
	}
	
	@Test
	public void generatesGraphFromResultsFile() throws Exception {
		File results = _folder.newFile("results.txt");
		Files.write(results.toPath(), Arrays.asList("#1\tg1", "#2\tg2", "#3\tg3", "#4\tg4", String.join("\t", StaticFields.TableColumns),
				row(1, "g1", "g2", 0.5f, 0.9f), row(2, "g1", "g3", 0.4f, -0.6f), row(3, "g2", "g3", 0.3f, 0.7f), row(4, "g3", "g4", 0.2f, -0.3f)));
		File symbols = _folder.newFile("symbols.txt");
		Files.write(symbols.toPath(), Arrays.asList("ID\tSymbol", "g1\tALPHA", "g2\tBETA"));
		Gui.click("Open file");
		Gui.choose(results);
		JTable table = Gui.waitFor(() -> Gui.find(JTable.class, null));
		// Only the four data rows count; the "#" lines and the header are not rows.
		assertEquals(4, table.getRowCount());
		select(2, "Pearson");
		select(4, "ID Reference 2");
		set(3, "3");
		
		// Finds the colour button by its hex text, sets 0080FF in the chooser, and waits for the
		// button to show the new text.
		Gui.click("#FF0000");
		final JColorChooser chooser = Gui.waitFor(() -> Gui.find(JColorChooser.class, null));
		Gui.onEdt(() -> {
			chooser.setColor(new Color(0x00, 0x80, 0xFF));
			return null;
		});
		Gui.click("OK");
		Gui.waitFor(() -> Gui.find(javax.swing.JButton.class, "#0080FF"));
		
		Gui.click("Load affymetrix for genes");
		Gui.choose(symbols);
		Gui.answer("OK");
		
		// The stub's log is deleted first so that the wait below sees only the line of this run.
		StaticFields.Config.put("path_to_yed", new File("stubs/yed").getAbsolutePath());
		File log = new File("yed-stub.log");
		log.delete();
		Gui.click("Generate graph");
		Gui.choose(new File(_folder.getRoot(), "graph"));
		Gui.answer("Yes");
		File graph = new File(_folder.getRoot(), "graph.graphml");
		Gui.waitFor(() -> log.exists() && Files.readAllLines(log.toPath()).size() == 1);
		// Four nodes but only three edges: the g1-g3 row does not become an edge.
		assertEquals(graph.getPath() + ": 4 nodes, 3 edges", Files.readAllLines(log.toPath()).get(0));
		log.delete();
		
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(graph);
		NodeList nodes = document.getElementsByTagName("y:NodeLabel");
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < nodes.getLength(); i++) {
			labels.add(nodes.item(i).getTextContent());
		}
		// Each label puts the gene and its symbol on two lines; genes missing from the symbol file
		// show "(null)".
		assertEquals(Arrays.asList("g1\n(ALPHA)", "g2\n(BETA)", "g3\n(null)", "g4\n(null)"), labels);
		Map<String, String> expected = new HashMap<String, String>();
		// Edge labels carry the Pearson value chosen as weight; 0.9 gets width 5 and 0.7 width 4,
		// and only the negative edge takes the chosen colour while the others stay black.
		expected.put("g1-g2", "0.9 5 #000000");
		expected.put("g2-g3", "0.7 4 #000000");
		expected.put("g3-g4", "-0.3 1 #0080FF");
		assertEquals(expected, edges(document));
	}
	
	@Test
	public void loadsColumnsOfMixedCellsAndEmptyLastCells() throws Exception {
		File notes = _folder.newFile("notes.txt");
		// The Note column mixes "3", "n/a", an empty last cell and "0.5"; the text cells must
		// appear as written.
		Files.write(notes.toPath(), Arrays.asList("ID\tRef1\tRef2\tMIC\tNote", "1\tg1\tg2\t0.5\t3", "2\tg1\tg3\t0.4\tn/a", "3\tg2\tg3\t0.3\t",
				"4\tg3\tg4\t0.2\t0.5"));
		Gui.click("Open file");
		Gui.choose(notes);
		JTable table = Gui.waitFor(() -> Gui.find(JTable.class, null));
		assertEquals(4, table.getRowCount());
		assertEquals("n/a", table.getValueAt(1, 4));
		// A line ending in a tab still gives a fifth cell, the empty string.
		assertEquals("", table.getValueAt(2, 4));
	}
	
	/** Each edge's id with its label, width and colour. */
	private static Map<String, String> edges(Document document) {
		Map<String, String> edges = new HashMap<String, String>();
		NodeList edgeList = document.getElementsByTagName("edge");
		for (int i = 0; i < edgeList.getLength(); i++) {
			Element edge = (Element) edgeList.item(i);
			// Only the first label and line style of each edge are read, keyed by the edge's id
			// attribute such as "g1-g2".
			Element style = (Element) edge.getElementsByTagName("y:LineStyle").item(0);
			edges.put(edge.getAttribute("id"), edge.getElementsByTagName("y:EdgeLabel").item(0).getTextContent() + " " + style.getAttribute("width") + " "
					+ style.getAttribute("color"));
		}
		return edges;
	}
	
	private void loadMemory() throws Exception {
		String[][] pairs = {{"g1", "g2"}, {"g1", "g3"}, {"g2", "g3"}};
		float[] mic = {0.8f, 0.4f, 0.6f};
		for (int i = 0; i < 3; i++) {
			// Pearson is 0 in every row, so the MIC values 0.8, 0.4 and 0.6 are what sets the rows
			// apart.
			StaticFields.TableData.add(Gui.row(row(i + 1, pairs[i][0], pairs[i][1], mic[i], 0f)));
		}
		Gui.click("Load data from memory");
	}
	
	@Test
	public void loadsFromMemory() throws Exception {
		loadMemory();
		JTable table = Gui.waitFor(() -> Gui.find(JTable.class, null));
		assertEquals(3, table.getRowCount());
		assertEquals("g3", table.getValueAt(2, 2));
		List<JComboBox> combos = Gui.findAll(JComboBox.class, null);
		// Ten items: the Float columns of TableTypes in table order, MIC first.
		assertEquals(10, combos.get(2).getItemCount());
		assertEquals("MIC", combos.get(2).getItemAt(0));
		// Six items: the String columns of TableTypes, ID Reference 1 first.
		assertEquals(6, combos.get(3).getItemCount());
		assertEquals("ID Reference 1", combos.get(3).getItemAt(0));
	}
	
	@Test
	public void selectsRowsAboveThresholdWithReference() throws Exception {
		loadMemory();
		Gui.waitFor(() -> Gui.find(JTable.class, null));
		// With ID Reference 2 as reference and "g3" in field 1, only rows whose second gene is g3
		// qualify, which leaves g1-g3 at 0.4 and g2-g3 at 0.6.
		select(4, "ID Reference 2");
		set(1, "g3");
		// Threshold 0.5 keeps g2-g3 alone; 0.3 adds g1-g3, giving two rows.
		view("0.5", "1");
		view("0.3", "2");
		
		// the widths span the written edges, not the table's top rows
		Map<String, String> expected = new HashMap<String, String>();
		// 0.4 is the lowest written weight and gets width 1, 0.6 the highest and gets width 5; the
		// excluded g1-g2 row at 0.8 does not stretch the range.
		expected.put("g1-g3", "0.4 1 #000000");
		expected.put("g2-g3", "0.6 5 #000000");
		assertEquals(expected, generate("selection.graphml"));
		
		// a selection without rows gives a graph without edges
		view("0.9", "0");
		// 0.9 is above every MIC, so no row passes and the file has no edges.
		assertEquals(0, generate("none.graphml").size());
	}
	
	/** Views the rows above this threshold and waits for their count. */
	private void view(String threshold, final String rows) throws Exception {
		set(0, threshold);
		Gui.click("View selection");
		// Text field 2 shows the number of selected rows.
		Gui.waitFor(() -> rows.equals(Gui.findAll(JTextField.class, null).get(2).getText()));
	}
	
	/** Generates the graph into this file without viewing it and returns its edges. */
	private Map<String, String> generate(String name) throws Exception {
		Gui.click("Generate graph");
		Gui.choose(new File(_folder.getRoot(), name));
		// Answering No skips viewing the graph, and the written file is parsed straight away.
		Gui.answer("No");
		return edges(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(_folder.getRoot(), name)));
	}
}
