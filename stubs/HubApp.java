/*
 * Stand-in for a hub's web application: the pages through which a hub serves the other devices of
 * the product. Run it as its own process, with the hub's own settings (TMP, DB_URL, STUDYTBL,
 * OBJECTTBL, REPOSITORY_DATA_DICOM, CONF, UTILS_HOME, SR_HOME; see README.md), and the project's
 * classes and H2 on the class path:
 *   java -cp target/classes:<h2 jar> stubs/HubApp.java
 * It listens at the URL that CONF/dotcom.conf gives for its own id (self) and answers
 *   POST /rmi                 a call of RMISubstitute.invokeThere: runs that public static method
 *                             of the project's class, and answers its result or what it threw;
 *   POST /cd/getStudies.jsp   cMediaSession=<id>: a tar.gz of that media session's studies folder.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import mellevex.dotcom.DotcomConfig;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnvBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public class HubApp
{
    public static void main(String[] args) throws IOException
    {
	URI url = URI.create(DotcomConfig.selfDevice().getUrl());
	HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
	server.createContext(RMISubstitute.PATH, HubApp::call);
	server.createContext("/cd/getStudies.jsp", HubApp::getStudies);
	// a collect call runs until the collect ends, while progress calls come in
	server.setExecutor(Executors.newCachedThreadPool());
	server.start();
	System.out.println("Hub " + DotcomConfig.selfId() + " listening at " + url);
    }

    static void call(HttpExchange exchange) throws IOException
    {
	Object result;
	try
	{
	    Object[] call = (Object[]) new ObjectInputStream(exchange.getRequestBody()).readObject();
	    Object[] args = (Object[]) call[3];
	    Object[] params = new Object[args.length + 1];
	    params[0] = call[2];
	    System.arraycopy(args, 0, params, 1, args.length);
	    Method method = null;
	    for (Method m : Class.forName((String) call[0]).getMethods())
		if (m.getName().equals(call[1]) && m.getParameterCount() == params.length)
		    method = m;
	    if (method == null)
		throw new NoSuchMethodException(call[0] + "." + call[1]);
	    result = method.invoke(null, params);
	}
	catch (InvocationTargetException e)
	{
	    result = e.getCause();
	}
	catch (Exception e)
	{
	    result = e;
	}
	ByteArrayOutputStream body = new ByteArrayOutputStream();
	try (ObjectOutputStream out = new ObjectOutputStream(body))
	{
	    out.writeObject(result);
	}
	send(exchange, 200, body.toByteArray());
    }

    static void getStudies(HttpExchange exchange) throws IOException
    {
	String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	String id = URLDecoder.decode(form.replaceFirst("^cMediaSession=", ""), StandardCharsets.UTF_8);
	File studies = new File(IMEnvBase.getEnv("TMP"), "mediasession_" + id + "/studies");
	Process tar = new ProcessBuilder("tar", "czf", "-", "-C", studies.getPath(), ".")
	    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
	byte[] pack = tar.getInputStream().readAllBytes();
	try
	{
	    boolean packed = tar.waitFor() == 0;
	    send(exchange, packed ? 200 : 404, packed ? pack : new byte[0]);
	}
	catch (InterruptedException e)
	{
	    throw new IOException(e);
	}
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException
    {
	exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
	try (OutputStream out = exchange.getResponseBody())
	{
	    out.write(body);
	}
    }
}
