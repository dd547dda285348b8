// Stands in for tech.oom.idealrecorder.IdealRecorder (plain stand-in; the microphone recorder is not
// served). The app only initialises it and never records, so there is nothing to prepare.
package tech.oom.idealrecorder;

import android.content.Context;

public class IdealRecorder {

    public static void init(Context context) {
    }
}
