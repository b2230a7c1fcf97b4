package com.garrovex.timelock.android;

import com.garrovex.timelock.android.activity.ViewActivity_0Full;

/**
 * The viewer of a folder's photos and videos.
 */
public class ViewActivity extends ViewActivity_0Full {
}
