/*
 * Lets the user pick one picture from a grid of device images, or take a new photo, and returns
 * its file path to the caller as an extra keyed by "PictureActivity". On create the grid is filled
 * from the picture manager's all-images bucket. On each resume the activity asks the manager for a
 * fresh copy of the current bucket, and pictureEvent updates the grid only when the reply's id
 * matches bucketId. A slide-in BucketFragment lists buckets and can switch the current one through
 * setChooseBucketName. Camera captures go to a file whose Uri is kept in fileUri, which also
 * survives recreation through the saved-state bundle.
 */
package com.torretor.bmgeneral.picture;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torretor.bmcore.manager.ManagerProxy;
import com.torretor.bmcore.manager.picture.IPictureEvent;
import com.torretor.bmcore.manager.picture.IPictureManager;
import com.torretor.bmcore.manager.picture.ImageBucket;
import com.torretor.bmcore.manager.picture.ImageItem;
import com.torretor.bmgeneral.BaseActivity;
import com.torretor.bmgeneral.R;
import com.torretor.bmgeneral.util.image.BitmapUtils;
import com.torretor.bmgeneral.util.image.ImageCache;
import com.torretor.bmgeneral.util.image.ImageFetcher;
import com.torretor.common.event.EventCenter;
import com.torretor.common.util.file.FileUtils;
import com.torretor.common.util.ui.UIUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PictureActivity extends BaseActivity {
  public static final int REQUEST_PICTURE = 1;
  /**
   * Request code for the capture intent started in openCamera and matched in onActivityResult.
   */
  public static final int OPEN_CAMERA_CODE = 10;
  public static final int PREVIEW_PICTURE = 11;
  private static final String TAG = PictureActivity.class.getSimpleName();
  /**
   * Marker name put on a synthetic ImageItem at grid position 0; getItemViewType compares names
   * against it to tell the camera cell from pictures.
   */
  private final String CAMERA_ITEM = "cameraItem";
  private GridView mGridView;
  private ImageGridAdapter mGridAdapter;
  private IPictureManager pictureManager;
  private ImageFetcher imageFetcher;
  /**
   * Id of the bucket on screen; onGetImageBucket drops replies for any other id, so a late reply
   * for an old bucket cannot overwrite the grid.
   */
  private String bucketId;
  private BucketFragment bucketFragment;
  /**
   * When true, onDestroy empties the shared ImageCache singleton.
   */
  private boolean shouldCleanCache = true;
  private Button chooseBucketBtn;

  /**
   * Empty rather than null, so equals and TextUtils checks work before any choice; empty means
   * nothing chosen.
   */
  private String chosenImagePath = "";

  @Override protected void addEvents() {
    super.addEvents();
    // Registered with this activity as its source, so it is tied to this instance.
    EventCenter.addListenerWithSource(this, pictureEvent);
  }

  private IPictureEvent pictureEvent = new IPictureEvent() {
    @Override public void onGetImageBucket(String bucketId, ImageBucket bucket) {
      if (PictureActivity.this.bucketId.equals(bucketId)) {
        updateGridData(bucket);
      }
    }

    @Override public void onGetBucketList(List<ImageBucket> list) {
      // A bucket list that arrives while the fragment is not attached is discarded, not queued.
      if (bucketFragment.isAdded()) {
        bucketFragment.setAdapterData(list);
      }
    }
  };

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Restored before anything else, so a capture result delivered to a recreated activity still
    // finds its output file.
    if (savedInstanceState != null) {
      fileUri = savedInstanceState.getParcelable("fileUri");
    }
    setContentView(R.layout.activity_picture);
    // initData must run before initView, because initView reads pictureManager and the adapter
    // loads thumbnails through imageFetcher.
    initData();
    initIntentData();
    initBar();
    initView();
  }

  @Override protected void onResume() {
    super.onResume();
    // The refreshed bucket is expected back through onGetImageBucket, where the bucketId filter
    // applies.
    pictureManager.requestNewImageBucket(bucketId);
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
  }

  public void updateGridData(ImageBucket bucket) {
    // setData clears and refills the list, including the camera cell, so repeated updates never
    // duplicate it.
    mGridAdapter.setData(bucket);
    mGridAdapter.notifyDataSetChanged();
  }

  private View.OnClickListener onClickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      int id = v.getId();
      if (id == R.id.back_button) {
        onBackPressed();
      } else if (id == R.id.picture_choose_bucket) {
        bucketFragment.openAnClose();
      } else if (id == R.id.btn_confirm) {
        Intent intent = getIntent();
        // Confirm with nothing chosen returns RESULT_CANCELED; otherwise it returns the path under
        // the same key as the other result paths.
        if (TextUtils.isEmpty(getChosenImagePath())) {
          setResult(RESULT_CANCELED, intent);
        } else {
          intent.putExtra(PictureActivity.class.getSimpleName(), getChosenImagePath());
          setResult(RESULT_OK, intent);
        }
        finish();
      }
    }
  };

  public String getChosenImagePath() {
    return chosenImagePath;
  }

  public boolean isChosenImage(ImageItem imageItem){
    return chosenImagePath.equals(imageItem.imagePath);
  }

  public void setChosenImagePath(String chosenImagePath) {
    this.chosenImagePath = chosenImagePath;
  }

  private void initBar() {
    View back = findViewById(R.id.back_button);
    back.setOnClickListener(onClickListener);

    View confirm = findViewById(R.id.btn_confirm);
    confirm.setOnClickListener(onClickListener);
  }

  private void initData() {
    pictureManager = (ManagerProxy.getManager(IPictureManager.class));
    imageFetcher = new ImageFetcher(getActivity());
    imageFetcher.setLoadingImage(R.drawable.default_loading_icon);
  }

  private void initView() {
    mGridView = (GridView) findViewById(R.id.picture_grid_view);
    mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
    mGridAdapter = new ImageGridAdapter();
    mGridView.setAdapter(mGridAdapter);
    // The initial bucket is the all-images bucket; its id seeds the filter used by pictureEvent.
    bucketId = pictureManager.getAllImageBucket().getBucketId();
    mGridAdapter.setData(pictureManager.getAllImageBucket());
    mGridAdapter.notifyDataSetChanged();
    bucketFragment = BucketFragment.newInstance();
    // commit is asynchronous, so bucketFragment.isAdded() can still be false right after this
    // line.
    getSupportFragmentManager().beginTransaction().add(R.id.frame_layout, bucketFragment).commit();
    RelativeLayout rl = (RelativeLayout) findViewById(R.id.button_container);
    // Setting a null listener still makes the container clickable, so taps on it are consumed
    // instead of reaching views beneath.
    rl.setOnClickListener(null);
    mGridView.setOnScrollListener(onScrollListener);
    chooseBucketBtn = (Button) findViewById(R.id.picture_choose_bucket);
    chooseBucketBtn.setOnClickListener(onClickListener);
  }

  @Override protected void onDestroy() {
    if (shouldCleanCache) {
      ImageCache.getInstance().clean();
    }
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
      case OPEN_CAMERA_CODE:
        // A cancelled capture leaves this screen open, so the user can pick again.
        if (RESULT_OK == resultCode) {
          // The file is resized and rewritten before cameraPictureBack, so the returned path
          // points at the processed image.
          saveCameraPicture();
          cameraPictureBack();
        }
        break;
      case PREVIEW_PICTURE:
        if (RESULT_OK == resultCode) {
          sendImagePreViewBack();
        }
        break;
      default:
        break;
    }
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // A capture can return after the system has recreated this screen.
    outState.putParcelable("fileUri", fileUri);
  }

  private void cameraPictureBack() {
    Intent attachIntent = getIntent();
    // fileUri came from Uri.fromFile, so getPath gives the plain file-system path.
    if (fileUri != null) {
      attachIntent.putExtra(PictureActivity.class.getSimpleName(), fileUri.getPath());
      setResult(RESULT_OK, attachIntent);
    } else {
      setResult(RESULT_CANCELED, attachIntent);
    }
    finish();
  }

  private void saveCameraPicture() {
    if (fileUri == null) {
      return;
    }

    Bitmap bitmap = null;
    try {
      // Decodes the capture into a bitmap kept within the 1080 limit passed to BitmapUtils.
      bitmap = BitmapUtils.resizeImageMaxSize(fileUri.getPath(), 1080);
    } catch (IOException e) {
      // The original capture is kept and handed back as it is.
      e.printStackTrace();
      return;
    }
    // The old file is removed and new bytes written at the same path, so fileUri stays valid for
    // the result.
    FileUtils.deleteFile(fileUri.getPath());

    // Encoded at quality 100; the media scan runs only when the write reports success.
    if (FileUtils.writeFile(fileUri.getPath(), BitmapUtils.compressToBytes(bitmap, 100))) {
      BitmapUtils.scanPhoto(PictureActivity.this, fileUri);
    }
  }

  private void sendImagePreViewBack() {
    String chosenPath = getChosenImagePath();

    Intent attachIntent = getIntent();
    attachIntent.putExtra(PictureActivity.class.getSimpleName(), chosenPath);
    setResult(RESULT_OK, attachIntent);

    finish();
  }

  public void setChooseBucketName(ImageBucket bucket) {
    chooseBucketBtn.setText(bucket.getBucketName());
    // Updating bucketId here lets later onGetImageBucket replies for the new bucket pass the
    // filter.
    bucketId = bucket.getBucketId();
  }

  private void initIntentData() {
  }

  @Override public void onBackPressed() {
    // Back first closes an open bucket panel; only a second press cancels and leaves.
    if (bucketFragment != null && bucketFragment.isOpen()) {
      bucketFragment.closeSlide();
    } else {
      setResult(RESULT_CANCELED, getIntent());
      finish();
    }
  }

  /**
   * Backs the grid with an optional camera cell at index 0 followed by the bucket's images, using
   * two view types so camera and picture views are never recycled into each other.
   */
  class ImageGridAdapter extends BaseAdapter {
    public List<ImageItem> dataList = new ArrayList<ImageItem>();
    /**
     * Holds the bucket id of the last ImageBucket passed to setData.
     */
    private String bucketId = "";

    void setData(List<ImageItem> list) {
      dataList.clear();
      // A null list leaves the grid fully empty, with no camera cell either.
      if (list != null) {
        // The first cell is a camera button when the device has a camera
        if (checkCameraHardware()) {
          ImageItem cameraItem = new ImageItem();
          cameraItem.name = CAMERA_ITEM;
          dataList.add(cameraItem);
        }
        dataList.addAll(list);
      }
    }

    void setData(ImageBucket bucket) {
      this.bucketId = bucket.getBucketId();
      setData(bucket.getImageList());
    }

    @Override public int getCount() {
      // Counts the camera cell too, so with a camera a bucket of 5 images gives 6.
      return dataList != null ? dataList.size() : 0;
    }

    @Override public ImageItem getItem(int i) {
      return dataList.get(i);
    }

    @Override public long getItemId(int i) {
      // The position serves as the id, so ids are unstable across data changes.
      return i;
    }

    @Override public int getViewTypeCount() {
      return 2;
    }

    @Override public int getItemViewType(int position) {
      ImageItem item = getItem(position);
      if (item != null && CAMERA_ITEM.equals(item.name)) {
        return PictureType.CAMERA;
      }
      return PictureType.ALBUM;
    }

    @Override public View getView(final int position, View convertView, ViewGroup parent) {
      final HolderView holderView;
      if (getItemViewType(position) == PictureType.CAMERA) {
        // Inflated fresh on every call; convertView is ignored because there is at most one camera
        // cell.
        convertView = View.inflate(getActivity(), R.layout.item_camera_button, null);
        convertView.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            openCamera();
          }
        });
      } else {
        final ImageItem item = getItem(position);
        // Holder pattern: child views are looked up once per inflated cell and reused through the
        // view tag.
        if (null == convertView) {
          holderView = new HolderView();
          convertView = View.inflate(getActivity(), R.layout.item_image_grid_view, null);
          holderView.imageView = (ImageView) convertView.findViewById(R.id.image);
          holderView.selected = (CheckBox) convertView.findViewById(R.id.picture_check_cb);

          holderView.choosedPositonTv =
              (TextView) convertView.findViewById(R.id.picture_item_choosed_position_tv);
          convertView.setTag(holderView);
        } else {
          holderView = (HolderView) convertView.getTag();
        }
        // Resets the placeholder before loading, so a recycled cell does not keep its previous
        // picture; loading is skipped for an empty path.
        holderView.imageView.setBackgroundResource(R.drawable.default_loading_icon);
        if (!TextUtils.isEmpty(item.imagePath)) {
          imageFetcher.loadImage(item.imagePath, holderView.imageView, null);
        }
        // Check box and position label stay hidden, because one tap picks a single image.
        holderView.selected.setVisibility(View.GONE);
        holderView.choosedPositonTv.setVisibility(View.GONE);
        holderView.imageView.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            // A tap returns at once with this image's path, ending the activity.
            setChosenImagePath(getItem(position).imagePath);
            sendImagePreViewBack();
          }
        });
      }

      return convertView;
    }

    protected void openCamera() {
      String mMediaStorageState = Environment.getExternalStorageState();
      // The capture is written to external storage, so without mounted media the user only gets a
      // toast.
      if (!mMediaStorageState.equals(Environment.MEDIA_MOUNTED)) {
        UIUtils.toast(getActivity(), getString(R.string.common_please_insert_sdcard));
        return;
      }

      // initFile makes a new Uri for every capture, replacing any earlier one.
      initFile();
      if (fileUri != null) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // EXTRA_OUTPUT makes the camera app write the full image to fileUri, so onActivityResult
        // reads the file, not the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

        startActivityForResult(intent, OPEN_CAMERA_CODE);
      }
    }

    /**
     * Resolves an activity for the capture intent; when none has a class name it shows a toast and
     * returns false.
     */
    private boolean canCapture() {
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      ComponentName cn = intent.resolveActivity(getPackageManager());
      if (cn == null || TextUtils.isEmpty(cn.getClassName())) {
        UIUtils.toast(PictureActivity.this, R.string.picture_unable_take_picture);
        return false;
      }
      return true;
    }

    private boolean checkCameraHardware() {
      if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
        return true;
      } else {
        return false;
      }
    }

    private void initFile() {
      // Cleared first, so fileUri is null if building the path throws.
      fileUri = null;
      // The millisecond timestamp keeps each capture's file name distinct, as in "Camera" plus the
      // time plus ".jpg".
      String fileName = "Camera" + System.currentTimeMillis() + ".jpg";
      String cameraFilePath = FileUtils.getCameraFilePath();
      File file = new File(cameraFilePath, fileName);
      fileUri = Uri.fromFile(file);
    }

    class HolderView {
      private ImageView imageView;
      private CheckBox selected;
      private TextView choosedPositonTv;
    }
  }

  /**
   * Shared by openCamera, which sets it, onActivityResult's helpers, which read it, and
   * onSaveInstanceState, which stores it.
   */
  protected Uri fileUri;

  interface PictureType {
    int CAMERA = 0;
    int ALBUM = 1;
  }

  /**
   * Pauses thumbnail loading during a fling and resumes it once scrolling is idle or under touch,
   * keeping fast scrolling smooth.
   */
  AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

    @Override public void onScrollStateChanged(AbsListView absListView, int scrollState) {
      if (scrollState == SCROLL_STATE_FLING) {
        imageFetcher.setPauseWork(true);
      } else {
        imageFetcher.setPauseWork(false);
      }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
  };
}
