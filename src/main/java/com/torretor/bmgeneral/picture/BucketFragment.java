/*
 * Shows a slide-up list of image folders over the picture screen and reports the chosen folder to
 * PictureActivity. Setup runs in onActivityCreated, which builds the thumbnail fetcher before
 * initView fills the adapter from the picture manager. Tapping a row updates the activity's grid
 * and title, closes the panel and moves the check mark to that row. openAnClose, slidingShow and
 * closeSlide move the panel up or down by the list's height, and isOpen and the activity's cover
 * image change only when an animation ends.
 */
package com.torretor.bmgeneral.picture;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.picture.IPictureManager;
import com.torretor.bmcore.manager.picture.ImageBucket;
import com.torretor.bmgeneral.BaseFragment;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.util.image.ImageFetcher;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment that presents a set of albums/folders for images to choose from.
 */
public class BucketFragment extends BaseFragment {

	private RelativeLayout relativeLayout;
	private ListView listView;
	/**
	 * Set only in the animation end callbacks, so during an animation it still holds the state
	 * from before that animation started.
	 */
	private boolean isOpen;
	private static final int ANIMATION_DURATION = 300;
	private ImageView imageViewCover;
	private ImageBucketAdapter bucketAdapter;
	private int mImageThumbSize;
	private ImageFetcher imageFetcher;
	// 选中的图片文件夹索引，全部图片为0 默认全部
	private int chooseImageBucketPosition = 0;



	/**
	 * The arguments bundle is empty; nothing in this class reads it.
	 */
	public static BucketFragment newInstance() {
		final BucketFragment f = new BucketFragment();
		final Bundle args = new Bundle();

		f.setArguments(args);

		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_image_bucket_list, null);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The fetcher must exist before initView attaches the adapter, because getView uses it to
		// load cover thumbnails.
		mImageThumbSize = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);

		//创建了imagefetcher，用于获取缩略图；
		imageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);

		initView();
	}

	public PictureActivity getPictureActivity() {
		// Assumes the host is a PictureActivity; any other host fails the cast.
		return (PictureActivity) getActivity();
	}


	/**
	 * Unlike the first load in initView, this replaces the rows and also tells the list to redraw.
	 */
	public void setAdapterData(List<ImageBucket> data) {
		bucketAdapter.setData(data);
		bucketAdapter.notifyDataSetChanged();
	}
	/**
	 * 初始化layout控件
	 */
	private void initView() {
		// The cover view belongs to the activity's layout, not this fragment. Its click listener
		// is cleared here, and afterwards only the slide animations change its visibility.
		imageViewCover = (ImageView)getActivity().findViewById(R.id.imageView_cover);
		relativeLayout = (RelativeLayout) getView().findViewById(
				R.id.relativelayout1);
		// The panel starts hidden, matching the initial isOpen of false.
		relativeLayout.setVisibility(View.GONE);
		listView = (ListView) this.getView().findViewById(R.id.listview);
		bucketAdapter = new ImageBucketAdapter();
		listView.setAdapter(bucketAdapter);
		listView.setOnItemClickListener(bucketAdapter);
		imageViewCover.setOnClickListener(null);

		bucketAdapter.setData(ManagerProxy.getManager(IPictureManager.class).getBucketList());
	}

	private class ImageBucketAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{

		class Holder {
			private ImageView imageIV;
			private TextView name;
			private TextView count;
			private ImageView choosedIV;
		}

		List<ImageBucket> dataList = new ArrayList<ImageBucket>();
		LayoutInflater inflater;

		public ImageBucketAdapter() {
			inflater = LayoutInflater.from(getActivity());
		}

		/**
		 * Copies the rows into the adapter's own list; a null list leaves the adapter empty
		 * instead of failing.
		 */
		public void setData(List<ImageBucket> list) {
			dataList.clear();
			if (null != list) {
				dataList.addAll(list);
			}
		}

		@Override
		public int getCount() {
			return (null != dataList) ? dataList.size() : 0;
		}

		@Override
		public ImageBucket getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Recycled rows reuse the Holder stored in their tag, so the findViewById calls run
			// only when a row is first inflated.
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.item_image_bucket_list, null);
				holder.imageIV = (ImageView) convertView.findViewById(R.id.image);
				holder.name = (TextView)convertView.findViewById(R.id.picture_bucket_name_tv);
				holder.count = (TextView) convertView.findViewById(R.id.picture_bucket_size_tv);
				holder.choosedIV = (ImageView)convertView.findViewById(R.id.picture_bucket_choosed);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			ImageBucket item = getItem(position);
			holder.count.setText(""
					+ item.getImageCount());
			holder.name.setText(item.getBucketName());

			// The first row never shows a count.
			if(position == 0){
				holder.count.setVisibility(View.GONE);
			}else{
				holder.count.setVisibility(View.VISIBLE);
			}

			// Only the row at chooseImageBucketPosition shows the check mark: the last row tapped,
			// or row 0 by default.
			if(position == chooseImageBucketPosition){
				holder.choosedIV.setVisibility(View.VISIBLE);
			}else{
				holder.choosedIV.setVisibility(View.GONE);
			}

			// The image view is tagged with the cover URI being bound, and an empty URI starts no
			// load.
			holder.imageIV.setTag(item.getCoverUri());
			if (!TextUtils.isEmpty(item.getCoverUri())) {
				imageFetcher.loadImage(item.getCoverUri(), holder.imageIV, null);
			}
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,
				long id) {
			// The grid is updated and the panel closed before the check mark moves; the full
			// notifyDataSetChanged then redraws both the old and the new row.
			ImageBucket bucket = getItem(position);
			getPictureActivity().updateGridData(bucket);
			closeSlide();

			//当点击图片文件夹的Item时，将文件夹名字设为标题名，
			getPictureActivity().setChooseBucketName(getItem(position));
			//并且根据选择的图片文件夹的位置改变其其图片文件夹选择样式，即显示➊；
			chooseImageBucketPosition = position;
			bucketAdapter.notifyDataSetChanged();
		}

	}

	public boolean isOpen() {
		return isOpen;
	}

	/**
	 * Chooses by isOpen, so a call made during an animation acts on the state from before that
	 * animation.
	 */
	public void openAnClose() {
		if (isOpen) {
			closeSlide();
		} else {
			slidingShow();
		}
	}

	public void slidingShow() {
		if (isOpen) {
			return;
		}

		relativeLayout.setVisibility(View.VISIBLE);
		// Slides in from one list-height below its resting place up to 0; with a 500 px list it
		// starts 500 px down.
		TranslateAnimation localTranslateAnimation = new TranslateAnimation(
				0.0F, 0.0F, listView.getHeight(), 0.0F);
		localTranslateAnimation.setDuration(ANIMATION_DURATION);
		localTranslateAnimation
				.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation arg0) {
						isOpen = true;
						imageViewCover.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}

				});
		relativeLayout.startAnimation(localTranslateAnimation);
	}

	// onAnimationStart、onAnimationEnd、onAnimationRepeat分别是动画开始、结束、重复时调用

	public void closeSlide() {
		// Does nothing when the panel is already closed, which also covers onItemClick calling it
		// while the panel is still opening.
		if (!isOpen) {
			return;
		}
		// Mirrors slidingShow: the panel moves from 0 down by the list height, speeding up as it
		// goes, then ends INVISIBLE rather than GONE.
		TranslateAnimation localTranslateAnimation = new TranslateAnimation(
				0.0F, 0.0F, 0.0F, listView.getHeight());
		localTranslateAnimation.setDuration(ANIMATION_DURATION);
		localTranslateAnimation
				.setInterpolator(new AccelerateInterpolator());
		localTranslateAnimation
				.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation arg0) {
						relativeLayout.setVisibility(View.INVISIBLE);
						relativeLayout.setVisibility(View.INVISIBLE);
						isOpen = false;
						imageViewCover.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
		relativeLayout.startAnimation(localTranslateAnimation);
	}
}
