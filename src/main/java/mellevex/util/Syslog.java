package mellevex.util;

/**
 * The product's syslog; lines go to stderr, as no syslog daemon runs here.
 */
public class Syslog
{
    String m_ident;
    String m_facility;

    /**
     * option takes the openlog options, none of which apply to stderr.
     */
    public Syslog(String ident, int option, String facility)
    {
	m_ident = ident;
	m_facility = facility;
    }

    public static void debugLog(String msg)
    {
	System.err.println("debug: " + msg);
    }

    public void log(int priority, String line)
    {
	System.err.println(m_facility + "." + priority + " " + m_ident + ": " + line);
    }
}
