/*
 * Constant codes for key and controller events: key action values, key-code numbers, an axis
 * range, and controller action and button identifiers.
 */
package com.nortetec.play;

public class MCIKeyEvent {

    /**
     * These key action values differ from the joystick ones below, where down is 1 and up is 0
     * instead of 2.
     */
    public static final int ACTION_UNDEFINED = -1;
    public static final int ACTION_DOWN = 1;
    public static final int ACTION_UP = 2;


    /*
     *确认键  28
     *上方向键  103
     *下方向键  108
     *左方向键  105
     *右方向键  106
     *菜单 139
     *返回 158
     */
    public static final int KEYCOED_UP=103;
    public static final int KEYCOED_DOWN=108;
    public static final int KEYCOED_LEFT=105;
    public static final int KEYCOED_RIGHT = 106;
    public static final int KEYCOED_OK = 28;
    public static final int KEYCOED_VOLUME_DOWN = 114;
    public static final int KEYCOED_VOLUME_UP = 115;
    public static final int KEYCOED_KEY_COMPOSE = 127;  //菜单键
    public static final int KEYCOED_MENU = 139;     //菜单键
    public static final int KEYCOED_BACK = 158;     //返回键
    public static final int KEYCOED_HOME = 172;     //主页键


    /**
     * Stick axis values run from -128 to 127, the range of a signed byte.
     */
    public static final int ABS_MIN = -128;
    public static final int ABS_MAX = 127;

    public static final int JOYSTICK_ACTION_DOWN = 1;
    public static final int JOYSTICK_ACTION_UP = 0;

    /**
     * Controller and mouse identifiers are numbered one after another from 1 to 24, with no gaps
     * and no duplicates.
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
    // 左方向键
    public static final int JOYSTICK_LEFT = 11;
    //右方向键
    public static final int JOYSTICK_RIGHT = 12;
    //上方向键
    public static final int JOYSTICK_UP = 13;
    //下方向键
    public static final int JOYSTICK_DOWN = 14;
    //左遥感远程画面刷新
    public static final int JOYSTICK_REMOTE_L = 15;
    //右遥感远程画面刷新
    public static final int JOYSTICK_REMOTE_R = 16;
    //左遥感移动
    public static final int JOYSTICK_MOVE_L = 17;
    //右遥感移动
    public static final int JOYSTICK_MOVE_R = 18;
    //鼠标左键单击双击
    public static final int MOUSE_CLICK_L = 19;
    //鼠标右键单击双击
    public static final int MOUSE_CLICK_R = 20;
    //鼠标移动
    public static final int MOUSE_MOVE_M = 21;
    //长按拖拽
    public static final int MOUSE_CLICK_MOVE = 22;
    //鼠标中键
    public static final int MOUSE_CLICK_M = 23;
    public static final int MOUSE_ADJUST_COORDINATE = 24;
}
