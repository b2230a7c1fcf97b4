/*
 * Sizes itself to the width it is offered and derives its height from the drawable's aspect ratio;
 * the offered height is ignored.
 */
package common.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that fills its width and keeps the image's proportions.
 */
public class FullWidthImageView extends ImageView {

	public FullWidthImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		Drawable drawable = getDrawable();
		int height = width;
		if (drawable != null && drawable.getIntrinsicWidth() > 0) {
			// Example: width 1080 with a 400x300 drawable gives a height of 810; with no drawable,
			// or an unknown intrinsic width, the view is square.
			height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
		}
		setMeasuredDimension(width, height);
	}
}
