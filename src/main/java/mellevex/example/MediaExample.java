package mellevex.example;

import mellevex.dicom.DicomMediaCreator;
import mellevex.dicom.DicomMediaSession;
import mellevex.dicom.MCSResult;
import mellevex.dicom.ProgressInfo;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/**
 * Makes a DICOM medium of the studies named on the command line and follows it to its end:
 *   MediaExample user mediaType compression studyUID...
 */
public class MediaExample
{
    public static void main(String[] args) throws Exception
    {
	MCSResult limits = DicomMediaSession.checkLimits();
	System.out.println("Limits: " + limits.getLimit() + " " + limits.getValue());

	Vector<String> studies = new Vector<String>(Arrays.asList(args).subList(3, args.length));
	DicomMediaCreator creator = new DicomMediaCreator(args[0], studies, args[1], args[2], false, false);
	creator.start();

	DicomMediaSession session = new DicomMediaSession(creator.getId());
	while (! session.isCompleted())
	{
	    try
	    {
		ProgressInfo p = session.calcProgress();
		System.out.println("Progress: collected " + p.getCollectCompleted() + " of " + p.getCollectTotal()
				   + ", created " + p.getCreateCompleted() + " of " + p.getCreateTotal());
	    }
	    catch (IOException e)
	    {
		// the session's logs are not there yet
	    }
	    Thread.sleep(200);
	}

	DicomMediaSession.Result result = session.getResult();
	System.out.println("Result: " + (result.isOK() ? "OK" : "ERROR: " + result.getErrorMessage()));
	System.out.println("File name: " + session.getFileName());
	System.out.println("Medium: " + ("zip".equals(creator.getExtension()) ? session.getZIPFile() : session.getISOFile()));
    }
}
