/*
 * Plain holder for one bundle exchanged with the sync service: queue name, payload bytes, a
 * one-character type and a status, with constants shared by both sides.
 */
package com.zalsara.hours;

public class SyncData {

    //common constants of bundles used for synchronization
    public static final int STATUS_CREATED  = 0;
    public static final int STATUS_RECEIVED = 1;
    public static final int STATUS_FINISHED = 2;

    public static final char TYPE_DATA = 'D';
    /**
     * SyncClient gzips a TYPE_DATA payload longer than 100 bytes and retypes it to this.
     */
    public static final char TYPE_DATA_ZIP = 'd';
    public static final char TYPE_FILE = 'F';
    public static final char TYPE_BACKUP = 'B';


    public long timeOrig;
    public String queueName = "";
    public byte[] dataBytes = null;
    public char type = ' ';
    public int status = STATUS_CREATED;
}
