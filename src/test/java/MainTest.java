import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start and the Admin tab, on a fresh SQLite database made from the shipped schema (Xvfb).
 * Dialogs are answered from inside their own event loop; message boxes are closed with Enter.
 */
public class MainTest {
	static Display display;
	static Shell shell;

	@BeforeClass
	public static void setUp() throws Exception {
		File db = File.createTempFile("maintest", ".db");
		db.deleteOnExit();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath()); Statement st = c.createStatement()) {
			for (String cmd : new String(Files.readAllBytes(Paths.get("src/main/resources/db/sqlite.sql"))).split(";\\s*\n"))
				if (!cmd.replaceAll("--.*", "").isBlank()) st.execute(cmd);
		}
		AnySql.DbType = AnySql.ANYSQL_IS_LITE;
		AnySql.SqliteDbPath = db.getPath();
		UserSettings.init();
		InterfaceFactory.loadDlls();
		UserSettings.sql_hostname = "";
		display = Display.getDefault();
		shell = new Shell(display);
		shell.setSize(1280, 800);
		shell.open();
	}

	@AfterClass
	public static void tearDown() {
		shell.dispose();
		AnySql.DbType = 0;
		AnySql.dbType();
	}

	static void answer(String title, Consumer<Shell> action) {
		shell.forceActive();
		await(title, action);
	}

	/** As answer, leaving the active window as it is (none, after a message box). */
	static void await(String title, Consumer<Shell> action) {
		display.timerExec(300, () -> {
			for (Shell s : display.getShells())
				if (title.equals(s.getText()) && s.isVisible()) { action.accept(s); return; }
			await(title, action);
		});
	}

	static void closeMessageBox() {
		display.timerExec(800, () -> {
			for (int type : new int[] {SWT.KeyDown, SWT.KeyUp}) {
				Event e = new Event();
				e.type = type;
				e.character = SWT.CR;
				e.keyCode = SWT.CR;
				display.post(e);
			}
		});
	}

	static void fill(Shell dialog, String... texts) {
		int i = 0;
		for (Control c : ConfigurationViewTest.all(dialog))
			if (c instanceof Text && i < texts.length) ((Text) c).setText(texts[i++]);
	}

	static Group group(Composite in, String text) {
		for (Control c : ConfigurationViewTest.all(in))
			if (c instanceof Group && text.equals(((Group) c).getText())) return (Group) c;
		throw new AssertionError("no group " + text);
	}

	static String[] row(String query) {
		return new AnySql("").queryRow(query);
	}

	@Test
	public void dialogsClosedFromTheirTitleBarCancel() {
		Shell parent = new Shell(display); // never opened: no window is active
		LoginPreferences lp = new LoginPreferences(parent, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		await("Connection Settings", Shell::close);
		display.timerExec(5000, () -> lp.exit_code = 0); // ends a loop that the close would leave running
		assertEquals(SWT.CANCEL, lp.open());
		lp.close();
		ConfigurationPromptName p = new ConfigurationPromptName(parent);
		await("Name the configuration", Shell::close);
		display.timerExec(5000, () -> p.exit_code = 0);
		assertEquals(SWT.CANCEL, p.open());
		p.close();
		parent.dispose();
	}

	@Test
	public void startAndAdmin() {
		// J1: no primary account, so the administrator is made first, asked again after a
		// refused name while no window is active; then the log-in.
		assertEquals(2, UserSettings.checkPrimaryAccount());
		answer("Add User", d -> {
			fill(d, "ab", "x1");
			closeMessageBox();
			await("Add User", d2 -> { fill(d2, "chief", "boss1"); ConfigurationViewTest.click(d2, "OK"); });
			ConfigurationViewTest.click(d, "OK");
		});
		assertTrue(Main.createPrimaryAccount(shell));
		assertArrayEquals(new String[] {"1", "Administrator"}, row("select id,level from users where name='chief'"));

		answer("Log In", d -> {
			fill(d, "chief", "wrong");
			ConfigurationViewTest.click(d, "OK");
			assertEquals("Unknown user or wrong password.", ConfigurationViewTest.find(d, Label.class, "Unknown user or wrong password.").getText());
			fill(d, "chief", "boss1");
			ConfigurationViewTest.click(d, "OK");
		});
		assertTrue(Main.logIn(shell));
		assertEquals("chief", UserSettings.user_name);
		assertTrue(UserSettings.permissions.allow_admin);

		Main.openMainWindow(shell);
		assertTrue(shell.getText().contains(Version.QtInsiteVersion) && shell.getText().contains("chief"));
		MainAdminView admin = (MainAdminView) ConfigurationViewTest.find(shell, MainAdminView.class, null);

		// The table as first shown, and as rebuilt after Add, taking the focus opens no user
		// (the dialog is shut if it does).
		Table users = ConfigurationViewTest.find(group(admin, "User List"), Table.class, null);
		Runnable shut = () -> { for (Shell s : display.getShells()) if ("Add User".equals(s.getText())) ConfigurationViewTest.click(s, "Cancel"); };
		Runnable focus = () -> {
			for (TabItem t : ((TabFolder) admin.getParent()).getItems())
				if (t.getControl() == admin) t.getParent().setSelection(t);
			shell.forceActive();
			for (long end = System.currentTimeMillis() + 3000; display.getActiveShell() == null && System.currentTimeMillis() < end;)
				display.readAndDispatch();
			admin.getParent().setFocus();
			display.timerExec(1500, shut);
			users.setFocus();
			while (display.readAndDispatch()) { }
			display.timerExec(-1, shut);
			assertEquals(-1, users.getSelectionIndex());
		};
		focus.run();

		// J2: a user added, then the same name refused.
		Button add_user = ConfigurationViewTest.find(group(admin, "User List"), Button.class, "Add");
		for (int i = 0; i < 2; i++) {
			answer("Add User", d -> { fill(d, "tester1", "pass1"); ConfigurationViewTest.click(d, "OK"); });
			if (i == 1) closeMessageBox();
			add_user.notifyListeners(SWT.Selection, new Event());
		}
		assertEquals("1", row("select count(*) from users where name='tester1'")[0]);
		focus.run();

		// J3: a level added; an empty name refused.
		Button add_level = ConfigurationViewTest.find(group(admin, "Access Levels"), Button.class, "Add");
		answer("Configure Access Level Permissions", d -> { fill(d, "Tech"); ConfigurationViewTest.click(d, "Run Test"); ConfigurationViewTest.click(d, "OK"); });
		add_level.notifyListeners(SWT.Selection, new Event());
		assertEquals("0,0,0,0,0,0,0,1,0,0,0,0", row("select flags from access_levels where name='Tech'")[0]);
		answer("Configure Access Level Permissions", d -> ConfigurationViewTest.click(d, "OK"));
		closeMessageBox();
		add_level.notifyListeners(SWT.Selection, new Event());
		assertEquals("4", row("select count(*) from access_levels")[0]);
		// Tech deleted; the first levels shown then can't be edited or deleted.
		Button edit_level = ConfigurationViewTest.find(group(admin, "Access Levels"), Button.class, "Edit");
		ConfigurationViewTest.choose(ConfigurationViewTest.find(group(admin, "Access Levels"), Combo.class, "Administrator,Engineer,Operator,Tech"), "Tech");
		assertTrue(edit_level.getVisible());
		answer("Configure Access Level Permissions", d -> ConfigurationViewTest.click(d, "Delete"));
		edit_level.notifyListeners(SWT.Selection, new Event());
		assertEquals("3", row("select count(*) from access_levels")[0]);
		assertFalse(edit_level.getVisible());

		// J4: a key that does not decode is refused.
		answer("Add Instrument Key", d -> { fill(d, "bm90IGEga2V5"); ConfigurationViewTest.click(d, "Validate"); ConfigurationViewTest.click(d, "OK"); });
		ConfigurationViewTest.find(group(admin, "Registered Keys"), Button.class, "Add").notifyListeners(SWT.Selection, new Event());
		assertEquals("1", row("select count(*) from tester_keys")[0]);

		// J5: a file that can't be read, and one that is no image, are told; a banner stored, then deleted.
		Label preview = ConfigurationViewTest.find(admin, Label.class, "Default Report Banner\r\n910 x 260 pixels recommended");
		closeMessageBox(); // "Cannot read image", with no window active after the key dialog
		ImageTools.loadDrawAndSave("images", preview, "default_banner", "image", "id = 1");
		closeMessageBox();
		ImageTools.loadDrawAndSave("pom.xml", preview, "default_banner", "image", "id = 1");
		ImageTools.loadDrawAndSave("images/ok_pass.png", preview, "default_banner", "image", "id = 1");
		assertNotNull(new AnySql("").queryImage("select image from default_banner"));
		ConfigurationViewTest.click(admin, "Delete Banner");
		assertNull(new AnySql("").queryImage("select image from default_banner"));

		// The administrator's own new default is kept on close.
		users.setSelection(0);
		answer("Add User", d -> {
			((Combo) ConfigurationViewTest.all(d).stream().filter(c -> c instanceof Combo).skip(1).findFirst().get()).setText("bench");
			ConfigurationViewTest.click(d, "OK");
		});
		users.notifyListeners(SWT.Selection, new Event());
		shell.close();
		assertEquals("bench", row("select default_config from users where name='chief'")[0]);
	}
}
