package mellevex.util;

import java.io.File;

public class RepositoryHandler
{
    /**
     * The study's folder in the repository, repositoryRoot/styiuid, or null when it has none.
     */
    public static String getLocation(String repositoryRoot, String styiuid)
    {
	File dir = new File(repositoryRoot, styiuid);
	return dir.isDirectory() ? dir.getAbsolutePath() : null;
    }
}
