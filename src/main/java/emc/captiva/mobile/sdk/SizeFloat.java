/*
 * Mutable width and height pair of floats with public fields.
 */
package emc.captiva.mobile.sdk;

class SizeFloat {

	public float width;

	public float height;

	public SizeFloat(float width, float height) {
		this.width = width;
		this.height = height;
	}
}
