package com.torvador;

import android.content.Context;
import android.widget.MediaController;

/**
 * The play, pause and seek controls that AppsBuilderAudio shows over its header.
 */
public class AppsBuilderMediaController extends MediaController {
	public AppsBuilderMediaController(Context context) {
		super(context);
	}
}
