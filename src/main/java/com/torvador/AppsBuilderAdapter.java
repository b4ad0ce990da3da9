package com.torvador;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One view per item, with a title, a description and an image taken from the item's keys. Feeds
 * read title, description and thumb; categories nome, descrizione and img sized by imgsize.
 */
public class AppsBuilderAdapter extends BaseAdapter {
	private final Activity context;
	private JSONArray items;
	private final JSONObject layoutoption;
	private int layout;
	private String titleKey, titleColorKey, descriptionKey, descriptionColorKey, imageKey;
	private boolean imageSizeFromItem;
	private int imageSize;
	private boolean showImage = true;
	private boolean contactImg;
	private Integer bgColor;
	private boolean darkScheme;

	public AppsBuilderAdapter(Activity context, JSONArray items, JSONObject layoutoption, int layout, boolean isFeed) {
		this.context = context;
		this.items = items;
		this.layoutoption = layoutoption;
		this.layout = layout;
		if (isFeed) {
			setTitleKeys("title", "feed_title");
			setDescriptionKeys("description", "feed_desc");
			setImageKey("thumb", false, 70);
		} else {
			setTitleKeys("nome", "feed_title");
			setDescriptionKeys("descrizione", "feed_desc");
			setImageKey("img", true, 60);
		}
	}

	/** key names the text; colorKey the layoutoption entry holding its colour. */
	public void setTitleKeys(String key, String colorKey) {
		titleKey = key;
		titleColorKey = colorKey;
	}

	public void setDescriptionKeys(String key, String colorKey) {
		descriptionKey = key;
		descriptionColorKey = colorKey;
	}

	/** With sizeFromItem, the item's "imgsize" gives the image's size, else size does. */
	public void setImageKey(String key, boolean sizeFromItem, int size) {
		imageKey = key;
		imageSizeFromItem = sizeFromItem;
		imageSize = size;
	}

	/** The rows' colour; the "dark" scheme gives light text. */
	public void setBgColor(int color, String bgscheme) {
		bgColor = color;
		darkScheme = "dark".equals(bgscheme);
	}

	public void setShowImage(boolean showImage) {
		this.showImage = showImage;
	}

	/** Contact entries show an icon for their "type" instead of an image. */
	public void setContactImg(boolean contactImg) {
		this.contactImg = contactImg;
	}

	public void setLayout(int layout) {
		this.layout = layout;
	}

	public void setItems(JSONArray items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (items == null) ? 0 : items.length();
	}

	@Override
	public Object getItem(int position) {
		return items.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = context.getLayoutInflater().inflate(layout, parent, false);
		JSONObject item = items.optJSONObject(position);
		if (bgColor != null)
			view.setBackgroundColor(bgColor);
		setText((TextView) view.findViewById(android.R.id.text1), item.optString(titleKey), titleColorKey);
		setText((TextView) view.findViewById(android.R.id.text2), item.optString(descriptionKey), descriptionColorKey);
		ImageView image = (ImageView) view.findViewById(android.R.id.icon);
		if (image != null) {
			String img = item.optString(imageKey);
			if (contactImg) {
				String type = item.optString("type");
				image.setImageResource(type.equals("phone") ? R.drawable.contact_phone : type.equals("sms") ? R.drawable.contact_sms
						: type.equals("mail") ? R.drawable.contact_mail : type.equals("map") ? R.drawable.contact_map : R.drawable.contact_other);
			} else if (showImage && img.length() > 0) {
				int size = imageSizeFromItem ? item.optInt("imgsize", imageSize) : imageSize;
				float density = context.getResources().getDisplayMetrics().density;
				image.getLayoutParams().width = image.getLayoutParams().height = (int) (size * density);
				((AppsBuilderApplication) context.getApplication()).displayImage(img, context, image, 1);
			} else {
				image.setVisibility(View.GONE);
			}
		}
		return view;
	}

	private void setText(TextView view, String text, String colorKey) {
		if (view == null)
			return;
		view.setText(text);
		if (darkScheme)
			view.setTextColor(Color.WHITE);
		if (layoutoption != null && layoutoption.has(colorKey)) {
			try {
				view.setTextColor(Utility.getColor(layoutoption.optString(colorKey), 1));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Puts the item views into R.id.items in rows, as many to a row as the layout's trailing number
	 * ("grid3": three), each tagged with its Integer position and given listener for clicks and
	 * touches.
	 */
	public <T extends View.OnClickListener & View.OnTouchListener> void setGridLayout(Activity context, View view, String layout, T listener) {
		int columns = 1;
		String number = layout.replaceAll("^\\D*", "");
		if (number.length() > 0)
			columns = Math.max(1, Integer.parseInt(number));
		ViewGroup grid = (ViewGroup) view.findViewById(R.id.items);
		grid.removeAllViews();
		LinearLayout row = null;
		for (int i = 0; i < getCount(); i++) {
			if (i % columns == 0) {
				row = new LinearLayout(context);
				row.setWeightSum(columns);
				grid.addView(row);
			}
			View item = getView(i, null, row);
			item.setTag(Integer.valueOf(i));
			item.setOnClickListener(listener);
			item.setOnTouchListener(listener);
			row.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
	}
}
