/*
 * Routes each outgoing message to a frame factory chosen by the message's class. A static table,
 * filled once when the class loads, maps the simple class names of message types to factory
 * classes. createFrame looks up the message's simple name and falls back to the simple-message
 * factory when nothing matches. It then creates a fresh factory instance by reflection and hands
 * the message to it. The table is shared by all instances and is written only by the static
 * initialiser.
 */
package com.bosch.mtprotocol.glm100C.message2;

import com.bosch.mtprotocol.general.message.control.ControlFrameFactory;
import com.bosch.mtprotocol.general.message.control.ControlMessage;
import com.bosch.mtprotocol.device.message.value.ValueFrameFactory;
import com.bosch.mtprotocol.device.message.value.ValueMessage;
import com.bosch.mtprotocol.device.message.data.DataOutputFrameFactory;
import com.bosch.mtprotocol.device.message.data.DataOutputMessage;
import com.bosch.mtprotocol.service.message.command.CommandMessage;
import com.bosch.mtprotocol.FrameFactory;
import com.bosch.mtprotocol.Envelope;
import com.bosch.mtprotocol.Packet;
import com.bosch.mtprotocol.glm100C.message.edc.EDCDoRemoteFrameFactory;
import com.bosch.mtprotocol.glm100C.message.edc.EDCDoRemoteTriggerButtonMessage;
import com.bosch.mtprotocol.glm100C.message.edc.EDCFrameFactory;
import com.bosch.mtprotocol.glm100C.message.edc.EDCOutputMessage;
import com.bosch.mtprotocol.glm100C.message.settings.SettingsFrameFactory;
import com.bosch.mtprotocol.glm100C.message.settings.SettingsMessage;
import com.bosch.mtprotocol.glm100C.message.sync.SyncFrameFactory;
import com.bosch.mtprotocol.glm100C.message.sync.SyncOutputMessage;
import com.bosch.mtprotocol.glm100C.message.sync.list.SyncListFrameFactory;
import com.bosch.mtprotocol.glm100C.message.sync.list.SyncListOutputMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Frame factory for MT protocol messages.
 * 
 */
public class FrameFactoryImpl implements FrameFactory {
	/**
	 * Keyed by the simple class name of a message type, so the lookup ignores the package; the raw
	 * Class values are cast to FrameFactory only when instantiated.
	 */
	private static Map<String, Class> factoryClasses = new HashMap<String, Class>();

	static {
		// register message classes
		synchronized (factoryClasses) {
			// SimpleMessage is registered explicitly, although createFrame also falls back to this
			// same factory for any unregistered type.
			register(SimpleMessage.class, SimpleFrameFactoryImpl.class);
			register(SimpleResponse.class, SimpleResponseFactoryImpl.class);
			register(ControlMessage.class,
					ControlFrameFactory.class);
			register(com.bosch.mtprotocol.general.message.info.InfoMessage.class,
					com.bosch.mtprotocol.general.message.info.InfoFrameFactory.class);
			register(SettingsMessage.class, SettingsFrameFactory.class);
			register(SyncOutputMessage.class, SyncFrameFactory.class);
			register(SyncListOutputMessage.class, SyncListFrameFactory.class);
			register(EDCOutputMessage.class, EDCFrameFactory.class);
			register(EDCDoRemoteTriggerButtonMessage.class,
					EDCDoRemoteFrameFactory.class);
			register(CommandMessage.class,
					com.bosch.mtprotocol.service.message.command.CommandFrameFactory.class);
			register(com.bosch.mtprotocol.device.message.config.ConfigMessage.class,
					com.bosch.mtprotocol.device.message.config.ConfigFrameFactory.class);
			register(com.bosch.mtprotocol.device.message.mode.ModeMessage.class,
					com.bosch.mtprotocol.device.message.mode.ModeFrameFactory.class);
			register(com.bosch.mtprotocol.device.message.identity.IdentityMessage.class,
					com.bosch.mtprotocol.device.message.identity.IdentityFrameFactory.class);
			register(DataOutputMessage.class, DataOutputFrameFactory.class);
			register(com.bosch.mtprotocol.device.message.data.DataMessage.class,
					com.bosch.mtprotocol.device.message.data.DataFrameFactory.class);
			register(ValueMessage.class, ValueFrameFactory.class);
		}
	}

	private static void register(Class<? extends Envelope> messageClass,
			Class<? extends FrameFactory> factoryClass) {
		// Map.put replaces an earlier entry, so if two registered classes share a simple name, the
		// later registration wins.
		factoryClasses.put(messageClass.getSimpleName(), factoryClass);
	}

	@Override
	public Packet createFrame(Envelope message) {
		// Checked first because the lookup below calls getClass on the message.
		if (message == null) {
			throw new IllegalArgumentException("MtMessage can't be null");
		}

		Class factoryClass = factoryClasses.get(message.getClass()
				.getSimpleName());
		// An unregistered type goes to SimpleFrameFactoryImpl, which accepts only SimpleMessage,
		// so any other unregistered message ends in an IllegalArgumentException there.
		if (factoryClass == null) {
			factoryClass = SimpleFrameFactoryImpl.class;
		}

		FrameFactory factory;
		try {
			// A new factory is created on every call, so each registered factory class needs an
			// accessible no-argument constructor.
			factory = (FrameFactory) factoryClass.newInstance();
		} catch (Exception e) {
			// Reflection failures, such as a missing constructor, are rethrown unchecked, so
			// createFrame declares no checked exceptions.
			throw new RuntimeException(e);
		}
		return factory.createFrame(message);
	}

}
