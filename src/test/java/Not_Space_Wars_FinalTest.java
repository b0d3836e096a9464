/*
 * Starts the real sketch for each test, steers it with queued key events and frame-by-frame steps,
 * and checks its fields from the test thread. start() launches a fresh sketch and hooks pre() into
 * its frame loop, and stop() closes it after the test. Tests put Runnables into steps through
 * atFrames, which pre() runs one per frame. The tests then poll the sketch with waitFor until a
 * condition holds or 20 seconds pass.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;
import processing.event.KeyEvent;

// Runs the real sketch as its main does, presses keys through Processing's event queue and reads
// the sketch's fields. Situations are set in pre(), which Processing runs on the sketch's thread at
// the start of a frame.
public class Not_Space_Wars_FinalTest {

	/**
	 * Recreated by start() for every test, so no state carries over between tests.
	 */
	Not_Space_Wars_Final s;
	/**
	 * Both threads touch this queue: the test thread adds steps and the sketch thread removes
	 * them, so it is a concurrent queue.
	 */
	final ConcurrentLinkedQueue<Runnable> steps = new ConcurrentLinkedQueue<Runnable>();

	@Before
	public void start() {
		s = new Not_Space_Wars_Final();
		// Registered before runSketch, so pre() is hooked in before the sketch starts running
		// frames.
		s.registerMethod("pre", this);
		PApplet.runSketch(new String[] { "Not_Space_Wars_Final" }, s);
		// Waiting past frame 2 means setup and the first draws have run before any test reads
		// fields such as width or player positions.
		waitFor("setup", () -> s.frameCount > 2);
	}

	@After
	public void stop() {
		s.dispose();
		// Closes the sketch's window too, so windows do not pile up across tests.
		s.frame.dispose();
	}

	// Runs one step per frame, on the sketch's thread, before that frame's draw().
	public void pre() {
		// The step is peeked, run, then removed, so the queue empties only after the last step has
		// finished, not when it starts.
		Runnable r = steps.peek();
		if (r != null) {
			r.run();
			steps.remove();
		}
	}

	void atFrames(Runnable... r) {
		steps.addAll(Arrays.asList(r));
		// Returns once every step has run; two steps take two frames.
		waitFor("steps", steps::isEmpty);
	}

	// The sketch's fields are not volatile: the sleep makes each check read them afresh.
	void waitFor(String what, BooleanSupplier state) {
		long end = System.currentTimeMillis() + 20000;
		while (!state.getAsBoolean()) {
			// Failing this assertion ends the test once 20 seconds pass without the condition
			// holding.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				// Wrapped because the loop cannot throw a checked exception.
				throw new RuntimeException(e);
			}
		}
	}

	void waitFrames(int n) {
		// Counted from the current frame: at frameCount 100 with n 5, it waits for frame 105.
		int end = s.frameCount + n;
		waitFor(n + " frames", () -> s.frameCount >= end);
	}

	void key(int action, int key, int code) {
		// For arrow keys the key is CODED and the code picks the arrow, 39 right and 40 down.
		// postEvent queues the event, so the sketch handles it on its own thread.
		s.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, (char) key, code));
	}

	int countBullets(Predicate<Not_Space_Wars_Final.Projectile> which) {
		int n = 0;
		// Iterates over an array copy rather than the live list, which the sketch thread keeps
		// changing.
		for (Object o : s.bullets.toArray()) {
			if (which.test((Not_Space_Wars_Final.Projectile) o)) {
				n++;
			}
		}
		return n;
	}

	Not_Space_Wars_Final.Projectile bullet(int player, float x, float y) {
		// Projectile is an inner class, so it is built through the sketch instance. Zero speed
		// keeps the bullet where it is placed.
		Not_Space_Wars_Final.Projectile b = s.new Projectile();
		b.playerNumber = player;
		b.positionX = x;
		b.positionY = y;
		b.speedX = b.speedY = 0;
		return b;
	}

	void place(Not_Space_Wars_Final.Ship ship, float x, float y) {
		ship.positionX = x;
		ship.positionY = y;
	}

	@Test
	public void startsWithShipsInTheirCornersAtFullStrength() {
		assertEquals(800, s.width);
		assertEquals(800, s.height);
		assertEquals(160, s.player1.respawnX, 0);
		assertEquals(160, s.player1.respawnY, 0);
		assertEquals(640, s.player2.respawnX, 0);
		assertEquals(640, s.player2.respawnY, 0);
		for (Not_Space_Wars_Final.Ship ship : new Not_Space_Wars_Final.Ship[] { s.player1, s.player2 }) {
			assertEquals(ship.respawnX, ship.positionX, 0);
			assertEquals(ship.respawnY, ship.positionY, 0);
			assertEquals(100, ship.lifePoints, 0);
			assertEquals(15, ship.ammo);
			assertEquals(0, ship.score, 0);
		}
		// A delta of 200 means the black hole must start between 200 and 600 on each axis.
		assertEquals(400, s.blackHole1.positionX, 200);
		assertEquals(400, s.blackHole1.positionY, 200);
	}

	@Test
	public void keysFlyTheShipsInsideTheWindowWithExhaustOnlyWhileThrusting() {
		assertFalse("exhaust before thrust", exhaust(s.Player1_PS));
		// Red is steered with 'a' and 'w' (left, up) and blue with the right and down arrows.
		key(KeyEvent.PRESS, 'a', 65);
		key(KeyEvent.PRESS, 'w', 87);
		key(KeyEvent.PRESS, PApplet.CODED, 39);
		key(KeyEvent.PRESS, PApplet.CODED, 40);
		waitFor("thrust exhaust", () -> exhaust(s.Player1_PS) && exhaust(s.Player2_PS));
		// Speed caps at 6 on each axis, negative for red flying up-left.
		waitFor("top speed", () -> s.player1.speedX == -6 && s.player1.speedY == -6 && s.player2.speedX == 6
				&& s.player2.speedY == 6);
		// Ships stop 20 from each border: 800 - 20 = 780.
		waitFor("window edges", () -> s.player1.positionX == 20 && s.player1.positionY == 20
				&& s.player2.positionX == 780 && s.player2.positionY == 780);
		key(KeyEvent.RELEASE, 'a', 65);
		key(KeyEvent.RELEASE, 'w', 87);
		key(KeyEvent.RELEASE, PApplet.CODED, 39);
		key(KeyEvent.RELEASE, PApplet.CODED, 40);
		waitFor("keys dropped", () -> s.keys.isEmpty());
		waitFor("slowing down", () -> Math.abs(s.player1.speedX) < .1 && Math.abs(s.player2.speedY) < .1);
		waitFor("exhaust stops", () -> !exhaust(s.Player1_PS) && !exhaust(s.Player2_PS));
	}

	boolean exhaust(Not_Space_Wars_Final.ParticleSystem ps) {
		// Any particle that is not dead counts as visible exhaust.
		for (Not_Space_Wars_Final.ParticleSystem.Particle p : ps.particles) {
			if (!p.isDead) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void shipsAimAtEachOtherInAllQuadrants() {
		// At the start red sees blue down-right and blue sees red up-left.
		waitFor("start angles", () -> aimed(s.player1, s.player2) && aimed(s.player2, s.player1));
		atFrames(() -> {
			place(s.player1, 100, 700);
			place(s.player2, 700, 100);
		});
		waitFor("swapped angles", () -> aimed(s.player1, s.player2) && aimed(s.player2, s.player1));
	}

	boolean aimed(Not_Space_Wars_Final.Ship from, Not_Space_Wars_Final.Ship to) {
		// Angles count counterclockwise from +x with y pointing up, in [0, 2 PI).
		double expected = Math.atan2(from.positionY - to.positionY, to.positionX - from.positionX);
		// Adding 2 PI and taking the remainder maps atan2's range into [0, 2 PI), so -PI/4 becomes
		// 7 PI/4. The 1e-3 tolerance absorbs float rounding.
		return Math.abs((expected + 2 * Math.PI) % (2 * Math.PI) - from.angle) < 1e-3;
	}

	@Test
	public void spaceAndEnterFireAtTheOtherShipUntilTheMagazineIsEmpty() {
		key(KeyEvent.PRESS, ' ', 32);
		// Matches a red bullet on the diagonal x == y that moves right with speedY equal to
		// -speedX.
		waitFor("red bullet towards blue", () -> countBullets(b -> b.playerNumber == 1 && b.speedX > 0
				&& Math.abs(b.speedX + b.speedY) < 1e-3 && Math.abs(b.positionX - b.positionY) < 1e-3) > 0);
		// Holding fire uses up all 15 rounds.
		waitFor("empty magazine", () -> s.player1.ammo == 0);
		// Fire is still held: the red bullets leave and no new one comes.
		waitFor("red bullets gone", () -> countBullets(b -> b.playerNumber == 1) == 0);
		assertEquals(0, s.player1.ammo);
		assertEquals(15, s.player2.ammo);
		// Each ammo bar shows the ammo of the player whose health bar it sits under.
		assertEquals(0, s.ammo1.ammo, 0);
		assertEquals(15, s.ammo2.ammo, 0);
		key(KeyEvent.RELEASE, ' ', 32);
		// Ammo returns to 15 only after fire is released.
		waitFor("reload", () -> s.player1.ammo == 15);

		key(KeyEvent.PRESS, '\n', 10);
		waitFor("blue bullet towards red", () -> countBullets(b -> b.playerNumber == 2 && b.speedX < 0) > 0
				&& s.player2.ammo < 15);
		assertEquals(15, s.player1.ammo);
	}

	@Test
	public void offScreenBulletsAreDroppedAndAtMostFiftyKept() {
		atFrames(() -> {
			// Sixty bullets inside the window plus one at x 801, past the right edge. Only the 50
			// kept must all be at x 400, so the off-screen bullet is the one dropped.
			for (int i = 0; i < 60; i++) {
				s.bullets.add(bullet(1, 400, 700));
			}
			s.bullets.add(bullet(1, 801, 400));
		});
		waitFor("fifty left", () -> s.bullets.size() == 50);
		for (Object o : s.bullets.toArray()) {
			assertEquals(400, ((Not_Space_Wars_Final.Projectile) o).positionX, 0);
		}
	}

	@Test
	public void onlyTheOtherPlayersBulletHurts() {
		Not_Space_Wars_Final.Projectile own = bullet(1, 100, 700);
		// Blue's bullet sits one unit inside half the ship's size from red's centre, so it counts
		// as a hit. Red's own bullet sits exactly on the centre.
		Not_Space_Wars_Final.Projectile other = bullet(2, 100 + s.player1.size / 2 - 1, 700);
		atFrames(() -> {
			place(s.player1, 100, 700);
			s.bullets.add(own);
			s.bullets.add(other);
		});
		// A bullet that hits is removed from the list.
		waitFor("hit", () -> !s.bullets.contains(other));
		waitFrames(10);
		// One hit costs 10 health. The ten extra frames show that red's own bullet never does
		// damage.
		assertEquals(90, s.player1.lifePoints, 0);
		assertTrue(s.bullets.contains(own));
	}

	@Test
	public void hitsAreIgnoredAtZeroHealth() {
		float[] health = new float[1];
		atFrames(() -> {
			// Ramming takes the last 5, then the bullet in the same frame is ignored.
			place(s.player1, 100, 700);
			place(s.player2, 100, 700);
			s.player1.lifePoints = 5;
			s.bullets.add(bullet(2, 100, 700));
		}, () -> health[0] = s.player1.lifePoints);
		assertEquals(0, health[0], 0);
	}

	@Test
	public void rammingShipsBothLoseHealth() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures standard output so the "Collision!" message can be checked. Autoflush is on so
		// every print lands in the buffer.
		System.setOut(new PrintStream(printed, true));
		try {
			atFrames(() -> {
				place(s.player1, 100, 700);
				place(s.player2, 100, 700);
			});
			// Both lose 5 a frame, so both go down together and each opponent scores.
			waitFor("both rammed to death", () -> s.player1.score == 1 && s.player2.score == 1);
		} finally {
			// Restored in finally, so a timeout does not leave output redirected.
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Collision!"));
	}

	@Test
	public void blackHoleBouncesInTheMiddleTurnsAndDrains() {
		float angle = s.blackHole1.angle;
		atFrames(() -> {
			s.blackHole1.lastDirectionChange = s.millis();
			// Starts one unit right of the quarter line, moving left at full speed, so the next
			// move crosses it. The loop below allows at most one maxSpeed past that line.
			s.blackHole1.positionX = s.width / 4 + 1;
			s.blackHole1.speedX = -s.blackHole1.maxSpeed;
			s.blackHole1.positionY = s.height / 2;
			s.blackHole1.speedY = 0;
			// Puts red on the black hole so it can be drained.
			place(s.player1, s.width / 4 + 1, s.height / 2);
		});
		int end = s.frameCount + 20;
		waitFor("20 frames", () -> {
			// Checked on every poll, so an escape on any of the 20 frames fails the test.
			assertTrue("left the middle", s.blackHole1.positionX >= s.width / 4 - s.blackHole1.maxSpeed);
			return s.frameCount >= end;
		});
		// A ship that dies has its own score raised, so a score above 0 also proves a drain.
		waitFor("drain", () -> s.player1.lifePoints < 100 || s.player1.score > 0);
		waitFor("turn", () -> s.blackHole1.angle != angle);
	}

	@Test
	public void fifthDeathWinsTheGameAndResetsIt() {
		atFrames(() -> {
			place(s.player1, 100, 700);
			// Zero health makes the ship respawn at (160,160) with 100 health and its own score
			// raised by 1.
			s.player1.lifePoints = 0;
		});
		waitFor("respawn", () -> s.player1.score == 1 && s.player1.positionX == 160 && s.player1.positionY == 160
				&& s.player1.lifePoints == 100);
		assertEquals(0, s.player2.score, 0);

		atFrames(() -> {
			// Score 4 plus this death reaches 5, which sets red's winState and zeroes both scores.
			s.player1.score = 4;
			s.player1.lifePoints = 0;
			s.player2.score = 3;
		});
		waitFor("blue wins", () -> s.player1.winState);
		assertEquals(0, s.player1.score, 0);
		assertEquals(0, s.player2.score, 0);
		// Key presses during the win screen are not recorded.
		key(KeyEvent.PRESS, 'd', 68);
		waitFrames(5);
		assertTrue("keys ignored while won", s.keys.isEmpty());
		// Blue's speed, set while the win screen shows, is cleared by the reset, and blue goes
		// back to its respawn x of 640.
		atFrames(() -> s.player2.speedX = 3);
		waitFor("game reset", () -> !s.player1.winState);
		assertEquals(0, s.player2.speedX, 0);
		assertEquals(640, s.player2.positionX, 0);
	}
}
