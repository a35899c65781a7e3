/*
 * Drives the BlobFamily sketch through JUnit on its live animation thread. A sketch is launched
 * before each test, and the test thread hands work to it through the tasks queue, which the
 * registered post hook drains after every draw. The get method blocks on a FutureTask until that
 * hook has run it, so sketch state is only read or changed between frames. The key and mouse
 * helpers post events and then wait two frames for them to take effect. The last three tests build
 * particles and constraints directly and check the result of one call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PVector;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/** Starts BlobFamily as its main does, for each test, and works it with posted key and mouse events. */
public class BlobFamilyTest {
	/**
	 * JUnit 4 makes a new test instance for every test method, so each test gets a fresh sketch.
	 */
	final BlobFamily sketch = new BlobFamily();
	/**
	 * Shared by the test thread, which adds tasks, and the animation thread, which runs them.
	 */
	final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();

	/** The sketch's "post" method: runs the test's calls on the sketch's own thread, after draw(). */
	public class Post {
		public void post() {
			ArrayList<Runnable> queued = new ArrayList<Runnable>();
			// Taking a snapshot means a task queued while this batch runs waits for the next
			// frame.
			tasks.drainTo(queued);
			for (Runnable task : queued) task.run();
		}
	}

	@Before public void start() {
		// Registered before the launch so that the hook is in place from the first frame.
		sketch.registerMethod("post", new Post());
		PApplet.runSketch(new String[] {"BlobFamily"}, sketch);
	}

	@After public void stop() throws Exception {
		// Disposal runs on the sketch's thread between frames, and only then is the window closed.
		on(sketch::dispose);
		sketch.frame.dispose();
	}

	<T> T get(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		tasks.add(task);
		// A stalled sketch fails after 30 seconds instead of hanging the test. An assertion or
		// exception thrown inside the call comes back wrapped in an ExecutionException and fails
		// the test.
		return task.get(30, TimeUnit.SECONDS);
	}

	void on(Runnable call) throws Exception {
		get(Executors.callable(call));
	}

	void frames(int n) throws Exception {
		// Each empty task finishes only at a post call, and the tasks are awaited one after
		// another, so n calls span at least n frames.
		for (int i = 0; i < n; i++) on(() -> {});
	}

	void key(int action, int key, int keyCode) throws Exception {
		// The event has no native source, a zero time and no modifiers. The two frames that follow
		// let the sketch dispatch it and draw once.
		sketch.postEvent(new KeyEvent(null, 0, action, 0, (char) key, keyCode));
		frames(2);
	}

	void keys(String typed) throws Exception {
		// Each character is sent only as a press with key code 0, and no release follows.
		for (char key : typed.toCharArray()) key(KeyEvent.PRESS, key, 0);
	}

	void mouse(int action, float x, float y) throws Exception {
		sketch.postEvent(new MouseEvent(null, 0, action, 0, (int) x, (int) y, PConstants.LEFT, 1));
		frames(2);
	}

	PVector pos(int blob, int particle) throws Exception {
		// The vector is copied on the sketch's thread, so later frames do not move the value the
		// test holds.
		return get(() -> sketch.blobs.get(blob).particles.get(particle).pos.get());
	}

	/** one value of every blob, read on the sketch's thread */
	String each(Function<BlobFamily.ParticleSystem, Object> value) throws Exception {
		return get(() -> {
			ArrayList<Object> values = new ArrayList<Object>();
			for (BlobFamily.ParticleSystem blob : sketch.blobs) values.add(value.apply(blob));
			return values.toString();
		});
	}

	String shapes() throws Exception {
		return each(blob -> blob.particles.size() + "/" + blob.constraints.size());
	}

	/** white pixels from (left, top) to (right, bottom), on the sketch's thread */
	int whites(int left, int top, int right, int bottom) {
		int whites = 0;
		for (int x = left; x <= right; x++) {
			for (int y = top; y <= bottom; y++) {
				// The colour is compared as an ARGB int, so only opaque pure white counts. Both
				// bounds are inclusive.
				if (sketch.get(x, y) == 0xFFFFFFFF) whites++;
			}
		}
		return whites;
	}

	/** white pixels in the square of +-10 around the first particle of the first blob */
	int whitesAroundFirstParticle() throws Exception {
		return get(() -> {
			PVector c = sketch.blobs.get(0).particles.get(0).pos;
			// With the inclusive bounds this checks a 21 by 21 area of 441 pixels.
			return whites((int) c.x - 10, (int) c.y - 10, (int) c.x + 10, (int) c.y + 10);
		});
	}

	@Test public void startsWithFourBlobsThatFallAndSettleInsideTheWindow() throws Exception {
		// Each entry is particles/constraints, one entry per blob, in the order the blobs were
		// added.
		assertEquals("[11/20, 11/20, 11/30, 11/30]", shapes());
		frames(150);
		on(() -> {
			assertTrue(sketch.enable_ai);
			// The colour at this point below the settled blobs is compared as an exact ARGB value.
			assertEquals(0xFFC4BD96, sketch.get(300, 390));
			for (BlobFamily.ParticleSystem blob : sketch.blobs) {
				assertTrue(blob.particles.get(0).pos.y > 230);
				for (BlobFamily.Particle p : blob.particles) {
					assertTrue(p.pos + "", p.pos.x >= 0 && p.pos.x <= 600 && p.pos.y >= 0 && p.pos.y < 322);
				}
			}
		});
	}

	@Test public void metaballShadesTheBlobAndItsKeysTuneEveryBlob() throws Exception {
		keys(" q1");
		frames(100);
		// With the metaball off, no white pixel lies near the particle. The m key must turn white
		// shading on.
		assertEquals(0, whitesAroundFirstParticle());
		keys("m");
		assertTrue(whitesAroundFirstParticle() > 40);
		keys("m2ax");
		assertTrue(get(() -> sketch.enable_metaball));
		// The a and x keys move both blobs from 300/300 to 290/310, and s and z bring them back.
		assertEquals("[290/310, 290/310]", each(blob -> blob.mb_size + "/" + blob.mb_thresh));
		keys("sz");
		assertEquals("[300/300, 300/300]", each(blob -> blob.mb_size + "/" + blob.mb_thresh));
	}

	@Test public void mouseDragsTheParticleItGrabsAndReleaseFreesIt() throws Exception {
		keys(" q1");
		frames(100);
		PVector grabbed = pos(0, 0);
		// The pointer is placed 5 px right of the particle, close enough for the press to grab it.
		mouse(MouseEvent.MOVE, grabbed.x + 5, grabbed.y);
		mouse(MouseEvent.PRESS, grabbed.x + 5, grabbed.y);
		assertTrue(get(() -> sketch.blobs.get(0).particles.get(0).drag && sketch.follow_m));
		mouse(MouseEvent.DRAG, grabbed.x + 5, 100);
		frames(10);
		// Ten frames after a drag to y = 100, the particle must have risen more than 100 px from
		// where it was grabbed.
		assertTrue(pos(0, 0).y < grabbed.y - 100);
		mouse(MouseEvent.RELEASE, grabbed.x + 5, 100);
		assertFalse(get(() -> sketch.blobs.get(0).particles.get(0).drag || sketch.follow_m));
	}

	@Test public void arrowKeysSwitchTheAiOffAndUpLiftsASettledBlob() throws Exception {
		key(KeyEvent.PRESS, PConstants.CODED, PConstants.LEFT);
		assertFalse(get(() -> sketch.enable_ai));
		key(KeyEvent.RELEASE, PConstants.CODED, PConstants.LEFT);
		frames(100);
		float settled = pos(0, 0).y;
		key(KeyEvent.PRESS, PConstants.CODED, PConstants.UP);
		// The lowest y reached over 40 frames is tracked because the lift may be only temporary.
		float highest = settled;
		for (int i = 0; i < 40; i++) {
			frames(1);
			highest = Math.min(highest, pos(0, 0).y);
		}
		assertTrue(highest < settled - 8);
		key(KeyEvent.RELEASE, PConstants.CODED, PConstants.UP);
		// Releasing the key must leave all four entries of the key-state array cleared.
		assertEquals("[false, false, false, false]", get(() -> Arrays.toString(sketch.keys)));
	}

	@Test public void qTogglesTheWanderingTarget() throws Exception {
		keys("q");
		String target = each(blob -> blob.target);
		frames(10);
		// With the target switched off, the target values stay the same over 10 frames.
		assertEquals(target, each(blob -> blob.target));
		keys("q");
		assertNotEquals(target, each(blob -> blob.target));
	}

	@Test public void gTogglesGravity() throws Exception {
		keys(" qg1");
		frames(30);
		// The g key is typed before the blob is added, and with gravity off the particle stays
		// within 0.5 of y = 200.
		assertEquals(200, pos(0, 0).y, 0.5);
		keys("g");
		frames(30);
		assertTrue(pos(0, 0).y > 210);
	}

	@Test public void debugLockHoldsTheFirstParticleOfABlob() throws Exception {
		keys(" ql1");
		frames(30);
		assertTrue(pos(0, 0).y > 210);
		keys("d");
		PVector locked = pos(0, 0);
		frames(30);
		// Comparing the strings checks the locked particle did not move at all.
		assertEquals(locked.toString(), pos(0, 0).toString());
	}

	@Test public void spaceEmptiesTheSceneAndFWritesTheFrameRate() throws Exception {
		keys(" ");
		assertEquals("[]", shapes());
		assertFalse(textAtTopLeft());
		keys("f");
		assertTrue(textAtTopLeft());
	}

	boolean textAtTopLeft() throws Exception {
		// The area is 50 by 20 pixels, so this is true as soon as one pixel in it is not white.
		return get(() -> whites(10, 10, 59, 29) < 50 * 20);
	}

	@Test public void numberKeysAddTheTenPresetsAndSevenToZeroSwitchTheMetaballOff() throws Exception {
		keys(" ");
		StringBuilder metaball = new StringBuilder();
		for (char key : "1234567890".toCharArray()) {
			// Metaball is turned on again before every key, so each recorded state comes from that
			// key alone.
			on(() -> sketch.enable_metaball = true);
			keys(String.valueOf(key));
			metaball.append(get(() -> sketch.enable_metaball) ? "on " : "off ");
		}
		assertEquals("[11/20, 11/20, 11/30, 11/30, 10/25, 10/25, 31/60, 21/60, 121/300, 40/100]", shapes());
		assertEquals("on on on on on on off off off off ", metaball.toString());
	}

	@Test public void testScenesAddBlobsOfOneTwoAndThreeParticlesThatSettleOnTheGround() throws Exception {
		keys(" q");
		on(() -> {
			sketch.addTest1P();
			sketch.addTest2P();
			sketch.addTest3P();
		});
		assertEquals("[1/1, 2/1, 3/3]", shapes());
		frames(150);
		assertEquals("[320.0, 320.0, 320.0]", each(blob -> {
			float lowest = 0;
			for (BlobFamily.Particle p : blob.particles) {
				assertTrue(p.pos.x >= 0 && p.pos.x <= 600 && p.pos.y >= 0);
				// The lowest edge of a blob is a particle's y plus half its mass, rounded to one
				// decimal, and every blob must rest with that edge at 320.
				lowest = Math.max(lowest, p.pos.y + p.mass * 0.5f);
			}
			return Math.round(lowest * 10) / 10.0f;
		}));
	}

	@Test public void aStretchedOrSquashedSemiRigidConstraintIsBroughtBackWithinItsRange() {
		BlobFamily.ParticleSystem blob = sketch.new ParticleSystem(sketch.t_size, 30, 30);
		BlobFamily.Particle p1 = blob.addParticle(100, 100, 1, 1);
		BlobFamily.Particle p2 = blob.addParticle(300, 100, 1, 1);
		blob.addConstraint(p1, p2, 40, 80, 100, 10);
		BlobFamily.Constraint constraint = blob.constraints.get(0);
		constraint.satisfyConstraint();
		// The particles start 200 apart, and each moves 50 inward, which leaves them 100 apart.
		assertEquals("[ 250.0, 100.0, 0.0 ] [ 150.0, 100.0, 0.0 ]", p2.pos + " " + p1.pos);
		p2.setPos(140, 100);
		constraint.satisfyConstraint();
		// At 10 apart the particles are pushed out by 15 each to reach 40 apart (125 to 165).
		assertEquals("[ 165.0, 100.0, 0.0 ] [ 125.0, 100.0, 0.0 ]", p1.pos + " " + p2.pos);
		p2.setPos(100, 100);
		constraint.satisfyConstraint();
		// At 65 apart the distance lies between 40 and 100, so neither particle moves.
		assertEquals("[ 165.0, 100.0, 0.0 ] [ 100.0, 100.0, 0.0 ]", p1.pos + " " + p2.pos);
	}

	@Test public void aParticlePastAWallOrBelowTheGroundIsPutBackInside() {
		BlobFamily.ParticleSystem blob = sketch.new ParticleSystem(sketch.t_size, 30, 30);
		BlobFamily.Particle p = blob.addParticle(300, 310, 2, 1);
		p.pos.set(310, 330);
		blob.detectCollision(p);
		// A particle pushed to (310, 330) is set back to (305, 310), and the blob's f_jump becomes
		// -500.
		assertEquals("[ 305.0, 310.0, 0.0 ]", p.pos.toString());
		assertEquals(-500, blob.f_jump, 0);
		p.setPos(-5, 100);
		p.pos.x = -8;
		blob.detectCollision(p);
		// The position is set to x = -5 and then moved to -8. The collision check puts it at x =
		// 1.
		assertEquals("[ 1.0, 100.0, 0.0 ]", p.pos.toString());
	}

	@Test public void movementIgnoresAnUpwardPullAndDampsAFarHorizontalOne() {
		BlobFamily.Particle p = sketch.new Particle(1, 1);
		p.setPos(300, 200);
		// A target at (350, 100) lies above the particle, so the 100 px upward pull is dropped and
		// only the x step of 50 is kept.
		assertEquals("[ 50.0, 0.0, 0.0 ]", p.updateMovement(350, 100).toString());
		// The target at (500, 250) is 200 px away in x, which is damped to 20, while the 50 px
		// downward step is kept.
		assertEquals("[ 20.0, 50.0, 0.0 ]", p.updateMovement(500, 250).toString());
	}
}
