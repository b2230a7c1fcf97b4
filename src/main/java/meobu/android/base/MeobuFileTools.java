/*
 * copy and copyEncrypt write a stream into a file, and decrypt and copyDecrypt read the encrypted
 * format back. All of them go through pipe, which moves data in 64 KB chunks through an optional
 * cipher and reports progress to an optional task. cipher derives the key the same way in both
 * directions, so only the IV, which the writers put first, differs from file to file.
 */
package meobu.android.base;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import common.view.PercentAsyncTask;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * File copies, plain and encrypted. The one encrypted format, for files and strings: AES with
 * the SHA-256 of the passcode as its 256-bit key, CBC/PKCS5Padding, a random 16-byte IV first;
 * a string is the Base64 of IV and ciphertext.
 */
public class MeobuFileTools {

	public static void copy(InputStream in, File out) throws IOException, GeneralSecurityException {
		OutputStream os = new FileOutputStream(out);
		try {
			// A plain copy: no cipher and no progress task.
			pipe(in, os, null, null, -1);
		} finally {
			os.close();
		}
	}

	/** A new temporary file for an import log, where a mail app can read it. */
	public static File tempLog(Context context) throws IOException {
		File dir = context.getExternalCacheDir();
		// Prefers the external cache and falls back to internal cache when getExternalCacheDir
		// returns null.
		return File.createTempFile("import", ".log", dir != null ? dir : context.getCacheDir());
	}

	public static Cipher cipher(int mode, String passcode, byte[] iv) throws GeneralSecurityException, IOException {
		// The UTF-8 passcode is hashed to a 32-byte digest that serves as the AES-256 key, so the
		// same passcode always yields the same key.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(passcode.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	public static void copyEncrypt(InputStream in, File out, String passcode, PercentAsyncTask<?, ?> task, long total)
			throws IOException, GeneralSecurityException {
		byte[] iv = new byte[16];
		// A fresh random IV per file means the same content and passcode still give different
		// ciphertext.
		new SecureRandom().nextBytes(iv);
		OutputStream os = new FileOutputStream(out);
		try {
			// The IV is written in the clear before the ciphertext, which is where decrypt reads
			// it back.
			os.write(iv);
			pipe(in, os, cipher(Cipher.ENCRYPT_MODE, passcode, iv), task, total);
		} finally {
			os.close();
		}
	}

	/** Throws on a wrong passcode or an I/O failure. */
	public static void decrypt(InputStream in, OutputStream out, String passcode, PercentAsyncTask<?, ?> task, long total)
			throws IOException, GeneralSecurityException {
		byte[] iv = new byte[16];
		// readFully throws EOFException for input shorter than 16 bytes; the remaining bytes stay
		// in the stream for pipe.
		new DataInputStream(in).readFully(iv);
		pipe(in, out, cipher(Cipher.DECRYPT_MODE, passcode, iv), task, total);
	}

	public static void copyDecrypt(String in, File out, String passcode, PercentAsyncTask<?, ?> task)
			throws IOException, GeneralSecurityException {
		File source = new File(in);
		InputStream is = new FileInputStream(source);
		try {
			// The nested finally blocks close the output first and then the input, even when
			// decryption throws.
			OutputStream os = new FileOutputStream(out);
			try {
				decrypt(is, os, passcode, task, source.length());
			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
	}

	public static void copyDecrypt(File in, File out, String passcode, PercentAsyncTask<?, ?> task) {
		try {
			copyDecrypt(in.getAbsolutePath(), out, passcode, task);
		} catch (Exception e) {
			// Failures are only logged, so the caller gets no signal and out may be partly
			// written.
			Log.w("meobuwarning", "Decrypt fail: " + in, e);
		}
	}

	public static String decryptString(String text, String passcode) throws IOException, GeneralSecurityException {
		byte[] data = Base64.decode(text, Base64.DEFAULT);
		// The first 16 decoded bytes are the IV and the rest is ciphertext; a wrong passcode
		// usually fails in doFinal with a padding exception.
		byte[] plain = cipher(Cipher.DECRYPT_MODE, passcode, Arrays.copyOf(data, 16)).doFinal(data, 16, data.length - 16);
		return new String(plain, "UTF-8");
	}

	private static void pipe(InputStream in, OutputStream out, Cipher cipher, PercentAsyncTask<?, ?> task, long total)
			throws IOException, GeneralSecurityException {
		byte[] buffer = new byte[64 * 1024];
		long done = 0;
		int n;
		while ((n = in.read(buffer)) > 0) {
			// update may return null while the bytes it has buffered do not fill a whole block
			// yet.
			byte[] chunk = cipher == null ? null : cipher.update(buffer, 0, n);
			if (cipher == null) {
				out.write(buffer, 0, n);
			} else if (chunk != null) {
				out.write(chunk);
			}
			// Progress counts input bytes: with a total of 1048576, the first 65536-byte chunk
			// reports 6%.
			done += n;
			if (task != null) {
				task.doPublishProgressFull((int) done, (int) total);
			}
		}
		if (cipher != null) {
			// doFinal flushes the last block with padding: encrypting 100 bytes gives 96 bytes
			// from update and 16 from doFinal, 112 in all, which makes a 128-byte file with the
			// IV.
			out.write(cipher.doFinal());
		}
	}
}
