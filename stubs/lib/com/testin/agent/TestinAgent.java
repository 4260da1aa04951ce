/*
 * Plain stand-in for a crash-reporting service's agent (a hosted service, not rebuilt here):
 * init does nothing.
 */
package com.testin.agent;

import android.content.Context;

public class TestinAgent {
    public static void init(Context context) {
    }
}
