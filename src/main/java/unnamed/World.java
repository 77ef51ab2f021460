package unnamed;

import java.util.Vector;

import velrivel.RiderControl;
import velrivel.StepListener;

/**
 * The world: bodies, the landscape, joints and emitters, stepped at a fixed time
 * step. The static pool holds manifolds no longer in use; Collider takes from it before making new
 * ones.
 */
public class World {

  /**
   * The pool is static, so all worlds share it. Manifolds returned when it is full are dropped.
   */
  public static Manifold[] pool = new Manifold[64];

  public static int poolCount;

  // pixels per second squared, 12 fraction bits
  public Vec2 gravity = new Vec2(0, 400 << 12);

  private static final int ITERATIONS = 10;

  // overlap left alone, and the impact speed below which nothing bounces
  private static final int SLOP = 1024;

  private static final int BOUNCE_SPEED = 40 << 12;

  // seconds, 12 fraction bits: about 1/60 s
  private int timeStep = 68;

  /**
   * The array doubles when full, so its length never reaches 0.
   */
  private Body[] bodies = new Body[4];

  private int bodyCount;

  private Landscape landscape = new Landscape(this);

  private Vector joints = new Vector();

  Vector emitters = new Vector();

  private Vector controllers = new Vector();

  private StepListener stepListener;

  private Vector contacts = new Vector();

  /**
   * This reused array is the result of getManifolds.
   */
  private Manifold[] listed = new Manifold[4];

  /**
   * Scratch vectors shared by all worlds. closestOnSegment writes pointA and near writes pointB,
   * so a result must be read before the next call overwrites it.
   */
  private static Vec2 pointA = new Vec2();

  private static Vec2 pointB = new Vec2();

  public World() {
  }

  // reads a world file; the layout is in PhysicsFile
  public static World readWorld(PhysicsFile file) {
     World world = new World();
     file.readVersion();
     for(int i = file.readShort(); i > 0; --i) {
        // The type byte precedes the shape record.
        Shape shape = Shape.read(file, file.readByte());
        shape.mass = file.readInt();
        shape.inertia = file.readInt();
        shape.friction = file.readInt();
        shape.elasticity = file.readInt();
        Vec2 position = file.readVec2();
        int angle = file.readInt();
        // Mass and inertia are set above because the Body constructor derives the inverse values
        // from them.
        Body body = new Body(shape, file.readByte() != 0);
        body.position.set(position);
        body.angle = SineTable.normalizeAngle(angle);
        world.addBody(body);
     }

     for(int i = file.readShort(); i > 0; --i) {
        Vec2 start = file.readVec2();
        // Java evaluates arguments left to right, so end is read before mode.
        world.landscape.add(start, file.readVec2(), file.readByte());
     }

     for(int i = file.readShort(); i > 0; --i) {
        Joint joint = new Joint();
        // Indices refer to bodies already read; -1 or an out-of-range index gives a null body.
        joint.bodyA = world.getBody(file.readByte());
        joint.bodyB = world.getBody(file.readByte());
        joint.anchorA = file.readVec2();
        joint.anchorB = file.readVec2();
        world.joints.addElement(joint);
     }

     for(int i = file.readShort(); i > 0; --i) {
        world.emitters.addElement(Emitter.read(file, world, null));
     }

     return world;
  }

  // moves the other world's bodies, segments, joints and emitters into this one
  public final void addWorld(World other) {
     // Emitters are copied before the bodies are added, because addBody rewrites body.index and
     // copy looks bodies up by index in moved.
     Body[] moved = new Body[other.bodyCount];
     System.arraycopy(other.bodies, 0, moved, 0, moved.length);
     for(int i = 0; i < other.emitters.size(); ++i) {
        this.emitters.addElement(((Emitter)other.emitters.elementAt(i)).copy(moved));
     }

     for(int i = 0; i < moved.length; ++i) {
        this.addBody(moved[i]);
     }

     Landscape segments = other.landscape;
     for(int i = 0; i < segments.getCount(); ++i) {
        // Segment endpoints are shared with the other world, not copied.
        this.landscape.add(segments.starts[i], segments.ends[i], segments.mode[i]);
     }

     for(int i = 0; i < other.joints.size(); ++i) {
        this.joints.addElement(other.joints.elementAt(i));
     }

  }

  private void addBody(Body body) {
     if(this.bodyCount == this.bodies.length) {
        Body[] grown = new Body[this.bodyCount * 2];
        System.arraycopy(this.bodies, 0, grown, 0, this.bodyCount);
        this.bodies = grown;
     }

     // index always equals the body's slot; removeBody and Emitter.copy rely on it.
     body.index = this.bodyCount;
     body.world = this;
     this.bodies[this.bodyCount++] = body;
  }

  public final int countBodies() {
     return this.bodyCount;
  }

  // the world's own array: entries past countBodies() are null or stale
  public final Body[] getBodies() {
     return this.bodies;
  }

  // null for an index out of range, such as -1
  public final Body getBody(int i) {
     return i >= 0 && i < this.bodyCount ? this.bodies[i] : null;
  }

  // takes the body out with its manifolds and joints
  public final void removeBody(Body body) {
     // The loop runs backward because replace removes entries from contacts.
     for(int i = this.contacts.size() - 1; i >= 0; --i) {
        Manifold m = (Manifold)this.contacts.elementAt(i);
        if(m.body1 == body || m.body2 == body) {
           this.replace(m, null);
        }
     }

     for(int i = this.joints.size() - 1; i >= 0; --i) {
        Joint joint = (Joint)this.joints.elementAt(i);
        if(joint.bodyA == body || joint.bodyB == body) {
           this.joints.removeElementAt(i);
        }
     }

     // Later bodies move down one slot and are renumbered, keeping index equal to the slot.
     System.arraycopy(this.bodies, body.index + 1, this.bodies, body.index, this.bodyCount - body.index - 1);
     this.bodies[--this.bodyCount] = null;
     for(int i = body.index; i < this.bodyCount; ++i) {
        this.bodies[i].index = i;
     }

     // Without a world, the body's findManifoldAt returns null.
     body.world = null;
  }

  public final int getTimeStep() {
     return this.timeStep;
  }

  public final Landscape getLandscape() {
     return this.landscape;
  }

  public final void addController(RiderControl control) {
     this.controllers.addElement(control);
  }

  // the listener that runs after each step
  public final void addStepListener(StepListener listener) {
     // Only one listener is kept; a second call replaces the first.
     this.stepListener = listener;
  }

  // the body's manifolds, with bodies and the landscape alike, ending in null; the array is reused
  public final Manifold[] getManifolds(Body body) {
     int n = 0;
     for(int i = 0; i < this.contacts.size(); ++i) {
        Manifold m = (Manifold)this.contacts.elementAt(i);
        if(m.body1 == body || m.body2 == body) {
           // The array grows when only the slot for the closing null is left: at length 4 it
           // doubles to 6 when n reaches 3.
           if(n + 1 == this.listed.length) {
              Manifold[] grown = new Manifold[n * 2];
              System.arraycopy(this.listed, 0, grown, 0, n);
              this.listed = grown;
           }

           this.listed[n++] = m;
        }
     }

     this.listed[n] = null;
     return this.listed;
  }

  // the kept manifold between child ca of a and child cb of b, in either order
  final Manifold find(Body a, int ca, Body b, int cb) {
     for(int i = 0; i < this.contacts.size(); ++i) {
        Manifold m = (Manifold)this.contacts.elementAt(i);
        if(m.body1 == a && m.child1 == ca && m.body2 == b && m.child2 == cb || m.body1 == b && m.child1 == cb && m.body2 == a && m.child2 == ca) {
           return m;
        }
     }

     return null;
  }

  // keeps m in place of old; a manifold no longer kept goes back to the pool
  final void replace(Manifold old, Manifold m) {
     // Replacing a manifold with itself changes nothing, so it stays in contacts and out of the
     // pool.
     if(old != m) {
        if(old != null) {
           this.contacts.removeElement(old);
           if(poolCount < pool.length) {
              pool[poolCount++] = old;
           }
        }

        if(m != null) {
           this.contacts.addElement(m);
        }
     }

  }

  // one time step: controllers, gravity, collisions, impulses, integration, joints, emitters,
  // then the listener
  protected void step() {
     int dt = this.timeStep;
     for(int i = 0; i < this.controllers.size(); ++i) {
        ((RiderControl)this.controllers.elementAt(i)).update();
     }

     for(int i = 0; i < this.bodyCount; ++i) {
        Body body = this.bodies[i];
        if(body.isDynamic()) {
           // Gravity enters velocity before collisions, so contacts see this step's velocity. 400
           // px/s² over dt 68 adds 27200, about 6.6 px/s.
           body.velocity.x += (int)((long)this.gravity.x * (long)dt >> 12);
           body.velocity.y += (int)((long)this.gravity.y * (long)dt >> 12);
        }

        // Static bodies get their motion updated too.
        body.updateMotion(dt);
     }

     this.collide(dt);
     this.solve(dt);
     for(int i = 0; i < this.bodyCount; ++i) {
        Body body = this.bodies[i];
        if(body.isDynamic()) {
           // Positions move after the solver, using the corrected velocities.
           body.position.x += (int)((long)body.velocity.x * (long)dt >> 12);
           body.position.y += (int)((long)body.velocity.y * (long)dt >> 12);
           // spin has 12 fraction bits and dt 12, so their product has the angle's 24 with no
           // shift.
           body.angle = SineTable.normalizeAngle(body.angle + body.spin * dt);
        }
     }

     // pull joined anchors together
     for(int n = 0; n < 4; ++n) {
        for(int i = 0; i < this.joints.size(); ++i) {
           Joint joint = (Joint)this.joints.elementAt(i);
           pointA.set(joint.bodyA.toWorld(joint.anchorA));
           pointB.set(joint.bodyB.toWorld(joint.anchorB));
           // A positive gap moves bodyA toward +x and bodyB toward -x.
           shift(joint.bodyA, pointA, joint.bodyB, pointB, 4096, 0, pointB.x - pointA.x);
           shift(joint.bodyA, pointA, joint.bodyB, pointB, 0, 4096, pointB.y - pointA.y);
        }
     }

     for(int i = 0; i < this.emitters.size(); ++i) {
        this.runEmitter((Emitter)this.emitters.elementAt(i), dt);
     }

     if(this.stepListener != null) {
        this.stepListener.update();
     }

  }

  private void collide(int dt) {
     Shape landscapeShape = this.landscape.getShape();
     for(int i = 0; i < this.bodyCount; ++i) {
        Body a = this.bodies[i];
        // A shape that is not compound counts as one child, 0.
        int childrenA = a.shape instanceof CompoundShape ? ((CompoundShape)a.shape).children.length : 1;
        for(int j = i + 1; j < this.bodyCount; ++j) {
           Body b = this.bodies[j];
           boolean compound = a.shape instanceof CompoundShape || b.shape instanceof CompoundShape;
           // near is decided once per pair. Two static bodies, non-matching flags, joined bodies
           // or distant bodies make it false, which drops their manifolds.
           boolean near = (a.isDynamic() || b.isDynamic()) && a.shape.collidesWith(b.shape) && !this.joined(a, b) && this.near(a, b, b.position, b.shape.reach, dt);
           int childrenB = b.shape instanceof CompoundShape ? ((CompoundShape)b.shape).children.length : 1;
           for(int ca = 0; ca < childrenA; ++ca) {
              for(int cb = 0; cb < childrenB; ++cb) {
                 Manifold old = this.find(a, ca, b, cb);
                 // A disabled manifold is neither replaced nor dropped, so it stays in contacts.
                 if(old == null || !old.disabled) {
                    // A null result from Collider drops the old manifold.
                    this.replace(old, !near ? null : compound ? Collider.collideShapes(a, ca, b, cb) : Collider.collideBodies(a, b));
                 }
              }
           }
        }

        // Only dynamic bodies meet the landscape.
        if(a.isDynamic() && a.shape.collidesWith(landscapeShape)) {
           for(int s = 0; s < this.landscape.getCount(); ++s) {
              // Past a segment's ends a circle reaches no farther than its radius: Collider tests an
              // end only that far, and the step's motion would make a wall of the segment's line.
              boolean pastEnd = this.closestOnSegment(s, a.position);
              // The test uses the segment's closest point with zero reach.
              boolean near = this.near(a, null, pointA, 0, pastEnd && a.shape.vertices.length == 1 ? 0 : dt);
              for(int c = 0; c < childrenA; ++c) {
                 if(!near) {
                    // Each child's manifold with this segment is dropped.
                    this.replace(this.find(a, c, this.landscape.getBody(), s), null);
                 } else if(a.shape instanceof CompoundShape) {
                    Collider.collideSegmentAt(a, c, this.landscape, s);
                 } else {
                    Collider.collideSegment(a, this.landscape, s);
                 }
              }
           }
        }
     }

  }

  // whether point p, with its reach, may touch body a within this step
  private boolean near(Body a, Body b, Vec2 p, int reach, int dt) {
     // Overwrites pointB.
     pointB.setDifference(a.position, p);
     int motion = a.velocity.length() + (b == null ? 0 : b.velocity.length());
     // The extra 4096 is a one-pixel margin. Two 8 px reaches with a combined 60 px/s over dt 68
     // allow about 18 px.
     return pointB.length() <= a.shape.reach + reach + (int)((long)motion * (long)dt >> 12) + 4096;
  }

  // puts the point of segment s closest to p in pointA; true when that is an end
  private boolean closestOnSegment(int s, Vec2 p) {
     Vec2 a = this.landscape.starts[s];
     Vec2 b = this.landscape.ends[s];
     long dx = (long)(b.x - a.x), dy = (long)(b.y - a.y);
     long along = (long)(p.x - a.x) * dx + (long)(p.y - a.y) * dy;
     // t is clamped to [0, 4096]. A zero-length segment gives along 0, hence t 0, with no
     // division.
     long t = along <= 0L ? 0L : along >= dx * dx + dy * dy ? 4096L : (along << 12) / (dx * dx + dy * dy);
     pointA.set(a.x + (int)(dx * t >> 12), a.y + (int)(dy * t >> 12));
     return t == 0L || t == 4096L;
  }

  private boolean joined(Body a, Body b) {
     for(int i = 0; i < this.joints.size(); ++i) {
        Joint joint = (Joint)this.joints.elementAt(i);
        if(joint.bodyA == a && joint.bodyB == b || joint.bodyA == b && joint.bodyB == a) {
           return true;
        }
     }

     return false;
  }

  // contact and joint impulses
  private void solve(int dt) {
     for(int i = 0; i < this.contacts.size(); ++i) {
        Manifold m = (Manifold)this.contacts.elementAt(i);
        // The bounce uses the more elastic of the two shapes.
        int bounce = Math.max(m.body1.shape.elasticity, m.body2.shape.elasticity);
        for(int k = 0; k < m.pointCount; ++k) {
           // The normal runs from body2 toward body1, so a negative speed means the bodies
           // approach.
           long speed = pointSpeed(m.body1, m.points[k], m.normal.x, m.normal.y) - pointSpeed(m.body2, m.points[k], m.normal.x, m.normal.y);
           int depth = m.depths[k];
           // a gap may close within the step; an overlap past the slop is pushed out over 5 steps
           long target = depth < 0 ? ((long)depth << 12) / (long)dt : Math.max(0L, ((long)(depth - SLOP) << 12) / (long)(dt * 5));
           // Only an impact faster than BOUNCE_SPEED that the gap cannot absorb this step bounces.
           if(bounce > 0 && speed < (long)(-BOUNCE_SPEED) && speed < ((long)depth << 12) / (long)dt) {
              target = Math.max(target, -speed * (long)bounce >> 12);
           }

           m.target[k] = (int)target;
           // The sums restart each step; no impulse carries over from the last step.
           m.normalImpulse[k] = m.tangentImpulse[k] = 0L;
        }
     }

     for(int n = 0; n < ITERATIONS; ++n) {
        for(int i = 0; i < this.contacts.size(); ++i) {
           Manifold m = (Manifold)this.contacts.elementAt(i);
           long friction = (long)m.body1.shape.friction * (long)m.body2.shape.friction >> 12;
           for(int k = 0; k < m.pointCount; ++k) {
              Vec2 p = m.points[k];
              // The summed normal impulse is kept at 0 or above, so contacts only push apart.
              m.normalImpulse[k] = push(m.body1, p, m.body2, p, m.normal.x, m.normal.y, (long)m.target[k], m.normalImpulse[k], 0L, Long.MAX_VALUE);
              // The tangent sum is limited to the normal sum times friction.
              long limit = m.normalImpulse[k] * friction >> 12;
              // (-ny, nx) is the contact's tangent.
              m.tangentImpulse[k] = push(m.body1, p, m.body2, p, -m.normal.y, m.normal.x, 0L, m.tangentImpulse[k], -limit, limit);
           }
        }

        for(int i = 0; i < this.joints.size(); ++i) {
           Joint joint = (Joint)this.joints.elementAt(i);
           pointA.set(joint.bodyA.toWorld(joint.anchorA));
           pointB.set(joint.bodyB.toWorld(joint.anchorB));
           // Each joint push starts from a sum of 0 with no bounds, so each acts on its own rather
           // than accumulating.
           push(joint.bodyA, pointA, joint.bodyB, pointB, 4096, 0, 0L, 0L, Long.MIN_VALUE, Long.MAX_VALUE);
           push(joint.bodyA, pointA, joint.bodyB, pointB, 0, 4096, 0L, 0L, Long.MIN_VALUE, Long.MAX_VALUE);
        }
     }

  }

  // Pushes a at pa one way and b at pb the other along the unit direction (nx, ny), toward a
  // relative speed of target along it; sum is the impulse given so far this step, kept within
  // [min, max]. Returns the new sum.
  private static long push(Body a, Vec2 pa, Body b, Vec2 pb, int nx, int ny, long target, long sum, long min, long max) {
     // The mass is 0 when neither body can move along this direction at this point, for example
     // two static bodies.
     long mass = share(a, pa, nx, ny) + share(b, pb, nx, ny);
     if(mass == 0L) {
        return sum;
     }

     long speed = pointSpeed(a, pa, nx, ny) - pointSpeed(b, pb, nx, ny);
     // Only the change from the previous sum is applied, so the clamp bounds the total for the
     // step.
     long next = Math.min(Math.max(sum + ((target - speed) << 24) / mass, min), max);
     long px = (next - sum) * (long)nx / 4096L;
     long py = (next - sum) * (long)ny / 4096L;
     apply(a, pa, px, py, false);
     apply(b, pb, -px, -py, false);
     return next;
  }

  // Moves a at pa and b at pb along (nx, ny), each by its share of the inverse mass, to close the
  // gap (b's side minus a's).
  private static void shift(Body a, Vec2 pa, Body b, Vec2 pb, int nx, int ny, int gap) {
     long mass = share(a, pa, nx, ny) + share(b, pb, nx, ny);
     if(mass != 0L) {
        long impulse = ((long)gap << 24) / mass;
        apply(a, pa, impulse * (long)nx >> 12, impulse * (long)ny >> 12, true);
        apply(b, pb, -impulse * (long)nx >> 12, -impulse * (long)ny >> 12, true);
     }

  }

  // the body's inverse mass along (nx, ny) at p, 24 fraction bits
  private static long share(Body a, Vec2 p, int nx, int ny) {
     // arm is the offset crossed with the direction, 12 fraction bits.
     long arm = (long)(p.x - a.position.x) * (long)ny - (long)(p.y - a.position.y) * (long)nx >> 12;
     // A static body contributes 0.
     return (long)a.invMass + ((arm * arm >> 12) * (long)a.invInertia >> 12);
  }

  private static long pointSpeed(Body a, Vec2 p, int nx, int ny) {
     // Velocity is shifted to 24 fraction bits to match spin times offset.
     long vx = ((long)a.velocity.x << 12) - (long)a.spin * (long)(p.y - a.position.y);
     long vy = ((long)a.velocity.y << 12) + (long)a.spin * (long)(p.x - a.position.x);
     return (vx / 4096L * (long)nx + vy / 4096L * (long)ny) / 4096L;
  }

  // An impulse (px, py) at p: changes velocity and spin, or with move, position and angle.
  // Here and in push and pointSpeed, divisions round toward zero: a shift would round down and
  // drift resting bodies.
  private static void apply(Body a, Vec2 p, long px, long py, boolean move) {
     long dx = px * (long)a.invMass / (1L << 24);
     long dy = py * (long)a.invMass / (1L << 24);
     long turn = ((long)(p.x - a.position.x) * py - (long)(p.y - a.position.y) * px >> 12) * (long)a.invInertia;
     if(move) {
        a.position.x += (int)dx;
        a.position.y += (int)dy;
        // angle has 12 more fraction bits than spin, hence dividing by 4096 here rather than by
        // 2^24.
        a.angle = SineTable.normalizeAngle(a.angle + (int)(turn / 4096L));
     } else {
        a.velocity.x += (int)dx;
        a.velocity.y += (int)dy;
        a.spin += (int)(turn / (1L << 24));
     }

  }

  // runs an emitter: its particles fall, then bounce off segments and bodies
  private void runEmitter(Emitter emitter, int dt) {
     emitter.update(dt);
     emitter.applyGravity(this.gravity, dt);
     for(int p = 0; p < emitter.capacity; ++p) {
        if(emitter.lifetimes[p] > 0) {
           for(int s = 0; s < this.landscape.getCount(); ++s) {
              // A hit moves the particle before the next segment is tested.
              Vec2 normal = Collider.findSeparatingAxis(this.landscape, s, emitter.posX[p], emitter.posY[p], emitter.prevX[p], emitter.prevY[p]);
              if(normal != null) {
                 emitter.collide(normal, p);
              }
           }

           for(int i = 0; i < this.bodyCount; ++i) {
              // Bodies are tested after all segments, using the particle's position after those
              // hits.
              Vec2 normal = Collider.findVertexAlong(this.bodies[i], emitter.posX[p], emitter.posY[p]);
              if(normal != null) {
                 emitter.collide(normal, p);
              }
           }
        }
     }

  }
}
