/*
 * A photo-picker grid whose first slot is a camera tile; each later slot shows one photo URL from
 * mPhotos with a toggle that adds or removes that URL in mSelectedPhotos, up to mMaxSelectedCount.
 * The inner adapter inflates the tiles and tags each photo's image and toggle views with an
 * ItemInfo, so the shared click listeners can recover the URL and index. Callers pass photos
 * through setPhotos or refresh and selections through setSelectedPhotos, and each call redraws the
 * grid. Camera taps, preview taps and selection changes go to optional listeners. Once the cap is
 * reached, both camera taps and new selections are refused with a toast.
 */
package com.dianping.wed.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.dianping.base.util.ImageUtils;
import com.dianping.util.Log;
import com.dianping.util.ViewUtils;
import com.dianping.wed.R;
import com.dianping.widget.NetworkImageView;

import java.util.ArrayList;

public class GridPhotoView extends GridView{

	/**
	 * Sentinels compared by identity; getItem returns them and they are also set as view tags, so
	 * a recycled view shows which layout it was inflated from.
	 */
	private static final Object CAMERA_ITEM = new Object();
	private static final Object IMAGE_ITEM = new Object();
	
	private ArrayList<String> mPhotos = new ArrayList<String>();
	/**
	 * Final, so getSelectedPhotos hands out this same live list; setSelectedPhotos copies entries
	 * into it rather than replacing it.
	 */
	private final ArrayList<String> mSelectedPhotos = new ArrayList<String>();
	private GridPhotoAdapter mGridPhotoAdapter;
	private int mMaxSelectedCount = 9;
	private int mColumnCount = 3;
	
	private OnCameraClickListener mCameraClickListener;
	private OnPreviewListener mPreviewListener;
	private OnSelectChangedListener mSelectChangedListener;
	
	public static interface OnCameraClickListener{
		public void onCameraClick();
	}
	
	public static interface OnPreviewListener{
		public void onPreview(int index, String url);
	}
	
	public static interface OnSelectChangedListener{
		public void onSelectChanged(int index, boolean isSelected, ArrayList<String> allSelected);
	}
	
	public GridPhotoView(Context context) {
		super(context);
		init();
	}
	
	public GridPhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		// Screens 720px wide or narrower get 3 columns, wider ones get 4. This must run before the
		// adapter is built, because the adapter's tile width is computed from mColumnCount.
		mColumnCount = ViewUtils.getScreenWidthPixels(getContext()) <= 720 ? 3 : 4;
		setNumColumns(mColumnCount);
		mGridPhotoAdapter = new GridPhotoAdapter(getContext());
		setAdapter(mGridPhotoAdapter);
	}
	
	public void setMaxSelectedCount(int count){
		mMaxSelectedCount = count;
	}
	
	public void setCameraClickListener(OnCameraClickListener listener){
		mCameraClickListener = listener;
	}
	
	public void setPreviewListener(OnPreviewListener listener){
		mPreviewListener = listener;
	}
	
	public void setSelectChangedListener(OnSelectChangedListener listener){
		mSelectChangedListener = listener;
	}
	
	/**
	 * Unlike setPhotos, a null argument keeps the current list instead of clearing it. A non-null
	 * list is stored by reference, not copied.
	 */
	public void refresh(ArrayList<String> photos){
		if(photos != null){
			mPhotos = photos;
		}
		mGridPhotoAdapter.notifyDataSetChanged();
	}
	
	public void setPhotos(ArrayList<String> photos){
		mPhotos = photos;
		if(mPhotos == null){
			mPhotos = new ArrayList<String>();
		}
		mGridPhotoAdapter.notifyDataSetChanged();
	}
	
	public void setSelectedPhotos(ArrayList<String> selectedPhotos){
		mSelectedPhotos.clear();
		mSelectedPhotos.addAll(selectedPhotos);
		mGridPhotoAdapter.notifyDataSetChanged();
	}
	
	public ArrayList<String> getSelectedPhotos(){
		return mSelectedPhotos;
	}
	
	private static class ItemInfo{
		public String url;
		public View selectedView;
		public ImageView imageView;
		public int index;
	}
	
	private class GridPhotoAdapter extends BaseAdapter{

		private static final String TAG = "GridPhotoAdapter";
		private static final boolean DEBUG = true;
		
		private int imageWidth;
		private int imageHeight;
		
		public GridPhotoAdapter(Context context) {
			int screenWidth = ViewUtils.getScreenWidthPixels(context);
			// Subtracts (6 × columns + 10) dp from the screen width and splits the rest evenly
			// across the columns. With 3 columns that removes 28dp before dividing by 3. Height
			// equals width, so the tiles are square.
			imageWidth = (screenWidth - ViewUtils.dip2px(context, mColumnCount * 6 + 10)) / mColumnCount;
			imageHeight = imageWidth;
		}
		
		private String getPhotoUrlByPosition(int position){
			return mPhotos.get(position);
		}
		
		// position 0 is the camera entry, photos follow it
		@Override
		public int getCount() {
			return mPhotos.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position == 0 ? CAMERA_ITEM : IMAGE_ITEM;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(DEBUG){
				Log.d(TAG, "GridPhotoAdapter getView index="+position);
			}
			Object item = getItem(position);
			View view = convertView;
			// A recycled view is reused only if its tag matches the needed kind; otherwise a
			// camera layout could be handed to photo binding, or the reverse.
			if(convertView == null || convertView.getTag() != item){
				if(item == CAMERA_ITEM){
					view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ugc_photo_camera, parent, false);
				}else{
					view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ugc_photo_select_item, parent, false);
				}
				view.setTag(item);
				view.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageHeight));
			}
			if(item == CAMERA_ITEM){
				view.setOnClickListener(cameraSelectedListener);
			}else if(item == IMAGE_ITEM){
				View selectedView = view.findViewById(R.id.photo_select);
				NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.photo_view);
				// Slot 0 is the camera, so grid slot 4 maps to mPhotos index 3.
				String url = getPhotoUrlByPosition(position - 1);
				// A fresh ItemInfo is made on every bind so a recycled view's tags point at the
				// photo now shown, not the one it held before.
				ItemInfo info = new ItemInfo();
				info.url = url;
				info.selectedView = selectedView;
				info.imageView = imageView;
				info.index = position - 1;
				imageView.setTag(info);
				imageView.setImage(url);
				imageView.setOnClickListener(previewListener);
				selectedView.setVisibility(View.VISIBLE);
				selectedView.setTag(info);
				selectedView.setOnClickListener(selectedListener);
				// Selection state is rebuilt from mSelectedPhotos on every bind because a recycled
				// toggle keeps whatever state it last had.
				boolean isSelected = mSelectedPhotos.contains(url);
				if(isSelected){
					selectedView.setSelected(true);
				}else{
					selectedView.setSelected(false);
				}
			}
			return view;
		}
		
		private OnClickListener cameraSelectedListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The %s in the message is replaced by the cap, and the camera callback is
				// skipped.
				if(mSelectedPhotos.size() >= mMaxSelectedCount){
					Toast.makeText(getContext(), getContext().getString(R.string.ugc_toast_photo_meetmax).replace("%s", String.valueOf(mMaxSelectedCount)), Toast.LENGTH_SHORT).show();
				}else{
					if(mCameraClickListener != null){
						mCameraClickListener.onCameraClick();
					}
				}
			}
		};
		
		private OnClickListener previewListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Object object = v.getTag();
				if(object instanceof ItemInfo){
					ItemInfo info = (ItemInfo) object;
					if(mPreviewListener != null){
						mPreviewListener.onPreview(info.index, info.url);
					}
				}
			}
		};
		
		private OnClickListener selectedListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Object object = v.getTag();
				if(object instanceof ItemInfo){
					ItemInfo info = (ItemInfo) object;
					// The size check runs before either branch, so a photo failing it can be
					// neither selected nor deselected.
					if(!ImageUtils.checkPhotoSize(info.url)){
						Toast.makeText(getContext(), R.string.ugc_toast_photo_toosmall, Toast.LENGTH_SHORT).show();
					}else{
						ImageView selectView = (ImageView) v;
						boolean isSelected = selectView.isSelected();
						if(isSelected){
							selectView.setSelected(false);
							mSelectedPhotos.remove(info.url);
						}else{
							// The cap applies only when adding. The early return also skips the
							// change listener, since nothing changed.
							if(mSelectedPhotos.size() >= mMaxSelectedCount){
								Toast.makeText(getContext(), getContext().getString(R.string.ugc_toast_photo_meetmax).replace("%s", String.valueOf(mMaxSelectedCount)), Toast.LENGTH_SHORT).show();
								return;
							}
							selectView.setSelected(true);
							// Guards against storing the same URL twice if it was already present,
							// for example from setSelectedPhotos.
							if(!mSelectedPhotos.contains(info.url)){
								mSelectedPhotos.add(info.url);
							}
						}
						if(mSelectChangedListener != null){
							// !isSelected is the new state, and the list passed is the live
							// selection list, not a copy.
							mSelectChangedListener.onSelectChanged(info.index, !isSelected, mSelectedPhotos);
						}
					}
					
				}
				
			}
		};
	}
}
