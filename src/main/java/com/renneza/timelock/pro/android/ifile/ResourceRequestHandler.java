/*
 * Serves static web assets ahead of session handling. URIs under /styles/, /scripts/ and /images/
 * are answered from the app's www asset folder, and every other URI is passed to the
 * SessionRequestHandler parent. Stylesheets and scripts are read as UTF-8 text while the response
 * body is written, and images are streamed from the asset stream.
 */
package com.renneza.timelock.pro.android.ifile;

import com.garrovex.timelock.android.TimeLockActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpContext;

public class ResourceRequestHandler extends SessionRequestHandler {

	public ResourceRequestHandler(TimeLockActivity activity) {
		super(activity);
	}

	/**
	 * The /images/ branch is the only one that sets 404, which happens when res returns null
	 * because the asset could not be opened.
	 */
	public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
		String uri = request.getRequestLine().getUri();

		if (uri.startsWith("/styles/")) {
			HttpEntity entity = css(uri);
			response.setEntity(entity);
		} else if (uri.startsWith("/scripts/")) {
			HttpEntity entity = js(uri);
			response.setEntity(entity);

		} else if (uri.startsWith("/images/")) {
			HttpEntity entity = res(uri);
			response.setEntity(entity);
			if (entity == null)
				response.setStatusCode(HttpStatus.SC_NOT_FOUND);
		} else
			super.handle(request, response, context);

	}

	private HttpEntity css(final String uri) {
		String contentType = "text/css";
		EntityTemplate entity = new EntityTemplate(new ContentProducer() {
			// The asset is read only when the server writes the body, not when handle returns, so
			// its contents are fetched afresh for each response.
			public void writeTo(final OutputStream outstream) throws IOException {
				OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
				String resp = Utility.openHTMLString(activity, "www" + uri);
				writer.write(resp);
				writer.flush();
			}
		});
		entity.setContentType(contentType);

		return entity;
	}

	private HttpEntity js(final String uri) {
		String contentType = "application/javascript";
		EntityTemplate entity = new EntityTemplate(new ContentProducer() {
			public void writeTo(final OutputStream outstream) throws IOException {
				OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
				String resp = Utility.openHTMLString(activity, "www" + uri);
				writer.write(resp);
				writer.flush();
			}
		});
		entity.setContentType(contentType);

		return entity;
	}

	/**
	 * Every image is labelled image/png whatever its extension. The declared length is what
	 * available() reports for the asset stream, and any exception leaves the result null.
	 */
	private HttpEntity res(String uri) {
		InputStreamEntity entity = null;

		try {
			InputStream is = activity.getAssets().open("www" + uri);

			entity = new InputStreamEntity(is, is.available());

			String contentType = "image/png";
			entity.setContentType(contentType);

		} catch (Exception e) {
		}

		return entity;
	}
}
