package sh.lilith.lilithforum.common.web;

import android.app.Activity;

public interface IForumPresenter {
    /** Loads the forum page (url, or the saved server's) for the ActivityInfo orientation given. */
    void startLoad(Activity activity, String url, int orientation);
}
