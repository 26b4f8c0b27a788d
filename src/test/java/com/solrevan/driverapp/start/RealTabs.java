package com.solrevan.driverapp.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Lets the platform's own TabHost and TabActivity run (Robolectric's shadows of them keep the tabs
 * in a list and start no tab activity); a tab's activity is started inside its TabActivity as
 * LocalActivityManager does it. Use: @Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class,
 * RealTabs.Group.class, RealTabs.Tab.class,
 * RealTabs.Manager.class }).
 */
public class RealTabs {

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class Tab extends Group {
	}

	@Implements(LocalActivityManager.class)
	public static class Manager {
		@RealObject
		private LocalActivityManager real;
		private final Map<String, Activity> started = new HashMap<String, Activity>();
		private Activity current;

		@Implementation
		@SuppressWarnings({ "unchecked", "rawtypes" })
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			current = started.get(id);
			if (current == null) {
				Activity host = ReflectionHelpers.getField(real, "mParent");
				ActivityController c = Robolectric.buildActivity((Class) Class.forName(intent.getComponent().getClassName()), intent);
				current = (Activity) c.get();
				current.getWindow().setContainer(host.getWindow());
				shadowOf(current).setParent(host);
				c.create().start().postCreate(null).resume();
				started.put(id, current);
			}
			return current.getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current;
		}

		@Implementation
		protected Activity getActivity(String id) {
			return started.get(id);
		}
	}
}
