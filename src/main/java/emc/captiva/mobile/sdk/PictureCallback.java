package emc.captiva.mobile.sdk;

/**
 * The REASON_ values are what onPictureCanceled receives.
 */
public interface PictureCallback {
    int REASON_CANCEL = 0;
    int REASON_OPTIMAL_CONDITIONS = 1;
    int REASON_CAMERA_ERROR = 2;

    /**
     * Called when the picture was taken.
     * @param picture The picture.
     */
    void onPictureTaken(byte[] picture);

    /**
     * Called when picture capture was canceled.
     * @param reason The reason picture capture was canceled.
     */
    void onPictureCanceled(int reason);
}
