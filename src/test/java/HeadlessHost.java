import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Font;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** The MicroEmulator host every test runs the game on, without a window. */
final class HeadlessHost {

    /** The URL of the last platformRequest, which the host notes and answers false; null for none. */
    static String opened;

    /** What the host's methods answer, by method name. */
    private static Map<String, Object> answers;

    /**
     * Once: MicroEmulator's J2SE device of its default device.xml (its fonts, images, keys and
     * an event thread for callSerially). Every call: empty record stores kept in memory, no URL
     * opened, and one font of that device in each of Widget's fonts.
     */
    static void install() throws java.io.IOException {
        // Runs only on the first call; the device and the bridge then stay in place for every
        // later test.
        if (answers == null) {
            // Must be set before the J2SE device classes start AWT, which reads the property once.
            System.setProperty("java.awt.headless", "true");
            answers = new HashMap<>();
            EmulatorContext context = (EmulatorContext) Proxy.newProxyInstance(HeadlessHost.class.getClassLoader(),
                    new Class[] {EmulatorContext.class}, (p, m, a) -> answers.get(m.getName()));
            answers.put("getDisplayComponent", new NoUiDisplayComponent());
            answers.put("getDeviceInputMethod", new J2SEInputMethod());
            answers.put("getDeviceFontManager", new J2SEFontManager());
            // The display needs the context, so the proxy is built first. Answers are looked up on
            // each call, which lets them be added after it.
            answers.put("getDeviceDisplay", new J2SEDeviceDisplay(context));
            DeviceFactory.setDevice(DeviceImpl.create(context, HeadlessHost.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(HeadlessHost.class.getClassLoader(),
                    new Class[] {MicroEmulator.class}, (p, m, a) -> {
                        if (m.getName().equals("platformRequest")) {
                            opened = (String) a[0];
                            return false;
                        }
                        return answers.get(m.getName());
                    }));
        }
        // A new store manager on each call drops the records of earlier tests, and the proxy sees
        // it on its next call.
        answers.put("getRecordStoreManager", new MemoryRecordStoreManager());
        opened = null;
        Widget.font = Widget.titleFont = Widget.bodyFont = Widget.labelFont = new ShadowFont(Font.getDefaultFont(), 0xFFFFFF, -1);
    }
}
