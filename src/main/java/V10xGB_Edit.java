import com.google.gson.Gson;

import org.eclipse.swt.widgets.Composite;

/**
 * Edits a V10x GB step with the 95x GB editor: V10xGB holds the fields of Nine5xGB under the same
 * names, so a 95x copy is edited and fetch writes it back.
 */
public class V10xGB_Edit {
	static Nine5xGB shadow;

	public static Composite editor(Composite parent, TesterSettings tester, V10xGB settings) {
		shadow = new Gson().fromJson(settings.toString(), Nine5xGB.class);
		return Nine5xGB_Edit.editor(parent, tester, shadow);
	}

	public static void fetch(V10xGB settings) {
		Nine5xGB_Edit.fetch(shadow);
		settings.name = shadow.name;
		settings.continue_on_failure = shadow.continue_on_failure;
		settings.test_level = shadow.test_level;
		settings.test_frequency = shadow.test_frequency;
		settings.maximum_drive = shadow.maximum_drive;
		settings.ramp_setting = shadow.ramp_setting;
		settings.ramp_units = shadow.ramp_units;
		settings.dwell_time = shadow.dwell_time;
		settings.user_terminated = shadow.user_terminated;
		settings.discharge_setting = shadow.discharge_setting;
		settings.discharge_ramp_type = shadow.discharge_ramp_type;
		settings.test_check = shadow.test_check;
		settings.minimum_limit = shadow.minimum_limit;
		settings.maximum_limit = shadow.maximum_limit;
		settings.fixture_offset = shadow.fixture_offset;
	}
}
