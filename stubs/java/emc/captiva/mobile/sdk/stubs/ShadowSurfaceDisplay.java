package emc.captiva.mobile.sdk.stubs;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the display's part in a SurfaceView, registered for Robolectric in
 * robolectric.properties. Under Robolectric nobody creates a SurfaceView's surface, so its
 * holder's callbacks never run; this one runs them as a display does: surfaceCreated and
 * surfaceChanged, with the view's size, once the view is attached and laid out (surfaceChanged
 * again when that size changes), and surfaceDestroyed when the view is detached.
 */
@Implements(SurfaceView.class)
public class ShadowSurfaceDisplay extends ShadowSurfaceView {

	private boolean _created;
	private int _width;
	private int _height;

	@Implementation
	@Override
	protected void onAttachedToWindow() {
		final ViewTreeObserver.OnGlobalLayoutListener layout = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int width = realView.getWidth();
				int height = realView.getHeight();
				if (width == 0 || height == 0) return;
				if (!_created) {
					_created = true;
					for (SurfaceHolder.Callback callback : callbacks()) callback.surfaceCreated(holder());
				}
				if (width != _width || height != _height) {
					_width = width;
					_height = height;
					for (SurfaceHolder.Callback callback : callbacks()) callback.surfaceChanged(holder(), PixelFormat.RGBX_8888, width, height);
				}
			}
		};
		realView.getViewTreeObserver().addOnGlobalLayoutListener(layout);
		realView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View view) {
			}

			@Override
			public void onViewDetachedFromWindow(View view) {
				view.removeOnAttachStateChangeListener(this);
				view.getViewTreeObserver().removeOnGlobalLayoutListener(layout);
				if (_created) {
					_created = false;
					_width = _height = 0;
					for (SurfaceHolder.Callback callback : callbacks()) callback.surfaceDestroyed(holder());
				}
			}
		});
	}

	private SurfaceHolder holder() {
		return getFakeSurfaceHolder();
	}

	private ArrayList<SurfaceHolder.Callback> callbacks() {
		return new ArrayList<SurfaceHolder.Callback>(getFakeSurfaceHolder().getCallbacks());
	}
}
