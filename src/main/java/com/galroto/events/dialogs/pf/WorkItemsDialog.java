/*
 * Shows planning-folder work items that have commit associations in a table, with a details pane
 * for the selected row. The nested Data holder joins its artifacts, commit associations and
 * commits into cached WorkItemData rows. createDialogArea puts the table on the left of a sash and
 * a WorkItemDetailsControl on the right. Selecting a row passes it to that control, which fills
 * its fields and rebuilds a scrollable list of commits. Column widths are saved to dialog settings
 * when the columns are disposed. The TeamForge site, fetched lazily from the planning folder site,
 * backs the links and the bill-of-materials dialog.
 */
package com.galroto.events.dialogs.pf;

import com.galroto.desktop.Activator;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.actions.OpenWithWebBrowserAction;
import com.galroto.ee.model.Artifact;
import com.galroto.events.api.model.Activities;
import com.galroto.events.api.model.ActivityHelper;
import com.galroto.events.api.model.ActivitySummary;
import com.galroto.events.api.model.BuildSummary;
import com.galroto.events.api.model.CommitSummary;
import com.galroto.events.api.model.ReviewRequestSummary;
import com.galroto.events.api.model.WorkItemSummary;
import com.galroto.teamforge.api.scm.RepositoryDO;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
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
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;

public class WorkItemsDialog extends Dialog {

	/**
	 * Holds one saved width per column, keyed "WorkItemsDialog." plus the column's header text, so
	 * renaming a header loses its saved width.
	 */
	private IDialogSettings settings = Activator.getDefault()
			.getDialogSettings();

	TableViewer listViewer;
	SashForm sashForm;
	WorkItemDetailsControl activityControl;
	PlanningFolderSite pfSite;
	Button bomButton;

	Map<String, RepositoryDO> repositories;
	/**
	 * May be null, in which case the table gets no input; showBom still reads it.
	 */
	Data data;

	private SelectionListener tableSelectionListener;

	/**
	 * Filled on first use by getTeamForgeSite; while pfSite is null it stays null and the lookup
	 * is retried on every call.
	 */
	private SourceForgeSite teamForgeSite;

	/**
	 * The caller fills the public fields before calling any getter. The summary map and the row
	 * array are built on first use and kept, so later changes to the public fields are not picked
	 * up.
	 */
	public static class Data {
		public Artifact[] artifacts;
		public Activities commits;
		public Activities commitAssociations;

		/**
		 * Keyed by each work item summary's remote id; if two summaries share an id, the later one
		 * replaces the earlier.
		 */
		private Map<String, WorkItemSummary> artfActivityMap;
		private WorkItemData[] wiData;

		public WorkItemSummary[] getWorkItemSummaries() {
			// Called with null only to force the map to be built; a null id never matches, so its
			// return value is ignored.
			getWorkItemSummary(null);
			// Without commit associations no map is built, and there are no summaries.
			if (artfActivityMap == null) {
				return new WorkItemSummary[0];
			}

			Collection<WorkItemSummary> coll = artfActivityMap.values();
			WorkItemSummary[] result = new WorkItemSummary[coll.size()];
			coll.toArray(result);

			return result;
		}

		/**
		 * Builds the map once, the first time commitAssociations is non-empty, and then looks the
		 * id up. Returns null for a null or empty id, an unknown id, or missing associations.
		 * Example: if the associations yield summaries with remote ids "a1" and "a2", "a2" returns
		 * the second summary and "a3" returns null.
		 */
		public WorkItemSummary getWorkItemSummary(String artifactId) {
			WorkItemSummary result = null;

			if (commitAssociations != null && commitAssociations.getCount() != 0) {
				if (artfActivityMap == null) {
					artfActivityMap = new HashMap<String, WorkItemSummary>();
					WorkItemSummary[] wiSummaries = ActivityHelper.getActivitySummaries(
							commitAssociations.getItems(),
							WorkItemSummary.class);
					for (WorkItemSummary wiSummary : wiSummaries) {
						artfActivityMap.put(wiSummary.getRemoteId(), wiSummary);
					}
				}

				if (!com.galroto.events.Activator.isNullOrEmpty(artifactId)) {
					if (artfActivityMap.containsKey(artifactId)) {
						result = artfActivityMap.get(artifactId);
					}
				}
			}

			return result;
		}

		/**
		 * Returns the commits that ActivityHelper links to the artifact's work item summary.
		 * Returns null when there are no commits or the artifact has no summary.
		 */
		public CommitSummary[] getCommits(String artifactId) {
			CommitSummary[] result = null;

			if (commits != null && commits.getCount() > 0) {
				WorkItemSummary wiSummary = getWorkItemSummary(artifactId);
				if (wiSummary != null) {
					result = ActivityHelper.getActivityAssociations(commits.getItems(),
							wiSummary, CommitSummary.class);
				}
			}

			return result;
		}

		/**
		 * Returns the activities linked to one commit, or null when cs is null or there are no
		 * associations.
		 */
		public ActivitySummary[] getCommitAssociations(CommitSummary cs) {
			ActivitySummary[] result = null;
			if (cs != null && commitAssociations != null
					&& commitAssociations.getCount() > 0) {
				result = ActivityHelper.getActivityAssociations(commitAssociations.getItems(),
						cs, ActivitySummary.class);
			}

			return result;
		}

		/**
		 * Makes a row only for artifacts that have a work item summary, so with five artifacts of
		 * which two are linked, the table shows two rows. The array is cached even when empty, so
		 * the joins run once.
		 */
		public WorkItemData[] getWorkItemData() {
			if (wiData == null) {
				List<WorkItemData> wiList = new ArrayList<WorkItemsDialog.WorkItemData>();
				if (artifacts != null) {
					for (Artifact a : artifacts) {
						String artfId = a.getId();

						WorkItemSummary wis = getWorkItemSummary(artfId);
						if (wis != null) {
							WorkItemData result = new WorkItemData();
							result.artifact = a;
							result.activity = wis;

							List<CommitData> wiCommitList = new ArrayList<WorkItemsDialog.CommitData>();
							// No commits at all yields null here
							CommitSummary[] commitSummaries = getCommits(artfId);
							// commits is set only inside the loop, so it stays null both when
							// getCommits returns null and when it returns an empty array. In
							// either case the details pane shows no commit panel.
							if (commitSummaries != null) {
								for (CommitSummary cs : commitSummaries) {
									CommitData cd = new CommitData();
									cd.activity = cs;
									cd.activities = getCommitAssociations(cs);
									wiCommitList.add(cd);

									// The array is rebuilt after each add, so after the last pass
									// it holds every commit in order.
									CommitData[] wiCommitArray = new CommitData[wiCommitList
											.size()];
									wiCommitList.toArray(wiCommitArray);
									result.commits = wiCommitArray;
								}
							}

							wiList.add(result);
						}
					}
				}

				WorkItemData[] wiArray = new WorkItemData[wiList.size()];
				wiList.toArray(wiArray);
				wiData = wiArray;
			}
			return wiData;
		}
	}

	/**
	 * One table row: the artifact, its work item summary, and its commits, which may be null.
	 */
	public static class WorkItemData {
		public Artifact artifact;
		public WorkItemSummary activity;
		public CommitData[] commits;
	}

	/**
	 * A commit paired with the activities associated with it.
	 */
	public static class CommitData {
		public CommitSummary activity;
		public ActivitySummary[] activities;
	}

	/**
	 * Adds SWT.RESIZE to the default shell style so the user can resize the dialog and move the
	 * sash. The three arguments are stored as given.
	 */
	public WorkItemsDialog(Shell parentShell, Data activities,
			PlanningFolderSite pfSite, Map<String, RepositoryDO> repositories) {
		super(parentShell);

		int shellStyle = getShellStyle();
		shellStyle |= SWT.RESIZE;
		setShellStyle(shellStyle);

		this.data = activities;
		this.pfSite = pfSite;
		this.repositories = repositories;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText("Planning Folder Events");
		this.sashForm = new SashForm(parent, SWT.HORIZONTAL);
		// Fill layout data lets the sash grow with the resizable shell.
		this.sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		createControls(sashForm);
		return sashForm;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Created before the superclass adds OK and Cancel, so it comes first in the button bar.
		// Dialog.buttonPressed acts only on the OK and Cancel ids, so pressing this button opens
		// the bill of materials and leaves the dialog open.
		bomButton = createButton(parent, IDialogConstants.NEXT_ID,
				"Bill of Materials...", false);
		bomButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showBom();
			}
		});
		super.createButtonsForButtonBar(parent);
	}

	private void createControls(Composite parent) {
		// The sash gets its children in order: this table pane first on the left, then the details
		// group on the right.
		Composite leftGroup = new Composite(sashForm, SWT.NONE);
		FillLayout leftLayout = new FillLayout(SWT.VERTICAL);
		leftGroup.setLayout(leftLayout);
		GridData data = new GridData(GridData.FILL_BOTH);
		leftGroup.setLayoutData(data);

		TableViewer tViewer = createTable(leftGroup);
		if (this.data != null) {
			// The joins in getWorkItemData run here, once, before the table is shown.
			tViewer.setInput(this.data.getWorkItemData());
		}

		Group rightGroup = new Group(sashForm, SWT.NONE);
		rightGroup.setText("Activity Details");
		GridLayout rightLayout = new GridLayout();
		rightLayout.numColumns = 1;
		rightGroup.setLayout(rightLayout);
		data = new GridData(GridData.FILL_BOTH);
		rightGroup.setLayoutData(data);
		this.activityControl = new WorkItemDetailsControl(rightGroup, SWT.NONE);
		data = new GridData(SWT.FILL, SWT.FILL, true, true);
		this.activityControl.setLayoutData(data);
		// Must be called after construction, because populateActivityDetails writes to the text
		// fields created here.
		this.activityControl.createControls();
	}

	private TableViewer createTable(Composite parent) {
		// Several rows can be selected, but the listener shows only the first selected element.
		int style = SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION;
		final Table table = new Table(parent, style);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		final TableLayout layout = new TableLayout();
		table.setLayout(layout);
		this.listViewer = new TableViewer(table);

		createColumns(table, layout);
		this.listViewer.setContentProvider(new ArrayContentProvider());
		this.listViewer.setLabelProvider(new ActivityLabelProvider());

		this.tableSelectionListener = new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reads the viewer's selection rather than the event item, so the row shown is the
				// viewer's first selected element.
				IStructuredSelection selection = (IStructuredSelection) listViewer
						.getSelection();
				Object selectedObject = selection.getFirstElement();

				if (selectedObject instanceof WorkItemData) {
					populateActivityDetails((WorkItemData) selectedObject);
				}
			}
		};

		table.addSelectionListener(tableSelectionListener);
		return this.listViewer;
	}

	private void createColumns(Table table, TableLayout layout) {
		// On dispose, each column stores its current width. A width of 0 is not saved, so a
		// zero-width column falls back to its default next time.
		DisposeListener disposeListener = new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				TableColumn col = (TableColumn) e.getSource();
				if (col.getWidth() > 0) {
					settings.put("WorkItemsDialog." + col.getText(),
							col.getWidth());
				}
			}
		};

		TableColumn col = new TableColumn(table, SWT.NONE);
		col.setResizable(true);
		col.setText("Activity");
		setColumnWidth(layout, disposeListener, col, 75);

		col = new TableColumn(table, SWT.NONE);
		col.setResizable(true);
		col.setText("ID");
		setColumnWidth(layout, disposeListener, col, 200);

		col = new TableColumn(table, SWT.NONE);
		col.setResizable(true);
		col.setText("Title");
		setColumnWidth(layout, disposeListener, col, 200);
	}

	private void setColumnWidth(final TableLayout layout,
			DisposeListener disposeListener, final TableColumn col,
			int defaultWidth) {
		// A missing or "0" entry uses the default as a weight; otherwise the saved pixel width is
		// used. Example: on first open, Activity, ID and Title share the table width in the ratio
		// 75:200:200. If ID was 180 pixels wide when the dialog last closed, it opens at a fixed
		// 180 pixels.
		String columnWidth = this.settings.get("WorkItemsDialog."
				+ col.getText());

		if (columnWidth == null || columnWidth.equals("0")) {
			layout.addColumnData(new ColumnWeightData(defaultWidth, true));
		} else {
			layout.addColumnData(new ColumnPixelData(Integer
					.parseInt(columnWidth), true));
		}
		// Each column gets the shared listener, so each saves its own width under its own key.
		col.addDisposeListener(disposeListener);
	}

	private void populateActivityDetails(WorkItemData activity) {
		if (this.activityControl != null) {
			this.activityControl.setData(activity);
		}
	}

	/**
	 * Accepts both WorkItemData rows and raw ActivitySummary elements, taking the summary out of a
	 * row. Only column 0 gets an image.
	 */
	class ActivityLabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {

			String imgKey = getImageKey(element, columnIndex);
			return imgKey == null ? null : com.galroto.events.Activator.getDefault()
					.getImageRegistry().get(imgKey);
		}

		/**
		 * The key is looked up in the events plugin's image registry. A null key means no image,
		 * which then makes column 0 show the text id.
		 */
		private String getImageKey(Object element, int columnIndex) {
			String imgKey = null;
			if (columnIndex == 0) {
				if (element instanceof BuildSummary) {
					imgKey = "build16.png";
				} else if (element instanceof CommitSummary) {
					imgKey = "commit16.png";
				} else if (element instanceof ReviewRequestSummary) {
					imgKey = "reviewrequest16.png";
				} else if (element instanceof WorkItemSummary
						|| element instanceof WorkItemData) {
					imgKey = "workitem16.png";
				}
			}
			return imgKey;
		}

		public String getColumnText(Object element, int columnIndex) {

			ActivitySummary activity = null;
			if (element instanceof ActivitySummary) {
				activity = (ActivitySummary) element;
			} else if (element instanceof WorkItemData) {
				activity = ((WorkItemData) element).activity;
			}

			switch (columnIndex) {
			case 0:
				// Known types show only an icon in column 0. Any other element shows its activity
				// id there instead.
				return getImageKey(element, columnIndex) == null ? activity
						.getId() : "";
			case 1:
				String id = null;

				if (activity instanceof BuildSummary) {
					id = ((BuildSummary) activity).getRemoteId();
				} else if (activity instanceof CommitSummary) {
					// Revisions longer than nine characters are cut to their first eight; for
					// example, a 40-character revision shows 8 characters, while a 9-character one
					// is shown whole.
					String revisionNo = ((CommitSummary) activity)
							.getRevisionNumber();
					if (!com.galroto.events.Activator.isNullOrEmpty(revisionNo)) {
						id = ((revisionNo.length() > 9 ? revisionNo.substring(
								0, 8) : revisionNo));
					}
				} else if (activity instanceof ReviewRequestSummary) {
					id = ((ReviewRequestSummary) activity).getRemoteId();
				} else if (activity instanceof WorkItemSummary) {
					id = ((WorkItemSummary) activity).getRemoteId();
				}

				// Falls back to the generic activity id when the type gives no id of its own.
				return id == null ? activity.getId() : id;
			case 2:
				// The title depends on the type: the build URL, the commit message, or the summary
				// of a review or work item. Other types return null.
				String title = null;

				if (activity instanceof BuildSummary) {
					title = ((BuildSummary) activity).getBuildUrl();
				} else if (activity instanceof CommitSummary) {
					title = ((CommitSummary) activity).getMessage();
				} else if (activity instanceof ReviewRequestSummary) {
					title = ((ReviewRequestSummary) activity).getSummary();
				} else if (activity instanceof WorkItemSummary) {
					title = ((WorkItemSummary) activity).getSummary();
				} else if (element instanceof WorkItemData) {
					id = ((WorkItemData) element).activity.getRemoteId();
				}

				return title;
			default:
				return "";
			}
		}

		/**
		 * Labels are computed on each call and never change, so no listeners are kept and nothing
		 * needs disposing.
		 */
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
	 * The base details pane holds two rows, the reported-on date and the ID. setData routes the
	 * widget's data to populateActivityDetails, and getActivity reads the same data back.
	 */
	class ActivityDetailsControl extends Composite {

		protected Text idText;
		protected Text createdOnText;

		public ActivityDetailsControl(Composite parent, int style) {
			super(parent, style);
		}

		public void createControls() {
			GridLayout layout = new GridLayout();
			layout.numColumns = 2;
			setLayout(layout);
			GridData data = null;

			Label createdOnLabel = new Label(this, SWT.NONE);
			createdOnLabel.setText("Reported on");
			data = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
			createdOnLabel.setLayoutData(data);
			this.createdOnText = new Text(this, SWT.READ_ONLY);
			data = new GridData(SWT.FILL, SWT.DEFAULT, true, false);
			this.createdOnText.setLayoutData(data);

			Label idLabel = new Label(this, SWT.NONE);
			idLabel.setText("ID");
			data = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
			idLabel.setLayoutData(data);
			this.idText = new Text(this, SWT.BORDER | SWT.READ_ONLY);
			data = new GridData(SWT.FILL, SWT.DEFAULT, true, false);
			this.idText.setLayoutData(data);
		}

		protected void populateActivityDetails(WorkItemData activity) {
			if (this.createdOnText != null
					&& activity.activity.getCreatedAt() != null) {
				// The date uses the locale's default short date-and-time style from
				// SimpleDateFormat.getInstance.
				String txt = (activity != null && activity.activity != null && activity.activity
						.getCreatedAt() != null) ? SimpleDateFormat
						.getInstance().format(activity.activity.getCreatedAt())
						: "";
				this.createdOnText.setText(txt);
			}
			if (this.idText != null) {
				this.idText
						.setText((activity != null && activity.activity != null) ? activity.activity
								.getId()
								: "");
			}
		}

		@Override
		public void setData(Object data) {
			// The row is stored on the widget first, so getActivity later returns the same row. A
			// value that is not a WorkItemData is passed on as null.
			super.setData(data);
			WorkItemData activity = null;
			if (data instanceof WorkItemData) {
				activity = (WorkItemData) data;
			}
			this.populateActivityDetails(activity);
		}

		protected WorkItemData getActivity() {
			WorkItemData activity = null;
			if (getData() instanceof WorkItemData) {
				activity = (WorkItemData) getData();
			}
			return activity;
		}

		/**
		 * Does nothing for a null string. A malformed URL or a browser failure is reported through
		 * handleError instead of being thrown.
		 */
		protected void openWithExternalBrowser(String urlStr) {
			if (urlStr != null) {
				URL url;
				try {
					url = new URL(urlStr);
					PlatformUI.getWorkbench().getBrowserSupport()
							.getExternalBrowser().openURL(url);
				} catch (Exception e1) {
					Activator.handleError(e1);
				}
			}
		}
	}

	/**
	 * Adds title, description, status, a scrollable commit list and an artifact link below the
	 * base date and ID rows.
	 */
	class WorkItemDetailsControl extends ActivityDetailsControl {

		protected Text summaryText;
		protected Text descriptionText;
		protected Text statusText;
		protected Link wiLink;
		protected ScrolledComposite commitsPanel;

		protected Composite commitsPanelClient;

		public WorkItemDetailsControl(Composite parent, int style) {
			super(parent, style);
		}

		public void createControls() {
			// The superclass adds the date and ID rows first. The layout is then replaced by an
			// equivalent two-column grid, so the rows below continue the same grid.
			super.createControls();
			GridLayout layout = new GridLayout();
			layout.numColumns = 2;
			this.setLayout(layout);
			GridData data = null;

			// Title
			Label summaryLabel = new Label(this, SWT.NONE);
			summaryLabel.setText("Title");
			data = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
			summaryLabel.setLayoutData(data);
			this.summaryText = new Text(this, SWT.BORDER | SWT.READ_ONLY);
			data = new GridData(SWT.FILL, SWT.DEFAULT, true, false);
			this.summaryText.setLayoutData(data);

			// Description
			Group descrGroup = new Group(this, SWT.NONE);
			descrGroup.setText("Description");
			layout = new GridLayout();
			layout.numColumns = 1;
			descrGroup.setLayout(layout);
			data = new GridData(SWT.FILL, SWT.DEFAULT, true, false);
			// Spans both grid columns so the description box takes the full width.
			data.horizontalSpan = 2;
			descrGroup.setLayoutData(data);

			this.descriptionText = new Text(descrGroup, SWT.MULTI | SWT.WRAP
					| SWT.READ_ONLY | SWT.V_SCROLL);
			data = new GridData(SWT.FILL, SWT.FILL, true, true);
			// Gives the description a 60-pixel starting height; longer text scrolls vertically.
			data.heightHint = 60;
			this.descriptionText.setLayoutData(data);

			// Status
			Label statusLabel = new Label(this, SWT.NONE);
			statusLabel.setText("Status");
			data = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
			statusLabel.setLayoutData(data);
			this.statusText = new Text(this, SWT.BORDER | SWT.READ_ONLY);
			data = new GridData(SWT.FILL, SWT.DEFAULT, true, false);
			this.statusText.setLayoutData(data);

			// Commits
			this.commitsPanel = new ScrolledComposite(this, SWT.V_SCROLL
					| SWT.H_SCROLL | SWT.BORDER);
			data = new GridData(SWT.FILL, SWT.FILL, true, true);
			data.horizontalSpan = 2;
			this.commitsPanel.setLayoutData(data);

			// Links to TeamForge
			this.wiLink = new Link(this, SWT.WRAP);
			this.wiLink.setText("<A>Artifact details...</A>");
			data = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
			data.horizontalSpan = 2;
			this.wiLink.setLayoutData(data);
			this.wiLink.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// With no TeamForge site, the click is refused by setting doit to false.
					// Otherwise the work item's remote id is opened through openInTeamForge.
					if (getTeamForgeSite() == null) {
						e.doit = false;
					} else {

						WorkItemData wiData = getActivity();
						ActivitySummary activity = (wiData == null) ? null
								: wiData.activity;

						if (activity instanceof WorkItemSummary) {
							WorkItemSummary wi = (WorkItemSummary) activity;
							boolean opened = openInTeamForge(wi.getRemoteId());
							if (!opened)
								e.doit = false;
						}
					}
				}
			});
		}

		@Override
		public void populateActivityDetails(WorkItemData workItemData) {
			// Dispose of children of commits panel
			this.commitsPanelClient = null;
			if (this.commitsPanel != null) {
				for (org.eclipse.swt.widgets.Control c : this.commitsPanel
						.getChildren()) {
					c.dispose();
				}
				this.commitsPanel.setContent(null);
			}

			ActivitySummary activity = (workItemData == null) ? null
					: workItemData.activity;

			WorkItemSummary wi = null;
			if (activity instanceof WorkItemSummary) {
				wi = (WorkItemSummary) activity;
			}

			// A null row, or a row whose activity is not a work item, clears the fields.
			if (wi == null) {
				reset();
			} else {
				if (activity.getCreatedAt() != null) {
					this.createdOnText.setText(SimpleDateFormat.getInstance()
							.format(activity.getCreatedAt()));
				} else {
					this.createdOnText.setText("");
				}
				// SWT Text.setText rejects null, so the remote id, summary, description and status
				// must be non-null here.
				this.idText.setText(wi.getRemoteId());
				this.summaryText.setText(wi.getSummary());
				this.descriptionText.setText(wi.getDescription());
				// Status comes from the artifact, not from the work item summary.
				this.statusText.setText(workItemData.artifact.getStatus());

				// Commits
				CommitData[] commits = workItemData.commits;
				if (commits != null) {
					this.commitsPanelClient = new Composite(this.commitsPanel,
							SWT.NONE);
					// One column holding one CommitComposite per commit, each filling the width.
					GridLayout layout = new GridLayout(1, true);
					this.commitsPanelClient.setLayout(layout);

					for (final CommitData commit : commits) {
						final CommitComposite commitComposite = new CommitComposite(
								this.commitsPanelClient, SWT.NONE);
						commitComposite.setInput(getTeamForgeSite(), commit);
						GridData data = new GridData(SWT.FILL, SWT.FILL, true,
								false);
						commitComposite.setLayoutData(data);

						if (commit.activity != null
								&& commit.activity.getCtfItem() != null) {
							Link commitDetails = new Link(commitComposite,
									SWT.NONE);
							// The CTF id is put in the link's href. SWT passes it back as e.text
							// on click, and that text becomes the go-URL id.
							commitDetails.setText("<A href=\""
									+ commit.activity.getCtfItem().getCtfId()
									+ "\">Details...</A>");
							commitDetails
									.addSelectionListener(new SelectionAdapter() {
										@Override
										public void widgetSelected(
												SelectionEvent e) {
											String url = e.text;
											boolean opened = openInTeamForge(url);
											if (!opened)
												e.doit = false;
										}
									});
							commitComposite.setTextClient(commitDetails);
						}

						commitComposite
								.addExpansionListener(new IExpansionListener() {

									public void expansionStateChanging(
											ExpansionEvent e) {
									}

									public void expansionStateChanged(
											ExpansionEvent e) {
										// Lays the control out again, then sets the minimum size
										// from the client's width minus the vertical scrollbar's
										// width. For example, a 400-pixel-wide client with a
										// 17-pixel scrollbar is measured at 383 pixels, so a
										// vertical scrollbar appears once the expanded commits
										// grow taller than the view.
										layout(true, true);
										commitsPanel
												.setMinSize(commitsPanelClient
														.computeSize(
																commitsPanelClient
																		.getBounds().width
																		- commitsPanel
																				.getVerticalBar()
																				.getSize().x,
																SWT.DEFAULT));
									}
								});
					}
				}
			}

			// Content is set only when a commit panel was built. The expand flags then stretch the
			// client to fill the visible area.
			if (this.commitsPanelClient != null) {
				this.commitsPanel.setContent(this.commitsPanelClient);
			}
			this.commitsPanel.setExpandHorizontal(true);
			this.commitsPanel.setExpandVertical(true);
			this.commitsPanel.layout(true);
		}

		public void reset() {
			this.createdOnText.setText("");
			this.idText.setText("");
			this.summaryText.setText("");
			this.descriptionText.setText("");
			this.statusText.setText("");
			// Also disables the artifact link.
			this.wiLink.setEnabled(false);
		}
	}

	/**
	 * Builds the connection URL plus "/sf/go/" plus the id and opens it through the single-sign-on
	 * browser action; for example, connection URL C and id X give C/sf/go/X. Returns false when
	 * the id is null or there is no site, and callers then set doit to false.
	 */
	private boolean openInTeamForge(String tfId) {
		boolean result = false;

		if (tfId != null && getTeamForgeSite() != null) {
			String goUrl = getTeamForgeSite().getConnectionUrl() + "/sf/go/"
					+ tfId;
			OpenWithWebBrowserAction.OpenSsoUrl(getTeamForgeSite(), goUrl, true);
			result = true;
		}

		return result;
	}

	/**
	 * Caches the site on the first non-null lookup.
	 */
	private SourceForgeSite getTeamForgeSite() {
		if (this.teamForgeSite == null) {
			if (this.pfSite != null) {
				this.teamForgeSite = this.pfSite.getSourceForgeSite();
			}
		}

		return this.teamForgeSite;
	}

	private void showBom() {
		try {
			// Maps artifact id to artifact, with later duplicates replacing earlier ones. The map,
			// the planning folder site, the commits, the associations and the repositories are
			// passed to the bill-of-materials dialog.
			Map<String, Artifact> artfs = new HashMap<String, Artifact>();
			if (this.data.artifacts != null) {
				for (Artifact artf : this.data.artifacts) {
					artfs.put(artf.getId(), artf);
				}
			}

			BoMDialog dialog = new BoMDialog(getShell());
			dialog.setInput(pfSite, data.commits, data.commitAssociations,
					artfs, repositories);
			dialog.open();
		} catch (Exception e) {
			// Any failure while building or opening the dialog is logged and also shown to the
			// user in an error box.
			Activator.handleError(e);
			MessageDialog.openError(Display.getDefault().getActiveShell(),
					"Test", e.getMessage());
		}
	}
}
