/*
 * Saves the bitmap to the given path through BitmapSaver on an AsyncTask background thread. The
 * string that saveBitmap returns goes to the callback on the main thread, and a null callback is
 * skipped.
 */
package app.filter;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import filtertools.BitmapSaver;
import filtertools.ResultCallback;

public final class SaveImageTask extends AsyncTask<Void, Void, String> {
    private final Bitmap bitmap;
    private final ResultCallback callback;
    private final String path;

    public SaveImageTask(Bitmap bitmap, String path, ResultCallback callback){
        this.bitmap = bitmap;
        this.callback = callback;
        this.path = path;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        return saveImage(params);
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    protected String saveImage(Void... params){
        return BitmapSaver.saveBitmap(bitmap, path);
    }

    protected void deliverResult(String result){
        super.onPostExecute(result);
        if(this.callback != null){
            this.callback.onResult(result);
        }
    }
}
