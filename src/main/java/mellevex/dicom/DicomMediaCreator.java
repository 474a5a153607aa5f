/*
 * Builds DICOM media images for a list of studies, working through files in a per-session
 * directory under TMP. A local session calls start, which writes info.txt and sessionparams and
 * launches MediaCreatorThread; that thread's run collects the studies, runs createcd.sh and
 * records the outcome in cdimage.done. Collection either converts each study's repository files
 * into studies/<uid> with the convert utility, or, on a db-only device, groups studies by owner
 * hub and runs one RemoteStudyCollector thread per hub. Each collector calls rmiCollectStudies on
 * its hub, polls rmiGetCollectStatus until the hub's collect.done is final, then downloads and
 * unpacks the hub's package. Progress is shared only through files such as collect.log,
 * session.log, collect.done, collectFrom_<hub>.done and cdimage.done.
 */
package mellevex.dicom;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.CDBurnToolbox;
import mellevex.jsputil.DicomSrvToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;
import mellevex.util.StreamRedirecter;
import mellevex.util.Syslog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The session fields used throughout (m_sessionDir, m_sessionProperties, m_context, m_id) are
 * inherited from DicomMediaSession and set by its constructors.
 */
public class DicomMediaCreator extends DicomMediaSession
{
	// -------------------------------------------------------------------------------------------------------------
	// status enums
	// -------------------------------------------------------------------------------------------------------------
	
	static enum Status {
    	/**
    	 * Reported while collect.done does not yet exist in the session directory.
    	 */
    	IN_PROGRESS,
    	/**
    	 * Reported only when collect.done holds exactly DONE after trimming.
    	 */
    	COMPLETED,
    	/**
    	 * Reported for any other collect.done content, or for an id that does not resolve directly
    	 * under TMP.
    	 */
    	ERROR
    }

	// -------------------------------------------------------------------------------------------------------------
	// rmi methods
	// -------------------------------------------------------------------------------------------------------------
	
	public static Boolean rmiCollectStudies (RMISubstitute.RMIContext context, String id, Vector<String> studies, IMProperties options) throws IMException, IOException
    {
		// Rejects ids that would place the session directory anywhere but directly inside TMP; for
		// example an id containing a slash, such as a/b, gives a path two levels down, so the
		// check fails and the call throws before anything is created.
		File tmpDir = new File(IMEnvBase.getEnv ("TMP"));
		if (! isDirectChild(tmpDir, new File(tmpDir, MEDIA_SESSION_PREFIX + id)))
			throw new IOException("Invalid media session id: " + id);
		
		// The constructor writes sessionparams into the session directory; collectStudies then
		// writes collect.log and collect.done, which later rmiGetCollectStatus calls read. The
		// result is boxed for the remote caller.
		DicomMediaCreator creator = new DicomMediaCreator(context, id, studies, options);
        return Boolean.valueOf(creator.collectStudies());
    }
    
    /**
     * Polled by RemoteStudyCollector on the requesting device; the state comes only from the
     * collect.done file written at the end of collectLocalStudies or collectRemoteStudies.
     */
    public static Status rmiGetCollectStatus (RMISubstitute.RMIContext context, String id)
    {
    	File baseDir = new File(IMEnvBase.getEnv ("TMP") + "/" + MEDIA_SESSION_PREFIX + id); 
    	// Same containment check as rmiCollectStudies, but an invalid id maps to ERROR instead of
    	// an exception, so the polling loop ends instead of failing on a remote exception.
    	if (! isDirectChild(new File(IMEnvBase.getEnv ("TMP")), baseDir))
    		return Status.ERROR;
    	File doneFile = new File (baseDir, "collect.done");
    	
    	if (! doneFile.exists())
    		return Status.IN_PROGRESS;
    	
    	// trim drops the trailing newline written after DONE, so "DONE\n" matches; "ERROR: \n" and
    	// "ERROR\n" fall through to ERROR.
    	String content = Helper.readTextFile(doneFile.getAbsolutePath()).trim();
    	
    	if ("DONE".equals(content))
    		return Status.COMPLETED;
    	
    	return Status.ERROR;
    }

    // true if child resolves to an entry directly inside dir
    
    private static boolean isDirectChild (File dir, File child)
    {
    	try {
    		// Canonical paths resolve "." and ".." and symbolic links before the parent
    		// comparison, so a name that only looks nested can still fail; an IOException while
    		// resolving also gives false.
    		File parent = child.getCanonicalFile().getParentFile();
    		return parent != null && parent.equals(dir.getCanonicalFile());
    	} catch (IOException e) {
    		return false;
    	}
    }

	// logger for the collect process (writes collect.log)
	
	static class Logger
	{
		/**
		 * Null until openlog; every other method is a no-op while it is null, so lines logged
		 * before openlog are dropped without error.
		 */
		BufferedWriter m_writer;
		   
		Logger ()
		{
			// opened by openlog()
			m_writer = null;
		}
		   
		/**
		 * A second call while a writer is open keeps it; FileWriter without append truncates an
		 * existing collect.log on the first open.
		 */
		void openlog (File file) throws IOException
		{
			// return if already open
			if (m_writer != null)
				return;
			  
			// open
			m_writer = new BufferedWriter (new FileWriter (file));
		}
		   
		void log (String line) throws IOException
		{   
			// return if not open
			if (m_writer == null)
				return;
		   
			// write line
			m_writer.write (line);
			m_writer.newLine();
		}
		   
		void flush () throws IOException
		{
			// return if not open
			if (m_writer == null)
				return;
			  
			// flush
			m_writer.flush();
		}

		void close () throws IOException
		{
			// return if not open
			if (m_writer == null)
				return;
			
			// close
			m_writer.close();
		}
	}

	/**
	 * SOP class UID that prepareStudyFiles looks up in the object table to find a study's PbR
	 * object.
	 */
	static final String PBR_CLASS_UID = "1.2.826.0.1.3680043.2.93.1.0.1";

	// used for both locally and remote initiated sessions
	Vector<String> m_studies;
	boolean m_addViewer;
	boolean m_excludeReports;
	/**
	 * Chooses the archive extension in getExtension and is passed as -t to createcd.sh; the remote
	 * constructor never sets it.
	 */
	String m_mediaType;
	/**
	 * JPEG, JP2K and AsIs select specific convert flags, any other value selects +te;
	 * collectLocalStudies may rewrite it to AsIs.
	 */
	String m_compression;
	String m_user;
	/**
	 * Optional; when non-null it becomes ProfileUser in sessionparams and the -U argument of
	 * createcd.sh.
	 */
	String m_profileUser;
	Logger m_logger;
   
	public DicomMediaCreator (String user, Vector<String> studies, String mediaType, String compression, boolean addViewer, boolean excludeReports)
	{
		// sessionID is curtime + "." + counter
		super(System.currentTimeMillis() + "." + Helper.getCounter());
		m_context = null;
		m_user = user;
		m_studies = studies;
		m_addViewer = addViewer;
		m_excludeReports = excludeReports;
		m_mediaType = mediaType;
		m_compression = compression;
		m_profileUser = null;
		m_sessionProperties = new IMProperties();
		
		 // use own logger for media creation
		m_logger = new Logger();
	}

	// used for remote initiated sessions
	protected DicomMediaCreator (RMISubstitute.RMIContext context, String id, Vector<String> studies, IMProperties options)
	{
		// The options object becomes the session property set itself, so the Remote flag set below
		// is written into that same instance and then into sessionparams.
		super(context, id);
		
		// initialization
		
		m_sessionProperties = options;
		
		m_studies = studies;
		// Only the exact string "true" enables these flags; a missing property yields false.
		m_addViewer = "true".equals(options.getProperty("AddViewer"));
		m_excludeReports = "true".equals(options.getProperty("ExcludeReports"));
		m_compression = options.getProperty("Compression");
		
		// mark as remote session
		m_sessionProperties.setProperty("Remote", "true");

		// store media session properties
		m_sessionProperties.recWrite(new File(m_sessionDir, "sessionparams").getAbsolutePath());
		
		// use own logger for media creation
		m_logger = new Logger();
	}

	/**
	 * Call before start: start copies the value into sessionparams and run reads it to add -U.
	 */
	public void setProfileUser (String user)
	{
		m_profileUser = user;
	}
	
	public String getExtension ()
	{
		String ext = "iso";
		
		// Flash-type media (CF, USB, SD, MMC) get zip; every other value, including null, gets
		// iso.
		if ("CF".equals(m_mediaType) || "USB".equals(m_mediaType) || "SD".equals(m_mediaType) || "MMC".equals(m_mediaType))
			ext = "zip";
		
		return ext;
	}

    void createTextInfoFile () throws SQLException, IOException
    {
    	// Writes one block per study found in the study table; a UID with no row is skipped
    	// without a message.
    	File tfile = new File(m_sessionDir, "info.txt");
        BufferedWriter writer = new BufferedWriter(new FileWriter(tfile));
        writer.write("DICOM CD content");
        writer.newLine();
        writer.newLine();
        
        // query studytbl
        String query =
        	"SELECT PNAME,MODALITY,PID,STYDATE,STYTIME,ACCNO" +
        	" FROM " + IMEnvBase.getEnv("STUDYTBL") +
        	" WHERE STYIUID=?";
        
        // One prepared statement serves all studies, rebinding its single parameter on each pass.
        PreparedStatement pstmt = IMEnv.getDB().prepareStatement(query);
        
        for (String uid : m_studies) {
        	pstmt.setString(1, uid);
        	ResultSet set = pstmt.executeQuery();
        	
	        if (set.next())
	        {       
	            String pn = set.getString("PNAME");
	            // Patient name goes through PN display formatting; date and time are joined with
	            // an underscore for DA_TM formatting, e.g. STYDATE d and STYTIME t become "d_t".
	            pn = IMType.getTypeFor("PN").displayText(pn);
	            String pid = set.getString("PID");
	            String mod = set.getString("MODALITY");
	            String da  = set.getString("STYDATE");
	            String tm  = set.getString("STYTIME");
	            String dt = IMType.getTypeFor("DA_TM").displayText(da + "_" + tm);
	            String accno  = set.getString("ACCNO");
	            
	            writer.write("Patient Name    : ");
	            writer.write(pn);
	            writer.newLine();
	            
	            writer.write("Patient ID      : ");
	            writer.write(pid);
	            writer.newLine();
	            
	            writer.write("Modality        : ");
	            writer.write(mod);
	            writer.newLine();
	            
	            writer.write("Study date      : ");
	            writer.write(dt);
	            writer.newLine();
	            
	            writer.write("Accession number: ");
	            writer.write(accno);
	            writer.newLine();
	            writer.newLine();
	        }
	        
	        set.close();
        }
        pstmt.close();
        
        writer.close();
    }

    
    // create done file with error message if it does not exist yet
    
    void checkAndCreateDoneFile (String error) throws IOException
    {
		// Never overwrites an existing cdimage.done, so a DONE or an earlier error stays in place;
		// this lets every failure path call it as a fallback.
		File doneFile = new File(m_sessionDir, "cdimage.done");
		if (doneFile.exists())
			return;
		
		FileWriter fw = new FileWriter(doneFile);
		fw.write("ERROR: " + error + "\n");
		fw.close();
    }

    // collects the studies and runs the media creation script

    void run () throws IOException, SQLException, InterruptedException, IMException
    {
        // session.log receives a header line followed by all standard output of createcd.sh.
        File logfile = new File(m_sessionDir, "session.log");
        FileWriter logwriter = new FileWriter(logfile);
        try
        {
            String tstr;
            try
            {
                tstr = Helper.longToDateTime(System.currentTimeMillis());
                // The first eight characters are split from the rest with an underscore to match
                // the DA_TM input form; if anything in formatting throws, the separated timestamp
                // below is used instead.
                tstr = tstr.substring(0, 8) + "_" + tstr.substring(8);
                IMTypeDA_TM type = new IMTypeDA_TM();
                tstr = type.displayText(tstr);
            }
            catch (Throwable t)
            {
                tstr = Helper.longToDateTimeSeparated(System.currentTimeMillis());
            }
            logwriter.write("Burning CD for " + m_user + " at " + tstr + "\n");
            logwriter.flush();

            logwriter.write("Collecting studies\n");
            // On a failed collection cdimage.done gets an ERROR line and createcd.sh is never
            // started.
            if (! collectStudies())
            {
            	checkAndCreateDoneFile("Collecting studies failed");
            	return;
            }
            
            // generate media id
            
            String mediaId = CDBurnToolbox.genMediaID();

            // build command line
        
            Vector<String> cmdv = new Vector<String>();
            // Arguments go to exec as separate array elements, so values containing spaces are not
            // split by a shell.
            cmdv.add(IMEnvBase.getEnv("HOME") + "/component/cd/createcd.sh");
            cmdv.add("-d"); cmdv.add(m_sessionDir.getAbsolutePath());
            if (m_addViewer)
            {
            	// -v requests the viewer; -p with the product prefix follows only when that prefix
            	// is non-empty.
            	cmdv.add("-v");
            	
            	String prefix = DicomSrvToolbox.getProductTypePrefix();
            	if (prefix != null && prefix.length() > 0)
            	{
            		cmdv.add("-p");
            		cmdv.add(prefix);
            	}
            }
            cmdv.add("-t"); cmdv.add(m_mediaType);
            // In a local session, collectLocalStudies may already have changed this to AsIs before
            // it is read here.
            cmdv.add("-c"); cmdv.add(m_compression);
            cmdv.add("-u"); cmdv.add(m_user);
            if (m_profileUser != null) {
            	cmdv.add("-U"); cmdv.add(m_profileUser);
            }
            cmdv.add("-i"); cmdv.add(mediaId);
            
            cmdv.add("-m"); cmdv.add("MEDIA_SECRET_PLACEHOLDER");
            
            // mask the value passed with -m in the debug output
            Vector<String> logv = new Vector<String>(cmdv);
            // Masking replaces the last element only, so the -m value must stay the final argument
            // added to cmdv or it would reach the debug log.
            logv.set(logv.size() - 1, "***");
            Helper.DEBUG(Helper.toString(logv));
        
            String [] cmds = cmdv.toArray (new String[0]);

            // start executable        
        
            Process proc = Runtime.getRuntime().exec (cmds);
            
            // Standard error is drained on its own thread while this thread reads standard output,
            // so neither pipe fills and stalls the child process.
            StreamRedirecter redir = new StreamRedirecter (proc.getErrorStream());
            redir.start();

            // read data to avoid blocking
        
            InputStream fromcmd = proc.getInputStream();
            try
            {
	            byte [] buffer = new byte [2048];
	
	            // read and write
	                    
	            int read = 0;
	            // Copies standard output into session.log chunk by chunk until end of stream,
	            // flushing each chunk so progress is visible while the script runs.
	            while (-1 != (read = fromcmd.read (buffer)))
	            {
	                logwriter.write(new String(buffer, 0, read));
	                logwriter.flush();
	            }
	            
	            logwriter.close();
            } catch (Throwable t) {
            	
            	// On any read failure the stream is closed, the child killed and the error
            	// rethrown as IOException; MediaCreatorThread then records it in cdimage.done.
            	if (fromcmd != null)
            		fromcmd.close();
            	proc.destroy();
            	
            	throw new IOException("Error at DicomMediaCreator: " + Helper.throwable2String(t));
            }
    
            if (fromcmd != null)
            	fromcmd.close();

            // wait for process
            
            int result = proc.waitFor();
            
            // Exit code 0 writes DONE; any other code adds an ERROR line only if cdimage.done does
            // not exist yet.
            if (result == 0)
            {
            	Syslog.debugLog("Creating DICOM media completed");
            	
            	File doneFile = new File(m_sessionDir, "cdimage.done");
        		Helper.writeTextFile(doneFile.getAbsolutePath(), "DONE\n");
            } else {
            
            	Syslog.debugLog("Creating DICOM media failed");
            	
            	checkAndCreateDoneFile("Creating DICOM media failed");
            }
            
            proc.destroy();
        } finally {
        	logwriter.close();
        }
    }

    // writes info.txt and the session properties, then starts the media creator thread

    public void start () throws IOException, SQLException
    {
        // Builds "select ... IN (?,?,?)" with one placeholder per study, in the same order the
        // bind loop below uses.
        StringBuilder studiesq = new StringBuilder(256 + m_studies.size() * 64);
        studiesq.append("select STYIUID, NUMOFOBJ from ")
					.append(IMEnvBase.getEnv ("STUDYTBL"))
					.append(" where STYIUID IN (");
        
        // placeholders for the IN clause

        StringBuilder instr = new StringBuilder(m_studies.size() * 64);
        
        // list of study uids stored in the session properties
        
        StringBuilder studiesstr = new StringBuilder(m_studies.size() * 64);
        
        for (String studyUID : m_studies)
        {
        	// Each placeholder is prefixed with a comma and substring(1) drops the first, e.g.
        	// three studies give ",?,?,?" and then "?,?,?".
        	instr.append(",?");
        	// Studies are joined with "|", e.g. UIDs a and b give "|a|b", stored as "a|b" after
        	// substring(1).
        	studiesstr.append("|").append(studyUID);
        }
        // With an empty study list the builder is empty, so substring(1) throws
        // StringIndexOutOfBoundsException before the session directory is created.
        studiesq.append(instr.substring(1)).append(")");
                       
        // create session dir
        
        m_sessionDir.mkdir();

        // create info.txt
        
        createTextInfoFile();

        // store collect params
        
        // example:
        // studyUID1|studyUID2
        
        m_sessionProperties.setProperty("Studies", studiesstr.substring(1)); 
        
        m_sessionProperties.setProperty("MediaType", m_mediaType);
        m_sessionProperties.setProperty("Compression", m_compression);
        m_sessionProperties.setProperty("Extension", getExtension());
        m_sessionProperties.setProperty("AddViewer", "" + m_addViewer);
        m_sessionProperties.setProperty("ExcludeReports", "" + m_excludeReports);
        m_sessionProperties.setProperty("User", m_user);
        // Date and Time come from one timestamp so they describe the same instant.
        long now = System.currentTimeMillis();
        m_sessionProperties.setProperty("Date", Helper.longToDate(now));
        m_sessionProperties.setProperty("Time", Helper.longToTime(now));
        if (m_profileUser != null)
        	m_sessionProperties.setProperty("ProfileUser", m_profileUser);
        
        // study and object counts
        
        m_sessionProperties.setProperty("StudyCount", "" + m_studies.size());
        // A UID with no row in the study table gets no study_ entry and adds nothing to
        // ObjectCount.
        PreparedStatement studies = IMEnv.getDB().prepareStatement (studiesq.toString());
        int param = 1;
        for (String studyUID : m_studies)
        	studies.setString(param++, studyUID);
        ResultSet set = studies.executeQuery();
        int numOfObjects = 0;
        while (set.next())
        {
        	String uid = set.getString("STYIUID");
        	int num = set.getInt("NUMOFOBJ");
        	
        	// study_<uid> holds each study's object count, later copied into collectInfo by
        	// collectRemoteStudies; ObjectCount is the sum, e.g. 12 and 30 give 42.
        	m_sessionProperties.setProperty("study_" + uid, "" + num);
        	numOfObjects += num;
        }
        set.close();
        studies.close();
        // Server records this device's id; collectLocalStudies compares it with selfId to decide
        // how compression is handled.
        m_sessionProperties.setProperty("Server", DotcomConfig.selfId());
        m_sessionProperties.setProperty("ObjectCount", "" + numOfObjects);
        
        // store media session properties
        m_sessionProperties.recWrite(m_sessionDir.getAbsolutePath() + "/sessionparams");
        
        // Work continues on a separate thread, so start returns before collection or media
        // creation finishes; the outcome appears later in cdimage.done.
        MediaCreatorThread mediaCreatorThread = new MediaCreatorThread (this);
        mediaCreatorThread.start();
    }
    
    /**
     * Collects the studies locally, or from their owner hubs on a db-only device.
     * Returns true on success.
     */
    
	boolean collectStudies() throws IOException, IMException
	{
		// ensure session dir exists
		// needed for writing collect.log
		
		if (! m_sessionDir.exists())
			m_sessionDir.mkdir();
				
		// collect.log is opened here and closed in the finally block, so the collecting helpers
		// can log only while this call runs.
		m_logger.openlog(new File(m_sessionDir, "collect.log"));
		try
		{
			// Devices that are not db-only read studies from their own repository; db-only devices
			// fetch them from the owner hubs.
			if (! DotcomConfig.selfDevice().isDbOnly())
				return collectLocalStudies ();
			else
				return collectRemoteStudies ();
		} catch (Throwable t) {
		   // Any Throwable, errors included, is logged and turned into false; collect.done exists
		   // afterwards only if the helper reached the point where it writes it.
		   m_logger.log("E: Exception cought");
		   m_logger.log(Helper.throwable2String(t));
		   return false;
		} finally {
			m_logger.close();
		}
	}
	
    static boolean convertLegacyReports (String styiuid)
    {
		String[] cmdv = new String[3];
		// Runs convertreport.sh -S <uid> from SR_HOME; only exit code 0 counts as success.
		cmdv[0] = IMEnv.getEnv("SR_HOME") + "/convertreport.sh";
		cmdv[1] = "-S";
		cmdv[2] = styiuid;
		RunCommandResult result = Helper.runCommandEx(cmdv, null);

		return result.getExitCode() == 0;
    }
    
    static String cmd2String (Vector<String> cmdv)
    {
    	// Each element is prefixed with a space, so [a, b] gives " a b"; used only for log lines.
    	StringBuilder sb = new StringBuilder(1024);
    	
    	for (String str : cmdv)
    		sb.append(" ").append(str);
    	
    	return sb.toString();
    }
	
    // returns true on complete success
    
    boolean prepareStudyFiles (String styiuid, File studyDir) throws SQLException, IOException
    {
        // determine study directory
        
        String directory = RepositoryHandler.getLocation (IMEnv.getEnv ("REPOSITORY_DATA_DICOM"), styiuid);
        m_logger.log("Study Directory: " + directory);

        // A null location means the repository has no directory for this study, which fails the
        // study.
        if (directory == null)
        {
        	m_logger.log("E: " + styiuid + " not found");
        	return false;
        }
        
        File repositoryDir = new File(directory);
        
        File pbr = null;
        
        // get PbR file name from db
        // it is passed to convert for the other objects
        
    	String query =
    		"select FNAME from " + IMEnv.getEnv("OBJECTTBL") +
    		" where STYIUID=? AND SOPCLUID=?";

		PreparedStatement stmt = IMEnv.getDB().prepareStatement(query);
		stmt.setString(1, styiuid);
		stmt.setString(2, PBR_CLASS_UID);
		ResultSet set = stmt.executeQuery();
		// Only the first matching row is used, and a null FNAME counts as having no PbR.
		if (set.next())
		{
			String fname = set.getString("FNAME");
			if (fname != null)
			{
				// here we have PbR to attach
				
				pbr = new File(repositoryDir, fname);
			}
		}
		set.close();
		stmt.close();
		
		if (pbr == null)
	     	m_logger.log("Has no PbR file");
		else
	     	m_logger.log("PbR: " + pbr.getName());
		
		// convert all legacy reports to STRUCTURED REPORTS

		if (! convertLegacyReports(styiuid))
		{
			m_logger.log("E: Could not convert legacy report of " + styiuid);
			return false;
		}
    	
        // process files
        
		File [] files = repositoryDir.listFiles();
		// listFiles returns null when the path is not a readable directory.
		if (files == null)
		{
	     	m_logger.log("E: Could not list study directory " + directory);
	     	return false;
		}

		// index advances only for regular files, so output names are numbered across all types,
		// e.g. the third file prepared is P0000003, R0000003, S0000003 or O0000003.
		int index = 1;
        for (File file : files)
        {
           	// PbR.* files get P, SR* files get R, or S when reports are excluded, all others O;
           	// the letter starts the output name.
           	String typeLetter = "O";
        	
           	if (! file.isFile())
		     	m_logger.log("Skipping " + file.getName());
            else
            {
            	if (file.getName().startsWith("PbR."))
            		typeLetter = "P";
            	else
            	if (file.getName().startsWith("SR"))            	
        			typeLetter = m_excludeReports ? "S" : "R";
            	
	        	// %07d pads to seven digits, e.g. letter O with index 12 gives O0000012.
	        	String outfile = String.format("%s%07d", typeLetter, index++);
          	
            	m_logger.log("Preparing File: " + file.getName() + " -> " + outfile);
             
                Vector<String> cmdv = new Vector<String>();
                cmdv.add(IMEnv.getEnv("UTILS_HOME") + "/bin/convert");
                // JPEG adds +tj, JP2K adds +tl, AsIs adds nothing, and any other value, including
                // null, adds +te.
                if ("JPEG".equals(m_compression))
                	cmdv.add("+tj");
                else
        		if ("JP2K".equals(m_compression))
        			cmdv.add("+tl");
        		else if (!"AsIs".equals(m_compression))
        			cmdv.add("+te");
                // Every non-PbR object gets the PbR file through --pbr-file when one exists; R
                // files also get +s, S files do not.
                if (pbr != null && ! "P".equals(typeLetter))
                {
                	if ("R".equals(typeLetter))
                		cmdv.add("+s");
                    cmdv.add("--pbr-file");
                    cmdv.add(pbr.getAbsolutePath());
                }
                cmdv.add(file.getAbsolutePath());
                File dicomdir = new File(studyDir, outfile);
                cmdv.add(dicomdir.getAbsolutePath());
                
             	m_logger.log(cmd2String(cmdv));
                
                RunCommandResult result = Helper.runCommandEx (cmdv.toArray(new String[cmdv.size()]), null);
                // A failed conversion falls back to copying the original under the same output
                // name without failing the study; a failing copy throws IOException out of this
                // method.
                if (result.getExitCode() != 0)
                {
                	if (result.getError() != null)
                		m_logger.log("E: " + result.getError());
                	m_logger.log("E: Could not convert : " + file.getName() + "; copying");
                	
                	Helper.copy(file, dicomdir);
                }
                m_logger.flush();
            }            
        }

        // Study Open Information
        
        if (m_addViewer)
        {
            // The study open information is generated into the temporary file bluelineSR,
            // converted to B0000001, and the temporary file is deleted on each path below.
            File wlfile = new File(studyDir, "bluelineSR");
            
            m_logger.log("Start Generating Study Open Information for study " + styiuid);
            
            StudyToolbox.generateBlueLineSRs (styiuid, wlfile);
            
            m_logger.log("End Generating Study Open Information for study " + styiuid);
            
            Vector<String> cmdv = new Vector<String>();
            cmdv.add(IMEnv.getEnv("UTILS_HOME") + "/bin/convert");
            // Unlike object files, no compression flag or +s is passed here; only the PbR is
            // attached.
            if (pbr != null)
            {
                cmdv.add("--pbr-file");
                cmdv.add(pbr.getAbsolutePath());
            }
            cmdv.add(wlfile.getAbsolutePath());
            File dicomfile = new File(studyDir, "B0000001");
            cmdv.add(dicomfile.getAbsolutePath());
            
         	m_logger.log(cmd2String(cmdv));
            
            RunCommandResult result = Helper.runCommandEx (cmdv.toArray(new String[cmdv.size()]), null);

            if (result.getExitCode() != 0)
            {
            	m_logger.log("E: Could not convert Study Open Information file; copying");
                
                // Only a failed copy of the study open information fails the study.
                try {
                	Helper.copy(wlfile, dicomfile);
                } catch (IOException e) {
                	m_logger.log("E: Could not copy Study Open Information file; deleting");
                	wlfile.delete();
                	
                	return false;
                }
            }

            wlfile.delete();
            m_logger.flush();
        }
        
        return true;
    }	

    // set collect.done on error or completion
    
    boolean collectLocalStudies() throws IOException
    {
		// A failing study clears successful but the loop continues, so the remaining studies are
		// still prepared.
		boolean successful = true;

		// Server comes from start for local sessions, or from the options a remote requester sent,
		// which hold the requester's id.
		String server = m_sessionProperties.getProperty("Server");
		
		// collecting for another server: keep original transfer syntax if uncompressed
		
		if (server != null && !server.equals(DotcomConfig.selfId()))
		{
			// Only Uncompressed is rewritten, so a hub preparing for another server passes no
			// compression flag to convert; JPEG and JP2K stay unchanged.
			if ("Uncompressed".equals(m_compression))
				m_compression = "AsIs";

			m_logger.log("Collecting studies for " + server + " (using compression: "
					+ m_compression + ")");
		}

		// create stage directory holding the directories
		// for every study collected
		// named by study uid
		// one file for every dicom object
		// and one file for study open information
		
		File studiesDir = new File (m_sessionDir, "studies");
		if (! studiesDir.exists())
			studiesDir.mkdir();

		try
		{
			for (String styiuid : m_studies)
			{
				File styDir = new File (studiesDir, styiuid);
				// A UID containing a separator or ".." would put the study directory outside
				// studies; such a UID is logged and skipped.
				if (! isDirectChild(studiesDir, styDir))
				{
					m_logger.log("E: Invalid study uid: " + styiuid);
					successful = false;
					continue;
				}
				if (! styDir.exists())
					styDir.mkdir();
				
                m_logger.log("Start preparing study: " + styiuid);
				if (! prepareStudyFiles(styiuid, styDir))
					successful = false;
				m_logger.log("End preparing study: " + styiuid);
			}
		} catch (SQLException e) {
			successful = false;
			m_logger.log("E: " + e.getMessage());
			m_logger.log(Helper.throwable2String(e));
		} catch (IOException e) {
			successful = false;
			m_logger.log("E: " + e.getMessage());
			m_logger.log(Helper.throwable2String(e));
		}

		// write done file
		// read by rmiGetCollectStatus
		
		File doneFile = new File(m_sessionDir, "collect.done");
		// Content is DONE or "ERROR: ", which rmiGetCollectStatus trims and maps to COMPLETED or
		// ERROR.
		FileWriter fw = new FileWriter(doneFile);
		if (successful)
			fw.write("DONE\n");
		else
			fw.write("ERROR: \n");
		fw.close();

		// studies prepared here are already converted
		
		if (server != null && server.equals(DotcomConfig.selfId()))
		{
			// For the session's own server the objects were converted here, and run then passes
			// AsIs as -c to createcd.sh.
			m_compression = "AsIs";
	
			m_logger.log("Studies have been prepared locally");
		}
		
		return successful;
    }

    // collects the studies from their owner hubs
    // set collect.done on error or completion
    
	boolean collectRemoteStudies() throws IMException, IOException
    {
    	// Set to true once all collectors are started, then cleared by any hub that reports
    	// failure or whose wait is interrupted.
    	boolean successful = false;
    	
        // partition list of studies according to owner hub
        	
    	Map<String, Vector<String>> hub2Study = new HashMap<String, Vector<String>>();

    	for (String styiuid : m_studies)
    	{
    		StoreState storeState = new StoreState(styiuid);
    		
    		storeState.load();
    		
    		// Studies with the same owner, including a null owner, share one bucket; HashMap
    		// accepts a null key.
    		String owner = storeState.getOwnerDevice();
    		if (owner != null && "NULL".equals(owner)) {
    		}
    			
    		Vector<String> studies = hub2Study.get(owner);
    		if (studies == null)
    		{
    			studies = new Vector<String>();
    			hub2Study.put(owner, studies);
    		}
    		
    		studies.add(styiuid);
    	}
    	
    	// create collections of study collection params

    	IMProperties collectInfo = new IMProperties();

    	StringBuilder hubnamelist = new StringBuilder();
    	
    	// iterate over all owner stations that provide studies
    	
    	for (String hub : hub2Study.keySet())
    	{
    		// Hub names and study lists use ";" separators, and substring(1) drops the leading
    		// one, e.g. hubs h1 and h2 give "h1;h2"; HashMap iteration order is unspecified.
    		hubnamelist.append(";").append(hub);
    		
        	// studies that are provided by current iterated hub
    		
    		StringBuilder studylist = new StringBuilder();
    		
    		// retrieve all studies provided by current iterated hub

    		Vector<String> studies = hub2Study.get(hub);
    		for (String styiuid : studies)
    		{
    			// append studies to list that are provided by current producer
    			studylist.append(";").append(styiuid);
    			
    			// store number of objects per study
    			
    			String nob = m_sessionProperties.getProperty("study_" + styiuid);
    			if (nob != null)
    				collectInfo.setProperty("study_" + styiuid, nob);
    		}
    		
    		// add info to collectInfo file
    		
    		collectInfo.setProperty("hub_numstudies_" + hub, Integer.toString(studies.size()));
    		// Per hub, e.g. studies a and b from h1 give hub_numstudies_h1=2 and hub_studlist_h1
    		// "a;b".
    		collectInfo.setProperty("hub_studlist_" + hub, studylist.substring(1));
    	}

    	// With no studies there are no hubs, so substring(1) throws
    	// StringIndexOutOfBoundsException, which collectStudies logs and turns into false.
    	collectInfo.setProperty("hubs", hubnamelist.substring(1));
    	
    	// store collect info
    	
    	collectInfo.recWrite(new File(m_sessionDir, "collectInfo").getAbsolutePath());

    	// start one collector per hub
    	
        Map<String, RemoteStudyCollector> hubs = new HashMap<String, RemoteStudyCollector>(); 
        
        for (String hub : hub2Study.keySet())
		{
            Vector<String> studies = hub2Study.get(hub);
			// Each collector passes the full session properties to its hub, where
			// rmiCollectStudies reuses them, including Server, for that hub's own local
			// collection.
			RemoteStudyCollector remoteStudyCollector = new RemoteStudyCollector (m_context, m_id, hub, studies, m_sessionProperties);
			hubs.put(hub, remoteStudyCollector);
			// Collectors run concurrently, one thread per hub.
			remoteStudyCollector.start();
			
			// logging
        
			m_logger.log("Collecting the study/studies listed below from " + hub + " started");
        
			for (String styiuid : studies)
				m_logger.log("     " + styiuid);
		}

		successful = true;

		// wait for the collectors
		
        for (String hub : hub2Study.keySet())
        {
            RemoteStudyCollector remoteCollector = hubs.get(hub);
            
            try {
            	// join waits until the collector's run returns, so its result is final when read.
            	remoteCollector.join();
            	
            	Result result = remoteCollector.getResult();
            	
            	// A missing result is logged and skipped without clearing successful.
            	if (result == null)
            	{
            		m_logger.log("E: Collecting studies from " + hub + " failed - no result received");
            		continue;
            	}
            	
            	if (result.isOK())
            		m_logger.log ("Collecting studies from " + hub + " completed");
            	else
            	{
            		successful = false;
                	m_logger.log("E: Collecting studies from " + hub + " failed");
                	if (result.getErrorMessage() != null)
                		m_logger.log(result.getErrorMessage());
            	}
			} catch (InterruptedException e) {
				Helper.DEBUG("collectRemoteStudies", Helper.throwable2String(e));
				successful = false;
				m_logger.log("E: Collecting studies from " + hub + " interrupted");
			}
        }

        // write collect state
        
        File doneFile = new File(m_sessionDir, "collect.done");
        // Written as DONE or ERROR, which rmiGetCollectStatus maps to COMPLETED or ERROR.
        if (successful)
        	Helper.writeTextFile(doneFile.getAbsolutePath(), "DONE\n");
        else
        	Helper.writeTextFile(doneFile.getAbsolutePath(), "ERROR\n");
        
		return successful;
    }
    	
    /**
     * Runs run off the caller's thread; any Exception becomes an ERROR line in cdimage.done unless
     * that file already exists, and a failure to write it is ignored. Throwables that are not
     * Exceptions are not caught here.
     */
    static class MediaCreatorThread extends Thread
    {
        DicomMediaCreator m_mediaCreator;

        MediaCreatorThread (DicomMediaCreator creator)
        {
            m_mediaCreator = creator;
        }
        
        public void run ()
        {
        	try {
		        m_mediaCreator.run();
        	} catch (Exception e) {
        		try {
					m_mediaCreator.checkAndCreateDoneFile("Creating DICOM media failed: " + e.getMessage());
				} catch (IOException e1) {
					// ignore
				}
        	}
        }
    }
    
    // starts the collection at a remote hub, waits for it,
    // downloads the studies package and extracts it into the studies directory
    
    static class RemoteStudyCollector extends DicomMediaSession.RemoteExecution
    {
        /**
         * Only the UIDs owned by this collector's hub.
         */
        Vector<String> m_studies;
        
        /**
         * Passed unchanged to the hub's rmiCollectStudies as its options.
         */
        Properties m_options;
        
        // for storing state to local fs
        
        File m_sessionDir;
        
        /**
         * Null until setResult runs, so getResult returns null before run has recorded an outcome.
         */
        DicomMediaSession.Result m_result;

        RemoteStudyCollector (RMISubstitute.RMIContext fromServer, String mediaSessionID, String toHub, Vector<String> studiesOfHub, Properties options)
        {
            super(fromServer, mediaSessionID, toHub);
            m_studies = studiesOfHub;
            m_result = null;
            m_options = options;
            
            // store collect result into session directory
            
            m_sessionDir = new File (IMEnvBase.getEnv ("TMP") + "/" + MEDIA_SESSION_PREFIX + mediaSessionID); 
        }
        
        void setResult (boolean successful, String message)
        {
            // Besides the in-memory result, writes collectFrom_<device>.done with DONE, "ERROR:
            // <message>" or "ERROR", e.g. hub h1 gives collectFrom_h1.done.
            m_result = new DicomMediaSession.Result(successful, message);

            if (successful)
            	Helper.writeTextFile(m_sessionDir + "/collectFrom_" + m_device + ".done", "DONE");
            else
            {
            	if (message != null)
            		Helper.writeTextFile(m_sessionDir + "/collectFrom_" + m_device + ".done", "ERROR: " + message);
            	else
            		Helper.writeTextFile(m_sessionDir + "/collectFrom_" + m_device + ".done", "ERROR");
            }
        }

        public void run ()
        {
            // Steps: start collection on the hub, poll its status, download its package over HTTP,
            // extract it into studies, then record the result; each failing step records false and
            // returns.
            try 
            {
            	// ensure creation of session directory
            	
                if (! m_sessionDir.exists())
                	m_sessionDir.mkdir();
            	
            	// remote execution of study collector
            	
            	Object obj = RMISubstitute.invokeThere (m_context, m_device, DicomMediaCreator.class,
            		"rmiCollectStudies",
	            	new Object [] { m_mediaSessionID, m_studies, m_options });

            	// False means the hub's collectStudies failed; its details stay in the hub's
            	// collect.log.
            	if (! ((Boolean)obj).booleanValue())
            	{
                    setResult (false, "Could not start collecting studies at " + m_device);
                    return;
            	}
            	
            	Status status = Status.IN_PROGRESS;
            	
            	// Polls every 200 ms with no upper bound; only COMPLETED or ERROR end the loop,
            	// and an exception from the remote call ends run through the catch below.
            	while (true)
            	{
            		// poll every 200 msec
            		
            	 	Thread.sleep(200);
                    status = (Status) RMISubstitute.invokeThere (m_context, m_device, DicomMediaCreator.class,
                			"rmiGetCollectStatus", new Object [] { m_mediaSessionID });
                    
                	if (status == Status.IN_PROGRESS)
                		continue;
                	
                	if (status == Status.ERROR)
                	{
                		setResult (false, "Could not collect studies at " + m_device);
                		return;
                	}

                	// COMPLETED is the only other status, so reaching here means the hub finished
                	// successfully.
                	break;
            	}
            	
            	// download studies.tar.gz
                
                File pack = new File (m_sessionDir, m_device + "_studies.tar.gz");
                
        		StringBuilder postparams = new StringBuilder();
        		Properties result = new Properties();
        		postparams.append("cMediaSession=").append(m_mediaSessionID);
        		// The response body is saved to <device>_studies.tar.gz; success is judged only by
        		// the HTTP status 200 in result.
        		Dotcom.getHttpPage(pack, m_device, "/cd/getStudies.jsp", postparams.toString(), null, result);
        		
        		if (!"200".equals(result.getProperty("HTTP_RESPONSE_CODE")))
        		{
        			setResult (false, "Could not download package file from " + m_device);
        			return;
        		}
        		
        		// create studies dir if not exists
                
        		File studiesDir = new File (m_sessionDir, "studies");
        		if (! studiesDir.exists())
        			studiesDir.mkdir();
        		
	   			Vector<String> cmdv = new Vector<String>();

	   			// extract only
	   			
	   			cmdv.add("tar");
	   			// Extracts the gzip tar with -C, so its entries land under studies next to those
	   			// extracted from other hubs.
	   			cmdv.add("xzf");
	   			cmdv.add(pack.getAbsolutePath());
	   			cmdv.add("-C");
	   			cmdv.add(studiesDir.getAbsolutePath());

        		RunCommandResult extractResult = Helper.runCommandEx(cmdv.toArray(new String[cmdv.size()]), null);
        		if (extractResult.getExitCode() != 0)
        		{
        			setResult (false, "Could not extract package file received from " + m_device);
        			return;
        		}
        		
        		// The package is deleted only after a successful extract; after a failed extract
        		// it stays in the session directory.
        		pack.delete();
        		
        		setResult (true, "Could not extract package file received from " + m_device);         		
            }
            catch (Exception e)
            {
            	// Any exception, including a NullPointerException or ClassCastException from an
            	// unexpected remote reply, records failure and goes to the error log.
            	setResult (false, "Exception caught: " + Helper.throwable2String (e));
            	Helper.ERRORLOG("RemoteStudyCollector", Helper.throwable2String(e));
            }
        }

        DicomMediaSession.Result getResult ()
        {
            return m_result;
        }
    }
	
}
