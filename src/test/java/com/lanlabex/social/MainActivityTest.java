/*
 * Drives MainActivity under Robolectric the way the page would: post builds a numbered message,
 * calls the registered interface directly, idles the main looper, then parses the last evaluated
 * script back into JSON. Helpers search the latest dialog's view tree for widgets by type and
 * text, click them, and, for photos, feed a result to the activity and then wait on its worker.
 * The id counter rises with every post within a test, including posts that fail, so expected
 * answers name ids in posting order.
 */
package com.lanlabex.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Each job from the page's lanlabex.post to the answer window.lanlabexReply gets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	private MainActivity activity;
	private WebView web;
	/**
	 * Pre-incremented in post, so the first call in each test gets id 1.
	 */
	private int id;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Posts as the page does and returns the answer to this call, or null while it is open. */
	private JSONObject post(String method, String params) throws Exception {
		// params is inserted as raw JSON text, so callers must pass a valid object literal.
		send("{\"id\":" + ++id + ",\"method\":\"" + method + "\",\"params\":" + params + "}");
		JSONObject answer = answer();
		// An answer that belongs to an earlier id counts as none, which is how a call still
		// waiting on a dialog reads as null.
		return answer != null && answer.optInt("id") == id ? answer : null;
	}

	private void send(String message) {
		((MainActivity) shadowOf(web).getJavascriptInterface("lanlabex")).post(message);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The last answer the page got. */
	private JSONObject answer() throws Exception {
		String script = shadowOf(web).getLastEvaluatedJavascript();
		// Strips the "window.lanlabexReply(" prefix and the closing parenthesis, matching the
		// format MainActivity.answer writes.
		return script == null ? null : new JSONObject(script.substring("window.lanlabexReply(".length(), script.length() - 1));
	}

	private <T extends View> T find(Class<T> type, String text) { return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type, text); }

	private static <T extends View> T find(View view, Class<T> type, String text) {
		// A null text matches any view of the type; otherwise the view is cast to TextView, so
		// only TextView-derived types can be matched by text.
		if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text))) return type.cast(view);
		// Depth-first, so the first match in child order wins.
		if (view instanceof ViewGroup group)
			for (int index = 0; index < group.getChildCount(); index++) {
				T found = find(group.getChildAt(index), type, text);
				if (found != null) return found;
			}
		return null;
	}

	private JSONObject click(Class<? extends View> type, String text) throws Exception {
		// A widget that cannot be found fails the test with a NullPointerException here.
		find(type, text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Returns whatever answer came last, which can still belong to an earlier call, or be null
		// when nothing has been answered yet.
		return answer();
	}

	private static String cancelled(int id) { return "{\"id\":" + id + ",\"ok\":true,\"result\":{\"cancelled\":true}}"; }

	@Test
	public void startsOnThePageWithTheBridge() {
		assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertNotNull(shadowOf(web).getJavascriptInterface("lanlabex"));
	}

	@Test
	public void choosesOneOption() throws Exception {
		// "sh" arrives preselected; the test expects group headers, a disabled option, and a check
		// mark on the preselected entry.
		assertNull(post("ui.choose", "{\"title\":\"城市\",\"selected\":[\"sh\"],\"options\":[{\"value\":\"bj\",\"label\":\"北京\",\"group\":\"华北\"},"
			+ "{\"value\":\"tj\",\"label\":\"天津\",\"group\":\"华北\",\"disabled\":true},{\"value\":\"sh\",\"label\":\"上海\",\"group\":\"华东\"}]}"));
		assertNotNull(find(TextView.class, "华北"));
		assertNotNull(find(TextView.class, "华东"));
		assertFalse(find(CheckedTextView.class, "天津").isEnabled());
		assertTrue(find(CheckedTextView.class, "上海").isChecked());
		// In single mode, tapping another option sends nothing yet and moves the check away from
		// the preselected one.
		assertNull(click(CheckedTextView.class, "北京"));
		assertFalse(find(CheckedTextView.class, "上海").isChecked());
		assertEquals("{\"id\":1,\"ok\":true,\"result\":{\"values\":[\"bj\"]}}", click(Button.class, "确认").toString());
	}

	@Test
	public void choosesUpToTheLimitAndSearches() throws Exception {
		StringBuilder options = new StringBuilder();
		// Twelve options: v1 to v6 share one group label and v7 to v12 share another, so a search
		// for a group name can split them.
		for (int index = 1; index <= 12; index++) options.append(index > 1 ? "," : "").append("{\"value\":\"v" + index + "\",\"label\":\"选项" + index + "\",\"group\":\"组" + (index > 6 ? "乙" : "甲") + "\"}");
		post("ui.choose", "{\"multiple\":true,\"limit\":2,\"options\":[" + options + "]}");
		click(CheckedTextView.class, "选项12");
		click(CheckedTextView.class, "选项3");
		// Once two of two are chosen, unchosen options are disabled, while chosen ones stay
		// enabled so they can be cleared.
		assertNotNull(find(TextView.class, "可以多选 · 已选 2 / 2"));
		assertFalse(find(CheckedTextView.class, "选项1").isEnabled());
		assertTrue(find(CheckedTextView.class, "选项12").isEnabled());
		click(CheckedTextView.class, "选项12");
		assertTrue(find(CheckedTextView.class, "选项1").isEnabled());
		EditText search = find(EditText.class, null);
		// Searching by the group name hides the first group's options and keeps the second's.
		search.setText("组乙");
		assertNull(find(CheckedTextView.class, "选项3"));
		assertNotNull(find(CheckedTextView.class, "选项7"));
		search.setText("无此项");
		assertNotNull(find(TextView.class, "没有找到相关选项"));
		search.setText("");
		click(CheckedTextView.class, "选项1");
		// Values come back in option order, not tap order: v3 was tapped before v1, yet the answer
		// is [v1, v3].
		assertEquals("{\"id\":1,\"ok\":true,\"result\":{\"values\":[\"v1\",\"v3\"]}}", click(Button.class, "确认").toString());
	}

	@Test
	public void picksADateClampedIntoItsRange() throws Exception {
		// The value 2001-07-01 lies past max, so it is clamped to 2000-03-15; DatePicker months
		// are zero-based, so 2 means March.
		post("ui.date", "{\"min\":\"2000-01-01\",\"max\":\"2000-03-15\",\"value\":\"2001-07-01\"}");
		DatePicker picker = find(DatePicker.class, null);
		assertEquals(2, picker.getMonth());
		assertEquals("{\"id\":1,\"ok\":true,\"result\":{\"value\":\"2000-03-15\"}}", click(Button.class, "确认").toString());
	}

	@Test
	public void confirms() throws Exception {
		post("ui.confirm", "{\"message\":\"删除后无法恢复\",\"confirmText\":\"删除\",\"destructive\":true}");
		assertNotNull(find(TextView.class, "删除后无法恢复"));
		assertEquals("{\"id\":1,\"ok\":true,\"result\":{\"confirmed\":true}}", click(Button.class, "删除").toString());
	}

	@Test
	public void answersTheTappedAction() throws Exception {
		post("ui.actions", "{\"options\":[{\"value\":\"share\",\"label\":\"分享\"},{\"value\":\"report\",\"label\":\"举报\",\"disabled\":true}]}");
		assertFalse(find(Button.class, "举报").isEnabled());
		// The disabled action is drawn at 0.4 alpha as well as being disabled.
		assertEquals(.4f, find(Button.class, "举报").getAlpha(), 0);
		assertEquals("{\"id\":1,\"ok\":true,\"result\":{\"value\":\"share\"}}", click(Button.class, "分享").toString());
	}

	/** Hands the picker's result back to the activity and waits for the worker. */
	private JSONObject pick(int resultCode, Uri picked) throws Exception {
		Intent started = shadowOf(activity).peekNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(started, resultCode, picked == null ? null : new Intent().setData(picked));
		return settle();
	}

	/** Waits for the worker's decode, then runs what it handed back to the UI thread. */
	private JSONObject settle() throws Exception {
		// Because the worker has one thread, get() returns only after every task queued before
		// this no-op has finished.
		activity.worker.submit(() -> {}).get();
		shadowOf(Looper.getMainLooper()).idle();
		return answer();
	}

	private Uri image(int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Fully transparent pixels, so the later colour check shows how transparency is flattened
		// in the JPEG.
		bitmap.eraseColor(Color.TRANSPARENT);
		File file = new File(activity.getCacheDir(), "picked");
		try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
		return Uri.fromFile(file);
	}

	@Test
	public void picksAPhotoAsAShrunkWhiteJpeg() throws Exception {
		assertNull(post("ui.photo", "{}"));
		Intent started = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.getAction());
		assertEquals("image/*", started.getType());
		String url = pick(Activity.RESULT_OK, image(2400, 1000)).getJSONObject("result").getString("dataURL");
		assertTrue(url.startsWith("data:image/jpeg;base64,"));
		byte[] jpeg = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
		Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// The test expects a 2400×1000 source to come back as 1200×500, the same 12:5 ratio at
		// half size.
		assertEquals(1200, sent.getWidth());
		assertEquals(500, sent.getHeight());
		// The centre pixel is near white, so transparent areas end up white rather than black.
		assertTrue(Color.red(sent.getPixel(600, 250)) > 245 && Color.blue(sent.getPixel(600, 250)) > 245);
	}

	@Test
	public void copiesAtMost4000Chars() throws Exception {
		// 4001 characters are sent, and the clipboard is expected to hold exactly the first 4000.
		String text = "恰".repeat(4001);
		assertEquals("{\"id\":1,\"ok\":true,\"result\":{}}", post("ui.copy", "{\"text\":\"" + text + "\"}").toString());
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("恰好有你", clipboard.getPrimaryClip().getDescription().getLabel());
		assertEquals(text.substring(0, 4000), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void closesTheOpenRequestAsCancelledAndTakesOneAtATime() throws Exception {
		post("ui.confirm", "{}");
		// Id 2 fails as busy while confirm 1 is still open, and confirm 1 stays open; cancelling
		// it then answers id 1 with cancelled.
		assertEquals("请先完成当前操作", post("ui.date", "{}").getString("error"));
		assertEquals(cancelled(1), click(Button.class, "取消").toString());
		post("ui.confirm", "{}");
		// Back with a dialog open answers id 3 as cancelled and keeps the activity open.
		activity.onBackPressed();
		assertEquals(cancelled(3), answer().toString());
		assertFalse(activity.isFinishing());
		post("ui.photo", "{}");
		// A cancelled picker answers photo request 4 as cancelled.
		assertEquals(cancelled(4), pick(Activity.RESULT_CANCELED, null).toString());
		post("ui.confirm", "{}");
		// Dismiss (id 6) answers with an empty result and closes the dialog that confirm 5 opened.
		assertEquals("{\"id\":6,\"ok\":true,\"result\":{}}", post("ui.dismiss", "{}").toString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("当前版本不支持此操作", post("ui.share", "{}").getString("error"));
		// With nothing open, back reaches the default behaviour and finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failsBadInputAndFreesTheRequest() throws Exception {
		// An empty option list, a duplicate value and an empty label each fail with the generic
		// retry error.
		for (String params : new String[] {"{\"options\":[]}", "{\"options\":[{\"value\":\"a\",\"label\":\"甲\"},{\"value\":\"a\",\"label\":\"乙\"}]}",
				"{\"options\":[{\"value\":\"a\",\"label\":\"\"}]}"})
			assertEquals("操作未完成，请重试", post("ui.choose", params).getString("error"));
		// An impossible date (February 30) and a min later than max are both rejected.
		assertEquals("操作未完成，请重试", post("ui.date", "{\"min\":\"2000-02-30\"}").getString("error"));
		assertEquals("操作未完成，请重试", post("ui.date", "{\"min\":\"2001-01-01\",\"max\":\"2000-01-01\"}").getString("error"));
		// Sent without post, so the id counter does not move; the answer to non-JSON text carries
		// no id.
		send("不是 JSON");
		assertEquals("操作未完成，请重试", answer().getString("error"));
		post("ui.photo", "{}");
		File broken = new File(activity.getCacheDir(), "broken");
		// An empty file stands in for an unreadable image, giving the photo-specific error instead
		// of the generic one.
		new FileOutputStream(broken).close();
		assertEquals("无法读取这张照片，请重新选择", pick(Activity.RESULT_OK, Uri.fromFile(broken)).getString("error"));
		// Stays open (null), showing that none of the failures above left a request marked as
		// busy.
		assertNull(post("ui.confirm", "{}"));
	}

	@Test
	public void preselectsEnabledOptionsUpToTheLimit() throws Exception {
		post("ui.choose", "{\"multiple\":true,\"limit\":0,\"selected\":[\"a\",\"b\",\"c\"],\"options\":[{\"value\":\"a\",\"label\":\"甲\",\"disabled\":true},"
			+ "{\"value\":\"b\",\"label\":\"乙\"},{\"value\":\"c\",\"label\":\"丙\"}]}");
		// Of three preselected values, the disabled "a" is dropped, and with limit 0 only "b"
		// comes back.
		assertEquals("{\"id\":1,\"ok\":true,\"result\":{\"values\":[\"b\"]}}", click(Button.class, "确认").toString());
	}

	@Test
	public void ignoresAResultForAnotherRequest() throws Exception {
		post("ui.photo", "{}");
		// Request code 302 is not the picker's, so this result is ignored.
		activity.onActivityResult(302, Activity.RESULT_OK, new Intent().setData(image(10, 10)));
		// No answer arrives, and the photo request stays open, so the next call gets the busy
		// error.
		assertNull(settle());
		assertEquals("请先完成当前操作", post("ui.date", "{}").getString("error"));
	}
}
