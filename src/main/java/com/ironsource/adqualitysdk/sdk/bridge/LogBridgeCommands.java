package com.ironsource.adqualitysdk.sdk.bridge;

import android.graphics.ImageFormat;
import android.view.ViewConfiguration;

import java.util.List;

import org.json.JSONObject;

/**
 * LogBridgeCommands provides static methods for handling logging bridge commands.
 * <p>
 * Currently supports error logging with optional parameters.
 * </p>
 */
public final class LogBridgeCommands extends BridgeCommand {

    /**
     * Handles error logging commands.
     * <p>
     * The method supports multiple argument forms:
     * <ul>
     *   <li>(message, Throwable)</li>
     *   <li>(message, Throwable, ExtraInfo)</li>
     *   <li>(message, Throwable, ExtraInfo, langByScript)</li>
     *   <li>(message, Throwable, langByScript)</li>
     * </ul>
     * </p>
     *
     * @param context the script execution context containing runtime information.
     * @param input a list of arguments with:
     *              <ul>
     *                <li>input.get(0) - String message</li>
     *                <li>input.get(1) - Throwable</li>
     *                <li>input.get(2) - JSONObject ExtraInfo or Boolean langByScript (optional)</li>
     *                <li>input.get(3) - Boolean langByScript (optional)</li>
     *              </ul>
     * @return always {@code null} indicating void execution
     */
    public static Object logError(ScriptContext context, final List<Object> input) {
        boolean langByScript = false;
        String message = getArg(input, 0, String.class);
        String tag = new StringBuilder()
            .append(context.getName())
            .append(decryptText(623270101 - (ViewConfiguration.getEdgeSlop() >> 16),
                (char) (ImageFormat.getBitsPerPixel(0) + 293), "", "", "\u0000\u0000\u0000\u0000").intern())
            .append(Integer.toHexString(message.hashCode()))
            .toString();
        int one = 1;
        Throwable t = getArg(input, 1, Throwable.class);
        if ((input.size() > 2 ? 0 : 1) != 1) {
            JSONObject json;
            if ((hasArg(input, 2, JSONObject.class) ? 46 : 15) != 15) {
                int next = flowState + 49;
                flowSeed = next % 128;
                int parity = next % 2;
                json = getArg(input, 2, JSONObject.class);
                if (input.size() > 3) {
                    int check = flowSeed + 89;
                    flowState = check % 128;
                    if ((check % 2 == 0 ? 0 : one) != 0 ? hasArg(input, 3, Boolean.class) : hasArg(input, 3, Boolean.class)) {
                        langByScript = getArg(input, 3, Boolean.class).booleanValue();
                    }
                }
            } else {
                if (hasArg(input, 2, Boolean.class)) {
                    int next = flowSeed + 37;
                    flowState = next % 128;
                    if (next % 2 == 0) {
                        langByScript = true;
                    }
                    langByScript = langByScript ? getArg(input, 2, Boolean.class) : getArg(input, 3, Boolean.class);
                }
                json = null;
            }
            ErrorReporter.report(context.getName(), message, tag, t, json, langByScript);
        } else {
            ErrorReporter.report(context.getName(), message, tag, t, null, false);
        }
        return null;
    }

    // Decodes a string with a key stream derived from the key and state chars.
    private static String decryptText(int offset, char mask, String data, String keyText, String stateText) {
        char[] stateChars = (char[]) (stateText != null ? stateText.toCharArray() : stateText);
        char[] keyChars = (char[]) (keyText != null ? keyText.toCharArray() : keyText);
        char[] dataChars = (char[]) (data != null ? data.toCharArray() : data);
        String decoded;
        synchronized (StreamCipherState.lock) {
            char[] keys = keyChars.clone();
            char[] carries = stateChars.clone();
            keys[0] = (char) (mask ^ keys[0]);
            carries[2] += (char) offset;
            int length = dataChars.length;
            char[] result = new char[length];
            StreamCipherState.index = 0;
            while (StreamCipherState.index < length) {
                int carryIndex = (StreamCipherState.index + 2) % 4;
                int slot = (StreamCipherState.index + 3) % 4;
                StreamCipherState.value = (char) ((keys[StreamCipherState.index % 4] * 32718 + carries[carryIndex]) % 65535);
                carries[slot] = (char) ((keys[slot] * 32718 + carries[carryIndex]) / 65535);
                keys[slot] = StreamCipherState.value;
                int position = StreamCipherState.index;
                char current = dataChars[StreamCipherState.index];
                result[position] = (char) (int) (keys[slot] ^ current ^ longMask ^ intMask ^ charKey);
                StreamCipherState.index++;
            }
            decoded = new String(result);
        }
        return decoded;
    }

    private static long longMask;
    private static int intMask;
    // Counters that only steer the branch conditions above.
    private static int flowState;
    private static int flowSeed = 1;
    private static char charKey = (char) 19129;


}
