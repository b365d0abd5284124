/*
 * Collects a license registration over three wizard pages and submits it when the next page is
 * requested while the summary page is current. The request is built from the user data page, an
 * encoded password, the detected hardware ID and the features of a page that is never displayed.
 * The exchange page decides whether the request goes to the remote license service or into an XML
 * file. Submission runs in a forked, cancelable progress runnable, and results are written to the
 * summary page through queued UI-thread updates. Finish only closes the dialog, because the work
 * is already done by then.
 */
package com.quaterio.license.auth.ui.wizards;

import com.in2soft.licensemanager.soap.exceptions.AbstractUserStateException;
import com.in2soft.licensemanager.v002.Feature;
import com.in2soft.licensemanager.v002.LicenseManagerFactory;
import com.in2soft.licensemanager.v002.Password;
import com.in2soft.licensemanager.v002.RegistrationRequest;
import com.quaterio.license.LicenseManager;
import com.quaterio.license.auth.ui.Messages;
import com.quaterio.license.hardwareid.HardwareIdService;
import com.quaterio.license.licenseservice.RemoteLicenseService;
import com.quaterio.license.storage.LicenseStorageService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.security.SignatureException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;

public class RequestLicenseWizard extends Wizard implements IWizard {
	
	/** Logger for this class */
	private static final Logger LOGGER = Logger.getLogger(RequestLicenseWizard.class.getName());

	private UserdataWizardPage userdataWizardPage;
	private LicenseExchangeWizardPage licenseExchangeWizardPage;
	/**
	 * Built in addPages but never added with addPage, so it is never displayed; its getFeatures
	 * result is still copied into each request.
	 */
	private FeatureWizardPage featureWizardPage;
	/**
	 * Last page of the wizard and the target of every status message posted by this class.
	 */
	private SummaryPage summaryWizardPage;
	
	/**
	 * Returning true makes the container provide the progress monitor that getContainer().run uses
	 * in getNextPage.
	 */
	@Override
	public boolean needsProgressMonitor() {
		return true;
	}

	/**
	 * The addPage order sets navigation: user data, then license exchange, then summary.
	 */
	public void addPages() {
		userdataWizardPage = new UserdataWizardPage();
		addPage(userdataWizardPage);
		
		// The feature page is created but not shown as a wizard page
		featureWizardPage = new FeatureWizardPage("Features"); //$NON-NLS-1$

		licenseExchangeWizardPage = new LicenseExchangeWizardPage();
		addPage(licenseExchangeWizardPage);
		
		summaryWizardPage = new SummaryPage();
		addPage(summaryWizardPage);

	}

	/**
	 * Finish is enabled only on the summary page, which is reached after the submission has
	 * already run.
	 */
	@Override
	public boolean canFinish() {
		if (getContainer().getCurrentPage() == summaryWizardPage) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean performCancel() {
		return true;
	}
	
	/**
	 * Any call made while the summary page is current performs the whole submission; for other
	 * pages it only delegates. The result always comes from Wizard's default, which returns null
	 * for the summary page because it was added last.
	 */
	public IWizardPage getNextPage(final IWizardPage page) {
		if (getContainer().getCurrentPage() == summaryWizardPage) {
			
			// Prepare RegistrationRequest
			final RegistrationRequest registrationRequest = LicenseManagerFactory.eINSTANCE.createRegistrationRequest();
			registrationRequest.setFirstname(userdataWizardPage.getFirstname());
			registrationRequest.setLastname(userdataWizardPage.getLastname());
			registrationRequest.setEmail(userdataWizardPage.getMail());
			registrationRequest.setCompany(userdataWizardPage.getCompany());
			registrationRequest.setAddress(userdataWizardPage.getAddress());
			registrationRequest.setPhone(userdataWizardPage.getPhone());
			registrationRequest.setFax(userdataWizardPage.getFax());
			registrationRequest.setLocale(userdataWizardPage.getLocale());
			registrationRequest.setContactpserson(userdataWizardPage.getContactPerson());
			// Stamps the request with the moment it was built, not the moment it is sent or saved.
			registrationRequest.setCreation(new Date());
			Password pw = LicenseManagerFactory.eINSTANCE.createPassword();
			pw.setPassword(userdataWizardPage.getPassword());
			byte[] seededPassword = pw.getPasswordEncoded(true);
			try {
				// The encoded password bytes are carried as a UTF-8 string. Every JVM supports
				// UTF-8, so this catch is not reached in practice.
				registrationRequest.setPassword(new String (seededPassword, "UTF-8")); //$NON-NLS-1$
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// Add hardware ID
			HardwareIdService hardwareIdService = LicenseManager.INSTANCE.getService(HardwareIdService.class);
			int hardwareId = hardwareIdService.getHardwareId();
			// -1 means detection failed. The request still goes ahead without a hardware ID, and
			// the summary page shows the warning.
			if (hardwareId == -1) {
				LOGGER.log(Level.WARNING, "Cannot detect hardware ID"); //$NON-NLS-1$
				final String message = Messages.get().RequestLicenseWizard_HwIdError;
				final String title = Messages.get().RequestLicenseWizard_HwIdError_Title;

				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						summaryWizardPage.setMessage(title);
						summaryWizardPage.setContentMessage(message);
					}
				});
			} else {
				registrationRequest.setHardwareid(String.valueOf(hardwareId));
			}

			if (featureWizardPage != null) {
				EList<Feature> features = featureWizardPage.getFeatures();
				registrationRequest.getFeatures().addAll(features);
			}
			
			// Both values are read here, before forking, so the background runnable uses only
			// these captured finals and does not call back into the page.
			final boolean sendByInternet = licenseExchangeWizardPage.isSendByInternetEnabled();
			final String fileName = licenseExchangeWizardPage.getFileName();
			
			try {
				// fork=true runs the submission off the UI thread, and cancelable=true lets the
				// user interrupt it. This call returns only after the runnable ends.
				getContainer().run(true, true, new IRunnableWithProgress() {
					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						
						if (sendByInternet) {
							monitor.setTaskName("Connecting to license server"); //$NON-NLS-1$
							
							String demoLicense = null;
							
							// First send the request
							try {
								RemoteLicenseService remoteLicenseService = LicenseManager.INSTANCE.getRemoteLicenseService();
								if (remoteLicenseService != null) {
									// A null return means no license came back, so the storing
									// step below is skipped.
									demoLicense = remoteLicenseService.sendRegistrationRequest(registrationRequest);
								} else {
									LOGGER.severe("No remote license service found"); //$NON-NLS-1$
								}
								
								final String title = Messages.get().SummaryPage_Registration_Finished;
								final String message = Messages.get().SummaryPage_Registration_SuccessfullySent;
								showMessageInUiThread(title, message);
							} catch (IOException e) {
								LOGGER.log(Level.WARNING, "Exception during connection setup", e); //$NON-NLS-1$
								
								final String message = Messages.get().RequestLicenseWizard_ConnectionError + e.getMessage();
								final String title = Messages.get().RequestLicenseWizard_ConnectionError_Title;
								showMessageInUiThread(title, message);
							} catch (AbstractUserStateException e) {
								LOGGER.log(Level.WARNING, "Exception during sending of registration request", e); //$NON-NLS-1$

								final String message = Messages.get().RequestLicenseWizard_UserAlreadyExists;
								final String title = Messages.get().RequestLicenseWizard_UserAlreadyExists_Title;
								showMessageInUiThread(title, message);
							}
								
							// Then save the returned license and register it
							if (demoLicense != null) {
								try {
									// The license is stored before it is registered. If
									// storeLicense throws, registerLicense is not called.
									LicenseStorageService storage = LicenseManager.INSTANCE.getService(LicenseStorageService.class);
									storage.storeLicense(demoLicense);
									LicenseManager.INSTANCE.getLocalLicenseService().registerLicense(demoLicense);
								} catch (SignatureException e) {
									LOGGER.log(Level.WARNING, "Exception while saving the demo license", e); //$NON-NLS-1$
									final String message = Messages.get().RequestLicenseWizard_SignatureError;
									final String title = Messages.get().RequestLicenseWizard_SignatureError_Title;
									showMessageInUiThread(title, message);
								} catch (StorageException e) {
									LOGGER.log(Level.WARNING, "Exception during sending of registration request", e); //$NON-NLS-1$
									final String message = Messages.get().RequestLicenseWizard_StorageError;
									final String title = Messages.get().RequestLicenseWizard_StorageError_Title;
									showMessageInUiThread(title, message);
								} catch (IOException e) {
									LOGGER.log(Level.WARNING, "Exception during sending of registration request", e); //$NON-NLS-1$
									final String message = Messages.get().RequestLicenseWizard_IOError;
									final String title = Messages.get().RequestLicenseWizard_IOError_Title;
									showMessageInUiThread(title, message);
								}
							}
							
						} else {
							monitor.setTaskName("Saving license request"); //$NON-NLS-1$
							
							// save request
							XMLResource resource = new XMLResourceImpl(URI.createFileURI(fileName));
							resource.setEncoding("UTF-8"); //$NON-NLS-1$
							resource.getContents().add(registrationRequest);
							try {
								// Passing null saves with the resource's default options.
								resource.save(null);
								
								final String title = Messages.get().SummaryPage_Registration_Finished;
								final String message = Messages.get().SummaryPage_Registration_SuccessfullySaved;
								showMessageInUiThread(title, message);
							} catch (IOException e) {
								LOGGER.log(Level.WARNING, "Exception during connection setup", e); //$NON-NLS-1$
								
								final String message = Messages.get().RequestLicenseWizard_FileSaveError;
								final String title = Messages.get().RequestLicenseWizard_FileSaveError_Title;
								showMessageInUiThread(title, message);
							}
						}
					}
				});
			} catch (InvocationTargetException e) {
				LOGGER.log(Level.WARNING, "Exception during license request", e); //$NON-NLS-1$
			} catch (InterruptedException e) {
				LOGGER.log(Level.WARNING, "Exception during license request", e); //$NON-NLS-1$
			}
		}
		return super.getNextPage(page);
	}

	/**
	 * Can be called from any thread, because the widget update is queued on the UI thread. The
	 * summary page's control must already exist, since setContentMessage writes to its label.
	 */
	protected void showMessageInUiThread(final String title, final String message) {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				summaryWizardPage.setMessage(title);
				summaryWizardPage.setContentMessage(message);
			}
		});
	}

	/**
	 * Returns true without further work, because the request was already sent or saved in
	 * getNextPage.
	 */
	@Override
	public boolean performFinish() {
		return true;
	}
	
}
