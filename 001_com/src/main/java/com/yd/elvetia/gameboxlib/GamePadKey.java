/*
 * Gamepad buttons, each bound to a fixed integer key code that getKey returns for sending to the
 * cloud device.
 */
package com.yd.elvetia.gameboxlib;

/**
 * 手柄按键，key为云机的按键码
 */
public enum GamePadKey {
    GAMEPAD_MENU(139),
    GAMEPAD_BACK(158),
    GAMEPAD_HOME(172),
    GAMEPAD_UP(103),
    GAMEPAD_LEFT(105),
    GAMEPAD_RIGHT(106),
    GAMEPAD_DOWN(108),
    GAMEPAD_A(304),
    GAMEPAD_B(305),
    GAMEPAD_X(307),
    GAMEPAD_Y(308),
    GAMEPAD_L1(310),
    GAMEPAD_R1(311),
    GAMEPAD_L2(312),
    GAMEPAD_R2(313),
    GAMEPAD_SELECT(314),
    GAMEPAD_START(315);

    /**
     * Set once by the constructor and never changed afterwards.
     */
    private int key;

    GamePadKey(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
