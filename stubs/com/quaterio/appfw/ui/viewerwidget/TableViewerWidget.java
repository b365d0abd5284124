// Stand-in for the maker's application framework library (not served by any registry): a
// composite with a tool bar above a table viewer whose columns are sized by weight.
package com.quaterio.appfw.ui.viewerwidget;

import org.eclipse.emf.databinding.FeaturePath;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;

/**
 * A tool bar above a table viewer.
 */
public class TableViewerWidget extends Composite {

	private static final int DEFAULT_WEIGHT = 50;
	private static final int DEFAULT_MINIMUM_WIDTH = 50;

	private final ToolBarManager toolBarManager;
	private final TableViewer viewer;
	private final TableColumnLayout columnLayout = new TableColumnLayout();

	/**
	 * @param style
	 *            the style of the table
	 * @param key
	 *            the key by which UI tests find the table
	 */
	public TableViewerWidget(Composite parent, int style, String key) {
		super(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		// fills its cell when the parent lays out in a grid
		if (parent.getLayout() instanceof GridLayout)
			GridDataFactory.fillDefaults().grab(true, true).applyTo(this);

		toolBarManager = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(toolBarManager.createControl(this));

		Composite tableComposite = new Composite(this, SWT.NONE);
		tableComposite.setLayout(columnLayout);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(tableComposite);
		viewer = createTableViewer(tableComposite, style | SWT.BORDER | SWT.FULL_SELECTION);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		viewer.getTable().setData("org.eclipse.swtbot.widget.key", key);
	}

	/**
	 * Creates the viewer of this widget.
	 */
	protected TableViewer createTableViewer(Composite parent, int style) {
		return new TableViewer(parent, style);
	}

	/**
	 * Adds a column sized by weight; its labels are set with
	 * {@link #setCustomLabelProvider(ViewerColumn, CellLabelProvider)}.
	 */
	public TableViewerColumn createViewerColumn(String title, Image image, boolean resizable, int weight, int minimumWidth) {
		TableViewerColumn viewerColumn = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn column = viewerColumn.getColumn();
		column.setText(title);
		column.setImage(image);
		column.setResizable(resizable);
		columnLayout.setColumnData(column, new ColumnWeightData(weight, minimumWidth, resizable));
		return viewerColumn;
	}

	/**
	 * Adds a column labelled by the value of the feature of each row.
	 */
	public void createViewerColumn(String title, boolean resizable, EStructuralFeature feature) {
		createViewerColumn(title, resizable, FeaturePath.fromList(feature));
	}

	/**
	 * Adds a column labelled by the value found along the feature path from each row.
	 */
	public void createViewerColumn(String title, boolean resizable, final FeaturePath featurePath) {
		TableViewerColumn viewerColumn = createViewerColumn(title, null, resizable, DEFAULT_WEIGHT, DEFAULT_MINIMUM_WIDTH);
		viewerColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				Object value = element;
				for (EStructuralFeature feature : featurePath.getFeaturePath())
					value = value instanceof EObject ? ((EObject) value).eGet(feature) : null;
				return value == null ? "" : value.toString();
			}
		});
	}

	public void setCustomLabelProvider(ViewerColumn column, CellLabelProvider labelProvider) {
		column.setLabelProvider(labelProvider);
	}

	public void setContentProvider(IStructuredContentProvider contentProvider) {
		viewer.setContentProvider(contentProvider);
	}

	public void setInput(Object input) {
		viewer.setInput(input);
	}

	public TableViewer getViewer() {
		return viewer;
	}

	public ToolBarManager getToolBarManager() {
		return toolBarManager;
	}
}
