package se.telsatia.breeze.hardware.runtime;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import lombok.Getter;

import se.telsatia.breeze.common.util.thread.BreezeThread;
import se.telsatia.map.common.error.Logg;

/**
 * Window that starts the runtime process and shows what it writes, for users who want to follow
 * the runtime log. Closing the window only hides it; the process keeps running.
 */
public class BreezeRuntimeProcessWindow extends JFrame {

	/**
	 * The window never ends this process, not even when it is closed.
	 */
	@Getter
	private final Process process;
	private final JTextArea textArea = new JTextArea();

	/**
	 * The process builder should merge the error stream into the output, since only the output is
	 * read.
	 */
	public BreezeRuntimeProcessWindow(String title, ProcessBuilder processBuilder) throws IOException {
		super(title);
		textArea.setEditable(false);
		textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		setSize(800, 500);

		// If start throws, the constructor fails before the window is shown.
		process = processBuilder.start();
		// Read on its own thread, since readLine blocks until the process writes or ends.
		new BreezeThread(BreezeRuntimeProcessWindow.class.getSimpleName(), this::readOutput).start();
		setVisible(true);
	}

	private void readOutput() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			// Ends when the process closes its output.
			while ((line = reader.readLine()) != null) {
				String text = line + "\n";
				// The text area is changed only on the event thread.
				SwingUtilities.invokeLater(() -> append(text));
			}
		} catch (IOException e) {
			// A closed stream ends reading and is logged at debug level only.
			Logg.debug("Breeze Runtime output closed: {}", e.getMessage());
		}
	}

	private void append(String text) {
		textArea.append(text);
		// Moves the caret to the end so the latest output stays in view.
		textArea.setCaretPosition(textArea.getDocument().getLength());
	}
}
