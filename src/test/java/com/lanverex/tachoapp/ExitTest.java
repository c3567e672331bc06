package com.lanverex.tachoapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * Closing the window ends the program (where there is no tray), with its closing log line.
 */
public class ExitTest {

	/** Launches the program as its main does and closes its window once it shows. */
	public static void main(String[] args) {
		// Tries every half second to hide all windows until the process ends. Before the toolkit
		// is up, runLater throws, and that is caught.
		Thread closer = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(500);
					// Hiding a window removes it from Window.getWindows(), so the list is copied
					// before it is walked.
					Platform.runLater(() -> List.copyOf(Window.getWindows()).forEach(Window::hide));
				} catch (Exception notYetStarted) {
					// the toolkit is not up yet
				}
			}
		});
		// A daemon thread, so this endless loop does not keep the JVM alive once the program
		// exits.
		closer.setDaemon(true);
		closer.start();
		Application.launch(TachoApp.class, args);
	}

	@Test
	public void closingTheWindowEndsTheProcess() throws Exception {
		Fx.cleanWorkDir();
		// Runs main in a separate JVM, so the test can see the real process exit, its exit code
		// and its output.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), ExitTest.class.getName()).redirectErrorStream(true).start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the process ended");
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(output.contains("UI ready.") && output.contains("Closing application version 1.0.19. bye bye."), output);
		assertEquals(0, process.exitValue());
	}
}
