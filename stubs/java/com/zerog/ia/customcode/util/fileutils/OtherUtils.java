package com.zerog.ia.customcode.util.fileutils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stand-in for the installer program's stream helper. */
public class OtherUtils {
    /** Copies in to out, then closes both. */
    public static void bufStreamCopy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        } finally {
            in.close();
            out.close();
        }
    }
}
