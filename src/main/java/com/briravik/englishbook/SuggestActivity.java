/*
 * Collects a suggestion and posts it to a remote server. The text must be 1 to 150 characters
 * long, and the typed verification code must match the one shown. The submission uses a Volley
 * request queue that is created in onCreate and stopped in onDestroy. If the server confirms the
 * submission, a new verification code is shown.
 */
package com.briravik.englishbook;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.briravik.english.book.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SuggestActivity extends Activity implements View.OnClickListener {

	private EditText suggestEdit;
	private EditText suggestCodeEdit;
	private TextView suggestCodeText;
	private Button suggestButton;
	private RequestQueue requestQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggest);
		requestQueue = Volley.newRequestQueue(getApplicationContext());
		suggestEdit = (EditText) findViewById(R.id.suggest_edit);
		suggestCodeEdit = (EditText) findViewById(R.id.suggest_code_edit);
		suggestCodeText = (TextView) findViewById(R.id.suggest_code_text);
		suggestButton = (Button) findViewById(R.id.suggest_button);
		// Verification code built from four random numbers between 1 and 10
		String randomCode = String.valueOf((int) (Math.random() * 10.0 + 1.0)) + String.valueOf((int) (Math.random() * 10.0 + 1.0));
		// Each part can be 10, so the code ranges from 4 to 8 characters; for example, parts 3,
		// 10, 7 and 1 give "31071".
		randomCode = randomCode + String.valueOf((int) (Math.random() * 10.0 + 1.0)) + String.valueOf((int) (Math.random() * 10.0 + 1.0));
		suggestCodeText.setText(randomCode);
		suggestButton.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Every submission goes through the one queue, which stops with the screen.
		requestQueue.stop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.suggest_button:
			// Length counts UTF-16 chars of the raw text, so text of only spaces passes the empty
			// check.
			if (suggestEdit.getText().toString().length() < 1) {
				Toast.makeText(this, "建议不能空！", Toast.LENGTH_SHORT).show();
			} else if (suggestEdit.getText().toString().length() > 150) {
				Toast.makeText(this, "建议不能超过150个字符！", Toast.LENGTH_SHORT).show();
			} else {
				// The match is an exact string comparison, so extra spaces or digits make the code
				// wrong.
				if (suggestCodeText.getText().toString().equals(suggestCodeEdit.getText().toString())) {
					commit();
				} else {
					Toast.makeText(this, "验证码不正确！", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}

	private void commit() {
		StringRequest suggestRequest = new StringRequest(Request.Method.POST, "https://www.suggest-server.example:8080/englishbook/suggest.php", new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// Only this exact response body counts as success; any other body shows the
				// failure toast.
				if ("addSuggestSuccess".equals(response)) {
					Toast.makeText(SuggestActivity.this, "提交成功！", Toast.LENGTH_SHORT).show();
					// A new code is shown after each success, but the suggestion text stays, so
					// resending needs the new code.
					String randomCode = String.valueOf((int) (Math.random() * 10.0 + 1.0)) + String.valueOf((int) (Math.random() * 10.0 + 1.0));
					randomCode = randomCode + String.valueOf((int) (Math.random() * 10.0 + 1.0)) + String.valueOf((int) (Math.random() * 10.0 + 1.0));
					suggestCodeText.setText(randomCode);
				} else {
					Toast.makeText(SuggestActivity.this, "提交失败！", Toast.LENGTH_SHORT).show();
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Reached when Volley reports a network or HTTP error, not when the server returns
				// an unexpected body.
				Toast.makeText(SuggestActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
			}

		}) {
			@Override
			protected Map<String, String> getParams() {
				// The timestamp has 14 digits, from year down to second, in the device's default
				// time zone.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
				Date curDate = new Date(System.currentTimeMillis());
				String str = formatter.format(curDate);
				Map<String, String> map = UserActivity.getLoginInfo(SuggestActivity.this);
				// With no stored login or an empty username, only a fixed anonymous username is
				// sent.
				if (map == null || "".equals(map.get("username"))) {
					map = new HashMap<String, String>();
					map.put("username", "匿名");
				} else {
					map = UserActivity.getLoginInfo(SuggestActivity.this);
				}
				// These keys go alongside any login entries already in the map and overwrite
				// entries with the same name.
				map.put("cmd", "addSuggest");
				map.put("suggest", suggestEdit.getText().toString());
				map.put("time", str);
				return map;
			}
		};
		requestQueue.add(suggestRequest);
	}
}
