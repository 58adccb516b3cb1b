// Stand-in for the mcsoxford RSS reader's failure: the feed could not be fetched or read.
package org.mcsoxford.rss;

public class RSSReaderException extends Exception {
    /**
     * Keeps no HTTP status code.
     */
    public RSSReaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
