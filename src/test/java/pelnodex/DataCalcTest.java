/*
 * Imports three small expression files through the Import tab and runs the pair calculation of the
 * Data calculation window, into a results file or into memory, checking the row layout, the cell
 * types, the closing of the progress dialog on very short runs, and the input messages. Each test
 * starts from a fresh program, and importAndOpen leaves the bin and permutation fields at 4 and 5
 * unless a test sets them again.
 */
package pelnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataCalcTest {
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();
	
	@Before
	public void start() throws Exception {
		Gui.restart();
	}
	
	/** Imports three files of this many genes (four at most) through the Import tab and opens Data calculation. */
	private void importAndOpen(int genes) throws Exception {
		List<File> files = new ArrayList<File>();
		for (int f = 0; f < 3; f++) {
			File file = _folder.newFile("sample" + f + ".txt");
			// File f gives g1 = f, g2 = 2f, g3 = 5 − f and "g4 /// g5" = f², so file 2 reads 2, 4,
			// 3, 4; subList(0, genes + 1) keeps the header and the first genes lines, so
			// importAndOpen(2) writes only g1 and g2.
			Files.write(file.toPath(), Arrays.asList("ID_REF\tVALUE", "g1\t" + f, "g2\t" + (2 * f), "g3\t" + (5 - f), "g4 /// g5\t" + (f * f)).subList(0, genes + 1));
			files.add(file);
		}
		Gui.click("Import data files");
		Gui.click("Open files");
		Gui.choose(files.toArray(new File[0]));
		// Refresh is pressed only after all three files are in DataList, and SetGenes must then
		// hold exactly the genes written.
		Gui.waitFor(() -> StaticFields.DataList.size() == 3);
		Gui.click("Refresh");
		Gui.waitFor(() -> StaticFields.SetGenes.size() == genes);
		Gui.click("Data calculation");
		setFields("4", "5");
	}
	
	private void setFields(String bins, String perms) throws Exception {
		final List<JTextField> fields = Gui.waitFor(() -> Gui.findAll(JTextField.class, null));
		Gui.onEdt(() -> {
			fields.get(0).setText(bins);
			fields.get(1).setText(perms);
			return null;
		});
	}
	
	/**
	 * True while a dialog titled "Working..." is showing; the tests wait for it to go before
	 * reading results.
	 */
	private boolean working() {
		return Gui.findAll(Dialog.class, null).stream().anyMatch(dialog -> "Working...".equals(dialog.getTitle()));
	}
	
	@Test
	public void calculatesIntoFile() throws Exception {
		importAndOpen(4);
		Gui.click("Start Calculation");
		Gui.choose(new File(_folder.getRoot(), "results"));
		final File results = new File(_folder.getRoot(), "results.txt");
		// 11 lines are four "#" gene lines, the header and one row per pair of the four genes,
		// 4·3/2 = 6.
		Gui.waitFor(() -> !working() && Files.readAllLines(results.toPath()).size() == 11);
		List<String> lines = Files.readAllLines(results.toPath());
		assertEquals(Arrays.asList("#1\tg1", "#2\tg2", "#3\tg3", "#4\tg4 /// g5"), lines.subList(0, 4));
		assertEquals(String.join("\t", StaticFields.TableColumns), lines.get(4));
		String[] pairs = {"g1\tg2", "g1\tg3", "g1\tg4 /// g5", "g2\tg3", "g2\tg4 /// g5", "g3\tg4 /// g5"};
		for (int i = 0; i < 6; i++) {
			String[] cells = lines.get(5 + i).split("\t");
			assertEquals(18, cells.length);
			assertEquals(String.valueOf(i + 1), cells[0]);
			assertEquals(pairs[i], cells[1] + "\t" + cells[2]);
			// Column 7 holds the permutation count, 5, and column 8 the five permuted MIC values
			// joined by ";".
			assertEquals("5", cells[7]);
			assertEquals(5, cells[8].split(";").length);
			// Columns 3 to 6 are MIC, Pearson, Entropy and Distance, and 11 to 16 the min and max
			// of the permuted scores; each must parse as a float, which "NaN" also does.
			for (int c : new int[]{3, 4, 5, 6, 11, 12, 13, 14, 15, 16}) {
				assertTrue(StaticFields.TryParseFloat(cells[c]));
			}
		}
	}
	
	@Test
	public void calculatesIntoMemory() throws Exception {
		importAndOpen(4);
		Gui.click("Start Calculation (save to memory)");
		assertEquals("Calculations will be saved to memory. Proceed?", Gui.answer("Yes"));
		Gui.waitFor(() -> !working() && StaticFields.TableData.size() == 6);
		for (ArrayList<Object> row : StaticFields.TableData) {
			assertEquals(18, row.size());
			for (int c = 0; c < 18; c++) {
				// The check is on the exact class, so an Integer in a Float column fails.
				assertEquals(StaticFields.TableTypes[c], row.get(c).getClass());
			}
		}
	}
	
	@Test
	public void closesItsDialogHoweverSoonTheWorkEnds() throws Exception {
		// two genes give one pair, which can end before the dialog shows; the runs are repeated to meet that
		importAndOpen(2);
		// One bin and one permutation keep each run as short as possible.
		setFields("1", "1");
		for (int i = 0; i < 30; i++) {
			Gui.click("Start Calculation (save to memory)");
			Gui.answer("Yes");
			// Waiting for exactly one row each time requires every run to leave TableData with its
			// single pair, not one more row per run.
			Gui.waitFor(() -> !working() && StaticFields.TableData.size() == 1);
		}
	}
	
	@Test
	public void checksItsInput() throws Exception {
		// Before any import the window must refuse to start.
		Gui.click("Data calculation");
		Gui.click("Start Calculation");
		assertEquals("Import two or more data files with at least two genes.", Gui.answer("OK"));
		importAndOpen(4);
		// "abc" is not an integer and 0 permutations is not positive, and each gets its own
		// message.
		setFields("abc", "5");
		Gui.click("Start Calculation");
		assertEquals("Text fields accept only integers.", Gui.answer("OK"));
		setFields("4", "0");
		Gui.click("Start Calculation (save to memory)");
		assertEquals("Input positive integers.", Gui.answer("OK"));
	}
}
