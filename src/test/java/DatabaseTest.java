/*
 * Runs SystemConfiguration's save, load and delete round trip on MariaDB and on SQLite, whose
 * database is built from the schema in src/main/resources/db/sqlite.sql. DbType is set to 0 before
 * each dbType() call so the type is chosen again. In these tests, a db_path.ini file leads to
 * SQLite and no file leads to MariaDB. The @After method deletes the file and chooses again, so
 * later tests run on MariaDB.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * AnySql on the two paths dbType chooses, with the shipped schema, and SystemConfiguration's
 * round trip through each.
 */
public class DatabaseTest {

	@After
	public void backToMariaDb() throws Exception {
		Files.deleteIfExists(Paths.get("db_path.ini"));
		AnySql.DbType = 0;
		AnySql.dbType();
	}

	private void roundTrip() {
		UserSettings.sql_hostname = "";
		SystemConfiguration cfg = new SystemConfiguration();
		assertEquals("", cfg.series);
		cfg.series = "V7x";
		cfg.tester_settings = new String[] {"127.0.0.1", ""};
		cfg.use_switches = true;
		cfg.num_switches = 2;
		cfg.switch_control = switch_control_t.switch_control_tester_VICL;
		cfg.switches = new SwitchSettings[] {new SwitchSettings(), new SwitchSettings(InterfaceFactory.physical_interface_t.physical_ethernet, "V75/V76/V77")};
		// Clears a row left by an earlier run: load gives the stored row with its name set, or an
		// empty configuration whose delete just returns -1.
		SystemConfiguration.load("db test").delete();
		assertEquals(0, cfg.saveAs("db test"));
		// A second insert under a taken name must fail with -1.
		assertEquals(-1, new SystemConfiguration().saveAs("db test"));
		assertTrue(Arrays.asList(SystemConfiguration.getNames()).contains("db test"));

		SystemConfiguration back = SystemConfiguration.load("db test");
		assertEquals("V7x", back.series);
		assertEquals("127.0.0.1", back.tester_settings[0]);
		assertEquals(switch_control_t.switch_control_tester_VICL, back.switch_control);
		assertEquals("V75/V76/V77", back.switches[1].model);
		back.num_switches = 1;
		// save rewrites the row named by load, and a fresh load shows the changed count.
		assertEquals(0, back.save());
		assertEquals(1, SystemConfiguration.load("db test").num_switches);

		assertEquals(0, back.delete());
		// After the delete, load falls back to a new configuration whose series is empty.
		assertEquals("", SystemConfiguration.load("db test").series);
	}

	@Test
	public void mariaDb() {
		AnySql.DbType = 0;
		assertEquals(AnySql.ANYSQL_IS_MARIADB, AnySql.dbType());
		assertEquals(3, AnySql.probe(""));
		assertEquals(-1, AnySql.probe("127.0.0.254"));
		assertNull(new AnySql("127.0.0.254").queryRow("select name from users"));
		// 200 queries in a row, each through a new AnySql, must each return a row.
		for (int i = 0; i < 200; i++) assertNotNull(new AnySql("").queryRow("select name from access_levels"));
		roundTrip();
	}

	@Test
	public void sqlite() throws Exception {
		File db = File.createTempFile("qtinsite", ".db");
		db.deleteOnExit();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath()); Statement st = c.createStatement()) {
			// The schema is split at semicolons that end a line, and chunks left blank once --
			// comments are stripped are skipped.
			for (String cmd : new String(Files.readAllBytes(Paths.get("src/main/resources/db/sqlite.sql"))).split(";\\s*\n"))
				if (!cmd.replaceAll("--.*", "").isBlank()) st.execute(cmd);
		}
		// db_path.ini holds the database file's path on its first line, and dbType is expected to
		// copy it into SqliteDbPath.
		Files.write(Paths.get("db_path.ini"), (db.getPath() + "\n").getBytes());
		AnySql.DbType = 0;
		assertEquals(AnySql.ANYSQL_IS_LITE, AnySql.dbType());
		assertEquals(db.getPath(), AnySql.SqliteDbPath);
		// A fresh database from the schema holds three access levels.
		assertEquals(3, new AnySql("").queryColumn("select name from access_levels").length);
		roundTrip();
	}
}
