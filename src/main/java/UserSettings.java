/*
 * Keeps the application-wide user state in static fields: the locale, the SQL hostname kept in a
 * text file, the window position and the registration flags held in Java Preferences, and the
 * login details read from the users and access_levels tables. init must run before
 * loadOsUserSettings or saveOsUserSettings, because it sets prefs_user. loadHostname must run
 * before the SQL methods, because each one connects to sql_hostname. A successful
 * loadUserAppSettings fills user_name and the configuration names, which saveUserAppSettings later
 * writes back.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class UserSettings {	
	/**
	 * Fixed absolute path; the file holds nothing but the hostname.
	 */
	private static String Hostname_file_path = "c:/ProgramData/ExampleVendor/QtInsite/host_name.ini";
	public static Locale real_locale;
	public static String sql_hostname;
	public static int app_x_position;
	public static int app_y_position;
	public static boolean show_registration_warning;
	public static boolean show_registration_error;
	public static String user_name;
	public static String level_name = "";
	public static String configuration_name = "";
	public static String test_name = "";
	public static AccessPermissions permissions = new AccessPermissions();
	
	private static Preferences prefs_user; 
	
	public static void init() {
		real_locale = Locale.getDefault();
		// All window and flag preferences live under the "qtinsite" node of the user root.
		prefs_user = Preferences.userRoot().node("qtinsite");
	}
	
	public static void loadHostname() {
		File file = new File(Hostname_file_path);
		// Stays empty if the file is missing or can't be read.
		sql_hostname ="";
		if (file.exists()) { 
			try {
				// Decoded with the platform default charset.
				sql_hostname = new String(Files.readAllBytes(Paths.get(Hostname_file_path)));
				// \R matches any line break, so "server\r\n" becomes "server".
				sql_hostname = sql_hostname.replaceAll("\\R","");
			} catch (IOException e) {
			}
		}
	}
	
	public static void saveHostname() {
		
		try {
			File file = new File(Hostname_file_path);
			// The result of mkdirs is ignored; if the folder can't be made, the write throws and
			// is caught below.
			file.getParentFile().mkdirs();
			Files.write(Paths.get(Hostname_file_path),sql_hostname.getBytes());
		} catch (IOException e) {
			System.out.println("Cannot write hostname file");
		}
	}
	
	public static void loadOsUserSettings() {
		// Missing keys give position 50,50 and both flags true.
		app_x_position = prefs_user.getInt("WX",50);
		app_y_position = prefs_user.getInt("WY",50);
		show_registration_warning = prefs_user.getBoolean("RWF",true);
		show_registration_error = prefs_user.getBoolean("REF",true);
	}
	
	public static void saveOsUserSettings() {
		Display d = Display.getDefault();
		Shell s = d.getActiveShell();
		// With no active shell, nothing is saved, not even the flags.
		if (s != null) {
			Point loc = s.getLocation();
			prefs_user.putInt("WX",loc.x);
			prefs_user.putInt("WY",loc.y);
			prefs_user.putBoolean("RWF",show_registration_warning);
			prefs_user.putBoolean("REF",show_registration_error);
			try { 
				// A failed flush is ignored.
				prefs_user.flush();
			} catch (BackingStoreException e) {
				;
			}
		}
		
	}
	
	// Escapes single quotes for use inside an SQL string literal.
	private static String sqlQuote(String value) {
		// Doubling quotes, e.g. it's becomes it''s, keeps the value inside the quoted literal.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Returns 1 if the database can't be opened, 2 if the name is unknown or the password differs,
	 * and 0 on success.
	 */
	public static int loadUserAppSettings(String name,String password) {
		int status = 0;
		AnySql sql = new AnySql(sql_hostname);
		if (sql.open() != 0)
			return 1;
		
		status = 2;
		
		String [] ui = sql.queryRow("select password,level,default_config,default_sequence from users where name='"+sqlQuote(name)+"'");
		if (ui != null) {
			// Plain string comparison against the stored password column; the session fields
			// change only on a match.
			if (ui[0].equals(password)) {
				status = 0;
				user_name = name;
				level_name = ui[1];
				configuration_name = ui[2];
				test_name = ui[3];
				
				// Takes the first flags value of the user's access level, so at least one matching
				// row must exist.
				String [] ps = sql.queryColumn("select flags from access_levels where name='"+sqlQuote(level_name)+"'");
				permissions.db_decode(ps[0]);
			}
		}
		sql.close();
		
		return status;
	}
	
	/**
	 * Returns 0 when a user with id 1 exists, 2 when none does, and 1 if the database can't be
	 * opened.
	 */
	public static int checkPrimaryAccount() {
		int status = 0;
		AnySql sql = new AnySql(sql_hostname);
		if (sql.open() != 0)
			return 1;
		
		status = 2;
		
		String [] ui = sql.queryRow("select name from users where id='1'");
		if (ui != null) {
			status = 0;
		}
		sql.close();
		
		return status;
	}
	
	/**
	 * Returns silently if the database can't be opened; otherwise it writes the current
	 * configuration and sequence names to the row of user_name.
	 */
	public static void saveUserAppSettings() {
		AnySql sql = new AnySql(sql_hostname);
		if (sql.open() != 0)
			return;
		
		sql.execute("update users set default_config='"+sqlQuote(configuration_name)+"'"
				+",default_sequence='"+sqlQuote(test_name)+"'"
				+" where name='"+sqlQuote(user_name)+"'");
		sql.close();
	}
}
