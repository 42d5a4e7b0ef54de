/*
 * Stores and retrieves station setups as Gson JSON in the configuration table, one row per name.
 * Each database method opens its own AnySql connection, runs one statement and closes it. A
 * failure is printed to stderr and gives -1, or an empty configuration from load. The name is kept
 * out of the JSON: load sets it from the row's key and saveAs sets it on success, so save and
 * delete then act on that row.
 */
import com.google.gson.Gson;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The test station's setup: the tester series and how the computer reaches the tester, and the
 * switch matrices. Kept as JSON in the configuration table, one row a name.
 */
public class SystemConfiguration {
	/**
	 * transient keeps the name out of the stored JSON, so the row's key column is its only copy.
	 */
	transient String name = "";
	String series = "";
	InterfaceFactory.physical_interface_t tester_interface = InterfaceFactory.physical_interface_t.physical_ethernet;
	String[] tester_settings = {"", ""};
	boolean use_switches = false;
	int num_switches = 0;
	switch_control_t switch_control = switch_control_t.switch_control_computer;
	/**
	 * The array can hold more entries than num_switches counts, so the count, not the array
	 * length, tells how many are in use.
	 */
	SwitchSettings[] switches = {new SwitchSettings()};

	public static String[] getNames() {
		AnySql sql = new AnySql(UserSettings.sql_hostname);
		String[] names = sql.queryColumn("select name from configuration order by name");
		sql.close();
		return names;
	}

	/**
	 * An unknown name gives a new, empty configuration.
	 */
	public static SystemConfiguration load(String name) {
		SystemConfiguration cfg = null;
		AnySql sql = new AnySql(UserSettings.sql_hostname);
		// The query runs only when open returns 0; otherwise cfg stays null and an empty
		// configuration is returned.
		if (sql.open() == 0) {
			try (PreparedStatement st = sql.conn.prepareStatement("select settings from configuration where name=?")) {
				st.setString(1, name);
				java.sql.ResultSet rs = st.executeQuery();
				if (rs.next()) {
					cfg = new Gson().fromJson(rs.getString(1), SystemConfiguration.class);
					// The name is set after parsing because the transient field is never in the
					// JSON.
					cfg.name = name;
				}
			} catch (SQLException e) {
				System.err.println(e.getMessage());
			}
			sql.close();
		}
		// cfg is still null when no row matches, the connection did not open or the query threw.
		return (cfg == null) ? new SystemConfiguration() : cfg;
	}

	private int update(String command, String... values) {
		int r = -1;
		AnySql sql = new AnySql(UserSettings.sql_hostname);
		if (sql.open() == 0) {
			try (PreparedStatement st = sql.conn.prepareStatement(command)) {
				for (int i = 0; i < values.length; i++) st.setString(i + 1, values[i]);
				// Success means exactly one row changed, so updating or deleting a name with no
				// row gives -1.
				r = (st.executeUpdate() == 1) ? 0 : -1;
			} catch (SQLException e) {
				System.err.println(e.getMessage());
			}
			sql.close();
		}
		return r;
	}

	public int save() {
		// Rewrites only an existing row; with no row under name, no row changes and the result is
		// -1.
		return update("update configuration set settings=? where name=?", new Gson().toJson(this), name);
	}

	/**
	 * Fails (returns -1) when the name is already taken.
	 */
	public int saveAs(String new_name) {
		int r = update("insert into configuration (name,settings) values (?,?)", new_name, new Gson().toJson(this));
		// The name changes only after the insert succeeds, so a failed save-as leaves this object
		// tied to its old row.
		if (r == 0) name = new_name;
		return r;
	}

	public int delete() {
		return update("delete from configuration where name=?", name);
	}
}
