// Stand-in for the printer's serial port library (android_serialport_api.SerialPort). No /dev
// file is opened: the printer is a buffer in memory that tests read back through printed().
package android_serialport_api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public class SerialPort {

	/** Everything written to any port, in order, as the printer received it. */
	private static final ByteArrayOutputStream PRINTER = new ByteArrayOutputStream();

	public static ByteArrayOutputStream printed() {
		return PRINTER;
	}

	private final File device;
	private boolean closed;
	private boolean powered;
	private boolean received;

	/**
	 * Baudrate and flags are ignored and no file is opened, so this never throws, unlike the
	 * library's constructor.
	 */
	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		this.device = device;
	}

	private final OutputStream out = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if (closed) {
				throw new IOException(device + " closed");
			}
			synchronized (PRINTER) {
				PRINTER.write(b, off, len);
			}
			if (len > 0) {
				received = true;
			}
		}
	};

	/** The printer sends nothing back: reads wait until the port closes or the thread is interrupted. */
	private final InputStream in = new InputStream() {
		@Override
		public int read() throws IOException {
			synchronized (SerialPort.this) {
				while (!closed) {
					try {
						SerialPort.this.wait();
					} catch (InterruptedException e) {
						throw new InterruptedIOException();
					}
				}
			}
			throw new IOException(device + " closed");
		}
	};

	public OutputStream getOutputStream() {
		return out;
	}

	public InputStream getInputStream() {
		return in;
	}

	public void PowerOn() {
		powered = true;
	}

	public void PowerOff() {
		powered = false;
	}

	/** 1 once the powered printer has no command pending (writes complete at once in memory). */
	public int FinishCmd() {
		return powered && !closed ? 1 : 0;
	}

	/** 1 when the printer has received data on this port. */
	public int RcvState() {
		return received ? 1 : 0;
	}

	public synchronized void close() {
		closed = true;
		notifyAll();
	}
}
