/*
 * A serializable record for one book in the online catalogue, which HomePayFragment shows and
 * passes to DownloadActivity as an Intent extra. OnlineBookRequest wraps a whole catalogue
 * response: the list of books plus a state string. The request maps the response into these
 * classes, and with Gson's default naming the field names must match the response's keys.
 */
package com.briravik.englishbook;

import java.io.Serializable;
import java.util.ArrayList;

public class OnlineBook implements Serializable {
	private int book_id;
	private String book_name;
	private String book_class;
	private String book_file;
	/**
	 * The price is displayed through String.valueOf, so 9.5 shows as "9.5".
	 */
	private float book_price;
	private int book_load;

	public int getBook_id() {
		return book_id;
	}

	public void setBook_id(int book_id) {
		this.book_id = book_id;
	}

	public String getBook_name() {
		return book_name;
	}

	public void setBook_name(String book_name) {
		this.book_name = book_name;
	}

	public String getBook_class() {
		return book_class;
	}

	public void setBook_class(String book_class) {
		this.book_class = book_class;
	}

	public String getBook_file() {
		return book_file;
	}

	public void setBook_file(String book_file) {
		this.book_file = book_file;
	}

	public float getBook_price() {
		return book_price;
	}

	public void setBook_price(float book_price) {
		this.book_price = book_price;
	}

	public int getBook_load() {
		return book_load;
	}

	public void setBook_load(int book_load) {
		this.book_load = book_load;
	}

	@Override
	public String toString() {
		return "Book [book_id=" + book_id + ", book_name=" + book_name
				+ ", book_class=" + book_class + ", book_file=" + book_file
				+ ", book_price=" + book_price + ", book_load=" + book_load
				+ "]";
	}

	public static class OnlineBookRequest implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * HomePayFragment reads this public list directly, while state is not read by the shown
		 * code.
		 */
		public ArrayList<OnlineBook> book;
		public String state;
	}
}
