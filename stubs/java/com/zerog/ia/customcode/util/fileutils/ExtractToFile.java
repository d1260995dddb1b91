package com.zerog.ia.customcode.util.fileutils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

/** Stand-in for the installer program's resource extraction. */
public class ExtractToFile {
    /** Copies the resource to the file at destination. */
    public static void extractResource(URL resource, String destination) throws IOException {
        if (resource == null)
            throw new FileNotFoundException("no such resource for " + destination);
        OtherUtils.bufStreamCopy(resource.openStream(), new FileOutputStream(destination));
    }
}
