package au.net.jalrimex.support;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {
    @Test
    public void novusSignInLoadsTheAccount() {
        SupportActivity activity = signIn(USER, PASS);
        waitForAccount(activity, 1, 1, 1);
        assertEquals(3, activity.getAccountModel().getServices().size());
    }
}
