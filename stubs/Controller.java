// Stand-in for the amplifier's controller board, not the device itself: it speaks the frame
// protocol of Main, GetSettings, PutSettings and PutAtu on a pty, so the program runs unchanged.
// Start it with stubs/controller.sh. Lines on standard input: "NAME VALUE" sets a STATUS field,
// "freq HZ" sets the frequency and sends it, "error" sends an ERROR>: frame.
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Scanner;

public class Controller {
	// STATUS: fields, their offsets in the 59-byte payload and their idle values
	static final String[] FIELDS = { "poutforwardpeak", "poutreflectedpeak", "poutforward", "poutreflected",
			"vswr", "adc50", "eff", "temp", "band", "vdc50", "vbias", "vdc12", "vdc5", "vicom", "pson", "fanon",
			"errorState" };
	static final int[] OFFSETS = { 0, 4, 8, 12, 16, 20, 24, 28, 32, 34, 38, 42, 46, 50, 54, 55, 56 };
	static final double[] values = { 0, 0, 0, 0, 1, 0, 0, 25, 20, 50, 2.8, 12, 5, 0, 0, 0, 0 };
	// :SET field offsets after the command, offsets in the 71-byte SETTIN: block, widths
	static final int[][] SET_TO_BLOCK = { { 0, 1, 2 }, { 2, 3, 2 }, { 4, 5, 4 }, { 8, 45, 4 }, { 12, 49, 4 },
			{ 16, 53, 4 }, { 20, 57, 2 }, { 22, 59, 2 }, { 24, 61, 2 }, { 26, 63, 2 }, { 28, 65, 1 } };
	static final ByteBuffer settings = ByteBuffer.allocate(71).order(ByteOrder.LITTLE_ENDIAN);
	static int freq = 14200000;
	static OutputStream out;

	public static void main(final String[] args) throws Exception {
		settings.put(0, (byte) 5).putShort(1, (short) 1).putShort(3, (short) 1).putInt(5, 9600);
		for (int o = 9; o <= 41; o += 4) {
			settings.putFloat(o, 1f); // calibration factors
		}
		settings.putFloat(45, 3f).putFloat(49, 4f).putFloat(53, 40f).putShort(57, (short) 60)
				.putShort(59, (short) 45).putShort(61, (short) 35).putShort(63, (short) 100)
				.put(65, (byte) 0x94).putFloat(66, 1f);
		final DataInputStream in = new DataInputStream(new FileInputStream(args[0]));
		out = new FileOutputStream(args[0]);
		final Thread status = new Thread(() -> {
			try {
				while (true) {
					send(status());
					Thread.sleep(1000);
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		});
		status.setDaemon(true);
		status.start();
		final Thread reader = new Thread(() -> {
			try {
				receive(in);
			} catch (final IOException e) {
				System.out.println("port closed: " + e.getMessage());
			}
			System.exit(0);
		});
		reader.setDaemon(true);
		reader.start();
		final Scanner lines = new Scanner(System.in);
		while (lines.hasNextLine()) {
			final String[] w = lines.nextLine().trim().split("\\s+");
			final int field = Arrays.asList(FIELDS).indexOf(w[0]);
			try {
				if (w[0].equals("freq") && w.length > 1) {
					freq = Integer.parseInt(w[1]);
					send(frequency());
				} else if (w[0].equals("error")) {
					send(frame("ERROR>:", 3).array());
				} else if (field >= 0 && w.length > 1) {
					values[field] = Double.parseDouble(w[1]);
				} else if (!w[0].isEmpty()) {
					System.out.println("NAME VALUE, freq HZ or error; NAME one of " + Arrays.toString(FIELDS));
				}
			} catch (final NumberFormatException e) {
				System.out.println("not a number: " + w[1]);
			}
		}
		reader.join();
	}

	static void receive(final DataInputStream in) throws IOException {
		while (true) {
			final String cmd = new String(read(in, 4));
			switch (cmd) {
			case ":GET":
				System.out.println(cmd);
				send(frame("SETTIN:", 71).put(settings.array()).array());
				break;
			case ":SET":
				final ByteBuffer s = ByteBuffer.wrap(read(in, 29)).order(ByteOrder.LITTLE_ENDIAN);
				System.out.printf(
						":SET catmode=%d catport=%d baud=%d swrmax=%.2f biasmax=%.2f currentmax=%.2f tempmax=%d"
								+ " fanon=%d fanoff=%d pepdelay=%d civ=%02X%n",
						s.getShort(0), s.getShort(2), s.getInt(4), s.getFloat(8), s.getFloat(12), s.getFloat(16),
						s.getShort(20), s.getShort(22), s.getShort(24), s.getShort(26), s.get(28));
				for (final int[] f : SET_TO_BLOCK) {
					System.arraycopy(s.array(), f[0], settings.array(), f[1], f[2]);
				}
				break;
			case ":VER":
				System.out.println(cmd);
				send(frame("VERSIO:", 3).put("210".getBytes()).array());
				break;
			case ":FRE":
				System.out.println(cmd);
				send(frequency());
				break;
			case ":TUN":
				final byte[] t = read(in, 3);
				System.out.printf(":TUN l=%d c=%d k=%d%n", t[0] & 0xFF, t[1] & 0xFF, t[2] & 0xFF);
				break;
			default: // :SE1, :SE2, :AN1, :AN2, :AN3
				System.out.println(cmd);
			}
		}
	}

	static byte[] read(final DataInputStream in, final int n) throws IOException {
		final byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	static ByteBuffer frame(final String header, final int length) {
		return ByteBuffer.allocate(7 + length).order(ByteOrder.LITTLE_ENDIAN).put(header.getBytes());
	}

	static byte[] status() {
		final ByteBuffer b = frame("STATUS:", 59);
		for (int i = 0; i < FIELDS.length; i++) {
			final int o = 7 + OFFSETS[i];
			switch (FIELDS[i]) {
			case "band", "errorState" -> b.putShort(o, (short) values[i]);
			case "pson", "fanon" -> b.put(o, (byte) values[i]);
			default -> b.putFloat(o, (float) values[i]);
			}
		}
		return b.array();
	}

	static byte[] frequency() {
		return frame("FREQUE:", 5).putInt(freq).array();
	}

	/** Each frame is one write, so frames never interleave. */
	static synchronized void send(final byte[] frame) throws IOException {
		out.write(frame);
		out.flush();
	}
}
