/*
 * Runs one screen with three panels (register, login and account), switched by three tab labels,
 * and sends every request to a single user.php endpoint through one shared Volley queue. The
 * username and password saved in the "config" preferences act as the session. Login and register
 * store them on success, loadUser posts them back to fetch the account and open the account panel,
 * and exit overwrites them with empty strings. Each call is a form POST whose "cmd" field selects
 * the action, and each reply is a plain status string, or JSON for getUser. Each form shows a
 * locally generated code that the user must retype before the form is sent.
 */
package com.briravik.englishbook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.billing.Billing;
import com.briravik.english.book.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ResourceAsColor")
public class UserActivity extends Activity implements OnClickListener {

	private Button registerButton;
	/**
	 * Register form inputs: registerCode is where the user retypes the check code, and
	 * registerCodeText displays the generated code.
	 */
	private EditText registerName,registerPwd,registerMail,registerPwd2
	,registerCode;
	private TextView registerCodeText;
	
	private EditText loginName,loginPwd,loginCodeEdit;
	private TextView loginCode;
	private Button loginButton;

	private TextView userName,userMoney,registerTextView,userTextView,loginTextView;

	private LinearLayout user_layout,register_layout,login_layout;

	/**
	 * Account panel inputs: old and new password, the recharge amount, and the retyped check code
	 * that is compared against userCode.
	 */
	private EditText oldPwd,newPwd,addMoneyEdit,userCodeEdit;
	private Button userButton,exitButton,addMoneyButton;

	private TextView userCode;

	/**
	 * Set to the activity in onCreate so that addMoney and the updatMoney request body can read
	 * preferences through it.
	 */
	private Context context;

	/**
	 * Built once from the application context in onCreate and shared by every request this screen
	 * sends.
	 */
	private RequestQueue requestQueue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		requestQueue = Volley.newRequestQueue(getApplicationContext());
		setContentView(R.layout.activity_user);
		registerButton = (Button) findViewById(R.id.resistor_button);//注册按钮
		registerName = (EditText) findViewById(R.id.resistor_name_text);//注册账号
		registerPwd = (EditText) findViewById(R.id.resistor_pwd_text);//注册密码
		registerPwd2 = (EditText) findViewById(R.id.resistor_pwd_text2);//重复密码
		registerMail = (EditText) findViewById(R.id.resistor_mail_text);//邮箱
		registerCode = (EditText) findViewById(R.id.resistor_code_edit);//验证码
		registerCodeText = (TextView) findViewById(R.id.resistor_code_text);//验证码
		registerCode = (EditText) findViewById(R.id.resistor_code_edit);//验证码
		loginCode = (TextView) findViewById(R.id.login_code_text);//验证码
		loginName = (EditText) findViewById(R.id.login_name_text);//登陆账号
		loginPwd = (EditText) findViewById(R.id.login_pwd_text);//登陆密码
		loginCodeEdit = (EditText) findViewById(R.id.login_code_edit);//验证码
		loginButton = (Button) findViewById(R.id.login_button);//登陆按钮
		userButton = (Button) findViewById(R.id.user_button);//修改密码
		userMoney = (TextView) findViewById(R.id.user_money_textview);//当前金额
		userName = (TextView) findViewById(R.id.user_name_textview);//当前账号
		userCode = (TextView) findViewById(R.id.user_code_text);
		userCodeEdit = (EditText) findViewById(R.id.user_code_edit);//验证码
		exitButton = (Button) findViewById(R.id.user_exit);//退出登陆
		addMoneyButton = (Button) findViewById(R.id.user_addmoney_button);//充值
		addMoneyEdit = (EditText) findViewById(R.id.user_addmoney_edit);//充值金额
		oldPwd = (EditText) findViewById(R.id.user_pwd_text);//旧密码
		newPwd = (EditText) findViewById(R.id.user_pwd_text2);//新密码
		userTextView = (TextView) findViewById(R.id.user_text);
		registerTextView = (TextView) findViewById(R.id.resistor_text);
		register_layout = (LinearLayout) findViewById(R.id.resistor_layout);//注册界面
		login_layout = (LinearLayout) findViewById(R.id.login_layout);//登陆界面
		user_layout = (LinearLayout) findViewById(R.id.user_layout);//个人中心界面
		loginTextView = (TextView) findViewById(R.id.login_text);
		// All eight clickable views share this activity as listener, and onClick dispatches on the
		// view id.
		registerTextView.setOnClickListener(this);
		userTextView.setOnClickListener(this);
		loginTextView.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		userButton.setOnClickListener(this);
		exitButton.setOnClickListener(this);
		addMoneyButton.setOnClickListener(this);
		
		//生成验证码
		String s = String.valueOf((int)(Math.random()*10+1))+
				String.valueOf((int)(Math.random()*10+1));
		// Each part is (int)(random*10+1), an integer from 1 to 10, so the joined code has four to
		// eight characters: parts 3, 10, 7, 1 give "31071". All three forms start with the same
		// code, and later each form's code is replaced separately after its own request gets a
		// reply.
		s = s + String.valueOf((int)(Math.random()*10+1))+
				String.valueOf((int)(Math.random()*10+1));
		registerCodeText.setText(s);
		loginCode.setText(s);
		userCode.setText(s);
		//登陆
		loadUser();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 所有请求共用一个队列，界面关闭时停止
		requestQueue.stop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.resistor_button:
			register();
			break;
		case R.id.login_button:
			login();
			break;
		case R.id.user_button:
			updatePwd();
			break;
		case R.id.user_exit:
			// Empty strings are stored rather than removing the keys, and getLoginInfo returns ""
			// for both, which addMoney and updatMoney read as logged out. Only the local labels
			// are reset; nothing is sent to the server.
			this.saveLoginInfo(this, "", "");
			userName.setText("未登入");
			userMoney.setText("0");
			Toast.makeText(this, "退出成功！", Toast.LENGTH_SHORT).show();
			break;
		case R.id.user_addmoney_button:
			addMoney();
			break;
		// Tab handling: the chosen label gets the highlight colour, the other two get the plain
		// one, and only the matching panel stays visible. loadUser's success path repeats this
		// account-tab case.
		case R.id.user_text:
			userTextView.setBackgroundColor(Color.parseColor("#7F33B5E5"));
			registerTextView.setBackgroundColor(Color.parseColor("#F7F7F8"));
			loginTextView.setBackgroundColor(Color.parseColor("#F7F7F8"));
			register_layout.setVisibility(LinearLayout.GONE);
			login_layout.setVisibility(LinearLayout.GONE);
			user_layout.setVisibility(LinearLayout.VISIBLE);
			break;
		case R.id.login_text:
			loginTextView.setBackgroundColor(Color.parseColor("#7F33B5E5"));
			userTextView.setBackgroundColor(Color.parseColor("#F7F7F8"));
			registerTextView.setBackgroundColor(Color.parseColor("#F7F7F8"));
			register_layout.setVisibility(LinearLayout.GONE);
			login_layout.setVisibility(LinearLayout.VISIBLE);
			user_layout.setVisibility(LinearLayout.GONE);
			break;
		case R.id.resistor_text:
			registerTextView.setBackgroundColor(Color.parseColor("#7F33B5E5"));
			userTextView.setBackgroundColor(Color.parseColor("#F7F7F8"));
			loginTextView.setBackgroundColor(Color.parseColor("#F7F7F8"));
			register_layout.setVisibility(LinearLayout.VISIBLE);
			login_layout.setVisibility(LinearLayout.GONE);
			user_layout.setVisibility(LinearLayout.GONE);
			break;
		default:
			break;
		}
	}
	
	private void addMoney(){
		Map<String, String> data = new HashMap<String, String>();
		Map<String, String> map = this.getLoginInfo(context);
		// A blank or non-numeric amount falls back to 0 here and is then rejected by the money < 1
		// check below, as is an input such as "0.5".
		float money;
		try {
			money = Float.valueOf(addMoneyEdit.getText().toString());
		} catch (NumberFormatException e) {
			money = 0;
		}
		// Logged out means the saved username is empty, as after exit or before any login.
		if(map == null || "".equals(map.get(("username")))){
			Toast.makeText(this, "未登入请登入后充值！", Toast.LENGTH_SHORT).show();
		} else {
			if (money < 1) {
				Toast.makeText(this, "充值金额必须大于1元", Toast.LENGTH_SHORT).show();
			}
			else {
				// Order id: a yyyyMMddHHmmss timestamp followed by an integer from 1 to 10000, for
				// example the timestamp digits followed by "4821".
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
				Date curDate = new Date(System.currentTimeMillis());
				String str = formatter.format(curDate);
				String paymoney = str + String.valueOf((int)(Math.random()*10000+1));
				// The server update is sent only when Billing.pay returns true for this id and
				// amount; otherwise only a toast is shown.
				if (Billing.pay(paymoney, money)) {
					updatMoney(money);
				} else {
					Toast.makeText(this, "充值未完成：订单未支付！", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Posts cmd=updateMoney with the saved username and password plus the amount. On
	 * "updateMoneySuccess" it calls loadUser, so the balance shown comes from the server; any
	 * other reply is reported as a failure.
	 */
	private void updatMoney(final float price){
        StringRequest stringRequest = new StringRequest(Method.POST, "https://api.example:8080/englishbook/user.php", 
        		new Response.Listener<String>(){

					@Override
					public void onResponse(String response) {
						if("updateMoneySuccess".equals(response)){
							Toast.makeText(UserActivity.this, "充值成功！", 
									Toast.LENGTH_SHORT).show();
							UserActivity.this.loadUser();
						} else {
							Toast.makeText(UserActivity.this, "充值失败！", 
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener(){

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(UserActivity.this, "网络连接失败！", 
						Toast.LENGTH_SHORT).show();
					}
					
				}){
			 
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				// The saved-credentials map is reused as the form body, so the server receives
				// username, password, cmd and money; String.valueOf on a float turns 5 into "5.0".
				map = UserActivity.getLoginInfo(context);
				map.put("cmd", "updateMoney");
				map.put("money", String.valueOf(price));
				return map;
			}
        };
        Map<String, String> map = new HashMap<String, String>();
		map = this.getLoginInfo(context);
		// The request is queued only while a username is saved; the body reads preferences again
		// when Volley builds it.
		if(map != null && !"".equals(map.get("username"))){
			requestQueue.add(stringRequest);
		}
	}
	
	/**
	 * The checks run in order and stop at the first failing one with its message; only when all
	 * pass is cmd=updatePwd posted.
	 */
	private void updatePwd(){
		if(oldPwd.getText().toString().length() < 1){
			Toast.makeText(this, "旧密码不能为空", Toast.LENGTH_SHORT).show();
		} else if(newPwd.getText().toString().length() < 1){
			Toast.makeText(this, "新密码不能为空", Toast.LENGTH_SHORT).show();
		} else if (!userCode.getText().equals(userCodeEdit.getText().toString())) {
			Toast.makeText(this, "验证码错误！", Toast.LENGTH_SHORT).show();
		} else {
	        StringRequest stringRequest = new StringRequest(Method.POST, "https://api.example:8080/englishbook/user.php", 
	        		new Response.Listener<String>(){

						@Override
						public void onResponse(String response) {
							if("updateSuccess".equals(response)){
								Toast.makeText(UserActivity.this, "修改成功！", 
										Toast.LENGTH_SHORT).show();
								// The saved password is replaced with the new one so that later
								// loadUser and updatMoney calls send the current credentials. The
								// username comes from the account label that loadUser filled.
								UserActivity.this.saveLoginInfo(UserActivity.this, 
										UserActivity.this.userName.getText().toString(), 
										UserActivity.this.newPwd.getText().toString());
								UserActivity.this.userCodeEdit.setText("");
								UserActivity.this.oldPwd.setText("");
								UserActivity.this.newPwd.setText("");
							} else {
								Toast.makeText(UserActivity.this, "修改失败！", 
										Toast.LENGTH_SHORT).show();
							}
							// A new check code is shown after every server reply, success or not,
							// so the next attempt needs the new code; a network error keeps the
							// old one.
							String s = String.valueOf((int)(Math.random()*10+1))+String.valueOf((int)(Math.random()*10+1));
							s = s + String.valueOf((int)(Math.random()*10+1))+String.valueOf((int)(Math.random()*10+1));
							UserActivity.this.userCode.setText(s);
						}
					}, new Response.ErrorListener(){

						@Override
						public void onErrorResponse(VolleyError error) {
							Toast.makeText(UserActivity.this, "网络连接失败！", 
							Toast.LENGTH_SHORT).show();
						}
						
					}){
				 
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> map = new HashMap<String, String>();
					map.put("cmd", "updatePwd");
					map.put("newpassword", newPwd.getText().toString());
					map.put("password", oldPwd.getText().toString());
					// The username is read from the account label, i.e. the name loadUser last
					// displayed, not from a form field.
					map.put("username", userName.getText().toString());
					return map;
				}
	        };
	        requestQueue.add(stringRequest);
		}
	}
	
	/**
	 * Posts cmd=getUser with the saved credentials. A "getUserFail" reply leaves the screen as it
	 * is. Any other reply is parsed as JSON: the account tab is selected, a new account check code
	 * is drawn, and the first entry of userList fills the name and balance labels.
	 */
	private void loadUser(){
        StringRequest stringRequest = new StringRequest(Method.POST, "https://api.example:8080/englishbook/user.php", 
        		new Response.Listener<String>(){

					@Override
					public void onResponse(String response) {
						// Empty branch: a failed lookup changes nothing on screen.
						if(response == null || "getUserFail".equals(response)){
							
						} else {
							userTextView.setBackgroundColor(Color.parseColor("#7F33B5E5"));
							registerTextView.setBackgroundColor(Color.parseColor("#F7F7F8"));
							loginTextView.setBackgroundColor(Color.parseColor("#F7F7F8"));
							register_layout.setVisibility(LinearLayout.GONE);
							login_layout.setVisibility(LinearLayout.GONE);
							user_layout.setVisibility(LinearLayout.VISIBLE);
							String s = String.valueOf((int)(Math.random()*10+1))+String.valueOf((int)(Math.random()*10+1));
							s = s + String.valueOf((int)(Math.random()*10+1))+String.valueOf((int)(Math.random()*10+1));
							UserActivity.this.userCode.setText(s);
							// JSON.parseObject maps the reply onto User.UserRequest, and only
							// index 0 of userList is read.
							User.UserRequest mUserRequest = JSON.parseObject(response, User.UserRequest.class);
							List<User> data = mUserRequest.userList;
							userName.setText(data.get(0).user_name);
							userMoney.setText(String.valueOf(data.get(0).money));
						}
					}
				}, new Response.ErrorListener(){

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(UserActivity.this, "网络连接失败！", 
						Toast.LENGTH_SHORT).show();
					}
					
				}){
			 
			@Override
			protected Map<String, String> getParams() {
				// getLoginInfo creates a fresh map, so adding cmd here does not change what is
				// stored in preferences.
				Map<String, String> map = UserActivity.this.getLoginInfo(UserActivity.this);
				map.put("cmd", "getUser");
				return map;
			}
        };
        // getLoginInfo builds a new map on every call, so this check passes each time and the
        // request goes out even when the saved fields are empty; the server's reply then decides
        // what is shown.
        Map<String, String> map = this.getLoginInfo(this);
		if(map != null){
			requestQueue.add(stringRequest);
		}
	}

	/**
	 * Validates the name, the password and the check code in that order, then posts cmd=login with
	 * the typed name and password.
	 */
	private void login(){
		if(loginName.getText().toString().length() < 1){
			Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
		} else if(loginPwd.getText().toString().length() < 1){
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
		} else if (!loginCode.getText().equals(loginCodeEdit.getText().toString())) {
			Toast.makeText(this, "验证码错误！", Toast.LENGTH_SHORT).show();
		} else {
	        StringRequest stringRequest = new StringRequest(Method.POST, "https://api.example:8080/englishbook/user.php", 
	        		new Response.Listener<String>(){

						@Override
						public void onResponse(String response) {
							if("loginSuccess".equals(response)){
								Toast.makeText(UserActivity.this, "登入成功！", 
										Toast.LENGTH_SHORT).show();
								// The typed name and password are read again inside the callback,
								// so the values stored are whatever the fields hold when the reply
								// arrives. loadUser then fetches the account using them.
								UserActivity.this.saveLoginInfo(UserActivity.this, 
										UserActivity.this.loginName.getText().toString(), 
										UserActivity.this.loginPwd.getText().toString());
								UserActivity.this.loadUser();
							} else {
								Toast.makeText(UserActivity.this, "登入失败！", 
										Toast.LENGTH_SHORT).show();
							}
							String s = String.valueOf((int)(Math.random()*10+1))+String.valueOf((int)(Math.random()*10+1));
							s = s + String.valueOf((int)(Math.random()*10+1))+String.valueOf((int)(Math.random()*10+1));
							UserActivity.this.loginCode.setText(s);
						}
					}, new Response.ErrorListener(){

						@Override
						public void onErrorResponse(VolleyError error) {
							Toast.makeText(UserActivity.this, "网络连接失败！", 
							Toast.LENGTH_SHORT).show();
						}
						
					}){
				 
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> map = new HashMap<String, String>();
					map.put("cmd", "login");
					map.put("username", loginName.getText().toString());
					map.put("password", loginPwd.getText().toString());
					return map;
				}
	        };
	        requestQueue.add(stringRequest);
		}
	}
	
	/**
	 * Validation order: name present, password present, email present, passwords match, email
	 * pattern, check code; the message of the first rule that fails is shown.
	 */
	private void register(){
		if(registerName.getText().toString().length() < 1){
			Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
		} else if(registerPwd.getText().toString().length() < 1){
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
		} else if(registerMail.getText().toString().length() < 1){
			Toast.makeText(this, "邮箱不能为空", Toast.LENGTH_SHORT).show();
		} else if(!registerPwd.getText().toString().equals(registerPwd2.getText().toString())){
			Toast.makeText(this, "两次密码不一致！", Toast.LENGTH_SHORT).show();
		} else if(!registerMail.getText().toString().matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9]+(\\.[a-zA-Z0-9]+)*\\.[a-z]+")){
			Toast.makeText(this, "邮箱地址输入错误！", Toast.LENGTH_SHORT).show();
		} else if (!registerCodeText.getText().equals(registerCode.getText().toString())) {
			Toast.makeText(this, "验证码错误！", Toast.LENGTH_SHORT).show();
		} else {
	        StringRequest stringRequest = new StringRequest(Method.POST, "https://api.example:8080/englishbook/user.php", 
	        		new Response.Listener<String>(){

						@Override
						public void onResponse(String response) {
							// "registerSuccess" stores the new credentials and calls loadUser,
							// which also logs the user in; "oldUser" means the name is already
							// taken.
							if("registerSuccess".equals(response)){
								Toast.makeText(UserActivity.this, "注册成功！", 
										Toast.LENGTH_SHORT).show();
								UserActivity.this.saveLoginInfo(UserActivity.this, 
										UserActivity.this.registerName.getText().toString(), 
										UserActivity.this.registerPwd.getText().toString());
								UserActivity.this.loadUser();
							} else if ("oldUser".equals(response)) {
								Toast.makeText(UserActivity.this, "该用户名已经被注册，请更换用户名！", 
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(UserActivity.this, "注册失败！", 
										Toast.LENGTH_SHORT).show();
							}
							String s = String.valueOf((int)(Math.random()*10+1))+String.valueOf((int)(Math.random()*10+1));
							s = s + String.valueOf((int)(Math.random()*10+1))+String.valueOf((int)(Math.random()*10+1));
							UserActivity.this.registerCodeText.setText(s);
						}
					}, new Response.ErrorListener(){

						@Override
						public void onErrorResponse(VolleyError error) {
							Toast.makeText(UserActivity.this, "网络连接失败！", 
							Toast.LENGTH_SHORT).show();
						}
						
					}){
				 
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> map = new HashMap<String, String>();
					map.put("cmd", "register");
					map.put("username", registerName.getText().toString());
					map.put("password", registerPwd.getText().toString());
					map.put("email", registerMail.getText().toString());
					return map;
				}
	        };
	        requestQueue.add(stringRequest);
		}
	}
	
    /* 保存用户名与密码到SharedPreferences*/
    public static void saveLoginInfo(Context context, 
    		String username, String password){
        // Writes both keys to the private "config" preferences. commit finishes the write before
        // returning, so a loadUser call right after it reads the new values.
        SharedPreferences shared_pre = context.
        getSharedPreferences("config", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared_pre.edit();//获取编辑器
        editor.putString("username", username);
        editor.putString("password", password);
        editor.commit();//提交修改
    }
    
    /* 得到保存的用户名与密码*/
    public static Map<String,String> getLoginInfo(Context context){
        // Returns a new map with both keys set, using "" for any key never saved, so callers can
        // add fields such as cmd without touching stored data.
        Map<String, String> params = new HashMap<String, String>();
        SharedPreferences preferences = context.getSharedPreferences("config", Activity.MODE_PRIVATE);
        params.put("username", preferences.getString("username", ""));
        params.put("password", preferences.getString("password", ""));
        return params;
    }
}
