/*
 * Starts the system gallery or camera for a caller and hands the picked image back through
 * setResult. The caller sends PickImageAction.EXTRA_MODE, and dispatch uses that mode as the
 * request code so onActivityResult can tell album results from camera results. Results carry
 * EXTRA_IMAGE_PATH, plus EXTRA_IMAGE_FILE for a camera file. A missing SD card, an unknown mode, a
 * non-OK result or a back press ends with RESULT_CANCELED. mImageFile is saved in
 * onSaveInstanceState so a camera result can still find its file after the activity is recreated.
 */
package cn.mireno.milk.view;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import cn.minovel.lib.log.Logger;
import cn.minovel.lib.ui.BaseActivity;
import cn.minovel.lib.utils.StringUtil;
import cn.mireno.milk.utils.DateUtil;
import cn.mireno.milk.utils.FilePathUtil;

import java.io.File;

public class PickImageActivity extends BaseActivity {

    private static final String TAG = "PickImageActivity";
    private static final String KEY_IMAGE_FILE = "imageFile";
    private static final String KEY_PHOTO_BYTES = "photoBytes";

    private static final String IMAGE_CAPTURE_ACTION = "android.media.action.IMAGE_CAPTURE";

    public interface PickImageAction {
        String ACTION = "cn.mireno.milk.action.SETTING_IMG";
        String EXTRA_IMAGE_FILE = "cn.mireno.milk.extra.IMAGE_FILE";
        String EXTRA_IMAGE_BYTES = "cn.mireno.milk.extra.IMAGE_BYTES";
        String EXTRA_IMAGE_PATH = "cn.mireno.milk.extra.IMAGE_PATH";
        String EXTRA_MODE = "cn.mireno.milk.extra.MODE";

        int MODE_ALBUM = 1001;
        int MODE_CAMERA = 1002;
    }

    private int mType;
    private File mImageFile;
    private byte[] mPhotoBytes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The picker is launched only on a fresh start. After recreation the gallery or camera is
        // already running, so only the saved file is restored.
        if (savedInstanceState == null) {
            dispatch(getIntent().getExtras());
        }
        else {
            mImageFile = (File) savedInstanceState.getSerializable(KEY_IMAGE_FILE);
            mPhotoBytes = savedInstanceState.getByteArray(KEY_PHOTO_BYTES);
        }
    }

    private void dispatch(Bundle bundle) {
        // Extras must be present. A missing mode reads as 0, falls to the default case and cancels
        // at once.
        mType = bundle.getInt(PickImageAction.EXTRA_MODE);
        Intent intent = new Intent();
        switch (mType) {
        // 调用系统相册
        case PickImageAction.MODE_ALBUM:
            intent.setAction(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, mType);
            break;
        // 激活摄像头
        case PickImageAction.MODE_CAMERA:// 调用照相机
                                              // 判读是否有sd卡
            if (android.os.Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // The photo is named from the current date string plus ".jpg" inside the cache
                // directory. EXTRA_OUTPUT asks the camera to write the full image to that file.
                String imgNamestr = DateUtil.getCurrentDateString()+".jpg"; // 缓存图片的名字
                String picDir = FilePathUtil.getLocalStorageCacheDir(); // 获取图片路径
                // An empty cache directory path cancels before any camera is started.
                if (StringUtil.isNullOrEmpty(picDir)) {
                    Toast.makeText(this, "SD卡剩余空间不足…", Toast.LENGTH_LONG).show();
                    finishActivity();
                    return;
                }
                File dir = new File(picDir);
                mImageFile = new File(dir, imgNamestr);
                
                intent.setAction(IMAGE_CAPTURE_ACTION);
                intent.putExtra("orientation", 0);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mImageFile));
                startActivityForResult(intent, mType); // 启用拍照
            }
            else {
                Toast.makeText(this, "请插入SD卡并重试", Toast.LENGTH_LONG).show();
                finishActivity();
            }
            break;
        default:
            finishActivity();
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(TAG, "onActivityResult requestCode: " + requestCode + " resultCode:" + resultCode);
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
            case PickImageAction.MODE_ALBUM:
                // 调用系统相册
                Uri selectedContentUri = data.getData();
                String selectedContentPath;
                // Content URIs are resolved to a file path through MediaStore; other URIs, such as
                // file URIs, already carry their path.
                if (selectedContentUri.toString().startsWith("content")) {
                    selectedContentPath = getPath(selectedContentUri);
                } else {
                    selectedContentPath = selectedContentUri.getPath();
                }
                Intent albumIntent = new Intent();
                albumIntent.putExtra(PickImageAction.EXTRA_IMAGE_PATH, selectedContentPath);
                setResult(Activity.RESULT_OK, albumIntent);
                finish();
                break;
            case PickImageAction.MODE_CAMERA:
                // 调用照相机
                if (data != null && data.getData() != null) {
                    String imagePath = getPath(data.getData());
                    Intent cameraIntent = new Intent();
                    cameraIntent.putExtra(PickImageAction.EXTRA_IMAGE_PATH, imagePath);
                    Logger.d(TAG, "imagePath:" + imagePath);
                    setResult(Activity.RESULT_OK, cameraIntent);
                    finish();
                }
                else if (mImageFile != null) {
                    Intent cameraIntent = new Intent();
                    cameraIntent.putExtra(PickImageAction.EXTRA_IMAGE_FILE, mImageFile);
                    cameraIntent.putExtra(PickImageAction.EXTRA_IMAGE_PATH, mImageFile.getAbsolutePath());
                    setResult(Activity.RESULT_OK, cameraIntent);
                    finish();
                }
                break;
            // For request code PHOTO_RESOULT (100), the returned Intent is forwarded as the
            // result, or the activity cancels if there is none.
            case PHOTO_RESOULT: {
                if (data != null) {
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
                else {
                    finishActivity();
                }
                break;
            }
            default:
                break;
            }
        } else {
            finishActivity();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String getPath(Uri uri) {
        // Reads the DATA column of the first row; a null cursor leaves the empty string. The SDK
        // string is parsed so the cursor is closed only below API 14; on later versions it is left
        // to the activity's managed-cursor handling.
        String[] projection = { MediaStore.Images.Media.DATA };
        String imagePath = "";
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            imagePath = cursor.getString(column_index);
            if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                cursor.close();
            }
        }
        return imagePath;
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    /**
     * Sends an empty Intent with RESULT_CANCELED, so callers must check the result code before
     * reading any extras.
     */
    private void finishActivity() {
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_IMAGE_FILE, mImageFile);
        outState.putByteArray(KEY_PHOTO_BYTES, mPhotoBytes);
        super.onSaveInstanceState(outState);
    }

    private static final int PHOTO_RESOULT = 100;
}
