/*
 * Holds the output settings for a test report: the detail level, automatic print and save choices
 * split by failed or passed outcome, the CSV and PDF paths, and CSV naming flags. Building the
 * editor and reading values back are both handed to ReportSettings_Edit together with this object.
 * toString gives the fields as JSON through Gson, report() turns them into five summary lines, and
 * importQt overwrites some of them from a comma-separated record.
 */
import com.google.gson.Gson;

import org.eclipse.swt.widgets.Composite;

public class ReportSettings {
	
	//--------------------------------------------------------------------------------------------------------------
	//  This is a list of all the detail levels supported
	//--------------------------------------------------------------------------------------------------------------
	public enum detail_level_t { brief, normal, full, full_plus_charts_wide, full_plus_charts_tall };
	
	//--------------------------------------------------------------------------------------------------------------
	//  This stores all the report settings
	//--------------------------------------------------------------------------------------------------------------
	detail_level_t detail_level = detail_level_t.normal;
	/**
	 * Each automatic action has one flag for a failed outcome and one for a passed outcome;
	 * report() reads each pair to tell whether the action runs on failure, on pass, on both or
	 * never.
	 */
	boolean fail_auto_print = false;
	boolean pass_auto_print = false;
	boolean use_default_printer = true;
	int num_print_copies = 1;
	boolean fail_auto_save_csv = false;
	boolean pass_auto_save_csv = false;
	boolean fail_auto_save_pdf = false;
	boolean pass_auto_save_pdf = false;
	boolean include_step_heading_in_csv = true;
	String CSV_path = "";
	String PDF_path = "";
	boolean include_model_in_csv_file_name = false;
	boolean include_sn_in_csv_name = false;
	/**
	 * Being transient, the banner bytes are skipped by Gson, so the JSON from toString never holds
	 * them.
	 */
	transient byte[] banner = null;
	//--------------------------------------------------------------------------------------------------------------
	//  Editing is delegated to ReportSettings_Edit
	//--------------------------------------------------------------------------------------------------------------
	public Composite editor( Composite parent ) { return ReportSettings_Edit.editor( parent, this ); }
	public void fetch() { ReportSettings_Edit.fetch(this); }
	
	//--------------------------------------------------------------------------------------------------------------
	//  This serializes the settings to JSON
	//--------------------------------------------------------------------------------------------------------------
	@Override
	public String toString() { 
		// Gson writes the enum by its constant name, so the default detail level appears as
		// "normal".
		return new Gson().toJson(this);
	}

	//--------------------------------------------------------------------------------------------------------------
	//  This creates a report of the data in this object for the test report
	//--------------------------------------------------------------------------------------------------------------
	public String[] report() { String[] rpt = new String[5];
		switch( detail_level ) { 
			case brief:
				rpt[0] = "Detail Level: Brief";
				break;
			case normal:
				rpt[0] = "Detail Level: Normal";
				break;
			case full:
				rpt[0] = "Detail Level: Full";
				break;
			case full_plus_charts_wide:
				rpt[0] = "Detail Level: Full+Charts (wide)";
				break;
			case full_plus_charts_tall:
				rpt[0] = "Detail Level: Full+Charts (tall)";
				break;
			default:
				rpt[0] = "Detail Level: Normal";
				break;
		}
		// Both flags set means printing on either outcome, shown as "always"; fail true with pass
		// false gives "when failed".
		if( fail_auto_print && pass_auto_print ) rpt[1] = "Automatic print always";
		else if( fail_auto_print ) rpt[1] = "Automatic print when failed";
		else if( pass_auto_print ) rpt[1] = "Automatic print when passed";
		else rpt[1] = "Automatic printing is disabled";
		if( fail_auto_save_csv && pass_auto_save_csv ) rpt[2] = "Automatic save CSV always to " + CSV_path;
		else if( fail_auto_save_csv ) rpt[2] = "Automatic save CSV when failed to " + CSV_path;
		else if( pass_auto_save_csv ) rpt[2] = "Automatic save CSV when passed to " + CSV_path;
		else rpt[2] = "Automatic CSV saving is disabled";
		if( fail_auto_save_pdf && pass_auto_save_pdf ) rpt[3] = "Automatic save PDF always to " + PDF_path;
		else if( fail_auto_save_pdf ) rpt[3] = "Automatic save PDF when failed to " + PDF_path;
		else if( pass_auto_save_pdf ) rpt[3] = "Automatic save PDF when passed to " + PDF_path;
		else rpt[3] = "Automatic PDF saving is disabled";
		if( include_step_heading_in_csv ) rpt[4] = "The step heading is included in the CSV file"; else rpt[4] = "No step heading in the CSV file";
		// Every one of the five slots is assigned on every branch, so callers never see a null
		// line.
		return( rpt );
	}

	//--------------------------------------------------------------------------------------------------------------
	//  Import settings from a comma-separated QT string
	//--------------------------------------------------------------------------------------------------------------
	public void importQt(String csv_data) { String settings[] = csv_data.split(",");
		// At least ten fields are needed because index 9 is read; fewer throws
		// ArrayIndexOutOfBoundsException. Only an exact "Y" sets a flag, so "y" reads as false.
		fail_auto_save_csv = settings[3].equals("Y");
		pass_auto_save_csv = settings[4].equals("Y");
		fail_auto_print = settings[6].equals("Y");
		pass_auto_print = settings[7].equals("Y");
		// The regex "\\\\" matches one backslash, so "C:\data\out" becomes "C:/data/out".
		CSV_path = settings[5].replaceAll("\\\\", "/");
		// A non-numeric field throws NumberFormatException after the flags and path above are
		// already set. "2" gives full; 0 or any value other than 1 to 3 gives brief.
		switch( Integer.valueOf(settings[9]) ) {
			case 1: detail_level = detail_level_t.normal; break;
			case 2: detail_level = detail_level_t.full; break;
			case 3: detail_level = detail_level_t.full_plus_charts_wide; break;
			default: detail_level = detail_level_t.brief;
		}
	}

}
