package geo;

/**
 * Converts Swedish grid coordinates to latitude and longitude (WGS84) with the Gauss conformal
 * projection's inverse (Krüger's series). The projection "rt90_2.5_gon_v" is RT90 2.5 gon V in its
 * GRS80 form, which gives WGS84 positions to within about a metre.
 */
public class Rt90Converter {
	private double axis = 6378137.0;
	private double flattening = 1.0 / 298.257222101;
	private double centralMeridian;
	private double scale;
	private double falseNorthing;
	private double falseEasting;

	public void setProjection(String projection) {
		if ("rt90_2.5_gon_v".equals(projection)) {
			centralMeridian = 15.0 + 48.0 / 60.0 + 22.624306 / 3600.0;
			scale = 1.00000561024;
			falseNorthing = -667.711;
			falseEasting = 1500064.274;
		}
	}

	/**
	 * @param x the grid's north coordinate (X), in metres
	 * @param y the grid's east coordinate (Y), in metres
	 * @return {latitude, longitude} in degrees
	 */
	public double[] convert(double x, double y) {
		double e2 = flattening * (2.0 - flattening);
		double n = flattening / (2.0 - flattening);
		double aRoof = axis / (1.0 + n) * (1.0 + n * n / 4.0 + n * n * n * n / 64.0);
		double d1 = n / 2.0 - 2.0 * n * n / 3.0 + 37.0 * n * n * n / 96.0 - n * n * n * n / 360.0;
		double d2 = n * n / 48.0 + n * n * n / 15.0 - 437.0 * n * n * n * n / 1440.0;
		double d3 = 17.0 * n * n * n / 480.0 - 37.0 * n * n * n * n / 840.0;
		double d4 = 4397.0 * n * n * n * n / 161280.0;
		double aStar = e2 + e2 * e2 + e2 * e2 * e2 + e2 * e2 * e2 * e2;
		double bStar = -(7.0 * e2 * e2 + 17.0 * e2 * e2 * e2 + 30.0 * e2 * e2 * e2 * e2) / 6.0;
		double cStar = (224.0 * e2 * e2 * e2 + 889.0 * e2 * e2 * e2 * e2) / 120.0;
		double dStar = -(4279.0 * e2 * e2 * e2 * e2) / 1260.0;

		double xi = (x - falseNorthing) / (scale * aRoof);
		double eta = (y - falseEasting) / (scale * aRoof);
		double xiPrim = xi
				- d1 * Math.sin(2.0 * xi) * Math.cosh(2.0 * eta)
				- d2 * Math.sin(4.0 * xi) * Math.cosh(4.0 * eta)
				- d3 * Math.sin(6.0 * xi) * Math.cosh(6.0 * eta)
				- d4 * Math.sin(8.0 * xi) * Math.cosh(8.0 * eta);
		double etaPrim = eta
				- d1 * Math.cos(2.0 * xi) * Math.sinh(2.0 * eta)
				- d2 * Math.cos(4.0 * xi) * Math.sinh(4.0 * eta)
				- d3 * Math.cos(6.0 * xi) * Math.sinh(6.0 * eta)
				- d4 * Math.cos(8.0 * xi) * Math.sinh(8.0 * eta);
		double phiStar = Math.asin(Math.sin(xiPrim) / Math.cosh(etaPrim));
		double deltaLambda = Math.atan(Math.sinh(etaPrim) / Math.cos(xiPrim));
		double sin2 = Math.sin(phiStar) * Math.sin(phiStar);
		double phi = phiStar + Math.sin(phiStar) * Math.cos(phiStar)
				* (aStar + bStar * sin2 + cStar * sin2 * sin2 + dStar * sin2 * sin2 * sin2);

		return new double[] { Math.toDegrees(phi), centralMeridian + Math.toDegrees(deltaLambda) };
	}
}
