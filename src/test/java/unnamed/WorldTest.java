/*
 * Loads physics worlds from .phy resources, steps them with no game on top, and checks how they
 * behave: bodies come to rest in contact, higher friction slides less, a wheel climbs a low step,
 * a joint holds two moving bodies together, contact lists follow bodies in and out, an emitter
 * spawns and bounces particles, and joined worlds renumber their bodies. The load and run helpers
 * are shared by every test, and each test builds its own World.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class WorldTest {

  /**
   * One pixel in the world's fixed-point units, 12 fraction bits, so 890 * PX is x 890.
   */
  static final int PX = 4096;

  /**
   * Reads the file into a separate World, then adds that into an empty one, the way a race joins
   * its parts.
   */
  static World load(String path) {
     World world = new World();
     world.addWorld(World.readWorld(new PhysicsFile(path)));
     return world;
  }

  static void run(World world, int steps) {
     for(int i = 0; i < steps; ++i) {
        world.step();
     }
  }

  @Test
  public void bodiesFallCollideAndRest() {
     World world = load("/slope.phy");
     // 1800 steps let the three bodies settle; over the next 120 each must move less than an
     // eighth of a pixel and still hold a contact.
     run(world, 1800);
     int[] before = new int[6];
     for(int i = 0; i < 3; ++i) {
        before[2 * i] = world.getBody(i).position.x;
        before[2 * i + 1] = world.getBody(i).position.y;
     }
     run(world, 120);
     for(int i = 0; i < 3; ++i) {
        Body b = world.getBody(i);
        assertEquals(before[2 * i], b.position.x, PX / 8);
        assertEquals(before[2 * i + 1], b.position.y, PX / 8);
        assertTrue(world.getManifolds(b)[0] != null);
     }
     // the ball rests on the floor (y 300) against the wall (x 900), not in them
     assertEquals(890 * PX, world.getBody(2).position.x, PX / 2);
     assertEquals(290 * PX, world.getBody(2).position.y, PX / 2);
  }

  @Test
  public void moreFrictionSlidesLess() {
     int[] slid = new int[2];
     for(int k = 0; k < 2; ++k) {
        World world = load("/slope.phy");
        // Body 2 goes first, since removing a body renumbers the ones after it and body 1 must
        // still be at index 1.
        world.removeBody(world.getBody(2));
        world.removeBody(world.getBody(1));
        Body box = world.getBody(0);
        // Friction is the only difference between the two runs, so the gap of over 10 px comes
        // from it alone.
        box.shape.friction = k == 0 ? 1200 : 1800;
        run(world, 90);
        slid[k] = box.position.x;
     }
     assertTrue(slid[0] > slid[1] + 10 * PX);
  }

  @Test
  public void wheelClimbsALowStep() {
     // an 8 px step: only its corner is in the way, not the line it lies on
     World world = load("/step.phy");
     Body wheel = world.getBody(0);
     wheel.velocity.x = 300 * PX;
     run(world, 60);
     assertTrue(wheel.position.x > 220 * PX);
     assertEquals(78 * PX, wheel.position.y, PX / 2);
  }

  @Test
  public void jointHoldsMovingBodies() {
     World world = load("/joint.phy");
     Body a = world.getBody(0), b = world.getBody(1);
     Vec2 anchor = new Vec2();
     // The check runs after every step, so the two joint points must stay within a pixel the whole
     // time, not only at the end.
     for(int i = 0; i < 300; ++i) {
        world.step();
        anchor.set(a.toWorld(new Vec2(15 * PX, 0)));
        anchor.subtract(b.toWorld(new Vec2(-15 * PX, 0)));
        assertTrue(anchor.length() < PX);
     }
     assertTrue(a.position.x > 150 * PX && b.position.x > 150 * PX);
  }

  @Test
  public void manifoldsListTheCurrentContacts() {
     World world = load("/slope.phy");
     Body ball = world.getBody(2);
     // At y 290 the ball of radius 10 just touches the floor at y 300, giving one contact and an
     // empty second slot.
     ball.position.set(600 * PX, 290 * PX);
     world.step();
     Manifold[] m = world.getManifolds(ball);
     assertSame(world.getLandscape().getBody(), m[0].getBody1());
     assertNull(m[1]);
     // the pair goes with the body that leaves
     ball.position.set(600 * PX, 200 * PX);
     world.step();
     assertNull(world.getManifolds(ball)[0]);
     Body box = world.getBody(1);
     box.position.set(611 * PX, 289 * PX);
     ball.position.set(600 * PX, 290 * PX);
     world.step();
     assertNotNull(world.getManifolds(ball)[1]);
     world.removeBody(box);
     assertNull(world.getManifolds(ball)[1]);
     // The ball was body 2; once the box at index 1 is removed it moves down to 1.
     assertEquals(1, ball.index);
  }

  @Test
  public void emitterSpawnsAtItsRateAndParticlesBounce() {
     World world = load("/emitter.phy");
     Emitter emitter = (Emitter)world.emitters.elementAt(0);
     run(world, 60);
     int live = 0;
     // A slot is live while its lifetime is positive.
     for(int i = 0; i < emitter.capacity; ++i) {
        live += emitter.lifetimes[i] > 0 ? 1 : 0;
     }
     // 30 particles a second, not one every step
     assertEquals(30, live, 1);
     // they fall 100 px to the floor and bounce: none gets below it, some are on the way up
     int lowest = 0, rising = 0;
     for(int n = 0; n < 120; ++n) {
        world.step();
        for(int i = 0; i < emitter.capacity; ++i) {
           if(emitter.lifetimes[i] > 0) {
              lowest = Math.max(lowest, emitter.posY[i]);
              // A smaller y than the previous one means the particle is moving up.
              rising += emitter.posY[i] < emitter.prevY[i] ? 1 : 0;
           }
        }
     }
     assertTrue(lowest > 195 * PX && lowest <= 200 * PX);
     assertTrue(rising > 0);
  }

  @Test
  public void addWorldJoinsBodiesInOrder() {
     World world = load("/slope.phy");
     World other = World.readWorld(new PhysicsFile("/joint.phy"));
     Body first = other.getBody(0);
     world.addWorld(other);
     // Three bodies from slope.phy and two from joint.phy, the added ones appended after the
     // existing ones.
     assertEquals(5, world.countBodies());
     assertSame(first, world.getBody(3));
     for(int i = 0; i < 5; ++i) {
        assertEquals(i, world.getBody(i).index);
     }
     assertEquals(4, world.getLandscape().getCount());
  }
}
