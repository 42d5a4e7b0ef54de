import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

/**
 * The 98x DCIR step. The 98x tester runs it like the 95x DCIR (same queries, result line and CSV
 * columns), but its dwell always runs to the end-on condition and it has no discharge setting, so
 * only the editor, the add command, the timing line and the import row differ.
 */
public class Nine8xDCIR extends Nine5xDCIR {

	public Composite editor(Composite parent, TesterSettings tester) {
		return Nine8xDCIR_Edit.editor(parent, tester, this);
	}

	public void fetch() {
		Nine8xDCIR_Edit.fetch(this);
	}

	public String addStep(TesterSettings settings, Tester tester) {
		// add,DCIR,voltage,charge time,dwell,delay,end on,check,min,max,zero offset,abort,grounding.
		// The maximum is empty when there is none.
		return "add,DCIR," + test_voltage + "," + chargeTime() + "," + dwell_time + "," + pre_check_delay + "," +
				END_ON[end_on].toLowerCase() + "," + checkKeyword(leakage_check) + "," +
				minimum_leakage_limit + "," + (no_maximum_limit ? "" : maximum_leakage_limit) + "," + zero_offset + "," +
				abortKeyword() + "," + ((grounding == GROUND_GROUNDED) ? "gnd" : "iso");
	}

	String timing() {
		return "Charge: " + charge_setting + ((charge_units == RAMP_IS_TIME) ? "s" : "V/s") + ", End on: " + END_ON[end_on];
	}

	public void importQt(String csv_data) {
		// The 98x row is the 95x row without its discharge field (5): DCIR,volts,charge in seconds
		// (Y/N),charge,dwell,delay,end on (PASS/FAIL/TIME/STEADY),amps (Y/N),min,max,limit exponent,
		// continue (Y/N),no max (Y/N),zero offset (A),grounded (Y/N)[,name]. An empty discharge is
		// put in its place, which the 95x import passes over.
		List<String> settings = new ArrayList<>(Arrays.asList(csv_data.split(",", -1)));
		settings.add(5, "");
		super.importQt(String.join(",", settings));
	}
}
