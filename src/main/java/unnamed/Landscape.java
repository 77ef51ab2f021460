package unnamed;

// The landscape: fixed segments from starts[i] to ends[i]. mode[i] 0 collides on both sides;
// 1 keeps bodies on the side that perpendicular() of (end - start) points to, 2 on the other.
// One static body stands for the whole landscape in manifolds, with the segment as its child index.
public final class Landscape {

  public Vec2[] starts = new Vec2[0];

  public Vec2[] ends = new Vec2[0];

  public short[] mode = new short[0];

  /**
   * The landscape body is static, so its inverse mass and inertia are 0 and impulses never move
   * it. Its empty shape has type -1.
   */
  private Body body = new Body(new Shape(-1, new Vec2[0], 0, 0, new Vec2()), false);

  private World world;

  // the manifold of the pair that findManifold looked up last
  private Manifold lastManifold;

  Landscape(World world) {
     this.world = world;
     // Contact friction is the product of both frictions over 4096, so 4096 here leaves the other
     // body's friction as it is.
     this.body.shape.friction = 4096;
  }

  /**
   * Each call copies all three arrays to grow them by one. start and end are kept by reference.
   */
  final void add(Vec2 start, Vec2 end, int side) {
     int n = this.starts.length;
     Vec2[] a = new Vec2[n + 1];
     Vec2[] b = new Vec2[n + 1];
     short[] m = new short[n + 1];
     System.arraycopy(this.starts, 0, a, 0, n);
     System.arraycopy(this.ends, 0, b, 0, n);
     System.arraycopy(this.mode, 0, m, 0, n);
     a[n] = start;
     b[n] = end;
     m[n] = (short)side;
     this.starts = a;
     this.ends = b;
     this.mode = m;
  }

  public final int getCount() {
     return this.starts.length;
  }

  public final Vec2 getStart(int i) {
     return this.starts[i];
  }

  public final Vec2 getEnd(int i) {
     return this.ends[i];
  }

  public final Body getBody() {
     return this.body;
  }

  public final Shape getShape() {
     return this.body.shape;
  }

  // the kept manifold of the body's child against segment i; remembers the pair for setManifold
  public final Manifold findManifold(Body body, int child, int i) {
     // The body comes first and the landscape second, but find matches the pair in either order.
     this.lastManifold = this.world.find(body, child, this.body, i);
     return this.lastManifold;
  }

  // keeps m for the remembered pair; null drops the pair's manifold
  public final void setManifold(Manifold m) {
     this.world.replace(this.lastManifold, m);
     // m becomes the remembered manifold, so a second call without a new findManifold replaces m.
     this.lastManifold = m;
  }
}
