/*
 * Callbacks for speech status, progress against duration, pause, stop and finish.
 */
package download;

public interface TtsListener
{
	public void onStatus(int status);
	public void onProgress(int progress, int duration);
	public void onPause();
	public void onStop();
	public void onFinish();
}
