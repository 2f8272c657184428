/*
 * Shows a short Toast from a background thread by executing an empty AsyncTask. The toast is made
 * in its onPostExecute, which AsyncTask runs on the main thread after doInBackground returns. Both
 * overloads use the same task: one resolves a string resource id and the other takes the text
 * directly.
 */
package com.neusoft.agiledroid.util;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

public class ToastUtil {

    /**
     * 在线程外（如asyncTask等的doInBackground）显示toast，通过AsyncTask来运行Toast）
     *
     * @param context 上下文
     * @param resId toast显示的文字资源
     */
    public static void showToastOutofUIThread(final Context context, final int resId) {

        new ToastAsyncTask() {

            @Override
            protected void onPostExecute(Object result) {

                // The resource id is resolved when the task finishes, using the captured context.
                Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT).show();
            }

        }.execute();

    }

    /**
     * 在线程外（如asyncTask等的doInBackground）显示toast，通过AsyncTask来运行Toast）
     *
     * @param context 上下文
     * @param text toast显示的文字
     */
    public static void showToastOutofUIThread(final Context context, final String text) {

        new ToastAsyncTask() {

            @Override
            protected void onPostExecute(Object result) {

                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();

            }

        }.execute();

    }

    /**
     * 显示Toast的异步任务
     */
    private static class ToastAsyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Does no work and returns null, so that onPostExecute gets its turn on the main thread.
         */
        @Override
        protected Object doInBackground(Object... params) {

            return null;
        }

    }

}
