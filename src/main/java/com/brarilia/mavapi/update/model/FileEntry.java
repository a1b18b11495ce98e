/*
 * One file of a module as its info file lists it: the name on the update server (installed under
 * the part after the last '/'), its size and sha256. Files are sent as they are, so zipSize, the
 * number of bytes to transfer, equals size.
 */
package com.brarilia.mavapi.update.model;

public class FileEntry {
    public String name;
    public long size;
    public long zipSize;
    public String sha256;

    public FileEntry(String name, long size, String sha256) {
        this.name = name;
        this.size = size;
        this.zipSize = size;
        this.sha256 = sha256;
    }
}
