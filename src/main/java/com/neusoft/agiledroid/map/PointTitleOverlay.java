/*
 * Draws map markers and uses one shared TextView as a popup bubble above the tapped marker.
 * Tapping a marker fills the bubble with the item title and adds it to the MapView at the item
 * point. Tapping the bubble, tapping blank map or removing an item takes the bubble off again.
 * When the item snippet is not blank, a clickable link is appended that opens PagesActivity with
 * the snippet as its data.
 */
package com.neusoft.agiledroid.map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.neusoft.agiledroid.R;
import com.neusoft.agiledroid.ui.PagesActivity;
import com.neusoft.agiledroid.util.StringUtils;

/**
 * 此类用于在地图中显示标注，包括地图上的标注点和点击标注时显示的泡泡。
 */
public class PointTitleOverlay extends ItemizedOverlay<OverlayItem> {
	
	private MapView mMapView=null;
	private TextView textView = null;
	private Activity activity = null;
	
	private final String DATAKEY = "DATAKEY";
	private final String TOPAGE = "topage";
	private final String TAG = "PointTitleOverlay";

	/**
	 * 构造函数
	 * 
	 * @param mark
	 * 
	 * @param mapView
	 * 
	 * @param activity
	 * 
	 */
	public PointTitleOverlay(Drawable mark, MapView mapView, Activity activity) {

		super(mark, mapView);
		this.mMapView = mapView;
		this.activity = activity;
		// One TextView is reused for every marker, so only its text and position change between
		// taps.
		textView = new TextView(activity);
		textView.setBackgroundResource(R.drawable.popup);
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		textView.setTextSize(13);
		textView.setPadding(20, 20, 20, 80);
		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mMapView.removeView(v);
			}
		});
	}

	/**
	 * 当点击地图Marker时弹出气泡。
	 * 
	 * @param index
	 *            标注在OverlayItemList的下标。
	 */
	@Override
	protected boolean onTap(int index) {
		final OverlayItem item = getItem(index);
		
		String title = item.getTitle();
		final String snippet = item.getSnippet();
		if (StringUtils.isNotBlank(snippet)) {				//acb200不为空将请求详细页面编码
			title = title + "查看详细";
			// The span covers the four appended characters. For example, title "ABC" becomes
			// "ABC查看详细", of length 7, so the span runs from 3 to 7.
			int spanClickStart = title.length()-4;
			int spanClickEnd = title.length();
			SpannableString spannableString = new SpannableString(title);
			spannableString.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					Log.d(TAG, "to PagesActivity, acb200 = " + snippet);
					Intent intent = new Intent(activity, PagesActivity.class);
					intent.putExtra(TOPAGE, "wmah_jobdetail");
					intent.putExtra(DATAKEY, snippet);
					activity.startActivity(intent);
				}
			}, spanClickStart, spanClickEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			// The size is 50 pixels and applies only to the link characters.
			spannableString.setSpan(new AbsoluteSizeSpan(50), spanClickStart, spanClickEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			textView.setText(spannableString);
			// LinkMovementMethod is needed for the ClickableSpan to receive touches.
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			textView.setText(title);
		}
		// The bubble's bottom center is anchored at the marker point and shifted 32 pixels up, so
		// it sits above the marker.
		MapView.LayoutParams layoutParam=new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
	        		ViewGroup.LayoutParams.WRAP_CONTENT,item.getPoint(),0,-32,
	        		MapView.LayoutParams.BOTTOM_CENTER);
		mMapView.addView(textView, layoutParam);
		
		// Returning true consumes the tap on the marker.
		return true;
	}

	/**
	 * 当点击地图空白处时，气泡消失。
	 */
	@Override
	public boolean onTap(GeoPoint pt, MapView mapView) {
		mMapView.removeView(textView);
		super.onTap(pt, mapView);
		// Returning false leaves the tap unconsumed, so it can still reach other handlers.
		return false;
	}

	@Override
	public boolean removeItem(OverlayItem overlayItem) {
		mMapView.removeView(textView);
		return super.removeItem(overlayItem);
	}

}
