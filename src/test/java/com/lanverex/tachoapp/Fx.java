package com.lanverex.tachoapp;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

import org.apache.commons.io.FileUtils;

/**
 * Test helper: runs code on the JavaFX thread, waits for conditions and clears the working
 * directory's config/ and data/ folders that the program writes.
 */
public class Fx {

	public static void start() {
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
			// started by an earlier test of this JVM
		}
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
		return result.get(30, TimeUnit.SECONDS);
	}

	public static void run(Runnable runnable) throws Exception {
		call(() -> {
			runnable.run();
			return null;
		});
	}

	public static void waitFor(BooleanSupplier condition, String what) throws Exception {
		long end = System.currentTimeMillis() + 40_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			Thread.sleep(100);
			// let queued FX work run before checking again
			call(() -> null);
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
}
