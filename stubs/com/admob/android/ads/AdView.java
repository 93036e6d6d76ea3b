/*
 * A plain stand-in for the AdMob ad view, an ad service that is not rebuilt here. It holds only
 * what the puzzle screen uses: the constructor that layout inflation calls and requestFreshAd(),
 * which shows a placeholder banner instead of fetching an ad.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void requestFreshAd() {
		setText("Ad");
	}
}
