/*
 * A two-page wizard in which the user picks profile definitions on the first page; moving forward
 * occupies floating licenses for them and reports the outcome on the request page. The occupation
 * runs in a forked progress operation through the license manager's floating license service.
 * Because that runs off the UI thread, every outcome is posted back with asyncExec and shown
 * through requestLicensePage.setContentMessage. That call completes the last page, which is what
 * canFinish checks, and performFinish adds nothing after it.
 */
package com.quaterio.license.auth.ui.wizards;

import com.in2soft.licensemanager.soap.exceptions.AbstractUserStateException;
import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.in2soft.licensemanager.v002.ProfileDefinition;
import com.quaterio.license.LicenseManagerImpl;
import com.quaterio.license.auth.ui.Messages;
import com.quaterio.license.floatinglicense.FloatingLicenseService;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

public class FloatingLicenseWizard extends Wizard implements IWizard {

	protected FloatingLicenseAvailableLicensesPage availableLicensesPage;
	protected FloatingLicenseRequestPage requestLicensePage;
	
	public FloatingLicenseWizard() {
		super();
		setWindowTitle(Messages.get().FloatingLicenseWizard_Title);
		// This is needed because getNextPage runs the occupation through getContainer().run, which
		// reports progress in the dialog's monitor area.
		setNeedsProgressMonitor(true);
		
		availableLicensesPage = new FloatingLicenseAvailableLicensesPage();
		requestLicensePage = new FloatingLicenseRequestPage();
		
	}
	
	@Override
	public void addPages() {
		addPage(availableLicensesPage);
		addPage(requestLicensePage);
	}

	@Override
	public boolean canFinish() {
		// Given the order in addPages this is requestLicensePage, so Finish stays off until a
		// result message has been set there.
		IWizardPage lastPage = getPages()[getPageCount() -1];
		return lastPage.isPageComplete();
	}

	@Override
	public boolean performFinish() {
		// The licenses are occupied on Next, so finishing only closes the dialog.
		return true;
	}
	
	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		// The test uses the container's current page rather than the argument, so the occupation
		// runs whenever this is called while the selection page is displayed.
		if (getContainer().getCurrentPage() == availableLicensesPage) {
			// The selection is read here on the UI thread, before forking, because the worker
			// thread must not touch widgets.
			final List<ProfileDefinition> selectedProfileDefinitions = availableLicensesPage.getSelectedProfileDefinitions();
			try {
				// The operation is forked and not cancelable.
				getContainer().run(true, false, new IRunnableWithProgress() {
					
					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						monitor.beginTask(Messages.get().FloatingLicenseWizard_LicenseOccupation, 2);
						monitor.worked(1);
						FloatingLicenseService floatingService = LicenseManagerImpl.INSTANCE.getFloatingLicenseService();
						try {
							// A null result counts as a failed installation. In both cases the
							// page becomes complete, so Finish is enabled even after a failure.
							final GrantedLicenses grantedLicenses = floatingService.occupyFloatingLicense(selectedProfileDefinitions, null);
							getShell().getDisplay().asyncExec(new Runnable() {
								
								@Override
								public void run() {
									if (grantedLicenses != null)
										requestLicensePage.setContentMessage(Messages.get().FloatingLicenseWizard_LicensesInstalled);
									else
										requestLicensePage.setContentMessage(Messages.get().FloatingLicenseWizard_LicensesInstallationFailed);
								}
							});
						} catch (IOException e) {
							// Connection failures are only printed and then shown as the
							// connection error text. Navigation still continues.
							e.printStackTrace();
							getShell().getDisplay().asyncExec(new Runnable() {
								
								@Override
								public void run() {
									requestLicensePage.setContentMessage(Messages.get().FloatingLicenseWizard_ConnectionError);
								}
							});
						} catch (AbstractUserStateException e) {
							// User state errors from the service get their own message but
							// otherwise take the same path as connection errors.
							e.printStackTrace();
							getShell().getDisplay().asyncExec(new Runnable() {
								
								@Override
								public void run() {
									requestLicensePage.setContentMessage(Messages.get().FloatingLicenseWizard_UserError);
								}
							});
						}
					}
				});
			} catch (InvocationTargetException e) {
				// A failure of the runnable itself counts as a failed installation; navigation
				// continues to the request page, which shows it.
				e.printStackTrace();
				requestLicensePage.setContentMessage(Messages.get().FloatingLicenseWizard_LicensesInstallationFailed);
			} catch (InterruptedException e) {
				// An interruption sets no message here, so the request page keeps whatever state
				// it had.
				e.printStackTrace();
			}
		}
		// Navigation continues in every case, to the page after the given one in addPages order.
		return super.getNextPage(page);
	}
}
