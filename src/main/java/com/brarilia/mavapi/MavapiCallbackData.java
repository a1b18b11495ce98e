/*
 * Carries one scan request and its answer between MavapiScanner, the native engine and the
 * listener. The engine reads filePath, then sets errorCode (0 when the file was scanned) and
 * malwareInfos (null when nothing was found) before it calls the scanner back. userCallbackData is
 * the caller's own object and is passed along untouched. resetObject clears everything so one
 * object can be reused for the next file.
 */
package com.brarilia.mavapi;

public class MavapiCallbackData {
    public String filePath;
    public int errorCode;
    public MavapiMalwareInfo[] malwareInfos;
    public Object userCallbackData;

    public MavapiCallbackData() {
    }

    public MavapiCallbackData(String path) {
        this.filePath = path;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void resetObject() {
        filePath = null;
        errorCode = 0;
        malwareInfos = null;
        userCallbackData = null;
    }
}
