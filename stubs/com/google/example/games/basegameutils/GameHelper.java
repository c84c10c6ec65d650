// Stand-in for the BaseGameUtils GameHelper of the Play Games samples: it keeps how many automatic
// sign-in attempts the screen allows.
package com.google.example.games.basegameutils;

public class GameHelper {
    private int maxAutoSignInAttempts = 3;

    public void setMaxAutoSignInAttempts(int max) {
        maxAutoSignInAttempts = max;
    }

    public int getMaxAutoSignInAttempts() {
        return maxAutoSignInAttempts;
    }
}
