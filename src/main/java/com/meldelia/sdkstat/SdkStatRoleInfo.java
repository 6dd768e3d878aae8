package com.meldelia.sdkstat;

/**
 * The player's role, handed to the stat listener with each reported event.
 */
public class SdkStatRoleInfo {
}
