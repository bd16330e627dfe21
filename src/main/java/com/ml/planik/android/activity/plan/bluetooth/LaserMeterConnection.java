/*
 * Connects over classic RFCOMM to laser meters whose name matches a model table and turns protocol
 * replies into distance readings for a DistanceMeter.Listener. The constructor starts
 * ConnectThread only when a model matches. The thread connects the socket and then creates a
 * ProtocolListener, which initializes a protocol session that reads and writes through this object
 * and sends the model's handshake. Session events return to onEvent, which reports measurements,
 * errors and link loss to the listener. closeSocket stops the session before it closes the socket.
 */
package com.ml.planik.android.activity.plan.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.baas.tg302.R;
import com.bosch.mtprotocol.Envelope;
import com.bosch.mtprotocol.Protocol;
import com.bosch.mtprotocol.glm100C.ProtocolImpl;
import com.bosch.mtprotocol.glm100C.message.edc.EDCInputMessage;
import com.bosch.mtprotocol.glm100C.message.edc.EDCOutputMessage;
import com.bosch.mtprotocol.glm100C.message.sync.SyncInputMessage;
import com.bosch.mtprotocol.glm100C.message.sync.SyncOutputMessage;
import com.bosch.mtprotocol.glm100C.response.DefaultResponse;
import com.bosch.mtprotocol.glm100C.response.NullResponse;
import com.bosch.mtprotocol.glm100C.response.PayloadResponse;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

public class LaserMeterConnection implements Protocol.Connection, DistanceMeter {
	private final LaserModel model;
	private ConnectThread thread;
	private final boolean reportErrors;
	private final DistanceMeter.Listener listener;
	private final BluetoothDevice device;
	private ProtocolListener protocolListener;

	/**
	 * Each model is matched by keywords in the device name and picks the handshake that sets
	 * single-measurement mode. The PLR models and GLM120C reuse the GLM50C handshake.
	 */
	private enum LaserModel {
		GLM100C("glm", "100") {

			@Override
			void sendHandshake(Protocol session) {
				SyncOutputMessage out = new SyncOutputMessage();
				// only one measurement should be taken, so the
				// measurement mode is set to 1
				out.setMode(1);
				session.sendMessage(out);
			}
		},

		GLM50C("glm", "50") {
			@Override
			void sendHandshake(Protocol session) {
				EDCOutputMessage out = new EDCOutputMessage();
				// define a single measurement
				out.setMode(1);
				out.setLaserOn(0);

				// send message
				session.sendMessage(out);
			}
		}, PLR30C("plr", "30") {
			@Override
			void sendHandshake(Protocol session) {
				GLM50C.sendHandshake(session);
			}
		}, PLR40C("plr", "40") {
			@Override
			void sendHandshake(Protocol session) {
				GLM50C.sendHandshake(session);
			}
		}, PLR50C("plr", "50") {
			@Override
			void sendHandshake(Protocol session) {
				GLM50C.sendHandshake(session);
			}
		},
		GLM120C("glm", "120") {
			@Override
			void sendHandshake(Protocol session) {
				GLM50C.sendHandshake(session);
			}

		};

		private final String[] keywords;

		LaserModel(final String... keywords) {
			this.keywords = keywords;
		}

		/**
		 * Models are tried in declaration order, and the first whose keywords all appear wins.
		 * Example: a name containing the required marker plus "glm" and "120" fails GLM100C (no
		 * "100") and GLM50C (no "50"), then matches GLM120C.
		 */
		private static LaserModel findModel(final BluetoothDevice dev) {
			if (dev == null) {
				return null;
			}
			String name = dev.getName();
			if (name == null) {
				return null;
			}
			// Lowercased with the default locale before the substring checks.
			name = name.toLowerCase(Locale.getDefault());
			if (name.contains("bosch")) {
				for (LaserModel m : values()) {
					boolean ok = true;
					for (String k : m.keywords) {
						if (!name.contains(k)) {
							ok = false;
							break;
						}
					}
					if (ok) {
						return m;
					}
				}
			}
			return null;
		}

		abstract void sendHandshake(Protocol session);
	}

	LaserMeterConnection(final BluetoothDevice device, final DistanceMeter.Listener listener, final boolean reportErrors) {
		this.device = device;
		this.reportErrors = reportErrors;
		this.listener = listener;
		model = LaserModel.findModel(device);
		if (model != null) {
			// Without a matching model no thread is started and no connection is attempted.
			thread = new ConnectThread(device);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	}

	static String getModelName(final BluetoothDevice dev) {
		// Returns the device's own name, or null when no model matches; BluetoothService picks
		// this class when the result is non-null.
		return (LaserModel.findModel(dev) == null) ? null : dev.getName();
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice device;
		private BluetoothSocket socket;

		private ConnectThread(final BluetoothDevice device) {

			this.device = device;
			try {
				// use a known service uuid: rfcomm classic spp
				this.socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Stops the protocol session first, which clears protocolListener so isConnected turns
		 * false.
		 */
		private void closeSocket() {
			final ProtocolListener pl = protocolListener;
			if (pl != null) {
				pl.stop();
			}
			protocolListener = null;
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				// ignore
			}

		}

		public void run() {
			if (socket == null) {
				listener.onError(LaserMeterConnection.this, R.string.bt_leica_connect_error);
				return;
			}
			try {
				// An unpaired device gets a pairing hint, but the connect is still attempted.
				if (this.device.getBondState() == BluetoothDevice.BOND_NONE) {
					listener.onError(LaserMeterConnection.this, R.string.bt_leica_pair);
				}

				socket.connect();
			} catch (IOException connectException) {
				// Errors reach the listener only for user-chosen connections; automatic attempts
				// fail silently.
				if (reportErrors) {
					listener.onError(LaserMeterConnection.this, R.string.bt_leica_connect_error_pair);
					listener.onStopped(LaserMeterConnection.this);
				}
				// Unable to connect; close the socket and get out
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (IOException closeException) {
					closeException.printStackTrace();
				}
				return;
			}

			// we have connected. Start listening for first message to make sure
			// we can connect
			protocolListener = new ProtocolListener(LaserMeterConnection.this, LaserMeterConnection.this.model, listener);
			// reportErrors is passed as the retry flag, so a user-chosen connection takes over
			// from an existing one.
			listener.onConnected(LaserMeterConnection.this, this.device.getName(), reportErrors);
		}
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		// Called by the protocol session; returns 0 when there is no socket.
		return thread.socket == null ? 0 : thread.socket.getInputStream().read(buffer);
	}

	public void cancel() {
		thread.closeSocket();
		// onDisconnected also removes this meter from BluetoothService's connections.
		listener.onDisconnected(this);
	}

	@Override
	public void disconnect() {
		cancel();
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		if (thread.socket != null) {
			thread.socket.getOutputStream().write(buffer);
		}
	}

	@Override
	public boolean trigger() {
		return false;
	}

	private class ProtocolListener implements Protocol.Observer {
		private final ProtocolImpl session;

		private final DistanceMeter.Listener listener;

		/**
		 * True until the first event after the handshake, because the first payload reply only
		 * confirms the link.
		 */
		private boolean skipNext;

		ProtocolListener(final Protocol.Connection messageApi, final LaserModel model, final DistanceMeter.Listener listener) {
			session = new ProtocolImpl();
			this.listener = listener;
			session.addObserver(this);
			session.setTimeout(5000);

			session.initialize(messageApi);
			skipNext = true;
			model.sendHandshake(session);
		}

		private void stop() {
			session.removeObserver(this);
			session.destroy();
		}

		@Override
		public void onEvent(final Protocol.Codec codec) {
			if (codec instanceof DefaultResponse) {
				// A DefaultResponse resets the session and reports a connect error.
				session.reset();
				listener.onError(LaserMeterConnection.this, R.string.bt_leica_connect_error);
			} else if (codec instanceof PayloadResponse) {

				// first message - just make sure dialog works
				if (skipNext) {
					skipNext = false;
					return;
				}
				// handle ok messages

				Envelope e = ((PayloadResponse) codec).getPayload();

				if (e instanceof SyncInputMessage) {
					SyncInputMessage s = (SyncInputMessage) e;
					// Only single-measurement replies with the laser off and a non-zero result
					// count, scaled by 100; for example, a result of 2.5 is passed on as 250.
					if (s.getMode() == 1 && s.getLaserOn() == 0) {
						if (s.getResult() != 0) {
							listener.onMeasurement(s.getResult() * 100);
						}
					}
				} else if (e instanceof EDCInputMessage) {
					EDCInputMessage edcInputMessage = (EDCInputMessage) e;
					if (edcInputMessage.getMode() == 1) {
						if (edcInputMessage.getResult() != 0) {
							listener.onMeasurement(edcInputMessage.getResult() * 100);
						}
					}
				}
			} else if (codec instanceof NullResponse) {
				listener.onError(LaserMeterConnection.this, R.string.bt_leica_connect_error);
			} else if (codec instanceof Protocol.LinkEnded) {
				// Link loss closes the socket and posts a reconnect notice for this device through
				// onStatusChanged.
				thread.closeSocket();
				listener.onStatusChanged(LaserMeterConnection.this, R.drawable.ic_stat_alerts_and_states_error, R.string.bt_leica_connect_error, R.string.bt_leica_connect_error, device);
			}
			// Any event, errors included, ends the skip, so the next payload is read.
			skipNext = false;
		}

	}

	public boolean isConnected() {
		// True from a successful connect until closeSocket clears the protocol listener.
		return protocolListener != null;
	}

}
