package com.velverel;

import com.velverel.lib.VelverelActivity;

import org.junit.Test;

/**
 * The start example (not part of the test run): starts the game as Android does, prints the
 * device info and the plugins that loaded, then pauses and destroys it.
 * Run with: mvn -q test -Dtest=StartGame -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartGame extends GameTest {

    @Test
    public void start() throws Exception {
        // Lets the startup work queued on the main and GL threads run before anything is printed.
        idle();
        System.out.println("device info: " + VelverelActivity.getDeviceInfo());
        System.out.println("plugins loaded: " + loadedPlugins());
    }
}
