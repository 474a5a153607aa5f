package mellevex.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Properties;

/**
 * Settings from two properties files, the second overriding the first; either may be missing.
 */
public class DualPropsConfigReader
{
    String[] m_paths;
    String[] m_texts = null;	// the files' texts at the last load
    Properties m_props = new Properties();

    public DualPropsConfigReader(String path1, String path2)
    {
	m_paths = new String[]{path1, path2};
    }

    /**
     * Loads the files on the first call and whenever one of them changed since: returns 1 then,
     * else 0.
     */
    public synchronized int checkAndLoad()
    {
	String[] texts = {Helper.readTextFile(m_paths[0]), Helper.readTextFile(m_paths[1])};
	if (m_texts != null && Arrays.equals(texts, m_texts))
	    return 0;

	Properties props = new Properties();
	try
	{
	    for (String text : texts)
		if (text != null)
		    props.load(new StringReader(text));
	}
	catch (IOException e)
	{
	    throw new UncheckedIOException(e);
	}
	m_props = props;
	m_texts = texts;
	return 1;
    }

    public synchronized String getProperty(String key, String defaultValue)
    {
	return m_props.getProperty(key, defaultValue);
    }
}
