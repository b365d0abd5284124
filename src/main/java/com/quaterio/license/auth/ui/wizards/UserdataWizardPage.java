/*
 * Collects the user's contact details for a license request as a JFace wizard page, with live
 * error decorations on the required fields. The constructor reads two display flags from the
 * license manager properties, and createControl then builds a three-column layout: the form, a
 * vertical separator, and a read-only help text. Previously entered values are restored from
 * Eclipse secure preferences when the form is built. They are written back whenever the wizard
 * asks this page for its next page. isPageComplete gates the Next/Finish buttons, every text
 * change triggers a button refresh through a shared listener, and the public getters expose the
 * entered values to the wizard.
 */
package com.quaterio.license.auth.ui.wizards;

import com.quaterio.license.LicenseManager;
import com.quaterio.license.LicenseManagerProperties;
import com.quaterio.license.auth.Activator;
import com.quaterio.license.auth.ui.Messages;
import com.quaterio.license.auth.utils.MailAddressValidator;
import com.quaterio.license.auth.utils.PasswordValidator;

import java.util.Locale;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class UserdataWizardPage extends WizardPage implements IWizardPage {
	private Text firstnameText;
	private Text lastnameText;
	private Text mailText;
	private Text companyText;
	private Text addressText;
	private Text phoneText;
	private Text faxText;
	private Text contactPersonText;
	/**
	 * Stays null when the locale row is hidden; getLocale only touches it when showLocaleField is
	 * true.
	 */
	private ComboViewer localeCombo;
	private Text passwordText;
	private Text helpTextField;

	/**
	 * Shared error icon from the JFace decoration registry, reused by every ControlDecoration on
	 * this page.
	 */
	private final Image errorImage = FieldDecorationRegistry.getDefault()
			.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();

	/**
	 * Both flags are overwritten in the constructor from the license manager properties, so the
	 * true defaults only matter until then.
	 */
	private boolean showPasswordField = true;
	private boolean showLocaleField = true;

	/**
	 * The password decoration, passwordText and passwordConfirmationText are created only when
	 * showPasswordField is true and otherwise stay null, which is why later code null-checks them.
	 */
	private ControlDecoration passwordDecoration;
	private Text passwordConfirmationText;

	protected UserdataWizardPage() {
		super(Messages.get().UserdataWizardPage_UserData);
		setTitle(Messages.get().UserdataWizardPage_UserData);
		setMessage(Messages.get().UserdataWizardPage_Message);

		// The flags must be set here, before createControl, because fillUserInfoComposite decides
		// from them which rows to build.
		final LicenseManagerProperties properties = LicenseManager.INSTANCE
				.getProperties();
		showPasswordField = properties.showPasswordField;
		showLocaleField = properties.showLanguageSelection;
	}

	public void createControl(Composite parent) {
		final Composite composite = new Composite(parent, SWT.NONE);
		GridData compositeGridData = new GridData(SWT.FILL, SWT.FILL, true,
				true, 1, 1);
		composite.setLayoutData(compositeGridData);
		// Three columns, not equal width: user form, separator, help text, in that order of
		// creation.
		composite.setLayout(new GridLayout(3, false));

		Composite userInfoComposite = new Composite(composite, SWT.NONE);
		GridData userInfoData = new GridData(SWT.FILL, SWT.FILL, true, true, 1,
				1);
		// Width hints of 400 and 200 set the preferred widths of the form and help columns; both
		// still grab extra space because of the FILL/true settings.
		userInfoData.widthHint = 400;
		userInfoComposite.setLayoutData(userInfoData);
		
		GridLayout userInfoGridLayout = new GridLayout(2, false);
		userInfoComposite.setLayout(userInfoGridLayout);
		fillUserInfoComposite(userInfoComposite);

		Composite separatorComposite = new Composite(composite, SWT.NONE);
		separatorComposite.setLayout(new FillLayout(SWT.HORIZONTAL));
		separatorComposite.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1));

		new Label(separatorComposite, SWT.SEPARATOR);

		Composite helpComposite = new Composite(composite, SWT.NONE);
		GridData helpGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1,
				1);
		helpGridData.widthHint = 200;
		helpComposite.setLayoutData(helpGridData);
		helpComposite.setLayout(new FillLayout(SWT.HORIZONTAL));


		helpTextField = new Text(helpComposite, SWT.READ_ONLY | SWT.MULTI | SWT.WRAP);
		helpTextField.setText(Messages.get().UserdataWizardPage_ContextHelp);
		

		setControl(composite);
	}

	private void fillUserInfoComposite(Composite userInfoComposite) {
		// Firstname, Lastname, Email, Password, PasswordConfirmation
		Label firstnameLabel = new Label(userInfoComposite, SWT.NONE);
		firstnameLabel.setText(Messages.get().UserdataWizardPage_Firstname);
		firstnameText = new Text(userInfoComposite, SWT.BORDER);
		firstnameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The key is the one SWTBot uses to find widgets in UI tests, so changing these strings
		// breaks lookups that rely on them.
		firstnameText.setData("org.eclipse.swtbot.widget.key",
				"firstNameText");
		final ControlDecoration firstnameDecoration = new ControlDecoration(
				firstnameText, SWT.LEFT | SWT.TOP);
		firstnameDecoration.setImage(errorImage);
		firstnameText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent evt) {
				if (validateFirstname(firstnameText.getText())) {
					firstnameDecoration.hide();
				} else {
					firstnameDecoration
							.setDescriptionText(Messages.get().UserdataWizardPage_FirstnameMissing);
					firstnameDecoration.show();
				}
			}

		});

		Label lastnameLabel = new Label(userInfoComposite, SWT.NONE);
		lastnameLabel.setText(Messages.get().UserdataWizardPage_Lastname);
		lastnameText = new Text(userInfoComposite, SWT.BORDER);
		lastnameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		lastnameText.setData("org.eclipse.swtbot.widget.key", "lastNameText");
		final ControlDecoration lastnameDecoration = new ControlDecoration(
				lastnameText, SWT.LEFT | SWT.TOP);
		lastnameDecoration.setImage(errorImage);
		lastnameText.addModifyListener(new ModifyListener() {
		
			public void modifyText(ModifyEvent evt) {
				if (validateLastname(lastnameText.getText())) {
					lastnameDecoration.hide();
				} else {
					lastnameDecoration
							.setDescriptionText(Messages.get().UserdataWizardPage_LastnameMissing);
					lastnameDecoration.show();
				}
			}
		
		});

		Label mailLabel = new Label(userInfoComposite, SWT.NONE);
		mailLabel.setText(Messages.get().UserdataWizardPage_email);
		mailText = new Text(userInfoComposite, SWT.BORDER);
		mailText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		mailText.setData("org.eclipse.swtbot.widget.key", "mailText");
		final ControlDecoration mailDecoration = new ControlDecoration(
				mailText, SWT.LEFT | SWT.TOP);
		mailDecoration.setImage(errorImage);
		mailText.addModifyListener(new ModifyListener() {
		
			public void modifyText(ModifyEvent evt) {
				if (validateEmail(mailText.getText())) {
					mailDecoration.hide();
				} else {
					mailDecoration
							.setDescriptionText(Messages.get().UserdataWizardPage_EmailMissing);
					mailDecoration.show();
				}
			}
		
		});

		// The rows are laid out as label/control pairs in the two-column grid, so skipping both
		// password rows keeps the pairs aligned.
		if (showPasswordField) {
			Label passwordLabel = new Label(userInfoComposite, SWT.NONE);
			passwordLabel.setText(Messages.get().UserdataWizardPage_Password);
			passwordText = new Text(userInfoComposite, SWT.BORDER
					| SWT.PASSWORD);
			passwordText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			passwordText.setData("org.eclipse.swtbot.widget.key", "passwordText");
			passwordDecoration = new ControlDecoration(passwordText,
					SWT.LEFT | SWT.TOP);
			passwordDecoration.setImage(errorImage);
			passwordText.addModifyListener(new ModifyListener() {
			
				public void modifyText(ModifyEvent evt) {
					if (validatePassword(passwordText.getText())) {
						passwordDecoration.hide();
					} else {
						passwordDecoration
								.setDescriptionText(Messages.get().UserdataWizardPage_PasswordMissing);
						passwordDecoration.show();
					}
				}
			
			});

			// PasswordConfirmation
			Label passwordConfirmationLabel = new Label(userInfoComposite,
					SWT.NONE);
			passwordConfirmationLabel
					.setText(Messages.get().UserdataWizardPage_PasswordConfirmation);
			passwordConfirmationText = new Text(userInfoComposite,
					SWT.BORDER | SWT.PASSWORD);
			passwordConfirmationText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			passwordConfirmationText.setData("org.eclipse.swtbot.widget.key", "passwordConfirmationText");
			final ControlDecoration passwordConfirmationDecoration = new ControlDecoration(
					passwordConfirmationText, SWT.LEFT | SWT.TOP);
			passwordConfirmationDecoration.setImage(errorImage);
			// The confirmation is re-checked only when the confirmation text changes; editing the
			// password afterwards does not refresh this decoration, though isPageComplete still
			// compares both texts.
			passwordConfirmationText.addModifyListener(new ModifyListener() {
			
				public void modifyText(ModifyEvent evt) {
					if (passwordConfirmationText.getText().equals(
							passwordText.getText())) {
						passwordConfirmationDecoration.hide();
					} else {
						passwordConfirmationDecoration
								.setDescriptionText(Messages.get().UserdataWizardPage_PasswordMismatch);
						passwordConfirmationDecoration.show();
					}
				}
			
			});
		}

		// Company
		{
			Label companyLabel = new Label(userInfoComposite, SWT.NONE);
			companyLabel.setText(Messages.get().UserdataWizardPage_Company);
			companyText = new Text(userInfoComposite, SWT.BORDER);
			companyText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			companyText.setData("org.eclipse.swtbot.widget.key", "companyText");
		}

		// Address
		{
			Label addressLabel = new Label(userInfoComposite, SWT.NONE);
			addressLabel.setText(Messages.get().UserdataWizardPage_Address);
			addressText = new Text(userInfoComposite, SWT.BORDER);
			addressText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			addressText.setData("org.eclipse.swtbot.widget.key", "addressText");
		}

		// Phone
		{
			Label phoneLabel = new Label(userInfoComposite, SWT.NONE);
			phoneLabel.setText(Messages.get().UserdataWizardPage_Phone);
			phoneText = new Text(userInfoComposite, SWT.BORDER);
			phoneText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			phoneText.setData("org.eclipse.swtbot.widget.key", "phoneText");
		}

		// Fax
		{
			Label faxLabel = new Label(userInfoComposite, SWT.NONE);
			faxLabel.setText(Messages.get().UserdataWizardPage_Fax);
			faxText = new Text(userInfoComposite, SWT.BORDER);
			faxText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			faxText.setData("org.eclipse.swtbot.widget.key", "faxText");
		}

		if (showLocaleField) {
			Label localeLabel = new Label(userInfoComposite, SWT.NONE);
			localeLabel.setText(Messages.get().UserdataWizardPage_Locale);

			// The combo lists every locale the JVM reports. Germany is preselected, and the
			// ViewerComparator then sorts entries by their label text, which is Locale.toString()
			// through the default LabelProvider.
			Locale[] availableLocales = Locale.getAvailableLocales();
			localeCombo = new ComboViewer(userInfoComposite, SWT.BORDER);
			localeCombo.getControl()
					.setLayoutData(
							new GridData(GridData.FILL_HORIZONTAL));
			localeCombo.setContentProvider(ArrayContentProvider.getInstance());
			localeCombo.setLabelProvider(new LabelProvider());
			localeCombo.setInput(availableLocales);
			localeCombo.setSelection(new StructuredSelection(Locale.GERMANY));
			localeCombo.setComparator(new ViewerComparator());

			localeCombo.getCombo().setData("org.eclipse.swtbot.widget.key", "localeCombo");
		}

		// ContactPerson
		{
			Label contactPersonLabel = new Label(userInfoComposite, SWT.NONE);
			contactPersonLabel
					.setText(Messages.get().UserdataWizardPage_ContactPerson);
			contactPersonText = new Text(userInfoComposite, SWT.BORDER);
			contactPersonText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			contactPersonText.setData("org.eclipse.swtbot.widget.key", "contactPersonText");

		}

		// Hinweis
		{
			Label noteLabel = new Label(userInfoComposite, SWT.NONE);
			noteLabel.setText(Messages.get().UserdataWizardPage_Help);
			GridData noteGridData = new GridData();
			// The note spans both columns of the form grid, so it takes a whole row instead of
			// sitting in the label column.
			noteGridData.horizontalSpan = 2;
			noteLabel.setLayoutData(noteGridData);
		}

		// Loading runs after all widgets exist, because it writes into the text fields directly,
		// and after the validation listeners are attached, so restored values update their
		// decorations.
		loadFields();

		// Explicit initial validation covers the case where loadFields returns early (platform not
		// running) and no modify event fires. For example, empty fields start with their error
		// decoration visible.
		if (validateFirstname(firstnameText.getText())) {
			firstnameDecoration.hide();
		} else {
			firstnameDecoration
					.setDescriptionText(Messages.get().UserdataWizardPage_FirstnameMissing);
			firstnameDecoration.show();
		}
		if (validateLastname(lastnameText.getText())) {
			lastnameDecoration.hide();
		} else {
			lastnameDecoration
					.setDescriptionText(Messages.get().UserdataWizardPage_LastnameMissing);
			lastnameDecoration.show();
		}
		if (validateEmail(mailText.getText())) {
			mailDecoration.hide();
		} else {
			mailDecoration
					.setDescriptionText(Messages.get().UserdataWizardPage_EmailMissing);
			mailDecoration.show();
		}
		// Both checks guard the hidden-password case, where neither the decoration nor the text
		// field was created.
		if (passwordDecoration != null) {
			if (passwordText != null) {
				if (validatePassword(passwordText.getText())) {
					passwordDecoration.hide();
				} else {
					passwordDecoration
							.setDescriptionText(Messages.get().UserdataWizardPage_PasswordMissing);
					passwordDecoration.show();
				}
			}
		}

		// The button-refresh listener is attached only after loading, so the setText calls in
		// loadFields do not call getWizard().getContainer().updateButtons().
		contactPersonText.addModifyListener(textModifyListener);
		faxText.addModifyListener(textModifyListener);
		phoneText.addModifyListener(textModifyListener);
		addressText.addModifyListener(textModifyListener);
		companyText.addModifyListener(textModifyListener);
		mailText.addModifyListener(textModifyListener);
		lastnameText.addModifyListener(textModifyListener);
		firstnameText.addModifyListener(textModifyListener);
		if (passwordText != null) {
			passwordText.addModifyListener(textModifyListener);
		}
		if (passwordConfirmationText != null) {
			passwordConfirmationText.addModifyListener(textModifyListener);
		}
	}

	/**
	 * Any non-empty string passes. An empty first name, as on a fresh form, is the only failure.
	 */
	private boolean validateFirstname(String text) {
		if (text.length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	private boolean validateLastname(String text) {
		if (text.length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The length check runs first, so PasswordValidator is only consulted for non-empty input.
	 */
	private boolean validatePassword(String text) {
		if (text.length() > 0 && PasswordValidator.isValidPassword(text)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Requires a non-empty address that MailAddressValidator also accepts; isPageComplete reuses
	 * this check for the Next/Finish state.
	 */
	private boolean validateEmail(String text) {
		if (text.length() > 0 && MailAddressValidator.isValidEmailAddress(text)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Restores only the eight plain text fields from a fixed secure-preferences node; password and
	 * locale are not stored there. Keys missing from the node yield the empty-string default.
	 */
	private void loadFields() {
		// Outside a running OSGi platform the secure preferences are unavailable, so the form
		// simply starts empty.
		if (!Platform.isRunning()) {
			return;
		}
		ISecurePreferences root = SecurePreferencesFactory.getDefault();
		ISecurePreferences node = root
				.node("/com/in2soft/login/licenseRequest");
		if (node != null) {
			try {
				firstnameText.setText(node.get("firstnameText", ""));
				lastnameText.setText(node.get("lastnameText", ""));
				mailText.setText(node.get("mailText", ""));
				companyText.setText(node.get("companyText", ""));
				addressText.setText(node.get("addressText", ""));
				phoneText.setText(node.get("phoneText", ""));
				faxText.setText(node.get("faxText", ""));
				contactPersonText.setText(node.get("contactPersonText", ""));
			} catch (StorageException e) {
				final String name = Activator.getDefault().getBundle().getSymbolicName();
				Activator.getDefault().getLog().log(new Status(IStatus.WARNING, name, "Could not load licence user input (just a Feature)."));
			}
		}
	}

	/**
	 * Writes the same eight keys that loadFields reads, with encryption off (the false argument).
	 * Any change to a key name must be made in both methods.
	 */
	private void saveFields() {
		if (!Platform.isRunning()) {
			return;
		}
		ISecurePreferences root = SecurePreferencesFactory.getDefault();
		ISecurePreferences node = root
				.node("/com/in2soft/login/licenseRequest");
		try {
			node.put("firstnameText", firstnameText.getText(), false);
			node.put("lastnameText", lastnameText.getText(), false);
			node.put("mailText", mailText.getText(), false);
			node.put("companyText", companyText.getText(), false);
			node.put("addressText", addressText.getText(), false);
			node.put("phoneText", phoneText.getText(), false);
			node.put("faxText", faxText.getText(), false);
			node.put("contactPersonText", contactPersonText.getText(), false);
		} catch (StorageException e) {
			final String name = Activator.getDefault().getBundle().getSymbolicName();
			Activator.getDefault().getLog().log(new Status(IStatus.WARNING, name, "Could not store licence user input (just a Feature)."));
		}
	}

	/**
	 * JFace's WizardPage.canFlipToNextPage also calls getNextPage, so saving happens on every
	 * button update as well as on actual navigation.
	 */
	@Override
	public IWizardPage getNextPage() {
		saveFields();
		return super.getNextPage();
	}

	@Override
	public boolean isPageComplete() {
		if (firstnameText.getText().isEmpty()
				|| lastnameText.getText().isEmpty()
				|| mailText.getText().isEmpty()
				|| !validateEmail(mailText.getText())
				|| (passwordText != null && passwordText.getText().isEmpty())
				|| (passwordConfirmationText != null && passwordConfirmationText
						.getText().isEmpty())
				|| (passwordText != null && !passwordText.getText().equals(
						passwordConfirmationText.getText())))
			return false;
		else
			return true;
	}

	/**
	 * Shared by all text fields. It makes the wizard container re-query isPageComplete and the
	 * next page so the buttons follow every edit.
	 */
	private final ModifyListener textModifyListener = new ModifyListener() {

		public void modifyText(ModifyEvent e) {
			getWizard().getContainer().updateButtons();
		}
	};

	/**
	 * The getters read the widgets directly, so they must be called while the page's controls
	 * exist, that is after createControl and before disposal.
	 */
	public String getFirstname() {
		return firstnameText.getText();
	}

	public String getLastname() {
		return lastnameText.getText();
	}

	public String getMail() {
		return mailText.getText();
	}

	public String getCompany() {
		return companyText.getText();
	}

	public String getAddress() {
		return addressText.getText();
	}

	public String getPhone() {
		return phoneText.getText();
	}

	public String getFax() {
		return faxText.getText();
	}

	/**
	 * Returns Locale.toString() of the selected entry, for example "de_DE" for the preselected
	 * Locale.GERMANY. When the locale row is hidden or nothing usable is selected, it falls back
	 * to the JVM default locale's string.
	 */
	public String getLocale() {
		if (showLocaleField) {
			final ISelection selection = localeCombo.getSelection();
			if (selection != null && selection instanceof IStructuredSelection) {
				Object firstElement = ((IStructuredSelection) selection)
						.getFirstElement();
				if (firstElement != null && firstElement instanceof Locale) {
					return ((Locale) firstElement).toString();
				}
			}
		}
		return Locale.getDefault().toString();
	}

	public String getContactPerson() {
		return contactPersonText.getText();
	}

	/**
	 * Returns null rather than an empty string when the password fields are not shown.
	 */
	public String getPassword() {
		return passwordText != null ? passwordText.getText() : null;
	}

}
