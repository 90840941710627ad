/*
 * Loads images into ImageViews off the main thread and caches the decoded bitmaps. loadImage shows
 * a cached bitmap or a default drawable, records the view's wanted URL in mPendingRequests, and
 * calls postLoadImage, which moves the URL's cache entry from NEEDED to LOADING and submits a task
 * to a shared thread pool. That task reads a local file, a media-store thumbnail, or a disk-cached
 * or server-fetched image, decodes it into a soft-referenced entry in the size-bounded LRU map
 * mBitmapCache, and posts the URL to a main-thread Handler. processLoadedImages then binds the
 * bitmap to every view still waiting on that URL and schedules another pass while views remain.
 * Failed attempts are counted per URL until the entry is given up as LOADED with no bitmap;
 * subclasses supply the network fetch, the save directory and the local-path bookkeeping.
 */
package cn.minovel.lib.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.minovel.lib.R;
import cn.minovel.lib.log.Logger;
import cn.minovel.lib.utils.FileUtil;
import cn.minovel.lib.utils.ImageUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Image loader
 */
public abstract class BaseImageLoader implements Handler.Callback {
    private static final String TAG = "BaseImageLoader";

    private static final int FORMAT_NAME = 4;
    /**
     * Initial capacity and load factor passed to the LinkedHashMap behind mBitmapCache.
     */
    private static final int CACHE_INITIAL_CAPACITY = 15;
    private static final float CACHE_LOAD_FACTOR = 0.75f;
    /**
     * Largest number of URL entries kept in memory; adding the 31st entry evicts the least
     * recently accessed one.
     */
    private static final int IMAGE_CACHE_CAPACITY = 30;

    /**
     * One pool is shared by every loader instance; THREAD_POOL_MAX_SIZE is a compile-time
     * constant, so reading it before its declaration still yields 5.
     */
    private static Executor sFixedThreadPoolExecutor = Executors.newFixedThreadPool(BaseImageLoader.THREAD_POOL_MAX_SIZE);
    private static final int THREAD_POOL_MAX_SIZE = 5;

    /**
     * Message codes for handleMessage: a batch pass over pending requests, and a finished load
     * whose obj is the URL.
     */
    private static final int MESSAGE_REQUEST_LOADING = 1;
    private static final int MESSAGE_IMAGES_LOADED = 2;
    /**
     * Failure limit used by cacheFailRecord: the first failure stores 1, the second 2, and the
     * third sees 2 >= 2 and gives the URL up.
     */
    private static final int LOAD_RETRY_COUNT = 2;

    private Context mContext;
    /**
     * While true, batch passes from requestLoading do nothing and list images are not submitted by
     * loadImage; tasks already running still finish.
     */
    private boolean mPaused;
    /**
     * Bound to the main looper with this class as callback, so worker threads hand results back
     * here and all view updates happen on the UI thread.
     */
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper(), this);
    /**
     * Set when a MESSAGE_REQUEST_LOADING is queued so repeated requestLoading calls collapse into
     * one message.
     */
    private boolean mLoadingRequested;
    /**
     * One MD5 instance reused for disk file names; getMd5FileName locks on it because pool threads
     * and callers share it.
     */
    private final MessageDigest mDigest;
    /**
     * Per-URL count of failed attempts, read and written from pool threads by cacheFailRecord.
     */
    private final ConcurrentHashMap<String, Integer> mRequestFailRecord = new ConcurrentHashMap<String, Integer>();
    private final LoaderConfig mDefaultLoaderConfig;
    /**
     * Keyed by view, so a view holds at most one wanted URL and the latest loadImage call wins; a
     * recycled list row therefore never receives an older URL's bitmap.
     */
    private final ConcurrentHashMap<ImageView, UrlHolder> mPendingRequests =
        new ConcurrentHashMap<ImageView, UrlHolder>();

    /**
     * Access-ordered (third argument true), so get() also reorders entries; the synchronized
     * wrapper is needed because the main thread and pool threads touch it.
     */
    private final Map<String, BitmapHolder> mBitmapCache =
        Collections.synchronizedMap(new LinkedHashMap<String, BitmapHolder>(CACHE_INITIAL_CAPACITY, CACHE_LOAD_FACTOR,
            true) {
            private static final long serialVersionUID = -7255226122037526457L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, BitmapHolder> eldest) {
                // Evicting here only drops the entry; a task still holding the removed
                // BitmapHolder fills it, but later lookups create a fresh NEEDED entry.
                return size() > IMAGE_CACHE_CAPACITY;
            }
        });

    public BaseImageLoader(Context context) {
        // Uses a LoaderConfig built by its no-argument constructor as the default for calls that
        // pass no config.
        this(new LoaderConfig(), context);
    }

    public BaseImageLoader(LoaderConfig defaultLoderConfig, Context context) {
        mContext = context;
        // A null default config is replaced so later code can read config fields without null
        // checks.
        if (defaultLoderConfig == null) {
            mDefaultLoaderConfig = new LoaderConfig();
        } else {
            mDefaultLoaderConfig = defaultLoderConfig;
        }
        try {
            // A missing MD5 algorithm is turned into an unchecked exception, so construction fails
            // at once.
            mDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("No MD5 algorithm.");
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the main thread for messages sent by requestLoading and sendImageLoadedMessage.
        switch (msg.what) {
            case MESSAGE_REQUEST_LOADING: {
                // Cleared before the pass so requests made during or after it can queue a new
                // message.
                mLoadingRequested = false;
                if (!mPaused) {
                    actualRequestLoading();
                }
                break;
            }
            case MESSAGE_IMAGES_LOADED: {
                // msg.obj carries the URL string set by sendImageLoadedMessage.
                processLoadedImages(String.valueOf(msg.obj));
                break;
            }
        }
        return true;
    }

    /**
     * Values returned by getLoadState; BitmapHolder reuses the first three as its own states.
     */
    public static class ImageLoadState {
        public static final int NEEDED = 0;
        public static final int LOADING = 1;
        /** 加载完成（bitmap非空） */
        public static final int LOADED = 2;
        /** bitmap为空 */
        public static final int LOADED_BUT_NULL = 3;
    }

    /**
     * Per-URL cache entry; its state is written by pool threads and read on the main thread, and
     * the bitmap sits behind a SoftReference so the garbage collector may reclaim it under memory
     * pressure.
     */
    private static class BitmapHolder {
        private static final int NEEDED = ImageLoadState.NEEDED;
        private static final int LOADING = ImageLoadState.LOADING;
        private static final int LOADED = ImageLoadState.LOADED;

        private SoftReference<Bitmap> mBitmapRef;
        /**
         * NEEDED means a load may be submitted, LOADING means a task owns it, LOADED means done,
         * where a null mBitmapRef marks a URL given up after repeated failures.
         */
        private int mState;
    }

    /**
     * Load loader config, include display config, save config, load config.
     */
    public static class LoaderConfig {
        /** 加载类型：原始大小 */
        public static final int LOAD_TYPE_ORIGINAL = 0;
        /** 加载类型：缩略图加载 */
        public static final int LOAD_TYPE_THUMBNAIL = 1;
        /** 图片来源：网络 */
        public static final int SOURCE_TYPE_NETWORK = 0;
        /** 图片来源：终端 */
        public static final int SOURCE_TYPE_NATIVE = 1;
        /** 图片来源：多媒体库 */
        public static final int SOURCE_TYPE_MEDIA = 2;
        /**
         * Drawable shown while loading, for empty URLs, and for URLs that failed too often.
         */
        private int mDefaultImgResId;
        /**
         * One of the SAVE_TYPE_ values; cacheFile reads it for network images only.
         */
        private int mSaveType;

        // 加载图片的宽、高
        private int mImageHeight;
        private int mImageWidth;
        /**
         * Picks the decode path in cacheImage and loadMediaImage: LOAD_TYPE_THUMBNAIL samples down
         * to mImageWidth by mImageHeight, LOAD_TYPE_ORIGINAL does not.
         */
        private int mLoadType;

        /** 图片来源 */
        private int mSourceType;

        /** 不保存 */
        public static final int SAVE_TYPE_NONE = 0;
        /**
         * Original keeps the downloaded bytes; thumbnail re-encodes the decoded, possibly sampled
         * or circle-cropped bitmap.
         */
        public static final int SAVE_TYPE_ORIGINAL = 1;
        public static final int SAVE_TYPE_THUMBNAIL = 2;
        /**
         * Chooses the save directory and, for CIRCLE_IMG and AVATAR_IMG, circle cropping; this
         * constructor leaves it null.
         */
        private ImageType mImageType;
        /**
         * When true, loadImage leaves the request pending while paused instead of submitting it.
         */
        private boolean mIsListImage;

        /**
         * Defaults: loading drawable, no disk save, full-size decode; source type stays 0, which
         * is SOURCE_TYPE_NETWORK.
         */
        public LoaderConfig() {
            super();
            mDefaultImgResId = R.drawable.common_default_loading_img;
            mSaveType = SAVE_TYPE_NONE;
            mLoadType = LOAD_TYPE_ORIGINAL;
        }

        /**
         * Construct
         * 
         * @param height
         *            图片加载高度
         * @param width
         *            图片加载宽度
         * @param saveType
         *            图片保存类型（原图/缩略图）
         * @param imageType
         *            图片使用场景
         * @param isListImage
         *            是否是列表
         */
        public LoaderConfig(int defaultImgResId, int height, int width, int saveType, ImageType imageType,
            boolean isListImage, int sourceType) {
            // Giving a target size always selects thumbnail decoding, so height and width must be
            // positive for computeSampleSize.
            super();
            mDefaultImgResId = defaultImgResId;
            mImageHeight = height;
            mImageWidth = width;
            mSaveType = saveType;
            mLoadType = LOAD_TYPE_THUMBNAIL;
            mImageType = imageType;
            mIsListImage = isListImage;
            mSourceType = sourceType;
        }

        /**
         * Construct
         * 
         * @param saveType
         *            图片保存类型（原图/缩略图）
         * @param imageType
         *            图片使用场景
         * @param isListImage
         *            是否是列表
         */
        public LoaderConfig(int defaultImgResId, int saveType, ImageType imageType, boolean isListImage, int sourceType) {
            // Without a size the image is decoded at full size, or for media sources read as a
            // micro thumbnail.
            super();
            mDefaultImgResId = defaultImgResId;
            mSaveType = saveType;
            mLoadType = LOAD_TYPE_ORIGINAL;
            mImageType = imageType;
            mIsListImage = isListImage;
            mSourceType = sourceType;
        }

    }

    /**
     * Mutable so loadImage can retarget an existing pending entry in place instead of replacing
     * it.
     */
    private static class UrlHolder {
        private String mLoadUrl;
        private LoaderConfig mLoaderConfig;

        public UrlHolder(String loadUrl, LoaderConfig loaderConfig) {
            mLoadUrl = loadUrl;
            mLoaderConfig = loaderConfig;
        }

        private void resetHolder(String loadUrl, LoaderConfig loaderConfig) {
            mLoadUrl = loadUrl;
            mLoaderConfig = loaderConfig;
        }
    }

    public void loadImage(ImageView imageView, String loadUrl) {
        // Passing null makes the three-argument overload use mDefaultLoaderConfig.
        loadImage(imageView, loadUrl, null);
    }

    /**
     * 绑定加载图片
     * 
     * @param imageView
     * @param loadUrl
     */
    public void loadImage(ImageView imageView, String loadUrl, LoaderConfig loaderConfig) {
        if (loaderConfig == null) {
            loaderConfig = mDefaultLoaderConfig;
        }
        // An empty URL shows the default drawable and drops any pending entry, so a load still
        // running for the view's old URL cannot overwrite it.
        if (TextUtils.isEmpty(loadUrl)) {
            setImage(imageView, null, loaderConfig.mDefaultImgResId, loaderConfig.mImageType);
            mPendingRequests.remove(imageView);
        } else {
            BitmapHolder bitmapHolder = mBitmapCache.get(loadUrl);
            // Only LOADED entries are tried; loadCachedImage also returns true for a given-up
            // entry, which shows the default drawable and ends the request.
            if (bitmapHolder != null && bitmapHolder.mState == BitmapHolder.LOADED) {
                boolean loadSuccess = loadCachedImage(imageView, loadUrl, loaderConfig);
                if (loadSuccess) {
                    mPendingRequests.remove(imageView);
                    return;
                }
            }

            // The placeholder stays until processLoadedImages binds the result for this view.
            setImage(imageView, null, loaderConfig.mDefaultImgResId, loaderConfig.mImageType);
            if (mPendingRequests.containsKey(imageView)) {
                UrlHolder urlHolder = mPendingRequests.get(imageView);
                urlHolder.resetHolder(loadUrl, loaderConfig);
            } else {
                mPendingRequests.put(imageView, new UrlHolder(loadUrl, loaderConfig));
            }

            // List images requested while paused stay in mPendingRequests and are submitted later
            // when resume calls requestLoading.
            if (!loaderConfig.mIsListImage || !mPaused) {
                postLoadImage(loadUrl, loaderConfig);
            }
        }
    }

    /**
     * Custom set image here if you want.
     * 
     * @param imageView
     * @param cachedBitmaps
     *            null to show the default image.
     * @param defaultImgResId
     *            default resource id, @R.drawable
     * @param imageType
     */
    protected void setImage(ImageView imageView, Bitmap cachedBitmaps, int defaultImgResId, ImageType imageType) {
        // Subclasses may override this to decorate images; a null bitmap means show the default
        // resource.
        if (cachedBitmaps == null) {
            imageView.setImageResource(defaultImgResId);
        } else {
            imageView.setImageBitmap(cachedBitmaps);
        }
    }

    /**
     * 拿取缓存中的bitmap
     * 
     * @param imageView
     * @param loadUrl
     * @return true if loaded
     */
    private boolean loadCachedImage(ImageView imageView, String loadUrl, LoaderConfig loaderConfig) {
        // Recreates the entry as NEEDED if it was evicted or cleared since the load finished.
        BitmapHolder bitmapHolder = mBitmapCache.get(loadUrl);
        if (bitmapHolder == null) {
            bitmapHolder = new BitmapHolder();
            mBitmapCache.put(loadUrl, bitmapHolder);
            bitmapHolder.mState = BitmapHolder.NEEDED;
        }

        if (bitmapHolder.mState == BitmapHolder.LOADED) {

            // LOADED with no reference is the given-up state set by cacheFailRecord; it shows the
            // default and counts as handled so the view leaves the pending map.
            if (bitmapHolder.mBitmapRef == null) {
                setImage(imageView, null, loaderConfig.mDefaultImgResId, loaderConfig.mImageType);
                return true;
            }

            Bitmap bitmap = bitmapHolder.mBitmapRef.get();
            if (bitmap != null) {
                setImage(imageView, bitmap, loaderConfig.mDefaultImgResId, loaderConfig.mImageType);
                return true;
            } else {
                // The soft reference was cleared by the collector, so the entry falls through to
                // NEEDED and the next postLoadImage reloads it.
                bitmapHolder.mBitmapRef = null;
            }
        }

        Logger.d(TAG, "loadCachedImage NEEDED:" + loadUrl);
        setImage(imageView, null, loaderConfig.mDefaultImgResId, loaderConfig.mImageType);
        // Any entry without a usable bitmap is reset to NEEDED so a later pass submits it again.
        bitmapHolder.mState = BitmapHolder.NEEDED;

        return false;
    }

    private void postLoadImage(String loadUrl, LoaderConfig loaderConfig) {
        // Creates the entry when absent, so URLs never seen before start as NEEDED.
        BitmapHolder bitmapHolder = mBitmapCache.get(loadUrl);
        if (bitmapHolder == null) {
            bitmapHolder = new BitmapHolder();
            mBitmapCache.put(loadUrl, bitmapHolder);
            bitmapHolder.mState = BitmapHolder.NEEDED;
            Logger.d(TAG, "postLoadImage NEEDED:" + loadUrl);
        }

        // Only NEEDED entries are submitted; LOADING and LOADED ones are skipped, so several views
        // asking for one URL share a single task.
        if (bitmapHolder.mState == BitmapHolder.NEEDED) {
            bitmapHolder.mState = BitmapHolder.LOADING;
            obtainUrlToLoad(loadUrl, loaderConfig, bitmapHolder);
        }
    }

    private void requestLoading() {
        // Called on the main thread; the flag keeps at most one batch message queued.
        if (!mLoadingRequested) {
            mLoadingRequested = true;
            mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }

    private void actualRequestLoading() {
        // Retries every pending URL; postLoadImage skips those already loading or loaded.
        Iterator<UrlHolder> iterator = mPendingRequests.values().iterator();
        while (iterator.hasNext()) {
            UrlHolder urlHolder = iterator.next();
            postLoadImage(urlHolder.mLoadUrl, urlHolder.mLoaderConfig);
        }
    }

    /**
     * Loads the image on the thread pool from a local file, the media store, the file cache or the server.
     */
    private void obtainUrlToLoad(final String loadUrl, final LoaderConfig config, final BitmapHolder holder) {
        // Runs on a pool thread; every branch either stores a bitmap in holder or leaves it
        // LOADING, and the finally block turns the latter into a recorded failure.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] imageData;
                    // For native sources loadUrl is a file path, read only while external storage
                    // is mounted.
                    if (config.mSourceType == LoaderConfig.SOURCE_TYPE_NATIVE) {
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                            && !TextUtils.isEmpty(loadUrl)) {
                            File file = new File(loadUrl);
                            if (file.exists()) {
                                imageData = FileUtil.fileToByte(file);
                                Bitmap bitmap = cacheImage(imageData, loadUrl, config, holder);
                                // cacheImage stores the unrotated bitmap first; when ImageUtil
                                // reports a positive degree, the entry is replaced by the rotated
                                // copy.
                                int degree = ImageUtil.readPictureDegree(loadUrl);
                                if (degree > 0 && bitmap != null) {
                                    Bitmap newBitmap = ImageUtil.rotaintBitmap(degree, bitmap);
                                    if (newBitmap != null) {
                                        holder.mState = BitmapHolder.LOADED;
                                        holder.mBitmapRef = new SoftReference<Bitmap>(newBitmap);
                                    }
                                }
                                // Sent only when the file exists; otherwise the holder stays
                                // LOADING and the finally block records the failure.
                                sendImageLoadedMessage(loadUrl);
                            }
                        }
                    } else if (config.mSourceType == LoaderConfig.SOURCE_TYPE_MEDIA) {
                        // For media sources loadUrl must be a numeric media-store image id; a
                        // parse failure is caught below and counted as a failed attempt.
                        Bitmap bitmap = loadMediaImage(Long.parseLong(loadUrl), config, holder);
                        if (bitmap != null) {
                            holder.mState = BitmapHolder.LOADED;
                            holder.mBitmapRef = new SoftReference<Bitmap>(bitmap);
                        } else {
                            cacheFailRecord(loadUrl, holder);
                        }
                        sendImageLoadedMessage(loadUrl);
                    } else {
                        // Disk cache path is the type's save directory plus the 32-character MD5
                        // hex of the URL.
                        String filePath = getSaveImageDir(config.mImageType) + getMd5FileName(loadUrl);
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                            && !TextUtils.isEmpty(filePath)) {
                            File file = new File(filePath);
                            // A disk hit is decoded and returned without touching the network; the
                            // finally block still runs but finds the holder no longer LOADING if
                            // decoding worked.
                            if (file.exists()) {
                                imageData = FileUtil.fileToByte(file);
                                cacheImage(imageData, loadUrl, config, holder);
                                sendImageLoadedMessage(loadUrl);
                                return;
                            }
                        }
                        // The subclass fetch runs on this pool thread; null data makes cacheImage
                        // record a failure.
                        imageData = loadServerImage(loadUrl);
                        Bitmap bitmap = cacheImage(imageData, loadUrl, config, holder);
                        // The view is updated before the file write so the disk save does not
                        // delay display.
                        sendImageLoadedMessage(loadUrl);
                        if (imageData != null && !TextUtils.isEmpty(filePath)) {
                            cacheFile(imageData, loadUrl, bitmap, config, filePath);
                        }
                    }
                } catch (IOException e) {
                    Logger.e(TAG, "get file cache exception", e);
                } catch (Exception e) {
                    Logger.e(TAG, "obtainUrlToLoad exception", e);
                } catch (OutOfMemoryError oome) {
                    Logger.e(TAG, "obtainUrlToLoad OutOfMemoryError", oome);
                } finally {

                    // Keeps an entry from staying LOADING forever after a missing file, unmounted
                    // storage or exception, because postLoadImage would never submit a LOADING
                    // entry again.
                    if (holder.mState == BitmapHolder.LOADING) {
                        cacheFailRecord(loadUrl, holder);
                    }
                }
            }
        };
        sFixedThreadPoolExecutor.execute(runnable);
    }

    private void sendImageLoadedMessage(String loadUrl) {
        // Called from pool threads; the handler delivers the URL to processLoadedImages on the
        // main thread.
        Logger.d(TAG, "sendImageLoadedMessage loadUrl:" + loadUrl);
        Message msg = new Message();
        msg.what = MESSAGE_IMAGES_LOADED;
        msg.obj = loadUrl;
        mMainThreadHandler.sendMessage(msg);
    }

    private void cacheFile(byte[] imgData, String loadUrl, Bitmap bitmap, LoaderConfig config, String filePath) {
        // Nothing is written for SAVE_TYPE_NONE or when external storage is not mounted.
        if (config.mSaveType != LoaderConfig.SAVE_TYPE_NONE
            && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(filePath);
            // An existing file is kept as it is, so concurrent loads of one URL do not rewrite it.
            if (file.exists()) {
                Logger.d(TAG, "cacheFile exists:" + filePath + " loadUrl:" + loadUrl);
                return;
            }

            if (config.mSaveType == LoaderConfig.SAVE_TYPE_ORIGINAL) {
                file = FileUtil.byteToFile(imgData, filePath);
            } else if (config.mSaveType == LoaderConfig.SAVE_TYPE_THUMBNAIL) {
                file = FileUtil.byteToFile(ImageUtil.bitmap2Bytes(bitmap), filePath);
            }
            // The local path is reported to the subclass only after a file was actually produced.
            if (file != null && file.exists()) {
                saveImageLocalUrl(loadUrl, filePath, config.mImageType);
            }
        }
    }

    private Bitmap cacheImage(byte[] imageData, String loadUrl, LoaderConfig config, BitmapHolder holder) {
        Bitmap bitmap = null;
        // OutOfMemoryError during decoding leaves bitmap null, which is then recorded as a failed
        // attempt.
        try {
            if (imageData != null) {
                if (config.mLoadType == LoaderConfig.LOAD_TYPE_ORIGINAL) {
                    bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, null);
                } else if (config.mLoadType == LoaderConfig.LOAD_TYPE_THUMBNAIL) {
                    bitmap = decodeThumbnailBitmap(imageData, config.mImageWidth, config.mImageHeight);
                }
            }

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Logger.e(TAG, "cacheBitmap OutOfMemoryError");
        }
        if (bitmap != null) {
            // The original is recycled only when the crop returned a different bitmap; if the crop
            // returned null or the same object, the original is kept.
            if (config.mImageType == ImageType.CIRCLE_IMG || config.mImageType == ImageType.AVATAR_IMG) {
                Bitmap original = bitmap;
                bitmap = ImageUtil.toCircleBitmap(original);
                if (bitmap != null && !bitmap.equals(original)) {
                    original.recycle();
                } else {
                    bitmap = original;
                }
            }
            // Success marks the entry LOADED; the failure count for this URL is left as it is.
            holder.mState = BitmapHolder.LOADED;
            holder.mBitmapRef = new SoftReference<Bitmap>(bitmap);
        } else {
            cacheFailRecord(loadUrl, holder);
            Logger.d(TAG, "cacheImage bitmap is null:" + loadUrl);
        }
        return bitmap;
    }

    private void cacheFailRecord(String loadUrl, BitmapHolder holder) {
        // Example: with LOAD_RETRY_COUNT 2, attempts one and two leave the entry NEEDED with
        // counts 1 and 2; attempt three finds 2 and sets LOADED with no bitmap, the given-up
        // state.
        if (mRequestFailRecord.containsKey(loadUrl)) {
            int retryCount = mRequestFailRecord.get(loadUrl);
            if (retryCount >= LOAD_RETRY_COUNT) {
                holder.mState = BitmapHolder.LOADED;
            } else {
                holder.mState = BitmapHolder.NEEDED;
                mRequestFailRecord.put(loadUrl, ++retryCount);
            }
        } else {
            holder.mState = BitmapHolder.NEEDED;
            mRequestFailRecord.put(loadUrl, 1);
        }
    }

    /**
     * 加载相册图片方式
     * 
     * @param imageId
     * @param config
     *            图片属性显示部分
     */
    private Bitmap loadMediaImage(long imageId, LoaderConfig config, BitmapHolder holder) {
        // LOAD_TYPE_ORIGINAL returns the media store's micro thumbnail; LOAD_TYPE_THUMBNAIL
        // samples its mini thumbnail down to the configured size; out of memory returns null.
        Bitmap bitmap = null;
        try {
            // 判断加载图片为小图
            if (config.mLoadType == LoaderConfig.LOAD_TYPE_ORIGINAL) {
                bitmap =
                    MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), imageId,
                        MediaStore.Images.Thumbnails.MICRO_KIND, null);
            } else if (config.mLoadType == LoaderConfig.LOAD_TYPE_THUMBNAIL) {
                bitmap = decodeThumbnailBitmap(imageId, config.mImageWidth, config.mImageHeight);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private Bitmap decodeThumbnailBitmap(long bitmapId, int width, int height) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // The first query only fills outWidth and outHeight; the second decodes with the computed
        // sample size.
        opt.inJustDecodeBounds = true;
        MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), bitmapId,
            MediaStore.Images.Thumbnails.MINI_KIND, opt);
        opt.inJustDecodeBounds = false;
        opt.inSampleSize =
            computeSampleSize(opt.outWidth, opt.outHeight, width, height);
        return MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), bitmapId,
            MediaStore.Images.Thumbnails.MINI_KIND, opt);
    }

    private Bitmap decodeThumbnailBitmap(byte[] imageData, int width, int height) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        // With inJustDecodeBounds set this decode returns no bitmap but reads the image size from
        // the header.
        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, opt);
        opt.inJustDecodeBounds = false;
        opt.inSampleSize =
            computeSampleSize(opt.outWidth, opt.outHeight, width, height);
        return BitmapFactory.decodeByteArray(imageData, 0, imageData.length, opt);
    }

    /**
     * 按图片高宽，计算实际加载时采用的SampleSize
     * 
     * @param oldWidth
     * @param oldHeight
     * @param newWidth
     * @param newHeight
     */
    private int computeSampleSize(int oldWidth, int oldHeight, int newWidth, int newHeight) {
        // Takes the larger of the height and width ratios so both sides are reduced at least as
        // much as either needs, e.g. 1000x800 into 300x200 gives ceil(800/200)=4 and
        // ceil(1000/300)=4, so 4; BitmapFactory rounds the value down to a power of two.
        int heightSize = 1;
        int widthSize = 1;
        if (oldHeight > newHeight) {
            // A target of 0 makes the float division infinite, and the int cast then yields
            // Integer.MAX_VALUE.
            heightSize = (int)Math.ceil((float)oldHeight / newHeight);
        }
        if (oldWidth > newWidth) {
            widthSize = (int)Math.ceil((float)oldWidth / newWidth);
        }
        return heightSize > widthSize ? heightSize : widthSize;
    }

    private String getHashString(MessageDigest digest) {
        StringBuilder builder = new StringBuilder();
        for (byte b : digest.digest()) {
            // Each byte becomes two lowercase hex digits, high nibble first, so byte 0x0A gives
            // "0a" and a 16-byte MD5 gives 32 characters.
            builder.append(Integer.toHexString((b >> 4) & 0xf));
            builder.append(Integer.toHexString(b & 0xf));
        }
        return builder.toString();
    }

    private String getMd5FileName(String url) {
        // digest() inside getHashString also resets the shared instance, so the lock must cover
        // both update and digest.
        synchronized (mDigest) {
            mDigest.update(url.getBytes());
            return getHashString(mDigest);
        }
    }

    private void processLoadedImages(String loadUrl) {
        Logger.d(TAG, "processLoadedImages loadUrl:" + loadUrl);
        // Binds every view waiting on this URL; views whose entry is still not usable stay
        // pending.
        for (Iterator<ImageView> iterator = mPendingRequests.keySet().iterator(); iterator.hasNext();) {
            ImageView imageView = iterator.next();
            UrlHolder urlHolder = mPendingRequests.get(imageView);
            if (loadUrl.equals(urlHolder.mLoadUrl)) {
                boolean rc = loadCachedImage(imageView, urlHolder.mLoadUrl, urlHolder.mLoaderConfig);
                if (rc) {
                    // ConcurrentHashMap key-set iterators support remove, so entries can be
                    // dropped during the walk.
                    iterator.remove();
                }
            }
        }
        // Remaining views may hold NEEDED entries after a failure, so another pass resubmits them
        // until they load or are given up.
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /**
     * 获取Url是否加载过图片
     * 
     * @param loadUrl
     */
    public int getLoadState(String loadUrl) {
        // An unknown URL reports NEEDED; a LOADED entry whose bitmap was collected reports
        // LOADED_BUT_NULL, while a given-up entry with no reference still reports LOADED.
        if (mBitmapCache.containsKey(loadUrl)) {
            BitmapHolder holder = mBitmapCache.get(loadUrl);
            int state = holder.mState;
            if (state == ImageLoadState.LOADED && holder.mBitmapRef != null) {
                Bitmap bitmap = holder.mBitmapRef.get();
                if (bitmap == null) {
                    state = ImageLoadState.LOADED_BUT_NULL;
                }
            }
            return state;
        } else {
            return ImageLoadState.NEEDED;
        }
    }

    /**
     * 停止图片加载.
     */
    public void stop() {
        // Pausing first stops batch passes, then clear drops all requests and cache entries.
        pause();
        clear();
    }

    /**
     * Suspends image loading
     */
    public void pause() {
        // Running tasks are not cancelled; their results still reach processLoadedImages.
        mPaused = true;
    }

    /**
     * Resumes image loading
     */
    public void resume() {
        mPaused = false;
        // Queues one pass so requests held back while paused are submitted.
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /**
     * Clear load queue
     */
    public void clear() {
        // Tasks still running keep their detached BitmapHolder and post messages that find no
        // waiting views.
        mPendingRequests.clear();
        mRequestFailRecord.clear();
        mBitmapCache.clear();
    }

    /**
     * reset Fail Record
     */
    public void resetFailRecord() {
        // Given-up entries are set back to NEEDED so the next loadImage or batch pass tries them
        // again; nothing is submitted here.
        if (mRequestFailRecord.size() > 0) {
            for (Iterator<String> urlIterator = mRequestFailRecord.keySet().iterator(); urlIterator.hasNext();) {
                String loadUrl = urlIterator.next();
                BitmapHolder holder = mBitmapCache.get(loadUrl);
                if (holder != null && holder.mBitmapRef == null && holder.mState == BitmapHolder.LOADED) {
                    holder.mState = BitmapHolder.NEEDED;
                }
            }
            mRequestFailRecord.clear();
        }
    }

    /**
     * 清理缓存图片
     * 
     * @param imageUrl
     *            图片Url
     * @param imageType
     *            图片类型
     */
    public void deleteImageCache(String imageUrl, ImageType imageType) {
        // Removes the disk file named by the MD5 of the URL along with the in-memory entry and
        // failure count, so the next load goes back to the source.
        String filePath = getSaveImageDir(imageType) + getMd5FileName(imageUrl);
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        if (mBitmapCache.containsKey(imageUrl)) {
            mBitmapCache.remove(imageUrl);
        }
        if (mRequestFailRecord.containsKey(imageUrl)) {
            mRequestFailRecord.remove(imageUrl);
        }
    }

    /**
     * deleteMemoryCache:清理内存缓存
     */
    public void deleteMemoryCache(String imageUrl, ImageType imageType) {
        // Only the in-memory entry and failure count are dropped, so a network URL's next load can
        // still use the disk file.
        if (mBitmapCache.containsKey(imageUrl)) {
            mBitmapCache.remove(imageUrl);
        }
        if (mRequestFailRecord.containsKey(imageUrl)) {
            mRequestFailRecord.remove(imageUrl);
        }
    }

    /**
     * 更新缓存图片
     * 
     * @param imageUrl
     *            图片Url
     * @param imageType
     *            图片类型
     */
    public void updateImageCache(String imageUrl, ImageType imageType, Bitmap bitmap) {
        // The path is computed first, the old file and entry removed, then the re-encoded bitmap
        // is written, so the next loadImage decodes the new file from disk.
        String filePath = getSaveImageDir(imageType) + getMd5FileName(imageUrl);
        deleteImageCache(imageUrl, imageType);
        File file = FileUtil.byteToFile(ImageUtil.bitmap2Bytes(bitmap), filePath);
        if (file != null && file.exists()) {
            saveImageLocalUrl(imageUrl, filePath, imageType);
        }
    }

    public LoaderConfig getDefaultLoaderConfig() {
        // Returns the shared instance, so changes made through it affect every later call that
        // passes no config.
        return this.mDefaultLoaderConfig;
    }

    /**
     * Load server image.
     */
    protected abstract byte[] loadServerImage(String url);

    /**
     * 获取图片保存目录
     * 
     * @param type
     *            图片类型
     * @return 图片保存路径
     */
    protected abstract String getSaveImageDir(ImageType type);

    /**
     * 保存图片URL对应的本地路径
     * 
     * @param loadUrl
     *            图片加载Url
     * @param localPath
     *            图片保存到本地路径
     * @param type
     *            图片类型
     */
    protected abstract void saveImageLocalUrl(String loadUrl, String localPath, ImageType type);
}
