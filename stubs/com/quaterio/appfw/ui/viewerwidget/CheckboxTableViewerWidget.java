// Stand-in for the maker's application framework library (not served by any registry): the
// table viewer widget over a checkbox table viewer.
package com.quaterio.appfw.ui.viewerwidget;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * A tool bar above a table viewer with a check box in each row.
 */
public class CheckboxTableViewerWidget extends TableViewerWidget {

	public CheckboxTableViewerWidget(Composite parent, int style, String key) {
		super(parent, style, key);
	}

	@Override
	protected TableViewer createTableViewer(Composite parent, int style) {
		return CheckboxTableViewer.newCheckList(parent, style);
	}

	public CheckboxTableViewer getTableViewer() {
		return (CheckboxTableViewer) getViewer();
	}
}
