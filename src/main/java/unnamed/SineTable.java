package unnamed;

// Fixed-point trigonometry. Angles are radians with 24 fraction bits (a full turn is 105414356),
// results have 12 fraction bits.
public final class SineTable {

  /**
   * 2π × 2^24, rounded down. QUARTER_TURN is a quarter of it.
   */
  public static final int FULL_TURN = 105414356;

  public static final int QUARTER_TURN = 26353589;

  private static final short[] SINES = new short[4096];

  static {
     for(int i = 0; i < 4096; ++i) {
        // Entry i holds sin(2πi / 4096) × 4096, rounded, so the table covers one turn.
        SINES[i] = (short)Math.floor(Math.sin(Math.PI * (double)i / 2048.0) * 4096.0 + 0.5);
     }

  }

  public static int sin(int angle) {
     // The normalized angle is below FULL_TURN, so the index stays below 4096. The product needs a
     // long, and the result takes the table entry at or below the angle.
     return SINES[(int)((long)normalizeAngle(angle) * 4096L / (long)FULL_TURN)];
  }

  public static int cos(int angle) {
     return sin(angle + QUARTER_TURN);
  }

  // (a << 12) / b
  public static int divide(int a, int b) {
     // divide(4096, 68) is 246723. A b of 0 throws ArithmeticException.
     return (int)(((long)a << 12) / (long)b);
  }

  // wraps into [0, full turn)
  public static int normalizeAngle(int angle) {
     // Java's % keeps the dividend's sign, so negative results are moved up by one turn.
     angle %= FULL_TURN;
     return angle < 0 ? angle + FULL_TURN : angle;
  }
}
