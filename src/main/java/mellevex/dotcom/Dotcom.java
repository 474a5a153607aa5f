package mellevex.dotcom;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Properties;

/**
 * HTTP between the devices of the product.
 */
public class Dotcom
{
    static final HttpClient s_client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * POSTs body to path at the device's base URL (DotcomConfig), with the extra headers, if any.
     */
    public static <T> HttpResponse<T> post(String device, String path, HttpRequest.BodyPublisher body,
					   String contentType, Properties headers,
					   HttpResponse.BodyHandler<T> handler)
	throws IOException, InterruptedException
    {
	String url = DotcomConfig.device(device).getUrl();
	if (url == null)
	    throw new IOException("No URL is set for device " + device);
	HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + path))
	    .header("Content-Type", contentType).POST(body);
	if (headers != null)
	    for (String name : headers.stringPropertyNames())
		request.header(name, headers.getProperty(name));
	return s_client.send(request.build(), handler);
    }

    /**
     * POSTs the form parameters to path on the device and writes the answer's body to out; the
     * status code goes into result as HTTP_RESPONSE_CODE.
     */
    public static void getHttpPage(File out, String device, String path, String postParams,
				   Properties headers, Properties result)
	throws IOException, InterruptedException
    {
	HttpResponse<Path> response = post(device, path, HttpRequest.BodyPublishers.ofString(postParams),
					   "application/x-www-form-urlencoded", headers,
					   HttpResponse.BodyHandlers.ofFile(out.toPath()));
	result.setProperty("HTTP_RESPONSE_CODE", Integer.toString(response.statusCode()));
    }
}
