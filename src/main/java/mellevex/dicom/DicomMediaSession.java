/*
 * Represents one media-creation session as a directory named MEDIA_SESSION_PREFIX plus the id
 * under TMP, and reads its state from files in that directory: sessionparams for settings,
 * cdimage.done for the outcome, session.log for creation progress and collect.log for local
 * collection. When a collectInfo file lists hubs, log, progress and cleanup requests go to every
 * hub, each on its own thread. Each thread calls one of the static rmi* methods on its hub through
 * RMISubstitute.invokeThere, and the caller joins all threads before it combines their results.
 * The static part reads burn limits from cdburn.conf, checks them against the session directories
 * under TMP, and lists the existing sessions.
 */
package mellevex.dicom;

import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.FilterCdImageNames;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.OperLogEntry;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.StringReader;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Instances do no work in the constructor; the file-based queries read the session directory only
 * when they are called.
 */
public class DicomMediaSession
{

    /**
     * Base for the per-hub worker threads. It holds the context, session id and target device, and
     * a subclass's run stores one remote result in a field that callers read only after join().
     */
    static abstract class RemoteExecution extends Thread
    {
	RMISubstitute.RMIContext m_context;
	String m_mediaSessionID;
	String m_device;

	RemoteExecution(RMISubstitute.RMIContext ctx, String mediaSessionID, String device)
	{
	    m_context = ctx;
	    m_mediaSessionID = mediaSessionID;
	    m_device = device;
	}
    };

    static class RemoteSessionRemover extends RemoteExecution
    {
	/**
	 * The remote call only logs its exceptions, so a failed call leaves this value FALSE.
	 */
	Boolean m_result = Boolean.FALSE;	// default value used during
						// parallel execution

	RemoteSessionRemover(RMISubstitute.RMIContext ctx, String mediaSessionID, String dev)
	{
	    super(ctx, mediaSessionID, dev);
	}
	public void run() 
	{
	    try
	    {
		// The remote method is found by its name string, so renaming rmiDeleteSession breaks this
		// call; the cast matches that method's Boolean return type.
		m_result = (Boolean)RMISubstitute.invokeThere(m_context,
							  m_device, 
							  DicomMediaSession.class, 
							  "rmiDeleteSession",
							  new Object[]{m_mediaSessionID});
	    }
	    catch (Exception ex)
	    {
		Helper.ERRORLOG("RemoteSessionRemover", Helper.throwable2String(ex));
	    }
	}
	Boolean getResult()
	{
	    return m_result;
	}
    };

    static class RemoteLogCollector extends RemoteExecution
    {
	/**
	 * Stays null when the remote call fails; getLog then prints a placeholder line for this hub.
	 */
	String m_log = null;

	RemoteLogCollector(RMISubstitute.RMIContext ctx, String mediaSessionID, String dev)
	{
	    super(ctx, mediaSessionID, dev);
	}
	public void run() 
	{
	    try
	    {
		m_log = (String)RMISubstitute.invokeThere(m_context, 
							  m_device, 
							  DicomMediaSession.class, 
							  "rmiGetLog",
							  new Object[]{m_mediaSessionID});
	    }
	    catch (Exception ex)
	    {
		Helper.ERRORLOG("RemoteLogCollector", Helper.throwable2String(ex));
	    }
	}
	String getLog()
	{
	    return m_log;
	}
    };

    static class RemoteProgressCalculator extends RemoteExecution
    {
	/**
	 * Stays null when the remote call fails; getProgress then leaves this hub out of the totals.
	 */
	CollectorProgress m_progress = null;

	RemoteProgressCalculator(RMISubstitute.RMIContext ctx, String mediaSessionID, String dev)
	{
	    super(ctx, mediaSessionID, dev);
	}
	public void run() 
	{
	    try
	    {
		m_progress = (CollectorProgress)RMISubstitute.invokeThere(m_context, 
									  m_device, 
									  DicomMediaSession.class, 
									  "rmiGetProgress",
									  new Object[]{m_mediaSessionID});
	    }
	    catch (Exception ex)
	    {
		Helper.ERRORLOG("RemoteProgressCalculator", Helper.throwable2String(ex));
	    }
	}
	CollectorProgress getResult()
	{
	    return m_progress;
	}
    };

    /**
     * Entry point that other hosts call by name through RemoteLogCollector. It builds a fresh
     * session for the id, so it reads the session directory under this host's TMP.
     */
    public static String rmiGetLog(RMISubstitute.RMIContext ctx, String mediaSessionID)
	throws java.io.IOException
    {
	DicomMediaSession session = new DicomMediaSession(ctx, mediaSessionID);
	return session.getLog();
    }

    /**
     * Counts of studies and objects plus a completion flag. It is Serializable because
     * rmiGetProgress returns it to hosts that call it through invokeThere.
     */
    static class CollectorProgress implements java.io.Serializable
    {
        private static final long serialVersionUID = 1L;
	long m_numStudies;
	long m_numObjects;
	boolean m_isComplete;

	CollectorProgress(long numberOfStudies, long numberOfObjects, boolean isComplete)
	{
	    m_numStudies = numberOfStudies;
	    m_numObjects = numberOfObjects;
	    m_isComplete = isComplete;
	}
	long getNumberOfStudies() { return m_numStudies; }
	long getNumberOfObjects() { return m_numObjects; }
	boolean isComplete() { return m_isComplete; }
    };

    /**
     * With a collectInfo file, starts one RemoteLogCollector per hub, joins each one and prefixes
     * every remote line with the hub name, for example "h1: line". Without collectInfo, it returns
     * the text of the local collect.log. Hubs come out in HashMap order, not in the order
     * collectInfo lists them.
     */
    String getLog()
	throws java.io.IOException
    {
	Map<String, RemoteLogCollector> map = new HashMap<String, RemoteLogCollector>();
	Syslog.debugLog("DicomMediaSession[ " + m_id + " ].getLog()");
	if (new File(m_sessionDir, "collectInfo").exists())
	{
	    IMProperties collectInfo = new IMProperties();
	    try
	    {
		String hubs;

		// A missing file or hubs property throws here, and the catch swallows it. Threads started
		// before the failure are still joined below, and if none started the result is an empty
		// string.
		collectInfo.recRead(new File(m_sessionDir, "collectInfo").getAbsolutePath());
		hubs = collectInfo.getProperty("hubs");
		StringTokenizer st = new StringTokenizer(hubs, ";");
		while (st.hasMoreTokens())
		{
		    String hub;
		    hub = st.nextToken();
		    Syslog.debugLog("Get log from " + hub);

		    RemoteLogCollector logCollector = new RemoteLogCollector(m_context, m_id, hub);
		    // A repeated hub name replaces the earlier entry, so only the last thread for that
		    // name is joined and reported.
		    map.put(hub, logCollector);
		    logCollector.start();
		}
	    }
	    catch(Throwable e)
	    {
	    }

	    StringBuilder logs = new StringBuilder(2048);
	    for (String hub : map.keySet())
	    {
		RemoteLogCollector logCollector = map.get(hub);
		try
		{
		    // The header goes in before the join, so an interrupted wait leaves a header with no
		    // end marker.
		    logs.append(" ===== Logs at ").append(hub).append(" =====\n");
		    logCollector.join();
		    String log = logCollector.getLog();

		    if (log == null)
			logs.append("     no logs could be get from device\n");
		    else
		    {
			BufferedReader r = new BufferedReader(new StringReader(log));
		    
			String strLine = null;
			while ((strLine = r.readLine()) != null)   
			    logs.append(hub).append(": ").append(strLine).append("\n");
		    }
		    logs.append(" ===== End logs at ").append(hub).append(" =====\n\n");
		}
		catch(InterruptedException e)
		{
		    Helper.DEBUG("getRemoteLog", Helper.throwable2String(e));
		}

	    }
	    return logs.toString();
	}
	// Session without hubs: the collection log is local.
	return Helper.readTextFile(new File(m_sessionDir, 
					    "collect.log").getAbsolutePath());
    }

    /**
     * Sums progress over all hubs listed in collectInfo. A hub with a collectFrom_<hub>.done file
     * is counted from the stored properties with no remote call, and any other hub is asked in
     * parallel through rmiGetProgress. Without collectInfo, it counts marker lines in the local
     * collect.log and always reports the result as incomplete.
     */
    CollectorProgress getProgress()
	throws java.io.IOException
    {
	Map<String, RemoteProgressCalculator> map = new HashMap<String, RemoteProgressCalculator>();
	Syslog.debugLog("DicomMediaStudyCollector[ " + m_id + " ].getProgress()");
	if (new File(m_sessionDir, "collectInfo").exists())
	{
	    IMProperties collectInfo = new IMProperties();
	    Vector<CollectorProgress> collectorProgresses = new Vector<CollectorProgress>();
	    try
	    {
		String hubs;

		collectInfo.recRead(new File(m_sessionDir, "collectInfo").getAbsolutePath());
		hubs = collectInfo.getProperty("hubs");
		StringTokenizer st = new StringTokenizer(hubs, ";");
		while (st.hasMoreTokens())
		{
		    String hub;
		    hub = st.nextToken();
		    Syslog.debugLog("Get ProgressInfo for " + hub);

		    // Finished hub: the totals come from hub_numstudies_<hub> and from study_<id> for each
		    // id in hub_studlist_<hub>. For example, a list "s1;s2" with study_s1=4 and study_s2=6
		    // gives 10 objects.
		    if (new File(m_sessionDir, "collectFrom_" + hub + ".done").exists())
		    {
			String studyList;
			long noOfStudies;
			long noOfObjects;
			StringTokenizer studies;

			// if done collect study
			// collected data is stored in the collectInfo property file
			// get the information from there

			studyList = collectInfo.getProperty("hub_studlist_" + hub);
			noOfStudies = 0;
			noOfObjects = 0;

			// An unparsable or missing study count leaves 0.
			try
			{
			    noOfStudies = Long.parseLong(collectInfo.getProperty("hub_numstudies_" + hub));
			}
			catch(Throwable e)
			{
			}

			// A bad study_<id> value stops the sum but keeps the partial total; for example s1=4
			// and an unparsable s2 give 4. A missing study list leaves 0.
			try
			{
			    studies = new StringTokenizer(studyList, ";");
			    while (studies.hasMoreTokens())
			    {
				String studyID;
				studyID = studies.nextToken();

				noOfObjects = noOfObjects + 
				    Long.parseLong(collectInfo.getProperty("study_" + studyID));
			    }
			}
			catch(Throwable e)
			{
			}

			Helper.DEBUG("getRemoteProgress", 
				     "collecting from device " + hub + " completed: studies(" + 
				     noOfStudies + "); objects(" +
				     noOfObjects + "); isComplete: " + true);

			collectorProgresses.add(new CollectorProgress(noOfStudies,
								      noOfObjects,
								      true));
			// Skips the remote query, since this hub's totals are already final.
			continue;
		    }


		    RemoteProgressCalculator progressCalculator = new RemoteProgressCalculator(m_context, m_id, hub);
		    map.put(hub, progressCalculator);
		    progressCalculator.start();
		}
	    }
	    catch(Throwable e)
	    {
	    }

	    for (String hub : map.keySet())
	    {
		RemoteProgressCalculator progressCalculator = map.get(hub);
		try
		{
		    progressCalculator.join();
		    CollectorProgress progress = progressCalculator.getResult();

		    // A hub that returned null adds nothing to the totals and does not clear the
		    // completion flag.
		    if (progress == null)
			Helper.DEBUG("getRemoteProgress", "device " + hub + " returned null");
		    else
		    {
			collectorProgresses.add(progress);

			Helper.DEBUG("getRemoteProgress", 
				     "device " + hub + " returned : studies(" + 
				     progress.getNumberOfStudies() + "); objects(" +
				     progress.getNumberOfObjects() + "); isComplete: " + progress.isComplete());

		    }
		}
		catch(InterruptedException e)
		{
		    Helper.DEBUG("getRemoteProgress", Helper.throwable2String(e));
		}

	    }

	    // The combined result is complete only if every gathered entry is. For example,
	    // (2,10,true) and (1,3,false) give (3,13,false), and if no entry was gathered the result
	    // is (0,0,true).
	    boolean isComplete = true;
	    long noOfObjects = 0;
	    long noOfStudies = 0;

	    for (CollectorProgress progr : collectorProgresses)
	    {
		Helper.DEBUG("getRemoteProgress", "Add: studies(" + 
			     progr.getNumberOfStudies() + "); objects(" +
			     progr.getNumberOfObjects() + "); isComplete: " + progr.isComplete());
		if ( ! progr.isComplete())		// one is not finished
		    isComplete = false;
		noOfStudies += progr.getNumberOfStudies();
		noOfObjects += progr.getNumberOfObjects();
	    }
	    Helper.DEBUG("getRemoteProgress", "Cummulated progress: studies(" + 
			 noOfStudies + "); objects(" +
			 noOfObjects + "); isComplete: " + isComplete);
	    return new CollectorProgress(noOfStudies, noOfObjects,
					 isComplete);
	}


	// Local path: collect.log must exist, or FileReader throws an IOException to the caller.
	BufferedReader logReader =
	    new BufferedReader(new FileReader(
                                           new File(m_sessionDir, "collect.log")));
	String strLine;
	long noObjects = 0;
	long noStudies = 0;
	Helper.DEBUG("getProgress", "Calculate local progress");
	while ((strLine = logReader.readLine()) != null)   
	{
	    if (strLine.startsWith("Start preparing study:"))
		noStudies++;		// new study
	    else  if (strLine.startsWith("Preparing File:"))
		noObjects++;		// new object
	}
	logReader.close();

	Helper.DEBUG("getProgress", "Local progress: studies(" + 
		     noStudies + "); Objects(" +
		     noObjects + "); isComplete(false)");

	return new CollectorProgress(noStudies,
				     noObjects,
				     false);
    }

    /**
     * Reads collectInfo, starts one RemoteSessionRemover per hub and joins them all. Only then
     * does it remove the local directory, and only when deleteFiles is set. Each remote
     * rmiDeleteSession calls cleanup(true) on its host, which again covers any hubs listed there.
     * The remote results are not read here.
     */
    void cleanup(boolean deleteFiles)
	throws java.io.IOException
    {
	Map<String, RemoteSessionRemover> map = new HashMap<String, RemoteSessionRemover>();
	Syslog.debugLog("DicomMediaStudyCollector[ " + m_id + " ].cleanup( " + deleteFiles + " )");
	try
	{
	    IMProperties collectInfo = new IMProperties();
	    String hubs;

	    // Without collectInfo, this throws and the catch swallows it, so no remote removal
	    // happens.
	    collectInfo.recRead(new File(m_sessionDir, "collectInfo").getAbsolutePath());
	    hubs = collectInfo.getProperty("hubs");
	    StringTokenizer st = new StringTokenizer(hubs, ";");
	    while (st.hasMoreTokens())
	    {
		String hub;
		hub = st.nextToken();
		Syslog.debugLog("Start RemoteSessionRemover for " + hub);
		RemoteSessionRemover remover = new RemoteSessionRemover(m_context, m_id, hub);
		map.put(hub, remover);
		remover.start();
	    }
	}
	catch(Throwable e)
	{
	}

	for (String hub : map.keySet())
	{
	    RemoteSessionRemover remover = map.get(hub);
	    try
	    {
		// wait
		remover.join();
	    }
	    catch(InterruptedException e)
	    {
		Helper.DEBUG("collectRemoteStudies", Helper.throwable2String(e));
	    }
	}
	if (deleteFiles)
	{
	    Syslog.debugLog("delete " + m_sessionDir.getAbsolutePath() + " recursively");
	    Helper.removeDirectoryRecursively(m_sessionDir.getAbsolutePath());
	}
    }

    /**
     * Entry point for RemoteProgressCalculator on other hosts. It reports this host's progress for
     * the id and may in turn query hubs listed in this host's collectInfo.
     */
    public static CollectorProgress rmiGetProgress(RMISubstitute.RMIContext ctx, 
                                            String mediaSessionID)
        throws java.io.IOException
    {
	DicomMediaSession session = new DicomMediaSession(ctx, mediaSessionID);
	return session.getProgress();
    }
    
    /**
     * Deletes this host's copy of the session, including its directory. It returns TRUE whenever
     * cleanup finishes without an exception.
     */
    public static Boolean rmiDeleteSession(RMISubstitute.RMIContext ctx, String mediaSessionID)
        throws java.io.IOException
    {
	DicomMediaSession session = new DicomMediaSession(ctx, mediaSessionID);
	session.cleanup(true);
	return Boolean.TRUE;
    }

    /**
     * An id with '/', the platform separator or NUL is rejected, so the id stays a single name
     * under TMP. A null id is accepted and, through string concatenation, becomes the directory
     * name "mediasession_null". The properties are loaded lazily by checkAndReadSessionProperties.
     */
    protected DicomMediaSession(RMISubstitute.RMIContext ctx, String mediaSessionID)
    {
	if (mediaSessionID != null
	    && (mediaSessionID.indexOf('/') >= 0
		|| mediaSessionID.indexOf(File.separatorChar) >= 0
		|| mediaSessionID.indexOf('\0') >= 0))
	    throw new IllegalArgumentException("invalid media session id: " + mediaSessionID);
	m_context = ctx;
	m_id = mediaSessionID;
	m_sessionDir = new File(IMEnvBase.getEnv("TMP") + "/" + 
				DicomMediaSession.MEDIA_SESSION_PREFIX + m_id);
	m_doneFile = new File(m_sessionDir,
			      "cdimage.done");
	m_sessionProperties = null;
    }

    public DicomMediaSession(String mediaSessionID)
    {
	this(null, mediaSessionID);
    }

    /**
     * Reads sessionparams once. Later calls reuse the cached object even if the file has changed
     * since.
     */
    void checkAndReadSessionProperties()
    {
	if (m_sessionProperties != null)
	    return;
	m_sessionProperties = new IMProperties();
	m_sessionProperties.recRead(m_sessionDir.getAbsolutePath() + "/sessionparams");
    }

    public String getId() 
    {
	return m_id;
    }
    public boolean doesSessionExist() 
    {
	return m_sessionDir.exists();
    }

    public boolean isCompleted()
    {
	return m_doneFile.exists();
    }

    public boolean isRemote()
    {
	checkAndReadSessionProperties();
	// Only the exact lowercase text "true" counts as remote.
	return "true".equals(m_sessionProperties.getProperty("Remote"));
    }

    public String getInitiatingServer()
    {
	// Returns the Server property only for remote sessions, and null otherwise.
	return (isRemote()) ? m_sessionProperties.getProperty("Server") : null;
    }

    public static class Result
    {
	boolean m_isOK;
	String m_error;

	Result(boolean ok, String err)
	{
	    m_isOK = ok;
	    m_error = err;
	}
	public boolean isOK() { return m_isOK; }
	public String getErrorMessage() { return m_error; }
    }

    /**
     * Reads cdimage.done. A trimmed "DONE" means success, and text starting with "ERROR: " gives
     * the rest after those 7 characters as the message. Any other text, or a null read, gives not
     * OK with a null message. The prefix check runs on the untrimmed text, so leading whitespace
     * before ERROR leaves the message null.
     */
    public Result getResult() 
    { 
	String strReturn = Helper.readTextFile(m_doneFile.getAbsolutePath());
	boolean isOK;
	String error;

	isOK = false;
	error = null;
	if (strReturn != null)
	{
	    if ("DONE".equals(strReturn.trim()))
    		isOK = true;
	    else if (strReturn.startsWith("ERROR: "))
		error = strReturn.substring(7).trim();
	}

	return new Result(isOK, error);
    }

    /**
     * Finds the current phase from marker lines in session.log: ZIP creation, ISO creation,
     * DICOMDIR creation, and otherwise collection. Each phase returns a ProgressInfo built from
     * different totals.
     */
    public ProgressInfo calcProgress()
	  throws java.io.IOException
    {
	long countStudies = -1;
	long countObjects = -1;
	long decompressedStudies = 0;
	long decompressedFiles = 0;
	boolean isDICOMDir = false;
	boolean hasViewer = false;

	checkAndReadSessionProperties();

	try
	{
	    hasViewer = "true".equals(m_sessionProperties.getProperty("AddViewer"));
	    // AddViewer is read first. If StudyCount fails to parse, ObjectCount is never read and
	    // both counts stay -1.
	    countStudies = Integer.parseInt(m_sessionProperties.getProperty("StudyCount"));
	    countObjects = Integer.parseInt(m_sessionProperties.getProperty("ObjectCount"));
	}
	catch(Throwable e)
	{
	    // non parsable
	    // ignore
	}

	BufferedReader logReader =
	    new BufferedReader(new FileReader(new File(m_sessionDir, "session.log")));

	String strLine;
	boolean isISO = false;
	boolean isZIP = false;

	// This loop stops at the first ISO or ZIP marker, so the loops below read only the lines after
	// it. Decompress and DICOMDIR markers before that point are counted here.
	while ((strLine = logReader.readLine()) != null)
	{
	    if (strLine.equals("Creating ISO file"))
	    {
		isISO = true;
		break;
	    }
	    else if (strLine.equals("Creating ZIP file"))
	    {
		isZIP = true;
		break;
	    }
	    else if (strLine.startsWith("Decompressing study "))
	    {
		decompressedStudies++;
	    }
	    else if (strLine.startsWith("Decompressing file: "))
	    {
		decompressedFiles++;
	    }
	    else if (strLine.startsWith("Creating DICOMDIR"))
	    {
		isDICOMDir = true;
	    }
	}

	if (isZIP)
	{
	    // Example: 3 studies, 10 objects and a viewer give 3+10+6 = 19; without a viewer the total
	    // is 15. An unconfigured count of -1 lowers the total by one.
	    long totalValue = countStudies + countObjects + (hasViewer ? 6:2);
	    long completedValue = 0;

	    while ((strLine = logReader.readLine()) != null)
	    {
		// Each "  adding: " line after the ZIP marker counts as one completed unit.
		if (strLine.startsWith("  adding: "))
		    completedValue++;
	    }
	    logReader.close();
	    return new ProgressInfo(this,
				    100, 100, totalValue, completedValue);
	}

	// The reader continues after the ISO marker. Each estimate line resets linesSinceEstimate, so
	// it ends as the number of lines since the last estimate, or all remaining lines if none was
	// found.
	if (isISO)
	{
	    long isoPercent = 0;
	    long linesSinceEstimate = 0;

	    while ((strLine = logReader.readLine()) != null)   
	    {
		if (strLine.contains("done, estimate finish"))
		{
		    // 4859223 of 23536 extents written ( 23  %) 9  min 20  s done, estimate finish Wed Feb 20 23:36:15 2008
		    //19712961 of 23536 extents written ( 98  %) 0  min 25  s done, estimate finish Wed Feb 20 23:47:06 2008
		    // 4755891 of 4801509 bytes written ( 99  %) 0  min 11  s
		    // 4775297 of 4801509 bytes written ( 99  %) 0  min  8  s

		    NumberFormat nf = NumberFormat.getNumberInstance();
		    try
		    {
			// The percentage is the number just before the first '%', for example 23 from the
			// sample lines; the last matching line wins.
			String percent = strLine.substring(0, strLine.indexOf('%')).trim();
			// The parsed value uses the default-locale NumberFormat. A line with no '%' makes
			// indexOf return -1, and substring then throws, which the ParseException catch does
			// not handle.
			isoPercent = nf.parse(percent.substring(percent.lastIndexOf(' ') + 1)).longValue();
			linesSinceEstimate = 0;
		    }
		    catch(java.text.ParseException e)
		    {
		    }
		}

		// calculate progress also if the percentage is
		// not found, use the number of lines as indicator for
		// process
		linesSinceEstimate++;
	    }
	    logReader.close();

	    // Example: a last estimate of 23 percent gives (100,100,100,23). With no percentage found,
	    // the count of trailing lines is passed against 200.
	    if (isoPercent > 0)
		return new ProgressInfo(this, 100, 
					100,100, 
					isoPercent);
	    else
		return new ProgressInfo(this, 100, 
					100, 200, 
					linesSinceEstimate);
	}

	logReader.close();

	// Reached only when neither an ISO nor a ZIP marker was seen.
	if (isDICOMDir)
	{
	    // do not know how much is processed here, set 
	    // to 1% of ISO creation
	    return new ProgressInfo(this, 100, 100, 100000, 1);
	}
	// A null context makes this a local call to getProgress, which may still query hubs listed in
	// collectInfo.
	CollectorProgress info = rmiGetProgress(null, m_id);

	long noOfStudies = info.getNumberOfStudies();
	long noOfObjects = info.getNumberOfObjects();

	Helper.DEBUG("NumberOfStudies: " + countStudies +
		     "; Study Count: " + noOfStudies +
		     "; NumberOfObjects: " + countObjects +
		     "; Object Count: " + noOfObjects);

	// Uncompressed media is counted twice, once when collected and once when decompressed, so
	// targets double and the decompress counts are added. Example: 3 studies and 10 objects give
	// targets of 6 and 20; a count that is not configured stays -1.
	if ("Uncompressed".equals(m_sessionProperties.getProperty("Compression")))
	{
	    if (countStudies != -1)
		countStudies *= 2;
	    if (countObjects != -1)
		countObjects *= 2;
	    noOfStudies += decompressedStudies;
	    noOfObjects += decompressedFiles;
	}
	
	// The first else pairs with the inner if. Objects are used when configured, then studies, and
	// otherwise a fixed (100,50). Each configured target gets one added; for example, 20 objects
	// after doubling give 21.
	if (countObjects == -1)
	    if (countStudies == -1)
	    {
		return new ProgressInfo(this, 100, 50);
	    }
	    else
		return new ProgressInfo(this, 
				    countStudies + 1, noOfStudies);
	else
	    return new ProgressInfo(this,
			    countObjects + 1, noOfObjects);
    }

    /**
     * Returns the first line of session.log from character 15 on, past "Burning CD for ", or null
     * if the file is missing or has no newline. Bytes are decoded with the platform default charset.
     */
    String getLogInfo()
	 throws java.io.IOException
    {
	// Text is decoded with the platform default charset, one 1024-byte chunk at a time.
	File logFile = new File(m_sessionDir, "session.log");
	String strReturn = null;
	String strLog = null;
	
	if ( ! logFile.exists())
	    return null;

	StringBuffer sb;
	byte[] buf;
	int nLen;
	int nTotal;

	FileInputStream fis = new FileInputStream(logFile);
	if (fis != null) 
	{
	    buf = new byte[1024];
	    nLen = 0;
	    nTotal = 0;
	    sb = new StringBuffer();
	    
	    // only the first line of the log is needed
	    while ((nLen = fis.read(buf)) != -1) 
	    {
		String aux = new String(buf, 0, nLen);
		sb.append(aux);
		// Reading stops after the first chunk that holds a newline, which may already contain
		// later lines; the substring below keeps only the first line.
		if (aux.indexOf('\n') > -1)
		    break;
	    }
	    strLog = sb.toString();
	    fis.close();
	    
	    if (strLog != null && (nTotal = strLog.indexOf("\n")) != -1) 
	    {
		strReturn = strLog.substring(15, nTotal);
	    }
	}
	return strReturn;
    }

    /**
     * Calls cleanup(false) first, so the hubs drop their copies while the local directory stays
     * for the cleanup script. The log summary is read before the script runs with the session id.
     */
    public void delete(String user)
	throws java.io.IOException
    {
	Syslog.debugLog("DicomMediaSession[ " + m_id + " ].delete( " + user + " )");

	cleanup(false);

	// clean the files
	String logInfo = getLogInfo();

	String[] cmdArray = new String[]{
	    IMEnvBase.getEnv("HOME") + "/component/cd/cleanup.sh",
	    m_id};
	// HOME is the only variable passed to the script's environment.
	String[] envArray = new String[]{"HOME=" + IMEnvBase.getEnv("HOME")};

	Helper.runCommand(cmdArray, envArray);

	// The operator log entry "endcdsession", holding the user and the first-line summary, is
	// written only when a summary was found. It goes at level 6 to the facility named by
	// LOG_OPER_FACILITY.
	if (logInfo != null)
	{
	    Syslog objSyslog = new Syslog("cd", 0, 
					  IMEnvBase.getEnv("LOG_OPER_FACILITY"));
	    OperLogEntry oe = new OperLogEntry(OperLogEntry.LEVEL.OTHER,
					       "endcdsession");
	    
	    oe.setField(OperLogEntry.FIELD.USER, user);
	    oe.setField(OperLogEntry.FIELD.MESSAGE, logInfo);
	    oe.log(objSyslog, 6);
	}
    }

    /**
     * Example: id 42 with Extension "iso" gives "cd42.iso". A missing Extension gives null.
     */
    public String getFileName()
    {
	String ext;

	checkAndReadSessionProperties();
	ext = m_sessionProperties.getProperty("Extension");
	if (ext == null)
	    return null;
	return "cd" + m_id + "." + ext;
    }

    public String getUser()
    {
	checkAndReadSessionProperties();
	return m_sessionProperties.getProperty("User");
    }

    public String getDateTime()
    {
	String date;
	String time;

	checkAndReadSessionProperties();
	date = m_sessionProperties.getProperty("Date");
	time = m_sessionProperties.getProperty("Time");
	// Date and Time are passed to IMTypeDA_TM, which combines them into one display string.
	return (new IMTypeDA_TM()).displayTextFromTypes(date, time);
    }

    /**
     * Splits Studies on '|', where StringTokenizer drops empty tokens: "a||b" gives [a, b]. A
     * missing property gives an empty vector, not null.
     */
    public Vector<String> getStudyList()
    {
	Vector<String> vct = new Vector<String>();
	String studies;
	checkAndReadSessionProperties();
	studies = m_sessionProperties.getProperty("Studies");
	if (studies != null)
	{
	    StringTokenizer st = new StringTokenizer(studies, "|");
	    while (st.hasMoreTokens())
	    {
		vct.add(st.nextToken());
	    }
	}
	return vct;
    }

    public File getBurnLogFile()
    {
	return new File(m_sessionDir, "burn.log");
    }

    public File getISOFile()
    {
	// The child path starts with '/', but File(parent, child) still resolves it inside the session
	// directory.
	return new File(m_sessionDir, "/content/cdimage.iso");
    }

    public File getZIPFile()
    {
	return new File(m_sessionDir, "/content/media.zip");
    }

    /////////////
    // Static
    public static final String MEDIA_SESSION_PREFIX="mediasession_";
    /**
     * Limits on sessions still in progress and on session directories in total. MAX_SPACE is in
     * megabytes, and -1 turns the space check off.
     */
    static int MAX_IN_PROCESS=100;
    static int MAX_BURN=100;
    static int MAX_SPACE=-1;
    
    /**
     * Two config file locations are passed to DualPropsConfigReader, which decides how they are
     * combined.
     */
    static DualPropsConfigReader BURN_CONFIG =
        new DualPropsConfigReader(IMEnvBase.getEnv("CONF") + "/cdburn.conf", 
			      IMEnvBase.getEnv("CASES_HOME") + "/cfg/cdburn.conf");
    
    static void checkAndReadConfigs()
    {
	String strMaxInProcess;
	String strMaxBurn;
	String strMaxSpace;

        // Only a return of 1 from checkAndLoad makes the limits re-parse; any other value keeps
        // the current ones.
        if (1 != BURN_CONFIG.checkAndLoad())
	    return;

	// The defaults are restored before parsing, so a value that fails to parse falls back to its
	// default rather than to an older setting.
	MAX_IN_PROCESS= 100;
	MAX_BURN=100;
	MAX_SPACE=-1;

	strMaxInProcess = BURN_CONFIG.getProperty("maxinprocess", "100");
	strMaxBurn = BURN_CONFIG.getProperty("maxburn", "100");
	strMaxSpace = BURN_CONFIG.getProperty("maxspace", "");

	try
	{
	    MAX_IN_PROCESS = Integer.parseInt(strMaxInProcess);
	}
	catch(NumberFormatException ex)
	{
	    Helper.ERRORLOG("Can't parse maxinprocess value:" + 
			    strMaxInProcess + 
			    " defaulting to 100");
	}

	try
	{
	    MAX_BURN = Integer.parseInt(strMaxBurn);
	}
	catch(NumberFormatException ex)
	{
	    Helper.ERRORLOG("Can't parse maxburn value:" + 
			    strMaxBurn);
	}

	try
	{
	    // The default "" never parses, so an absent maxspace leaves -1, meaning no space limit.
	    MAX_SPACE = Integer.parseInt(strMaxSpace);
	}
	catch(NumberFormatException ex)
	{
	    // no space limit
	}
    }
    
    /**
     * Check if 
     *     a new session can be started
     *     If there is enough space to create a new cd
     *     @return the causal mcs result
     */
    public static MCSResult checkLimits()
    {
      	FilterCdImageNames  filter;
        File[] files;
        int numberActive=0;
        int nSizeInMb=0;
        
        checkAndReadConfigs();
        
    	filter = new FilterCdImageNames();
        files = ( new File(IMEnvBase.getEnv("TMP")) ).listFiles(filter);
        
        // check burn count
        if ( files.length >= MAX_BURN )
        {
            // This count covers every matching directory, finished or not.
            return new MCSResult(MCSLimit.COUNT, files.length);
        }
        
        if (files.length == 0)
        {
            return new MCSResult(MCSLimit.NONE, 0);
        }
        
        // check if there is enough space
        for ( int i=0; i<files.length; i++)
        {
            // Only directories that already have session.log count toward the active number and
            // toward disk use.
            File f = new File(files[i], "session.log");
            if ( f.exists())
            {
                File inProgress = new File(files[i], "/cdimage.done");
                if ( ! inProgress.exists())
                {
                    // A session counts as active while it has no cdimage.done.
                    numberActive++;
                }
                if ( MAX_SPACE != -1)
                {
                    File isoFile = new File(files[i].getAbsolutePath() + "/content/cdimage.iso");
                    if (isoFile.exists())
                        nSizeInMb += (isoFile.length() + 500000) / 1000000;
                    else
		    {
                        File zipFile = new File(files[i].getAbsolutePath() + "/content/media.zip");
			if (zipFile.exists())
			    nSizeInMb += (zipFile.length() + 500000) / 1000000;
		    }
                }
            }
        }
        
        
        if( numberActive >= MAX_IN_PROCESS)
        {
            return new MCSResult(MCSLimit.RUNNING, numberActive);
        }
        
        if (MAX_SPACE != -1 && nSizeInMb >= MAX_SPACE)
        {
            return new MCSResult(MCSLimit.SPACE, nSizeInMb);
        }
        
        return new MCSResult(MCSLimit.NONE, 0);
    }
    
    /**
     * Returns null, not an empty vector, when no session directory is found.
     */
    public static Vector<DicomMediaSession> getSessions()
    {
        FilterCdImageNames  filter;
        File[]              files;
        
    	filter = new FilterCdImageNames();
        files = (new File( IMEnvBase.getEnv("TMP"))).listFiles(filter);
        if ( files == null || files.length == 0)
        {
            return null;
        }
        Vector<DicomMediaSession> vct = new Vector<DicomMediaSession>(files.length);
        for(File f : files)
    	{
    	    String cdImageName = f.getName();
	    String strCdImageID;

	    // The id is what follows the prefix, so this assumes each name from the filter starts with
	    // MEDIA_SESSION_PREFIX.
	    strCdImageID = cdImageName.substring(MEDIA_SESSION_PREFIX.length(), cdImageName.length());
	    vct.add(new DicomMediaSession(strCdImageID));
    	}
	return vct;
    }

    /**
     * Null for sessions built with the public constructor and for calls through calcProgress.
     */
    RMISubstitute.RMIContext m_context;
    String m_id;
    File m_sessionDir;
    File m_doneFile;
    /**
     * Null until the first checkAndReadSessionProperties call.
     */
    IMProperties m_sessionProperties;
}
