/*
 * Builds the administrator screen as one SWT composite with four panels: users, access levels,
 * registered instrument keys and the default report banner. The constructor reads level names and
 * user rows from the database and then creates the widgets. If the database cannot be opened, it
 * shows an error and returns early. Each panel's buttons open a dialog, write its result with a
 * SQL statement, then re-query and rebuild the affected table or combo so the cached arrays match
 * the screen. The level names, user rows and decoded permissions live in fields shared by the
 * constructor and its listeners.
 */
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Extends Composite directly, which SWT allows here only because checkSubclass is overridden at
 * the end of the class.
 */
public class MainAdminView extends Composite {
	/**
	 * Rows are built from user_list in the same order, so a selected row index is also an index
	 * into user_list; the third row shown is user_list.get(2).
	 */
	private Table tableUserList;
	/**
	 * Filled from Registration with one row per instrument key, showing model and serial number;
	 * rows whose key status is non-zero are drawn red.
	 */
	private Table tableProductKeys;
	/**
	 * Holds access_levels in id order; its current text names the level whose flags the check
	 * boxes display and which the Edit button changes or deletes.
	 */
	private Combo levels_combo;
	private Label lblBannerImagePreview;
	/**
	 * Shown only while the combo's selected index is 3 or more: with levels A, B, C, D in id
	 * order, picking D shows it, while A, B or C hide it.
	 */
	private Button btnEditLevel;
	/**
	 * Read-only check boxes; updatePermissions sets each one from a single flag in perms.
	 */
	private Button btnAdministration;
	private Button btnCreateEditConfiguration;
	private Button btnTestCommunications;
	private Button btnCreateEditSequences;
	private Button btnSelectConfiguration;
	private Button btnRunTheCommandResponseTool;
	private Button btnSelectSequence;
	private Button btnRunTest;
	private Button btnSaveSequenceInTester;
	private Button btnSendFileToTester;
	private Button btnViewReports;
	private Button btnDeleteReports;
	
	/**
	 * Level names ordered by id; refreshed after each level insert or delete and used for the
	 * duplicate-name check when adding a level.
	 */
	private String[] access_levels;
	/**
	 * Flags of the level currently shown in the combo, decoded by updatePermissions and handed to
	 * the edit-level dialog as its starting values.
	 */
	private AccessPermissions perms = new AccessPermissions();
	/**
	 * Connection used by the constructor and by every listener except Delete Banner, which creates
	 * its own instance.
	 */
	private AnySql sql = new AnySql(UserSettings.sql_hostname);
	/**
	 * Each row holds id, name, password, level, default_config and default_sequence in that column
	 * order, sorted by name; re-queried after every user change.
	 */
	private ArrayList<String[]> user_list;

	// *************************************************************************
	// Escape a value for use inside a quoted SQL string literal.
	// *************************************************************************
	private static String sqlString(String s)
	{
		// A null input is returned as null rather than turned into text.
		if(s == null)
			return s;
		// Doubling each single quote keeps it inside the literal, so O'Brien becomes O''Brien.
		return s.replace("'", "''");
	}

	// *************************************************************************
	// Load the board with these permissions.
	// *************************************************************************	
	private void updatePermissions(String level_name)
	{
		// Expects the level to exist, because only the first row of the result is decoded and
		// nothing checks for an empty result.
		String[] ps = sql.queryColumn("select flags from access_levels where name='"+sqlString(level_name)+"'");
		perms.db_decode(ps[0]);
		// Each check box mirrors one decoded flag; the boxes are disabled, so this method is the
		// only path that changes what they show.
		btnAdministration.setSelection(perms.allow_admin);
		btnCreateEditConfiguration.setSelection(perms.create_edit_configuration);
		btnTestCommunications.setSelection(perms.test_communications);
		btnCreateEditSequences.setSelection(perms.create_edit_sequences);
		btnRunTest.setSelection(perms.run_test);
		btnSendFileToTester.setSelection(perms.send_file_to_tester);
		btnRunTheCommandResponseTool.setSelection(perms.run_the_command_response_tool);
		btnSelectConfiguration.setSelection(perms.select_configuration);
		btnViewReports.setSelection(perms.view_reports);
		btnSelectSequence.setSelection(perms.select_sequence);
		btnSaveSequenceInTester.setSelection(perms.save_sequence_in_tester);
		btnDeleteReports.setSelection(perms.delete_reports);
	}

	// *************************************************************************
	// Ensure the user name is not here.
	// *************************************************************************		
	private boolean newNameOk(String new_name)
	{
		// A null list, as left when the constructor returned early, counts as having no users.
		if(user_list == null)
			return true;
		
		if(user_list.size()==0)
			return true;

		// Column 1 of each row is the user name.
		for(String[] n:user_list)
		{
			// Exact, case-sensitive match against the cached list, so two names differing only in
			// case both pass.
			if(n[1].equals(new_name))
				return false;
		}
		return true;
	}
	
	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public MainAdminView(Composite parent, int style) {
		super(parent, style);
				
		// Access required.
		if(sql.open() != 0)
		{
			// Returning here leaves the composite without child widgets and with access_levels and
			// user_list still null.
			MessageBox ed = new MessageBox(parent.getShell(),SWT.ICON_ERROR | SWT.OK);
			ed.setText("Error");
			ed.setMessage("Cannot open database");
			ed.open();
			return;
		}
		
		// Get user levels.
		access_levels = sql.queryColumn("select name from access_levels order by id");

		// Make a sorted list of users.
		user_list = sql.queryRows("select id,name,password,level,default_config,default_sequence from users order by name");
		
		// Done.
		sql.close();
		
		// Dimensions of group box.
		int b_width = 258;
		
		// Widgets throughout are placed with fixed pixel bounds inside their parent rather than by
		// a layout.
		Group grpUserList = new Group(this, SWT.BORDER);
		grpUserList.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpUserList.setText("User List");
		grpUserList.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
		grpUserList.setBackground(SWTResourceManager.getColor(192, 192, 192));
		grpUserList.setBounds(10, 0, b_width, 454);
		
		tableUserList = new Table(grpUserList, 68112);
		tableUserList.setToolTipText("Add, modify, and delete users.");
		tableUserList.setBounds(10, 25, 234, 320);
		tableUserList.setHeaderVisible(true);
		tableUserList.setLinesVisible(true);
		// Selecting a row opens the user dialog for that row's data; after any result other than
		// cancel, the user table is rebuilt from the database.
		tableUserList.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				// Get the selected user.
				int ui = tableUserList.getSelectionIndex();
				// -1 means no row is selected, as after deselectAll, so no dialog opens.
				if(ui != -1)
				{
					// Edit this specific user.
					AdminEditUser dialog = new AdminEditUser(parent.getShell(),access_levels, user_list.get(ui));
					// The dialog result picks the action: SWT.OK saves the changes, 127 deletes
					// the user, and SWT.CANCEL changes nothing.
					int dr = dialog.open();
					
					// Get members.
					String user = dialog.getUser();
					// All values are read before the dialog is closed at the end of this handler;
					// only the password is validated, because the name is used just to find the
					// row in the where clause.
					String pw = dialog.getPassword();
					String level = dialog.getAccessLevel();
					String cfg = dialog.getConfiguration();
					String seq = dialog.getSequence();					
					
					// Dialog result.
					if(dr != SWT.CANCEL)
					{
						// Must update the user.
						if(dr == SWT.OK)
						{
							// Must be a valid password.
							if(AdminEditUser.validatePasswordChoice(pw) == true)
							{
								// Update this user.
								sql.execute(
										"update users "
												+"set password='" +sqlString(pw)+"',"
												+"level='" +sqlString(level)+"',"
												+"default_config='"+sqlString(cfg)+"'," 
												+"default_sequence='"+sqlString(seq)+"'" 
												+"where name='" +sqlString(user)+"'"
										);
								// The logged-in user's own defaults are kept at close.
								if(user.equals(UserSettings.user_name))
								{
									UserSettings.configuration_name = cfg;
									UserSettings.test_name = seq;
								}
							}
							else
							{
								// An invalid password skips the update but still falls through to
								// the table rebuild below.
								MessageBox ed = new MessageBox(parent.getShell(),SWT.ICON_WARNING | SWT.OK);
								ed.setText("Information");
								ed.setMessage("Not a valid password.");
								ed.open();
							}
						}
						else if(dr == 127)
						{
							// Delete this user.
							sql.execute("delete from users where name='"+sqlString(user)+"'");
						}
						
						// Re-draw the entire table.
						tableUserList.removeAll();
						// Re-querying refreshes user_list, so row indexes and the duplicate check
						// in newNameOk match the rebuilt table.
						user_list = sql.queryRows("select id,name,password,level,default_config,default_sequence from users order by name");
						for(String[] n: user_list)
						{
							TableItem n_item = new TableItem(tableUserList, SWT.NONE);
							// Only the name and level columns, indexes 1 and 3 of each row, are
							// shown.
							n_item.setText(new String[]{n[1],n[3]});
						}
						// As in the Sequences view: the cursor row keeps GTK from selecting (and so
						// editing) the first user when the table takes the focus again.
						tableUserList.setSelection(0);
						tableUserList.deselectAll();
					}
					
					// Finish with dialog.
					dialog.close();
				}
			}			
		});
		
		// Column widths 149 and 79 add up to 228 of the table's 234 pixels.
		TableColumn tblclmnName = new TableColumn(tableUserList, SWT.NONE);
		tblclmnName.setWidth(149);
		tblclmnName.setText("Name");
		
		TableColumn tblclmnLevel = new TableColumn(tableUserList, SWT.NONE);
		tblclmnLevel.setWidth(79);
		tblclmnLevel.setText("Level");
		
		// All user names.
		for(String[] n: user_list)
		{
			TableItem n_item = new TableItem(tableUserList, SWT.NONE);
			n_item.setText(new String[]{n[1],n[3]});
		}
		tableUserList.setSelection(0);
		tableUserList.deselectAll();
		
		Button btnUserListAdd = new Button(grpUserList, SWT.NONE);
		btnUserListAdd.setBounds(74, 372, 100, 25);
		btnUserListAdd.setText("Add");
		btnUserListAdd.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				// Add a user.
				AdminEditUser dialog = new AdminEditUser(parent.getShell(),access_levels);
				
				// Dialog result.
				int dr = dialog.open();				
				// Any result other than SWT.OK, including cancel, only closes the dialog.
				if(dr ==SWT.OK)
				{
					String user = dialog.getUser();
					String pw = dialog.getPassword();
					String level = dialog.getAccessLevel();
					String cfg = dialog.getConfiguration();
					String seq = dialog.getSequence();
					
					// Both the name and the password must pass the dialog's checks before the
					// duplicate test runs.
					if(AdminEditUser.validateUserNameChoice(user) == true &&
						AdminEditUser.validatePasswordChoice(pw) == true)
					{
						// The duplicate test reads the cached user_list rather than querying the
						// database again.
						if(newNameOk(user)==true)
						{					
							// Re-draw the entire table.
							tableUserList.removeAll();
							
							// Add the user.
							int r = sql.execute(
									"insert into users (name,password,level,default_config,default_sequence) values "
									+"('"+sqlString(user)+"',"
									+"'" +sqlString(pw)+"',"
									+"'" +sqlString(level)+"',"
									+"'"+sqlString(cfg)+"'," 
									+"'"+sqlString(seq)+"'" 
									+")"
									);

							// A failed insert is reported, but the table, already cleared above,
							// is still refilled from a fresh query so it is never left empty.
							if(r != 0)
							{
								MessageBox ed = new MessageBox(parent.getShell(),SWT.ICON_ERROR | SWT.OK);
								ed.setText("Error");
								ed.setMessage("Cannot add user.");
								ed.open();
							}
							
							user_list = sql.queryRows("select id,name,password,level,default_config,default_sequence from users order by name");
							for(String[] n: user_list)
							{
								TableItem n_item = new TableItem(tableUserList, SWT.NONE);
								n_item.setText(new String[]{n[1],n[3]});
							}
							tableUserList.setSelection(0);
							tableUserList.deselectAll();
						}
						else
						{
							MessageBox ed = new MessageBox(parent.getShell(),SWT.ICON_WARNING | SWT.OK);
							ed.setText("Information");
							ed.setMessage("User name already exists.");
							ed.open();
						}
					}
					else
					{
						MessageBox ed = new MessageBox(parent.getShell(),SWT.ICON_WARNING | SWT.OK);
						ed.setText("Information");
						ed.setMessage("Invalid user name or password.");
						ed.open();
					}
				}
				
				// Finish with dialog.
				dialog.close();
			}
		});
		
		Button btnUserListPrint = new Button(grpUserList, SWT.NONE);
		btnUserListPrint.setBounds(144, 372, 100, 25);
		btnUserListPrint.setText("Print");
		btnUserListPrint.setVisible(false);
		btnUserListPrint.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
			}
		});

		Group grpAccessLevels = new Group(this, SWT.NONE);
		grpAccessLevels.setToolTipText("View and configure the user levels.");
		grpAccessLevels.setBounds(291, 0, 406, 229);
		grpAccessLevels.setText("Access Levels");
		grpAccessLevels.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpAccessLevels.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
		grpAccessLevels.setBackground(SWTResourceManager.getColor(192, 192, 192));


		

		// Read-only, so its text can only be one of the names set from access_levels.
		levels_combo = new Combo(grpAccessLevels, SWT.READ_ONLY);
		levels_combo.setToolTipText("Select level to view.");
		levels_combo.setBounds(10, 36, 107, 23);
		levels_combo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event)
			{
				// Reloads the check boxes from the database for the chosen level name before the
				// Edit button's visibility is updated.
				updatePermissions(levels_combo.getText());
				
				// Permit editing levels greater than 2.
				if(levels_combo.getSelectionIndex() >= 3)
					btnEditLevel.setVisible(true);
				else
					btnEditLevel.setVisible(false);
			}	
		});
		// With no levels, the combo stays empty and the check boxes are never loaded.
		if(access_levels.length > 0)
		{
			levels_combo.setItems(access_levels);
			levels_combo.setText(access_levels[0]);
		}
		
		// View permissions.
		btnAdministration = new Button(grpAccessLevels, SWT.CHECK);
		// The check boxes only display flags; changes to a level's flags go through the Edit
		// dialog.
		btnAdministration.setEnabled(false);
		btnAdministration.setBounds(10, 80, 121, 16);
		btnAdministration.setText("Administration");
		
		btnCreateEditConfiguration = new Button(grpAccessLevels, SWT.CHECK);
		btnCreateEditConfiguration.setEnabled(false);
		btnCreateEditConfiguration.setBounds(10, 102, 183, 16);
		btnCreateEditConfiguration.setText("Create/Edit Configuration");
		
		btnTestCommunications = new Button(grpAccessLevels, SWT.CHECK);
		btnTestCommunications.setEnabled(false);
		btnTestCommunications.setBounds(10, 124, 147, 16);
		btnTestCommunications.setText("Test Communications");
		
		btnCreateEditSequences = new Button(grpAccessLevels, SWT.CHECK);
		btnCreateEditSequences.setEnabled(false);
		btnCreateEditSequences.setBounds(10, 146, 133, 16);
		btnCreateEditSequences.setText("Create/Edit Sequences");
		
		btnSelectConfiguration = new Button(grpAccessLevels, SWT.CHECK);
		btnSelectConfiguration.setEnabled(false);
		btnSelectConfiguration.setBounds(10, 168, 147, 16);
		btnSelectConfiguration.setText("Select Configuration");
		
		btnRunTheCommandResponseTool = new Button(grpAccessLevels, SWT.CHECK);
		btnRunTheCommandResponseTool.setEnabled(false);
		btnRunTheCommandResponseTool.setBounds(10, 190, 204, 16);
		btnRunTheCommandResponseTool.setText("Run the Command/Response Tool");
		
		btnSelectSequence = new Button(grpAccessLevels, SWT.CHECK);
		btnSelectSequence.setEnabled(false);
		btnSelectSequence.setBounds(245, 80, 121, 16);
		btnSelectSequence.setText("Select Sequence");
		
		btnRunTest = new Button(grpAccessLevels, SWT.CHECK);
		btnRunTest.setEnabled(false);
		btnRunTest.setBounds(245, 102, 93, 16);
		btnRunTest.setText("Run Test");

		btnSaveSequenceInTester = new Button(grpAccessLevels, SWT.CHECK);
		btnSaveSequenceInTester.setEnabled(false);
		btnSaveSequenceInTester.setBounds(245, 124, 147, 16);
		btnSaveSequenceInTester.setText("Save Sequence in Tester");

		btnSendFileToTester = new Button(grpAccessLevels, SWT.CHECK);
		btnSendFileToTester.setEnabled(false);
		btnSendFileToTester.setBounds(245, 146, 121, 16);
		btnSendFileToTester.setText("Send File to Tester");

		btnViewReports = new Button(grpAccessLevels, SWT.CHECK);
		btnViewReports.setEnabled(false);
		btnViewReports.setBounds(245, 168, 93, 16);
		btnViewReports.setText("View Reports");

		// This is the last check box that updatePermissions sets, so the initial load below can
		// only run after it exists.
		btnDeleteReports = new Button(grpAccessLevels, SWT.CHECK);
		btnDeleteReports.setEnabled(false);
		btnDeleteReports.setBounds(245, 190, 93, 16);
		btnDeleteReports.setText("Delete Reports");
		
		// Update the display with the permissions for the first level.
		if(access_levels.length > 0)
			updatePermissions(access_levels[0]);
				
		// Opens the level dialog with an empty name and no starting flags, then inserts the new
		// level if its name is acceptable.
		Button btnAddLevel = new Button(grpAccessLevels, SWT.NONE);
		btnAddLevel.setBounds(148, 34, 42, 25);
		btnAddLevel.setText("Add");
		btnAddLevel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event)
			{
				// Add a level ("").
				AdminEditAccessLevel dialog = new AdminEditAccessLevel(parent.getShell(),"",null);
				
				// Dialog result.
				int dr = dialog.open();
				// A blank name, or one already in access_levels, is rejected with a message before
				// any insert runs.
				if(dr ==SWT.OK)
				{
					// Get levels.
					String name = dialog.getLevelName();
					String flags = dialog.getAccessFlags();
					
					if(!"".equals(name))
					{
						// Uses an exact, case-sensitive match against the cached names.
						if(!Arrays.asList(access_levels).contains(name))
						{
							// Add the access level.
							int r = sql.execute(
									"insert into access_levels (name,flags) values "
									+"('"+sqlString(name)+"',"
									+"'" +sqlString(flags)+"'" 
									+")"
									);

							if(r != 0)
							{
								MessageBox ed = new MessageBox(parent.getShell(),SWT.ICON_ERROR | SWT.OK);
								ed.setText("Error");
								ed.setMessage("Cannot add level.");
								ed.open();
							}
							
							// Update levels.
							access_levels = sql.queryColumn("select name from access_levels order by id");
							
							// On failure the combo keeps its old items; on success the new level
							// is selected, so the check boxes and the Edit button follow it.
							if(r == 0 && access_levels.length > 0)
							{
								levels_combo.setItems(access_levels);
								levels_combo.setText(name);
								updatePermissions(name);
								// Uses the same index rule as the combo listener: only levels at
								// index 3 or later are editable.
								btnEditLevel.setVisible(levels_combo.getSelectionIndex() >= 3);
							}
						}
						else
						{
							MessageBox ed = new MessageBox(parent.getShell(),SWT.ICON_WARNING | SWT.OK);
							ed.setText("Information");
							ed.setMessage("Level already exists.");
							ed.open();
						}
					}
					else
					{
						MessageBox ed = new MessageBox(parent.getShell(),SWT.ICON_WARNING | SWT.OK);
						ed.setText("Information");
						ed.setMessage("Cannot have a level without a name.");
						ed.open();
					}
				}
				
				// Finish with dialog.
				dialog.close();
			}
		});
		
		// The combo listener above refers to this field, which is safe because that listener only
		// runs after construction has finished.
		btnEditLevel = new Button(grpAccessLevels, SWT.NONE);
		btnEditLevel.setBounds(196, 34, 42, 25);
		btnEditLevel.setText("Edit");
		btnEditLevel.setVisible(false);
		btnEditLevel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event)
			{
				// Edit a level.
				AdminEditAccessLevel dialog = 
						new AdminEditAccessLevel(parent.getShell(),levels_combo.getText(),perms);
				// The dialog starts from perms, which holds the flags of the level now shown in
				// the combo; SWT.OK rewrites them and 127 deletes the level.
				int dr = dialog.open();
				if(dr == SWT.OK)
				{
					// Get new access levels.
					String flags = dialog.getAccessFlags();
					
					// Update this level.
					int r = sql.execute("update access_levels set flags='"+sqlString(flags)+"' where name='"+sqlString(levels_combo.getText())+"'");
					if(r != 0)
					{
						MessageBox ed = new MessageBox(parent.getShell(),SWT.ICON_ERROR | SWT.OK);
						ed.setText("Error");
						ed.setMessage("Cannot update level.");
						ed.open();
					}
					
					// Show the new settings.	
					updatePermissions(levels_combo.getText());
				}
				else if(dr == 127)
				{
					// Delete this level.
					sql.execute("delete from access_levels where name='"+sqlString(levels_combo.getText())+"'");
					
					// Update levels.
					access_levels = sql.queryColumn("select name from access_levels order by id");
					
					// Update the visual.
					if(access_levels.length > 0)
					{
						// After a delete, the first level is shown again; if no levels remain, the
						// combo keeps its previous items.
						levels_combo.setItems(access_levels);
						levels_combo.setText(access_levels[0]);
						updatePermissions(access_levels[0]);
						btnEditLevel.setVisible(levels_combo.getSelectionIndex() >= 3);
					}
				}
				
				// Finish with dialog.
				dialog.close();
			}
		});
		
		// Lists registered instrument keys and lets the administrator register another.
		Group grpInstrumentKeys = new Group(this, SWT.NONE);
		grpInstrumentKeys.setToolTipText("View and configure product keys.");
		grpInstrumentKeys.setText("Registered Keys");
		grpInstrumentKeys.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpInstrumentKeys.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
		grpInstrumentKeys.setBackground(SWTResourceManager.getColor(192, 192, 192));
		grpInstrumentKeys.setBounds(718, 0, 258, 229);
		
		tableProductKeys = new Table(grpInstrumentKeys, 68112);
		tableProductKeys.setBounds(10, 24, 175, 185);
		tableProductKeys.setHeaderVisible(true);
		tableProductKeys.setLinesVisible(true);
		
		TableColumn tblclmnModel = new TableColumn(tableProductKeys, SWT.NONE);
		tblclmnModel.setWidth(71);
		tblclmnModel.setText("Model");
		
		TableColumn tblclmnSerialNumber = new TableColumn(tableProductKeys, SWT.NONE);
		tblclmnSerialNumber.setWidth(100);
		tblclmnSerialNumber.setText("Serial #");
		
		// load is called before each fetch, both here and again after a key is added.
		Registration.load();
		ArrayList<Registration.InstrumentKey> keys = Registration.fetch();
		
		// All keys.
		for(Registration.InstrumentKey k: keys)
		{
			TableItem n_item = new TableItem(tableProductKeys, SWT.NONE);
			// Status 0 is drawn black and any other status red.
			if(k.status == 0)
				n_item.setForeground(SWTResourceManager.getColor(0, 0, 0));
			else
				n_item.setForeground(SWTResourceManager.getColor(255, 0, 0));
			n_item.setText(new String[]{k.model,k.serial_number});
		}
		
		Button btnAddKey = new Button(grpInstrumentKeys, SWT.NONE);
		btnAddKey.setBounds(196, 24, 52, 25);
		btnAddKey.setText("Add");
		
		btnAddKey.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event)
			{
				// Add a key.
				AdminAddKey dialog = new AdminAddKey(parent.getShell());
				int dr = dialog.open();
				if(dr == SWT.OK)
				{
					String model = dialog.getModel();
					String sn = dialog.getSerialNumber();
					
					// Model and SN are valid?
					if(!"".equals(model) && !"".equals(sn))
					{
						// Reached only when both model and serial number are non-empty; otherwise
						// the dialog closes with no change.
						Registration.add(dialog.getKey(),model,sn);
						
						// Re-draw the entire table.
						tableProductKeys.removeAll();						
						
						// Reload the keys.
						Registration.load();
						// The table is rebuilt from a fresh load, as in the constructor, so the
						// new key appears with its status colour.
						ArrayList<Registration.InstrumentKey> keys = Registration.fetch();
						
						// All keys.
						for(Registration.InstrumentKey k: keys)
						{
							TableItem n_item = new TableItem(tableProductKeys, SWT.NONE);
							if(k.status == 0)
								n_item.setForeground(SWTResourceManager.getColor(0, 0, 0));
							else
								n_item.setForeground(SWTResourceManager.getColor(255, 0, 0));
							n_item.setText(new String[]{k.model,k.serial_number});
						}
					}
					
					// Finish with dialog.
					dialog.close();
				}
				else
					dialog.close();
			}
		});
		// Shows the stored default banner and lets it be replaced or cleared.
		Group grpUserDefaltReportBanner = new Group(this, SWT.NONE);
		grpUserDefaltReportBanner.setToolTipText("Configure the default report banner.");
		grpUserDefaltReportBanner.setText("Default Report Banner");
		grpUserDefaltReportBanner.setForeground(SWTResourceManager.getColor(0, 121, 193));
		grpUserDefaltReportBanner.setFont(SWTResourceManager.getFont("Segoe UI", 14, SWT.BOLD));
		grpUserDefaltReportBanner.setBackground(SWTResourceManager.getColor(192, 192, 192));
		grpUserDefaltReportBanner.setBounds(291, 235, 685, 219);
				

		
		lblBannerImagePreview = new Label(grpUserDefaltReportBanner, SWT.BORDER | SWT.SHADOW_IN);
		lblBannerImagePreview.setBackground(SWTResourceManager.getColor(192, 192, 192));
		// SWT shows either an image or text on a label, so this hint is visible only while no
		// banner image is set.
		lblBannerImagePreview.setText("Default Report Banner\r\n910 x 260 pixels recommended");
		lblBannerImagePreview.setAlignment(SWT.CENTER);
		
		// Display the banner image.
		lblBannerImagePreview.setImage(null);
		lblBannerImagePreview.setBounds(5, 40, 670, 170);
		// Runs this query and draws the returned image onto the preview label.
		ImageTools.fetchAndDraw("select image from default_banner",lblBannerImagePreview);
		
	
		// Open file, draw it, then save it.
		Button btnChooseBanner = new Button(grpUserDefaltReportBanner, SWT.NONE);
		btnChooseBanner.setBounds(485, 10, 92, 25);
		btnChooseBanner.setText("Choose Banner");
		btnChooseBanner.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				// Select the file.
				FileDialog dialog = new FileDialog (parent.getShell(),SWT.OPEN);
				// The first filter shows common image types; the second allows any file.
				dialog.setFilterExtensions(
					    new String [] {"*.png;*.jpg;*.jpeg;*.gif", "*.*"}); 
				String image_path = dialog.open();
				// A null path means the dialog was cancelled, so nothing is loaded; otherwise the
				// file is drawn and stored in the image column of row id 1.
				if (image_path != null)
				{
					// Draw and save it.
					ImageTools.loadDrawAndSave(image_path, lblBannerImagePreview,"default_banner","image","id = 1");
				}			
			}
		});
		
		Button btnDeleteBanner = new Button(grpUserDefaltReportBanner, SWT.NONE);
		btnDeleteBanner.setText("Delete Banner");
		btnDeleteBanner.setBounds(583, 10, 92, 25);
		btnDeleteBanner.setForeground(SWTResourceManager.getColor(255, 0, 0));
		btnDeleteBanner.addSelectionListener(new SelectionAdapter() {
			// Uses its own AnySql instance, which shadows the shared field, to null the stored
			// image, then clears the preview so the hint text shows again.
			public void widgetSelected(SelectionEvent e)
			{
				// Database access.
				AnySql sql = new AnySql(UserSettings.sql_hostname);
				
				// Clear the banner in the database.
				sql.execute("update default_banner set image=NULL where id=1");
				
				// Reset.
				lblBannerImagePreview.setImage(null);
			}
		});

		// Release the database when disposed.
	    addDisposeListener(new DisposeListener() {
	    	// Closes the shared connection and drops the reference when the composite is disposed.
	    	public void widgetDisposed(DisposeEvent e)
	    	{
	    		System.out.println("admin disposing");
	    		sql.close();
	    		sql = null;
	    	}
	    });		
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

}
