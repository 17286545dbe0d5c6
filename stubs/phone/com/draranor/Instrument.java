/*
 * Stand-in for the viscometer (test class path only): a device at the other end of the RFCOMM link.
 * It holds one stored run, the header values below and its samples, and answers each request "$Z"
 * and its check byte with a 38-byte header and one 32-byte packet per sample, each ending in its
 * check byte; holding no samples, it answers "$W2" and its check byte. Switched off, it answers
 * nothing. It writes from a thread of its own, since the link's pipes hold 1 KiB.
 */
package com.draranor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Instrument {
	public final String serial;
	public int day = 16, month = 12, year = 26;
	/** 0 normal, 16, 32, 128 ramp, otherwise multistep: 0x40 and the number of steps. */
	public int type;
	public int spindle = 1;
	public int[] start = { 10, 0, 0 }, end = { 10, 5, 0 }, increment = { 0, 0, 30 };
	/** 1.0 gives dynamic viscosity units, any other density kinematic ones. */
	public float density = 1;
	public int viscosityUnits, temperatureUnits;
	public boolean on = true;
	/** A line fault: the header's check byte arrives wrong. */
	public boolean badCheckByte;
	/** The stored samples: viscosity, torque %, temperature, shear stress, shear rate, speed rpm, time s. */
	public final List<float[]> samples = new ArrayList<float[]>();
	/** The serial-port link to it, once paired. */
	public BluetoothSocket link;

	public Instrument(String serial) {
		this.serial = serial;
	}

	public void sample(float viscosity, float torque, float temperature, float shearStress, float shearRate, float speed, float seconds) {
		samples.add(new float[] { viscosity, torque, temperature, shearStress, shearRate, speed, seconds });
	}

	/** Pairs it with the phone and listens on the serial-port link that the phone opens to it. */
	public BluetoothDevice pair(String address) throws IOException {
		BluetoothDevice device = Phone.device(serial, address);
		final BluetoothSocket socket = link = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					DataInputStream in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
					OutputStream out = shadowOf(socket).getInputStreamFeeder();
					byte[] request = new byte[3];
					while (true) {
						in.readFully(request);
						if (on && request[0] == '$' && request[1] == 'Z' && request[2] == checkByte(request)) {
							out.write(answer());
							out.flush();
						}
					}
				} catch (IOException e) {
					// the link is closed
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		return device;
	}

	private byte[] answer() {
		if (samples.isEmpty()) {
			return sealed(ByteBuffer.allocate(4).put("$W2".getBytes(StandardCharsets.US_ASCII)));
		}
		ByteBuffer header = ByteBuffer.allocate(38).order(ByteOrder.LITTLE_ENDIAN);
		header.put("$Z".getBytes(StandardCharsets.US_ASCII)).put(serial.getBytes(StandardCharsets.US_ASCII));
		header.put((byte) day).put((byte) month).put((byte) year).put((byte) type).put((byte) spindle);
		for (int[] time : new int[][] { start, end, increment }) {
			header.put((byte) time[0]).put((byte) time[1]).put((byte) time[2]);
		}
		header.putFloat(density).put((byte) viscosityUnits).put((byte) temperatureUnits).putFloat(samples.size());
		byte[] head = sealed(header);
		head[37] += badCheckByte ? 1 : 0;
		ByteBuffer all = ByteBuffer.allocate(38 + 32 * samples.size()).put(head);
		for (float[] s : samples) {
			ByteBuffer packet = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
			packet.put("$Z".getBytes(StandardCharsets.US_ASCII)).putFloat(s[0]).putFloat(s[1]).putFloat(s[2]).put((byte) 0);
			packet.putFloat(s[3]).putFloat(s[4]).putFloat(s[5]).putFloat(s[6]);
			all.put(sealed(packet));
		}
		return all.array();
	}

	/** The packet with its last byte set to the low byte of the sum of the bytes before it. */
	private static byte[] sealed(ByteBuffer packet) {
		byte[] bytes = packet.array();
		bytes[bytes.length - 1] = checkByte(bytes);
		return bytes;
	}

	private static byte checkByte(byte[] bytes) {
		int sum = 0;
		for (int i = 0; i < bytes.length - 1; i++) {
			sum += bytes[i];
		}
		return (byte) sum;
	}
}
