package com.synenix.live.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.synenix.live.Constants;
import com.synenix.live.application.LokApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片加载 (Universal Image Loader) 与本地图片文件的创建、压缩、删除.
 *
 * Every load shows the given placeholder while loading, for an empty address and on failure, so
 * loadImage("", view, res) just shows res. A bare file path is loaded as a local file.
 */
public class ImageHelper {

    /** 压缩后图片的最长边(px) */
    private static final int COMPRESS_MAX_SIDE = 1280;
    private static final int COMPRESS_QUALITY = 80;

    /** init 时建立的默认选项, 各加载方法在其上修改 */
    private static DisplayImageOptions defaultOptions;

    private ImageHelper() {
    }

    /**
     * 初始化 ImageLoader; LokApp 启动时调用一次.
     */
    public static void init(Context context) {
        defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .threadPoolSize(3)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheSizePercentage(15)
                .diskCacheSize(100 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        ImageLoader.getInstance().init(config);
    }

    // ---------------------------------------------------------------- 加载

    public static void loadImage(String url, ImageView imageView, int placeholderResId) {
        display(url, imageView, baseOptions(placeholderResId).build());
    }

    /**
     * 一次性的图片(例如按位置生成的地图): 不写磁盘缓存.
     */
    public static void loadImageNoDiskCache(String url, ImageView imageView, int placeholderResId) {
        display(url, imageView, baseOptions(placeholderResId)
                .cacheOnDisk(false)
                .build());
    }

    /**
     * 内存紧张时也可用: RGB_565, 按控件大小解码, 不进内存缓存.
     */
    public static void loadImageSafe(String url, ImageView imageView, int placeholderResId) {
        display(url, imageView, baseOptions(placeholderResId)
                .cacheInMemory(false)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build());
    }

    public static void loadCircleImage(String url, ImageView imageView, int placeholderResId) {
        loadCircleImage(url, imageView, placeholderResId, null);
    }

    /**
     * 圆形图片, listener 得到加载结果.
     */
    public static void loadCircleImage(String url, ImageView imageView, int placeholderResId,
                                       ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(toImageUri(url), imageView, baseOptions(placeholderResId)
                .displayer(new CircleBitmapDisplayer())
                .build(), listener);
    }

    /**
     * 圆角图片, radius 为圆角像素, 图片居中裁剪填满控件.
     */
    public static void loadRoundImage(String url, ImageView imageView, int radius, int placeholderResId) {
        display(url, imageView, baseOptions(placeholderResId)
                .displayer(new RoundedBitmapDisplayerFixer(radius))
                .build());
    }

    /**
     * 首页列表的圆角图片: 加载中显示首页的圆角占位图, 没有图片或失败时显示 placeholderResId.
     */
    public static void loadRoundImageForHome(String url, ImageView imageView, int radius, int placeholderResId) {
        display(url, imageView, baseOptions(placeholderResId)
                .showImageOnLoading(0)
                .showImageOnLoading(LokApp.getInstance().getHomeRoundedDrawable())
                .displayer(new RoundedBitmapDisplayerFixer(radius))
                .build());
    }

    /**
     * 圆角头像, 占位图是按性别的默认头像 (sex 为 1 男, 其余女).
     */
    public static void loadRoundImageBy(String url, ImageView imageView, int radius, int sex) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cloneFrom(defaultOptions)
                .showImageOnLoading(LokApp.getInstance().getRoundedDrawableBy(sex))
                .showImageForEmptyUri(LokApp.getInstance().getRoundedDrawableBy(sex))
                .showImageOnFail(LokApp.getInstance().getRoundedDrawableBy(sex))
                .displayer(new RoundedBitmapDisplayerFixer(radius))
                .build();
        display(url, imageView, options);
    }

    /**
     * 相册机器人图片: 圆角, 无占位图.
     */
    public static void loadRobotImage(String url, ImageView imageView, int radius) {
        loadRoundImage(url, imageView, radius, 0);
    }

    /**
     * 模糊图片, 用作背景. radius 为模糊半径.
     */
    public static void loadBlurImage(String url, ImageView imageView, final int radius, int placeholderResId) {
        display(url, imageView, baseOptions(placeholderResId)
                .postProcessor(new BitmapProcessor() {
                    @Override
                    public Bitmap process(Bitmap bitmap) {
                        return ApplicationUtil.rsBlur(LokApp.getInstance(), bitmap, radius, 2.0f);
                    }
                })
                .build());
    }

    /**
     * 验证码图片: 每次都重新下载, 不缓存.
     */
    public static void loadCodeImage(String url, ImageView imageView, int placeholderResId) {
        display(url, imageView, baseOptions(placeholderResId)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .build());
    }

    /**
     * 大图浏览: 按控件大小解码, 保留质量.
     */
    public static void loadGalleryImage(String url, ImageView imageView, int placeholderResId) {
        display(url, imageView, baseOptions(placeholderResId)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build());
    }

    private static DisplayImageOptions.Builder baseOptions(int placeholderResId) {
        return new DisplayImageOptions.Builder()
                .cloneFrom(defaultOptions)
                .showImageOnLoading(placeholderResId)
                .showImageForEmptyUri(placeholderResId)
                .showImageOnFail(placeholderResId);
    }

    private static void display(String url, ImageView imageView, DisplayImageOptions options) {
        ImageLoader.getInstance().displayImage(toImageUri(url), imageView, options);
    }

    /**
     * A bare file path becomes a file:// address, which is how UIL reads local files.
     */
    private static String toImageUri(String url) {
        if (!TextUtils.isEmpty(url) && url.startsWith("/")) {
            return "file://" + url;
        }
        return url;
    }

    // ---------------------------------------------------------------- 本地图片文件

    /**
     * 在相册目录中新建一个图片文件, 返回其 file:// Uri, 供拍照或裁剪写入.
     */
    public static Uri createOriginalImageUri() {
        File dir = new File(Constants.ALBUM_PHOTOS_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        return Uri.fromFile(file);
    }

    /**
     * Writes a JPEG copy of the image whose longest side is at most 1280px into the album
     * directory and returns its Uri. If the image cannot be read or written, the original Uri
     * is returned unchanged.
     */
    public static Uri compressOriginalImage(Uri originalUri) {
        if (originalUri == null) {
            return null;
        }
        Context context = LokApp.getInstance();
        InputStream in = null;
        OutputStream out = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            in = context.getContentResolver().openInputStream(originalUri);
            BitmapFactory.decodeStream(in, null, bounds);
            in.close();

            int sampleSize = 1;
            int longest = Math.max(bounds.outWidth, bounds.outHeight);
            while (longest / (sampleSize * 2) >= COMPRESS_MAX_SIDE) {
                sampleSize *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            in = context.getContentResolver().openInputStream(originalUri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            if (bitmap == null) {
                return originalUri;
            }
            int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (side > COMPRESS_MAX_SIDE) {
                float scale = COMPRESS_MAX_SIDE / (float) side;
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                        Math.round(bitmap.getHeight() * scale), true);
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }
            File target = new File(createOriginalImageUri().getPath().replace(".jpg", "_c.jpg"));
            out = new FileOutputStream(target);
            bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, out);
            bitmap.recycle();
            return Uri.fromFile(target);
        } catch (Exception e) {
            e.printStackTrace();
            return originalUri;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * 删除 Uri 指向的本地图片文件.
     */
    public static void deleteCropImageByUri(Uri uri) {
        if (uri == null || uri.getPath() == null) {
            return;
        }
        File file = new File(uri.getPath());
        if (file.exists()) {
            file.delete();
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }
}
