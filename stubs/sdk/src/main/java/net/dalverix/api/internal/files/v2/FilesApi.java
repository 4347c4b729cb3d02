/** Stand-in for the Dalverix platform's client SDK. */
package net.dalverix.api.internal.files.v2;

import net.dalverix.api.internal.files.v2.pto.FileStringsResponse;

/** Internal files API: the strings of a file. */
public interface FilesApi extends AutoCloseable {
    FileStringsResponse getFileStrings(String projectUid, String fileUri);

    @Override
    void close();
}
