/*
 * The test plays the controller. link uses socat to join a pty named under /dev to a temporary
 * end. start opens that end, and a daemon thread cuts everything the program writes into frames on
 * the received queue. Main.main then runs in this same JVM, so the tests can read the program's
 * static fields. send writes frames to the program; next, command and nothingSent take frames from
 * the queue; await polls a condition. prepare keeps one JDBC connection, opened on first use with
 * MySqlDb's URL and credentials.
 */
package elsaria;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

/**
 * The test is the controller: socat links a pty under /dev for the program, the test holds the
 * other end. It also reads and writes the program's database.
 */
class Rig {
	static final String PORT = "ttyUSB77";
	/** A serial port that is not the controller. */
	static final String OTHER = "ttyUSB78";
	/**
	 * Frames in the order the program wrote them. The reader thread adds them and the tests take
	 * them.
	 */
	static final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
	static OutputStream out;
	static Connection db;

	static PreparedStatement prepare(final String sql, final Object... params) throws SQLException {
		if (db == null) {
			// The connection is opened on the first call and reused afterwards.
			db = DriverManager.getConnection(MySqlDb.databaseUrl + "?useSSL=false", MySqlDb.user, MySqlDb.password);
		}
		final PreparedStatement s = db.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// JDBC parameters count from 1.
			s.setObject(i + 1, params[i]);
		}
		return s;
	}

	static void sql(final String sql, final Object... params) throws SQLException {
		try (PreparedStatement s = prepare(sql, params)) {
			s.execute();
		}
	}

	/** The first column of the first row, or null. */
	static String query(final String sql, final Object... params) throws SQLException {
		try (PreparedStatement s = prepare(sql, params)) {
			final ResultSet rs = s.executeQuery();
			// Also null when the column holds SQL NULL, since getString returns null then.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	static String value(final String key) throws SQLException {
		// The backquotes are needed because KEY is a reserved word in MySQL.
		return query("SELECT value FROM settings WHERE `key` = ?", key);
	}

	/** Links a pty as /dev/port and returns its other end. */
	static Path link(final String port) throws Exception {
		final Path link = Path.of("/dev", port), end = Files.createTempDirectory("rig").resolve("controller");
		// Removes a stale link from an earlier run, so the await below waits for the new one.
		Files.deleteIfExists(link);
		final Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link,
				"pty,raw,echo=0,link=" + end).inheritIO().start();
		// Ends socat when the JVM exits, which removes both links.
		Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
		await(() -> Files.exists(link) && Files.exists(end));
		return end;
	}

	/** Whether this process, and so the program, holds /dev/port open. */
	static boolean opened(final String port) {
		try {
			// toRealPath resolves the link to its /dev/pts device. The file-descriptor links in
			// /proc/self/fd are compared after resolving them the same way. This shows the
			// program's use only because it runs in this process.
			final File pty = Path.of("/dev", port).toRealPath().toFile();
			for (final File fd : new File("/proc/self/fd").listFiles()) {
				if (fd.getCanonicalFile().equals(pty)) {
					return true;
				}
			}
			return false;
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Links the ptys, starts the program as java -jar does and reads what it sends. */
	static void start() throws Exception {
		final Path end = link(PORT);
		link(OTHER);
		out = new FileOutputStream(end.toFile());
		final DataInputStream in = new DataInputStream(new FileInputStream(end.toFile()));
		final Thread reader = new Thread(() -> {
			try {
				while (true) {
					final byte[] cmd = new byte[4];
					in.readFully(cmd);
					// Only :SET and :TUN carry a payload, of 29 and 3 bytes. Every other command
					// is read as its four bytes alone.
					final int rest = new String(cmd).equals(":SET") ? 29 : new String(cmd).equals(":TUN") ? 3 : 0;
					final byte[] frame = new byte[4 + rest];
					System.arraycopy(cmd, 0, frame, 0, 4);
					in.readFully(frame, 4, rest);
					received.add(frame);
				}
			} catch (final IOException e) {
				// port closed
			}
		});
		reader.setDaemon(true);
		reader.start();
		// Runs the program in this JVM, not as a child process.
		Main.main(new String[0]);
	}

	static void send(final String header, final byte[] payload) throws IOException {
		// Every header is seven ASCII characters, so the buffer holds exactly the header plus the
		// payload.
		out.write(ByteBuffer.allocate(7 + payload.length).put(header.getBytes()).put(payload).array());
		out.flush();
	}

	static byte[] statusPayload(final float forwardPeak, final float reflectedPeak, final int band) {
		// A 59-byte payload with peaks at 0 and 4, an SWR field of 1 at 16, the band as a short at
		// 32 and 50 V at 34.
		return ByteBuffer.allocate(59).order(ByteOrder.LITTLE_ENDIAN).putFloat(0, forwardPeak)
				.putFloat(4, reflectedPeak).putFloat(16, 1f).putShort(32, (short) band).putFloat(34, 50f).array();
	}

	static void status(final float forwardPeak, final float reflectedPeak, final int band) throws IOException {
		send("STATUS:", statusPayload(forwardPeak, reflectedPeak, band));
	}

	/** The next frame the program sent. */
	static byte[] next() throws InterruptedException {
		// Waits up to five seconds, then fails the test.
		final byte[] frame = received.poll(5, TimeUnit.SECONDS);
		if (frame == null) {
			fail("nothing received");
		}
		return frame;
	}

	static String command() throws InterruptedException {
		return new String(next(), 0, 4);
	}

	static void nothingSent() throws InterruptedException {
		// Passes only if no frame arrives within half a second.
		assertNull(received.poll(500, TimeUnit.MILLISECONDS));
	}

	static void await(final BooleanSupplier condition) throws InterruptedException {
		// Polls up to 500 times, 10 ms apart, which is about five seconds, then asserts the
		// condition once more.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	static void click(final AbstractButton button) throws Exception {
		// invokeAndWait runs the click on the event thread and returns only after its listeners
		// have finished.
		SwingUtilities.invokeAndWait(button::doClick);
	}

	static void select(final JComboBox<String> box, final int index) throws Exception {
		SwingUtilities.invokeAndWait(() -> box.setSelectedIndex(index));
	}
}
