// Stand-in for the afinal library's FinalActivity: injects @ViewInject fields after setContentView.
package net.tsz.afinal;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.tsz.afinal.annotation.view.ViewInject;
import android.app.Activity;
import android.util.Log;
import android.view.View;

public class FinalActivity extends Activity {

	@Override
	public void setContentView(int layoutResID) {
		// Only this overload injects; afinal's FinalActivity also injects after
		// setContentView(View) and setContentView(View, LayoutParams).
		super.setContentView(layoutResID);
		initInjectedView(this, getWindow().getDecorView());
	}

	/** Sets each @ViewInject field of source to the view with its id; click="name" calls source's name(View). */
	public static void initInjectedView(Object source, View sourceView) {
		for (Class<?> c = source.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInject inject = field.getAnnotation(ViewInject.class);
				if (inject == null) {
					continue;
				}
				try {
					View view = sourceView.findViewById(inject.id());
					field.setAccessible(true);
					field.set(source, view);
					// Only click is wired; afinal's ViewInject also has longClick, itemClick,
					// itemLongClick and select.
					if (view != null && inject.click().length() > 0) {
						view.setOnClickListener(new ClickListener(source, inject.click()));
					}
				} catch (Exception e) {
					Log.e("FinalActivity", "inject " + c.getSimpleName() + "." + field.getName(), e);
				}
			}
		}
	}

	private static class ClickListener implements View.OnClickListener {
		private final Object handler;
		private final String methodName;

		ClickListener(Object handler, String methodName) {
			this.handler = handler;
			this.methodName = methodName;
		}

		@Override
		public void onClick(View v) {
			for (Class<?> c = handler.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
				try {
					Method m = c.getDeclaredMethod(methodName, View.class);
					m.setAccessible(true);
					m.invoke(handler, v);
					return;
				} catch (NoSuchMethodException e) {
					// look in the superclass
				} catch (Exception e) {
					Log.e("FinalActivity", "click " + methodName, e);
					return;
				}
			}
			Log.e("FinalActivity", "no method " + methodName + "(View) in " + handler.getClass().getName());
		}
	}
}
