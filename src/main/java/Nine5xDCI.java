/**
 * DC leakage current test step: the AC leakage current step without a frequency, checking the DC
 * current.
 */
public class Nine5xDCI extends Nine5xACI {

	public Nine5xDCI() {
		id = "DCI";
		test_check = TestStep.hipot_check_t.check_DC_A;
	}

}
