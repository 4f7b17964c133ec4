/*
 * Base for plugin items that hold a native reference and share one activity, which setActivity
 * must store before items call getActivity; log tags messages with the subclass name.
 */
package net.brineza.plugins;

import android.app.Activity;
import android.support.annotation.Keep;
import android.util.Log;

public abstract class AbstractPluginItem
{
	private static Activity s_activity;

	protected final long m_nativeRef;

	protected AbstractPluginItem(long nativeRef)
	{
		m_nativeRef = nativeRef;
	}

	@Keep
	public static void setActivity(Activity activity)
	{
		s_activity = activity;
	}

	protected Activity getActivity()
	{
		return s_activity;
	}

	protected void log(String message)
	{
		Log.i(getClass().getSimpleName(), message);
	}
}
