/*
 * Turns an uncaught exception into a JSON crash report and posts it from a helper thread.
 * uncaughtException renders the stack trace, wraps the encoded report as {"crashReport": ...} and
 * hands it to ReportSender, which calls back into buildUserAgent for the User-Agent header.
 */
package de.rendavia.ticketkauf.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.util.GsonProvider;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
	@SuppressWarnings("unused")
	private static final String TAG = CrashReporter.class.getSimpleName();
	private Context context;

	public CrashReporter(Context context) {
		this.context = context;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Backend backend = BackendManager.getActiveBackend();
		// When the active backend lacks the extra feature, no report is built or sent and the
		// exception goes no further here.
		if (!backend.hasExtraFeature()) {
			return;
		}
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		try {
			ex.printStackTrace(pw);
			String stackTrace = sw.toString();
			pw.close();

			CrashReport crashReport = new CrashReport();
			crashReport.setMessage(ex.getMessage());
			crashReport.setStackTrace(stackTrace);
			crashReport.clearUserInfo();
			crashReport.clearAppInfo();
			final String jsonEncodedCrashReport = "{\"crashReport\":"
					+ GsonProvider.getGson().toJsonTree(crashReport).toString() + "}";

			// send crash report in own thread
			Runnable runnable = new ReportSender(this, backend,
					jsonEncodedCrashReport);
			Thread thread_ = new Thread(runnable);
			thread_.start();
			// Waits at most 10 * 1000 = 10000 ms, so a slow upload cannot hold the crashing thread
			// forever; after that the handler returns even if the sender is still running.
			thread_.join(10 * 1000);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	final String buildUserAgent() {
		String userAgent = "";
		String version = "";
		// For package a.b with version 1.2 the result is " a.b/1.2 (Android: <release>; <maker>;
		// <model>; <incremental>)"; if the package lookup fails, both parts stay empty and the
		// string starts at " (Android: ".
		try {
			PackageInfo info = this.context.getPackageManager().getPackageInfo(
					this.context.getPackageName(), 0);
			userAgent = " " + info.packageName + "/";
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String osVersion = Build.VERSION.RELEASE + "; ";
		String manufacturer = Build.MANUFACTURER + "; ";
		String model = Build.MODEL + "; ";
		String OSRevision = Build.VERSION.INCREMENTAL + ")";
		return userAgent + version + " (Android: " + osVersion
				+ manufacturer + model + OSRevision;
	}

}
