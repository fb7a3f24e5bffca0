/*
 * Mutable holder for one connection value, which CommBox.getStatus reads and caches in its shared
 * static field.
 */
package com.epson.epos2.commbox;

public class CommBoxStatusInfo {
    private int connection;

    public int getConnection() {
        return connection;
    }

    public void setConnection(int connection) {
        this.connection = connection;
    }
}
