import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.Injected;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.log.Logger;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;

/**
 * Runs a test class the way MicroEmulator runs a MIDlet. On JDK 9 and later
 * "".getClass().getResourceAsStream (GameCanvas.openResource) finds game resources only when the
 * calling class came through MicroEmulator's MIDletClassLoader, which rewrites that call to read
 * from the loader's own URLs. So the test class, and through it every game class, is loaded by one
 * such loader over target/classes, target/test-classes and dataDir (target/packs), where tests
 * write the packs they make. A headless emulator with the default device and a memory record
 * store is started once, so Images and RecordStore work as on the phone.
 * The loader's instrumentation drops annotations, so JUnit reads @Test from the class as compiled
 * and runs each test as the method of the same name on an instance of the class from the MIDlet
 * loader; @Before and the like are not supported.
 */
public class MidletLoaderRunner extends BlockJUnit4ClassRunner {

    /**
     * Set once by load. It is public because Packs, loaded outside the MIDlet loader, reads it.
     */
    public static File dataDir;
    /**
     * One loader for every test class, so the game's statics (Play.midlet, Engine.player) are
     * shared by all tests in the JVM.
     */
    private static MIDletClassLoader loader;
    private final Class<?> midletClass;

    public MidletLoaderRunner(Class<?> testClass) throws Exception {
        super(testClass);
        // super has already checked the test class as compiled, which still carries its
        // annotations.
        midletClass = load(testClass);
    }

    @Override
    protected Object createTest() throws Exception {
        // The instance comes from the MIDlet loader's copy, not from the class JUnit was given.
        return midletClass.getConstructor().newInstance();
    }

    @Override
    protected Statement methodInvoker(FrameworkMethod method, Object test) {
        try {
            // The method is found by name with no parameters, so tests must be public, take no
            // arguments and not be overloaded.
            return super.methodInvoker(new FrameworkMethod(midletClass.getMethod(method.getName())), test);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * synchronized so the loader and the emulator are built only once, even if runners are made
     * concurrently.
     */
    private static synchronized Class<?> load(Class<?> testClass) throws Exception {
        if (loader == null) {
            ClassLoader parent = MidletLoaderRunner.class.getClassLoader();
            // "." against the class file's URL gives the test-classes folder; "../packs/" is its
            // sibling target/packs.
            URL tests = new URL(parent.getResource("MidletLoaderRunner.class"), ".");
            URL packs = new URL(tests, "../packs/");
            dataDir = new File(packs.toURI());
            dataDir.mkdirs();
            loader = new MIDletClassLoader(parent) {
                // The game's classes read Play's clock where they read System.currentTimeMillis, so
                // each frame lasts 66 ms and a run does not depend on the machine's speed.
                public InputStream getResourceAsStream(String name) {
                    InputStream in = super.getResourceAsStream(name);
                    // Only default-package classes are rewritten; anything with a '/' in its name
                    // comes from a package and is passed through. Play is left as compiled.
                    if (in == null || !name.endsWith(".class") || name.indexOf('/') >= 0 || name.equals("Play.class")) {
                        return in;
                    }
                    // Flags 0 mean no frame or max-stack computation, which is not needed here.
                    // Only a call's owner changes, and both methods are static ()J, so stack use
                    // is unchanged.
                    ClassWriter writer = new ClassWriter(0);
                    try {
                        new ClassReader(in).accept(new ClassAdapter(writer) {
                            public MethodVisitor visitMethod(int access, String method, String desc, String signature, String[] exceptions) {
                                return new MethodAdapter(super.visitMethod(access, method, desc, signature, exceptions)) {
                                    public void visitMethodInsn(int opcode, String owner, String called, String desc) {
                                        boolean clock = owner.equals("java/lang/System") && called.equals("currentTimeMillis");
                                        // For this to link, Play.currentTimeMillis must stay
                                        // static, take no arguments and return long.
                                        super.visitMethodInsn(opcode, clock ? "Play" : owner, called, desc);
                                    }
                                };
                            }
                        }, 0);
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                    return new ByteArrayInputStream(writer.toByteArray());
                }
            };
            // Classes found on none of the loader's URLs, such as JUnit's, come from the parent.
            MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
            config.setDelegationType("delegating");
            loader.configure(config, true);
            // GameCanvas.class's folder is target/classes.
            loader.addURL(new URL(parent.getResource("GameCanvas.class"), "."));
            loader.addURL(tests);
            loader.addURL(packs);
            // These stay the parent's: the first four are what instrumented code calls (as in
            // MicroEmulator's Common), the tests read dataDir from this class, and Packs uses XZ
            // for Java, whose classes the instrumentation cannot read.
            Class[] shared = {Injected.class, MIDletThread.class, MIDletTimer.class, MIDletTimerTask.class,
                MidletLoaderRunner.class, Packs.class};
            for (int i = 0; i < shared.length; ++i) {
                // Classes left out here are loaded once by the parent and shared, rather than
                // copied into the loader.
                loader.disableClassPreporcessing(shared[i]);
            }
            // The rewritten resource calls read through this loader's URLs.
            MIDletResourceLoader.classLoader = loader;
            Logger.setLocationEnabled(false);
            // Set before any AWT class starts up, so no display is needed.
            System.setProperty("java.awt.headless", "true");
            // As Headless.main does, less starting a MIDlet: Headless builds the emulator on a
            // context without a window, and its Common takes the device and the record store.
            Field emulator = Headless.class.getDeclaredField("emulator");
            emulator.setAccessible(true);
            DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
            ((Common) emulator.get(new Headless())).initParams(new ArrayList(Arrays.asList("--rms", "memory")), device, J2SEDevice.class);
        }
        return loader.loadClass(testClass.getName());
    }
}
