import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.eclipse.swt.widgets.Label;

public class SiTools {
	/**
	 * Safeguarded parsing of real number string
	 * 
	 * @param user_string real number in text form
	 * @return real number, or 0 if parsing failed
	 */
	static double safeParse(String user_string) {
		// Any parse failure, including null or blank input, leaves 0, so a bad string cannot be
		// told apart from "0".
		double r = 0.0;
		try {
			r = Double.parseDouble(user_string);
		} catch (Exception e) {
		}
		return r;
	}

	/**
	 * Return appropriate engineering prefix (real number)
	 * 
	 * @param value real number
	 * @return prefix glyph
	 */
	static String prefix(double value) {
		String prefix = "";
		double abs = value;
		if (abs < 0.0) {
			abs = 0.0 - value;
		}
		if (abs == 0.0)
			prefix = "";
		else if (abs < 1e-9)
			prefix = "p";
		else if (abs < 1e-6)
			prefix = "n";
		else if (abs < 1e-3)
			prefix = "u";
		else if (abs < 1)
			prefix = "m";
		else if (abs >= 1e9)
			prefix = "G";
		else if (abs >= 1e6)
			prefix = "M";
		else if (abs >= 1.5e3)
			prefix = "k";
		return prefix;
	}

	/**
	 * Return appropriate engineering prefix (real number)
	 * 
	 * @param value real number
	 * @return prefix glyph
	 */
	static String prefix(float value) {
		return prefix((double) value);
	}

	/**
	 * Convert real number to SI string (in engineering notation)
	 * 
	 * @param value real number
	 * @param units unit symbol to append (may be empty but not null)
	 * @return real number as SI string, e.g., "3.000mV"
	 */
	static String toString(double value, String units) {
		String prefix = "";
		String sign = "";
		double abs = value;
		if (abs < 0.0) {
			abs = 0.0 - value;
			sign = "-";
		}
		if (abs == 0.0) {
			prefix = "";
		} else if (abs < 1e-9) { // p
			prefix = "p";
			// Worked example: 3e-3 falls to the "m" branch, scales to 3.0 and prints "3.000mV";
			// anything below 1e-12 prints as "0.000p" or near it.
			abs *= 1e12;
		} else if (abs < 1e-6) { // n
			prefix = "n";
			abs *= 1e9;
		} else if (abs < 1e-3) { // u
			prefix = "u";
			abs *= 1e6;
		} else if (abs < 1) { // m
			prefix = "m";
			abs *= 1e3;
		} else if (abs >= 1e9) { // G
			prefix = "G";
			abs /= 1e9;
		} else if (abs >= 1e6) { // M
			prefix = "M";
			abs /= 1e6;
		} else if (abs >= 1.5e3) { // k
			prefix = "k";
			abs /= 1e3;
		}
		// DecimalFormat uses the default locale's symbols, so the decimal separator may be a
		// comma.
		DecimalFormat df = new DecimalFormat("0.000");
		// With empty units the prefix is dropped as well, so 0.003 returns the scaled "3.000"
		// rather than "3.000m".
		if (units.isEmpty())
			return sign + df.format(abs);
		else
			return sign + df.format(abs) + prefix + units;
	}

	/**
	 * Convert real number to SI string (in engineering notation)
	 * 
	 * @param value real number
	 * @return real number as SI string, e.g., "3.000mV"
	 */
	static String toString(double value) {
		return toString(value, "");
	}

	/**
	 * Convert numeric string into SI string
	 * 
	 * @param value numeric string
	 * @param units unit symbol to append (may be empty but not null)
	 * @return real number as SI string, e.g., "3.000mV"
	 */
	static String toString(String value, String units) {
		double v = safeParse(value);
		return toString(v, units);
	}

	/**
	 * Convert numeric string plus SI prefix suffix into real number
	 * 
	 * @param si_value numeric string
	 * @param suffix   prefix glyph optionally followed by units (may be empty but not null)
	 * @return real number
	 */
	static double toReal(String si_value, String suffix) {
		double v = safeParse(si_value);
		if (suffix.isEmpty())
			return v;
		// Only the first character is read, so "mV" and "m" both scale by 1e-3; an unknown first
		// letter such as "V" leaves the value unscaled, and case matters ("M" versus "m"). The
		// decimal digits are scaled, so "25" with "uA" reads 2.5E-5 exactly.
		String m = suffix.substring(0, 1);
		int exponent = 0;
		switch (m) {
		case "p":
			exponent = -12;
			break;
		case "n":
			exponent = -9;
			break;
		case "u":
			exponent = -6;
			break;
		case "m":
			exponent = -3;
			break;
		case "k":
			exponent = 3;
			break;
		case "M":
			exponent = 6;
			break;
		case "G":
			exponent = 9;
			break;
		}
		return new BigDecimal(Double.toString(v)).scaleByPowerOfTen(exponent).doubleValue();
	}

	// cycle the SI prefix shown on a unit label
	static void shiftPrefix(Label label) {
		// Throws on empty label text. Cycles m→u→n→p→m and k→M→G→k; a bare unit gains "m", a bare
		// ohm sign gains "k".
		String x = label.getText().substring(0, 1);

		if (x.equals("m"))
			label.setText("u" + label.getText().substring(1));
		else if (x.equals("u"))
			label.setText("n" + label.getText().substring(1));
		else if (x.equals("n"))
			label.setText("p" + label.getText().substring(1));
		else if (x.equals("p"))
			label.setText("m" + label.getText().substring(1));
		else if (x.equals("k"))
			label.setText("M" + label.getText().substring(1));
		else if (x.equals("M"))
			label.setText("G" + label.getText().substring(1));
		else if (x.equals("G"))
			label.setText("k" + label.getText().substring(1));
		else if (x.equals("A"))
			label.setText("mA");
		else if (x.equals("V"))
			label.setText("mV");
		else if (x.equals("\u2126"))
			label.setText("k\u2126");
		else if (x.equals("D"))
			label.setText("mD");
		else if (x.equals("F"))
			label.setText("mF");

		return;
	}

	/**
	 * With ohms_low the cycle runs m→u→n→p→k→bare→m and a bare ohm sign gains "m"; otherwise p
	 * wraps to k and k→M→G→k.
	 */
	static void shiftPrefix(Label label, boolean ohms_low) {
		String x = label.getText().substring(0, 1);

		if (x.equals("m"))
			label.setText("u" + label.getText().substring(1));
		else if (x.equals("u"))
			label.setText("n" + label.getText().substring(1));
		else if (x.equals("n"))
			label.setText("p" + label.getText().substring(1));
		else if (x.equals("p"))
			label.setText("k" + label.getText().substring(1));
		else if (x.equals("k") && !ohms_low)
			label.setText("M" + label.getText().substring(1));
		else if (x.equals("k") && ohms_low)
			label.setText(label.getText().substring(1));
		else if (x.equals("M"))
			label.setText("G" + label.getText().substring(1));
		else if (x.equals("G"))
			label.setText("k" + label.getText().substring(1));
		else if (x.equals("A"))
			label.setText("mA");
		else if (x.equals("V"))
			label.setText("mV");
		else if (x.equals("\u2126") && !ohms_low)
			label.setText("k\u2126");
		else if (x.equals("\u2126") && ohms_low)
			label.setText("m\u2126");
		else if (x.equals("D"))
			label.setText("mD");
		else if (x.equals("F"))
			label.setText("mF");

		return;
	}
}
