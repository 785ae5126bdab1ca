/*
 * Checks Rt90Converter against one known point. After the RT90 2.5 gon V projection is chosen,
 * northing and easting must convert to latitude and longitude within 0.00002 degrees.
 */
package geo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Rt90ConverterTest {

    /** RT90 2.5 gon V 6580822, 1628514 (Stockholm) is 59.328620 N, 18.062957 E (PROJ, EPSG:3021 to 4326). */
    @Test
    public void convertsAKnownPoint() {
        Rt90Converter converter = new Rt90Converter();
        converter.setProjection("rt90_2.5_gon_v");
        // The result array holds latitude first, then longitude.
        double[] latLon = converter.convert(6580822, 1628514);
        assertEquals(59.328620, latLon[0], 0.00002);
        assertEquals(18.062957, latLon[1], 0.00002);
    }
}
