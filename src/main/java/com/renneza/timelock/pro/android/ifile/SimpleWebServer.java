/*
 * Runs an HTTP server on port 1234 inside a ThreadService loop. The constructor builds an
 * HttpService whose interceptors add the Date, Server, content-length or transfer-encoding, and
 * Connection headers to each response. initHandlers installs the registry that maps URI patterns
 * to handlers. initLoop opens the listening socket, and shouldLoop keeps the loop running while
 * the socket reference is set. Each loop call accepts one connection, handles one request on it,
 * then shuts it down. releaseLoop and interuptLoop close the socket.
 */
package com.renneza.timelock.pro.android.ifile;

import android.util.Log;

import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

import solutions.meobu.common.service.ThreadService;

public class SimpleWebServer extends ThreadService {
	
	private ServerSocket server = null;
	private final HttpService service;
	
	/**
	 * One context is shared by every connection. HttpService stores the current connection in it,
	 * and SessionRequestHandler reads the client address from there.
	 */
	private final HttpContext context = new BasicHttpContext();
	private final BasicHttpProcessor proc = new BasicHttpProcessor();
	
	public SimpleWebServer(){
		super();
		
		//Set up the HTTP protocol processor
		proc.addInterceptor(new ResponseDate());
		proc.addInterceptor(new ResponseServer());
		proc.addInterceptor(new ResponseContent());
		proc.addInterceptor(new ResponseConnControl());
		
		// Set up the HTTP service
		service = new HttpService(proc, 
				new DefaultConnectionReuseStrategy(), 
				new DefaultHttpResponseFactory());
		
	}
	
	/**
	 * Patterns and handlers are parallel arrays matched by index. A handlers array shorter than
	 * usedPatterns throws ArrayIndexOutOfBoundsException. Each call replaces the whole registry.
	 */
	public void initHandlers(String[] usedPatterns, HttpRequestHandler[] handlers){
		HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
		for(int i = 0; i < usedPatterns.length; ++i){
			  registry.register(usedPatterns[i], handlers[i]);
		}
		service.setHandlerResolver(registry);
	}	
		
	@Override
	protected void initLoop() {
		super.initLoop();
		
		//Open Socket server
		server = null;
		try {			
			// If the port cannot be opened, server stays null, shouldLoop returns false, and loop
			// never runs.
			server = new ServerSocket(1234);
		}catch(Exception e){
			Log.e("meobu", "Server Socket open problem!");
			e.printStackTrace();
		}
	}
	
	@Override
	protected boolean shouldLoop() {
		return server != null;
	}	
	
	@Override
	protected void loop() {
		
		Socket client = null;
		DefaultHttpServerConnection conn = null;
				
		try{
			// accept blocks until a client connects. Closing the socket from interuptLoop makes it
			// throw, and the exception is logged here.
			client = server.accept();
			conn = new DefaultHttpServerConnection();	        
	        conn.bind(client, new BasicHttpParams());
	        
	        // Start Http
			service.handleRequest(conn, context);
		}catch(Exception e){
			Log.e("meobu", "Client Socket process problem!");
			e.printStackTrace();
		}finally{
			// shutdown also closes the bound socket, so the socket is closed on its own only when
			// binding never happened. The connection is dropped after a single request, even if
			// the client asked for keep-alive.
			if(conn != null){
				try {conn.shutdown();} catch (Exception e1) {}
			}else if(client != null){				
				try{
					client.close();
				} catch (Exception e1) {}         
			}						
		}
	}
	
	@Override
	protected void releaseLoop() {
		super.releaseLoop();
		if(server != null){
			try{
				server.close();
			}catch(Exception e){}			
			// Clearing the reference makes shouldLoop return false.
			server = null;
		}
	}	
	
	@Override
	protected void interuptLoop() {
		super.interuptLoop();
		// The socket is closed but the reference is kept, so shouldLoop stays true until
		// releaseLoop clears it.
		if(server != null){
			try{
				server.close();
			}catch(Exception e){}						
		}
	}
}
