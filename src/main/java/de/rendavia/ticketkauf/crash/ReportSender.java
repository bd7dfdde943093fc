/*
 * Posts the JSON crash report over HTTP to the backend's crash report URL, with the reporter's
 * user agent as header. Every failure is printed and swallowed, so the waiting crash handler goes
 * on.
 */
package de.rendavia.ticketkauf.crash;

import de.rendavia.mticket.backend.Backend;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

final class ReportSender implements Runnable {
	final CrashReporter reporter;
	final Backend backend;
	final String report;

	ReportSender(CrashReporter reporter, Backend backend, String report) {
		this.reporter = reporter;
		this.backend = backend;
		this.report = report;
	}

	@Override
	public final void run() {
		DataOutputStream dos = null;
		OutputStreamWriter osw = null;
		try {
			URL url = new URL(Backend.getCrashReportUrl());
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestProperty("User-Agent", this.reporter.buildUserAgent());
			con.setDoOutput(true);
			con.setInstanceFollowRedirects(true);
			con.setUseCaches(false);
			con.setDoInput(true);
			con.connect();
			dos = new DataOutputStream(con.getOutputStream());
			// The report is encoded with the platform default charset.
			osw = new OutputStreamWriter(dos);
			osw.write(this.report);
			osw.close();
			// The buffered report is sent when the answer is asked for.
			con.getResponseCode();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		} finally {
			// Closing the writer also closes the stream it wraps, so dos is closed directly only
			// when the writer was never created.
			if (osw != null) {
				try {
					osw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
