// Stand-in for the anonymous MinMax finder of Flutter's TextInputPlugin (not served): it maps a
// point through a 4x4 column-major transform and widens [minX, maxX, minY, maxY] to include it.
package app.bridge;

public final class BoundsTracker {
    private final boolean isAffine;
    private final double[] matrix;
    private final double[] minMax;

    public BoundsTracker(boolean isAffine, double[] matrix, double[] minMax) {
        this.isAffine = isAffine;
        this.matrix = matrix;
        this.minMax = minMax;
    }

    public void include(double x, double y) {
        double w = isAffine ? 1 : 1 / (matrix[3] * x + matrix[7] * y + matrix[15]);
        double tx = (matrix[0] * x + matrix[4] * y + matrix[12]) * w;
        double ty = (matrix[1] * x + matrix[5] * y + matrix[13]) * w;
        minMax[0] = Math.min(minMax[0], tx);
        minMax[1] = Math.max(minMax[1], tx);
        minMax[2] = Math.min(minMax[2], ty);
        minMax[3] = Math.max(minMax[3], ty);
    }
}
