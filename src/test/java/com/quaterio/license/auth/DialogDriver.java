package com.quaterio.license.auth;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Drives the dialogs in tests as a user would: steps run on a shell once it opens, widgets are
 * found by type or text, typed into and pressed. Each test class runs in its own JVM (see the pom)
 * and calls {@link #useTemporaryHome()} first, so no test touches the real home folder.
 */
public final class DialogDriver {

	private DialogDriver() {
	}

	/** Points the license manager's user folder and user.home at a new temporary folder. */
	public static File useTemporaryHome() throws IOException {
		File home = Files.createTempDirectory("license-test").toFile();
		System.setProperty("user.home", home.getPath());
		System.setProperty("licensemanager.home", new File(home, ".licensemanager").getPath());
		return home;
	}

	/**
	 * Runs the step on the UI thread with the first shell that is not open now and that matches,
	 * as soon as it opens (for instance while the test is blocked in a dialog's open()).
	 */
	public static void whenOpen(Predicate<Shell> which, Consumer<Shell> step) {
		Display display = Display.getDefault();
		List<Shell> before = Arrays.asList(display.getShells());
		long deadline = System.currentTimeMillis() + 30000;
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (!before.contains(shell) && shell.isVisible() && which.test(shell)) {
						step.accept(shell);
						return;
					}
				}
				if (System.currentTimeMillis() > deadline)
					fail("No such shell opened");
				display.timerExec(100, this);
			}
		});
	}

	/** Runs the step on the next shell that opens. */
	public static void whenOpen(Consumer<Shell> step) {
		whenOpen(shell -> true, step);
	}

	/** The dialog of a JFace shell. */
	@SuppressWarnings("unchecked")
	public static <T> T dialog(Shell shell) {
		return (T) shell.getData();
	}

	/** The error message of a title-area dialog, else its message. */
	public static String message(Shell shell) {
		TitleAreaDialog dialog = dialog(shell);
		return dialog.getErrorMessage() != null ? dialog.getErrorMessage() : dialog.getMessage();
	}

	/** All controls of that type below the root, in tree order. */
	public static <T extends Control> List<T> all(Composite root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control child : root.getChildren()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Composite)
				found.addAll(all((Composite) child, type));
		}
		return found;
	}

	/** The button whose text, without mnemonics, is the given one. */
	public static Button button(Composite root, String text) {
		for (Button button : all(root, Button.class)) {
			if (button.getText().replace("&", "").equals(text.replace("&", "")))
				return button;
		}
		throw new AssertionError("No button " + text);
	}

	/** Presses a button; a check box or radio button changes its selection first. */
	public static void click(Button button) {
		if ((button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0)
			button.setSelection(!button.getSelection());
		button.notifyListeners(SWT.Selection, null);
	}

	/** Types the text into a field, as the modify listeners see it. */
	public static void type(Text text, String value) {
		text.setText(value);
	}
}
