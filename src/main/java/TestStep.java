/*
 * Defines the base for tester sequence steps: each subclass supplies its type name, its editor,
 * the commands it adds, monitoring, CSV output and reports. The shared helpers turn check codes,
 * discharge constants and the failure option into the keywords used in those commands.
 * monitorVolts polls the instrument through an Interface while a step runs and fills a StepStatus.
 * Gson serialises the whole step for both toString and export, so every non-transient field ends
 * up in the JSON.
 */
import com.google.gson.Gson;

import org.eclipse.swt.widgets.Composite;

/**
 * Parent class for all test steps.
 * 
 * These generic methods/functions are available to all children of this class.
 * 
 */
public abstract class TestStep {
	/**
	 * Check codes for a step; checkKeyword gives a keyword for only some of them, and
	 * checkIsImpedance marks the ohms-type ones.
	 */
	public static enum hipot_check_t {
		check_NONE, check_RMSA, check_INPHSA, check_QUADA, check_RMSV, check_INPHSV, check_QUADV, check_RMSO, check_INPHSO, check_QUADO, check_CAP, check_DF, check_AC_Arms, check_DC_A, check_DC_Z, check_MAXA
	}

	/**
	 * Test step progress state values.
	 * 
	 *
	 */
	public static enum step_status_t {
		/**
		 * As monitorVolts uses them: ok while the step runs, done once the tester reports step 0,
		 * error when no reply arrives.
		 */
		ok, done, error
	}

	/**
	 * Discharge codes 0 to 3, turned into text by dischargeKeyword.
	 */
	static final int DISCHARGE_NONE = 0;
	static final int DISCHARGE_FAST = 1;
	static final int DISCHARGE_RAMP = 2;
	static final int DISCHARGE_TIME = 3;
	static final int GROUND_GROUNDED = 1;
	static final int GROUND_ISOLATED = 2;
	static final int RAMP_IS_TIME = 1;
	static final int RAMP_IS_RATE = 2;
	/**
	 * monitorVolts treats the tester's step step_num + 1 as this step, so step_num 1 matches a
	 * reported step 2.
	 */
	int step_num = 1;
	/**
	 * Left empty, getName falls back to getType.
	 */
	String name = "";
	/**
	 * Picks "cont" over "abort" in abortKeyword.
	 */
	boolean continue_on_failure = false;
	/**
	 * Arc Detect options for a step.
	 *
	 */
	class ArcSettings {
		/**
		 * Defaults are disabled, with a period of 4 and a limit of 10.
		 */
		boolean enabled = false;
		int arc_detection_period = 4;
		int arc_detection_limit = 10;

		public ArcSettings() { }
	}
	/**
	 * Returned by information(), which in this base class gives null.
	 */
	class StepInfo {
		String paragraph;
		byte [] image;
	}
	/**
	 * Pairs the step's Gson JSON with an optional image; the base export always leaves image null.
	 */
	class StepExport {
		String in_json;
		byte [] image;
	}
	/**
	 * progress is a percentage, which monitorVolts holds at 99 until the tester moves on; metrics
	 * stays null until readings are stored.
	 */
	public class StepStatus {
		 step_status_t status = step_status_t.ok;
		 int progress;
		 float [] metrics = null;
		 
		 public StepStatus() { }
		 /**
		  * Preallocates num_metrics zeroed readings.
		  */
		 public StepStatus(int num_metrics) {
			 metrics = new float[num_metrics];
		 }
	}
	
	/**
	 * Codes with no case of their own (check_CAP, check_DF, check_AC_Arms, check_MAXA) fall to the
	 * default and give "none", the same as check_NONE.
	 */
	public String checkKeyword(hipot_check_t code) {
		
		String keyword = "";

		switch (code) {
		case check_NONE:
			keyword = "none";
			break;

		case check_RMSA:
			keyword = "rmsa";
			break;

		case check_RMSO:
			keyword = "rmso";
			break;

		case check_RMSV:
			keyword = "rmsv";
			break;

		case check_INPHSA:
			keyword = "inphsa";
			break;

		case check_INPHSO:
			keyword = "inphso";
			break;

		case check_INPHSV:
			keyword = "inphsv";
			break;

		case check_QUADA:
			keyword = "quada";
			break;

		case check_QUADO:
			keyword = "quado";
			break;

		case check_QUADV:
			keyword = "quadv";
			break;

		case check_DC_A:
			keyword = "amps";
			break;

		case check_DC_Z:
			keyword = "ohms";
			break;

		default:
			keyword = "none";
			break;
		}

		return keyword;
	}
	
	/**
	 * True only for the three O checks and check_DC_Z; every other code gives false.
	 */
	public boolean checkIsImpedance(hipot_check_t code) {

		boolean is_impedance = false;
		
		switch (code) {
		case check_RMSO:
		case check_INPHSO:
		case check_QUADO:
		case check_DC_Z:
			is_impedance = true;
			break;

		default:
			break;
		}

		return is_impedance;
	}
	
	public String abortKeyword() {
		return continue_on_failure ? "cont" : "abort";
	}
	
	/**
	 * Only the four DISCHARGE_ values are matched; any other value, e.g. 7, keeps the initial
	 * lowercase "none" instead of "None".
	 */
	public String dischargeKeyword(int discharge_type) {
		String keyword = "none";

		switch (discharge_type) {
		case DISCHARGE_NONE:
			keyword = "None";
			break;
		case DISCHARGE_FAST:
			keyword = "Fast";
			break;
		case DISCHARGE_RAMP:
			keyword = "Ramp";
			break;
		case DISCHARGE_TIME:
			keyword = "Time";
			break;
		default:
			break;
		}
		return keyword;
	}

	abstract String getType();
	
	abstract Composite editor(Composite parent, TesterSettings ss);

	abstract void fetch();
	
	abstract String addStep(TesterSettings ss,Tester t);
	
	abstract String stepSummary();
	
	abstract String [][] labels();
	
	abstract float [] extractFinal(String line);
	
	abstract StepStatus monitor(Interface io_handle,long start_time);
	
	abstract String makeCsv(TesterSettings ss, String run_number);
	
	abstract String [] report(TesterSettings ss,String step_number,ReportSettings.detail_level_t detail_level);
	
	abstract String [] report(TesterSettings ss,ReportSettings.detail_level_t detail_level);

	abstract void importQt(String json_data);
	
	/**
	 * Base answer is false; a subclass overrides this when its step needs a continue.
	 */
	public boolean needsContinue() {
		return false;
	}
	
	/**
	 * Monitors a 95x step that reads its drive in volts and one check reading: the reply holds the
	 * phase, the volts, the check reading and the step the tester runs (0 when the sequence is
	 * over). Progress is the time since start_time over step_time seconds, held at 99 until the
	 * tester moves on; readings are kept in phases 1 to 3 only.
	 */
	StepStatus monitorVolts(Interface io_handle, long start_time, String check, double step_time) {
		StepStatus r = new StepStatus();
		// All four queries go out in one command, so the reply carries four comma fields in this
		// order: phase, volts, check reading, step.
		io_handle.sendCommand("phase?;measrslt?,volts;measrslt?," + check + ";step?");
		String response = io_handle.getResponse(100);
		if (response == null) {
			r.status = step_status_t.error;
			return r;
		}
		System.out.println(getType() + ":" + response);
		// The limit of -1 keeps empty trailing fields, so the field positions stay fixed.
		String[] fields = response.split(",", -1);
		int reported_step = Integer.parseInt(fields[3]);
		// Any step other than 0 or step_num + 1 means the tester has moved past this step, so
		// progress is set to 100.
		if (reported_step == 0)
			r.status = step_status_t.done;
		else if (reported_step == step_num + 1) {
			// For example, with step_time 10 and 4500 ms elapsed, progress is 45; at 12000 ms it
			// would be 120 and is capped at 99.
			r.progress = Math.min(99, (int)(100.0 * (System.currentTimeMillis() - start_time) / (step_time * 1000.0)));
			int phase = Integer.parseInt(fields[0]);
			if (phase >= 1 && phase <= 3)
				r.metrics = new float[] {Utils.parseFloat(fields[1]), Utils.parseFloat(fields[2])};
		}
		else
			r.progress = 100;
		return r;
	}
	
	/**
	 * No-op hook for subclasses.
	 */
	public void fixupSwitch(String product_series, String switch_model, int num_switches,switch_control_t control) {
		return;
	}
	
	public StepInfo information() {
		return null;
	}
	
	public void importImage(byte [] data) {
		return;
	}
	
	public String getName() {
		if (name.isEmpty()) 
			return getType();
		else
			return name;
	}
	
	/**
	 * Whole-object JSON, so the output changes whenever a subclass adds a field.
	 */
	@Override public String toString() {
		return new Gson().toJson(this);
	}
	
	public StepExport export() {
		StepExport r = new StepExport();
		// Same JSON as toString.
		r.in_json = new Gson().toJson(this);
		r.image = null;
		return r;
	}
}
