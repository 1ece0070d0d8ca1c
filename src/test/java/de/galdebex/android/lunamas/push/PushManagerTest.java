package de.galdebex.android.lunamas.push;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.iid.InstanceID;

import de.galdebex.android.lunamas.LunaMasApplication;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void registrationReachesTheServerWithTokenAndTags() throws Exception {
        LunaMasApplication app = standIn.app();
        PushManager.addTag(app, "news");
        PushManager.addTag(app, " sport ");
        PushManager.addTag(app, "weather");
        PushManager.removeTag(app, "weather");
        PushManager.requestToken(app);
        StandIn.waitFor(() -> !ShadowLog.getLogsForTag("RegisterPushRequest").isEmpty());
        Map<?, ?> registration = (Map<?, ?>) standIn.server.getRegistrations().values().iterator().next();
        assertEquals(InstanceID.getInstance(app.getApplication()).getToken("sender-id", "GCM", null),
                registration.get("token"));
        assertEquals(Set.of("news", "sport"), new HashSet<>((List<?>) registration.get("tags")));
    }
}
