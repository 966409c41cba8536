/*
 * Launches the main activity as the launcher would, runs the looper until the visible texts stop
 * changing or five seconds pass, then prints demo or release mode and those texts.
 */
package gml.guardian;

import org.junit.Test;

/**
 * The start command, mvn -q test -Dtest=Launch: the app as the device starts it, against ServerStub.
 * Prints the mode and the texts of the first screen once it has settled.
 */
public class Launch extends RunningApp {

    @Test
    public void start() {
        AppsBuilderMain activity = launch();
        String[] screen = {""};
        int[] unchanged = {0};
        idleUntil(5000, () -> {
            // Any change resets the count to zero, so 26 identical polls in a row end the wait.
            unchanged[0] = texts(activity).equals(screen[0]) ? unchanged[0] + 1 : 0;
            screen[0] = texts(activity);
            return unchanged[0] > 25;
        });
        System.out.println("mode: " + (AppsBuilderApplication.isDemoApp() ? "DEMO" : "RELEASE"));
        System.out.print(screen[0]);
    }
}
