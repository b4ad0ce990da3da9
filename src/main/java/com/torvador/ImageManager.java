package com.torvador;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Downloads images into a disk cache in the app's cache folder, keyed by url, on its own thread.
 * displayImage queues the work; getImage and getImagePath answer on the caller's thread.
 */
public class ImageManager extends Thread {
	private final Context context;
	private final Handler ui = new Handler(Looper.getMainLooper());
	private final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();

	public ImageManager(Activity context) {
		this.context = context.getApplicationContext();
		setDaemon(true);
	}

	/** Queues img for imageView, decoded with sampleSize; a null view only caches it. */
	public void displayImage(String img, Activity context, ImageView imageView, int sampleSize) {
		if (img != null && img.length() > 0)
			queue.add(new Object[] { img, imageView, sampleSize });
	}

	@Override
	public void run() {
		while (true) {
			try {
				Object[] job = queue.take();
				String path = getImagePath(null, (String) job[0]);
				final ImageView view = (ImageView) job[1];
				if (path == null || view == null)
					continue;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = (Integer) job[2];
				final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
				ui.post(new Runnable() {
					public void run() {
						view.setImageBitmap(bitmap);
					}
				});
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The cached file of img, downloaded first when it isn't there; null when that fails. */
	public String getImagePath(Activity context, String img) {
		try {
			String url = Utility.getAbsoluteUrl(this.context, img);
			File file = new File(this.context.getCacheDir(), URLEncoder.encode(url, "UTF-8"));
			if (!file.exists()) {
				File part = File.createTempFile("img", null, this.context.getCacheDir());
				FileOutputStream out = new FileOutputStream(part);
				try {
					out.write(Utility.download(url));
				} catch (IOException e) {
					part.delete();
					throw e;
				} finally {
					out.close();
				}
				// Renamed whole, so a reader never sees half an image.
				part.renameTo(file);
			}
			return file.getPath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public Bitmap getImage(Activity context, String img) {
		String path = getImagePath(context, img);
		return (path == null) ? null : BitmapFactory.decodeFile(path);
	}
}
