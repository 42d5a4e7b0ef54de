/**
 * Holds the application version string as a public static field.
 */
public class Version
{
	public static String QtInsiteVersion = "1.0.7";
}
