package backend;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host gap: on SDK 35 a PackageMonitor registers through IPackageManager.registerPackageMonitorCallback,
 * which Robolectric does not serve, so a ShareActionProvider (its ActivityChooserModel) throws when
 * a share menu item is built. Here no package ever changes, so registering watches nothing.
 * Registered for every test in robolectric.properties.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {

	@Implementation
	protected void register(Context context, UserHandle user, Handler handler) {
	}

	@Implementation
	protected void unregister() {
	}
}
