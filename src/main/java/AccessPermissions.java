/**
 * Holds twelve permission flags for an access level and converts them to and from a
 * comma-separated string of "1" and "0" fields for storage. The no-argument constructor leaves
 * every flag false. The string constructor and db_decode clear all flags and then set each one
 * whose field is "1". db_encode writes the flags back in the same fixed order, so a field's
 * position alone identifies its permission.
 */
public class AccessPermissions {
	boolean allow_admin;
	boolean create_edit_configuration;
	boolean test_communications;
	boolean create_edit_sequences;
	boolean select_configuration;
	boolean run_the_command_response_tool;
	boolean select_sequence;
	boolean run_test;
	boolean save_sequence_in_tester;
	boolean send_file_to_tester;
	boolean view_reports;
	boolean delete_reports;
	
	public AccessPermissions () {
		allow_admin = false;
		create_edit_configuration = false;
		test_communications = false;
		create_edit_sequences = false;
		select_configuration = false;
		run_the_command_response_tool = false;
		select_sequence = false;
		run_test = false;
		save_sequence_in_tester = false;
		send_file_to_tester = false;
		view_reports = false;
		delete_reports = false;
	}
	
	public AccessPermissions (String db_value) {
		db_decode (db_value);
	}
	
	/**
	 * Any field other than exactly "1" leaves its flag false, so "0", blanks or padded values all
	 * read as denied. Fewer than twelve fields throws ArrayIndexOutOfBoundsException after the
	 * reset and any earlier flags are already applied, and split drops trailing empty fields, so
	 * "1,,,,,,,,,,," comes up short too. Extra fields are ignored.
	 */
	public void db_decode (String db_value) {
		allow_admin = false;
		create_edit_configuration = false;
		test_communications = false;
		create_edit_sequences = false;
		select_configuration = false;
		run_the_command_response_tool = false;
		select_sequence = false;
		run_test = false;
		save_sequence_in_tester = false;
		send_file_to_tester = false;
		view_reports = false;
		delete_reports = false;
		
		String f [] = db_value.split(",");
		if (f[0].equals ("1")) allow_admin = true;
		if (f[1].equals ("1")) create_edit_configuration = true;
		if (f[2].equals ("1")) test_communications = true;
		if (f[3].equals ("1")) create_edit_sequences = true;
		if (f[4].equals ("1")) select_configuration = true;
		if (f[5].equals ("1")) run_the_command_response_tool = true;
		if (f[6].equals ("1")) select_sequence = true;
		if (f[7].equals ("1")) run_test = true;
		if (f[8].equals ("1")) save_sequence_in_tester = true;
		if (f[9].equals ("1")) send_file_to_tester = true;
		if (f[10].equals ("1")) view_reports = true;
		if (f[11].equals ("1")) delete_reports = true;

	}
	
	/**
	 * Produces twelve fields with no trailing comma; e.g. only allow_admin and view_reports set
	 * gives "1,0,0,0,0,0,0,0,0,0,1,0", which db_decode reads back to the same flags.
	 */
	public String db_encode () {
		
		String r;
		r = allow_admin == true ? "1," : "0,";
		r += (create_edit_configuration == true ? "1," : "0,");
		r += (test_communications == true ? "1," : "0,");
		r += (create_edit_sequences == true ? "1," : "0,");
		r += (select_configuration == true ? "1," : "0,");
		r += (run_the_command_response_tool == true ? "1," : "0,");
		r += (select_sequence == true ? "1," : "0,");
		r += (run_test == true ? "1," : "0,");
		r += (save_sequence_in_tester == true ? "1," : "0,");
		r += (send_file_to_tester == true ? "1," : "0,");
		r += (view_reports == true ? "1," : "0,");
		r += (delete_reports == true ? "1" : "0");
		
		return r;
	}

}
