/*
 * Holds the app's custom permission name strings in a nested class, laid out like the platform's
 * generated permission constants.
 */
package us.fc2.talk;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "us.fc2.talk.permission.C2D_MESSAGE";

        public static final String LOCATION    = "us.fc2.talk.permission.LOCATION";

        public static final String MAPS_RECEIVE = "us.fc2.talk.permission.MAPS_RECEIVE";

        public static final String UPDATE      = "us.fc2.talk.permission.UPDATE";

    }
}
