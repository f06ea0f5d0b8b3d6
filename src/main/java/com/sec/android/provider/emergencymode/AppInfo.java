package com.sec.android.provider.emergencymode;

/**
 * One app entry from a list XML. The loader sets position and fixed only for the default list, and
 * permission only for the allowed list, so the other fields stay at their Java defaults.
 */
public class AppInfo {

    private String  mPackageName;
    private String  mClassName;
    /**
     * loadDefaultXMLIntoDatabase always sets this to 1; allowed-list entries keep 0.
     */
    private int     fixed;
    private int     position;
    private String  mPermission;


    /**
     * @return the position
     */
    public int getPosition() {
        return position;
    }

    /**
     * @param pos the position to set
     */
    public void setPosition(int pos) {
        this.position = pos;
    }

    /**
     * @return the package name
     */
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * @param newPkg the package name to set
     */
    public void setPackageName(String newPkg) {
        this.mPackageName = newPkg;
    }

    /**
     * @return the permission
     */
    public String getPermission() {
        return mPermission;
    }

    /**
     * @param permission the permission to set
     */
    public void setPermission(String permission) {
        this.mPermission = permission;
    }

    /**
     * @return the class name
     */
    public String getClassName() {
        return mClassName;
    }

    /**
     * @param newClass the class name to set
     */
    public void setClassName(String newClass) {
        this.mClassName = newClass;
    }
    /**
    * @return the fixed flag
    */
    public int getFixed() {
        return fixed;
    }
    /**
    * @param fixed the fixed flag to set
    */
    public void setFixed(int fixed) {
        this.fixed= fixed;
    }
}
