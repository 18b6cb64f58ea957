/*
 * Builds a "Bill of Materials" report from commit activities, their associated activities
 * (reviews, builds, custom items), tracker artifacts and repository data, and shows it as wiki
 * text in a resizable dialog. The caller passes the data in through setInput before the dialog
 * opens. The Generate button calls generate(), which fills four sorted row caches once, reads
 * TeamForge associations in a cancelable progress dialog if that option is checked, and then
 * renders the sections through a JspWiki or Markdown formatter. The output can be copied to the
 * clipboard, or saved as a TeamForge wiki page when OK is pressed. Two checkbox states are kept in
 * the desktop plugin's dialog settings and are read again on each render.
 */
package com.galroto.events.dialogs.pf;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.AbstractSourceForgeSite;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.QuerySite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.actions.OpenWithWebBrowserAction;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.model.Query;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.events.Activator;
import com.galroto.events.api.EventsClient;
import com.galroto.events.api.model.Activities;
import com.galroto.events.api.model.ActivityHelper;
import com.galroto.events.api.model.ActivitySummary;
import com.galroto.events.api.model.BuildSummary;
import com.galroto.events.api.model.CommitSummary;
import com.galroto.events.api.model.CustomSummary;
import com.galroto.events.api.model.PathChange;
import com.galroto.events.api.model.ReviewRequestSummary;
import com.galroto.events.api.model.SourceDisplayData;
import com.galroto.teamforge.api.main.AssociationList;
import com.galroto.teamforge.api.main.AssociationRow;
import com.galroto.teamforge.api.scm.CommitDO;
import com.galroto.teamforge.api.scm.RepositoryDO;
import com.galroto.teamforge.api.wiki.WikiClient;
import com.galroto.teamforge.api.wiki.WikiPageDO;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The row caches (bomArtifacts, bomCommits, bomFiles, bomCustom) are null until the first Generate
 * and are reused afterwards, so a later Generate only re-renders from them.
 */
public class BoMDialog extends Dialog {

	/**
	 * Row property keys. BomTableRow lowercases every property name, so these match the column
	 * headers case-insensitively, for example "ID" finds "id" and "Failed Builds" finds "failed
	 * builds".
	 */
	private static final String PROPERTY_ID = "id";

	/**
	 * Holds the activity's own id. BomTableRow.getId falls back to it when a row has no "id"
	 * value, and bomCustom uses it as its map key.
	 */
	private static final String PROPERTY_EVENTID = "eventid";

	/**
	 * Header name of the commit column that lists review request ids; an empty cell here can be
	 * highlighted yellow.
	 */
	private static final String PROPERTY_REVIEWED = "reviewed";

	/**
	 * Header name of the commit column for builds whose status is not FAILURE.
	 */
	private static final String PROPERTY_BUILDS = "builds";

	/**
	 * Header name of the commit column for FAILURE builds; a non-empty cell is given a red
	 * background in the JspWiki commits table.
	 */
	private static final String PROPERTY_FAILEDBUILDS = "failed builds";

	/**
	 * Settings keys for the two option checkboxes. IDialogSettings.getBoolean returns false for a
	 * key that was never stored, so both options start unchecked.
	 */
	private static final String PREVIOUS_INCLUDE_ASSOCIATIONS = "BoMDialog.includeassociations";

	private static final String PREVIOUS_HIGHLIGHT_UNREVIEWED_COMMITS = "BoMDialog.highlightunreviewedcommits";

	/**
	 * Joins the values of a multi-valued cell, for example two review ids become "r1, r2".
	 */
	private static final String MULTI_VALUE_SEPARATOR = ", ";

	/**
	 * Comes from the desktop plugin's singleton, so the stored checkbox states outlive this dialog
	 * instance.
	 */
	private IDialogSettings settings = com.galroto.desktop.Activator
			.getDefault().getDialogSettings();

	/**
	 * Report output. Its modify listener sets the enabled state of the clipboard button, the save
	 * checkbox, the save group and OK, so every setText in generate updates them.
	 */
	StyledText bomViewer;

	/**
	 * Button for copying the output to system clipboard
	 */
	Button clipboardButton;
	/**
	 * Button, which runs the {@link #generate()} code
	 */
	Button generateButton;
	/**
	 * Button, which defines "Include Associations" _user_setting_. Checked if
	 * the {@link #associations} array should be included in the output. The
	 * state of this button (checked/unchecked) is saved in
	 * {@link IDialogSettings settings}.
	 */
	Button associationButton;

	/**
	 * When checked, data rows of the JspWiki commits table with an empty Reviewed cell get a
	 * yellow background.
	 */
	Button highlightUnreviewedCommitsButton;

	/**
	 * When checked the results of the {@link #generate()} method are saved to a
	 * TeamForge wiki
	 */
	Button saveToTfButton;
	/**
	 * Contains {@link #wikiPageIdTitleText} and {@link #wikiPageCommentText}
	 * controls
	 */
	Composite saveGrp;

	/**
	 * Report artifacts. readAssociations looks association ids up in this map's keys, so its keys
	 * are expected to be artifact ids.
	 */
	Map<String, Artifact> artifacts;

	/**
	 * Repository data keyed by commit source id. getRepositoryData adds the entries it fetches
	 * over SOAP, and it creates the map if it is null.
	 */
	Map<String, RepositoryDO> repositories;
	/**
	 * {@link ActivitySummary Activities} holding the commits of the report.
	 */
	Activities commitActivities;

	/**
	 * Set of {@link ActivitySummary activies} associated with the
	 * {@link #bomCommits} items.
	 */
	Activities associationActivities;

	/**
	 * Display names of activity sources, merged from both activity sets by setInput; if a key
	 * exists in both, the commit entry wins.
	 */
	Map<String, SourceDisplayData> sourceDisplayData;
	/**
	 * Contains the current project or project folder site
	 */
	AbstractSourceForgeSite folderSite;
	/**
	 * Current TeamForge instance
	 */
	SourceForgeSite tfSite;

	ScmChangesDialog.ScmChangeRow[] rows;

	/**
	 * Single listener for all button controls
	 */
	SelectionListener selectionListener;

	/**
	 * Association rows shown in the Associations section. A null value means they have not been
	 * read yet, and generate then triggers readAssociations.
	 */
	AssociationRow[] associations;

	/**
	 * Association lists already fetched, keyed by artifact id. They survive a cancelled read so a
	 * retry does not fetch them again, and they are discarded after a full pass.
	 */
	Map<String, AssociationList> cancelledAssociations;
	/**
	 * Set when the page has been successfully created/updated on TeamForge.
	 * Check this object for {@code null} before get/set data (id, version,
	 * etc.)
	 */
	WikiPageDO wikiPage;

	/**
	 * Wiki page title, or an existing page id; saveToTeamForge treats the whole text matching
	 * "wiki" plus digits, for example "wiki42", as an id.
	 */
	Text wikiPageIdTitleText;

	/**
	 * Becomes the version comment of the created or updated wiki page.
	 */
	Text wikiPageCommentText;

	/**
	 * When {@code true} the wiki page can be saved to TeamForge
	 */
	private boolean allowSaveToTeamForge = false;

	/**
	 * Adds SWT.RESIZE to the default shell style. A single listener serves all five buttons, and
	 * it picks the action by comparing the event source with each button field.
	 */
	public BoMDialog(Shell parentShell) {
		super(parentShell);
		int shellStyle = getShellStyle();
		setShellStyle(shellStyle | SWT.RESIZE);
		selectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (e.getSource() == associationButton) {
					// The two option checkboxes write their state straight into settings.
					// includeAssociations() and isUnreviewedCommitsHighlighted() read it back from
					// there, so no field has to be kept in sync.
					settings.put(PREVIOUS_INCLUDE_ASSOCIATIONS,
							associationButton.getSelection());
				} else if (e.getSource() == highlightUnreviewedCommitsButton) {
					settings.put(PREVIOUS_HIGHLIGHT_UNREVIEWED_COMMITS,
							highlightUnreviewedCommitsButton.getSelection());
				} else if (e.getSource() == clipboardButton) {
					copyToClipboard();
				} else if (e.getSource() == generateButton) {
					generate();
				} else if (e.getSource() == saveToTfButton) {
					// Enabling or disabling the composite switches input to the title and comment
					// fields as a whole. OK is then re-evaluated, because canFinish depends on
					// this checkbox.
					saveGrp.setEnabled(saveToTfButton.getSelection());
					getButton(IDialogConstants.OK_ID)
							.setEnabled(canFinish());
				}
			}
		};
	}

	/**
	 * Must be called before Generate. Any argument may be null: a null commit set yields empty
	 * commit and file tables, and a null association set yields empty Reviewed, Builds and Other
	 * data.
	 */
	public void setInput(AbstractSourceForgeSite folderSite,
			Activities commits, Activities commitAssociations,
			Map<String, Artifact> artifacts,
			Map<String, RepositoryDO> repositories) {
		this.folderSite = folderSite;
		this.commitActivities = commits;
		this.artifacts = artifacts;
		this.associationActivities = commitAssociations;
		this.repositories = repositories;
		// Display data is merged into a map owned by the dialog, commit entries first, so setInput
		// leaves the maps of both Activities unchanged.
		if (commits != null && commits.getSourceDisplayData() != null) {
			this.sourceDisplayData = new HashMap<String, SourceDisplayData>();
			for (Map.Entry<String, SourceDisplayData> sdd : commits
					.getSourceDisplayData().entrySet()) {
				this.sourceDisplayData.put(sdd.getKey(), sdd.getValue());
			}
		}
		if (commitAssociations != null
				&& commitAssociations.getSourceDisplayData() != null) {
			if (sourceDisplayData == null) {
				sourceDisplayData = new HashMap<String, SourceDisplayData>();
			}
			for (Map.Entry<String, SourceDisplayData> sdd : commitAssociations
					.getSourceDisplayData().entrySet()) {
				// Association entries only fill keys the commits did not supply; an existing
				// commit entry is never overwritten.
				if (!sourceDisplayData.containsKey(sdd.getKey())) {
					sourceDisplayData.put(sdd.getKey(), sdd.getValue());
				}
			}
		}
		// Saving to TeamForge needs a project id. With no folder site, or a site and query without
		// a project id, the save checkbox stays disabled whatever the output.
		allowSaveToTeamForge = !Activator.isNullOrEmpty(getProjectId());
	}

	@Override
	protected Control createContents(Composite parent) {
		Control c = super.createContents(parent);
		// OK starts disabled because there is no output yet; after that, canFinish decides through
		// the listeners.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		return c;
	}

	@Override
	protected void okPressed() {
		// When saving is requested, the page is saved first. If that does not produce a page (an
		// error, empty text, or the user declining to update an existing page), the method returns
		// early and the dialog stays open.
		if (allowSaveToTeamForge && saveToTfButton.getSelection()) {
			String pid = getProjectId();
			saveToTeamForge(pid, wikiPageIdTitleText.getText().trim(),
					bomViewer.getText().trim(), wikiPageCommentText.getText()
							.trim());
			if (wikiPage == null) {
				return;
			}
			// Asked only after a successful save; the answer does not affect closing the dialog.
			if (MessageDialog.openQuestion(
					this.getShell(), "TeamForge",
					"Would you like to open the wiki page?")) {
				openInTeamForge(wikiPage.getId());
			}
		}
		super.okPressed();
	}

	/**
	 * Builds "<connection url>/sf/go/<id>" and opens it through the SSO browser action. It returns
	 * false without opening anything when the id or the TeamForge site is missing.
	 */
	private boolean openInTeamForge(String tfId) {
		if (tfId != null && getTeamForgeSite() != null) {
			String goUrl = getTeamForgeSite().getConnectionUrl() + "/sf/go/"
					+ tfId;
			OpenWithWebBrowserAction.OpenSsoUrl(getTeamForgeSite(), goUrl,
					false);
			return true;
		}
		return false;
	}

	protected Control createDialogArea(Composite parent) {

		getShell().setText("Bill of Materials");
		return createControls(parent);
	}

	/**
	 * Two-column grid; apart from the save group's own two-column layout, each widget spans both
	 * columns. The bomViewer modify listener refers to buttons created after it, which works
	 * because it only runs once the text changes later.
	 */
	private Control createControls(Composite parent) {
		Composite dialogComposite = new Composite(parent, SWT.NONE);
		GridData gd = null;
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		dialogComposite.setLayoutData(gd);
		GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		dialogComposite.setLayout(gl);

		Group optionsGrp = new Group(dialogComposite, SWT.NONE);
		optionsGrp.setText("Options");
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.horizontalSpan = 2;
		optionsGrp.setLayoutData(gd);
		gl = new GridLayout(1, true);
		optionsGrp.setLayout(gl);

		associationButton = new Button(optionsGrp, SWT.CHECK);
		associationButton.setText("Include TeamForge associations");
		gd = new GridData(SWT.LEFT, SWT.DEFAULT, true, false);
		gd.horizontalSpan = 1;
		associationButton.setLayoutData(gd);
		// The initial checkbox states come from the stored settings, so they match what generate
		// will read.
		associationButton.setSelection(includeAssociations());

		highlightUnreviewedCommitsButton = new Button(optionsGrp, SWT.CHECK);
		highlightUnreviewedCommitsButton
				.setText("Highlight un-&reviewed commits");
		gd = new GridData(SWT.LEFT, SWT.DEFAULT, true, false);
		gd.horizontalSpan = 1;
		highlightUnreviewedCommitsButton.setLayoutData(gd);
		highlightUnreviewedCommitsButton
				.setSelection(isUnreviewedCommitsHighlighted());

		generateButton = new Button(dialogComposite, SWT.PUSH);
		generateButton.setText("Generate");
		gd = new GridData(SWT.RIGHT, SWT.DEFAULT, false, false);
		gd.horizontalSpan = 2;
		generateButton.setLayoutData(gd);

		Label outputLabel = new Label(dialogComposite, SWT.NONE);
		outputLabel.setText("Output");
		gd = new GridData(SWT.FILL, SWT.DEFAULT, true, false);
		gd.horizontalSpan = 2;
		outputLabel.setLayoutData(gd);

		bomViewer = new StyledText(dialogComposite, SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = 2;
		gd.heightHint = 150;
		gd.widthHint = 300;
		bomViewer.setLayoutData(gd);
		// Runs both on typing in the output and on generate's setText. Empty output disables the
		// clipboard and saving, and OK is recomputed through canFinish.
		bomViewer.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				boolean isThereOutput = !Activator.isNullOrEmpty(bomViewer
						.getText());
				clipboardButton.setEnabled(isThereOutput);
				boolean canSaveToTf = allowSaveToTeamForge && isThereOutput;
				saveToTfButton.setEnabled(canSaveToTf);
				// The save group is usable only when saving is allowed, there is output, and the
				// save checkbox is checked.
				saveGrp.setEnabled(canSaveToTf && saveToTfButton.getSelection());
				getButton(IDialogConstants.OK_ID).setEnabled(canFinish());
			}
		});
		clipboardButton = new Button(dialogComposite, SWT.PUSH);
		clipboardButton.setText("Copy to &clipboard");
		gd = new GridData(SWT.LEFT, SWT.DEFAULT, false, false);
		gd.horizontalSpan = 2;
		clipboardButton.setLayoutData(gd);
		clipboardButton.setEnabled(false);

		saveToTfButton = new Button(dialogComposite, SWT.CHECK);
		saveToTfButton.setText("Save output to TeamForge as wiki page on exit.");
		// Disabled until the output text becomes non-empty.
		saveToTfButton.setEnabled(false);
		gd = new GridData(SWT.LEFT, SWT.DEFAULT, true, false);
		gd.horizontalSpan = 2;
		saveToTfButton.setLayoutData(gd);

		saveGrp = new Composite(dialogComposite, SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.horizontalSpan = 2;
		saveGrp.setLayoutData(gd);
		gl = new GridLayout(2, false);
		saveGrp.setLayout(gl);
		// Disabled until the save checkbox is selected (see the selection listener and the
		// bomViewer modify listener).
		saveGrp.setEnabled(false);

		Label wikiPageIdTitleLabel = new Label(saveGrp, SWT.NONE);
		wikiPageIdTitleLabel.setText("Title/ID:");
		gd = new GridData(SWT.LEFT, SWT.FILL, false, false);
		gd.horizontalSpan = 1;
		wikiPageIdTitleLabel.setLayoutData(gd);
		wikiPageIdTitleText = new Text(saveGrp, SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.horizontalSpan = 1;
		wikiPageIdTitleText.setLayoutData(gd);
		// OK requires a non-empty title or id, so each edit re-runs canFinish.
		wikiPageIdTitleText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				getButton(IDialogConstants.OK_ID).setEnabled(canFinish());
			}
		});
		Label wikiPageCommentLabel = new Label(saveGrp, SWT.NONE);
		gd = new GridData(SWT.LEFT, SWT.FILL, false, false);
		gd.horizontalSpan = 1;
		wikiPageCommentLabel.setLayoutData(gd);
		wikiPageCommentLabel.setText("Comment:");
		wikiPageCommentText = new Text(saveGrp, SWT.BORDER | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.MULTI);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.horizontalSpan = 1;
		gd.heightHint = 50;
		wikiPageCommentText.setLayoutData(gd);

		// Listeners are attached once all buttons exist, since the shared listener compares the
		// event source with each of these fields.
		clipboardButton.addSelectionListener(selectionListener);
		generateButton.addSelectionListener(selectionListener);
		associationButton.addSelectionListener(selectionListener);
		saveToTfButton.addSelectionListener(selectionListener);
		highlightUnreviewedCommitsButton.addSelectionListener(selectionListener);
		return dialogComposite;
	}

	/**
	 * Copies the output as plain text. Nothing happens when the output is empty.
	 */
	private void copyToClipboard() {
		String bom = bomViewer.getText();
		if (!Activator.isNullOrEmpty(bom)) {
			Clipboard clipboard = null;
			try {
				TextTransfer plainTextTransfer = TextTransfer.getInstance();

				// The SWT Clipboard holds native resources, so it is disposed in the finally block
				// even if setContents throws.
				clipboard = new Clipboard(getShell().getDisplay());
				clipboard.setContents(new String[] { bom },
						new Transfer[] { plainTextTransfer });

			} finally {
				if (clipboard != null) {
					clipboard.dispose();
				}
			}
		}
	}

	/**
	 * Font of the output widget before any Markdown rendering, captured on the first generate so
	 * it can be restored when the format is not Markdown.
	 */
	private Font originalFont = null;

	/**
	 * Each cache is built only while it is still null, so the first Generate does the data
	 * processing and SOAP lookups, and later presses re-render the cached rows with the current
	 * checkbox options.
	 */
	private void generate() {
		if (originalFont == null) {
			originalFont = bomViewer.getFont();
		}
		// Artifact rows are built only when an artifact map was supplied; otherwise bomArtifacts
		// stays null and the Artifacts table has only its header row.
		if (bomArtifacts == null && artifacts != null) {
			processArtifacts(artifacts.values());
		}
		// processCommitActivities resets both maps together, so they are rebuilt as a pair when
		// either is missing.
		if (bomCommits == null || bomFiles == null) {
			ActivitySummary[] commits = commitActivities == null ? null
					: commitActivities.getItems();
			ActivitySummary[] commitAsscs = associationActivities == null ? null
					: associationActivities.getItems();
			// getTeamForgeSite() here also fills tfSite, which getHeaderSection reads directly as
			// a field.
			processCommitActivities(SoapClient.getSoapClient(getTeamForgeSite()), commits, commitAsscs);
		}
		if (bomCustom == null) {
			ActivitySummary[] commitAsscs = associationActivities == null ? null
					: associationActivities.getItems();
			processCustomActivities(SoapClient.getSoapClient(getTeamForgeSite()), commitAsscs);
		}
		// Associations are read only when the option is checked and they are not already loaded;
		// unchecking and re-checking reuses the rows already read.
		if (associations == null && includeAssociations()) {
			readAssociations();
		}
		String text = "";
		// With getFormat() returning 0, useFont is the original font; Markdown (format 1) switches
		// to the JFace text font so the grid columns line up.
		try {
			int format = getFormat();
			text = generateBom(format);
			Font useFont = format == 1 ? JFaceResources.getTextFont()
					: originalFont;
			if (bomViewer.getFont() != useFont) {
				bomViewer.setFont(useFont);
			}
		} finally {
			// Runs even if rendering throws. The text then stays "", which through the modify
			// listener disables copying and saving, and the exception still propagates.
			bomViewer.setText(text);
		}
	}

	/**
	 * Format 0 is JspWiki and 1 is Markdown. The report title is followed by the header,
	 * Artifacts, Commits, Files and Other sections, then Associations when that setting is on when
	 * the text is rendered.
	 */
	private String generateBom(int format) {
		String lineSeparator = "\n";
		StringBuffer sb = new StringBuffer();
		String title = "Bill of Materials Report";
		if (format == 0) {
			sb.append("!!!"); // jspwiki header size 1
		}
		sb.append(title);
		sb.append(lineSeparator);
		// Markdown underlines the title with '=' of the same length, 24 characters for "Bill of
		// Materials Report".
		if (format == 1) {
			for (int i = 0; i < title.length(); i++) {
				sb.append('=');
			}
			sb.append(lineSeparator);
		}
		sb.append(lineSeparator);
		//
		// Header section
		//
		String[][] section = getHeaderSection();
		// The header section has no title, so in JspWiki it is written without a collapse box or
		// table wrapper, and in Markdown without a heading.
		generateBomSection(format, sb, null, section, lineSeparator);

		//
		// Artifact section
		//
		sb.append(lineSeparator);
		sb.append(lineSeparator);

		title = "Artifacts";
		section = getArtifactSection();
		generateBomSection(format, sb, title, section, lineSeparator);

		//
		// Commit section
		//
		sb.append(lineSeparator);
		sb.append(lineSeparator);
		title = "Commits";
		section = getCommitSection();
		generateBomSection(format, sb, title, section, lineSeparator);

		//
		// Files section
		//
		sb.append(lineSeparator);
		sb.append(lineSeparator);
		title = "Files";
		section = getFileSection();
		generateBomSection(format, sb, title, section, lineSeparator);
		//
		// Custom objects
		//
		title = "Other";
		section = getCustomSection();
		generateBomSection(format, sb, title, section, lineSeparator);

		// Checked again at render time, so toggling the option and pressing Generate adds or
		// removes the section without re-reading associations.
		if (includeAssociations()) {
			//
			// Associations section
			//
			sb.append(lineSeparator);
			sb.append(lineSeparator);
			title = "Associations";
			section = getAssociationsSection(format);
			generateBomSection(format, sb, title, section, lineSeparator);
		}

		sb.append(lineSeparator);
		sb.append(lineSeparator);

		return sb.toString();

	}

	/**
	 * Sections are column-major: section[column][row], with row 0 holding the column headers.
	 * Markdown output is a grid table whose cells are padded to the widest value in their column.
	 */
	private void generateBomSection(int format, StringBuffer sb, String title,
			String[][] section, String lineSeparator) {
		if (format == 0) {
			generateBomSectionInJspWiki(sb, title, section, lineSeparator);
			return;
		}
		// A Markdown heading is the escaped title underlined with '-' of the raw title's length,
		// for example "Commits" gets 7 dashes.
		if (!Activator.isNullOrEmpty(title)) {
			sb.append(markdownFormatter.format(title));
			sb.append(lineSeparator);
			for (int i = 0; i < title.length(); i++) {
				sb.append('-');
			}
			sb.append(lineSeparator);
			sb.append(lineSeparator);
		}
		int rowCount = 0;
		int[] columnWidths = new int[section.length];
		String[][] formattedStrings = new String[section.length][];
		for (int column = 0; column < section.length; column++) {
			String[] columnStrings = section[column];
			formattedStrings[column] = new String[columnStrings.length];
			int maxCellWidth = 0;
			for (int row = 0; row < columnStrings.length; row++) {
				String cellValue = section[column][row];
				// Null cells become "" so that length checks and padding work.
				String formattedCellValue = cellValue == null ? "" : cellValue;
				formattedStrings[column][row] = formattedCellValue;
				int cellValueWidth = formattedCellValue.length();
				if (cellValueWidth > maxCellWidth) {
					maxCellWidth = cellValueWidth;
				}
			}
			// The number of rows is the longest column; tables built by getTable have columns of
			// equal length.
			rowCount = Math.max(rowCount, section[column].length);
			// Widths are capped at 150, the same limit the formatters use when they truncate text.
			columnWidths[column] = Math.min(150, maxCellWidth);
		}
		final int columnCount = formattedStrings.length;
		for (int rowInd = 0; rowInd < rowCount; rowInd++) {
			boolean firstRow = rowInd == 0;
			// A border line is written before the first row and after every row, so each row, the
			// header included, sits between "+---+" lines.
			if (firstRow) {
				appendMarkdownLine(sb, columnCount, columnWidths);
				sb.append(lineSeparator);
			}

			for (int columnInd = 0; columnInd < columnCount; columnInd++) {
				if (columnInd == 0) {
					sb.append('|');
				}
				String cellStr = formattedStrings[columnInd][rowInd];
				int maxCellWidthInColumn = columnWidths[columnInd];

				sb.append(' ');
				sb.append(cellStr);
				// Pads the cell with spaces to its column width. A cell of width 3 in a 7-wide
				// column gets 4 extra spaces, plus the fixed leading space and " |".
				for (int i = cellStr.length(); i < maxCellWidthInColumn; i++) {
					sb.append(' ');
				}
				sb.append(" |");
			}
			sb.append(lineSeparator);
			appendMarkdownLine(sb, columnCount, columnWidths);
			sb.append(lineSeparator);
		}

	}

	/**
	 * JspWiki output. Titled sections are wrapped in a collapse box and a sortable table, and the
	 * commits table is also wrapped in the Table plugin so that per-cell backgrounds apply. Header
	 * cells start with "||" and data cells with "|", for example "|| Type|| ID" followed by "|
	 * Bug| 42".
	 */
	private void generateBomSectionInJspWiki(StringBuffer sb, String title,
			String[][] section, String lineSeparator) {
		boolean isTable = false;
		boolean useTablePlugin = false;
		if (!Activator.isNullOrEmpty(title)) {
			isTable = true;
			// Only the "Commits" table (case-insensitive) uses the Table plugin and cell
			// backgrounds.
			useTablePlugin = isHighlightingEnabled(title);
			sb.append("%%collapsebox"); // open collapsible box in JspWiki
			sb.append(lineSeparator);
			sb.append("!!");
			sb.append(jspWikiFormatter.format(title));
			sb.append(lineSeparator);
			sb.append(lineSeparator);
		}
		int rowCount = 0;
		for (int column = 0; column < section.length; column++) {
			rowCount = Math.max(rowCount, section[column].length);
		}
		// The untitled header section is written as bare rows with no sortable wrapper.
		if (isTable) {
			sb.append("%%sortable"); // table format command
			sb.append(lineSeparator);
		}
		if (useTablePlugin) {
			sb.append("[{Table");
			sb.append(lineSeparator);
			sb.append(lineSeparator);
		}
		int columnCount = section.length;
		for (int rowInd = 0; rowInd < rowCount; rowInd++) {
			boolean firstRow = rowInd == 0;
			for (int columnInd = 0; columnInd < columnCount; columnInd++) {
				if (firstRow) {
					sb.append('|');
				}
				sb.append('|');
				String cellStr = section[columnInd][rowInd];
				// Backgrounds are looked up only for data rows, keyed on the column header in row
				// 0. A style such as "(background:red;)" takes the place of the single space after
				// the bar.
				String back = !firstRow && useTablePlugin ? getCellBackground(
						title, section[columnInd][0], cellStr) : null;
				if (back != null) {
					sb.append(back);
				} else {
					sb.append(' ');
				}
				sb.append(cellStr);
			}
			sb.append(lineSeparator);

		}
		if (useTablePlugin) {
			sb.append("}]");
			sb.append(lineSeparator);
		}
		if (isTable) {
			sb.append("/%"); // close table format command
			sb.append(lineSeparator);
			sb.append("/%"); // close collapsible box in JspWiki
			sb.append(lineSeparator);
		}
	}

	/**
	 * Returns a JspWiki style or null. Failed Builds is red whenever it has a value. Reviewed is
	 * yellow only when it is empty and the highlight option is checked. Other columns, and tables
	 * other than commits, get no style.
	 */
	private String getCellBackground(String table, String header, String value) {
		boolean useBackColor = isHighlightingEnabled(table);
		String result = null;
		if (useBackColor) {
			if (header.equalsIgnoreCase(PROPERTY_FAILEDBUILDS)) {
				if (!Activator.isNullOrEmpty(value)) {
					result = "(background:red;)";
				}
			} else if (header.equalsIgnoreCase(PROPERTY_REVIEWED)) {
				if (isUnreviewedCommitsHighlighted()
						&& Activator.isNullOrEmpty(value)) {
					result = "(background:yellow;)";
				}
			}
		}
		return result;
	}

	private boolean isHighlightingEnabled(String table) {
		if (table != null && table.equalsIgnoreCase("commits")) {
			return true;
		}
		return false;
	}

	/**
	 * Two columns of four rows: the labels, and then the date, user, project title and folder.
	 * Only the folder text goes through the formatter.
	 */
	private String[][] getHeaderSection() {
		String[] column1 = { "Date Generated:", "Generated By:", "Project:",
				"Folder:" };
		String dateStr = EventsClient.df.format(GregorianCalendar
				.getInstance().getTime());
		// "???" marks a missing folder site. For a planning folder site, the planning folder's own
		// text is used when it is available.
		String folderText = "???";
		if (folderSite != null) {
			folderText = folderSite.getText();
			if (folderSite instanceof PlanningFolderSite) {
				PlanningFolderSite site = (PlanningFolderSite) folderSite;
				if (site.getPlanningFolder() != null) {
					folderText = site.getPlanningFolder().toString();
				}
			}
		}
		folderText = getFormatter().format(folderText);
		// tfSite is read as a field, so it is set only after getTeamForgeSite has run; generate
		// calls it on its first run.
		String[] column2 = { dateStr, tfSite.getUser(), getProjectTitle(),
				folderText };
		return new String[][] { column1, column2 };
	}

	private String[][] getArtifactSection() {
		String[] headers = getArtifactTableColumnHeaders();
		return getTable(headers, bomArtifacts);
	}

	/**
	 * Table (not Section) column headers
	 */
	private String[] getArtifactTableColumnHeaders() {
		return new String[] { "Type", "ID", "Title", "Priority", "Status",
				"Team", "Closed On" };
	}

	/**
	 * Maps an artifact column header to its value. Tracker and team fall back to their ids when no
	 * title is set. The links list is never filled here, so artifact cells are always formatted as
	 * plain escaped text.
	 */
	private Object getArtifactValue(Artifact artf, String column,
			List<String> links) {
		if (artf == null) {
			return null;
		}
		if (column.equalsIgnoreCase("type")) {
			return artf.getTrackerTitle() == null ? artf.getTrackerId() : artf
					.getTrackerTitle();
		} else if (column.equalsIgnoreCase("id")) {
			return artf.getId();
		} else if (column.equalsIgnoreCase("title")) {
			return artf.getTitle();
		} else if (column.equalsIgnoreCase("priority")) {
			return artf.getPriority();
		} else if (column.equalsIgnoreCase("status")) {
			return artf.getStatus();
		} else if (column.equalsIgnoreCase("team")) {
			return artf.getTeamTitle() == null ? artf.getTeamId() : artf
					.getTeamTitle();
		} else if (column.equalsIgnoreCase("closed on")) {
			return artf.getClosed();
		} else {
			return null;
		}
	}

	private String[][] getCommitSection() {
		String[] headers = getCommitTableColumnHeaders();
		return getTable(headers, bomCommits);
	}

	/**
	 * Table (not Section) column headers
	 */
	private String[] getCommitTableColumnHeaders() {
		// These headers double as property names (lowercased) and must match the cases handled in
		// getCommitSummaryValue and the comparators.
		return new String[] { "Repository", "ID", "Revision",

		"Committed By", "Date", "Message", "Reviewed",
				"Builds", "Failed Builds" };
	}

	private String[][] getFileSection() {
		String[] headers = getFileTableColumnHeaders();
		return getTable(headers, bomFiles);
	}

	/**
	 * Table (not Section) column headers
	 */
	private String[] getFileTableColumnHeaders() {
		return new String[] { "Repository", "Path", "Action", "Commits" };
	}

	private String[][] getCustomSection() {
		String[] headers = getCustomTableColumnHeaders();
		return getTable(headers, bomCustom);
	}

	/**
	 * Table (not Section) column headers
	 */
	private String[] getCustomTableColumnHeaders() {
		return new String[] { "Source", "ID" };
	}

	/**
	 * Builds a column-major table with the headers in row 0 and one data row per map entry, in the
	 * map's iteration order, which follows the sort applied when the map was filled. For example,
	 * 7 headers and 3 rows give a 7 by 4 array; a null or empty map gives only the header row.
	 */
	private String[][] getTable(String[] headers, Map<String, BomTableRow> data) {
		int dataSize = (data == null ? 0 : data.size()) + 1;
		String[][] result = new String[headers.length][dataSize];
		IBoMFormatter formatter = getFormatter();
		for (int columnInd = 0; columnInd < result.length; columnInd++) {
			String header = headers[columnInd];
			result[columnInd][0] = header;
			if (dataSize > 1) {
				int rowInd = 1;
				for (BomTableRow cd : data.values()) {
					String cellValue = cd
							.getFormattedValue(header, formatter);
					result[columnInd][rowInd] = cellValue;
					rowInd++;
				}
			}
		}
		return result;
	}

	/**
	 * TeamForge objects associated with the report's artifacts
	 */
	private String[][] getAssociationsSection(int format) {
		// Two columns: the association's target id, and its description or, when the description
		// is empty, the target title. Values are escaped, and empty values become "".
		String[] headers = getAssociationsColumnHeaders();
		int asscCount = associations == null ? 0 : associations.length;
		IBoMFormatter formatter = getFormatter();

		String[][] result = new String[headers.length][asscCount + 1];
		for (int columnInd = 0; columnInd < result.length; columnInd++) {
			result[columnInd][0] = headers[columnInd];
			if (asscCount > 0) {
				int rowInd = 1;
				for (AssociationRow ar : associations) {
					String cellValue = "";

					// Only columns 0 and 1 exist (see getAssociationsColumnHeaders), so the switch
					// covers every header.
					switch (columnInd) {
					case 0:
						cellValue = ar.getTargetId();
						break;
					case 1:
						cellValue = Activator.isNullOrEmpty(ar
								.getDescription()) ? ar.getTargetTitle() : ar
								.getDescription();
						break;
					}
					if (!Activator.isNullOrEmpty(cellValue)) {
						cellValue = formatter.format(cellValue);
					} else {
						cellValue = "";
					}
					result[columnInd][rowInd] = cellValue;
					rowInd++;
				}
			}
		}
		return result;
	}

	/**
	 * Table (not Section) column headers
	 */
	private String[] getAssociationsColumnHeaders() {
		return new String[] { "Object", "Text" };
	}



	/**
	 * Writes a "+---+" border. Each column gets its width plus 2 dashes to cover the one space of
	 * padding on each side of a cell.
	 */
	private void appendMarkdownLine(StringBuffer sb, int columnCount,
			int[] columnWidths) {
		sb.append('+');
		for (int columnInd = 0; columnInd < columnCount; columnInd++) {
			int maxValueWidthInColumn = columnWidths[columnInd];
			for (int i = 0; i < maxValueWidthInColumn + 2; i++) {
				sb.append('-');
			}
			sb.append('+');
		}
	}

	/**
	 * OK is enabled only when saving is allowed and checked and both the title or id and the
	 * output are non-empty. With the save checkbox unchecked, OK stays disabled and the dialog can
	 * only be left through Cancel.
	 */
	private boolean canFinish() {
		boolean result = false;
		if (allowSaveToTeamForge && saveToTfButton.getSelection()) {
			String pageIdTitle = wikiPageIdTitleText.getText().trim();
			String bom = bomViewer.getText().trim();
			if (!Activator.isNullOrEmpty(pageIdTitle)
					&& !Activator.isNullOrEmpty(bom)) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Any format other than 1 uses the JspWiki formatter.
	 */
	private IBoMFormatter getFormatter() {
		int format = getFormat();
		switch (format) {
		case 1:
			return markdownFormatter;
		default:
			return jspWikiFormatter;
		}
	}

	/**
	 * The format is fixed here, so all output is currently JspWiki; the Markdown branches run only
	 * if this returns 1.
	 */
	private int getFormat() {
		// JspWiki: 0, Markdown: 1
		return 0;
	}

	private boolean includeAssociations() {
		return settings.getBoolean(PREVIOUS_INCLUDE_ASSOCIATIONS);
	}
	private boolean isUnreviewedCommitsHighlighted() {
		return settings.getBoolean(PREVIOUS_HIGHLIGHT_UNREVIEWED_COMMITS);
	}

	/**
	 * Returns null when there is no folder site; a folder site without a project id falls back to
	 * its query's project id.
	 */
	private String getProjectId() {
		if (folderSite == null) {
			return null;
		}
		String prjId = folderSite.getProjectId();
		// A query's project id is used only when the site gives none.
		if (Activator.isNullOrEmpty(prjId) && folderSite instanceof QuerySite) {
			Query q = ((QuerySite) folderSite).getQuery();
			if (q != null) {
				prjId = q.getProjectId();
			}
		}
		return prjId;
	}

	/**
	 * Cached once it has been found among the folder site's ancestors.
	 */
	String projectTitle = null;

	/**
	 * Row caches in display order: LinkedHashMaps filled from sorted TreeSets. Each stays null
	 * until its first build in generate.
	 */
	private Map<String, BomTableRow> bomFiles;

	private Map<String, BomTableRow> bomCommits;

	private Map<String, BomTableRow> bomArtifacts;

	private Map<String, BomTableRow> bomCustom;

	/**
	 * Walks up the site parents to the first ProjectSite and uses its title. If none is found, the
	 * cache stays null, so the walk is repeated on each call and the project id is returned.
	 */
	private String getProjectTitle() {
		if (projectTitle == null && folderSite != null) {
			IGalroToSite parent = folderSite.getParent();
			while (projectTitle == null && parent != null) {
				if (parent instanceof ProjectSite) {
					projectTitle = ((ProjectSite) parent).getTitle();
				}
				parent = parent.getParent();
			}
		}
		return projectTitle == null ? getProjectId() : projectTitle;
	}

	/**
	 * Resolves the TeamForge site from the folder site once and caches it in tfSite.
	 */
	private SourceForgeSite getTeamForgeSite() {
		if (tfSite == null && folderSite != null) {
			tfSite = folderSite.getSourceForgeSite();
		}
		return tfSite;
	}

	/**
	 * Looks the repository up in the repositories map by the commit's source id. If it is missing
	 * and the commit has a TeamForge item, it fetches the commit and then the repository of the
	 * commit's folder over SOAP, and caches the result under the source id.
	 */
	public RepositoryDO getRepositoryData(SoapClient sc, CommitSummary commit) {

		String sourceId = commit == null ? null : commit.getSourceId();
		RepositoryDO repo = null;
		if (sourceId != null) {
			if ((repositories != null) && repositories.containsKey(sourceId)) {
				repo = repositories.get(sourceId);
			}
			if (repo == null && commit.getCtfItem() != null) {
				String ctfId = commit.getCtfItem().getCtfId();
				if (ctfId != null) {
					try {
						CommitDO commitDo = sc.getCommitData(ctfId);
						if (commitDo != null) {
							repo = sc.getRepositoryData(commitDo.getFolderId());
							if (repo != null) {
								if (repositories == null) {
									repositories = new HashMap<String, RepositoryDO>();
								}
								repositories.put(sourceId, repo);
							}
						}
					} catch (Exception e) {
						com.galroto.desktop.Activator.handleError(e);
						MessageDialog.openError(getShell(),
								"TeamForge Repository", e.getMessage());
					}
				}
			}
		}
		return repo;
	}

	/**
	 * Returns null when no display data was supplied or the source id is unknown.
	 */
	private SourceDisplayData getSourceDisplayData(String sourceId) {
		SourceDisplayData result = null;
		if (sourceDisplayData != null && sourceDisplayData.containsKey(sourceId)) {
			result = sourceDisplayData.get(sourceId);
		}
		return result;
	}

	/**
	 * Builds one row per artifact and sorts them by type, then id, then title. A key is skipped
	 * when either side is null, and ids compare as strings, so "artf10" sorts before "artf9".
	 */
	private void processArtifacts(Collection<Artifact> artifacts) {
		Comparator<BomTableRow> c = new Comparator<BomTableRow>() {

			@Override
			public int compare(BomTableRow o1, BomTableRow o2) {
				int result = 0;
				String s1 = o1.getPropertyValueAsString("type");
				String s2 = o2.getPropertyValueAsString("type");
				if (s1 != null && s2 != null) {
					result = s1.compareTo(s2);
				}
				if (result == 0) {
					s1 = o1.getId();
					s2 = o2.getId();
					if (s1 != null && s2 != null) {
						result = s1.compareTo(s2);
					}
				}
				if (result == 0) {
					s1 = o1.getPropertyValueAsString("title");
					s2 = o2.getPropertyValueAsString("title");
					if (s1 != null && s2 != null) {
						result = s1.compareTo(s2);
					}
				}
				return result;
			}
		};
		// The TreeSet treats rows that compare as 0 as duplicates and keeps only the first, so two
		// artifacts with the same type, id and title produce one row.
		TreeSet<BomTableRow> treeSet = new TreeSet<BomTableRow>(c);
		for (Artifact artf : artifacts) {
			BomTableRow row = new BomTableRow();
			for (String header : getArtifactTableColumnHeaders()) {
				List<String> links = new ArrayList<String>();
				Object val = getArtifactValue(artf, header, links);
				if (val instanceof String[] && links.size() > 0) {
					String[] linkArr = new String[links.size()];
					links.toArray(linkArr);
					row.setPropertyValue(header, (String[]) val, linkArr);
				} else {
					row.setPropertyValue(header, val);
				}
			}
			treeSet.add(row);
		}
		if (bomArtifacts == null) {
			bomArtifacts = new LinkedHashMap<String, BomTableRow>();
		}
		// Cleared before refilling, so rows from an earlier build do not remain. The map is keyed
		// by the row's "id" value.
		bomArtifacts.clear();
		for (BomTableRow ad : treeSet) {
			bomArtifacts.put(ad.getId(), ad);
		}
	}

	/**
	 * Reads associations for each report artifact on a worker thread under a cancelable progress
	 * dialog. For each association it takes the other end's id and keeps it once, skipping ids
	 * that are themselves report artifacts or start with "cmmt", "build" or "review".
	 */
	private void readAssociations() {
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
				// UNKNOWN shows progress without a known amount of work.
				monitor.beginTask("Getting TeamForge associations", IProgressMonitor.UNKNOWN);
				Map<String, AssociationRow> asscs = new HashMap<String, AssociationRow>();
				SoapClient sc = SoapClient
						.getSoapClient(getTeamForgeSite());
				for (final Artifact artf : artifacts.values()) {
					// Cancelling returns before associations is assigned, so it stays null and the
					// next Generate reads again, reusing the lists kept in cancelledAssociations.
					if (monitor.isCanceled()) {
						return;
					}
					final String artfId = artf.getId();
					try {
						AssociationList al = null;
						if (cancelledAssociations != null
								&& cancelledAssociations
										.containsKey(artf.getId())) {
							al = cancelledAssociations.get(artf.getId());
						} else {
							monitor.subTask("Reading " + artf.getId()
									+ " associations");
							al = sc.getAssociationList(artf.getId());
							if (cancelledAssociations == null) {
								cancelledAssociations = new HashMap<String, AssociationList>();
							}
							cancelledAssociations.put(artf.getId(), al);
						}
						if (al != null && al.getDataRows() != null) {
							for (AssociationRow ar : al.getDataRows()) {
								// An association may point either way, so the id that is not this
								// artifact is used. For example, an association with origin doc5
								// and target artf1, read for artf1, yields doc5.
								String targetId = artfId.equalsIgnoreCase(ar
										.getTargetId()) ? ar.getOriginId() : ar
										.getTargetId();
								// The first row seen for each other-end id wins. For example, doc5
								// is kept, artf2 is dropped when it is also a report artifact, and
								// cmmt7 is dropped because of its prefix.
								boolean show = !(asscs
										.containsKey(targetId)
										|| (artifacts.containsKey(targetId)
												|| targetId.startsWith("cmmt")
												|| targetId.startsWith("build") || targetId
												.startsWith("review")));
								if (show) {
									asscs.put(targetId, ar);
								}
							}
						}
					} catch (final Exception e) {
						com.galroto.desktop.Activator.handleError(e);
						// The runnable runs off the UI thread, so the error dialog is opened
						// through syncExec; the loop then continues with the next artifact.
						Display.getDefault().syncExec(new Runnable() {
							@Override
							public void run() {
								MessageDialog.openError(Display.getDefault()
										.getActiveShell(), artfId
										+ " Associations", e.getMessage());
							}
						});
					}
				}
				// After a complete pass the cached lists are dropped, so a later read fetches
				// fresh data.
				if (cancelledAssociations != null) {
					cancelledAssociations.clear();
					cancelledAssociations = null;
				}
				// Row order follows HashMap iteration, not any sort.
				associations = new AssociationRow[asscs.size()];
				asscs.values().toArray(associations);
			}
		};
		try {
			ProgressMonitorDialog pmDlg = new ProgressMonitorDialog(getShell());
			// fork=true runs the reader off the UI thread, and cancelable=true enables the Cancel
			// button; run blocks until it finishes. Exceptions thrown out of run are reported
			// here.
			pmDlg.run(true, true, runnable);
		} catch (Exception e) {
			MessageDialog.openError(getShell(), "TeamForge associations",
					e.getMessage());
		}
	}

	/**
	 * Fills {@link #bomCommits} and {@link #bomFiles} from the given commit
	 * activities.
	 */
	private void processCommitActivities(SoapClient sc,
			ActivitySummary[] commits, ActivitySummary[] commitAssociations) {

		// Both caches are emptied first, so null or empty input leaves two empty maps rather than
		// null, which stops generate from rebuilding them.
		if (bomCommits == null) {
			bomCommits = new LinkedHashMap<String, BomTableRow>();
		}
		bomCommits.clear();
		if (bomFiles == null) {
			bomFiles = new LinkedHashMap<String, BomTableRow>();
		}
		bomFiles.clear();

		if (commits == null || commits.length == 0) {
			return;
		}
		// Commit order: repository title, then commit date, then id. A null id compares as "", so
		// this last step always runs.
		Comparator<BomTableRow> c1 = new Comparator<BomTableRow>() {
			@Override
			public int compare(BomTableRow o1, BomTableRow o2) {
				int result = 0;
				String s1 = o1.getPropertyValueAsString("repository");
				String s2 = o2.getPropertyValueAsString("repository");
				if (s1 != null && s2 != null) {
					result = s1.compareTo(s2);
				}
				if (result == 0) {
					Date d1 = o1.getPropertyValueAsDate("date");
					Date d2 = o2.getPropertyValueAsDate("date");
					if (d1 != null && d2 != null) {
						result = d1.compareTo(d2);
					}
				}
				if (result == 0) {
					s1 = o1.getId();
					s2 = o2.getId();
					s1 = s1 == null ? "" : s1;
					s2 = s2 == null ? "" : s2;
					result = s1.compareTo(s2);
				}
				return result;
			}
		};
		TreeSet<BomTableRow> cTreeSet = new TreeSet<BomTableRow>(c1);
		// File rows are ordered by repository title, then path. Rows equal on both collapse to one
		// in the TreeSet.
		Comparator<BomTableRow> c2 = new Comparator<BomTableRow>() {
			@Override
			public int compare(BomTableRow o1, BomTableRow o2) {
				int result = 0;
				String s1 = o1.getPropertyValueAsString("repository");
				String s2 = o2.getPropertyValueAsString("repository");
				if (s1 != null && s2 != null) {
					result = s1.compareTo(s2);
				}
				if (result == 0) {
					s1 = o1.getPropertyValueAsString("path");
					s2 = o2.getPropertyValueAsString("path");
					if (s1 != null && s2 != null) {
						result = s1.compareTo(s2);
					}
				}
				return result;
			}
		};
		String[] commitHeaders = getCommitTableColumnHeaders();
		String[] fileHeaders = getFileTableColumnHeaders();
		// File rows keyed by repository id (or source id) plus "_" plus path, so the same path
		// touched by several commits is counted in one row.
		Map<String, BomTableRow> localFiles = new HashMap<String, BomTableRow>();
		// TeamForge commit ids already turned into rows, used to spot a commit that appears more
		// than once in the input.
		List<String> processedTfCommitIds = new ArrayList<String>();
		for (ActivitySummary as : commits) {
			if (!(as instanceof CommitSummary)) {
				continue;
			}
			CommitSummary cs = (CommitSummary) as;
			String tfId = (String) getCommitSummaryValue(null, cs,
					PROPERTY_ID, null);
			BomTableRow existingRow = null;
			if (!Activator.isNullOrEmpty(tfId)
					// the same commit may appear more than once
					&& processedTfCommitIds.contains(tfId)) {
				for (BomTableRow btr : cTreeSet) {
					if (tfId.equals(btr.getId())) {
						existingRow = btr;
						break;
					}
				}
				// If no row in the set carries this id, the id is forgotten and the commit is
				// processed as new below.
				if (existingRow == null) {
					processedTfCommitIds.remove(tfId);
				}
			}
			if (existingRow == null) {
				RepositoryDO repo = getRepositoryData(sc, cs);
				// Without repository data, the commit's source id stands in as the repository key
				// for file rows.
				String repoId = repo == null ? cs.getSourceId() : repo.getId();
				BomTableRow row = new BomTableRow();
				for (String header : commitHeaders) {
					List<String> links = new ArrayList<String>();
					Object val = getCommitSummaryValue(repo, cs, header, links);
					if (val instanceof String[] && links.size() > 0) {
						String[] linkArr = new String[links.size()];
						links.toArray(linkArr);
						row.setPropertyValue(header, (String[]) val, linkArr);
					} else {
						row.setPropertyValue(header, val);
					}
				}
				// Stored so that getId has a fallback for commits without a TeamForge item id.
				row.setPropertyValue(PROPERTY_EVENTID, getCommitSummaryValue(
						repo, cs, PROPERTY_EVENTID, null));
				cTreeSet.add(row);
				if (!Activator.isNullOrEmpty(tfId)) {
					processedTfCommitIds.add(tfId);
				}

				if (cs.getPathChanges() != null
						&& cs.getPathChanges().length > 0) {
					for (PathChange pc : cs.getPathChanges()) {
						// For example, repository "repo1" and path "/trunk/A.java" give the key
						// "repo1_/trunk/A.java".
						String key = repoId + "_" + pc.getPath();
						if (!localFiles.containsKey(key)) {
							BomTableRow pd = new BomTableRow();
							for (String fileHeader : fileHeaders) {
								List<String> links = new ArrayList<String>();
								Object val = getFileValue(repo, cs, pc,
										fileHeader, links);
								if (val instanceof String[] && links.size() > 0) {
									String[] linkArr = new String[links.size()];
									links.toArray(linkArr);
									pd.setPropertyValue(fileHeader, (String[]) val, linkArr);
								} else {
									pd.setPropertyValue(fileHeader, val);
								}
							}
							localFiles.put(key, pd);
						} else {
							BomTableRow pd = localFiles.get(key);
							// New rows start with 1 commit (see getFileValue), and each further
							// commit touching the same key adds 1, so three commits give 3.
							int count = pd.getPropertyValueAsInt("commits");
							if (count > 0) {
								count++;
								pd.setPropertyValue("commits", count);
							}
							// keep an "added" or "deleted" action, otherwise
							// take the action of the latest change
							String pcAction = pc.getType();
							// For example, "modified" followed by "deleted" becomes "deleted", and
							// "added" followed by "modified" stays "added".
							String pdAction = pd.getPropertyValueAsString("action");
							if (!pdAction.equalsIgnoreCase("added")
									&& !pdAction.equalsIgnoreCase("deleted")) {
								pd.setPropertyValue("action", pcAction);
							}
						}
					}
				}
			} else {
				// A repeated commit adds only its reviews and builds to the existing row; its
				// files were already counted the first time.
				update(existingRow, cs);
			}
		}
		// Keyed by getId(): the TeamForge commit id, or the event id when that is missing.
		for (BomTableRow cd : cTreeSet) {
			bomCommits.put(cd.getId(), cd);
		}

		// Files are re-sorted and then keyed by repository title plus "_" plus path, which is not
		// the same key as localFiles uses.
		TreeSet<BomTableRow> fTreeSet = new TreeSet<BomTableRow>(c2);
		fTreeSet.addAll(localFiles.values());
		for (BomTableRow fd : fTreeSet) {
			String s1 = fd.getPropertyValueAsString("repository");
			String s2 = fd.getPropertyValueAsString("path");
			String key = s1 + "_" + s2;
			bomFiles.put(key, fd);
		}
	}

	/**
	 * Merges review and build values of a repeated commit into the existing row.
	 */
	private void update(BomTableRow existingRow, CommitSummary cs) {
		updateProperty(PROPERTY_REVIEWED, existingRow, cs);
		updateProperty(PROPERTY_BUILDS, existingRow, cs);
		updateProperty(PROPERTY_FAILEDBUILDS, existingRow, cs);
	}

	/**
	 * Merges multi-valued properties without duplicates. For example, existing ["r1"] with links
	 * ["L1"] and new ["r1","r2"] with links ["L1","L2"] give ["r1","r2"] with ["L1","L2"]. A
	 * scalar value overwrites the old one, and a null value leaves the row unchanged.
	 */
	private void updateProperty(String propertyName, BomTableRow existingRow,
			CommitSummary cs) {
		List<String> newLinks = new ArrayList<String>();
		Object newValueObj = getCommitSummaryValue(null, cs,
				propertyName, newLinks);
		if (newValueObj instanceof String[]) {
			String[] newValues = (String[]) newValueObj;
			if (newValues != null && newValues.length > 0) {
				List<String> allValues = new ArrayList<String>();
				List<String> allLinks = new ArrayList<String>();
				Object propValueObj = existingRow.getPropertyValue(propertyName);
				String[] propLinks = null;
				String[] propValues = null;
				if (propValueObj instanceof String[]) {
					propValues = (String[]) propValueObj;
					propLinks = existingRow.getPropertyLinks(propertyName);
				}
				// Existing links are carried over only when the row has links; missing positions
				// become null.
				if (propValues != null) {
					for (int i = 0; i < propValues.length; i++) {
						allValues.add(propValues[i]);
						if (propLinks != null && propLinks.length > 0) {
							allLinks
									.add(propLinks != null
											&& propLinks.length > i ? propLinks[i]
											: null);
						}
					}
				}
				for (int i = 0; i < newValues.length; i++) {
					String newValue = newValues[i];
					if (!allValues.contains(newValue)) {
						allValues.add(newValue);
						// New links are used only when there is exactly one link per new value.
						// Otherwise the link list ends up shorter than the value list, and
						// setPropertyValue then drops the links for this property.
						if (newLinks.size() == newValues.length) {
							allLinks.add(newLinks != null
									&& newLinks.size() > i ? newLinks.get(i)
									: null);
						}
					}
				}
				propValues = new String[allValues.size()];
				propLinks = new String[allLinks.size()];
				allValues.toArray(propValues);
				allLinks.toArray(propLinks);
				existingRow.setPropertyValue(propertyName, propValues, propLinks);
			}
		} else if (newValueObj != null) {
			existingRow.setPropertyValue(propertyName, newValueObj);
		}
	}

	/**
	 * Maps a commit column header, case-insensitively, to its value. For reviewed, builds and
	 * failed builds it also appends one link per returned value to links, so callers must pass a
	 * list for those columns.
	 */
	private Object getCommitSummaryValue(RepositoryDO repo, CommitSummary cs,
			String column, List<String> links) {
		if (column.equalsIgnoreCase(PROPERTY_EVENTID)) {
			return cs.getId();
		} else if (column.equalsIgnoreCase("repository")) {
			// Uses the repository title when it is known, then the source's display name, then the
			// raw source id.
			String repoTitle = cs.getSourceId();
			if (repo == null) {
				SourceDisplayData sdd = getSourceDisplayData(cs.getSourceId());
				if (sdd != null) {
					repoTitle = sdd.getName();
				}
			} else {
				repoTitle = repo.getTitle();
			}
			return repoTitle;
		} else if (column.equalsIgnoreCase("id")) {
			return cs.getCtfItem() == null ? null : cs.getCtfItem().getCtfId();
		} else if (column.equalsIgnoreCase("revision")) {
			// Revisions are cut to 7 characters unless the repository is known to be Subversion,
			// so a 40-character hash becomes its first 7 characters, and a revision from an
			// unknown repository is cut as well.
			String revNumber = cs.getRevisionNumber();
			boolean isSvnRepo = repo == null ? false : "Subversion"
					.equalsIgnoreCase(repo.getScmAdapterName());
			if (!isSvnRepo) {
				if (revNumber != null && revNumber.length() > 7) {
					revNumber = revNumber.substring(0, 7);
				}
			}
			return revNumber;
		} else if (column.equalsIgnoreCase("committed by")) {
			return cs.getCreatedBy();
		} else if (column.equalsIgnoreCase("date")) {
			return cs.getCreatedAt();
		} else if (column.equalsIgnoreCase("message")) {
			return cs.getMessage();
		} else if (column.equalsIgnoreCase(PROPERTY_REVIEWED)) {
			// Reviews are review-request activities associated with this commit. Returns null when
			// there are none, which leaves the cell empty and can trigger the yellow highlight.
			ActivitySummary[] commitAsscs = associationActivities == null ? null
					: associationActivities.getItems();
			ReviewRequestSummary[] commitReviews = commitAsscs == null ? null
					: ActivityHelper.getActivityAssociations(commitAsscs, cs,
							ReviewRequestSummary.class);
			if (commitReviews != null && commitReviews.length > 0) {
				List<String> reviewers = new ArrayList<String>();
				for (ReviewRequestSummary rrs : commitReviews) {
					// Reviews without a remote id are skipped, and ids are cut to 7 characters
					// like revisions.
					if (rrs.getRemoteId() != null) {
						String revNumber = rrs.getRemoteId();
						if (revNumber != null && revNumber.length() > 7) {
							revNumber = revNumber.substring(0, 7);
						}
						reviewers.add(revNumber);
						links.add(rrs.getLink());
					}
				}
				String[] reviewrArr = new String[reviewers.size()];
				reviewers.toArray(reviewrArr);
				return reviewrArr;
			}
			return null;
		} else if (column.equalsIgnoreCase(PROPERTY_BUILDS)) {
			// Builds whose status or status type is missing count as not failed. When there are no
			// builds, this falls through to return null.
			ActivitySummary[] commitAsscs = associationActivities == null ? null
					: associationActivities.getItems();
			BuildSummary[] commitBuilds = commitAsscs == null ? null
					: ActivityHelper.getActivityAssociations(commitAsscs, cs,
							BuildSummary.class);
			if (commitBuilds != null && commitBuilds.length > 0) {
				List<String> builds = new ArrayList<String>();
				for (BuildSummary bs : commitBuilds) {
					if (bs.getStatus() == null || bs.getStatus().getType() == null
							|| !bs.getStatus().getType().equalsIgnoreCase("FAILURE")) {
						builds.add(bs.getRemoteId());
						links.add(bs.getBuildUrl());
					}
				}
				String[] arr = new String[builds.size()];
				builds.toArray(arr);
				return arr;
			}
		} else if (column.equalsIgnoreCase(PROPERTY_FAILEDBUILDS)) {
			// Only builds whose status type equals "FAILURE" (case-insensitive) are listed, each
			// with its build URL as link.
			ActivitySummary[] commitAsscs = associationActivities == null ? null
					: associationActivities.getItems();
			BuildSummary[] commitBuilds = commitAsscs == null ? null
					: ActivityHelper.getActivityAssociations(commitAsscs, cs,
							BuildSummary.class);
			if (commitBuilds != null && commitBuilds.length > 0) {
				List<String> builds = new ArrayList<String>();
				for (BuildSummary bs : commitBuilds) {
					if (bs.getStatus() != null && bs.getStatus().getType() != null && bs.getStatus()
							.getType().equalsIgnoreCase("FAILURE")) {
						builds.add(bs.getRemoteId());
						links.add(bs.getBuildUrl());
					}
				}
				String[] arr = new String[builds.size()];
				builds.toArray(arr);
				return arr;
			}
		}
		return null;
	}

	/**
	 * Maps a file column header to its value for one changed path. "commits" starts at 1, and
	 * processCommitActivities increments it.
	 */
	private Object getFileValue(RepositoryDO repo, CommitSummary cs,
			PathChange pc, String column, List<String> links) {
		if (column.equalsIgnoreCase(PROPERTY_EVENTID)) {
			return pc.getId();
		} else if (column.equalsIgnoreCase("repository")) {
			return repo == null ? cs.getSourceId() : repo.getTitle();
		} else if (column.equalsIgnoreCase("path")) {
			// With repository data and a site, the path is returned as a one-element array paired
			// with a repository source link. Otherwise it is a plain string.
			String path = pc.getPath();
			if (repo != null && folderSite != null) {
				String host = folderSite.getConnectionUrl();
				String scmPath = repo.getPath();
				// "%1s" only sets a minimum width of one, so for non-empty values it behaves like
				// "%s".
				String linkFormat = "%1s/sf/scm/do/viewRepositorySource/%2s?filename=%3s";
				links.add(String.format(linkFormat, 
						host, scmPath, path));
				return new String[] { path };
			}
			return path;
		} else if (column.equalsIgnoreCase("action")) {
			return pc.getType();
		} else if (column.equalsIgnoreCase("commits")) {
			return 1;
		}
		return null;
	}

	/**
	 * Builds the Other table from custom-item activities among the commit associations. Items are
	 * deduplicated by source id plus "_" plus remote id and sorted by source name, then id.
	 */
	private void processCustomActivities(SoapClient sc, ActivitySummary[] commitAssociations) {

		if (bomCustom == null) {
			bomCustom = new LinkedHashMap<String, BomTableRow>();
		}
		bomCustom.clear();

		// An empty input leaves an empty, non-null map, so generate does not retry.
		if (commitAssociations == null || commitAssociations.length == 0) {
			return;
		}
		Comparator<BomTableRow> c1 = new Comparator<BomTableRow>() {
			@Override
			public int compare(BomTableRow o1, BomTableRow o2) {
				int result = 0;
				String s1 = o1.getPropertyValueAsString("source");
				String s2 = o2.getPropertyValueAsString("source");
				if (s1 != null && s2 != null) {
					result = s1.compareTo(s2);
				}
				if (result == 0) {
					s1 = o1.getId();
					s2 = o2.getId();
					s1 = s1 == null ? "" : s1;
					s2 = s2 == null ? "" : s2;
					result = s1.compareTo(s2);
				}
				return result;
			}
		};
		TreeSet<BomTableRow> cTreeSet = new TreeSet<BomTableRow>(c1);
		String[] customHeaders = getCustomTableColumnHeaders();
		CustomSummary[] customSummaries = ActivityHelper.getActivitySummaries(commitAssociations, CustomSummary.class);
		List<String> processedCustomIds = new ArrayList<String>();
		for (CustomSummary actsum : customSummaries) {
			// For example, source "s1" with remote id "42" gives "s1_42", and a second such item
			// is skipped.
			String customId = actsum.getSourceId() + "_" + actsum.getRemoteId();
			if (processedCustomIds.contains(customId)) {
				continue;
			}
			BomTableRow row = new BomTableRow();
			for (String header : customHeaders) {
				List<String> links = new ArrayList<String>();
				Object val = getCustomSummaryValue(actsum, header, links);
				if (val instanceof String[] && links.size() > 0) {
					String[] linkArr = new String[links.size()];
					links.toArray(linkArr);
					row.setPropertyValue(header, (String[]) val, linkArr);
				} else {
					row.setPropertyValue(header, val);
				}
			}
			row.setPropertyValue(PROPERTY_EVENTID, getCustomSummaryValue(actsum, PROPERTY_EVENTID, null));
			cTreeSet.add(row);
			processedCustomIds.add(customId);
		}
		for (BomTableRow cd : cTreeSet) {
			// Keyed by event id, because getId would return the remote id, which can repeat across
			// sources.
			String id = cd.getPropertyValueAsString(PROPERTY_EVENTID);
			bomCustom.put(id, cd);
		}
	}

	/**
	 * Maps a custom column header to its value. "id" becomes a linked one-element array when the
	 * item has a link URL that parses as a URI.
	 */
	private Object getCustomSummaryValue(CustomSummary cs, String column,
			List<String> links) {
		if (PROPERTY_EVENTID.equalsIgnoreCase(column)) {
			return cs.getId();
		} else if ("source".equalsIgnoreCase(column)) {
			String srcId = cs.getSourceId();
			SourceDisplayData sdd = getSourceDisplayData(srcId);
			return sdd == null ? srcId : sdd.getName();
		} else if ("id".equalsIgnoreCase(column)) {
			if (!Activator.isNullOrEmpty(cs.getLinkToURL())) {
				String ctfGoUrl = "%CTF_GO_URL%/";
				String url = cs.getLinkToURL();
				// A link starting with the "%CTF_GO_URL%/" placeholder is rewritten to the site's
				// "/sf/go/" URL, for example "%CTF_GO_URL%/doc9" becomes "<connection
				// url>/sf/go/doc9".
				if (url.startsWith(ctfGoUrl)) {
					url = folderSite.getConnectionUrl() + "/sf/go/"
							+ url.substring(ctfGoUrl.length());
				}
				// URI.create throws for malformed text; the exception is swallowed and the plain
				// remote id is returned without a link.
				try {
					if (URI.create(url) != null) {
						links.add(url);
						return new String[] { cs.getRemoteId() };
					}
				} catch (Exception e) {
				}
			}
			return cs.getRemoteId();
		}
		return null;
	}

	/**
	 * Set on the UI thread inside syncExec and read by the worker after syncExec returns.
	 */
	private boolean updateIfSameTitleFound = false;

	/**
	 * Creates or updates a project wiki page from the report text on a worker thread. On success
	 * wikiPage holds the page; in every other case it stays null, which is what okPressed checks.
	 */
	private void saveToTeamForge(final String projectId,
			final String pageIdTitle, final String text, final String comment) {
		wikiPage = null;
		updateIfSameTitleFound = false;
		// Empty text returns at once, leaving wikiPage null.
		if (Activator.isNullOrEmpty(text)) {
			return;
		}
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
				// Pattern.matches requires the whole text to match, so "wiki42" is treated as a
				// page id and "My wiki42" as a title.
				boolean create = !Pattern.matches("wiki\\d+", pageIdTitle);
				WikiPageDO wpd = null;
				monitor.beginTask("Saving to TeamForge", IProgressMonitor.UNKNOWN);
				SoapClient sc = SoapClient.getSoapClient(getTeamForgeSite());
				try {
					WikiClient wc = sc.getConnection().getWikiClient();
					if (create) {
						WikiPageDO tempWpd = null;
						// A failed lookup by name is treated as "no such page", and the page is
						// then created.
						try {
							tempWpd = wc.getWikiPageDataByName(null, projectId,
									pageIdTitle);
						} catch (Exception e1) {
						}
						if (tempWpd != null) {
							final String msg = String
									.format("Page '%1s' (%2s) already exists. Would you like to update?",
											pageIdTitle, tempWpd.getId());
							// Asks on the UI thread whether an existing page with this title
							// should be overwritten.
							Display.getDefault().syncExec(new Runnable() {
								@Override
								public void run() {
									updateIfSameTitleFound = MessageDialog.openQuestion(
											Display.getDefault().getActiveShell(),
											"Update Page", msg);
								}
							});
							// Declining returns before wikiPage is assigned, so it stays null and
							// the dialog stays open.
							if (!updateIfSameTitleFound) {
								return;
							}
							wpd = tempWpd;
							create = false;
						}
						if (create) {
							monitor.subTask("Creating page");
							wpd = wc.createWikiPage(projectId, pageIdTitle,
									text, comment);
						}
					}
					// The update path loads the page by id unless the title lookup already found
					// it, then replaces its text and version comment.
					if (!create) {
						if (wpd == null) {
							monitor.subTask("Getting existing page data");
							wpd = wc.getWikiPageData(pageIdTitle);
						}
						if (wpd != null) {
							wpd.setWikiText(text);
							wpd.setVersionComment(comment);
							monitor.subTask("Updating page");
							wc.setWikiPageData(wpd);
						}
					}
				} catch (final Exception e1) {
					// Any failure clears the result, so okPressed keeps the dialog open after the
					// error dialog.
					wpd = null;
					com.galroto.desktop.Activator.handleError(e1);
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							MessageDialog.openError(
									Display.getDefault().getActiveShell(),
									"Save to TeamForge", e1.getMessage());
						}
					});
				}
				// Read by okPressed after pmDlg.run returns, since run blocks until the runnable
				// ends.
				wikiPage = wpd;
			}
		};
		try {
			ProgressMonitorDialog pmDlg = new ProgressMonitorDialog(getShell());
			pmDlg.run(true, true, runnable);
		} catch (Exception e) {
			MessageDialog.openError(getShell(), "TeamForge associations",
					e.getMessage());
		}
	}

	/**
	 * Markdown specific formatter
	 */
	private IBoMFormatter markdownFormatter = new IBoMFormatter() {

		// Markdown escaping: keeps only the first line, puts a backslash before Markdown
		// punctuation and cuts the result to 150 characters, for example "a_b.c" becomes
		// "a\_b\.c". Text starting with a line break yields "", and text made only of line breaks
		// is kept as is.
		@Override
		public String format(String str) {
			String result = str;
			String[] lines = str.split("[\\r\\n]+");
			if (lines.length > 0) {
				result = lines[0];
			}
			result = result
					.replaceAll("([`_\\|\\*\\{}\\[\\]\\(\\)#>\\-\\+\\.!])",
							"\\\\$1");
			if (result.length() > 150) {
				result = result.substring(0, 150);
			}
			return result;
		}

		@Override
		public String format(String str, String link) {
			return format(str);
		}
	};
	/**
	 * JspWiki specific formatter
	 */
	private IBoMFormatter jspWikiFormatter = new IBoMFormatter() {

		// JspWiki escaping: keeps only the first line and puts "~" before markup characters and
		// before CamelCase words, for example "a|b" becomes "a~|b" and "FooBar" becomes "~FooBar".
		// The result is then cut to 150 characters.
		@Override
		public String format(String str) {
			String result = str;
			String[] lines = str.split("[\\r\\n]+");
			if (lines.length > 0) {
				result = lines[0];
			}
			result = result.replaceAll("([~#'_!\\|\\*\\{}\\[\\]\\;])", "~$1");
			// Covers words of the form upper-lower-upper, such as "FooBar" or "BoMDialog".
			result = result.replaceAll("([A-Z]+[a-z]+[A-Z]+[a-z]*)", "~$1");
			if (result.length() > 150) {
				result = result.substring(0, 150);
			}
			return result;
		}

		// With a link, the output is "[text|link]" built from the raw str, not the escaped form,
		// for example "[r1|L]"; without a link it is the escaped text.
		@Override
		public String format(String str, String link) {
			String fs = format(str);
			return link == null ? fs : String.format("[%1s|%2s]", str, link);
		}
	};

	/**
	 * Property bag for one report row. Names are lowercased on every read and write, so headers
	 * such as "Failed Builds" and constants such as "failed builds" reach the same entry.
	 */
	class BomTableRow {

		/**
		 * Values are strings, string arrays, dates, integers or other objects; their type decides
		 * how getFormattedValue renders them.
		 */
		private Map<String, Object> props = new HashMap<String, Object>();

		/**
		 * Links per property, present only when there is exactly one link per array value.
		 */
		private Map<String, String[]> links = new HashMap<String, String[]>();

		/**
		 * Prefers the "id" property and falls back to "eventid"; the result is null when both are
		 * missing.
		 */
		public String getId() {
			String result = getPropertyValueAsString(PROPERTY_ID);
			return result == null ? getPropertyValueAsString(PROPERTY_EVENTID)
					: result;
		}

		public String[] getPropertyLinks(String propertyName) {
			String lower = propertyName.toLowerCase();
			if (links.containsKey(lower)) {
				return links.get(lower);
			}
			return null;
		}

		public Object getPropertyValue(String propertyName) {
			String lower = propertyName.toLowerCase();
			if (props.containsKey(lower)) {
				return props.get(lower);
			}
			return null;
		}

		/**
		 * Arrays are joined with "," with no space; this form is used for sorting and keys, not
		 * for display.
		 */
		public String getPropertyValueAsString(String propertyName) {
			String result = null;
			Object object = getPropertyValue(propertyName);
			if (object != null) {
				if (object instanceof String[]) {
					result = Activator.join((String[]) object, ",");
				} else {
					result = object.toString();
				}
			}
			return result;
		}

		public Date getPropertyValueAsDate(String propertyName) {
			Object object = getPropertyValue(propertyName);
			return object instanceof Date ? (Date) object : null;
		}

		/**
		 * Returns 0 when the property is missing or is not an Integer.
		 */
		public int getPropertyValueAsInt(String propertyName) {
			Object object = getPropertyValue(propertyName);
			return object instanceof Integer ? ((Integer) object) : 0;
		}

		public void setPropertyValue(String propertyName, Object propValue) {
			props.put(propertyName.toLowerCase(), propValue);
		}

		/**
		 * Links are stored only when there are as many links as values; otherwise any old links
		 * are removed, so stale links are never paired with new values.
		 */
		public void setPropertyValue(String propertyName,
				String[] propValues, String[] propLinks) {
			setPropertyValue(propertyName, propValues);
			if (propValues != null && propLinks != null
					&& propLinks.length == propValues.length) {
				links.put(propertyName.toLowerCase(), propLinks);
			} else {
				links.remove(propertyName.toLowerCase());
			}
		}

		/**
		 * Renders a cell. Null gives "". A linked array is formatted item by item with its links
		 * and joined with ", ", and those items are not escaped again. An unlinked array is joined
		 * first and then escaped as a whole. Dates use EventsClient.df, and other objects use
		 * toString, for example Integer 3 gives "3".
		 */
		public String getFormattedValue(String propertyName,
				IBoMFormatter formatter) {
			Object value = getPropertyValue(propertyName);
			if (value == null) {
				return "";
			}
			boolean formatted = false;
			String valueStr = "";
			if (value instanceof String[]) {
				String[] valueArr = (String[]) value;
				String[] linkArr = null;
				if (links.containsKey(propertyName.toLowerCase())) {
					linkArr = links.get(propertyName.toLowerCase());
				}
				// For example, values ["r1","r2"] with links ["L1","L2"] render in JspWiki as
				// "[r1|L1], [r2|L2]".
				if (linkArr != null && linkArr.length == valueArr.length) {
					StringBuffer sb = new StringBuffer();
					boolean first = true;
					for (int i = 0; i < valueArr.length; i++) {
						String v = valueArr[i];
						String l = linkArr[i];
						if (first) {
							first = false;
						} else {
							sb.append(MULTI_VALUE_SEPARATOR);
						}
						sb.append(formatter.format(v, l));
					}
					valueStr = sb.toString();
					formatted = true;
				} else {
					valueStr = Activator.join((String[]) value,
							MULTI_VALUE_SEPARATOR);
				}
			} else if (value instanceof String) {
				valueStr = (String) value;
			} else if (value instanceof Date) {
				valueStr = EventsClient.df.format((Date) value);
			} else {
				valueStr = value.toString();
			}
			// Everything that did not go through the per-link path is escaped once here.
			if (!formatted && formatter != null) {
				valueStr = formatter.format(valueStr);
			}
			return valueStr;
		}
	}

	/**
	 * The two implementations are markdownFormatter and jspWikiFormatter; getFormatter picks one
	 * from getFormat().
	 */
	interface IBoMFormatter {
		/**
		 * @param str
		 *            raw text to format
		 * @return the formatted object
		 */
		String format(String str);

		/**
		 * @param str
		 *            raw text before formatting
		 * @param link
		 *            optional HTTP link
		 * @return the formatted object
		 */
		String format(String str, String link);
	}
}
