/*
 * Drives the session key dialog and the feature authorization tree with SWT events on the default
 * display, checking what a user would see. The key test opens the dialog through DialogDriver,
 * reads the key fields, enters a bad key, expects the error and then cancels. Each tree test calls
 * openTree first to build a small license model. It then uses row to expand and find an item,
 * check to send a check-box selection, clickCell to press into a column and shown to read every
 * expanded row. close disposes the shell after each test.
 */
package com.quaterio.license.auth.ui;

import static com.quaterio.license.auth.DialogDriver.all;
import static com.quaterio.license.auth.DialogDriver.button;
import static com.quaterio.license.auth.DialogDriver.click;
import static com.quaterio.license.auth.DialogDriver.create;
import static com.quaterio.license.auth.DialogDriver.keyed;
import static com.quaterio.license.auth.DialogDriver.message;
import static com.quaterio.license.auth.DialogDriver.type;
import static org.junit.Assert.assertEquals;

import com.in2soft.licensemanager.v002.Feature;
import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.quaterio.license.auth.DialogDriver;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The session key dialog shows the application and hardware keys and refuses a typed key; its
 * feature tree authorizes a checked feature with its ancestors and drops an unchecked subtree.
 */
public class SessionKeyDialogTest {

	/**
	 * Set by openTree. JUnit makes a new instance for each test, so this is null unless openTree
	 * ran.
	 */
	private Shell shell;

	/**
	 * The dialog under test, queried after checks for the authorizations it holds.
	 */
	private FeatureAuthorizationDialog tree;

	@BeforeClass
	public static void home() throws Exception {
		DialogDriver.useTemporaryHome();
		// Display.getDefault creates the display on this thread once, and the later shells and
		// event loops all use it.
		Display.getDefault();
	}

	@Test
	public void showsTheKeysAndRefusesATypedSessionKey() {
		int result = DialogDriver.open(new SessionKeyDialog(), shell -> {
			// parseInt throws unless the application key is a whole number, so its form is checked
			// without fixing its value.
			Integer.parseInt(keyed(shell, Text.class, "applicationKeyText").getText());
			assertEquals("-1", keyed(shell, Text.class, "hardwareKey").getText());
			assertEquals(0, all(shell, Tree.class).get(0).getItemCount());
			// A four-letter key is refused on OK with the invalid key message and the dialog stays
			// open, so Cancel must close it and open returns Window.CANCEL.
			type(keyed(shell, Text.class, "sessionKeyText"), "AAAA");
			click(button(shell, Messages.get().OK));
			assertEquals(Messages.get().SessionKeyDialog_InvalidSessionKey, message(shell));
			click(button(shell, Messages.get().Cancel));
		});
		assertEquals(Window.CANCEL, result);
	}

	/** Shows the tree of Root > Child > Grandchild and Other, with the levels Basic and Expert. */
	private void openTree() {
		// Root lists two versions, Child and Other one each, Grandchild none; a checked row is
		// expected to show the first listed version, so Root shows 2.0.
		Feature child = feature("Child", "1.5");
		child.getSubFeature().add(feature("Grandchild"));
		Feature root = feature("Root", "2.0", "1.0");
		root.getSubFeature().add(child);
		// create builds model objects from a type name and name/value pairs; the two levels give
		// the choices of the level column, Basic being the one a new check shows.
		GrantedLicenses licenses = create("GrantedLicenses", "features", List.of(root, feature("Other", "3.0")), "authorizationLevels",
				List.of(create("AuthorizationLevel", "id", 1, "name", "Basic"), create("AuthorizationLevel", "id", 2, "name", "Expert")));
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		tree = new FeatureAuthorizationDialog(shell, licenses);
		shell.setSize(500, 300);
		shell.open();
		// Dispatches pending events until the queue is empty, so the tree is laid out and filled
		// before the test reads it.
		while (Display.getDefault().readAndDispatch()) {
		}
	}

	@After
	public void close() {
		if (shell != null)
			shell.dispose();
	}

	@Test
	public void checkingAddsTheAncestorsWithDefaultsAndUncheckingDropsTheSubtree() {
		openTree();
		// Checking Grandchild also checks Root and Child with their first version and Basic;
		// Grandchild, having no versions, shows an empty version.
		check(row("Root", "Child", "Grandchild"), true);
		assertEquals("Root 2.0 Basic|Child 1.5 Basic|Grandchild  Basic|Other  ", shown());
		assertEquals(3, tree.getFeatureAuthorizations().size());

		// Unchecking Child clears it and Grandchild but keeps Root, leaving one authorization.
		check(row("Root", "Child"), false);
		assertEquals("Root 2.0 Basic|Child  |Grandchild  |Other  ", shown());
		assertEquals(1, tree.getFeatureAuthorizations().size());
	}

	@Test
	public void checkingBelowACheckedFeatureAuthorizesItOnce() {
		openTree();
		check(row("Other"), true);
		check(row("Root"), true);
		// Child under the already checked Root adds one authorization, so Other, Root and Child
		// make three.
		check(row("Root", "Child"), true);
		assertEquals("Root 2.0 Basic|Child 1.5 Basic|Grandchild  |Other 3.0 Basic", shown());
		assertEquals(3, tree.getFeatureAuthorizations().size());
		// Unchecking Root clears its whole subtree while Other stays checked.
		check(row("Root"), false);
		assertEquals("Root  |Child  |Grandchild  |Other 3.0 Basic", shown());
	}

	@Test
	public void onlyACheckedFeatureTakesAnotherLevel() {
		openTree();
		// The workbench gives the default realm that the level choices are observed in.
		check(row("Root"), true);
		Tree control = all(shell, Tree.class).get(0);
		Realm.runWithDefault(DisplayRealm.getRealm(Display.getDefault()), () -> {
			// An unchecked row opens no combo editor in the level column.
			clickCell(row("Other"), 2);
			assertEquals(0, all(control, CCombo.class).size());
			clickCell(row("Root"), 2);
			CCombo combo = all(control, CCombo.class).get(0);
			// Index 1 is Expert; Selection then DefaultSelection apply it as a user choosing and
			// confirming would.
			combo.select(1);
			combo.notifyListeners(SWT.Selection, new Event());
			combo.notifyListeners(SWT.DefaultSelection, new Event());
		});
		assertEquals("Root 2.0 Expert|Child  |Grandchild  |Other  ", shown());
		// leaving the level editor for another cell without a choice keeps the level
		Realm.runWithDefault(DisplayRealm.getRealm(Display.getDefault()), () -> {
			clickCell(row("Root"), 2);
			clickCell(row("Other"), 2);
		});
		assertEquals("Root 2.0 Expert|Child  |Grandchild  |Other  ", shown());
	}

	private static Feature feature(String name, String... versions) {
		// For example, feature("Root", "2.0", "1.0") has the id id.Root and the versions [2.0,
		// 1.0].
		return create("Feature", "id", "id." + name, "name", name, "availableVersions", List.of(versions));
	}

	/** Expands the rows along the names and returns the last, as a user opening the tree does. */
	private TreeItem row(String... names) {
		Tree control = all(shell, Tree.class).get(0);
		TreeItem[] items = control.getItems();
		TreeItem found = null;
		for (String name : names) {
			// The last item whose first column matches is kept; an unknown first name leaves found
			// null.
			for (TreeItem item : items)
				if (item.getText(0).equals(name))
					found = item;
			Event expand = new Event();
			expand.item = found;
			// setExpanded sends no Expand event, so one is sent by hand first and any listener
			// that fills the children runs before they are searched.
			control.notifyListeners(SWT.Expand, expand);
			found.setExpanded(true);
			items = found.getItems();
		}
		return found;
	}

	/** Clicks into the row's cell of that column. */
	private static void clickCell(TreeItem item, int column) {
		item.getParent().setSelection(item);
		Event event = new Event();
		// Two pixels inside the cell's top-left corner lies within that column, so the tree sees a
		// click on that cell.
		event.x = item.getBounds(column).x + 2;
		event.y = item.getBounds(column).y + 2;
		event.button = 1;
		item.getParent().notifyListeners(SWT.MouseDown, event);
	}

	/** Clicks the row's check box. */
	private void check(TreeItem item, boolean checked) {
		// setChecked sends no event, so a Selection event with detail SWT.CHECK follows, as a
		// click on the box would send.
		item.setChecked(checked);
		Event event = new Event();
		event.item = item;
		event.detail = SWT.CHECK;
		item.getParent().notifyListeners(SWT.Selection, event);
	}

	/** The rows a user sees, expanded, as name, version and level; a row is checked when it shows a level. */
	private String shown() {
		// Expands the whole Root branch so that every row is read.
		row("Root", "Child", "Grandchild");
		List<String> rows = new ArrayList<String>();
		addRows(all(shell, Tree.class).get(0).getItems(), rows);
		return String.join("|", rows);
	}

	private static void addRows(TreeItem[] items, List<String> rows) {
		for (TreeItem item : items) {
			// A row must be checked exactly when its level text is non-empty; the row name is the
			// failure message.
			assertEquals(item.getText(0), !item.getText(2).isEmpty(), item.getChecked());
			// Name, version and level are joined by single spaces, so an empty version gives two
			// spaces, as in "Grandchild  Basic".
			rows.add(item.getText(0) + " " + item.getText(1) + " " + item.getText(2));
			addRows(item.getItems(), rows);
		}
	}
}
