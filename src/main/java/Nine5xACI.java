/**
 * AC leakage current test step: the AC withstand without breakdown limit and arc detection, at a
 * working voltage with a leakage current limit.
 */
public class Nine5xACI extends Nine5xACW {

	public Nine5xACI() {
		id = "ACI";
		test_voltage = 250.0;
		dwell_time = 10.0;
		maximum_limit = 0.0005;
	}

}
