/*
 * Lets the platform's own TabHost, TabSpec, ActivityGroup and TabActivity code run by declaring
 * shadows for them that add no methods. LocalActivityManager is shadowed so that each tab's
 * activity is really built and driven through its lifecycle. Manager keeps one ActivityController
 * per tab id and remembers the current one. Switching tabs pauses the old activity and resumes the
 * new one. A first visit builds the activity inside the host's window and runs it through create,
 * start and postCreate. dispatchDestroy pauses the current activity, then stops and destroys every
 * started one.
 */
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
 * in a list and start no tab activity); a tab's activity is run inside its TabActivity as
 * LocalActivityManager does it. Use with @Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class,
 * RealTabs.Group.class, RealTabs.Tab.class, RealTabs.Manager.class }).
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
	@SuppressWarnings("rawtypes")
	public static class Manager {
		/**
		 * The LocalActivityManager being shadowed, read only for its mParent.
		 */
		@RealObject
		private LocalActivityManager real;
		private final Map<String, ActivityController> started = new HashMap<String, ActivityController>();
		private ActivityController current;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController next = started.get(id);
			// The old tab is paused only when the view moves to a different tab. Revisiting the
			// current id pauses and resumes nothing.
			if (current != null && next != current) {
				current.pause();
			}
			if (next == null) {
				// mParent is the activity hosting the tabs, read by reflection.
				Activity host = ReflectionHelpers.getField(real, "mParent");
				next = Robolectric.buildActivity((Class) Class.forName(intent.getComponent().getClassName()), intent);
				Activity tab = (Activity) next.get();
				// The tab's window is contained in the host's window and the host is set as the
				// parent, so the tab runs as a child of the host.
				tab.getWindow().setContainer(host.getWindow());
				shadowOf(tab).setParent(host);
				// Resume is left to the step below, so new and revisited tabs resume in the same
				// way.
				next.create().start().postCreate(null);
				started.put(id, next);
			}
			if (next != current) {
				next.resume();
			}
			current = next;
			// The tab's window is returned to the caller of startActivity.
			return ((Activity) current.get()).getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : (Activity) current.get();
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			if (current != null) {
				current.pause();
			}
			for (ActivityController c : started.values()) {
				c.stop().destroy();
			}
			// Clearing the map means a later startActivity builds its tab activity afresh.
			started.clear();
			current = null;
		}
	}
}
