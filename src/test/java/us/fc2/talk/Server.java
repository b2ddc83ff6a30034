package us.fc2.talk;

import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

/** The stand-in server in this JVM, on the port that R.string.server_api names. */
final class Server {
    private Server() {}

    /** Starts the server once per JVM and sets its knobs back to a normal day. */
    static StandInServer start() {
        StandInServer.maintenance = false;
        StandInServer.maintenanceEndUnix = -1;
        StandInServer.appInvalid = false;
        StandInServer.newestVersion = 0;
        StandInServer.requiredVersion = 0;
        StandInServer.storeOnlyUpdate = false;
        StandInServer.infoUnix = -1;
        StandInServer.ngWords.clear();
        StandInServer.frozenIds.clear();
        try {
            return StandInServer.start(Uri.parse(RuntimeEnvironment.getApplication()
                    .getString(R.string.server_api)).getPort());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
