/*
 * Bridges StreamInfoTask2 results back to Radio93007 for the item captured at construction,
 * storing text in lastLookupHtml rather than lastBadHtml.
 */
package net.mivorio.dev260045.app460951;

/**
 * Lookup listener tied to one item. The HTML from name resolution is kept only for results -3 and
 * -1.
 */
final class Radio93007_StreamInfoListener implements StreamInfoTask2.DialogResultListener
{
	final AudioItem item;
	final Radio93007 activity;

	@Override
	public void onResult(String html, int result)
	{
		switch (result)
		{
		// Any other result leaves lastLookupHtml unchanged.
		default:
			return;

		case -3:
		case -1:
			activity.lastLookupHtml = html;
			break;
		}
	}

	@Override
	public void onShoutcastInfo(ShoutcastInfo endLookupResult)
	{
		// The item is final, so the result is always paired with the item this listener was built
		// with.
		activity.showTrackInfo(item, endLookupResult);
	}

	Radio93007_StreamInfoListener(Radio93007 radio, AudioItem item)
	{
		activity = radio;
		this.item = item;
	}
}
