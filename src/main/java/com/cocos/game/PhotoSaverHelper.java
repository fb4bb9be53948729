/*
 * Saves a local image file into the device gallery. The static saveImageToAlbum passes the path
 * and name to saveToAlbum, which stores them as the single pending request and then either saves
 * at once or asks for a permission. After asking, the save continues only if the activity forwards
 * its permission result to onRequestPermissionsResult. performSaveImage decodes the file into a
 * Bitmap. saveBitmapToGallery then fixes the file name and writes PNG data through MediaStore on
 * Android 10+, or straight to a file on older versions, both in a YourGame folder under Pictures.
 */
package com.cocos.game;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PhotoSaverHelper {
    private static final String TAG = "PhotoSaver";
    /**
     * onRequestPermissionsResult ignores results with any other code, so this must match the code
     * passed to requestPermissions.
     */
    private static final int PERMISSION_REQUEST_CODE = 1001;

    private static PhotoSaverHelper instance;
    /**
     * Null until init runs; the entry points check it, and the save helpers below rely on
     * performSaveImage having checked it first.
     */
    private Activity mActivity;

    // 待保存的图片数据
    private String mPendingImagePath;
    /**
     * A single pending request that lasts from saveToAlbum until the permission result; a new call
     * replaces both fields, and clearPendingData resets them.
     */
    private String mPendingFileName;

    /**
     * Private so that instances come only from getInstance.
     */
    private PhotoSaverHelper() {
    }

    public static PhotoSaverHelper getInstance() {
        if (instance == null) {
            instance = new PhotoSaverHelper();
        }
        return instance;
    }

    /**
     * 初始化工具类，必须在应用启动时调用
     */
    public void init(Activity activity) {
        mActivity = activity;
    }

    /**
     * 保存图片到相册
     *
     * @param imagePath 图片本地路径
     * @param fileName  文件名（可选，如果为null则自动生成）
     */
    public void saveToAlbum(String imagePath, String fileName) {
        mPendingImagePath = imagePath;
        mPendingFileName = fileName;

        // When permission is missing, this returns right after the request; the save runs later,
        // from onRequestPermissionsResult, if permission is granted.
        if (hasStoragePermission()) {
            Log.d(TAG, "saveToAlbum: 已有权限");
            performSaveImage();
        } else {
            Log.d(TAG, "saveToAlbum: 无权限");
            requestStoragePermission();
        }
    }

    /**
     * 判断是否已有存储权限
     */
    private boolean hasStoragePermission() {
        // With no activity this returns false, and requestStoragePermission then logs and returns
        // too, so nothing is saved and the pending values stay set.
        if (mActivity == null) {
            Log.e(TAG, "Activity is null");
            return false;
        }

        // Android 13+ adds the image through MediaStore, which needs no permission; older versions
        // check WRITE_EXTERNAL_STORAGE, the permission that requestStoragePermission asks for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+
            return true;
        } else {
            // Android 12 及以下
            return ContextCompat.checkSelfPermission(mActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * 请求存储权限
     */
    private void requestStoragePermission() {
        if (mActivity == null) {
            Log.e(TAG, "Activity is null");
            return;
        }

        String permission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }

        // The dialog result is delivered asynchronously to the activity's
        // onRequestPermissionsResult, not to this method.
        ActivityCompat.requestPermissions(mActivity, new String[]{permission}, PERMISSION_REQUEST_CODE);
    }

    /**
     * 执行保存图片操作
     */
    private void performSaveImage() {
        // This early return leaves the pending fields unchanged, unlike the later failures, which
        // clear them.
        if (mActivity == null || mPendingImagePath == null) {
            Log.e(TAG, "Invalid save parameters");
            return;
        }

        File imageFile = new File(mPendingImagePath);
        if (!imageFile.exists() || !imageFile.isFile()) {
            Log.e(TAG, "Image file not found: " + mPendingImagePath);
            clearPendingData();
            return;
        }

        try (FileInputStream fis = new FileInputStream(imageFile)) {
            // decodeStream returns null for data that is not a decodable image, which is handled
            // by the else branch below.
            Bitmap bitmap = BitmapFactory.decodeStream(fis);

            if (bitmap != null) {
                String savedImage = saveBitmapToGallery(bitmap, mPendingFileName);
                // Safe to free here because the bitmap has already been compressed to storage.
                bitmap.recycle();
                // A null result means the save failed.
                if (savedImage != null) {
                    showToast("Image saved successfully");
                }
            } else {
                Log.e(TAG, "Failed to decode image: " + mPendingImagePath);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error saving image", e);
        } finally {
            // Runs on every outcome: success, decode failure and exception all reset the pending
            // request.
            clearPendingData();
        }
    }

    /**
     * 清理待处理的数据
     */
    private void clearPendingData() {
        mPendingImagePath = null;
        mPendingFileName = null;
    }

    /**
     * 将Bitmap保存到图库
     */
    private String saveBitmapToGallery(Bitmap bitmap, String fileName) {
        // Null or empty names become "image_" plus the current milliseconds, and then get ".png"
        // below.
        if (fileName == null || fileName.isEmpty()) {
            fileName = "image_" + System.currentTimeMillis();
        }

        // 确保文件名以 .png 或 .jpg 结尾
        if (!fileName.toLowerCase().endsWith(".png") && !fileName.toLowerCase().endsWith(".jpg")) {
            fileName = fileName + ".png";
        }

        // The MediaStore path relies on RELATIVE_PATH, which exists only from Android 10 (Q) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10 及以上使用 MediaStore
            return saveBitmapToMediaStore(bitmap, fileName);
        } else {
            // Android 9 及以下使用传统方式
            return saveBitmapToLegacyStorage(bitmap, fileName);
        }
    }

    /**
     * 使用 MediaStore 保存图片 (Android 10+)
     */
    private String saveBitmapToMediaStore(Bitmap bitmap, String fileName) {
        ContentResolver resolver = mActivity.getContentResolver();
        ContentValues contentValues = new ContentValues();

        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        // Places the file in a YourGame folder under Pictures.
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/YourGame");

        // Creates the gallery entry first; a null Uri means the insert failed, and the method
        // returns null.
        Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

        if (imageUri == null) {
            return null;
        }

        try (OutputStream fos = resolver.openOutputStream(imageUri)) {
            if (fos != null) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();

                // 通知媒体库更新
                mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));

                return imageUri.toString();
            }
        } catch (IOException e) {
            Log.e(TAG, "Error saving image to MediaStore", e);
            // Deletes the entry inserted above, so a failed write does not leave an empty gallery
            // item.
            if (imageUri != null) {
                resolver.delete(imageUri, null, null);
            }
        }

        return null;
    }

    /**
     * 使用传统方式保存图片 (Android 9及以下)
     */
    private String saveBitmapToLegacyStorage(Bitmap bitmap, String fileName) {
        // An absolute directory path ending in a separator, then used as the parent for the new
        // file.
        String picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "YourGame" + File.separator;

        File directory = new File(picturesDir);
        if (!directory.exists()) {
            // The save gives up (returns null) only when the directory is missing and cannot be
            // created.
            if (!directory.mkdirs()) {
                Log.e(TAG, "Failed to create directory: " + picturesDir);
                return null;
            }
        }

        File file = new File(picturesDir, fileName);

        try (OutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();

            // 通知媒体库更新
            mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

            // Callers only test this for null; the path itself is not used further.
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "Error saving image to file", e);
            return null;
        }
    }


    /**
     * Static entry point for JS that forwards to the singleton.
     */
    public static void saveImageToAlbum(String imagePath, String fileName) {
        Log.d(TAG, "saveImageToAlbum: "+imagePath);
        Log.d(TAG, "saveImageToAlbum: "+fileName);
        getInstance().saveToAlbum(imagePath, fileName);
    }
    /**
     * 显示Toast提示
     */
    private void showToast(final String message) {
        if (mActivity == null) {
            Log.e(TAG, "Activity is null, cannot show toast");
            return;
        }

        // A Toast has to be shown on the main thread, so calls from other threads are posted
        // through runOnUiThread.
        if (mActivity.getMainLooper().getThread() == Thread.currentThread()) {
            Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    // 在Activity的onRequestPermissionsResult中调用此方法
    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        // Results with other request codes are ignored and leave the pending request untouched.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty grantResults array, as when the request is cancelled, counts as denied and
            // discards the pending save.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

            if (granted) {
                performSaveImage();
            } else {
                clearPendingData();
            }
        }
    }
}
