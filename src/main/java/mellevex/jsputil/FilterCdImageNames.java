/*
 * Picks media session folders out of a folder listing; a plain file whose name has the prefix is
 * refused.
 */
package mellevex.jsputil;

import mellevex.dicom.DicomMediaSession;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the media session folders.
 */
public class FilterCdImageNames implements FileFilter
{
    public boolean accept(File file)
    {
	return file.isDirectory() && file.getName().startsWith(DicomMediaSession.MEDIA_SESSION_PREFIX);
    }
}
