/*
 * Hosts a JavaScript-enabled WebView on a bundled asset page and registers the activity itself
 * under the name "lanlabex", so page messages arrive in post. Each message is parsed on the UI
 * thread and handed to NativeControls.perform along with a Reply tied to the message's id. That
 * Reply turns ok or fail into a call to window.lanlabexReply on the page. Activity results and
 * back presses go to the same controls object, and the single-thread worker is shut down in
 * onDestroy.
 */
package com.lanlabex.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** The activity bridge: a WebView on the app's page whose lanlabex.post(...) calls NativeControls answers. */
public final class MainActivity extends Activity {
	interface Reply {
		void ok(JSONObject result);
		void fail(String message);
	}

	/**
	 * Package-visible and single-threaded, so tasks run one at a time in submit order; submitting
	 * a no-op and waiting on it waits for all earlier work.
	 */
	final ExecutorService worker = Executors.newSingleThreadExecutor();
	private NativeControls controls;
	private WebView web;

	static JSONObject object(String key, Object value) {
		try { return new JSONObject().put(key, value); }
		catch (JSONException error) { throw new IllegalArgumentException(error); }
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		controls = new NativeControls(this);
		web = new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		web.addJavascriptInterface(this, "lanlabex");
		web.loadUrl("file:///android_asset/index.html");
		setContentView(web);
	}

	/** Runs on the WebView's thread: {"id": …, "method": "ui.choose", "params": {…}} is handed to the UI thread. */
	@JavascriptInterface
	public void post(String message) {
		runOnUiThread(() -> {
			// Set before anything else can fail, so a bad method or bad params still answer the
			// caller's id; if the text is not JSON, id stays null and JSONObject.put drops the
			// key, so that answer has no id.
			Object id = null;
			try {
				JSONObject call = new JSONObject(message);
				id = call.opt("id");
				JSONObject params = call.optJSONObject("params");
				// Absent params become an empty object; getString throws when "method" is missing,
				// which lands in the catch below.
				controls.perform(call.getString("method"), params == null ? new JSONObject() : params, reply(id));
			} catch (Exception error) {
				reply(id).fail("操作未完成，请重试");
			}
		});
	}

	private Reply reply(Object id) {
		return new Reply() {
			@Override public void ok(JSONObject result) { answer(id, true, "result", result); }
			@Override public void fail(String message) { answer(id, false, "error", message); }
		};
	}

	/** Answers the page with {"id": <as sent>, "ok": …, "result" or "error": …}. */
	private void answer(Object id, boolean ok, String key, Object value) {
		// The object's JSON text is spliced in as the script's literal argument, so the page
		// receives a parsed object.
		try { web.evaluateJavascript("window.lanlabexReply(" + object("id", id).put("ok", ok).put(key, value) + ")", null); }
		catch (JSONException error) { throw new IllegalArgumentException(error); }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { controls.onPhotoResult(requestCode, resultCode, data); }

	/**
	 * The activity only closes when dismiss reports that nothing was open.
	 */
	@Override
	public void onBackPressed() { if (!controls.dismiss()) super.onBackPressed(); }

	@Override
	protected void onDestroy() {
		worker.shutdown();
		super.onDestroy();
	}
}
