/*
 * Holds the device-under-test options for one test sequence and keeps that sequence's model list
 * in the model_to_sequence table. toString serializes the plain fields with Gson. The model list
 * is transient and moves instead through loadModelMap, saveModelMap and deleteModelMap, keyed by
 * sequence name. Editing goes through DutSettings_Edit: editor builds the form and fetch copies it
 * back, so fetch must follow editor.
 */
import com.google.gson.Gson;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Composite;

public class DutSettings
	{
	String model = "";
	boolean require_model = false;
	boolean require_serial_number = false;
	boolean select_model_after_test = true;
	boolean serial_number_enter_starts = true;
	int serial_number_length = 0;

	/**
	 * Left out of the Gson JSON. loadModelMap fills it from the database, and fetch rebuilds it
	 * from the editor table.
	 */
	transient ArrayList<String> model_map = new ArrayList<String>();

	public DutSettings()
		{
		}

	// Doubles single quotes so the value can be placed inside a quoted SQL literal
	private static String sqlQuote(String s)
		{
		return (s == null) ? null : s.replace("'", "''");
		}
	
	/**
	 * Appends each mapped model, in sorted order, without clearing model_map first.
	 */
	public void loadModelMap(String sequence_name)
		{
		AnySql sql = new AnySql(UserSettings.sql_hostname);
		String models[] = sql.queryColumn("select model from model_to_sequence where sequence='" + sqlQuote(sequence_name) + "' order by model");
		for (String m : models)
			{
			model_map.add(m);
			}
		}

	public void saveModelMap(String sequence_name)
		{
		AnySql sql = new AnySql(UserSettings.sql_hostname);
		sql.open();
		// Removing every row for this sequence first unmaps any model that was dropped from
		// model_map.
		sql.execute("delete from model_to_sequence where sequence='" + sqlQuote(sequence_name) + "'");
		for (String m : model_map)
			{
			sql.execute("delete from model_to_sequence where model='" + sqlQuote(m) + "'"); // Ensure model is remapped or unmapped
			sql.execute("insert into model_to_sequence (model,sequence) values('" + sqlQuote(m) + "','" + sqlQuote(sequence_name) + "')");
			}
		sql.close();
		}

	public void deleteModelMap(String sequence_name)
		{
		AnySql sql = new AnySql(UserSettings.sql_hostname);
		sql.execute("delete from model_to_sequence where sequence='" + sqlQuote(sequence_name) + "'");
		}

	public Composite editor(Composite parent, String sequence_name)
		{
		return DutSettings_Edit.editor(parent, this, sequence_name);
		}

	public void fetch() { DutSettings_Edit.fetch(this); }

	@Override
	public String toString()
		{
		return new Gson().toJson(this);
		}

	/**
	 * Returns null when the model has no mapping or its mapped sequence no longer exists in the
	 * sequence table; only the first mapping row is used.
	 */
	public static String modelToSequence(String user_model)
		{
		String sequence_name = null;
		AnySql sql = new AnySql(UserSettings.sql_hostname);
		sql.open();
		String seq[] = sql.queryColumn("select sequence from model_to_sequence where model='" + sqlQuote(user_model) + "'");
		if (seq.length > 0)
			{
			seq = sql.queryColumn("select name from sequence where name='" + sqlQuote(seq[0]) + "'");
			if (seq.length > 0)
				{
				sequence_name = seq[0];
				}
			}
		sql.close();
		return sequence_name;
		}

	public String[] report()
		{
		String rpt[] = new String[2]; // Two default settings reports
		
		if (model.isEmpty())
			{
			rpt[0] = "No default model name";
			}
		else
			{
			rpt[0] = "Default model: " + model;
			}
		
		if (require_serial_number)
			{
			rpt[1] = "DUT serial number is required";
			}
		else
			{
			rpt[1] = "DUT serial number is optional";
			}
		return rpt;
		}

	/**
	 * Reads field 1 as the model and field 2 as the serial-number flag; field 0 is ignored. For
	 * "x,AB12,Y" the model becomes AB12 and the serial number is required. Fewer than three fields
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public void importQt(String csv_data)
		{
		String settings[] = csv_data.split(",");
		model = settings[1];
		require_serial_number = settings[2].equals("Y");
		}
	}
