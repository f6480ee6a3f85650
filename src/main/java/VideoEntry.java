import javax.microedition.lcdui.Image;

public final class VideoEntry {
	/**
	 * video title
	 */
	String title;

	/**
	 * detail description
	 */
	String description;

	/**
	 * video duration in milliseconds
	 */
	long duration;

	/**
	 * bytes of the video
	 */
	int fileSize;

	/**
	 * thumbnail image, or null
	 */
	Image thumbnail;

	/**
	 * where the video's bytes start in its package
	 */
	int offset;
}
