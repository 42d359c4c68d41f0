/*
 * Contract for a continuous-capture client: newImage receives each image with its metadata and
 * returns which ContinuousCaptureOperation to apply next, and onContinuousCaptureCanceled reports
 * a stop with one of the REASON codes.
 */
package emc.captiva.mobile.sdk;

import java.util.Map;

public interface ContinuousCaptureCallback
{
	enum ContinuousCaptureOperation
	{
		ContinuousCaptureStop,
		ContinuousCaptureContinue,
		ContinuousCaptureContinueWithPrevious
	}
	
	static final int REASON_CANCEL = 0;
	static final int REASON_OPTIMAL_CONDITIONS = 1;
	static final int REASON_CAMERA_ERROR = 2;
	
	// Metadata keys passed to newImage().
	static final String CAPTURE_SIMILARITY = "Similarity";
	static final String CAPTURE_QUALITY_CORNERS = "QualityCorners";
	
	ContinuousCaptureOperation newImage(byte[] imageData, Map<String, Object> metadata);
	void onContinuousCaptureCanceled(int reason);
}
