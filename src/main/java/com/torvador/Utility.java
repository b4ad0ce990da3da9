package com.torvador;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gcm.GCMRegistrar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the pages: which page a category opens, colours, backgrounds, the
 * login check, downloads, the audio notification and the push registration.
 */
public class Utility {

	private static AppsBuilderApplication app(Activity context) {
		return (AppsBuilderApplication) context.getApplication();
	}

	/**
	 * The page a category opens, as the arguments of its fragment: "class" names the fragment. An
	 * audio feed is an Activity: it is started here and null is returned.
	 */
	public static Bundle getClass(Activity context, JSONObject category, ArrayList<Integer> path) {
		Bundle bundle = new Bundle();
		bundle.putIntegerArrayList("category", path);
		bundle.putString("title", category.optString("nome"));
		String name = AppsBuilderFragmentCategory.class.getName();
		JSONObject option = category.optJSONObject("option");
		if (option != null && !category.has("child")) {
			bundle.putBoolean("slider", option.optBoolean("slider"));
			bundle.putString("itype", option.optString("itype", null));
			String type = option.optString("type");
			String urltype = option.optString("urltype");
			if (type.equals("xml")) {
				if (urltype.equals("gallery")) {
					name = AppsBuilderFragmentGallery.class.getName();
				} else if (urltype.equals("audio")) {
					Intent intent = new Intent(context, AppsBuilderAudio.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
					return null;
				} else if (!urltype.equals("feeds")) {
					name = AppsBuilderFragmentFeed.class.getName();
				}
			} else if (type.equals("contact")) {
				name = AppsBuilderFragmentContact.class.getName();
			} else {
				name = AppsBuilderFragmentWebView.class.getName();
				bundle.putString("feedType", "web");
			}
		}
		bundle.putString("class", name);
		return bundle;
	}

	/** "#rrggbb" or "rrggbb" with an opacity from 0 to 1 as an ARGB colour. */
	public static int getColor(String color, double opacity) {
		int rgb = Integer.parseInt(color.startsWith("#") ? color.substring(1) : color, 16);
		return ((int) Math.round(opacity * 255) << 24) | (rgb & 0xffffff);
	}

	/** False only when layoutoption names a bgcolor that getColor can't read. */
	public static boolean checkForLayoutList(JSONObject layoutoption) {
		if (layoutoption == null || !layoutoption.has("bgcolor"))
			return true;
		try {
			getColor(layoutoption.optString("bgcolor"), 1);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** 0 (a dark foreground) when the app style's bgcolor is bright or missing, 1 otherwise. */
	public static int getForeGroundColorBasedOnBGBrightness(Activity context) {
		JSONObject style = app(context).getInfos(context).optJSONObject("style");
		try {
			int c = getColor(style == null ? "ffffff" : style.optString("bgcolor", "ffffff"), 1);
			return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000 > 127 ? 0 : 1;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/** Relative urls are joined to the baseurl resource with "/". */
	public static String getAbsoluteUrl(Context context, String url) {
		return url.startsWith("http") ? url : context.getString(R.string.baseurl) + "/" + url;
	}

	/** The image named by layoutoption[key], else by the app style[key], as the background. */
	public static void setBackgrounds(Activity context, View view, String headerKey, String bgKey, JSONObject layoutoption) {
		JSONObject style = app(context).getInfos(context).optJSONObject("style");
		setBackground(context, view.findViewById(R.id.header), styleImage(headerKey, layoutoption, style));
		setBackground(context, view, styleImage(bgKey, layoutoption, style));
	}

	private static String styleImage(String key, JSONObject layoutoption, JSONObject style) {
		String img = (layoutoption == null) ? "" : layoutoption.optString(key);
		return (img.length() > 0 || style == null) ? img : style.optString(key);
	}

	private static void setBackground(final Activity context, final View view, final String img) {
		if (view == null || img.length() == 0)
			return;
		new Thread() {
			@Override
			public void run() {
				final Bitmap b = app(context).getImage(context, img);
				if (b != null)
					context.runOnUiThread(new Runnable() {
						public void run() {
							view.setBackgroundDrawable(new BitmapDrawable(context.getResources(), b));
						}
					});
			}
		}.start();
	}

	/** Inner pages get a back control in the header where the device has no back key. */
	public static void setHeader(final Activity context, View view) {
		ViewGroup header = (ViewGroup) view.findViewById(R.id.header);
		if (header == null || app(context).isBackPhysicalAvailable())
			return;
		Button back = new Button(context);
		back.setText("Back");
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				context.onBackPressed();
			}
		});
		header.addView(back);
	}

	/** The app JSON's "adv" {img, url} as a banner that opens url; without it none shows. */
	public static void setAdv(final Activity context, View view) {
		ImageView banner = (ImageView) view.findViewById(R.id.adv);
		final JSONObject adv = app(context).getInfos(context).optJSONObject("adv");
		if (banner == null || adv == null)
			return;
		banner.setVisibility(View.VISIBLE);
		app(context).displayImage(adv.optString("img"), context, banner, 1);
		banner.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getAbsoluteUrl(context, adv.optString("url")))));
			}
		});
	}

	public static void showContentOrLoadingIndicator(Activity context, View content, View loading) {
		content.setVisibility(View.VISIBLE);
		loading.setVisibility(View.GONE);
	}

	/** The body of a GET. */
	public static byte[] download(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(20000);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(url + ": HTTP " + connection.getResponseCode());
			return readAll(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	/** All of a stream's bytes; the stream is closed. */
	public static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** The body as UTF-8 text; a failed download shows ErrorNotify and gives null. */
	public static String getUrlContent(final Activity context, String url) {
		try {
			return new String(download(url), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			context.runOnUiThread(new Runnable() {
				public void run() {
					AppsBuilderApplication.ErrorNotify(context);
				}
			});
			return null;
		}
	}

	/** The last GPS fix, or null when none is known or allowed. */
	public static Location getLocation(Activity context) {
		try {
			return app(context).getLocation(context).getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** JavaScript on; links open inside the WebView. */
	public static void setWebViewOptions(Context context, Activity activity, WebView webView) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
	}

	/** Scaled to width, keeping the aspect ratio. */
	public static Bitmap resizeBitmap(Bitmap bitmap, int width) {
		if (bitmap == null)
			return null;
		return Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth(), true);
	}

	/**
	 * Without auth the handler gets {auth: true} at once. Otherwise a dialog asks for the user name
	 * and password, which auth.url checks off the UI thread; Cancel gives {auth: false}.
	 */
	public static void checkForAuth(final Activity context, final JSONObject auth, final Handler handler) {
		if (auth == null) {
			sendAuth(handler, true);
			return;
		}
		final EditText user = new EditText(context);
		user.setHint("User name");
		final EditText password = new EditText(context);
		password.setHint("Password");
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		LinearLayout form = new LinearLayout(context);
		form.setOrientation(LinearLayout.VERTICAL);
		form.addView(user);
		form.addView(password);
		new AlertDialog.Builder(context).setTitle("Login").setView(form).setCancelable(false)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final String url = getAbsoluteUrl(context, auth.optString("url")) + "?user=" + encode(user.getText().toString())
						+ "&password=" + encode(password.getText().toString());
				new Thread() {
					@Override
					public void run() {
						String answer = getUrlContent(context, url);
						boolean ok = false;
						try {
							ok = answer != null && new JSONObject(answer).optBoolean("auth");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						sendAuth(handler, ok);
					}
				}.start();
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				sendAuth(handler, false);
			}
		}).show();
	}

	private static void sendAuth(Handler handler, boolean auth) {
		Message message = handler.obtainMessage();
		message.getData().putBoolean("auth", auth);
		handler.sendMessage(message);
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static void authenticationFailedShow(Activity context) {
		new AlertDialog.Builder(context).setMessage("Authentication failed").setPositiveButton(android.R.string.ok, null).show();
	}

	/** The audio notification, titled with what plays; a tap stops the player. */
	public static void notificationShow(Activity context, String title) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel("audio", "Audio", NotificationManager.IMPORTANCE_LOW));
			builder.setChannelId("audio");
		}
		Intent intent = new Intent(context, AppsBuilderAudioService.class);
		builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(title).setContentText(context.getString(R.string.app_name))
		.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)).setOngoing(true);
		nm.notify(AppsBuilderApplication.NOTIFICATION_AUDIO, builder.getNotification());
	}

	/** Sends the push id and the app id to baseurl/register; true when the server took them. */
	public static boolean register(Context context, String regId) {
		AppsBuilderApplication app = (AppsBuilderApplication) context.getApplicationContext();
		try {
			download(context.getString(R.string.baseurl) + "/register?regId=" + encode(regId) + "&appId=" + app.id);
			GCMRegistrar.setRegisteredOnServer(context, true);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
