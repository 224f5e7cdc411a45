/*
 * Stands in for the Processing sprites library's StopWatch: only the members
 * that Setubun calls.
 */
package sprites.utils;

public class StopWatch {
	private long last = System.nanoTime();

	// 前回の呼び出しからの経過秒数
	public double getElapsedTime() {
		long now = System.nanoTime();
		double seconds = (now - last) / 1e9;
		last = now;
		return seconds;
	}
}
