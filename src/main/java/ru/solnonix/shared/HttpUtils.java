/*
 * Static helpers that build request URLs from name/value string pairs, run a request and return
 * its body as text, and format a timestamp for HTTP headers. The URL builders take names and
 * values in turn. They reject an odd count and a null or empty name, and drop any pair whose value
 * is null.
 */
package ru.solnonix.shared;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public final class HttpUtils
{
	/** Converts pairs of strings to the string of the format describing GET http request parameters. */
	public static String constructHttpGetParams(String... params)
	{
		if(params.length % 2 != 0)
			throw new IllegalArgumentException("Argument 'params' must be provided in the " +
					"following form: pName, pVal, pName, pVal, ...");
		
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		
		for(int i = 0; i < params.length; i += 2)
		{
			if(params[i] == null || params[i].equals(""))
				throw new IllegalArgumentException("ParamName must not be empty");
			// Pairs with a null value are dropped; ("q", "a b", "page", null) gives q=a+b, since
			// form encoding in UTF-8 joins pairs with & and turns spaces into +.
			if(params[i + 1] != null)
				paramList.add(new BasicNameValuePair(params[i], params[i + 1]));
		}
		return URLEncodedUtils.format(paramList, "utf-8");
	}
	
	/** Converts pairs of strings to the string describing url with GET http request parameters added. */
	public static String constructHttpGetUrl(String... args)
	{
		if(args.length == 0)
			throw new IllegalArgumentException("Argument 'args' must contain at least one string");
		// Everything after the base URL becomes the pair list, so the total argument count must be
		// odd.
		String[] paramsArgs = new String[args.length - 1];
		for(int i = 1; i < args.length; i++)
			paramsArgs[i - 1] = args[i];
		String params = constructHttpGetParams(paramsArgs);
		String url = args[0];
		if(params.length() != 0)
		{
			// Joins with & when the URL already has a query, so /search?x=1 with y, 2 becomes
			// /search?x=1&y=2. An empty parameter string leaves the URL as it is.
			if(url.indexOf('?') == -1)
				url += '?' + params;
			else
				url += '&' + params;
		}
		return url;
	}
	
	/** Appends '/paramName/paramVal' strings to the url. */
	public static String constructHttpUrlPath(String baseUrl, String... params)
	{
		if(params.length % 2 != 0)
			throw new IllegalArgumentException("Argument 'params' must be provided in the " +
					"following form: pName, pVal, pName, pVal, ...");
		if(baseUrl == null || baseUrl.equals(""))
			throw new IllegalArgumentException("Argument 'baseUrl' must not be empty");
		// Only one trailing slash is removed; /api/ with id, 7 gives /api/id/7.
		String res = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
		for(int i = 0; i < params.length; i += 2)
		{
			if(params[i] == null || params[i].equals(""))
				throw new IllegalArgumentException("ParamName must not be empty");
			if(params[i + 1] != null)
				res += "/" + URLEncoder.encode(params[i]) +
						"/" + URLEncoder.encode(params[i + 1]);
		}
		return res;
	}

	public static String readHttpResponseAsString(HttpUriRequest request) throws IOException
	{
		// A new client is created on every call.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse res = httpClient.execute(request);
		
		// Any status other than 200, other 2xx codes included, counts as an error. The body is
		// consumed before the IOException carrying the status code and reason is thrown.
		if(res.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
		{
			if(res.getEntity() != null)
				res.getEntity().consumeContent();
			throw new IOException("Server returned error: http status was " +
					res.getStatusLine().getStatusCode() + ": " + res.getStatusLine().getReasonPhrase());
		}
		// StreamUtils reads the body stream into a string and closes it.
		return StreamUtils.readStreamAsStringAndClose(res.getEntity().getContent());
	}
	
	public static String formatHttpDate(long millis)
	{
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // The US locale keeps day and month names in English, and the GMT zone makes z print GMT,
        // giving the fixed date form that HTTP headers use.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(calendar.getTime());
    }
}
