/*
 * The game activity's side of the SDK start-up: sdkonCreate once the SDK configuration is in
 * place, gotoInit to bring up the remaining modules.
 */
package sh.galvadex.hgame.tools;

import android.os.Bundle;

public interface HgameInterface {
    void sdkonCreate(Bundle savedInstanceState);

    void gotoInit(Bundle savedInstanceState, boolean hgameVersionCheckSuc);
}
