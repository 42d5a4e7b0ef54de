/*
 * Holds the tester-specific presets and switch settings, with one concrete class per tester
 * series. loadTesterSettings picks the class from the series string and either fills it from JSON
 * with Gson or builds it with defaults. toString writes the same JSON back out, so settings can be
 * stored and reloaded.
 */
import com.google.gson.Gson;

import org.eclipse.swt.widgets.Composite;

/**
 * Tester-specific presets and switch configuration information.
 * 
 *
 */
public abstract class TesterSettings {
	/**
	 * Read back by useRemoteStart.
	 */
	boolean enable_tester_start;
	
	abstract Composite editor(Composite parent);
	
	abstract void fetch();
	
	abstract String configurationCommands();
	
	abstract String [] report();
	
	abstract void importQt(String json_string);
	
	public boolean useRemoteStart() {
		return enable_tester_start;
	}
	
	@Override public String toString() {
		return new Gson().toJson(this);
	}

	/**
	 * Unlike Tester.makeTester, an unknown series never gives null: it falls into the last branch,
	 * e.g. "V10" builds V7xTesterSettings.
	 */
	public static TesterSettings loadTesterSettings(String series,String json) {
		TesterSettings s = null;
		if (series.equals("95x")) {
			// A null json gives defaults; otherwise Gson builds the object from the stored text.
			if (json != null)
				s = new Gson().fromJson(json,Nine5xTesterSettings.class);
			else 
				s = new Nine5xTesterSettings();
		} else if (series.equals("98x")) {
			if (json != null)
				s = new Gson().fromJson(json,Nine8xTesterSettings.class);
			else
				s = new Nine8xTesterSettings();
		} else if (series.equals("V10x")) {
			if (json != null)
				s = new Gson().fromJson(json,V10xTesterSettings.class);
			else
				s = new V10xTesterSettings();
		} else {
			if (json != null) 
				s = new Gson().fromJson(json,V7xTesterSettings.class);
			else
				s = new V7xTesterSettings();
		}
		return s;
	}
}
