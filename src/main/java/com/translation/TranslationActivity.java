/*
 * Takes the text from the intent extra, shows it at once and posts it as form field q to the
 * translation endpoint on a queue of its own. The raw reply string becomes the translation text. A
 * network error shows a toast and leaves that view as it was, and the queue is stopped in
 * onDestroy.
 */
package com.translation;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.briravik.english.book.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the page text handed over as "translate" and, under it, its Chinese translation from the
 * translation service.
 */
public class TranslationActivity extends Activity {
	private TextView translateText;
	private RequestQueue queue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_translate);
		// Declared final so the getParams override can read it when Volley builds the body.
		final String content = getIntent().getStringExtra("translate");
		((TextView) findViewById(R.id.show_content)).setText(content);
		translateText = (TextView) findViewById(R.id.translate_content_text);
		StringRequest request = new StringRequest(Request.Method.POST,
				"http://api.example:8080/englishbook/translate.php", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						translateText.setText(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(TranslationActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("q", content);
				return map;
			}
		};
		queue = Volley.newRequestQueue(getApplicationContext());
		// The request is sent once for each creation, so a recreated activity posts again.
		queue.add(request);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		queue.stop();
	}
}
