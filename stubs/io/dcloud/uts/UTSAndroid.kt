// Stand-in for the uni-app x runtime (the host that loads these plugins): no registry serves it.
// Only the members that the plugins call, plus the host's part: handing in the current page's
// Activity and passing its activity results on.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent

object UTSAndroid {
	private val activityResultListeners = mutableListOf<(Int, Int, Intent?) -> Unit>()

	/** The current page's Activity; the host sets it. */
	@get:JvmName("currentUniActivity")
	var uniActivity: Activity? = null

	fun getUniActivity(): Activity? = uniActivity

	fun getAppContext(): Context? = uniActivity?.applicationContext

	fun onAppActivityResult(listener: (Int, Int, Intent?) -> Unit) {
		activityResultListeners.add(listener)
	}

	fun offAppActivityResult(listener: (Int, Int, Intent?) -> Unit) {
		activityResultListeners.remove(listener)
	}

	/** The host calls this from the page's onActivityResult. */
	fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// A copy: a listener removes itself while it is called.
		for (listener in activityResultListeners.toList()) {
			listener(requestCode, resultCode, data)
		}
	}
}
