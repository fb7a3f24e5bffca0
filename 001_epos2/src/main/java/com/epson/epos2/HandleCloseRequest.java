/*
 * Immutable pair of a native handle id and its type code, queued for closing.
 */
package com.epson.epos2;

/*package*/ final class HandleCloseRequest {
    final long handleId;
    final int handleType;
    HandleCloseRequest(long handleId, int handleType) {
        this.handleId = handleId;
        this.handleType = handleType;
    }
}
