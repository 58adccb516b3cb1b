/*
 * Result of a FileDownloader download: success, a non-200 response, or an I/O failure.
 */
package com.fenvino.utils;

public enum DownloadResult {
    OK, HTTP_ERROR, IO_ERROR
}
