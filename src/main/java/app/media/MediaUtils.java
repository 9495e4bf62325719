/*
 * Static helpers for the player: night-mode control, an "a_r_r_a_y"-delimited encoding of arrays,
 * size and duration formatting, notification building, storage discovery by parsing df output,
 * MediaStore path lookup, thumbnail extraction and CPU detection. Most methods stand alone.
 * getVideoThumbnail uses dpToPx and reads a preference through AppContextHolder, so
 * AppContextHolder.getInstance must have run first. log and logError, called throughout, have
 * empty bodies.
 */
package app.media;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationCompat;

import app.config.Preferences;

import com.module.videoplayer.data.MediaFileData;
import com.module.videoplayer.data.StorageData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import kr.co.erin.videoplayer.R;

public class MediaUtils {

  /**
   * Type 0 forces light and 1 forces dark. Any other value follows the system only above API 28;
   * on older devices it leaves the current mode as it was.
   */
  public static void setNightMode(int type){

    if(type == 0){
      AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }else if(type == 1){
      AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

    }else{
      if(Build.VERSION.SDK_INT > 28){
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
      }
    }
  }

  /**
   * An explicit app-wide mode answers directly. For follow-system or unspecified, the night bits
   * of the current configuration decide, and an undefined value counts as light.
   */
  public static boolean isDarkMode(Context context) {
    int nightMode = AppCompatDelegate.getDefaultNightMode();
    if(nightMode == AppCompatDelegate.MODE_NIGHT_YES){
      return true;

    }else if(nightMode == AppCompatDelegate.MODE_NIGHT_NO){
      return false;

    }else{
      int flag = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
      switch (flag) {
        case Configuration.UI_MODE_NIGHT_YES:
          return true;

        case Configuration.UI_MODE_NIGHT_NO:
        case Configuration.UI_MODE_NIGHT_UNDEFINED:
        default:
          return false;
      }
    }
  }

  /**
   * Inverse of joinIntArray: "3a_r_r_a_y10" gives [3, 10]. Entries that fail to parse stay 0, so
   * an empty string yields the one-element array [0].
   */
  public static int[] parseIntArray(String value) {
    final String[] splitArgs = value.split("a_r_r_a_y");
    final int[] array = new int[splitArgs.length];

    final int length = splitArgs.length;
    for (int index = 0; index < length; ++index) {
      try {
        array[index] = Integer.parseInt(splitArgs[index]);
      } catch (NumberFormatException e) {/*NOP*/}
    }

    return array;
  }

  /**
   * Inverse of joinStringArray.
   */
  public static String[] splitArray(String value) {
    return value.split("a_r_r_a_y");
  }

  /**
   * Picks the unit by threshold and prints two decimals, e.g. 1536 gives "1.50KB" and 500 gives
   * "500.00byte".
   */
  public static String formatSize(long size) {
    String suffix = null;

    double dSize = size;

    if (size < 1024) {
      suffix = String.format("%.2f" + "byte", dSize);

    } else if (size < 1024 * 1024) {
      dSize = dSize / 1024;
      suffix = String.format("%.2f" + "KB", dSize);

    } else if (size < 1024 * 1024 * 1024) {
      dSize = dSize / (1024.0f * 1024.0f);
      suffix = String.format("%.2f" + "MB", dSize);

    } else {
      dSize = dSize / (1024.0f * 1024.0f * 1024.0f);
      if (dSize < 0) {
        dSize = 0;
      }
      suffix = String.format("%.2f" + "GB", dSize);
    }

    return suffix;
  }

  public static Notification buildNotification(final Context context, final Intent startIntent,
      final String notification_title, final String notification_message, boolean ongoing) {
    // Request code 0 with FLAG_ONE_SHOT: tapping the notification starts startIntent as a service,
    // and the PendingIntent can fire only once.
    PendingIntent pendingIntent = PendingIntent.getService(context, 0, startIntent,
        PendingIntent.FLAG_ONE_SHOT);

    // From Android O a notification must name a channel. "floating" has to match the id created in
    // NotificationHelper.createNotificationChannel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "floating");
      builder = builder.setOngoing(ongoing)
          .setContentTitle(notification_title)
          .setContentText(notification_message)
          .setSmallIcon(R.drawable.ic_notification)
          .setAutoCancel(true)
          .setContentIntent(pendingIntent);

      return builder.build();

    } else {

      NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
      builder = builder.setOngoing(ongoing)
          .setContentTitle(notification_title)
          .setContentText(notification_message)
          .setSmallIcon(R.drawable.ic_notification)
          .setAutoCancel(true)
          .setContentIntent(pendingIntent);

      return builder.build();
    }
  }

  /**
   * Orders by display name ignoring case, using lowercase copies; every display name must be
   * non-null.
   */
  public static class NameComparator implements Comparator<MediaFileData> {

    @Override
    public int compare(MediaFileData lhs, MediaFileData rhs) {
      return lhs.getDisplayName().toLowerCase()
          .compareTo(rhs.getDisplayName().toLowerCase());
    }
  }

  /**
   * Builds the storage list with the primary external storage first (only if mounted), then extra
   * volumes from df whose line contains the same root prefix. Indexes count from 1 in discovery
   * order, and the primary gets one only when removable, otherwise -1. Paths already seen are
   * skipped. A failure while running or reading df keeps whatever was already collected.
   */
  public static ArrayList<StorageData> getStorageList() {
    ArrayList<StorageData> list = new ArrayList<>();
    int index = 1;
    int secondstorage = -1;
    boolean removable = false;

    // The primary path and its removable flag come from Environment; a read-only mount still
    // counts as mounted.
    String primary_path = Environment.getExternalStorageDirectory().getPath();
    removable = Environment.isExternalStorageRemovable();

    String state = Environment.getExternalStorageState();
    boolean mounted = state.equals(Environment.MEDIA_MOUNTED) ||
        state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
    boolean readonly = state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);

    Set<String> paths = new HashSet<String>();
    String storage_tag = "";

    if (mounted) {
      paths.add(primary_path);

      if (removable == true) {
        secondstorage = index;
        index++;
      }
      StorageData data = new StorageData(primary_path, readonly ? 1 : 0, removable ? 1 : 0,
          secondstorage);
      list.add(0, data);

      // The prefix found here filters the df lines; if neither prefix matches, or the storage is
      // not mounted, no extra volumes are added.
      if (primary_path.contains("/mnt")) {
        storage_tag = "/mnt";
      } else if (primary_path.contains("/storage")) {
        storage_tag = "/storage";
      }
    }
    MediaUtils.log("[getStorages] storage_tag = " + storage_tag);

    BufferedReader bufferedReader = null;
    try {
      ProcessBuilder processBuilder = new ProcessBuilder("df");
      Process process = processBuilder.start();
      bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

      String line;
      while ((line = bufferedReader.readLine()) != null) {
        MediaUtils.log("[getStorages] LINE = " + line);
        if (storage_tag.length() > 0) {

          if (line.contains(storage_tag) == true) {
            // StringTokenizer treats each character of "[ \t]" as a delimiter, so brackets, spaces
            // and tabs all split tokens.
            StringTokenizer stringTokenizer = new StringTokenizer(line, "[ \t]");
            String path = "";
            float memoryValue = 0;
            int count = stringTokenizer.countTokens();

            // With more than five columns the first token is skipped and the second, divided by
            // 1024*1024, becomes the size: 31457280 gives 30. The last token is the path.
            if (count > 5) {
              if (stringTokenizer.hasMoreTokens()) {
                stringTokenizer.nextToken();
              }

              if (stringTokenizer.hasMoreTokens()) {
                String token = stringTokenizer.nextToken();

                try {
                  memoryValue = Float.parseFloat(token);
                  memoryValue /= (1024 * 1024);
                } catch (Exception e) {/**/}
              }

              while (stringTokenizer.hasMoreTokens()) {
                path = stringTokenizer.nextToken();
              }

            } else {

              // Shorter rows take the first token as the path. The second is used as the size only
              // when it carries a G, e.g. "25.6G" gives 25.6; other units leave the size at 0, so
              // the row is dropped below.
              if (stringTokenizer.hasMoreTokens()) {
                String token = stringTokenizer.nextToken();
                path = token;
              }

              if (stringTokenizer.hasMoreTokens()) {
                String token = stringTokenizer.nextToken();

                if (token.contains("G")) {
                  token = token.replace("G", "");
                  try {
                    memoryValue = Float.parseFloat(token);
                  } catch (Exception e) {/**/}
                }
              }
            }

            if (paths.contains(path) == false) {
              MediaUtils.log("[getStorages] PATH = " + path + ", SIZE = " + memoryValue);
              // Volumes of size 1 or less, and mounts whose line mentions secure, asec, obb,
              // mapper, tmpfs or legacy, are left out.
              if (memoryValue > 1) {
                if (!line.contains("/mnt/secure") && !line.contains("/mnt/asec") &&
                    !line.contains("/mnt/obb") && !line.contains("/dev/mapper") &&
                    !line.contains("tmpfs") && !line.contains("legacy")) {

                  File file = new File(path);
                  // A volume counts as read-only when the app cannot write its mount point; every
                  // volume found through df is flagged removable.
                  boolean readonly_external = !file.canWrite();

                  paths.add(path);
                  StorageData data = new StorageData(path, readonly_external ? 1 : 0, 1, index);
                  MediaUtils.log(data.toString());
                  list.add(data);
                  index++;
                }
              }
            }
          }
        } else {
          // Logged once per df line when no prefix was found.
          MediaUtils.logError("[getStorages] EMPTY EXTERNAL STORAGE");
        }
      }
    } catch (Exception ignored) {
    } finally {
      if (bufferedReader != null) {
        try {
          bufferedReader.close();
        } catch (IOException ignored) {
        }
      }
    }

    return list;
  }

  /**
   * Returns the DATA column of the first row, or "" when the query returns null, returns no rows
   * or throws IllegalArgumentException; a non-null cursor is closed in every case.
   */
  public static String getPathFromUri(Context context, Uri uri) {
    Cursor cursor = null;
    String MEDIA_DATA = MediaStore.Images.Media.DATA;
    try {
      String[] proj = {MEDIA_DATA};
      cursor = context.getContentResolver().query(uri, proj, null, null, null);

      if (cursor != null && cursor.getCount() != 0) {
        int column_index = cursor.getColumnIndexOrThrow(MEDIA_DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
      } else if (cursor == null) {
        return "";
      }
    } catch (IllegalArgumentException e) {
      logError("[getContentPathFromURI] IllegalArgumentException = " + e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return "";
  }

  /**
   * Takes the sync frame nearest the computed time and shrinks it so its longer side fits 96dp,
   * keeping the aspect ratio and even dimensions; returns null when no frame can be extracted.
   */
  public static Bitmap getVideoThumbnail(String path, long duration) throws IOException {
    Bitmap bitmap = null;
    MediaMetadataRetriever metaData = new MediaMetadataRetriever();
    // Without a positive duration the time stays -1, and a negative time lets the retriever return
    // any frame it considers representative.
    long thumbtime = -1;
    if (duration > 0) {
      thumbtime = (duration * Preferences.getThumb(AppContextHolder.getAppContext())) - 1;
    }

    try {
      metaData.setDataSource(path);
      bitmap = metaData.getFrameAtTime(thumbtime, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    } catch (IllegalArgumentException ex) {
      MediaUtils.logError("[getVideoThumbnail] IllegalArgumentException " + ex);
    } catch (RuntimeException ex) {
      MediaUtils.logError("[getVideoThumbnail] RuntimeException " + ex);
    } finally {
      try {
        // Releasing in finally frees the retriever even when extraction throws.
        metaData.release();
      } catch (RuntimeException ignored) {
      }
    }
    if (bitmap == null) {
      MediaUtils.logError("[getVideoThumbnail] BITMAP IS NULL");
      return null;
    }

    //width, height resize
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    float maxSize = Math.max(width, height);
    if (maxSize > dpToPx(96.0f)) {
      // E.g. at 480 dpi 96dp is 288px, so a 1920x1080 frame scales by 0.15 to 288x162.
      float scale = dpToPx(96.0f) / maxSize;
      width = Math.round(width * scale);
      height = Math.round(scale * height);

      // Odd sizes drop by one, so 288x163 would become 288x162.
      if (width % 2 != 0) {
        width -= 1;
      }
      if (height % 2 != 0) {
        height -= 1;
      }

      bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    return bitmap;
  }

  /**
   * Scales by the system display's dpi over the 160 baseline: 96dp at 320 dpi gives 192px.
   */
  public static float dpToPx(float dp) {
    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
    float px = dp * (displayMetrics.densityDpi / 160f);
    return px;
  }

  /**
   * Returns "" for a null context or when the package lookup fails.
   */
  public static String getAppVersion(Context context) {
    try {
      if (context != null) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        return packageInfo.versionName;
      }

    } catch (Exception e) {/*NOP*/}

    return "";
  }

  /**
   * Converts milliseconds to m:ss, or to h:mm:ss from one hour up: 65000 gives "1:05" and 3725000
   * gives "1:02:05".
   */
  public static String formatDuration(long duration) {
    long seconds = duration / 1000L;
    long min = seconds / 60L;
    seconds %= 60L;

    //hour
    long hour = 0;
    if (min >= 60) {
      hour = min / 60;
      min %= 60;
    }

    return hour > 0 ? String.format("%d:%02d:%02d", hour, min, seconds) :
        String.format("%d:%02d", min, seconds);
  }

  /**
   * Only parent directories are checked for a leading dot: /sdcard/.cache/a.mp4 is hidden,
   * /sdcard/.a.mp4 is not.
   */
  public static boolean isHiddenPath(File file) {
    boolean hidden = false;

    String parent = file.getParent();
    if (parent != null) {
      String[] names = parent.split("/");
      if (names != null) {
        for (String name : names) {
          if (name.startsWith(".")) {
            hidden = true;
            break;
          }
        }
      }
    }

    return hidden;
  }

  /**
   * A string that itself contains "a_r_r_a_y" will not split back into the same array.
   */
  public static String joinStringArray(final String[] array) {
    return TextUtils.join("a_r_r_a_y", array);
  }

  public static String joinIntArray(final int[] array) {
    final String[] strArray = new String[array.length];
    final int length = array.length;
    for (int index = 0; index < length; ++index) {
      strArray[index] = String.format("%d", array[index]);
    }

    return TextUtils.join("a_r_r_a_y", strArray);
  }

  public static String getCpuArch() {
    boolean cpu_arch_arm64 = false;
    boolean cpu_arch_arm7 = false;
    boolean cpu_arch_arm6 = false;
    boolean cpu_arch_x86 = false;
    boolean cpu_arch_mips = false;
    boolean cpu_extension_neon = false;
    boolean cpu_extension_vfp = false;

    // The reported ABIs set the first flags; arm64 is checked before v7, and armeabi-v7a also sets
    // v6.
    if (Build.CPU_ABI.equals("arm64-v8a") || Build.CPU_ABI2.equals("arm64-v8a")) {
      cpu_arch_arm64 = true;
    } else if (Build.CPU_ABI.equals("armeabi-v7a") || Build.CPU_ABI2.equals("armeabi-v7a")) {
      cpu_arch_arm7 = true;
      cpu_arch_arm6 = true;
    } else if (Build.CPU_ABI.equals("armeabi") || Build.CPU_ABI2.equals("armeabi")) {
      cpu_arch_arm6 = true;
    } else if (Build.CPU_ABI.equals("x86")) {
      cpu_arch_x86 = true;
    } else if (Build.CPU_ABI.equals("mips")) {
      cpu_arch_mips = true;
    }

    try {
      FileReader fileReader = new FileReader("/proc/cpuinfo");
      BufferedReader bufferedReader = new BufferedReader(fileReader);
      String line = null;
      // Each cpuinfo line can only add flags. An architecture marker counts only when no stronger
      // architecture is already set, while neon and vfp record FPU extensions.
      while ((line = bufferedReader.readLine()) != null) {
        if (!cpu_arch_arm64 && line.contains("ARMv8")) {
          cpu_arch_arm64 = true;
        }
        if (!cpu_arch_arm7 && line.contains("ARMv7")) {
          cpu_arch_arm7 = true;
          cpu_arch_arm6 = true;
        }
        if (!cpu_arch_arm64 && !cpu_arch_arm7 && !cpu_arch_arm6 && line.contains("ARMv6")) {
          cpu_arch_arm6 = true;
        }
        if (!cpu_arch_arm6 && !cpu_arch_arm7 && !cpu_arch_arm64 && !cpu_arch_x86 && line.contains("clflush size")) {
          cpu_arch_x86 = true;
        }
        if (!cpu_arch_arm6 && !cpu_arch_arm7 && !cpu_arch_arm64 && !cpu_arch_x86 && !cpu_arch_mips && line.contains("microsecond timers")) {
          cpu_arch_mips = true;
        }
        if (!cpu_extension_neon && line.contains("neon")) {
          cpu_extension_neon = true;
        }
        if (!cpu_extension_vfp && line.contains("vfp")) {
          cpu_extension_vfp = true;
        }
      }

      fileReader.close();
    } catch (IOException e) {
      // An unreadable /proc/cpuinfo returns "" and drops the ABI-based result.
      return "";
    }

    String arch = null;
    // Precedence is MIPS, X86, ARMv8, ARMv7 (with NEON, else VFP), ARMv6 (with VFP), then plain
    // ARM as the fallback.
    if (cpu_arch_mips) {
      arch = "MIPS";
    } else if (cpu_arch_x86) {
      arch = "X86";
    } else if (cpu_arch_arm64) {
      arch = "ARMv8";

    } else if (cpu_arch_arm7) {
      arch = "ARMv7";
      if (cpu_extension_neon) {
        arch += " NEON";
      } else if (cpu_extension_vfp) {
        arch += " VFP";
      }
    } else if (cpu_arch_arm6) {
      arch = "ARMv6";
      if (cpu_extension_vfp) {
        arch += " VFP";
      }
    } else {
      arch = "ARM";
    }

    return arch;
  }

  /**
   * Empty body, so messages are discarded.
   */
  public static void log(String msg) {
  }

  public static void logError(String msg) {
  }
}
