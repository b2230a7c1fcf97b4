/*
 * Static helpers for the server: find the device's address, read a stream into a UTF-8 string, and
 * load page text from raw resources or assets. Errors are mostly logged and turned into null or ""
 * rather than thrown. The asset variant, for example, gives "" for a missing file, which the page
 * handlers then send as an empty body.
 */
package com.renneza.timelock.pro.android.ifile;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class Utility {
	
	public static String getLocalIpAddress() {
	    try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress() && inetAddress.getHostAddress().contains(".")) {
	                    return inetAddress.getHostAddress();
	                }
	            }
	        }
	    } catch (SocketException ex) {
	        ex.printStackTrace();
	    }
	    return null;
	}
	
	/**
	 * Reads 1024 characters at a time. After a read error it returns what was read up to that
	 * point. A non-null stream is always closed, and a null stream gives "".
	 */
	public static String convertStreamToString(InputStream is) {
		String ret = "";
		if(is != null){
			final Writer writer = new StringWriter();
			final char[] buffer = new char[1024];
	    	try {
	            final Reader reader = new BufferedReader(
	                    new InputStreamReader(is, "UTF-8"));
	            int n;
	            while ((n = reader.read(buffer)) != -1) {
	                writer.write(buffer, 0, n);
	            }
	        } catch (final UnsupportedEncodingException e) {
	        	e.printStackTrace();
	        } catch (final IOException e) {
	        	e.printStackTrace();
	        } finally{
	        	try {
	        		is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	    	ret = writer.toString();
		}    	
    	return ret;
    }
	
	/**
	 * Unlike the asset variant, a failure inside openRawResource, such as an unknown id, is thrown
	 * to the caller.
	 */
	public static String openHTMLString(final Context c, final int resourcesId) {
		InputStream is = c.getResources().openRawResource(resourcesId);
		return convertStreamToString(is);
    }
	
	//Convert assets to string
	public static String openHTMLString(final Context c, final String assetPath) {
		String ret = "";
		try{
			// A missing asset or any other failure here is logged and gives "".
			InputStream is = c.getAssets().open(assetPath);
			ret = convertStreamToString(is);
		}catch(Exception e){
			Log.e("meobu", "Asset not found! " + assetPath);
			e.printStackTrace();
			ret = "";
		}
		return ret;
	}
}
