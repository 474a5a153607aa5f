package mellevex.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

public class Helper
{
    static final AtomicInteger s_counter = new AtomicInteger();

    public static void DEBUG(String where, String msg)
    {
	DEBUG(where + ": " + msg);
    }

    public static void DEBUG(String msg)
    {
	System.err.println("DEBUG " + msg);
    }

    public static void ERRORLOG(String where, String msg)
    {
	ERRORLOG(where + ": " + msg);
    }

    public static void ERRORLOG(String msg)
    {
	System.err.println("ERROR " + msg);
    }

    public static String throwable2String(Throwable t)
    {
	StringWriter sw = new StringWriter();
	t.printStackTrace(new PrintWriter(sw));
	return sw.toString();
    }

    /**
     * Returns the file's text, or null when it is missing or can't be read.
     */
    public static String readTextFile(String path)
    {
	try
	{
	    return new String(Files.readAllBytes(Path.of(path)));
	}
	catch (IOException e)
	{
	    return null;
	}
    }

    public static void writeTextFile(String path, String text)
    {
	try
	{
	    Files.write(Path.of(path), text.getBytes());
	}
	catch (IOException e)
	{
	    throw new UncheckedIOException(e);
	}
    }

    public static void removeDirectoryRecursively(String path)
    {
	// deepest entries first, so each folder is empty when it is deleted
	try (Stream<Path> entries = Files.walk(Path.of(path)))
	{
	    entries.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
	}
	catch (IOException e)
	{
	    ERRORLOG("removeDirectoryRecursively", throwable2String(e));
	}
    }

    /**
     * Runs the command and waits for it; env replaces the environment, null keeps this process's.
     */
    public static void runCommand(String[] cmd, String[] env)
    {
	runCommandEx(cmd, env);
    }

    /**
     * Runs the command and waits for it. Its stdout goes to stderr, its stderr is kept in the
     * result; a command that can't be started or waited for gives exit code -1.
     */
    public static RunCommandResult runCommandEx(String[] cmd, String[] env)
    {
	try
	{
	    Process proc = Runtime.getRuntime().exec(cmd, env);
	    StreamRedirecter out = new StreamRedirecter(proc.getInputStream());
	    out.start();
	    String error = new String(proc.getErrorStream().readAllBytes());
	    out.join();
	    return new RunCommandResult(proc.waitFor(), error);
	}
	catch (IOException | InterruptedException e)
	{
	    return new RunCommandResult(-1, e.toString());
	}
    }

    /**
     * A number that rises with each call in this process.
     */
    public static int getCounter()
    {
	return s_counter.incrementAndGet();
    }

    static String format(String pattern, long time)
    {
	return new SimpleDateFormat(pattern).format(new Date(time));
    }

    public static String longToDateTime(long time) { return format("yyyyMMddHHmmss", time); }
    public static String longToDate(long time) { return format("yyyyMMdd", time); }
    public static String longToTime(long time) { return format("HHmmss", time); }
    public static String longToDateTimeSeparated(long time) { return format("yyyy-MM-dd HH:mm:ss", time); }

    /**
     * The elements joined by spaces.
     */
    public static String toString(Vector<String> v)
    {
	return String.join(" ", v);
    }

    public static void copy(File from, File to)
	throws IOException
    {
	Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
