/*
 * A photo picker screen: it reads JPEG and PNG images from the shared media store and groups each
 * one by day taken and by parent folder name. It shows them as a list of per-day grids, a single
 * grid of all photos, or a folder list. The same Photo objects appear in every grouping, so the
 * checked flag on a Photo and the selectedPhotos list form the shared selection state, capped by
 * maxCount. A fullscreen pager previews the selection, and confirming returns the chosen paths and
 * an HD flag as the activity result. Views are refreshed through message codes that handleMessage
 * answers, and the image loader configuration is swapped for the preview and restored afterwards.
 */
package com.zenbetro.facecapture;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.L;
import com.sellario.cloud.base.MyGridView;
import com.sellario.cloud.model.Photo;
import com.zenbetro.cloud.social.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click listener for its own toolbar and preview buttons, which setupViews registers
 * and onClick tells apart by view id.
 */
public class PhotoPicker extends PageController implements View.OnClickListener {
    /**
     * Keys are day strings from the date format in loadPhotos, and each list holds that day's
     * photos newest first. A HashMap keeps no order, so dateKeys records the order in which the
     * days were first seen.
     */
    private Map<String, List<Photo>> photosByDate;
    private List<String> dateKeys;
    /**
     * Holds photos in the order they were checked, and both the preview pages and the returned
     * paths follow this order. While the preview is open, a photo can stay in this list with its
     * checked flag cleared. hidePreview removes such photos when the preview closes.
     */
    private ArrayList<Photo> selectedPhotos;
    /**
     * Every loaded photo in query order, newest first, used by the all-photos grid and for the
     * thumbnail of the first folder-list row.
     */
    private List<Photo> allPhotos;
    private ListView listView;
    private DirListAdapter dirAdapter;
    private PhotoGroupAdapter groupAdapter;
    private ProgressBar loadingBar;

    private RelativeLayout previewLayout;
    private ViewPager previewPager;
    private TextView titleView;
    private ImageButton gridButton;
    private GridView gridView;
    /**
     * True while gridView is shown in place of listView, either for all photos or for one folder.
     */
    private boolean gridMode;
    private ImageView selectedButton;
    private TextView positionText;
    DisplayImageOptions displayOptions;
    /**
     * Upper bound on selectedPhotos, where 0 disables the check in both the tap and select-all
     * paths.
     */
    private final int maxCount;
    private ImageView hdButton;
    private TextView confirmText;
    private ImageLoaderConfiguration savedConfig;
    /**
     * Keyed by the last segment of the parent folder only, so for example /a/Camera and /b/Camera
     * fall into one "Camera" group. dirNames keeps first-seen order for the folder list.
     */
    private Map<String, List<Photo>> photosByDir;
    private List<String> dirNames;
    /**
     * Set once a confirm with at least one photo has set the result, and read by onBackPressed.
     */
    private boolean submitted;

    public PhotoPicker(Activity activity, int maxCount) {
        super(activity);
        this.maxCount = maxCount;
        this.photosByDate = new HashMap();
        this.dateKeys = new ArrayList();
        this.selectedPhotos = new ArrayList();
        this.allPhotos = new ArrayList();
        this.photosByDir = new HashMap();
        this.dirNames = new ArrayList();
        // The views must exist before anything else, because setupViews also schedules loadPhotos
        // through post, so the media query runs later and not inside this constructor.
        setupViews();
        // The configuration the picker runs with, kept so it can be restored when the preview
        // closes or on back. init does nothing if the loader already runs.
        this.savedConfig = ImageLoaderConfiguration.createDefault(this.activity);
        ImageLoader.getInstance().init(this.savedConfig);

        // Thumbnail options: a placeholder shows while decoding, and nothing is written to disk.
        // RGB_565 takes 2 bytes per pixel instead of ARGB_8888's 4, so a 200x200 thumbnail needs
        // about 80 KB rather than 160 KB.
        this.displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).showImageOnLoading(R.drawable.select_pic).cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Inflates the layout, routes the toolbar and preview buttons to onClick, and starts in the
     * per-day list with the recent-photos title. The preview layout stays hidden until the preview
     * button opens it.
     */
    private void setupViews() {
        contentView = LayoutInflater.from(getActivity()).inflate(R.layout.select_photo_view, null);
        this.listView = findView(R.id.listView);
        // A transparent cache hint, no divider and a transparent selector keep the list rows free
        // of default list styling.
        this.listView.setCacheColorHint(0);
        this.listView.setDividerHeight(0);
        this.listView.setDivider(null);
        this.listView.setSelector(R.drawable.transparent);
        this.loadingBar = findView(R.id.progressBar);

        this.confirmText = findView(R.id.okButton);
        findView(R.id.cancelButton).setOnClickListener(this);
        findView(R.id.photoButton).setOnClickListener(this);
        findView(R.id.preView).setOnClickListener(this);
        findView(R.id.okButton).setOnClickListener(this);
        findView(R.id.gridButton).setOnClickListener(this);
        findView(R.id.hidePreLayoutButton).setOnClickListener(this);
        findView(R.id.preOkButton).setOnClickListener(this);
        this.hdButton = findView(R.id.uploadHight);
        this.hdButton.setClickable(true);
        this.groupAdapter = new PhotoGroupAdapter();
        this.listView.setAdapter(this.groupAdapter);

        this.gridView = findView(R.id.gridview);
        this.gridView.setCacheColorHint(0);
        this.gridView.setSelector(R.drawable.transparent);
        this.gridButton = findView(R.id.gridButton);
        this.previewLayout = findView(R.id.preLayout);
        this.previewLayout.setVisibility(View.GONE);
        this.previewPager = findView(R.id.myviewpager);
        this.positionText = findView(R.id.posText);
        this.positionText.setText("");
        this.selectedButton = findView(R.id.selected);
        this.selectedButton.setClickable(true);
        this.selectedButton.setOnClickListener(this);
        this.titleView = findView(R.id.titleText);
        this.titleView.setText("最近照片");
        // Deferring the query with post keeps it out of the constructor. The query itself still
        // runs on the thread that runs posted tasks.
        this.contentView.post(new Runnable() {
            @Override
            public void run() {
                loadPhotos();
            }
        });
        // Tag 1 = normal quality, 2 = HD upload
        this.hdButton.setTag(1);
        this.hdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap swaps the tag between 1 and 2 and the matching round icon. onClick
                // later reads tag 2 as a request for HD upload.
                if (((Integer) hdButton.getTag()) == 1) {
                    hdButton.setTag(2);
                    hdButton.setImageResource(R.drawable.round_selected);
                } else {
                    hdButton.setTag(1);
                    hdButton.setImageResource(R.drawable.round_unselected);
                }
            }
        });
    }

    /**
     * Walks the media-store cursor newest first and turns each row into one Photo. That object
     * goes into its day list, allPhotos and its folder list, so a check made in any view shows in
     * the others. Any exception ends the loop and keeps the photos read so far. The finally block
     * always closes the cursor and hides the progress bar.
     */
    private void loadPhotos() {
        Cursor cursor = null;
        try {
            String[] selectionArgs = {"image/jpeg", "image/png", "image/jpg"};
            String[] projection = {"_id", "_display_name", "_data", "_size", "datetaken"};
            ContentResolver contentResolver = activity.getContentResolver();
            // The three placeholders in the selection are filled in order from selectionArgs, and
            // "datetaken desc" makes rows arrive newest first.
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "mime_type=? or mime_type=? or mime_type=?", selectionArgs, "datetaken desc");
            // The pattern keeps only year, month and day, so two photos taken at 08:00 and 22:00
            // on the same local day get one key and one group.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex("_data"));
                long dateTaken = cursor.getLong(cursor.getColumnIndex("datetaken"));
                String formatDate = simpleDateFormat.format(new Date(dateTaken));
                List<Photo> photos = this.photosByDate.get(formatDate);
                // The first photo of a day creates its list and appends the key. Because rows come
                // newest first, dateKeys ends up ordered newest day first.
                if (photos == null) {
                    photos = new ArrayList();
                    this.photosByDate.put(formatDate, photos);
                    this.dateKeys.add(formatDate);
                }
                Photo photo = new Photo();
                photo.setDatetaken(dateTaken);
                photo.setId(cursor.getString(cursor.getColumnIndex("_id")));
                photo.setName(cursor.getString(cursor.getColumnIndex("_display_name")));
                photo.setPath(path);
                photo.setSize(cursor.getLong(cursor.getColumnIndex("_size")));
                photos.add(photo);
                this.allPhotos.add(photo);
                // Only the immediate folder name is used as the grouping key, so a photo at
                // /x/DCIM/Camera/a.jpg is grouped under "Camera".
                File parentFile = new File(path).getParentFile();
                String dirName = parentFile.getName();
                List<Photo> dirPhotos = this.photosByDir.get(dirName);
                if (dirPhotos == null) {
                    dirPhotos = new ArrayList();
                    this.photosByDir.put(dirName, dirPhotos);
                    this.dirNames.add(dirName);
                }
                dirPhotos.add(photo);
            }
        } catch (Exception e) {
        } finally {
            // Runs on every path so the cursor is closed and the progress bar hidden even when
            // loading failed.
            if (cursor != null) {
                cursor.close();
            }
            // -10 is the code that handleMessage answers by hiding the progress bar.
            sendWhat(-10);
        }
    }

    /**
     * Builds the loader configuration used while the preview is open. Cached decodes are capped at
     * the screen's width and height, failed loads show the app icon, and EXACTLY scaling fills the
     * target size.
     */
    private ImageLoaderConfiguration buildPreviewConfig() {
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this.activity);
        builder.memoryCacheExtraOptions(this.activity.getResources().getDisplayMetrics().widthPixels, this.activity.getResources().getDisplayMetrics().heightPixels);
        builder.diskCacheExtraOptions(this.activity.getResources().getDisplayMetrics().widthPixels, this.activity.getResources().getDisplayMetrics().heightPixels, null);
        // Turns off the image loader library's own logging.
        L.writeLogs(false);
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.showImageOnFail(R.drawable.icon);
        optionsBuilder.cacheInMemory(true).cacheOnDisk(false).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565);
        builder.defaultDisplayImageOptions(optionsBuilder.build());
        return builder.build();
    }

    /** The loader takes a new configuration only after destroy. */
    private static void useConfig(ImageLoaderConfiguration config) {
        ImageLoader.getInstance().destroy();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Closes the preview and leaves fullscreen. It then drops every selected photo that was
     * unchecked in the preview, refreshes the visible adapters and the confirm count, and restores
     * the thumbnail configuration. The Photo objects keep their cleared checked flags, so the
     * grids show them unselected.
     */
    private void hidePreview() {
        // Leave fullscreen mode entered for the preview
        WindowManager.LayoutParams attributes = this.activity.getWindow().getAttributes();
        // The mask clears only FLAG_FULLSCREEN, the flag set when the preview opens, and leaves
        // all other window flags as they were.
        attributes.flags = (~WindowManager.LayoutParams.FLAG_FULLSCREEN & attributes.flags);
        this.activity.getWindow().setAttributes(attributes);
        this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        this.previewLayout.setVisibility(View.GONE);
        // Removal is done in a second pass, because removing from selectedPhotos inside the
        // for-each over it would throw ConcurrentModificationException.
        List<Photo> removePhotos = new ArrayList();
        for (Photo photo : this.selectedPhotos) {
            if (!photo.isChecked()) {
                removePhotos.add(photo);
            }
        }
        for (Photo photo : removePhotos) {
            this.selectedPhotos.remove(photo);
        }
        // -11 refreshes the per-day list. -12 is sent only when gridView has an adapter, because
        // handleMessage casts that adapter to PhotoGridAdapter.
        sendWhat(-11);
        if ((this.gridView != null) && (this.gridView.getAdapter() != null)) {
            sendWhat(-12);
        }
        updateConfirmText();
        // Puts back the configuration kept in the constructor, replacing the one from
        // buildPreviewConfig.
        useConfig(this.savedConfig);
    }

    /**
     * Flips between the per-day list and a single grid of every photo, resetting the title to
     * recent photos and showing the folder button in both directions.
     */
    private void toggleGridMode() {
        findView(R.id.photoButton).setVisibility(View.VISIBLE);
        this.titleView.setText("最近照片");
        if (this.gridMode) {
            this.gridView.setVisibility(View.GONE);
            this.listView.setVisibility(View.VISIBLE);
            this.gridMode = false;
            // The list may still hold the folder adapter when the grid was opened from a folder,
            // so the per-day adapter is set back explicitly.
            this.listView.setAdapter(this.groupAdapter);
            sendWhat(-11);
            this.gridButton.setBackgroundResource(R.drawable.grid_icon_seletor);

        } else {
            this.listView.setVisibility(View.GONE);
            this.gridView.setVisibility(View.VISIBLE);
            this.gridMode = true;
            // The grid adapter is created once over allPhotos. Later visits point it back at
            // allPhotos, because a folder choice may have swapped in a folder's list, and
            // setPhotos posts the -12 refresh.
            if (this.gridView.getAdapter() == null) {
                PhotoGridAdapter photoGridAdapter = new PhotoGridAdapter();
                this.gridView.setAdapter(photoGridAdapter);
            } else {
                ((PhotoGridAdapter) this.gridView.getAdapter()).setPhotos(this.allPhotos);
            }
            this.gridButton.setBackgroundResource(R.drawable.list_icon_seletor);

        }
    }

    /**
     * Shows the folder list in listView. The adapter is built once and reused, and -13 refreshes
     * it. The folder button is hidden while this list is showing.
     */
    private void showDirList() {
        this.titleView.setText("相册列表");
        this.gridView.setVisibility(View.GONE);
        this.listView.setVisibility(View.VISIBLE);
        this.gridMode = false;
        if (this.dirAdapter == null) {
            this.dirAdapter = new DirListAdapter();
        }
        this.listView.setAdapter(this.dirAdapter);
        sendWhat(-13);
        this.gridButton.setBackgroundResource(R.drawable.list_icon_seletor);
        findView(R.id.photoButton).setVisibility(View.GONE);
    }

    /**
     * Rows map as follows: row 0 is the recent-photos entry, and row i shows dirNames[i-1]. With
     * dirNames [Camera, Screenshots], getCount is 3 and row 2 shows Screenshots.
     */
    class DirListAdapter extends BaseAdapter {
        DirListAdapter() {
        }

        @Override
        public int getCount() {
            // First row is the "recent photos" entry
            return PhotoPicker.this.dirNames.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return PhotoPicker.this.dirNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Row views are recycled, so every call rebinds the icon and label and attaches a
            // fresh click listener for this position.
            if (convertView == null) {
                convertView = LayoutInflater.from(PhotoPicker.this.activity).inflate(R.layout.dir_pic_item, null);
            }
            ImageView imageView = convertView.findViewById(R.id.fileIcon);
            TextView textView = convertView.findViewById(R.id.itemTopic);
            if (position == 0) {
                if (PhotoPicker.this.allPhotos.size() > 0) {
                    // allPhotos is newest first, so the recent-photos row uses the newest photo as
                    // its thumbnail. It gets no thumbnail when nothing was loaded.
                    Photo photo = PhotoPicker.this.allPhotos.get(0);
                    ImageLoader.getInstance().displayImage("file://" + photo.getPath(), imageView, PhotoPicker.this.displayOptions);
                }
                textView.setText("最近照片");
            } else {
                String dirName = PhotoPicker.this.dirNames.get(position - 1);
                List<Photo> dirPhotos = PhotoPicker.this.photosByDir.get(dirName);
                // The folder's newest photo becomes the thumbnail, and the label carries the
                // count, for example "Camera(12)".
                if ((dirPhotos != null) && (dirPhotos.size() > 0)) {
                    Photo photo = dirPhotos.get(0);
                    ImageLoader.getInstance().displayImage("file://" + photo.getPath(), imageView, PhotoPicker.this.displayOptions);
                    textView.setText(dirName + "(" + dirPhotos.size() + ")");
                } else {
                    textView.setText(dirName + "(0)");
                }
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String dirName;
                    // Row 0 goes back to the per-day list in the same way toggleGridMode does when
                    // leaving the grid.
                    if (position == 0) {
                        PhotoPicker.this.titleView.setText("最近照片");
                        PhotoPicker.this.gridView.setVisibility(View.GONE);
                        PhotoPicker.this.listView.setVisibility(View.VISIBLE);
                        PhotoPicker.this.gridMode = false;
                        PhotoPicker.this.listView.setAdapter(PhotoPicker.this.groupAdapter);
                        sendWhat(-11);
                        gridButton.setBackgroundResource(R.drawable.grid_icon_seletor);
                    } else {
                        dirName = PhotoPicker.this.dirNames.get(position - 1);
                        PhotoPicker.this.titleView.setText(dirName);
                        PhotoPicker.this.gridView.setVisibility(View.VISIBLE);
                        PhotoPicker.this.listView.setVisibility(View.GONE);
                        PhotoPicker.this.gridMode = true;
                        // A folder row reuses the main grid. It creates the adapter with the
                        // folder's list, or else swaps the list in through setPhotos, which also
                        // posts a -12 refresh.
                        if (PhotoPicker.this.gridView.getAdapter() == null) {
                            PhotoPicker.this.gridView.setAdapter(new PhotoGridAdapter(PhotoPicker.this.photosByDir.get(dirName)));
                        } else
                            ((PhotoPicker.PhotoGridAdapter) PhotoPicker.this.gridView.getAdapter()).setPhotos(
                                    PhotoPicker.this.photosByDir.get(dirName));
                        gridButton.setBackgroundResource(R.drawable.list_icon_seletor);
                    }
                    // showDirList hid the folder button, so leaving the folder list by either
                    // branch shows it again.
                    PhotoPicker.this.findView(R.id.photoButton).setVisibility(View.VISIBLE);
                }
            });
            return convertView;
        }
    }

    /**
     * A grid of photo cells over one list, either all photos, one day's photos or one folder's
     * photos, depending on the constructor. It serves both the main grid and each day's embedded
     * grid. Tapping a cell toggles that photo in the shared selection within maxCount.
     */
    class PhotoGridAdapter extends BaseAdapter {
        private List<Photo> photos;
        private String dateKey;

        public PhotoGridAdapter() {
            this.photos = PhotoPicker.this.allPhotos;
        }

        public PhotoGridAdapter(String dateKey) {
            this.dateKey = dateKey;
            this.photos = PhotoPicker.this.photosByDate.get(dateKey);
        }

        public PhotoGridAdapter(List<Photo> photos) {
            this.photos = photos;
        }

        /**
         * Repoints this adapter at another day's list and posts -12 for handleMessage to act on.
         */
        public void setDateKey(String dateKey) {
            this.dateKey = dateKey;
            this.photos = PhotoPicker.this.photosByDate.get(dateKey);
            PhotoPicker.this.sendWhat(-12);
        }

        public void setPhotos(List<Photo> photos) {
            this.photos = photos;
            PhotoPicker.this.sendWhat(-12);
        }

        /**
         * A null list, such as a day key missing from photosByDate, yields an empty grid instead
         * of an exception.
         */
        public int getCount() {
            if (this.photos != null) {
                return this.photos.size();
            }
            return 0;
        }

        public Object getItem(int position) {
            if (this.photos != null) {
                return this.photos.get(position);
            }
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(PhotoPicker.this.activity).inflate(R.layout.item_grid_image, null);
            }

            // getView is only called for positions below getCount, so photos is non-null here.
            final Photo photo = this.photos.get(position);

            final ImageView imageView = convertView.findViewById(R.id.image);
            final ImageView selectFlag = convertView.findViewById(R.id.selectFlag);
            ImageLoader.getInstance().displayImage("file://" + photo.getPath(), imageView, PhotoPicker.this.displayOptions);
            // Recycled cells may carry another photo's mark, so the mark is reset from this
            // photo's checked flag on every bind.
            selectFlag.setVisibility(photo.isChecked() ? View.VISIBLE : View.GONE);
            imageView.setClickable(true);
            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The flag is flipped first and reverted if the limit is hit. With maxCount 9
                    // and 9 already selected, a tenth tap checks, sees 9 >= 9, unchecks, toasts,
                    // and leaves selectedPhotos unchanged. Tapping a checked photo removes it.
                    photo.setChecked(!photo.isChecked());
                    selectFlag.setVisibility(photo.isChecked() ? View.VISIBLE : View.GONE);
                    if (photo.isChecked()) {
                        // A max count of 0 means no limit
                        if ((PhotoPicker.this.maxCount != 0) && (PhotoPicker.this.selectedPhotos.size() >= PhotoPicker.this.maxCount)) {
                            photo.setChecked(false);
                            selectFlag.setVisibility(photo.isChecked() ? View.VISIBLE : View.GONE);
                            PhotoPicker.this.showToast("您最多只能选择:" + PhotoPicker.this.maxCount + "张照片");
                        } else {
                            PhotoPicker.this.selectedPhotos.add(photo);
                        }
                    } else {
                        PhotoPicker.this.selectedPhotos.remove(photo);
                    }
                    PhotoPicker.this.updateConfirmText();
                }
            });
            return convertView;
        }
    }

    /**
     * Shows the selection size on the confirm button, for example "确定(3)" with three photos
     * selected.
     */
    private void updateConfirmText() {
        this.confirmText.setText("确定(" + this.selectedPhotos.size() + ")");
    }

    /**
     * One row per day in dateKeys, each holding a date label, a select-all toggle and an embedded
     * grid of that day's photos.
     */
    class PhotoGroupAdapter extends BaseAdapter {
        PhotoGroupAdapter() {
        }

        public int getCount() {
            return PhotoPicker.this.dateKeys.size();
        }

        public Object getItem(int position) {
            return PhotoPicker.this.dateKeys.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = LayoutInflater.from(PhotoPicker.this.activity);
            // Each call inflates a new row and ignores convertView, so every row gets its own grid
            // adapter for its day.
            View view = layoutInflater.inflate(R.layout.photo_group_item, null);
            TextView dateText = view.findViewById(R.id.dateText);
            final TextView selectAllButton = view.findViewById(R.id.selectAllButton);
            final MyGridView dayGrid = view.findViewById(R.id.gridview);
            // Captured as final so the select-all listener acts on this row's day.
            final String dateKey = PhotoPicker.this.dateKeys.get(position);
            dateText.setText(dateKey);
            if (dayGrid.getAdapter() == null) {
                dayGrid.setAdapter(new PhotoGridAdapter(dateKey));
            } else {
                ((PhotoPicker.PhotoGridAdapter) dayGrid.getAdapter()).setDateKey(dateKey);
            }

            selectAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView btn = (TextView) v;
                    // The button's current text picks the action: 全选 selects the whole day, and
                    // any other text clears it.
                    boolean selectAll = btn.getText().toString().equals("全选");
                    List<Photo> unSelectPhotos = new ArrayList();
                    // Already-selected photos are skipped. Others are added until maxCount is
                    // reached, and each later photo is unchecked with its own toast. With maxCount
                    // 9, 7 selected and 5 unselected photos that day, two are added (7 to 9) and
                    // three are unchecked, giving three toasts.
                    for (Photo p : PhotoPicker.this.photosByDate.get(dateKey)) {
                        p.setChecked(selectAll);
                        if (selectAll) {
                            if (PhotoPicker.this.selectedPhotos.contains(p)) {
                                continue;
                            }
                            if ((PhotoPicker.this.maxCount != 0) && (PhotoPicker.this.selectedPhotos.size() >= PhotoPicker.this.maxCount)) {
                                p.setChecked(false);
                                PhotoPicker.this.showToast("您最多只能选择:" + PhotoPicker.this.maxCount + "张照片");
                            } else {
                                PhotoPicker.this.selectedPhotos.add(p);
                            }
                        } else {
                            // Clearing first collects the day's photos and removes them
                            // afterwards, and photos that were never selected are passed over by
                            // the contains check.
                            unSelectPhotos.add(p);
                        }
                    }
                    for (Photo p : unSelectPhotos) {
                        if (PhotoPicker.this.selectedPhotos.contains(p)) {
                            PhotoPicker.this.selectedPhotos.remove(p);
                        }
                    }
                    // The label flips after every press, even when the limit left some photos
                    // unchecked.
                    btn.setText(selectAll ? "取消全选" : "全选");
                    ((PhotoGridAdapter) dayGrid.getAdapter()).notifyDataSetChanged();
                    PhotoPicker.this.updateConfirmText();
                }
            });
            return view;
        }
    }

    /**
     * Acts on the codes sent with sendWhat. -10 hides the progress bar, -11 refreshes the per-day
     * list, -12 refreshes the main grid, and -13 refreshes the folder list.
     */
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == -10) {
            this.loadingBar.setVisibility(View.GONE);
        } else if (msg.what == -11) {
            try {
                this.groupAdapter.notifyDataSetChanged();
                return;
            } catch (Error e) {
                return;
            }
        }

        else if (msg.what == -12) {
            System.out.println("processMessage:" + msg.what + " gridView:" + this.gridView);
            try {
                ((PhotoGridAdapter) this.gridView.getAdapter()).notifyDataSetChanged();
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (msg.what == -13) {
            try {
                this.dirAdapter.notifyDataSetChanged();
                return;
            } catch (Error e) {
                return;
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // After a submit, the back press is not consumed, so the activity closes normally. The
        // saved configuration is restored on every path.
        if (this.submitted) {
            useConfig(this.savedConfig);
            return false;
        }
        // Restores the thumbnail configuration before anything else, so leaving the preview by
        // back also drops the screen-sized one.
        useConfig(this.savedConfig);
        // Back is consumed in three cases. An open preview closes. The folder list goes to the
        // per-day list. A folder's grid goes back to the folder list. In any other state it
        // returns false.
        if (this.previewLayout.getVisibility() == View.VISIBLE) {
            hidePreview();
            return true;
        } else if ((this.listView.getAdapter() instanceof DirListAdapter)) {
            if ((this.gridView == null) || (this.gridView.getVisibility() != View.VISIBLE)) {
                // Setting gridMode to true makes toggleGridMode take its leave-grid branch, so
                // this returns to the per-day list with the per-day adapter.
                this.gridMode = true;
                toggleGridMode();
                return true;
            }
            // A visible grid while listView still holds the folder adapter means a folder was
            // opened, so back reopens the folder list.
            showDirList();
            return true;
        }
        return false;
    }

    /**
     * Cancel sets RESULT_OK with no data and finishes. Confirm finishes in every case but sets a
     * result only when something is selected. The other buttons return without finishing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancelButton) {
            activity.setResult(Activity.RESULT_OK, null);
        } else if (v.getId() == R.id.gridButton) {
            toggleGridMode();
            return;
        } else if (v.getId() == R.id.preView) {
            // The preview opens only when at least one photo is selected.
            if (this.selectedPhotos.size() > 0) {
                // Swaps in a screen-sized configuration for the preview. hidePreview and
                // onBackPressed restore savedConfig.
                useConfig(buildPreviewConfig());
                this.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                this.previewLayout.setVisibility(View.VISIBLE);
                // The pager starts at the first selected photo, so the label starts at "1/n".
                this.positionText.setText("1/" + this.selectedPhotos.size());
                // Every photo entering the preview is checked, so the toggle starts in its
                // selected state.
                this.selectedButton.setImageResource(R.drawable.round_selected);
                this.previewPager.setAdapter(new PhotoPicker.PreviewPagerAdapter());
                // Keeps up to 3 pages on each side of the current one built, so nearby swipes need
                // no new decode.
                this.previewPager.setOffscreenPageLimit(3);
                this.previewPager.setOnPageChangeListener(new PhotoPicker.PreviewPageListener());
            }
            return;
        } else if (v.getId() == R.id.selected) {
            // Toggles only the checked flag of the current page's photo. The photo stays in
            // selectedPhotos until hidePreview prunes it, so pages don't shift while previewing.
            Photo photo = this.selectedPhotos.get(this.previewPager.getCurrentItem());
            if (photo != null) {
                photo.setChecked(!photo.isChecked());
                this.selectedButton.setImageResource(photo.isChecked() ? R.drawable.round_selected : R.drawable.round_unselected);
            }
            return;
        } else if (v.getId() == R.id.hidePreLayoutButton) {
            hidePreview();
            return;
        } else if (v.getId() == R.id.photoButton) {
            showDirList();
            return;
        } else if ((v.getId() == R.id.okButton) || (v.getId() == R.id.preOkButton)) {
            if (this.selectedPhotos.size() > 0) {
                // Paths are copied in selection order into the "photos" extra.
                String[] paths = new String[this.selectedPhotos.size()];
                int i = 0;
                for (Photo photo : this.selectedPhotos) {
                    paths[i] = photo.getPath();
                    ++i;
                }
                this.submitted = true;
                Intent data = new Intent();
                data.putExtra("photos", paths);
                // Tag 2 from the HD toggle becomes "hd" true, and any other tag value becomes
                // false.
                if (((Integer) this.hdButton.getTag()) == 2) {
                    data.putExtra("hd", true);
                } else {
                    data.putExtra("hd", false);
                }
                this.activity.setResult(Activity.RESULT_OK, data);
            }
        } else {
            return;
        }
        this.activity.finish();
    }

    /**
     * Keeps the position label and the selected toggle in step with the pager. Selecting position
     * 2 of 5 selected photos shows "3/5" and that photo's check state.
     */
    class PreviewPageListener implements ViewPager.OnPageChangeListener {
        PreviewPageListener() {
        }

        public void onPageScrollStateChanged(int state) {
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageSelected(int position) {
            PhotoPicker.this.positionText.setText(position + 1 + "/" + PhotoPicker.this.selectedPhotos.size());
            Photo photo = PhotoPicker.this.selectedPhotos.get(position);
            PhotoPicker.this.selectedButton.setImageResource(photo.isChecked() ? R.drawable.round_selected : R.drawable.round_unselected);
        }
    }

    /**
     * Builds one full-size ImageView per selected photo as the pager asks for pages, and the view
     * itself serves as the page key.
     */
    class PreviewPagerAdapter extends PagerAdapter {
        /**
         * Uses no loading placeholder, unlike the thumbnails, and scales the image EXACTLY to the
         * view.
         */
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().cacheOnDisk(false).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();

        public PreviewPagerAdapter() {
        }

        /**
         * Removes the page view that instantiateItem added, so pages outside the offscreen limit
         * release their views.
         */
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        public void finishUpdate(View container) {
        }

        public int getCount() {
            return PhotoPicker.this.selectedPhotos.size();
        }

        public Object instantiateItem(ViewGroup container, int position) {
            Photo photo = PhotoPicker.this.selectedPhotos.get(position);
            final ImageView imageView = new ImageView(PhotoPicker.this.activity);
            // Rotation of the picture; a rotated picture is loaded and turned before display
            final int degree = ImageUtils.readPictureDegree(photo.getPath());
            // An unrotated photo loads straight into the view. Otherwise the bitmap is loaded
            // first and shown only after rotation in onLoadingComplete, so a failed load leaves
            // the page blank.
            if (degree == 0) {
                ImageLoader.getInstance().displayImage("file://" + photo.getPath(), imageView, this.displayOptions);
            } else {
                ImageLoader.getInstance().loadImage("file://" + photo.getPath(), this.displayOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        imageView.setImageBitmap(ImageUtils.rotateBitmap(loadedImage, degree));
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }
                });
            }
            ((ViewPager) container).addView(imageView, 0);

            return imageView;
        }

        /**
         * instantiateItem returns the ImageView itself as the page object, so a page matches when
         * the view and the object are equal.
         */
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * No state is saved, so pages are rebuilt from selectedPhotos instead of being restored.
         */
        public Parcelable saveState() {
            return null;
        }

        public void startUpdate(View container) {
        }
    }
}
