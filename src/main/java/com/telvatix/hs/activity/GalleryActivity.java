/*
 * Grid screen that lists photo or video file paths and lets the user open one, or select several
 * to delete or share. onCreate reads the fileType extra (1 photos, 2 videos), loads paths into
 * filesPath and hands that list to ScanAdapter; the two tab labels reload filesPath and push it
 * back with setFilePath. Select mode, toggled by the select button, routes grid taps into
 * selectFiles, which the delete and share actions then use. Sharing turns paths into content Uris
 * through a MediaStore lookup, an insertion, or from Q a FileProvider.
 */
package com.telvatix.hs.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatix.hs.R;
import com.telvatix.hs.madpeter.ScanAdapter;
import com.telvatix.hs.myview.lxDialog;
import com.telvatix.hs.utils.FileManageSys;
import com.telvatix.hs.utils.MediaUtils;
import com.telvatix.hs.utils.SPUtils;
import com.telvatix.hs.utils.ScreenDesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Keys passed to SPUtils.get in onCreate; the results load into enterCount and enterCountEn.
     */
    private static final String GALLERYENTERCOUNT = "galleryEnterCount";
    private static final String GALLERYENTERCOUNTEN = "galleryEnterCountEN";
    private FrameLayout topFl;
    private ImageView back;
    private ImageView bar;
    private ImageView delete;
    private ImageView share;
    private ImageView selectAll;
    private TextView video;
    private TextView photo;
    /**
     * 1 shows photos and 2 shows videos; it is set from the intent extra and by the tab labels,
     * and read by item clicks and sharing.
     */
    private int isPhoto = 1;//默认是显示照片
    private GridView mGridView;
    private ScanAdapter mLocalScanAdapter;
    private ImageView select;

    private List<String> filesPath;
    /**
     * Paths picked in select mode, kept in step with the adapter's own marks through addFile,
     * deleteFile, setAllSelect and setAllDelete.
     */
    private List<String> selectFiles;

    private boolean isSelect = false;
    private boolean isSelectAll = false;
    private int width;//屏幕宽度
    private int height;//屏幕高
    private Intent intent;
    private String path;
    private Context context;
    private lxDialog dialog;
    public static final String LANGUAGESELECT = "languageSelect";
    private int count = 0; //选择语言标识
    private int enterCount = 0;
    private int enterCountEn = 0;

    /**
     * Field initializers run before onCreate, while width and height are still 0, so all four
     * start at 0; initLayout recomputes them from the real screen size.
     */
    double barW = width * 0.1;
    double barH = barW * 0.03765690376569038;
    double barL = width * 0.48;
    double barT = height * 0.14;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        width = ScreenDesUtil.getW(this);
        height = ScreenDesUtil.getH(this);
        context = this;
        initView();

        // Same key as FileActivity.FILETYPE; a missing extra falls back to photos.
        isPhoto = getIntent().getIntExtra("fileType", 1);
        filesPath = new ArrayList<>();
        count = (int) SPUtils.get(GalleryActivity.this, LANGUAGESELECT, 0);
        ScreenDesUtil.getSystemLanguage(this);
        // Below Q, paths come from the FileManageSys directories; from Q on, they come from the
        // app's own external Pictures or Movies directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (isPhoto == 1) {
                filesPath = FileManageSys.getPhone_Photos(FileManageSys.get_snapshot_path());
            } else {
                filesPath = FileManageSys.getPhone_Videos(FileManageSys.get_record_path());
            }
        } else {
            File filesDir = null;
            if (isPhoto == 1) {
                filesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                // If the directory is unavailable, filesPath stays the empty list created above,
                // which triggers the "No Photo" toast below.
                if (filesDir != null) {
                    String path = filesDir.getAbsolutePath() + "/";
                    Log.e("path","path "+path);
                    List<String> photos = FileManageSys.getPhone_Photos(path);
                    // Only names starting with "Picture" are kept, so "Picture01.jpg" is listed
                    // while "Videoclip.jpg", the kind of name deleteFiles treats as a video's
                    // companion image, is not.
                    for (String str : photos) {
                        String fileName = str.substring(str.lastIndexOf("/") + 1);
                        if (fileName.startsWith("Picture")) {
                            filesPath.add(str);
                        }
                    }
                }
            } else {
                filesDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
                if (filesDir != null) {
                    String path = filesDir.getAbsolutePath() + "/";
                    Log.e("path","path1 "+path);
                    filesPath = FileManageSys.getPhone_Videos(path);
                }
            }
        }

        // Only the photo label's text follows the type; the video label keeps its layout text.
        if (isPhoto == 1) {
            photo.setText(R.string.photoEnglish);
        } else {
            photo.setText(R.string.videoEnglish);
        }
        // selectFiles and intent must exist before initClick and the grid listener can fire.
        selectFiles = new ArrayList<>();
        intent = new Intent();
        initLayout();
        initClick();
        enterCount = (int) SPUtils.get(GalleryActivity.this, GALLERYENTERCOUNT, 0);
        enterCountEn = (int) SPUtils.get(GalleryActivity.this, GALLERYENTERCOUNTEN, 0);
        dialog  = lxDialog.getInstance();

        // Starts outside select mode, with select-all and share hidden.
        hideOrShowView(false);
        // Tab reloads may assign a new list to filesPath, so they hand it to the adapter again
        // with setFilePath.
        mLocalScanAdapter = new ScanAdapter(this, filesPath);
        mGridView.setAdapter(mLocalScanAdapter);
        mGridView.setOnItemClickListener(this);

        // Only a toast is shown for an empty list; the empty grid and its controls stay usable.
        if (filesPath.size() == 0) {
            if (isPhoto == 1) {
                Toast.makeText(this, "No Photo", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "No Video", Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * All seven views share this activity's onClick, which dispatches by view id.
     */
    private void initClick() {
        video.setOnClickListener(this);
        photo.setOnClickListener(this);
        select.setOnClickListener(this);
        back.setOnClickListener(this);
        delete.setOnClickListener(this);
        share.setOnClickListener(this);
        selectAll.setOnClickListener(this);
    }

    private void initView() {
        bar = findViewById(R.id.fileBar);
        back = findViewById(R.id.galleryBack);
        video = findViewById(R.id.fileVideo);
        photo = findViewById(R.id.filePhoto);
        delete = findViewById(R.id.fileDelete);
        select = findViewById(R.id.fileSelect);
        mGridView = findViewById(R.id.fileGV);
        topFl = findViewById(R.id.fileTopFl);
        share = findViewById(R.id.fileShare);
        selectAll = findViewById(R.id.fileSelectAll);
    }

    private void initLayout() {
        // height 壹
        double mainCtlHforg = height * 0.15;
        //marginTop 壹
        double marginTopForg = 0.04 * height;
        double selectForg = mainCtlHforg * 0.80;
        double mainCtlHbtm = height * 0.88;
        double selectHBtm = height * 0.07;

        // The top bar is 0.15*height tall, and the back button of side 0.12*height is centred in
        // it vertically: with height 1080 the bar is 162 and the button 129.6, giving a top of
        // (162-129.6)/2 = 16.2.
        topFl.getLayoutParams().height = (int) mainCtlHforg;

        //back ImageView   圆的尺寸（边长）壹
        double radius = height*0.12;
        ScreenDesUtil.setFLayout(width*0.02, (mainCtlHforg - radius) / 2, radius, radius, back);

        ScreenDesUtil.setFLayout(width*0.5, marginTopForg, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, photo);


        // Select and delete share the top margin and a side of 0.8 of the top bar height, with
        // delete left of select at 0.82 versus 0.89 of the width.
        ScreenDesUtil.setFLayout(width*0.89, marginTopForg, selectForg, selectForg, select);

        ScreenDesUtil.setFLayout(width*0.82, marginTopForg, selectForg, selectForg, delete);

        ScreenDesUtil.setFLayout(width*0.17,mainCtlHbtm,selectHBtm*4.076923076923077,selectHBtm,selectAll);

        ScreenDesUtil.setFLayout(width*0.47,mainCtlHbtm,selectForg,selectForg,share);

        // Label text is sized in raw pixels at 5% of the screen height, for example 54 px for a
        // height of 1080.
        photo.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.05f);
        video.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.05f);

        // Recomputed here because the field initializers saw width 0; barL 0.34*width puts the bar
        // under the photo label, and the video tab moves it to 0.49*width.
        barW = width * 0.1;
        barH = barW * 0.03765690376569038;

        barL = width * 0.34;
        barT = height * 0.14;
        ScreenDesUtil.setFLayout(barL, barT, barW, barH, bar);

        // The grid spans 95% of the width, centred by a 2.5% margin on each side, and runs from
        // 0.17 to 0.87 of the height; for height 1080 the spacing is (int)21.6 = 21 px.
        double mainCtlWforg = 0.95 * width;
        ScreenDesUtil.setFLayout((width - mainCtlWforg) / 2, 0.17 * height, mainCtlWforg, 0.7 * height, mGridView);
        int space = (int) (0.02 * height);
        mGridView.setVerticalSpacing(space);
        mGridView.setHorizontalSpacing(space);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        path = mLocalScanAdapter.getItem(position);
        // In select mode a tap toggles the path: List.contains and remove compare by equals, so
        // tapping the same path twice adds and then removes it, both in selectFiles and in the
        // adapter's marks.
        if (isSelect) {//如果选择
            //判断是否点击的文件已被选中
            if (selectFiles.contains(path)) {//如果点击的文件已被选中 则取消选中及删除列表中的数据
                mLocalScanAdapter.deleteFile(path);
                selectFiles.remove(path);
            } else {
                //记录选择的文件
                mLocalScanAdapter.addFile(path);
                selectFiles.add(path);
            }

        } else {//如果不选择
            // Outside select mode the reused intent field gets a new target class; photos pass the
            // tapped position and path, videos only the path.
            if (isPhoto == 1) {
                intent.setClass(this, ImagePagerActivity.class);
                intent.putExtra("image_index", position);
                intent.putExtra("filename", path);
                intent.putExtra("modechose", false);
            } else {
                intent.setClass(this, MyVideoPlayer.class);
                intent.putExtra(MyVideoPlayer.VIDEO_URL, path);
            }
            startActivity(intent);

        }
    }


    /**
     * 隐藏按钮设置
     *
     * @param isSelect
     */
    private void hideOrShowView(boolean isSelect) {

        // Both are hidden first, so only select-all and delete are shown in select mode; share is
        // never made visible here, and delete's visibility is left as it is when leaving select
        // mode.
        selectAll.setVisibility(View.GONE);
        share.setVisibility(View.GONE);
        if (isSelect) {
            selectAll.setVisibility(View.VISIBLE);
            delete.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.galleryBack:
                finish();
                break;
            case R.id.fileVideo:  //视频显示
                // Video tab: move the highlight bar under the video label and swap the text
                // colours before reloading.
                barL = width * 0.49;
                ScreenDesUtil.setFLayout(barL, barT, barW, barH, bar);
                video.setTextColor(getResources().getColor(R.color.textSel));
                photo.setTextColor(getResources().getColor(R.color.white));
                isPhoto = 2;
                // Clearing empties the list object the adapter currently holds; below Q a fresh
                // list then replaces filesPath, and from Q a null Movies directory leaves it
                // empty.
                if (filesPath.size() > 0) {
                    filesPath.clear();
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    filesPath = FileManageSys.getPhone_Videos(FileManageSys.get_record_path());
                } else {
                    File filesDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
                    if (filesDir != null) {
                        String path = filesDir.getAbsolutePath() + "/";
                        filesPath = FileManageSys.getPhone_Videos(path);
                    }
                }

                // The adapter needs the possibly new list, plus notifyDataSetChanged, for the grid
                // to redraw.
                mLocalScanAdapter.setFilePath(filesPath);
                mLocalScanAdapter.notifyDataSetChanged();
                break;
            case R.id.filePhoto:  //照片显示
                // Photo tab: the same reload as the video tab, with the bar moved back to 0.34 of
                // the width.
                isPhoto = 1;
                //获取照片路径
                //显示数据到界面
                if (filesPath.size() > 0) {
                    filesPath.clear();
                }
                //画白色滑动条
                barL = width * 0.34;

                ScreenDesUtil.setFLayout(barL, barT, barW, barH, bar);
                photo.setTextColor(getResources().getColor(R.color.textSel));
                video.setTextColor(getResources().getColor(R.color.white));

                // Below Q, filesPath is replaced; from Q, the cleared list is refilled in place
                // with only "Picture"-prefixed names, as in onCreate.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    filesPath = FileManageSys.getPhone_Photos(FileManageSys.get_snapshot_path());
                } else {
                    File filesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    if (filesDir != null) {
                        String path = filesDir.getAbsolutePath() + "/";
                        List<String> photos = FileManageSys.getPhone_Photos(path);
                        for (String str : photos) {
                            String fileName = str.substring(str.lastIndexOf("/") + 1);
                            if (fileName.startsWith("Picture")) {
                                filesPath.add(str);
                            }
                        }
                    }
                }

                mLocalScanAdapter.setFilePath(filesPath);
                mLocalScanAdapter.notifyDataSetChanged();
                break;
            case R.id.fileDelete: //删除文件
                // With nothing selected the button does nothing; otherwise deletion waits for the
                // dialog.
                if (selectFiles.size() > 0) {
                    deleteFiles();
                }

                break;

            case R.id.fileSelect: //选择文件
                // Leaving select mode drops the whole selection: the list, the adapter marks, the
                // select-all state and its dimmed alpha.
                isSelect = !isSelect;
                if (isSelect) {
                    select.setImageResource(R.mipmap.selected_sel);
                } else {
                    select.setImageResource(R.mipmap.selected_nor);
                    delete.setImageResource(R.mipmap.delete_nor);
                    selectFiles.clear();
                    mLocalScanAdapter.setAllDelete();
                    isSelectAll = false;
                    selectAll.setAlpha(1f);
                }
                hideOrShowView(isSelect);
                break;
            case R.id.fileSelectAll://全选
                // Alpha 0.5 marks select-all as active. Turning it off clears every selection,
                // including paths that were tapped one by one before.
                isSelectAll = !isSelectAll;
                if (isSelectAll) {
                    selectAll.setAlpha(0.5f);
                    mLocalScanAdapter.setAllSelect();
                    // A path picked earlier is not added twice, so one tap can unselect it again.
                    selectFiles.removeAll(filesPath);
                    selectFiles.addAll(filesPath);
                } else {
                    selectAll.setAlpha(1f);
                    mLocalScanAdapter.setAllDelete();
                    selectFiles.clear();
                }
                break;
            case R.id.fileShare: //分享文件
                if (!isSelect) {
                    return;
                }
                ArrayList<String> arr = new ArrayList<>();

                // Videos are shared with one chooser per file; arr grows with i, so arr.get(i) is
                // the i-th selected path, and its file name becomes the chooser title.
                if (isPhoto == 2) {
                    for (int i = 0; i < selectFiles.size(); i++) {
                        arr.add(selectFiles.get(i));
                        String title = selectFiles.get(i).substring(selectFiles.get(i).lastIndexOf("/") + 1);
                        ShareVideos(this, arr.get(i), title);
                    }

                } else {
                    // Photos go out in one ACTION_SEND_MULTIPLE chooser titled with the last
                    // selected file name; with nothing selected the title stays empty and no Uri
                    // is sent.
                    String title = "";
                    for (int i = 0; i < selectFiles.size(); i++) {
                        arr.add(selectFiles.get(i));
                        title = selectFiles.get(i).substring(selectFiles.get(i).lastIndexOf("/") + 1);
                    }
                    ShareImages(this, arr, title);

                }
                break;
        }
    }

    /**
     * @param context
     * @param pathStr 视频路径
     */
    public static void ShareVideos(Context context, String pathStr, String title) {
        // Looks the file up in the external media store first, then the internal one. If neither
        // yields a Uri, it returns without sharing.
        if (context == null || pathStr == null) {
            return;
        }
        Uri videoUri = getVideoContentUri(context, pathStr, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        if (videoUri == null) {
            videoUri = getVideoContentUri(context, pathStr, MediaStore.Video.Media.INTERNAL_CONTENT_URI);
            if (videoUri == null) {
                return;
            }
        }

        // The read and write grants let the picked app open the content Uri; the chooser is titled
        // with the file name.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, videoUri);

        context.startActivity(Intent.createChooser(intent, title));
    }


    /**
     * Returns the MediaStore Uri for an existing file, or null for an empty or missing path. If no
     * row matches the absolute path, a row is inserted and the insert result is returned; from Q on,
     * where the store ignores or refuses a _data path, the FileProvider Uri is returned instead.
     */
    private static Uri getVideoContentUri(Context context, String pathStr, Uri uri) {
        if (context == null || pathStr == null || pathStr.equals("") || uri == null) {
            return null;
        }
        File videoFile = new File(pathStr);
        if (!videoFile.exists()) {
            return null;
        }

        // The _data column is compared with an absolute path, so pathStr is resolved to one before
        // the equality query.
        String path = videoFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Video.Media._ID},
                MediaStore.Video.Media.DATA + "=?",
                new String[]{path}, null);
        // A match yields its _ID appended to the collection Uri, so id 42 gives <collection>/42;
        // the cursor is closed on both branches before returning.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(uri, "" + id);
        } else {
            if (cursor != null) cursor.close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return MediaUtils.getFileProvider(context, videoFile);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, path);

            return context.getContentResolver().insert(uri, values);
        }
    }

    // 分享图片
    public static void ShareImages(Context context, ArrayList<String> files, String title) {
        Intent shareIntent = new Intent();
        ArrayList<Uri> uris = new ArrayList<>();
        for (String filepath : files) {
            // From N on, each path becomes a content Uri, tried in the external store and then the
            // internal one; a path that yields none, such as a deleted file, is skipped, so 3
            // selected files with one missing send 2 Uris. Below N a plain file Uri is sent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = getImageContentUri(context, filepath, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                if (uri == null) {
                    uri = getImageContentUri(context, filepath, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                    if (uri == null)
                        continue;
                }
                uris.add(uri);
            } else {
                uris.add(Uri.fromFile(new File(filepath)));
            }
        }
        // All Uris, possibly none, go in one EXTRA_STREAM list with a generic image type.
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("image/*");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        context.startActivity(Intent.createChooser(shareIntent, title));
    }

    /**
     * Same lookup as getVideoContentUri, but for the images table: the existing row id, otherwise
     * from Q a FileProvider Uri, otherwise a newly inserted row.
     */
    private static Uri getImageContentUri(Context context, String pathStr, Uri uri) {
        if (context == null || pathStr == null || pathStr.equals("")) {
            return null;
        }
        File file = new File(pathStr);
        if (!file.exists()) {
            return null;
        }
        String path = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=?",
                new String[]{path}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(uri, "" + id);
        } else {
            if (cursor != null) cursor.close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return MediaUtils.getFileProvider(context, file);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            return context.getContentResolver().insert(uri, values);
        }
    }

    /**
     * @description : 删除选中的照片/视频
     */
    private void deleteFiles() {
        // Files are removed only after YES; NO just restores the delete icon and keeps the
        // selection.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Confirm to delete the selected files");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //根据路径删除文件
                mLocalScanAdapter.delFile(selectFiles);

                // For each video path, a companion image named "Video" + base name + ".jpg" in the
                // same directory is deleted too, so /x/Movies/clip.mp4 maps to
                // /x/Movies/Videoclip.jpg.
                for (int j = 0; j < selectFiles.size(); j++) {//删除同名图片
                    if (selectFiles.get(j).endsWith(".mp4") ||
                            selectFiles.get(j).endsWith(".mov") ||
                            selectFiles.get(j).endsWith(".avi")) {
                        // Starts as the .mov mapping and is overwritten for .mp4 and .avi.
                        String str = selectFiles.get(j).replace(".mov", ".jpg");

                        if (selectFiles.get(j).endsWith(".mp4")) {
                            str = selectFiles.get(j).replace(".mp4", ".jpg");
                        } else if (selectFiles.get(j).endsWith(".avi")) {
                            str = selectFiles.get(j).replace(".avi", ".jpg");
                        }
                        // fileName is the companion's bare name, and pathName is its directory
                        // with a trailing slash, used by the branch below Q.
                        String fileName = "Video" + str.substring(str.lastIndexOf("/") + 1);
                        String pathName = str.substring(0, str.lastIndexOf("/") + 1);
                        File fil = new File(pathName + fileName);
                        // From Q, the companion is sought by name among the app's Pictures files
                        // that start with "Video", and only the first match is deleted; below Q,
                        // the mapped path is deleted directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            File filesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                            if (filesDir != null) {
                                String path = filesDir.getAbsolutePath() + "/";
                                List<String> photos = FileManageSys.getPhone_Photos(path);
                                for (String s : photos) {
                                    String str1 = s.substring(s.lastIndexOf("/") + 1);
                                    if (str1.startsWith("Video")) {
                                        Log.e("imgp", " delete str " + str1 + " fileName " + fileName);
                                        if (str1.equals(fileName)) {

                                            File file = new File(s);
                                            if (file.exists()) {
                                                file.delete();
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            if (fil.exists()) {
                                fil.delete();
                            }
                        }
                    }

                    //删除所有的照片和视频
                    File file = new File(selectFiles.get(j));
                    // The selected file itself is deleted, whatever its type.
                    if (file.exists()) {
                        file.delete();
                    }
                }

                //清理集合
                selectFiles.clear();
                // Afterwards, select mode and select-all state are reset along with their icons
                // and alpha.
                delete.setImageResource(R.mipmap.delete_nor);
                if (isSelect) {
                    isSelect = false;
                    select.setImageResource(R.mipmap.selected_nor);
                }

                if (isSelectAll) {
                    isSelectAll = false;
                    selectAll.setAlpha(1f);
                }

            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancelling keeps selectFiles and select mode, so the user can retry the
                // deletion.
                delete.setImageResource(R.mipmap.delete_nor);
            }
        });

        builder.create().show();
    }

    @Override
    protected void onDestroy() {
        // The adapter is cleared and released before the superclass tears the activity down.
        if (mLocalScanAdapter != null) {
            mLocalScanAdapter.clear();
            mLocalScanAdapter = null;
        }
        super.onDestroy();
    }
}
