/*
 * Installer action that, unless EclipseUtils.upgrading reports an upgrade, strips an earlier IDE
 * out of the directory resolved from DESTINATION. install expands the path and calls
 * deleteEclipse. deleteEclipse picks children by exact name: it deletes eclipse.ini and
 * artifacts.xml, and hands p2, configuration, features, plugins and dropins to the recursive
 * deleteDirectory. uninstall does nothing.
 */
package com.calvonex;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

public class DeleteEclipse extends CustomCodeAction {
	private static final String DESTINATION = "$USER_INSTALL_DIR$$/$eclipse";

	@Override
	public String getInstallStatusMessage() {
		return "Cleaning up the Sourcery G++ IDE...";
	}

	@Override
	public String getUninstallStatusMessage() {
		return "Cleaning up the Sourcery G++ IDE...";
	}

    /**
     * Deletes depth-first, so every subdirectory is emptied before its own delete runs. Failed
     * deletes are ignored, and a null listing (not a directory, or unreadable) returns without
     * deleting dir.
     */
    private void deleteDirectory(File dir)
    {
        File [] children = dir.listFiles();
        if (children == null)
            return;
        for (File child : children)
        {
            if (child.isDirectory())
                deleteDirectory(child);
            else
                child.delete();
        }
        dir.delete();
    }
    
    private void deleteEclipse(File dir)
    {
        File [] children = dir.listFiles();
        // Nothing to clean up if the directory is missing
        if (children == null)
            return;
        for (File child : children)
        {
            if (child.getName().equals("eclipse.ini"))
            {
                child.delete();
            }
            else if(child.getName().equals("artifacts.xml"))
            {
                child.delete();
            }
            // Delete all cached p2 and configuration info
            else if (child.getName().equals("p2") || child.getName().equals("configuration"))
            {
                deleteDirectory(child);
            }
            // Delete the features, plugins and dropins directories
            else if (child.getName().equals("features") ||
                     child.getName().equals("plugins") ||
                     child.getName().equals("dropins"))
            {
                deleteDirectory(child);
            }
        }
        // File.delete fails on a non-empty directory, so this removes the folder only when no
        // unlisted files remain in it.
        dir.delete();        
    }
	@Override
	public void install(InstallerProxy ip) throws InstallException {
	    // If upgrading, leave the existing Eclipse installation
	    // untouched.
	    if (EclipseUtils.upgrading(ip))
	        return;
	    
	    deleteEclipse(new File(ip.substitute(DESTINATION)));
	}

    @Override
    public void uninstall(UninstallerProxy up) throws InstallException {
        // Nothing to do.
    }
	
	
}
