/*
 * A resizable JFace dialog lists activity summaries (builds, commits, review requests and work
 * items) in a table on the left of a sash, with a details pane on the right. The kind of details
 * pane is chosen once, from the type of the first array element. Selecting a row hands the first
 * selected element to that pane through setData, which stores it and calls
 * populateActivityDetails. Column widths are written on dispose into a settings section named
 * after the dialog's simple class name, and read back when the columns are built. The links in the
 * panes build "/sf/go/" URLs on the site's connection URL for OpenWithWebBrowserAction.OpenSsoUrl,
 * while test results open in the workbench's external browser.
 */
package com.galroto.events.dialogs;

import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.actions.OpenWithWebBrowserAction;
import com.galroto.events.Activator;
import com.galroto.events.api.model.ActivitySummary;
import com.galroto.events.api.model.BuildSummary;
import com.galroto.events.api.model.CommitSummary;
import com.galroto.events.api.model.ReviewRequestSummary;
import com.galroto.events.api.model.TestResults;
import com.galroto.events.api.model.WorkItemSummary;

import java.net.URL;
import java.text.SimpleDateFormat;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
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
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class ActivitySummaryListDialog extends Dialog {

	/**
	 * Plugin-wide settings from the Activator; when they are null, getDialogSettings returns null
	 * and saved column widths are neither read nor written.
	 */
	private IDialogSettings settings = Activator.getDefault()
			.getDialogSettings();
	/**
	 * Set by createTable; the commit link handler also reads its selection to find the commit to
	 * open.
	 */
	TableViewer listViewer;
	SashForm sashForm;
	/**
	 * Stored as given; may be null or empty, in which case no details control is built.
	 */
	ActivitySummary[] activities;
	/**
	 * Null when there are no activities or the first one is none of commit, build or work item (a
	 * ReviewRequestSummary, for example); row selections then change nothing.
	 */
	ActivityDetailsControl activityControl;
	/**
	 * May be null; each link that builds a URL from it is enabled only when it is non-null.
	 */
	SourceForgeSite tfSite;
	private SelectionListener tableSelectionListener;

	public ActivitySummaryListDialog(Shell parentShell,
			ActivitySummary[] activities, SourceForgeSite tfSite) {
		super(parentShell);

		// allow the dialog to be resized
		int shellStyle = getShellStyle();
		setShellStyle(shellStyle | SWT.RESIZE);

		this.activities = activities;
		this.tfSite = tfSite;
	}

	/**
	 * The sash fills both axes, so it grows with the resizable shell; it is returned as the dialog
	 * area above the button bar.
	 */
	protected Control createDialogArea(Composite parent) {
		getShell().setText("TeamForge Events");

		sashForm = new SashForm(parent, SWT.HORIZONTAL);
		sashForm.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
				true));
		createControls(sashForm);
		return sashForm;
	}

	/**
	 * Builds the table on the left and a Group with one details control on the right; both are
	 * created directly on the sashForm field, in that order, which sets their left-to-right
	 * position.
	 */
	private void createControls(Composite parent) {
		Composite leftGroup = new Composite(sashForm, SWT.NONE);

		FillLayout leftLayout = new FillLayout(SWT.VERTICAL);
		leftGroup.setLayout(leftLayout);

		GridData data = new GridData(GridData.FILL_BOTH);
		leftGroup.setLayoutData(data);

		TableViewer tViewer = createTable(leftGroup);
		// The viewer gets the array now; the details pane stays empty until the user selects a
		// row.
		tViewer.setInput(this.activities);

		Group rightGroup = new Group(sashForm, SWT.NONE);
		rightGroup.setText("Activity Details");

		GridLayout rightLayout = new GridLayout();
		rightLayout.numColumns = 1;
		rightGroup.setLayout(rightLayout);

		data = new GridData(GridData.FILL_BOTH);
		rightGroup.setLayoutData(data);

		// Only the first element is checked, so a mixed array shows every row through that one
		// control; the build and work item controls reset themselves for rows of another type,
		// while the commit control still fills its date and ID fields.
		if (this.activities != null && this.activities.length > 0) {

			// Example: for {CommitSummary, BuildSummary} a CommitDetailsControl is built, and
			// selecting the build row disables its link and leaves the commit-only fields as they
			// were.
			if (this.activities[0] instanceof CommitSummary) {
				activityControl = new CommitDetailsControl(rightGroup, SWT.NONE);
				data = new GridData(GridData.FILL, GridData.FILL, true, true);
				activityControl.setLayoutData(data);
				activityControl.createControls();
			}

			if (this.activities[0] instanceof BuildSummary) {
				activityControl = new BuildDetailsControl(rightGroup, SWT.NONE);
				data = new GridData(GridData.FILL, GridData.FILL, true, true);
				activityControl.setLayoutData(data);
				activityControl.createControls();
			}

			if (this.activities[0] instanceof WorkItemSummary) {
				activityControl = new WorkItemDetailsControl(rightGroup, SWT.NONE);
				data = new GridData(GridData.FILL, GridData.FILL, true, true);
				activityControl.setLayoutData(data);
				activityControl.createControls();
			}
		}

	}

	/**
	 * SWT.MULTI allows several selected rows, but the details pane only ever shows the first one;
	 * the TableLayout sizes columns from the column data that createColumns adds in column order.
	 */
	private TableViewer createTable(Composite parent) {
		Table table = new Table(parent, SWT.FULL_SELECTION
				| SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);

		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		TableLayout layout = new TableLayout();
		table.setLayout(layout);

		this.listViewer = new TableViewer(table);
		createColumns(table, layout);

		listViewer.setContentProvider(new ArrayContentProvider());
		listViewer.setLabelProvider(new ActivityLabelProvider());

		// Reads the viewer's selection rather than the event's item; an empty selection yields
		// null, which passes down as a null activity and clears the build and work item panes.
		this.tableSelectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection selection = (IStructuredSelection) listViewer
						.getSelection();
				Object selectedObject = selection.getFirstElement();
				ActivitySummary selectedActivity = null;

				if (selectedObject instanceof ActivitySummary) {
					selectedActivity = (ActivitySummary) selectedObject;
				}

				populateActivityDetails(selectedActivity);
			}
		};

		// Registered on the SWT table itself, so it fires on each widget selection event.
		table.addSelectionListener(this.tableSelectionListener);

		return listViewer;
	}

	/**
	 * Saved widths are keyed by "Column." plus the header text, so renaming a header loses its
	 * stored width; a width of zero is not stored, so that column falls back to its default weight
	 * next time.
	 */
	private void createColumns(Table table, TableLayout layout) {
		// remember each column's width in the dialog settings when it is disposed
		DisposeListener disposeListener = new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				TableColumn col = (TableColumn) e.getSource();
				if (col.getWidth() > 0) {
					getDialogBoundsSettings().put(
							"Column." + col.getText(), col.getWidth());
				}
			}
		};

		// Default weights 75:200:200 share the table width in that ratio, e.g. a width of 950
		// pixels gives roughly 150, 400 and 400.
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

	/**
	 * A stored width is applied as a fixed pixel width; an absent key or "0" uses defaultWidth as
	 * a weight instead. Example: a stored "180" for Title gives a 180-pixel column, while no entry
	 * gives weight 200.
	 */
	private void setColumnWidth(TableLayout layout,
			DisposeListener disposeListener, TableColumn col, int defaultWidth) {
		String columnWidth = getDialogSettings() == null ? null
				: getDialogSettings().get("Column." + col.getText());
		if (columnWidth == null || columnWidth.equals("0")) {
			layout.addColumnData(new ColumnWeightData(defaultWidth, true));
		} else {
			layout.addColumnData(new ColumnPixelData(
					Integer.parseInt(columnWidth), true));
		}
		col.addDisposeListener(disposeListener);
	}

	/**
	 * Goes through setData so the control keeps the activity for its link handlers, which read it
	 * back with getActivity.
	 */
	private void populateActivityDetails(ActivitySummary activity) {
		if (activityControl != null) {
			activityControl.setData(activity);
		}
	}

	/**
	 * Specifies where bounds should be saved/restored. Subclasses may
	 * override
	 * 
	 * @return the IDialogSettings in which to store the bounds of the
	 *         shell at dispose time
	 */
	protected IDialogSettings getDialogBoundsSettings() {
		// Returning the same section that holds the Column.* keys also makes JFace's Dialog store
		// the shell's size and location there.
		return getDialogSettings();
	}

	/**
	 * Finds or creates the section named by the runtime class's simple name, so the first call
	 * adds it and later calls find it; returns null only when the plugin settings are null.
	 */
	private IDialogSettings getDialogSettings() {
		IDialogSettings result = null;

		if (settings != null) {
			result = settings.getSection(this.getClass().getSimpleName());
			if (result == null) {
				result = settings.addNewSection(this.getClass()
						.getSimpleName());
			}
		}

		return result;
	}

	/**
	 * Column 0 gives the type icon, column 1 the type-specific ID and column 2 a type-specific
	 * title.
	 */
	class ActivityLabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			String imgKey = getImageKey(element, columnIndex);

			return imgKey == null ? null : Activator.getDefault()
					.getImageRegistry().get(imgKey);
		}

		/**
		 * Only column 0 of the four known summary types gets a key; the key is looked up in the
		 * plugin's image registry, and other types get no icon.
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
				} else if (element instanceof WorkItemSummary) {
					imgKey = "workitem16.png";
				}
			}

			return imgKey;
		}

		/**
		 * The cast relies on the viewer's input being the ActivitySummary array.
		 */
		public String getColumnText(Object element, int columnIndex) {
			ActivitySummary activity = (ActivitySummary) element;
			String result = "";

			switch (columnIndex) {
			case 0:
				// Column 0 shows text only when there is no icon, so a summary of an unknown type
				// shows its getId there.
				result = getImageKey(element, columnIndex) == null ? activity
						.getId() : "";
				break;
			case 1:
				String id = null;

				if (activity instanceof BuildSummary) {
					id = ((BuildSummary) activity).getRemoteId();
				} else if (activity instanceof CommitSummary) {
					String revisionNo = ((CommitSummary) activity)
							.getRevisionNumber();
					if (!Activator.isNullOrEmpty(revisionNo)) {
						// A revision longer than nine characters is cut to its first eight; one of
						// exactly nine is kept whole. Example: a 10-character revision shows 8
						// characters, a 9-character one shows all 9.
						id = revisionNo.length() > 9 ? revisionNo.substring(0,
								8) : revisionNo;
					}
				} else if (activity instanceof ReviewRequestSummary) {
					id = ((ReviewRequestSummary) activity).getRemoteId();
				} else if (activity instanceof WorkItemSummary) {
					id = ((WorkItemSummary) activity).getRemoteId();
				}

				// Falls back to getId when the type-specific ID is null or the type is unknown,
				// and for commits when isNullOrEmpty holds for the revision.
				result = id == null ? activity.getId() : id;
				break;
			case 2:
				String title = null;

				if (activity instanceof BuildSummary) {
					// A build row uses its build URL as the title.
					title = ((BuildSummary) activity).getBuildUrl();
				} else if (activity instanceof CommitSummary) {
					title = ((CommitSummary) activity).getMessage();
				} else if (activity instanceof ReviewRequestSummary) {
					title = ((ReviewRequestSummary) activity).getSummary();
				} else if (activity instanceof WorkItemSummary) {
					title = ((WorkItemSummary) activity).getSummary();
				}

				// Stays null for a summary of an unknown type.
				result = title;
				break;
			}

			return result;
		}

		/**
		 * The labels never change after creation, so no listeners are kept and no property affects
		 * them.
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
	 * Base pane with a two-column label/value grid for the creation date and ID; createControls
	 * must run after construction, and until then the text fields are null, which
	 * populateActivityDetails checks.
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
			this.setLayout(layout);

			GridData data = null;

			Label createdOnLabel = new Label(this, SWT.NONE);
			createdOnLabel.setText("Reported on");
			data = new GridData(GridData.BEGINNING, SWT.CENTER, false,
					false);
			createdOnLabel.setLayoutData(data);

			// Read-only and without a border, unlike the ID field below it.
			this.createdOnText = new Text(this, SWT.READ_ONLY);
			data = new GridData(GridData.FILL, SWT.DEFAULT, true, false);
			this.createdOnText.setLayoutData(data);

			Label idLabel = new Label(this, SWT.NONE);
			idLabel.setText("ID");
			data = new GridData(GridData.BEGINNING, SWT.CENTER, false,
					false);
			idLabel.setLayoutData(data);

			this.idText = new Text(this, SWT.READ_ONLY | SWT.BORDER);
			data = new GridData(GridData.FILL, SWT.DEFAULT, true, false);
			this.idText.setLayoutData(data);
		}

		/**
		 * SimpleDateFormat.getInstance() gives the default locale's short date and time style.
		 * With a null activity or a null creation date the date field keeps whatever it last
		 * showed, while the ID field is cleared.
		 */
		protected void populateActivityDetails(ActivitySummary activity) {
			if (this.createdOnText != null) {
				if (activity != null && activity.getCreatedAt() != null) {
					this.createdOnText.setText((SimpleDateFormat
							.getInstance().format(activity.getCreatedAt())));
				}
			}
			if (this.idText != null) {
				this.idText.setText(activity == null ? "" : activity.getId());
			}
		}

		@Override
		public void setData(Object data) {
			// The data is stored first so that getActivity, and the link handlers that use it, see
			// the new activity; any data that is not an ActivitySummary is treated as null.
			super.setData(data);

			ActivitySummary activity = null;
			if (data instanceof ActivitySummary) {
				activity = (ActivitySummary) data;
			}

			this.populateActivityDetails(activity);
		}

		protected ActivitySummary getActivity() {
			ActivitySummary activity = null;
			if (this.getData() instanceof ActivitySummary) {
				activity = (ActivitySummary) this.getData();
			}

			return activity;
		}

		/**
		 * A null URL is ignored; a malformed URL or a failure to open the browser goes to the
		 * desktop Activator's handleError.
		 */
		protected void openWithExternalBrowser(String urlStr) {
			if (urlStr != null) {
				try {
					URL url = new URL(urlStr);
					PlatformUI.getWorkbench().getBrowserSupport()
							.getExternalBrowser().openURL(url);
				} catch (Exception e1) {
					com.galroto.desktop.Activator.handleError(e1);
				}
			}
		}
	}

	class CommitDetailsControl extends ActivityDetailsControl {
		protected Text committerText;
		protected Text msgText;
		protected Text revisionText;
		protected Link tfLink;

		public CommitDetailsControl(Composite parent, int style) {
			super(parent, style);
		}

		@Override
		public void createControls() {
			// The superclass adds the date and ID rows first, so the commit rows follow them in
			// the same two-column grid.
			super.createControls();

			GridLayout layout = new GridLayout();
			layout.numColumns = 2;
			this.setLayout(layout);

			GridData data = null;

			// Spans both columns so the message text can use the full width, 60 pixels high.
			Group msgGroup = new Group(this, SWT.NONE);
			msgGroup.setText("Log Message");
			layout = new GridLayout();
			layout.numColumns = 1;
			msgGroup.setLayout(layout);
			data = new GridData(GridData.FILL, SWT.DEFAULT, true, false);
			data.horizontalSpan = 2;
			msgGroup.setLayoutData(data);

			this.msgText = new Text(msgGroup, SWT.READ_ONLY | SWT.MULTI);
			data = new GridData(GridData.FILL, GridData.FILL, true, true);
			data.heightHint = 60;
			this.msgText.setLayoutData(data);

			Label committerLabel = new Label(this, SWT.NONE);
			committerLabel.setText("Committer");
			data = new GridData(GridData.BEGINNING, SWT.DEFAULT, false,
					false);
			committerLabel.setLayoutData(data);

			this.committerText = new Text(this, SWT.READ_ONLY | SWT.BORDER);
			data = new GridData(GridData.FILL, SWT.DEFAULT, true, false);
			this.committerText.setLayoutData(data);

			Label revisionLabel = new Label(this, SWT.NONE);
			revisionLabel.setText("Revision");
			data = new GridData(GridData.BEGINNING, SWT.DEFAULT, false,
					false);
			revisionLabel.setLayoutData(data);

			this.revisionText = new Text(this, SWT.READ_ONLY | SWT.BORDER);
			data = new GridData(GridData.FILL, SWT.DEFAULT, true, false);
			this.revisionText.setLayoutData(data);

			// Stays disabled until a settled commit is shown and a site is present.
			this.tfLink = new Link(this, SWT.WRAP);
			this.tfLink.setEnabled(false);
			this.tfLink.setText("<A>Open in TeamForge</A>");
			data = new GridData(GridData.FILL, SWT.DEFAULT, true, false);
			data.horizontalSpan = 2;
			this.tfLink.setLayoutData(data);
			// Takes the commit from the table selection rather than getActivity. The URL is the
			// connection URL, "/sf/go/" and the commit's ctf ID; nothing opens when the commit has
			// no ctf item.
			this.tfLink.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					IStructuredSelection selection = (IStructuredSelection) listViewer
							.getSelection();
					Object selectedObject = selection.getFirstElement();

					if (selectedObject instanceof CommitSummary) {
						CommitSummary commit = (CommitSummary) selectedObject;
						if (commit.getCtfItem() != null) {
							String goUrl = tfSite.getConnectionUrl()
									+ "/sf/go/"
									+ commit.getCtfItem().getCtfId();
							OpenWithWebBrowserAction.OpenSsoUrl(tfSite, goUrl,
									true);
						}
					}
				}
			});
		}

		/**
		 * The message, committer and revision are shown only once a commit is settled, and are
		 * empty before then; for a non-commit activity these fields keep their previous values.
		 */
		@Override
		public void populateActivityDetails(ActivitySummary activity) {
			super.populateActivityDetails(activity);

			boolean isLinkEnabled = false;

			if (activity instanceof CommitSummary) {
				CommitSummary commit = (CommitSummary) activity;
				if (this.msgText != null) {
					this.msgText.setText(commit.isSettled() ? commit
							.getMessage() : "");
				}
				if (this.committerText != null) {
					this.committerText.setText(commit.isSettled() ? commit
							.getCreatedBy() : "");
				}
				if (this.revisionText != null) {
					this.revisionText
							.setText(commit.isSettled() ? commit
									.getRevisionNumber() : "");
				}

				if (this.tfLink != null) {
					isLinkEnabled = commit.isSettled() && tfSite != null;
				}
			}

			// Anything other than a settled commit with a site leaves the link disabled, including a
			// null selection.
			this.tfLink.setEnabled(isLinkEnabled);
		}
	}

	class BuildDetailsControl extends ActivityDetailsControl {
		protected Text durationText;
		protected Text statusText;
		protected Link testsLink;
		protected Link buildLink;

		public BuildDetailsControl(Composite parent, int style) {
			super(parent, style);
		}

		@Override
		public void createControls() {
			// The superclass adds the date and ID rows first; the build rows, the test group and
			// the link follow in the same two-column grid.
			super.createControls();

			GridLayout layout = new GridLayout();
			layout.numColumns = 2;
			this.setLayout(layout);

			GridData data = null;

			Label durationLabel = new Label(this, SWT.NONE);
			durationLabel.setText("Duration");
			data = new GridData(GridData.BEGINNING, SWT.CENTER, false,
					false);
			durationLabel.setLayoutData(data);

			this.durationText = new Text(this, SWT.READ_ONLY | SWT.BORDER);
			data = new GridData(GridData.FILL, SWT.DEFAULT, true, false);
			this.durationText.setLayoutData(data);

			Label statusLabel = new Label(this, SWT.NONE);
			statusLabel.setText("Status");
			data = new GridData(GridData.BEGINNING, SWT.CENTER, false,
					false);
			statusLabel.setLayoutData(data);

			this.statusText = new Text(this, SWT.READ_ONLY | SWT.BORDER);
			data = new GridData(GridData.FILL, SWT.DEFAULT, true, false);
			this.statusText.setLayoutData(data);

			// Spans both columns; the link inside reads "None" until a build with test results is
			// shown.
			Group testGroup = new Group(this, SWT.NONE);
			testGroup.setText("Test Results");
			layout = new GridLayout();
			layout.numColumns = 2;
			testGroup.setLayout(layout);
			data = new GridData(GridData.FILL, SWT.DEFAULT, true, false);
			data.horizontalSpan = 2;
			testGroup.setLayoutData(data);

			this.testsLink = new Link(testGroup, SWT.WRAP);
			this.testsLink.setText("None");
			this.testsLink.setEnabled(false);
			data = new GridData(GridData.FILL, SWT.DEFAULT, true, false);
			this.testsLink.setLayoutData(data);
			// Opens the test results URL in the external browser when both the results and their
			// URL are present.
			this.testsLink.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					ActivitySummary activity = getActivity();
					if (activity instanceof BuildSummary) {
						BuildSummary build = (BuildSummary) activity;
						if (build.getTestResults() != null
								&& build.getTestResults().getUrl() != null) {
							openWithExternalBrowser(build.getTestResults()
									.getUrl());
						}
					}
				}
			});

			// The URL is the connection URL, then "/sf/go/build_", then the build's opaque ID;
			// populateActivityDetails enables the link only when the site and the opaque ID are
			// both non-null.
			this.buildLink = new Link(this, SWT.WRAP);
			this.buildLink.setEnabled(false);
			this.buildLink.setText("<A>Build details...</A>");
			data = new GridData(GridData.FILL, SWT.DEFAULT, true, false);
			data.horizontalSpan = 2;
			this.buildLink.setLayoutData(data);
			this.buildLink.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					ActivitySummary activity = getActivity();
					if (activity instanceof BuildSummary) {
						BuildSummary build = (BuildSummary) activity;
						String goUrl = tfSite.getConnectionUrl()
								+ "/sf/go/"
								+ "build_"
								+ build.getOpaqueId();
						OpenWithWebBrowserAction
								.OpenSsoUrl(tfSite, goUrl, true);
					}
				}
			});
		}

		/**
		 * Does not call the superclass; it fills the date and ID fields itself, with the ID taken
		 * from getRemoteId rather than getId.
		 */
		@Override
		public void populateActivityDetails(ActivitySummary activity) {
			BuildSummary build = null;
			if (activity instanceof BuildSummary) {
				build = (BuildSummary) activity;
			}

			if (build == null) {
				reset();
			} else {
				if (activity.getCreatedAt() != null) {
					this.createdOnText.setText((SimpleDateFormat
							.getInstance().format(activity.getCreatedAt())));
				} else {
					this.createdOnText.setText("");
				}
				this.idText.setText(build.getRemoteId());
				// The duration is shown as its raw string form, with no unit added.
				this.durationText.setText(build.getDuration() + "");
				this.statusText
						.setText((build.getStatus() == null ? "" : build
								.getStatus().getType()));
				if (build.getTestResults() == null) {
					this.testsLink.setText("None");
					this.testsLink.setEnabled(false);
				} else {
					TestResults testResults = build.getTestResults();
					// Example: 10 passed, 2 failed and 1 ignored gives "10 passed, 2 failed, 1
					// ignored. Details...", with Details... as the only clickable anchor.
					this.testsLink.setText(testResults.getPassedCount()
							+ " passed, " + testResults.getFailedCount()
							+ " failed, " + testResults.getIgnoredCount()
							+ " ignored. <A>Details...</A>");
					this.testsLink.setEnabled(true);
				}

				this.buildLink
						.setEnabled(tfSite != null
								&& build.getOpaqueId() != null);
			}
		}

		/**
		 * Puts every field and link back to the state that createControls leaves, so it requires
		 * createControls to have run.
		 */
		public void reset() {
			this.createdOnText.setText("");
			this.idText.setText("");
			this.durationText.setText("");
			this.statusText.setText("");
			this.testsLink.setText("None");
			this.testsLink.setEnabled(false);
			this.buildLink.setEnabled(false);
		}
	}

	class WorkItemDetailsControl extends ActivityDetailsControl {
		protected Text summaryText;
		protected Text descriptionText;
		protected Text statusText;
		protected Link wiLink;

		public WorkItemDetailsControl(Composite parent, int style) {
			super(parent, style);
		}

		@Override
		public void createControls() {
			// The superclass adds the date and ID rows first; summary, description group, status
			// and link follow in order.
			super.createControls();

			GridLayout layout = new GridLayout();
			layout.numColumns = 2;
			this.setLayout(layout);

			GridData data = null;

			Label summaryLabel = new Label(this, SWT.NONE);
			summaryLabel.setText("Summary");
			data = new GridData(GridData.BEGINNING, SWT.CENTER, false,
					false);
			summaryLabel.setLayoutData(data);

			this.summaryText = new Text(this, SWT.READ_ONLY | SWT.BORDER);
			data = new GridData(GridData.FILL, SWT.DEFAULT, true, false);
			this.summaryText.setLayoutData(data);

			Group descrGroup = new Group(this, SWT.NONE);
			descrGroup.setText("Description");
			layout = new GridLayout();
			layout.numColumns = 1;
			descrGroup.setLayout(layout);
			data = new GridData(GridData.FILL, SWT.DEFAULT, true, false);
			data.horizontalSpan = 2;
			descrGroup.setLayoutData(data);

			this.descriptionText = new Text(descrGroup, SWT.READ_ONLY
					| SWT.MULTI);
			data = new GridData(GridData.FILL, GridData.FILL, true, true);
			data.heightHint = 60;
			this.descriptionText.setLayoutData(data);

			Label statusLabel = new Label(this, SWT.NONE);
			statusLabel.setText("Status");
			data = new GridData(GridData.BEGINNING, SWT.CENTER, false,
					false);
			statusLabel.setLayoutData(data);

			this.statusText = new Text(this, SWT.READ_ONLY | SWT.BORDER);
			data = new GridData(GridData.FILL, SWT.DEFAULT, true, false);
			this.statusText.setLayoutData(data);

			this.wiLink = new Link(this, SWT.WRAP);
			this.wiLink.setEnabled(false);
			this.wiLink.setText("<A>Work item details...</A>");
			data = new GridData(GridData.FILL, SWT.DEFAULT, true, false);
			data.horizontalSpan = 2;
			this.wiLink.setLayoutData(data);
			// The URL is the connection URL, "/sf/go/" and the work item's remote ID.
			this.wiLink.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					ActivitySummary activity = getActivity();
					if (activity instanceof WorkItemSummary) {
						WorkItemSummary wi = (WorkItemSummary) activity;
						String goUrl = tfSite.getConnectionUrl()
								+ "/sf/go/"
								+ wi.getRemoteId();
						OpenWithWebBrowserAction.OpenSsoUrl(tfSite, goUrl,
								true);
					}
				}
			});
		}

		/**
		 * Does not call the superclass; a non-work-item or null activity clears every field
		 * through reset.
		 */
		@Override
		public void populateActivityDetails(ActivitySummary activity) {
			WorkItemSummary wi = null;
			if (activity instanceof WorkItemSummary) {
				wi = (WorkItemSummary) activity;
			}

			if (wi == null) {
				reset();
			} else {
				if (activity.getCreatedAt() != null) {
					this.createdOnText.setText((SimpleDateFormat
							.getInstance().format(activity.getCreatedAt())));
				} else {
					this.createdOnText.setText("");
				}
				// A missing remote ID shows as an empty field rather than falling back to getId.
				this.idText.setText(wi.getRemoteId() == null ? "" : wi.getRemoteId());
				this.summaryText.setText(wi.getSummary());
				this.descriptionText.setText(wi.getDescription());
				this.statusText.setText(wi.getRemoteStatusId());
				// The work item link is clickable only with a remote id, which also forms its URL
				// after "/sf/go/", and a site to open it on.
				this.wiLink.setEnabled(wi.getRemoteId() != null && tfSite != null);
			}
		}

		/**
		 * Restores the empty, link-disabled state that createControls leaves.
		 */
		public void reset() {
			this.createdOnText.setText("");
			this.idText.setText("");
			this.summaryText.setText("");
			this.descriptionText.setText("");
			this.statusText.setText("");
			this.wiLink.setEnabled(false);
		}
	}

}
