/*
 * Shows a resizable dialog with a table that has one row per changed path across a set of commits,
 * with header-click sorting, opening a commit in a browser, and a button that opens a
 * bill-of-materials dialog on the same input. setInput flattens the commits into ScmChangeRow
 * objects, which become the viewer's input. The label provider and the sorter turn each row back
 * into its CommitSummary by id through getCommitData, and into a repository through the map keyed
 * by the commit's source id. Column widths are kept in the plugin's dialog settings:
 * setColumnWidth reads them when the columns are built, and a dispose listener writes them back.
 * setInput may be called before or after the dialog area exists; either way the rows reach the
 * viewer.
 */
package com.galroto.events.dialogs.pf;

import com.galroto.desktop.Activator;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.actions.OpenWithWebBrowserAction;
import com.galroto.ee.model.Artifact;
import com.galroto.events.api.EventsClient;
import com.galroto.events.api.model.Activities;
import com.galroto.events.api.model.ActivitySummary;
import com.galroto.events.api.model.CommitSummary;
import com.galroto.events.api.model.PathChange;
import com.galroto.teamforge.api.scm.RepositoryDO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class ScmChangesDialog extends Dialog {

	/**
	 * Shared through the plugin Activator, so every instance of this dialog uses the same store;
	 * widths live under "ScmChangesDialog." plus the header text, so renaming a column header
	 * loses its saved width.
	 */
	private IDialogSettings settings = Activator.getDefault()
			.getDialogSettings();
	
	TableViewer listViewer;
	Activities commits;
	Activities commitAssociations;
	Map<String, Artifact> artifacts;
	Map<String, RepositoryDO> repositories;
	PlanningFolderSite pfSite;
	/**
	 * Filled by setInput with one entry per path change; null until setInput has run.
	 */
	ScmChangeRow[] rows;
	Button bomButton;
	private SelectionListener tableSelectionListener;
	private SourceForgeSite teamForgeSite;

	public ScmChangesDialog(Shell parentShell) {
		super(parentShell);
		int shellStyle = getShellStyle();
		// Adding SWT.RESIZE to the inherited style lets the user enlarge the dialog, and the table
		// takes the extra space through its GridData.
		setShellStyle(shellStyle | SWT.RESIZE);
	}

	/**
	 * A commit with N path changes gives N rows that share its id and its ctf id, and a commit
	 * whose change list is null or empty gives none; for example, commits with 3 and 0 changes
	 * yield 3 rows.
	 */
	public void setInput(PlanningFolderSite pfSite, Activities commits,
			Activities commitAssociations, Map<String, Artifact> artifacts,
			Map<String, RepositoryDO> repositories) {
		this.pfSite = pfSite;
		this.commits = commits;
		this.commitAssociations = commitAssociations;
		this.artifacts = artifacts;
		this.repositories = repositories;

		List<ScmChangeRow> rowList = new ArrayList<ScmChangeRow>();
		if (commits != null && commits.getCount() > 0) {
			for (ActivitySummary activity : commits.getItems()) {
				// Every item is cast to CommitSummary, so the commits input must hold only commit
				// summaries or a ClassCastException is thrown.
				CommitSummary c = (CommitSummary) activity;
				PathChange[] changes = c.getPathChanges();
				if (changes != null && changes.length > 0) {
					String commitId = c.getId();
					for (PathChange pc : changes) {
						ScmChangeRow row = new ScmChangeRow();
						row.commitSummaryId = commitId;
						row.change = pc;
						// The id is copied onto each row so the open listener needs no lookup; it
						// stays null when the commit has no ctf item, and such rows open nothing.
						row.ctfCommitId =
								(c.getCtfItem() == null) ? null :
										c.getCtfItem().getCtfId();
						rowList.add(row);
					}
				}
			}
		}

		// An empty list gives a zero-length array, so after setInput the rows field is never null.
		rows = new ScmChangeRow[rowList.size()];
		rowList.toArray(rows);

		// The viewer exists only once createDialogArea has run; before that the rows are just
		// stored and picked up later.
		if (listViewer != null) {
			listViewer.setInput(rows);
		}
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// The button is created before the superclass adds OK and Cancel, so it sits ahead of them
		// in the button bar. The dialog has no Next button, so NEXT_ID is free for it.
		bomButton = createButton(parent, IDialogConstants.NEXT_ID,
				"Bill of Materials...", false);

		bomButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				showBom();
			}
		});
		super.createButtonsForButtonBar(parent);

	}

	/**
	 * Sets the title, builds a table that fills the area in both directions, and returns the table
	 * as the dialog area control.
	 */
	protected Control createDialogArea(Composite parent) {
		getShell().setText("SCM Changes");

		Table table = createTable(parent).getTable();
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Needed because a setInput call made before the dialog opened found listViewer null and
		// only stored the rows.
		listViewer.setInput(this.rows);

		return table;

	}

	private TableViewer createTable(Composite parent) {

		// SWT.MULTI allows several rows to be selected, but the open listener acts only on the
		// first selected element.
		Table table =
				new Table(parent, SWT.MULTI | SWT.FULL_SELECTION
						| SWT.H_SCROLL | SWT.V_SCROLL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		TableLayout layout = new TableLayout();
		table.setLayout(layout);

		// The viewer wraps the existing table; the TableLayout then receives one column data entry
		// per column, in the order the columns are created.
		listViewer = new TableViewer(table);
		createColumns(table, layout);

		listViewer.setContentProvider(new ArrayContentProvider());
		listViewer.setLabelProvider(new ScmChangeLabelProvider());

		tableSelectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
			}
		};

		table.addSelectionListener(tableSelectionListener);

		// Open the commit in a browser
		listViewer.addOpenListener(new IOpenListener() {
			// Builds the target as the site's connection URL followed by "/sf/go/" and the row's
			// ctf id, and opens it through the site's single sign-on; rows without a ctf id, or
			// when no site is available, are ignored.
			public void open(OpenEvent event) {

				IStructuredSelection selection =
						(IStructuredSelection) listViewer.getSelection();
				Object selectedObject = selection.getFirstElement();
				if (selectedObject instanceof ScmChangeRow) {

					ScmChangeRow row = (ScmChangeRow) selectedObject;
					if (row.ctfCommitId != null && getTeamForgeSite() != null) {
						String goUrl =
								getTeamForgeSite().getConnectionUrl()
										+ "/sf/go/" + row.ctfCommitId;
						OpenWithWebBrowserAction.OpenSsoUrl(getTeamForgeSite(), goUrl, true);

					}
				}
			}
		});

		return listViewer;
	}

	private void createColumns(Table table, TableLayout layout) {

		// Saves each column's final width when the table is disposed; a zero width is not stored,
		// so a collapsed column returns to its default weight next time.
		DisposeListener disposeListener = new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				TableColumn col = (TableColumn) e.getSource();
				if (col.getWidth() > 0) {
					settings.put("ScmChangesDialog." + col.getText(),
							col.getWidth());
				}
			}
		};

		// Shared by the first six columns and resolved to a column index only at click time;
		// Artifacts and Reviewed By get no header listener, which keeps the sort column within the
		// six rows (0–5) of SORT_ORDERS_BY_COLUMN.
		SelectionListener headerListener = getColumnListener();

		// The List columns
		TableColumn col = null;
		col = new TableColumn(table, SWT.NONE);
		col.setResizable(true);
		col.setText("Repository");
		col.addSelectionListener(headerListener);
		col.addDisposeListener(disposeListener);
		// The creation order here defines indices 0–7, which the label provider's switch and the
		// sorter's switch both rely on, so adding or reordering columns means updating both.
		setColumnWidth(layout, disposeListener, col, 75);

		col = new TableColumn(table, SWT.NONE);
		col.setResizable(true);
		col.setText("Path");
		col.addDisposeListener(disposeListener);
		col.addSelectionListener(headerListener);
		setColumnWidth(layout, disposeListener, col, 200);

		col = new TableColumn(table, SWT.NONE);
		col.setResizable(true);
		col.setText("Action");
		col.addDisposeListener(disposeListener);
		col.addSelectionListener(headerListener);
		setColumnWidth(layout, disposeListener, col, 75);

		col = new TableColumn(table, SWT.NONE);
		col.setResizable(true);
		col.setText("Revision");
		col.addDisposeListener(disposeListener);
		col.addSelectionListener(headerListener);
		setColumnWidth(layout, disposeListener, col, 75);

		col = new TableColumn(table, SWT.NONE);
		col.setResizable(true);
		col.setText("Committer");
		col.addDisposeListener(disposeListener);
		col.addSelectionListener(headerListener);
		setColumnWidth(layout, disposeListener, col, 75);

		col = new TableColumn(table, SWT.NONE);
		col.setResizable(true);
		col.setText("Date");
		col.addDisposeListener(disposeListener);
		col.addSelectionListener(headerListener);
		setColumnWidth(layout, disposeListener, col, 75);

		col = new TableColumn(table, SWT.NONE);
		col.setResizable(true);
		col.setText("Artifacts");
		col.addDisposeListener(disposeListener);

		setColumnWidth(layout, disposeListener, col, 75);

		col = new TableColumn(table, SWT.NONE);
		col.setResizable(true);
		col.setText("Reviewed By");
		col.addDisposeListener(disposeListener);
		setColumnWidth(layout, disposeListener, col, 75);

	}

	private SelectionListener getColumnListener() {
		SelectionListener headerListener = new SelectionAdapter() {
			/**
			 * Handles the case of user selecting the header area.
			 * <p>
			 * If the column has not been selected previously, it will set a
			 * sorter for that column. Repeated presses on the same column
			 * header will toggle sorting order (ascending/descending).
			 */
			public void widgetSelected(SelectionEvent e) {
				// column selected - need to sort
				int column =
						listViewer.getTable().indexOf((TableColumn) e.widget);
				setSortColumn(listViewer, column);
			}
		};
		return headerListener;
	}

	/**
	 * Clicking the current sort column flips its direction; for example, Path is ascending on the
	 * first click and descending on the second, and a click on Date then installs a new ascending
	 * sorter keyed on Date.
	 */
	public void setSortColumn(TableViewer tableViewer, int column) {
		// The cast assumes that any sorter on this viewer is an ScmChangeSorter.
		ScmChangeSorter oldSorter =
				(ScmChangeSorter) tableViewer.getSorter();
		if (oldSorter != null && column == oldSorter.getColumnNumber()) {
			oldSorter.setReversed(!oldSorter.isReversed());
			if (oldSorter.isReversed()) {
				tableViewer.getTable().setSortDirection(SWT.DOWN);
			} else {
				tableViewer.getTable().setSortDirection(SWT.UP);
			}
			// The sorter object is the same, so an explicit refresh is what makes the viewer
			// re-sort with the flipped direction.
			tableViewer.refresh();
		} else {
			ScmChangeSorter newSorter =
					new ScmChangeSorter(column);
			tableViewer.setSorter(newSorter);
			tableViewer.getTable().setSortDirection(SWT.UP);
		}
		// Moves the header's sort indicator to the clicked column in both branches.
		tableViewer.getTable().setSortColumn(
				tableViewer.getTable().getColumn(column));
	}

	/**
	 * Does a linear search of commits for the item whose id equals the row's id, returning null
	 * for a null row, a null id or no match; it runs for every cell and every comparison, so its
	 * cost grows with the number of commits.
	 */
	private CommitSummary getCommitData(ScmChangeRow row) {

		if (row == null || row.commitSummaryId == null)
			return null;

		for (ActivitySummary summary : commits.getItems()) {
			if (summary instanceof CommitSummary) {
				CommitSummary c = (CommitSummary) summary;
				if (c != null && row != null) {
					if (row.commitSummaryId != null
							&& row.commitSummaryId.equals(c.getId())) {
						return c;
					}
				}
			}
		}

		return null;

	}

	/**
	 * Goes from row to commit to repository through the commit's source id; returns null when the
	 * commit is not found or the map has no entry for that id.
	 */
	private RepositoryDO getRepositoryData(ScmChangeRow row) {

		CommitSummary cd = getCommitData(row);
		if (cd != null) {
			if (repositories != null && repositories.containsKey(cd.getSourceId())) {
				return repositories.get(cd.getSourceId());
			}
		}

		return null;

	}

	
	
	/**
	 * Fetched from pfSite on first use and cached; while the result is null, the next call asks
	 * pfSite again.
	 */
	private SourceForgeSite getTeamForgeSite() {
		if (this.teamForgeSite==null && pfSite!=null) {
			teamForgeSite = pfSite.getSourceForgeSite();
		}
		return teamForgeSite;
	}

	/**
	 * A saved non-zero width becomes a fixed pixel width, and otherwise defaultWidth acts as a
	 * relative weight: with nothing saved, Path's 200 against seven columns of 75 gets 200/725,
	 * about 28%, of the space.
	 */
	private void setColumnWidth(TableLayout layout,
			DisposeListener disposeListener, TableColumn col, int defaultWidth) {
		String columnWidth =
				settings.get("ScmChangesDialog." + col.getText());
		if (columnWidth != null && !(columnWidth.equals("0"))) {
			layout.addColumnData(new ColumnPixelData(Integer
					.parseInt(columnWidth), true));
		} else {
			layout.addColumnData(new ColumnWeightData(defaultWidth, true));
		}
		col.addDisposeListener(disposeListener);
	}

	/**
	 * Provides the labels for the SCM change table.
	 */
	class ScmChangeLabelProvider implements ITableLabelProvider {

		/**
		 * getImageKey returns null for every cell, so the registry is never consulted and no
		 * column shows an image.
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			String imgKey = getImageKey(element, columnIndex);
			return imgKey == null ? null : com.galroto.events.Activator.getDefault()
					.getImageRegistry().get(imgKey);
		}

		private String getImageKey(Object element, int columnIndex) {

			String imgKey = null;

			return imgKey;

		}

		/**
		 * Looks up the commit once per cell; Repository shows the title or empty text, Date is
		 * formatted with EventsClient.df or left empty when missing, and Artifacts, Reviewed By
		 * and any other index give empty text.
		 */
		public String getColumnText(Object element, int columnIndex) {

			CommitSummary cd = null;
			ScmChangeRow row = null;
			if (element instanceof ScmChangeRow) {
				row = (ScmChangeRow) element;
				cd = getCommitData(row);

			}

			switch (columnIndex) {

			// Repository
			case 0:
				String srcId = cd.getSourceId();
				RepositoryDO repo = null;
				if (repositories != null && repositories.containsKey(srcId)) {
					repo = repositories.get(srcId);
				}
				return (repo == null) ? "" : repo.getTitle();
				
			// Path
			case 1:
				return row.change.getPath();

				// Action
			case 2:
				return row.change.getType();

				// Revision
			case 3:
				return cd.getRevisionNumber();

				// Committer
			case 4:
				return cd.getCreatedBy();

				// Date
			case 5:

				return cd.getCreatedAt() == null ? "" : EventsClient.df
						.format(cd.getCreatedAt());

				// Artifacts
			case 6:
				return "";

				// Reviewed By
			case 7:
				return "";

			}
			return "";
		}

		public void addListener(ILabelProviderListener listener) {
		}

		public void dispose() {
		}

		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
		}

	}

	/**
	 * A sorter for SCM Changes
	 */
	class ScmChangeSorter extends ViewerSorter {

		/**
		 * Toggled by setSortColumn; it negates the whole multi-key result, tie-breakers included.
		 */
		private boolean reversed = false;
		private int columnNumber;

		// For each sort column, the order in which columns are compared
		private int[][] SORT_ORDERS_BY_COLUMN =
				{
						{ 0, 3, 1, 2, 4, 5 },
						{ 1, 3, 0, 2, 4, 5 },
						{ 2, 3, 0, 1, 4, 5 },
						{ 3, 0, 1, 2, 4, 5 },
						{ 4, 3, 0, 1, 2, 5 },
						{ 5, 3, 0, 1, 2, 4 }
				};

		/**
		 * Creates a sorter that sorts by the given column first.
		 * 
		 * @param columnNumber
		 *            the index of the primary sort column
		 */

		public ScmChangeSorter(int columnNumber) {
			super();
			this.columnNumber = columnNumber;
		}

		/**
		 * Compares two ScmChangeRows. Returns a negative value if o1 is less
		 * than o2, 0 if o1 equals o2 and a positive value if o1 is greater
		 * than o2.
		 */
		public int compare(Viewer viewer, Object o1, Object o2) {

			ScmChangeRow h1 = (ScmChangeRow) o1;
			ScmChangeRow h2 = (ScmChangeRow) o2;

			int result = 0;
			if (o1 != null && o2 != null) {

				// columnNumber indexes the table directly, so it must be between 0 and 5.
				int[] columnSortOrder = this.SORT_ORDERS_BY_COLUMN[columnNumber];
				for (int i = 0; i < columnSortOrder.length; i++) {
					result = compareColumnValue(columnSortOrder[i], h1, h2);
					if (result != 0)
						break;
				}
			} else {
				result = super.compare(viewer, o1, o2);
			}

			if (reversed) {
				result = -result;
			}
			return result;
		}

		/**
		 * Strings are compared with compareTo, which is case-sensitive and lexicographic, so "Zed"
		 * sorts before "alice" and revision "10" sorts before "9"; an unknown repository compares
		 * as empty text and so sorts before any titled one.
		 */
		int compareColumnValue(int columnNumber, ScmChangeRow h1, ScmChangeRow h2) {

			String value1 = null; 
			String value2 = null;
			CommitSummary cd1 = null;
			CommitSummary cd2 = null;

			switch (columnNumber) {

			// Repository
			case 0:
				RepositoryDO repo1 = getRepositoryData(h1);
				RepositoryDO repo2 = getRepositoryData(h2);			
				value1 = (repo1 == null) ? "" : repo1.getTitle();
				value2 = (repo2 == null) ? "" : repo2.getTitle();											
				break;
			
				// Path
			case 1:
				value1 = h1.change.getPath();
				value2 = h2.change.getPath();
				break;

				// Action
			case 2:
				value1 = h1.change.getType();
				value2 = h2.change.getType();
				break;

				// Revision
			case 3:
				cd1 = getCommitData(h1);
				cd2 = getCommitData(h2);
				value1 = cd1.getRevisionNumber();
				value2 = cd2.getRevisionNumber();
				break;

				// Committer
			case 4:
				cd1 = getCommitData(h1);
				cd2 = getCommitData(h2);
				value1 = cd1.getCreatedBy();
				value2 = cd2.getCreatedBy();
				break;

				// Date
			case 5:
				cd1 = getCommitData(h1);
				cd2 = getCommitData(h2);

				// Dates are compared as dates, not as their formatted text, so ordering stays
				// chronological whatever the display format. A commit without a date sorts first.
				if (cd1.getCreatedAt() == null || cd2.getCreatedAt() == null) {
					// When both dates are null this gives 0-0=0, so the two are equal; when only
					// the first is null it gives 0-1=-1.
					return (cd1.getCreatedAt() == null ? 0 : 1) - (cd2.getCreatedAt() == null ? 0 : 1);
				}
				return cd1.getCreatedAt().compareTo(cd2.getCreatedAt());

				// Artifacts, Reviewed by and any other column
			default:
				value1 = "";
				value2 = "";
				break;

			}

			return value1.compareTo(value2);
		}

		/**
		 * @return the columnNumber
		 */
		public int getColumnNumber() {
			return columnNumber;
		}

		/**
		 * @return the reversed
		 */
		public boolean isReversed() {
			return reversed;
		}

		public void setReversed(boolean newReversed) {
			reversed = newReversed;
		}
	}

	/**
	 * Holds the commit id rather than the commit itself, so commit details are always resolved
	 * against the current commits through getCommitData.
	 */
	class ScmChangeRow {
		
		// For quick lookup of commit data
		String commitSummaryId;
		
		// The change detailed by this row
		PathChange change;
		
		// TeamForge id of the commit, used to open it in a browser;
		// may be null if there is no TeamForge item
		// attached to the commit-summary
		String ctfCommitId;

	}
	
	
	/**
	 * Passes the same five inputs to a BoMDialog and opens it; any exception is logged through
	 * Activator.handleError and its message is shown in an error box on the active shell.
	 */
	private void showBom() {
		try {
			
			BoMDialog dialog = new BoMDialog(getShell());
			
			dialog.setInput(this.pfSite, this.commits, this.commitAssociations,
					this.artifacts, this.repositories);
			
			dialog.open();

		} catch (Exception e) {
			Activator.handleError(e);
			MessageDialog.openError(Display.getDefault().getActiveShell(),
					"Test", e.getMessage());
		}
	}
	
}
