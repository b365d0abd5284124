package com.quaterio.license.auth.ui;

import com.quaterio.license.auth.DialogDriver;

import java.util.function.Consumer;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens a dialog and runs the steps on its shell; a failed step, or steps that leave the dialog
 * open, close it and fail the test instead of being swallowed by the dialog's event loop.
 */
final class DialogSteps {

	private DialogSteps() {
	}

	static int open(Window dialog, Consumer<Shell> steps) {
		Throwable[] failure = new Throwable[1];
		DialogDriver.whenOpen(shell -> shell.getData() == dialog, shell -> {
			try {
				steps.accept(shell);
				if (!shell.isDisposed())
					throw new AssertionError("The dialog stayed open");
			} catch (Throwable t) {
				failure[0] = t;
				if (!shell.isDisposed())
					shell.close();
			}
		});
		int result = dialog.open();
		if (failure[0] instanceof Error)
			throw (Error) failure[0];
		if (failure[0] != null)
			throw new AssertionError(failure[0]);
		return result;
	}
}
