/*
 * Wraps File.delete in an AsyncTask: execute it with the path as its first argument, and the
 * callback, if there is one, learns whether the delete succeeded.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread; the callback runs on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onComplete(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; a missing file gives false.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (this.callback != null) {
			this.callback.onComplete(deleted);
		}
	}
}
