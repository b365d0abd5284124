package com.quaterio.license.auth.ui;

import com.quaterio.license.auth.Activator;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * <p>
 *
 * Base page for license- and profile details.
 *
 *
 */
public abstract class AbstractDetailsPage extends Composite {
	/**
	 * Pages start with an empty title rather than null, so callers can use the value before
	 * setTitle is called.
	 */
	private String title = "";

	/**
	 * Custom SWT event type that setImage fires. Listeners have to register for this exact number
	 * to hear about image changes.
	 */
	public final static int IMAGE_CHANGED = 123456;

	protected static Image validImage;
	protected static Image invalidImage;
	protected static Image infoIcon;

	static {
		// Inside a running OSGi platform the icons are resolved through the bundle. Outside it,
		// for example in plain tests, they are loaded from the class path next to
		// ProfileDetailsPage.
		if (Platform.isRunning()) {
			// These images are static and shared by every page, and nothing here disposes them, so
			// a page must never dispose them itself.
			validImage = ImageDescriptor.createFromURL(
					FileLocator.find(Activator.getDefault().getBundle(), new Path("/icons/valid.png"), null)).createImage();
			invalidImage = ImageDescriptor.createFromURL(
					FileLocator.find(Activator.getDefault().getBundle(), new Path("/icons/invalid.png"), null)).createImage();
			infoIcon = ImageDescriptor.createFromURL(
					FileLocator.find(Activator.getDefault().getBundle(), new Path("/icons/info.png"), null)).createImage();
		}
		else {
			validImage = ImageDescriptor.createFromFile(ProfileDetailsPage.class, "/icons/valid.png").createImage();
			invalidImage = ImageDescriptor.createFromFile(ProfileDetailsPage.class, "/icons/invalid.png").createImage();
			infoIcon = ImageDescriptor.createFromFile(ProfileDetailsPage.class, "/icons/info.png").createImage();
		}
	}

	/**
	 * Create the composite.
	 *
	 * @param tabFolder
	 * @param style
	 */
	public AbstractDetailsPage(Composite tabFolder,  int style) {
		super(tabFolder, style);
	}

	private Image image;


	/**
	 * Do the actual work for creating the page. Fill in the details data.
	 */
	public void createPage() {
		// Three-column grid. Subclasses lay out their controls in createUi against these three
		// columns.
		setLayout(new GridLayout(3, false));
		// Order matters: controls must exist before validity is evaluated, and both must happen
		// before fillDetails writes data into them.
		createUi();
		evaluateValidity();
		fillDetails();
	}

	/**
	 * Check the validity of the license and the profile.
	 */
	abstract void evaluateValidity();

	/**
	 * In the implementation create the visual elements of the page.
	 */
	abstract void createUi();

	/**
	 * In the implementation fill in the details data.
	 */
	abstract void fillDetails();

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return  true if the page is displaying license details, otherwise false (e.g. for profile details)
	 */
	public abstract boolean isProductLicense();

	/**
	 * Returns the image of this page.
	 *
	 * @return  the image for this page
	 */
	public Image getImage() {
		return image;
	}

	/**
	 * Sets the image of this page.
	 *
	 * @param image  the image to set for this page
	 */
	public void setImage(Image image) {
		// The image is stored before the event is sent, so listeners that call getImage see the
		// new value.
		this.image = image;
		// A fresh, empty Event is sent every time, even when the same image is set again.
		notifyListeners(IMAGE_CHANGED, new Event());
	}
}
