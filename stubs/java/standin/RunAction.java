package standin;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.IAProxy;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Stand-in for the installer program's part in running one action:
 * RunAction ACTION_CLASS install|uninstall VARIABLES_FILE.
 * It loads the variables, runs the action, prints and saves the variables that the action set,
 * and exits 0, 1 on an InstallException, or the code of an aborted installation.
 */
public class RunAction {
    public static void main(String[] args) throws Exception {
        if (args.length != 3 || !args[1].matches("install|uninstall")) {
            System.err.println("usage: RunAction ACTION_CLASS install|uninstall VARIABLES_FILE");
            System.exit(2);
        }
        Properties variables = new Properties();
        InputStream in = new FileInputStream(args[2]);
        variables.load(in);
        in.close();
        CustomCodeAction action = (CustomCodeAction) Class.forName(args[0]).getDeclaredConstructor().newInstance();

        boolean install = args[1].equals("install");
        IAProxy ip = install ? new InstallerProxy(variables) : new UninstallerProxy(variables);
        String outcome = "done";
        int code = 0;
        try {
            if (install)
                action.install((InstallerProxy) ip);
            else
                action.uninstall((UninstallerProxy) ip);
        } catch (InstallException e) {
            outcome = e.getClass().getSimpleName() + ": " + e.getMessage();
            code = 1;
        } catch (InstallerProxy.Aborted e) {
            outcome = e.getMessage();
            code = e.code;
        }
        for (String name : ip.setNames)
            System.out.println(name + "=" + variables.getProperty(name));
        OutputStream out = new FileOutputStream(args[2]);
        variables.store(out, null);
        out.close();
        System.out.println(args[0] + " " + args[1] + ": " + outcome);
        System.exit(code);
    }
}
