/*
 * Loads images for ImageView targets, either from a cache or from the network on a thread pool.
 * The result is handed back through a Handler to the thread that built the loader. A loader built
 * with save true keeps no memory cache and stores each download as a private app file named after
 * the last URL segment. A loader built with save false keeps bitmaps in an LruCache sized from the
 * app's memory class. download checks the cache and, on a miss, shows a placeholder and queues one
 * DownloadImagesTask per URL, tracked in mRunningTasksIds. ImageSetter then clears that id, stores
 * the bitmap and tells the registered listeners.
 */
package com.syronia.client;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * The two shared loaders are null until init runs, so getLoader must not be called before it.
 */
public class SyroniaImageLoader {

	public static final boolean FILE_CACHE = true;
	public static final boolean RAM_CACHE = false;
    public static final String TAG = "SyroniaImageLoader";
	private final Context mContext;
	private final Set<ImageDownloadListener> mListeners;
	private final ExecutorService mExecutorService;
	private final LruCache<String, Bitmap> mCache;
	private final ArrayList<String> mRunningTasksIds;
	private final int QUEUE_SIZE = 32;
	/**
	 * Handler() binds to the Looper of the thread running the constructor, so ImageSetter and the
	 * changes it makes to mRunningTasksIds run on that thread.
	 */
	private final Handler mHandler = new Handler();
	private static SyroniaImageLoader sSaveLoader;
	private static SyroniaImageLoader sNonSaveLoader;

	private SyroniaImageLoader(boolean save, Context context, int divider) {
		mContext = context;
		mListeners = new HashSet<ImageDownloadListener>();
		// With zero core threads and a 32-slot queue, an idle non-core thread ends at once. When
		// the queue is full the executor adds threads up to Integer.MAX_VALUE, so the rejection
		// handler runs only when no thread can be added or after shutdown.
		mExecutorService = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 0,
				TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(
						QUEUE_SIZE), new DownloadRejectedHandler());

		mRunningTasksIds = new ArrayList<String>();
		if (!save) {
			final int memClass = ((ActivityManager) mContext
					.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
			// The cache limit is in bytes, matching sizeOf. For example, a memory class of 64 with
			// divider 8 gives 1024*1024*64/8 = 8388608 bytes.
			final int cacheSize = 1024 * 1024 * memClass / divider;
			mCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return bitmap.getRowBytes() * bitmap.getHeight();
				}
			};
		} else {
			mCache = null;
		}
	}

	@SuppressWarnings("deprecation")
	public static SyroniaImageLoader newInstance(Context context) {
		return new SyroniaImageLoader(RAM_CACHE, context, 16);
	}

	public static SyroniaImageLoader getLoader(final boolean save) {
		return save ? sSaveLoader : sNonSaveLoader;
	}

	public static void init(final Context context) {
		sSaveLoader = new SyroniaImageLoader(FILE_CACHE, context, 16);
		sNonSaveLoader = new SyroniaImageLoader(RAM_CACHE, context, 8);
	}

	/**
	 * An existing entry for the key is kept and the new bitmap is not stored.
	 */
	private static void addBitmapToMemoryCache(final String path, final Bitmap bitmap,
			final LruCache<String, Bitmap> cache) {
		if (cache.get(path) == null) {
			cache.put(path, bitmap);
		}
	}

	/**
	 * sets width to 150 pixels by default
	 */
	public void download(final String stringUrl, final ImageView imageView,
			final int throbberId) {
		download(stringUrl, imageView, throbberId, 150);
	}

	/**
	 * This matches the bare file name from getPath against the app's private files and returns
	 * null when none matches.
	 */
	private Bitmap checkFileExistance(final String stringUrl) {
		final String path = getPath(stringUrl);
		for (final String s : mContext.fileList()) {
			if (path.equals(s)) {
				final Bitmap b = readBitmapFromFile(path);
				if (mCache != null)
					addBitmapToMemoryCache(path, b, mCache);
				return b;
			}
		}
		return null;
	}

	/**
	 * @param width
	 *            in pixels aspect will be preserved
	 */
	public void download(final String stringUrl, final ImageView imageView,
			final int throbberId, final int width) {
		// The memory cache is keyed by getPath(stringUrl), the same key ImageSetter stores under.
		Bitmap bitmap;
		if (mCache != null)
			bitmap = mCache.get(getPath(stringUrl));
		else
			bitmap = checkFileExistance(stringUrl);

		if (bitmap != null) {
			// With DENSITY_HIGH the bitmap is treated as 240 dpi when drawn, so views scale it
			// relative to the screen density.
			bitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
			imageView.setImageBitmap(bitmap);
			stopAnimation(stringUrl);
		} else {
			imageView.setImageResource(throbberId);
			final DownloadImagesTask task = new DownloadImagesTask(stringUrl, width);
			// check if it is not running a task for this url
			// if running do nothing
			if ((mCache == null || mCache.get(stringUrl) == null)
					&& !mRunningTasksIds.contains(stringUrl)) {
				mRunningTasksIds.add(stringUrl);
				mExecutorService.submit(task);
			}
		}
	}

	private void notifyListeners(final Bitmap bitmap, final String stringUrl) {
		for (final ImageDownloadListener idl : mListeners)
			if (bitmap != null) {
				bitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
				idl.onImageDownloadIsFinished(stringUrl, bitmap);
			} else {
				if (idl instanceof ImageDownloadFailedListener)
					((ImageDownloadFailedListener) idl)
							.onImageDownloadIsFailed(stringUrl);
			}
	}

	private void stopAnimation(final String stringUrl) {
		for (final ImageDownloadListener idl : mListeners)
			if (idl instanceof AnimationStopListener) {
				((AnimationStopListener) idl).onStopAnimation(stringUrl);
			}
	}

	private void finish(final String stringUrl) {
		stopAnimation(stringUrl);
	}

	/**
	 * The result is null on a non-200 status, an empty entity or any exception. An undecodable
	 * body makes decodeStream return null, scale then throws, and the catch returns null. The
	 * client is closed on every path.
	 */
	private Bitmap loadImage(final String stringUrl, final int width, final String base) {
		final StringBuilder sb = new StringBuilder(stringUrl);
		// Only a relative URL gets the base; an absolute one (any scheme) is used as given.
		if (!stringUrl.contains("://")) {
			sb.insert(0, base);
		}
		final String url = sb.toString();
		final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		final HttpGet getRequest = new HttpGet(url);
		try {
			final HttpResponse response = client.execute(getRequest);
			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				return null;
			}
			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream inputStream = null;
				try {
					inputStream = entity.getContent();
					final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
					// A width of 0 returns the bitmap at its decoded size.
					if (width != 0)
						return scale(width, bitmap);
					return bitmap;
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
					entity.consumeContent();
				}
			}
		} catch (final Exception e) {
			getRequest.abort();
		} finally {
			if (client != null) {
				client.close();
			}
		}
		return null;
	}

	private void save(final Bitmap bitmap, final String path) {
		FileOutputStream out = null;
		try {
			out = mContext.openFileOutput(path, Context.MODE_PRIVATE);
			// The format comes from the last three characters. For example, "a.jpeg" gives "peg"
			// and is written as JPEG. For any other ending nothing is compressed into the opened
			// file, and a path shorter than three characters makes substring throw.
			final String extention = path.substring(path.length() - 3, path.length());
			if (extention.equalsIgnoreCase("jpg") || extention.equalsIgnoreCase("peg")) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			} else if (extention.equalsIgnoreCase("png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} catch (final FileNotFoundException e) {
		}
		if (out != null) {
			try {
				out.close();
			} catch (final IOException e) {
			}
		}
	}

	private class DownloadImagesTask implements Runnable {

		public DownloadImagesTask(final String stringUrl, final int width) {
			this.stringUrl = stringUrl;
			this.width = width;
		}

		private final String stringUrl;
		/**
		 * The field initializer reads this string when the task is constructed on the calling
		 * thread, not when it runs on the pool thread.
		 */
		private final String base = mContext.getString(R.string.base_url);
		private final int width;

		@Override
		public void run() {
            try {
                // Any Throwable still posts an ImageSetter with a null bitmap, so the URL id is
                // cleared and failure listeners hear of it.
                mHandler.post(new ImageSetter(loadImage(stringUrl, width, base), stringUrl));
            } catch(Throwable e) {
                e.printStackTrace();
                mHandler.post(new ImageSetter(null, stringUrl));
            }
		}
	}

	private class ImageSetter implements Runnable {

		public ImageSetter(final Bitmap bitmap, final String stringUrl) {
			this.bitmap = bitmap;
			this.stringUrl = stringUrl;
		}

		public final Bitmap bitmap;
		public final String stringUrl;

		@Override
		public void run() {
			// The id is removed first so a later download of the same URL can start a new task.
			mRunningTasksIds.remove(stringUrl);
			final String path = getPath(stringUrl);
			if (bitmap != null) {
				// Storing before notifying means a listener that calls download again for this URL
				// gets a hit.
				if (mCache == null) {
					save(bitmap, path);
				} else {
					addBitmapToMemoryCache(path, bitmap, mCache);
				}
			}
			finish(stringUrl);
			notifyListeners(bitmap, stringUrl);
		}
	}

	public static Bitmap scale(final int width, final Bitmap bm) {
		final int oldWidth = bm.getWidth();
		final int oldHeight = bm.getHeight();

		final int newWidth = width;
		// Integer division truncates. For example, width 150 on a 600x401 bitmap gives 150*401/600
		// = 100, so the scale factors are 0.25 and about 0.249.
		final int newHeight = (newWidth * oldHeight) / oldWidth;

		final float scaleWidth = ((float) newWidth) / oldWidth;
		final float scaleHeight = ((float) newHeight) / oldHeight;

		final Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		return Bitmap.createBitmap(bm, 0, 0, oldWidth, oldHeight, matrix, true);
	}

	private Bitmap readBitmapFromFile(final String s) {
		// getPath on a bare file name returns it unchanged, because it has no slash.
		final String path = getPath(s);
		Bitmap bm = null;
		FileInputStream in = null;
		try {
			in = mContext.openFileInput(path);
			bm = BitmapFactory.decodeStream(in);
		} catch (final FileNotFoundException e) {
			// can not be, because file exists already
		}
		if (in != null) {
			try {
				in.close();
			} catch (final IOException e) {
				// A failed close discards the decoded bitmap.
				bm = null;
			}
		}
		return bm;
	}

	public static String getPath(final String s) {
		return s.subSequence(s.lastIndexOf("/") + 1, s.length()).toString();
	}

	public static void startAnimation(final ImageView image) {
		// The image spins from 0 to 350 degrees around its centre, once every 1200 ms, at constant
		// speed, forever.
		final RotateAnimation anim = new RotateAnimation(0f, 350f, RotateAnimation.RELATIVE_TO_SELF,
				0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(1200);
		image.startAnimation(anim);
	}
	
    public static void startFrameAnimation(ImageView imgView) {
        AlphaAnimation anim = new AlphaAnimation(0f, 1f);
        anim.setDuration(1000);
        anim.setRepeatCount(Animation.INFINITE);
        // An animation already attached to the view is left in place.
        if(imgView.getAnimation() == null)
            imgView.setAnimation(anim);
    }

	public interface ImageDownloadListener {
		public void onImageDownloadIsFinished(final String stringUrl, final Bitmap bitmap);
	}

	public interface ImageDownloadFailedListener extends ImageDownloadListener {
		public void onImageDownloadIsFailed(final String stringUrl);
	}

	public interface AnimationStopListener extends ImageDownloadListener {
		public void onStopAnimation(final String stringUrl);
	}

	public void registerListener(final ImageDownloadListener idl) {
		// Listeners sit in a HashSet, so adding one twice has no effect and they are called in no
		// set order.
		mListeners.add(idl);
	}

	public void unregisterListener(final ImageDownloadListener idl) {
		mListeners.remove(idl);
	}

	private class DownloadRejectedHandler implements RejectedExecutionHandler {

		private final RejectedExecutionHandler reh = new ThreadPoolExecutor.DiscardOldestPolicy();

		public DownloadRejectedHandler() {
		}

		@Override
		public void rejectedExecution(final Runnable task, final ThreadPoolExecutor executor) {
			// The URL id is cleared before delegating. DiscardOldestPolicy then drops the oldest
			// queued task and retries this one unless the executor is shut down.
			if (task instanceof DownloadImagesTask) {
				mRunningTasksIds.remove(((DownloadImagesTask) task).stringUrl);
			}
			reh.rejectedExecution(task, executor);
		}
	}
}
