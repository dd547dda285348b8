// Stand-in for EpMedia's VideoHandle.OnEditorListener: the result callbacks of EpEditor (called on a worker thread).
package VideoHandle;

public interface OnEditorListener {
    void onSuccess();

    void onFailure();

    /** progress: 0..1 */
    void onProgress(float progress);
}
