/*
 * A bordered composite that shows the features of a GrantedLicenses object in a checkbox tree,
 * with Feature, Version and Authorization columns, and keeps a list of FeatureAuthorization
 * entries in step with the check marks. Checking a feature creates entries for it and for each
 * Feature that contains it. Unchecking removes the entries of the feature and its whole
 * sub-feature tree. The version and authorization cells read and write the matching entry, found
 * by comparing getFeature() by identity, and features without an entry show empty cells. Callers
 * read the result through getFeatureAuthorizations.
 */
package com.quaterio.license.auth.ui;

import com.in2soft.licensemanager.provider.LicenseManagerItemProviderAdapterFactory;
import com.in2soft.licensemanager.v002.AuthorizationLevel;
import com.in2soft.licensemanager.v002.Feature;
import com.in2soft.licensemanager.v002.FeatureAuthorization;
import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.in2soft.licensemanager.v002.LicenseManagerFactory;
import com.in2soft.licensemanager.v002.LicenseManagerPackage;

import java.util.Iterator;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.databinding.EMFProperties;
import org.eclipse.emf.edit.provider.ItemProvider;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryContentProvider;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryLabelProvider;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.views.properties.PropertyEditingSupport;
import org.osgi.framework.Version;

public class FeatureAuthorizationDialog extends Composite
{
	private CheckboxTreeViewer viewer;
	/**
	 * Shared state for the check handlers, label providers and editing supports;
	 * addFeatureAndAllAncestors never adds a second entry for a feature that already has one.
	 */
	private EList<FeatureAuthorization>	featureAuthorizations	= new BasicEList<FeatureAuthorization>();
	/**
	 * Source of the tree input and of the authorization levels offered; its first authorization
	 * level is the default for new entries.
	 */
	private GrantedLicenses grantedLicenses;

	/**
	 * grantedLicenses must be stored before createControl runs, because createControl reads it to
	 * set the tree input; zero margins let the tree fill the composite.
	 */
	public FeatureAuthorizationDialog(final Composite parent, final GrantedLicenses grantedLicenses)
	{
		super(parent, SWT.BORDER);
		this.grantedLicenses = grantedLicenses;
		
		final GridLayout gridlayout = new GridLayout(1, false);
		gridlayout.marginWidth = 0;
		gridlayout.marginHeight = 0;
		setLayout(gridlayout);
		
		createControl(this);
		
	}

	/**
	 * The three addColumnData calls must follow the column creation order, since TableLayout pairs
	 * them by position: with weights 60:20:40 and a 600 pixel tree, the columns get about 300, 100
	 * and 200 pixels, never narrower than 60, 20 and 40.
	 */
	protected void createControl(final Composite parent)
	{
		viewer = new CheckboxTreeViewer(parent, SWT.FULL_SELECTION);
		// Tags the tree so SWTBot UI tests can find it by the key featureAuthorizationTable.
		viewer.getTree().setData("org.eclipse.swtbot.widget.key", "featureAuthorizationTable"); //$NON-NLS-1$ //$NON-NLS-2$
		viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Children come from the EMF item providers of the license model, so the tree follows the
		// feature containment.
		viewer.setContentProvider(new AdapterFactoryContentProvider(new LicenseManagerItemProviderAdapterFactory()));

		final TableLayout tableViewerLayout = new TableLayout();
		viewer.getTree().setLayout(tableViewerLayout);
		viewer.getTree().setHeaderVisible(true);
		viewer.getTree().setLinesVisible(true);

		// Refreshing after each change redraws the gray or black names and the version and
		// authorization cells from the updated list.
		viewer.addCheckStateListener(new ICheckStateListener()
		{
			@Override
			public void checkStateChanged(CheckStateChangedEvent event)
			{
				if (event.getChecked())
				{
					addFeatureAndAllAncestors((Feature) event.getElement());
					viewer.refresh();
				}
				else
				{
					removeFeatureAndAllChildren((Feature) event.getElement());
					viewer.refresh();
				}
			}

		});

		addFeatureColumn();
		tableViewerLayout.addColumnData(new ColumnWeightData(60, 60, true));

		addVersionColumn();
		tableViewerLayout.addColumnData(new ColumnWeightData(20, 20, true));

		addAuthorizationLevelColumn();
		tableViewerLayout.addColumnData(new ColumnWeightData(40, 40, true));

		if ( grantedLicenses != null )
		{
			// Wrapping the feature list in an ItemProvider makes the features the top-level tree
			// items.
			viewer.setInput(new ItemProvider(grantedLicenses.getFeatures()));
		}

		// Restores check marks for entries that are already in the list when the control is built.
		if (featureAuthorizations != null && !featureAuthorizations.isEmpty())
		{
			for (FeatureAuthorization featureAuthorization : featureAuthorizations)
			{
				viewer.setChecked(featureAuthorization.getFeature(), true);
			}
		}
	}

	private void addFeatureColumn()
	{
		TreeViewerColumn featureColumn = new TreeViewerColumn(viewer, SWT.NULL);
		featureColumn.getColumn().setText("Feature");
		featureColumn.setLabelProvider(new ColumnLabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				if (element instanceof Feature)
				{
					return ((Feature) element).getName();
				}
				return "";
			}
			@Override
			public Color getForeground(Object element)
			{
				// Checked features are drawn black and unchecked ones gray.
				if ( viewer.getChecked(element) )
					return Display.getCurrent().getSystemColor( SWT.COLOR_BLACK );
				else
					return Display.getCurrent().getSystemColor( SWT.COLOR_GRAY );
			}

		});
	}

	private void addVersionColumn()
	{
		TreeViewerColumn versionColumn = new TreeViewerColumn(viewer, SWT.NULL);
		versionColumn.getColumn().setText("Version");
		versionColumn.setLabelProvider(new ColumnLabelProvider()
		{
			@Override
			public void update(ViewerCell cell)
			{
				// Uses the first entry for this feature: an empty version shows "unnamed", a null
				// version leaves the cell text as it was, and no entry gives an empty cell.
				String grantedVersion;
				for (FeatureAuthorization featureAuthorization : featureAuthorizations)
				{
					if (featureAuthorization.getFeature() == cell.getElement())
					{
						grantedVersion = featureAuthorization.getGrantedVersion();
						if (grantedVersion != null)
							if (!grantedVersion.isEmpty())
							{
								cell.setText(grantedVersion);
							}
							else
							{
								cell.setText("unnamed");
							}
						return;
					}
				}
				cell.setText("");
			}
		});
		// The combo items observe the feature's availableVersions list, so the editor follows
		// changes to that list while open.
		versionColumn.setEditingSupport(new PropertyEditingSupport(viewer, new AdapterFactoryContentProvider(new LicenseManagerItemProviderAdapterFactory()),
			"availableVersions")
		{
			@Override
			protected CellEditor getCellEditor(Object object)
			{
				if ( object instanceof Feature )
				{
					ComboBoxViewerCellEditor comboBoxViewerCellEditor = new ComboBoxViewerCellEditor(viewer.getTree(), SWT.READ_ONLY);
					comboBoxViewerCellEditor.setContentProvider(new ObservableListContentProvider());
					comboBoxViewerCellEditor.setLabelProvider(new AdapterFactoryLabelProvider(new LicenseManagerItemProviderAdapterFactory()));
					comboBoxViewerCellEditor.setInput(EMFProperties.list(LicenseManagerPackage.Literals.FEATURE__AVAILABLE_VERSIONS).observe(object));
					return comboBoxViewerCellEditor;
				}
				else
					return null;
			}

			@Override
			protected void setValue(Object object, Object value)
			{
				// A null value, such as no selection, writes nothing; otherwise every entry for
				// the feature gets the chosen string.
				if ( value != null )
				{
					for (FeatureAuthorization featureAuthorization : featureAuthorizations)
					{
						if (featureAuthorization.getFeature() == object)
						{
							featureAuthorization.setGrantedVersion((String) value);
						}
					}
				}
				viewer.refresh(true);
			}

		});
	}

	/**
	 * Compares only major numbers: 2.5.0 against a maximum of 2.0.0 gives true, 3.0.0 against
	 * 2.9.9 gives false, and a null on either side gives false.
	 */
	protected boolean isAllowedVersion(Version version, Version maxVersion)
	{
		if ( version != null && maxVersion != null )
			if ( version.getMajor() <= maxVersion.getMajor() )
			{
				return true;
			}
		return false;
	}

	private void addAuthorizationLevelColumn()
	{
		TreeViewerColumn authorizationLevelColumn = new TreeViewerColumn(viewer, SWT.NULL);
		authorizationLevelColumn.getColumn().setText("Authorization");
		authorizationLevelColumn.setLabelProvider(new ColumnLabelProvider()
		{
			@Override
			public void update(ViewerCell cell)
			{
				// Shows the level name of the first matching entry; a null level leaves the cell
				// text unchanged and no entry gives an empty cell.
				AuthorizationLevel authorizationLevel;
				
				for ( FeatureAuthorization featureAuthorization : featureAuthorizations )
				{
					if ( featureAuthorization.getFeature() == cell.getElement() )
					{
						authorizationLevel = featureAuthorization.getAuthorizationLevel();
						if ( authorizationLevel != null )
							cell.setText( authorizationLevel.getName() );
						return;
					}
				}
					cell.setText( "" );
			}
		});
		authorizationLevelColumn.setEditingSupport(new PropertyEditingSupport(viewer, new AdapterFactoryContentProvider(new LicenseManagerItemProviderAdapterFactory()),
				"authorizationLevel")
		{
			// Only features with an entry get an editor, which lists the authorization levels of
			// grantedLicenses and starts on the entry's current level.
			@Override
			protected CellEditor getCellEditor(Object object)
			{
				if ( object instanceof Feature )
				{
					for ( FeatureAuthorization featureAuthorization : featureAuthorizations )
					{
						if ( featureAuthorization.getFeature() == object )
						{
							
							ComboBoxViewerCellEditor comboBoxViewerCellEditor = new ComboBoxViewerCellEditor(viewer.getTree(), SWT.READ_ONLY);
							comboBoxViewerCellEditor.setContentProvider(new ObservableListContentProvider());
							comboBoxViewerCellEditor.setLabelProvider(new AdapterFactoryLabelProvider(new LicenseManagerItemProviderAdapterFactory()));
							comboBoxViewerCellEditor.setInput(EMFProperties.list(LicenseManagerPackage.Literals.GRANTED_LICENSES__AUTHORIZATION_LEVELS).observe(grantedLicenses));
							comboBoxViewerCellEditor.setValue( featureAuthorization.getAuthorizationLevel() );
							return comboBoxViewerCellEditor;
						}
					}
				}
				return null;
		}

		@Override
		protected Object getValue(Object object)
		{
			for (FeatureAuthorization featureAuthorization : featureAuthorizations)
			{
				if ((featureAuthorization.getFeature() == object) 
				&&  (featureAuthorization.getAuthorizationLevel() != null ))
				{
					return featureAuthorization.getAuthorizationLevel();
				}
			}
			// Returned when the feature has no entry or its level is null.
			return "undefined";
		}
		
		@Override
		protected void setValue(Object object, Object value)
		{
			if ( value != null )
			{
				for (FeatureAuthorization featureAuthorization : featureAuthorizations)
				{
					if (featureAuthorization.getFeature() == object)
					{
						featureAuthorization.setAuthorizationLevel( (AuthorizationLevel) value );
					}
				}
			}
			viewer.refresh(true);
		}
		
		@Override
		protected boolean canEdit(Object object)
		{
			// Unchecked features have no entry, so their authorization cell cannot be edited.
			for (FeatureAuthorization featureAuthorization : featureAuthorizations)
			{
				if (featureAuthorization.getFeature() == object)
				{
					return true;
				}
			}
			return false;
		}

		});
	}

	public void removeFeatureAuthorization(Feature feature)
	{
		// Removing through the iterator allows deleting while looping, and every entry for the
		// feature is removed, not only the first.
		Iterator<FeatureAuthorization> iterator = featureAuthorizations.iterator();
		FeatureAuthorization featureAuthorization;
		while (iterator.hasNext())
		{
			featureAuthorization = iterator.next();
			if (featureAuthorization.getFeature() == feature)
			{
				iterator.remove();
				viewer.setChecked(feature, false);
			}
		}
	}

	public void removeFeatureAndAllChildren(Feature feature)
	{
		removeFeatureAuthorization(feature);
		// Recurses down getSubFeature, so the whole subtree loses its entries and check marks;
		// features without an entry are passed over.
		for (Feature childFeature : feature.getSubFeature())
		{
			removeFeatureAndAllChildren(childFeature);
		}
	}

	public void addFeatureAndAllAncestors(Feature feature)
	{
		if (feature != null)
		{
			// Returning here also stops the climb: checking C under B under A while B already has
			// an entry adds C only and leaves A alone.
			for (FeatureAuthorization featureAuthorization : featureAuthorizations)
			{
				if (featureAuthorization.getFeature() == feature)
				{
					return;
				}
			}
			FeatureAuthorization newAuthorization = LicenseManagerFactory.eINSTANCE.createFeatureAuthorization();
			newAuthorization.setFeature(feature);
			// Requires at least one authorization level in grantedLicenses, since get(0) throws on
			// an empty list.
			newAuthorization.setAuthorizationLevel(grantedLicenses.getAuthorizationLevels().get(0));
			EList<String> availableVersions = newAuthorization.getFeature().getAvailableVersions();
			// A feature with no available versions keeps no granted version.
			if ( !availableVersions.isEmpty() )
			{
				newAuthorization.setGrantedVersion( availableVersions.get(0));
			}
			
			featureAuthorizations.add(newAuthorization);
			viewer.setChecked(feature, true);
			// Climbs only while the container is a Feature, so the walk ends at the top-level
			// feature.
			if (feature.eContainer() != null)
			{
				if (feature.eContainer() instanceof Feature)
				{
					addFeatureAndAllAncestors((Feature) feature.eContainer());
				}
			}
		}
	}

	/**
	 * Returns the live list, so changes made by the caller show up in the dialog on the next
	 * refresh.
	 */
	public EList<FeatureAuthorization> getFeatureAuthorizations()
	{
		return featureAuthorizations;
	}
}
