// Stand-in for the Open Measurement SDK build that the code imports, which no registry serves.
package com.iab.omid.library.bytedance2.adsession;

/**
 * Only OTHER exists in this stub; the Open Measurement SDK enum also has VIDEO_CONTROLS, CLOSE_AD
 * and NOT_VISIBLE.
 */
public enum FriendlyObstructionPurpose {
    OTHER
}
