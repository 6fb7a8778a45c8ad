package com.ralravan.toshealthcalc;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the bundled database res/raw/exp_db into the app's databases folder.
 */
public class SqliteCopier {
	public static final String DB_NAME = "exp_db";

	private final Context context;

	public SqliteCopier(Context context) {
		this.context = context;
	}

	/**
	 * Copies the database once; an existing copy is kept.
	 */
	public void createDataBase() throws IOException {
		File dbFile = context.getDatabasePath(DB_NAME);
		if (dbFile.exists()) {
			return;
		}
		dbFile.getParentFile().mkdirs();
		InputStream in = context.getResources().openRawResource(R.raw.exp_db);
		OutputStream out = new FileOutputStream(dbFile);
		try {
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			out.flush();
		} finally {
			out.close();
			in.close();
		}
	}
}
