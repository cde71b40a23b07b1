/*
 * Builds a deferred Element whose subscribe action fetches every filter from FilterProvider and
 * renders each one onto the source bitmap as reduced by scaleDown. It stores each preview in the
 * effect's bitmap field, then emits the whole list once before completing.
 */
package app.filter;

import android.graphics.Bitmap;

import com.droidninja.imageeditengine.filter.PhotoProcessing;

import java.util.ArrayList;

import filtermodel.FilterEffect;
import filtertools.FilterProvider;
import state.Element;
import state.Emitter;
import state.SubscribeAction;
import state.ElementObserver;

public final class FilterListLoader {

    private Bitmap sourceBitmap;

    public FilterListLoader(Bitmap sourceBitmap){
        this.sourceBitmap = sourceBitmap;
    }

    private Bitmap scaleDown(Bitmap original){
        final int newWidth = 320;
        final int newHeight = 240;

        int originalWidth = original.getWidth();
        int originalHeight = original.getHeight();

        // Images under 320 wide or under 240 high are used as they are.
        if(originalWidth < newWidth || originalHeight < newHeight){
            return original;
        }

        float [] scale = new float[2];
        scale[0] = (float) originalWidth / newWidth;
        scale[1] = (float) originalHeight / newHeight;

        // The larger ratio makes the result fit within 320x240 with the aspect ratio kept:
        // 1280x720 gives ratios 4 and 3, so it becomes 320x180.
        float finalScale = Math.max(scale[0], scale[1]);

        // create the scaled bitmap using calculated scaling factor
        originalWidth = (int)(originalWidth / finalScale);
        originalHeight = (int)(originalHeight / finalScale);
        return Bitmap.createScaledBitmap(original, originalWidth, originalHeight, true);
    }

    public Element createFilterList(){

        Element observable = new Element(){

            @Override
            protected void onSubscribe(ElementObserver observer) {

            }

        };

        SubscribeAction action = new SubscribeAction() {
            @Override
            public void subscribe(Emitter emitter) {
                FilterProvider filterProvider = new FilterProvider();
                // The cast needs getFilters to return an ArrayList. scaleDown runs again for each
                // effect, and for a small source every call hands filterPhoto the same bitmap.
                ArrayList<FilterEffect> list = (ArrayList<FilterEffect>) filterProvider.getFilters();
                for(int i = 0; i < list.size(); i++){
                    FilterEffect effect = list.get(i);
                    effect.bitmap = PhotoProcessing.filterPhoto(scaleDown(sourceBitmap), effect);
                }
                emitter.onSuccess(list);
                emitter.onComplete();
            }
        };

        return Element.create(action);
    }
}
