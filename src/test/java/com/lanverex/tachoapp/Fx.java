package com.lanverex.tachoapp;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;

/**
 * Test helper: runs code on the JavaFX thread, waits for conditions and clears the working
 * directory's config/ and data/ folders that the program writes.
 */
public class Fx {

	public static void start() {
		try {
			// Platform.startup throws IllegalStateException when the toolkit already runs in this
			// JVM.
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
			// started by an earlier test of this JVM
		}
		// Without this, closing the last test window would shut the toolkit down for later tests
		// in the same JVM.
		Platform.setImplicitExit(false);
	}

	public static <T> T call(Callable<T> callable) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(callable.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		// Waits at most 30 seconds. An exception from the callable comes back wrapped in an
		// ExecutionException.
		return result.get(30, TimeUnit.SECONDS);
	}

	public static void run(Runnable runnable) throws Exception {
		call(() -> {
			runnable.run();
			return null;
		});
	}

	public static void waitFor(Callable<Boolean> condition, String what) throws Exception {
		// The deadline is 40 seconds, polled every 100 ms. The condition runs on the calling
		// thread, so wrap it in call() when it touches nodes.
		long end = System.currentTimeMillis() + 40_000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}

	public static void cleanWorkDir() throws Exception {
		FileUtils.deleteDirectory(new File(TachoApp.CFG_DIR));
		FileUtils.deleteDirectory(new File("data"));
	}

	public static void writeSettings(String language, int port) throws Exception {
		new File(TachoApp.CFG_DIR).mkdirs();
		FileUtils.writeStringToFile(new File(TachoApp.CFG_FILE_PATH), String.format(
				"[main]%nlanguage = %s%nautoStart = false%n[server]%nhost = localhost%nport = %d%n", language, port), "UTF-8");
	}

	/** Loads a view with its controller, as the program does, shows it and returns the controller. */
	public static <T> T show(String fxml) throws Exception {
		// The loader is created on the calling thread; only loading and showing run on the FX
		// thread.
		FXMLLoader loader = ServiceFactory.createFXMLLoader(fxml);
		return call(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(loader.<Parent>load(), 800, 500));
			stage.show();
			return loader.getController();
		});
	}

	public static void click(Node node) throws Exception {
		// A synthesized single primary click at 0,0 with no modifier keys, fired straight at the
		// node.
		run(() -> node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, true, false, false, null)));
	}

	/** The open dialog's text, after pressing its button of that type. */
	public static String answerDialog(ButtonType button) throws Exception {
		return call(() -> {
			for (Window window : Window.getWindows()) {
				// Takes the first window whose root is a DialogPane. The text is read after the
				// button fires.
				if (window.getScene().getRoot() instanceof DialogPane) {
					DialogPane pane = (DialogPane) window.getScene().getRoot();
					((javafx.scene.control.Button) pane.lookupButton(button)).fire();
					return pane.getContentText();
				}
			}
			throw new AssertionError("No dialog is open");
		});
	}

	/** Commits an edit of a row's cell as the table does when Enter is pressed. */
	@SuppressWarnings("unchecked")
	public static <E> void commitEdit(TableView<E> table, int column, E item, String text) throws Exception {
		run(() -> {
			TableColumn<E, String> col = (TableColumn<E, String>) table.getColumns().get(column);
			col.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(table,
					new TablePosition<>(table, table.getItems().indexOf(item), col), TableColumn.editCommitEvent(), text));
		});
	}
}
