/*
 * Shows a home-screen image button that mirrors the system auto-rotate setting and toggles it when
 * tapped. onUpdate binds the tap to a custom broadcast, registers once per process a receiver that
 * forwards close-system-dialogs broadcasts into onReceive, then sends the first-time broadcast.
 * onReceive reads the setting on every call, draws the on or off bitmap scaled to the display, and
 * pushes the layout to every instance of this provider. Taps flip the setting, while the
 * first-time and configuration-change broadcasts only redraw.
 */
package cyralin.jp.widget_x_rotation;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

public class Widget extends AppWidgetProvider {
	
	/**
	 * Sent after each update or rebind so that a later onReceive paints the icon from the current
	 * setting.
	 */
	final String filter_first = "cyralin.jp.Widget_x_rotation.FIRST";
	final String filter = "cyralin.jp.Widget_x_rotation.BUTTON_CLICKED";
	final String filter_changed = "android.intent.action.CONFIGURATION_CHANGED";
	final String filter_home = "android.intent.action.CLOSE_SYSTEM_DIALOGS";
	
	// The CLOSE_SYSTEM_DIALOGS receiver is registered once per process.
	static boolean home_registered = false;
	
    @Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
		int[] appWidgetIds) {

		RemoteViews views = new RemoteViews(context.getPackageName(),
			R.layout.main);
		
		Intent intent = new Intent(filter);
		// Request code 0 with an equal intent gives back the same PendingIntent token on each
		// call.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				0, intent, 0);
		
		views.setOnClickPendingIntent(R.id.imageView1, pendingIntent);

		appWidgetManager.updateAppWidget(appWidgetIds, views);
		
		// Forward CLOSE_SYSTEM_DIALOGS broadcasts to this widget's onReceive
		if (!home_registered) {
			home_registered = true;
			// The application context keeps the receiver registered after this call returns, and
			// the static flag stops later updates in the same process from adding another
			// receiver.
			context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
			    @Override
				public void onReceive(Context context, Intent intent) {
			    	Widget.this.onReceive(context, intent);
			    }   
			}, new IntentFilter(filter_home));		
		}
		
		Intent intent_first = new Intent(filter_first);
		context.sendBroadcast(intent_first);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {		
		super.onReceive(context, intent);
		String action = intent.getAction();
		
		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, Widget.class);

		RemoteViews view1 = new RemoteViews(context.getPackageName(),
				R.layout.main);
		// view1 replaces the widget's whole views below, so it carries the click too.
		view1.setOnClickPendingIntent(R.id.imageView1, PendingIntent.getBroadcast(context,
				0, new Intent(filter), 0));
		
		Resources res = context.getResources();
		DisplayMetrics metrics = new DisplayMetrics();

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		float scale = metrics.scaledDensity;

		// With a scaledDensity of 2.0, the width is 136 px and the height is (int)(136 * 1.29) =
		// 175 px.
		int button_width = (int) (68 * scale);
		int button_height = (int) (button_width * 1.29);

		Bitmap b = BitmapFactory.decodeResource(res, R.drawable.rotation_on);
		Bitmap on = Bitmap.createScaledBitmap(b, button_width, button_height,
				true);
		b = BitmapFactory.decodeResource(res, R.drawable.rotation_off);
		Bitmap off = Bitmap.createScaledBitmap(b, button_width,
				button_height, true);

		// 0: auto-rotation off, 1: auto-rotation on
		int value = -1;
		// If the lookup throws, value stays -1, so each branch below falls through to its error
		// toast.
		try {
			value = Settings.System.getInt(context.getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION);
		} catch (Settings.SettingNotFoundException e1) {
			Toast.makeText(context, "Error01", 300).show();
			e1.printStackTrace();
		}

		// These actions only redraw and leave the setting as it is.
		if (action.equals(filter_first) || action.equals(filter_changed)) {
			if (value == 0) {
				view1.setImageViewBitmap(R.id.imageView1, off);
			} else if (value == 1) {
				view1.setImageViewBitmap(R.id.imageView1, on);
			} else {
				Toast.makeText(context, "Error02", 300).show();
			}
		} else if (action.equals(filter)) {

			// A tap writes the opposite value, 0 to 1 or 1 to 0, and shows the bitmap for the new
			// state.
			if (value == 0) {
				try {
					Settings.System.putInt(context.getContentResolver(),
							Settings.System.ACCELEROMETER_ROTATION, 1);
					view1.setImageViewBitmap(R.id.imageView1, on);
				} catch (Error e) {
					Toast.makeText(context, "Error03", 300).show();
				}
			} else if (value == 1) {
				try {
					Settings.System.putInt(context.getContentResolver(),
							Settings.System.ACCELEROMETER_ROTATION, 0);
					view1.setImageViewBitmap(R.id.imageView1, off);
				} catch (Error e) {
					Toast.makeText(context, "Error04", 300).show();
				}
			} else {
				Toast.makeText(context, "Error05", 300).show();
			}
		} else if (action.equals("mobi.intuitit.android.hpp.ACTION_READY") || action.equals(filter_home)) {
	        // This layout sets only the click binding, and the first-time broadcast sent below
	        // leads to a later onReceive that sets the bitmap.
	        RemoteViews views = new RemoteViews(context.getPackageName(),
	    		R.layout.main);
	            
	    	Intent intent2 = new Intent(filter);
	    	PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
	    			0, intent2, 0);
	    		
	    	views.setOnClickPendingIntent(R.id.imageView1, pendingIntent);
	    	awm.updateAppWidget(cn, views);
	    	
			Intent intent_first = new Intent(filter_first);
			context.sendBroadcast(intent_first);
		}
		
		// Runs after every branch, and for an action that matches none of them, view1 carries the
		// click binding but no bitmap.
		awm.updateAppWidget(cn, view1);
	}

	/**
	 * These lifecycle overrides only delegate to the superclass.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}
}
