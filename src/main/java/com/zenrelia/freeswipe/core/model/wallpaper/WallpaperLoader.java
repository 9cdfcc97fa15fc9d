/*
 * Loads the online wallpaper for an OnlineWallpaperManager, running as a task and hearing back
 * from DownloadQueue. On the manager's state 1, run restores the cached config file and cached
 * wallpaper, wiping the cache folder if that fails, then calls load; other states call load only,
 * and both paths end in state 3. load fetches and saves a new list, merges it into manager.config,
 * picks a random id, decodes or downloads its file, hands the bitmap to the manager and prunes
 * unused files. All files live in the app's wallpaperdata folder, and the selected id persists in
 * preferences across runs.
 */
package com.zenrelia.freeswipe.core.model.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.zenrelia.freeswipe.common.net.DownloadQueue;
import com.zenrelia.freeswipe.common.net.DownloadQueue.DownloadListener;
import com.zenrelia.freeswipe.common.net.DownloadQueue.DownloadTask;
import com.zenrelia.freeswipe.common.activeapps.StatsReporter;
import com.zenrelia.freeswipe.util.DeviceUtils;
import com.zenrelia.freeswipe.util.Prefs;
import com.zenrelia.freeswipe.util.RegionBitmapDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;

import org.obvabex.common.sysinfo.FileUtils;
import org.obvabex.common.sysinfo.IoUtils;

/**
 * 墙纸manager加载器
 * 包括加载墙纸配置文件，下载，更新以及校验，
 * 选择墙纸等。
 *
 *
 */
public class WallpaperLoader implements DownloadListener, Runnable {
  
  private static final String tag = WallpaperLoader.class.getSimpleName();
  
  /**
   * Manager
   */
  private OnlineWallpaperManager manager;
  
  public WallpaperLoader(OnlineWallpaperManager manager) {
    this.manager = manager;
  }
  
  /**
   * Keeps the cached config file, the file of the wallpaper currently in use and the file named by
   * each config URL; every other entry of the folder is deleted, with delete errors ignored.
   */
  private void cleanUnusedFiles() {
    Context context = manager.context;
    WallpaperSettings config = manager.config;
    // cleans all cached files which are no longer in actual config.
    final File localDir = new File(context.getFilesDir(), "wallpaperdata");
    if (localDir.exists() && localDir.isDirectory()) {
      final File[] actualFileList = localDir.listFiles();
      // With two or fewer entries nothing is pruned, e.g. when the folder holds just the config
      // file and the current wallpaper.
      if (null == actualFileList || actualFileList.length <= 2) {
        return;
      }

      final HashSet<String> targetFiles = new HashSet<String>(6);
      targetFiles.add("wallpaper_c_data.db");
      final String wallpaperSrc = manager.getWallpaperSource();
      if (!TextUtils.isEmpty(wallpaperSrc)) {
        // we should add currently used one to the list of target files.
        final String fileName = new File(wallpaperSrc).getName();
        if (!TextUtils.isEmpty(fileName)) {
          targetFiles.add(fileName);
        }
      }
      for (final Map.Entry<Integer, WallpaperEntry> entry : config.wallpapers.entrySet()) {
        final String fileName = DeviceUtils.getFileName(entry.getValue().url);
        if (!TextUtils.isEmpty(fileName)) {
          targetFiles.add(fileName);
        }
      }
      // deletes all files which are in actual list and ISN'T target.
      for (final File f : actualFileList) {
        if (!targetFiles.contains(f.getName())) {
          try {
            FileUtils.deleteFile(f);
          } catch (IOException ignored) {
          }
        }
      }
    }
  }
  
  /**
   * load appends one task per needed download and hands the whole list to DownloadQueue.download.
   */
  private final LinkedList<DownloadTask> pendingDownloads = new LinkedList<DownloadTask>();

  /**
   * Picks wallpaper to display from wallpapers list info.
   * It doesn't guarantee that the file associated with the returned ID exists.
   *
   * @param config source for wallpapersConfig
   * @return wallpaper ID or 0 if couldn't find anything.
   */
  private static int pickRandomWallpaperId(WallpaperSettings config) {
    final ArrayList<Integer> idList = new ArrayList<Integer>(config.wallpapers.size());
    for (final Map.Entry<Integer, WallpaperEntry> entry : config.wallpapers.entrySet()) {
      final WallpaperEntry p = entry.getValue();
      if (p != null) {
        idList.add(p.id);
      }
    }
    final int actualSize = idList.size();
    if (actualSize > 0) {
      // Maps the random number into range, e.g. with three ids a draw of -7 gives 7, and 7 % 3 = 1
      // picks the second id.
      int index = Math.abs(new Random().nextInt());
      index %= actualSize;
      return idList.get(index);
    } else {
      return 0;
    }
  }
  
  private static Bitmap decodeWallpaper(Context context, File file) {
    Bitmap wallpaper = null;
    try {
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      // Uses the screen's short and long sides whatever the orientation, e.g. 1920x1080 gives 1080
      // and 1920.
      int minSize = Math.min(metrics.widthPixels, metrics.heightPixels);
      int maxSize = Math.max(metrics.widthPixels, metrics.heightPixels);
      wallpaper = RegionBitmapDecoder.decodeRegionFromFile(file, minSize, maxSize);
    } catch (Exception ignored) {
      // A file that fails to decode is deleted, so the next load downloads it again.
      file.delete();
    }
    return wallpaper;
  }
  
  /**
   * Follows id to entry to the file name taken from its URL; returns null for an unknown id, for
   * an empty name, or for a path that resolves outside the folder, such as one named "..".
   */
  private static File resolveWallpaperFile(WallpaperSettings config, int id, File folder) {
    final WallpaperEntry p = config.wallpapers.get(id);
    if (p != null) {
      final String name = DeviceUtils.getFileName(p.url);
      if (!TextUtils.isEmpty(name)) {
        final File file = new File(folder, name);
        if (isInsideFolder(folder, file)) {
          return file;
        }
      }
    }
    return null;
  }

  private static boolean isInsideFolder(File folder, File file) {
    try {
      // The trailing separator stops a sibling such as wallpaperdata2 from passing the prefix
      // test; an IOException counts as outside.
      final String base = folder.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(base);
    } catch (IOException e) {
      return false;
    }
  }
  
  /**
   * 获取当前需要显示的壁纸。
   */
  private void load() {
   
    // The request time is saved before the fetch, so it is recorded even when the fetch fails.
    Context context = manager.context;
    /**
     * 标记一下现在请求墙纸配置文件的时间。
     */
    Prefs.putLong(context, "sp_key_wp_online_chg_time", System.currentTimeMillis());

    /**
     * 获取线上配置文件
     */
    String jsonString = WallpaperApi.fetchWallpaperList(context);
    WallpaperConfig config = null;
    // An empty reply, which is also what a failed fetch returns, skips parsing and leaves config
    // null.
    if (!TextUtils.isEmpty(jsonString)) { 
      config = new WallpaperConfig();
      boolean result = false;
      try {
          /**
           * 检查数据
           */
        result = config.parseJson(jsonString);
      } catch (Exception ignored) {
      }

      // Only a reply that parsed with entries replaces the cached config file; the raw text is
      // written, and write errors are ignored.
      if (result) {
        /**
         * 覆盖配置文件
         */
        File cacheFolder = new File(context.getFilesDir(), "wallpaperdata");
        FileUtils.ensureDirectory(cacheFolder);
        File localConfigFileName = new File(cacheFolder, "wallpaper_c_data.db");
        if (localConfigFileName.exists()) {
          localConfigFileName.delete();
        }
        FileOutputStream out = null;
        try {
          out = new FileOutputStream(localConfigFileName);
          out.write(jsonString.getBytes());
        } catch (Exception ignored) {
        } finally {
          IoUtils.closeQuietly(out);
        }
      } else {
        config = null;
      }
    }

    // currentConfig is the same object as manager.config, so the changes made below are seen when
    // picking an id.
    WallpaperSettings currentConfig = manager.config;
    if (null != config) {

      StatsReporter.logEvent(1035);

      /**
       * 两次从线上获取到的壁纸配置信息开始，结束时间不一样才做更新。
       */
      if (currentConfig.start != config.start || currentConfig.end != config.end) {
        // When start and end are equal, the held entries stay even if the new list differs.
        manager.config.start = config.start;
        manager.config.end = config.end;
        manager.config.wallpapers.clear();
        manager.config.wallpapers.putAll(config.wallpapers);
      }
    } else {
      StatsReporter.logEvent(1038);
    }

    /**
     * 从本地配置获取随机Id
     */
    int id = pickRandomWallpaperId(currentConfig);
    String actualPath = null;
    if (id >= 0) {
      /**
       * 根据Id构建墙纸存储的本地路径
       */
      File folder = new File(context.getFilesDir(), "wallpaperdata");
      File file = resolveWallpaperFile(currentConfig, id, folder);
      if (file != null) {
        Bitmap wallpaper = null;
        actualPath = file.getAbsolutePath();
        if (file.exists()) {
          wallpaper = decodeWallpaper(context, file);
        }
        // When the file is absent or undecodable, a download is queued and decoding is tried again
        // only if the file exists afterwards; event 1034 is logged only when that retry succeeds.
        if (null == wallpaper) {
          final String url = currentConfig.wallpapers.get(id).url;//背景Url地址
          DownloadTask task = new DownloadTask(url, file.getAbsolutePath(), -1);
          pendingDownloads.add(task);
          DownloadQueue.download(pendingDownloads, this);
          if (file.exists()) {
            wallpaper = decodeWallpaper(context, file);
            if (null != wallpaper) {
              StatsReporter.logEvent(1034);
            }
          }
        }
        // The chosen id is saved only together with a shown wallpaper, and run reads it back on
        // the next start.
        if (wallpaper != null) {
          manager.setWallpaper(actualPath, wallpaper);
          manager.config.selectedId = id;
          Prefs.putInt(manager.context, "sp_key_wp_online_useid", manager.config.selectedId);
        }
      }
    }

    // removes from cacheFolder all files which are not included in actual config file any more.
    cleanUnusedFiles();
  }

  @Override
  public final void onTaskFinished(DownloadTask task) {
    // Bit 1 of task.flags marks success; on failure the target file is deleted so no leftover file
    // is taken for a cached wallpaper.
    final boolean result = (task.flags & 1) != 0;
    if (!result) {
      new File(task.path).delete();
    }
  }

  @Override
  public void run() {
    // Only state 1 runs the restore, moving to state 2 for it; both branches end in state 3 after
    // load.
    if (1 == manager.getState()) {
      manager.setState(2);
      /**
       * 读取本地配置信息
       */
      WallpaperSettings config = manager.config;
      Context context = manager.context;
      config.selectedId = Prefs.getInt(context, "sp_key_wp_online_useid", 0);
      /**
       * 从本地配置文件data.db中获取配置文件。
       */
      File folder = new File(context.getFilesDir(), "wallpaperdata");
      File localConfigFilePath = new File(folder, "wallpaper_c_data.db");
      boolean result = localConfigFilePath.exists();
      if (result) {
        // Copies the cached list into config only when the file passes all checks.
        result = config.loadFromFile(localConfigFilePath);
        if (result) {
          /**
           * 从本地配置文件中获取本地缓存图片
           */
          File file = resolveWallpaperFile(config, config.selectedId, folder);
          // The cached wallpaper is shown only if its file exists and decodes.
          if (file != null && file.exists()) {
            Bitmap wallpaper = decodeWallpaper(context, file);
            if (wallpaper != null) {
              manager.setWallpaper(file.getAbsolutePath(), wallpaper);
            }
          }
        }
      }

      // A missing or rejected config file clears the whole folder, ignoring errors, before
      // fetching.
      if (!result) {
        try {
          /**
           * 清除墙纸缓存目录
           */
          FileUtils.cleanDirectory(folder);
        } catch (Exception ignored) {
        }
      }
      /**
       * 正常获取
       */
      load();
      manager.setState(3);
    } else {
      // updates only...
      load();
      manager.setState(3);
    }
  }
}
