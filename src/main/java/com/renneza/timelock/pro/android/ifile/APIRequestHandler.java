/*
 * Answers the web file server's API requests against the safe. handleApi first loads the app's
 * data, then routes on whether the request has a body: without one, the URI itself names an item
 * to send; with one, the URI picks an action (upload, new folder, passcode check, download or
 * delete) and the body carries its argument. Media are looked up in the in-memory folder nodes,
 * while notes and voices are read from their tables. Every route that yields no entity answers
 * 404.
 */
package com.renneza.timelock.pro.android.ifile;

import com.garrovex.timelock.android.TimeLockActivity;
import com.garrovex.timelock.android.TimeLockApplication;
import com.garrovex.timelock.android.TimeLockApplication.Data;
import com.garrovex.timelock.android.TimeLockApplication.ItemViewData.ItemViewDataType;
import com.garrovex.timelock.android.activity.IFileActivity_1Server;
import com.garrovex.timelock.android.data.TimeLockMediaFileLayer;
import com.garrovex.timelock.android.data.TimeLockNode;
import com.garrovex.timelock.android.data.TimeLockNote;
import com.garrovex.timelock.android.data.TimeLockVoice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

import meobu.android.base.MeobuFileTools;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

/**
 * The site's API: an item's media, thumbnail, note or memo, and the POSTs that manage the safe.
 */
public class APIRequestHandler extends IndexRequestHandler {

	/**
	 * Matches the extension at the very end of the name, ignoring case: "Clip.MOV" matches,
	 * "clip.mov.txt" does not.
	 */
	private static final String VIDEO_NAME = "(?i).*\\.(mp4|m4v|3gp|mov|mkv|webm|avi)$";

	public APIRequestHandler(TimeLockActivity activity) {
		super(activity);
	}

	@Override
	public void handleApi(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
		String uri = request.getRequestLine().getUri();
		IFileActivity_1Server act = (IFileActivity_1Server) activity;
		TimeLockApplication app = (TimeLockApplication) activity.getApplication();
		// Loading comes before any lookup, because findData walks the application's in-memory
		// nodes.
		app.loadDataIfAny(act.getDataSource(), act.getDataSourceFolder());
		// Only entity-enclosing requests such as POST have a body; a GET leaves posted null and
		// takes the item branch.
		HttpEntity posted = request instanceof HttpEntityEnclosingRequest ? ((HttpEntityEnclosingRequest) request).getEntity() : null;
		HttpEntity entity = null;
		if (posted == null) {
			entity = itemEntity(uri, act, app);
		} else if ("/uploadFile".equals(uri)) {
			// A missing X-File-Name header gives an empty name, which never matches VIDEO_NAME, so
			// the upload is stored as a photo.
			String name = request.getFirstHeader("X-File-Name") == null ? "" : request.getFirstHeader("X-File-Name").getValue();
			entity = new StringEntity(String.valueOf(upload(posted.getContent(), name, act, app)));
		} else {
			// Every other action reads its whole body as a string argument.
			String body = Utility.convertStreamToString(posted.getContent());
			if ("/newFolder".equals(uri)) {
				// The new folder is created under the session's lastFolder, the folder the browser
				// last showed.
				app.addFolder(body, session().lastFolder, act.getDataSourceFolder());
				entity = new StringEntity("true");
			} else if ("/enterPasscode".equals(uri)) {
				// The result is kept in the session and also echoed back as "true" or "false".
				session().secured = isPasscode(body);
				entity = new StringEntity(String.valueOf(session().secured));
			} else if ("/downloadFile".equals(uri)) {
				// The body holds an item URI of the same form as a GET path; the attachment header
				// is added only when the item exists.
				entity = itemEntity(body, act, app);
				if (entity != null) {
					response.addHeader("Content-Disposition", "attachment; filename=\"" + fileName(body, app) + "\"");
				}
			} else if ("/deleteFile".equals(uri) && delete(body, act, app)) {
				entity = new StringEntity("true");
			}
		}
		if (entity == null) {
			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
		} else {
			response.setEntity(entity);
		}
	}

	private boolean isPasscode(String body) {
		// The body must be two integers such as "12:34", which go through buildPasscode and are
		// compared with the cached passcode; "12", "1:2:3" or "a:b" all give false.
		String[] segs = body.split(":");
		try {
			return segs.length == 2 && TimeLockApplication.buildPasscode(Integer.parseInt(segs[0]), Integer.parseInt(segs[1]))
					.equals(activity.getCachePasscode());
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** The item that an URI names, or null. */
	private HttpEntity itemEntity(String uri, IFileActivity_1Server act, TimeLockApplication app) throws IOException {
		if (uri.startsWith(MEDIA_THUMBNAIL_PATH_PREFIX)) {
			// For thumbnails, the rest of the URI is a thumbnail path, matched exactly against
			// stored thumbnail paths; the file is a plain JPEG and is served as is.
			Data data = findData(app, uri.substring(MEDIA_THUMBNAIL_PATH_PREFIX.length()), 0);
			return data == null ? null : new FileEntity(new File(data.getDataThumbnail()), "image/jpeg");
		} else if (uri.startsWith(MEDIA_PATH_PREFIX)) {
			// A non-numeric id becomes -1, which findData compares like any other id.
			final Data data = findData(app, null, id(uri, MEDIA_PATH_PREFIX));
			if (data == null) {
				return null;
			}
			// The passcode is captured now, because the content is produced later, when the
			// response is written.
			final String passcode = activity.getCachePasscode();
			// The EntityTemplate decrypts straight into the response stream, so no decrypted file
			// is written and the length is not known in advance.
			AbstractHttpEntity entity = new EntityTemplate(new ContentProducer() {
				@Override
				public void writeTo(OutputStream out) throws IOException {
					InputStream in = new FileInputStream(data.getDataPath());
					try {
						MeobuFileTools.decrypt(in, out, passcode, null, -1);
					} catch (Exception e) {
						// Cipher failures are wrapped because writeTo may only throw IOException.
						throw new IOException(e);
					} finally {
						in.close();
					}
				}
			});
			// The content type comes from the item type alone.
			entity.setContentType(isVideo(data) ? "video/mp4" : "image/jpeg");
			return entity;
		} else if (uri.startsWith(NOTE_PATH_PREFIX)) {
			TimeLockNote note = findNote(act, id(uri, NOTE_PATH_PREFIX));
			if (note == null) {
				return null;
			}
			// If decryption fails, the readable content is empty and an empty text body is sent.
			note.setContentReadable(note.getContent(), activity.getCachePasscode());
			StringEntity entity = new StringEntity(note.getContentReadable(), "UTF-8");
			entity.setContentType("text/plain; charset=UTF-8");
			return entity;
		} else if (uri.startsWith(VOICE_PATH_PREFIX)) {
			TimeLockVoice voice = findVoice(act, id(uri, VOICE_PATH_PREFIX));
			if (voice == null) {
				return null;
			}
			// Guesses the type from the file name's extension and falls back to audio/mp4 when
			// there is no guess.
			String type = URLConnection.guessContentTypeFromName(voice.getPath());
			return new FileEntity(new File(voice.getPath()), type != null ? type : "audio/mp4");
		}
		return null;
	}

	/**
	 * Builds the download name from the same item URI: media become timelock plus the id with an
	 * extension chosen by type, notes become note plus the id with .txt, and anything else takes
	 * the voice file's own name; handleApi calls this only after itemEntity found the item.
	 */
	private String fileName(String uri, TimeLockApplication app) {
		if (uri.startsWith(MEDIA_PATH_PREFIX)) {
			Data data = findData(app, null, id(uri, MEDIA_PATH_PREFIX));
			return "timelock" + data.getDataId() + (isVideo(data) ? ".mp4" : ".png");
		} else if (uri.startsWith(NOTE_PATH_PREFIX)) {
			return "note" + id(uri, NOTE_PATH_PREFIX) + ".txt";
		}
		return new File(findVoice((IFileActivity_1Server) activity, id(uri, VOICE_PATH_PREFIX)).getPath()).getName();
	}

	private boolean delete(String uri, IFileActivity_1Server act, TimeLockApplication app) {
		if (uri.startsWith(MEDIA_PATH_PREFIX)) {
			Data data = findData(app, null, id(uri, MEDIA_PATH_PREFIX));
			if (data != null) {
				// The item is removed through the application with its own folder id, so the
				// matching in-memory node is used.
				app.removeData(data, act.getDataSource(), data.getDataFolder());
			}
			return data != null;
		} else if (uri.startsWith(NOTE_PATH_PREFIX)) {
			TimeLockNote note = findNote(act, id(uri, NOTE_PATH_PREFIX));
			if (note != null) {
				act.getDataSourceNotes().delete(note.getId());
			}
			return note != null;
		} else if (uri.startsWith(VOICE_PATH_PREFIX)) {
			TimeLockVoice voice = findVoice(act, id(uri, VOICE_PATH_PREFIX));
			if (voice != null) {
				act.getDataSourceVoices().delete(voice.getId());
				// The audio file is deleted after its row.
				new File(voice.getPath()).delete();
			}
			return voice != null;
		}
		return false;
	}

	/** Stores the upload as a photo or a video, by its name, into the last folder shown. */
	private boolean upload(InputStream in, String name, IFileActivity_1Server act, TimeLockApplication app) throws IOException {
		// The type is chosen from the file name alone; the content is not inspected.
		int type = (name.matches(VIDEO_NAME) ? ItemViewDataType.Video : ItemViewDataType.Photo).ordinal();
		File temp = File.createTempFile("upload", null, activity.getCacheDir());
		// The paths are created before the try block so that the catch can delete any partial
		// output.
		String[] paths = TimeLockMediaFileLayer.generateSecretPaths(activity, app.getExternalStoreEnable());
		try {
			MeobuFileTools.copy(in, temp);
			TimeLockMediaFileLayer.storeMediaFromFile(temp, type, paths, null);
			// The item is dated now and filed into the session's lastFolder.
			app.addData(paths, type, act.getDataSource(), act.getDataSourceFolder(), System.currentTimeMillis(), session().lastFolder);
			return true;
		} catch (Exception e) {
			// On any failure both outputs are deleted and false is returned, so the client gets
			// "false" rather than a 404.
			new File(paths[0]).delete();
			new File(paths[1]).delete();
			return false;
		} finally {
			temp.delete();
		}
	}

	private static int id(String uri, String prefix) {
		try {
			// Returns -1 when the part after the prefix is not an integer.
			return Integer.parseInt(uri.substring(prefix.length()));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static boolean isVideo(Data data) {
		return data.getDataType() == ItemViewDataType.Video.ordinal();
	}

	/** The item whose thumbnail is the given path, or, with no path, whose id is given. */
	private static Data findData(TimeLockApplication app, String thumbnail, int id) {
		// Holds the application's monitor while walking the nodes, which excludes any other code
		// that synchronizes on the same object.
		synchronized (app) {
			for (TimeLockNode node : app.getHashNodeForSafeActivityFolderName().values()) {
				for (Data data : node.getContents()) {
					// A thumbnail path, when given, takes precedence over the id; the first match
					// wins.
					if (thumbnail != null ? thumbnail.equals(data.getDataThumbnail()) : data.getDataId() == id) {
						return data;
					}
				}
			}
		}
		return null;
	}

	private static TimeLockNote findNote(IFileActivity_1Server act, int id) {
		// Reads the whole notes table and scans it for the id.
		for (TimeLockNote note : act.getDataSourceNotes().retrieve(0, Integer.MAX_VALUE)) {
			if (note.getId() == id) {
				return note;
			}
		}
		return null;
	}

	private static TimeLockVoice findVoice(IFileActivity_1Server act, int id) {
		// Reads the whole voices table and scans it for the id.
		for (TimeLockVoice voice : act.getDataSourceVoices().retrieve(0, Integer.MAX_VALUE)) {
			if (voice.getId() == id) {
				return voice;
			}
		}
		return null;
	}
}
