package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ColliderTest {

  /**
   * One pixel in fixed point with 12 fraction bits.
   */
  static final int PX = 4096;

  static Body circle(int x, int y, int r) {
     Body b = new Body(new Shape(0, new Vec2[]{new Vec2()}, r * PX, r * PX, new Vec2()), false);
     b.position.set(x * PX, y * PX);
     return b;
  }

  // a polygon's margin is its reach
  static Shape boxShape(int cx, int cy, int h) {
     Shape s = new Shape(0, new Vec2[]{new Vec2((cx - h) * PX, (cy - h) * PX), new Vec2((cx + h) * PX, (cy - h) * PX),
        new Vec2((cx + h) * PX, (cy + h) * PX), new Vec2((cx - h) * PX, (cy + h) * PX)}, 0, 0, new Vec2(cx * PX, cy * PX));
     s.margin = s.reach;
     return s;
  }

  static Body box(int x, int y, int h) {
     Body b = new Body(boxShape(0, 0, h), false);
     b.position.set(x * PX, y * PX);
     return b;
  }

  @Test
  public void circlesTouchOverlapOrStayApart() {
     Body a = circle(0, 0, 10);
     // The centres are 15 px apart with radii 10, so the overlap is 5 px. The point lies on a's
     // surface, and the normal points from the second body toward the first.
     Manifold m = Collider.collideBodies(a, circle(15, 0, 10));
     assertEquals(-PX, m.normal.x);
     assertEquals(5 * PX, m.depths[0]);
     assertEquals(10 * PX, m.points[0].x);
     // Just touching at 20 px still gives a contact of depth 0, while 25 px gives none.
     assertEquals(0, Collider.collideBodies(a, circle(20, 0, 10)).depths[0]);
     assertNull(Collider.collideBodies(a, circle(25, 0, 10)));
     // closing 3 px within the step: a 2 px gap already gives a contact
     Body b = circle(22, 0, 10);
     b.normals[0].set(-3 * PX, 0);
     assertEquals(-2 * PX, Collider.collideBodies(a, b).depths[0]);
  }

  @Test
  public void circleAgainstPolygonListsThePolygonFirst() {
     Body box = box(0, 0, 10);
     Body ball = circle(0, 15, 10);
     Manifold m = Collider.collideBodies(ball, box);
     assertSame(box, m.getBody1());
     assertEquals(-PX, m.normal.y);
     assertEquals(5 * PX, m.depths[0]);
     // The ball's centre is at 15 with radius 10, so its nearest point is at y 5, 5 px inside the
     // box's edge at 10.
     assertEquals(5 * PX, m.points[0].y);
     // A 1 px gap gives no contact.
     assertNull(Collider.collideBodies(box, circle(0, 21, 10)));
     // past a corner the axis runs through the corner
     m = Collider.collideBodies(box, circle(16, 16, 10));
     assertTrue(m.normal.x < 0 && m.normal.y < 0);
     // on the corner's diagonal: 2 px off the corner gives nothing, 1 px into it the corner's normal
     Body ball2 = circle(0, 0, 10);
     // 75716 is about 18.49 px, which puts the centre 12 px from the corner at 10,10 with radius
     // 10. 67027 is about 16.36 px, which gives 9 px, so 1 px deep.
     ball2.position.set(75716, 75716);
     assertNull(Collider.collideBodies(box, ball2));
     ball2.position.set(67027, 67027);
     m = Collider.collideBodies(box, ball2);
     // -2896 is -4096 over the square root of 2, the diagonal's unit normal. The tolerances allow
     // for rounding.
     assertEquals(-2896, m.normal.x, 8);
     assertEquals(-2896, m.normal.y, 8);
     assertEquals(PX, m.depths[0], 64);
  }

  @Test
  public void boxOnBoxGivesTwoPoints() {
     Body top = box(0, 0, 10);
     // Two boxes with half-size 10 and centres 18 px apart overlap by 2 px along a shared edge,
     // giving one point at each end.
     Manifold m = Collider.collideBodies(top, box(5, 18, 10));
     assertEquals(2, m.pointCount);
     assertEquals(-PX, m.normal.y);
     assertEquals(2 * PX, m.depths[0], 64);
     assertEquals(2 * PX, m.depths[1], 64);
     assertNull(Collider.collideBodies(top, box(5, 21, 10)));
  }

  @Test
  public void compoundChildrenCollideOneByOne() {
     Body pair = new Body(new CompoundShape(0, new Shape[]{boxShape(-15, 0, 5), boxShape(15, 0, 5)}, 0, 0, new Vec2()), false);
     pair.shape.margin = pair.shape.reach;
     Body b = box(15, 9, 5);
     // Child 0 sits 30 px away. Child 1 spans y -5 to 5 and the box spans y 4 to 14, so they
     // overlap by 1 px.
     assertNull(Collider.collideShapes(pair, 0, b, 0));
     Manifold m = Collider.collideShapes(pair, 1, b, 0);
     assertEquals(1, m.child1);
     assertEquals(PX, m.depths[0], 64);
  }

  @Test
  public void ballOnSegmentAndThroughIt() {
     World world = new World();
     Landscape ground = world.getLandscape();
     ground.add(new Vec2(0, 100 * PX), new Vec2(200 * PX, 100 * PX), 1);
     Body ball = circle(50, 95, 10);
     Manifold m = Collider.collideSegment(ball, ground, 0);
     assertSame(ground.getBody(), m.getBody1());
     // The ball's bottom at 105 lies 5 px past the line at 100, and the normal points from the
     // ball toward the ground.
     assertEquals(5 * PX, m.depths[0]);
     assertEquals(105 * PX, m.points[0].y);
     assertEquals(PX, m.normal.y);
     assertSame(m, world.getManifolds(ball)[0]);
     // an ended contact goes back to the pool, and the next contact is taken from there
     ball.position.y = 85 * PX;
     // Lifted to 85, the ball's bottom is at 95, 5 px clear of the line.
     assertNull(Collider.collideSegment(ball, ground, 0));
     assertNull(world.getManifolds(ball)[0]);
     assertSame(m, World.pool[World.poolCount - 1]);
     ball.position.y = 95 * PX;
     assertSame(m, Collider.collideSegment(ball, ground, 0));
     // a particle that crossed the line is sent back onto it
     Vec2 back = Collider.findSeparatingAxis(ground, 0, 60 * PX, 103 * PX, 60 * PX, 98 * PX);
     // The path from y 103 to 98 crosses the line at 100, 3 px from its start. The path from 99 to
     // 97 never reaches the line.
     assertEquals(3 * PX, back.y, 2);
     assertNull(Collider.findSeparatingAxis(ground, 0, 60 * PX, 99 * PX, 60 * PX, 97 * PX));
  }

  @Test
  public void boxOnSegmentTakesItsSideAndEachCornersDepth() {
     Landscape ground = new World().getLandscape();
     // a two-sided segment away from the origin: the normal points from it toward the box
     ground.add(new Vec2(1000 * PX, 500 * PX), new Vec2(1200 * PX, 500 * PX), 0);
     // A box at 508 spans 498 to 518 and crosses the line at 500 from below; at 492 it crosses
     // from above.
     assertEquals(PX, Collider.collideSegment(box(1100, 508, 10), ground, 0).normal.y);
     assertEquals(-PX, Collider.collideSegment(box(1100, 492, 10), ground, 0).normal.y);
     // a tilted box sunk into a segment, right after a box-on-box contact: each corner's depth is
     // how far it lies below the line
     Collider.collideBodies(box(0, 0, 10), box(5, 18, 10));
     ground.add(new Vec2(0, 100 * PX), new Vec2(200 * PX, 100 * PX), 1);
     Body tilted = box(50, 92, 10);
     // The angle has 24 fraction bits: 0.05 * 16777216 is about 838861.
     tilted.angle = 838861; // 0.05 rad
     Manifold m = Collider.collideSegment(tilted, ground, 1);
     assertEquals(2, m.pointCount);
     // With the box tilted, its two lowest corners sink to different depths below the line at y
     // 100.
     assertEquals(m.points[0].y - 100 * PX, m.depths[0], 64);
     assertEquals(m.points[1].y - 100 * PX, m.depths[1], 64);
  }
}
