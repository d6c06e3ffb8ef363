/*
 * Publishes photos and videos the app made to the device gallery, and shares them through chooser
 * intents. From Android 10 on, the save methods insert a MediaStore row, copy the file's bytes
 * into it through copyFile, delete the row if the copy fails and broadcast a scan request; below
 * 10 they hand the path to MediaScannerNotifier. The share methods turn each path into a content
 * Uri with getVideoContentUri or getImageContentUri. These look up an existing MediaStore row by
 * file path, and otherwise insert one or build a FileProvider Uri, depending on the API level. The
 * share methods then start a chooser with read and write grants.
 */
package com.telvatix.hs.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class MediaUtils {
    private static String TAG = "MediaUtils";

    /**
     * 保存照片到系统相册，及更新mediastore使自己的添加的照片能显示到相册中
     */
    public static boolean savePictoAlbum(Context context, String picPath, String type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
        {
            //将文件写入媒体数据库
            File  file = new File(picPath);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.TITLE, file.getName());
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
            // RELATIVE_PATH places the copy under the shared DCIM folder; the original file at
            // picPath stays where it is.
            values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
            ContentResolver resolver = context.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null){
                Log.d(TAG, "Insert file to resolver failed.");
                return false;
            }

            boolean copied = false;
            try {
                // openOutputStream can throw, which leaves copied false, so the new row is removed
                // below.
                copied = copyFile(picPath, resolver.openOutputStream(uri));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A failed copy leaves no empty entry in the album.
            if (!copied) {
                resolver.delete(uri, null, null);
                return false;
            }

          Log.e(TAG, " uri " +uri);

            // The read grant lets the receiver of the broadcast open the content Uri.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setData(uri);
            context.sendBroadcast(intent);

        }else
        {
            // Below Android 10 no copy is made: the file stays at picPath, and only its path goes
            // to the notifier.
            new MediaScannerNotifier(context, picPath);

        }
        return true;
    }

    /**
     * Same flow as savePictoAlbum (false, and no entry, when the copy fails), but no RELATIVE_PATH
     * is set, so MediaStore picks the folder.
     * The MIME type is always video/mp4, whatever the file holds.
     */
    public static boolean saveVideoToAlbumIfNeed( Context context, String videoPath){

        //将文件写入媒体数据库
      File  file = new File(videoPath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
        {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.VideoColumns.TITLE, file.getName());
            values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, file.getName());
            // MediaStore decides where the video lands, because only the title, display name and
            // MIME type are supplied.
            values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");

            ContentResolver resolver = context.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null){
                Log.d(TAG, "Insert file to resolver failed.");
                return false;
            }

            boolean copied = false;
            try {
                copied = copyFile(videoPath, resolver.openOutputStream(uri));
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!copied) {
                resolver.delete(uri, null, null);
                return false;
            }

            Log.e(TAG, " uri " +uri);

            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setData(uri);
            context.sendBroadcast(intent);

        }else {
            new MediaScannerNotifier(context, videoPath);
        }

        return true;
    }

    /**
     * Copies in 1444-byte reads. Once the source opens, both streams are closed, including the
     * caller's out, so it must not be reused. A missing source returns false.
     */
    public static boolean copyFile(String oldPath, OutputStream out) {
        try {
            File oldFile = new File(oldPath);
            if (oldFile.exists()) { //文件存在时
                // Naming out as a resource makes try-with-resources close it after the loop, even
                // when a read or write throws.
                try (InputStream inStream = new FileInputStream(oldPath); OutputStream target = out) { //读入原文件
                    // Each pass moves at most 1444 bytes. read returns -1 only at end of file and
                    // the last pass may be shorter, so only byteRead bytes are written.
                    byte[] buffer = new byte[1444];
                    int byteRead;
                    while ((byteRead = inStream.read(buffer)) != -1) {
                        out.write(buffer, 0, byteRead);

                    }
                }
                return true;
            }
            else {
                Log.w(TAG, String.format("文件(%s)不存在。", oldPath));
            }
        } catch (Exception e) {
            // Any exception is logged and turns into false, including one raised on the first
            // write when out is null.
            Log.e(TAG, "复制单个文件操作出错");
            e.printStackTrace();
        }
        return false;
    }


    public static Uri getFileProvider(Context context, File file) {
        // The authority is the package name plus ".fileprovider", the same one the lookup methods
        // use above Android 10. getUriForFile needs a provider with that authority declared by the
        // app.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }


    /**
     * 分享视频
     * @param videoPath
     *            视频路劲
     */
    public static void ShareVideos(Context context, String videoPath, String title) {
        Uri uri = null;

        // A null context or path returns silently, with no chooser shown.
        if (context == null || videoPath == null) {
            return;
        }
      // A miss in the external lookup can already insert a row there, so the internal collection
      // is queried only when that first call gives null.
      uri  = getVideoContentUri(context, videoPath, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        if (uri == null) {
             uri = getVideoContentUri(context, videoPath, MediaStore.Video.Media.INTERNAL_CONTENT_URI);
        }
        Log.e("ShareVideos uri", "uri " + uri);
        if (uri == null) {
            return;
        }

        Intent intent =  new Intent(Intent.ACTION_SEND);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM,uri);
        context.startActivity(Intent.createChooser(intent,title));
    }

    public static Uri getVideoContentUri(Context context,  String filePath, Uri baseUri) {
        Uri videoUri = null;
        if (context == null || filePath == null || filePath.equals("") || baseUri == null) {

            return videoUri;
        }
        File videoFile = new File(filePath);
        if (!videoFile.exists()) {
            return null;
        }
        String videoPath = videoFile.getAbsolutePath();

        Log.e("filePath", "filePath " + videoPath);
        // Matches only a row whose DATA column equals the absolute path exactly.
        Cursor cursor = context.getContentResolver().query(baseUri,
                new String[] {MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=?",
                new String[] {videoPath},
                null);
        Log.e("filePath", "cursor "  + (cursor == null));

        // Example: a matching row with _ID 42 gives baseUri followed by "/42".
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
            cursor.close();
            return Uri.withAppendedPath(baseUri, "" +id);
        }
        if (cursor != null) cursor.close();

        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA,videoPath);
        // With no match, below Android 10 a row holding just the path is inserted into baseUri. On
        // Android 10 the row always goes into the external collection with an mp4 MIME type,
        // whatever baseUri is. Above 10 no row is written and a FileProvider Uri is built instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            videoUri  = context.getContentResolver().insert(baseUri,values);
        }else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q){
            values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
            videoUri  = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }else {
            String  authority = context.getPackageName() + ".fileprovider";
            Log.e("android 11 以上", "authority " + authority);
            File f = new File(filePath);
            if(f.exists()){
                videoUri = FileProvider.getUriForFile(context, authority, f);
                Log.e("android 11 以上2", "uri " + videoUri);
            }
        }
        return videoUri;
    }

    /**
     * 分享一组图片
     *
     * @param imagePaths
     *            图片路径列表
     */
    public static void ShareImages(Context context, ArrayList<String> imagePaths ,String title) {

        Intent intent = new Intent();

        ArrayList<Uri> imageUris = new ArrayList<Uri>();


        for (String imagePath : imagePaths) {
            // From API 24 on, each path goes through the MediaStore lookup, the external
            // collection first and then the internal one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri imageContentUri = getImageContentUri(context, imagePath,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                if (imageContentUri == null) {
                     imageContentUri = getImageContentUri(context, imagePath,MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                }
                // Paths with no Uri are dropped, so the list sent may be shorter than imagePaths
                // or even empty; the chooser opens either way.
                if (imageContentUri == null) {
                    continue;
                }
                imageUris.add(imageContentUri);

            } else {
                // Below API 24, a file Uri is shared with no content lookup.
                imageUris.add(Uri.fromFile(new File(imagePath)));
            }

        }
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);// 设置分享行为
        intent.setType("image/*"); // 设置分享内容的类型

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

        context.startActivity(Intent.createChooser(intent,title));

    }

    private static Uri getImageContentUri(Context context, String imagePath, Uri baseUri) {
        Uri imgUri = null;
        // Unlike getVideoContentUri, this method does not check baseUri for null.
        if (context == null || imagePath == null || imagePath.equals("")) {

            return imgUri;
        }
        File imageFile = new File(imagePath);
        if (!imageFile.exists()) {
            return null;
        }
        String filePath = imageFile.getAbsolutePath();


        Cursor cursor = context.getContentResolver().query(baseUri,
                new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?",
                new String[] {filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(baseUri, "" +id);
        }
        if (cursor != null) cursor.close();

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA,filePath);
        // Same three-way split as getVideoContentUri, except that the Android 10 insert sets no
        // MIME type.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            imgUri  = context.getContentResolver().insert(baseUri,values);
        }else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q){
            imgUri  = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
        }else {
            String  authority = context.getPackageName() + ".fileprovider";
            Log.e("android 11 以上", "authority " + authority);
            File f = new File(imagePath);
            if(f.exists()){
                imgUri = FileProvider.getUriForFile(context, authority, f);
                Log.e("android 11 以上2", "uri " + imgUri);
            }
        }
        return imgUri;
    }




}
