/*
 * A serializable record for one book stored on the device. HomeLocalFragment fills it from the
 * provider cursor's columns of the same names and passes it to ContentActivity as an Intent extra.
 */
package com.briravik.englishbook;

import java.io.Serializable;

public class LocalBook implements Serializable {
	/**
	 * Serialized copies stay readable by this class only while this id stays unchanged.
	 */
	private static final long serialVersionUID = -2027204714911902397L;
	private int book_id;
	private String book_name;
	private String book_class;
	private String book_file;
	/**
	 * book_read is shown in the list after its label; book_load is filled from the cursor but not
	 * displayed.
	 */
	private int book_read;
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

	public int getBook_read() {
		return book_read;
	}

	public void setBook_read(int book_read) {
		this.book_read = book_read;
	}

	public int getBook_load() {
		return book_load;
	}

	public void setBook_load(int book_load) {
		this.book_load = book_load;
	}

	@Override
	public String toString() {
		// Used in the log line written for each row read from the provider.
		return "Book [book_id=" + book_id + ", book_name=" + book_name
				+ ", book_class=" + book_class + ", book_file=" + book_file
				+ ", book_read=" + book_read + ", book_load=" + book_load + "]";
	}
}
