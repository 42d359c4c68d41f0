package emc.captiva.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that imagePointToView and the capture guides rest on: DimensionMapper's worked
 * examples, and the crop frame's convexity test.
 */
@RunWith(RobolectricTestRunner.class)
public class GeometryTest {

	private static DimensionMapper mapper(float viewWidth, float viewHeight, float imageWidth, float imageHeight, float aspectWidth, float aspectHeight, float barWidth, float barHeight) {
		return new DimensionMapper(new SizeFloat(viewWidth, viewHeight), new SizeFloat(imageWidth, imageHeight),
				new SizeFloat(aspectWidth, aspectHeight), new SizeFloat(barWidth, barHeight));
	}

	@Test
	public void cropZoneFitsTheAspectInsideTheBoundsAndMapsItToTheImage() {
		DimensionMapper mapper = mapper(900, 600, 1800, 1200, 4, 3, 0, 0);
		// Bounds 900x600 are wider than 4:3, so the height limits the guide: 800x600, 50 px in.
		mapper.SetCropZone(new Rect(0, 0, 900, 600), new SizeFloat(900, 600), new SizeFloat(1800, 1200), new SizeFloat(4, 3));
		assertEquals(new Rect(50, 0, 850, 600), mapper.GetViewGuideRectangle());
		assertEquals(new Rect(100, 0, 1700, 1200), mapper.GetImageCropRectangle());

		// Bounds taller than the aspect: the width limits it.
		mapper.SetCropZone(new Rect(0, 0, 300, 600), new SizeFloat(900, 600), new SizeFloat(1800, 1200), new SizeFloat(1, 1));
		assertEquals(new Rect(0, 150, 300, 450), mapper.GetViewGuideRectangle());

		// A zero aspect takes the bounds' own.
		mapper.SetCropZone(new Rect(10, 20, 110, 70), new SizeFloat(900, 600), new SizeFloat(1800, 1200), new SizeFloat(0, 0));
		assertEquals(new Rect(10, 20, 110, 70), mapper.GetViewGuideRectangle());
		assertEquals(new Rect(20, 40, 220, 140), mapper.GetImageCropRectangle());
	}

	@Test
	public void guideKeepsPaddingAndLeavesRoomForTheButtonBar() {
		// 2% of each side is padding (20 px of 1000) and the bar takes 100 px off the bottom,
		// leaving 960x860 for a 8.5:11 guide, whose height then limits it.
		DimensionMapper mapper = mapper(1000, 1000, 2000, 2000, 8.5f, 11, 0, 100);
		assertEquals(new Rect(168, 20, 832, 880), mapper.GetViewGuideRectangle());
		assertEquals(new Rect(335, 40, 1665, 1760), mapper.GetImageCropRectangle());
	}

	@Test
	public void imagePointsMapOntoTheGuideOrTheWholeView() {
		DimensionMapper mapper = mapper(900, 600, 1800, 1200, 4, 3, 0, 0);
		mapper.SetCropZone(new Rect(0, 0, 900, 600), new SizeFloat(900, 600), new SizeFloat(1800, 1200), new SizeFloat(4, 3));
		// Crop 1600x1200 onto guide 800x600: halved, then moved by the guide's top-left.
		assertEquals(new PointF(50, 0), mapper.MapImageToView(new PointF(0, 0)));
		assertEquals(new PointF(850, 600), mapper.MapImageToView(new PointF(1600, 1200)));

		mapper._mapOffsetImage = true;
		assertEquals(new PointF(450, 300), mapper.MapImageToView(new PointF(900, 600)));
	}

	@Test
	public void convexFramesPassInEitherWindingAndCrossedOrFoldedOnesFail() {
		QuadrilateralCropView view = new QuadrilateralCropView(RuntimeEnvironment.getApplication(), null);
		Point[] clockwise = { new Point(0, 0), new Point(10, 0), new Point(10, 10), new Point(0, 10) };
		Point[] counterClockwise = { new Point(0, 0), new Point(0, 10), new Point(10, 10), new Point(10, 0) };
		Point[] crossed = { new Point(0, 0), new Point(10, 10), new Point(10, 0), new Point(0, 10) };
		Point[] folded = { new Point(0, 0), new Point(10, 0), new Point(3, 3), new Point(0, 10) };
		assertTrue(view.isConvex(clockwise));
		assertTrue(view.isConvex(counterClockwise));
		assertFalse(view.isConvex(crossed));
		assertFalse(view.isConvex(folded));
	}
}
