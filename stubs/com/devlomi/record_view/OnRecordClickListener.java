// Stand-in for RecordView's OnRecordClickListener: a tap on the record button while it does not record.
package com.devlomi.record_view;

import android.view.View;

public interface OnRecordClickListener {
    void onClick(View v);
}
