package pelnodex;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives the program as a user does: clicks on the event thread, answers file choosers and
 * option panes, and waits for what a click brings.
 */
public class Gui {
	/** Closes every window, clears the shared state and starts the program again. */
	public static PelnoDexMain restart() throws Exception {
		// On the event thread, since Swing state lives there. StaticFields outlives the windows,
		// so it is cleared between tests.
		return onEdt(() -> {
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
			StaticFields.DataMap.clear();
			StaticFields.DataList.clear();
			StaticFields.DataListUnique.clear();
			StaticFields.SetGenes.clear();
			StaticFields.TableData.clear();
			StaticFields.WindowDataOpen = false;
			StaticFields.WindowDBConfigOpen = false;
			return new PelnoDexMain();
		});
	}
	
	/** Runs on the event thread and returns the result. */
	public static <T> T onEdt(final Callable<T> call) throws Exception {
		final AtomicReference<T> result = new AtomicReference<T>();
		final AtomicReference<Exception> error = new AtomicReference<Exception>();
		// Exceptions are caught inside so they are rethrown as they are. invokeAndWait throws an
		// Error when called from the event thread, so onEdt must not be called from there.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception ex) {
				error.set(ex);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}
	
	/** Clicks without waiting, since the click may open a modal dialog. */
	public static void click(AbstractButton button) {
		// invokeLater keeps a modal dialog from blocking the test thread.
		SwingUtilities.invokeLater(button::doClick);
	}
	
	/** Clicks the button with this text in the showing windows. */
	public static void click(String text) throws Exception {
		click(waitFor(() -> find(AbstractButton.class, text)));
	}
	
	/** Waits up to 20 seconds for a value other than null or false. */
	public static <T> T waitFor(Callable<T> condition) throws Exception {
		// Polls on the event thread every 50 ms. fail throws, so the return after it is never
		// reached.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			T value = onEdt(condition);
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(50);
		}
		fail("Timed out waiting");
		return null;
	}
	
	/** All components of a type in the showing windows; a button also by its text. */
	public static <T extends Component> List<T> findAll(Class<T> type, String text) {
		List<T> found = new ArrayList<T>();
		for (Window window : Window.getWindows()) {
			if (window.isShowing()) {
				collect(window, type, text, found);
			}
		}
		return found;
	}
	
	public static <T extends Component> T find(Class<T> type, String text) {
		List<T> found = findAll(type, text);
		// The last one collected, which tends to be the newest.
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}
	
	private static <T extends Component> void collect(Component component, Class<T> type, String text, List<T> found) {
		// A text only matches buttons; with a text, other types never match.
		if (type.isInstance(component) && component.isShowing()
				&& (text == null || (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())))) {
			found.add(type.cast(component));
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				collect(child, type, text, found);
			}
		}
	}
	
	/** True when a showing label's text contains this text. */
	public static boolean showsLabel(String text) {
		return findAll(javax.swing.JLabel.class, null).stream().anyMatch(label -> label.getText() != null && label.getText().contains(text));
	}
	
	/** A results row of tab-separated cells, typed as StaticFields.TableTypes says. */
	public static ArrayList<Object> row(String line) {
		ArrayList<Object> row = new ArrayList<Object>();
		for (String cell : line.split("\t")) {
			// split drops trailing empty cells, so an empty time stamp gives 17 cells. More than
			// 18 cells throws.
			Class<?> type = StaticFields.TableTypes[row.size()];
			row.add(type == Integer.class ? (Object) Integer.valueOf(cell) : type == Float.class ? (Object) Float.valueOf(cell) : cell);
		}
		return row;
	}
	
	/** Answers the showing file chooser with these files. */
	public static void choose(final File... files) throws Exception {
		final JFileChooser chooser = waitFor(() -> find(JFileChooser.class, null));
		onEdt(() -> {
			if (chooser.isMultiSelectionEnabled()) {
				chooser.setSelectedFiles(files);
			} else {
				// Single selection takes only the first file.
				chooser.setSelectedFile(files[0]);
			}
			chooser.approveSelection();
			return null;
		});
	}
	
	/** Presses this button of the showing option pane and returns the pane's message. */
	public static String answer(final String button) throws Exception {
		final JOptionPane pane = waitFor(() -> find(JOptionPane.class, null));
		// The message is read before the click closes the pane.
		String message = String.valueOf(pane.getMessage());
		onEdt(() -> {
			collectButton(pane, button).doClick();
			return null;
		});
		return message;
	}
	
	private static AbstractButton collectButton(JOptionPane pane, String text) {
		List<AbstractButton> found = new ArrayList<AbstractButton>();
		collect(pane, AbstractButton.class, text, found);
		// Throws when the pane has no button with this text.
		return found.get(0);
	}
}
