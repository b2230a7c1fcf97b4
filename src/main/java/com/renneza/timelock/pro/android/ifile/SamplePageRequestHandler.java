/*
 * Serves the browser pages of the web file manager. handle sends each request URI by prefix to a
 * stylesheet, script or image read from the app's "www" assets. Any other URI gets a generated
 * index page when the shared Session is logged in, and the login page when it is not. The index
 * page is index.html with its {BACK_BUTTON}, {FILTER_MENU}, {CREATE_FOLDER}, {DROP_ZONE} and
 * {GRID_CONTENT} placeholders replaced, and indexFiles supplies the grid markup. Only the
 * Session's login flag is read here, so a login change made elsewhere through the same object
 * takes effect on the next request.
 */
package com.renneza.timelock.pro.android.ifile;

import android.content.Context;
import android.util.Log;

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
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class SamplePageRequestHandler implements HttpRequestHandler  {
	private final Context context;
    private final Session session;
    
	public SamplePageRequestHandler(Context context, Session session) {
		super();
		this.context = context;
        this.session = session;
	}
	
	@Override
	public void handle(HttpRequest request, HttpResponse response,
			HttpContext httpContext) throws HttpException, IOException {
		// The URI is the raw request target, so a query string stays in it; "/styles/a.css?v=1" is
		// looked up as the asset "www/styles/a.css?v=1".
		String requestedURI = request.getRequestLine().getUri();
		Log.d("meobu", "PageRequest.uri: "+ requestedURI);
		// The static prefixes are tested before session.login, so styles, scripts and images are
		// served whether or not the client is logged in.
		if(requestedURI.startsWith("/styles/") ){
			response.setEntity(css(requestedURI));
		}else if(requestedURI.startsWith("/scripts/")){
			response.setEntity(js(requestedURI));
		}else if(requestedURI.startsWith("/images/")){
            response.setEntity(res(requestedURI));
            // res returns null when the asset cannot be opened, and only then is the status 404. A
            // missing stylesheet or script still gets a 200 with an empty body, because
            // openHTMLString yields "" on failure.
            if(response.getEntity() == null)
            	response.setStatusCode(HttpStatus.SC_NOT_FOUND);
		}else if(session.login){
			// The whole URI, for example "/NOTES", is passed on as the selected folder and decides
			// which controls the page shows.
			response.setEntity(index(requestedURI));
		}else{
			response.setEntity(login());
		}
	}
	
	/**
	 * The asset is read inside writeTo, so login.html is loaded only when the server writes the
	 * response body, not when the entity is built.
	 */
	private HttpEntity login() {
		String contentType = "text/html";
		EntityTemplate body = new EntityTemplate(
				new ContentProducer() {
					public void writeTo(final OutputStream outstream) throws IOException {
						OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
						String response = Utility.openHTMLString(context, "www/login.html");
						writer.write(response);
						// OutputStreamWriter buffers its output, and without this flush part or
						// all of the page might never reach the stream. The writer is not closed,
						// which leaves the stream to the entity's caller.
						writer.flush();
					}
				});
		body.setContentType(contentType);
		return body;
	}
	
	/**
	 * indexHtml compares these folder URIs exactly with the request URI. "/NOTES/" or "/notes"
	 * therefore do not match and get the full set of controls.
	 */
	public static final String ROOT = "/";
	public static final String SECURED = "/SECURED";
	public static final String NOTES = "/NOTES";
	public static final String INTRUDER = "/INTRUDER";
	public static final String VOICES = "/VOICES";
	public static final String EMAIL = "/EMAILATTACHMENT";
	
	private String indexHtml(final String selFolder){		
		String html = Utility.openHTMLString(context, "www/index.html");
		// The back link is left out only for exactly "/". Every other URI, including unknown ones,
		// gets a link back to "/".
		if(ROOT.equals(selFolder))
			html = html.replace("{BACK_BUTTON}", "");
		else
			html = html.replace("{BACK_BUTTON}", "<a href=\"/\" class=\"backButton\"><img src=\"images/icon_back.png\" alt=\"back\">Back</a>");
		
		// For the five special folders the filter menu, create-folder button and drop zone are
		// blanked out. Every other URI gets all three.
		if(SECURED.equals(selFolder) || NOTES.equals(selFolder) || INTRUDER.equals(selFolder) || VOICES.equals(selFolder) || EMAIL.equals(selFolder)){
			html = html.replace("{FILTER_MENU}", "")
					.replace("{CREATE_FOLDER}", "")
					.replace("{DROP_ZONE}", "");
		}else{
			// The {ItemAllClass}, {ItemImgClass} and {ItemVideoClass} placeholders inside this
			// menu are inserted as they are; this method does not replace them.
			StringBuffer strFilterControl = new StringBuffer();
			strFilterControl.append("<h2>FILTER</h2>")
							.append("<ul class=\"leftNav\" id=\"filter\">")
							.append("<li class=\"{ItemAllClass}\"><a href=\"#\" class=\"itemAll\">All</a></li>")
							.append("<li class=\"{ItemImgClass}\"><a href=\"#\" class=\"itemImg\">Images</a></li>")
							.append("<li class=\"{ItemVideoClass}\"><a href=\"#\" class=\"itemVideo\">Video</a></li>")
							.append("</ul>");
			html = html.replace("{FILTER_MENU}", strFilterControl.toString())
					.replace("{CREATE_FOLDER}", "<a href=\"#\" class=\"createFolderButton\" onclick='newFolder();'></a>")
					.replace("{DROP_ZONE}", "<div class=\"dropZone\" id=\"dropZone\"><div class=\"dropZoneActive\"></div></div>");
		}
		
		// The grid is filled last. String.replace substitutes every occurrence of the placeholder
		// in the template.
		String strFiles = indexFiles(selFolder);
		html = html.replace("{GRID_CONTENT}", strFiles);		
		return html;
	}
	
	/**
	 * Builds the grid's list items. Four fixed tiles link to /SECURED, /NOTES, /INTRUDER and
	 * /VOICES, followed by a folder tile, an image tile with download and delete controls, and a
	 * text tile. selFolder is not read, so every folder gets the same markup.
	 */
	private String indexFiles(final String selFolder){
		StringBuffer strFile = new StringBuffer("");
		
		//return link to folder
		strFile.append("<li>")
			.append("<a href=\"/SECURED\" ><img src=\"images/secured_folder.png\" " +
					"alt=\"thumbnail\" style=\"border-width:0px; box-shadow: 0px 0px 0px #ffffff;\"></a>")
		.append("</li>");
		strFile.append("<li>")
			.append("<a href=\"/NOTES\" ><img src=\"images/notes_folder.png\" " +
					"alt=\"thumbnail\" style=\"border-width:0px; box-shadow: 0px 0px 0px #ffffff;\"></a>")
		.append("</li>");
		strFile.append("<li>")
			.append("<a href=\"/INTRUDER\" ><img src=\"images/intruder_folder.png\" " +
					"alt=\"thumbnail\" style=\"border-width:0px; box-shadow: 0px 0px 0px #ffffff;\"></a>")
		.append("</li>");
		strFile.append("<li>")
			.append("<a href=\"/VOICES\" ><img src=\"images/voices_folder.png\" " +
					"alt=\"thumbnail\" style=\"border-width:0px; box-shadow: 0px 0px 0px #ffffff;\"></a>")
		.append("</li>");
		
		// Both values are empty, so this tile renders href="" and an empty label.
		String folderPath = "";
		String folderName = "";
		
		strFile.append("<li>")
				.append("<a href=\"" + folderPath + "\">" +
						"<img src=\"images/folder.png\" alt=\"thumbnail\" style=\"border-width:0px; box-shadow: 0px 0px 0px #ffffff;\">" +
						"<label style=\"position:absolute; top:140px; left: 0px; padding:5px; color:#fff; width:100%; text-align: center; background-color:rgba(0,0,0, 0.5)\">" + folderName + "</label>" +
						"</a>")			
			.append("</li>");
		
		// video is always true, so the videoIcon overlay is always added to this tile.
		boolean video = true;
		String thumbPath = "images/email_attachment_folder.png";
		String filePath = "";
		String downloadPath = "";
		
		strFile.append("<li>")
				.append("<a href=\"" + filePath + "\">" +
						"<img src=\"" + thumbPath + "\" alt=\"thumbnail\"></a>")			
			.append("<div class=\"control\">")
			.append("<a href=\"#\" class=\"downloadBut\" onclick=\"return downloadFile('" + downloadPath + "');\"></a>")
			.append("<a href=\"#\" class=\"deleteBut\" onclick=\"return deleteFile('" + downloadPath + "');\"></a>")
			.append("</div>");			
		if(video) {
			strFile.append("<div class=\"videoIcon\"></div>");
		}
		strFile.append("</li>");
		
		String filePath2 = "";
		// The <br/> tags split the label into separate visual lines: title, a blank line,
		// createdDate, then size.
		String title = "title<br/><br/>createdDate<br/>size";
		String downloadPath2 = "";
		strFile.append("<li style=\"border:solid 1px #303030; background-color:#222222\">")
			.append("<a href=\"" + filePath2 + "\" style=\"color:#fff; font-size:13px; display:block; padding:10px;\"><span style=\"padding:5px;\">" + title + "</span></a>")
			.append("<div class=\"control\">")
			.append("<a href=\"#\" class=\"downloadBut\" onclick=\"return downloadFile('" + downloadPath2 + "');\"></a>")
			.append("<a href=\"#\" class=\"deleteBut\" onclick=\"return deleteFile('" + downloadPath2 + "');\"></a>")				
			.append("</div>")
		.append("</li>");
			
		return strFile.toString();
	}
	
	/**
	 * StringEntity encodes the whole page as UTF-8 at this point, unlike the lazily written
	 * template entities. If building fails, the response becomes a plain "Error: ..." text. If
	 * even that throws, null is returned and handle sets a null entity.
	 */
	private HttpEntity index(final String selFolder) {		
		HttpEntity body = null;
		try{
			String html = indexHtml(selFolder); 
			body = new StringEntity(html, "UTF-8");
			String contentType = "text/html";		
		    ((StringEntity)body).setContentType(contentType);
		}catch(Exception e){
			body = null;
			try {
				body = new StringEntity("Error: " + e.toString());
			} catch (Exception e1) {	}			
		}	
		return body;
	}
	
	/**
	 * The URI is appended to "www", so "/styles/main.css" reads the asset "www/styles/main.css".
	 */
	private HttpEntity css(final String uri) {
		String contentType = "text/css";
		EntityTemplate body = new EntityTemplate(
				new ContentProducer() {
					public void writeTo(final OutputStream outstream) throws IOException {
						OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
						String response = Utility.openHTMLString(context, "www" + uri);
						writer.write(response);
						writer.flush();
					}
				});
		body.setContentType(contentType);
		return body;
	}
	
	/**
	 * Works the same way as css, with "/scripts/app.js" read from "www/scripts/app.js" and sent as
	 * application/javascript.
	 */
	private HttpEntity js(final String uri) {
		String contentType = "application/javascript";
		EntityTemplate body = new EntityTemplate(
				new ContentProducer() {
					public void writeTo(final OutputStream outstream) throws IOException {
						OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
						String response = Utility.openHTMLString(context, "www" + uri);
						writer.write(response);
						writer.flush();
					}
				});
		body.setContentType(contentType);
		
		return body;
	}
	
	/**
	 * Every image is labelled image/png, whatever its extension. The content length comes from
	 * is.available() at the moment the asset is opened.
	 */
	private HttpEntity res(final String uri) {
		HttpEntity body = null;
		try{
			InputStream is = context.getAssets().open("www" + uri);
			InputStreamEntity ise = new InputStreamEntity(is,  is.available());
			ise.setContentType("image/png");
			body = ise;
		}catch(Exception e){			
			body = null;
		}
		return body;
	}
}
