/*
 * A wizard page on which the user chooses how a license request is exchanged: sending it over the
 * internet, optionally with proxy settings, or saving it to a file, which is offered only outside
 * RAP. Radio selections call updateDialogState, which enables the file widgets only for the file
 * option and disables the proxy controls then. Each change also refreshes the buttons, so
 * isPageComplete is checked again. The proxy settings are built lazily. On Next with the internet
 * option selected, they are stored and a connection to the license server is tested in a progress
 * operation before navigation continues.
 */
package com.quaterio.license.auth.ui.wizards;

import com.quaterio.license.LicenseManager;
import com.quaterio.license.auth.ui.Messages;
import com.quaterio.network.proxy.ProxyAuthenticationRequiredException;
import com.quaterio.network.proxy.ProxyConfigurationChangedListener;
import com.quaterio.network.proxy.ProxyManager;
import com.quaterio.network.proxy.ProxyStorage;
import com.quaterio.network.proxy.ui.AuthenticationDialog;
import com.quaterio.network.proxy.ui.ProxyConfigurationComposite;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class LicenseExchangeWizardPage extends WizardPage implements IWizardPage, ProxyConfigurationChangedListener {

	private Text fileText;
	private Button fileButton;
	private Label fileLabel;
	/**
	 * This holds only the last file dialog result; getFileName reads the text field instead, so
	 * typed names count too.
	 */
	private String fileName;
	private Button sendByMailButton;
	private Button sendByInternetButton;
	private Composite internetOptionsComposite;
	private Button saveAsFileButton;
	private Button showInternetOptions;
	/**
	 * This stays null until the options button is pressed, and every use of it checks for null
	 * first.
	 */
	private ProxyConfigurationComposite proxySettingsComposite;
	/**
	 * The platform is checked once at class load. On RAP the file widgets are never created, so
	 * their fields stay null, and the code guards them with this flag or with null checks.
	 */
	private static boolean IS_RAP = "rap".equals(SWT.getPlatform());

	protected LicenseExchangeWizardPage() {
		super(Messages.get().LicenseExchangeWizardPage_Title);
		
		setTitle(Messages.get().LicenseExchangeWizardPage_Title);
		setMessage(Messages.get().LicenseExchangeWizardPage_RequestType);
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridData compositeGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		composite.setLayoutData(compositeGridData);
		// The three columns hold the options group, a separator column and the help text.
		GridLayout compositeGridLayout = new GridLayout(3, false);
		composite.setLayout(compositeGridLayout);
		
		Group radioGroup = new Group(composite, SWT.NONE);
		GridData radioGroupGridData = new GridData(GridData.FILL_BOTH);
		radioGroupGridData.widthHint = 400;
		radioGroup.setLayoutData(radioGroupGridData);
		GridLayout radioGroupLayout = new GridLayout(1, false);
		radioGroup.setLayout(radioGroupLayout);
		
		createInternetControls(radioGroup);
		
		// The file export is not offered on RAP
		if(!IS_RAP) {
			createFileControls(radioGroup);
		}
		
		Composite separatorComposite = new Composite(composite, SWT.NONE);
		separatorComposite.setLayout(new FillLayout(SWT.HORIZONTAL));
		separatorComposite.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1));
		new Label(separatorComposite, SWT.SEPARATOR);
		
		Composite helpComposite = new Composite(composite, SWT.NONE);
		GridData helpGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		helpGridData.widthHint = 200;
		helpComposite.setLayoutData(helpGridData);
		helpComposite.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		Text helpTextField = new Text(helpComposite, SWT.WRAP | SWT.MULTI | SWT.READ_ONLY);
		helpTextField.setText(Messages.get().LicenseExchangeWizardPage_Help);
	
		// No radio starts selected, so this disables the file widgets and leaves the page
		// incomplete until the user picks an option.
		updateDialogState();
		setControl(composite);
	}
	
	private void createFileControls(Group radioGroup) {
		saveAsFileButton = new Button(radioGroup, SWT.RADIO);
		saveAsFileButton.setText(Messages.get().LicenseExchangeWizardPage_SaveAsFile);
		saveAsFileButton.addSelectionListener(new SelectionAdapter() {
			// SWT sends selection events to both the newly selected and the deselected radio, so
			// the state is read fresh each time rather than taken from the event.
			public void widgetSelected(SelectionEvent e) {
				updateDialogState();
				getWizard().getContainer().updateButtons();
			}
		});
		// This key lets SWTBot UI tests find the widget by id.
		saveAsFileButton.setData("org.eclipse.swtbot.widget.key", "saveAsFileButton");
		
		Composite fileComposite = new Composite(radioGroup, SWT.NONE);
		fileComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout fileGridLayout = new GridLayout(3, false);
		fileGridLayout.marginLeft = 20;
		fileComposite.setLayout(fileGridLayout);
			
		fileLabel = new Label(fileComposite, SWT.NONE);
		fileLabel.setText(Messages.get().LicenseExchangeWizardPage_Filename);
		fileText = new Text(fileComposite, SWT.BORDER);
		fileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fileText.setData("org.eclipse.swtbot.widget.key", "fileText");
		fileText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Typing changes whether isSaveAsFileSelected holds, so Next is re-evaluated on
				// every keystroke.
				getWizard().getContainer().updateButtons();
			}
		});
		
		fileButton = new Button(fileComposite, SWT.PUSH);
		fileButton.setText(" ... ");
		fileButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
					FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
					// open returns null when the dialog is cancelled, and in that case the typed
					// text is kept.
					fileName = dialog.open();
					if (fileName != null)
						fileText.setText(fileName);
					getWizard().getContainer().updateButtons();
			}
		});
		
	}

	private void createInternetControls(Group radioGroup) {
		sendByInternetButton = new Button(radioGroup, SWT.RADIO);
		sendByInternetButton.setText(Messages.get().LicenseExchangeWizardPage_SendByInternet);
		sendByInternetButton.setData("org.eclipse.swtbot.widget.key", "sendByInternetButton");
		
		GridData internetGridData = new GridData(GridData.FILL_HORIZONTAL);
		
		internetOptionsComposite = new Composite(radioGroup, SWT.NONE);
		internetOptionsComposite.setLayoutData(internetGridData);
		GridLayout internetGridLayout = new GridLayout(2, false);
		internetGridLayout.marginLeft = 20;
		internetOptionsComposite.setLayout(internetGridLayout);
		
		// The proxy options are created lazily and replace this button
		showInternetOptions = new Button(internetOptionsComposite, SWT.PUSH);
		showInternetOptions.setText(Messages.get().LicenseExchangeWizardPage_ShowOptions);
		showInternetOptions.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The new group takes the button's place, and the button is disposed. That is why
				// updateDialogState checks isDisposed before touching it.
				Group group = createInternetOptions(internetOptionsComposite);
				group.moveAbove(showInternetOptions);
				showInternetOptions.dispose();
				// The parent is laid out again so that the larger group gets room.
				internetOptionsComposite.getParent().layout(true);
			}
		});
		
		
		sendByInternetButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateDialogState();
				getWizard().getContainer().updateButtons();
			}
		});
	}
	
	/**
	 * The parameter has the same name as the field and hides it; both refer to the same composite.
	 */
	private Group createInternetOptions(Composite internetOptionsComposite) {
		Group internetOptionsGroup = new Group(internetOptionsComposite, SWT.NONE);
		internetOptionsGroup.setText(Messages.get().LicenseExchangeWizardPage_InternetOptions);
		
		internetOptionsGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		internetOptionsGroup.setLayout(new GridLayout(1, false));
		
		// The composite is given the license server URL from the license manager properties and
		// then loads its configuration.
		proxySettingsComposite = new ProxyConfigurationComposite(internetOptionsGroup, SWT.NONE, LicenseManager.INSTANCE.getProperties().serverUrl);
		proxySettingsComposite.loadProxyConfiguration();
		GridDataFactory.fillDefaults().grab(true, true).applyTo(proxySettingsComposite);
		
		return internetOptionsGroup;
	}
	
	/**
	 * Example: with the file radio selected, the file label, text and button are enabled, and the
	 * options button or proxy composite is disabled. On RAP saveAsFile stays false, so only the
	 * proxy controls are touched, and they stay enabled.
	 */
	void updateDialogState() {
		boolean saveAsFile = false;
		
		if(!IS_RAP) {
			saveAsFile = saveAsFileButton.getSelection();
			fileLabel.setEnabled(saveAsFile);
			fileText.setEnabled(saveAsFile);
			fileButton.setEnabled(saveAsFile);
		}
		
		// The check is needed because setEnabled on a disposed SWT widget throws an exception.
		if(!showInternetOptions.isDisposed())
			showInternetOptions.setEnabled(!saveAsFile);
		if(proxySettingsComposite != null)
			proxySettingsComposite.setEnabled(!saveAsFile);
	}

	@Override
	public boolean isPageComplete() {
		// The page is complete when any one option holds. The file option counts only with a
		// non-empty name, so selecting it with an empty field keeps Next disabled.
		if ( !isSendByMailEnabled() && !isSendByInternetEnabled() && !isSaveAsFileSelected() )
			return false;
		else
			return true;
	}
	
	public boolean isSendByMailEnabled() {
		if (sendByMailButton != null && sendByMailButton.getSelection())
			return true;
		else return false;
	}
	
	public boolean isSendByInternetEnabled() {
		if (sendByInternetButton != null && sendByInternetButton.getSelection())
			return true;
		else return false;
	}

	public String getFileName() {
		if (fileText != null)
			return fileText.getText();
		else {
			// Without file widgets, as on RAP, an empty name is returned rather than null.
			return "";
		}
	}
	
	public boolean isSaveAsFileSelected() {
		if (saveAsFileButton != null && saveAsFileButton.getSelection()) {
			if (getFileName() == null || getFileName().isEmpty())
				return false;
			else
				return true;
		} else
			return false;
	}
	
	/**
	 * Asks the wizard for the next page without storing and testing the proxy configuration, which
	 * only Next does.
	 */
	@Override
	public boolean canFlipToNextPage() {
		return isPageComplete() && super.getNextPage() != null;
	}

	@Override
	public IWizardPage getNextPage() {
		// Any earlier error in the header is cleared before the proxy check runs.
		setErrorMessage(null);
		// The store and the test happen only if the internet option is chosen and the proxy
		// options were opened; otherwise navigation goes straight on.
		if (sendByInternetButton.getSelection() && proxySettingsComposite != null) {
			ProxyConfigurationChangedListener.ProxyConfiguration proxyConfiguration = proxySettingsComposite.getProxyConfiguration();
			ProxyStorage proxyStorage = new ProxyStorage();
			// The configuration is stored before the test and stays stored whatever the test
			// finds.
			proxyStorage.storeProxyConfiguration(proxyConfiguration);
			try {
				// This runs forked and not cancelable, and the monitor is passed on to
				// testConnection for progress.
				getContainer().run(true, false, new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor)
							throws InvocationTargetException, InterruptedException {
						URL url = LicenseManager.INSTANCE.getProperties().serverUrl;
						try {
							ProxyManager.INSTANCE.testConnection(url, monitor);
						} catch (ProxyAuthenticationRequiredException e) {
							// When the proxy asks for authentication, a dialog for the server URL
							// is opened; the test is not repeated here.
							AuthenticationDialog.open(Display.getDefault(), url);
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					}
				});
			} catch (InvocationTargetException e) {
				// Failures are only printed, and the method still returns the next page.
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return super.getNextPage();
	}

	@Override
	public void proxyConfigurationChanged(ProxyConfiguration proxyConfiguration) {
	}
}
