/*
 * An expandable panel with a twistie that shows one commit: its log message, committer, revision,
 * linked reviews and builds, and a table of changed paths. The constructor builds every widget
 * once through createControls, and setInput later stores the site and commit and refills all
 * widgets through populateDetails. getReviews and getBuilds pick review and build entries out of
 * the commit's activities array by type, and populateDetails joins them into link text. Both links
 * share one click listener, which opens a URL built from the site's connection URL and the clicked
 * href, but only while a site is set.
 */
package com.galroto.events.dialogs.pf;

import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.actions.OpenWithWebBrowserAction;
import com.galroto.events.api.model.ActivitySummary;
import com.galroto.events.api.model.BuildSummary;
import com.galroto.events.api.model.CommitSummary;
import com.galroto.events.api.model.PathChange;
import com.galroto.events.api.model.ReviewRequestSummary;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

public class CommitComposite extends ExpandableComposite {
	/**
	 * May be null; populateDetails, getReviews and getBuilds then show empty values.
	 */
	private WorkItemsDialog.CommitData commit;
	private Text committerText;
	private Text revisionText;
	private Text logText;
	private TableViewer pathViewer;
	private Link reviewLink;
	private Link buildLink;

	/**
	 * When null, review and build text is written without anchors and link clicks are cancelled.
	 */
	private SourceForgeSite tfSite;
	/**
	 * Registered on both reviewLink and buildLink, so it tells reviews and builds apart only by
	 * the href prefix.
	 */
	private SelectionListener linkClickedListener;
	
	public CommitComposite(Composite parent, int style) {					
		super(parent,style,ExpandableComposite.TWISTIE);
		createControls();
	}
	
	/**
	 * Either argument may be null. The widgets are refilled at once, which relies on
	 * createControls having run in the constructor.
	 */
	public void setInput(SourceForgeSite tfSite, WorkItemsDialog.CommitData commit) {
		this.commit = commit;
		this.tfSite = tfSite;
		populateDetails();
	}

	@Override
	public void dispose() {
		// Clearing the site after disposal sends any late link event down the listener's no-site
		// branch.
		super.dispose();
		this.tfSite = null;
	}

	private void populateDetails() {
		CommitSummary activity = commit == null ? null : commit.activity;
		// The section header shows the commit's creation time through toString, or stays empty
		// when there is no activity or no time.
		super.setText(activity == null || activity.getCreatedAt() == null ? "" : activity.getCreatedAt().toString());
		
		ReviewRequestSummary[] reviews = getReviews();

		StringBuilder sb = new StringBuilder();
		String reviewsStr;
		// The first flag puts ", " only between entries, so two reviews give "A, B" and none gives
		// an empty string.
		if (reviews.length != 0) {
			boolean first = true;
			for (ReviewRequestSummary review : reviews) {
				if (!first) {
					sb.append(", ");
				} else {
					first = false;
				}
				
				// With a site, reviewer N of review X becomes <A href="review_X">N</A>, and the
				// listener later appends that href to the go URL.
				String reviewStr = tfSite == null ? review.getCreatedBy() : String.format("<A href=\"review_%1$s\">%2$s</A>", review.getOpaqueId(), review.getCreatedBy());
				sb.append(reviewStr);
			}
		}
		reviewsStr = sb.toString();
		reviewLink.setText(reviewsStr);

		BuildSummary[] builds = getBuilds();
		
        sb = new StringBuilder();
        String buildsStr;
        if (builds.length != 0) {  
        	boolean first = true;
			for (BuildSummary build : builds) {
				if (!first) {
					sb.append(", ");
				} else {
					first = false;
				}

				// There are four cases. Without a site you get "R" or "R (type)". With a site the
				// remote id R is wrapped in an anchor with href "build_" plus the opaque id, and
				// any status type is appended outside the anchor.
				String buildStr = tfSite == null ? (build.getStatus() == null ? build.getRemoteId() : String.format("%1$s (%2$s)", build.getRemoteId(), build.getStatus().getType())) : 
								  (build.getStatus() == null ? String.format("<A href=\"build_%1$s\">%2$s</A>", build.getOpaqueId(), build.getRemoteId()) : String.format("<A href=\"build_%1$s\">%2$s</A> (%3$s)", build.getOpaqueId(), build.getRemoteId(), build.getStatus().getType()));
				sb.append(buildStr);
			}
        }
        buildsStr = sb.toString();
        buildLink.setText(buildsStr);
		
		logText.setText(activity==null?"":activity.getMessage());
		committerText.setText(activity==null?"":activity.getCreatedBy());
		revisionText.setText(activity==null?"":activity.getRevisionNumber());
	
		// A null input empties the path table. Otherwise the change array goes through the
		// ArrayContentProvider set in createTable.
		pathViewer.setInput(activity==null?null:activity.getPathChanges());
	}

	
	private void createControls() {
		// The grid sits inside a scrolled composite, so a section smaller than its content can
		// scroll instead of clipping.
		ScrolledComposite client = new ScrolledComposite(this, SWT.NONE);
		
		
		GridLayout layout = new GridLayout();
		GridData data = null;
		Composite collapsible = new Composite(client, SWT.NONE);
		layout = new GridLayout();
		// Each row pairs a caption in the first column with a value that fills the second. The log
		// and the table span both columns.
		layout.numColumns = 2;
		collapsible.setLayout(layout);
		
		logText = new Text(collapsible, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY);
		data = new GridData(SWT.FILL,SWT.DEFAULT,true,false);
		data.horizontalSpan = 2;
		// The log is limited to about 50 pixels high. Longer messages wrap and scroll vertically.
		data.heightHint = 50;
		logText.setLayoutData(data);
				
		Label committerLabel = new Label(collapsible, SWT.NONE);
		committerLabel.setText("Changed by:");
		data = new GridData(SWT.BEGINNING,SWT.DEFAULT,false,false);
		committerLabel.setLayoutData(data);
		committerText = new Text(collapsible, SWT.READ_ONLY | SWT.BORDER);
		data = new GridData(SWT.FILL,SWT.DEFAULT,true,false);
		committerText.setLayoutData(data);

		Label revisionLabel = new Label(collapsible, SWT.NONE);
		revisionLabel.setText("Revision:");
		data = new GridData(SWT.BEGINNING,SWT.DEFAULT,false,false);
		revisionLabel.setLayoutData(data);
		revisionText = new Text(collapsible, SWT.READ_ONLY | SWT.BORDER);
		data = new GridData(SWT.FILL,SWT.DEFAULT,true,false);
		revisionText.setLayoutData(data);

		Label reviewLabel = new Label(collapsible, SWT.NONE);
		reviewLabel.setText("Reviewed by:");
		data = new GridData(SWT.BEGINNING,SWT.DEFAULT,false,false);
		reviewLabel.setLayoutData(data);
		reviewLink = new Link(collapsible, SWT.NONE);
		data = new GridData(SWT.FILL,SWT.DEFAULT,true,false);
		reviewLink.setLayoutData(data);

		Label buildLabel = new Label(collapsible, SWT.NONE);
		buildLabel.setText("Builds:");
		data = new GridData(SWT.BEGINNING,SWT.DEFAULT,false,false);
		buildLabel.setLayoutData(data);

		buildLink = new Link(collapsible, SWT.NONE);
		data = new GridData(SWT.FILL,SWT.DEFAULT,true,false);
		buildLink.setLayoutData(data);
		
		// For an anchor click, e.text holds the href, so "build_X" opens the connection URL
		// followed by "/sf/go/build_X". Without a site, doit is set to false to cancel the event.
		linkClickedListener = new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (tfSite != null) {
				  String goUrl =  tfSite.getConnectionUrl() + "/sf/go/" + e.text;
				  OpenWithWebBrowserAction.OpenSsoUrl(tfSite, goUrl, true);
				}
				else
					e.doit = false;
			}
		};
		
		reviewLink.addSelectionListener(linkClickedListener);
		buildLink.addSelectionListener(linkClickedListener);

		
		// The table is created last, so it takes a new full-width row below the builds line.
		createTable(collapsible);
						
		client.setContent(collapsible);
		client.setExpandVertical(true);
		client.setExpandHorizontal(true);
		// Registers the scrolled composite as the part that the twistie shows and hides.
		setClient(client);
	}

	/**
	 * Create the TableViewer
	 * @param parent
	 */
	private TableViewer createTable(Composite parent) {
		// Create the table
		Table table = new Table(parent, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// Set up the table layout
		TableLayout layout = new TableLayout();
		table.setLayout(layout);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		gridData.horizontalSpan = 2;
		// The table takes the full width with a height hint of 100 pixels and does not grab extra
		// vertical space.
		gridData.heightHint = 100;
		table.setLayoutData(gridData);

		// Create viewer and some columns
		pathViewer = new TableViewer(table);
		// Columns are created after the viewer, and each one adds a layout entry in column order,
		// so the entries line up with the label provider's column indexes.
		createColumns(table, layout);

		// Use ArrayContentProvider for contents (the input is an array
		// of PathChange)
		pathViewer.setContentProvider(new ArrayContentProvider());
		pathViewer.setLabelProvider(new PathChangeLabelProvider());

		return pathViewer;
	}

	/**
	 * Create the columns
	 * @param table
	 * @param layout
	 */
	private void createColumns(final Table table, TableLayout layout) {
		DisposeListener disposeListener = new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				TableColumn source = (TableColumn) e.getSource();
			}
		};

		TableColumn col = new TableColumn(table, SWT.NONE);
		col.setResizable(true);
		col.setText("Action");
		// Weights of 75 and 200 split the table width in proportion. At 550 pixels, Action gets
		// about 150 and Path about 400.
		setColumnWidth(layout, disposeListener, col, 75);

		col = new TableColumn(table, SWT.NONE);
		col.setResizable(true);
		col.setText("Path");
		setColumnWidth(layout, disposeListener, col, 200);		
	}
	
	private void setColumnWidth(TableLayout layout, DisposeListener disposeListener, TableColumn col, int defaultWidth){
		String columnWidth = null;
		if (columnWidth == null || columnWidth.equals("0")) {
			layout.addColumnData(new ColumnWeightData(defaultWidth, true));
		} else {
			layout.addColumnData(new ColumnPixelData(Integer.parseInt(columnWidth), true));
		}
		col.addDisposeListener(disposeListener);
		
	}
	
	/**
	 * Returns a new array on every call, keeping the order of the activities. It is empty, never
	 * null, when there is no commit or no activities array.
	 */
	public ReviewRequestSummary[] getReviews() {
		List<ReviewRequestSummary> reviews = new ArrayList<ReviewRequestSummary>();
		ActivitySummary[] activities = commit == null ? null : commit.activities;
		if (activities != null) {
			for (ActivitySummary activity : activities) {
				if (activity instanceof ReviewRequestSummary) {
					reviews.add((ReviewRequestSummary)activity);
				}
			}
		}
		
		ReviewRequestSummary[] reviewArray = new ReviewRequestSummary[reviews.size()];
		reviews.toArray(reviewArray);
		return reviewArray;
	}
	
	/**
	 * Same filtering as getReviews, but it keeps BuildSummary entries. Each call builds a new
	 * array.
	 */
	public BuildSummary[] getBuilds() {
		List<BuildSummary> builds = new ArrayList<BuildSummary>();
		ActivitySummary[] activities = commit == null ? null : commit.activities;
		if (activities != null) {
			for (ActivitySummary build : activities) {
				if (build instanceof BuildSummary) {
					builds.add((BuildSummary)build);
				}
			}
		}
		
		BuildSummary[] buildArray = new BuildSummary[builds.size()];
		builds.toArray(buildArray);
		return buildArray;
	
	}

	
	
	
	/**
	 * Supplies text only: column 0 is the change type and column 1 is the path. Since
	 * isLabelProperty returns false, a property change never forces a relabel.
	 */
	class PathChangeLabelProvider implements ITableLabelProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			// The cast requires every element to be a PathChange, which holds because the input is
			// the array from getPathChanges.
			PathChange activity = (PathChange)element;
			switch (columnIndex) {
			case 0:
				return activity.getType();
			case 1:
				return activity.getPath();
			}	
			// Any column index other than 0 or 1 gets an empty string instead of failing.
			return "";
		}

		@Override
		public void addListener(ILabelProviderListener listener) {
		}

		@Override
		public void dispose() {
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {
		}

	}

	
}
