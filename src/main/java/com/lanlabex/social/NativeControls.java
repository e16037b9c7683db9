/*
 * Shows modal bottom sheets for choosing options, picking a date, confirming, or picking an
 * action, and launches the system image picker. Each request arrives as a method name with a JSON
 * payload and is answered through a MainActivity.Reply. Only one interactive request can be open
 * at a time: perform stores its reply in pending, and finish or dismiss clears it, closes the
 * sheet and delivers the result, with a cancellation reported as cancelled true. For photo
 * requests, the activity must forward its result to onPhotoResult, which downscales the image,
 * encodes it as JPEG and answers with a data URL.
 */
package com.lanlabex.social;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Modal bottom-sheet controls and photo picking shown on behalf of the activity bridge. */
final class NativeControls {
	/**
	 * Request code passed to startActivityForResult; onPhotoResult ignores results carrying any
	 * other code.
	 */
	private static final int PHOTO = 301;
	/**
	 * Opaque ARGB colours shared by the sheet, buttons and check marks.
	 */
	private static final int INK = 0xff302f2b, PAPER = 0xfff6f5f2, MUTED = 0xff777167;
	private final MainActivity activity;
	/**
	 * Sheet currently on screen, or null when none is shown or a photo pick is running; the
	 * dismiss listener compares against it to ignore events from earlier sheets.
	 */
	private Dialog dialog;
	/**
	 * Reply owed for the open request; non-null means busy, and it is cleared before answering so
	 * a reply is answered at most once.
	 */
	private MainActivity.Reply pending;
	/**
	 * Set only while a photo pick launched by perform is waiting, so onPhotoResult ignores stray
	 * results.
	 */
	private boolean photo;

	NativeControls(MainActivity activity) { this.activity = activity; }

	/**
	 * Converts density-independent pixels to rounded pixels, e.g. dp(24) at density 2.75 gives 66.
	 */
	private int dp(float v) { return Math.round(v * activity.getResources().getDisplayMetrics().density); }

	private GradientDrawable background(int color, float radius) {
		GradientDrawable value = new GradientDrawable();
		value.setColor(color);
		value.setCornerRadius(dp(radius));
		return value;
	}

	/**
	 * Check mark drawn beside each choice row: a rounded square for multi-select and a circle for
	 * single-select, outlined when unselected and filled with a tick when selected.
	 */
	private Drawable choiceMark(boolean selected, boolean square) {
		return new Drawable() {
			private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			@Override
			public int getIntrinsicWidth() { return dp(24); }
			@Override
			public int getIntrinsicHeight() { return dp(24); }
			@Override
			public void setAlpha(int alpha) { paint.setAlpha(alpha); }
			@Override
			public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
			@Override
			public int getOpacity() { return PixelFormat.TRANSLUCENT; }

			@Override
			public void draw(Canvas canvas) {
				Rect bounds = getBounds();
				// The 2dp inset leaves a 20dp box inside the 24dp mark, so a 12dp radius draws a
				// full circle and 6dp a rounded square.
				float inset = dp(2), radius = square ? dp(6) : dp(12);
				RectF oval = new RectF(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
				paint.setColor(selected ? INK : 0xffc8c3b8);
				paint.setStrokeWidth(dp(1.25f));
				paint.setStyle(selected ? Paint.Style.FILL : Paint.Style.STROKE);
				canvas.drawRoundRect(oval, radius, radius, paint);
				if (selected) {
					paint.setColor(PAPER);
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(dp(1.5f));
					paint.setStrokeCap(Paint.Cap.ROUND);
					paint.setStrokeJoin(Paint.Join.ROUND);
					Path path = new Path();
					// Tick points are dp offsets from the top-left of the bounds and fall inside
					// the filled 20dp shape.
					path.moveTo(bounds.left + dp(7), bounds.top + dp(12));
					path.lineTo(bounds.left + dp(10), bounds.top + dp(15));
					path.lineTo(bounds.left + dp(17), bounds.top + dp(8));
					canvas.drawPath(path, paint);
				}
			}
		};
	}

	private TextView label(String text, int sp, int color) {
		TextView value = new TextView(activity);
		value.setText(text);
		value.setTextSize(sp);
		value.setTextColor(color);
		return value;
	}

	private Button button(String title, boolean primary) {
		Button value = new Button(activity);
		value.setText(title);
		value.setAllCaps(false);
		value.setTextSize(16);
		value.setTextColor(primary ? PAPER : INK);
		value.setBackground(background(primary ? INK : 0xffeae6df, 25));
		// Removing the state animator and elevation keeps the rounded background flat, with no
		// raised shadow when pressed.
		value.setStateListAnimator(null);
		value.setElevation(0);
		value.setMinHeight(dp(50));
		value.setPadding(dp(20), dp(10), dp(20), dp(10));
		return value;
	}

	/**
	 * Fields are cleared before dismissing, so the dismiss listener sees pending as null and does
	 * not answer a second time; the reply then gets the result.
	 */
	private void finish(JSONObject result) {
		MainActivity.Reply reply = pending;
		pending = null;
		photo = false;
		Dialog closing = dialog;
		dialog = null;
		if (closing != null) closing.dismiss();
		if (reply != null) reply.ok(result);
	}

	/**
	 * Answers the open request with cancelled true and returns whether there was one to cancel.
	 */
	boolean dismiss() {
		if (pending == null) return false;
		finish(MainActivity.object("cancelled", true));
		return true;
	}

	void perform(String method, JSONObject request, MainActivity.Reply reply) throws Exception {
		// Cancels any open request, which answers that request, and then acknowledges this call
		// with an empty object.
		if (method.equals("ui.dismiss")) {
			dismiss();
			reply.ok(new JSONObject());
			return;
		}
		if (method.equals("ui.copy")) {
			String text = request.optString("text");
			// Keeps at most the first 4000 characters; a missing text field becomes an empty clip.
			text = text.substring(0, Math.min(4000, text.length()));
			ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText("恰好有你", text));
			reply.ok(new JSONObject());
			return;
		}
		// Copy and dismiss run above this point even while busy; every other method is refused
		// while a request is open.
		if (pending != null) { reply.fail("请先完成当前操作"); return; }
		if (!Set.of("ui.choose", "ui.date", "ui.confirm", "ui.actions", "ui.photo").contains(method)) { reply.fail("当前版本不支持此操作"); return; }
		// Set before any building, so an exception anywhere below still reaches the catch block
		// and answers this reply with a failure.
		pending = reply;
		try {
			View currentFocus = activity.getCurrentFocus();
			if (currentFocus != null) {
				InputMethodManager closingInput = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				closingInput.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
			}
			// Photo requests show no sheet; the reply stays in pending until onPhotoResult.
			if (method.equals("ui.photo")) {
				photo = true;
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
					.setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
				activity.startActivityForResult(intent, PHOTO);
				return;
			}
			dialog = new Dialog(activity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LinearLayout root = new LinearLayout(activity);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setFocusableInTouchMode(true);
			root.setPadding(dp(24), dp(12), dp(24), dp(24));
			root.setBackground(background(PAPER, 28));

			View grip = new View(activity);
			grip.setBackground(background(0xffd5d0c7, 3));
			LinearLayout.LayoutParams gripParams = new LinearLayout.LayoutParams(dp(34), dp(4));
			gripParams.gravity = Gravity.CENTER_HORIZONTAL;
			gripParams.bottomMargin = dp(18);
			root.addView(grip, gripParams);

			LinearLayout titleRow = new LinearLayout(activity);
			titleRow.setGravity(Gravity.CENTER_VERTICAL);
			TextView title = label(request.optString("title", "请选择"), 22, INK);
			title.setAccessibilityHeading(true);
			// Zero width with weight 1 lets the title take all space left after the cancel
			// button's natural width.
			titleRow.addView(title, new LinearLayout.LayoutParams(0, dp(52), 1));
			Button close = button("取消", false);
			close.setContentDescription("取消并关闭");
			close.setOnClickListener(closeClick -> dismiss());
			titleRow.addView(close);
			root.addView(titleRow);

			// Each builder may throw on a bad payload, which lands in the catch block.
			switch (method) {
				case "ui.choose" -> choices(root, request);
				case "ui.date" -> date(root, request);
				case "ui.confirm" -> confirm(root, request);
				case "ui.actions" -> actions(root, request);
			}
			dialog.setContentView(root);
			// Back press or an outside tap cancels, which is answered as cancelled.
			dialog.setOnCancelListener(cancel -> dismiss());
			// Covers dismissals not made through finish; the identity check ignores a late event
			// from a sheet that has already been replaced.
			dialog.setOnDismissListener(closed -> { if (pending != null && dialog == closed) dismiss(); });
			dialog.show();
			Window sheet = dialog.getWindow();
			sheet.setBackgroundDrawableResource(android.R.color.transparent);
			sheet.setGravity(Gravity.BOTTOM);
			// The choice sheet gets a fixed 82% of screen height so its list has room to scroll,
			// e.g. 2400px gives 1968px; the other sheets size to their content.
			int newHeight = method.equals("ui.choose")
				? (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.82)
				: WindowManager.LayoutParams.WRAP_CONTENT;
			sheet.setLayout(WindowManager.LayoutParams.MATCH_PARENT, newHeight);
			sheet.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			sheet.setDimAmount(0.28f);
			if (method.equals("ui.choose")) {
				// Shrink the sheet to the visible area when the keyboard opens.
				root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
					Rect visible = new Rect();
					root.getWindowVisibleDisplayFrame(visible);
					// When the keyboard leaves a visible frame of 1100px, the sheet shrinks to
					// 1100px. Heights of 180dp or less are ignored, and the sheet is only resized
					// when its height differs, which avoids relaying out on every pass.
					int usable = Math.min(newHeight, visible.height());
					if (usable > dp(180) && sheet.getAttributes().height != usable)
						sheet.setLayout(WindowManager.LayoutParams.MATCH_PARENT, usable);
				});
			}
		} catch (Exception error) {
			// Same cleanup as finish, but the stored reply receives a failure message instead of a
			// result.
			MainActivity.Reply failed = pending;
			pending = null;
			photo = false;
			if (dialog != null) { dialog.dismiss(); dialog = null; }
			if (failed != null) failed.fail("操作未完成，请重试");
		}
	}

	private void choices(LinearLayout root, JSONObject request) throws JSONException {
		JSONArray raw = request.getJSONArray("options");
		// One to 1000 options are accepted; otherwise the request fails.
		if (raw.length() == 0 || raw.length() > 1000) throw new JSONException("options");
		ArrayList<JSONObject> options = new ArrayList<>();
		HashSet<String> identifiers = new HashSet<>();
		for (int index = 0; index < raw.length(); index++) {
			JSONObject option = raw.getJSONObject(index);
			// Each value must be unique and each label non-empty; getString also throws when
			// either key is missing.
			if (!identifiers.add(option.getString("value")) || option.getString("label").isEmpty()) throw new JSONException("duplicate or empty option");
			options.add(option);
		}
		boolean multiple = request.optBoolean("multiple");
		// Single choice always has a limit of 1. Multiple choice clamps limit to 1 to 50, so 0
		// becomes 1, 80 becomes 50, and a missing limit gives 1.
		int limit = multiple ? Math.max(1, Math.min(50, request.optInt("limit", 1))) : 1;
		LinkedHashSet<String> selection = new LinkedHashSet<>();
		JSONArray preselected = request.optJSONArray("selected");
		// Walks options in list order and adds preselected values that are not disabled until the
		// limit is reached; e.g. limit 2 with a, b and c preselected keeps a and b.
		for (JSONObject option : options) {
			if (preselected == null || selection.size() >= limit) break;
			for (int index = 0; index < preselected.length(); index++)
				if (!option.optBoolean("disabled") && option.optString("value").equals(preselected.optString(index)))
					selection.add(preselected.optString(index));
		}
		// Always created because render reads its text, but it is added to the sheet only when
		// there are more than 10 options.
		EditText search = new EditText(activity);
		search.setSingleLine(true);
		search.setTextSize(16);
		search.setHint("搜索" + request.optString("title", "选项"));
		search.setPadding(dp(16), dp(10), dp(16), dp(10));
		search.setBackground(background(0xffeae6df, 14));
		if (options.size() > 10) {
			LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
			searchParams.topMargin = dp(16);
			root.addView(search, searchParams);
		}
		TextView status = label("", 13, MUTED);
		status.setPadding(0, dp(16), 0, dp(12));
		root.addView(status);
		ScrollView scroll = new ScrollView(activity);
		scroll.setFillViewport(false);
		LinearLayout rows = new LinearLayout(activity);
		rows.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(rows);
		// Zero height with weight 1 makes the list fill the space between the status line and the
		// confirm button.
		root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		Button done = button("确认", true);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
		buttonParams.topMargin = dp(16);
		root.addView(done, buttonParams);
		// One-element holder so the rendering lambda can rerun itself from the row click
		// listeners.
		Runnable[] render = new Runnable[1];
		render[0] = () -> {
			rows.removeAllViews();
			// An empty query matches every option; matching is against label plus group, so typing
			// a group name lists that whole group.
			String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
			int visible = 0;
			String previousGroup = "";
			status.setText(multiple ? "可以多选 · 已选 " + selection.size() + " / " + limit : "选择一项");
			// Single choice cannot be confirmed until a row is chosen, while multiple choice may
			// be confirmed with nothing selected.
			done.setEnabled(multiple || !selection.isEmpty());
			done.setAlpha(done.isEnabled() ? 1 : .4f);
			for (JSONObject option : options) {
				String value = option.optString("value"), optionLabel = option.optString("label"), group = option.optString("group");
				if (!(optionLabel + group).toLowerCase(Locale.ROOT).contains(query)) continue;
				visible++;
				// A header appears whenever the group differs from the previous visible row, so
				// options of one group that are not adjacent repeat the header.
				if (!group.isEmpty() && !group.equals(previousGroup)) {
					TextView header = label(group, 13, MUTED);
					header.setPadding(0, dp(16), 0, dp(8));
					rows.addView(header); previousGroup = group;
				}
				boolean chosen = selection.contains(value);
				// With limit 2 and two rows chosen, every unchosen row is disabled and the chosen
				// rows stay enabled so they can be cleared; disabled options are never enabled.
				boolean enabled = !option.optBoolean("disabled") && (!multiple || chosen || selection.size() < limit);
				CheckedTextView row = new CheckedTextView(activity);
				row.setText(optionLabel);
				row.setTextSize(17);
				row.setTextColor(INK);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setPadding(dp(6), dp(16), dp(6), dp(16));
				row.setMinHeight(dp(56));
				row.setCheckMarkDrawable(choiceMark(chosen, multiple));
				row.setChecked(chosen);
				row.setEnabled(enabled);
				row.setAlpha(enabled ? 1 : .4f);
				row.setContentDescription(optionLabel + (chosen ? "，已选" : ""));
				// chosen is captured at render time; each click rebuilds every row, so the
				// captured value matches the current selection.
				row.setOnClickListener(selectClick -> {
					if (multiple) {
						if (chosen) selection.remove(value); else selection.add(value);
					} else { selection.clear(); selection.add(value); }
					// Drops search focus and hides the keyboard so the sheet can return to full
					// height after a pick.
					search.clearFocus(); root.requestFocus();
					((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(search.getWindowToken(), 0);
					selectClick.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
					render[0].run();
				});
				rows.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				View divider = new View(activity);
				divider.setBackgroundColor(0xffe5e0d7);
				rows.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
			}
			if (visible == 0) {
				TextView empty = label("没有找到相关选项", 16, MUTED);
				empty.setPadding(0, dp(30), 0, dp(30)); empty.setGravity(Gravity.CENTER);
				rows.addView(empty);
			}
		};
		search.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence value, int start, int count, int replacement) {}
			@Override public void onTextChanged(CharSequence value, int start, int replaced, int count) { render[0].run(); }
			@Override public void afterTextChanged(Editable value) {}
		});
		done.setOnClickListener(doneClick -> {
			JSONArray selectedValues = new JSONArray();
			// Values are returned in option order, not in the order they were clicked.
			for (JSONObject option : options) if (selection.contains(option.optString("value"))) selectedValues.put(option.optString("value"));
			finish(MainActivity.object("values", selectedValues));
		});
		render[0].run();
	}

	private void date(LinearLayout root, JSONObject request) throws Exception {
		// Strict parsing rejects dates like 2023-02-30; an invalid min or max throws and the
		// request fails.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		format.setLenient(false);
		Date minimum = format.parse(request.optString("min", "1900-01-01"));
		Date maximum = format.parse(request.optString("max", format.format(new Date())));
		if (minimum == null || maximum == null || minimum.after(maximum)) throw new IllegalArgumentException("date");
		// Defaults to 26 years before now unless value parses; an unparseable value is ignored.
		Calendar selected = Calendar.getInstance();
		selected.add(Calendar.YEAR, -26);
		try { Date day = format.parse(request.optString("value")); if (day != null) selected.setTime(day); }
		catch (ParseException ignored) { }
		// Clamps the start date into range, e.g. with min 2000-01-01 a default earlier than that
		// starts at the minimum.
		selected.setTimeInMillis(Math.max(minimum.getTime(), Math.min(maximum.getTime(), selected.getTimeInMillis())));
		// A locale-specific context makes the picker show Simplified Chinese labels whatever the
		// device locale is.
		Configuration configuration = new Configuration(activity.getResources().getConfiguration());
		configuration.setLocale(Locale.SIMPLIFIED_CHINESE);
		Context chineseContext = activity.createConfigurationContext(configuration);
		DatePicker picker = new DatePicker(chineseContext, null, 0, R.style.LanlabexDatePicker);
		picker.setCalendarViewShown(false);
		picker.setMinDate(minimum.getTime());
		picker.setMaxDate(maximum.getTime());
		// Calendar and DatePicker months are zero-based, so no adjustment is needed here.
		picker.init(selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH), null);
		root.addView(picker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		Button done = button("确认", true);
		root.addView(done, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));
		done.setOnClickListener(doneClick -> {
			// Clearing focus commits a value still being typed into a picker field before it is
			// read.
			picker.clearFocus();
			// Adds one to the zero-based month, e.g. year 1999, month 0, day 5 gives 1999-01-05.
			finish(MainActivity.object("value", String.format(Locale.US, "%04d-%02d-%02d", picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth())));
		});
	}

	private void confirm(LinearLayout root, JSONObject request) {
		String message = request.optString("message");
		if (!message.isEmpty()) {
			TextView body = label(message, 16, MUTED);
			body.setLineSpacing(dp(5), 1);
			body.setPadding(0, dp(20), 0, dp(28));
			root.addView(body);
		}
		// Confirming returns confirmed true; the shared cancel button yields cancelled instead.
		Button confirm = button(request.optString("confirmText", "确认"), true);
		if (request.optBoolean("destructive")) confirm.setBackground(background(0xff9c4f40, 25));
		root.addView(confirm, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));
		confirm.setOnClickListener(confirmClick -> finish(MainActivity.object("confirmed", true)));
	}

	private void actions(LinearLayout root, JSONObject request) throws JSONException {
		JSONArray actions = request.getJSONArray("options");
		for (int index = 0; index < actions.length(); index++) {
			JSONObject action = actions.getJSONObject(index);
			// A missing label throws and the request fails; disabled actions are shown faded and
			// do not respond to taps.
			Button actionButton = button(action.getString("label"), false);
			actionButton.setEnabled(!action.optBoolean("disabled"));
			actionButton.setAlpha(actionButton.isEnabled() ? 1 : .4f);
			LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
			actionParams.topMargin = dp(12);
			root.addView(actionButton, actionParams);
			// Answers with the action's value, or an empty string when it has none.
			actionButton.setOnClickListener(actionClick -> finish(MainActivity.object("value", action.optString("value"))));
		}
	}

	void onPhotoResult(int requestCode, int resultCode, Intent data) {
		// Ignores results with another request code, results arriving when no pick is waiting, and
		// results for a request that was already answered.
		if (requestCode != PHOTO || !photo || pending == null) return;
		// A cancelled or empty pick answers the request as cancelled.
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			dismiss();
			return;
		}
		Uri source = data.getData();
		// Captured so the later callbacks can check that this request is still the open one and
		// drop their answer otherwise.
		MainActivity.Reply reply = pending;
		activity.worker.execute(() -> {
			try {
				// Downscale to at most 1200px on the long side and flatten onto white as JPEG.
				Bitmap decoded = ImageDecoder.decodeBitmap(ImageDecoder.createSource(activity.getContentResolver(), source), (decoder, information, ignored) -> {
					int width = information.getSize().getWidth(), height = information.getSize().getHeight();
					// A 4000x3000 image scales by 0.3 to 1200x900; an 800x600 image keeps scale 1.
					float scale = Math.min(1f, 1200f / Math.max(width, height));
					decoder.setTargetSize(Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)));
					decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
				});
				// RGB_565 has no alpha, so the white fill drawn first turns transparent areas
				// white.
				Bitmap opaque = Bitmap.createBitmap(decoded.getWidth(), decoded.getHeight(), Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(opaque);
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(decoded, 0, 0, null);
				decoded.recycle();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				opaque.compress(Bitmap.CompressFormat.JPEG, 82, bytes);
				// Re-encodes at quality 55 when quality 82 exceeds 1,350,000 bytes; still more
				// than 1,450,000 bytes fails.
				if (bytes.size() > 1_350_000) { bytes.reset(); opaque.compress(Bitmap.CompressFormat.JPEG, 55, bytes); }
				opaque.recycle();
				if (bytes.size() > 1_450_000) throw new IOException("large");
				// Base64 adds about a third, so the 1,450,000-byte ceiling gives at most 1,933,336
				// characters.
				String encoded = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
				activity.runOnUiThread(() -> { if (reply == pending) finish(MainActivity.object("dataURL", "data:image/jpeg;base64," + encoded)); });
			} catch (Exception | OutOfMemoryError ignored) {
				activity.runOnUiThread(() -> {
					if (reply != pending) return;
					// No sheet exists during a photo pick, so clearing the fields is enough before
					// the failure is sent.
					pending = null;
					photo = false;
					reply.fail("无法读取这张照片，请重新选择");
				});
			}
		});
	}
}
