/*
 * Stand-in for the support library's ModernAsyncTask, which every served support library keeps
 * package-private. It carries only the members the app calls and hands the work on to
 * android.os.AsyncTask: doInBackground on the given executor, the rest on the main thread.
 */
package android.support.v4.content;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

public abstract class ModernAsyncTask<Params, Progress, Result> {

    private final Task mTask = new Task();

    private class Task extends AsyncTask<Params, Progress, Result> {
        @Override
        protected Result doInBackground(Params... params) {
            return ModernAsyncTask.this.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            ModernAsyncTask.this.onPostExecute(result);
        }

        @Override
        protected void onCancelled(Result result) {
            ModernAsyncTask.this.onCancelled(result);
        }

        void progress(Progress... values) {
            publishProgress(values);
        }
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled(Result result) {
    }

    protected final void publishProgress(Progress... values) {
        mTask.progress(values);
    }

    public final boolean isCancelled() {
        return mTask.isCancelled();
    }

    public final ModernAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        mTask.executeOnExecutor(exec, params);
        return this;
    }
}
