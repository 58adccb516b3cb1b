/*
 * Small file helpers. Assets, raw resources and files are read into strings through one reader
 * that always closes its stream. Strings are written after their parent directories are created.
 * There is also an existence check and a recursive delete.
 */
package com.fenvino.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Text files are read and written as UTF-8.
 */
public final class FileUtils {

    public static String readAssetTextFile(Context context, String fileName) throws IOException {
	return readStream(context.getAssets().open(fileName));
    }

    /**
     * Unlike the asset reader, this one catches I/O errors and returns null, so callers must check
     * for null.
     */
    public static String readRawTextFile(Context context, int resId) {
	try {
	    return readStream(context.getResources().openRawResource(resId));
	} catch (IOException e) {
	    e.printStackTrace();
	    return null;
	}
    }

    public static boolean checkFile(String path) {
	return new File(path).exists();
    }

    public static String readFile(String path) throws IOException {
	return readStream(new FileInputStream(path));
    }

    public static void writeFile(String text, String path) throws IOException {
	// Missing parent directories are created first. An existing file is replaced, not appended to.
	checkDir(path);
	OutputStream out = new FileOutputStream(path);
	try {
	    out.write(text.getBytes("UTF-8"));
	} finally {
	    out.close();
	}
    }

    public static void deleteFile(String path) {
	delete(new File(path));
    }

    /**
     * Depth first: children go before their directory, because a directory that is not empty
     * cannot be deleted. listFiles returns null for a plain file or a missing path, which ends the
     * recursion. Failed deletes are ignored.
     */
    private static void delete(File file) {
	File[] children = file.listFiles();
	if (children != null) {
	    for (File child : children) {
		delete(child);
	    }
	}
	file.delete();
    }

    public static void checkDir(String filePath) {
	File parent = new File(filePath).getParentFile();
	// A bare name such as "a.txt" has no parent, so nothing is created. mkdirs does nothing for
	// directories that already exist.
	if (parent != null) parent.mkdirs();
    }

    private static String readStream(InputStream in) throws IOException {
	try {
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    byte[] buffer = new byte[8192];
	    int read;
	    while ((read = in.read(buffer)) != -1) {
		out.write(buffer, 0, read);
	    }
	    // The text is decoded only after all bytes are read, so a multi-byte character split
	    // across two 8192-byte reads still decodes correctly.
	    return out.toString("UTF-8");
	} finally {
	    in.close();
	}
    }
}
