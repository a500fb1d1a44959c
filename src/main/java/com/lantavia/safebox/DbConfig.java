package com.lantavia.safebox;

/**
 * The app's SQLite database.
 */
final class DbConfig {

	/**
	 * The file the database lives in; a new name opens a different file.
	 */
	static final String DATABASE_NAME = "safebox.db";
}
