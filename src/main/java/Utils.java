/**
 * Utility library.
 * 
 *
 */
public abstract class Utils {
	/**
	 * Case-insensitive linear search that returns the first matching index, e.g. {"95x","V7x"}
	 * with "v7x" gives 1, or -1 for no match or a null or empty array.
	 */
	public static int indexOf(String [] haystack,String needle) {
		int i =0;
		if (haystack == null)
			return -1;
		
		if (haystack.length == 0)
			return -1;
		
		for (String s : haystack) {
			if (s.equalsIgnoreCase(needle)) {
				return i;
			}
			
			i++;
		}
		
		return -1;
	}
	
	/**
	 * Any parse failure, including null, yields 0.0, the same as parsing "0".
	 */
	static double parseDouble(String user_string) {
		double r = 0.0;
		try {
			r = Double.parseDouble(user_string);
		} catch (Exception e) {};
		return r;
	}
	
	/**
	 * Same as parseDouble for floats; monitorVolts relies on it, so a bad reply field reads as 0.
	 */
	static float parseFloat(String user_string) {
		float r = 0;
		try {
			r = Float.parseFloat(user_string);
		} catch (Exception e) { };
		return r;
	}
}
