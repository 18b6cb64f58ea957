/*
 * Wizard page where the user names a query, writes it one operator per line with Ctrl+Space
 * operator proposals, runs it and sees the result as a tree. createControl builds a two-pane sash
 * of inputs and results and wires the listeners: every edit calls validate, which completes the
 * page when title and query are non-blank and warns when the last line does not set a return type.
 * The execute button calls RunQuery, which applies the API version field to the wizard's client,
 * runs the query in a progress dialog on a worker thread and hands the parsed ReportNode root back
 * to the tree viewer on the UI thread. The owning wizard reads the title and query getters on
 * finish.
 */
package com.galroto.events.wizards;

import com.galroto.events.Activator;
import com.galroto.events.Messages;
import com.galroto.events.api.EventsClient;
import com.galroto.events.api.model.ReportNode;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalListener;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ReportingQueryWizardMainPage extends WizardPage {
	/**
	 * Set in createControl; the page only works inside a ReportingQueryWizard.
	 */
	private ReportingQueryWizard wizard;
	private Text titleText;
	private Text queryStringText;
	private Text apiVersionText;
	private final static String COMMAND_VALUE_SEPARATOR = " ";
	private TreeViewer resultViewer;
	
	/**
	 * Proposal list for content assist, one operator per line; the upper-case placeholders in it
	 * are the entries of replacementStrings that are selected after insertion.
	 */
	private static final String[] operators = 
	{"restrict_to builds", "restrict_to commits", "restrict_to custom", "restrict_to reviews", "restrict_to work_items", 
	"sort_by [\"FIELDNAME\",\"asc\"]", "sort_by [\"FIELDNAME\",\"desc\"]", "associations", "in_project [\"PROJECTID\"]", // Built-ins
    "has_any \"builds\"", "has_any \"commits\"", "has_any \"custom\"", "has_any \"reviews\"", "has_any \"work_items\"", //has_any/has_none
    "has_none \"builds\"", "has_none \"commits\"", "has_none \"custom\"", "has_none \"reviews\"", "has_none \"work_items\"", 
    "associated_to [\"ITEMID\"]", "field_contains [\"FIELDNAME\",[\"FIELDVALUE\"]]", //Set Operators
    "after yyyy-MM-ddTHH:mm:ss.SSSZ", "after COUNT.minutes.ago", "after COUNT.hours.ago", "after COUNT.days.ago", "after COUNT.weeks.ago", "after COUNT.months.ago", "after COUNT.years.ago", 
    "before yyyy-MM-ddTHH:mm:ss.SSSZ", "before COUNT.minutes.ago", "before COUNT.hours.ago", "before COUNT.days.ago", "before COUNT.weeks.ago", "before COUNT.months.ago", "before COUNT.years.ago", //Time
    "tagged_as [\"TAG\"]", "offset COUNT", "limit COUNT", //Misc
    "count", "fields [\"FIELDNAME\"]", "group_by_field \"FIELDNAME\"", "timeseries COUNT.minutes", "timeseries COUNT.hours", "timeseries COUNT.days", "timeseries COUNT.weeks", "timeseries COUNT.months", "timeseries COUNT.years"}; //Return Type
	/**
	 * Checked in this order after a proposal is inserted, and the first one found inside the
	 * inserted text is selected; for "field_contains" this selects FIELDNAME, since FIELDVALUE is
	 * not listed.
	 */
	private static final String[] replacementStrings = 
	{"PROJECTID","ITEMID","yyyy-MM-ddTHH:mm:ss.SSSZ", "TAG", "COUNT",
     "FIELDNAME"};
	private Button executeButton;
		
	/**
	 * @param pageName
	 */
	public ReportingQueryWizardMainPage(String pageName, String title, ImageDescriptor titleImage )
	{
		super( pageName, title, titleImage );
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createControl(Composite parent)
	{
		wizard = (ReportingQueryWizard) getWizard();
		// A new query starts incomplete so Finish is disabled until validate passes; an existing
		// site keeps the default complete state, because its prefilled text is set before the
		// modify listeners exist and so does not trigger validate.
		if(wizard.getQuerySite() == null)
			setPageComplete(false);
		
		// Left pane holds the inputs and button, right pane the result tree.
		SashForm outerContainer = new SashForm(parent, SWT.NONE);

		GridLayout layout = new GridLayout();
		
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		outerContainer.setLayout(layout);
		
		GridData gd = new GridData( GridData.FILL_BOTH
				| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL );
		
		outerContainer.setLayoutData(gd);
		
		Composite composite = new Composite( outerContainer, SWT.NONE );
		layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gd);

		Label titleLabel = new Label( composite, SWT.NONE );
		titleLabel.setText( Messages.ReportingQueryWizardMainPage_2 );
				
		titleText = new Text(composite, SWT.BORDER);
		GridData data = new GridData(
				GridData.HORIZONTAL_ALIGN_FILL
						| GridData.GRAB_HORIZONTAL);
		data.widthHint = 150;
		titleText.setLayoutData(data);
		if(wizard.getQuerySite() != null )
			titleText.setText(wizard.getQuerySite().getText());
		
		Group criteriaGroup = new Group( composite, SWT.NONE );
		GridLayout criteriaLayout = new GridLayout();
		criteriaLayout.numColumns = 2;
		criteriaGroup.setLayout(criteriaLayout);
		data = new GridData( GridData.FILL_BOTH );
		data.horizontalSpan = 2;
		criteriaGroup.setLayoutData(data);
		criteriaGroup.setText( Messages.ReportingQueryWizardMainPage_0 );
		
		
		queryStringText = new Text( criteriaGroup, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		data = new GridData( GridData.FILL_BOTH );
		data.horizontalSpan = 2;
		data.widthHint = 300;
		queryStringText.setLayoutData(data);
		if(wizard.getQuerySite() != null )
			queryStringText.setText(wizard.getQuerySite().getQueryString());
		
		// The content-assist icon stays visible even when the field has no focus, so the user can
		// see that Ctrl+Space is available.
		ControlDecoration deco = new ControlDecoration( queryStringText, SWT.TOP | SWT.LEFT );
		FieldDecoration proposalDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration( FieldDecorationRegistry.DEC_CONTENT_PROPOSAL );
		Image image = proposalDecoration.getImage();
		deco.setDescriptionText( Messages.ReportingQueryWizardMainPage_1 );
		deco.setImage( image );
		deco.setShowOnlyOnFocus( false );
			
		ModifyListener modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent e)
			{
				validate();
			}
		};
		
		titleText.addModifyListener(modifyListener);
		queryStringText.addModifyListener(modifyListener);
		
		// In the multi-line query field Tab would otherwise insert a tab character; forcing doit
		// makes Tab and Shift+Tab move focus between fields instead.
		TraverseListener traverseListener = new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				switch (e.detail) {
					case SWT.TRAVERSE_TAB_NEXT:
					case SWT.TRAVERSE_TAB_PREVIOUS:
						e.doit = true;
						break;
				}
			}
		};
		
		titleText.addTraverseListener(traverseListener);
		queryStringText.addTraverseListener(traverseListener);
		
		setupContentAssist( queryStringText	);

		Label apiVersionLabel = new Label(criteriaGroup, SWT.NONE);
		data = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		apiVersionLabel.setLayoutData(data);
		apiVersionLabel.setText(Messages.ReportingQueryWizardMainPage_9);

		apiVersionText = new Text(criteriaGroup, SWT.BORDER);
		data = new GridData(SWT.FILL, SWT.DEFAULT, true, false);
		apiVersionText.setLayoutData(data);
		// A client without a known version shows "0", the same marker RunQuery treats as "let the
		// client decide"; with no client the field stays empty.
		if (wizard.getApiClient() != null) {
			String apiVersion = wizard.getApiClient().getApiVersion();
			if (apiVersion == null) {
				apiVersion = "0";
			}
			apiVersionText.setText(apiVersion);
		}

		Composite buttonGrp = new Composite(composite, SWT.NONE);
		GridLayout buttonGrpLayout = new GridLayout();
		buttonGrpLayout.numColumns = 1;
		buttonGrp.setLayout(buttonGrpLayout);
		gd = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
		gd.horizontalSpan = 2;
		buttonGrp.setLayoutData(gd);
		
		executeButton = new Button(buttonGrp, SWT.PUSH);
		executeButton.setText(Messages.ReportingQueryWizardMainPage_3);
		gd = new GridData(SWT.END, SWT.CENTER, true, false);
		executeButton.setLayoutData(gd);
		
		SelectionListener buttonListener = new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if(e.getSource() == executeButton)
				{
					RunQuery();
				}
			}
		};
		
		executeButton.addSelectionListener(buttonListener);
		
		Composite resultComposite = new Composite( outerContainer, SWT.NONE);
		layout = new GridLayout();
		layout.numColumns = 1;
		resultComposite.setLayout(layout);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		resultComposite.setLayoutData(gd);
		Label resultLabel = new Label( resultComposite, SWT.NONE );
		resultLabel.setText( Messages.ReportingQueryWizardMainPage_6 );
		resultViewer = new TreeViewer( resultComposite, SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL );
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		resultViewer.getTree().setLayoutData(gd);
		resultViewer.setContentProvider(new ReportTreeContentProvider());
		resultViewer.setLabelProvider(new ReportTreeLabelProvider());
		
		setMessage( Messages.ReportingQueryWizardMainPage_4 );
		setControl( outerContainer );
	}
	
	/**
	 * Reads the live widget, so it has to be called while the page's controls still exist, as
	 * performFinish does.
	 */
	public String getQueryTitle()
	{
	    return titleText.getText();
	}

	public String getQueryString()
	{
	    return queryStringText.getText();
	}

	/**
	 * Blank title or blank query only disables Finish and leaves the current message alone; a
	 * missing return type raises a warning but still lets the page complete.
	 */
	public void validate()
	{
		if( (titleText.getText().trim().length() == 0) ||
		    (queryStringText.getText().trim().length() ==0 ) )
		{
			setPageComplete( false );
		}
		else
		{
			String query = queryStringText.getText().trim();
			boolean hasReturnType = hasReturnType(query);
			if (!hasReturnType)
			{
				setMessage(Messages.ReportingQueryWizardMainPage_5, IMessageProvider.WARNING);
			}
			else
			{
				setMessage(null);
			}
			setPageComplete( true );
		}
	} 
	
	/**
	 * Finds the last non-blank line and reports whether it starts with one of the four return-type
	 * operators; with "\n" as separator, "limit 10\ncount" gives true and "count\nlimit 5" gives
	 * false.
	 */
	private boolean hasReturnType(String query)
	{
		boolean hasReturnType = true;
		String lineSeparator = GetLineSeparator();
		String useQuery = query;
		// Adding one turns a missing separator (-1) into 0, so a single-line query is taken whole.
		int index = useQuery.lastIndexOf( lineSeparator ) + 1;
		String lastLine = query.substring(index).trim();
		// Walks back one line at a time while the current last line is blank; when no earlier
		// separator exists, useQuery is emptied to stop the loop.
		while( (useQuery.length() > 0) && Activator.isNullOrEmpty(lastLine) )
		{
			useQuery = useQuery.substring(0, index);
			int lastIndex = index;
			index = useQuery.lastIndexOf( lineSeparator ) + 1;
			if( index < lastIndex )
				lastLine = query.substring( index, lastIndex ).trim();
			else
				useQuery = "";
		}
		
		// An all-blank query has no return type.
		if(Activator.isNullOrEmpty(lastLine))
		{
			hasReturnType = false;
		}
		else
		{
			//Only these operators give the query a return type
			if( lastLine.startsWith("count") || lastLine.startsWith("fields") ||
				lastLine.startsWith("group_by_field") || lastLine.startsWith("timeseries"))
			{
				hasReturnType = true;
			}
			else
			{
				hasReturnType = false;
			}
		}
		return hasReturnType;
	}
	
	private void setupContentAssist( final Text text )
	{
		// SimpleContentProposalProvider hands back every operator; this override keeps only those
		// starting with the text typed on the current line, so "time" leaves the six timeseries
		// entries and a blank line keeps all of them, with case-sensitive matching.
		IContentProposalProvider contentProposalProvider = new SimpleContentProposalProvider(operators) {
			@Override
			public IContentProposal[] getProposals(String contents, int position) {

				String partialOperator = getPartialOperator(text);

				IContentProposal[] proposals = super.getProposals(contents, position);

				List <IContentProposal> proposalList = new ArrayList <IContentProposal> ();
				
				for( IContentProposal proposal : proposals )
				{
					if(( partialOperator == null ) || proposal.getContent().startsWith( partialOperator ) )
					{
						proposalList.add(proposal);
					}
				}
				
				IContentProposal[] proposalArray = new IContentProposal [proposalList.size()];
				
				proposalList.toArray(proposalArray);
				
				return proposalArray;
			}
		};
		
		// Ctrl+Space opens the popup and no characters auto-activate it; PROPOSAL_IGNORE leaves
		// all text changes to the listener below.
		ContentProposalAdapter adapter = new ContentProposalAdapter(
				text, new TextContentAdapter(),
				contentProposalProvider, KeyStroke.getInstance(SWT.CTRL, ' '),
				null);
		
		adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_IGNORE);

		adapter.addContentProposalListener(new IContentProposalListener() {
			public void proposalAccepted(IContentProposal proposal) {
				String newContent = proposal.getContent();
				final String partialOperator = getPartialOperator(text);

				// If the line already holds exactly the chosen operator, nothing is inserted.
				if (partialOperator != null && newContent.equals(partialOperator))
					return;
				
				int caretPosition = text.getCaretPosition();
				// Selecting the typed prefix makes the insert replace it; with "time" typed from
				// 10 to 14 the selection is 10 to 14.
				if (partialOperator != null) {
					final int selStart = caretPosition - partialOperator.length();
					final int selEnd = caretPosition;
					text.setSelection(selStart, selEnd);
				}
				String lineSeparator = GetLineSeparator();
				
				String insertText = newContent;
				
				// Text.getText(start, end) includes end, so this reads enough characters to test
				// whether a line break already follows the caret; if none does, one is appended so
				// the next operator starts on its own line.
				String textAfterCaret = text.getText(caretPosition, caretPosition + lineSeparator.length());
				boolean hasReplacements = textAfterCaret != null && textAfterCaret.startsWith(lineSeparator);
                if (!hasReplacements) {
                    insertText += lineSeparator;
                }
					
				// Start of the selection, where the inserted text will begin.
				int insertPosition = text.getSelection().x;
				text.insert(insertText);
				
				// The search starts where the proposal was inserted and is bounded to it so that a
				// placeholder on a later line is never selected. For example, inserting "limit COUNT"
				// at 10 selects 16 to 21.
				for (String replacementString : replacementStrings) {
				    int replacementOffset = text.getText().indexOf(replacementString, insertPosition);
				    if (replacementOffset != -1 && replacementOffset <= (insertPosition + newContent.length())) {
				        text.setSelection(replacementOffset, replacementOffset + replacementString.length());
				        // Clearing the flag keeps the placeholder selected instead of moving the
				        // caret to the next line.
				        hasReplacements = false;
				        break;
				    }
				}
				
				// Reached only when a line break already followed and no placeholder was found;
				// the caret is moved past that break to the start of the next line, and a -1 or 0
				// position is ignored.
				if (hasReplacements) {
				    int lineSepPos = text.getText().indexOf(lineSeparator, text.getCaretPosition());
				    if (lineSepPos > 0) {
			            text.setSelection(lineSepPos + lineSeparator.length());
			        }
				}
			}
		});
	}
	
	/**
	 * Returns the text from the start of the caret's line up to the caret, or null when the caret
	 * is at position 0 or that text is empty, blank or ends in a separator; with "\n", "count\nli"
	 * and the caret at 8 gives "li".
	 */
	private String getPartialOperator( Text text )
	{
		String partialOperator = null;

		int caretIndex = text.getCaretPosition();
		if (caretIndex > 0) {

			String lineSeparator = GetLineSeparator();

			String value = text.getText();

			int endIndex = caretIndex;

			String textBeforeCaret = value.substring(0, endIndex);

			int startIndex = textBeforeCaret.lastIndexOf(lineSeparator);
			// A missing separator yields -1 + 1 = 0, the start of the text; otherwise the start
			// moves just past the separator.
			startIndex += (startIndex < 0) ? 1 : lineSeparator.length();

			partialOperator = value.substring(startIndex, endIndex);
			
			if( partialOperator.endsWith(lineSeparator) ||
					Activator.isNullOrEmpty(partialOperator) )
				partialOperator = null;
		}

		if (partialOperator != null && partialOperator.trim().length() == 0)
			partialOperator = null;

		return partialOperator;
	}

	/**
	 * All line splitting on this page uses the platform separator from this system property.
	 */
	private static String GetLineSeparator()
	{
		return System.getProperty("line.separator");
	}
	
	/**
	 * An empty or "0" version field clears the client's version so the client decides it, and the
	 * field is refreshed with that version after the run; any other value is passed to the client
	 * as typed.
	 */
	private void RunQuery()
	{
		final String query = queryStringText.getText().trim();
		final EventsClient apiClient = wizard.getApiClient();
		boolean setApiVersion = false;
		
		if (apiClient != null) {
			String apiVersion = apiVersionText.getText().trim();
			setApiVersion = Activator.isNullOrEmpty(apiVersion);
			if ((!setApiVersion) && apiVersion.equalsIgnoreCase("0")) {
				setApiVersion = true;
			}
			apiClient.setApiVersion(setApiVersion ? null
					: apiVersion);
		}
		
		IRunnableWithProgress job = new IRunnableWithProgress()
		{
			@Override
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException,
					InterruptedException
			{
				// Guards against a null monitor and reports one unit of work for the whole query.
				IProgressMonitor progress = monitor;
				if (progress == null) {
					progress = new NullProgressMonitor();
				}

				progress.beginTask(
						Messages.ReportingQueryWizardMainPage_7,
						1);

				try
				{
					// The client runs the query, gets back a string and parses it into a
					// ReportNode tree; both calls happen on the worker thread.
					final String qResult = apiClient.run(query);
					final ReportNode root = apiClient.getReportTree( qResult );
					// The viewer must only be touched on the UI thread, so input and expansion go
					// through syncExec; level 2 shows the root's items together with their
					// children.
					Display.getDefault().syncExec( new Runnable()
					{
						@Override
						public void run()
						{
							resultViewer.setInput(root);
							resultViewer.expandToLevel( 2 );
						}
					} );
				}
				catch( final Exception e ) 
				{
					com.galroto.desktop.Activator.handleError(e);
					Display.getDefault().syncExec( new Runnable()
					{
						@Override
						public void run()
						{
							resultViewer.setInput(null);
							MessageDialog.openError(Display.getDefault().getActiveShell(), 
									Messages.ReportingQueryWizardMainPage_8, e.getMessage() );
						}
					});
				}
				progress.worked( 1 );
				progress.done();
			}
		};
		
		try
		{
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(Display.getDefault().getActiveShell());
			// fork=true runs the job on a separate thread and cancelable=true enables the Cancel
			// button; the call returns only after the job ends, and anything it throws goes to
			// handleError.
			dialog.run(true, true, job);
		}
		catch( Exception e )
		{
			com.galroto.desktop.Activator.handleError(e);			
		}
		
		if (setApiVersion) {
			// If we set the API version to "null", then we should now
			// replace it with the actual, determined version that we were
			// given as soon as we know it ("0" while it is still unknown)
			apiVersionText.setText(apiClient.getApiVersion() == null ? "0" : apiClient.getApiVersion());
		}
	}
	
	/**
	 * Casts every element to ReportNode, so the viewer input may only hold ReportNode trees.
	 */
	static class ReportTreeLabelProvider extends LabelProvider {
		public String getText(Object element) {
			ReportNode node = (ReportNode) element;

			return node.getLabel();
		}
	}
	
	class ReportTreeContentProvider implements ITreeContentProvider {

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		/**
		 * The root's children become the top-level items, and a root with no children is shown
		 * itself as a single item; a null input, as set after a failed run, yields an empty tree.
		 */
		public Object[] getElements(Object inputElement) {
			Object[] result = getChildren(inputElement);
			if (result.length == 0 && inputElement instanceof ReportNode) {
				result = new Object[] { inputElement };
			}
			return result;
		}

		
		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang
		 * .Object)
		 */
		public Object[] getChildren(Object parentElement) {
			// Any non-ReportNode element has no children.
			if (parentElement instanceof ReportNode) {
				ReportNode rNode = (ReportNode) parentElement;
				return rNode.getChildren().toArray();
			}
			return new ReportNode[] {};
		}

		
		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang
		 * .Object)
		 */
		public Object getParent(Object element) {
			if (element instanceof ReportNode) {
				ReportNode rNode = (ReportNode) element;
				return rNode.getParent();
			}
			return null;
		}

		
		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang
		 * .Object)
		 */
		public boolean hasChildren(Object element) {
			// Every non-ReportNode element is reported as expandable, though only ReportNodes
			// reach the viewer through getChildren.
			if (element instanceof ReportNode) {
				ReportNode rNode = (ReportNode) element;
				if (rNode.getChildren().size() > 0) {
					return true;
				}
				return false;
			}

			return true;
		}

	}
}
