/*
 * Lays out, under a given root, the folders and zip archives that the installer actions read as
 * resources. site() writes an update-site folder, zip() packs any folder, and resources() combines
 * them: it copies the launcher jar into a director folder and into the IDE feature, zips the
 * director, the IDE site and any add-on site into res/, and returns res/ for use as the project
 * directory. Every written file holds short text except the launcher jar, which must already
 * exist.
 */
package com.calvonex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Makes sites, archives and installer resources for the stand-in Eclipse. */
class Sites {
    /**
     * A relative path, so tests must run from the project folder where the build leaves this jar.
     */
    static final File LAUNCHER = new File("target/org.eclipse.equinox.launcher_1.0.0.jar");

    /** A site folder: site.xml listing each {id, version, label}; each feature lays plugins/ID.jar. */
    static File site(File dir, String... idVersionLabel) throws IOException {
        StringBuilder xml = new StringBuilder("<site>\n");
        // Steps three at a time; a length that is not a multiple of three throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < idVersionLabel.length; i += 3) {
            xml.append("<feature id=\"" + idVersionLabel[i] + "\" version=\"" + idVersionLabel[i + 1]
                       + "\" label=\"" + idVersionLabel[i + 2] + "\"/>\n");
            // For example, id p at version 2.0 gives features/p_2.0/plugins/p.jar holding "x".
            SimpleActionsTest.write(new File(dir, "features/" + idVersionLabel[i] + "_" + idVersionLabel[i + 1]
                                             + "/plugins/" + idVersionLabel[i] + ".jar"), "x");
        }
        SimpleActionsTest.write(new File(dir, "site.xml"), xml + "</site>\n");
        return dir;
    }

    static File zip(File dir, File zip) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // The stream becomes an Iterable through a method reference, so readAllBytes can throw its
        // checked IOException out of the loop body.
        for (Path path : (Iterable<Path>) Files.walk(dir.toPath())::iterator) {
            if (Files.isDirectory(path))
                continue;
            // Entry names are relative to dir, so the archive holds dir's contents and not dir
            // itself.
            out.putNextEntry(new ZipEntry(dir.toPath().relativize(path).toString()));
            out.write(Files.readAllBytes(path));
        }
        out.close();
        return zip;
    }

    /** The installer resources of RunDirector in res/: the IDE feature ID_V holds eclipse.ini and the launcher. */
    static File resources(File root, String ideId, String ini, String... addons) throws IOException {
        File res = new File(root, "res");
        res.mkdirs();
        // The zip is taken of root/director, so every entry starts with p2-director/plugins/.
        File director = new File(root, "director/p2-director/plugins");
        director.mkdirs();
        // Files.copy without options throws if the target exists, so resources can run only once
        // per root.
        Files.copy(LAUNCHER.toPath(), new File(director, LAUNCHER.getName()).toPath());
        zip(director.getParentFile().getParentFile(), new File(res, "p2-director.zip"));

        File ide = site(new File(root, "ide"), ideId, "1.0", "IDE");
        File feature = new File(ide, "features/" + ideId + "_1.0");
        SimpleActionsTest.write(new File(feature, "eclipse.ini"), ini);
        SimpleActionsTest.write(new File(feature, "eclipse"), "#!/bin/sh\n");
        Files.copy(LAUNCHER.toPath(), new File(feature, "plugins/" + LAUNCHER.getName()).toPath());
        zip(ide, new File(res, "sourcerygxx-ide-site.zip"));
        // With no add-on arguments no add-ons archive is written.
        if (addons.length > 0)
            zip(site(new File(root, "addons"), addons), new File(res, "sourcerygxx-addons.zip"));
        return res;
    }
}
