/*
 * Reads the active I/O scheduler and its tunables, read-ahead, zram size and swappiness from sysfs
 * and procfs and caches them in static fields, so most getters read the kernel only while their
 * field is empty. Setters update the cache, apply the value as a root script built by
 * ScriptBuilder and store it in the default SharedPreferences. The mmcblk0 queue is tried before
 * sda, and finding tunables or read-ahead only under sda sets isSamS6Io. saveState and
 * restoreState copy the fields to and from a Bundle.
 */
package com.mibetra.root.kerneltweaker.tuning;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.mibetra.root.kerneltweaker.KernelPaths;
import com.mibetra.root.kerneltweaker.Objects.Parameter;
import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.ScriptBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class IoTuner implements KernelPaths{

    /**
     * Set when scheduler tunables or read-ahead come from sda instead of mmcblk0; reset leaves it
     * unchanged.
     */
    public static boolean isSamS6Io;
    private static ArrayList<String> schedulers;
    private static ArrayList<Parameter> schedulerParams;
    private static String scheduler;
    private static String readAhead;
    private static String zram;
    private static String swappiness;

    public static void loadAll(){
        getSchedulers();
        getSchedulerParams(true);
        getReadAhead();
        getZram();
        getSwappiness();
    }

    public static void reset() {
        schedulers = null;
        swappiness = null;
        zram = null;
        readAhead = null;
        scheduler = null;
        schedulerParams = null;
    }

    public static void saveState(Bundle bundle) {
        bundle.putBoolean("mIsSamS6Io", isSamS6Io);
        bundle.putStringArrayList("mSchedulers", schedulers);
        bundle.putString("mScheduler", scheduler);
        bundle.putString("mReadAhead", readAhead);
        bundle.putString("mZram", zram);
        bundle.putString("mSwappiness", swappiness);
        bundle.putParcelableArrayList("mSchedulerParams", schedulerParams);
    }

    public static void restoreState(Bundle bundle) {
        isSamS6Io = bundle.getBoolean("mIsSamS6Io");
        schedulers = bundle.getStringArrayList("mSchedulers");
        scheduler = bundle.getString("mScheduler");
        readAhead = bundle.getString("mReadAhead");
        zram = bundle.getString("mZram");
        swappiness = bundle.getString("mSwappiness");
        schedulerParams = bundle.getParcelableArrayList("mSchedulerParams");
    }

    public static ArrayList<String> getSchedulers(){
        // Rescans whenever the list or the active scheduler is missing, so a file with no
        // bracketed entry is reread on every call.
        if(schedulers == null || scheduler == null){
            schedulers = new ArrayList<>();
            String scheduler_s = RootKernelInfo.readFile("/sys/block/mmcblk0/queue/scheduler");
            if(scheduler_s == null)
                scheduler_s = RootKernelInfo.readFile("/sys/block/sda/queue/scheduler");
            if(scheduler_s == null)
                scheduler_s = RootKernelInfo.readFile("/sys/block/mmcblk1/queue/scheduler");
            if(scheduler_s != null) {
                // The active scheduler is the bracketed entry: "noop deadline [cfq]" yields the
                // list noop, deadline, cfq and makes cfq current. With none of the three files
                // readable the list stays empty and cfq is assumed.
                for (String s : scheduler_s.split(" ")) {
                    if (s != null && s.length() != 0) {
                        if (s.charAt(0) == '[') {
                            scheduler = s.substring(1, s.length() - 1);
                            schedulers.add(scheduler);
                        } else schedulers.add(s);
                    }
                }
            } else scheduler = "cfq";
        }
        return schedulers;
    }

    public static String getScheduler(){
        if(scheduler == null) getSchedulers();
        return scheduler;
    }

    public static void setScheduler(Context c, String value){
        scheduler = value;
        new ScriptBuilder().addScheduler(value).executeRoot();
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString(c.getString(R.string.scheduler), value).apply();
    }

    public static ArrayList<Parameter> getSchedulerParams(boolean reset){
        if(schedulerParams == null || reset){
            schedulerParams = new ArrayList<>();

            // Tunables come from mmcblk0's iosched directory, or from sda's when that is absent.
            File iosched = new File("/sys/block/mmcblk0/queue/iosched/");

            if(!iosched.exists()) {
                iosched = new File("/sys/block/sda/queue/iosched");
                if(iosched.exists())
                    isSamS6Io = true;
            }

            if(iosched.exists()){
                // Any exception, including listFiles returning null, ends the scan and keeps
                // whatever parameters were already collected.
                try {
                    String dir = iosched.getAbsolutePath() + "/";
                    File[] sched_params = iosched.listFiles();
                    for (File sched_param : sched_params) {
                        String paramName = sched_param.getName();
                        Parameter parameter = new Parameter(paramName, RootKernelInfo.readFile(dir + paramName));
                        schedulerParams.add(parameter);
                    }
                    if (schedulerParams.size() > 0)
                        Collections.sort(schedulerParams);
                } catch (Exception ignored) {}
            }
        }
        return schedulerParams;
    }

    public static void setSchedulerParam(Context c, Parameter parameter){
        new ScriptBuilder().addSchedulerParam(parameter).executeRoot();
        RootKernelInfo.saveParameter(PreferenceManager.getDefaultSharedPreferences(c), parameter, c.getString(R.string.schedulerParams));
    }

    public static String getReadAhead(){
        if(readAhead == null) {
            readAhead = RootKernelInfo.readFile("/sys/block/mmcblk0/queue/read_ahead_kb");
            if(readAhead == null) {
                readAhead = RootKernelInfo.readFile("/sys/block/sda/queue/read_ahead_kb");
                if(readAhead != null) isSamS6Io = true;
            }
            // 128 is used when neither queue has the file.
            if(readAhead == null) readAhead = "128";
        }
        return readAhead;
    }

    public static void setReadAhead(Context c, int value){
        readAhead = String.valueOf(value);
        new ScriptBuilder().addReadAhead(readAhead).executeRoot();
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString(c.getString(R.string.readAhead), readAhead).apply();
    }

    public static void setSwappiness(Context c, String value){
        swappiness = value;
        new ScriptBuilder().addSwappiness(swappiness).executeRoot();
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString(c.getString(R.string.swappiness), swappiness).apply();
    }

    public static String getSwappiness(){
        if(swappiness == null) {
            String value = RootKernelInfo.readFile("/proc/sys/vm/swappiness");
            // "-1" marks an unreadable swappiness.
            if (value == null)
                swappiness = "-1";
            else
                IoTuner.swappiness = value;
        }
        return swappiness;
    }

    public static String getZram() {
        if(zram == null){
            // disksize is in bytes and is shown in MiB: 536870912 becomes "512", and an unreadable
            // or non-numeric value gives "-1". This local shadows the field, which the return
            // below reads.
            String zram = RootKernelInfo.readFile("/sys/block/zram0/disksize");
            if(zram == null){
                IoTuner.zram = "-1";
            }else{
                try{
                    IoTuner.zram = String.valueOf(Long.parseLong(zram)/1024/1024);
                }catch (Exception ignored){
                    IoTuner.zram = "-1";
                }
            }
        }
        return zram;
    }

    public static void setZram(Context c, String zram){
        IoTuner.zram = zram;
        // A non-numeric size throws here, after the cache is updated but before anything is
        // applied or stored.
        new ScriptBuilder().addZRAM(Integer.parseInt(zram)).executeRoot();
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString(c.getString(R.string.zram), zram).apply();
    }

}
