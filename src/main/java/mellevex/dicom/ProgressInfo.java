package mellevex.dicom;

/**
 * A media session's progress: how much of collecting the studies, and how much of making the
 * medium, is done.
 */
public class ProgressInfo
{
    DicomMediaSession m_session;
    long m_collectTotal;
    long m_collectCompleted;
    long m_createTotal;
    long m_createCompleted;

    /**
     * While collecting: nothing of making the medium is known yet.
     */
    public ProgressInfo(DicomMediaSession session, long total, long completed)
    {
	this(session, total, completed, 0, 0);
    }

    public ProgressInfo(DicomMediaSession session, long collectTotal, long collectCompleted,
			long createTotal, long createCompleted)
    {
	m_session = session;
	m_collectTotal = collectTotal;
	m_collectCompleted = collectCompleted;
	m_createTotal = createTotal;
	m_createCompleted = createCompleted;
    }

    public DicomMediaSession getSession() { return m_session; }
    public long getCollectTotal() { return m_collectTotal; }
    public long getCollectCompleted() { return m_collectCompleted; }
    public long getCreateTotal() { return m_createTotal; }
    public long getCreateCompleted() { return m_createCompleted; }
}
