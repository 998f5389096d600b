/*
 * Fixed ids for the app's close button and the SDK's loading view, so each can be found by id.
 */
package com.bytedance.sdk.openadsdk.utils;

/**
 * Ids of the views that are built in code and looked up by id.
 */
public class ViewIds {
    public static final int QUIT_BUTTON = 0x7f0b0001;
    public static final int LOADING_CONTAINER = 0x7f0b0002;
}
