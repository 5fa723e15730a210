// 16.16 fixed-point maths in integers only, so that the game needs no floating point.
public final class FixedPoint {

    // pi in 16.16
    public static final int PI = 205887;
    // pi / 2 in 16.16
    private static final int HALF_PI = PI >> 1;
    // 2 pi in 16.16
    private static final int TWO_PI = PI << 1;

    // a whole number to 16.16
    public static int toFixed(int value) {
        return value << 16;
    }

    // a 16.16 value to a whole number, the fraction dropped
    public static int toInt(int value) {
        return value >> 16;
    }

    // product of two 16.16 values, through long so that it does not overflow
    public static int mul(int a, int b) {
        return (int) (((long) a * b) >> 16);
    }

    // quotient of two 16.16 values, through long so that it does not overflow
    public static int div(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    // sine of a 16.16 angle in radians
    public static int sin(int angle) {
        // The angle is brought into 0..2 pi, then folded into -pi/2..pi/2, where the Taylor series
        // up to x^9 is within 1/65536 or so.
        angle %= TWO_PI;
        if (angle < 0) {
            angle += TWO_PI;
        }
        if (angle > PI + HALF_PI) {
            angle -= TWO_PI;
        } else if (angle > HALF_PI) {
            angle = PI - angle;
        }
        int square = mul(angle, angle);
        int term = angle;
        int sum = angle;
        for (int n = 2; n <= 8; n += 2) {
            term = -mul(term, square) / (n * (n + 1));
            sum += term;
        }
        return sum;
    }

    // cosine of a 16.16 angle in radians
    public static int cos(int angle) {
        return sin(angle + HALF_PI);
    }
}
