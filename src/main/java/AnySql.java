/*
 * Runs SQL against either a MariaDB database named vitrek or an SQLite file, the choice made once
 * per process by dbType from a file in the working directory. Each query method opens a connection
 * itself when none is open and closes it afterwards, so a caller can call open once to run several
 * statements on one connection and close at the end. Column values come back as strings; SQL
 * errors are swallowed and turned into empty arrays, null or -1. Values bind to the statement's ?
 * marks through prepare.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class AnySql {

	final static int ANYSQL_IS_LITE = 1;
	final static int ANYSQL_IS_MARIADB = 2;

	
	/**
	 * SQLite file path taken from db_path.ini; used only when DbType is ANYSQL_IS_LITE.
	 */
	static String SqliteDbPath = "";
	/**
	 * 0 means not yet detected; shared by every instance.
	 */
	static int DbType = 0;
	
	String hostname;
	/**
	 * Null when closed; each query method then opens a connection for that single call.
	 */
	Connection conn;

	public AnySql(String host) {
		this.hostname = host;
		this.conn = null;
		// The first instance runs detection, later ones reuse the stored type.
		if (DbType == 0)
			dbType();
	}

	public int open() {
		int r = -1;
		if (DbType == ANYSQL_IS_MARIADB) {
			try {
				String myUrl = "";
				// An empty host means the local server.
				if ("".equals(this.hostname))
					myUrl = "jdbc:mariadb://localhost:3306/vitrek";
				else
					myUrl = "jdbc:mariadb://" + this.hostname + ":3306/vitrek";
				// DriverManager's timeout is global, so it applies to every later connection
				// attempt too.
				DriverManager.setLoginTimeout(5);
				this.conn = DriverManager.getConnection(myUrl, "ultra", "DB_PASSWORD");
				r = 0;
			} catch (Exception e) {
				System.err.println("Cannot open DB!");
				System.err.println(e.getMessage());
				r = -1;
			}
		} else {
			// SQLite branch; the constructor has already set DbType, so here it is ANYSQL_IS_LITE.
			try {
				String url = "jdbc:sqlite:" + SqliteDbPath;
				this.conn = DriverManager.getConnection(url);
				r = 0;
			} catch (SQLException e) {
				System.out.println(e.getMessage());
			}
		}
		return r;
	}

	public void close() {
		if (this.conn == null)
			return;
		try {
			this.conn.close();
		} catch (SQLException e) {
		}
		this.conn = null;
	}

	/**
	 * Returns the first column of every row, in order; the query text runs as is, with no bound
	 * values.
	 */
	public String[] queryColumn(String query) {
		boolean need_close = false;
		ArrayList<String> qdata = new ArrayList<String>();
		if (this.conn == null) {
			need_close = true;
			if (this.open() != 0)
				return new String[0];
		}
		try {
			Statement st = this.conn.createStatement();
			ResultSet rs = st.executeQuery(query);
			if (rs.next()) {
				do {
					String s = rs.getObject(1, String.class);
					qdata.add(s);
				} while (rs.next());
			}
			rs.close();
			st.close();
		} catch (SQLException e) {
		}
		if (need_close)
			this.close();
		String[] results = new String[qdata.size()];
		results = qdata.toArray(results);
		return results;
	}

	public String[] queryRow(String query, Object... params) {
		boolean need_close = false;
		String[] results = null;
		if (this.conn == null) {
			need_close = true;
			if (this.open() != 0)
				return results;
		}
		try {
			// " limit 1" is appended, so the query must be one that can end with that clause; null
			// comes back when opening fails, no row matches or an error occurs.
			PreparedStatement st = prepare(query + " limit 1", params);
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				ResultSetMetaData md = rs.getMetaData();
				results = new String[md.getColumnCount()];
				for (int i = 0; i < md.getColumnCount(); i++) {
					results[i] = rs.getObject(i + 1, String.class);
				}
			}
			rs.close();
			st.close();
		} catch (SQLException e) {
		}
		if (need_close)
			this.close();
		return results;
	}

	/**
	 * One array per row holding every column; an empty list means no rows, a failed open or an
	 * error.
	 */
	public ArrayList<String[]> queryRows(String query, Object... params) {
		boolean need_close = false;
		ArrayList<String[]> qdata = new ArrayList<String[]>();
		if (this.conn == null) {
			need_close = true;
			if (this.open() != 0)
				return qdata;
		}
		try {
			PreparedStatement st = prepare(query, params);
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				ResultSetMetaData md = rs.getMetaData();
				do {
					String[] s = new String[md.getColumnCount()];
					for (int i = 0; i < md.getColumnCount(); i++) {
						s[i] = rs.getObject(i + 1, String.class);
					}
					qdata.add(s);
				} while (rs.next());
			}
			rs.close();
			st.close();
		} catch (SQLException e) {
		}
		if (need_close)
			this.close();
		return qdata;
	}

	public int execute(String command, Object... params) {
		boolean need_close = false;
		int r = -1;
		if (this.conn == null) {
			need_close = true;
			if (this.open() != 0)
				return r;
		}
		try {
			PreparedStatement st = prepare(command, params);
			int sr = st.executeUpdate();
			st.close();
			// Only exactly one changed row counts as success; an UPDATE touching 0 or 3 rows
			// returns -1 even though it ran.
			if (sr == 1) {
				r = 0;
			}
		} catch (SQLException e) {
			r = -1;
		}
		if (need_close)
			this.close();
		return r;
	}
	
	public int insertWithId(String command, Object... params) {
		boolean need_close = false;
		int id = -1;
		if (this.conn == null) {
			need_close = true;
			if (this.open() != 0)
				return id;
		}
		try {
			PreparedStatement st = prepare(command, params);
			int sr = st.executeUpdate();
			st.close();
			if (sr == 1) {
				String[] liid;
				// The last-insert id belongs to the connection, and conn is still open here, so
				// queryRow reuses it instead of opening a new one.
				if (DbType == ANYSQL_IS_MARIADB)
					liid = queryRow("select LAST_INSERT_ID()");
				else
					liid = queryRow("select last_insert_rowid()");
				if (liid != null)
					id = Integer.valueOf(liid[0]);
				else
					id = -1;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			id = -1;
		}
		if (need_close)
			this.close();
		return id;
	}
	
	/**
	 * Returns the bytes of the first column of the first matching row, or null.
	 */
	public byte[] queryImage(String query, Object... params) {
		boolean need_close = false;
		byte[] idata = null;
		if (this.conn == null) {
			need_close = true;
			if (this.open() != 0)
				return idata;
		}
		try {
			PreparedStatement st = prepare(query + " limit 1", params);
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				idata = rs.getBytes(1);
			}
			rs.close();
			st.close();
		} catch (SQLException e) {
		}
		if (need_close)
			this.close();
		return idata;
	}
	
	public int updateImage(String table, String column, String cond, byte [] image_data, Object... params) {
		boolean need_close = false;
		int r = -1;
		if (this.conn == null) {
			need_close = true;
			if (this.open() != 0)
				return r;
		}
		try {
			// table, column and cond go into the SQL text; the image binds to the first ? and
			// params to the ? marks in cond from index 2, e.g. cond "id=?" with 5 gives image at
			// 1, 5 at 2.
			String cmd = "UPDATE "+ table + " SET " + column + "=? WHERE " + cond;
			PreparedStatement st = this.conn.prepareStatement(cmd);
			st.setBytes(1, image_data);
			for (int i = 0; i < params.length; i++)
				st.setObject(i + 2, params[i]);
			int sr = st.executeUpdate();
			st.close();
			if (sr == 1) {
				r = 0;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			r = -1;
		}
		if (need_close)
			this.close();
		return r;
	}

	// The values stand for the statement's ? marks, in order.
	private PreparedStatement prepare(String sql, Object[] params) throws SQLException {
		PreparedStatement st = this.conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			st.setObject(i + 1, params[i]);
		return st;
	}
	
	/**
	 * MariaDB unless db_path.ini exists in the working directory; a read failure leaves MariaDB.
	 * Runs once, since later calls see a nonzero DbType.
	 */
	static int dbType() {
		String db_ini = "db_path.ini";
		if (DbType == 0) {
			// default is mariadb
			DbType = ANYSQL_IS_MARIADB;
			// look for sqlite
			File file = new File(db_ini);
			if (file.exists()) {
				String path = "";
				try {
					path = new String(Files.readAllBytes(Paths.get(db_ini)));
					// Strips every line break anywhere in the text, e.g. "data/test.db\n" becomes
					// "data/test.db".
					path = path.replaceAll("\\R", "");
					SqliteDbPath = path;
					DbType = ANYSQL_IS_LITE;
				} catch (IOException e) {
				}
			}
		}
		return DbType;
	}
	
	/**
	 * Always tries MariaDB, whatever DbType holds; returns the row count of access_levels, 0 when
	 * no row comes back, or -1 on any failure.
	 */
	static public int probe(String host) {
		int r = -1;
		try {
			String myUrl = "";
			if ("".equals(host))
				myUrl = "jdbc:mariadb://localhost:3306/vitrek";
			else
				myUrl = "jdbc:mariadb://" + host + ":3306/vitrek";
			DriverManager.setLoginTimeout(5);
			Connection conn = DriverManager.getConnection(myUrl, "ultra", "DB_PASSWORD");
			String query = "SELECT count(*) FROM access_levels";
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery(query);
			r = 0;
			if (rs.next())
			{
				r = rs.getInt("count(*)");
			}
			rs.close();
			st.close();
			conn.close();
		} catch (Exception e) {
			System.err.println("Probe failed!");
			System.err.println(e.getMessage());
			r = -1;
		}
		return r;
	}
}
