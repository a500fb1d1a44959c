/*
 * Callbacks that report load progress or completion and changes to browsed data.
 */
package browser;

public interface BrowserListener {

	abstract void onLoadUpdate(boolean loadDone);

	abstract void onChanged();
}
