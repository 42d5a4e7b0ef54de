/*
 * Starts the station program and gates it behind three checks before the main window appears.
 * After the settings, spinner and interface libraries are set up and the shell is opened, main
 * calls connect, createPrimaryAccount and logIn in that order. Only when all three return true
 * does openMainWindow fill the shell and the SWT event loop run. These steps share state through
 * static fields of UserSettings and Registration: the host, the registration flags, the user name
 * and the permissions that decide which tabs are built.
 */
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * The start: settings, database host, registration, first account and log-in, then the main
 * window with a tab for each view the user's permissions allow.
 */
public class Main {

	public static void main(String[] args) {
		Display display = new Display();
		// Settings are loaded before the shell is placed, because its location comes from
		// UserSettings.app_x_position and app_y_position.
		UserSettings.init();
		UserSettings.loadHostname();
		UserSettings.loadOsUserSettings();
		BusySpinner.init();
		InterfaceFactory.loadDlls();

		Shell shell = new Shell(display);
		shell.setText("Hipot Test Station " + Version.QtInsiteVersion);
		shell.setSize(1280, 800);
		shell.setLocation(UserSettings.app_x_position, UserSettings.app_y_position);
		// The shell is opened before the gates so that their modal dialogs and message boxes have
		// a visible parent.
		shell.open();

		// The && chain short-circuits, so each gate runs only if the one before it returned true.
		// Any false skips the event loop and goes straight to disposing the display.
		if (connect(shell) && createPrimaryAccount(shell) && logIn(shell)) {
			openMainWindow(shell);
			// Standard SWT loop: it dispatches events until the main shell is disposed, sleeping
			// whenever the queue is empty.
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) display.sleep();
			}
		}
		display.dispose();
	}

	/**
	 * Asks for the database host until one answers; false when the user gives up.
	 */
	static boolean connect(Shell shell) {
		// A nonzero result from open keeps the host prompt coming back. A new AnySql is built on
		// each pass so the host just entered is the one tried.
		while (new AnySql(UserSettings.sql_hostname).open() != 0) {
			LoginPreferences lp = new LoginPreferences(shell, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
			int r = lp.open();
			String host = lp.getHostname();
			lp.close();
			// Anything but OK ends start-up: connect returns false and main disposes the display.
			if (r != SWT.OK) return false;
			// The new host is saved before it is tried, so it is remembered even if it fails too.
			UserSettings.sql_hostname = host;
			UserSettings.saveHostname();
		}
		Registration.init();
		Registration.load();
		int status = Registration.status();
		// RED is checked first and takes the error path. The user's Yes/No answer becomes the new
		// flag value, so answering No clears show_registration_error.
		if (status == Registration.REGISTRATION_RED && UserSettings.show_registration_error) {
			UserSettings.show_registration_error = askAgain(shell, SWT.ICON_ERROR,
					"The trial period is over: only testers with a registered key can run tests.");
		} else if (status != Registration.REGISTRATION_GREEN && UserSettings.show_registration_warning) {
			// Any status other than GREEN or RED lands here: ORANGE gets the "ends soon" text, and
			// every other status gets the in-trial text.
			UserSettings.show_registration_warning = askAgain(shell, SWT.ICON_WARNING,
					(status == Registration.REGISTRATION_ORANGE) ? "The trial period ends soon." : "Running in the trial period.");
		}
		return true;
	}

	/**
	 * Returns true only when the user answers Yes to seeing the message again.
	 */
	private static boolean askAgain(Shell shell, int icon, String message) {
		MessageBox mb = new MessageBox(shell, icon | SWT.YES | SWT.NO);
		mb.setText("Registration");
		mb.setMessage(message + "\n\nShow this message at the next start?");
		return mb.open() == SWT.YES;
	}

	/**
	 * With no primary account, the administrator is made with the first access level.
	 */
	static boolean createPrimaryAccount(Shell shell) {
		// The loop repeats while checkPrimaryAccount returns 2. Each pass offers only the first
		// access level, which is the lowest id because of the query's ordering.
		while (UserSettings.checkPrimaryAccount() == 2) {
			AnySql sql = new AnySql(UserSettings.sql_hostname);
			String[] levels = sql.queryColumn("select name from access_levels order by id");
			AdminEditUser dialog = new AdminEditUser(shell, new String[] {levels[0]});
			int r = dialog.open();
			String user = dialog.getUser();
			String pw = dialog.getPassword();
			dialog.close();
			// Cancel abandons start-up; main then skips log-in and the main window.
			if (r != SWT.OK) return false;
			// A rejected name or password shows the rule and reopens the dialog on the next pass.
			if (!AdminEditUser.validateUserNameChoice(user) || !AdminEditUser.validatePasswordChoice(pw)) {
				message(shell, "Names and passwords need three characters or more, one a letter.");
				continue;
			}
			sql.open();
			// Bound parameters keep the typed name and password out of the SQL text. A
			// SQLException is shown, and the loop checks the primary account again, so the dialog
			// returns if the insert failed.
			try (PreparedStatement st = sql.conn.prepareStatement("insert into users (name,password,level) values (?,?,?)")) {
				st.setString(1, user);
				st.setString(2, pw);
				st.setString(3, levels[0]);
				st.executeUpdate();
			} catch (SQLException e) {
				message(shell, e.getMessage());
			}
			sql.close();
		}
		return true;
	}

	private static void message(Shell shell, String text) {
		MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
		mb.setText("Information");
		mb.setMessage(text);
		mb.open();
	}

	/**
	 * The log-in prompt: asks again after a refused name or password; false on Cancel.
	 */
	static boolean logIn(Shell parent) {
		// A hand-built modal shell placed 100 pixels right of and below the main window.
		Shell dlg = new Shell(parent, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		dlg.setText("Log In");
		dlg.setSize(320, 180);
		dlg.setLocation(parent.getLocation().x + 100, parent.getLocation().y + 100);
		Label lbl_name = new Label(dlg, SWT.NONE);
		lbl_name.setBounds(20, 20, 80, 20);
		lbl_name.setText("User name:");
		Text name = new Text(dlg, SWT.BORDER);
		name.setBounds(110, 18, 180, 24);
		Label lbl_password = new Label(dlg, SWT.NONE);
		lbl_password.setBounds(20, 55, 80, 20);
		lbl_password.setText("Password:");
		Text password = new Text(dlg, SWT.BORDER | SWT.PASSWORD);
		password.setBounds(110, 53, 180, 24);
		Label status = new Label(dlg, SWT.NONE);
		status.setForeground(SWTResourceManager.getColor(255, 0, 0));
		status.setBounds(20, 85, 280, 20);
		Button ok = new Button(dlg, SWT.NONE);
		ok.setBounds(110, 112, 80, 28);
		ok.setText("OK");
		Button cancel = new Button(dlg, SWT.NONE);
		cancel.setBounds(210, 112, 80, 28);
		cancel.setText("Cancel");
		dlg.setDefaultButton(ok);
		// A one-element array lets the anonymous listeners write the outcome; -1 means no decision
		// yet.
		final int[] result = {-1};
		ok.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// loadUserAppSettings returns 0 on success, 1 when the database cannot be opened,
				// and any other value for an unknown user or wrong password. On failure result
				// stays -1, so the dialog stays open and shows the reason.
				int r = UserSettings.loadUserAppSettings(name.getText(), password.getText());
				if (r == 0) result[0] = SWT.OK;
				else status.setText(r == 1 ? "Cannot open the database." : "Unknown user or wrong password.");
			}
		});
		cancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				result[0] = SWT.CANCEL;
			}
		});
		dlg.open();
		// A nested event loop that blocks logIn until OK succeeds, Cancel is pressed or the dialog
		// is disposed. If the dialog is disposed, result stays -1 and logIn returns false.
		while (result[0] == -1 && !dlg.isDisposed()) {
			if (!dlg.getDisplay().readAndDispatch()) dlg.getDisplay().sleep();
		}
		// The dialog may already be disposed at this point, so it is only disposed here when it
		// still exists.
		if (!dlg.isDisposed()) dlg.dispose();
		return result[0] == SWT.OK;
	}

	/**
	 * Fills the main window for the logged-in user; on close the window position and the user's
	 * defaults are kept.
	 */
	static TabFolder openMainWindow(Shell shell) {
		shell.setText("Hipot Test Station " + Version.QtInsiteVersion + " - " + UserSettings.user_name);
		shell.setLayout(new GridLayout(1, false));
		// A one-column grid holds the tab folder, which takes all spare space, above a full-width
		// registration bar.
		TabFolder tabs = new TabFolder(shell, SWT.NONE);
		tabs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Label registration = new Label(shell, SWT.NONE);
		registration.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		int status = Registration.status();
		// The status is used directly as an index into the four texts and the four colours, so it
		// must lie in 0..3. For example, status 2 picks "Trial period ends soon" and the third
		// colour.
		registration.setText(new String[] {"Registered", "Trial period", "Trial period ends soon", "Trial period over: registered testers only"}[status]);
		registration.setBackground(new org.eclipse.swt.graphics.Color[] {SWTResourceManager.getColor(0, 192, 0),
				SWTResourceManager.getColor(255, 255, 0), SWTResourceManager.getColor(255, 165, 0), SWTResourceManager.getColor(255, 0, 0)}[status]);
		AccessPermissions p = UserSettings.permissions;
		// A tab is built only when its permission is set. Configuration needs either the edit or
		// the select permission.
		if (p.run_test) addTab(tabs, "Run", new MainRunView(tabs, SWT.NONE));
		if (p.create_edit_configuration || p.select_configuration) addTab(tabs, "Configuration", new MainConfigurationView(tabs, SWT.NONE));
		if (p.create_edit_sequences) addTab(tabs, "Sequences", new MainSequenceView(tabs, SWT.NONE));
		if (p.view_reports) addTab(tabs, "Reports", new MainReportsView(tabs, SWT.NONE));
		if (p.allow_admin) addTab(tabs, "Admin", new MainAdminView(tabs, SWT.NONE));
		// Saving on close keeps values changed during the session, such as the default
		// configuration name set in the Configuration tab.
		shell.addListener(SWT.Close, e -> {
			UserSettings.saveOsUserSettings();
			UserSettings.saveUserAppSettings();
		});
		// The tabs and the bar were added after the shell was opened, so the layout must be run
		// again for them to be sized.
		shell.layout();
		return tabs;
	}

	/**
	 * The view must already be a child of tabs, as every caller creates it with tabs as its
	 * parent.
	 */
	private static void addTab(TabFolder tabs, String title, org.eclipse.swt.widgets.Control view) {
		TabItem item = new TabItem(tabs, SWT.NONE);
		item.setText(title);
		item.setControl(view);
	}
}
