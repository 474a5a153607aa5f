package mellevex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

public class IMProperties extends Properties
{
    private static final long serialVersionUID = 1L;

    /**
     * Loads the properties file at path; a missing file leaves the properties as they are.
     */
    public void recRead(String path)
    {
	File file = new File(path);
	if (! file.exists())
	    return;
	try (FileInputStream in = new FileInputStream(file))
	{
	    load(in);
	}
	catch (IOException e)
	{
	    throw new UncheckedIOException(e);
	}
    }

    /**
     * Stores the properties at path, making missing parent folders.
     */
    public void recWrite(String path)
    {
	File file = new File(path);
	file.getParentFile().mkdirs();
	try (FileOutputStream out = new FileOutputStream(file))
	{
	    store(out, null);
	}
	catch (IOException e)
	{
	    throw new UncheckedIOException(e);
	}
    }
}
