package com.briravik.englishbook;

import java.util.List;

/**
 * A user as the server's getUser reply lists it. Field names must match the JSON keys.
 */
public class User {
	public String user_name;
	public float money;

	public static class UserRequest {
		public List<User> userList;
	}
}
