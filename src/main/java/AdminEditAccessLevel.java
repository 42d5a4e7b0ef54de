/*
 * Modal dialog for adding or editing an access level: a name field plus one checkbox per
 * permission held in an AccessPermissions object. An empty starting name means a new level, with
 * the name editable and no Delete button; a non-empty name locks the name field and adds Delete.
 * open() builds the widgets, seeds the checkboxes from perms, and runs the event loop until OK,
 * Cancel, Escape or Delete sets exit_code. OK copies the checkbox states back into perms, after
 * which the caller reads getLevelName and getAccessFlags and then calls close().
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class AdminEditAccessLevel extends Dialog {

    protected Shell shl_add_level;
	private Text level_name;
	private String init_name;
	/**
	 * Starts as an all-false set and is replaced by the caller's object when one is passed, so OK
	 * writes straight into that caller-owned instance; Cancel, Escape and Delete leave it as it
	 * was.
	 */
	AccessPermissions perms = new AccessPermissions();
	/**
	 * True when editing an existing level; createContents uses it to decide whether to add the
	 * Delete button.
	 */
	boolean delete_flag;
	Button btnAdministration;
	Button btnCreateEditConfiguration;
	Button btnTestCommunications;
	Button btnCreateEditSequences;
	Button btnSelectConfiguration;
	Button btnRunTheCommandResponseTool;
	Button btnSelectSequence;
	Button btnRunTest;
	Button btnSaveSequenceInTester;
	Button btnSendFileToTester;
	Button btnViewReports;
	Button btnDeleteReports;
    /**
     * -1 while the dialog is open, then SWT.OK, SWT.CANCEL, or 127 for Delete.
     */
    int exit_code;

    /**
     * Create the dialog.
     * @param parent
     */
    public AdminEditAccessLevel(Shell parent, String level_name, AccessPermissions eperms) {
        super(parent, SWT.BORDER | SWT.TITLE | SWT.APPLICATION_MODAL);
        init_name = level_name;
        // Only the exact empty string counts as a new level; a name made of spaces is treated as
        // an existing one.
        if ("".equals(level_name)) {
        	delete_flag = false;
        } else {
        	delete_flag = true;
        }
        if (eperms != null)
        	perms = eperms;
        setText("SWT Dialog");
    }

    /**
     * Open the dialog.
     * @return the result
     */
    public int open() {
        createContents();
        exit_code = -1;
        // Unlike the key dialog, Escape here cancels: it sets SWT.CANCEL and blocks the default
        // traversal, so the shell is not closed before the caller reads the results.
        shl_add_level.addListener (SWT.Traverse, new Listener() {
  	      public void handleEvent(Event event) {
  	        if (event.character == SWT.ESC) {
  	          exit_code = SWT.CANCEL;
  	          event.doit = false;
  	        }
  	      }
  	        });
        shl_add_level.open();
        shl_add_level.layout();
        Display display = getParent().getDisplay();
        while (exit_code == -1) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return exit_code;
    }

    public void close() {
    	shl_add_level.dispose();
    }


    /**
     * Create contents of the dialog.
     */
    private void createContents() {
        shl_add_level = new Shell(getParent(), getStyle());
        shl_add_level.setSize(412, 270);
        shl_add_level.setText("Configure Access Level Permissions");
		// Placed relative to the parent shell.
		Point loc = getParent().getLocation();
        shl_add_level.setLocation(loc.x + 100, loc.y + 100);
        
        Label lblLevelName = new Label(shl_add_level, SWT.NONE);
        lblLevelName.setBounds(26, 10, 63, 15);
        lblLevelName.setText("Level name:");
        
        level_name = new Text(shl_add_level, SWT.BORDER);
        level_name.setBounds(132, 10, 213, 21);
        // Disabling the field for an existing level means getLevelName returns the original name
        // unchanged.
        level_name.setText(init_name);
        if (!"".equals(init_name)) {
        	level_name.setEnabled(false);
        }
        
        btnAdministration = new Button(shl_add_level, SWT.CHECK);
        btnAdministration.setBounds(10, 49, 93, 16);
        btnAdministration.setText("Administration");
        
        btnCreateEditConfiguration = new Button(shl_add_level, SWT.CHECK);
        btnCreateEditConfiguration.setBounds(10, 71, 183, 16);
        btnCreateEditConfiguration.setText("Create/Edit Configuration");
        
        btnTestCommunications = new Button(shl_add_level, SWT.CHECK);
        btnTestCommunications.setBounds(10, 93, 147, 16);
        btnTestCommunications.setText("Test Communications");
        
        btnCreateEditSequences = new Button(shl_add_level, SWT.CHECK);
        btnCreateEditSequences.setBounds(10, 115, 133, 16);
        btnCreateEditSequences.setText("Create/Edit Sequences");
        
        btnSelectConfiguration = new Button(shl_add_level, SWT.CHECK);
        btnSelectConfiguration.setBounds(10, 137, 147, 16);
        btnSelectConfiguration.setText("Select Configuration");
        
        btnRunTheCommandResponseTool = new Button(shl_add_level, SWT.CHECK);
        btnRunTheCommandResponseTool.setBounds(10, 159, 204, 16);
        btnRunTheCommandResponseTool.setText("Run the Command/Response Tool");
        
        btnSelectSequence = new Button(shl_add_level, SWT.CHECK);
        btnSelectSequence.setBounds(245, 49, 121, 16);
        btnSelectSequence.setText("Select Sequence");
        
        btnRunTest = new Button(shl_add_level, SWT.CHECK);
        btnRunTest.setBounds(245, 71, 93, 16);
        btnRunTest.setText("Run Test");
        
        btnSaveSequenceInTester = new Button(shl_add_level, SWT.CHECK);
        btnSaveSequenceInTester.setBounds(245, 93, 147, 16);
        btnSaveSequenceInTester.setText("Save Sequence in Tester");
        
        btnSendFileToTester = new Button(shl_add_level, SWT.CHECK);
        btnSendFileToTester.setBounds(245, 115, 121, 16);
        btnSendFileToTester.setText("Send File to Tester");
        
        btnViewReports = new Button(shl_add_level, SWT.CHECK);
        btnViewReports.setBounds(245, 137, 93, 16);
        btnViewReports.setText("View Reports");
        
        btnDeleteReports = new Button(shl_add_level, SWT.CHECK);
        btnDeleteReports.setBounds(245, 159, 93, 16);
        btnDeleteReports.setText("Delete Reports");
        
        // The checkboxes start from perms, which the constructor has already set, so an edited
        // level shows its current flags and a new level shows all boxes cleared.
        btnAdministration.setSelection(perms.allow_admin);
        btnCreateEditConfiguration.setSelection(perms.create_edit_configuration);
        btnTestCommunications.setSelection(perms.test_communications);
        btnCreateEditSequences.setSelection(perms.create_edit_sequences);
        btnSelectConfiguration.setSelection(perms.select_configuration);
        btnRunTheCommandResponseTool.setSelection(perms.run_the_command_response_tool);
        btnSelectSequence.setSelection(perms.select_sequence);
        btnRunTest.setSelection(perms.run_test);
        btnSaveSequenceInTester.setSelection(perms.save_sequence_in_tester);
        btnSendFileToTester.setSelection(perms.send_file_to_tester);
        btnViewReports.setSelection(perms.view_reports);
        btnDeleteReports.setSelection(perms.delete_reports);
        
        // Only existing levels get a Delete button; it sets 127 without touching perms, so the
        // caller has to check for that code before relying on getAccessFlags.
        if (delete_flag){
		    Button btnDelete = new Button(shl_add_level, SWT.NONE);
		    btnDelete.setBounds(10, 194, 75, 25);
		    btnDelete.setForeground(SWTResourceManager.getColor(255, 0, 0));
		    btnDelete.setText("Delete");
		    btnDelete.addSelectionListener(new SelectionAdapter() {
		    	@Override
		    	public void widgetSelected(SelectionEvent e) {
		    		exit_code = 127;	// delete exit code
		    	}
		    });
        }
        
        Button btnOk = new Button(shl_add_level, SWT.NONE);
        btnOk.setBounds(201, 194, 75, 25);
        btnOk.setText("OK");
        btnOk.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		// This is the only place checkbox states are copied back, so closing any other way
        		// keeps perms at its starting values; db_encode later writes these fields in its
        		// fixed order.
        		perms.allow_admin = btnAdministration.getSelection();
        		perms.create_edit_configuration = btnCreateEditConfiguration.getSelection();
    	        perms.test_communications = btnTestCommunications.getSelection();
    	        perms.create_edit_sequences = btnCreateEditSequences.getSelection();
    	        perms.select_configuration = btnSelectConfiguration.getSelection();
    	        perms.run_the_command_response_tool = btnRunTheCommandResponseTool.getSelection();
    	        perms.select_sequence = btnSelectSequence.getSelection();
    	        perms.run_test = btnRunTest.getSelection();
    	        perms.save_sequence_in_tester = btnSaveSequenceInTester.getSelection();
    	        perms.send_file_to_tester = btnSendFileToTester.getSelection();
    	        perms.view_reports = btnViewReports.getSelection();
    	        perms.delete_reports = btnDeleteReports.getSelection();
    	        exit_code = SWT.OK;
        	}
        });
        
        Button btnCancel = new Button(shl_add_level, SWT.NONE);
        btnCancel.setBounds(308, 194, 75, 25);
        btnCancel.setText("Cancel");
        btnCancel.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
       			exit_code = SWT.CANCEL;	// cancel operation
        	}
        });

    }
    
    /**
     * Call before close(), which disposes the text widget this reads.
     */
    public String getLevelName() {
    	return level_name.getText();
    }
    
    /**
     * After OK this reflects the checked boxes; e.g. only Administration and Run Test checked
     * gives "1,0,0,0,0,0,0,1,0,0,0,0". Otherwise it encodes perms as passed in, or all zeros for a
     * new level.
     */
    public String getAccessFlags() {
    	return perms.db_encode();
    }

}
