package net.mivorio.dev260045.app460951;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups, so a screen holds and cancels whichever one runs in one field.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
