/*
 * Puts a per-client login in front of all requests. handle looks up the client's Session by remote
 * IP address, creating a logged-out one on first contact, and stores it in the session field that
 * session() and every helper then use. "/validate" checks a posted "a:b" pair against the
 * activity's cached passcode. Any other URI from a client that is not logged in gets the login
 * page. A logged-in client can log out, set a filter, or fall through to handleLoggedIn, which is
 * an empty hook here that subclasses can override.
 */
package com.renneza.timelock.pro.android.ifile;

import android.util.Log;

import com.garrovex.timelock.android.TimeLockActivity;
import com.garrovex.timelock.android.TimeLockApplication;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpInetConnection;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class SessionRequestHandler implements HttpRequestHandler {
		
	/**
	 * Holds the Session of the client being handled. handle reassigns it at the start of every
	 * call.
	 */
	private Session session;
	private final HashMap<InetAddress, Session> sessions = new HashMap<InetAddress, Session>();
	protected final TimeLockActivity activity;
	
	public SessionRequestHandler(final TimeLockActivity activity) {
		super();
		this.activity = activity;
	}
	
	/**
	 * Lazily creates a logged-out Session if the field is still null. This is how first-time
	 * clients get one.
	 */
	protected Session session(){
		if(session == null){
			session = new Session();
			session.login = false;
		}
		return session;
	}
	
	@Override
	public void handle(HttpRequest request, HttpResponse response,
			HttpContext context) throws HttpException, IOException {		
		// each client has its own session
		InetAddress client = ((HttpInetConnection) context.getAttribute(ExecutionContext.HTTP_CONNECTION)).getRemoteAddress();
		// For an unknown address get returns null, so session() creates a new logged-out Session
		// and put stores it. Clients that share an IP address share one login.
		session = sessions.get(client);
		sessions.put(client, session());
		String requestedURI = request.getRequestLine().getUri();
		// "/validate" is tested before the login check so that a client who is not logged in can
		// still reach it.
		if("/validate".equals(requestedURI)){
			login(request, response);
		}else if(!session().login){
			password(response);
		}else if(requestedURI.startsWith("/logout")){
			// logout sets no entity, so the response carries no body from this handler.
			logout();
		}else if(requestedURI.startsWith("/filter/")){
			filter(requestedURI, response);
		}else{
			handleLoggedIn(request, response, context);
		}
	}
	
	public void handleLoggedIn(HttpRequest request, HttpResponse response,
			HttpContext context) throws HttpException, IOException {}
	
	private void password(HttpResponse response) {
		
		String contentType = "text/html";
		EntityTemplate body = new EntityTemplate(
				new ContentProducer() {
					public void writeTo(final OutputStream outstream) throws IOException {
						OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
						String response = Utility.openHTMLString(activity, "www/login.html");
						writer.write(response);
						writer.flush();
					}
				});
		body.setContentType(contentType);
		
		response.setEntity(body);
	}	
	
	private void logout(){
		session().login = false;		
		session().secured = false;
	}
	
	/**
	 * Reads the body as UTF-8 and expects exactly two integers separated by a colon. For example,
	 * "12:34" is passed to buildPasscode(12, 34) and compared with the activity's cached passcode.
	 * "12:34:56", "ab:cd" or a number that fails to parse leaves result false. The reply is the
	 * text "true" or "false".
	 */
	private void login(HttpRequest request, HttpResponse response) throws IllegalStateException, IOException{
		// A request without a body, such as a GET to /validate, skips the check and lands in the
		// failure path.
		if(request instanceof HttpEntityEnclosingRequest){
			HttpEntity he = ((HttpEntityEnclosingRequest) request).getEntity();
			
			String post = Utility.convertStreamToString(he.getContent()); 
			
			Log.d("meobu", "/validate   post received");
			
			boolean result = false;
			
			String[] segs = post.split(":");
			if(segs.length == 2){
				try{
					String tryPasscode = TimeLockApplication.buildPasscode(Integer.parseInt(segs[0]), Integer.parseInt(segs[1]));					
					if(tryPasscode.equals(activity.getCachePasscode())){
						result = true;
					}
				}catch(Exception e){}
			}
			
			if(result){
				session().login = true;
				StringEntity ent = new StringEntity("true");            
                response.setEntity(ent);
                return;
			}
		}
		// A failed attempt also clears login, so a wrong passcode logs out a client that was
		// already logged in.
		session().login = false;
		StringEntity ent = new StringEntity("false");            
        response.setEntity(ent);
	}

	/**
	 * Tests for substrings in the whole URI, in order: "/filter/All" gives 0, "/filter/Images"
	 * gives 1, and anything else, including "/filter/Video", gives 2. A URI containing both "All"
	 * and "Images" gives 0.
	 */
	private void filter(final String filter, final HttpResponse response) throws UnsupportedEncodingException {
		if(filter.contains("All")){
			session().filter = 0;
		}else if(filter.contains("Images")){
			session().filter = 1;
		}else{
			session().filter = 2;
		}
		
		StringEntity ent = new StringEntity("true");            
        response.setEntity(ent);
	}
}
