/*
 * Drives the profiling window that ProfilingHelper.main opens by clicking its buttons through
 * Swing and checking the effects: stderr output for garbage collection, an error dialog for a
 * non-numeric interval, and point-of-interest checks after a valid interval. The helpers search
 * the component tree, click on the event thread, and poll for the message dialog and close it.
 */
package de.dfki.catwiesel.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The profiling window as ProfilingHelper.main shows it (needs a display: the README's test
 * command runs under xvfb-run).
 */
public class ProfilingHelperTest {

	/**
	 * Depth-first search of the component tree. It returns the first component of the given type
	 * whose button label equals text, or the first of that type when text is null, and null when
	 * none matches.
	 */
	private static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && (text == null || text.equals(((JButton) component).getText()))) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void click(ProfilingHelper window, String button) throws Exception {
		// invokeAndWait makes the click and its handler finish before the test checks the results.
		SwingUtilities.invokeAndWait(() -> find(window.getContentPane(), JButton.class, button).doClick());
	}

	private static String closeMessageDialog() throws Exception {
		// Polls up to 100 times at 50 ms intervals, about 5 seconds, for a visible dialog. It
		// returns the dialog's JOptionPane message, or null if none appears in time.
		for (int wait = 0; wait < 100; wait++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isVisible()) {
					String message = String.valueOf(find(window, JOptionPane.class, null).getMessage());
					SwingUtilities.invokeAndWait(window::dispose);
					return message;
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void buttonsOfTheWindowWork() throws Exception {
		ProfilingHelper.main(new String[0]);
		ProfilingHelper shown = null;
		// Takes the visible ProfilingHelper among all frames; if there are several, the last one
		// wins.
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof ProfilingHelper && frame.isVisible()) {
				shown = (ProfilingHelper) frame;
			}
		}
		assertNotNull(shown);
		final ProfilingHelper window = shown;

		PrintStream err = System.err;
		ByteArrayOutputStream events = new ByteArrayOutputStream();
		// Stderr is redirected only around the click, and the finally block restores it even if
		// the click throws.
		System.setErr(new PrintStream(events, true));
		try {
			click(window, "Start garbage collection");
		} finally {
			System.setErr(err);
		}
		assertTrue(events.toString(), events.toString().contains("Got event: Start garbage collection"));

		find(window.getContentPane(), JTextField.class, null).setText("ten");
		// invokeLater is used because the handler opens a modal dialog, which would block an
		// invokeAndWait call. The test thread closes the dialog instead.
		SwingUtilities.invokeLater(() -> find(window.getContentPane(), JButton.class, "Set profiling interval").doClick());
		assertTrue(closeMessageDialog().contains("Please specify valid interval. Given was 'ten'"));
		assertFalse(window.isPointOfInterestReached(1000));

		// The padded text is expected to be accepted as the interval 100.
		find(window.getContentPane(), JTextField.class, null).setText(" 100 ");
		click(window, "Set profiling interval");
		assertFalse(window.isPointOfInterestReached(99));
		assertTrue(window.isPointOfInterestReached(100));
		assertFalse(window.isPointOfInterestReached(199));
		assertTrue(window.isPointOfInterestReached(230));

		click(window, "Continue");
		// Continue hides the window, and dispose then releases it so it does not outlive the test.
		assertFalse(window.isVisible());
		window.dispose();
	}
}
