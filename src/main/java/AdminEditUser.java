/*
 * Modal dialog that collects a user's name, password, access level, default configuration and
 * default sequence, either blank for a new user or prefilled from a six-entry record. open builds
 * the widgets, blocks Escape and runs its own event loop until a button sets exit_code, then
 * returns SWT.OK, SWT.CANCEL or 127 for Delete. The shell is still alive when open returns, so the
 * caller reads the entries through the getters and only then calls close. Two static checks test
 * proposed names and passwords.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class AdminEditUser extends Dialog {

	protected Shell shl_add_user;
	private Text user_name;
	private Text user_password;
	private Combo user_level;
	private Combo default_configuration;
	private Combo default_sequence;
	/**
	 * Items for the access level combo; for a new user the first entry is preselected.
	 */
	private String[] levels;
	
	/**
	 * Record id, empty for a new user; the id "1" locks password and level and hides Delete.
	 */
	private String edit_id;
	private String edit_name;
	private String edit_password;
	private String edit_level;
	private String edit_default_configuration;
	private String edit_default_sequence;
	
	/**
	 * -1 while the dialog waits; only the three button listeners change it, which ends the loop in
	 * open.
	 */
	int exit_code;
	
	public AdminEditUser(Shell parent, String[] available_levels) {
		super(parent, SWT.NONE | SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		levels=available_levels;
		
		edit_id="";
		edit_name="";
		edit_password="";
		// An empty levels array throws ArrayIndexOutOfBoundsException here.
		edit_level=available_levels[0];
		edit_default_configuration="";
		edit_default_sequence="";
		
		setText("SWT Dialog");
	}
	
	/**
	 * user_info must hold at least six entries in the order id, name, password, level, default
	 * configuration, default sequence.
	 */
	public AdminEditUser(Shell parent, String[] available_levels, String[] user_info) {
		super(parent, SWT.NONE | SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		levels=available_levels;
		
		edit_id=user_info[0];
		edit_name=user_info[1];
		edit_password=user_info[2];
		edit_level=user_info[3];
		edit_default_configuration=user_info[4];
		edit_default_sequence=user_info[5];

		setText("SWT Dialog");
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public int open() {
		createContents();
		
		// Reset after the widgets are built; their listeners only run once the loop below
		// dispatches events.
		exit_code=-1;
		// keep Escape from closing the dialog
		shl_add_user.addListener(SWT.Traverse, new Listener() {
	        public void handleEvent(Event event) {
	           if (event.character == SWT.ESC) event.doit = false;
	        }
	     });
		
		shl_add_user.open();
		shl_add_user.layout();
		Display display = getParent().getDisplay();
		// Only a button can end this loop, because Escape is cancelled above and no other code
		// sets exit_code.
		while (exit_code==-1) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return exit_code;
	}

	/**
	 * Disposing the shell disposes its widgets, so the getters must be called before this.
	 */
	public void close() {
		shl_add_user.dispose();
		return;
	}
	
	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		// Names are fetched each time the dialog is built, so the combos list the current entries.
		String [] configs = SystemConfiguration.getNames();
		String [] sequences = TestSequence.getNames();
		
		shl_add_user = new Shell(getParent(), getStyle());
		shl_add_user.setSize(344, 325);
		shl_add_user.setText("Add User");
		
		Point loc = getParent().getLocation();
        // Places the dialog 100 pixels right of and below the parent's corner.
        shl_add_user.setLocation(loc.x + 100, loc.y + 100); 
		
		Label lblUserName = new Label(shl_add_user, SWT.NONE);
		lblUserName.setAlignment(SWT.RIGHT);
		lblUserName.setBounds(64, 13, 79, 15);
		lblUserName.setText("User name:");
		
		Label lblPassword = new Label(shl_add_user, SWT.NONE);
		lblPassword.setAlignment(SWT.RIGHT);
		lblPassword.setBounds(76, 52, 67, 15);
		lblPassword.setText("Password:");
		
		user_name = new Text(shl_add_user, SWT.BORDER);
		user_name.setBounds(149, 10, 165, 21);
		user_name.setText(edit_name);
		// When a name was passed in for editing the field is disabled, so an existing user keeps
		// its name.
		if(edit_name != "")
		user_name.setEnabled(false);
	
		
		user_password = new Text(shl_add_user, SWT.BORDER);
		user_password.setBounds(149, 49, 165, 21);
		user_password.setText(edit_password);
		if (edit_id.equals("1"))
			user_password.setEnabled(false);
		
		Label lblAccessLevel = new Label(shl_add_user, SWT.NONE);
		lblAccessLevel.setAlignment(SWT.RIGHT);
		lblAccessLevel.setBounds(64, 96, 79, 15);
		lblAccessLevel.setText("Access level:");
		
		// READ_ONLY limits the level to the entries of levels.
		user_level = new Combo(shl_add_user, SWT.READ_ONLY);
		user_level.setItems(levels);
		user_level.setBounds(149, 93, 165, 23);
		user_level.setText(edit_level);
		if (edit_id.equals("1"))
			user_level.setEnabled(false);
		
		Label lblDefaultConfiguration = new Label(shl_add_user, SWT.NONE);
		lblDefaultConfiguration.setAlignment(SWT.RIGHT);
		lblDefaultConfiguration.setBounds(10, 150, 133, 23);
		lblDefaultConfiguration.setText("Default Configuration:");
		
		Label lblDefaultSequence = new Label(shl_add_user, SWT.NONE);
		lblDefaultSequence.setAlignment(SWT.RIGHT);
		lblDefaultSequence.setBounds(30, 197, 113, 15);
		lblDefaultSequence.setText("Default Sequence:");
		
		// Unlike the level combo this one is editable, so a value outside configs can be typed.
		default_configuration = new Combo(shl_add_user, SWT.NONE);
		default_configuration.setBounds(149, 150, 165, 23);
		default_configuration.setItems(configs);
		default_configuration.setText(edit_default_configuration);
		
		
		default_sequence = new Combo(shl_add_user, SWT.NONE);
		default_sequence.setBounds(149, 197, 165, 23);
		default_sequence.setItems(sequences);
		default_sequence.setText(edit_default_sequence);
		
		// Delete appears only for an existing user who is neither the logged-in user (compared
		// case-insensitively) nor id "1".
		if (edit_name != "" && !edit_name.equalsIgnoreCase(UserSettings.user_name) && !(edit_id.equals("1"))){
			Button btnDelete = new Button(shl_add_user, SWT.NONE);
			btnDelete.setBounds(10, 252, 75, 25);
			btnDelete.setForeground(SWTResourceManager.getColor(255, 0, 0));
			btnDelete.setText("Delete");
			btnDelete.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
		            // 127 only tells the caller to delete; the dialog removes nothing itself.
		            exit_code=127;
				}
			});
		}
		
		Button btnOk = new Button(shl_add_user, SWT.NONE);
		btnOk.setBounds(132, 252, 75, 25);
		btnOk.setText("OK");
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
	            exit_code=SWT.OK;
			}
		});

		
		Button btnCancel = new Button(shl_add_user, SWT.NONE);
		btnCancel.setBounds(239, 252, 75, 25);
		btnCancel.setText("Cancel");
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
	            exit_code=SWT.CANCEL;
			}
		});
	}
	
	/**
	 * Reads the live widget, so it is valid only between open returning and close.
	 */
	public String getUser() {
		return user_name.getText();
	}
	
	public String getPassword() {
		return user_password.getText();
	}
	
	public String getAccessLevel() {
		return user_level.getText();
	}
	public String getConfiguration() {
		return default_configuration.getText();
	}
	public String getSequence() {
		return default_sequence.getText();
	}
	/**
	 * Needs at least three characters and at least one ASCII letter anywhere: "ab1" passes, "123"
	 * and "a" fail.
	 */
	public static boolean validateUserNameChoice(String n) {
		boolean status = false;
		
		if (n.length() >= 3 && n.matches(".*[a-zA-Z]+.*")) 
			 status = true;
		
		return status;
	}
	/**
	 * Same rule as for names, e.g. "x12" passes and "1234" fails.
	 */
	public static boolean validatePasswordChoice(String p) {
		boolean status = false;
		//At least three characters
		
		if (p.length() >= 3 && p.matches(".*[a-zA-Z]+.*")) 
			 status = true;
		
		return status;
	}
	
}
