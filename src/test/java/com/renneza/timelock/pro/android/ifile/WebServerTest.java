package com.renneza.timelock.pro.android.ifile;

import static com.garrovex.timelock.android.TestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garrovex.timelock.android.TestSupport;
import com.garrovex.timelock.android.TimeLockApplication.Data;
import com.garrovex.timelock.android.TimeLockApplication.ItemViewData.ItemViewDataType;
import com.garrovex.timelock.android.activity.IFileActivity_1Server;
import com.garrovex.timelock.android.data.TimeLockFolder;
import com.garrovex.timelock.android.data.TimeLockNode;
import com.garrovex.timelock.android.data.TimeLockSettingDataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import meobu.android.base.MeobuFileTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebServerTest {

	private ActivityController<IFileActivity_1Server> server;
	private Data photo, video, tripPhoto;
	private byte[] png;
	private int trips;
	private File memo;

	/**
	 * Records what one request returned: status, Content-Type, Content-Disposition and body bytes.
	 */
	static class Answer {
		int status;
		String type, disposition;
		byte[] body;

		String text() {
			// Decodes with the platform default charset; the bodies compared are plain ASCII.
			return new String(body);
		}
	}

	/**
	 * header holds names and values alternately, as in "X-File-Name", "beach.png".
	 */
	static Answer http(String method, String path, String body, String... header) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:1234" + path).openConnection();
		conn.setRequestMethod(method);
		// Each answer ends its connection, so no pooled connection carries over from one request
		// to the next.
		conn.setRequestProperty("Connection", "close");
		for (int i = 0; i < header.length; i += 2) {
			conn.setRequestProperty(header[i], header[i + 1]);
		}
		if (body != null) {
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			// ISO-8859-1 maps each char 0–255 to one byte. A binary upload made with new
			// String(bytes, "ISO-8859-1") therefore reaches the server unchanged.
			out.write(body.getBytes("ISO-8859-1"));
			out.close();
		}
		Answer answer = new Answer();
		answer.status = conn.getResponseCode();
		answer.type = conn.getContentType();
		answer.disposition = conn.getHeaderField("Content-Disposition");
		// HttpURLConnection throws from getInputStream at status 400 and up, so error bodies come
		// from getErrorStream. That stream can be null when no body was sent.
		InputStream in = answer.status < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(bytes);
		}
		answer.body = bytes.toByteArray();
		return answer;
	}

	static String get(String path) throws Exception {
		return http("GET", path, null).text();
	}

	static String post(String path, String body) throws Exception {
		return http("POST", path, body).text();
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.unlock();
		// The folder row is written with parent 0, the root. Its id is read from the loaded tree
		// below.
		TestSupport.sql("INSERT INTO folders (name, parent) VALUES (?, ?)", "Trips", 0);
		png = TestSupport.png(20, 10);
		photo = TestSupport.store(png, ItemViewDataType.Photo.ordinal(), 0, 3000);
		video = TestSupport.store("movie".getBytes(), ItemViewDataType.Video.ordinal(), 0, 2000);
		for (TimeLockFolder folder : app().getNode(0).getFolders()) {
			// trips stays 0 if no folder is named Trips, and the last match wins.
			trips = "Trips".equals(folder.getName()) ? folder.getId() : trips;
		}
		tripPhoto = TestSupport.store(png, ItemViewDataType.Photo.ordinal(), trips, 1000);
		// Name and content are stored as Base64 ciphertext under PASSCODE. The tests expect the
		// plain name in the listing and the plain content from /note/1.
		TestSupport.sql("INSERT INTO notes (name, content, date) VALUES (?, ?, ?)", TestSupport.encrypt("Shopping", TestSupport.PASSCODE),
				TestSupport.encrypt("milk and tea", TestSupport.PASSCODE), 1000);
		memo = TestSupport.file("memo.3gp", "voice".getBytes());
		// The memo row points at a plain file in the cache dir, which /memo/1 serves and
		// /deleteFile removes.
		TestSupport.sql("INSERT INTO voices (name, path, date) VALUES (?, ?, ?)", "Call", memo.getPath(), 1000);
		// started as the settings screen starts it
		Intent intent = new Intent().putExtra("intent_cache_passcode", TestSupport.PASSCODE);
		server = Robolectric.buildActivity(IFileActivity_1Server.class, intent).setup();
	}

	@After
	public void tearDown() {
		server.pause().stop().destroy();
	}

	private static void login() throws Exception {
		// The body is the two numbers joined by a colon; loginAndLogout shows that other forms are
		// refused.
		assertEquals("true", post("/validate", "12:34"));
	}

	@Test
	public void loginAndLogout() throws Exception {
		assertTrue(get("/").contains("/validate"));
		// A wrong pair is refused, and so are the right numbers with another separator. The root
		// keeps offering the login form.
		assertEquals("false", post("/validate", "1:2"));
		assertEquals("false", post("/validate", "12-34"));
		assertTrue(get("/").contains("/validate"));
		login();
		assertTrue(get("/").contains("/media/" + photo.getDataId()));
		// another device on the network still meets the login page
		Socket other = new Socket(InetAddress.getByName("127.0.0.1"), 1234, InetAddress.getByName("127.0.0.2"), 0);
		// A raw HTTP/1.0 request ends with the server closing the connection, which lets
		// readAllBytes return.
		other.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
		String page = new String(other.getInputStream().readAllBytes());
		other.close();
		assertTrue(page.contains("/validate") && !page.contains("/media/"));
		assertTrue(get("/").contains("/media/" + photo.getDataId()));
		get("/logout");
		assertTrue(get("/").contains("/validate"));
	}

	@Test
	public void browseListsFoldersItemsNotesAndMemosWithTheFilter() throws Exception {
		login();
		String root = get("/");
		// The root must link five fixed sections, the Trips folder and both root items.
		for (String link : new String[] { "/SECURED", "/NOTES", "/VOICES", "/INTRUDER", "/EMAILATTACHMENT", "/folder/" + trips,
				"/media/" + photo.getDataId(), "/media/" + video.getDataId() }) {
			assertTrue(link, root.contains("href=\"" + link + "\""));
		}
		// The closing quote in the match keeps ids that share a prefix, such as 1 and 10, from
		// matching each other.
		assertFalse(root.contains("/media/" + tripPhoto.getDataId() + "\""));
		assertTrue("a user folder's label spans its tile", root.contains("width:100%;"));
		assertTrue(get("/folder/" + trips).contains("/media/" + tripPhoto.getDataId() + "\""));
		String notes = get("/NOTES");
		// The ids are 1 because these are the first rows inserted into the notes and voices
		// tables.
		assertTrue(notes.contains("Shopping") && notes.contains("/note/1\""));
		String voices = get("/VOICES");
		assertTrue(voices.contains("Call") && voices.contains("/memo/1\""));

		get("/filter/Images");
		root = get("/");
		assertTrue(root.contains("/media/" + photo.getDataId() + "\"") && !root.contains("/media/" + video.getDataId() + "\""));
		get("/filter/Video");
		root = get("/");
		assertTrue(!root.contains("/media/" + photo.getDataId() + "\"") && root.contains("/media/" + video.getDataId() + "\""));
		get("/filter/All");
		root = get("/");
		assertTrue(root.contains("/media/" + photo.getDataId() + "\"") && root.contains("/media/" + video.getDataId() + "\""));
	}

	@Test
	public void itemsAreServedDecryptedAndDownloadedAsAttachments() throws Exception {
		login();
		Answer media = http("GET", "/media/" + photo.getDataId(), null);
		assertArrayEquals(png, media.body);
		assertTrue(media.type.startsWith("image/"));
		assertTrue(http("GET", "/media/" + video.getDataId(), null).type.startsWith("video/"));
		// Thumbnails are asked for by their file path. The same route given the item's data path
		// answers 404.
		Answer thumbnail = http("GET", "/media-thumbnail/" + photo.getDataThumbnail(), null);
		assertArrayEquals(Files.readAllBytes(new File(photo.getDataThumbnail()).toPath()), thumbnail.body);
		assertEquals(404, http("GET", "/media-thumbnail/" + photo.getDataPath(), null).status);
		Answer note = http("GET", "/note/1", null);
		assertEquals("milk and tea", note.text());
		assertTrue(note.type.startsWith("text/plain"));
		assertEquals("voice", get("/memo/1"));

		// The request body names the item by its server path. The answer carries the decrypted
		// bytes marked as an attachment.
		Answer download = http("POST", "/downloadFile", "/media/" + photo.getDataId());
		assertArrayEquals(png, download.body);
		assertTrue(download.disposition.startsWith("attachment"));
		assertEquals("milk and tea", http("POST", "/downloadFile", "/note/1").text());
		assertEquals(404, http("GET", "/nothing", null).status);
		// 999 is an id that no stored item has.
		assertEquals(404, http("GET", "/media/999", null).status);
	}

	@Test
	public void manageFoldersUploadsDeletionsAndThePasscode() throws Exception {
		login();
		get("/folder/" + trips);
		assertEquals("true", post("/newFolder", "Sub"));
		TimeLockNode tripsNode = app().getNode(trips);
		assertEquals("Sub", tripsNode.getFolders().get(0).getName());

		byte[] upload = TestSupport.png(12, 12);
		// The name in X-File-Name sets the type: .png is stored as a Photo and .MP4, in capitals,
		// as a Video.
		assertEquals("true", http("POST", "/uploadFile", new String(upload, "ISO-8859-1"), "X-File-Name", "beach.png").text());
		assertEquals("true", http("POST", "/uploadFile", "clip", "X-File-Name", "clip.MP4").text());
		// Trips now holds tripPhoto plus the two uploads, and the later upload, clip, comes first.
		assertEquals(3, tripsNode.getContents().size());
		Data clip = tripsNode.getContents().get(0);
		Data beach = tripsNode.getContents().get(1);
		assertEquals(ItemViewDataType.Video.ordinal(), clip.getDataType());
		assertEquals(ItemViewDataType.Photo.ordinal(), beach.getDataType());
		File plain = File.createTempFile("plain", null);
		// The stored file differs from the upload, yet it decrypts with PASSCODE back to the
		// uploaded bytes.
		MeobuFileTools.copyDecrypt(beach.getDataPath(), plain, TestSupport.PASSCODE, null);
		assertArrayEquals(upload, Files.readAllBytes(plain.toPath()));
		assertFalse(java.util.Arrays.equals(upload, Files.readAllBytes(new File(beach.getDataPath()).toPath())));

		assertEquals("true", post("/deleteFile", "/media/" + photo.getDataId()));
		assertFalse(app().getListData(0).contains(photo));
		assertFalse(new File(photo.getDataPath()).exists());
		assertEquals("true", post("/deleteFile", "/note/1"));
		assertEquals(404, http("GET", "/note/1", null).status);
		assertEquals("true", post("/deleteFile", "/memo/1"));
		assertFalse(memo.exists());
		// A second delete of the same item answers 404.
		assertEquals(404, http("POST", "/deleteFile", "/media/" + photo.getDataId()).status);

		// the secured folder, set to ask the passcode again, opens once it is entered
		app().setMeobuSettingsBoolean(TimeLockSettingDataSource.keys[8], true);
		assertEquals(403, http("GET", "/SECURED", null).status);
		// A folder id no folder has is also answered with 403, not 404, while the passcode is
		// pending.
		assertEquals(403, http("GET", "/folder/" + Integer.MAX_VALUE, null).status);
		assertEquals("false", post("/enterPasscode", "12:35"));
		// Non-numeric input answers false, just as a wrong pair does.
		assertEquals("false", post("/enterPasscode", "twelve"));
		assertEquals(403, http("GET", "/SECURED", null).status);
		assertEquals("true", post("/enterPasscode", "12:34"));
		assertEquals(200, http("GET", "/SECURED", null).status);
	}

	@Test
	public void theStylesScriptsAndImagesThePagesNameAreServed() throws Exception {
		// The login page is fetched before logging in so its own assets are checked too.
		String login = get("/");
		login();
		String pages = login + get("/") + get("/NOTES") + get("/folder/1");
		// Collects every src or href under /images, /styles or /scripts. Each one must answer 200
		// with a non-empty body.
		Matcher named = Pattern.compile("(?:src|href)=\"(/(?:images|styles|scripts)/[^\"]+)\"").matcher(pages);
		int count = 0;
		while (named.find()) {
			Answer answer = http("GET", named.group(1), null);
			assertEquals(named.group(1), 200, answer.status);
			assertTrue(named.group(1), answer.body.length > 0);
			count++;
		}
		// At least nine references must be found, so the loop cannot pass by matching nothing.
		assertTrue(count >= 9);
		assertTrue(get("/scripts/script.js").contains("function newFolder"));
	}
}
