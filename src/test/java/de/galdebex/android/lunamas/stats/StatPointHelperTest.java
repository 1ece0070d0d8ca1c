package de.galdebex.android.lunamas.stats;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
public class StatPointHelperTest {

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void flushSendsTheStoredPointsAndClearsThem() {
        StatPointHelper stats = new StatPointHelper(standIn.app());
        stats.addStat("log", "launch", "");
        stats.addStat("log", "launch", "");
        stats.addStat("view", "News", "4b86bb8d");
        stats.flush();
        StandIn.waitFor(() -> !stored());
        assertEquals(List.of("launch", "News"), sentNames());
    }

    @Test
    public void pointsStayWhenTheServerRefuses() {
        StatPointHelper refused = new StatPointHelper(standIn.app().setAppToken("wrong"));
        refused.addStat("view", "News", null);
        refused.flush();
        StandIn.waitFor(() -> !ShadowLog.getLogsForTag("StatPointRequest").isEmpty());
        new StatPointHelper(standIn.app()).flush();
        StandIn.waitFor(() -> !stored());
        assertEquals(List.of("News"), sentNames());
    }

    private static boolean stored() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .contains("statpointjsonarraystring");
    }

    private List<Object> sentNames() {
        return standIn.server.getStatPoints().stream().map(p -> p.get("name")).collect(Collectors.toList());
    }
}
