package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.optional.Optional;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startRefusesWithoutAppId() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> MRGService.start(RuntimeEnvironment.getApplication(), new MRGSSettings("", "secret")));
        assertTrue(e.getMessage().contains("appId"));
    }

    @Test
    public void startKeepsAppIdUserAndDeviceId() {
        TestSdk.start(new MRGSSettings("app-1", "secret-1")).stop();
        assertEquals("app-1", MRGSApplication.getInstance().getAppId());
        assertEquals("user-1", MRGSUsers.getInstance().getCurrentUserId());
        String[] ids = new String[2];
        MRGSDevice.getInstance().getOpenUDID(id -> ids[0] = id);
        MRGSDevice.getInstance().getOpenUDID(id -> ids[1] = id);
        assertEquals(36, ids[0].length());
        assertEquals(ids[0], ids[1]);
        MRGSUsers.getInstance().setCurrentUserId("");
        assertFalse(MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent());
    }

    @Test
    public void logBufferFollowsDebugSetting() {
        TestSdk.start(new MRGSSettings("app-1", "secret-1").setDebug(true)).stop();
        MRGSLog.d("line while debugging");
        assertTrue(((MRGServiceImpl) MRGService.getInstance()).getLogString().contains("line while debugging"));
        TestSdk.start(new MRGSSettings("app-1", "secret-1")).stop();
        MRGSLog.d("line without debugging");
        assertEquals("", ((MRGServiceImpl) MRGService.getInstance()).getLogString());
    }

    @Test
    public void helpersFollowTheirRules() {
        MRGSMap nested = new MRGSMap().addObject("b", "x y");
        MRGSMap map = new MRGSMap().addObject("a", "1&2").addObject("n", nested).addObject("none", null);
        assertEquals("a=1%262&n%5Bb%5D=x+y", MRGS.formatForHTTP(map, null));
        assertEquals("x y", map.getFromPath("n", "b"));
        assertEquals("default", map.get("none", "default"));
        assertEquals("1&2", map.get("a", "default"));
        assertFalse(Optional.of(null).isPresent());
        assertNull(Optional.<String>empty().orElse(null));
    }
}
