package com.quaterio.license.auth;

import static org.junit.Assert.fail;

import com.in2soft.licensemanager.v002.LicenseManagerFactory;
import com.in2soft.licensemanager.v002.LicenseManagerPackage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.osgi.framework.Bundle;

/**
 * Drives the dialogs in tests as a user would: steps run on a shell once it opens, widgets are
 * found by type, text or key, typed into and pressed. Each test class runs in its own JVM (see the
 * pom) and calls {@link #useTemporaryHome()} first, so no test touches the real home folder.
 */
public final class DialogDriver {

	/** The first failure on the UI thread while a dialog opened by {@link #open(Window)} ran. */
	private static Throwable failure;

	/**
	 * Set by useTemporaryHome. Before that it is null, and settingsFile resolves relative to the
	 * working directory.
	 */
	private static File home;

	private DialogDriver() {
	}

	/** Points the license manager's user folder and user.home at a new temporary folder. */
	public static File useTemporaryHome() throws IOException {
		home = Files.createTempDirectory("license-test").toFile();
		// Both properties are set, so code reading either one ends up in the temporary folder.
		System.setProperty("user.home", home.getPath());
		System.setProperty("licensemanager.home", new File(home, ".licensemanager").getPath());
		return home;
	}

	/** The user's settings file in the temporary home folder. */
	public static File settingsFile() {
		return new File(home, ".licensemanager/licensemanager.properties");
	}

	/** Writes the user's settings, which overlay the shipped ones. */
	public static void writeSettings(String settings) throws IOException {
		settingsFile().getParentFile().mkdirs();
		Files.write(settingsFile().toPath(), settings.getBytes());
	}

	/** The user's settings as saved. */
	public static Properties savedSettings() {
		Properties properties = new Properties();
		// A missing or unreadable file fails the test with an AssertionError.
		try (InputStream in = new FileInputStream(settingsFile())) {
			properties.load(in);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return properties;
	}

	/**
	 * Opens the dialog. A failure on the UI thread meanwhile disposes all shells, so that no
	 * dialog is left waiting, and is thrown once open() returned.
	 */
	public static int open(Window dialog) {
		// Each call replaces the handler. Only the first failure is kept, and disposing every
		// shell makes dialog.open() return.
		Window.setExceptionHandler(t -> {
			if (failure == null)
				failure = t;
			for (Shell shell : Display.getDefault().getShells())
				shell.dispose();
		});
		int result = dialog.open();
		// The failure is cleared before it is rethrown, so the next open starts clean.
		Throwable thrown = failure;
		failure = null;
		// An Error, such as the AssertionError from fail(), is rethrown as it is; other throwables
		// are wrapped.
		if (thrown instanceof Error)
			throw (Error) thrown;
		if (thrown != null)
			throw new AssertionError(thrown);
		return result;
	}

	/** Opens the dialog and runs the steps on its shell once it shows; they must close it. */
	public static int open(Window dialog, Consumer<Shell> steps) {
		// A JFace Window sets itself as its shell's data, so this identifies the dialog's own
		// shell.
		whenOpen(shell -> shell.getData() == dialog, shell -> {
			steps.accept(shell);
			// fail() here throws on the UI thread, which reaches the handler set by open(Window);
			// that handler disposes the shells and open rethrows the error.
			if (!shell.isDisposed())
				fail("The dialog stayed open");
		});
		return open(dialog);
	}

	/**
	 * Runs the step on the UI thread with the first shell that is not open now and that matches,
	 * as soon as it opens (for instance while the test is blocked in a dialog's open()).
	 */
	public static void whenOpen(Predicate<Shell> which, Consumer<Shell> step) {
		Display display = Display.getDefault();
		// Shells already open are never matched, so a dialog already showing is not taken for the
		// new one.
		List<Shell> before = Arrays.asList(display.getShells());
		long deadline = System.currentTimeMillis() + 30000;
		// Polls every 100 ms, but only while the event loop runs, for instance inside a modal
		// open().
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (!before.contains(shell) && shell.isVisible() && which.test(shell)) {
						step.accept(shell);
						// Returning without rescheduling means the step runs at most once.
						return;
					}
				}
				// After 30,000 ms the poll stops by throwing from fail().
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

	/**
	 * From now on notes the text of each message box that shows, and presses the next of the
	 * answers in it, else closes it.
	 */
	public static void answerBoxes(List<String> texts, Queue<String> answers) {
		whenEachOpen(shell -> shell.getData() instanceof MessageDialog, shell -> {
			// Label texts are joined with no separator.
			texts.add(String.join("", labels(shell)));
			String answer = answers.poll();
			if (answer != null)
				click(button(shell, answer));
			else
				shell.close();
		});
	}

	/** From now on runs the step on the UI thread with each shell that shows and matches. */
	public static void whenEachOpen(Predicate<Shell> which, Consumer<Shell> step) {
		Display display = Display.getDefault();
		// Polls every 50 ms and never stops for the rest of the JVM. A matching shell that stays
		// open gets the step again on every tick.
		display.timerExec(50, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && which.test(shell))
						step.accept(shell);
				}
				display.timerExec(50, this);
			}
		});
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

	/** The control of that type with that key. */
	public static <T extends Control> T keyed(Composite root, Class<T> type, String key) {
		for (T control : all(root, type)) {
			if (key.equals(control.getData("org.eclipse.swtbot.widget.key")))
				return control;
		}
		throw new AssertionError("No " + key);
	}

	/** The texts of the labels below the root that show one. */
	public static List<String> labels(Composite root) {
		return all(root, Label.class).stream().map(Label::getText).filter(text -> !text.isEmpty()).collect(Collectors.toList());
	}

	/** The fields below the root that a user can type into. */
	public static List<Text> fields(Composite root) {
		return all(root, Text.class).stream().filter(Text::getEditable).collect(Collectors.toList());
	}

	/** The button whose text, without mnemonics, or whose tool tip is the given one. */
	public static Button button(Composite root, String text) {
		for (Button button : all(root, Button.class)) {
			// "&" is stripped on both sides, so "&Login" matches "Login". The tool tip is compared
			// exactly as given.
			if (button.getText().replace("&", "").equals(text.replace("&", "")) || text.equals(button.getToolTipText()))
				return button;
		}
		throw new AssertionError("No button " + text);
	}

	/**
	 * Presses a button: a check box changes its selection first, a radio button is selected and
	 * the radio buttons beside it lose the selection.
	 */
	public static void click(Button button) {
		// The check box toggles before the listeners run, as a real click does.
		if ((button.getStyle() & SWT.CHECK) != 0)
			button.setSelection(!button.getSelection());
		for (Control sibling : button.getParent().getChildren()) {
			// Only radio buttons with the same parent are cleared.
			if ((button.getStyle() & SWT.RADIO) != 0 && sibling instanceof Button && (sibling.getStyle() & SWT.RADIO) != 0)
				((Button) sibling).setSelection(sibling == button);
		}
		// Only Selection listeners run, with an event that has no fields set.
		button.notifyListeners(SWT.Selection, null);
	}

	/** Types the text into a field, as the modify listeners see it. */
	public static void type(Text text, String value) {
		text.setText(value);
	}

	/** A license model object of that type, with the features set to the values that follow their names. */
	@SuppressWarnings("unchecked")
	public static <T> T create(String type, Object... values) {
		EObject object = LicenseManagerFactory.eINSTANCE.create((EClass) LicenseManagerPackage.eINSTANCE.getEClassifier(type));
		// Values come in name/value pairs: ("a", 1, "b", 2) sets a to 1 and b to 2. An odd count
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < values.length; i += 2)
			object.eSet(object.eClass().getEStructuralFeature((String) values[i]), values[i + 1]);
		return (T) object;
	}

	/** The bundle of this plug-in, which answers its name and nothing else. */
	public static Bundle pluginBundle() {
		// Any other method throws UnsupportedOperationException, so code that needs more of the
		// bundle than its name fails at once.
		return (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] { Bundle.class }, (proxy, method, args) -> {
			if (method.getName().equals("getSymbolicName"))
				return Activator.PLUGIN_ID;
			throw new UnsupportedOperationException(method.getName());
		});
	}
}
