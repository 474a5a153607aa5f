package mellevex.http;

import mellevex.dotcom.Dotcom;
import mellevex.exception.IMException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Calls between the devices of the product, over HTTP with Java serialization.
 */
public class RMISubstitute
{
    /**
     * The context a call is made in, handed to the method called; this module's own calls make
     * none (null).
     */
    public static class RMIContext implements Serializable
    {
	private static final long serialVersionUID = 1L;
    }

    /**
     * The path a device answers calls at. A call is the serialized Object[]{class name, method
     * name, context, args}; the answer is the serialized result, or what the method threw.
     */
    public static final String PATH = "/rmi";

    /**
     * Runs the public static method(RMIContext, args...) of cls on the device and returns its
     * result; what it throws there comes back as an IMException's cause.
     */
    public static Object invokeThere(RMIContext ctx, String device, Class<?> cls, String method,
				     Object[] args)
	throws IOException, InterruptedException, ClassNotFoundException, IMException
    {
	ByteArrayOutputStream call = new ByteArrayOutputStream();
	try (ObjectOutputStream out = new ObjectOutputStream(call))
	{
	    out.writeObject(new Object[]{cls.getName(), method, ctx, args});
	}
	HttpResponse<byte[]> response =
	    Dotcom.post(device, PATH, HttpRequest.BodyPublishers.ofByteArray(call.toByteArray()),
			"application/x-java-serialized-object", null,
			HttpResponse.BodyHandlers.ofByteArray());
	if (response.statusCode() != 200)
	    throw new IOException(method + " at " + device + ": HTTP " + response.statusCode());
	Object result = new ObjectInputStream(new ByteArrayInputStream(response.body())).readObject();
	if (result instanceof Throwable)
	    throw new IMException(method + " failed at " + device, (Throwable) result);
	return result;
    }
}
