/*
 * Integer ids that choose which executor runs a task: 1 to 3 are network request queues, and 10 is
 * a background queue that is not for network tasks.
 */
package com.lanverex.tachoapp.task.common;

public class Queues {
    public static final int CARD_REGISTER = 1;
    public static final int CLIENT = 2;
    public static final int MISC = 3;

    public static final int UI = 10;
    @SuppressWarnings("PointlessArrayCreation")
    public static final int[] NON_NETWORK_BG_QUEUES = new int[]{UI};
}
