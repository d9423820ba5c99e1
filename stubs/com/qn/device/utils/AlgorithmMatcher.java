// Stand-in for the QN scale SDK (a device SDK): picks the body-composition algorithm for a user's shape and goal.
package com.qn.device.utils;

import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

public class AlgorithmMatcher {
    /** 0 (the device's default) for no shape and no goal, -1 when either is missing. */
    public static int match(UserShape shape, UserGoal goal) {
        if (shape == null || goal == null) return -1;
        return shape.getCode() * 10 + goal.getCode();
    }

    public static int toWspAlgorithm(int athleteType, int algorithm) {
        return athleteType == 1 ? algorithm + 100 : algorithm;
    }
}
