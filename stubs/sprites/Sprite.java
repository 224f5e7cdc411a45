/*
 * Stands in for the Processing sprites library's Sprite: only the members
 * that Setubun calls. The sheet is cut into cols x rows equal frames, row by
 * row, and a frame sequence loops first..last, one frame each interval.
 */
package sprites;

import processing.core.PApplet;
import processing.core.PImage;
import sprites.maths.Vector2D;

public class Sprite {
	private PApplet app;
	private PImage[] frames;
	private float x;
	private float y;
	private int first;
	private int last;
	private int frame;
	private double interval;
	private double elapsed;

	public Sprite(PApplet app, String imageName, int cols, int rows, int zOrder) {
		this.app = app;
		PImage sheet = app.loadImage(imageName);
		int w = sheet.width / cols;
		int h = sheet.height / rows;
		frames = new PImage[cols * rows];
		for (int n = 0; n < frames.length; n++) {
			frames[n] = sheet.get(n % cols * w, n / cols * h, w, h);
		}
	}

	public void setPos(Vector2D pos) {
		x = (float) pos.x;
		y = (float) pos.y;
	}

	public void setFrameSequence(int first, int last, double interval) {
		// 同じシーケンスなら続きから
		if (first == this.first && last == this.last && interval == this.interval) {
			return;
		}
		this.first = first;
		this.last = last;
		this.interval = interval;
		frame = first;
		elapsed = 0;
	}

	public void update(double seconds) {
		if (interval <= 0) {
			return;
		}
		elapsed += seconds;
		while (elapsed >= interval) {
			elapsed -= interval;
			frame = frame < last ? frame + 1 : first;
		}
	}

	public void draw() {
		app.image(frames[frame], x, y);
	}
}
