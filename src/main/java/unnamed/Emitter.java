/*
 * Runs a particle system in 12-bit fixed point, where 4096 stands for 1.0. read builds an emitter
 * from a DataReader and turns per-time rates into per-step budgets using the world's time step.
 * update spawns particles into free slots, advances every live one by a damped Verlet step and
 * sorts them by x, while applyGravity and collide adjust the same positions. Each particle
 * occupies one index across five parallel arrays, with velocity held implicitly as position minus
 * previous position. The static rotation and scratch vectors are shared by every emitter.
 */
package unnamed;

import java.util.Random;

public final class Emitter {

  private int emissionRate = 4096;
  private int emissionRateVariance = 0;
  private int emissionPerStep;
  private int emissionVariancePerStep;
  /**
   * Counts spawned particles in units of 4096 against the per-step budget; update carries any
   * overshoot into the next step.
   */
  private int emissionAccumulator = 0;
  private int lifetime = 0;
  private int lifetimeVariance = 0;
  protected int capacity = 0;
  /**
   * Fraction of the normal velocity that collide bounces back; 2048 gives half.
   */
  private int restitution = 2048;
  private int gravityScale = 4096;
  private int damping = 0;
  private Body body;
  private Vec2 areaMin;
  private Vec2 areaMax;
  // when set, the spawn area and direction ignore the body's rotation
  private boolean worldAligned;
  private int speed = 4096;
  private int speedVariance = 0;
  private int angle = 0;
  private int angleVariance = 0;
  boolean enabled = true;
  protected int[] posX;
  protected int[] posY;
  protected int[] prevX;
  protected int[] prevY;
  /**
   * Remaining update calls per slot; zero or less marks the slot free.
   */
  protected short[] lifetimes;
  private Random random = new Random();
  private static Rotation rotation = new Rotation();
  private static Vec2 tempA = new Vec2();
  private static Vec2 tempB = new Vec2();
  private Effect effect = null;

  private Emitter(int capacity) {
     this.setCapacity(capacity);
  }

  /**
   * Copies settings only: particle state starts empty, and body and the two area vectors are
   * shared references.
   */
  private Emitter(Emitter other) {
     this(other.capacity);
     this.emissionRate = other.emissionRate;
     this.emissionPerStep = other.emissionPerStep;
     this.emissionRateVariance = other.emissionRateVariance;
     this.emissionVariancePerStep = other.emissionVariancePerStep;
     this.lifetime = other.lifetime;
     this.lifetimeVariance = other.lifetimeVariance;
     this.body = other.body;
     this.areaMin = other.areaMin;
     this.areaMax = other.areaMax;
     this.worldAligned = other.worldAligned;
     this.speed = other.speed;
     this.speedVariance = other.speedVariance;
     this.angle = other.angle;
     this.angleVariance = other.angleVariance;
     this.restitution = other.restitution;
     this.gravityScale = other.gravityScale;
     this.damping = other.damping;
     if(other.effect != null) {
        this.effect = other.effect.copy();
     }

  }

  private Emitter() {
  }

  /**
   * Points the copy at the body with the same index in bodies, so a copied world's emitters follow
   * its own bodies; a null array keeps the original body.
   */
  public final Emitter copy(Body[] bodies) {
     Emitter result = new Emitter(this);
     if(this.body != null) {
        if(bodies == null) {
           result.body = this.body;
        } else {
           result.body = bodies[this.body.index];
        }
     }

     return result;
  }

  /**
   * Returns the first free slot at or after start, or -1 when all remaining slots are live.
   */
  private final int findFree(int start) {
     for(; start < this.capacity; ++start) {
        if(this.lifetimes[start] <= 0) {
           return start;
        }
     }

     return -1;
  }

  public final void update(int dt) {
     // spawn new particles while the emission budget lasts
     for(int index = this.findFree(0); this.emissionAccumulator < this.emissionPerStep && index != -1; index = this.findFree(index)) {
        // The jitter lies in -2048..2047, so lifetime shifts by up to half lifetimeVariance either
        // way; lifetime 8192, variance 4096 and jitter 1024 give 9216.
        int life = this.lifetime + ((int)((long)((this.random.nextInt() & 4095) - 2048) * this.lifetimeVariance) >> 12);
        // Stored as the number of update calls left, since each update decrements it once.
        this.lifetimes[index] = (short)(SineTable.divide(life, dt) >> 12);
        // One fraction t serves both axes, so spawn points fall on the segment from areaMin to
        // areaMax rather than across the whole box.
        long t = (long)(this.random.nextInt() & 4095);
        if(this.body == null) {
           this.posX[index] = this.areaMin.x + (int)(t * (long)(this.areaMax.x - this.areaMin.x) >> 12);
           this.posY[index] = this.areaMin.y + (int)(t * (long)(this.areaMax.y - this.areaMin.y) >> 12);
        } else if(this.worldAligned) {
           this.posX[index] = this.body.position.x + this.areaMin.x + ((int)(t * (long)(this.areaMax.x - this.areaMin.x)) >> 12);
           this.posY[index] = this.body.position.y + this.areaMin.y + ((int)(t * (long)(this.areaMax.y - this.areaMin.y)) >> 12);
        } else {
           // The offset is turned by the body's rotation before being added to its position.
           tempA.set(this.areaMin.x + (int)(t * (long)(this.areaMax.x - this.areaMin.x) >> 12), this.areaMin.y + (int)(t * (long)(this.areaMax.y - this.areaMin.y) >> 12));
           this.body.getRotation().apply(tempA, tempB);
           this.posX[index] = tempB.x + this.body.position.x;
           this.posY[index] = tempB.y + this.body.position.y;
        }

        int angleJitter = (this.random.nextInt() & 4095) - 2048;
        int direction = this.angle + (int)((long)this.angleVariance * (long)angleJitter >> 12);
        // World-aligned and body-less emitters ignore the body's angle.
        if(!this.worldAligned && this.body != null) {
           direction += this.body.angle;
        }

        rotation.setAngle(SineTable.normalizeAngle(direction));
        long speedJitter = (long)((this.random.nextInt() & 4095) - 2048);
        rotation.rotate(this.speed + (int)((long)this.speedVariance * speedJitter >> 12), 0, tempA);
        if(this.body != null) {
           tempA.x += this.body.velocity.x;
           tempA.y += this.body.velocity.y;
        }

        tempA.scaleFixed(dt);
        // Velocity scaled by dt becomes a per-step displacement, and storing position minus it as
        // prev makes the first Verlet step move the particle by exactly that amount.
        this.prevX[index] = this.posX[index] - tempA.x;
        this.prevY[index] = this.posY[index] - tempA.y;
        this.emissionAccumulator += 4096;
     }

     int jitter = (this.random.nextInt() & 4095) - 2048;
     // Subtracting the budget after spawning gives fractional rates: with emissionPerStep 6144 and
     // no jitter the accumulator goes 0 to 8192 (two spawns) then 2048, then 6144 (one spawn) then
     // 0, averaging 1.5 per step; the clamp keeps it from going negative.
     this.emissionAccumulator = Math.max(0, this.emissionAccumulator - this.emissionPerStep - ((int)((long)jitter * (long)this.emissionVariancePerStep) >> 12));
     // Fraction of last step's displacement retained; damping 0 takes the unscaled branch.
     int keep = 4096 - this.damping;

     // Verlet step with damping
     for(int i = 0; i < this.capacity; ++i) {
        if(this.lifetimes[i] > 0) {
           int oldX = this.posX[i];
           int oldY = this.posY[i];
           if(keep != 4096) {
              this.posX[i] += (int)((long)keep * (long)(this.posX[i] - this.prevX[i])) >> 12;
              this.posY[i] += (int)((long)keep * (long)(this.posY[i] - this.prevY[i])) >> 12;
           } else {
              this.posX[i] += this.posX[i] - this.prevX[i];
              this.posY[i] += this.posY[i] - this.prevY[i];
           }

           this.prevX[i] = oldX;
           this.prevY[i] = oldY;
           // A count reaching zero frees the slot for findFree.
           --this.lifetimes[i];
        }
     }

     // insertion sort of live particles by x
     for(int i = 1; i < this.capacity; ++i) {
        if(this.lifetimes[i] > 0) {
           int x = this.posX[i];
           int y = this.posY[i];
           short life = this.lifetimes[i];
           int px = this.prevX[i];
           int py = this.prevY[i];

           int j;
           // Dead slots count as larger than any x, so live particles gather at the front in
           // ascending x and free slots at the end; all five arrays move together to keep each
           // particle's fields aligned.
           for(j = i - 1; j >= 0 && (this.posX[j] > x || this.lifetimes[j] <= 0); --j) {
              this.posX[j + 1] = this.posX[j];
              this.posY[j + 1] = this.posY[j];
              this.lifetimes[j + 1] = this.lifetimes[j];
              this.prevX[j + 1] = this.prevX[j];
              this.prevY[j + 1] = this.prevY[j];
           }

           this.posX[j + 1] = x;
           this.posY[j + 1] = y;
           this.lifetimes[j + 1] = life;
           this.prevX[j + 1] = px;
           this.prevY[j + 1] = py;
        }
     }

  }

  public final void applyGravity(Vec2 gravity, int dt) {
     // dt squared carries 24 fraction bits and gravityScale 12, so shifting by 24 leaves 12; dt
     // 4096 and gravityScale 4096 give 4096.
     int scale = (int)((long)dt * (long)dt * (long)this.gravityScale >> 24);

     for(int i = 0; i < this.capacity; ++i) {
        if(this.lifetimes[i] > 0) {
           // Moving only the position changes the implied velocity seen by the next Verlet step.
           this.posX[i] += (int)((long)scale * (long)gravity.x) >> 12;
           this.posY[i] += (int)((long)scale * (long)gravity.y) >> 12;
        }
     }

  }

  // pushes the particle out along the normal and reflects its velocity
  protected final void collide(Vec2 normal, int index) {
     // Shifting position and prev together moves the particle out by the normal vector without
     // changing its velocity.
     this.posX[index] -= normal.x;
     this.posY[index] -= normal.y;
     this.prevX[index] -= normal.x;
     this.prevY[index] -= normal.y;
     // The caller's vector is normalized in place.
     normal.normalize();
     tempB.set(this.posX[index] - this.prevX[index], this.posY[index] - this.prevY[index]);
     tempA.set(normal);
     // tempA becomes the velocity's component along the normal; adding it to prev cancels that
     // component and subtracting restitution times it reverses it, so velocity (0, -4096) against
     // normal (0, -4096) with restitution 2048 becomes (0, 2048).
     tempA.scaleFixed((long)tempB.x * (long)normal.x + (long)tempB.y * (long)normal.y >> 12);
     this.prevX[index] += tempA.x;
     this.prevY[index] += tempA.y;
     tempA.scaleFixed(this.restitution);
     this.posX[index] -= tempA.x;
     this.posY[index] -= tempA.y;
  }

  public final Body getBody() {
     return this.body;
  }

  private void setCapacity(int capacity) {
     // Reallocating discards every particle; an unchanged capacity keeps the arrays.
     if(this.capacity != capacity) {
        this.capacity = capacity;
        this.posX = new int[capacity];
        this.posY = new int[capacity];
        this.prevX = new int[capacity];
        this.prevY = new int[capacity];
        this.lifetimes = new short[capacity];
     }

  }

  public static Emitter read(DataReader reader, World world, Effect template) {
     Emitter emitter = new Emitter();
     // Fields are read in this fixed order, which must match the stored layout; the body is looked
     // up by a byte index.
     emitter.body = world.getBody(reader.readByte());
     emitter.worldAligned = reader.readByte() != 0;
     emitter.areaMin = reader.readVec2();
     emitter.areaMax = reader.readVec2();
     emitter.angle = reader.readInt();
     emitter.angleVariance = reader.readInt();
     emitter.speed = reader.readInt();
     emitter.speedVariance = reader.readInt();
     int rate = reader.readInt();
     int rateVariance = reader.readInt();
     int timeStep = world.getTimeStep();
     emitter.emissionRate = rate;
     // timeStep 2048 and rate 8192 give 4096, one particle per update.
     emitter.emissionPerStep = (int)((long)timeStep * (long)rate) >> 12;
     emitter.emissionRateVariance = rateVariance;
     emitter.emissionVariancePerStep = (int)((long)timeStep * (long)rateVariance) >> 12;
     emitter.lifetime = reader.readInt();
     emitter.lifetimeVariance = reader.readInt();
     emitter.setCapacity(reader.readShort());
     emitter.restitution = reader.readInt();
     emitter.gravityScale = reader.readInt();
     emitter.damping = reader.readInt();
     // Newer data carries an extra block that is skipped before the effect is created from the
     // template, if one is given.
     if(reader.getVersion() > 1792) {
        reader.skipBlock();
        if(template != null) {
           emitter.effect = template.create();
        }
     }

     return emitter;
  }

}
