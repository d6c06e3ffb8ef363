/*
 * Lists strings in a RecyclerView, one row per string, with text size and offset scaled to the
 * screen height. Touching a row shades it while pressed, and releasing reports the row's position
 * to the listener set by setOnItemClickListener. mPosition marks one row that is shaded on bind,
 * with -1 for none. setmPosition only stores the index, so rows show a change when they are next
 * bound.
 */
package com.telvatix.hs.madpeter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvatix.hs.R;
import com.telvatix.hs.utils.lgUtil;

import java.util.List;

public class MyDataAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<String> names;
    private int mPosition = -1; //默认不选中任何项
    private OnItemClickListener mClickListener; //点击监听
    public MyDataAdapter(Context c, List<String> n) {
        this.context = c;
        this.names = n;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the root's layout_ attributes in the XML are dropped;
        // its size comes from setViewFLayout in onBindViewHolder.
        View view = LayoutInflater.from(context).inflate(R.layout.mydata, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ViewHolder mHolder = (ViewHolder) holder;
        //设置自己的高
        lgUtil.setViewFLayout(0, lgUtil.getScreenH(context)*0.005f, RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT, mHolder.languageItemFl);
        mHolder.name.setText(names.get(position));
        // Returns true, so the row consumes every touch. A click is reported on ACTION_UP, with the
        // position captured at bind time; ACTION_CANCEL, as when the list takes a drag, reports none.
        mHolder.languageItemFl.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // DOWN and MOVE shade the row with itembg.
                        mHolder.languageItemFl.setBackgroundColor(context.getResources().getColor(R.color.itembg));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mHolder.languageItemFl.setBackgroundColor(context.getResources().getColor(R.color.itembg));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Release or cancel clears the shade, even on the row marked by mPosition,
                        // until that row is bound again.
                        mHolder.languageItemFl.setBackgroundColor(Color.TRANSPARENT);
                        if (mClickListener != null && event.getAction() == MotionEvent.ACTION_UP) {
                            mClickListener.onItemClick(MyDataAdapter.this, position);
                        }


                        break;
                }
                return true;
            }
        });
        // Rebinding restores the mPosition shade and clears any shade left on a recycled view.
        if (getmPosition() == position) {

            mHolder.languageItemFl.setBackgroundColor(context.getResources().getColor(R.color.itembg));

        } else {

            mHolder.languageItemFl.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public int getmPosition(){
        return mPosition;
    }

    public void setmPosition(int position){
        mPosition = position;
    }

    @Override
    public int getItemCount() {
        // names must not be null. The list is held, not copied, so changes to it appear only after
        // a notify call.
        return names.size();
    }
    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public FrameLayout languageItemFl;

        public ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.dataTv);
            languageItemFl = itemView.findViewById(R.id.dataFl);
            // The text size is 5% of the screen height in pixels, e.g. 54 px at 1080 px.
            float fontSize = lgUtil.getScreenH(context) * 0.05f;
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        }
    }

    public void setOnItemClickListener( OnItemClickListener itemClickListener) {
        mClickListener = itemClickListener;
    }

    public interface OnItemClickListener{
        void onItemClick(MyDataAdapter adapter, int position);
    }
}
