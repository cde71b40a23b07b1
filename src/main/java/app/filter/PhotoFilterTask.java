/*
 * Applies one FilterEffect to the bitmap given at construction on an AsyncTask background thread.
 * The filtered bitmap goes to the callback on the main thread.
 */
package app.filter;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.droidninja.imageeditengine.filter.PhotoProcessing;

import filtermodel.FilterEffect;
import filtertools.ResultCallback;

public final class PhotoFilterTask extends AsyncTask<FilterEffect, Void, Bitmap> {
    private final ResultCallback callback;
    private Bitmap bitmap;

    public PhotoFilterTask(ResultCallback callback, Bitmap bitmap){
        this.bitmap = bitmap;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Bitmap doInBackground(FilterEffect... params) {
        return applyFilter(params);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        deliverResult(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }


    protected Bitmap applyFilter(FilterEffect... params){
        // Only the first effect is used; with none, null is delivered to the callback.
        if(params == null || params.length <= 0){
            return null;
        }

        FilterEffect filterEffect = params[0];
        return PhotoProcessing.filterPhoto(this.bitmap, filterEffect);
    }

    protected void deliverResult(Bitmap result){
        super.onPostExecute(result);
        // A null callback just drops the result.
        if(this.callback != null){
            this.callback.onResult(result);
        }
    }
}
