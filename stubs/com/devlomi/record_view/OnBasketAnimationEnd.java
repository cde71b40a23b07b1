// Stand-in for RecordView's OnBasketAnimationEnd: told when a cancelled recording has been thrown away.
package com.devlomi.record_view;

public interface OnBasketAnimationEnd {
    void onAnimationEnd();
}
