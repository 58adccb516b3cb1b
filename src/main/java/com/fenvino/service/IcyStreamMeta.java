package com.fenvino.service;

import android.os.Build;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Retrieves metadata from an ICY stream.
 */
public class IcyStreamMeta {

    protected URL streamUrl;

    private Map<String, String> metadata;
    private boolean isError; 


    /**
     * No network work happens here. The first getter call fetches, and since that is network I/O
     * on Android it must not run on the main thread.
     */
    public IcyStreamMeta(URL streamUrl) {
        setStreamUrl(streamUrl);
        isError = false;
    }

    /**
     * Keeps only parts shaped like Key='value'. For example "StreamTitle='A - B';StreamUrl='';"
     * gives StreamTitle to "A - B" and StreamUrl to an empty string. A value holding ";" or "'" is
     * split or dropped.
     */
    public static Map<String, String> parseMetadata(String metaString) {
        Map<String, String> metaData = new HashMap<String, String>();
        String[] metaParts = metaString.split(";");
        Pattern p = Pattern.compile("^([a-zA-Z]+)=\\'([^\\']*)\\'$");
        Matcher m;
        for (int i = 0; i < metaParts.length; i++) {
            m = p.matcher(metaParts[i]);
            if (m.find()) {
                metaData.put(m.group(1), m.group(2));
            }
        }

        return metaData;
    }
    
    private void retrieveMetadata() throws IOException {
    	URLConnection con;
        InputStream inStream;
        
        // API 15 and above go through OkHttp's URLConnection factory; older versions use the
        // platform connection.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	OkHttpClient client = new OkHttpClient();
            con = new OkUrlFactory(client).open(streamUrl);
        }else{
        	con = streamUrl.openConnection();
        }
        
    	// "Icy-MetaData: 1" asks the server to interleave metadata blocks into the audio bytes.
    	con.setRequestProperty("Icy-MetaData", "1");
    	con.setRequestProperty("Connection", "close");
    	con.setRequestProperty("Accept", null);
    	con.connect();

    	int metaDataOffset = 0;
    	Map<String, List<String>> headers = con.getHeaderFields();
    	inStream = con.getInputStream();
    	try {
        	// The header map lookup is case-sensitive, so only the lowercase name "icy-metaint" is
        	// found here.
        	if (headers.containsKey("icy-metaint")) {
        	    // Headers are sent via HTTP
        	    metaDataOffset = Integer.parseInt(headers.get("icy-metaint").get(0));
        	} else {
        	    // Headers are sent within a stream
        	    StringBuilder strHeaders = new StringBuilder();
        	    byte [] bt = new byte[1];
        	    // Reads one byte at a time and stops at the blank line ending the headers or after 31
        	    // characters. The offset is only found if its header fits in that span.
        	    while ( ( bt[0] = (byte)inStream.read() ) != -1){
            	    strHeaders.append(new String(bt,"UTF-8"));
        	        if ((strHeaders.length() > 5) && (strHeaders.substring((strHeaders.length() - 4),strHeaders.length()).equals("\r\n\r\n"))) {
        	            // end of headers
        	            break;
        	        }
        	        // Check headers length, we do not want to read whole file 
        	        if (strHeaders.length() > 30) {
        	            break;
        	        }
        	    }    
        	    // Match headers to get metadata offset within a stream 
        	    Pattern p = Pattern.compile("\\r\\n(icy-metaint):\\s*(.*)\\r\\n");
        	    Matcher m =  p.matcher(strHeaders.toString());
        	    if (m.find()) {
        	        metaDataOffset = Integer.parseInt(m.group(2));
        	    }
        	}

        	// In case no data was sent
        	if (metaDataOffset == 0) {
        		isError = true;
        	    return;
        	}

        	// Read metadata
        	int b;
        	int count = 0;
        	// This is the default until the length byte arrives: 255 * 16 = 4080, the largest block a
        	// one-byte length can announce.
        	int metaDataLength = 4080; // 4080 is the max length
        	boolean inData = false;
        	StringBuilder metaData = new StringBuilder();
        	// Stream position should be either at the beginning or right after headers
        	while ((b = inStream.read()) != -1) {
        	    count++;

        	    // Length of the metadata
        	    if (count == metaDataOffset + 1) {
        	        metaDataLength = b * 16;
        	    }

        	    // Bytes are kept for counts from offset+2 up to offset+length+1, and zero padding is
        	    // dropped. A length byte of 0 ends the loop at once with empty metadata.
        	    inData = count > metaDataOffset + 1 && count <= (metaDataOffset + metaDataLength + 1);
        	    if (inData) {
        	        if (b != 0) {
        	            // Each byte becomes one char, so non-ASCII titles arrive as Latin-1
        	            // characters.
        	            metaData.append((char)b);
        	        }
        	    }
        	    if (count > (metaDataOffset + metaDataLength)) {
        			break;
        		}        
        	}
        
            this.metadata = parseMetadata(metaData.toString());
    	} finally {
    	    // Closing the stream also ends the connection, as "Connection: close" asked.
    	    inStream.close();
    	}
    }

    // Returns the name of the artist
    public String getArtist() throws IOException {
        Map<String, String> metadata = getMetadata();

        if (metadata == null) {
            return "";
        }

        if (!metadata.containsKey("StreamTitle")) {
            return "";
        }

        final String streamTitle = metadata.get("StreamTitle");

        // The artist is the text before the first hyphen, so "A - B" gives "A". A title without a
        // hyphen has no artist.
        if (streamTitle.indexOf("-") < 0) {
            return "";
        }
        return streamTitle.substring(0, streamTitle.indexOf("-")).trim();
    }

    public Map<String, String> getMetadata() throws IOException {
    	// Fetched lazily and cached until refreshMeta or setStreamUrl. When a fetch leaves
    	// metadata null, every later call fetches again.
    	if (metadata == null) {
        	refreshMeta();
        }
        return metadata;
    }

    // Returns the current song name
    public String getStreamTitle() throws IOException {
        Map<String, String> metadata = getMetadata();

        if (metadata == null) {
            return "";
        }

        if (!metadata.containsKey("StreamTitle")) {
            return "";
        }

        String streamTitle = metadata.get("StreamTitle");
        try {
	        // URL-decoding turns "+" into a space. If decoding fails, the raw value is returned.
	        streamTitle = URLDecoder.decode(streamTitle, "UTF-8");
    	} catch (Exception e) {}
        return streamTitle;
    }
    
    public URL getStreamUrl() {
        return streamUrl;
    }
    
    // Returns the current title
    public String getTitle() throws IOException {
        Map<String, String> metadata = getMetadata();

        if (metadata == null) {
            return "";
        }

        if (!metadata.containsKey("StreamTitle")) {
            return "";
        }

        final String streamTitle = metadata.get("StreamTitle");

        // The title is the text after the first hyphen. With no hyphen, indexOf gives -1 and the
        // whole title is returned.
        return streamTitle.substring(streamTitle.indexOf("-") + 1).trim();
    }
    
    public boolean isError() {
		return isError;
	}


    /**
     * Network and parse failures are printed and swallowed. They leave metadata as it was and do
     * not set isError.
     */
    public void refreshMeta() {
        try {
            retrieveMetadata();
        } catch (Exception e) {
        	e.printStackTrace();
        }

    }
    
    /**
     * Clears the cache and error flag so the next getter fetches from the new URL.
     */
    public void setStreamUrl(URL streamUrl) {
    	this.metadata = null;
    	this.streamUrl = streamUrl;
    	this.isError = false;
    }
}
