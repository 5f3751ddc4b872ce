/*
 * Collects device facts by reading kernel files, Android settings, the Build constants and a
 * bundled assets file. Failures are printed and turned into a default value: 0 for memory, and
 * null for CPU model, Android ID and channel. Android ID and channel both depend on
 * Platform.getInstance() already holding an activity or an application.
 */
package sh.galvadex.hgame.tools;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sh.galvadex.hgame.platform.Platform;

public class HDeviceUtils {


    /**
     * Returns the MemTotal figure from /proc/meminfo in kB, as written there. For example, the
     * line "MemTotal:  3809164 kB" gives 3809164. The result stays 0 if the file can't be read, no
     * line matches, or the number fails to parse.
     */
    public static long getTotalMemorySize()
    {
        long totalMemory = 0;
        BufferedReader localBufferedReader = null;
        try
        {
            FileReader localFileReader = new FileReader("/proc/meminfo");
            localBufferedReader = new BufferedReader(localFileReader);
            String line;
            // Each letter class makes the key and unit case-insensitive. matches() needs the whole
            // line to fit, and the lazy group stops before the spaces and "kB".
            Pattern pattern = Pattern.compile("[mM][eE][mM][tT][oO][tT][aA][lL]\\s*:\\s*(.*?)\\s*[kK][bB]");
            Matcher matcher;
            while((line = localBufferedReader.readLine())!=null)
            {
                matcher = pattern.matcher(line);
                if(matcher.matches()) {
                    totalMemory = Long.parseLong(matcher.group(1));
                    break;
                }
            }
            localBufferedReader.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if(localBufferedReader != null){
                try {
                    localBufferedReader.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        return totalMemory;
    }

    public static final String getAndroidId(){
        Activity act = Platform.getInstance().getActivity();
        // Returns null when no activity is available yet.
        if(act == null){
            return null;
        }
        return Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the value from the first line in the file that matches Hardware, Model name or
     * Processor. File order decides the winner, not key priority: if "Processor : X" comes before
     * "Hardware : Y", X is returned. Only the Processor key is case-sensitive. Returns null if the
     * reader is null or no line matches. Closing br in finally also closes the reader passed in.
     */
    private static final String readCpuInfo(Reader cpuInfoReader){
        if(cpuInfoReader == null){
            return null;
        }

        BufferedReader br = null;
        String result = null;
        try{
            br = new BufferedReader(cpuInfoReader);
            String line = null;
            while((line = br.readLine())!=null){
                Pattern pattern = Pattern.compile("[hH][aA][rR][dD][wW][aA][rR][eE]\\s*:\\s*(.*)");
                Matcher matcher = pattern.matcher(line);
                if(matcher.matches()) {
                    result = matcher.group(1);//Hardware
                    break;
                }

                pattern = Pattern.compile("[mM][oO][dD][eE][lL]\\s[nN][aA][mM][eE]\\s*:\\s*(.*)");
                matcher = pattern.matcher(line);
                if(matcher.matches()) {
                    result = matcher.group(1);//Model name
                    break;
                }

                pattern = Pattern.compile("Processor\\s*:\\s*(.*)");
                matcher = pattern.matcher(line);
                if(matcher.matches()) {
                    result = matcher.group(1);//Processor
                    break;
                }
            }
        }catch (IOException ex){
            ex.printStackTrace();
        }finally {
            if(br != null){
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public static final String getCPUModel(){
        File cpuInfoFile = new File("/proc/cpuinfo");
        String cpuModel = null;
        // A missing /proc/cpuinfo leaves the result null without trying to read.
        if(cpuInfoFile.exists()){
            try {
                cpuModel = readCpuInfo(new FileReader(cpuInfoFile));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return cpuModel;
    }

    public static final String getDeviceModel(){
        return Build.MODEL;
    }

    public static final String getOSVersion(){
        return Build.VERSION.RELEASE;
    }

    /**
     * Reads channel_id from assets/channel.properties. Returns an empty string when the key is
     * absent, and null on any exception, such as a missing asset or no application yet.
     */
    public static final String getChannelID(){
        try {
            AssetManager am = Platform.getInstance().getApplication().getApplicationContext().getAssets();
            Properties p = new Properties();
            try (InputStream is = am.open("channel.properties")) {
                p.load(is);
            }
            return p.getProperty("channel_id", "");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
