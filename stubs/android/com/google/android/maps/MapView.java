/*
 * Stand-in for the Google Maps v1 add-on library (a map renderer that is not served anywhere).
 * It keeps the map state the app sets and lays out the app's views, and draws no map tiles.
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * No touch handling: a drag or pinch leaves centre and zoom unchanged, where the add-on pans and
 * zooms a clickable map.
 */
public class MapView extends ViewGroup {
	private static final int TILE_SIZE = 256;
	private static final int MAX_ZOOM = 21;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = 1;
	private boolean satellite;
	private boolean streetView;

	public MapView(Context context, AttributeSet attrs) {
		// Needs neither an android:apiKey attribute nor a MapActivity context; the add-on's
		// MapView throws IllegalArgumentException without either.
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		// Overlays put here are kept but never drawn or tapped, where the add-on draws them in
		// list order.
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setSatellite(boolean on) {
		satellite = on;
	}

	public boolean isStreetView() {
		return streetView;
	}

	public void setStreetView(boolean on) {
		streetView = on;
	}

	/** No zoom controls are drawn. */
	public void setBuiltInZoomControls(boolean on) {
	}

	void setCenter(GeoPoint point) {
		center = point;
		requestLayout();
	}

	int setZoom(int level) {
		zoom = Math.max(1, Math.min(MAX_ZOOM, level));
		requestLayout();
		return zoom;
	}

	/** Web Mercator position of the point in pixels of the whole world at the current zoom. */
	private double[] worldPixels(GeoPoint point) {
		double size = (double) TILE_SIZE * (1 << zoom);
		double lat = Math.toRadians(point.getLatitudeE6() / 1e6);
		double x = (point.getLongitudeE6() / 1e6 + 180) / 360 * size;
		double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * size;
		return new double[] { x, y };
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		double[] middle = worldPixels(center);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE || !(child.getLayoutParams() instanceof LayoutParams)) {
				continue;
			}
			LayoutParams params = (LayoutParams) child.getLayoutParams();
			int x = params.x;
			int y = params.y;
			if (params.mode == LayoutParams.MODE_MAP && params.point != null) {
				double[] at = worldPixels(params.point);
				x = (int) Math.round(at[0] - middle[0]) + (r - l) / 2;
				y = (int) Math.round(at[1] - middle[1]) + (b - t) / 2;
			}
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			int horizontal = params.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
			int vertical = params.alignment & Gravity.VERTICAL_GRAVITY_MASK;
			if (horizontal == Gravity.CENTER_HORIZONTAL) {
				x -= width / 2;
			} else if (horizontal == Gravity.RIGHT) {
				x -= width;
			}
			if (vertical == Gravity.CENTER_VERTICAL) {
				y -= height / 2;
			} else if (vertical == Gravity.BOTTOM) {
				y -= height;
			}
			child.layout(x, y, x + width, y + height);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0,
				LayoutParams.TOP_LEFT);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int MODE_MAP = 0;
		public static final int MODE_VIEW = 1;
		public static final int TOP_LEFT = Gravity.TOP | Gravity.LEFT;
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public int mode;
		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.mode = MODE_MAP;
			this.point = point;
			this.alignment = alignment;
		}

		public LayoutParams(int width, int height, int x, int y, int alignment) {
			super(width, height);
			this.mode = MODE_VIEW;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
