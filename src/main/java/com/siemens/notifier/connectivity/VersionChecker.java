/*
 * Holds the server and client version strings in a single lazily created instance and checks them
 * against fixed minimum versions. The setters store the versions, the two BelowMinimum methods
 * compare them, and clearVersions resets both to empty, in which state both checks return false.
 * Versions are dotted numbers compared part by part as integers; the client check uses only the
 * segment after the first underscore of the client string.
 */
package com.siemens.notifier.connectivity;

public class VersionChecker {
    private static VersionChecker instance;
    private String serverVersion = "";
    private String clientVersion = "";
    private String logTag = VersionChecker.class.getName();

    private VersionChecker(){}
    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static VersionChecker getInstance() {
        if (instance == null) {
            instance = new VersionChecker();
        }
        return instance;
    }
    /**
     * An empty part counts as 0, so "1..2" reads as 1, 0, 2. A non-numeric part makes
     * Integer.parseInt throw NumberFormatException, which the comparison methods catch.
     */
    private int parseVersionNumber(String str) {
        int versionNumber = 0;
        if (!str.isEmpty()) {
            versionNumber = Integer.parseInt(str);
        }
        return versionNumber;
    }

    public void setServerVersion(String version) {
        this.serverVersion = version;
    }

    public boolean isServerVersionOlder(String referenceVersion,String version){
        boolean isOlder = false;
        if(!version.isEmpty() && !referenceVersion.isEmpty())
        {
            if(version.equals(referenceVersion)){
                // same version, no update
            }
            else{
                Logger.log(logTag, "Server==================  else :: strCurVer ::" + version);
                Logger.log(logTag, "Server==================  else :: strRefVer ::" + referenceVersion);
                isOlder = isVersionOlder(referenceVersion, version);
            }
        }
        return isOlder;
    }

    public void setClientVersion(String version) {
        this.clientVersion = version;
    }

    /**
     * Before setServerVersion is called the stored value is empty, so this returns false.
     */
    public boolean isServerBelowMinimum() {
        // Minimum required server version
        return isServerVersionOlder("1.0.3.0",this.serverVersion);
    }


    public boolean isVersionOlder(String strRefVer, String strCurVer) {
        boolean isOlder = false;
        try{
            // ########## Comparison Logic : Start###################
            String[] strCurrentVersion = strCurVer.split("\\.");
            String[] strReferenceVersion = strRefVer.split("\\.");
            if(strCurVer.isEmpty() || strRefVer.isEmpty()){
                isOlder = false;
            }else {
                // parts compared as numbers from the left, a missing part counting as 0
                for (int i = 0; i < Math.max(strCurrentVersion.length, strReferenceVersion.length); i++) {
                    int intCurrentVer = i < strCurrentVersion.length ? parseVersionNumber(strCurrentVersion[i]) : 0;
                    int intRefVer = i < strReferenceVersion.length ? parseVersionNumber(strReferenceVersion[i]) : 0;
                    if (intCurrentVer != intRefVer) { isOlder = intCurrentVer < intRefVer; break; }
                }
            }
           // ########## Comparison Logic : End ###################
        } catch (Exception e) {
            // Any exception, such as one from a non-numeric part, leaves the result false.
            Logger.log(logTag, "Exception : " + e.getMessage());
        }
        return isOlder;
    }

    /**
     * Leading zeros in the reference parse away, so its parts read as 1, 0, 0, 5; an empty stored
     * client version returns false.
     */
    public boolean isClientBelowMinimum() {
        String versionToCompare = "01.00.00.05";
        // Minimum required client version
       return isClientVersionOlder(clientVersion,versionToCompare);
    }

    /**
     * Equal or empty strings return false without comparing. Only differing, non-empty strings
     * reach the filtered comparison, which receives the full current string including its prefix.
     */
    public boolean isClientVersionOlder(String curVer,String refVer){
        boolean isOlder = false;
        // compare client app version
        if (!curVer.isEmpty() && !refVer.isEmpty()) {
            if (curVer.equals(refVer)) {
                // same version, no update
            } else {
                Logger.log(logTag, "Client==================  else :: strCurVer ::" + curVer);
                Logger.log(logTag, "Client==================  else :: strRefVer ::" + refVer);
                isOlder = isFilteredClientVersionOlder(curVer, refVer);
            }
        }
        return isOlder;
    }

    public void clearVersions() {
        this.serverVersion = ""; this.clientVersion = "";
    }

    // compares the part of the current version after '_' with the reference version, part by part
    public boolean isFilteredClientVersionOlder(String strCurVer, String strRefVer) {
        boolean isOlder = false;
        try {
            String filteredCurVer = strCurVer.split("_")[1];
            String[] strCurrentVersion = filteredCurVer.split("\\.");// split by dot
            String[] strReferenceVersion = strRefVer.split("\\.");// split by dot
            Logger.log(logTag, "==================  strFilteredCurVer :" + filteredCurVer + "strFilteredRefVer :" + strRefVer);

            if(strRefVer.isEmpty() || filteredCurVer.isEmpty()){
                isOlder = false;
            }else {
                // parts compared as numbers from the left, a missing part counting as 0
                for (int i = 0; i < Math.max(strCurrentVersion.length, strReferenceVersion.length); i++) {
                    int intRefVer = i < strReferenceVersion.length ? parseVersionNumber(strReferenceVersion[i]) : 0;
                    int intCurrentVer = i < strCurrentVersion.length ? parseVersionNumber(strCurrentVersion[i]) : 0;
                    if (intRefVer != intCurrentVer) {
                        isOlder = intRefVer < intCurrentVer;
                        break;
                    }
                }
            }

        } catch (Exception e) {
            Logger.log(logTag, "Exception : " + e.getMessage());
        }
        return isOlder;
    }

    public String getServerVersion() {
       return this.serverVersion;
    }
}
