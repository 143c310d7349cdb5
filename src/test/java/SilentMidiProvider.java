/*
 * Registers a MIDI device provider that offers one device: a proxy implementing both Synthesizer
 * and Receiver that answers calls without producing sound. The proxy reports itself open, serves
 * as its own receiver, reports unlimited receivers and no transmitters, and returns null from
 * every other method, so messages sent to it are dropped.
 */
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.Receiver;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * A synthesizer that plays nothing, made the default one for the tests (pom.xml): the test
 * machine has no sound line, so MicroEmulator's MIDI player could not open at all.
 */
public class SilentMidiProvider extends MidiDeviceProvider {
    /**
     * The anonymous subclass is needed because MidiDevice.Info's constructor is protected.
     */
    private static final MidiDevice.Info INFO = new MidiDevice.Info("Silent", "tests", "plays nothing", "1") {
    };
    private static final Object SYNTHESIZER = Proxy.newProxyInstance(SilentMidiProvider.class.getClassLoader(),
            new Class<?>[] {Synthesizer.class, Receiver.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getDeviceInfo":
                        return INFO;
                    case "getReceiver":
                        return proxy;
                    case "isOpen":
                    case "equals":
                        // isOpen always answers true; equals is identity with its argument.
                        return method.getName().equals("isOpen") || proxy == args[0];
                    case "hashCode":
                    case "getMaxReceivers":
                    case "getMaxTransmitters":
                        // hashCode and getMaxTransmitters give 0; getMaxReceivers gives -1,
                        // meaning unlimited.
                        return method.getName().equals("getMaxReceivers") ? -1 : 0;
                    case "getMicrosecondPosition":
                    case "getLatency":
                        return -1L;
                    case "getReceivers":
                    case "getTransmitters":
                        return new ArrayList<Object>();
                    default:
                        return null;
                }
            });

    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] {INFO};
    }

    /**
     * Whatever info is passed, the same proxy is returned.
     */
    public MidiDevice getDevice(MidiDevice.Info info) {
        return (MidiDevice) SYNTHESIZER;
    }
}
