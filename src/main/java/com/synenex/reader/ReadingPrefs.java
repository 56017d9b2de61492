/*
 * Reads and writes reading preferences in the "reading_prefs" SharedPreferences file. It also
 * resolves the selected wallpaper into a Drawable, a brightness guess, or a newly imported custom
 * image. Each enum getter reads a stored name and converts it with valueOf. A Result.Failure from
 * the catch is replaced with a fixed default, so an unknown name never reaches the caller.
 * importCustomWallpaper writes the file that customWallpaperFile names, then switches the
 * "wallpaper" key to "custom". getWallpaperDrawable and isDarkWallpaper later decode that file.
 */
package com.synenex.reader;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

// 阅读偏好与壁纸：读写 SharedPreferences 文件 "reading_prefs" 中的模式、边距、字色、卡片样式与壁纸选择。
// 读取失败时回落到默认值；取壁纸出错时返回 null，不抛错。
public abstract class ReadingPrefs {

    // 壁纸选项枚举（后四键为内置三张 + 自定义）。
    public static final List<String> wallpaperIds = CollectionsKt.listOf(new String[]{"none", "paper", "mist", "night", "custom"});

    /** 壁纸 id 与显示名称的对应表。 */
    public static final Map<String, String> wallpaperLabels = kotlin.collections.MapsKt.mapOf(new kotlin.Pair("none", "纯色米白（无壁纸）"), new kotlin.Pair("paper", "米色纸纹"), new kotlin.Pair("mist", "灰蓝薄雾"), new kotlin.Pair("night", "墨绿夜色"), new kotlin.Pair("custom", "自定义导入"));

    /** 当前壁纸是否偏深色：缩到 16×16 求平均亮度，低于 128 视为深色。 */
    public static boolean isDarkWallpaper(Context appContext) {
        // "night" counts as dark without decoding anything, so that choice skips all the bitmap
        // work below.
        if (getWallpaperId(appContext).equals("night")) {
            return true;
        }
        // Any id outside the four cases, such as "none", leaves bitmap null, and the method
        // answers false.
        String wallpaperId = getWallpaperId(appContext);
        Bitmap bitmap = null;
        Object decoded;
        switch (wallpaperId) {
            case "custom":
                try {
                    decoded = BitmapFactory.decodeFile(customWallpaperFile(appContext).getAbsolutePath());
                } catch (Throwable ex) {
                    decoded = kotlin.ResultKt.createFailure(ex);
                }
                // A catch result that is a Result.Failure becomes null here. That null, like a null from
                // decodeFile itself, leads to the false return below.
                bitmap = (Bitmap) (decoded instanceof kotlin.Result.Failure ? null : decoded);
                break;
            case "mist":
                try {
                    decoded = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.wallpaper_mist);
                } catch (Throwable ex) {
                    decoded = kotlin.ResultKt.createFailure(ex);
                }
                bitmap = (Bitmap) (decoded instanceof kotlin.Result.Failure ? null : decoded);
                break;
            case "night":
                try {
                    decoded = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.wallpaper_night);
                } catch (Throwable ex) {
                    decoded = kotlin.ResultKt.createFailure(ex);
                }
                bitmap = (Bitmap) (decoded instanceof kotlin.Result.Failure ? null : decoded);
                break;
            case "paper":
                try {
                    decoded = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.wallpaper_paper);
                } catch (Throwable ex) {
                    decoded = kotlin.ResultKt.createFailure(ex);
                }
                bitmap = (Bitmap) (decoded instanceof kotlin.Result.Failure ? null : decoded);
                break;
            default:
                break;
        }
        if (bitmap == null) {
            return false;
        }
        boolean dark;
        try {
            // Shrinking to 16×16 caps the average at 256 pixel reads, whatever the wallpaper size.
            Bitmap smallCopy = Bitmap.createScaledBitmap(bitmap, 16, 16, true);
            Intrinsics.checkNotNullExpressionValue(smallCopy, "createScaledBitmap(...)");
            double sum = 0.0d;
            int count = 0;
            for (int x = 0; x < smallCopy.getWidth(); x++) {
                int height = smallCopy.getHeight();
                for (int y = 0; y < height; y++) {
                    int pixel = smallCopy.getPixel(x, y);
                    // Weights red, green and blue by 0.299, 0.587 and 0.114, the common luma
                    // formula. For example, a pixel of (40, 60, 50) gives about 52.9, well below
                    // 128.
                    sum += Color.blue(pixel) * 0.114d + (Color.green(pixel) * 0.587d + Color.red(pixel) * 0.299d);
                    count++;
                }
            }
            smallCopy.recycle();
            // With no pixels counted, the average defaults to 255, which reads as light.
            dark = (count == 0 ? 255.0d : sum / count) < 128.0d;
        } catch (Throwable ex) {
            // Any failure while sampling reports light (false) after freeing the source bitmap.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return false;
        }
        // createScaledBitmap can return the source itself when it is already 16×16, and then it
        // was recycled above. The isRecycled check avoids recycling it twice.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return dark;
    }

    public static ReadingPreferences.CardStyle getCardStyle(Context context) {
        Object result;
        try {
            // A missing key yields "AUTO". A stored name that matches no constant makes valueOf
            // throw, and the catch absorbs that.
            String storedName = context.getSharedPreferences("reading_prefs", 0).getString("card_style", "AUTO");
            Intrinsics.checkNotNull(storedName);
            result = ReadingPreferences.CardStyle.valueOf(storedName);
        } catch (Throwable ex) {
            result = kotlin.ResultKt.createFailure(ex);
        }
        ReadingPreferences.CardStyle cardStyle = ReadingPreferences.CardStyle.AUTO;
        if (result instanceof kotlin.Result.Failure) {
            result = cardStyle;
        }
        return (ReadingPreferences.CardStyle) result;
    }

    /** 自定义壁纸文件（应用私有 files 目录下）。 */
    public static File customWallpaperFile(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The path is always the same, so each import replaces the previous custom wallpaper.
        return new File(context.getFilesDir(), "wallpaper_custom.jpg");
    }

    /** 导入自定义壁纸：读尺寸→按需降采样解码→长边缩至 1600 以内→压 JPEG 85%→写入并切换为自定义壁纸。失败返回 false。 */
    public static boolean importCustomWallpaper(SettingsActivity context, Uri uri) {
        Object result;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels.
            options.inJustDecodeBounds = true;
            InputStream boundsStream = contentResolver.openInputStream(uri);
            if (boundsStream != null) {
                try {
                    BitmapFactory.decodeStream(boundsStream, null, options);
                } catch (Throwable ex) {
                    kotlin.io.CloseableKt.closeFinally(boundsStream, ex);
                    throw ex;
                }
                kotlin.io.CloseableKt.closeFinally(boundsStream, null);
            }
            // A null stream or undecodable data leaves the bounds at 0. The import then reports
            // false before anything is written.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return false;
            }
            int longSide = Math.max(options.outWidth, options.outHeight);
            int sampleSize = 1;
            // Doubles the sample size while halving again still leaves at least 1600 on the long
            // side. For example, a 5000 px image gives 2 (the loop stops at 5000/4=1250), so
            // decoding yields about 2500 px. A 3000 px image keeps 1.
            while (longSide / (sampleSize * 2) >= 1600) {
                sampleSize *= 2;
            }
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = sampleSize;
            InputStream pixelStream = contentResolver.openInputStream(uri);
            if (pixelStream == null) {
                return false;
            }
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(pixelStream, null, decodeOptions);
            } catch (Throwable ex) {
                kotlin.io.CloseableKt.closeFinally(pixelStream, ex);
                throw ex;
            }
            kotlin.io.CloseableKt.closeFinally(pixelStream, null);
            if (bitmap == null) {
                return false;
            }
            int decodedLongSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
            Bitmap scaledBitmap = bitmap;
            // A power-of-two decode can still exceed 1600, so a final scale sets the long side to
            // 1600. The 2500 px case above uses the factor 0.64.
            if (decodedLongSide > 1600) {
                float scaleFactor = (float) 1600 / decodedLongSide;
                scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scaleFactor), (int) (bitmap.getHeight() * scaleFactor), true);
                Intrinsics.checkNotNullExpressionValue(scaledBitmap, "createScaledBitmap(...)");
            }
            // The JPEG goes to a separate temporary file first, so the existing wallpaper file is
            // not touched until the rename.
            File tempFile = new File(context.getFilesDir(), "wallpaper_custom.tmp");
            FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
            try {
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
            } catch (Throwable ex) {
                kotlin.io.CloseableKt.closeFinally(fileOutputStream, ex);
                throw ex;
            }
            kotlin.io.CloseableKt.closeFinally(fileOutputStream, null);
            // If renaming onto the target fails, FilesKt.copyTo is called with the temporary and target
            // files, and the temporary file is deleted afterwards.
            if (!tempFile.renameTo(customWallpaperFile(context))) {
                kotlin.io.FilesKt.copyTo(tempFile, customWallpaperFile(context), true, 8192);
                tempFile.delete();
            }
            // scaledBitmap is the same object as bitmap when no scaling happened. Recycling it only
            // when it differs avoids freeing one bitmap twice.
            if (!scaledBitmap.equals(bitmap)) {
                scaledBitmap.recycle();
            }
            bitmap.recycle();
            // The key switches to "custom" only after the new file is in place.
            setWallpaper(context, "custom");
            result = Boolean.TRUE;
        } catch (Throwable ex) {
            result = kotlin.ResultKt.createFailure(ex);
        }
        Object importResult = result;
        // When the result is a Result.Failure, the method reports false. Otherwise it
        // returns the stored Boolean.TRUE.
        if (result instanceof kotlin.Result.Failure) {
            importResult = Boolean.FALSE;
        }
        return ((Boolean) importResult).booleanValue();
    }

    public static ReadingPreferences.MarginProfile getMarginProfile(Context context) {
        Object result;
        try {
            // Uses the same scheme as the card style getter, with key "margin" and fallback
            // STANDARD.
            String storedName = context.getSharedPreferences("reading_prefs", 0).getString("margin", "STANDARD");
            Intrinsics.checkNotNull(storedName);
            result = ReadingPreferences.MarginProfile.valueOf(storedName);
        } catch (Throwable ex) {
            result = kotlin.ResultKt.createFailure(ex);
        }
        ReadingPreferences.MarginProfile marginProfile = ReadingPreferences.MarginProfile.STANDARD;
        if (result instanceof kotlin.Result.Failure) {
            result = marginProfile;
        }
        return (ReadingPreferences.MarginProfile) result;
    }

    public static ReadingPreferences.Mode getReadingMode(Context context) {
        Object result;
        try {
            // Key "mode"; a missing or unknown name falls back to SCROLL.
            String storedName = context.getSharedPreferences("reading_prefs", 0).getString("mode", "SCROLL");
            Intrinsics.checkNotNull(storedName);
            result = ReadingPreferences.Mode.valueOf(storedName);
        } catch (Throwable ex) {
            result = kotlin.ResultKt.createFailure(ex);
        }
        ReadingPreferences.Mode mode = ReadingPreferences.Mode.SCROLL;
        if (result instanceof kotlin.Result.Failure) {
            result = mode;
        }
        return (ReadingPreferences.Mode) result;
    }

    public static void setWallpaper(SettingsActivity context, String id) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(id, "id");
        // Ids outside wallpaperIds are dropped silently, so this method only ever stores one of
        // the five listed ids.
        if (wallpaperIds.contains(id)) {
            context.getSharedPreferences("reading_prefs", 0).edit().putString("wallpaper", id).apply();
        }
    }

    public static ReadingPreferences.TextStyle getTextStyle(Context context) {
        Object result;
        try {
            // Key "text_style"; a missing or unknown name falls back to AUTO.
            String storedName = context.getSharedPreferences("reading_prefs", 0).getString("text_style", "AUTO");
            Intrinsics.checkNotNull(storedName);
            result = ReadingPreferences.TextStyle.valueOf(storedName);
        } catch (Throwable ex) {
            result = kotlin.ResultKt.createFailure(ex);
        }
        ReadingPreferences.TextStyle textStyle = ReadingPreferences.TextStyle.AUTO;
        if (result instanceof kotlin.Result.Failure) {
            result = textStyle;
        }
        return (ReadingPreferences.TextStyle) result;
    }

    /** @return 当前壁纸 id（未设置返回 "paper"） */
    public static String getWallpaperId(Context appContext) {
        String storedId = appContext.getSharedPreferences("reading_prefs", 0).getString("wallpaper", "paper");
        // The null check means callers always get a non-null id.
        return storedId != null ? storedId : "paper";
    }

    /**
     * @return 当前壁纸 Drawable；"none"、未知 id 或解码出错时返回 null。
     */
    public static Drawable getWallpaperDrawable(Context appContext) {
        Drawable drawable = null;
        Object created;
        String wallpaperId = getWallpaperId(appContext);
        switch (wallpaperId) {
            // The custom file may be absent or unreadable. decodeFile then gives null, and the
            // method returns null directly.
            case "custom":
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(customWallpaperFile(appContext).getAbsolutePath());
                    if (bitmap == null) {
                        return null;
                    }
                    created = new BitmapDrawable(appContext.getResources(), bitmap);
                } catch (Throwable ex) {
                    created = kotlin.ResultKt.createFailure(ex);
                }
                drawable = (Drawable) (created instanceof kotlin.Result.Failure ? null : created);
                break;
            case "mist":
                try {
                    // Built-in wallpapers are decoded from app resources on every call; nothing is
                    // cached here.
                    created = new BitmapDrawable(appContext.getResources(), BitmapFactory.decodeResource(appContext.getResources(), R.drawable.wallpaper_mist));
                } catch (Throwable ex) {
                    created = kotlin.ResultKt.createFailure(ex);
                }
                drawable = (Drawable) (created instanceof kotlin.Result.Failure ? null : created);
                break;
            case "night":
                try {
                    created = new BitmapDrawable(appContext.getResources(), BitmapFactory.decodeResource(appContext.getResources(), R.drawable.wallpaper_night));
                } catch (Throwable ex) {
                    created = kotlin.ResultKt.createFailure(ex);
                }
                drawable = (Drawable) (created instanceof kotlin.Result.Failure ? null : created);
                break;
            case "paper":
                try {
                    created = new BitmapDrawable(appContext.getResources(), BitmapFactory.decodeResource(appContext.getResources(), R.drawable.wallpaper_paper));
                } catch (Throwable ex) {
                    created = kotlin.ResultKt.createFailure(ex);
                }
                drawable = (Drawable) (created instanceof kotlin.Result.Failure ? null : created);
                break;
            // "none" and unknown ids fall through with drawable still null.
            default:
                break;
        }
        return drawable;
    }
}
