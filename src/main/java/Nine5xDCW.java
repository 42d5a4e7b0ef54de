/**
 * DC withstand test step: the AC withstand without a frequency, checking the DC leakage current.
 */
public class Nine5xDCW extends Nine5xACW {

	public Nine5xDCW() {
		id = "DCW";
		test_check = TestStep.hipot_check_t.check_DC_A;
		maximum_limit = 25.0E-6;
	}

}
