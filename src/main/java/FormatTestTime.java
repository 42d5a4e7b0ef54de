/*
 * Formats an epoch-millisecond time as the user's locale date, then the delimiter, then the time
 * in 24-hour form.
 */
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormatTestTime
	{
	public static String format(long test_time, String delimiter)
		{
		Date date = new Date(test_time);
		// The default locale is switched so that the no-argument SimpleDateFormat picks up the
		// user's pattern. It is then set to US, not back to the earlier default.
		Locale.setDefault(UserSettings.real_locale);
		SimpleDateFormat sdf = new SimpleDateFormat();
		String lp = sdf.toLocalizedPattern();
		// Keeps the pattern text before the first comma as the date part; when there is no comma,
		// the whole pattern is kept.
		SimpleDateFormat outFormat = new SimpleDateFormat(lp.split(",")[0] + delimiter + "HH:mm:ss");
		String test_date_time_string = outFormat.format(date);
		Locale.setDefault(Locale.US);
		return test_date_time_string;
		}
	}
