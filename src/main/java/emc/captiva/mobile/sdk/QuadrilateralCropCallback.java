package emc.captiva.mobile.sdk;

/**
 * Interface for the QuadrilateralCrop library callback.
 */
public interface QuadrilateralCropCallback {
    /**
     * Called when the crop process is complete.
     * @param cropped If a crop was successfully applied.
     */
    public void cropComplete(boolean cropped);
}
