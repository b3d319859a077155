/*
 * Draws two thin usage bars under the TextView's own content. A red bar is sized by the used
 * fraction and a green bar by the free fraction, and both fractions come from text values passed
 * to setData.
 */
package com.garnoria.absolute.system;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class system_draw_view_test extends TextView{

	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	String strTotalSize = "0MB";
	String strUsed = "100%";
	String strFree = "0MB";
	long longTotalSize = 0;
	long longTotalUsed = 0;
	long longTotalFree = 0;
	float floatUsed = 0f;
	float floatFree = 0f;

	public system_draw_view_test(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int intWidth = getWidth();
		paint.setColor(Color.RED);
		// Each bar's length is the view width times its fraction, minus 10 pixels. For example,
		// width 400 at 0.45 used gives 170.
		canvas.drawRect(0, 25, intWidth * floatUsed - 10, 28, paint);
		paint.setColor(Color.GREEN);
		canvas.drawRect(0, 29, intWidth * floatFree - 10, 32, paint);
	}

	public void setData(String _totalSize, String _used, String _free) {
		strTotalSize = _totalSize;
		// A size in GB is multiplied by 1024 twice, and any other two-letter unit once. For
		// example, "1.5GB" gives 1572864 and "512MB" gives 524288.
		if (strTotalSize.endsWith("GB")) {
			float floatTotalSize = Float.parseFloat(strTotalSize.substring(0,
					strTotalSize.length() - 2));
			longTotalSize = Math.round(floatTotalSize * 1024 * 1024);
		} else {
			float floatTotalSize = Float.parseFloat(strTotalSize.substring(0,
					strTotalSize.length() - 2));
			longTotalSize = Math.round(floatTotalSize * 1024);
		}
		strUsed = _used;
		// _used must be a whole number followed by one character such as %. For example, "45%"
		// gives 45 used and 55 free.
		int intUsed = Integer.parseInt(strUsed.substring(0,
				strUsed.length() - 1));
		int intFree = 100 - intUsed;
		
		
		// strUsed becomes a decimal string: "7%" gives ".07" and "45%" gives ".45".
		if (intUsed < 10) {
			strUsed = ".0"
					+ strUsed.substring(0,
							strUsed.length() - 1);
		} else {
			strUsed = "."
					+ strUsed.substring(0,
							strUsed.length() - 1);
		}
		// Fractions of the total used and free, from the percentages
		floatUsed = intUsed / 100.0f;
		// With a total of 524288 and 0.45 used, 235929.6 rounds to 235930, which leaves 288358
		// free.
		longTotalUsed = Math.round(longTotalSize * floatUsed);
		longTotalFree = longTotalSize - longTotalUsed;
		floatFree = intFree / 100.0f;
		strFree = _free;
	}
}
