package unnamed;

// A rotation by a fixed-point angle (24 fraction bits); positive angles turn +x toward +y.
public final class Rotation {

  /**
   * Starts as the identity, so rotating before setAngle leaves vectors unchanged.
   */
  private int cos = 4096;

  private int sin = 0;

  public final void setAngle(int angle) {
     this.cos = SineTable.cos(angle);
     this.sin = SineTable.sin(angle);
  }

  public final void rotate(int x, int y, Vec2 out) {
     // Products are taken in long and shifted back to 12 fraction bits. A quarter turn maps (4096,
     // 0) to (0, 4096).
     out.x = (int)((long)this.cos * (long)x - (long)this.sin * (long)y >> 12);
     out.y = (int)((long)this.sin * (long)x + (long)this.cos * (long)y >> 12);
  }

  /**
   * Coordinates are read before out is written, so in and out may be the same vector.
   */
  public final void apply(Vec2 in, Vec2 out) {
     this.rotate(in.x, in.y, out);
  }
}
