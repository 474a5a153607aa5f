package mellevex.types.date;

import mellevex.types.IMType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A date and time, yyyyMMdd_HHmmss[.ffffff], shown as yyyy-MM-dd HH:mm:ss.
 */
public class IMTypeDA_TM extends IMType
{
    static final Pattern DA_TM =
	Pattern.compile("(\\d{4})(\\d{2})(\\d{2})_(\\d{2})(\\d{2})(\\d{2})(\\.\\d+)?");

    public String displayText(String value)
    {
	Matcher m = (value == null) ? null : DA_TM.matcher(value);
	if (m == null || ! m.matches())
	    return value;
	return m.group(1) + "-" + m.group(2) + "-" + m.group(3) + " "
	    + m.group(4) + ":" + m.group(5) + ":" + m.group(6);
    }

    /**
     * A DICOM date (yyyyMMdd) and time (HHmmss[.ffffff]) shown together.
     */
    public String displayTextFromTypes(String date, String time)
    {
	return displayText(date + "_" + time);
    }
}
