package unnamed;

// A contact between two bodies (or a body and a landscape segment): a normal pointing from the
// second body toward the first, and one or two points, each with a depth (> 0 overlaps, < 0 is a
// gap the bodies may close within one step).
public final class Manifold {

  // set by a broadphase to skip the pair; Collider then leaves the manifold as it is
  public boolean disabled;

  Body body1;

  Body body2;

  // child shape on each side; for a landscape contact, the segment index on the landscape's side
  int child1;

  int child2;

  final Vec2 normal = new Vec2();

  /**
   * Both points are preallocated; only the first pointCount hold data.
   */
  final Vec2[] points = new Vec2[]{new Vec2(), new Vec2()};

  final int[] depths = new int[2];

  int pointCount;

  // solver state per point: target normal velocity and the impulses summed over this step
  final int[] target = new int[2];

  final long[] normalImpulse = new long[2];

  final long[] tangentImpulse = new long[2];

  private final Vec2 contactPoint = new Vec2();

  public Manifold(Vec2 normal, Body bodyA, int childA, Body bodyB, int childB) {
     this.setup(normal, bodyA, childA, bodyB, childB);
  }

  // vertex against vertex: the normal runs from bodyB's position toward bodyA's, and each vertex's
  // depth is how far it has passed the other along it
  public Manifold(Vec2 pointA, Vec2 pointB, Body bodyA, Body bodyB) {
     Vec2 n = new Vec2();
     // Bodies at the same position give a zero normal, because normalize leaves zero as it is.
     n.setDifference(bodyA.position, bodyB.position);
     n.normalize();
     this.setup(n, bodyA, 0, bodyB, 0);
     // The depth is pointB's lead over pointA along n. It is positive when pointB lies farther
     // toward bodyA than pointA does.
     int depth = (int)((long)(pointB.x - pointA.x) * (long)n.x + (long)(pointB.y - pointA.y) * (long)n.y >> 12);
     this.addPoint(pointA, depth, true);
     // Both points share the one depth.
     this.addPointAlt(pointB, depth, false);
  }

  // clears all for reuse from the pool
  public final void recycle() {
     this.disabled = false;
     this.body1 = this.body2 = null;
     // Only the count is cleared; old point values remain but go unread.
     this.reset();
  }

  // the same contact in a new frame: the points go
  public final void reset() {
     this.pointCount = 0;
  }

  public final void setup(Vec2 normal, Body bodyA, int childA, Body bodyB, int childB) {
     // The normal is copied, so the caller may reuse its vector.
     this.normal.set(normal);
     this.body1 = bodyA;
     this.child1 = childA;
     this.body2 = bodyB;
     this.child2 = childB;
  }

  // sets the first point (copied); onFirst tells whose surface it lies on, which the solver,
  // pushing both bodies at the point, does not need
  public final void addPoint(Vec2 point, int depth, boolean onFirst) {
     this.setPoint(0, point, depth);
     // If a second point is already set, the count stays at 2.
     this.pointCount = Math.max(this.pointCount, 1);
  }

  // sets the second point (copied)
  public final void addPointAlt(Vec2 point, int depth, boolean onFirst) {
     this.setPoint(1, point, depth);
     this.pointCount = 2;
  }

  private void setPoint(int i, Vec2 point, int depth) {
     this.points[i].set(point);
     this.depths[i] = depth;
  }

  public final Body getBody1() {
     return this.body1;
  }

  public final Body getBody2() {
     return this.body2;
  }

  // the first point, relative to the first body's position
  public final Vec2 getContactPoint() {
     // The returned vector is shared and overwritten by the next call on this manifold.
     this.contactPoint.setDifference(this.points[0], this.body1.position);
     return this.contactPoint;
  }
}
