/*
 * Encodes and tests key capture lists held as flat int arrays whose first slot is a mode (NONE,
 * ALL or KEYS) and which, in KEYS mode, go on with a count and then key/modifier pairs. eventKey
 * maps an Android key code and typed char into one key space: printable ASCII for printable keys
 * and negative sentinels for control keys. modifiers turns an Android meta state into a small bit
 * set. matches compares both values against a list, and captured adds a veto on top. No state is
 * kept.
 */
package com.melritec.nsh;

import android.view.KeyEvent;

/** Pure helpers for key capture lists. */
final class KeyCaptures {

    static final int NONE = 0;
    static final int ALL = 1;       // trap-all
    static final int KEYS = 2;      // shape: [KEYS, count, code, combo, …]

    static final int ENTER     = -1;
    static final int ESCAPE    = -2;
    static final int TAB       = -3;
    static final int BACKSPACE = -4;
    static final int DELETE    = -5;
    static final int INSERT    = -6;
    static final int UP        = -7;
    static final int DOWN      = -8;
    static final int LEFT      = -9;
    static final int RIGHT     = -10;
    static final int HOME      = -11;
    static final int END       = -12;
    static final int PAGE_UP   = -13;
    static final int PAGE_DOWN = -14;
    /**
     * Function keys count down from here, so F1 is -101 and F12 is -112, well clear of the -1..-14
     * control sentinels.
     */
    static final int FUNCTION_BASE = -100;   // Fn down: FUNCTION_BASE-n

    /**
     * These are independent bits, so a chord ORs them together: Ctrl+Shift is 1|4 = 5. matches
     * compares the combo exactly, so an entry of CTRL alone does not match Ctrl+Shift.
     */
    static final int CTRL  = 1;
    static final int ALT   = 2;
    static final int SHIFT = 4;
    static final int CMD   = 8;

    private KeyCaptures() {}

    /**
     * Checks only the mode and count, not whether any pairs follow the count.
     */
    static boolean capturesAnything(int[] codes) {
        return codes != null && codes.length != 0
                && (codes[0] == ALL || (codes[0] == KEYS && codes.length > 1 && codes[1] > 0));
    }

    /**
     * Pair i sits at index 2+2i. For [KEYS, 2, 'a', CTRL, ENTER, 0], Ctrl+A matches pair 0 at
     * indexes 2 and 3, and a bare Enter matches pair 1 at indexes 4 and 5. A zero or negative
     * count never enters the loop and returns false.
     */
    static boolean matches(int[] codes, int sourceCode, int modifiers) {
        if (codes == null || codes.length == 0) return false;
        if (codes[0] == ALL) return true;
        if (codes[0] != KEYS || codes.length < 2) return false;
        int count = codes[1];
        for (int i = 0; i < count; i++) {
            int keyAt = 2 + i * 2;
            int comboAt = keyAt + 1;
            // A count larger than the pairs present stops at the first pair that would run past
            // the end, instead of throwing.
            if (comboAt >= codes.length) return false;
            if (codes[keyAt] == sourceCode && codes[comboAt] == modifiers) return true;
        }
        return false;
    }

    /** True when the key matches the capture list and native handling did not block it. */
    static boolean captured(int[] codes, int sourceCode, int modifiers, boolean nativeBlocked) {
        // nativeBlocked short-circuits, so matches is not consulted at all when it is true.
        return !nativeBlocked && matches(codes, sourceCode, modifiers);
    }

    /**
     * The Android META_*_ON masks cover both left and right keys. Caps lock, Fn and other bits are
     * dropped. Shift plus Ctrl meta gives 4|1 = 5.
     */
    static int modifiers(int m) {
        int out = 0;
        if ((m & KeyEvent.META_CTRL_ON) != 0) out |= CTRL;
        if ((m & KeyEvent.META_ALT_ON) != 0) out |= ALT;
        if ((m & KeyEvent.META_SHIFT_ON) != 0) out |= SHIFT;
        if ((m & KeyEvent.META_META_ON) != 0) out |= CMD;
        return out;
    }

    /**
     * Maps an Android key code and its unicode char to a stable key: printable keys use the typed
     * ASCII char (lower-cased letters), control keys get negative sentinels.
     */
    static int eventKey(int keyCode, int unicodeChar) {
        int physical = usKey(keyCode);
        // Integer.MIN_VALUE marks key codes usKey does not know; it passes straight through.
        if (physical == Integer.MIN_VALUE) return physical;
        // Control keys and space keep their sentinel or ' ' whatever char the layout reports.
        if (physical < 0 || physical == ' ') return physical;
        // A printable ASCII char from the active layout wins over the US position, and upper case
        // is folded. Shifted A types 'A' (65) and returns 97 ('a'). Shifted 1 typing '!' returns
        // 33. A non-ASCII char falls back to the US key.
        if (unicodeChar > 0x20 && unicodeChar < 0x7f) {
            return (unicodeChar >= 'A' && unicodeChar <= 'Z') ? unicodeChar + 32 : unicodeChar;
        }
        return physical;
    }

    // Android key code to US-layout source key for printable keys; negative sentinels for control keys.
    private static int usKey(int code) {
        // These ranges rely on KEYCODE_0..9, A..Z and NUMPAD_0..9 being contiguous in Android.
        // Numpad digits map to the same '0'..'9' as the top row, so the two cannot be told apart.
        if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) return '0' + (code - KeyEvent.KEYCODE_0);
        if (code >= KeyEvent.KEYCODE_A && code <= KeyEvent.KEYCODE_Z) return 'a' + (code - KeyEvent.KEYCODE_A);
        if (code >= KeyEvent.KEYCODE_NUMPAD_0 && code <= KeyEvent.KEYCODE_NUMPAD_9)
            return '0' + (code - KeyEvent.KEYCODE_NUMPAD_0);
        switch (code) {
            case KeyEvent.KEYCODE_MINUS: return '-';
            case KeyEvent.KEYCODE_EQUALS: return '=';
            case KeyEvent.KEYCODE_GRAVE: return '`';
            case KeyEvent.KEYCODE_LEFT_BRACKET: return '[';
            case KeyEvent.KEYCODE_RIGHT_BRACKET: return ']';
            case KeyEvent.KEYCODE_BACKSLASH: return '\\';
            case KeyEvent.KEYCODE_SEMICOLON: return ';';
            case KeyEvent.KEYCODE_APOSTROPHE: return '\'';
            case KeyEvent.KEYCODE_COMMA: return ',';
            case KeyEvent.KEYCODE_PERIOD: return '.';
            case KeyEvent.KEYCODE_SLASH: return '/';
            case KeyEvent.KEYCODE_SPACE: return ' ';
            // D-pad centre, main Enter and numpad Enter all collapse to ENTER.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER: return ENTER;
            case KeyEvent.KEYCODE_ESCAPE: return ESCAPE;
            case KeyEvent.KEYCODE_TAB: return TAB;
            case KeyEvent.KEYCODE_DEL: return BACKSPACE;
            case KeyEvent.KEYCODE_FORWARD_DEL: return DELETE;
            case KeyEvent.KEYCODE_INSERT: return INSERT;
            case KeyEvent.KEYCODE_DPAD_UP: return UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return RIGHT;
            case KeyEvent.KEYCODE_MOVE_HOME: return HOME;
            case KeyEvent.KEYCODE_MOVE_END: return END;
            case KeyEvent.KEYCODE_PAGE_UP: return PAGE_UP;
            case KeyEvent.KEYCODE_PAGE_DOWN: return PAGE_DOWN;
            case KeyEvent.KEYCODE_F1: return FUNCTION_BASE - 1;
            case KeyEvent.KEYCODE_F2: return FUNCTION_BASE - 2;
            case KeyEvent.KEYCODE_F3: return FUNCTION_BASE - 3;
            case KeyEvent.KEYCODE_F4: return FUNCTION_BASE - 4;
            case KeyEvent.KEYCODE_F5: return FUNCTION_BASE - 5;
            case KeyEvent.KEYCODE_F6: return FUNCTION_BASE - 6;
            case KeyEvent.KEYCODE_F7: return FUNCTION_BASE - 7;
            case KeyEvent.KEYCODE_F8: return FUNCTION_BASE - 8;
            case KeyEvent.KEYCODE_F9: return FUNCTION_BASE - 9;
            case KeyEvent.KEYCODE_F10: return FUNCTION_BASE - 10;
            case KeyEvent.KEYCODE_F11: return FUNCTION_BASE - 11;
            case KeyEvent.KEYCODE_F12: return FUNCTION_BASE - 12;
            default: return Integer.MIN_VALUE;
        }
    }
}
