/*
 * Answers the web page's API calls using a Session passed in by the caller. /validate compares a
 * posted colon-separated pair with the application's cached passcode and sets the session's login
 * flag, and logout clears it. Every other URI is matched by substring in a fixed order; those
 * branches mostly read the body and log it, and only some of them set a reply.
 */
package com.renneza.timelock.pro.android.ifile;

import android.content.Context;
import android.util.Log;

import com.garrovex.timelock.android.TimeLockApplication;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class SampleApiRequestHandler implements HttpRequestHandler {

	/**
	 * The same Session instance given to the constructor, so login written here is visible
	 * wherever that instance is read.
	 */
	private final Session session;

	public SampleApiRequestHandler(final Context context, final Session session) {
		super();
		this.session = session;
	}

	public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException, IOException {
		String uri = request.getRequestLine().getUri();
		// /validate is matched exactly and the rest by contains, so the order of the chain decides
		// ties: a URI containing both "filter" and "logout" only logs the filter branch.
		if ("/validate".equals(uri)) {
			// Login is cleared first, so a request with no body, or with a malformed one, ends
			// logged out and gets "false".
			session.login = false;
			if (request instanceof HttpEntityEnclosingRequest) {
				HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;
				HttpEntity entity = entityRequest.getEntity();
				// the body holds the passcode, so it is checked but not logged
				String[] segs = Utility.convertStreamToString(entity.getContent()).split(":");
				try {
					// Needs exactly two colon-separated integers: "3:7" passes 3 and 7 to
					// buildPasscode, while "3:7:1" or "x:7" leave login false.
					session.login = segs.length == 2
							&& TimeLockApplication.buildPasscode(Integer.parseInt(segs[0]), Integer.parseInt(segs[1])).equals(TimeLockApplication.cachePasscode());
				} catch (NumberFormatException e) {
				}
				Log.d("meobu", "/validate");
			}
			// The reply is the text "true" or "false" taken from the login flag.
			StringEntity entity = new StringEntity(String.valueOf(session.login));
			response.setEntity(entity);

		} else if (uri.contains("filter")) {
			Log.d("meobu", "filter   uri: " + uri);
		} else if (uri.contains("logout")) {
			Log.d("meobu", "logout");
			// Logout clears the flag and always answers "true".
			session.login = false;
			StringEntity entity = new StringEntity("true");
			response.setEntity(entity);
		} else if (uri.contains("newFolder")) {
			if (request instanceof HttpEntityEnclosingRequest) {
				HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;
				HttpEntity entity = entityRequest.getEntity();
				String post = Utility.convertStreamToString(entity.getContent());
				Log.d("meobu", "newFoler   post: " + post);
			}
			StringEntity entity = new StringEntity("true");
			response.setEntity(entity);
		} else if (uri.contains("enterPasscode")) {
			// The body is consumed, but no response entity is set in this branch.
			if (request instanceof HttpEntityEnclosingRequest) {
				HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;
				HttpEntity entity = entityRequest.getEntity();
				// the body holds the passcode, so it is read but not logged
				Utility.convertStreamToString(entity.getContent());
				Log.d("meobu", "enterPasscode");
			}
		} else if (uri.contains("downloadFile")) {
			if (request instanceof HttpEntityEnclosingRequest) {
				HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;
				HttpEntity entity = entityRequest.getEntity();
				String post = Utility.convertStreamToString(entity.getContent());
				Log.d("meobu", "downloadFile   post: " + post);
			}
		} else if (uri.contains("deleteFile")) {
			if (request instanceof HttpEntityEnclosingRequest) {
				HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;
				HttpEntity entity = entityRequest.getEntity();
				String post = Utility.convertStreamToString(entity.getContent());
				Log.d("meobu", "deleteFile   post: " + post);
			}
		} else if (uri.contains("uploadFile")) {
			if (request instanceof HttpEntityEnclosingRequest) {
				HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;
				HttpEntity entity = entityRequest.getEntity();
				// Only the declared length is logged; the upload body is never read here.
				Log.d("meobu", "uploadFile   length: " + entity.getContentLength());
			}
		} else
			Log.d("meobu", "ApiRequest.uri: " + uri);

	}
}
