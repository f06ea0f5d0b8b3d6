/*
 * Builds lists of launcher apps from XML. The XML comes from a file under /system/csc, or from a
 * bundled XML resource chosen by the booting mode when that file is absent, empty or not
 * well-formed. loadDefaultXMLIntoDatabase and loadAllowedXMLIntoDatabase each call getCscResource,
 * which opens the file into the shared mCSCFile reader and checks that it parses. The reader stays
 * open while the caller walks the appshortcut elements under favorites, and the caller's finally
 * block closes it. getUpdateTimeOfAppOrCSC combines the modification times of the same CSC files
 * with the provider package's update time into one value.
 */
package com.sec.android.provider.emergencymode;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import com.android.internal.util.XmlUtils;
import com.sec.android.emergencymode.Elog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LauncherAllowedListLoader {


    /**
     * Supplies the resources, the telephony service and the package manager used by the load and
     * timestamp methods.
     */
    private Context             mContext;
    /**
     * Reader over the current CSC file. getCscResource sets it, the parser it returns reads
     * through it, and the load method that called it closes and clears it, so at most one file is
     * held open at a time.
     */
    private BufferedReader      mCSCFile;


    public LauncherAllowedListLoader(Context context) {

        mContext = context;
        mCSCFile = null;
    }

    //Load XML from CSC folder
    private XmlPullParser getCscResource(String xmlPath) throws IOException {

        // Stays null when the file is missing or zero-length, cannot be opened, or fails to parse,
        // and the caller then falls back to the bundled resource.
        XmlPullParser       cscParser = null;

        File cscFileChk = new File(xmlPath);
        Elog.d("LauncherAllowedListLoader", "CSC File Path: "+ xmlPath);

        if (cscFileChk.exists()) {
            if (cscFileChk.length() > 0) {


                try {
                    // Closes a reader still open from an earlier call before replacing it.
                    if (mCSCFile != null) {

                        mCSCFile.close();
                        mCSCFile = null;
                    }
                    // The file is decoded as EUC-KR text, not as UTF-8.
                    mCSCFile = new BufferedReader(
                        new InputStreamReader(new FileInputStream(xmlPath), "EUCKR"));
                } catch (FileNotFoundException e) {
                    mCSCFile = null;
                    e.printStackTrace();
                }

                if (mCSCFile != null) {

                    try {

                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);

                        cscParser = factory.newPullParser();
                        // The whole file is read once, so a file that is not well-formed throws
                        // here and falls back; then the parser starts again from the mark.
                        mCSCFile.mark((int) cscFileChk.length() + 1);
                        cscParser.setInput(mCSCFile);
                        while (cscParser.next() != XmlPullParser.END_DOCUMENT) {
                        }
                        mCSCFile.reset();
                        cscParser.setInput(mCSCFile);
                        cscParser.getEventType();
                    } catch (XmlPullParserException e) {

                        // On a parse failure the reader is closed here, so the caller's finally
                        // finds mCSCFile null and skips it. An IOException from mark, reset or
                        // close is not caught in this method and passes to the caller's
                        // IOException handler.
                        mCSCFile.close();
                        mCSCFile = null;
                        cscParser = null;
                        e.printStackTrace();
                    }
                }
            }
        }

        // A non-null parser is positioned at the start of the document and still reads from
        // mCSCFile, which must stay open until parsing ends.
        return cscParser;
    }
    /**
     * Load Apps list from Default Apps xml file.
     *
     */
    public final ArrayList<AppInfo> loadDefaultXMLIntoDatabase(int bootingMode) {

        // Returns the default app list for the mode, ordered by position. On any caught exception
        // it returns whatever was collected before the failure, and it never returns null.
        Elog.d("LauncherAllowedListLoader", "loadDefaultXMLIntoDatabase");

        String packageName = null, className = null;
        int i, numberOfAttributes, iconPosition, maxPosition;
        String newAttr, newAttrValue;
        boolean isEMwithTorch = false;

        TelephonyManager    mTelephonyManager;
        boolean isSmsCapable;

        ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();
        XmlPullParser       parser = null;
        // Stays 0 in modes 1 and 2 until an entry raises it, so with no entries the ordering loop
        // checks only position 0.
        maxPosition = 0;

        try {

            Resources res = mContext.getResources();

            Elog.d("LauncherAllowedListLoader", "loadDefaultXMLIntoDatabase() : mode = " + bootingMode);
            XmlPullParser cscParser = null;
            int resId = 0;
            // Mode 1 reads the upsm files, mode 2 reads the bcm files, and any other value reads
            // the default files.
            switch (bootingMode) {
                case 1:
                    resId = R.xml.default_apps_upsm;
                    cscParser = getCscResource("/system/csc/default_apps_upsm.xml");

                    break;
                case 2:
                    resId = R.xml.default_apps_bcm;
                    cscParser = getCscResource("/system/csc/default_apps_bcm.xml");
                    break;
                default:
                   // On devices whose ro.product.device starts with m2alte or m2a3g, the list
                   // comes from the without_torch files and no Torch or Siren entries are added.
                   if (SystemProperties.get("ro.product.device").startsWith("m2alte") ||
                       SystemProperties.get("ro.product.device").startsWith("m2a3g")) {
                        resId = R.xml.default_apps_without_torch;
                        cscParser = getCscResource("/system/csc/default_apps_without_torch.xml");
                   }
                   else {
                        resId = R.xml.default_apps;
                        cscParser = getCscResource("/system/csc/default_apps.xml");
                        // Setting this flag shifts every XML position up by two, so Torch and
                        // Siren keep positions 0 and 1.
                        isEMwithTorch = true;
                        AppInfo torchApp = new AppInfo();
                        torchApp.setPackageName("com.sec.android.emergencylauncher");
                        torchApp.setClassName("com.sec.android.emergencylauncher.Torch");
                        torchApp.setPosition(0);
                        torchApp.setFixed(1);
                        appInfos.add(torchApp);
                        AppInfo sirenApp = new AppInfo();
                        sirenApp.setPackageName("com.sec.android.emergencylauncher");
                        sirenApp.setClassName("com.sec.android.emergencylauncher.Siren");
                        sirenApp.setPosition(1);
                        sirenApp.setFixed(1);
                        appInfos.add(sirenApp);
                        maxPosition = 1;
                    }
                    break;
            }

            // A CSC parser takes priority, and the bundled resource is used only when
            // getCscResource returned null.
            if (cscParser == null) {
                Elog.d("LauncherAllowedListLoader", "CSC is not available");
                parser = res.getXml(resId);
            } else {
               Elog.d("LauncherAllowedListLoader", "CSC is available");
               parser = cscParser;
            }

            // Throws XmlPullParserException if the first element is not favorites. Parsing then
            // ends with an empty list, or one holding only Torch and Siren.
            XmlUtils.beginDocument(parser, "favorites");

            final int depth = parser.getDepth();
            int type;

            // Reads events until the end tag of favorites at its own depth, or the end of the
            // document. Start tags at any nesting level are examined, not just direct children.
            while (((type = parser.next()) != XmlPullParser.END_TAG ||
                    parser.getDepth() > depth) && type != XmlPullParser.END_DOCUMENT) {

                if (type != XmlPullParser.START_TAG) {
                    continue;
                }


                // Reset for each element so a previous element's values never carry over. An entry
                // without iconPosition gets position 0.
                packageName = null;
                className = null;
                iconPosition = 0;
                String name = parser.getName();

                if (name == null) {
                    continue;
                }
                numberOfAttributes = parser.getAttributeCount();
                // If an attribute repeats, the last value wins. iconPosition must be a decimal
                // integer, because other text throws NumberFormatException, which none of the
                // catch clauses here handles.
                for(i = 0; i < numberOfAttributes; i++){
                    newAttr = parser.getAttributeName(i);
                    newAttrValue = parser.getAttributeValue(i);
                    if (newAttr != null && newAttr.equals("packageName"))
                        packageName = newAttrValue;
                    if (newAttr != null && newAttr.equals("className"))
                        className = newAttrValue;
                    if (newAttr != null && newAttr.equals("iconPosition"))
                        iconPosition = Integer.parseInt(newAttrValue);
                }

                Elog.d("LauncherAllowedListLoader", "Package Name: " + packageName + ", Class name: " + className + ", IconPosition: " + iconPosition);

                if (name.equals("appshortcut")) {
                    // Skip contacts on devices without voice and messaging on devices without SMS
                    mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    isSmsCapable =  mTelephonyManager.isSmsCapable();

                    // The contacts entry is dropped when the framework's config_voice_capable flag
                    // is false, and the mms entry when the device is not SMS capable. && binds
                    // tighter than ||, so each test pairs with its own package.
                    if (("com.android.contacts".equals(packageName) &&
                            !mContext.getResources().getBoolean(Resources.getSystem().getIdentifier(
                                    "config_voice_capable", "bool", "android"))) ||
                            ("com.android.mms".equals(packageName)) && (!isSmsCapable)) {
                        //nothing to do
                    } else {
                        // Example with Torch: iconPosition values 0, 1 and 3 become 2, 3 and 5.
                        int positionAfterTorch = iconPosition;
                        if (isEMwithTorch)
                            positionAfterTorch += 2;

                        AppInfo newApp = new AppInfo();
                        newApp.setPackageName(packageName);
                        newApp.setClassName(className);
                        newApp.setPosition(positionAfterTorch);
                        newApp.setFixed(1);
                        appInfos.add(newApp);
                        // This bounds the ordering loop below; Torch and Siren set it to 1.
                        if (maxPosition < positionAfterTorch)
                            maxPosition = positionAfterTorch;
                    }
                }
            }
        } catch (XmlPullParserException e) {
            // Exceptions are only logged. Parsing stops, and the entries gathered so far still go
            // through the ordering below.
            Elog.d("LauncherAllowedListLoader", "Got exception parsing favorites." + e);
            e.printStackTrace();
        } catch (IOException e) {
            Elog.d("LauncherAllowedListLoader", "Got exception parsing favorites." + e);
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            Elog.d("LauncherAllowedListLoader", "Got exception parsing favorites." + e);
            e.printStackTrace();
        } finally {
            // Closes the reader that getCscResource left open, or the resource parser, whether
            // parsing succeeded or failed.
            if (parser instanceof XmlResourceParser) {
                ((XmlResourceParser) parser).close();
            }
            // Clearing the field as well as closing it lets the next getCscResource call start
            // without a stale reader.
            if (mCSCFile != null) {
                try {
                    mCSCFile.close();
                    mCSCFile = null;
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        } // end of try-catch
        int position = 0;
        // Keep the first app found at each position in ascending order;
        // outside BCM mode the positions are renumbered consecutively.
        ArrayList<AppInfo> appFixedInfos = new ArrayList<AppInfo>();
        // Continuing the example, maxPosition is 5 and positions 0, 1, 2, 3 and 5 are found.
        // Position 4 is skipped, and outside mode 2 the five entries become 0 to 4. Negative
        // positions are never reached by j, so those entries are dropped.
        for(int j = 0; j <= maxPosition; j++) {
            for (AppInfo appinfo : appInfos) {
                if (j == appinfo.getPosition()) {
                    // In mode 2 the XML positions are kept as they are, gaps included.
                    if(bootingMode != 2) {
                        appinfo.setPosition(position++);
                    }
                    appFixedInfos.add(appinfo);
                    break;
                }
            }
        }


        return appFixedInfos;
    }


    /**
     * Returns one entry per appshortcut element in document order, with package, class and
     * permission set. Position and fixed are left at 0. On a caught exception it returns the
     * entries read so far, never null.
     */
    public final ArrayList<AppInfo> loadAllowedXMLIntoDatabase(int bootingMode) {

        Elog.d("LauncherAllowedListLoader", "loadAllowedXMLIntoDatabase");

        String packageName = null, className = null, permissionName;
        String newAttr, newAttrValue;
        int    i, numberOfAttributes;

        ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();
        XmlPullParser       parser = null;

        try {

            Resources res = mContext.getResources();

            Elog.d("LauncherAllowedListLoader", "loadDefaultXMLIntoDatabase() : mode = " + bootingMode);
            XmlPullParser cscParser = null;
            int resId = 0;
            // The mode chooses the file as in loadDefaultXMLIntoDatabase, but with the
            // allowed_apps files and with no device check and no added entries.
            switch (bootingMode) {
                case 1:
                    resId = R.xml.allowed_apps_upsm;
                    cscParser = getCscResource("/system/csc/allowed_apps_upsm.xml");

                    break;
                case 2:
                    resId = R.xml.allowed_apps_bcm;
                    cscParser = getCscResource("/system/csc/allowed_apps_bcm.xml");
                    break;
                default:
                    resId = R.xml.allowed_apps;
                    cscParser = getCscResource("/system/csc/allowed_apps.xml");
                    break;
            }

            if (cscParser == null) {
                Elog.d("LauncherAllowedListLoader", "CSC is not available");
                parser = res.getXml(resId);
            } else {
               Elog.d("LauncherAllowedListLoader", "CSC is available");
                parser = cscParser;
            }

            XmlUtils.beginDocument(parser, "favorites");

            final int depth = parser.getDepth();
            int type;

            // The traversal matches loadDefaultXMLIntoDatabase, so nested appshortcut elements are
            // included too.
            while (((type = parser.next()) != XmlPullParser.END_TAG ||
                    parser.getDepth() > depth) && type != XmlPullParser.END_DOCUMENT) {

                if (type != XmlPullParser.START_TAG) {
                    continue;
                }

                // An attribute that is absent stays null in the resulting AppInfo, including the
                // permission.
                packageName    = null;
                className      = null;
                permissionName = null;
                String name    = parser.getName();

                if (name == null) {
                    continue;
                }

                numberOfAttributes = parser.getAttributeCount();
                for(i = 0; i < numberOfAttributes; i++){
                    newAttr = parser.getAttributeName(i);
                    newAttrValue = parser.getAttributeValue(i);
                    if (newAttr != null && newAttr.equals("packageName"))
                        packageName = newAttrValue;
                    if (newAttr != null && newAttr.equals("className"))
                        className = newAttrValue;
                    if (newAttr != null && newAttr.equals("permission"))
                        permissionName = newAttrValue;
                }

                Elog.d("LauncherAllowedListLoader", "Package Name: " + packageName + ", Class name: " + className);

                // Elements with any other name are read and logged but add nothing.
                if (name.equals("appshortcut")) {

                    AppInfo newApp = new AppInfo();
                    newApp.setPackageName(packageName);
                    newApp.setClassName(className);
                    newApp.setPermission(permissionName);
                    appInfos.add(newApp);

                }
            }
        } catch (XmlPullParserException e) {

            Elog.d("LauncherAllowedListLoader", "Got exception parsing favorites." + e);
            e.printStackTrace();

        } catch (IOException e) {
            Elog.d("LauncherAllowedListLoader", "Got exception parsing favorites." + e);
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            Elog.d("LauncherAllowedListLoader", "Got exception parsing favorites." + e);
            e.printStackTrace();
        } finally {
            // Closes whichever source was used, the resource parser or the CSC reader.
            if (parser instanceof XmlResourceParser) {
                ((XmlResourceParser) parser).close();
            }
            if (mCSCFile != null) {
                try {
                    mCSCFile.close();
                    mCSCFile = null;
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        } // end of try-catch

        return appInfos;
    }

    /**
     *  Get com.sec.android.provider.emergencymode's last update time
     *  and the last modification time of the CSC app list files.
     *  Return the latest of these.
     */
    public long getUpdateTimeOfAppOrCSC() {
        final String EMLPACKAGENAME = "com.sec.android.provider.emergencymode";
        // All times are milliseconds since the epoch, and a file that is absent or empty
        // contributes 0.
        long timeofEMProvider = 0;
        long cscUpdTime = 0;
        long updTimetoReturn = 0;

        // Only one of default_apps and default_apps_without_torch is checked: the same one
        // loadDefaultXMLIntoDatabase would read on this device.
        if (SystemProperties.get("ro.product.device").startsWith("m2alte") || SystemProperties.get("ro.product.device").startsWith("m2a3g"))
                cscUpdTime = Math.max(cscUpdTime, getFileTimeStamp("/system/csc/default_apps_without_torch.xml"));
        else
        cscUpdTime = Math.max(cscUpdTime, getFileTimeStamp("/system/csc/default_apps.xml"));
        cscUpdTime = Math.max(cscUpdTime, getFileTimeStamp("/system/csc/allowed_apps.xml"));
        cscUpdTime = Math.max(cscUpdTime, getFileTimeStamp("/system/csc/default_apps_upsm.xml"));
        cscUpdTime = Math.max(cscUpdTime, getFileTimeStamp("/system/csc/allowed_apps_upsm.xml"));
        cscUpdTime = Math.max(cscUpdTime, getFileTimeStamp("/system/csc/default_apps_bcm.xml"));
        cscUpdTime = Math.max(cscUpdTime, getFileTimeStamp("/system/csc/allowed_apps_bcm.xml"));

        PackageManager pm = mContext.getPackageManager();
        try {
            // If the package is not found, its time stays 0 and the result depends only on the CSC
            // files.
            timeofEMProvider = pm.getPackageInfo(EMLPACKAGENAME, 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }

        // Example: CSC files modified at 1000 and 3000 with a package update time of 2000 give
        // 3000.
        updTimetoReturn = Math.max(timeofEMProvider, cscUpdTime);

        Elog.v("LauncherAllowedListLoader", "getUpdateTimeOfAppOrCSC time[" + getDate(updTimetoReturn) + "]");


        return updTimetoReturn;
    }

    /**
     * Returns 0 for a missing or zero-length file. These are the same cases in which
     * getCscResource ignores the file, so an empty CSC file never counts as an update.
     */
    protected long getFileTimeStamp(String filePath) {

        long time = 0;

        File cscFileChk = new File(filePath);

        if (cscFileChk.exists()) {
            if (cscFileChk.length() > 0) {
                time = cscFileChk.lastModified();
            }
        }
        return time;
    }


    /**
     * Formats the time in the default time zone for the log line, using a new formatter on each
     * call.
     */
    private String getDate(long datetime) {
        SimpleDateFormat formatter
            = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(datetime);

        String strDate = formatter.format(calendar.getTime());
        return strDate;
    }

}
