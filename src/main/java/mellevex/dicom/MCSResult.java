package mellevex.dicom;

/**
 * The result of DicomMediaSession.checkLimits(): the limit reached, and the value that reached it
 * (sessions, running sessions or megabytes).
 */
public class MCSResult
{
    MCSLimit m_limit;
    int m_value;

    public MCSResult(MCSLimit limit, int value)
    {
	m_limit = limit;
	m_value = value;
    }
    public MCSLimit getLimit() { return m_limit; }
    public int getValue() { return m_value; }
}
