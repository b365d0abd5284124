package com.quaterio.license.auth.utils;

import java.io.IOException;
import java.io.InputStream;

public class StreamHelper {
    /**
     * Closes the stream and ignores a failure; a null stream is skipped.
     */
    public static void closeQuiet(InputStream stream){
        if (stream == null)
            return;
        try {
            // A failed close is dropped, so callers cannot tell it apart from a successful one.
            stream.close();
        } catch (IOException e) {
            // nothing to do
        }
    }
}
