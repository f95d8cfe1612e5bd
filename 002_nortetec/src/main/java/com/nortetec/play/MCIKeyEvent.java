/*
 * Integer constants for key and joystick input, with no behaviour of their own. The key-event
 * action values and the joystick action values are separate families that share the value 1 but
 * use different "up" values.
 */
package com.nortetec.play;

public class MCIKeyEvent {

    /**
     * ACTION_UNDEFINED (-1) lies outside the down and up values, so it can mark an event with no
     * known action.
     */
    public static final int ACTION_UNDEFINED = -1;
    public static final int ACTION_DOWN = 1;
    public static final int ACTION_UP = 2;

    public static final int KEYCOED_UP = 103;
    public static final int KEYCOED_DOWN = 108;
    public static final int KEYCOED_LEFT = 105;
    public static final int KEYCOED_RIGHT = 106;
    public static final int KEYCOED_OK = 28;
    public static final int KEYCOED_VOLUME_DOWN = 114;
    public static final int KEYCOED_VOLUME_UP = 115;
    public static final int KEYCOED_MENU = 139;
    public static final int KEYCOED_BACK = 158;
    public static final int KEYCOED_HOME = 172;

    /**
     * The range -128 to 127 is exactly the span of a signed byte, 256 values in all.
     */
    public static final int ABS_MIN = -128;
    public static final int ABS_MAX = 127;


    /**
     * Joystick "up" is 0 here but ACTION_UP is 2, so an action value only has meaning within its
     * own family.
     */
    public static final int JOYSTICK_ACTION_DOWN = 1;
    public static final int JOYSTICK_ACTION_UP = 0;

    /**
     * Joystick button ids run from 1 to 18 with no gaps and do not overlap the KEYCOED values.
     */
    public static final int JOYSTICK_SELECT = 1;
    public static final int JOYSTICK_START = 2;
    public static final int JOYSTICK_A = 3;
    public static final int JOYSTICK_B = 4;
    public static final int JOYSTICK_X = 5;
    public static final int JOYSTICK_Y = 6;
    public static final int JOYSTICK_LB = 7;
    public static final int JOYSTICK_RB = 8;
    public static final int JOYSTICK_LT = 9;
    public static final int JOYSTICK_RT = 10;
    public static final int JOYSTICK_LEFT = 11;
    public static final int JOYSTICK_RIGHT = 12;
    public static final int JOYSTICK_UP = 13;
    public static final int JOYSTICK_DOWN = 14;
    public static final int JOYSTICK_REMOTE_L = 15;
    public static final int JOYSTICK_REMOTE_R = 16;
    public static final int JOYSTICK_MOVE_L = 17;
    public static final int JOYSTICK_MOVE_R = 18;

}
