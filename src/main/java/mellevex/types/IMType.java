package mellevex.types;

import mellevex.types.date.IMTypeDA_TM;

/**
 * A DICOM value type, shown readably.
 */
public abstract class IMType
{
    /**
     * A person name: Doe^John^A^Dr is shown as "Doe, John A Dr".
     */
    static final IMType PN = new IMType()
    {
	public String displayText(String value)
	{
	    if (value == null || value.indexOf('^') < 0)
		return value;
	    String[] parts = value.split("\\^");
	    StringBuilder sb = new StringBuilder(parts[0]).append(',');
	    for (int i = 1; i < parts.length; i++)
		if (parts[i].length() > 0)
		    sb.append(' ').append(parts[i]);
	    return sb.toString();
	}
    };

    /**
     * The type for "PN" or "DA_TM", null for any other name.
     */
    public static IMType getTypeFor(String name)
    {
	if ("PN".equals(name))
	    return PN;
	if ("DA_TM".equals(name))
	    return new IMTypeDA_TM();
	return null;
    }

    /**
     * The value shown readably; a value the type can't read is shown unchanged.
     */
    public abstract String displayText(String value);
}
