/*
 * Lists and writes media files for the app's photo and video folders. Each list method rebuilds a
 * static list from one folder: it creates the folder when absent and returns an empty list,
 * otherwise it sorts the entries by last-modified time, newest first, and keeps those that pass
 * its own type and age filters. getVideoDuration reads a clip's length and stores its frame size
 * in the shared static width and height. savePicture picks a folder by API level and hands the
 * JPEG write to write_bitmap, which never overwrites, while write_cover writes a JPEG that
 * replaces any file of that name.
 */
package com.telvatix.hs.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileManageSys {

    /**
     * These are the same folder tails that snapshot_path and record_path append to the external
     * storage root.
     */
    public static final String DCIM_PATH = "/Thermal Video/" + "Thermal Video_PHOTO/";
    public static final String VIDEO_PATH = "/Thermal Video/" + "Thermal Video_VIDEO/";

   /**
    * Set by getVideoDuration as a side effect, so they hold the frame size of the last clip read,
    * or 0 and 0 when that clip could not be opened.
    */
   public static int width = 0,height = 0;

    /**
     * Each list field gets a fresh list on every call of its getter, and the getter returns that
     * list, so a later call does not change a list already handed out.
     */
    private static ArrayList<String> phone_Photos;// 手机内存路径
    private static ArrayList<String> latest_Photos;// 手机内存路径
    private static ArrayList<String> latest_Videos;// 手机内存路径
    private static ArrayList<String> phone_Videos;// 手机内存路径
    private static ArrayList<String> composition_Videos;// 合成完成的视频路径

    /**
     * The pattern gives a 17-character timestamp with no separators, running from the year down to
     * milliseconds.
     */
    public static SimpleDateFormat y_sformat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    private static String last_time = null;
    /**
     * Built once when the class loads. Because it is public and not final, a caller can repoint
     * it, and get_snapshot_path and savePicture then use the new value.
     */
    public static String snapshot_path = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/Thermal Video/" + "Thermal Video_PHOTO/";
    public static String record_path =  Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/Thermal Video/" + "Thermal Video_VIDEO/";

    /**
     * 获取手机内存的照片的（排序）的所有的路径
     */
    public static List<String> getPhone_Photos(String path) {
        phone_Photos = new ArrayList<String>();
        File folder = new File(path);

        // A missing folder is created and reported as empty, so the first call returns an empty
        // list rather than null.
        if (!folder.exists()) {// 输出路径不存在
            folder.mkdirs();
            return phone_Photos;
        }

        File[] files = folder.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read; that case
        // also gives an empty list.
        if (files == null) {// 输出路径不存在
            return phone_Photos;
        }

        // Sorts newest first: if lhs was modified at 2000 and rhs at 1000, t is -1000 and lhs goes
        // ahead. Only the sign of the long difference is used, so no int cast can overflow.
        Arrays.sort(files, new Comparator<File>() {

            @Override
            public int compare(File lhs, File rhs) {
                long t = rhs.lastModified() - lhs.lastModified();
                if (t > 0)
                    return 1;
                else if (t == 0)
                    return 0;
                else
                    return -1;
            }
        });
        // Every entry is kept here, subfolders and files of any extension alike.
        for (int i = 0; i < files.length; i++) {
            phone_Photos.add(files[i].getAbsolutePath());
        }
        return phone_Photos;

    }


    /**
     * This is 604,800,000 ms, which still fits in an int; it is widened to long when compared with
     * diff.
     */
    private static int  sevenDays = 7 * 24 * 60 * 60 * 1000;

    /**
     * 获取手机内存最近七天的视频（排序）的所有的路径
     */
    public static List<String> getLatestSevenDayVideos(String path) {
        latest_Videos = new ArrayList<String>();
        File folder = new File(path);

        if (!folder.exists()) {// 输出路径不存在
            folder.mkdirs();
            return latest_Videos;
        }

        File[] files = folder.listFiles();
        if (files == null) {// 输出路径不存在
            return latest_Videos;
        }

        Arrays.sort(files, new Comparator<File>() {

            @Override
            public int compare(File lhs, File rhs) {
                long t = rhs.lastModified() - lhs.lastModified();
                if (t > 0)
                    return 1;
                else if (t == 0)
                    return 0;
                else
                    return -1;
            }
        });
        // Read once, so every file is measured against the same instant.
        long currentTime = System.currentTimeMillis();

        for (int i = 0; i < files.length; i++) {

            long diff = currentTime - files[i].lastModified();
            // A file modified exactly seven days ago (diff equal to sevenDays) is still included.
            if(diff <= sevenDays){

                // Folders are skipped. Only regular files ending in ".mp4" are kept, and the check
                // is case-sensitive, so ".MP4" is left out.
                if(files[i].isFile()){
                    final String filename = files[i].getAbsolutePath();
                    if (filename.endsWith(".mp4") ) {
                        latest_Videos.add(filename);

                    }
                }

            }

        }

        return latest_Videos;

    }

    /**
     * 获取手机内存最近七天的照片（排序）的所有的路径
     */
    public static List<String> getLatestSevenDayPhotos(String path) {
        latest_Photos = new ArrayList<String>();
        File folder = new File(path);

        if (!folder.exists()) {// 输出路径不存在
            folder.mkdirs();
            return latest_Photos;
        }

        File[] files = folder.listFiles();
        if (files == null) {// 输出路径不存在
            return latest_Photos;
        }

        Arrays.sort(files, new Comparator<File>() {

            @Override
            public int compare(File lhs, File rhs) {
                long t = rhs.lastModified() - lhs.lastModified();
                if (t > 0)
                    return 1;
                else if (t == 0)
                    return 0;
                else
                    return -1;
            }
        });
        long currentTime = System.currentTimeMillis();

        for (int i = 0; i < files.length; i++) {
            long diff = currentTime - files[i].lastModified();
            if(diff <= sevenDays){
                if(files[i].isFile()){
                    String filename = files[i].getAbsolutePath();
                    Log.e(" filename", "filename " + filename);

                    // Only the lowercase ".jpg" suffix matches; ".jpeg" or ".JPG" files are
                    // dropped.
                    if (filename.endsWith(".jpg")) {
                        latest_Photos.add(filename);
                    }
                }

            }

        }

        return latest_Photos;

    }


    /**
     * 获取手机内存视频的（排序）的所有的路径
     */

    public static List<String> getPhone_Videos(String path) {
        phone_Videos = new ArrayList<String>();
        File folder = new File(path);
        if (!folder.exists()) {// 输出路径不存在
            folder.mkdirs();
            return phone_Videos;
        }

        File[] files = folder.listFiles();
        if (files == null) {// 输出路径不存在
            return phone_Videos;
        }
        Arrays.sort(files, new Comparator<File>() {

            @Override
            public int compare(File lhs, File rhs) {
                long t = rhs.lastModified() - lhs.lastModified();
                if (t > 0)
                    return 1;
                else if (t == 0)
                    return 0;
                else
                    return -1;
            }
        });
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                final String filename = files[i].getAbsolutePath();
                // This list accepts three container suffixes where the other video lists accept
                // only ".mp4", and it applies no age limit.
                if (filename.endsWith(".mp4") || filename.endsWith(".avi") || filename.endsWith(".mov")) {
                    phone_Videos.add(filename);

                }

            }

        }

        return phone_Videos;

    }

    /**
     * 获取合成完成视频的（排序）的所有的路径
     */

    public static List<String> getComposition_Videos(String path) {
        composition_Videos = new ArrayList<String>();
        File folder = new File(path);

        if (!folder.exists()) {// 输出路径不存在
            folder.mkdirs();
            return composition_Videos;
        }

        File[] files = folder.listFiles();
        if (files == null) {// 输出路径不存在
            return composition_Videos;
        }
        Arrays.sort(files, new Comparator<File>() {

            @Override
            public int compare(File lhs, File rhs) {
                long t = rhs.lastModified() - lhs.lastModified();
                if (t > 0)
                    return 1;
                else if (t == 0)
                    return 0;
                else
                    return -1;
            }
        });
        for (int i = 0; i < files.length; i++) {

            if (files[i].isFile()) {
                final String filename = files[i].getAbsolutePath();
                // Only ".mp4" files are kept here, of any age.
                if (filename.endsWith(".mp4")) {
                    composition_Videos.add(filename);

                }
            }

        }

        return composition_Videos;

    }

    public static long getVideoDuration(Context context,String path){
        try{
            File file = new File(path);
            // MediaPlayer.create returns null when the file cannot be prepared, so each value read
            // below falls back to 0.
            MediaPlayer mediaPlayer = MediaPlayer.create(context,Uri.fromFile(file));
            // getDuration is in milliseconds, the unit durationLongToString expects.
            long duration = mediaPlayer == null ? 0:mediaPlayer.getDuration();
            width = mediaPlayer == null ? 0:mediaPlayer.getVideoWidth();
            height = mediaPlayer == null ? 0:mediaPlayer.getVideoHeight();
            // The player is released before returning, so no player stays open after the call.
            if (mediaPlayer != null) mediaPlayer.release();

            return duration;
        }catch (Exception e){
            // On an exception the duration is 0, and width and height are not reset to 0 by this
            // path.
            Log.e("","getVideoDuration: " + e.getMessage() );
            return 0;
        }

    }

    /**
     * 时间转格式
     */
    public static String durationLongToString(long duration){
        // Rounds to the nearest whole second first: 65,499 ms becomes 65,000, while 65,500 becomes
        // 66,000.
        duration = Math.round(duration / 1000.0) * 1000;
        // Minutes do not roll over into hours: 3,725,000 ms gives m = 62 and s = 5, so the result
        // is "62:05".
        long m =  duration / 60000;
        float ff = duration % 60000;
        long s = Math.round(ff / 1000);

        // Each part gets a leading zero only when it is below 10, so 100 minutes or more print
        // with three digits.
        String endTime = (m < 10 ?"0" + m : m) + ":";
        endTime += s < 10 ? ("0" + s) : s;
        return  endTime ;
    }


    public static String get_snapshot_path() {
        return snapshot_path;
    }

    public static String get_record_path() {
        return record_path;
    }



    /**
     * Returns false for a null bitmap, or when the picture is not written.
     */
    public static boolean savePicture(Context context, Bitmap bitmap, boolean is_snapshot, String filename){
        if(bitmap == null) return false;

        String folderToSave = null;
        // Below Android 10 the file goes to the shared folder that is_snapshot selects. From
        // Android 10 on, both kinds go to the app's own external Pictures folder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            folderToSave = is_snapshot?get_snapshot_path():get_record_path();
        }else {
            //application-specific
            final File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dir != null){
                folderToSave = dir.getAbsolutePath() + "/";
            }

        }

        // Example: on API 28 with is_snapshot true and filename "a1", the target is snapshot_path
        // + "Picturea1.jpg".
        String prefix = is_snapshot?"Picture":"Video";
        // The prefix is joined to the file name with no separator added.
        return write_bitmap(folderToSave + prefix,context, bitmap, filename + ".jpg");
    }


    /*
     * 保存单张bmp图片讯息Bitmap
     */
    public static boolean write_bitmap(String folder,Context context, Bitmap bitmap, String filename) {


        // The names are joined directly, so folder must already end with a separator.
        File file = new File(folder + filename);
        boolean create = false;
        try {
            // createNewFile returns false when the file already exists. An existing picture is
            // then never overwritten, and the method returns false.
            create = file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        boolean result = false;
        FileOutputStream fop = null;// 文件输出流
        if (create) {
            try {
                fop = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (fop != null) {
            try {
                // Quality 100 is the highest JPEG setting. result becomes true once compress
                // returns without throwing.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fop);
                result = true;
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        // flush and close each have their own try, so close still runs when flush fails.
        if (fop != null) {
            try {
                fop.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (fop != null) {
            try {
                fop.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }


    /*
     * 保存单张bmp图片讯息Bitmap
     */
    public static void write_cover(String folder, Context context, Bitmap bitmap, String filename) {


        // This method returns nothing, so a failed write is only printed and the caller gets no
        // signal.
        File file = new File(folder + filename);
        System.out.println("------------save: " + file.getPath());
        try {
            // The result of createNewFile is ignored. The FileOutputStream below creates or
            // truncates the file, so an existing cover is replaced.
            file.createNewFile();
        }catch (IOException e){
        }

        FileOutputStream fop = null;// 文件输出流
        try {
            fop = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (fop != null) {
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fop);
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        if (fop != null) {
            try {
                fop.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (fop != null) {
            try {
                fop.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }







}
