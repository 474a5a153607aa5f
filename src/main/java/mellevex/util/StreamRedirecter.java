/*
 * A thread that drains a stream into stderr until it ends; a read error is logged, not thrown.
 */
package mellevex.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Copies a stream to stderr until it ends.
 */
public class StreamRedirecter extends Thread
{
    InputStream m_in;

    public StreamRedirecter(InputStream in)
    {
	m_in = in;
    }
    public void run()
    {
	try
	{
	    m_in.transferTo(System.err);
	}
	catch (IOException e)
	{
	    Helper.ERRORLOG("StreamRedirecter", Helper.throwable2String(e));
	}
    }
}
