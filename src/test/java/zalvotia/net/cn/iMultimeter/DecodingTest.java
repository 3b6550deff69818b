/*
 * Robolectric tests that feed hex frames from StandInMeter.bytes to MultimeterConfig.getData and
 * compare the decoded value and flag lists. They also check that Config.getUnitType maps each set
 * of flags to its UnitType.
 */
package zalvotia.net.cn.iMultimeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import zalvotia.net.cn.iMultimeter.utils.Config;
import zalvotia.net.cn.iMultimeter.utils.Config.UnitType;
import zalvotia.net.cn.iMultimeterLibrary.utils.MultimeterConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The meter's segment-code frames (MultimeterConfig) and the unit each set of flags names.
 */
@RunWith(RobolectricTestRunner.class)
public class DecodingTest {

    private static Map<String, List<String>> decode(String hex) {
        return MultimeterConfig.getData(StandInMeter.bytes(hex));
    }

    @Test
    public void wholeFramesAndHalvesDecode() {
        // The 14-byte frame decodes in one call to the value "1.234" with its flags.
        Map<String, List<String>> whole = decode("16 20 35 4D 5B 61 7F 82 97 A0 B0 C0 D4 E0");
        assertEquals(Collections.singletonMap("1.234", Arrays.asList("DC", "AUTO", "V")), whole);

        // Its first seven bytes alone give null. The last seven then give the same map, so getData
        // keeps a first half between calls.
        assertNull(decode("16 20 35 4D 5B 61 7F"));
        assertEquals(whole, decode("82 97 A0 B0 C0 D4 E0"));

        // Text such as "L" comes through as the value. This frame's flags have no AUTO.
        assertEquals(Collections.singletonMap("L", Arrays.asList("DC", "V")),
                decode("14 26 38 40 50 60 70 80 90 A0 B0 C0 D4 E0"));
        // Changing only the second byte keeps the value and adds MINUS to the flags, so the sign
        // arrives as a flag, not in the value text.
        assertEquals(Collections.singletonMap("1.234", Arrays.asList("DC", "AUTO", "MINUS", "V")),
                decode("16 28 35 4D 5B 61 7F 82 97 A0 B0 C0 D4 E0"));
    }

    @Test
    public void halvesOutOfSequenceAreDropped() {
        // The asserts require null for a second half with no first half pending. They also require
        // null when two first halves are followed by a second half.
        assertNull(decode("82 97 A0 B0 C0 D4 E0"));
        assertNull(decode("16 20 35 4D 5B 61 7F"));
        assertNull(decode("16 20 35 4D 5B 61 7F"));
        assertNull(decode("82 97 A0 B0 C0 D4 E0"));
    }

    @Test
    public void flagsNameTheUnit() {
        // Each pair is an expected UnitType and a space-separated flag string. "m V" without "DC"
        // still gives DCV_MV, and "HOLD" alone gives UNKNOW.
        Object[][] cases = {
                {UnitType.ACV_MV, "AC m V"}, {UnitType.ACV_V, "AC V"}, {UnitType.DIODE_V, "DIODE V"},
                {UnitType.DCV_MV, "m V"}, {UnitType.DCV_V, "DC V"}, {UnitType.FRE_kHz, "K Hz"},
                {UnitType.FRE_MHz, "M Hz"}, {UnitType.FRE_Hz, "Hz"}, {UnitType.DUTY, "%"},
                {UnitType.MOHM, "M OHM"}, {UnitType.KOHM, "K OHM"}, {UnitType.OHM, "OHM"},
                {UnitType.CAP_nF, "n F"}, {UnitType.CAP_uF, "u F"}, {UnitType.TMP_C, "C"},
                {UnitType.ACA_uA, "AC u A"}, {UnitType.DCA_uA, "u A"}, {UnitType.ACA_mA, "AC m A"},
                {UnitType.DCA_mA, "m A"}, {UnitType.ACA_A, "AC A"}, {UnitType.DCA_A, "A"},
                {UnitType.UNKNOW, "HOLD"}};
        for (Object[] c : cases) {
            // The flag string is also the failure message, so a failing case names itself.
            assertEquals((String) c[1], c[0], Config.getUnitType(Arrays.asList(((String) c[1]).split(" "))));
        }
    }
}
