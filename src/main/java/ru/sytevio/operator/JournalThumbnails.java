/*
 * Loads journal thumbnails into ImageViews on three background threads and delivers the results on
 * the main thread. Requests for one id share a single pending Load that gathers every waiting
 * view. Finished bitmaps go into an LRU cache limited by bitmap memory. The pending map and closed
 * flag are shared without locks between the callers and the callbacks posted to the main looper.
 */
package ru.sytevio.operator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class JournalThumbnails {
  interface Fetcher { byte[] fetch(int id) throws Exception; }

  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Three fixed threads and a queue of 128. A request beyond that is rejected, and load simply
   * forgets it.
   */
  private final ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 3, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(128));
  private final Fetcher fetcher;
  /**
   * Entries are sized by the bytes each bitmap occupies, so the limit is 8 MiB of pixel memory,
   * not a count.
   */
  private final LruCache<Integer, Bitmap> cache = new LruCache<Integer, Bitmap>(8 * 1024 * 1024) {
    @Override protected int sizeOf(Integer key, Bitmap value) { return value.getAllocationByteCount(); }
  };
  private final Map<Integer, Load> pending = new HashMap<>();
  private boolean closed;

  JournalThumbnails(Fetcher fetcher) { this.fetcher = fetcher; }
  JournalThumbnails() { this(id -> AdminApi.getBytes("/operator-api/v1/admin/native/journal/" + id + "/thumb", 256 * 1024)); }

  void load(int id, ImageView target) {
    if (closed) return;
    // The tag records which id the view currently wants, so a recycled view ignores results for an
    // older id, also when the new entry has none to load.
    target.setTag(id);
    // A non-positive id has no thumbnail to fetch.
    if (id <= 0) return;
    Bitmap cached = cache.get(id);
    if (cached != null) { target.setImageBitmap(cached); return; }
    Load existing = pending.get(id);
    // Views are held weakly, so a pending load does not keep a discarded view alive.
    if (existing != null) { existing.targets.add(new WeakReference<>(target)); return; }
    Load load = new Load(id);
    load.targets.add(new WeakReference<>(target));
    pending.put(id, load);
    try { executor.execute(load); } catch (RejectedExecutionException ignored) { pending.remove(id); }
  }

  void clearTargets() {
    // Detach views from pending loads and drop the loads that have not started yet.
    for (Load load : new ArrayList<>(pending.values())) {
      load.targets.clear();
      // remove succeeds only for loads still queued. A running load stays pending with no targets,
      // so its result is only cached.
      if (executor.remove(load)) pending.remove(load.id);
    }
  }

  void close() {
    closed = true;
    executor.shutdownNow();
    pending.clear();
    cache.evictAll();
  }

  private final class Load implements Runnable {
    final int id; final List<WeakReference<ImageView>> targets = new ArrayList<>();
    Load(int id) { this.id = id; }
    @Override public void run() {
      Bitmap result = null;
      // A failed fetch or decode, or bytes that do not decode, leaves result null.
      try { byte[] data = fetcher.fetch(id); result = BitmapFactory.decodeByteArray(data, 0, data.length); }
      catch (Exception ignored) {}
      final Bitmap finalResult = result;
      main.post(() -> {
        // Results are dropped after close, or when this Load is no longer the one registered for
        // its id.
        if (closed || pending.get(id) != this) return;
        pending.remove(id);
        if (finalResult == null) return;
        cache.put(id, finalResult);
        for (WeakReference<ImageView> ref : targets) {
          ImageView target = ref.get();
          // Only views still tagged with this id receive the bitmap, because recycled views have
          // been retagged.
          if (target != null && Integer.valueOf(id).equals(target.getTag())) {
            target.setImageBitmap(finalResult);
          }
        }
        targets.clear();
      });
    }
  }
}
