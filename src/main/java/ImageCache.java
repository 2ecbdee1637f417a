/*
 * Holds images; clear drops every reference, then requests garbage collection.
 */
import javax.microedition.lcdui.Image;

public final class ImageCache {

	public final void clear() {
		for(int i = 0; i < images.length; i++)
			images[i] = null;

		System.gc();
	}

	private Image images[] = new Image[0];
}
