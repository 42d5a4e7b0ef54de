/**
 * Handles language and sequencing details that are different between
 * tester models.
 *
 */
public abstract class Tester {

	/**
	 * Shared constant with only bit 30 set.
	 */
	static final int NOT_RUN = 0x4000_0000;

	abstract void configureRemoteStart(Interface intf, boolean enable);

	abstract int pollRemoteStart(Interface intf);

	abstract String configureSwitches(SystemConfiguration cfg);

	abstract String clearSequence();

	abstract String runSequence();

	abstract String continueSequence();

	abstract String saveSequence(String name, String slot);

	abstract String strerror(int e);

	abstract String[] decodeStatusFlags(int flags);

	abstract String addHoldStep(double seconds, String message, boolean manual_abort);

	abstract String addPauseStep(double seconds, String message);

	abstract String csvStepHeading();
	
	/**
	 * The base accepts any switch configuration; subclasses may override this.
	 */
	public boolean switchingValid(String series_model,SystemConfiguration cfg) {
		return true;
	}

	/**
	 * Series names that makeTester and TesterSettings.loadTesterSettings compare against.
	 */
	public static String[] getTesterSeriesList() {
		return new String[] { "V10x", "95x", "98x", "V7x" };
	}

	/**
	 * Matching is exact and case-sensitive, so an unknown series such as "95X" returns null, and a
	 * null series throws on equals.
	 */
	public static Tester makeTester(String series) {
		Tester t = null;

		if (series.equals("95x")) {
			t = new Nine5xTester();
		} else if (series.equals("98x")) {
			t = new Nine8xTester();
		} else if (series.equals("V7x")) {
			t = new V7xTester();
		} else if (series.equals("V10x")) {
			t = new V10xTester();
		}
		return t;
	}
}
