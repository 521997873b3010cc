/*
 * Plain stand-in for the Polyv video SDK's download manager (a vendor SDK not served by any
 * registry), written from its caller DeliApp: it records how many downloads may run at once.
 */
package com.easefun.polyvsdk;

public class PolyvDownloaderManager {
    private static int downloadQueueCount = 1;

    public static void setDownloadQueueCount(int count) {
        downloadQueueCount = count;
    }
}
