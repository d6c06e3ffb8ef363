/*
 * Feeds a grid of media file paths and draws each as a thumbnail. Files ending .mp4, .avi or .mov
 * get a video mark, and paths in picList get a select icon. filePath is the shown list and picList
 * the selected subset: addFile toggles one path, setAllSelect and setAllDelete add or drop every
 * shown path, and clear empties the selection. A video's thumbnail is the JPEG named Video plus
 * the video's base name. It is looked up beside the video before Android 10 and in the app's
 * Pictures folder from Android 10; photos load only when their name starts with Picture.
 */
package com.telvatix.hs.madpeter;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.telvatix.hs.R;
import com.telvatix.hs.utils.FileManageSys;
import com.telvatix.hs.utils.ScreenDesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ScanAdapter extends BaseAdapter {
	private Context context = null;
	private int screenH = 0;
	private int width = 0;
	/**
	 * Selected paths, in the order they were selected.
	 */
	public List<String> picList = new ArrayList<String>();
	/**
	 * Held by reference, so delFile removes entries from the very list the caller passed in.
	 */
	private List<String> filePath = new ArrayList<String>();
	private boolean isSelect = false;
	public ScanAdapter(Context context, List<String> filePath) {
		this.filePath = filePath;
		this.context = context;
		screenH = ScreenDesUtil.getH(context);
		width = ScreenDesUtil.getW(context);
	}

	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}

	public void setAllSelect(){
		// Appends every path once; paths already selected are not added again.
		picList.removeAll(filePath);
		picList.addAll(filePath);
		notifyDataSetChanged();
	}
	public void setAllDelete(){
		// Only paths currently shown are deselected; selected paths outside filePath stay.
		picList.removeAll(filePath);
		notifyDataSetChanged();
	}
	public void setFilePath(List<String> filePath) {
		// Does not notify; the grid shows the new list after the next notifyDataSetChanged.
		this.filePath = filePath;
	}

	// 点击选择
	public void addFile(String path) {
		// Toggles, so a second call with the same path deselects it.
		if (picList.contains(path)) {
			picList.remove(path);
		} else {
			picList.add(path);
		}
		notifyDataSetChanged();
	}

	// 点击删除
	public void deleteFile(String path) {
		if (picList.contains(path)) {
			picList.remove(path);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list shows an empty grid; getItem and getView still expect a list.
		return (filePath == null) ? 0 : filePath.size();
	}

	@Override
	public String getItem(int position) {
		return filePath.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item has id 0.
		return 0;
	}
	/**
	 * Removes the listed paths from filePath but leaves them in picList; list must not be null.
	 */
	public void delFile(List<String> list) {
		for (int i = 0; i < list.size(); i++) {
			if (filePath.contains(list.get(i))) {
				filePath.remove(list.get(i));
			}
		}
		notifyDataSetChanged();
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ScanHolder viewHolder = null;
		if (null == convertView) {
			viewHolder = new ScanHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.fileslayout, null);
			viewHolder.bgImage = convertView
					.findViewById(R.id.imageIv);
			viewHolder.selecticon = convertView
					.findViewById(R.id.selectIv);
			viewHolder.videoFlagimage = convertView
					.findViewById(R.id.videoTip);
			// Sizes are set only for a new view, because a reused view keeps them from its tag
			// holder. The thumbnail height is 22.67% of the screen height, e.g. 244 px at 1080,
			// and the video mark is a quarter of that, 61 px.
			int imageHeight = (int) (screenH * 0.22666667f);
			viewHolder.bgImage.getLayoutParams().height = imageHeight;
			viewHolder.bgImage.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
			viewHolder.videoFlagimage.getLayoutParams().width = imageHeight/4;
			viewHolder.videoFlagimage.getLayoutParams().height = imageHeight/4;
			float select_view_margin = screenH * 0.016f;
			float iconBg = screenH * 0.04f;
			// For W=1920 and H=1080: iconBg is 43.2 and the margin 17.28. (1920 - 249.6 - 129.6)/4
			// = 385.2, and subtracting 43.2 and 17.28 leaves about 324.7 as the icon's x; its top
			// is the margin.
			double selectWLeft = (width-width*0.065f*2- iconBg*3)/4-iconBg - select_view_margin;
			ScreenDesUtil.setFLayout(selectWLeft, select_view_margin, iconBg, iconBg, viewHolder.selecticon);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ScanHolder) convertView.getTag();
		}
		String path = filePath.get(position);
		// The view may be recycled, so the video mark is hidden first and shown again only for
		// video files, and the image of the earlier file is cleared.
		viewHolder.videoFlagimage.setVisibility(View.GONE);
		Glide.clear(viewHolder.bgImage);
		if (path.endsWith(".mp4") ||path.endsWith(".avi")||path.endsWith(".mov")){
			viewHolder.videoFlagimage.setVisibility(View.VISIBLE);
			String videoThumb = null;
			// .avi files get no thumbnail path, so only the video mark shows.
			if (path.endsWith(".mp4")){
				videoThumb = path.replace(".mp4",".jpg");

			}else if (path.endsWith(".mov")){
				videoThumb = path.replace(".mov",".jpg");
			}
			if(videoThumb!=null){
				// For /dir/clip.mp4: videoThumb is /dir/clip.jpg, finalFileName is Videoclip.jpg
				// and finalPath is /dir/Videoclip.jpg.
				String fileName = videoThumb.substring(videoThumb.lastIndexOf("/")+1);
				String finalFileName = "Video"+fileName;
				String folder = videoThumb.substring(0,videoThumb.lastIndexOf("/")+1);
				String finalPath = folder+finalFileName;
				if (Build.VERSION.SDK_INT<Build.VERSION_CODES.Q){
					Glide.with(context).load(finalPath).into(viewHolder.bgImage);
				}else {
					// From Android 10 the thumbnail is searched by exact name in the app's
					// Pictures folder, listing that folder on each bind, and the first match is
					// loaded.
					File appSpecificExternalDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
					if(appSpecificExternalDir!=null){
						String rootPath = appSpecificExternalDir.getAbsolutePath() + "/";
						List<String> photoList = FileManageSys.getPhone_Photos(rootPath);
						for (String thumb: photoList) {
							String name = thumb.substring(thumb.lastIndexOf("/")+1);
							if(name.startsWith("Video")){
								if(name.equals(finalFileName)){
									Glide.with(context).load(thumb).into(viewHolder.bgImage);
									break;
								}
							}
						}
					}
				}
			}
		}else {
			String sz = path.substring(path.lastIndexOf("/")+1);
			// Other files load only when named with the Picture prefix; otherwise the cleared
			// image stays empty.
			if(sz.startsWith("Picture")){
				Glide.with(context).load(path).into(viewHolder.bgImage);
			}

		}
		if (picList.contains(path)) {
			viewHolder.selecticon.setVisibility(View.VISIBLE);
		} else {
			viewHolder.selecticon.setVisibility(View.GONE);
		}
		return convertView;
	}

	public static class ScanHolder {
		public ImageView bgImage;
		public ImageView selecticon;
		public ImageView videoFlagimage;
	}

	public void clear() {
		if (picList != null) {
			picList.clear();
		}
		notifyDataSetChanged();
	}
}
