// Stand-in for the common.log library's AppLogger: writes through Timber.
package common.log;

import timber.log.Timber;

public class AppLogger {

    public static void error(String tag, String msg) {
        Timber.tag(tag).e("%s", msg);
    }
}
