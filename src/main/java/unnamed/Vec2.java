package unnamed;

// A 2D vector in fixed point: 12 fraction bits, 4096 is one pixel (or one unit for a direction).
public final class Vec2 {

  public int x;

  public int y;

  public Vec2() {
  }

  public Vec2(int x, int y) {
     this.x = x;
     this.y = y;
  }

  public final void set(Vec2 other) {
     this.x = other.x;
     this.y = other.y;
  }

  public final void set(int x, int y) {
     this.x = x;
     this.y = y;
  }

  // this = a - b
  public final void setDifference(Vec2 a, Vec2 b) {
     this.x = a.x - b.x;
     this.y = a.y - b.y;
  }

  public final void subtract(Vec2 other) {
     this.x -= other.x;
     this.y -= other.y;
  }

  // to length 4096; a zero vector stays zero
  public final void normalize() {
     // The length is truncated, so results can fall just short of 4096: (3, 4) becomes (2457,
     // 3276).
     this.setLength(this.length());
  }

  // Divides by len, so a vector whose length is len becomes a unit vector.
  public final void setLength(int len) {
     if(len != 0) {
        this.x = (int)(((long)this.x << 12) / (long)len);
        this.y = (int)(((long)this.y << 12) / (long)len);
     }

  }

  // turns a quarter: (x, y) becomes (y, -x)
  public final void perpendicular() {
     int t = this.x;
     this.x = this.y;
     this.y = -t;
  }

  // multiplies by a whole number
  public final void scale(int factor) {
     this.x *= factor;
     this.y *= factor;
  }

  // multiplies by a factor with 12 fraction bits
  public final void scaleFixed(long factor) {
     // The shift rounds toward negative infinity. (4096, -1) scaled by 2048 gives (2048, -1).
     this.x = (int)((long)this.x * factor >> 12);
     this.y = (int)((long)this.y * factor >> 12);
  }

  // this += v * s, s with 12 fraction bits
  public final void addScaled(Vec2 v, int s) {
     this.x += (int)((long)v.x * (long)s >> 12);
     this.y += (int)((long)v.y * (long)s >> 12);
  }

  public final int length() {
     // Squares are summed in long to avoid int overflow; the root is truncated.
     return (int)Math.sqrt((double)((long)this.x * (long)this.x + (long)this.y * (long)this.y));
  }

  // True when this point lies on the side of the line a->b that perpendicular() of (b - a)
  // points away from.
  public final boolean sameSide(Vec2 a, Vec2 b) {
     // Points on the line give false.
     return (long)(b.x - a.x) * (long)(this.y - a.y) - (long)(b.y - a.y) * (long)(this.x - a.x) > 0L;
  }

  // True when the segments a1-a2 and b1-b2 cross; out is then the crossing point.
  public static boolean intersect(Vec2 a1, Vec2 a2, Vec2 b1, Vec2 b2, Vec2 out) {
     long rx = (long)(a2.x - a1.x), ry = (long)(a2.y - a1.y);
     long sx = (long)(b2.x - b1.x), sy = (long)(b2.y - b1.y);
     long qx = (long)(b1.x - a1.x), qy = (long)(b1.y - a1.y);
     // Parallel or collinear segments, including overlapping ones and zero-length ones, count as
     // not crossing.
     long denom = rx * sy - ry * sx;
     if(denom == 0L) {
        return false;
     }

     long t = qx * sy - qy * sx;
     long u = qx * ry - qy * rx;
     // Flipping all three signs lets t and u be compared against a positive denominator.
     if(denom < 0L) {
        denom = -denom;
        t = -t;
        u = -u;
     }

     // Both ends count: segments touching at an end cross.
     if(t < 0L || t > denom || u < 0L || u > denom) {
        return false;
     }

     // t becomes the fraction along a1-a2 with 16 fraction bits.
     t = (t << 16) / denom;
     out.x = a1.x + (int)(rx * t >> 16);
     out.y = a1.y + (int)(ry * t >> 16);
     return true;
  }

  public final int getX() {
     // Whole pixels, rounding toward negative infinity: an x of -1 gives -1.
     return this.x >> 12;
  }

  public final int getY() {
     return this.y >> 12;
  }
}
