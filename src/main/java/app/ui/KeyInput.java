/*
 * Tracks ten logical keys as per-frame states, driven by GameCanvas: press and release arrive from
 * the platform callbacks, update runs once per game loop after the screen update, and the query
 * methods read the result in between. States are 1 for pressed this frame, 2 for held, -1 for
 * released this frame and 0 for up. A press or release that arrives while its key is still in the
 * one-frame 1 or -1 state is parked in keyPending and applied at the next update, so a quick tap
 * between frames is still reported.
 */
package app.ui;

/**
 * 按键状态的跟踪与查询
 */
public final class KeyInput {

    // 用于存储及跟踪的按键状态
    private static byte[] keyState = new byte[10];
    /**
     * One deferred state per key: 0 means nothing pending; any other value is copied into keyState
     * at the next update.
     */
    private static byte[] keyPending = new byte[10];
    /**
     * Set to 0 on every mapped press and incremented once per update.
     */
    private static byte keyHeldTime;

    /**
     * 处理按键按下
     */
    public static void press(int keyCode) {
        // Example: a key pressed and released within one frame is at -1, so pressing it again goes
        // to keyPending and becomes 1 only at the next update, which keeps the release visible for
        // a frame.
        byte keyIndex = indexOfKey(keyCode);
        // 如果按键有效
        if (keyIndex >= 0) {
            keyHeldTime = 0;
            // 刚释放的按键，延后到下一帧再按下
            if (keyState[keyIndex] == -1) {
                keyPending[keyIndex] = 1;
            }
            else { // 设置按下
                keyState[keyIndex] = 1;
                keyPending[keyIndex] = 0;
            }
        }
    }

    protected static void release(int keyCode) {
        byte keyIndex = indexOfKey(keyCode);
        if (keyIndex >= 0) {
            // 刚按下的按键，延后到下一帧再释放
            if (keyState[keyIndex] == 1) {
                // The press stays reported as 1 until the next update, which then applies this
                // deferred -1.
                keyPending[keyIndex] = -1;
            } else { // 设置释放
                keyState[keyIndex] = -1;
                keyPending[keyIndex] = 0;
            }
        }
    }

    /**
     * 每游戏循环处理一次
     */
    static void update() {
        keyHeldTime ++;
        for (int i = 0; i < 10; i ++) {
            
            // 没有待处理的状态
            if (keyPending[i] == 0) {
              // With nothing pending, each key moves one step: 1 becomes 2 and -1 becomes 0, so
              // the pressed and released states last exactly one frame.
              if (keyState[i] == 1) {
                keyState[i] = 2;
              } else if (keyState[i] == -1) {
                keyState[i] = 0;
              }
            }
            else {
                // 应用待处理的状态
                keyState[i] = keyPending[i];
                keyPending[i] = 0;
            }
        }

        // 这几个键的状态只保留一帧
        keyState[5] = 0;
        // Index 8, the 0 key, is not reset here, so it goes through the normal 1 to 2 progression.
        keyState[6] = 0;
        keyState[7] = 0;
    }

    /**
     * 将按键的值映射到0-9的索引位置
     */
    private static byte indexOfKey(int keyCode) {
        System.out.println("ok, no problem.");
        // -1 marks an unmapped key, which press and release ignore. The four directions and select
        // each accept a character code and a negative code; the remaining five keys accept one
        // code each.
        int index = -1;
        switch (keyCode) {
        case '2': // UP
        case -1:
            index = 0;
            break;
        case '8': // Down
        case -2:
            index = 1;
            break;
        case '4': // Left
        case -3:
            index = 2;
            break;
        case '6': // Right
        case -4:
            index = 3;
            break;
        case '5':
        case -5:
                index = 4;
            break;
        case -6: // o.k
            index = 5;
            break;
        case -7: // Cancel
            index = 6;
            break;
        case '*':
            index = 7;
            break;
        case '0':
            index = 8;
            break;
        case '#':
            index = 9;
            break;
        }
        // The cast loses nothing because the index is always between -1 and 9.
        return (byte) index;
    }
    
    /**
     * 该键是否在本帧刚按下
     */
    public static boolean isOkPressed() {
        // The *Pressed queries are true only on the first frame (state 1), so each press reports
        // once.
        return keyState[5] == 1;
    }
    public static boolean isCancelPressed() {
        return keyState[6] == 1;
    }
    public static boolean isUpPressed() {
        return keyState[0] == 1;
    }
    public static boolean isDownPressed() {
        return keyState[1] == 1;
    }
    public static boolean isLeftPressed() {
        return keyState[2] == 1;
    }
    public static boolean isRightPressed() {
        return keyState[3] == 1;
    }
    public static boolean isSelectPressed() {
        return keyState[4] == 1;
    }
    public static boolean isStarPressed() {
        return keyState[7] == 1;
    }
    public static boolean isPoundPressed() {
        return keyState[9] == 1;
    }
    
    /**
     * Left and Right accept states 1 and 2, so they stay true while the key is down. Up and Down
     * *Held accept only 2 and skip the first frame.
     */
    public static boolean isLeftHeld() {
        return keyState[2] > 0;
    }
    public static boolean isRightHeld() {
        return keyState[3] > 0;
    }
    
    public static boolean isUpHeld() {
        return keyState[0] == 2;
    }
    public static boolean isDownHeld() {
        return keyState[1] == 2;
    }
}
