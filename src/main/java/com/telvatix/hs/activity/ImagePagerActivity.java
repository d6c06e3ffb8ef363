/*
 * Shows picture files in a swipeable pager, with a title bar that shows the file name and a page
 * indicator, and lets the user share or delete the picture on screen. onCreate gathers the file
 * paths into scanImageList, which the adapter shares by reference, and starts the pager at the
 * index passed in the intent. The page-change listener keeps currentposition, the indicator and
 * the title in step with the visible page, and the share and delete handlers both act on
 * scanImageList at currentposition. Deleting rebuilds the adapter over the shortened list and
 * closes the screen once the list is empty. Static helpers turn file paths into shareable URIs for
 * pictures and videos.
 */
package com.telvatix.hs.activity;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvatix.hs.R;
import com.telvatix.hs.myview.HackyViewPager;
import com.telvatix.hs.utils.FileManageSys;
import com.telvatix.hs.utils.MediaUtils;
import com.telvatix.hs.utils.ScreenDesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagePagerActivity extends Activity {

    /**
     * Intent extra keys: FILENAME gives the file whose name fills the title at start, and
     * VIDEO_OR_PHOTO is read into modechose, defaulting to true.
     */
    public static final String FILENAME="filename";
    public static final String VIDEO_OR_PHOTO="modechose";

    private HackyViewPager mPager;
    private ImagePagerAdapter mAdapter;
    private LayoutInflater inflater;

    /**
     * Paths of the pictures being paged. The adapter holds this same list object, so a removal
     * here changes what the adapter reports.
     */
    private List<String> scanImageList = new ArrayList<>();

    private RelativeLayout mTopView;
    private View mBottomView;

    private TextView indicator;
    private TextView mtv;
    private ImageView hackyback;
    private ImageView share;

    /**
     * hackyview and holder point at whichever page view findHackyView inflated last.
     * instantiateItem calls it for each page, so they need not match the page on screen.
     */
    private View hackyview=null;
    private HackyHolder holder;

    private ImageView hackdelete;

    /**
     * Index into scanImageList of the page shown. The page-change listener sets it, and the share
     * and delete handlers read it.
     */
    private int currentposition;

    String filename="";
    private String imageabspath;

    private boolean modechose;
    private boolean firstScrolled;

    /**
     * Starting page index read from the intent, 0 when absent.
     */
    public static final String EXTRA_IMAGE_INDEX = "image_index";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail_pager);
        mPager=findViewById(R.id.pager);
        indicator=findViewById(R.id.indicator);
        mtv=findViewById(R.id.name_tv);
        hackdelete=findViewById(R.id.hackdelete);
        mTopView = findViewById(R.id.hackytitle);
        mBottomView = findViewById(R.id.hackybottom);

        hackyback=findViewById(R.id.hackyback);
        share=findViewById(R.id.systemshared);
        findHackyView();

        scanImageList = new ArrayList<String>();

        // Before Android 10 every file listed in the snapshot directory is paged. From 10 on, only
        // files in the app's own Pictures directory whose names start with "Picture" are kept, and
        // the match is case-sensitive.
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.Q) {
            String mSnapshotPath = FileManageSys.get_snapshot_path();
            scanImageList = FileManageSys.getPhone_Photos(mSnapshotPath);
        }else{
            // getExternalFilesDir returns null when shared storage is unavailable. The list then
            // stays empty and the pager has no pages.
            File file = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if(file!=null){
                String path = file.getAbsolutePath() + "/";
                Log.e("path","path "+path);
                List<String> temp = FileManageSys.getPhone_Photos(path);
                for(String s : temp) {
                    // The part after the last slash is the file name. With no slash, lastIndexOf
                    // gives -1 and the whole path is used.
                    String name = s.substring(s.lastIndexOf("/") + 1);
                    if (name.startsWith("Picture")) {
                        scanImageList.add(s);
                    }
                }
            }
        }
        // Armed so that the first scroll callback records the start page; see onPageScrolled.
        firstScrolled=true;
        mAdapter=new ImagePagerAdapter(scanImageList);
        int pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
        mPager.setAdapter(mAdapter);
        // The listener is set before setCurrentItem, so a jump to a non-zero start index reports
        // its selection to it.
        mPager.setOnPageChangeListener(pageChangeListener);
        mPager.setCurrentItem(pagerPosition);
        // The indicator is 1-based: start index 2 in a list of 5 formats the values 3 and 5.
        CharSequence text = getString(R.string.viewpager_indicator, pagerPosition + 1, mPager.getAdapter().getCount());
        indicator.setText(text);
        filename=getIntent().getStringExtra(FILENAME);
        // The title shows the part after the last slash of the FILENAME extra, e.g. "/dcim/a.jpg"
        // gives "a.jpg". It is set independently of the start index.
        mtv.setText(filename.substring(filename.lastIndexOf("/")+1));
        modechose=getIntent().getBooleanExtra(VIDEO_OR_PHOTO, true);
        hackdelete.setOnClickListener(new DeleteListener());

        // 返回按钮的位置大小
        int deviceWidth= ScreenDesUtil.getW(ImagePagerActivity.this);
        int deviceHeight=ScreenDesUtil.getH(ImagePagerActivity.this);

        // Sizes scale with the screen. side is 12% of the height, so a 750-pixel height gives 90,
        // and the back button sits 20 pixels from the top on that height and 20 pixels from the
        // left on a 1334 width.
        double triplelength=deviceHeight*0.12;
        int side=(int)triplelength;
        setLayout((int)(deviceWidth*(20.0F/1334)), (int)(deviceHeight*(20.0F/750)), side, side, hackyback);
        // The top bar takes 15% of the screen height, so 750 gives (int)112.5 = 112.
        mTopView.getLayoutParams().height=(int)(deviceHeight*0.15);

        // With a side of 90, the delete button is (int)209.59 = 209 wide and 90 high, and the
        // share button is 90 wide and (int)78.1 = 78 high.
        hackdelete.getLayoutParams().width=(int)(side*2.328767123287671);
        hackdelete.getLayoutParams().height=side;

        share.getLayoutParams().width=side;
        share.getLayoutParams().height=(int)(triplelength*0.8677685950413223);
        share.setOnClickListener(new ShareClick());
    }


    //多张图片分享
    public static void ShareImages(Context context, ArrayList<String> imagePaths, String title){
        // Collects one URI per path into a single ACTION_SEND_MULTIPLE chooser. From Android 7 on,
        // media-store content URIs are used, trying the external volume before the internal one,
        // and paths that yield no URI are dropped. Earlier versions get file URIs. A list that
        // ends up empty still opens the chooser, with no streams.
        Intent shareInt = new Intent();
        ArrayList<Uri> uris = new ArrayList<>();
        for (String imagePath : imagePaths) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri uri = getImageContentUri(context, imagePath, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    if (uri == null) { // if uri doesn't belong to external storage.
                        uri = getImageContentUri(context, imagePath, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                    }
                    if (uri == null) continue; // if uri is invalid, can't share
                    uris.add(uri);
            } else {
                // Before Android 7 a file URI is shared.
                uris.add(Uri.fromFile(new File(imagePath)));
            }
        }

        shareInt.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareInt.setType("image/*");
        shareInt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The read grant lets the app picked in the chooser open the content URIs.
        shareInt.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shareInt.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        context.startActivity(Intent.createChooser(shareInt, title));
    }

    /**
     * Returns null for a null context, a null or empty path, or a file that doesn't exist. If no
     * MediaStore row matches the absolute path, a new row is inserted and its URI returned, so a
     * lookup can add to the media database. From Q on, where the store ignores or refuses a _data
     * path, the FileProvider URI is returned instead.
     */
    private static Uri getImageContentUri(Context context, String imagePath, Uri mediaUri) {
        if (context == null || imagePath == null || imagePath.equals("")) {
            return null;
        }
        File image = new File(imagePath);
        if (!image.exists()) {
            return null;
        }
        String path = image.getAbsolutePath();
        // Looks up the row whose _data column equals the absolute path, asking only for its _id.
        Cursor cursor = context.getContentResolver().query(mediaUri, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=?",
                new String[] { path }, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            // The content URI is the collection URI with the row id appended, so id 42 gives the
            // collection URI plus "/42".
            return Uri.withAppendedPath(mediaUri, "" + id);
        } else {
            if (cursor != null) cursor.close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return MediaUtils.getFileProvider(context, image);
            // Below Android 10 the insert registers the file with only its path, and its result is
            // returned as is.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            return context.getContentResolver().insert(mediaUri, values);
        }
    }


    public static void ShareVideos(Context context, String videoPath, String chooseTitle) {
        /**
         * 首先要判断media库里面是否还存在这个文件，否则就分享不了
         * 如果有的话，还需要获取到ContentProvider的URI，而不是文件路径的URI
         */
        if (context == null || videoPath == null) return;
        // As for pictures, the external volume is tried first. Because the lookup inserts when
        // nothing matches, the internal volume is reached only if the external query and insert
        // both yield null.
        Uri uri = getVideoContentUri(context, videoPath, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        if (uri == null) {
            uri = getVideoContentUri(context, videoPath, MediaStore.Video.Media.INTERNAL_CONTENT_URI);
        }
        if (uri == null){
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(Intent.createChooser(intent, chooseTitle));
    }

    /**
     * Same lookup as getImageContentUri over a video collection, except that it also returns null
     * when mediaUri is null.
     */
    private static Uri getVideoContentUri(Context context, String videoPath, Uri mediaUri) {
        if (context == null || videoPath == null || videoPath.equals("") || mediaUri == null) {
            return null;
        }
        File video = new File(videoPath);
        if (!video.exists()) {
            return null;
        }
        String path = video.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(mediaUri, new String[] {MediaStore.Video.VideoColumns._ID }, MediaStore.Video.VideoColumns.DATA + "=?",
                new String[] { path }, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(mediaUri, "" + id);
        } else {
            if (cursor != null) cursor.close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return MediaUtils.getFileProvider(context, video);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            return context.getContentResolver().insert(mediaUri, values);
        }
    }

    /**
     * Share button handler. It relies on currentposition being a valid index into scanImageList.
     */
    private class ShareClick implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            ArrayList<String> list = new ArrayList<>();
            // Shares just the current picture, using its file name as the chooser title. With no
            // picture there is nothing to share.
            if (scanImageList.isEmpty()) return;
            list.add(scanImageList.get(currentposition));
            String file_name = scanImageList.get(currentposition).substring(scanImageList.get(currentposition).lastIndexOf("/")+1);
            ShareImages(ImagePagerActivity.this,list,file_name);
        }
    }

    /**
     * Replaces the view's layout params with new RelativeLayout params of the given size and a
     * top-left margin of (x, y). Any alignment rules from the layout file are dropped for that
     * view.
     */
    private void setLayout(int x,int y,int mWidth,int mHeight,View view){
        RelativeLayout.LayoutParams margin = new RelativeLayout.LayoutParams(mWidth
                , mHeight);
        margin.setMargins(x, y, 0, 0);
        view.setLayoutParams(margin);
    }

    /**
     * The back button closes the screen, and a tap on a photo view toggles the top and bottom
     * bars.
     */
    public void onHackyClick(View v){
        if(v.getId()==R.id.hackyback){
            finish();
        }else if(v.getId()==R.id.photoview){
            showOrHide();
        }
    }

    /**
     * Builds pages from the paths in the list it was given. That list is shared with the activity,
     * not copied.
     */
    private class ImagePagerAdapter extends PagerAdapter{

        public List<String> fileImageList=new ArrayList<>();

        public ImagePagerAdapter(List<String> filelist){
            fileImageList=filelist;
        }

        @Override
        public int getCount() {
            return fileImageList == null ? 0 : fileImageList.size();
        }

        /**
         * Each page gets a freshly inflated view whose photo view loads the path parsed as a URI.
         * The view itself is the page key, so isViewFromObject compares identity and destroyItem
         * removes it.
         */
        public Object instantiateItem(ViewGroup container, int position) {
            findHackyView();
            Uri uri= Uri.parse(fileImageList.get(position));
            ImagePagerActivity.this.holder.image1.setImageURI(uri);
            container.addView(ImagePagerActivity.this.hackyview);
            return hackyview;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView ((View)object);
        }
        public boolean isViewFromObject(View view, Object object) {
            return view==object;
        }
    }

    /**
     * Inflates one page view and stores it in the activity fields, with a holder for its photo
     * view and video icon. It is called once in onCreate and once for each instantiated page.
     */
    private void findHackyView(){
        holder=new HackyHolder();
        inflater=LayoutInflater.from(ImagePagerActivity.this);
        hackyview=inflater.inflate(R.layout.image_detail_hackypagerview,null);
        holder.image1=hackyview.findViewById(R.id.photoview);
        holder.image2=hackyview.findViewById(R.id.hackyvideoicon);
        hackyview.setTag(holder);
    }

    private class HackyHolder{

        public ImageView image1;
        public ImageView image2;
    }

    private ViewPager.OnPageChangeListener pageChangeListener=new ViewPager.OnPageChangeListener(){
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The first scroll callback after firstScrolled is set, in onCreate or after a
            // deletion back to page 0, records the position and indicator. This covers a pager
            // that starts on page 0, where no page-selected callback arrives. The flag is then
            // cleared, so later scrolls leave both alone.
            if(firstScrolled) {
                firstScrolled=false;
                CharSequence text = getString(R.string.viewpager_indicator, position + 1, mPager.getAdapter().getCount());
                currentposition=position;
                indicator.setText(text);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the indicator, currentposition, imageabspath and title in step with the
            // selected page, so "/x/Picture3.jpg" shows "Picture3.jpg".
            CharSequence text = getString(R.string.viewpager_indicator, position + 1, mPager.getAdapter().getCount());
            currentposition=position;
            indicator.setText(text);
            imageabspath=scanImageList.get(position);
            String name = scanImageList.get(position);
            if (name != null) {
                name = name.substring(name.lastIndexOf("/") + 1);
                if(name!=null) {
                    mtv.setText(name);
                }
            }
        }
    };

    /**
     * When the top bar is visible, both bars play leave animations and each becomes GONE only when
     * its animation ends, so they stay drawn while moving out. Otherwise both are made visible
     * first and then play entry animations. clearAnimation stops any animation still running on a
     * view before the new one starts.
     */
    private void showOrHide() {
        if (mTopView.getVisibility() == View.VISIBLE) {

            mTopView.clearAnimation();
            Animation endAnimation = AnimationUtils.loadAnimation(this,R.anim.option_leave_from_top);
            endAnimation.setAnimationListener(new AnimationImp(){
                @Override
                public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);
                    mTopView.setVisibility(View.GONE);
                }
            });
            mTopView.startAnimation(endAnimation);

            mBottomView.clearAnimation();
            endAnimation = AnimationUtils.loadAnimation(this,R.anim.option_leave_from_bottom);
            endAnimation.setAnimationListener(new AnimationImp(){
                @Override
                public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);
                    mBottomView.setVisibility(View.GONE);
                }
            });
            mBottomView.startAnimation(endAnimation);

        } else {

            mTopView.setVisibility(View.VISIBLE);
            mTopView.clearAnimation();
            Animation startAnimation = AnimationUtils.loadAnimation(this,R.anim.option_entry_from_top);
            mTopView.startAnimation(startAnimation);

            mBottomView.setVisibility(View.VISIBLE);
            mBottomView.clearAnimation();
            startAnimation = AnimationUtils.loadAnimation(this,R.anim.option_entry_from_bottom);
            mBottomView.startAnimation(startAnimation);
        }
    }

    /**
     * No-op listener, so the anonymous subclasses in showOrHide override only onAnimationEnd.
     */
    private class AnimationImp implements Animation.AnimationListener{

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs when deletion is confirmed. It deletes the file at currentposition if it exists and
     * removes that entry from the list whether or not the delete succeeded. It finishes once no
     * picture is left and otherwise rebinds the pager with a new adapter.
     */
    private DialogInterface.OnClickListener deletelistener=new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // With no picture there is nothing to delete.
            if(scanImageList.isEmpty()) return;
            String dir=scanImageList.get(currentposition);
            if(dir!=null) {
                File file = new File(dir);
                if (file.exists()) {
                    file.delete();
                }
            }
            scanImageList.remove(currentposition);

            if(scanImageList.size()==0){
                finish();
                return;
            }
            mAdapter=new ImagePagerAdapter(scanImageList);
            // setAdapter shows page 0 again, hence the branch below.
            mPager.setAdapter(mAdapter);
            // At index 0, or with one picture left, the pager starts at page 0, so firstScrolled
            // is reset to refresh the indicator and position, and the title names page 0. Otherwise
            // the same index now shows the next picture: deleting index 2 of 5 leaves 4 and shows
            // the old index 3.
            if(currentposition==0||scanImageList.size()==1) {
               firstScrolled=true;
               mPager.setOnPageChangeListener(pageChangeListener);
               mtv.setText(scanImageList.get(0).substring(scanImageList.get(0).lastIndexOf("/")+1));
            }else{
                mPager.setCurrentItem(currentposition);
            }
        }
    };

    /**
     * Opens the delete confirmation dialog.
     */
    class DeleteListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {

            AlertDialog.Builder builder=new AlertDialog.Builder(ImagePagerActivity.this);
            builder.setTitle("Are you sure to delete this picture?");
            // The "Yes" label sits on the negative button, which runs deletelistener. The positive
            // "No" button has no listener and only dismisses the dialog.
            builder.setNegativeButton("Yes",deletelistener);
            builder.setPositiveButton("No",null);

            AlertDialog alertDialog=builder.create();
            alertDialog.show();
        }
    }

}
