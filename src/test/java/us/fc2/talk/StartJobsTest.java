package us.fc2.talk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    @Test
    public void debugSignUp() {
        ShadowLog.stream = System.out;
        try {
            BaseContentActivity main = Journey.signUp("Alice");
        } finally {
            System.out.println("TOAST: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
