/*
 * Serves the logged-in index page of the embedded HTTP server. For the fixed listing paths and
 * /folder/ paths, it loads the www/index.html asset, fills its layout placeholders, and puts list
 * items built from the application's folder tree into {GRID_CONTENT}. extractFolderId turns the
 * URI into a folder id, which is used both for the secured-folder passcode check and to pick the
 * node to list. Listing a node stores its id in the session's lastFolder and reads the session's
 * filter for media items. Notes and voice memos come from their own data sources.
 */
package com.renneza.timelock.pro.android.ifile;

import android.text.TextUtils;
import android.util.Log;

import com.garrovex.timelock.android.TimeLockActivity;
import com.garrovex.timelock.android.TimeLockApplication;
import com.garrovex.timelock.android.activity.IFileActivity_1Server;
import com.garrovex.timelock.android.data.TimeLockContentsDataSource;
import com.garrovex.timelock.android.data.TimeLockFolder;
import com.garrovex.timelock.android.data.TimeLockFoldersDataSource;
import com.garrovex.timelock.android.data.TimeLockNode;
import com.garrovex.timelock.android.data.TimeLockNote;
import com.garrovex.timelock.android.data.TimeLockNotesDataSource;
import com.garrovex.timelock.android.data.TimeLockVoice;
import com.garrovex.timelock.android.data.TimeLockVoicesDataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

public class IndexRequestHandler extends ResourceRequestHandler {

	/**
	 * Paths matched by exact equality in handleLoggedIn and by prefix in extractFolderId, where
	 * each maps to a fixed TimeLockApplication folder id.
	 */
	public static final String ROOT = "/";
	public static final String SECURED = "/SECURED";
	public static final String NOTES = "/NOTES";
	public static final String INTRUDER = "/INTRUDER";
	public static final String VOICES = "/VOICES";
	public static final String EMAIL = "/EMAILATTACHMENT";

	/**
	 * The text after this prefix is parsed as the folder id, so "/folder/12" lists folder 12.
	 */
	private static final String FOLDER_PATH_PREFIX = "/folder/";
	/**
	 * Link prefixes written into the grid: a media item with id 7 links to "/media/7", and its
	 * thumbnail link is this thumbnail prefix followed by the item's thumbnail value.
	 */
	protected static final String MEDIA_PATH_PREFIX = "/media/";
	protected static final String MEDIA_THUMBNAIL_PATH_PREFIX = "/media-thumbnail/";
	protected static final String NOTE_PATH_PREFIX = "/note/";
	protected static final String VOICE_PATH_PREFIX = "/memo/";

	public IndexRequestHandler(TimeLockActivity activity) {
		super(activity);
	}

	/**
	 * Fixed paths must match exactly, so "/NOTES?x" goes to handleApi, while "/folder/3?x" still
	 * matches by prefix and is rendered.
	 */
	public void handleLoggedIn(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
		String uri = request.getRequestLine().getUri();

		if (ROOT.equals(uri) || SECURED.equals(uri) || NOTES.equals(uri) || INTRUDER.equals(uri) || VOICES.equals(uri) || EMAIL.equals(uri)
				|| uri.startsWith(FOLDER_PATH_PREFIX)) {
			// the secured folder opens once its passcode is entered again on this session
			if (extractFolderId(uri) == TimeLockApplication.SECURED && ((TimeLockApplication) activity.getApplication()).getSecuredFolderPassword()
					&& !session().secured) {
				// The reply is 403 with no body. Because the check uses the parsed id, a
				// "/folder/N" URI whose N equals the secured id is refused as well.
				response.setStatusCode(HttpStatus.SC_FORBIDDEN);
				return;
			}
			try {
				// Any exception while building the page becomes a 500 with no body.
				String html = indexHtml(uri);
				// The body is encoded as UTF-8, and its content type is then set to text/html.
				StringEntity entity = new StringEntity(html, "UTF-8");
				String contentType = "text/html";
				entity.setContentType(contentType);
				response.setEntity(entity);
			} catch (Exception e) {
				response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			}
		} else
			handleApi(request, response, context);

	}

	/**
	 * Fallback for every URI this class does not render; it only logs the URI and leaves the
	 * response as it was.
	 */
	public void handleApi(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
		String uri = request.getRequestLine().getUri();
		Log.d("meobu", "Unsupported: " + uri);
	}

	/**
	 * Layout placeholders are replaced before the grid is inserted, so placeholder-like text
	 * inside folder names is not substituted.
	 */
	private String indexHtml(String uri) {
		String html = Utility.openHTMLString(activity, "www/index.html");
		html = indexHtmlPostProcess(uri, html);
		final String files = indexHtmlGetContent(uri);
		html = html.replace("{GRID_CONTENT}", files);
		return html;
	}

	/**
	 * The root page gets no back button, and every other page links back to "/". The notes,
	 * intruder, voice and attachment pages drop the filter menu, create-folder button and drop
	 * zone; all other pages get them. The filter markup keeps its {Item...Class} placeholders,
	 * which this method does not fill.
	 */
	private String indexHtmlPostProcess(String uri, String html) {
		if (ROOT.equals(uri))
			html = html.replace("{BACK_BUTTON}", "");
		else
			html = html
					.replace("{BACK_BUTTON}",
							"<a href=\"/\" class=\"backButton\"><img src=\"/images/icon_back.png\" alt=\"back\">Back</a>");
		if (NOTES.equals(uri) || INTRUDER.equals(uri) || VOICES.equals(uri) || EMAIL.equals(uri))
			html = html.replace("{FILTER_MENU}", "").replace("{CREATE_FOLDER}", "").replace("{DROP_ZONE}", "");
		else
			html = html
					.replace(
							"{FILTER_MENU}",
							"<h2>FILTER</h2><ul class=\"leftNav\" id=\"filter\">"
									+ "<li class=\"{ItemAllClass}\"><a href=\"#\" class=\"itemAll\">All</a></li>"
									+ "<li class=\"{ItemImgClass}\"><a href=\"#\" class=\"itemImg\">Images</a></li>"
									+ "<li class=\"{ItemVideoClass}\"><a href=\"#\" class=\"itemVideo\">Video</a></li>" + "</ul>")
					.replace("{CREATE_FOLDER}", "<a href=\"#\" class=\"createFolderButton\" onclick='newFolder();'></a>")
					.replace("{DROP_ZONE}", "<div class=\"dropZone\" id=\"dropZone\">" + "<div class=\"dropZoneActive\"></div>" + "</div>");
		return html;
	}

	/**
	 * Builds the grid in a fixed order: subfolders first, then media items, then notes or voice
	 * memos when the node is one of those folders. An unknown folder id yields an empty string.
	 */
	protected String indexHtmlGetContent(String uri) {
		TimeLockApplication app = (TimeLockApplication) activity.getApplication();
		IFileActivity_1Server act = (IFileActivity_1Server) activity;
		TimeLockContentsDataSource cds = act.getDataSource();
		TimeLockFoldersDataSource fds = act.getDataSourceFolder();
		// Called with the contents and folders data sources before the tree is read through
		// getFolder.
		app.loadDataIfAny(cds, fds);

		StringBuilder html = new StringBuilder("");

		int folderid = extractFolderId(uri);
		TimeLockNode node = app.getFolder(folderid);
		if (node != null) {
			// Set only when the node exists, so a URI with an unknown id leaves lastFolder at its
			// previous value.
			this.session().lastFolder = folderid;
			for (int i = 0; i < node.getFolders().size(); i++) {
				TimeLockFolder folder = node.getFolders().get(i);
				String folderstring = getFolderString(folder, app);
				html.append(folderstring);
			}

			for (int i = 0; i < node.getContents().size(); i++) {
				TimeLockApplication.Data data = node.getContents().get(i);
				String datastring = getDataString(data, node);
				html.append(datastring);
			}

			// notes folder
			if (node.getId() == TimeLockApplication.NOTES) {
				TimeLockNotesDataSource nds = act.getDataSourceNotes();
				ArrayList<TimeLockNote> list = nds.retrieve(0, Integer.MAX_VALUE);
				for (TimeLockNote note : list) {
					// Name and content are decoded with the cached passcode before rendering. A
					// null or empty stored field sets its readable value to null instead.
					if (note.getName() != null && note.getName().length() > 0)
						note.setNameReadable(note.getName(), act.getCachePasscode());
					else
						note.setNameReadable(null);
					if (note.getContent() != null && note.getContent().length() > 0)
						note.setContentReadable(note.getContent(), act.getCachePasscode());
					else
						note.setContentReadable(null);

					String notestring = getNoteString(note);
					html.append(notestring);
				}
			}

			// voice memos folder
			if (node.getId() == TimeLockApplication.VOICES) {
				TimeLockVoicesDataSource vds = act.getDataSourceVoices();
				ArrayList<TimeLockVoice> list = vds.retrieve(0, Integer.MAX_VALUE);
				for (TimeLockVoice voice : list) {
					String voicestring = getVoiceString(voice);
					html.append(voicestring);
				}
			}
		}

		return html.toString();
	}

	/**
	 * Prefixes are tested in order and the first match wins, so "/SECUREDX" also maps to the
	 * secured id. For other URIs, "/folder/" is located anywhere in the string: "/folder/42" gives
	 * 42, while "/folder/" and "/folder/abc" keep the root id because an empty string is skipped
	 * and the parse error is swallowed.
	 */
	private int extractFolderId(String uri) {
		int folderid = TimeLockApplication.ROOT;
		if (uri.startsWith(SECURED))
			folderid = TimeLockApplication.SECURED;
		else if (uri.startsWith(NOTES))
			folderid = TimeLockApplication.NOTES;
		else if (uri.startsWith(INTRUDER))
			folderid = TimeLockApplication.INTRUDER;
		else if (uri.startsWith(VOICES))
			folderid = TimeLockApplication.VOICES;
		else if (uri.startsWith(EMAIL))
			folderid = TimeLockApplication.ATTACHMENTS;
		else {
			int index = uri.indexOf(FOLDER_PATH_PREFIX);
			if (index >= 0) {
				index += FOLDER_PATH_PREFIX.length();
				String idstring = uri.substring(index);
				try {
					if (idstring.length() > 0)
						folderid = Integer.parseInt(idstring);
				} catch (Exception ex) {
				}
			}
		}
		return folderid;
	}

	/**
	 * Special folders render as icons without labels and return an empty string when the matching
	 * shouldDisplay flag is off; the attachments folder has no such check. Ordinary folders link
	 * to "/folder/<id>" with an HTML-encoded label, and String.valueOf turns a null name into the
	 * text "null".
	 */
	private String getFolderString(TimeLockFolder folder, TimeLockApplication app) {
		if (folder.getId() == TimeLockApplication.SECURED) {
			// When the secured folder has a password, its tile calls enterPasscode() instead of
			// navigating; otherwise it links straight to /SECURED.
			if (app.shouldDisplaySecuredFolder())
				return app.getSecuredFolderPassword() ? "<li>"
						+ "<a href=\"#\" onclick=\"enterPasscode(); return false;\"><img src=\"/images/secured_folder.png\" alt=\"thumbnail\" style=\"border-width:0px; box-shadow: 0px 0px 0px #ffffff;\"></a>"
						+ "</li>" : "<li>"
						+ "<a href=\"/SECURED\" ><img src=\"/images/secured_folder.png\" alt=\"thumbnail\" style=\"border-width:0px; box-shadow: 0px 0px 0px #ffffff;\"></a>"
						+ "</li>";
			else
				return "";
		} else if (folder.getId() == TimeLockApplication.NOTES) {
			if (app.shouldDisplayNotesFolder())
				return "<li>"
						+ "<a href=\"/NOTES\" ><img src=\"/images/notes_folder.png\" alt=\"thumbnail\" style=\"border-width:0px; box-shadow: 0px 0px 0px #ffffff;\"></a>"
						+ "</li>";
			else
				return "";
		} else if (folder.getId() == TimeLockApplication.VOICES) {
			if (app.shouldDisplayVoicesFolder())
				return "<li>"
						+ "<a href=\"/VOICES\" ><img src=\"/images/voices_folder.png\" alt=\"thumbnail\" style=\"border-width:0px; box-shadow: 0px 0px 0px #ffffff;\"></a>"
						+ "</li>";
			else
				return "";
		} else if (folder.getId() == TimeLockApplication.ATTACHMENTS) {
			return "<li>"
					+ "<a href=\"/EMAILATTACHMENT\" ><img src=\"/images/email_attachment_folder.png\" alt=\"thumbnail\" style=\"border-width:0px; box-shadow: 0px 0px 0px #ffffff;\"></a>"
					+ "</li>";
		} else if (folder.getId() == TimeLockApplication.INTRUDER) {
			if (app.shouldDisplayIntruderFolder())
				return "<li>"
						+ "<a href=\"/INTRUDER\" ><img src=\"/images/intruder_folder.png\" alt=\"thumbnail\" style=\"border-width:0px; box-shadow: 0px 0px 0px #ffffff;\"></a>"
						+ "</li>";
			else
				return "";
		} else
			return "<li>"
					+ "<a href=\"/folder/"
					+ folder.getId()
					+ "\"><img src=\"/images/folder.png\" alt=\"thumbnail\" style=\"border-width:0px; box-shadow: 0px 0px 0px #ffffff;\"><label style=\"position:absolute; top:140px; left: 0px; padding:5px; color:#fff; width:100%; text-align: center; background-color:rgba(0,0,0, 0.5)\">"
					+ TextUtils.htmlEncode(String.valueOf(folder.getName())) + "</label></a>" + "</li>";
	}

	/**
	 * With filter 0, or any value other than 1 or 2, every item is shown. An item counts as video
	 * only when its data type equals the ordinal of ItemViewDataType.Video.
	 */
	private String getDataString(TimeLockApplication.Data data, TimeLockFolder folder) {
		int filter = this.session().filter;
		// the intruder folder always shows every item
		if (folder.getId() == TimeLockApplication.INTRUDER)
			filter = 0;

		boolean video = data.getDataType() == TimeLockApplication.ItemViewData.ItemViewDataType.Video.ordinal();
		// filter 1 shows images only, filter 2 shows videos only
		if ((filter == 1 && video) || (filter == 2 && !video))
			return "";

		// The thumbnail URI uses the item's thumbnail value, while the view, download and delete
		// links all use the same "/media/<id>" URI.
		String fileThumbnailUri = MEDIA_THUMBNAIL_PATH_PREFIX + data.getDataThumbnail();
		String fileViewUri = MEDIA_PATH_PREFIX + data.getDataId();
		String fileActionUri = fileViewUri;
		StringBuilder files = new StringBuilder("");
		files.append("<li>");
		files.append("<a href=\"" + fileViewUri + "\"><img src=\"" + fileThumbnailUri + "\" alt=\"thumbnail\"></a>");
		files.append("<div class=\"control\">");
		files.append("<a href=\"#\" class=\"downloadBut\" onclick=\"return downloadFile('" + fileActionUri + "');\"></a>");
		files.append("<a href=\"#\" class=\"deleteBut\" onclick=\"return deleteFile('" + fileActionUri + "');\"></a>");
		files.append("</div>");
		// Only video tiles get the extra overlay div.
		if (video)
			files.append("<div class=\"videoIcon\"></div>");
		files.append("</li>");

		return files.toString();
	}

	/**
	 * The tile text is the encoded name, the date string and the length of the decoded content in
	 * characters, so a 40-character note shows 40. View, download and delete all point at
	 * "/note/<id>".
	 */
	private String getNoteString(TimeLockNote note) {
		String noteViewUri = NOTE_PATH_PREFIX + note.getId();
		String noteText = TextUtils.htmlEncode(String.valueOf(note.getNameReadable())) + "<br/><br/>" + note.getDateString() + "<br/>" + note.getContentReadable().length();
		String noteActionUri = noteViewUri;
		StringBuilder files = new StringBuilder("");
		files.append("<li style=\"border:solid 1px #303030; background-color:#222222\">");
		files.append("<a href=\""
				+ noteViewUri
				+ "\" style=\"color:#fff; font-size:13px; display:block; padding:10px;\"><span style=\"padding:5px;\">"
				+ noteText + "</span></a>");
		files.append("<div class=\"control\">");
		files.append("<a href=\"#\" class=\"downloadBut\" onclick=\"return downloadFile('" + noteActionUri + "');\"></a>");
		files.append("<a href=\"#\" class=\"deleteBut\" onclick=\"return deleteFile('" + noteActionUri + "');\"></a>");
		files.append("</div>");
		files.append("</li>");
		return files.toString();
	}

	/**
	 * The size shown is File.length of the memo's path in bytes, which is 0 when no file exists
	 * there. The links all use "/memo/<id>".
	 */
	private String getVoiceString(TimeLockVoice voice) {
		String voiceViewUri = VOICE_PATH_PREFIX + voice.getId();
		String voiceText = TextUtils.htmlEncode(String.valueOf(voice.getName())) + "<br/><br/>" + voice.getDateString() + "<br/>" + new File(voice.getPath()).length();
		String voiceActionUri = voiceViewUri;
		StringBuilder files = new StringBuilder("");
		files.append("<li style=\"border:solid 1px #303030; background-color:#222222\">");
		files.append("<a href=\""
				+ voiceViewUri
				+ "\" style=\"color:#fff; font-size:13px; display:block; padding:10px;\"><span style=\"padding:5px;\">"
				+ voiceText + "</span></a>");
		files.append("<div class=\"control\">");
		files.append("<a href=\"#\" class=\"downloadBut\" onclick=\"return downloadFile('" + voiceActionUri + "');\"></a>");
		files.append("<a href=\"#\" class=\"deleteBut\" onclick=\"return deleteFile('" + voiceActionUri + "');\"></a>");
		files.append("</div>");
		files.append("</li>");
		return files.toString();
	}
}
