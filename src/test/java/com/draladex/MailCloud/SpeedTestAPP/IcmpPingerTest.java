/*
 * Calls IcmpPinger's public methods with the real system ping on the loopback address and checks
 * the parsed figures, the raw output and the log.
 */
package com.draladex.MailCloud.SpeedTestAPP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

/** IcmpPinger's public calls, with the system ping. */
@RunWith(RobolectricTestRunner.class)
public class IcmpPingerTest {

    @Test
    public void pingsWithItsDefaultsAndReportsTheOutput() {
        IcmpPinger pinger = new IcmpPinger();
        // The result maps each host to a map of field names and values.
        Map ping = pinger.pingByExeCommand("127.0.0.1").get("127.0.0.1");
        // With its defaults the pinger sends 10 packets, and none should be lost on loopback.
        assertEquals(10, ping.get("send"));
        assertEquals(0, ping.get("lost"));
        float min = Float.parseFloat((String) ping.get("minTime"));
        float avg = Float.parseFloat((String) ping.get("avgTime"));
        float max = Float.parseFloat((String) ping.get("maxTime"));
        assertTrue(0 <= min && min <= avg && avg <= max);

        String lines = pinger.getPingListString("127.0.0.1");
        assertTrue(lines, lines.startsWith("PING 127.0.0.1"));
        assertTrue(lines, lines.contains("\n10 packets transmitted, 10 received, 0% packet loss"));
        assertEquals("can't find host127.0.0.9datas\n", pinger.getPingListString("127.0.0.9"));

        pinger.showData();
        assertTrue(ShadowLog.getLogsForTag("showData").get(0).msg.startsWith("127.0.0.1\n"));
    }
}
