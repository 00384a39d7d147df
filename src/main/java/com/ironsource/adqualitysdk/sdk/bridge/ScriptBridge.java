/*
 * Builds a ScriptBridge from script calls. ArgsDispatcher owns one bridge and one tracker factory,
 * and invoke maps each method name to an action. Most actions configure the bridge's session
 * factory or register something with the tracker factory, then return the dispatcher so calls can
 * chain. The build action creates the tracker from the tracker factory and returns the bridge.
 * After that, createSession passes each request to the session factory together with the config
 * list and size that were fixed when the dispatcher was constructed.
 */
package com.ironsource.adqualitysdk.sdk.bridge;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.util.List;

/**
 * ScriptBridge holds the settings used to create script sessions and the tracker built for them.
 */
public class ScriptBridge {

    /**
     * Assigned only in the ArgsDispatcher constructor and configured through invoke, so
     * createSession relies on the bridge having been made by that dispatcher.
     */
    private ScriptSession.SessionFactory factory;
    /**
     * Passed unchanged, together with size, to every session this bridge creates.
     */
    private List<String> config;
    /**
     * Stays null until ArgsDispatcher's build action assigns the tracker made by its tracker
     * factory.
     */
    private Tracker tracker;
    private int size;

    /**
     * Creates a script session using the given request and configuration.
     * 
     * @param request the SessionRequest containing session parameters.
     * @return the created ScriptSession instance.
     */
    public final ScriptSession createSession(SessionRequest request) {
        // Every call uses the same factory, config and size, so sessions differ only by their
        // request and by factory settings changed between calls.
        return factory.create(request, config, size);
    }

    /**
     * Returns the tracker instance associated with this script bridge.
     * 
     * @return the Tracker instance.
     */
    public final Tracker getTracker() {
        // Returns null if build has not run on the dispatcher that owns this bridge.
        return tracker;
    }

    /**
     * ArgsDispatcher dispatches script calls that configure the session factory and the tracker
     * factory of a ScriptBridge, and finally builds the bridge.
     */
    public static final class ArgsDispatcher extends BridgeCommand implements ScriptInvoker {
        // Counters that only steer the branch conditions below.
        private static int flowSeed = 1;
        /**
         * The four teaKey chars are the fixed round keys read by decodeTea.
         */
        private static char teaKey3 = '\u8126';
        private static char teaKey2 = '\u77a6';
        private static int flowState;
        private static char teaKey0 = '\u4169';
        /**
         * Only the low 16 bits matter, because decodeXor casts each xor result to char.
         */
        private static long xorKey = -4165107724192373005L;
        private static char teaKey1 = '\ucd2e';
        /**
         * Created in the constructor and returned as the same instance by build, so settings
         * applied after build still reach this bridge's session factory.
         */
        private ScriptBridge bridge;
        /**
         * Collects the classes, interfaces, targets and native objects that build turns into the
         * bridge's tracker.
         */
        private Tracker.TrackerFactory factory;

        /**
         * Constructs the dispatcher and initializes its ScriptBridge with the given configuration.
         * 
         * @param config a list of configuration strings.
         * @param size the size parameter for the script session.
         */
        public ArgsDispatcher(List<String> config, int size) {
            // The config list is stored by reference, so later changes to it by the caller are
            // visible to sessions created afterwards.
            bridge = new ScriptBridge();
            bridge.factory = new ScriptSession.SessionFactory();
            bridge.config = config;
            bridge.size = size;
            factory = new Tracker.TrackerFactory();
        }

        /**
         * Creates the tracker from whatever the tracker factory holds at this point and stores it
         * on the bridge, so add calls meant for the tracker have to come before this.
         */
        private ScriptBridge build() {
            int next = flowState + 31;
            flowSeed = next % 128;
            int parity = next % 2;
            bridge.tracker = factory.create();
            ScriptBridge result = bridge;
            int check = flowState + 11;
            flowSeed = check % 128;
            if ((check % 2 == 0 ? 1 : 0) != 1) {
                return result;
            }
            try {
                int length = ((Object[]) null).length;
                return result;
            } catch (Throwable error) {
                throw error;
            }
        }

        @Override
        public final Object invoke(String method, List<Object> input, CallArguments args) {
            int action = -1;
            int hashCode = method.hashCode();
            int zero = 0;
            switch (hashCode) {
                case -1930334554: {
                    long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                    if (method.equals(decodeTea("",
                            16 - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1)).intern())) {
                        action = 7;
                    }
                    break;
                }
                case -1826216039: {
                    if (method.equals(decodeTea("",
                            KeyEvent.normalizeMetaState(0) + 10).intern())) {
                        int next = flowState + 97;
                        flowSeed = next % 128;
                        int parity = next % 2;
                        action = 12;
                    }
                    break;
                }
                case -994397843: {
                    long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
                    if ((method.equals(decodeTea("",
                            18 - (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1)).intern())
                            ? 42 : 30) != 30) {
                        action = 6;
                    }
                    break;
                }
                case -941967812: {
                    if (method.equals(decodeTea("",
                            (ViewConfiguration.getLongPressTimeout() >> 16) + 18).intern())) {
                        action = 3;
                    }
                    break;
                }
                case -770599694: {
                    if (method.equals(decodeXor("",
                            MotionEvent.axisFromString("") + 58680).intern())) {
                        action = 0;
                    }
                    break;
                }
                case -235079533: {
                    float maxVolume = AudioTrack.getMaxVolume();
                    if ((method.equals(decodeTea("",
                            (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 17).intern()) ? 1 : 0) != 0) {
                        action = 10;
                    }
                    break;
                }
                case -213689933: {
                    if (method.equals(decodeXor("",
                            TextUtils.getTrimmedLength("") + 34871).intern())) {
                        int next = flowState + 77;
                        flowSeed = next % 128;
                        int parity = next % 2;
                        action = 5;
                    }
                    break;
                }
                case 94094958: {
                    if ((method.equals(decodeTea("",
                            (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 5).intern()) ? 84 : 99) != 99) {
                        int next = flowSeed + 9;
                        flowState = next % 128;
                        int parity = next % 2;
                        action = 15;
                    }
                    break;
                }
                case 841006591: {
                    if (method.equals(decodeXor("",
                            1259 - Color.alpha(0)).intern())) {
                        int next = flowSeed + 87;
                        flowState = next % 128;
                        action = next % 2 != 0 ? 33 : 8;
                    }
                    break;
                }
                case 902024524: {
                    if (method.equals(decodeXor("",
                            (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 8629).intern())) {
                        int next = flowState + 19;
                        flowSeed = next % 128;
                        action = (next % 2 == 0 ? 0 : 1) != 1 ? 54 : 13;
                    }
                    break;
                }
                case 923334616: {
                    if (method.equals(decodeXor("",
                            35507 - KeyEvent.getDeadChar(0, 0)).intern())) {
                        int next = flowState + 17;
                        flowSeed = next % 128;
                        int parity = next % 2;
                        action = 14;
                    }
                    break;
                }
                case 1080975014: {
                    if ((method.equals(decodeTea("",
                            22 - KeyEvent.keyCodeFromString("")).intern()) ? 86 : 30) != 30) {
                        action = 9;
                    }
                    break;
                }
                case 1083215325: {
                    if (method.equals(decodeTea("",
                            ImageFormat.getBitsPerPixel(0) + 17).intern())) {
                        action = 11;
                    }
                    break;
                }
                case 1202614773: {
                    long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
                    if (method.equals(decodeTea("",
                            22 - (currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1))
                            .intern())) {
                        action = 2;
                    }
                    break;
                }
                case 1689765750: {
                    if (method.equals(decodeTea("",
                            (ViewConfiguration.getWindowTouchSlop() >> 8) + 28).intern())) {
                        // Here the counter's parity decides between action 2 and action 4 for the
                        // same name.
                        int next = flowSeed + 71;
                        flowState = next % 128;
                        if (next % 2 != 0) {
                            action = 2;
                            break;
                        }
                        action = 4;
                    }
                    break;
                }
                case 1766229249: {
                    if ((method.equals(decodeXor("",
                            TextUtils.indexOf("", '0', 0, 0) + 27060).intern()) ? 23 : 29) != 23) {
                        break;
                    }
                    action = 1;
                    break;
                }
                default:
                    break;
            }
            // Configuring actions return this, so a script can chain the next call on the result.
            switch (action) {
                case 0: {
                    // Actions 0 to 10 each read one Integer or Boolean from input position 0,
                    // unbox it and pass it to a session factory setter.
                    bridge.factory.setLimit(getArg(input, 0, Integer.class).intValue());
                    return this;
                }
                case 1: {
                    bridge.factory.setRetries(getArg(input, 0, Integer.class).intValue());
                    return this;
                }
                case 2: {
                    bridge.factory.setCache(getArg(input, 0, Boolean.class).booleanValue());
                    return this;
                }
                case 3: {
                    bridge.factory.setPriority(getArg(input, 0, Integer.class).intValue());
                    return this;
                }
                case 4: {
                    bridge.factory.setCount(getArg(input, 0, Integer.class).intValue());
                    return this;
                }
                case 5: {
                    bridge.factory.setDebug(getArg(input, 0, Boolean.class).booleanValue());
                    return this;
                }
                case 6: {
                    bridge.factory.setDelay(getArg(input, 0, Integer.class).intValue());
                    return this;
                }
                case 7: {
                    bridge.factory.setEnabled(getArg(input, 0, Boolean.class).booleanValue());
                    return this;
                }
                case 8: {
                    bridge.factory.setPort(getArg(input, 0, Integer.class).intValue());
                    return this;
                }
                case 9: {
                    bridge.factory.setVerbose(getArg(input, 0, Boolean.class).booleanValue());
                    return this;
                }
                case 10: {
                    bridge.factory.setSecure(getArg(input, 0, Boolean.class).booleanValue());
                    return this;
                }
                case 11: {
                    // Actions 11 to 13 register the Class at input position 0 with the tracker
                    // factory, which only affects a tracker created later by build.
                    factory.addClass(getArg(input, 0, Class.class));
                    return this;
                }
                case 12: {
                    factory.addInterface(getArg(input, 0, Class.class));
                    int next = flowSeed + 61;
                    flowState = next % 128;
                    int parity = next % 2;
                    return this;
                }
                case 13: {
                    factory.addTarget(getArg(input, 0, Class.class));
                    int next = flowSeed + 61;
                    flowState = next % 128;
                    if ((next % 2 != 0 ? 1 : zero) != 1) {
                        return this;
                    }
                    try {
                        int length = ((Object[]) null).length;
                        return this;
                    } catch (Throwable error) {
                        throw error;
                    }
                }
                case 14: {
                    // The same native object goes to both the tracker factory and the session
                    // factory, so the tracker and the sessions share one instance.
                    NativeObject nativeObject = getArg(input, 0, NativeObject.class);
                    factory.addObject(nativeObject);
                    bridge.factory.setNativeObject(nativeObject);
                    return this;
                }
                case 15:
                    // Ends configuration by returning the ScriptBridge instead of the dispatcher,
                    // unlike every other handled action.
                    return build();
                default:
                    return null;
            }
        }

        // Decodes a string by xor-ing each char with its index times the key and the fixed xor key.
        private static String decodeXor(String data, int key) {
            // Each output char is the input char xor index times key xor xorKey, truncated to 16
            // bits. For example, at index 2 with key 10 the char is xored with 20 and with
            // xorKey's low bits.
            char[] chars = (char[]) (data != null ? data.toCharArray() : data);
            String result;
            // The loop index and key live in shared static fields of XorCipherState, so the lock
            // keeps concurrent calls from overwriting each other's position.
            synchronized (XorCipherState.lock) {
                XorCipherState.key = key;
                char[] decoded = new char[chars.length];
                XorCipherState.index = 0;
                while (XorCipherState.index < chars.length) {
                    // Because of the char cast, only the low 16 bits of the long result are kept,
                    // so overflow of index times key beyond that range has no effect.
                    decoded[XorCipherState.index] = (char) (int) (chars[XorCipherState.index]
                            ^ XorCipherState.index * XorCipherState.key ^ xorKey);
                    XorCipherState.index++;
                }
                result = new String(decoded);
            }
            return result;
        }

        // Decodes a string as pairs of chars with 16 TEA-like rounds, keeping the given length.
        private static String decodeTea(String data, int length) {
            // Reads chars two at a time, so the input length must be even, because index + 1 is
            // read without a bounds check.
            char[] chars = (char[]) (data != null ? data.toCharArray() : data);
            String result;
            // The index is a shared static in TeaCipherState, so the lock serializes calls that
            // would otherwise step through each other's data.
            synchronized (TeaCipherState.lock) {
                char[] decoded = new char[chars.length];
                TeaCipherState.index = 0;
                char[] block = new char[2];
                while (TeaCipherState.index < chars.length) {
                    block[0] = chars[TeaCipherState.index];
                    block[1] = chars[TeaCipherState.index + 1];
                    int sum = 58224;
                    // Each pair goes through 16 rounds. The sum starts at 58224 and drops by 40503
                    // per round, giving 17721 after one round and -22782 after two.
                    for (int round = 0; round < 16; round++) {
                        // Since + binds tighter than ^, each term is (block + sum) xor ((block <<
                        // 4) + key) xor ((block >>> 5) + key). The compound -= narrows the int
                        // result back to a 16-bit char.
                        block[1] -= block[0] + sum ^ (block[0] << 4) + teaKey2 ^ (block[0] >>> 5) + teaKey3;
                        block[0] -= block[1] + sum ^ (block[1] << 4) + teaKey0 ^ (block[1] >>> 5) + teaKey1;
                        // sum is an int and is never wrapped to 16 bits, so it keeps going
                        // negative across the rounds.
                        sum -= 40503;
                    }
                    decoded[TeaCipherState.index] = block[0];
                    decoded[TeaCipherState.index + 1] = block[1];
                    TeaCipherState.index += 2;
                }
                // Only the first length decoded chars are kept, so length may not exceed the input
                // length without the String constructor throwing.
                result = new String(decoded, 0, length);
            }
            return result;
        }
    }
}
