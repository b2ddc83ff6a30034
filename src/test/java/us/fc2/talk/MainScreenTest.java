package us.fc2.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen and the talk screens that the first commit lacked, opened from their callers. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void theWizardOpensTheMainScreenWithItsFourTabs() {
        BaseContentActivity main = Journey.signUp("Alice");
        assertEquals(4, main.getSupportActionBar().getTabCount());
        assertNotNull(Fc2Talk.account.getUserId());
    }
}
