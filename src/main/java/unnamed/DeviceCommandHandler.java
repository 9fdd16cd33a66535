package unnamed;

import java.util.Vector;

public final class DeviceCommandHandler implements CommandHandler {

    public final void destroy() {
        // Do nothing.
    }

    public final void dispatch(ModuleCommand cmd, AppController controller) {

        if (cmd.method.equals("sendtobackground")) {
            ScriptEngine.checkArgs(cmd.args, 0, 0, cmd);

            // Set invisible.
            controller.hideDisplay();
        } else if (cmd.method.equals("bringtoforeground")) {
            ScriptEngine.checkArgs(cmd.args, 0, 0, cmd);

            // Set visible.
            controller.displayEnabled = true;
            controller.showCurrentPage();
        } else if (cmd.method.equals("isinforeground")) {
            // "bool isinforeground()"
            ScriptEngine.checkArgs(cmd.args, 0, 0, cmd);

            // Get current visibility state.
            cmd.result = (controller.isDisplayShown() ? Value.TRUE : Value.FALSE);
        } else if (cmd.method.equals("fileexists")) {
            ScriptEngine.checkArgs(cmd.args, 1, 1, cmd);
            cmd.result = (AppController.instance.storage.exists(Storage.normalizePath(cmd.args[0].toString())) ? Value.TRUE : Value.FALSE);
        } else if (cmd.method.equals("getappproperty")) {
            ScriptEngine.checkArgs(cmd.args, 1, 3, cmd);
            int argCount = cmd.args.length;
            String val = controller.getSetting(cmd.args[0].toString());
            if ((val == null || val.length() == 0) && argCount > 1) {
                val = cmd.args[1].toString();
            }
            cmd.result = new Value(val);
        } else if (cmd.method.equals("setappproperty")) {
            ScriptEngine.checkArgs(cmd.args, 2, 3, cmd);
            String key = cmd.args[0].toString();
            String value = cmd.args[1].toString();
            controller.saveBytes(key, value.getBytes());
        } else if (cmd.method.equals("getdiskfreespace")) {

            // "int getdiskfreespace(String drive)"
            ScriptEngine.checkArgs(cmd.args, 0, 1, cmd);

            // Get drive name.
            String drive = "C"; // assume C: by default
            if (cmd.args.length == 1) {
                drive = cmd.args[0].toString();
            }

            // Get and return free space.
            long freeSpace = Storage.freeSpace(drive);
            if (freeSpace != -1) {
                cmd.result = new Value((int) (freeSpace / 1000));
            } else {
                // On error, return -1.
                cmd.result = new Value(-1);
            }
        } else if (cmd.method.equals("getimei")) {
            ScriptEngine.checkArgs(cmd.args, 0, 0, cmd);
            if (controller.imei.equals("")) {
                cmd.result = new Value();
            } else {
                cmd.result = new Value(controller.imei);
            }
        } else if (cmd.method.equals("getcountrycode")) {

            ScriptEngine.checkArgs(cmd.args, 0, 0, cmd);

            String locale = System.getProperty("microedition.locale");
            String regionCode;

            // Return the region part of the locale, or undefined if there is none:
            if ((regionCode = getRegionCode(locale)) != null) {
                cmd.result = new Value(regionCode);
            } else {
                cmd.result = Value.UNDEFINED;
            }
        } else if (cmd.method.equals("getlanguagecode")) {
            ScriptEngine.checkArgs(cmd.args, 0, 0, cmd);
            String locale = System.getProperty("microedition.locale");
            cmd.result = new Value(getLanguageCode(locale));
        } else if (cmd.method.equals("deletefile")) {
            ScriptEngine.checkArgs(cmd.args, 1, 1, cmd);
            String s = Storage.normalizePath(Storage.stripPrefix(cmd.args[0].toString()));
            cmd.result = new Value(AppController.instance.storage.deleteFile(s));
        } else if (cmd.method.equals("deletedir")) {
            ScriptEngine.checkArgs(cmd.args, 1, 1, cmd);
            cmd.result = new Value(AppController.instance.storage.deleteDir(cmd.args[0].toString()));
        } else if (cmd.method.equals("listfiles")) {
            ScriptEngine.checkArgs(cmd.args, 2, 4, cmd);
            cmd.result = listFiles(cmd.args);
        } else if (cmd.method.equals("getsystemproperty")) {
            ScriptEngine.checkArgs(cmd.args, 1, 1, cmd);
            if (cmd.args.length < 1) {
                System.out.println("Error: getsystemproperty takes one attribute!");
                return;
            }
            cmd.result = new Value(System.getProperty(cmd.args[0].toString()));
        } else if (cmd.method.equals("getindicatorstate")) {
            ScriptEngine.checkArgs(cmd.args, 0, 1, cmd);
            cmd.result = new Value(0);
        } else if (cmd.method.equals("getnetworkid")) {
            ScriptEngine.checkArgs(cmd.args, 0, 0, cmd);
            String mnc = System.getProperty("com.sonyericsson.net.mnc");
            if (mnc == null) {
                cmd.result = new Value();
            } else {
                cmd.result = new Value(mnc);
            }
        } else if (cmd.method.equals("getnetworktype")) {
            ScriptEngine.checkArgs(cmd.args, 0, 0, cmd);
            String rat = System.getProperty("com.sonyericsson.net.rat");
            cmd.result = new Value(getNetworkTypeCode(rat));
        } else if (cmd.method.equals("getmcc")) {
            ScriptEngine.checkArgs(cmd.args, 0, 0, cmd);
            String mcc = System.getProperty("com.sonyericsson.net.mcc");
            if (mcc == null) {
                cmd.result = new Value();
            } else {
                cmd.result = new Value(mcc);
            }
        } else if (cmd.method.equals("getsignalstrength")) {
            ScriptEngine.checkArgs(cmd.args, 0, 1, cmd);
            // Not supported; always -1.
            cmd.result = new Value(-1);
        } else if (cmd.method.equals("getbatterystatus")) {
            ScriptEngine.checkArgs(cmd.args, 0, 1, cmd);
            // Not supported; always -1.
            cmd.result = new Value(-1);
        } else if (cmd.method.equals("gettimemillis")) {
            ScriptEngine.checkArgs(cmd.args, 0, 0, cmd);
            cmd.result = new Value((int) (System.currentTimeMillis() % 1000));
        } else if (cmd.method.equals("gettime")) {
            ScriptEngine.checkArgs(cmd.args, 0, 0, cmd);
            cmd.result = new Value((int) (System.currentTimeMillis() / 1000));
        } else if (cmd.method.equals("movefile")) {
            ScriptEngine.checkArgs(cmd.args, 2, 2, cmd);
            cmd.result = new Value(AppController.instance.storage.moveFile(cmd.args[0].toString(), cmd.args[1].toString()));
        } else if (cmd.method.equals("copyfile")) {
            ScriptEngine.checkArgs(cmd.args, 2, 2, cmd);
            cmd.result = new Value(AppController.instance.storage.copyFile(cmd.args[0].toString(), cmd.args[1].toString()));
        } else if (cmd.method.equals("getdeviceplatform")) {
            ScriptEngine.checkArgs(cmd.args, 0, 0, cmd);
            cmd.result = new Value("MIDP");
        } else if (cmd.method.equals("isflightmode")) {
            // "bool isflightmode()"
            ScriptEngine.checkArgs(cmd.args, 0, 0, cmd);

            // Not supported; always false.
            cmd.result = new Value(false);
        } else if (cmd.method.equals("isroaming")) {
            // "bool isroaming()"
            ScriptEngine.checkArgs(cmd.args, 0, 0, cmd);
            cmd.result = (isRoaming() ? Value.TRUE : Value.FALSE);
        } else if (cmd.method.equals("issilentmode")) {
            // "bool issilentmode()"
            ScriptEngine.checkArgs(cmd.args, 0, 0, cmd);

            // Not supported; always false.
            cmd.result = new Value(false);
        } else if (cmd.method.equals("getbuildversion")) {
            ScriptEngine.checkArgs(cmd.args, 0, 0, cmd);
            cmd.result = new Value(controller.getSetting("MIDlet-Version"));
        } else if (cmd.method.equals("getoperatorcode")) {
            ScriptEngine.checkArgs(cmd.args, 0, 0, cmd);

            // Not supported.
            cmd.result = Value.UNDEFINED;
        } else if (cmd.method.equals("dialnumber")) {
            ScriptEngine.checkArgs(cmd.args, 1, 2, cmd);
            // Get app loader:
            CommandHandler apploader = controller.findModule("apploader");
            // Clear the result and cancel if not found:
            if (apploader == null) {
                cmd.result = null;
                return;
            }
            // Substitute method name with openpage:
            cmd.method = "openpage";
            // Set url and number as attributes: 
            String num = cmd.args[0].toString();
            cmd.args = new Value[1];
            cmd.args[0] = new Value("tel:" + num);
            // Dispatch request to app loader:
            apploader.dispatch(cmd, controller);
        } else {
            // Unknown command: no result.
            cmd.result = null;
        }
    }
    
    /**
     * Determines whether the device is currently roaming.
     * @return true on roaming, false on home network or if the home network property is not available.
     */
    public static boolean isRoaming() {
        String value = System.getProperty("com.sonyericsson.net.isonhomeplmn");
        if (value == null) {
            // Return false if home network property is not set:
            return false;
        }
        if (Value.fromString(value).toBoolean() == false) {
            // Return true if not on home network:
            return true;
        } else {
            // Else return false.
            return false;
        }
    }
    
    /**
     * Helper function that returns a list of files matching given criteria.
     * @return an array holding, for each file, its name followed by its path
     */
    private static Value listFiles(Value[] args) {
        // Get list of all files matching critera:
        String directory = "";
        String ext = "";
        boolean matchPathBackSlashes = false;
        int recursionDepth = 0;

        // Iterate directed on attributes:
        for (int e=0; e<args.length; e++) {
            // Get current element:
            switch (e) {
                case 0:
                    directory = args[e].toString();
                    break;
                case 1:
                    ext = args[e].toString();
                    break;
                case 2:
                    matchPathBackSlashes = Value.fromString(args[e].toString()).toBoolean();
                    break;
                case 3:
                    recursionDepth = Integer.parseInt(args[e].toString());
                    recursionDepth += 1;
                    break;
            }
        }

        Vector matchingFiles = AppController.instance.storage.listEntries(directory, ext, matchPathBackSlashes, recursionDepth);
        Value files = Value.newArray(matchingFiles.size() * 2);
        for (int i = 0; i < files.intValue; i+=2) {
            String fullPath = (String) matchingFiles.elementAt(i >> 1);

            // Split into file name and path:
            String name;
            String path;
            if (fullPath.lastIndexOf('/') != -1) {
                name = fullPath.substring(fullPath.lastIndexOf('/') + 1);
                path = fullPath.substring(0, fullPath.lastIndexOf('/') + 1);
            } else {
                name = fullPath;
                path = "";
            }
            String infoElement = path; 

            // Add both name and path:
            files.setElement(new Value(i),new Value(name));
            files.setElement(new Value(i+1),new Value(infoElement));
        }

        // Return value:
        return files;
    }

    /**
     * Returns the region code of the specified locale, or <code>null</code> if
     * there is no region information available. The region code is the part
     * after the first "-" or, if there is none, after the first "_".
     *
     * @param locale The locale to check, e.g. "en-US" (or null).
     * @return The region code present in the specified string.
     */
    private static String getRegionCode(String locale) {

        String regionCode = null;

        // Check if we have a valid locale:
        if (locale != null) {

            // Find -/_, indicating there is a region present:
            int idx = locale.indexOf("-");
            if (idx == -1) {
                idx = locale.indexOf("_");
            }

            // Determine if we have a region and treat it.
            if (idx != -1 && locale.length() > idx + 1) {
                regionCode = locale.substring(idx + 1);
            }
        }

        // Return the region code:
        return regionCode;
    }

    private static String getLanguageCode(String locale) {

        String languageCode = "";

        // Check if we have a valid locale:
        if (locale != null && locale.length() > 1) {
            languageCode = locale.substring(0, 2);
        }

        // Return language code:
        return languageCode;
    }

    private static int getNetworkTypeCode(String name) {

        if (name == null) {
            return 0;
        } else if (name.equals("GPRS")) {
            return 2;
        } else if (name.equals("EDGE")) {
            return 3;
        } else {
            if (name.equals("UMTS")) {
                return 4;
            } else if (name.equals("HSDPA")) {
                return 5;
            } else {
                if (name.equals("WCDMA")) {
                    return 6;
                } else {
                    return 0;
                }
            }
        }
    }

}
